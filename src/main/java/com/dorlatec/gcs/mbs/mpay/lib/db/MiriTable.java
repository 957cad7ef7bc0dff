/*
 * Holds one stored record as a serializable bean: credentials, service URLs, images and icons,
 * product names, page layout, and card-style details such as account number, expiry and cvv. Most
 * String setters pass their argument through MiriUtil.removeNullStr before storing it. The
 * Integer, list and map setters store what they are given. The product is kept as text, and
 * getMiriProduct and setProduct(MiriProduct) translate between that text and the MiriProduct enum.
 * toString renders many of the fields as name => value lines.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import android.util.Log;

import com.dorlatec.gcs.mbs.mpay.lib.MiriProduct;
import com.dorlatec.gcs.mbs.mpay.lib.MiriUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The page map and panel list are serialized along with the record; this works because HashMap,
 * ArrayList, String and MiriTemplatePage are all serializable.
 */
@SuppressWarnings("WeakerAccess")
public class MiriTable implements Serializable, ITable {

	private Integer dbKey;
	private String activationCode;
	private String passwordHash;
	private String encoderToken;
	private String issuerName;
	private String image1;
	private String image2;
	private String image3;
	private String icon1;
	private String icon2;
	private String sdrSeedData;
	/**
	 * Held as a String rather than a number, so any numeric use needs parsing first.
	 */
	private String maxAppFailures;
	private String activationUrl;
	private String reActivationUrl;
	private String decoderUrl;
	private String encoderUrl;
	private String managementUrl;
	private String imagesUrl;
	private String xmlTemplate;
	private String product;
	private String productPair;
	private Integer primaryProduct;
	private Integer height;
	private Integer width;
	private String applianceUrl;
	private Integer position;
	private Integer numberOfPages;
	private Integer additionalPagesCount;
	/**
	 * Starts as an empty HashMap, so getMiriTemplatePages on a new record returns a usable map.
	 * setMiriTemplatePages replaces it with whatever map is passed, including null.
	 */
	private Map<String, MiriTemplatePage> miriTemplatePages = new HashMap<String, MiriTemplatePage>();
	/**
	 * Unlike the page map, this starts null until setPanelList is called, so callers must check
	 * before iterating.
	 */
	private ArrayList<String> panelList;
	private String accountNumber;
	private String miriDynamicNumber;
	private String expiryDate;
	private String cvv;
	/**
	 * Starts at 0 while the other Integer fields start null, so a new record reports 0 mismatches;
	 * setPasswordMismatchCount stores any value, null included, unchanged.
	 */
	private Integer passwordMismatchCount = 0;
	private String userFullName;
	
	private String selectedDate;
	
	private Integer remainingMonths;
	
	
	public void setPasswordMismatchCount(Integer passwordMismatchCount) {
		this.passwordMismatchCount = passwordMismatchCount;
	}

	public Integer getPasswordMismatchCount() {
		return passwordMismatchCount;
	}
	
	public void setSelectedDate(String selectedDate) {
		this.selectedDate = MiriUtil.removeNullStr(selectedDate);
	}

	public String getSelectedDate() {
		return selectedDate;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = MiriUtil.removeNullStr(userFullName);
	}

	public String getUserFullName() {
		return userFullName;
	}

	/**
	 * Takes a primitive int, so this setter can never store null, although the field is null until
	 * it is first called.
	 */
	public void setRemainingMonths(final int pRemainingMonths) {
		remainingMonths = pRemainingMonths;
	}

	public Integer getRemainingMonths() {
		return remainingMonths;
	}

	public Integer getDbKey() {
		return dbKey;
	}

	public void setDbKey(Integer dbKey) {
		this.dbKey = dbKey;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = MiriUtil.removeNullStr(activationCode);
	}

	public String getPasswordHash() {
		return passwordHash;
	}

	public void setPasswordHash(String passwordHash) {
		this.passwordHash = MiriUtil.removeNullStr(passwordHash);
	}

	public String getEncoderToken() {
		return encoderToken;
	}

	public void setEncoderToken(String encoderToken) {
		this.encoderToken = MiriUtil.removeNullStr(encoderToken);
	}

	public String getIssuerName() {
		return issuerName;
	}

	public void setIssuerName(String issuerName) {
		this.issuerName = MiriUtil.removeNullStr(issuerName);
	}

	public String getImage1() {
		return image1;
	}

	public void setImage1(String image1) {
		this.image1 = MiriUtil.removeNullStr(image1);
	}

	public String getImage2() {
		return image2;
	}

	public void setImage2(String image2) {
		this.image2 = MiriUtil.removeNullStr(image2);
	}

