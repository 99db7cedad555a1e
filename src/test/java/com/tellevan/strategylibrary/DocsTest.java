/*
 * Opens the docs screen from the main menu and checks what each button loads into the WebView of
 * the latest dialog. The news and help pages load as asset URLs, while a unit's sheet is loaded as
 * generated HTML. The unit list is filtered by search text, and the flamethrower infantry entry is
 * tapped to bring up its sheet.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.docs.DocHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Docs from the main menu: the help, the news and a unit's information sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostedSpinnerSelection.class)
public class DocsTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	/**
	 * Depth-first search that returns the first shown view of the requested class. A matching view
	 * that is not shown is skipped, but its children are still searched. Returns null when nothing
	 * matches.
	 */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v) && v.isShown()) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	static String shownPage() {
		Dialog d = ShadowDialog.getLatestDialog();
		WebView wv = find(d.getWindow().getDecorView(), WebView.class);
		// A page loaded by URL reports it through getLastLoadedUrl. When there is no URL, the data
		// passed to loadDataWithBaseURL is returned instead.
		return shadowOf(wv).getLastLoadedUrl() != null ? shadowOf(wv).getLastLoadedUrl() : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void helpNewsAndUnitInformation() throws Exception {
		MainMenu menu = Drive.mainMenu();
		Activity docs = Drive.click(menu, R.id.btDocs);
		docs.findViewById(R.id.btVersion).performClick();
		assertEquals("file:///android_asset/docs/news.html", shownPage());
		docs.findViewById(R.id.btHelp).performClick();
		docs.findViewById(R.id.btHelpMain).performClick();
		assertEquals("file:///android_asset/docs/help.html", shownPage());
		// the units list: a tap on the flamethrower infantry shows its sheet with its weapon's effect
		docs.findViewById(R.id.btHelpUnits).performClick();
		// The condition never holds, so this always runs the full wait of 300 rounds of 50 ms.
		// Whatever the list dialog posts to the main looper has therefore run before it is read.
		Drive.until(() -> false);
		Dialog list = ShadowDialog.getLatestDialog();
		AbsListView lv = find(list.getWindow().getDecorView(), AbsListView.class);
		assertNotNull(lv);
		// search, in every category once the field's 1 s timer has run: "Fla" leaves the 3 flame infantry and the 3 flak guns
		list.findViewById(R.id.btStartSearch).performClick();
		((TextView) list.findViewById(R.id.edSearch)).setText("Fla");
		Drive.until(() -> lv.getAdapter().getCount() == 6);
		assertEquals(6, lv.getAdapter().getCount());
		int flame = Unit.translateUnit("UNIT_US_INF_FLAME");
		// Taps every row whose clazz equals the flamethrower infantry's id. shownPage then reads
		// whatever the latest dialog shows.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (((BuildableListFragment.BuildableListDataContainer) lv.getAdapter().getItem(i)).clazz == flame)
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		String sheet = shownPage();
		assertTrue(sheet, sheet.contains(UnitSamples.getSample(flame).name()));
		assertTrue(sheet, sheet.contains(docs.getString(R.string.UNIT_US_INF_FLAME_desc)));
		assertTrue(sheet, sheet.contains("Flamethrower burn</td><td> (2 turns)"));
		assertTrue(sheet.contains(DocHandler.C_LAST_GENERATED_HTML));
	}
}
