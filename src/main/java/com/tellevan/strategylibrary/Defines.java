/*
 * Holds the game's shared static settings and the small helpers that read them; most fields are
 * plain mutable statics, a few are compile-time constants. Every server endpoint is concatenated
 * once, at class load, from BASE_URL, so a different server must be set as a system property
 * before this class is first used. Two static blocks also run at class load: one resolves the
 * launcher class by reflection and one fills the badge map of the reliability filters. Several
 * helpers (language, music lookup) read ZTSApplication's context and so need it set before they
 * are called.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

/**
 * Game-wide settings: switches, limits, asset paths, image names, server URLs (all built from one
 * base URL, loopback by default), the player colours and controllers, logging and small helpers.
 */
public class Defines {

	// ---------------- switches ----------------
	public static boolean DEV_DEBUG = false;
	/** Verbose logging switch; every logv call is guarded by it. */
	public static boolean LOG_ON = false;
	/**
	 * These switches are non-final statics, so any code may change them at runtime; the values
	 * here hold only until then.
	 */
	public static boolean FORUM_VERSION = false;
	public static boolean DONATE_GP_IN_APP = false;
	public static boolean IS_ACTION_SAVE_ON = true;
	public static boolean IS_BONUS_NEGLECTS_EACH_OTHER = false;
	public static boolean IS_GAME_ARROW_HITS_FLYING = false;
	public static boolean IS_HELP_FILE_GENERATED_TYPE = false;
	public static boolean IS_MAPSEND_CAMPAIGN_ENABLED = false;
	public static boolean IS_MARKET_ENABLED = true;
	public static boolean CACHE_GENERATE_INCODE_SCRIPTS = false;
	public static boolean ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM = false;
	public static boolean GRAPHICS_MOSTLY_RIGHT = false;

	// ---------------- limits and numbers ----------------
	public static final String APP_PREFIX = "AOS";
	public static String APP_GOOGLE_PLAY_PROJECT_NUMBER = "";
	public static String APP_AD_APPLOVIN_PRODUCT_KEY = "standin"; // any key will do for the AppLovin stand-in (stubs/com/applovin)
	public static String EMAIL_ZTS = "support@localhost";
	/**
	 * The final int constants here are compile-time constants, so the compiler copies them into
	 * the classes that use them; changing one means rebuilding those classes too.
	 */
	public static final int MAX_PLAYERS = 4;
	public static final int MAX_TEAMS = 4;
	public static final int MAP_TILE_PIXELS = 64;
	public static int CACHE_MAX_IMAGE_COUNT_IN_CACHE = 200;
	public static int MAX_TIMEOUT_MS_ON_NET_CALLS = 15000;
	/**
	 * 3 * 24 * 60 = 4320 minutes, that is three days, before a player in a network game must have
	 * taken a turn.
	 */
	public static int DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN = 3 * 24 * 60;
	public static int DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED = 60;
	public static int DEFINE_UNIT_BIG_HP_VALUE = 100;
	public static int DEFINE_UNIT_BIG_POWER_VALUE = 50;
	public static int DEFINE_UNIT_SMALL_HP_VALUE = 10;
	public static int DEFINE_UNIT_SMALL_POWER_VALUE = 5;
	public static int MAPEDITOR_DEFAULT_UNIT_ID = 100;
	public static final int MAP_CNT_UPGRADES_ONLY_UNITS = 0;
	/**
	 * The upgrade counts rise from 0 to 9999; the last value stands in for "no limit" by simply
	 * being larger than any real count.
	 */
	public static final int MAP_CNT_UPGRADES_FEW = 3;
	public static final int MAP_CNT_UPGRADES_MANY = 10;
	public static final int MAP_CNT_UPGRADES_UNLIMITED = 9999;
	public static final int MAX_MAP_SIZE = 120;
	public static float ENGINE_SCREEN_SCROLL_TOLERANCE = 10f;
	public static int ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE = 20;
	public static float INDICATOR_HEIGHT = 6f;
	public static float INDICATOR_LPAD = 2f;
	public static int ANIMATION_SPEED_INDICATORS = 150;
	public static int GEM_REWARD_FACEBOOK_SHARE = 20;
	public static int GEM_REWARD_GOOGLE_PLAY = 20;
	public static int GEM_REWARD_PROMORE_ON_WEB = 50;
	/**
	 * Distinct notification ids (1 and 2), so the two kinds of notification can be shown or
	 * replaced independently.
	 */
	public static final int NOTIF_ID = 1;
	public static final int NOTIF_BET_ID = 2;
	/**
	 * getRandomMusic treats MUSIC_IN_GAME as the game pool and any other value, including
	 * MUSIC_MENU, as the menu pool.
	 */
	public static final int MUSIC_MENU = 0;
	public static final int MUSIC_IN_GAME = 1;
	public static int[] dailyGiftUnitTypes;
	public static ArrayList<Integer> obsoleteUnitTypes = new ArrayList<>();
	/**
	 * Starts null; getInitialUnitSetupByKey returns null until an array is assigned here.
	 */
	public static InitialUnitSetup[] initialUnitSetups;

