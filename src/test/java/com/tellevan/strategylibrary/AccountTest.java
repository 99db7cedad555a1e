package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.shop.GemIncome;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.Accounts;

/** The account screen from the main menu: register, the identity shown, the account data to and from the server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@BeforeClass
	public static void server() throws Exception {
		Drive.startServer();
	}

	@Test
	public void registerFromTheMenuAndSyncBehindTheHashCheck() throws Exception {
		MainMenu menu = Drive.mainMenu();
		Activity acc = Drive.click(menu, R.id.btAccount);
		((EditText) acc.findViewById(R.id.edAccountName)).setText("Anna");
		((EditText) acc.findViewById(R.id.edAccountPassword)).setText("secret");
		acc.findViewById(R.id.btAccountRegister).performClick();
		Drive.until(() -> ShadowToast.getLatestToast() != null);
		Accounts.User anna = Drive.server.accounts.byName("Anna");
		assertEquals(String.valueOf(anna.gid), AccountDataHandler.getLoggedPlayerGlobalID());
		assertEquals("Anna (#" + anna.gid + ")", ((TextView) acc.findViewById(R.id.txAccountStatus)).getText().toString());
		assertFalse(AccountFragment.isUserAdmin());
		// the new account's upload carries the signature hash, which the server refuses
		assertTrue(ShadowToast.getTextOfLatestToast().contains("HCHECK_ERROR"));
		assertNull(anna.account);

		// behind the check: the server stores the client's upload and gives it back on load
		AccountDataHandler adh = new AccountDataHandler();
		adh.getAccountData().gemAdd(7, GemIncome.EGemSources.PROMO);
		adh.saveAccountData();
		String upload = ZTSPacket.Serializing.getStringZipped(new Gson().toJson(adh.getAccountData()));
		assertTrue(Drive.server.accounts.saveAccount(anna, upload).contains("OK"));
		adh.getAccountData().gemCount = 0;
		adh.saveAccountData();
		ZTSHttp.ResponsePack p = new Gson().fromJson(Drive.server.accounts.loadAccount(anna), ZTSHttp.ResponsePack.class);
		assertTrue(AccountDataHandler.storeLoaded(p.resultData));
		assertEquals(7, adh.getAccountData().gemCount);
		assertFalse(AccountDataHandler.isDirty());
		// the main menu shows the logged player
		Drive.comeBack(menu);
		assertEquals("Anna", ((TextView) menu.findViewById(R.id.txPlayerName)).getText().toString());
	}
}
