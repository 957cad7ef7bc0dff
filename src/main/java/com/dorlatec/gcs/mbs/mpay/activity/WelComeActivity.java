/*
 * Welcome screen that lays out a web view and its container from the stored primary product,
 * offers a close action that leads to MainActivity, and turns the Back key into a
 * number-generation step that ends on the password screen. Both navigation paths start their
 * target in a new task with the old one cleared.
 */
package com.dorlatec.gcs.mbs.mpay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.dorlatec.gcs.mbs.mpay.R;
import com.dorlatec.gcs.mbs.mpay.callback.PasswordCallBack;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.MiriBasicActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriNumberGenerator;
import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;

public class WelComeActivity extends MiriBasicActivity {
	public WelComeActivity() {
		super(SqlDbHelper.class, TABLE.MIRI_DB,0);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);		
		relativeLayout = (RelativeLayout) findViewById(R.id.page_three_id);
		webView = (WebView) findViewById(R.id.webview);
		// Publishes this activity's miriObject through the static MiriUtil field so that
		// MiriUtil's static helpers see the same object.
		MiriUtil.miriObject = miriObject;
		MiriTable aTable = miriObject.getPrimaryMiriProduct();
		// With no primary product stored, the page keeps its unsized layout.
		if (aTable != null) {
			MiriUtil.bifurcatePages(aTable,0);
			setDimensions(webView,relativeLayout,aTable,"Welcome");		
		} 
	}	
	public void onClose(View v){
		Intent intent = new Intent(WelComeActivity.this,MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so the activity is not finished here; the generator's
		// PasswordCallBack then opens PasswordActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
		 new MiriNumberGenerator(WelComeActivity.this,MiriProduct.MiriCard,miriObject.getPrimaryMiriProduct(),"WelcomeActivity",true,null,false,new PasswordCallBack(WelComeActivity.this)).execute();
		return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
