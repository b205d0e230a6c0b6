/*
 * Plain holder that pairs an app's package name and display name with its icon drawable. Both
 * strings start empty and the icon starts null, so an unset name reads as an empty string rather
 * than null.
 */
package com.vallelia.authshield.util;

import android.graphics.drawable.Drawable;

public class MailsModel {

	String packageName="";
	Drawable imgDrawable = null;
	String appName="";

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getImgDrawable() {
		return imgDrawable;
	}

	public void setImgDrawable(Drawable imgDrawable) {
		this.imgDrawable = imgDrawable;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	
	
	
}