	// ---------------- asset paths ----------------
	public static String basePath = "gfx/";
	public static String gfxAchievementPath = "gfx/achievements/";
	/**
	 * Unlike the other folder paths, the two cosmetics paths have no trailing slash, so code
	 * joining a file name to them must add the separator itself.
	 */
	public static String cosmeticsUnitsPath = "cosmetics_units";
	public static String cosmeticsPackImagesPath = "cosmetics";
	public static String effectsPath = "effects/";
	public static String terrainPath = "terrain/";
	public static String pathTmx = "tmx_free_random_maps/";
	public static String fileTexts = "texts/";
	public static String fileBuildLists = "json/build_lists.json";
	public static String fileBuilders = "json/builders.json";
	public static String fileConstsDef = "json/consts.json";
	public static String fileGfx = "json/gfx.json";
	public static String fileInitialUnitSetup = "json/initial_setup.json";
	public static String fileMaps = "json/maps.json";
	public static String fileShopConfig = "json/shop_config.json";
	public static String fileSoundsDef = "json/sounds.json";
	public static String fileTerrainExtraDef = "json/terrain_extra.json";
	public static String fileTransformTypes = "json/transform_types.json";
	public static String fileUnitRelations = "id/unit_relations.txt";
	public static String TEMPLATE_GAME_STAT_FILENAME = "docs/template_game_stats.html";
	public static String MAPEDITOR_HELP = "docs/mapeditor_help.html";
	public static String FONT_MENU = "fonts/menu.ttf";
	public static String FOLDER_WALLPAPERS = "wallpapers/";

