package com.dorlatec.gcs.mbs.mpay.lib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.util.Calendar;

/**
 * Makes the dynamic number off the main thread for screens that have no password at hand: the
 * seed is decrypted with the password hash the table stores (the ID product keeps it
 * AESHelper-encrypted). The callback gets the table on the main thread.
 */
public class MiriNumberGenerator extends AsyncTask<Void, Void, MiriTable> {

    private Context context;
    private MiriTable table;
    private Calendar calendar;
    private MiriCallBackInterface callBack;

    public MiriNumberGenerator(Context context, MiriProduct product, MiriTable table, String pageName,
                               boolean generate, Calendar calendar, boolean payment, MiriCallBackInterface callBack) {
        this.context = context;
        this.table = table;
        this.calendar = calendar;
        this.callBack = callBack;
    }

    @Override
    protected MiriTable doInBackground(Void... params) {
        String passwordHash = table.getPasswordHash();
        if (MiriProduct.MiriID.equals(table.getMiriProduct())) {
            try {
                passwordHash = AESHelper.decrypt("SECURE_PWD", passwordHash);
            } catch (Exception e) {
                Log.e("MiriNumberGenerator", "Stored password hash could not be read", e);
            }
        }
        return MiriGen.generate(context, passwordHash, table, calendar);
    }

    @Override
    protected void onPostExecute(MiriTable result) {
        callBack.onExecutionCompleted(result);
    }
}
