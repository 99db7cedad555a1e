package com.tellevan.strategylibrary;

import com.library.zts.ZTSConstants;

/**
 * Hands the helper library (ZTSConstants) the values of this game: its help and news pages, the
 * developer's address for crash reports and the preference keys that name the logged player.
 */
public class ZTSConstantsFiller {
	public static void init() {
		ZTSConstants.ASSET_FILE_NEWS = "docs/news.html";
		ZTSConstants.ASSET_FILE_HELP = "docs/help.html";
		ZTSConstants.EMAIL_DEBUG = Defines.EMAIL_ZTS;
		ZTSConstants.PREF_KEYS_USER_INFO = new String[]{AccountDataHandler.PREF_LOGGED_ID, AccountDataHandler.PREF_LOGGED_NAME};
	}
}