	// ---------------- image names (LoadInitialSetup may override them) ----------------
	public static String IMG_ARROW = "arrow.png", IMG_ARROW_BURN = "arrow_burn.png", IMG_ARROW_HEAL = "arrow_heal.png",
			IMG_ARROW_SWORD = "arrow_sword.png", IMG_BALL = "ball.png", IMG_BUILD = "action_build.png",
			IMG_CONVERT = "action_convert.png", IMG_CROSSHAIR = "crosshair.png", IMG_HEAL = "action_heal.png",
			IMG_MEND = "action_mend.png", IMG_WAYPOINT = "waypoint.png", IMG_SELECTION = "selection.png",
			IMG_NOIMAGE = "noimage.png", IMG_DEFAULT_LOADING_WALLPAPER = "wallpaper_loading.png",
			IMG_DIALOG_CARRIER_ANC_CARRIER_ARROW = "dialog_carrier_arrow.png", IMG_DIALOG_CARRIER_CANCEL = "dialog_carrier_cancel.png",
			IMG_HOURGLASS = "hourglass.png", IMG_HOURGLASS_SAVE = "hourglass_save.png", IMG_HOURGLASS_UPLOAD = "hourglass_upload.png",
			IMG_HUD_CURRENT_ACTION = "hud_current_action.png", IMG_HUD_EMPTY_BUTTON = "hud_empty.png",
			IMG_HUD_FFW = "hud_ffw.png", IMG_HUD_FFWWWW = "hud_ffwwww.png", IMG_HUD_KILL_UNIT = "hud_kill_unit.png",
			IMG_HUD_MAPEDIT_AUTOTILEING = "hud_me_autotile.png", IMG_HUD_MAPEDIT_BUILDING = "hud_me_building.png",
			IMG_HUD_MAPEDIT_CLOSECOMBAT = "hud_me_closecombat.png", IMG_HUD_MAPEDIT_ERASE_DECOR = "hud_me_erase_decor.png",
			IMG_HUD_MAPEDIT_ERASE_UNIT = "hud_me_erase_unit.png", IMG_HUD_MAPEDIT_FILL = "hud_me_fill.png",
			IMG_HUD_MAPEDIT_PICK = "hud_me_pick.png", IMG_HUD_MAPEDIT_RANGED = "hud_me_ranged.png",
			IMG_HUD_MAPEDIT_SCROLL_LOCK = "hud_me_scroll_lock.png", IMG_HUD_MAPEDIT_SHIPS = "hud_me_ships.png",
			IMG_HUD_MAPEDIT_STAMP = "hud_me_stamp.png", IMG_HUD_MAPEDIT_UNDO = "hud_me_undo.png",
			IMG_HUD_MAPEDIT_UNIT_DEL = "hud_me_unit_del.png", IMG_HUD_MAPEDIT_UNIT_PLAYER = "hud_me_unit_player.png",
			IMG_HUD_MESSAGES = "hud_messages.png", IMG_HUD_NEXT_HIGHLIGHT = "hud_next_highlight.png",
			IMG_HUD_NEXT_TURN = "hud_next_turn.png", IMG_HUD_SHOP_CLONE = "hud_shop_clone.png",
			IMG_HUD_SHOP_CONVERT = "hud_shop_convert.png", IMG_HUD_SHOP_CURE = "hud_shop_cure.png",
			IMG_HUD_SHOP_INCINERATE = "hud_shop_incinerate.png", IMG_HUD_SHOP_REVEAL = "hud_shop_reveal.png",
			IMG_HUD_SHOP_STRENGHTEN = "hud_shop_strenghten.png", IMG_HUD_SHOP_STUFFY = "hud_shop_stuffy.png",
			IMG_HUD_STAND_GROUND = "hud_stand_ground.png", IMG_HUD_UNIT_INFO = "hud_unit_info.png",
			IMG_HUD_WAYPOINT = "hud_waypoint.png", IMG_HUD_ZOOM_IN = "hud_zoom_in.png", IMG_HUD_ZOOM_OUT = "hud_zoom_out.png",
			IMG_IC_FRIENDS = "ic_friends.png", IMG_IC_FRIENDS_ASK = "ic_friends_ask.png", IMG_IC_FRIENDS_BAN = "ic_friends_ban.png",
			IMG_IC_FRIENDS_FRIEND = "ic_friends_friend.png", IMG_RACE_RANDOM = "race_random.png", IMG_RACE_SELECT = "race_select.png",
			IMG_SHOP_CHECKMARK = "shop_checkmark.png", IMG_UI_TEAMCOLOR_CHOOSER = "ui_teamcolor_chooser.png";

