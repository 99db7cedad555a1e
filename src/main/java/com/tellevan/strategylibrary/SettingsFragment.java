/*
 * Settings screen, and the holder of the preference key strings read elsewhere, such as
 * PREF_KEY_NOTIF_FLOOD in the refresh service. onCreate loads the base preferences, registers a
 * listener for changes, then appends the debug preferences for admins or AI debuggers. A change of
 * the language key brings up a dialog that can only be closed by restarting the app.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;

public class SettingsFragment extends PreferenceFragment {

	/**
	 * The string values, not the field names, are the stored keys; several differ from their field
	 * name (PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION is stored as "PREF_KEY_HELPFILE_VER"), so
	 * changing a value orphans saved settings while renaming a field does not.
	 */
	public static String PREF_KEY_NOTIF_SOUND = "PREF_KEY_NOTIF_SOUND";
	public static String PREF_KEY_NOTIF_FLOOD = "PREF_KEY_NOTIF_FLOOD";
	public static String PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN = "PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN";
	public static String PREF_KEY_GAME_SHOW_PRODUCTIONS = "PREF_KEY_GAME_SHOW_PRODUCTIONS";
	public static String PREF_KEY_BADGE = "PREF_KEY_BADGE";
	public static String PREF_KEY_LANGUAGE = "PREF_KEY_LANGUAGE";
	public static String PREF_KEY_MOVEMENT_AUTO_CONFIRM = "PREF_KEY_MOVEMENT_AUTO_CONFIRM";
	public static String PREF_KEY_BUILDING_AUTO_PUT = "PREF_KEY_BUILDING_AUTO_PUT";
	public static String PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION = "PREF_KEY_HELPFILE_VER";
	public static String PREF_KEY_HELP_FILE_CONTENT = "PREF_KEY_HELPFILE";
	public static String PREF_KEY_UNIT_VOICES = "PREF_KEY_UNIT_VOICES";
	public static String PREF_KEY_ALL_VOICES = "PREF_KEY_ALL_VOICES";
	public static String PREF_KEY_MENU_BUTT_ON = "PREF_KEY_MENU_BUTT_ON";
	public static String PREF_KEY_NO_HIDE_NAVIGATION_BAR = "PREF_KEY_NO_HIDE_NAVIGATION_BAR";
	public static String PREF_KEY_DEBUG_AI_1 = "PREF_KEY_DEBUG_AI_1";
	public static String PREF_KEY_DEBUG_AI_2 = "PREF_KEY_DEBUG_AI_2";
	public static String PREF_KEY_DEBUG_AI_3 = "PREF_KEY_DEBUG_AI_3";
	public static String LAST_KNOWN_USER_STATUS = "LAST_KNOWN_USER_STATUS";
	public static String PREF_KEY_ANIMS = "PREF_KEY_ANIMS";
	public static String PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS = "PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS";
	public static String PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST = "PREF_KEY_BUILDABLE_VIEW";
	public static String PREF_KEY_TILEJOIN_INJECTION = "PREF_KEY_TILEJOIN_INJECTION";
	public static String PREF_KEY_GAME_CHAT_PREFIX = "PREF_CHAT";

	public static String PREF_KEY_GEMSOURCE_VIDEO_TS = "PREF_KEY_GEMSOURCE_VID_TS";

	public static String PREF_KEY_MUSIC = "PREF_KEY_MUSIC";
	public static String LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS = "PREF_KEY_LAST_APP_VER_TS";
	public static String LAST_KNOWN_PREFERRED_APP_VERSION = "PREF_KEY_LAST_APP_VER";

	/**
	 * Kept in a field because SharedPreferences holds change listeners weakly; a local-only
	 * listener could be garbage collected and stop firing.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener spChanged;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);
		
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

		// Only the language key reacts; the alive check keeps the dialog from being shown on a
		// finished or missing activity.
		spChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
		    @Override
		    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (ZTSPacket.cmpString(key, PREF_KEY_LANGUAGE)) {
					Activity curr = getActivity();
					if (Tools.isActivityAlive(curr)) {
						Defines.appStartPointEvent(curr);

						final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(curr);

						ad.txtTitle.setText(R.string.ZTS_Warning);
						ad.txtMsg.setText(R.string.settings_out_game_lang_toast);

						ad.btCancel.setVisibility(View.GONE);

						// Cancel is hidden and the dialog is not cancelable, so OK, which kills
						// and restarts the app so the new language takes effect, is the only way
						// out.
						ad.setCancelable(false);
						ad.btOK.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Tools.killApplicationAndRestart();
								}
							});

						ad.show();
					}

				}
		    }
		};
		prefs.registerOnSharedPreferenceChangeListener(spChanged);

		// Debug preferences are appended after the base ones and only for admin or AI debugger
		// accounts; the listener is already registered, so it covers them too.
		if (AccountFragment.isUserAdmin() || AccountFragment.isUserAiDebugger())
		{
			addPreferencesFromResource(R.xml.preferences_debug);
		}


	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
	  ViewGroup container, Bundle savedInstanceState) {
	 
	 // attachToRoot is false because the fragment framework adds the returned view to the
	 // container itself.
	 return inflater.inflate(R.layout.settings_fragment, container, false);
	}

}
