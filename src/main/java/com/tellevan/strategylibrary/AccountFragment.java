/*
 * Builds the account screen and routes its name, password, logout, save and load actions to the
 * server or to AccountDataHandler, which keeps the logged id and name in Prefs. A successful login
 * or register stores the returned id and name and clears the cached permissions. It then loads the
 * server copy (login) or uploads the local data (register), refreshing the view when that ends.
 * refreshView reads that stored state each time and switches between the logged-out and logged-in
 * controls. The static helpers answer grant checks through UserPermissions and send ban requests
 * for moderators.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.account.UserPermissions.EGrant;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The account screen: log in or register by name and password (AccountDataHandler.URL_ACCOUNT_LOGIN gives
 * the numeric global id), log out, save or load the account data; plus the static helpers for the
 * logged identity and the server-given grants (UserPermissions).
 */
public class AccountFragment extends Fragment {
	View rootView;

	public static String getLoggedPlayerGlobalID(Context context) { return AccountDataHandler.getLoggedPlayerGlobalID(context); }

	/**
	 * The context argument is not used; the name comes from Prefs through the application context.
	 */
	public static String getLoggedPlayerName(Context context) { return AccountDataHandler.getLoggedPlayerName(); }

	public static boolean isUserAdmin() { return UserPermissions.has(EGrant.ADMIN); }

	/**
	 * Gives the same answer as isUserAdmin(); the context is ignored.
	 */
	public static boolean isUserAdmin(Context context) { return isUserAdmin(); }

	public static boolean isUserTester() { return UserPermissions.has(EGrant.TESTER); }

	/**
	 * True for a full tester too, not only for the semi grant.
	 */
	public static boolean isUserTesterSemi() { return isUserTester() || UserPermissions.has(EGrant.TESTER_SEMI); }

	public static boolean isUserTesterMarketModerator() { return UserPermissions.has(EGrant.MARKET_MODERATOR); }

	public static boolean isUserChatModerator() { return UserPermissions.has(EGrant.CHAT_MODERATOR); }

	public static boolean isUserMultiScenarioMaker(Context context) { return UserPermissions.has(EGrant.MULTI_SCENARIO_MAKER); }

	public static boolean isUserModder() { return UserPermissions.has(EGrant.MODDER); }

	public static boolean isUserAiDebugger() { return UserPermissions.has(EGrant.AI_DEBUGGER); }

	public static boolean isUserHaveDevButtons() { return UserPermissions.has(EGrant.DEV_BUTTONS); }

	public static boolean isUserAbleToSendMapToDev() { return UserPermissions.has(EGrant.SEND_MAP_TO_DEV); }

	public static boolean isUserAbleToModifMaps() { return UserPermissions.has(EGrant.MODIF_MAPS); }