	// ---------------- server: one base URL, loopback by default ----------------
	/** The one server setting: system property "aos.server.url", else this machine. */
	public static final String BASE_URL = System.getProperty("aos.server.url", "http://127.0.0.1:8080/");
	public static final String URL_APP_INFORMATIONS = BASE_URL + "app_informations";
	/** The gifts the developer left for a player (a donation's gems), taken and cleared (PromoteFragment.netGifts). */
	public static final String URL_ACCOUNT_GIFT_RECEIVE = BASE_URL + "account_gift_receive";
	public static final String URL_SAVE_GAME = BASE_URL + "save_game";
	public static final String URL_SAVE_GAME_PRECHECK = BASE_URL + "save_game_precheck";
	public static final String URL_GET_NETWORK_GAME = BASE_URL + "get_network_game";
	public static final String URL_GET_NETWORK_GAME_LIST = BASE_URL + "get_network_game_list";
	public static final String URL_ACTION_LOG_GET = BASE_URL + "action_log_get";
	public static final String URL_ACTION_LOG_POST = BASE_URL + "action_log_post";
	public static final String URL_CHAT_READ_MESSAGES = BASE_URL + "chat_read_messages";
	public static final String URL_CHAT_POST_MESSAGES = BASE_URL + "chat_post_messages";
	public static final String URL_CHAT_POST_MODERATED_MESSAGES = BASE_URL + "chat_post_moderated_messages";
	public static final String URL_DAILY_LOAD_PACKS = BASE_URL + "daily_load_packs";
	public static final String URL_DAILY_COLLECT = BASE_URL + "daily_collect";
	public static final String URL_DAILY_WAS_NOT_COLLECT_TODAY = BASE_URL + "daily_was_not_collect_today";
	public static final String URL_PROMOTION_COLLECT = BASE_URL + "promotion_collect";
	public static final String URL_GCM_SEND_MESSAGE = BASE_URL + "gcm_send_message";
	public static final String URL_GET_PLAYER_INFO_PACK = BASE_URL + "get_player_info_pack";
	public static final String URL_USER_FRIEND_IDU = BASE_URL + "user_friend_idu";
	public static final String URL_USER_FRIEND_GET_LIST = BASE_URL + "user_friend_get_list";
	public static final String URL_USER_INVITES_COLLECT = BASE_URL + "user_invites_collect";
	public static final String URL_USER_INVITES_GET_LIST = BASE_URL + "user_invites_get_list";
	public static final String URL_MARKET_GET_MAP = BASE_URL + "market_get_map";
	public static final String URL_MARKET_GET_MAP_LIST = BASE_URL + "market_get_map_list";
	public static final String URL_MARKET_GET_COMMENTS = BASE_URL + "market_get_comments";
	public static final String URL_MARKET_MAP_DOWNLOAD = BASE_URL + "market_map_download";
	public static final String URL_MARKET_POST_MAP = BASE_URL + "market_post_map";
	public static final String URL_MARKET_REVISE_OR_COMMENT = BASE_URL + "market_revise_or_comment";
	public static final String URL_SEND_FOR_EMAIL_ATTACHMENT = BASE_URL + "send_for_email_attachment";
	/**
	 * The three leaderboard URLs end in "?project=", so callers append the project value directly
	 * to the string.
	 */
	public static final String URL_LEADERBOARD_STARS = BASE_URL + "leaderboard_stars?project=";
	public static final String URL_LEADERBOARD_LEVEL = BASE_URL + "leaderboard_level?project=";
	public static final String URL_LEADERBOARD_MP_WINS = BASE_URL + "leaderboard_mp_wins?project=";
	public static final String URL_INVITE_LINK = BASE_URL + "invite";
	public static final String URL_INVITE_LINK_IOS = BASE_URL + "invite_ios";
	public static final String URL_MARKET_LINK = BASE_URL + "market_link";
	public static final String URL_DISCORD_LINK = BASE_URL + "discord";
	public static final String URL_DONATE_GP_LINK = BASE_URL + "donate";
	public static final String URL_FACEBOOK_LINK = BASE_URL + "facebook";
	public static final String URL_FACEBOOK_IMAGE_LINK = BASE_URL + "facebook_image.png";
	public static final String URL_FORUM_LINK = BASE_URL + "forum";
	public static final String URL_FORUM_HALL_OF_FAMES_LINK = BASE_URL + "forum/hall_of_fames";
	public static final String URL_PROMO_FORUM1_LINK = BASE_URL + "forum/promo1";
	public static final String URL_PROMO_FORUM2_LINK = BASE_URL + "forum/promo2";
	public static final String URL_PROMO_FORUM3_LINK = BASE_URL + "forum/promo3";
	public static final String URL_PROMO_FORUM4_LINK = BASE_URL + "forum/promo4";
	public static final String URL_PROMO_FORUM5_LINK = BASE_URL + "forum/promo5";
	public static final String URL_PROMO_FORUM6_LINK = BASE_URL + "forum/promo6";
	/** Not a URL: minutes between background "your turn" refreshes. */
	public static final long URL_GET_YOUR_TURN_INTERVAL_MINUTES = 15;