	public String getImage3() {
		return image3;
	}

	public void setImage3(String image3) {
		this.image3 = MiriUtil.removeNullStr(image3);
	}

	public String getIcon1() {
		return icon1;
	}

	public void setIcon1(String icon1) {
		this.icon1 = MiriUtil.removeNullStr(icon1);
	}

	public String getIcon2() {
		return icon2;
	}

	public void setIcon2(String icon2) {
		this.icon2 = MiriUtil.removeNullStr(icon2);
	}

	public String getSdrSeedData() {
		return sdrSeedData;
	}

	public void setSdrSeedData(String sdrSeedData) {
		this.sdrSeedData = MiriUtil.removeNullStr(sdrSeedData);
	}

	public String getMaxAppFailures() {
		return maxAppFailures;
	}

	public void setMaxAppFailures(String maxAppFailures) {
		this.maxAppFailures = MiriUtil.removeNullStr(maxAppFailures);
	}

	public String getActivationUrl() {
		return activationUrl;
	}

	public void setActivationUrl(String activationUrl) {
		this.activationUrl = MiriUtil.removeNullStr(activationUrl);
	}

	public String getReActivationUrl() {
		return reActivationUrl;
	}

	public void setReActivationUrl(String reActivationUrl) {
		this.reActivationUrl = MiriUtil.removeNullStr(reActivationUrl);
	}

	public String getDecoderUrl() {
		return decoderUrl;
	}

	public void setDecoderUrl(String decoderUrl) {
		this.decoderUrl = MiriUtil.removeNullStr(decoderUrl);
	}

	public String getEncoderUrl() {
		return encoderUrl;
	}

	public void setEncoderUrl(String encoderUrl) {
		this.encoderUrl = MiriUtil.removeNullStr(encoderUrl);
	}

	public String getManagementUrl() {
		return managementUrl;
	}

	public void setManagementUrl(String managementUrl) {
		this.managementUrl = MiriUtil.removeNullStr(managementUrl);
	}

	public String getImagesUrl() {
		return imagesUrl;
	}

	public void setImagesUrl(String imagesUrl) {
		this.imagesUrl = MiriUtil.removeNullStr(imagesUrl);
	}

	public String getXmlTemplate() {
		return xmlTemplate;
	}

	public void setXmlTemplate(String xmlTemplate) {
		this.xmlTemplate = MiriUtil.removeNullStr(xmlTemplate);
	}

	/**
	 * Logs the raw text at error level, with String.valueOf turning a null product into "null". It
	 * then maps the text: null gives null, and the exact texts MiriID, MiriCard and MiriToken give
	 * those constants. Any other text, such as MiriTokenID or a differently cased miricard, gives
	 * MiriTokenID.
	 */
	public MiriProduct getMiriProduct() {
		Log.e("MiriTable - product ", String.valueOf(product));
		if(product == null)
			return null ;
		if(product.equals("MiriID"))
			return MiriProduct.MiriID;
		else if(product.equals("MiriCard"))
			return MiriProduct.MiriCard;
		else if(product.equals("MiriToken"))
			return MiriProduct.MiriToken;
		else
			return MiriProduct.MiriTokenID;
	}
	
	public String getProduct() {
		return product;
	}

	/**
	 * Stores the text without checking it against the enum names, so getMiriProduct alone decides
	 * how the text maps later.
	 */
	public void setProduct(String product) {
		this.product = MiriUtil.removeNullStr(product);
	}

	/**
	 * Writes the same text that getMiriProduct reads back, so a round trip returns the same
	 * constant for all four values; for example, MiriTokenID is stored as MiriTokenID and read
	 * back through the final else. A null argument, or any constant outside these four, leaves the
	 * stored product as it was.
	 */
	public void setProduct(MiriProduct product) {
		if (null != product) {
			if (product.equals(MiriProduct.MiriCard))
				this.product = "MiriCard";
			else if (product.equals(MiriProduct.MiriID))
				this.product = "MiriID";
			else if (product.equals(MiriProduct.MiriToken))
				this.product = "MiriToken";
			else if (product.equals(MiriProduct.MiriTokenID))
				this.product = "MiriTokenID";
		}

	}

	public String getProductPair() {
		return productPair;
	}

