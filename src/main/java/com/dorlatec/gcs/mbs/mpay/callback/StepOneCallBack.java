/*
 * Handles the step-one activation reply and opens StepTwoActivity with the tickets, codes,
 * institution names and server URLs gathered in the shared MiriTransportObject. The reply keys it
 * reads depend on whether a secondary activation code was supplied. With one, the reply carries
 * separate primary and secondary fields; without one, it carries a single ticket and institution.
 * On failure it shows an error dialog instead. Every path ends by clearing the transport object
 * and dropping this callback's reference to it.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.content.Intent;

import com.dorlatec.gcs.mbs.mpay.activity.StepTwoActivity;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

import java.util.Map;

public class StepOneCallBack  implements MiriCallBackInterface {	
	
	private  MiriTransportObject miriTransportObject;

	public StepOneCallBack(MiriTransportObject miriTransportObject) {
		this.miriTransportObject = miriTransportObject;
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onExecutionCompleted(Object aObject) {
		Map<String, String> acwebServiceResult = (Map<String, String>) aObject;
		if (acwebServiceResult != null	&& acwebServiceResult.containsKey("StatusCode")&& acwebServiceResult.get("StatusCode").equals("0")) {
			// Uses the same non-blank test as LocateApplianceCallBack to pick the combined reply
			// layout.
			if (miriTransportObject.getMiriSecondaryActivationCode() != null	&& !miriTransportObject.getMiriSecondaryActivationCode().trim().equals("")) {
				miriTransportObject.setMiriPrimaryActivationTicket(acwebServiceResult.get("PrimaryActivationTicket"));
				miriTransportObject.setMiriPrimaryInstitutionName(acwebServiceResult.get("PrimaryInstitutionName"));
				miriTransportObject.setMiriSecondaryActivationTicket(acwebServiceResult.get("SecondaryActivationTicket"));
				miriTransportObject.setMiriSecondaryInstitutionName(acwebServiceResult.get("SecondaryInstitutionName"));
				// The progress dialog is dismissed before leaving this screen.
				miriTransportObject.stopProgressBar();
				Intent stepTwoIntent = new Intent(miriTransportObject.getContext(),StepTwoActivity.class);
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_TICKET",miriTransportObject.getMiriPrimaryActivationTicket());
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_CODE",miriTransportObject.getMiriPrimaryActivationCode());
				stepTwoIntent.putExtra("MIRI_ID_ACTIVATION_TICKET",miriTransportObject.getMiriSecondaryActivationTicket());
				stepTwoIntent.putExtra("MIRI_ID_ACTIVATION_CODE",miriTransportObject.getMiriSecondaryActivationCode());
				stepTwoIntent.putExtra("MIRI_CARD_INSTITUTION",miriTransportObject.getMiriPrimaryInstitutionName());
				stepTwoIntent.putExtra("MIRI_ID_INSTITUTION",miriTransportObject.getMiriSecondaryInstitutionName());
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_URL",miriTransportObject.getMiriPrimaryActivationURL());
				stepTwoIntent.putExtra("MIRI_ID_ACTIVATION_URL",miriTransportObject.getMiriSecondaryActivationURL());
				// clearObjects must come after the launch, since it nulls the context that
				// getContext supplies here.
				miriTransportObject.getContext().startActivity(stepTwoIntent);
				miriTransportObject.clearObjects();
				miriTransportObject = null;
			} else {
				
                // Single-code replies use the unprefixed keys ActivationTicket and
                // InstitutionName.
                miriTransportObject.setMiriPrimaryActivationTicket(acwebServiceResult.get("ActivationTicket"));
                miriTransportObject.setMiriPrimaryInstitutionName(acwebServiceResult.get("InstitutionName"));
                miriTransportObject.stopProgressBar();
				Intent stepTwoIntent = new Intent(miriTransportObject.getContext(),StepTwoActivity.class);
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_TICKET",miriTransportObject.getMiriPrimaryActivationTicket());
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_CODE",miriTransportObject.getMiriPrimaryActivationCode());
				stepTwoIntent.putExtra("MIRI_CARD_INSTITUTION",miriTransportObject.getMiriPrimaryInstitutionName());
				// Only the primary extras are set; the secondary ones are absent from this intent.
				stepTwoIntent.putExtra("MIRI_CARD_ACTIVATION_URL",miriTransportObject.getMiriPrimaryActivationURL());
				miriTransportObject.getContext().startActivity(stepTwoIntent);
				miriTransportObject.clearObjects();
				miriTransportObject = null;			
			}			
		} else {
			// A null map means there was no reply and gets a fixed network message; otherwise the
			// server's StatusMessage is shown.
			if (acwebServiceResult == null) {
				MiriUtil.showDialog("Network Error.Please try again",miriTransportObject.getContext());
			} else if (!"0".equals(acwebServiceResult.get("StatusCode"))) {
				MiriUtil.showDialog(acwebServiceResult.get("StatusMessage"),miriTransportObject.getContext());
			}
			// Runs after the dialog call, which still needs the context; it also dismisses the
			// progress dialog.
			miriTransportObject.clearObjects();
			miriTransportObject = null;
		}
	}

}