	/** The launcher (written by the start); looked up by name so this class compiles without it. */
	public static Class<?> splashScreenClass;
	static {
		try {
			// Class.forName also initialises the found class, so its static code runs here, during
			// Defines' own class load.
			splashScreenClass = Class.forName("com.tellevan.ageofmodernwars.SplashScreen");
		} catch (ClassNotFoundException e) {
			// Left null when the launcher class is absent from the build; any code using
			// splashScreenClass has to handle null.
			splashScreenClass = null;
		}
	}

	/** Badges of the reliability filter of network games, by filter id. */
	public static HashMap<Integer, PlayerFilterType> playerFilterTypes = new HashMap<>();
	static {
		// Only filter ids 1 and 2 have badges; NO_FILTER (0) has no entry, so looking up 0 in this
		// map gives null.
		playerFilterTypes.put(1, new PlayerFilterType("badge_reliable.png"));
		playerFilterTypes.put(2, new PlayerFilterType("badge_very_reliable.png"));
	}

	/**
	 * Each rgb is a packed ARGB int with full alpha; toColoredBitmap reads its channels with
	 * Color.red, green and blue. NO_PLAYER is declared last, so it comes last in values().
	 */
	public enum EColors {
		RED(0xFFD32F2F), BLUE(0xFF1976D2), GREEN(0xFF388E3C), ORANGE(0xFFF57C00), NO_PLAYER(0xFF9E9E9E);
		public final int rgb;
		EColors(int rgb) { this.rgb = rgb; }
	}

	/**
	 * isControllerAi counts only AI1 and AI2; HUMAN and MULTIPLAYER seats both count as human.
	 */
	public enum EController { HUMAN, AI1, AI2, MULTIPLAYER }

	public enum EInitialUnitSetupType { BUILTIN_CATEGORY_UNITS }

	/** Units placed next to a new town centre of one race for one starting-units setting. */
	public static class InitialUnitSetup {
		public int race;
		public EInitialUnitSetupType type;
		public WorldMap.EMapStartingUnits mapStartingUnits;
		/**
		 * The unit type ids placed when a setup matches; getInitialUnitSetupByKey returns the
		 * whole setup, not just this array.
		 */
		public int[] unitTypesToPlace;

		public InitialUnitSetup(int race, EInitialUnitSetupType type, WorldMap.EMapStartingUnits mapStartingUnits, int[] unitTypesToPlace) {
			this.race = race;
			this.type = type;
			this.mapStartingUnits = mapStartingUnits;
			this.unitTypesToPlace = unitTypesToPlace;
		}
	}

	/** Reliability filter of a network game and its badge image. */
	public static class PlayerFilterType {
		/**
		 * Id meaning no reliability filter; it has no badge in playerFilterTypes.
		 */
		public static final int NO_FILTER = 0;
		public String assetImageName;

		public PlayerFilterType(String assetImageName) { this.assetImageName = assetImageName; }
	}

	// ---------------- methods ----------------
	public static boolean isL() { return LOG_ON || DEV_DEBUG; }

	/**
	 * Only verbose messages depend on the switches; loge below always writes to the log.
	 */
	public static void logv(String tag, String msg) { if (isL()) Log.v(tag, msg); }

