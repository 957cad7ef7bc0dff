/*
 * Timer callback for a countdown. A positive remaining time in milliseconds updates the label. A
 * null marks the end: it re-enables the button and starts a 120-second timer toward
 * PasswordActivity.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

import com.dorlatec.gcs.mbs.mpay.activity.PasswordActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

public class PrimaryPageTimerCallBack implements MiriCallBackInterface {
	private Button button;
	private TextView textView;
	private Context  context;

	

	public PrimaryPageTimerCallBack(Context aContext, TextView aTextView, Button aButton) {
		this.button = aButton;
		this.textView = aTextView;
		this.context = aContext;
	}

	@Override
	public void onExecutionCompleted(Object aObject) {
		if(aObject!=null){
			Long aTime =(Long) aObject;
			if(aTime !=null && aTime>0){
				// Integer division truncates, so 25400 ms shows "New Number in 25s"; zero or
				// negative values leave the label unchanged.
				textView.setText("New Number in "+aTime/1000+"s");
			}
		}else{
				textView.setText("");
				button.setTypeface(Typeface.DEFAULT_BOLD);
				button.setEnabled(true);
				MiriUtil.stopTimer();
				MiriUtil.startTimer(120 * 1000L,context,PasswordActivity.class);
				context = null;
				textView =null;
				button = null;
		}
	}
}