	/** An AI debugger who switched on the level 3 AI debug setting. */
	public static boolean isUserAskedAiDebugLv3() {
		// Both must hold: the grant alone does not switch on level 3 AI debugging, and the setting
		// is ignored for users without the grant.
		return isUserAiDebugger() && Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_DEBUG_AI_3, false);
	}

	/** A chat moderator bans (or lifts the ban of) a player; the server judges the grant. */
	public static void netUserBanUnban(AccountDataHandler adh, final Activity activity, int userID, boolean ban) {
		String us = AccountDataHandler.getLoggedPlayerGlobalID();
		// Without a logged player nothing is sent and no toast appears.
		if (us == null) return;
		// The request carries the acting player's id as us, the target id, and Y or N for ban or
		// unban.
		new ZTSHttp.httpGet(AccountDataHandler.URL_USER_BAN + "?project=" + Defines.APP_PREFIX + "&us=" + us + "&target=" + userID + "&ban=" + (ban ? "Y" : "N"),
				new ZTSHttp.OnHttpFinishedListener() {
					@Override
					public void OnHttpFinished(ZTSHttp.ResponsePack p) {
						// When a technical error is handled here the callback stops, so p is only
						// read past this line.
						if (Tools.handleNetTechnicalError(activity, p)) return;
						// OK shows the finished text; anything else shows the server's result and
						// its data.
						Toast.makeText(activity, ZTSPacket.cmpString(p.result, "OK") ? Lang.getString(R.string.ZTS_Finished) : p.result + " " + p.resultData, Toast.LENGTH_LONG).show();
					}
				}).execute("");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_account, container, false);
		final EditText edName = (EditText) rootView.findViewById(R.id.edAccountName);
		final EditText edPassword = (EditText) rootView.findViewById(R.id.edAccountPassword);
		Button btLogin = (Button) rootView.findViewById(R.id.btAccountLogin);
		Button btRegister = (Button) rootView.findViewById(R.id.btAccountRegister);
		Button btLogout = (Button) rootView.findViewById(R.id.btAccountLogout);
		Button btSave = (Button) rootView.findViewById(R.id.btAccountSave);
		Button btLoad = (Button) rootView.findViewById(R.id.btAccountLoad);
		btLogin.setOnClickListener(new View.OnClickListener() {
			// The name is trimmed but the password is sent exactly as typed.
			public void onClick(View v) { netLogin(edName.getText().toString().trim(), edPassword.getText().toString(), false); }
		});
		btRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { netLogin(edName.getText().toString().trim(), edPassword.getText().toString(), true); }
		});
		btLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logout writes empty strings rather than removing the keys;
				// getLoggedPlayerGlobalID reads an empty id as null, so hasAccount turns false.
				// The account data itself stays in Prefs.
				Prefs.setString(getActivity(), AccountDataHandler.PREF_LOGGED_ID, "");
				Prefs.setString(getActivity(), AccountDataHandler.PREF_LOGGED_NAME, "");
				// Clears the stored permissions text of the previous user.
				UserPermissions.setOnlinePermissionsText(null);
				Application.getPreferredAppVersionInBackgroundIfNeeded(true);
				refreshView();
			}
		});
		btSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { AccountDataHandler.netSaveAccountToServer(getActivity(), null); }
		});
		btLoad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AccountDataHandler.netLoadAccountFromServer(getActivity(), new AccountDataHandler.OnAccountNetFinishedListener() {
					// The view is refreshed whatever isOK is, so a failed load still redraws the
					// current local state.
					public void onAccountNetFinished(boolean isOK) { refreshView(); }
				});
			}
		});
		Tools.setButtonFontsAndColor(new ArrayList<>(Arrays.asList(btLogin, btRegister, btLogout, btSave, btLoad)));
		refreshView();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	void refreshView() {
		// Called from onResume and from network callbacks; before onCreateView there are no views
		// to update.
		if (rootView == null) return;
		boolean logged = AccountDataHandler.hasAccount();
		// getAccountData returns the process-wide copy and reads Prefs again only when the stored
		// JSON changed, so a fresh handler here is cheap.
		AccountDataHandler.AccountData d = new AccountDataHandler().getAccountData();
		((TextView) rootView.findViewById(R.id.txAccountStatus)).setText(logged
				? AccountDataHandler.getLoggedPlayerName() + " (#" + AccountDataHandler.getLoggedPlayerGlobalID() + ")"
				: Lang.getString(R.string.account_logged_none));
		((TextView) rootView.findViewById(R.id.txAccountStats)).setText("Lv " + d.getXp().getLevel() + "   " + d.gemCount + " " + Lang.getString(R.string.inviterow_gems));
		// When logged in, the name, password, login and register views are hidden and logout, save
		// and load are shown; when logged out it is the reverse.
		int loggedOut = logged ? View.GONE : View.VISIBLE, loggedIn = logged ? View.VISIBLE : View.GONE;
		for (int id : new int[]{R.id.edAccountName, R.id.edAccountPassword, R.id.btAccountLogin, R.id.btAccountRegister}) rootView.findViewById(id).setVisibility(loggedOut);
		for (int id : new int[]{R.id.btAccountLogout, R.id.btAccountSave, R.id.btAccountLoad}) rootView.findViewById(id).setVisibility(loggedIn);
	}

	/**
	 * Asks the server for the global id of this name and password (isNew: register the name).
	 * A new account takes the local progress to the server; a login takes the server's copy.
	 */
	void netLogin(final String name, String password, final boolean isNew) {
		final Activity act = getActivity();
		// An empty name or password does nothing; the profanity check runs only when registering a
		// new name.
		if (ZTSPacket.isStrEmpty(name) || ZTSPacket.isStrEmpty(password) || (isNew && Defines.isProfaneTextAndWarn(act, name))) return;
		// The password goes in the request body, not in the URL.
		new ZTSHttp.httpPostFileAttachment(password.getBytes(StandardCharsets.UTF_8), AccountDataHandler.URL_ACCOUNT_LOGIN + "?project=" + Defines.APP_PREFIX
				+ "&name=" + Tools.getURLEncodedString(name) + "&new=" + (isNew ? "Y" : "N"), new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack p) {
				if (Tools.handleNetTechnicalError(act, p)) return;
				// Success needs both OK and a non-empty id in resultData; otherwise the server's
				// answer is shown as a toast.
				if (!ZTSPacket.cmpString(p.result, "OK") || ZTSPacket.isStrEmpty(p.resultData)) {
					Toast.makeText(act, p.result + (p.resultData == null ? "" : " " + p.resultData), Toast.LENGTH_LONG).show();
					return;
				}
				// The id is trimmed before storing, since getLoggedPlayerGlobalID returns it as
				// stored.
				Prefs.setString(act, AccountDataHandler.PREF_LOGGED_ID, p.resultData.trim());
				Prefs.setString(act, AccountDataHandler.PREF_LOGGED_NAME, name);
				UserPermissions.setOnlinePermissionsText(null);
				Application.getPreferredAppVersionInBackgroundIfNeeded(true);
				AccountDataHandler.OnAccountNetFinishedListener refresh = new AccountDataHandler.OnAccountNetFinishedListener() {
					public void onAccountNetFinished(boolean isOK) { refreshView(); }
				};
				// Register uploads the local progress to the new account; login replaces the local
				// data with the server's copy when it loads, so progress made while logged out is
				// overwritten.
				if (isNew) AccountDataHandler.netSaveAccountToServer(act, refresh);
				else AccountDataHandler.netLoadAccountFromServer(act, refresh);
				// Refreshes at once to show the logged-in controls; the listener refreshes again
				// when the save or load finishes.
				refreshView();
			}
		}).execute("");
	}
}