	public static void loge(String tag, String msg) { Log.e(tag, msg); }

	/** Called when the app (re)starts or the language changes: the texts are read again in the chosen language. */
	public static void appStartPointEvent(Activity activity) {
		// Only the chosen language code is stored; reading the texts again in that language is
		// left to whoever uses Lang.selectedLang.
		Lang.selectedLang = getLocaleToUse();
	}

	/** "" for English (the base texts), else the chosen or the device language code. */
	public static String getLocaleToUse() {
		// Null default, so an unset preference falls through to the device language on the next
		// line.
		String lang = Prefs.getString(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_LANGUAGE, null);
		if (ZTSPacket.isStrEmpty(lang)) lang = Locale.getDefault().getLanguage();
		// Any code starting with "en" ("en", "en_GB") maps to the empty code of the base English
		// texts; "de" is returned unchanged.
		return (lang == null || lang.startsWith("en")) ? "" : lang;
	}

	public static int getMaxMapSize() { return MAX_MAP_SIZE; }

	/** The colours players can take; with the neutral one when withNeutral. */
	public static EColors[] getPlayerColors(boolean withNeutral) {
		// values() builds a fresh array on each call, in declaration order, with NO_PLAYER as its
		// fifth and last element.
		if (withNeutral) return EColors.values();
		// The four player colours, in the same order as the first four constants of EColors.
		return new EColors[] { EColors.RED, EColors.BLUE, EColors.GREEN, EColors.ORANGE };
	}

	public static InitialUnitSetup getInitialUnitSetupByKey(String mapStartingUnits, int race) {
		// Nothing is loaded yet, so no setup can match.
		if (initialUnitSetups == null) return null;
		// Matches on race and on the enum constant's name as a string; null entries and entries
		// without a starting-units value are skipped, and the first match wins.
		for (InitialUnitSetup s : initialUnitSetups)
			if (s != null && s.race == race && s.mapStartingUnits != null && s.mapStartingUnits.name().equals(mapStartingUnits))
				return s;
		return null;
	}

	/** A random R.raw music id of the pool (menu or in game); -1 when the app ships none. */
	public static int getRandomMusic(int pool) {
		// Resource names are the pool prefix plus a number, e.g. "music_menu1" for the menu pool.
		int[] ids = musicIds(pool == MUSIC_IN_GAME ? "music_game" : "music_menu");
		// A new Random per call; with three ids found, nextInt(3) picks index 0, 1 or 2.
		return ids.length == 0 ? -1 : ids[new Random().nextInt(ids.length)];
	}

	private static int[] musicIds(String prefix) {
		ArrayList<Integer> ids = new ArrayList<>();
		// Probes the numbers 1 to 9 only. getIdentifier returns 0 for a missing name, so gaps are
		// fine: "music_menu1" and "music_menu3" alone give two ids.
		for (int i = 1; i < 10; i++) {
			int id = ZTSApplication.getContext().getResources().getIdentifier(prefix + i, "raw", ZTSApplication.getContext().getPackageName());
			if (id != 0) ids.add(id);
		}
		// The list becomes an int array, empty when no name matched, which getRandomMusic turns
		// into -1.
		return ZTSPacket.arrayToIntArray(ids);
	}

	/** Elapsed seconds as a short text, e.g. "5 min", "3 h", "2 d". */
	public static String getTimeDiffString(long seconds) {
		// Integer division truncates at each step: 59 gives "59 s", 3599 gives "59 min", 7199
		// gives "1 h", 172800 gives "2 d".
		if (seconds < 60) return seconds + " s";
		if (seconds < 3600) return (seconds / 60) + " min";
		if (seconds < 86400) return (seconds / 3600) + " h";
		return (seconds / 86400) + " d";
	}

