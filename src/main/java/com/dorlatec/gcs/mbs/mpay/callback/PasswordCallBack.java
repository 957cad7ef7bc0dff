/*
 * Completion callback that ignores its result, opens PasswordActivity at the root of a new,
 * cleared task, and then releases the context it was given.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.content.Context;
import android.content.Intent;

import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;

public class PasswordCallBack implements MiriCallBackInterface{
	private Context context;
	public PasswordCallBack(Context context){
		this.context=context;
	}

	@Override
	public void onExecutionCompleted(Object aObject) {	
		Intent intent = new Intent(context,PasswordActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		context=null;		
	}
}
