package com.bratavan.knime.dropbox;

public final class Constants {
	
	// Register your Dropbox app to obtain the appKey and appSecret
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	
	/**
	 * Sent to Dropbox as the client identifier; the bundle version is read once, when the class is
	 * first loaded.
	 */
	public static final String CLIENT_IDENTIFIER = "com.bratavan.knime.dropbox/" + Activator.getBundleVersion();
	
	private Constants() {
	}
}
