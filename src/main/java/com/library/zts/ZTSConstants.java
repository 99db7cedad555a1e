package com.library.zts;

/**
 * Values of the app that this library needs; the app fills them at start
 * (com.tellevan.strategylibrary.ZTSConstantsFiller).
 */
public class ZTSConstants {
	/** Asset paths of the news and help pages shown by ZTSPacket.showHelpDialog. */
	public static String ASSET_FILE_NEWS;
	public static String ASSET_FILE_HELP;
	/** Recipient of crash reports (ZTSPacket.sendDebugMail); null lets the user choose. */
	public static String EMAIL_DEBUG;
	/** Preference keys whose values identify the user in the developer info block. */
	public static String[] PREF_KEYS_USER_INFO = {};
}
