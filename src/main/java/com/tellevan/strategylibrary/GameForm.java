/*
 * Runs the game screen as an AndEngine activity and loads the static game data it needs. onCreate
 * reads the game ID from the intent and starts music. onCreateEngine either builds a fresh engine
 * or moves the texture and font managers of the cached staticEngine into it. onCreateScene builds
 * the helpers, HUD and a splash scene, then starts an AsyncTask that loads the game, graphics and
 * scene layers and finally swaps the splash for the game scene. The static resourcesLoadSequence
 * chain fills definitions and textures into staticEngine, recording failures in
 * throwResourceLoadException. Lifecycle callbacks stop and start the action-list thread and save
 * or delete the game on stop, and readonlyMode decides the read-only predicates.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSMemory;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadCosmeticsUnit;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;
import com.tellevan.strategylibrary.gui.GuiTools;
import com.tellevan.strategylibrary.gui.TouchManager;
import com.tellevan.strategylibrary.gui.WallpaperHandler;
import com.tellevan.strategylibrary.gui.WaypointEntry;
import com.tellevan.strategylibrary.gui.WaypointToConfirm;
import com.tellevan.strategylibrary.gui.hud.LayoutManager;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.trash.EngineX;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.util.FPSLogger;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.PinchZoomDetector;
import org.andengine.input.touch.detector.ScrollDetector;
import org.andengine.input.touch.detector.SurfaceScrollDetector;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.SimpleBaseGameActivity;

public class GameForm extends SimpleBaseGameActivity implements IOnSceneTouchListener, IOnAreaTouchListener {
    
    /**
     * Compile-time feature switches. Because they are static final boolean constants, any branch
     * that tests one is fixed when the code is compiled.
     */
    public static final boolean SWITCH_NO_ANY_THREADS_ON_POSTBASICTASK = false;
    public static final boolean SWITCH_NO_THREADS_ON_AI = false;
    public static final boolean SWITCH_LOAD_USER_MAPS_LATER = false;
    public static final boolean SWITCH_NO_ANIMATION_WHEN_SKIPPED = false;
    public static final boolean SWITCH_ULTRA_FAST_FORWARD = false;
    public static final boolean SWITCH_GEN2_AI_TASK_EXECUTIONS = true;
    public static final boolean SWITCH_MERGED_TEXTURE_ATLASES = false;
    public static final boolean SWITCH_EXTERNAL_RELATIONS_FILE = true;
    static final boolean SWITCH_NET_VERSION_HANDLING = true;
    public static final boolean SWITCH_LOAD_TEXTURES_RUNTIME = true;
    public static final boolean SWITCH_UNIT_LOAD_ON_DEMAND = true;
    public static final boolean SWITCH_RUNTIME_LOAD_UNITS = true;
    public static final boolean SWITCH_REMOVE_WATER_FROM_BUILDLIST = true;
    public static final boolean SWITCH_RUNTIME_TRANSLATE_UNIT_SAMPLES2 = false;
    public static final boolean SWITCH_RUNTIME_TRANSLATE_UNIT_SAMPLES = true;
    public static final boolean SWITCH_RUNTIME_SAMPLEBUILDABLES___REMOVED_ONLY_PLACEHOLDERS_LEFT = true;

    /**
     * Intent extra key whose string value onCreate copies into gameIDToLoad.
     */
    public static final String EXTRA_LOAD_THIS_GAME = "ld_game";
    /**
     * When gameIDToLoad equals this value, loadGameOrMapInjection reads a game JSON file from
     * external storage instead of loading a saved game by ID.
     */
    public static final String EXTRA_INJECTION_FILE_NAME = "INJECTION_FILE";
    /**
     * Pixel height of mFont, which is built in initFonts.
     */
    public static final int C_ON_SCREEN_FONT_HEIGHT = (18);
    public static final int C_ON_SCREEN_SCALED_FONT_HEIGHT = C_ON_SCREEN_FONT_HEIGHT;
    public static final int C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT = 16;
    /**
     * Maximum camera speed in both axes. cameraVelocityPlayerEmulation multiplies it by 5, giving
     * 5000.
     */
    static final int CAMERA_NORMAL_VELOCITY = 1_000 * 1;
    /**
     * Set true in onStart and false in onStop, so it is true exactly while this activity is
     * started.
     */
    public static transient boolean preventServiceRun = false;
    public static boolean TURNOFF_ANIMATIONS = false;
    /**
     * Engine kept across activity instances. onCreateEngine hands its texture and font managers to
     * the new engine and then replaces it. resourceCacheDestroy(true) destroys it and sets it to
     * null. The load sequence writes textures into its texture manager, so it must be non-null
     * before resourcesLoadSequence1_2 runs.
     */
    public static Engine staticEngine = null;
    /**
     * Set false when resourcesLoadSequence0 starts and true in resourcesLoadSequence2. volatile
     * makes each write visible to threads that poll it.
     */
    public static volatile boolean isResourcesLoadSequenceFinished = false;
    /**
     * Collects stack traces from the load sequence steps. resourcesLoadSequence0 clears it, and
     * each failing step appends to it.
     */
    public static ThrowedExceptions throwResourceLoadException = new ThrowedExceptions();
    public static MapCreateParam createThisGame = null;
    public static String createThisGameKeepThisGameID = null;
    public static boolean isModifyMode = false;

    public static TerrainTileDefinition modifyTerrainModeSelectedTerrainDefinition;
    public static boolean modifyTerrainMode = false;
    public static int modifyUnitsModeSelectedUnitType = 0;
    public static Player modifyUnitsModeSelectedPlayer = null;
    public static boolean isModifyUnitsMode = false;

    /**
     * Zero means not computed yet. getInitialZoomFactor fills this once and returns the cached
     * value afterwards.
     */
    public static float initialZoom = 0;
    public static MapIdent createThisGameModifyMapIdent = null;
    /**
     * Defaults only. setCameraSizes overwrites both, after which the width is always 480 and the
     * height is the screen's landscape height scaled by the same ratio.
     */
    public static int CAMERA_WIDTH = 480;
    public static int CAMERA_HEIGHT = 320;

    public Ai ai;
    public Game game;
    public BuildConfirmationHandler buildConfirmationHandler;
    public TouchManager touchManager;
    public Font mFont;
    public Font mFontScoreTexts;
    public Font mFontSpotText;
    public Scene scene;
    public Scene sceneSplash;
    public SmoothCamera mCamera;
    public AccountDataHandler adh;
    public ActionListManager actionListManager;
    public Ui ui;
    public GameManager gameManager;
    public GameUtils gameUtils;
    public GameFormHud gameFormHud;
    public LayoutManager layoutManager;
    public Entity hudContent;
    public HUD hud;
    /**
     * When true, onPause leaves the music playing. onResume resets it to false.
     */
    boolean continueMusic = false;
    /**
     * Set by the quit dialog after it has already saved, so the following onStop skips a second
     * save. onStop clears it again.
     */
    boolean savedAlreadyBeforeClose = false;
    /**
     * Drives isReadonlyMode and its related predicates. loadResources resets it to NOT_READOLY,
     * and the two setReadonlyMode methods change it.
     */
    transient EReadonlyModes readonlyMode = EReadonlyModes.NOT_READOLY;
    public EModifyMapTool modifyMapTool = EModifyMapTool.STAMP;
    public boolean modifyMapScrollLocked = false;
    public boolean modifyMapAutotileing = true;
    public boolean saveOnQuit = true;
    public String gameIDToLoad = null;
    /**
     * True while loadGameContents or loadGameContentsAsyncTask is loading. loadGameContentInner
     * sets it false as its last step.
     */
    public boolean isLoadingGameArea = true;
    public PinchZoomDetector pinchZoomDetector;
    public ScrollDetector mScrollDetector;
    ArrayList<String> undoArray;
    public WaypointModeHandler waypointModeHandler;
    public Handler handler;
    public WaypointToConfirm waypointToConfirm;
    public WaypointEntry waypointEntry;
    public SpotTextManager spotTextManager;

    /**
     * Flag read by other classes. It is never changed here.
     */
    public boolean undoSavepointIsMultiStarted = false;
    /**
     * Reads the engine's private mUpdateThread field by reflection. Any failure, such as a missing
     * field or a null engine, is swallowed and yields null.
     */
    private Engine.UpdateThread EngineGetUpdateThreadByReflection() {
        Engine.UpdateThread ret = null;
        try {
            Class cls = Engine.class;
            Field f = cls.getDeclaredField("mUpdateThread");
            f.setAccessible(true);
            ret = (Engine.UpdateThread) f.get(getEngineCustom());
        } catch (Exception e) {
        }
        return ret;
    }
    /**
     * Stops and restarts the engine when its update thread is parked in WAITING, and returns true
     * only in that case. Any exception, including the one a null thread raises in the log call, is
     * logged and yields false.
     */
    private boolean EngineRestartIfUpdateThreadIsWaiting() {
        boolean ret = false;
        try {
            Engine.UpdateThread thread = EngineGetUpdateThreadByReflection();
            Log.v("setOnClickListener", "restart engine needed? thread:" + thread.getState().toString());
            if (thread != null && thread.getState() == Thread.State.WAITING) {
                Log.e("setOnClickListener","Error on loadup - restarting engine...");
                getEngineCustom().stop();
                getEngineCustom().start();
                ret = true;
            }
        } catch (Exception e) {
            Log.e("setOnClickListener","Error on loadup - restarting engine... EXCEPTION:" + e.getMessage() + " :" + Log.getStackTraceString(e));
        }
        return ret;
    }
    /**
     * Normal camera speed, used by the engine options and when leaving temporary read-only mode.
     */
    public static void cameraVelocityNormal(SmoothCamera camera) {
        camera.setMaxVelocity(CAMERA_NORMAL_VELOCITY, CAMERA_NORMAL_VELOCITY);
    }
    /**
     * Five times the normal speed, applied while another player's turn is replayed in permanent
     * read-only mode.
     */
    public static void cameraVelocityPlayerEmulation(SmoothCamera camera) {
        camera.setMaxVelocity(CAMERA_NORMAL_VELOCITY * 5, CAMERA_NORMAL_VELOCITY * 5);
    }

    /**
     * setCameraSizes runs first, so the wallpaper sprite at 0,0 covers exactly the scaled camera
     * area.
     */
    private void createSceneSplash() {
        setCameraSizes(this);
        sceneSplash = new Scene();
        TiledTextureRegion wallpapa = WallpaperHandler.getWallpaperToShow(getTextureManager());
        Sprite tmp = new Sprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, wallpapa, getVertexBufferObjectManager());
        sceneSplash.attachChild(tmp);
    }

    /**
     * Returns an empty string unless the user is an admin. For an admin it returns whole seconds
     * since start, using integer division, so 2500 ms gives " dT:2".
     */
    private static String elapsedTime(Context context, long start) {
        String ret = "";
        if (AccountFragment.isUserAdmin(context)) {
            ret = " dT:" + (System.currentTimeMillis() - start) / 1000;
        }
        return ret;
    }

    /**
     * Landscape-fixed, fill-resolution options with sound enabled. The camera's size comes from
     * setCameraSizes, so that call must come before the camera is built.
     */
    public static EngineOptions getEngineOptions(Activity activity) {
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateEngineOptions");
        setCameraSizes(activity);
        final SmoothCamera camera = new SmoothCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_NORMAL_VELOCITY, CAMERA_NORMAL_VELOCITY, 1.0f);
        cameraVelocityNormal(camera);
        final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(), camera);
        engineOptions.getAudioOptions().setNeedsSound(true);
        return engineOptions;
    }

    /**
     * Zoom is 32 divided by the tile size, so a 64-pixel tile would give 0.5 and a 32-pixel tile
     * 1.0. The result is cached in initialZoom.
     */
    public static float getInitialZoomFactor(Activity activity) {
        if (initialZoom == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Float zoom = 32.0f / Defines.MAP_TILE_PIXELS;
            Log.e("ZOOM", "initial value:" + zoom);
            initialZoom = zoom;
        }
        return initialZoom;
    }

    /**
     * Returns null when there is no game. Otherwise it returns one color per player, in the same
     * order as game.players.
     */
    private Defines.EColors[] getPlayerColors(Game game) {
        Defines.EColors[] ret = null;
        if (game != null) {
            ret = new Defines.EColors[game.players.length];
            int i = 0;
            for (Player p : game.players) {
                ret[i] = p.getColor();
                i++;
            }
        }
        return ret;
    }

    /**
     * Builds three fonts: the menu font from assets in black, and plain and bold system fonts in
     * white for scores and spot texts. Each is loaded into a texture atlas of the given size, so
     * the engine's font and texture managers must already exist.
     */
    private void initFonts() {
        mFont = FontFactory.create(this.getFontManager(), this.getTextureManager(), 1024, 512, FileManager.typefaceCreate(getAssets(), Defines.FONT_MENU), C_ON_SCREEN_FONT_HEIGHT, Color.BLACK);
        mFont.load();
        mFontScoreTexts = FontFactory.create(this.getFontManager(), this.getTextureManager(), 256, 256, Typeface.create(Typeface.DEFAULT, Typeface.NORMAL), C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT, false, Color.WHITE);
        mFontScoreTexts.load();
        mFontSpotText = FontFactory.create(this.getFontManager(), this.getTextureManager(), 256, 256, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), C_ON_SCREEN_PLAYERSCORE_FONT_HEIGHT, false, Color.WHITE);
        mFontSpotText.load();
    }

    /**
     * Fills the static Ui texture fields used for actions, HUD buttons, hourglasses and arrows.
     */
    public static void initUiUnitSystemTextures(TextureManager textureManager) {
        Context ctx = ZTSApplication.getContext();
        AssetManager am = ctx.getAssets();
        // loadToAtlas is read by the following getTiledTextureRegion calls, so each group of
        // images goes into the atlas named just before it. Reordering these lines moves textures
        // into other atlases.
        PreparedTextures.loadToAtlas = "ACTION";
        Ui.imgCrossHairs = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_CROSSHAIR, 1, null);
        Ui.imgHeal = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HEAL, 1, null);
        Ui.imgConvert = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_CONVERT, 1, null);
        Ui.imgBuild = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_BUILD, 1, null);
        Ui.imgMend = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_MEND, 1, null);
        // The selection image is taken from the holder already registered under this ID, not
        // loaded here.
        Ui.imgSelection = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_UNIT_SELECTION"));
        PreparedTextures.loadToAtlas = "OTHERS";
        Ui.imgHUDNextTurn = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_NEXT_TURN, 1, null);
        Ui.imgHUDWaypoint = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_WAYPOINT, 1, null);
        Ui.imgHUDShopCure = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_CURE, 1, null);
        Ui.imgHUDShopIncinerate = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_INCINERATE, 1, null);
        Ui.imgHUDShopStrengthen = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_STRENGHTEN, 1, null);
        Ui.imgHUDShopStuffy = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_STUFFY, 1, null);
        Ui.imgHUDShopClone = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_CLONE, 1, null);
        Ui.imgHUDShopConvert = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_SHOP_CONVERT, 1, null);
        Ui.imgHUDZoomIn = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_ZOOM_IN, 1, null);
        Ui.imgHUDZoomOut = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_ZOOM_OUT, 1, null);
        Ui.imgHUDUnitInfo = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_UNIT_INFO, 1, null);
        Ui.imgHUDStandGround = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_STAND_GROUND, 1, null);
        Ui.imgHUDKillUnit = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_KILL_UNIT, 1, null);
        Ui.imgHUDNextHighlight = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_NEXT_HIGHLIGHT, 1, null);
        Ui.imgHUDMessages = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_MESSAGES, 1, null);
        Ui.hudTextCurrentActionBg = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_HUD_CURRENT_ACTION, 1, null);
        Ui.imgHourGlass = new Ui.TextureHolder(am, textureManager, Defines.IMG_HOURGLASS, 4);
        Ui.imgHourGlassSave = new Ui.TextureHolder(am, textureManager, Defines.IMG_HOURGLASS_SAVE, 4);
        Ui.imgHourGlassUpload = new Ui.TextureHolder(am, textureManager, Defines.IMG_HOURGLASS_UPLOAD, 4);
        PreparedTextures.loadToAtlas = "UNITS";
        Ui.imgArrow = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_ARROW, 1, null);
        Ui.imgArrowHeal = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_ARROW_HEAL, 1, null);
        Ui.imgArrowBurn = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_ARROW_BURN, 1, null);
        Ui.imgArrowSword = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_ARROW_SWORD, 1, null);
        Ui.imgWayPoint = PreparedTextures.getTiledTextureRegion(ctx, textureManager, Defines.IMG_WAYPOINT, 1, null);
    }

    /**
     * The waypoint handler starts in NONE mode. Both handlers keep a reference to this activity.
     */
    private void initWaypointAndBuildConfigHandlers() {
        waypointModeHandler = new WaypointModeHandler(this);
        waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
        buildConfirmationHandler = new BuildConfirmationHandler(this);
    }

    /**
     * Every prepared texture must be loaded and the HUD action background must exist. With an
     * empty texture list, the result depends only on that background.
     */
    public static boolean isResourceCacheOk() {
        boolean isOk = true;
        for (int i = 0; i < PreparedTextures.textures.size(); i++) {
            PreparedTextures.PreparedTextureHolder ptt = PreparedTextures.getHolder(PreparedTextures.textures.keyAt(i));
            // A key with no holder does not fail the check. The first holder that is not loaded
            // ends the loop with false.
            if (ptt != null && !ptt.isLoaded) {
                isOk = false;
                break;
            }
        }
        if (isOk && (Ui.hudTextCurrentActionBg == null)) {
            isOk = false;
        }
        return isOk;
    }

    /**
     * Used by onResume and quitIfNoResources. Any exception from the default-tile lookup counts as
     * missing terrain.
     */
    public static boolean isResourceTerrainsOk() {
        try {
            Terrain.getDefaultTile(); // throws if the terrain definitions are missing
            return true;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Returns the passed game unchanged when gameIDToLoad is empty, when the injection file is
     * empty, or when loading throws. The only caller passes null, so those cases yield null. A
     * successful injection rewrites gameIDToLoad to the loaded game's global ID.
     */
    private Game loadGameOrMapInjection(Game game) {
        if (!ZTSPacket.isStrEmpty(this.gameIDToLoad)) {
            try {
                if (ZTSPacket.cmpString(this.gameIDToLoad, EXTRA_INJECTION_FILE_NAME)) {

                    String jsonStringContent = ZTSPacket.Files.readStringFileFromSD("AOS/game.json");
                    if (jsonStringContent != null && !ZTSPacket.isStrEmpty(jsonStringContent)) {
                        game = LocalSaveManager.getLs(this).loadGameFromJson(jsonStringContent, null);
                        this.gameIDToLoad = game.globalGameID;

                        if (Defines.isL()) Defines.logv("setOnClickListener", "INJECTED!");
                    } else {
                        if (Defines.isL()) Log.v("setOnClickListener", "cannot INJECT!");
                    }
                } else {
                    game = LocalSaveManager.getLs(this).loadGameFromPhone(this.gameIDToLoad, null);
                }
            } catch (Exception e) {
                if (Defines.isL()) Log.v("setOnClickListener", "INJECT or load exception:" + Log.getStackTraceString(e));
            }
        }
        return game;
    }

    /**
     * Loads graphics, fonts, HUD and the waypoint/build handlers of the game form.
     *
     * @param playerColors
     */
    private void loadResources(Defines.EColors[] playerColors) {
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.93start");
        // Without a cached engine, graphics are loaded here with the player colors. With one, they
        // already sit in the texture manager taken over in onCreateEngine.
        if (GameForm.staticEngine == null) {
            LoadGraphics.loadAll(this, this.getTextureManager(), playerColors,null);
        }
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateResources 1");
        ZTSConstantsFiller.init();
        Game.cacheLoggedUser(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateResources 2");
        this.readonlyMode = EReadonlyModes.NOT_READOLY;
        // The asset base path is set before the font and graphics loads that follow.
        BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/");
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateResources 3");
        initFonts();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateResources 4");

        // The progress bar was created in myOnCreateScene, which must run before this method.
        ui.progressBarManager.addProgress(40);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.93");
        LoadGraphics.loadAll(this);
        ui.progressBarManager.addProgress(5);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 1");
        // Buttons and texts come before the button menu, and the waypoint and build handlers are
        // created only after both.
        gameFormHud.initHudButtonsAndTexts();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 2");
        gameFormHud.initHudButtonMenu();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 3");
        initWaypointAndBuildConfigHandlers();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 4");
        ui.progressBarManager.addProgress(5);
        ui.initGlobalSprites(this);
    }

    /**
     * In modify mode the list stays empty and no text is attached.
     */
    private void loadSceneCreateScoreTexts() {
        ui.scoreTexts = new ArrayList<Text>();
        if (!isModifyMode) {
            for (Player p : game.players) {
                if (!p.isNeutral()) {
                    // The long placeholder string reserves room for characters, because an
                    // AndEngine Text sized from its first string cannot later show a longer one.
                    // onScoreChanged then writes the real scores.
                    Text t = new Text(3, 3, mFontScoreTexts, "............................................................................................................................................................", getVertexBufferObjectManager());
                    ui.scoreTexts.add(t);
                    scene.attachChild(t);
                }
            }
            ui.onScoreChanged(null);
        }
    }

    /**
     * Draws one line at each interior tile border. With 10 rows this gives 9 horizontal lines at 1
     * to 9 tile heights, and the outer edge comes from the rectangle in loadSceneFinalization.
     * Lines are darker in modify mode (alpha 0.5) than in play (0.1).
     */
    private void loadSceneDrawGrid() {
        float lineclippingAlpha;
        if (isModifyMode) {
            lineclippingAlpha = 0.5f;
        } else {
            lineclippingAlpha = 0.1f;
        }
        for (int j = 0; j < game.mWorldMap.mapSizeRows - 1; j++) {
            Line l = new Line(0, Defines.MAP_TILE_PIXELS * (j + 1), game.mWorldMap.mapSizeColumns * Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS * (j + 1), 1, this.getVertexBufferObjectManager());
            l.setColor(0f, 0f, 0f, lineclippingAlpha);
            scene.attachChild(l);
        }
        for (int j = 0; j < game.mWorldMap.mapSizeColumns - 1; j++) {
            Line l = new Line(Defines.MAP_TILE_PIXELS * (j + 1), 0, Defines.MAP_TILE_PIXELS * (j + 1), game.mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS, 1, this.getVertexBufferObjectManager());
            l.setColor(0f, 0f, 0f, lineclippingAlpha);
            scene.attachChild(l);
        }
    }

    /**
     * Attach order is draw order: terrain, decor, border rectangle, grid, score texts, and then
     * the unit and overlay layers.
     */
    private void loadSceneFinalization() {
        scene.attachChild(ui.layerTerrain);
        scene.attachChild(ui.layerTerrainDecor);
        // One pixel is added so the border rectangle drawn from -1,-1 encloses the last tile edge.
        int mapWidth = game.mWorldMap.mapSizeColumns * Defines.MAP_TILE_PIXELS + 1;
        int mapHeight = game.mWorldMap.mapSizeRows * Defines.MAP_TILE_PIXELS + 1;
        GuiTools.drawRect(-1, -1, mapWidth, mapHeight, 2, 1.0f, 1.0f, 1.0f,
           null, scene, getVertexBufferObjectManager());
        // The camera may move half a screen plus one tile past each map edge. With a 480x270
        // camera, 32-pixel tiles and a 20x10 map, mapWidth is 641 and the bounds span x from -272
        // to 913 and y from -167 to 488.
        mCamera.setBounds(CAMERA_WIDTH * -1 / 2 - Defines.MAP_TILE_PIXELS, CAMERA_HEIGHT * -1 / 2 - Defines.MAP_TILE_PIXELS, mapWidth + CAMERA_WIDTH / 2 + Defines.MAP_TILE_PIXELS, mapHeight + CAMERA_HEIGHT / 2 + Defines.MAP_TILE_PIXELS);
        mCamera.setBoundsEnabled(true);
        loadSceneDrawGrid();
        loadSceneCreateScoreTexts();
        if (!isMapEditMode()) {
            ui.hudImageLabel.updateTexts();
        }
        loadSceneSetupLayers();
        // Touch areas are tested from the top layer down, so the front entity receives a tap
        // first.
        scene.setOnAreaTouchTraversalFrontToBack();
        Float zoomToTouchFactor = getInitialZoomFactor(this);
        mCamera.setZoomFactor(zoomToTouchFactor);
        // hudContent was hidden in myOnCreateScene and is shown only once the scene is complete.
        hudContent.setVisible(true);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 4sprites");
    }

    /**
     * Later layers draw above earlier ones, so visibility and waypoint markers cover units and
     * highlights.
     */
    private void loadSceneSetupLayers() {
        scene.attachChild(ui.layerHighlightShootRange);
        scene.attachChild(ui.layerUnitSelection);
        scene.attachChild(ui.layerCarriers);
        scene.attachChild(ui.layerCarriersThatCanMove);
        scene.attachChild(ui.layerUnits);
        scene.attachChild(ui.layerOverlaps);
        scene.attachChild(ui.layerHighlight);
        scene.attachChild(ui.layerVisibility);
        scene.attachChild(ui.layerWayPoint);
    }

    /**
     * Logs only when logging is on.
     */
    public static void logHeap(String progressStr) {
        if (Defines.isL()) Defines.loge("MEM",progressStr + " used:" + ZTSMemory.usedMemory());
    }

    /**
     * Builds the helper objects, HUD, camera HUD link, touch detectors and progress bar, then
     * starts the asynchronous content load and returns the splash scene. The load uses ui, hud,
     * scene and the progress bar, so all of them must exist before loadGameContentsAsyncTask is
     * called.
     */
    private Scene myOnCreateScene() {
        Game.units.setContext(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.1");
        adh = new AccountDataHandler(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.2");
        // setGame also creates the action list manager. It starts the manager's thread only for
        // network games, and a new Game is passed here.
        setGame(new Game());
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3");
        ui = new Ui(this);
        gameManager = new GameManager(this);
        gameUtils = new GameUtils(this);
        gameFormHud = new GameFormHud(this);
        layoutManager = new LayoutManager(this);
        // The WW2 layout definitions are used unless the app prefix is AOS or AOF.
        if (!ZTSPacket.cmpString(Defines.APP_PREFIX, "AOS") && !ZTSPacket.cmpString(Defines.APP_PREFIX, "AOF")) {
            layoutManager.loadDefinitionsWW2();
        } else {
            layoutManager.loadDefinitions();
        }
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.4");
        if (Defines.DEV_DEBUG) {
            mEngine.registerUpdateHandler(new FPSLogger());
        }
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.5");
        scene = new Scene();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.6");
        hud = new HUD();
        hudContent = new Entity();
        hud.attachChild(hudContent);
        hudContent.setVisible(false);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.7");
        ai = new Ai();
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.8");
        mCamera.setHUD(hud);
        createSceneSplash();
        touchManager = new TouchManager(this);
        waypointToConfirm = new WaypointToConfirm(this);
        waypointEntry = new WaypointEntry(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.9");
        scene.setOnSceneTouchListener(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.91");
        scene.setOnAreaTouchListener(this);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.92  + " + gameIDToLoad);
        pinchZoomDetector = new PinchZoomDetector(touchManager);
        pinchZoomDetector.setEnabled(true);
        mScrollDetector = new SurfaceScrollDetector(touchManager);
        // Must exist before loadResources, which adds progress to it.
        ui.progressBarManager = new ProgressBarManager(hud, getVertexBufferObjectManager(), this);
        ui.progressBarManager.changePosition(Ui.EPositioning.BOTTOM);
        scene.setCullingEnabled(true);
        ui.progressBarManager.addProgress(5);
        loadGameContentsAsyncTask(false);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene ENDED game status:" + game.status);
        // the game scene replaces the splash once the content is loaded
        return sceneSplash;
    }

    @Override
    protected void onDestroy() {
        // Stops the action list thread only if one was ever created, then clears static references
        // that point at this activity before super.onDestroy.
        if (actionListManager != null) {
            getActionListManager().stopThread();
        }

        if (Game.units != null) {
            Game.units.setContext(null);
        }
        mEngine = null;
        BuildableListArrayAdapter.imageCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press undoes one layer in this order: waypoint mode, then a floating build
        // confirmation, then unit highlighting, and only then the quit path. Back and menu are
        // always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.waypointModeHandler != null && this.waypointModeHandler.isWayPointMode()) {
                this.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
            } else if (this.buildConfirmationHandler != null && this.buildConfirmationHandler.isBuildConfirmationMode) {
                this.buildConfirmationHandler.cancelFloatingByUser();
            } else if (ui.getHighLight().isHighlightedAnyUnit()) {
                ui.highLight.hideHighlight();
                ui.highLightPath.hidePath();
            } else {
                // Restarts a stuck engine update thread first, so the dialogs that follow can run.
                EngineRestartIfUpdateThreadIsWaiting();
                // while waiting for others, the player dialog is shown instead of quitting if possible
                if (getActionListManager().state != ActionListManager.EStates.WAIT_OTHERS
                        || !getActionListManager().statusDialogManager.playerDialogTryToShow(getActionListManager())) {
                    quitWithQuestions();
                }
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            gameFormHud.menuButtonClicked();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Stops the action list thread while the screen is hidden. onResume starts it again.
        super.onPause();
        if (actionListManager != null) {
            getActionListManager().stopThread();
        }
        if (Defines.isL()) Defines.logv("setOnClickListener","onPause");
        if (!continueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the static texture or terrain caches are gone, the process restarts rather than
        // running with missing resources. Otherwise the action thread restarts only if its manager
        // already exists.
        if (isResourceCacheOk() && isResourceTerrainsOk()) {
            if (actionListManager != null) {
                getActionListManager().startThread(this);
            }
            continueMusic = false;
            if (Defines.isL()) Defines.logv("GameForm","onResume");
            MusicManager.start(this, MusicManager.MUSIC_GAME);
            Tools.hideSystemUI(this);
        } else {
            Tools.killApplicationAndRestart();
        }
    }

    @Override
    public boolean onSceneTouchEvent(Scene scene, TouchEvent touchEvent) {
        return this.touchManager.onSceneTouchEvent(touchEvent);
    }

    @Override
    protected void onStart() {
        if (Defines.isL()) Defines.logv("setOnClickListener","gameform onStart");
        GameForm.preventServiceRun = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (Defines.isL()) Defines.logv("setOnClickListener","gamesorm onStop");
        // Saves only when saving is enabled and a map is loaded, and skips the save if the quit
        // dialog already did it. The flag is reset so the next stop saves again.
        if (saveOnQuit && game != null && game.mWorldMap != null) {
            if (!savedAlreadyBeforeClose) {
                onStopSaveOrDelete();
            }
            savedAlreadyBeforeClose = false;
        }
        preventServiceRun = false;
        super.onStop();
    }

    /**
     * synchronized on the activity, so the onStop call and the quit-dialog call cannot overlap. A
     * game is marked for deletion only outside modify mode, when its map is known, the game is
     * over and the map reports it as not deletable by the user. In permanent read-only mode there
     * is no toast and no save, but deletion still runs.
     */
    public synchronized void onStopSaveOrDelete() {
        // Captured before the UI-thread runnable, so the toast picks its text from the game's
        // network flag as it was at call time.
        boolean gameIsNet = game.isNetworkGame;
        boolean deleteIt = false;
        if (!isModifyMode) {
            MapIdent mapIdent = Maps.getMap(game.mWorldMap.mapName);
            if (mapIdent != null && game.status == Game.EGameStatus.GAME_OVER && !mapIdent.isGameDeletableByUser()) {
                deleteIt = true;
            }
        }
        if (!isReadonlyModePermanent()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gameIsNet) {
                        Toast.makeText(GameForm.this, R.string.game_game_saved_multi,Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(GameForm.this, R.string.game_game_saved, Toast.LENGTH_LONG).show();
                    }
                }
            });
            if (game != null && !deleteIt) {
                LocalSaveManager.saveGameSyncedWithOptions(this, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
            }
        }
        if (deleteIt) {
            LocalSaveManager.getLs(this).delGame(game.globalGameID);
        }
    }

    /**
     * Without a game or turn handler it finishes at once. Otherwise it shows one of two dialogs.
     */
    public void quitWithQuestions() {
        if (this.game != null && this.game.turnHandler != null) {
            final Player p = this.game.turnHandler.getCurrentPlayer();
            // The warning fires only when all of these hold: not in permanent read-only mode, a
            // network game, the current player is the observing player, next turn has not yet been
            // pressed, and the player's status is 0. Admins never get it.
            boolean ask2 = (!isReadonlyModePermanent() && this.game.isNetworkGame && p == this.game.turnHandler.currentObservingPlayer && p.cntNextTurnPresses == 0 && p.getStatus() == 0);
            if (AccountFragment.isUserAdmin(this)) {
                ask2 = false;
            }
            if (ask2) {
                // Warning-only dialog. OK just closes it, so the player stays in the game.
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
                dialog.txtTitle.setText(R.string.ZTS_Warning);
                dialog.txtMsg.setText(R.string.dialog_ask_next_before_quit_text);
                dialog.btCancel.setVisibility(View.GONE);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            } else {
                final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(this);
                dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                dialog.txtMsg.setText(R.string.dialog_ask_quit_text);
                dialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves before finishing and sets the flag so onStop does not save again.
                        onStopSaveOrDelete();
                        savedAlreadyBeforeClose = true;
                        finish();
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        } else {
            finish();
        }
    }

    void revealAllForObservingPlayer() {
        revealAllForPlayer(game.turnHandler.currentObservingPlayer);
    }

    /**
     * Sets every visibility cell to 1. The inner loop uses each row's own length, so rows of
     * different lengths are handled, and the UI then redraws the visibility layer.
     */
    void revealAllForPlayer(Player observePlayer) {
        for (int i = 0; i < observePlayer.tileVisible.length; i++) {
            for (int j = 0; j < observePlayer.tileVisible[i].length; j++) {
                observePlayer.tileVisible[i][j] = 1;
            }
        }
        ui.refreshVisibility(observePlayer);
    }

    /**
     * Unregisters first, so the area is never registered twice and ends up at the end of the
     * touch-area list.
     */
    public void sceneRegisterTouchArea(ITouchArea area) {
        if (scene.getTouchAreas().contains(area)) {
            scene.unregisterTouchArea(area);
        }
        scene.registerTouchArea(area);
    }
    
    @Override
    public boolean onAreaTouched(TouchEvent touchEvent, ITouchArea touchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        return touchManager.onAreaClick(touchEvent, touchArea);
    }

    /**
     * Detaching and disposing are posted to the engine's update thread, so the scene graph is only
     * changed there. dispose is skipped if the entity is already disposed.
     */
    public void detachAnything(final IEntity detachMe) {
        mEngine.runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                detachMe.detachSelf();
                detachMe.clearEntityModifiers();
                detachMe.clearUpdateHandlers();
                if (!detachMe.isDisposed()) {
                    detachMe.dispose();
                }
            }
        });

    }

    /**
     * Shows the value of each nonzero cell, from either the water table or the land table, as text
     * in the highlight layer. Index i is the row and sets y, and index j is the column and sets x.
     */
    public void DEBUG_showTileWaters(boolean pwrIsWaterTable) {
        if (pwrIsWaterTable) {
            for (int i = 0; i < game.mWorldMap.getTileWaters().length; i++) {
                for (int j = 0; j < game.mWorldMap.getTileWaters()[i].length; j++) {
                    if (game.mWorldMap.getTileWaters()[i][j] != 0) {
                        Text p = new Text(5, 5, mFont, String.valueOf(game.mWorldMap.getTileWaters()[i][j]), getVertexBufferObjectManager());
                        ui.layerHighlight.attachChild(p);
                        p.setPosition(Ui.toScene(j), Ui.toScene(i));
                        p.setVisible(true);
                    }
                }
            }
        } else {
            for (int i = 0; i < game.mWorldMap.tileLands.length; i++) {
                for (int j = 0; j < game.mWorldMap.tileLands[i].length; j++) {
                    if (game.mWorldMap.tileLands[i][j] != 0) {
                        Text p = new Text(5, 5, mFont, String.valueOf(game.mWorldMap.tileLands[i][j]), getVertexBufferObjectManager());
                        ui.layerHighlight.attachChild(p);
                        p.setPosition(Ui.toScene(j), Ui.toScene(i));
                        p.setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * The base context is wrapped with a constrained locale before the activity uses it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(Tools.constrainConfigurationLocale(newBase));
    }

    /**
     * Returns true only after more than 4 next-turn presses, so from the fifth onward. Otherwise
     * it shows a toast on the UI thread and returns false, which lets callers run it off the UI
     * thread.
     */
    boolean canUseOffensiveShopEffects() {
        if (game.turnHandler.currentObservingPlayer.cntNextTurnPresses > 4) {
            return true;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GameForm.this, R.string.game_button_item_not_until_few_turns, Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    /**
     * Records the event, takes the item from the account and then spends it on the player. All
     * three steps run on every call.
     */
    public void consumeShopItemInGame(int shopUpgradeID, Player pp) {
        EventHandler.eventUpgradeEffectUsed(adh, true);
        adh.consumeShopItem(shopUpgradeID);
        pp.useUpgradeConsumable();
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        return super.createConfigurationContext(Tools.constrainConfigurationLocale(overrideConfiguration));
    }

    /**
     * Created lazily on first use without locking, so the first call should come from one thread
     * at a time.
     */
    public ActionListManager getActionListManager() {
        if (actionListManager == null) {
            actionListManager = new ActionListManager(this);
        }
        return actionListManager;
    }

    /**
     * A null engine triggers an application restart. The null is still returned to the caller.
     */
    public Engine getEngineCustom() {
        Engine engine = super.getEngine();
        if (engine == null) {
            Tools.killApplicationAndRestart();
        }
        return engine;
    }

    /**
     * Callback that receives the target tile of a build.
     */
    public interface OnBuildListener {
        public void onBuild(WorldMap.TileLocation to);
    }

    /**
     * From API 17 the real metrics are used, which include system bars. The larger side becomes
     * the width and the size is scaled to width 480 with integer math. A 1080x2340 portrait screen
     * becomes 2340x1080 and then 480x221, since 1080*480/2340 rounds down to 221.
     */
    public static void setCameraSizes(Activity activity) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if(android.os.Build.VERSION.SDK_INT >= 17) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
        GameForm.CAMERA_WIDTH = displaymetrics.widthPixels;
        GameForm.CAMERA_HEIGHT = displaymetrics.heightPixels;
        if (GameForm.CAMERA_WIDTH < GameForm.CAMERA_HEIGHT) {
            int swap = GameForm.CAMERA_WIDTH;
            GameForm.CAMERA_WIDTH = GameForm.CAMERA_HEIGHT;
            GameForm.CAMERA_HEIGHT = swap;
        }
        // scale the landscape screen to a fixed camera width of 480
        int scaledHeight = GameForm.CAMERA_HEIGHT * 480 / GameForm.CAMERA_WIDTH;
        int scaledWidth = 480;
        GameForm.CAMERA_HEIGHT = scaledHeight ;
        GameForm.CAMERA_WIDTH = scaledWidth ;
    }

    /**
     * Called from the AsyncTask's onPostExecute on the UI thread. Without an engine the activity
     * finishes, and otherwise the game scene replaces the splash.
     */
    public void hideSplashScreen() {
        if (Defines.isL()) Defines.logv("setOnClickListener","hideSplashScreen start, game status:" + game.status);
        if (getEngine() == null) {
            Defines.loge("setOnClickListener","hideSplashScreen: missing game engine");
            try {
                finish();
            } catch (Exception e) {
                Defines.loge("setOnClickListener","hideSplashScreen: missing game engine exception:" + e.getMessage());
            }
        } else {
            if (Defines.isL()) Defines.logv("setOnClickListener","hideSplashScreen II.  showing screen, game status:" + game.status);
            getEngineCustom().setScene(scene);
            if (Defines.isL()) Defines.logv("setOnClickListener","hideSplashScreen showing screen DONE, game status:" + game.status);
        }
    }

    public boolean isMapEditMode() {
        return ui.isMapEditMode();
    }

    /**
     * Read-only in all three read-only states. Only NOT_READOLY returns false.
     */
    public boolean isReadonlyMode() {
        return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK || readonlyMode == EReadonlyModes.TEMPORARY_AI;
    }

    /**
     * True only for the temporary AI state.
     */
    public boolean isReadonlyModeButNotOtherHumanWaiting() {
        return readonlyMode == EReadonlyModes.TEMPORARY_AI;
    }

    public boolean isReadonlyModeEmulateOtherMultiPlayer() {
        return this.isReadonlyModePermanent();
    }

    /**
     * Skipping applies to PERMANENT_OTHER_PLAYER_TURN and TEMPORARY_AI. The can-kick state is
     * excluded.
     */
    public boolean isReadonlyModeForSkipping() {
        return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.TEMPORARY_AI;
    }

    /**
     * True for both permanent states, whether or not kicking is allowed.
     */
    public boolean isReadonlyModePermanent() {
        return readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN || readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK;
    }

    /**
     * Scrolling is locked only when the lock toggle is on, waypoint mode is active and the tool is
     * ERASE_DECOR, ERASE_UNIT or STAMP. FILL and PICK never lock it.
     */
    public boolean isScrollLocked() {
        boolean ret = false;
        if (modifyMapScrollLocked) {
            if (waypointModeHandler.isWayPointMode()) {
                if (modifyMapTool == EModifyMapTool.ERASE_DECOR || modifyMapTool == EModifyMapTool.ERASE_UNIT || modifyMapTool == EModifyMapTool.STAMP) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * With requirePlayerEmulation set, loading resources and finishing the scene are skipped, and
     * only the game is loaded into the existing scene. In both cases it centres the view, loads
     * sound packs, releases the progress bar and clears isLoadingGameArea. The loaded game may be
     * null when no ID was given.
     */
    public void loadGameContentInner(boolean requirePlayerEmulation) {
        Game game_newly_loaded_tmp = loadGameOrMapInjection(null);

        if (!requirePlayerEmulation) {
            Defines.EColors[] playerColors = getPlayerColors(game_newly_loaded_tmp);
            if (Defines.isL()) Defines.logv("setOnClickListener","x1  ");
            loadResources(playerColors);
        }
        if (Defines.isL()) Defines.logv("setOnClickListener","x2  ");
        gameManager.loadGame(game_newly_loaded_tmp, requirePlayerEmulation);
        if (Defines.isL()) Defines.logv("setOnClickListener","x3  ");
        if (!requirePlayerEmulation) {
            loadSceneFinalization();
        }
        gameUtils.centerOnPlayerSomething(null);
        if (Defines.isL()) Defines.logv("setOnClickListener","x3.5  ");
        Sounds.loadPacksOnMapLoad();
        if (Defines.isL()) Defines.logv("setOnClickListener","x3.6  ");
        this.ui.progressBarManager.release();
        this.isLoadingGameArea = false;
        if (Defines.isL()) Defines.logv("setOnClickListener","x4  ");
    }

    public void loadGameContents(final boolean requirePlayerEmulation) {
        this.isLoadingGameArea = true;
        // run is called directly instead of start, so the load runs synchronously on the calling
        // thread and the priority setting does not take effect.
        final Thread asyncTask = new Thread(new Runnable() {
            @Override
            public void run() {
                loadGameContentInner(requirePlayerEmulation);
            }
        });
        asyncTask.setPriority(10);
        asyncTask.run();
    }

    /**
     * Loads off the UI thread. On API 11 and above the thread-pool executor is used so the load
     * does not queue behind other AsyncTasks. The splash is replaced on the UI thread once loading
     * ends, after the engine has shown the splash that onCreateScene returns (a load that ended
     * first would else be covered by the splash for good).
     */
    public void loadGameContentsAsyncTask(final boolean requirePlayerEmulation) {
        this.isLoadingGameArea = true;
        AsyncTask at = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                loadGameContentInner(requirePlayerEmulation);
                return null;
            }
            @Override
            protected void onPostExecute(Object o) {
                hideSplashScreen();
            }
        };
        // Before Honeycomb the task goes through the plain execute method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        } else {
            at.execute("");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The new configuration is passed on with a constrained locale.
        super.onConfigurationChanged(Tools.constrainConfigurationLocale(newConfig));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored state with a positive SavedInstance count ends the whole process, so the
        // activity is never rebuilt from saved state. The early return skips super.onCreate.
        if (savedInstanceState != null &&  savedInstanceState.getInt("SavedInstance") > 0) {
            Log.e("GameForm onCreate", "terminate app because it was by savedinastance");
            terminateAppRun(this);
            return;
        }
        super.onCreate(savedInstanceState);
        Defines.appStartPointEvent(this);
        Intent i = this.getIntent();
        Bundle b = i.getExtras();
        // Only the game ID is read from the extras. Without it gameIDToLoad stays null and no
        // saved game is loaded.
        if (b != null && b.containsKey(EXTRA_LOAD_THIS_GAME) ) {
            gameIDToLoad = b.getString(EXTRA_LOAD_THIS_GAME);
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Volume keys control the music stream.
        MusicManager.start(this, MusicManager.MUSIC_GAME, true, true);
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreate");
    }

    @Override
    public Engine onCreateEngine(EngineOptions engineOptions) {
        Engine engine;
        // Three paths: reuse the cached engine's managers when the texture cache is complete,
        // rebuild everything when it is not, or create a plain engine when nothing is cached.
        if (staticEngine != null) {
            if (isResourceCacheOk()) {
                // take over the texture and font managers of the cached engine
                engine = super.onCreateEngine(engineOptions);
                engine.setTextureManager(staticEngine.getTextureManager());
                engine.setFontManager(staticEngine.getFontManager());
                // The old engine's managers are cleared before it is destroyed. The new engine's
                // texture manager is then re-created and reloaded.
                staticEngine.setFontManager(null);
                staticEngine.setTextureManager(null);
                staticEngine.onDestroy();
                engine.getTextureManager().onCreate();
                engine.getTextureManager().onReload();
                staticEngine = engine;
            } else {
                // Destroys the cached engine and textures and makes the new engine the static one.
                // The full load sequence then runs synchronously inside this callback, because it
                // writes into staticEngine.
                Log.e("resourcesLoadSequence", "onCreateEngine.isResourceCache falied -> resourceload sequence");
                resourceCacheDestroy(true);
                engine = super.onCreateEngine(engineOptions);
                staticEngine = engine;
                resourcesLoadSequence(this, null);
            }
        } else {
            engine = super.onCreateEngine(engineOptions);
        }
        // The camera from getEngineOptions is kept as mCamera. The Handler binds to the thread
        // that runs this callback.
        mCamera = (SmoothCamera) engine.getCamera();
        handler = new Handler();
        if (Defines.isL()) Defines.logv("setOnClickListener","ENGINE READY ");
        return engine;
    }

    @Override
    public EngineOptions onCreateEngineOptions() {
        return getEngineOptions(this);
    }

    @Override
    protected void onCreateResources() {
    }

    @Override
    protected Scene onCreateScene() {
        // In non-debug builds a first failure triggers one texture reload and one retry. In debug
        // builds there is no retry, and the exception goes straight to the outer handler. A second
        // failure is reported with both traces, and the app restarts.
        if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene  ");
        String firstError = "First:";
        try {
            if (Defines.DEV_DEBUG) {
                return myOnCreateScene();
            }
            try {
                return myOnCreateScene();
            } catch (Exception e) {
                // reload all resources and try once more
                firstError = "First:" + Log.getStackTraceString(e);
                if (Defines.isL()) Log.e("setOnClickListener", "REINITAIALIZING ALL ON CREATESCENE!:" + firstError);
                Log.e("resourcesLoadSequence", "onCreateScene exception -> resourceload sequence exception(s):" + firstError);
                // The load sequence writes into staticEngine's texture manager, so the current
                // engine takes that role if none is cached.
                if (staticEngine == null) {
                    staticEngine = getEngine();
                }
                // false keeps the engine and only flushes the prepared textures.
                resourceCacheDestroy(false);
                resourcesLoadSequence(this, null);
                return myOnCreateScene();
            }
        } catch (Exception e) {
            String trace = Log.getStackTraceString(e) + "PREV: " + firstError;
            if (Defines.isL()) Defines.loge("DEBUX", "exception:" + trace);
            if (ZTSPacket.errorReporter != null) {
                ZTSPacket.errorReporter.sendEmailImmediatelyOnCrash = false;
                ZTSPacket.errorReporter.uncaughtExceptionCreateText(e, "MANUAL EXC HANDLE, First exception: " + firstError);
            }
            Tools.killApplicationAndRestart();
            return scene;
        }
    }

    /**
     * Finishes the given activity when terrain definitions are missing, and does nothing
     * otherwise.
     */
    public static void quitIfNoResources(Activity act) {
        if (!GameForm.isResourceTerrainsOk()) {
            Log.e(Defines.APP_PREFIX, act.getClass().getName() + ": still no resources - so quitting!");
            act.finish();
        }
    }

    /**
     * Requires staticEngine to be non-null, since the flush destroys it directly.
     */
    public static void releaseAllCachesAndResources() {
        GameForm.resourceCacheDestroy(true);
        GameForm.ruinResourceTerrains();
        UnitSamples.clearMemory();
    }

    /**
     * Flushes the prepared textures, and with flush also destroys the cached engine.
     *
     * @param flush
     */
    public static void resourceCacheDestroy(boolean flush) {
        // With flush, staticEngine must be non-null. The prepared textures are flushed in both
        // cases.
        if (flush) {
            GameForm.staticEngine.onDestroy();
            GameForm.staticEngine = null;
        }
        PreparedTextures.flush();
    }

    /**
     * Entry of the resource loading sequence.
     */
    public static void resourcesLoadSequence(final Activity activity, OnLoadProgressListener notify) {
        // Runs all steps synchronously on the calling thread in a fixed order: preparation, maps,
        // definitions and textures, then the finished flag. notify may be null. The same start
        // time is passed on so the admin toasts show time since the whole sequence began.
        long start = System.currentTimeMillis();
        GameForm.resourcesLoadSequence0(activity, notify);
        GameForm.resourcesLoadSequence1_1(activity, notify, start);
        GameForm.resourcesLoadSequence1_2(activity, notify, start);
        GameForm.resourcesLoadSequence2(activity.getAssets());
    }

    /**
     * Resets the finished flag and error log, then loads optional modded strings and the early
     * part of the initial setup. A failure in the reinitializer is recorded and does not stop the
     * sequence.
     */
    public static void resourcesLoadSequence0(final Activity activity, OnLoadProgressListener notify) {
        GameForm.isResourcesLoadSequenceFinished = false;
        GameForm.throwResourceLoadException.clear();
        if (notify != null) {
            notify.onLoadProgress(R.string.splash_game_loading);
        }
        logHeap("START");
        if (FileManager.isModded()) {
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_loading_modded_str);
            }
            FileManager.loadManualStringsFile();
        }
        LoadInitialSetup.loadInitialSetupFromJson(LoadInitialSetup.ELoadScope.PRE);
        if (notify != null) {
            notify.onLoadProgress(R.string.splash_game_initilaizing);
        }
        try {
            Game.callReinitializer(activity, Game.EReinitializeType.FULL);
        } catch (Exception e2) {
            GameForm.throwResourceLoadException.append("Game.callReinitializer: " + Log.getStackTraceString(e2));
        }
    }

    /**
     * Loads the default maps, then the user-created maps. Any exception clears the mod directory
     * and is recorded. An admin sees a toast with the elapsed seconds.
     */
    public static void resourcesLoadSequence1_1(final Activity activity, final OnLoadProgressListener notify, final long start) {
        try {
            Log.e("MAPLOAD", "start in sequence");
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_load_json_maps);
            }
            LoadMaps.loadMapsFromJson(); // default maps
            Log.e("MAPLOAD", "after default maps");
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_load_usermaps);
            }
            LoadMaps.loadMapsUserCreated(activity, null);
            Log.e("MAPLOAD", "after usermaps");
            logHeap("after callReinitializer");
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x1");
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x2");
            logHeap("after initSampleAllUnitTypes");
        } catch (Exception e3) {
            FileManager.clearModDir();
            GameForm.throwResourceLoadException.append(Log.getStackTraceString(e3));
            Log.e("REsource init error:", GameForm.throwResourceLoadException.get());
        }
        if (AccountFragment.isUserAdmin(activity)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(ZTSApplication.getContext(), "TH1.1 (maps) LoadTime:" + GameForm.elapsedTime(ZTSApplication.getContext(), start), 1).show();
                }
            });
        }
    }

    /**
     * Receives load progress either as a string resource ID or as plain text.
     */
    public static interface OnLoadProgressListener {
        public void onLoadProgress(int resID);

        public void onLoadProgress(String str);
    }

    /**
     * Loads sounds, graphics definitions, constants, units, transforms, relations, effects, build
     * lists, achievements, terrain, cosmetics and textures in a fixed order. Later steps use data
     * from earlier ones, and the texture steps need staticEngine to be non-null. A terrain failure
     * is recorded and loading goes on. Any other exception skips the rest, clears the mod
     * directory and is recorded.
     */
    public static void resourcesLoadSequence1_2(final Activity activity, OnLoadProgressListener notify, final long start) {
        try {
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_load_sounds);
            }
            LoadSounds.loadSoundsDefFromJson();
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_load_gfx);
            }
            // Selects the atlas for the graphics definitions loaded next. It is switched to
            // UNITSFROMJSON before the second unit-definition pass.
            PreparedTextures.loadToAtlas = "ACTION";
            LoadGraphics.loadGraphicsFromJson();
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_load_constants);
            }
            LoadConsts.loadConstsFromJson();
            long startLoad = System.currentTimeMillis();
            LoadUnitDefinitions.loadUnitDefintionsInit();
            FileHandling.loadAssetFileNamesForUnits("id");
            FileHandling.loadCategoriesFile();
            FileHandling.processCategoriesList();
            LoadBuilders.loadBuildersFromJson();
            LoadShopItems.fillUnitShopitemReferences();
            // Elapsed time of the unit text-file steps, in seconds as a float.
            Log.e("UNIT_RUNTIME_LOAD", "txt file load time:" + (System.currentTimeMillis() - startLoad) / 1000f);
            PreparedTextures.loadToAtlas = "UNITSFROMJSON";
            LoadUnitDefinitions.loadUnitDefintionsInit();
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_loading_transforms);
            }
            // Transform types load twice, once with true before the relations file and once with
            // false after it.
            LoadTransformTypes.loadTransformTypesFromJson(true);
            logHeap("after loadUnitDefinitions");
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x3 ");
            UnitRelations.loadRelationsFile();
            Log.e("Load Time", "loadTransformTypesFromJson");
            LoadTransformTypes.loadTransformTypesFromJson(false);
            Const.terrainAffects.fillReferences();
            Log.e("Load Time", "loadEffectDefinitionTranslations");
            LoadEffectDefs.loadEffectDefinitionTranslations();
            Log.e("Load Time", "loadInitialSetupFromJson");
            LoadInitialSetup.loadInitialSetupFromJson(LoadInitialSetup.ELoadScope.AFTERUNITS);
            Log.e("Load Time", "loadBuildList");
            LoadBuildables.loadBuildList();
            Log.e("Load Time", "loadAchDefFromJson");
            LoadAchievements.loadAchDefFromJson();
            try {
                Log.e("Load Time", "loadTileDefinitions");
                LoadTerrain.loadTileDefinitions(activity.getAssets());
            } catch (Exception e2) {
                GameForm.throwResourceLoadException.append("loadTileDefinitions: " + Log.getStackTraceString(e2));
            }
            logHeap("after loadTileDefinitions");
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x4 (cosmetics start)");
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_loading_cosmetics);
            }
            // A fresh map replaces any earlier cosmetics before the directory is read.
            CosmUnitHandler.cosmetics4Units = new SparseArrayToGson<>();
            LoadCosmeticsUnit.loadAllByDirectory(CosmUnitHandler.cosmetics4Units);

            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x5  (graphics start)");
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_loading_textures);
            }
            LoadGraphics.loadAll(activity, GameForm.staticEngine.getTextureManager(), null, new PreparedTextures.OnLoadProgressListener() {
                @Override
                public void onLoadProgress(int textureAtlasId) {
                }
            });
            logHeap("after PreparedTextures.loadAll");
            if (notify != null) {
                notify.onLoadProgress(R.string.splash_game_loading_unit_tx);
            }
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x6  (textures start)");
            initUiUnitSystemTextures(GameForm.staticEngine.getTextureManager());
            Game.uiUnits.initUiUnitTextures(activity, new EngineX(GameForm.staticEngine));
            logHeap("after initUiUnitTextures");
            if (Defines.isL()) Defines.logv("setOnClickListener","onCreateScene 0.3x7  ()");
            // Modded content or cache-script generation triggers an extra graphics load with the
            // final flag set.
            if (FileManager.isModded() || Defines.CACHE_GENERATE_INCODE_SCRIPTS) {
                LoadGraphics.loadAll(ZTSApplication.getContext(), GameForm.staticEngine.getTextureManager(), null, null, true);
            }
            if (Defines.isL()) Defines.logv("setOnClickListener","TEXTURES FINISHED!");
            if (AccountFragment.isUserAdmin(activity)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "TH1.2 (units) LoadTime:" + GameForm.elapsedTime(activity, start), 1).show();
                    }
                });
            }
        } catch (Exception e3) {
            FileManager.clearModDir();
            GameForm.throwResourceLoadException.append(Log.getStackTraceString(e3));
            Log.e("REsource init error:", GameForm.throwResourceLoadException.get());
        }
    }

    /**
     * Marks the sequence finished even when earlier steps recorded errors, then clears the parsed
     * JSON cache. The asset manager parameter is not read.
     */
    public static void resourcesLoadSequence2(AssetManager am) {
        GameForm.isResourcesLoadSequenceFinished = true;
        ParsedJsonHandler.clearCache();
    }

    /**
     * Clears the tile definitions held by Maps. releaseAllCachesAndResources uses it together with
     * the texture flush.
     */
    public static void ruinResourceTerrains() {
        Maps.terrainTileDefinitions = null;
    }

    /**
     * Logs a trace of the caller, finishes the activity, then kills its own process, with
     * System.exit(10) as a fallback. Exceptions from each step are ignored.
     */
    public static void terminateAppRun(Activity act) {
        Log.e("Intentional terminate", "terminate app" + Log.getStackTraceString(new Exception()));
        try {
            act.finishActivity(0);
        } catch (Exception e) {
        }
        try {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (Exception e) {
        }
    }

    /**
     * Always makes sure an action list manager exists. Its thread is started only for network
     * games, so game must be non-null.
     */
    public void setGame(Game game) {
        this.game = game;
        getActionListManager();
        if (game.isNetworkGame) {
            getActionListManager().startThread(this);
        }
    }

    /**
     * Any permanent state also switches the camera to the faster player-emulation speed.
     */
    public void setReadonlyModePermanent(boolean canKick) {
        cameraVelocityPlayerEmulation(mCamera);
        if (!canKick) {
            readonlyMode = EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN;
        } else {
            readonlyMode = EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK;
        }
    }

    /**
     * Both branches restore the normal camera speed.
     */
    public void setReadonlyModeTemporary(boolean needReadonly) {
        Log.e("ActionListManager", "setReadonlyModeTemporary, needReadonly:" + needReadonly);
        if (needReadonly) {
            readonlyMode = EReadonlyModes.TEMPORARY_AI;
        } else {
            readonlyMode = EReadonlyModes.NOT_READOLY;
        }
        cameraVelocityNormal(mCamera);
    }

    /**
     * Four states behind the read-only predicates. Only the last allows normal play.
     */
    enum EReadonlyModes {
        PERMANENT_OTHER_PLAYER_TURN,
        PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK,
        TEMPORARY_AI,
        NOT_READOLY
    }

    /**
     * Tools for editing the map. isScrollLocked treats STAMP and the two erase tools differently
     * from FILL and PICK.
     */
    enum EModifyMapTool {
        STAMP, FILL, ERASE_DECOR, ERASE_UNIT, PICK
    }

    /**
     * Per-player settings for creating a game. createdPlayer is transient, so Java and Gson
     * serialization skip it.
     */
    public static class MapCreateParamPlayer {
        String name;
        int race;
        Defines.EColors color;
        String playerGlobalID;
        String playerGcmRegID;
        int team;
        Defines.EController controllerType;
        transient Player createdPlayer;

        public MapCreateParamPlayer(String name, int race, int team, Defines.EController controllerType, Defines.EColors color, String playerGlobalID, String playerGcmRegID) {
            super();
            this.name = name;
            this.team = team;
            this.controllerType = controllerType;
            this.color = color;
            this.race = race;
            this.playerGlobalID = playerGlobalID;
            this.playerGcmRegID = playerGcmRegID;
        }

        boolean isAiPlayer() {
            return Defines.isControllerAi(this.controllerType);
        }
    }

    /**
     * Settings for creating a new game. The tile array is transient and is not serialized with the
     * rest.
     */
    public static class MapCreateParam {
        public ArrayList<Game.EGameSpecOption> gameSpecOptions;
        String gameName;
        int mapSizeRow, mapSizeColumn;
        String mapName;
        WorldMap.EMapUpgrades mapUpgrades;
        WorldMap.EMapVisibility mapVisibility;
        WorldMap.EMapStartingUnits mapStartingUnits;
        WorldMap.EMapTechs mapTechs;
        WorldMap.EMapTCs numberOfTCs;
        transient WorldMap.Tile[][] tileTerrain;
        MapCreateParamPlayer[] players;
        int maxWaitMinutesToTakeTurn;
        boolean isMuliplayerGame = false;
        boolean isMapDesignDraft = false;
        Integer bet, reliabilityFilter;
        int maxTurnLimit;
        Defines.EController difficulty;
        int maxPop;
        String password;

        /**
         * Creates the list on first use and ignores duplicates, so each option appears at most
         * once.
         */
        public void addSpecOption(Game.EGameSpecOption specOpt) {
            if (this.gameSpecOptions == null) {
                this.gameSpecOptions = new ArrayList<>();
            }
            if (!this.gameSpecOptions.contains(specOpt)) {
                this.gameSpecOptions.add(specOpt);
            }
        }

        /**
         * A missing list means no options.
         */
        public boolean hasSpecOption(Game.EGameSpecOption specOpt) {
            return gameSpecOptions != null && gameSpecOptions.contains(specOpt);
        }

        /**
         * A null or non-positive bet is not a bet game.
         */
        public boolean isBetGame() {
            return bet != null && bet > 0;
        }
    }
}
