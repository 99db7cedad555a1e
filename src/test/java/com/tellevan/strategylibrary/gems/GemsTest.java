/*
 * Exercises the gem sources screen, the daily gift and promo codes under Robolectric, against a
 * local server started once for the class. The first test clicks each source in the gems activity
 * and reads the account's gem count after every step; after the first click the count must stay at
 * the store-rating reward. The second test holds the gift request's async work until the promote
 * fragment is removed. The third calls the server's account store directly for the daily and promo
 * packs and credits them through Gifts. login registers a new user through the account screen and
 * returns the server's record of that user.
 */
package com.tellevan.strategylibrary.gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Drive;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.gems.daily.DailyItem;
import com.tellevan.strategylibrary.gems.daily.ResponseDailyPacks;
import com.tellevan.strategylibrary.gems.gift.GiftPack;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.server.Accounts;

/** Gem sources from the main menu; the daily gift and promo codes from behind the signature check. */
@RunWith(RobolectricTestRunner.class)
public class GemsTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	/**
	 * The latest dialog is cast to ArtDialog, so this throws a ClassCastException if some other
	 * Dialog was shown last.
	 */
	static VisualPack.ArtDialog latest() {
		return (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * A new AccountDataHandler is made for each read, so no test holds one account object across
	 * the clicks that change gems.
	 */
	static AccountDataHandler.AccountData account() {
		return new AccountDataHandler().getAccountData();
	}

	/** Logs a new player in as the account screen does. */
	static Accounts.User login(MainMenu menu, String name) throws Exception {
		Activity acc = Drive.click(menu, R.id.btAccount);
		((EditText) acc.findViewById(R.id.edAccountName)).setText(name);
		((EditText) acc.findViewById(R.id.edAccountPassword)).setText("pw");
		acc.findViewById(R.id.btAccountRegister).performClick();
		// The register click returns before the account exists, so the helper waits for hasAccount
		// before looking the user up by name on the server.
		Drive.until(AccountDataHandler::hasAccount);
		return Drive.server.accounts.byName(name);
	}

	@Test
	public void gemSourcesFromTheMenu() throws Exception {
		MainMenu menu = Drive.mainMenu();
		Activity gems = Drive.click(menu, R.id.btGemSources);
		// rating the game pays once
		gems.findViewById(R.id.btMarket).performClick();
		assertEquals(Defines.GEM_REWARD_GOOGLE_PLAY, account().gemCount);
		// The second click shows the stage-3 failure message and must leave the count where the
		// first click put it.
		gems.findViewById(R.id.btMarket).performClick();
		assertEquals(gems.getString(R.string.promote_market_stage3_fail), latest().txtMsg.getText().toString());
		assertEquals(Defines.GEM_REWARD_GOOGLE_PLAY, account().gemCount);
		// the video source: the stand-in has no ad ready, so a click says to wait and gives no gem
		gems.findViewById(R.id.btVideo).performClick();
		assertEquals(gems.getString(R.string.gemsources_entrance_video_wait_more1), ShadowToast.getTextOfLatestToast());
		assertEquals(Defines.GEM_REWARD_GOOGLE_PLAY, account().gemCount);
		// the Facebook share fails without Facebook: no reward
		ShadowToast.reset();
		Activity promote = Drive.click(gems, R.id.btPromote);
		Activity fb = Drive.click(promote, R.id.btFb);
		fb.findViewById(R.id.btFbShare).performClick();
		// The share error arrives after the click returns, so the test polls for a toast instead
		// of reading it at once.
		Drive.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(fb.getString(R.string.facebook_share_error), ShadowToast.getTextOfLatestToast());
		// No time stamp is stored for the share, which the assertion takes as no reward recorded.
		assertNull(account().rateTimeFacebook);
		// a promo code needs an account; the server then refuses the app's signature
		gems.findViewById(R.id.btPromo).performClick();
		// Before login the promo button shows only the not-logged-in message; the same gems
		// activity is clicked again after login.
		assertEquals(gems.getString(R.string.gemsources_entrance_promo_err_not_logged_in), latest().txtMsg.getText().toString());
		login(menu, "Bela");
		gems.findViewById(R.id.btPromo).performClick();
		VisualPack.ArtDialog ask = latest();
		((EditText) ask.llInject.getChildAt(0)).setText("WELCOME");
		ask.btOK.performClick();
		// ask is kept so the wait ends when a newer dialog replaces it, and the server's answer is
		// read from that newer one.
		Drive.until(() -> latest() != ask);
		assertTrue(latest().txtMsg.getText().toString().contains("HCHECK_ERROR"));
		assertEquals(Defines.GEM_REWARD_GOOGLE_PLAY, account().gemCount);
	}

	@Test
	public void giftAnswerAfterLeavingPromote() throws Exception {
		MainMenu menu = Drive.mainMenu();
		login(menu, "Dora");
		Activity promote = Drive.click(Drive.click(menu, R.id.btGemSources), R.id.btPromote);
		// the gift request is held back until the user has left the screen
		ArrayList<Runnable> held = new ArrayList<>();
		// While this executor is set, each AsyncTask started is added to held instead of run, so
		// the gift request can be run by hand later.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		promote.findViewById(R.id.btDonateGift).performClick();
		// Tasks started after the reset are no longer held; held keeps what the click queued.
		ShadowPausedAsyncTask.reset();
		FragmentManager fm = ((FragmentActivity) promote).getSupportFragmentManager();
		// commitNow removes the promote fragment at once, so its screen is already gone when the
		// held task runs.
		fm.beginTransaction().remove(fm.findFragmentById(R.id.fragment_container)).commitNow();
		// Counts the dialogs shown so far; running the held task and idling the looper must not
		// add one, so an answer arriving after the fragment is removed shows nothing.
		int shown = ShadowDialog.getShownDialogs().size();
		// The first task queued by the click is taken to be the gift request; the test needs the
		// click to have queued at least one.
		held.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void dailyGiftOnceADayAndPromoCodeOnce() throws Exception {
		MainMenu menu = Drive.mainMenu();
		Accounts.User u = login(menu, "Cili");
		Accounts a = Drive.server.accounts;
		// behind the check: the daily dialog drawn from the server's packs, today's box collectable after a turn
		AccountDataHandler.lastNextTurnPressTSms = System.currentTimeMillis();
		View dialog = menu.getLayoutInflater().inflate(R.layout.daily_gift, null);
		// The server's pack object is turned to JSON and back with Gson, so the client reads it in
		// its own ResponseDailyPacks type.
		ResponseDailyPacks packs = new Gson().fromJson(new Gson().toJson(a.dailyPacks(u)), ResponseDailyPacks.class);
		DailyGiftManager.redrawBoxes(packs, dialog, menu);
		DailyGiftManager.initCollectButtonAndText(packs, dialog, menu, null);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btCollect).getVisibility());
		assertEquals("OK", a.collectDaily(u));
		DailyItem today = packs.getTodayPack().items.get(0);
		Gifts.collectAndReturnMsg(null, today.giftType, today.amount, GemIncome.EGemSources.DAILY, true);
		assertEquals(today.amount, account().gemCount);
		// the second collect of the day is refused, and the dialog offers none
		assertEquals("ALREADY", a.collectDaily(u));
		// The packs are fetched again after the collect, so the dialog is set up from the server's
		// record that today's box was taken.
		packs = new Gson().fromJson(new Gson().toJson(a.dailyPacks(u)), ResponseDailyPacks.class);
		DailyGiftManager.initCollectButtonAndText(packs, dialog, menu, null);
		assertEquals(View.GONE, dialog.findViewById(R.id.btCollect).getVisibility());

		// a promo code gives its pack once
		a.addPromo("WELCOME", false, System.currentTimeMillis() + 60000, 10, "GEM", 15);
		ZTSHttp.ResponsePack p = new Gson().fromJson(a.collectPromo(u, "WELCOME"), ZTSHttp.ResponsePack.class);
		// resultData comes zipped, so it is unzipped before Gson reads the GiftPack from it.
		GiftPack pack = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(p.resultData), GiftPack.class);
		for (DailyItem i : pack.items) Gifts.collectAndReturnMsg(null, i.giftType, i.amount, GemIncome.EGemSources.PROMO, false);
		assertEquals(today.amount + 15, account().gemCount);
		// A second collect of the same code by the same user returns the used-code error instead
		// of a pack.
		assertTrue(a.collectPromo(u, "WELCOME").contains("CODE_ALREADY_USED"));
	}
}
