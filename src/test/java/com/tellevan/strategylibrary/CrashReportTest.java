/*
 * Reaches the main menu through the launcher, forces the background app-version check, and waits
 * until a crash report file appears in the app's files directory. A second launch must then show
 * the crash prompt. Accepting it must open a chooser wrapping a send intent, whose subject ends in
 * "crash report" and whose text names the problem. The report file must be gone after it is sent.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The crash report prompt at the start and the debug mail through the device's mail app. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	@Test
	public void reportOfTheLastRunIsOfferedAndMailed() throws Exception {
		MainMenu first = Drive.mainMenu();
		// the server refuses the app's signature: the app files a report and ends itself
		File report = new File(first.getFilesDir(), "zts_crash_report.txt");
		Application.getPreferredAppVersionInBackgroundIfNeeded(true);
		// Drive.until gives up after 300 rounds of 50 ms without failing, so if no report appears,
		// the assertion below is what fails.
		Drive.until(report::exists);
		assertTrue(report.exists());
		MainMenu menu = Drive.mainMenu();
		VisualPack.ArtDialog prompt = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
		assertEquals(first.getString(R.string.ZTS_There_was_a_crash_on), prompt.txtMsg.getText().toString());
		prompt.btOK.performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("crash report"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("HSH problem"));
		assertFalse("sent reports are cleared", report.exists());
	}
}
