/*
 * Handles replies from the activation routing service and chains the next web service call. A
 * first reply with primary set stores the primary server URL. If a secondary activation code is
 * present, the same callback then issues a second routing lookup for it, and that reply stores the
 * secondary URL and sends a combined step-one request. Without a secondary code, a single step-one
 * request goes out at once. Step-one replies go to StepOneCallBack, which receives the shared
 * MiriTransportObject.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;

public class LocateApplianceCallBack  implements MiriCallBackInterface {	
	
	private  MiriTransportObject miriTransportObject;
	/**
	 * True while waiting for the primary routing reply; it is cleared before the secondary lookup
	 * so that the reused callback takes the secondary branch.
	 */
	private boolean primary ;
	
	public LocateApplianceCallBack(MiriTransportObject miriTransportObject, boolean primary) {
		this.miriTransportObject = miriTransportObject;
		this.primary=primary;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onExecutionCompleted(Object aObject) {
		Map<String, String> acwebServiceResult = (Map<String, String>) aObject;
		// Success means a non-null map whose StatusCode is exactly "0"; anything else falls to the
		// error branch.
		if (acwebServiceResult != null	&& acwebServiceResult.containsKey("StatusCode")&& acwebServiceResult.get("StatusCode").equals("0")) {
			if(primary){
				// The URL comes from StatusMessage when it starts with "https", and from
				// ApplianceURL otherwise.
				if(acwebServiceResult.get("StatusMessage").startsWith("https"))
				miriTransportObject.setMiriPrimaryActivationURL(acwebServiceResult.get("StatusMessage"));
				else
				miriTransportObject.setMiriPrimaryActivationURL(acwebServiceResult.get("ApplianceURL"));
			// A secondary code that is null, empty or only whitespace counts as absent.
			if (miriTransportObject.getMiriSecondaryActivationCode() != null	&& !miriTransportObject.getMiriSecondaryActivationCode().trim().equals("")) {
				List<PropertyInfo> result = new ArrayList<PropertyInfo>();
					result.add(WebService	.getProperty("ActivationCode",miriTransportObject.getMiriSecondaryActivationCode()));
					result.add(WebService	.getProperty("AppID","appid"));
					result.add(WebService	.getProperty("DeviceID","deviceid"));
					Log.e("StepOneActivity", "MiriId Activation Routing Started");
					primary=false;
					new WebService("https://routing.example/routing/ws_activation_routing.asmx",result,"LocateActivationServer", true, miriTransportObject.getmProgressDialog(), false, miriTransportObject.getSecondaryProduct(), this).execute();
					
			}else{			
				   List<PropertyInfo> result = new ArrayList<PropertyInfo>();
					result.add(WebService	.getProperty("ActivationCode",miriTransportObject.getMiriPrimaryActivationCode()));
					StepOneCallBack stepOneCallBack = new StepOneCallBack(miriTransportObject);
					new WebService(miriTransportObject.getMiriPrimaryActivationURL(),result,"ActivationStepOneRequest", true, miriTransportObject.getmProgressDialog(), false, miriTransportObject.getPrimaryProduct(), stepOneCallBack).execute();
					// The transport object now belongs to StepOneCallBack, so this callback drops
					// its reference.
					miriTransportObject = null;
			  }
			}else{			
				if(acwebServiceResult.get("StatusMessage").startsWith("https"))
				miriTransportObject.setMiriSecondaryActivationURL(acwebServiceResult.get("StatusMessage"));
				else
				miriTransportObject.setMiriSecondaryActivationURL(acwebServiceResult.get("ApplianceURL"));
						List<PropertyInfo> result = new ArrayList<PropertyInfo>();
							result.add(WebService.getProperty("PrimaryActivationCode",miriTransportObject.getMiriPrimaryActivationCode()));
							// A missing secondary code is sent as the literal text "NULL".
							result.add(WebService
									.getProperty("SecondaryActivationCode",miriTransportObject.getMiriSecondaryActivationCode() == null ? "NULL": miriTransportObject.getMiriSecondaryActivationCode()));
							Log.e("StepOneActivity","Primary Activation Step One Request Started");
								StepOneCallBack stepOneCallBack = new StepOneCallBack(miriTransportObject);
								new WebService(miriTransportObject.getMiriPrimaryActivationURL(),result,"MultiActivationStepOneRequest", true, miriTransportObject.getmProgressDialog(), false, miriTransportObject.getPrimaryProduct(), stepOneCallBack).execute();
							miriTransportObject = null;
				}
		} else {
			// The progress dialog is dismissed before the error dialog is shown, while the context
			// is still set.
			miriTransportObject.stopProgressBar();
			if (acwebServiceResult == null) {
				MiriUtil.showDialog("Network Error.Please try again",miriTransportObject.getContext());
			} else if (!"0".equals(acwebServiceResult.get("StatusCode"))) {
				MiriUtil.showDialog(acwebServiceResult.get("StatusMessage"),miriTransportObject.getContext());
			}
		}
	}

}
