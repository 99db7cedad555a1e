/*
 * Builds a secondary menu screen from a layout and sorts its buttons into four groups: default,
 * help, leaderboards and cosmetics. Each button is wired to a dialog, a web page or an activity,
 * and only one group is shown at a time. onCreateView fixes the call order. findViews fills the
 * button fields and group lists, then the setButtons* methods attach listeners and may drop
 * buttons from a group. Fonts are applied next, and setMenuMode(DEFAULT) hides every group but
 * one. Developer-only buttons gather diagnostics into an emailable dialog, and private helpers
 * walk the unit samples to build tech-line text.
 */
package com.tellevan.strategylibrary;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.friends.FriendsListActivity;
import com.tellevan.strategylibrary.account.friends.FriendsListFragment;
import com.tellevan.strategylibrary.achievements.AchievementsActivity;
import com.tellevan.strategylibrary.achievements.AchievementsFragment;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gems.GemSourcesMyApps;
import com.tellevan.strategylibrary.gems.GemsourceCallManager;
import com.tellevan.strategylibrary.gems.daily.DailyGiftManager;
import com.tellevan.strategylibrary.map.MapIdentInfo;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GemAvailableNotifManager;

import java.util.ArrayList;
import java.util.Map;

/**
 * Fragment whose view state lives in rootView, the button fields and the four group lists, all
 * filled during onCreateView.
 */
public class DocsSubFragment extends Fragment {
	/**
	 * Returns the host activity through getActivity(), which is null while the fragment is
	 * detached, so every listener here assumes the fragment is still attached when clicked.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }

    /**
     * Request code given to the activity's startActivityForResult in the mod-directory handler, so
     * the picked file comes back to that activity's onActivityResult, not to this fragment.
     */
    public static final int ACTIVITY_CHOOSE_FILE = 3;
    /**
     * Static, so text put here by any code stays for the process and is appended verbatim at the
     * end of the developer diagnostics summary.
     */
    public static String DEV_Additinal_msg = "";
    /**
     * Static and never assigned here; if nothing sets it, string concatenation in the diagnostics
     * text prints it as "null".
     */
    public static String DEV_show_in_developer_email;

    /**
     * One value per button group; setMenuMode makes exactly the matching group visible, and any
     * other value, including null, falls back to the default group.
     */
    enum EMenuMode {
        DEFAULT,
        HELP,
        LEADERBOARDS,
        COSMETICS
    }


    /**
     * Plain value holder pairing a display name with a numeric id, a string id and an asset icon
     * name for one race.
     */
    public class RaceHolder {

        String name;
        int raceID;
        String assetIconName;
        String raceIDString;

        public RaceHolder(String name, int raceID, String raceIDString, String assetIconName) {
            this.name = name;
            this.raceID = raceID;
            this.assetIconName = assetIconName;
            this.raceIDString = raceIDString;
        }
    }

    /**
     * Builds a three-section text: upgrade chains from getSuccessor, then for each technology the
     * units that list it as a requirement, then the units it revokes. Entries have the form
     * "[TECH]->A,B;" with "##;" lines between sections. One cycles list is shared by every
     * getSuccessor call, so a unit already reached through one chain yields nothing when a later
     * chain reaches it.
     */
    private String genDepStrNOTUSED() {
        ArrayList<Integer> cycles = new ArrayList<>();
        String str = "#REM:tech lines - lines;\n";
        // First pass: one upgrade chain per sample, each starting with the sample's own type name
        // because isPlusDeeper is true at the top level.
        for (int type_int = 0; type_int < UnitSamples.samples.size(); type_int++) {
            Unit u = UnitSamples.samples.valueAt(type_int);
            String curStr = getSuccessor(cycles, u, true);
            // Samples without an upgrade definition, or whose chain was already printed, give an
            // empty string and add no line.
            if (!ZTSPacket.isStrEmpty(curStr)) {
                str += curStr + ";\n";
            }
        }
        String unlockStr = "##;\n#REM:unlocker tech line;\n";
        String killStr = "##;\n#REM:obsoletizer tech line;\n";
        for (int type_int = 0; type_int < UnitSamples.samples.size(); type_int++) {
            Unit u = UnitSamples.samples.valueAt(type_int);
            // The unlock and obsolete sections list only technologies, each checked against every
            // sample, which is quadratic in the number of samples.
            if (u.isTechnology) {
                String killTechs = "";
                String unlockTechs = "";
                for (int type_int2 = 0; type_int2 < UnitSamples.samples.size(); type_int2++) {
                    Unit u2 = UnitSamples.samples.valueAt(type_int2);
                    // A unit lands in the kill list only when it has this tech as a revoker and
                    // isRevokerTechOnly(type, true) also holds for it.
                    if (u2.hasRevokerTech(u.type)) {
                        if (u2.isRevokerTechOnly(u.type, true)) {
                            killTechs += u2.unitTypeName + ",";
                        }
                    }

                    // Diagnostic log for one fixed tech and unit pair; it has no effect on the
                    // generated text.
                    if (ZTSPacket.cmpString(u.unitTypeName, "TECH_UPGRADE_UNIT_CROSSBOWMAN")) {
                        if (ZTSPacket.cmpString(u2.unitTypeName, "UNIT_CROSSBOWMAN")) {
                            Log.e("TECHPRINT", "crossbow tech: hasREq" + u2.hasRequires(u.type) + " req tech" + u2.isRequirementTechOnly(u.type, true));
                        }
                    }
                    // The unlock list has the same two-step test as the kill list, using the
                    // requirement checks instead.
                    if (u2.hasRequires(u.type)) {
                        if (u2.isRequirementTechOnly(u.type, true)) {
                            unlockTechs += u2.unitTypeName + ",";
                        }
                    }
                }
                // Each name was added with a trailing comma, so the substring drops the last
                // character: "A,B," becomes "A,B". The emptiness check keeps substring from
                // getting an end index of -1.
                if (!ZTSPacket.isStrEmpty(killTechs)) {
                    killTechs = killTechs.substring(0, killTechs.length() - 1);
                    killStr += "[" + u.unitTypeName + "]->" + killTechs + ";\n";
                }
                if (!ZTSPacket.isStrEmpty(unlockTechs)) {
                    unlockTechs = unlockTechs.substring(0, unlockTechs.length() - 1);
                    unlockStr += "[" + u.unitTypeName + "]->" + unlockTechs + ";\n";
                }
            }
        }

        // Final order is chains, then unlock lines, then kill lines, each section opened by its
        // own header text.
        String fullReq = "";
        fullReq += str;
        fullReq += unlockStr;
        fullReq += killStr;

        return fullReq;
    }

