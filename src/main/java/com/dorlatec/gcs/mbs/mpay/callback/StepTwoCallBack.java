/*
 * Handles the server reply to the second activation step. When the reply's StatusCode is "0", it
 * builds a MiriTable record for the primary product (MiriCard). If a secondary activation code was
 * given and SecondaryStatusCode is "0", it also builds a second record (MiriID) linked to the
 * first. Both records draw on the reply map plus the codes, URLs, names and password hash held
 * from the constructor. They are written to MIRI_DB, the assembled MiriObject is stored in
 * MiriUtil, and WelComeActivity starts; any other reply only shows a dialog.
 */
package com.dorlatec.gcs.mbs.mpay.callback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.activity.WelComeActivity;
import com.dorlatec.gcs.mbs.mpay.db.SqlDbHelper;
import com.dorlatec.gcs.mbs.mpay.db.TABLE;
import com.dorlatec.gcs.mbs.mpay.lib.AESHelper;
import com.dorlatec.gcs.mbs.mpay.lib.CryptoUtil;
import com.dorlatec.gcs.mbs.mpay.lib.MiriCallBackInterface;
import com.dorlatec.gcs.mbs.mpay.lib.MiriObject;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriDatabase;
import com.dorlatec.gcs.mbs.mpay.lib.db.MiriTable;
import com.dorlatec.gcs.mbs.mpay.lib.db.SqlHandler;

import java.util.Map;

public class StepTwoCallBack implements MiriCallBackInterface {

    private Context context; 
    private String passwordHash;
    private String miriPrimaryActivationCode;
    private String miriPrimaryApplianceURL;
    private String miriPrimaryInstitutionName;
    private String miriSecondaryActivationCode;
    private String miriSecondaryApplianceURL;
    private String miriSecondaryInstitutionName;

    /**
     * Only stores the values; nothing is used until the reply arrives in onExecutionCompleted. A
     * null secondary activation code skips the secondary record entirely, and the secondary URL
     * and institution name are read only when that record is built.
     */
    public StepTwoCallBack(Context context, String passwordHash, String miriPrimaryActivationCode, 
    		String miriPrimaryApplianceURL, String miriPrimaryInstitutionName, String miriSecondaryActivationCode, 
    		String miriSecondaryApplianceURL, String miriSecondaryInstitutionName){
    	this.context = context;
    	this.passwordHash = passwordHash;
    	this.miriPrimaryActivationCode = miriPrimaryActivationCode;
    	this.miriPrimaryApplianceURL = miriPrimaryApplianceURL;
    	this.miriPrimaryInstitutionName = miriPrimaryInstitutionName;
    	this.miriSecondaryActivationCode = miriSecondaryActivationCode;
    	this.miriSecondaryApplianceURL = miriSecondaryApplianceURL;
    	this.miriSecondaryInstitutionName = miriSecondaryInstitutionName;
    }

