package com.dorlatec.gcs.mbs.mpay.callback;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;

/**
 * Mutable state shared by the activation callbacks: the activity, the progress dialog, both
 * products and, for each side, the code, ticket, institution name and URL. StepOneCallBack sends
 * primary values under MIRI_CARD_* extras and secondary values under MIRI_ID_* extras.
 */
public class MiriTransportObject  {

	private Activity context;
	private ProgressDialog mProgressDialog;
	private MiriProduct primaryProduct;
	private MiriProduct secondaryProduct;
	private String miriPrimaryActivationTicket;
	private String miriPrimaryActivationCode;
	private String miriSecondaryActivationTicket;
	private String miriSecondaryActivationCode;
	private String miriPrimaryInstitutionName ;
	private String miriSecondaryInstitutionName ;
	private String miriPrimaryActivationURL;
	private String miriSecondaryActivationURL;
	
	
	/**
	 * Dismisses only a visible dialog and then forgets it, so repeated calls do nothing. A dialog
	 * that exists but is not showing is kept.
	 */
	public void stopProgressBar(){
		if (getmProgressDialog() != null && getmProgressDialog().isShowing()) {
			 getmProgressDialog().dismiss();
			 setmProgressDialog(null);
		    }
	}
	
	/**
	 * Ends the flow by releasing the activity and the dialog. getContext returns null afterwards,
	 * while the codes, tickets and URLs stay set.
	 */
	public void clearObjects(){
		context =null;
		stopProgressBar();
	}
	
	 /**
	 * @return the context
	 */
	public Activity getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	public void setContext(Activity context) {
		// The callbacks both start activities and show dialogs with this value.
		this.context = context;
	}

	/**
	 * @return the mProgressDialog
	 */
	public ProgressDialog getmProgressDialog() {
		return mProgressDialog;
	}
	/**
	 * @param mProgressDialog the mProgressDialog to set
	 */
	public void setmProgressDialog(ProgressDialog mProgressDialog) {
		this.mProgressDialog = mProgressDialog;
	}
	/**
	 * @return the primaryProduct
	 */
	public MiriProduct getPrimaryProduct() {
		return primaryProduct;
	}
	/**
	 * @param primaryProduct the primaryProduct to set
	 */
	public void setPrimaryProduct(MiriProduct primaryProduct) {
		this.primaryProduct = primaryProduct;
	}
	/**
	 * @return the secondaryProduct
	 */
	public MiriProduct getSecondaryProduct() {
		return secondaryProduct;
	}
	/**
	 * @param secondaryProduct the secondaryProduct to set
	 */
	public void setSecondaryProduct(MiriProduct secondaryProduct) {
		this.secondaryProduct = secondaryProduct;
	}
	/**
	 * @return the miriPrimaryActivationTicket
	 */
	public String getMiriPrimaryActivationTicket() {
		return miriPrimaryActivationTicket;
	}
	/**
	 * @param miriPrimaryActivationTicket the miriPrimaryActivationTicket to set
	 */
	public void setMiriPrimaryActivationTicket(String miriPrimaryActivationTicket) {
		this.miriPrimaryActivationTicket = miriPrimaryActivationTicket;
	}
	/**
	 * @return the miriPrimaryActivationCode
	 */
	public String getMiriPrimaryActivationCode() {
		return miriPrimaryActivationCode;
	}
	/**
	 * @param miriPrimaryActivationCode the miriPrimaryActivationCode to set
	 */
	public void setMiriPrimaryActivationCode(String miriPrimaryActivationCode) {
		this.miriPrimaryActivationCode = miriPrimaryActivationCode;
	}
	/**
	 * @return the miriSecondaryActivationTicket
	 */
	public String getMiriSecondaryActivationTicket() {
		return miriSecondaryActivationTicket;
	}
	/**
	 * @param miriSecondaryActivationTicket the miriSecondaryActivationTicket to set
	 */
	public void setMiriSecondaryActivationTicket(
			String miriSecondaryActivationTicket) {
		this.miriSecondaryActivationTicket = miriSecondaryActivationTicket;
	}
	/**
	 * @return the miriSecondaryActivationCode
	 */
	public String getMiriSecondaryActivationCode() {
		return miriSecondaryActivationCode;
	}
	/**
	 * @param miriSecondaryActivationCode the miriSecondaryActivationCode to set
	 */
	public void setMiriSecondaryActivationCode(String miriSecondaryActivationCode) {
		this.miriSecondaryActivationCode = miriSecondaryActivationCode;
	}
	/**
	 * @return the miriPrimaryInstitutionName
	 */
	public String getMiriPrimaryInstitutionName() {
		return miriPrimaryInstitutionName;
	}
	/**
	 * @param miriPrimaryInstitutionName the miriPrimaryInstitutionName to set
	 */
	public void setMiriPrimaryInstitutionName(String miriPrimaryInstitutionName) {
		this.miriPrimaryInstitutionName = miriPrimaryInstitutionName;
	}
	/**
	 * @return the miriSecondaryInstitutionName
	 */
	public String getMiriSecondaryInstitutionName() {
		return miriSecondaryInstitutionName;
	}
	/**
	 * @param miriSecondaryInstitutionName the miriSecondaryInstitutionName to set
	 */
	public void setMiriSecondaryInstitutionName(String miriSecondaryInstitutionName) {
		this.miriSecondaryInstitutionName = miriSecondaryInstitutionName;
	}
	/**
	 * @return the miriPrimaryActivationURL
	 */
	public String getMiriPrimaryActivationURL() {
		return miriPrimaryActivationURL;
	}
	/**
	 * @param miriPrimaryActivationURL the miriPrimaryActivationURL to set
	 */
	public void setMiriPrimaryActivationURL(String miriPrimaryActivationURL) {
		this.miriPrimaryActivationURL = miriPrimaryActivationURL;
	}
	/**
	 * @return the miriSecondaryActivationURL
	 */
	public String getMiriSecondaryActivationURL() {
		return miriSecondaryActivationURL;
	}
	/**
	 * @param miriSecondaryActivationURL the miriSecondaryActivationURL to set
	 */
	public void setMiriSecondaryActivationURL(String miriSecondaryActivationURL) {
		this.miriSecondaryActivationURL = miriSecondaryActivationURL;
	}
	
	
	
	
}
