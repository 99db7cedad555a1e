/*
 * This test checks that the main menu's music button and the settings reached from the docs menu
 * take effect. Drive supplies the server, the screens and the clicks. Music state is read by
 * reflection from MusicManager's static players map. Preferences are toggled by clicking their
 * rows in the settings ListView. Steps depend on order: music is started and toggled first,
 * settings are changed next, and the menu is checked again afterwards.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.core.settings.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Map;

/** Settings from the docs menu and the music toggle of the main menu: what they change takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMusicTest {
	@BeforeClass
	public static void server() throws Exception {
		// The server is started once for all tests in the class.
		Drive.startServer();
	}

	static boolean musicPlaying() throws Exception {
		// Reads the private static field players as a map from Integer to MediaPlayer; the result
		// is true as soon as any non-null player is playing.
		Field f = MusicManager.class.getDeclaredField("players");
		f.setAccessible(true);
		for (MediaPlayer p : ((Map<Integer, MediaPlayer>) f.get(null)).values()) if (p != null && p.isPlaying()) return true;
		return false;
	}

	/** Taps the preference with this key in the settings list. */
	static void tap(Activity settings, String key) {
		// Every row whose item is a Preference with this key is clicked; if no key matches,
		// nothing is clicked and no error is raised.
		ListView lv = settings.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) lv.getAdapter().getItem(i)).getKey()))
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	@Test
	public void musicToggleAndSettingsTakeEffect() throws Exception {
		// Every media source is reported as 60000 ms long with no preparation delay, so the
		// players can prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// logged in, for the multiplayer list below
		Drive.server.accounts.login("Saver", "pw", true);
		// The account's gid is stored as a string under the logged-in id preference, so the menu
		// starts logged in.
		Prefs.setString(RuntimeEnvironment.getApplication(), AccountDataHandler.PREF_LOGGED_ID, String.valueOf(Drive.server.accounts.byName("Saver").gid));
		MainMenu menu = Drive.mainMenu();
		assertTrue("menu music plays", musicPlaying());
		// Two clicks switch the music off and then back on.
		menu.findViewById(R.id.btMusic).performClick();
		assertFalse(musicPlaying());
		menu.findViewById(R.id.btMusic).performClick();
		assertTrue(musicPlaying());

		Activity docs = Drive.click(menu, R.id.btDocs);
		Activity settings = Drive.click(docs, R.id.btSettings);
		assertFalse(Settings.isAutoConfirmMovement());
		tap(settings, SettingsFragment.PREF_KEY_MOVEMENT_AUTO_CONFIRM);
		assertTrue(Settings.isAutoConfirmMovement());
		tap(settings, SettingsFragment.PREF_KEY_MUSIC);
		// The default passed is true, so false is read only if false was stored.
		assertFalse(Prefs.getBool(settings, SettingsFragment.PREF_KEY_MUSIC, true));
		tap(settings, SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS);
		assertFalse(Prefs.getBool(settings, SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true));
		// back in the menu the music stays off, and its button shows it
		Drive.comeBack(menu);
		assertFalse(musicPlaying());
		// The button's drawable is checked by the resource id it was created from.
		assertEquals(R.drawable.button_music_off_small, org.robolectric.Shadows.shadowOf(((android.widget.ImageButton) menu.findViewById(R.id.btMusic)).getDrawable()).getCreatedFromResId());
		// the multiplayer list's battery prompt: its "do not ask again" leaves Show productions off
		Drive.click(menu, R.id.btMulti);
		// The prompt is taken as the newest dialog after the multiplayer click.
		VisualPack.ArtDialog prompt = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.dialog_permision_req_ignore_power), prompt.txtMsg.getText().toString());
		((CheckBox) prompt.llInject.getChildAt(0)).performClick();
		// Ticking the box is expected to leave the preference false, as it was set above.
		assertFalse(Prefs.getBool(settings, SettingsFragment.PREF_KEY_GAME_SHOW_PRODUCTIONS, true));
	}
}