    /**
     * Turns a constant-style type name into readable words. The "xxx" marker anchors the prefixes
     * to the start, and once one prefix is stripped the marker is gone, so only one prefix is ever
     * removed. Example: "TECH_UPGRADE_UNIT_ARCHER" becomes "xxxTECH_UPGRADE_UNIT_ARCHER", then
     * "UPGRADE_UNIT_ARCHER", then "UPGRADE UNIT ARCHER", and finally "Upgrade Unit Archer". Names
     * containing "_TXT_" all map to "...". A null name throws.
     */
    private String genNamingFromTypeName(String typeName) {
        String s;
        if (!typeName.contains("_TXT_")) {
            s = "xxx" + typeName; // xxx to remove UNIT_ only once at the beginning, else UNIT_UNIT... thing will happen
            s = s
                    .replace("xxxUNIT_", "")
                    .replace("xxxEFFECT_", "")
                    .replace("xxxTECH_", "")
                    .replace("xxxU_", "")
                    .replace("xxxM_", "")
                    .replace("xxx", "")
                    .replace("_", " ");
            s = getCapsSentences(s);
        } else {
            s = "...";
        }
        return s;
    }

    /**
     * Lowercases the text, splits it on single spaces and uppercases the first letter of each
     * piece. Empty pieces from doubled spaces are skipped and add no separator: "HEAVY  KNIGHT"
     * splits to "heavy", "" and "knight" and gives "Heavy Knight". A leading space is kept,
     * because its empty first piece is skipped but the next piece still gets a separator.
     */
    private String getCapsSentences(String in) {
        String[] ss = in.toLowerCase().split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ss.length; i++) {
            String string = ss[i];
            if (i > 0) {
                if (string.length() > 0) {
                    sb.append(" ");
                }
            }
            if (string.length() > 0) {
                sb.append(string.substring(0, 1).toUpperCase()
                        + string.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Recursively follows a unit's upgrade definition to the granted unit and appends
     * "->[T1+T2]->GRANTED" for each step. With A upgrading to B via T1 and B to C via T2, the call
     * on A returns "A->[T1]->B->[T2]->C". Only the top-level call prints the starting name, so
     * deeper calls pass false. A unit with no upgrade definition ends the chain with "".
     */
    private String getSuccessor(ArrayList<Integer> cycles, Unit u, boolean isPlusDeeper) {

        if (cycles.contains(u.type)) {
            return ""; // already visited, avoids endless recursion
        }
        String fullPath = "";

        Unit.UnitUpgradeDef uud = u.getUnitUpgradeDef();
        // A null definition means the unit upgrades to nothing, and the method returns the empty
        // fullPath.
        if (uud != null) {
            ArrayList<Integer> cnd = uud.getGrantorTech();
            Unit grantedU = UnitSamples.getSample(uud.grantedUnitType);
            String techsListStr = "";
            for (Integer grantor : cnd) {
                Unit grantor_u = UnitSamples.getSample(grantor);
                // Grantor techs for which the granted unit's isRequirementTechOnly(grantor, false)
                // holds are left out of the bracket list.
                if (!grantedU.isRequirementTechOnly(grantor, false)) {
                    techsListStr += grantor_u.unitTypeName + "+";
                }
            }
            // Strips the trailing "+" that every kept grantor added. If no grantor was kept, the
            // bracket stays empty as "[]".
            if (!ZTSPacket.isStrEmpty(techsListStr)) {
                techsListStr = techsListStr.substring(0, techsListStr.length() - 1);
            }


            if (isPlusDeeper) {
                fullPath += u.unitTypeName;
            }

            fullPath += "->["+ techsListStr + "]->" + grantedU.unitTypeName;


            fullPath += getSuccessor(cycles, grantedU, false);
            // The granted type is recorded only after its own chain has been built, so later
            // top-level calls that start at or pass through it return empty instead of printing it
            // again.
            cycles.add(grantedU.type);
        }
        return fullPath;
    }

    /**
     * Counters filled by getSumShopitems. Each percentage is shop / (shop + non-shop) * 100,
     * rounded by Tools.round to one decimal: 3 shop and 9 non-shop give 300 / 12 = 25.0. With both
     * counts zero, the float division yields NaN before rounding.
     */
    class ShopSummary {
        int unitsSumShopitem = 0;
        int unitsSumNonShopitem = 0;
        int techsSumShopitem = 0;
        int techsSumNonShopitem = 0;

        public float techPercentInShop() {
            return Tools.round(techsSumShopitem * 100f / (techsSumShopitem + techsSumNonShopitem), 1);
        }

        public float unitPercentInShop() {
            return Tools.round(unitsSumShopitem * 100f / (unitsSumShopitem + unitsSumNonShopitem), 1);
        }
    }

    /**
     * Sorts every unit type into one of four counters: technology or not, crossed with default
     * non-shop unit or not. Type 1001 is skipped, as are units with no builders and units whose
     * isEffectAffect() is true, so only buildable, non-effect entries are counted.
     */
    private ShopSummary getSumShopitems() {
        ShopSummary sl = new ShopSummary();
        for (int u_type_int : Unit.getAllUnitTypes()) {
            if (u_type_int != 1001) {

                Unit u = UnitSamples.getSample(u_type_int);
                // A null or empty builders array means nothing can build the unit, and it is left
                // out of both shop and non-shop totals.
                if (null == u.builders
                        || u.builders.length <= 0) { continue; }
                if (u.isEffectAffect()) {continue;}

                if (Unit.isDefaultUnitNonShopUnit(u_type_int)) {
                    if (Unit.isTechnology(u_type_int)) {
                        sl.techsSumNonShopitem++;
                    } else {
                        sl.unitsSumNonShopitem++;
                    }
                } else {
                    if (Unit.isTechnology(u_type_int)) {
                        sl.techsSumShopitem++;
                    } else {
                        sl.unitsSumShopitem++;
                    }
                }
            }
        }
        return sl;
    }

    /**
     * Group membership decides which buttons setMenuMode toggles and which get styled in
     * setButtonFonts. A button removed from its list is hidden once and is never shown again by
     * mode switches.
     */
    ArrayList<View> viewsDefault = new ArrayList<View>();
    ArrayList<View> viewsHelp = new ArrayList<View>();
    ArrayList<View> viewsLeaderboard = new ArrayList<View>();
    ArrayList<View> viewsCosmetics = new ArrayList<View>();

    /**
     * Holds the mode last passed to setMenuMode.
     */
    EMenuMode mode = EMenuMode.DEFAULT;

    /**
     * The raw ArrayList lets the four View lists be merged and returned as ArrayList<Button>. It
     * holds Buttons only because findViews adds nothing else.
     */
    ArrayList<Button> getAllButtons() {
        ArrayList allButtons = new ArrayList<>();
        allButtons.addAll(viewsHelp);
        allButtons.addAll(viewsDefault);
        allButtons.addAll(viewsLeaderboard);
        allButtons.addAll(viewsCosmetics);

        return allButtons;
    }

    /**
     * Assigned in findViews and null until onCreateView has inflated rootView.
     */
    Button btHelp;
    Button btLeaderboards;
    Button btAchievements;
    Button btFriends;
    Button btDaily;
    Button btSettings;
    Button btCosmetics;
    Button btMapEdit;
    Button btForums;
    Button btDiscord;
    Button btVersion;

    Button btMaintenance;
    Button btLogCatSend;
    Button btHelpMain;
    Button btHelpUnits;
    Button btHelpMapeditor;
    Button btLeaderboardMostStars;
    Button btLeaderboardMostMpWins;
    Button btLeaderboardMostLevel;
    Button btFame;

    Button btCosmeticsUnits;
    Button btCosmeticsPacks;
    Button btCosmeticsDefaults;
    Button btCosmeticsLoadingScreens;
    Button btCosmeticsMusic;
    Button btCosmeticsOthers;

    /**
     * Each line both stores the button in its field and appends it to its group, so group order
     * follows this listing. Must run after rootView is inflated and before any setButtons* method.
     * An id missing from the layout gives null, and the later setOnClickListener on it throws.
     */
    public void findViews() {
        viewsDefault.add( btHelp = (Button) rootView.findViewById(R.id.btHelp) );
        viewsDefault.add( btLeaderboards = (Button) rootView.findViewById(R.id.btLeaderboards) );
        viewsDefault.add( btAchievements = (Button) rootView.findViewById(R.id.btAchievements) );
        viewsDefault.add( btFriends = (Button) rootView.findViewById(R.id.btFriends) );
        viewsDefault.add( btDaily = (Button) rootView.findViewById(R.id.btDaily) );
        viewsDefault.add( btSettings = (Button) rootView.findViewById(R.id.btSettings) );
        viewsDefault.add( btCosmetics = (Button) rootView.findViewById(R.id.btCosmetics) );
        viewsDefault.add( btMapEdit = (Button) rootView.findViewById(R.id.btMapEdit) );
        viewsDefault.add( btForums = (Button) rootView.findViewById(R.id.btForum) );
        viewsDefault.add( btDiscord = (Button) rootView.findViewById(R.id.btDiscord) );
        viewsDefault.add( btVersion = (Button) rootView.findViewById(R.id.btVersion) );
        viewsHelp.add( btMaintenance = (Button) rootView.findViewById(R.id.btMaintenance) );
        viewsHelp.add( btLogCatSend = (Button) rootView.findViewById(R.id.btLogCatSend) );
        viewsHelp.add( btHelpMain = (Button) rootView.findViewById(R.id.btHelpMain) );
        viewsHelp.add( btHelpUnits = (Button) rootView.findViewById(R.id.btHelpUnits) );
        viewsHelp.add( btHelpMapeditor = (Button) rootView.findViewById(R.id.btHelpMapeditor) );
        viewsLeaderboard.add( btLeaderboardMostStars = (Button) rootView.findViewById(R.id.btLeaderboardMostStars) );
        viewsLeaderboard.add( btLeaderboardMostMpWins = (Button) rootView.findViewById(R.id.btLeaderboardMostMpWins) );
        viewsLeaderboard.add( btLeaderboardMostLevel = (Button) rootView.findViewById(R.id.btLeaderboardMostLevel) );
        viewsLeaderboard.add( btFame = (Button) rootView.findViewById(R.id.btFame) );
        viewsCosmetics.add( btCosmeticsUnits = (Button) rootView.findViewById(R.id.btCosmeticsUnits) );
        viewsCosmetics.add( btCosmeticsPacks = (Button) rootView.findViewById(R.id.btCosmeticsPacks) );
        viewsCosmetics.add( btCosmeticsDefaults = (Button) rootView.findViewById(R.id.btCosmeticsDefaults) );
        viewsCosmetics.add( btCosmeticsLoadingScreens = (Button) rootView.findViewById(R.id.btCosmeticsLoadingScreens) );
        viewsCosmetics.add( btCosmeticsMusic = (Button) rootView.findViewById(R.id.btCosmeticsMusic) );
        viewsCosmetics.add( btCosmeticsOthers = (Button) rootView.findViewById(R.id.btCosmeticsOthers) );
    }

    /**
     * Inflated layout root, assigned in onCreateView; findViews, setButtonsDeveloper and
     * setMenuMode look up views and run transitions through it.
     */
    ViewGroup rootView;

    /**
     * The three ranking buttons open a web view dialog on a base URL with APP_PREFIX appended,
     * each titled by its own string resource. The leaderboards button in the default group
     * switches to this group.
     */
    private void setButtonsMenuLeaderboards() {
        btLeaderboards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuMode(EMenuMode.LEADERBOARDS);
            }
        });

        btLeaderboardMostStars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ZTSPacket.DialogWebView(getLifecycleActivity(), Defines.URL_LEADERBOARD_STARS + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_stars, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null).show();
            }
        });
        btLeaderboardMostLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ZTSPacket.DialogWebView(getLifecycleActivity(), Defines.URL_LEADERBOARD_LEVEL + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_level, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null).show();
            }
        });
        btLeaderboardMostMpWins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ZTSPacket.DialogWebView(getLifecycleActivity(), Defines.URL_LEADERBOARD_MP_WINS + Defines.APP_PREFIX, ZTSPacket.DialogWebView.EContentInputType.URL, R.string.main_menu_leaderboards_most_mp_wins, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news), null).show();
            }
        });

        // With no hall-of-fame link configured, the button is hidden and taken out of the
        // leaderboard group, so setMenuMode will not make it visible again. Because this runs
        // before setButtonFonts, the removed button is also not styled.
        if (!ZTSPacket.isStrEmpty(Defines.URL_FORUM_HALL_OF_FAMES_LINK)) {
            btFame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_FORUM_HALL_OF_FAMES_LINK);
                }
            });
        } else {
            btFame.setVisibility(View.GONE);
            viewsLeaderboard.remove(btFame);
        }
    }

    /**
     * The entry button switches to the cosmetics group. Units, packs and loading screens open the
     * matching CosmCommon or CosmUnitHandler lists, defaults asks before clearing selections, and
     * music and others share one coming-soon dialog.
     */
    private void setButtonsMenuCosmetics() {
        btCosmetics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuMode(EMenuMode.COSMETICS);
            }
        });
        btCosmeticsUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CosmUnitHandler.showDialogBuildForCosmetics(getLifecycleActivity());
            }
        });
        btCosmeticsPacks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CosmCommon.showPacksList(getLifecycleActivity());
            }
        });
        btCosmeticsDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation with Cancel visible; only OK changes data.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText(R.string.main_menu_cosmetics_defaults_ask);
                dialog.btCancel.setVisibility(View.VISIBLE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A fresh handler reads the account data, all cosmetic unit selections are
                        // cleared on it, and the change is kept only through saveAccountData
                        // before the dialog closes.
                        AccountDataHandler adh = new AccountDataHandler();
                        (adh.getAccountData()).unselectAllCosmeticUnitSelections();
                        adh.saveAccountData();

                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
        btCosmeticsLoadingScreens.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CosmCommon.showWallpaperList(getLifecycleActivity());
            }
        });
        // One listener instance is shared by both buttons below and only shows an information
        // dialog with a single OK.
        View.OnClickListener comingSoon = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText("Coming soon...");
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        };
        btCosmeticsMusic.setOnClickListener(comingSoon);
        btCosmeticsOthers.setOnClickListener(comingSoon);

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.docs_sub_menu, container, false);

        findViews();

        // Without loaded terrain resources the host activity is finished. The method still runs to
        // the end and returns the view.
        if (!GameForm.isResourceTerrainsOk()) {
            Log.e(Defines.APP_PREFIX, "DocsSubFragment onViewCreated: still no resources - so quitting!");
            getLifecycleActivity().finish();
        }

        setButtonsMenuDefault();

        setButtonsMenuHelp();

        setButtonsMenuLeaderboards();

        setButtonsMenuCosmetics();

        setButtonsDeveloper();

        setButtonFonts();

        // When this prefix check passes, the whole menu gets a black background.
        if (Defines.APP_PREFIX != "AOF") {
            rootView.setBackgroundColor(getLifecycleActivity().getResources().getColor(android.R.color.black));
        }

        // Starting in DEFAULT hides the help, leaderboard and cosmetics groups and shows the
        // default group.
        setMenuMode(EMenuMode.DEFAULT);

        return rootView;
    }

    /**
     * Styles only the grouped buttons. The developer buttons are looked up separately and never
     * join a group, so they keep their layout style.
     */
    public void setButtonFonts() {
        Tools.setButtonFontsAndColor(getAllButtons());
    }

    /**
     * Sets up three developer buttons found directly in rootView. They belong to no group, so
     * setMenuMode never changes them. The mod-directory button is shown only to modders. The
     * injected-map and maps-info buttons are shown to admins or users with dev buttons; for
     * everyone else both are hidden and the method returns early.
     */
    public void setButtonsDeveloper() {
        Button btModDir = (Button) rootView.findViewById(R.id.btDevModDir);
        Log.e("MODDING", "start");
        if (AccountFragment.isUserModder()) {
            btModDir.setVisibility(View.VISIBLE);
        }
        if (AccountFragment.isUserModder()) {
            btModDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("MODDING", "clearModDir bef");
                    // The mod directory is cleared before the picker opens, so the old content is
                    // gone even if the user cancels the chooser.
                    FileManager.clearModDir();
                    Log.e("MODDING", "clearModDir");
                    Intent chooseFile;
                    Intent intent;
                    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType("file/*");
                    Log.e("MODDING", "chooseFile");
                    intent = Intent.createChooser(chooseFile, "Choose a file");
                    Log.e("MODDING", "createChooser");
                    getLifecycleActivity().startActivityForResult(intent, ACTIVITY_CHOOSE_FILE);
                    Log.e("MODDING", "startActivityForResult");
                }
            });
        } else {
            btModDir.setVisibility(View.GONE);
        }


        Button btStartInjectedMap = (Button) rootView.findViewById(R.id.btDevStartInjectedMap);
        Button btMapsInfo = (Button) rootView.findViewById(R.id.btDevMapsInfo);
        // Both dev buttons stay hidden unless one of the two checks passes; the early return skips
        // attaching their listeners.
        if (!AccountFragment.isUserAdmin(getLifecycleActivity()) && !AccountFragment.isUserHaveDevButtons()) {
            btMapsInfo.setVisibility(View.GONE);
            btStartInjectedMap.setVisibility(View.GONE);
            return;
        }

        btStartInjectedMap.setVisibility(View.VISIBLE);
        btStartInjectedMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the static map identity and setup parameters first, so the launched game
                // does not pick up values left from an earlier setup.
                GameSetupFragment.parameterPassMapIdent = null;
                GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);

                // Relative path handed to ZTSPacket's SD-card reader. A null or empty read shows a
                // toast instead of launching.
                final String fileName = "AOS/game.json";
                String fileRead = ZTSPacket.Files.readStringFileFromSD(fileName);
                if (fileRead != null && !ZTSPacket.isStrEmpty(fileRead)) {
                    Intent intent = new Intent(getLifecycleActivity(), GameForm.class);
                    // The extra tells GameForm to load from the injection file instead of a saved
                    // game id. befLaunch runs before startActivity so its preparation is done when
                    // the game starts.
                    intent.putExtra("ld_game", "INJECTION_FILE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    GameSetupFragment.befLaunch(getLifecycleActivity());
                    getLifecycleActivity().startActivity(intent);

                } else {
                    Toast.makeText(getLifecycleActivity(), "No file found: game.json", Toast.LENGTH_LONG).show();
                }
            }
        });
        btMapsInfo.setVisibility(View.VISIBLE);
        btMapsInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a diagnostics report and shows it in a dialog with a Send button. Every
                // click also resets some reward and reminder states as a side effect.
                final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) getLifecycleActivity().getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                // Integer division turns bytes into whole megabytes: 3,221,225,472 / 1,048,576 =
                // 3072, and any remainder is dropped.
                long availableMegs = mi.availMem / 1048576L;

                int sumAllGemPayingMaps = Maps.getSumAllGemPayingMaps(getLifecycleActivity());
                int sumAllCampaignMaps = Maps.getSumAllCampaignMaps();
                ShopSummary sl = getSumShopitems();
                new Gson().toJson(Const.effectDefs);


                ///////////////////////////////////////
                // SHARED PREFERENCES
                ///////////////////////////////////////
                int sSavegamePrefsSize = 0; // SAVEGAME
                int sOthersPrefsSize = 0; // others
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLifecycleActivity());
                Map<String, ?> keys = prefs.getAll();

                // Sums the character length of each value's toString. Keys containing "SAVEGAME:"
                // go to the save-game total and all others to the other total, so a key
                // "SAVEGAME:7" with a 500-character value adds 500 to sSavegamePrefsSize.
                for (Map.Entry<String, ?> entry : keys.entrySet()) {
                    String value = entry.getValue().toString();
                    if (entry.getKey().contains("SAVEGAME:")) {
                        sSavegamePrefsSize += value.length();
                    } else {
                        sOthersPrefsSize += value.length();
                    }
                }

                //////////////////////////////////////////////
                // TEXT ITEMS GENERATOR
                //////////////////////////////////////////////
                String typeNamesUnitList = "";
                // Emits one XML string-resource line per non-descriptive type name, using the
                // readable form as its text, e.g. <string name="UNIT_ARCHER">Archer</string>.
                for (String nf2type_unit : Unit.getNonDescriptiveTextedOnes()) {
                    typeNamesUnitList += "\n<string name=\"" + nf2type_unit + "\">" + genNamingFromTypeName(nf2type_unit) + "</string>";
                }

                //////////////////////////////////////////////
                // MISSING TEXT ITEMS GENERATOR -- specials
                //////////////////////////////////////////////
                String temp = "";
                String specs = "";
                String[] enumNames = Tools.getEnumNames(Unit.ESpecUnitAction.class);
                // Lists only ESpecUnitAction names with no text id yet (getTextID returns 0 or
                // less). Each placeholder uses the raw enum name as its text.
                for (String spec_s : enumNames) {
                    if (spec_s != null && Tools.getTextID("SPEC_" + spec_s) <= 0) {
                        specs += "\n<string name=\"SPEC_" + spec_s + "\">" + spec_s + "</string>";
                    }
                }

                // Rebuilds specs as the unit list, a marker line, the missing spec lines and the
                // last generated unit HTML, in that order.
                specs = typeNamesUnitList + "\nSPECS SPECS SPECS UNIT specs: " + specs + "UNITSTATHTML:" + DocHandler.C_LAST_GENERATED_HTML;


                // Same missing-text check for Const.ESpec, with the "ESPEC_" prefix, gathered into
                // temp.
                for (String espec : Tools.getEnumNames(Const.ESpec.class)) {
                    if (espec != null && Tools.getTextID("ESPEC_" + espec) <= 0) {
                        String item = "\n<string name=\"ESPEC_" + espec + "\">" + espec + "</string>";
                        temp += item;
                    }
                }

                // Appends the effect specs and the generated HTML once more, so the final text
                // contains DocHandler.C_LAST_GENERATED_HTML twice.
                String effectTypeNamesUnitList = specs + "\nSPECS SPECS SPECS EFFECT specs: " + temp + "UNITSTATHTML:" + DocHandler.C_LAST_GENERATED_HTML;

                final String attachFileName = "attached_file.txt";

                // String concatenation turns the null into the text "null", so attachment is
                // CACHE_SCRIPT followed by "null" and is never null itself.
                final String attachment = LoadUnitDefinitions.CACHE_SCRIPT + (String)null;


                ///////////////////////////////////////
                // build PART SUMMARY
                ///////////////////////////////////////
                String mainStr = "";
                mainStr += "sharedpref size: other:" + sOthersPrefsSize + " savegame:" + sSavegamePrefsSize;

                mainStr += "\n";
                mainStr += "memclass(mb): " + activityManager.getMemoryClass() + "\n";
                mainStr += "largeclass(mb): " + activityManager.getLargeMemoryClass() + "\n";
                mainStr += "availableMegs:" + availableMegs + "\n";
                // Native heap bytes divided twice by 1024f gives megabytes as a float, with the
                // fraction kept.
                mainStr += "HeapAllocSize:" + Debug.getNativeHeapAllocatedSize() / 1024f / 1024f + "\n";

                mainStr += "gcm id:" + Prefs.getString(getLifecycleActivity(), "gcm_reg_id", "") + "\n";
                mainStr += "sum upgrades gemcost:" + ShopItems.getSumAllGemCosts() + "\n";
                mainStr += "sum upgrades count:" + ShopItems.getSumAllUpgradesCount() + "\n";
                // Reports each count and its product: 10 gem-paying maps print "x4:40" and 10
                // campaign maps print "x3 stars:30".
                mainStr += "sum paymaps:" + sumAllGemPayingMaps + " -> x4:" + sumAllGemPayingMaps * 4 + "\n";
                mainStr += "sum campaign maps:" + sumAllCampaignMaps + " -> x3 stars:" + sumAllCampaignMaps * 3 + "\n";
                mainStr += "sum shopunits:" + sl.unitsSumShopitem + " sum non shopunits:" + sl.unitsSumNonShopitem + " pct:" + sl.unitPercentInShop() + "%\n";
                mainStr += "sum shoptechs:" + sl.techsSumShopitem + " sum non shoptechs:" + sl.techsSumNonShopitem + " pct:" + sl.techPercentInShop() + "%\n";

                mainStr += "x missing texts:\n" + effectTypeNamesUnitList + " DEV_show_in_developer_email text:\n" + DEV_show_in_developer_email + "\n";

                mainStr += "x DEV Additional msg" + DEV_Additinal_msg;

                // The summary, three newlines and the app, user and phone block from ZTSPacket
                // form the text shown and sent.
                final String data = mainStr + "\n\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getLifecycleActivity());


                // These resets run on every click of the maps-info button, before the dialog
                // appears, whether or not anything is sent.
                GemsourceCallManager.setMarketReviewUnRewarded();
                GemSourcesMyApps.setUnRewarded();
                GemAvailableNotifManager.clearReminderTs();


                // OK only closes the dialog, Cancel is hidden, and the Neutral button, relabeled
                // "Send", emails the same text.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText(data);
                dialog.btNeutral.setVisibility(View.VISIBLE);
                dialog.btNeutral.setText("Send");
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (attachment == null) {
                            ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, "dev email", data);
                        } else {
                            // The attachment is sent under the fixed name attached_file.txt
                            // together with the summary body.
                            ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX + ": sendingattachment", data, new ZTSPacket.EmailAttachments(attachFileName, attachment), ZTSPacket.ESendAnyEmailTypes.Message);
                        }
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Shows the one group that matches emm, hides the other three, then stores emm in mode.
     * Buttons removed from their lists earlier are not touched.
     */
    public void setMenuMode(final EMenuMode emm) {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // Starts an automatic transition on rootView so the visibility changes below are
            // animated rather than immediate.
            TransitionManager.beginDelayedTransition(rootView);
        } else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Slide slide = new Slide(Gravity.RIGHT);
            TransitionManager.beginDelayedTransition(rootView, slide);
        }

        // HELP shows the help group, LEADERBOARDS the leaderboard group and COSMETICS the
        // cosmetics group. Every other value, DEFAULT included, shows the default group.
        int visibleHOrDefaultOrLOrC;
        int gone1, gone2, gone3;
        if (emm == EMenuMode.HELP) {
            visibleHOrDefaultOrLOrC = View.VISIBLE;
            gone1 = View.GONE;
            gone2 = View.GONE;
            gone3 = View.GONE;
        } else if (emm == EMenuMode.LEADERBOARDS) {
            visibleHOrDefaultOrLOrC = View.GONE;
            gone1 = View.GONE;
            gone2 = View.VISIBLE;
            gone3 = View.GONE;
        } else if (emm == EMenuMode.COSMETICS) {
            visibleHOrDefaultOrLOrC = View.GONE;
            gone1 = View.GONE;
            gone2 = View.GONE;
            gone3 = View.VISIBLE;
        } else {
            visibleHOrDefaultOrLOrC = View.GONE;
            gone1 = View.VISIBLE;
            gone2 = View.GONE;
            gone3 = View.GONE;
        }
        for (View v : viewsHelp) {
            v.setVisibility(visibleHOrDefaultOrLOrC);
        }
        for (View v : viewsDefault) {
            v.setVisibility(gone1);
        }
        for (View v : viewsLeaderboard) {
            v.setVisibility(gone2);
        }
        for (View v : viewsCosmetics) {
            v.setVisibility(gone3);
        }

        ((Button)rootView.findViewById(R.id.btCosmeticsMusic)).setVisibility(View.GONE);
        ((Button)rootView.findViewById(R.id.btCosmeticsOthers)).setVisibility(View.GONE);

        mode = emm;
    }

    public void test() {}

    /**
     * Shows a list dialog with three actions: clean incomplete campaigns, save account to server,
     * load account from server. ZTSAlertDialogItems keeps names and runnables in the same order,
     * so the clicked index runs the matching action.
     */
    public void buttonMaintenanceClick() {
        ArrayList<ZTSAlertDialogItems.Item> items = new ArrayList<>();
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.main_menu_maintenance_clean_campaigns), new Runnable() {
            @Override
            public void run() {

                StringBuilder txt = new StringBuilder(Lang.getString(R.string.main_menu_maintenance_clean_campaigns_txt) + "\n");
                // The incomplete-campaign list is computed once, listed in the warning text and
                // captured by the deletion job, so the maps shown are the maps deleted.
                final ArrayList<MapIdentInfo> miil = Maps.getIncompleteCampaignMaps(getLifecycleActivity());
                for (int i = 0; i < miil.size(); i++) {
                    txt.append("\n" + miil.get(i).campName + miil.get(i).mapIdent.niceName);
                }

                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                dialog.txtTitle.setText(R.string.ZTS_Warning);
                dialog.txtMsg.setText(txt.toString());
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a ZTSPacket progress job. Its run listener deletes the saves and
                        // posts progress, and its message listener only logs.
                        ZTSPacket.progressInit2(getLifecycleActivity(), new ZTSPacket.OnThreadHandleMessageListener() {
                            @Override
                            public void onThreadHandleMessage(int max, int progress, boolean isFinished, String progressMsg, String otherDataString) {
                                Log.v("AOS", "delete thread ended");
                            }
                        }, new ZTSPacket.OnThreadRunListener() {
                            @Override
                            public void onThreadRun() {

                                Log.v("AOS", "delete thread start");

                                int max = miil.size();
                                int i = 0;
                                // Initial progress message at 0 of max, before any deletion.
                                ZTSPacket.ZTSProgressThread.sendMessageToThread(max, i, false, Lang.getString(R.string.main_menu_maintenance_clean_campaigns_deleting), null);
                                for (i = 0; i < miil.size(); i++) {
                                    // Deletes the save with globalIdIfRunningGame for each listed
                                    // map, then posts progress with that map's name.
                                    LocalSaveManager ls = LocalSaveManager.getLs(getLifecycleActivity());
                                    ls.delGame(miil.get(i).globalIdIfRunningGame);

                                    final String mapName = miil.get(i).mapIdent.niceName;

                                    Log.v("AOS", "delete thread goes: " + mapName);
                                    ZTSPacket.ZTSProgressThread.sendMessageToThread(max, i, false, Lang.getString(R.string.main_menu_maintenance_clean_campaigns_deleting) + "\n" + mapName, null);
                                }
                                Log.v("AOS", "delete thread ends");
                                // After the loop i equals max, so the finished message reports max
                                // of max. For three maps the sequence is (3,0), (3,0), (3,1),
                                // (3,2), then (3,3, finished); an empty list gives (0,0) and (0,0,
                                // finished).
                                ZTSPacket.ZTSProgressThread.sendMessageToThread(max, i, true, Lang.getString(R.string.ZTS_Finished), null);
                            }
                        }, 1);
                        // Closes the warning right after starting the job without waiting for it
                        // to finish.
                        dialog.cancel();
                    }
                });
                dialog.show();

            }
        }));
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.account_acc_save), new Runnable() {
            @Override
            public void run() {
                // Saving needs a logged-in player id; with none, only an information dialog
                // appears.
                String globalID = AccountDataHandler.getLoggedPlayerGlobalID(getLifecycleActivity());
                if (globalID != null) {
                    AccountDataHandler.netSaveAccountToServer(getLifecycleActivity(), null);
                } else {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(R.string.main_menu_warning_not_logged);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        }));
        items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.account_acc_load), new Runnable() {
            @Override
            public void run() {
                // Loading has the same logged-in requirement and fallback dialog as saving.
                String globalID = AccountDataHandler.getLoggedPlayerGlobalID(getLifecycleActivity());
                if (globalID != null) {
                    AccountDataHandler.netLoadAccountFromServer(getLifecycleActivity(), null);
                } else {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Information);
                    dialog.txtMsg.setText(R.string.main_menu_warning_not_logged);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                }
            }
        }));

        ZTSAlertDialogItems adil = new ZTSAlertDialogItems(items);

        // Shows the item names as a list; the clicked position goes to adil.run, which runs the
        // matching runnable.
        new AlertDialog.Builder(getLifecycleActivity())
                .setItems(adil.getNameList(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adil.run(i);
                    }
                })
                .setTitle(R.string.ZTS_Select)
                .show();

    }

    /**
     * Wires the default group. Help switches groups in place, others start activities or dialogs,
     * and the forum and chat links are hidden and removed from the group when their URL is empty.
     */
    public void setButtonsMenuDefault() {
        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMenuMode(EMenuMode.HELP);
            }
        });

        btAchievements.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getLifecycleActivity(), AchievementsActivity.class);
                // The achievements mode is passed through a static field, not an intent extra, so
                // it must be set before startActivity.
                AchievementsFragment.mode = AchievementsFragment.EMode.OUT_GAME;
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        btDaily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The refresh callback is empty, so nothing on this screen updates after the daily
                // dialog.
                DailyGiftManager.showDailyDialogCaller(getLifecycleActivity(), new DailyGiftManager.OnRefreshGiftButtonNeedListener() {

                    @Override
                    public void onRefreshGiftButtonNeed() {

                    }
                });

            }
        });

        btFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getLifecycleActivity(), FriendsListActivity.class);
                // Same static hand-off as achievements: the list type is set before the activity
                // starts.
                FriendsListFragment.listType = FriendsListFragment.EListType.FRIEND;
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        btSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getLifecycleActivity(), SettingsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        btMapEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String globalID = AccountDataHandler.getLoggedPlayerGlobalID(getLifecycleActivity());
                // Map editing needs a logged-in player; without one only an information dialog is
                // shown.
                if (globalID == null) {
                    final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getLifecycleActivity());
                    dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                    dialog.txtMsg.setText(R.string.map_edit_not_logged);
                    dialog.btCancel.setVisibility(View.GONE);
                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.show();
                } else {
                    // The draft game list opens only when handleAndAskBStatus returns false.
                    Boolean isStatusOk = MainMenu.handleAndAskBStatus(getLifecycleActivity());
                    if (!isStatusOk) {
                        // Static flags and the "isnetworkmode" extra both mark the running-games
                        // screen as an offline draft list before it starts.
                        RunningGamesFragment.isNetworkMode = false;
                        RunningGamesFragment.isDraftGameList = true;
                        Intent intent = new Intent(getLifecycleActivity(), RunningGamesActivity.class);
                        intent.putExtra("isnetworkmode", false);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                }
            }
        });

        // An empty forum URL hides the button and removes it from the default group, so
        // setMenuMode cannot show it again.
        if (!ZTSPacket.isStrEmpty(Defines.URL_FORUM_LINK)) {
            btForums.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_FORUM_LINK);
                }
            });
        } else {
            btForums.setVisibility(View.GONE);
            viewsDefault.remove(btForums);
        }

        // Same hide-and-remove rule as the forum button, keyed on the chat link.
        if (!ZTSPacket.isStrEmpty(Defines.URL_DISCORD_LINK)) {
            btDiscord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZTSPacket.showWebUrl(getLifecycleActivity(), Defines.URL_DISCORD_LINK);
                }
            });
        } else {
            btDiscord.setVisibility(View.GONE);
            viewsDefault.remove(btDiscord);
        }

        btVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the news asset in the shared help dialog style.
                ZTSPacket.showHelpDialog(getLifecycleActivity(), 0, ZTSConstants.ASSET_FILE_NEWS, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
            }
        });
    }

    /**
     * Wires the help group: main help, unit help, map-editor help, the maintenance list and a
     * log-sending button.
     */
    public void setButtonsMenuHelp() {
        btHelpMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag chooses between the generated HTML of all unit stats and the static
                // help asset.
                if (Defines.IS_HELP_FILE_GENERATED_TYPE) {
                    DocHandler.showUnitsStatsHTMLForAllUnits(getLifecycleActivity());
                } else {
                    ZTSPacket.showHelpDialog(getLifecycleActivity(), 0, ZTSConstants.ASSET_FILE_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
                }
            }
        });
        btHelpUnits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UiDialogs(null).showDialogBuildForUnitHelp(getLifecycleActivity());

            }
        });
        btHelpMapeditor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZTSPacket.showHelpDialog(getLifecycleActivity(), 0, Defines.MAPEDITOR_HELP, new ZTSPacket.CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news));
            }
        });
        btMaintenance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonMaintenanceClick();

            }
        });
        btLogCatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String globalID = AccountFragment.getLoggedPlayerGlobalID(getLifecycleActivity());
                String playerName = AccountFragment.getLoggedPlayerName(getLifecycleActivity());
                // Joins the log text from ZTSPacket.getLogCat with the app, user and phone block,
                // then caps the result for the email body.
                String text = ZTSPacket.getLogCat("time", null, null, 10000) + "\n\n" + ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getLifecycleActivity());
                final int maxTextSize = 20000;
                // Texts over 20000 characters are cut to the first 20000 and get "...(chopped)": a
                // 25000-character text is sent as 20000 characters plus the 12-character marker.
                if (text.length() > maxTextSize) {
                    text = text.substring(0, maxTextSize) + "...(chopped)";
                }
                // The subject names the player and global id; if either is null, concatenation
                // prints "null" in its place.
                String title = Defines.APP_PREFIX + " LOGCAT from  " + playerName + "(" + globalID + ")";
                ZTSPacket.sendAnyEmail(getLifecycleActivity(), new String[]{Defines.EMAIL_ZTS}, title, text);
            }
        });

    }
}