	public void setProductPair(String productPair) {
		this.productPair = MiriUtil.removeNullStr(productPair);
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public Integer getNumberOfPages() {
		return numberOfPages;
	}

	public void setNumberOfPages(Integer numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public Integer getAdditionalPagesCount() {
		return additionalPagesCount;
	}

	public void setAdditionalPagesCount(Integer additionalPagesCount) {
		this.additionalPagesCount = additionalPagesCount;
	}

	/**
	 * Returns the stored map itself, so entries added or removed through it change this record.
	 */
	public Map<String, MiriTemplatePage> getMiriTemplatePages() {
		return miriTemplatePages;
	}

	public void setMiriTemplatePages(Map<String, MiriTemplatePage> miriTemplatePages) {
		this.miriTemplatePages = miriTemplatePages;
	}

	/**
	 * Returns the stored list itself, or null if none was set.
	 */
	public ArrayList<String> getPanelList() {
		return panelList;
	}

	public void setPanelList(ArrayList<String> panelList) {
		this.panelList = panelList;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = MiriUtil.removeNullStr(accountNumber);
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Stored as given, without removeNullStr, unlike accountNumber and cvv.
	 */
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getCvv() {
		return cvv;
	}

	public void setCvv(String cvv) {
		this.cvv = MiriUtil.removeNullStr(cvv);
	}

	public String getMiriDynamicNumber() {
		return miriDynamicNumber;
	}

	public void setMiriDynamicNumber(String miriDynamicNumber) {
		this.miriDynamicNumber = MiriUtil.removeNullStr(miriDynamicNumber);
	}

	public String getExpiryString() {
		return expiryString;
	}

	/**
	 * Stored as given, without removeNullStr.
	 */
	public void setExpiryString(String expiryString) {
		this.expiryString = expiryString;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public String getDisplayExpiry() {
		return displayExpiry;
	}

	public void setDisplayExpiry(String displayExpiry) {
		this.displayExpiry = MiriUtil.removeNullStr(displayExpiry);
	}

	/**
	 * Reads applianceURL, a separate field from applianceUrl behind getApplianceUrl and
	 * setApplianceUrl. Setting one leaves the other unchanged, and toString prints both.
	 */
	public String getApplianceURL() {
		return applianceURL;
	}

	public void setApplianceURL(String applianceURL) {
		this.applianceURL = MiriUtil.removeNullStr(applianceURL);
	}

	public Integer getPrimaryProduct() {
		return primaryProduct;
	}

	public void setPrimaryProduct(Integer primaryProduct) {
		this.primaryProduct = primaryProduct;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public String getApplianceUrl() {
		return applianceUrl;
	}

	public void setApplianceUrl(String applianceUrl) {
		this.applianceUrl = MiriUtil.removeNullStr(applianceUrl);
	}

	/**
	 * These fields are declared after the accessors, but that placement has no effect; like the
	 * fields above, they start null.
	 */
	private String expiryString;
	private Integer duration;
	private String displayExpiry;
	private String applianceURL;

	@Override
	public String toString() {

		// Joins name => value lines with \n and adds no trailing newline. Null fields print as
		// null. The page map prints through HashMap.toString, and because MiriTemplatePage does
		// not override toString, each of its values appears as its class name and hash. Product
		// appears both first and last. The image, icon, xmlTemplate, activation, reactivation,
		// decoder, encoder, management and images URL fields are left out, as are userFullName,
		// selectedDate, remainingMonths and passwordMismatchCount.
		return 
				  "dbKey => " + dbKey + "\n"
				+ "activationCode => " + activationCode + "\n"
				+ "passwordHash => " + passwordHash + "\n"
				+ "encoderToken => " + encoderToken + "\n"
				+ "issuerName => " + issuerName + "\n"
				+ "sdrSeedData => " + sdrSeedData + "\n"
				+ "maxAppFailures => " + maxAppFailures + "\n"
				+ "product => " + product + "\n"
				+ "productPair => " + productPair + "\n"
				+ "primaryProduct => " + primaryProduct + "\n"
				+ "height => " + height + "\n"
				+ "width => " + width + "\n"
				+ "applianceUrl => " + applianceUrl + "\n"
				+ "position => " + position + "\n"
				+ "numberOfPages => " + numberOfPages + "\n"
				+ "additionalPagesCount => " + additionalPagesCount + "\n"
				+ "miriTemplatePages => " + miriTemplatePages + "\n"
				+ "panelList => " + panelList + "\n"
				+ "accountNumber => " + accountNumber + "\n"
				+ "miriDynamicNumber => " + miriDynamicNumber + "\n"
				+ "expiryDate => " + expiryDate + "\n"
				+ "cvv => " + cvv + "\n"
				+ "expiryString => " + expiryString + "\n"
				+ "duration => " + duration + "\n"
				+ "displayExpiry => " + displayExpiry + "\n"
				+ "applianceURL => " + applianceURL + "\n"
				+ "product => " + product;

	}



}