    @Override
    public void onExecutionCompleted(Object obj) { 
        // The reply is expected to be a map of string fields; a null reply falls through to the
        // network-error dialog in the else branch, which, like every dialog here, casts the
        // context to Activity and so requires the context to be one.
        Map<String, String> response = (Map<String, String>) obj;      	
        if (response != null && response.containsKey("StatusCode") 
        		&& response.get("StatusCode").equals("0")) { 
        	MiriObject miriObject = new MiriObject(0);
            MiriTable primaryMiriTable = new MiriTable();
            primaryMiriTable.setActivationCode(miriPrimaryActivationCode);
            primaryMiriTable.setEncoderToken(response.get("EncoderToken"));
            primaryMiriTable.setIssuerName(response.get("IssuerName"));
            primaryMiriTable.setImage1(response.get("ImageOne"));
            primaryMiriTable.setIcon1(response.get("IconOne"));
            primaryMiriTable.setIcon2(response.get("IconTwo"));
            try {
                // The primary record is handed the password hash as given, whereas the secondary
                // record below is handed an AESHelper-encrypted form of it.
                primaryMiriTable.setPasswordHash(passwordHash);
            } catch (Exception e) {  }
            
            try {
            	// The seed data is stored encrypted under the password hash; if encryption throws,
            	// the trace is printed, setSdrSeedData is not called and the rest of the record is
            	// still built.
            	primaryMiriTable.setSdrSeedData(CryptoUtil.encrypt(passwordHash, response.get("SeedData")));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Expiry date and account number sit at fixed offsets in the seed text
            String seedText = MiriUtil.getSeedText(response.get("SeedData"));
            // Characters 31 to 40, ten in all, are taken as the expiry date; a seed text shorter
            // than 41 characters throws StringIndexOutOfBoundsException here, and one shorter than
            // 958 throws at the account number, neither of which is caught.
            String expiryDate = seedText.substring(31,41);
            MiriUtil.setCardExpiryDatePref(context, expiryDate);
            // Characters 951 to 957, seven in all, form the account number, saved both to
            // preferences and to the record.
            String accountNo = seedText.substring(951,958);
            MiriUtil.setCardAccountNoPref(context, accountNo);
            primaryMiriTable.setExpiryDate(expiryDate);
            primaryMiriTable.setAccountNumber(accountNo);
            primaryMiriTable.setExpiryString(expiryDate);
            primaryMiriTable.setMaxAppFailures(response.get("MaxAppFailures"));
            primaryMiriTable.setActivationUrl(miriPrimaryApplianceURL);
            primaryMiriTable.setReActivationUrl(response.get("ReActivationURL"));
            primaryMiriTable.setDecoderUrl(response.get("DecoderURL"));
            primaryMiriTable.setEncoderUrl(response.get("EncoderURL"));
            primaryMiriTable.setManagementUrl(response.get("ManagementURL"));
            primaryMiriTable.setImagesUrl(response.get("ImagesURL"));
            // Height and Width must be present and numeric: a missing or non-numeric value makes
            // Integer.parseInt throw NumberFormatException, and nothing is saved.
            primaryMiriTable.setHeight(Integer.parseInt(response.get("Height")));
            primaryMiriTable.setWidth(Integer.parseInt(response.get("Width")));
            // The primary product names its own activation code as its pair; the secondary record
            // uses this same value to link to it.
            primaryMiriTable.setProductPair(miriPrimaryActivationCode);
            primaryMiriTable.setPosition(0);
            primaryMiriTable.setPrimaryProduct(1);
            primaryMiriTable.setProduct("MiriCard");
            String miriCardXmlTemplate = response.get("PrimaryXmlData");
            // An absent or empty template leaves the template unset rather than storing an empty
            // string.
            if (miriCardXmlTemplate != null && !miriCardXmlTemplate.equals("")) { 
            	primaryMiriTable.setXmlTemplate(miriCardXmlTemplate);
            	Log.e("CardTemplate", miriCardXmlTemplate);
            }
            // Starts as false; only the successful secondary branch below sets it to true, and the
            // database step reads this flag to decide whether to write a second row.
            miriObject.setSecondaryMiriIDExists(false);
            miriObject.setPrimaryMiriProduct(primaryMiriTable);
            
        	if(miriSecondaryActivationCode != null){
	        	// A reply without SecondaryStatusCode counts as a failure and goes to the dialog
	        	// branch.
	        	if(response.containsKey("SecondaryStatusCode") && response.get("SecondaryStatusCode").equals("0")){
	                miriObject.setSecondaryMiriIDExists(true);
		            MiriTable secondaryMiriTable = new MiriTable();
		        	secondaryMiriTable.setActivationCode(miriSecondaryActivationCode);
		            // Encoder token, failure limit, URLs and size reuse the primary keys of the
		            // reply, while images, icons, seed data and template come from
		            // Secondary-prefixed keys.
		            secondaryMiriTable.setEncoderToken(response.get("EncoderToken"));
		            // The issuer name comes from the constructor argument, not from the reply.
		            secondaryMiriTable.setIssuerName(miriSecondaryInstitutionName);
		            secondaryMiriTable.setImage1(response.get("SecondaryImageOne"));
		            secondaryMiriTable.setIcon1(response.get("SecondaryIconOne"));
		            secondaryMiriTable.setIcon2(response.get("SecondaryIconTwo"));
		            try {
		            	String univPass = AESHelper.encrypt("SECURE_PWD", passwordHash);
		            	secondaryMiriTable.setPasswordHash(univPass);
		            } catch (Exception e) {
		            }
		            
		            try {
		            	secondaryMiriTable.setSdrSeedData(CryptoUtil.encrypt(passwordHash,
						        response.get("SecondarySeedData")));
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		            String secondarySeedText = MiriUtil.getSeedText(response.get("SecondarySeedData"));
		            // Same fixed offsets as the primary seed text, but the values go to the ID
		            // preference keys instead of the card ones.
		            String secondaryExpiryDate = secondarySeedText.substring(31,41);
		            String secondaryAccountNo = secondarySeedText.substring(951,958);
		            MiriUtil.setIDExpiryDatePref(context, secondaryExpiryDate);
		            MiriUtil.setIDAccountNoPref(context, secondaryAccountNo);
		            secondaryMiriTable.setExpiryDate(secondaryExpiryDate);
		            secondaryMiriTable.setAccountNumber(secondaryAccountNo);
		            secondaryMiriTable.setExpiryString(secondaryExpiryDate);
		            secondaryMiriTable.setMaxAppFailures(response.get("MaxAppFailures"));
		            secondaryMiriTable.setActivationUrl(miriSecondaryApplianceURL);
		            secondaryMiriTable.setReActivationUrl(response.get("ReActivationURL"));
		            secondaryMiriTable.setDecoderUrl(response.get("DecoderURL"));
		            secondaryMiriTable.setEncoderUrl(response.get("EncoderURL"));
		            secondaryMiriTable.setManagementUrl(response.get("ManagementURL"));
		            secondaryMiriTable.setImagesUrl(response.get("ImagesURL"));
		            secondaryMiriTable.setHeight(Integer.parseInt(response.get("Height")));
		            secondaryMiriTable.setWidth(Integer.parseInt(response.get("Width")));
		            secondaryMiriTable.setProductPair(miriPrimaryActivationCode);
		            secondaryMiriTable.setPosition(0);
		            // Position 0 and primary flag 0 mark this row as the companion of the primary
		            // row, whose flag is 1.
		            secondaryMiriTable.setPrimaryProduct(0);
		            secondaryMiriTable.setProduct("MiriID");
		            String miriIDXmlTemplate = response.get("SecondaryXmlData");
		            if (miriIDXmlTemplate != null && !miriIDXmlTemplate.equals("")) { 
		            	secondaryMiriTable.setXmlTemplate(miriIDXmlTemplate);
		            	Log.e("IDTemplate", miriIDXmlTemplate);
		            }
		            miriObject.setSecondaryMiriProduct(secondaryMiriTable);
		    	} else {
		    		// The dialog is shown but processing continues, so the primary product is
		    		// still saved and the welcome screen still opens.
		    		MiriUtil.showDialog(response.get("SecondaryStatusMessage"), (Activity) context);
		    	}            
        	}            

            // One handler serves both writes and is closed before the object is published and the
            // next screen starts.
            SqlHandler sqlHandler = new SqlHandler(context,SqlDbHelper.class);
            MiriDatabase.updateData(TABLE.MIRI_DB, primaryMiriTable, sqlHandler);
            if (miriObject.isSecondaryMiriIDExists()) {
            	MiriDatabase.updateData(TABLE.MIRI_DB, miriObject.getSecondaryMiriProduct(), sqlHandler);
            }
            sqlHandler.closeDataBaseConnection();
            // Stored in the static MiriUtil field only after both database writes have finished.
            MiriUtil.miriObject = miriObject;
        	MiriUtil.bifurcatePages(primaryMiriTable, 0);
            Intent intent = new Intent(context, WelComeActivity.class);
            context.startActivity(intent);
        } else {
            if (response == null) {
            	MiriUtil.showDialog("Network Error.Please try again", (Activity) context);
            } else if (!"0".equals(response.get("StatusCode"))) {
                MiriUtil.showDialog(response.get("StatusMessage"),  (Activity) context);
            }
        }

    }
}