	/** Server time of a post: time only on the day of nowTs, else date and time (both unix seconds); none for 0 (a post not yet on the server). */
	public static CharSequence getTimeString(long unixTs, long nowTs) {
		// A timestamp of 0 or below gives an empty text.
		if (unixTs <= 0) return "";
		// SimpleDateFormat uses the device's default time zone, so "same day" means the same local
		// calendar day; Locale.US keeps the digits ASCII.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Seconds are multiplied by 1000 into long milliseconds for Date, so no int overflow
		// occurs.
		boolean sameDay = dayFormat.format(new Date(unixTs * 1000)).equals(dayFormat.format(new Date(nowTs * 1000)));
		// Today's posts show "HH:mm" only; older ones also get "MM-dd", without the year.
		return new SimpleDateFormat(sameDay ? "HH:mm" : "MM-dd HH:mm", Locale.US).format(new Date(unixTs * 1000));
	}

	public static boolean hasGemSourceMyApps() { return false; }

	/**
	 * The ad SDK is wanted whenever a product key is set; the default key is not empty, so this
	 * returns true unless the key is cleared.
	 */
	public static boolean needAdAppLovin() { return !ZTSPacket.isStrEmpty(APP_AD_APPLOVIN_PRODUCT_KEY); }

	/**
	 * Cloud messaging is wanted only when a project number is set; with the empty default it
	 * returns false.
	 */
	public static boolean needGoogleCloudMessaging() { return !ZTSPacket.isStrEmpty(APP_GOOGLE_PLAY_PROJECT_NUMBER); }

	public static boolean isControllerAi(EController c) { return c == EController.AI1 || c == EController.AI2; }

	/**
	 * Matched as lowercase substrings by isProfaneTextAndWarn.
	 */
	private static final String[] PROFANE = { "fuck", "shit", "cunt", "bitch", "asshole" };

	/** True (and a toast) when the text holds a word of the profanity list. */
	public static boolean isProfaneTextAndWarn(Activity activity, String text) {
		// Null text counts as clean.
		if (text == null) return false;
		// Lowercasing with Locale.US keeps the case mapping independent of the device language,
		// which matters for letters such as the Turkish dotted and dotless i.
		String low = text.toLowerCase(Locale.US);
		// contains() matches anywhere, so a longer word that includes a listed word is rejected
		// too.
		for (String w : PROFANE)
			if (low.contains(w)) {
				// The toast is shown only when an activity is given; the result is true either
				// way.
				if (activity != null) Toast.makeText(activity, "Please keep the language clean.", Toast.LENGTH_LONG).show();
				return true;
			}
		return false;
	}

	/**
	 * Team colouring: magenta key pixels (red == blue, no green) take the player's colour at the
	 * pixel's brightness; other pixels stay.
	 */
	public static Bitmap toColoredBitmap(Bitmap src, EColors color) {
		// Null input comes back unchanged instead of throwing.
		if (src == null || color == null) return src;
		// Works on a mutable ARGB_8888 copy, so the source bitmap is left untouched and the caller
		// gets a new bitmap.
		Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
		int w = out.getWidth(), h = out.getHeight();
		int[] px = new int[w * h];
		// Reads all pixels in one array, row stride w, so index i is pixel (i % w, i / w).
		out.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int p = px[i], r = Color.red(p), g = Color.green(p), b = Color.blue(p);
			// Key pixels need red equal to blue, green zero and red above zero, so pure black
			// (0,0,0) is left as it is.
			if (r > 0 && r == b && g == 0) {
				// The key's red level is the brightness factor: red 128 gives f of about 0.502, so
				// a colour channel of 200 becomes (int)(200 * 0.502) = 100.
				float f = r / 255f;
				// The pixel's own alpha is kept, so antialiased edges stay soft after recolouring.
				px[i] = Color.argb(Color.alpha(p), (int) (Color.red(color.rgb) * f), (int) (Color.green(color.rgb) * f), (int) (Color.blue(color.rgb) * f));
			}
		}
		// Writes the recoloured array back with the same stride and area it was read with.
		out.setPixels(px, 0, w, 0, 0, w, h);
		return out;
	}
}
