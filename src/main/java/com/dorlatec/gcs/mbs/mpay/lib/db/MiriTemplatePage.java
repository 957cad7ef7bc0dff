/*
 * Describes one page of a template as a serializable bean: its view type, the attribute names for
 * its image and icon, its inner HTML, a base64 image, and whether it is an additional page and at
 * what position. Every field is set and read through plain accessors that do no checks.
 */
package com.dorlatec.gcs.mbs.mpay.lib.db;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class MiriTemplatePage implements Serializable {

	/**
	 * Deserialization fails with InvalidClassException if this value no longer matches the one in
	 * already serialized data.
	 */
	private static final long serialVersionUID = 8816856366847318484L;
	private String viewType;
	private String imageAttributeName;
	private String iconAttributeName;
	/**
	 * Public, so it can be written directly as well as through setInnerHtml.
	 */
	public String innerHtml;
	private String base64Image;
	/**
	 * A new page starts with additional false and additionalPosition 0.
	 */
	private boolean additional;
	private int additionalPosition;
	
	public MiriTemplatePage() {

	}

	public String getBase64Image() {
		return base64Image;
	}

	public void setBase64Image(String base64Image) {
		this.base64Image = base64Image;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getImageAttributeName() {
		return imageAttributeName;
	}

	public void setImageAttributeName(String imageAttributeName) {
		this.imageAttributeName = imageAttributeName;
	}

	public String getIconAttributeName() {
		return iconAttributeName;
	}

	public void setIconAttributeName(String iconAttributeName) {
		this.iconAttributeName = iconAttributeName;
	}

	public String getInnerHtml() {
		return innerHtml;
	}

	public void setInnerHtml(String innerHtml) {
		this.innerHtml = innerHtml;
	}

	public boolean isAdditional() {
		return additional;
	}

	public void setAdditional(boolean additional) {
		this.additional = additional;
	}

	public int getAdditionalPosition() {
		return additionalPosition;
	}

	public void setAdditionalPosition(int additionalPosition) {
		this.additionalPosition = additionalPosition;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
