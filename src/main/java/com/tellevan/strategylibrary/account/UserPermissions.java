package com.tellevan.strategylibrary.account;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;

/**
 * The grants the server gives the logged user (URL_APP_INFORMATIONS userGrants): grant names
 * separated by commas or spaces, e.g. "TESTER,CHAT_MODERATOR". ADMIN holds every grant.
 */
public class UserPermissions {
	static final String PREF_GRANTS = "USER_GRANTS";

	public enum EGrant {ADMIN, TESTER, TESTER_SEMI, MARKET_MODERATOR, CHAT_MODERATOR, MULTI_SCENARIO_MAKER, MODDER, AI_DEBUGGER, DEV_BUTTONS, SEND_MAP_TO_DEV, MODIF_MAPS}

	/** Stores the grants of the latest server answer; null or empty means none. */
	public static void setOnlinePermissionsText(String userGrants) {
		Prefs.setString(ZTSApplication.getContext(), PREF_GRANTS, userGrants == null ? "" : userGrants);
	}

	public static boolean has(EGrant grant) {
		String text = Prefs.getString(ZTSApplication.getContext(), PREF_GRANTS, "");
		if (text == null) return false;
		for (String g : text.toUpperCase().split("[,;\\s]+"))
			if (g.equals(grant.name()) || g.equals(EGrant.ADMIN.name())) return true;
		return false;
	}
}
