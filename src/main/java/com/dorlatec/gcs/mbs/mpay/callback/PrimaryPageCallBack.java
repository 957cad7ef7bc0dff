/*
 * Completion callback that receives a MiriTable and navigates from it. For LOGIN it opens a view
 * of a fixed address that carries the table's dynamic number. For any other type it starts the
 * given target activity with the table attached. The context and target are released after the
 * launch.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PrimaryPageCallBack implements MiriCallBackInterface {
	private Context context;
	private Class targetClass ;
	private String activityType;
	private Calendar cal;

	String url = "https://demo.example/demo.html?mid=";

	

	public PrimaryPageCallBack(Context aContext, Class aClass, String activityType,Calendar cal) {
		this.context = aContext;
		this.activityType = activityType;
		this.cal = cal;
		this.targetClass=aClass;
	}

	/**
	 * Drops spaces and the first 7 characters, then groups the rest: "1234 5678 9012 3456" becomes
	 * "890123456", then "890 123 456". It needs at least 13 non-space characters, or substring
	 * throws.
	 */
	protected String getDynamicNumber(MiriTable aTable){
		String aTemp = aTable.getMiriDynamicNumber().replace(" ", "").substring(7);
		aTemp = aTemp.substring(0, 3)+" "+aTemp.substring(3,aTemp.length());
		 return aTemp.substring(0, 7)+" "+aTemp.substring(7,aTemp.length()); 
	}

	@Override
	public void onExecutionCompleted(Object aObject) {
		Intent intent = null;
		MiriTable aTable = (MiriTable) aObject;
		if(activityType.equals("LOGIN")){
			String miriDynamic = aTable.getMiriDynamicNumber();
			if(miriDynamic!=null){
				miriDynamic = miriDynamic.replaceAll("-", "").replaceAll(" ", "");
			}
			intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url+miriDynamic));
		}else{
			intent = new Intent(context,targetClass);
			intent.putExtra("MIRI_TABLE", aTable);
			if(activityType.equals("CARD_R") || activityType.equals("CARD_S") || activityType.equals("CARD_N")){
				intent.putExtra("PRIMARY_TYPE", activityType);
					SimpleDateFormat aDateFormat = new SimpleDateFormat("MM/dd/yyyy");
					// A null calendar falls back to the current date, formatted as month/day/year.
					intent.putExtra("SELECTED_DATE",aDateFormat.format((cal == null? new Date(): cal.getTime())));
				MiriUtil.stopTimer();
				// Restarts the 25-second timer that leads to PasswordActivity.
				MiriUtil.startTimer(25 * 1000L,context,PasswordActivity.class);
			}
		}
		context.startActivity(intent);
		context=null;
		targetClass = null;
	}
}
