/*
 * Asks a server for app information in the background, decodes the reply and keeps what it learns
 * in preferences. Later version and user-status questions are answered from those stored values.
 * getPreferredAppVersionInBackgroundIfNeeded sends the request. Its callback decodes a
 * base64-zipped JSON body into ResponsePackAppInformations and calls Tools.killApplication when
 * isHashOK is false. It also saves the preferred version with its query time, the user status and
 * the permission text. hasOldAppVersion and hasBStatus read only those preferences, so they
 * reflect the last OK reply, or the defaults if none has arrived.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

public class Application {

    /**
     * Filled by Gson from the decoded reply, so the field names must match the JSON keys.
     * preferredAppVersion arrives as a string and is parsed to an int by the callback.
     */
    class ResponsePackAppInformations {
        public boolean isHashOK;
        public String userStatus;
        public String preferredAppVersion;
        public String userGrants;
    }

    /**
     * Returns the versionCode of the installed package, or 0 if the lookup throws for any reason.
     * hasOldAppVersion treats 0 as unknown.
     */
    public static int getCurrentAppVersionCodeFromManifest() {
        int currentAppVersion = 0;
        try {
            Context context = ZTSApplication.getContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            currentAppVersion = info.versionCode;
        } catch (Exception e) {
            // just ignore if the version can't be loaded here
        }
        return currentAppVersion;
    }

    /**
     * A request runs when onEvent is true, when no query time is stored, or when the stored time
     * is more than 60 seconds old. Example: after a query at time t, a call at t+30 s with onEvent
     * false is skipped, and one at t+61 s runs. The query time is saved only when a positive
     * preferred version comes back, so replies without one leave the throttle open.
     */
    public static void getPreferredAppVersionInBackgroundIfNeeded(boolean onEvent) {
        long lastCheck = Prefs.get(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, 0L);
        if (onEvent || lastCheck == 0 || lastCheck < (System.currentTimeMillis() - 60 * 1000)) {
            Log.e("ChkHSH", "starts");
            Context context = ZTSApplication.getContext();
            new ZTSHttp.httpGet(
                    Defines.URL_APP_INFORMATIONS + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID(context) + "&plat=A&h=" + GameUploadManager.getH(),
                    new ZTSHttp.OnHttpFinishedListener() {
                        @Override
                        public void OnHttpFinished(ZTSHttp.ResponsePack httpresponse) {
                            // Technical failures are only logged and no preference changes, so the
                            // values from the previous reply stay.
                            if (httpresponse.hasTechnicalError()) {
                                Log.e("CHKHSH", "technical error:" + httpresponse.result + " internal:" + httpresponse.resultInternal + " data:" + httpresponse.resultData);
                            } else {
                                // Any result other than "OK" is skipped without logging or storing
                                // anything.
                                if (ZTSPacket.cmpString(httpresponse.result, "OK")) {
                                    String b64zip = httpresponse.resultData;
                                    String responseString = ZTSPacket.fileGetStringFromB64zip(b64zip);
                                    ResponsePackAppInformations dataPackage = new Gson().fromJson(responseString, ResponsePackAppInformations.class);
                                    Log.e("CHKHSH", "ok hsh:" + dataPackage.isHashOK);
                                    // When a reporter is installed, an error report is created
                                    // first, with immediate email sending turned off. The app is
                                    // then killed either way.
                                    if (!dataPackage.isHashOK) {
                                        if (ZTSPacket.errorReporter != null) {
                                            ZTSPacket.errorReporter.sendEmailImmediatelyOnCrash = false;
                                            String hint = "(no extra  data)";
                                            // The player name is only an extra hint. If reading it
                                            // throws, the report still goes out with the
                                            // placeholder text.
                                            try {
                                                hint = AccountDataHandler.getLoggedPlayerName();
                                            } catch (Exception e) {
                                                // ignore to have at least some error report
                                            }
                                            ZTSPacket.errorReporter.uncaughtExceptionCreateText(new RuntimeException("Error on hs version check"), "HSH problem " + hint);
                                        }
                                        Tools.killApplication();
                                    }
                                    // A missing or non-numeric preferredAppVersion leaves 0.
                                    // Values of 0 or below are not stored, so the last known
                                    // preferred version is kept.
                                    int preferrefVersion = 0;
                                    try {
                                        preferrefVersion = Integer.valueOf(dataPackage.preferredAppVersion);
                                    } catch (Exception e) {
                                        // ignored, then the preferredAppVersion is not set
                                    }
                                    if (preferrefVersion > 0) {
                                        Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, preferrefVersion);
                                        Prefs.set(SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS, System.currentTimeMillis());
                                    }
                                    // Status and grants are stored on every OK reply, whatever the
                                    // version result was.
                                    Prefs.set(SettingsFragment.LAST_KNOWN_USER_STATUS, dataPackage.userStatus);
                                    UserPermissions.setOnlinePermissionsText(dataPackage.userGrants);
                                }
                            }
                        }
                    }
            ).execute(new String[]{""});
        }
    }

    /**
     * An app counts as old when a stored preferred version is above the manifest versionCode.
     * Example: preferred 42 with manifest 40 gives true. A preferred value of 0 (never stored) or
     * a manifest value of 0 (lookup failed) gives false.
     */
    public static VersionInfo hasOldAppVersion() {
        VersionInfo vi = new VersionInfo();
        vi.preferred = Prefs.getInt(ZTSApplication.getContext(), SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, 0);
        if (vi.preferred != 0) {
            vi.currentAppVersionCodeFromManifest = getCurrentAppVersionCodeFromManifest();
            if (vi.currentAppVersionCodeFromManifest > 0 && vi.preferred > vi.currentAppVersionCodeFromManifest) {
                vi.hasOldAppVersion = true;
                return vi;
            }
        }
        vi.hasOldAppVersion = false;
        return vi;
    }

    /**
     * The fields are package-private, so code outside the package reads only the flag through
     * hasOldAppVersion(). preferred and currentAppVersionCodeFromManifest stay 0 when they were
     * not looked up.
     */
    public static class VersionInfo {
        boolean hasOldAppVersion;
        int preferred;
        int currentAppVersionCodeFromManifest;
        public boolean hasOldAppVersion() {
            return hasOldAppVersion;
        }
    }

    /**
     * Reads the user status saved by the last OK app-information reply and compares it with
     * "GAMEBANNED" using ZTSPacket.cmpString.
     */
    public static boolean hasBStatus() {
        return ZTSPacket.cmpString(Prefs.getString(ZTSApplication.getContext(), SettingsFragment.LAST_KNOWN_USER_STATUS, ""), "GAMEBANNED");
    }

}
