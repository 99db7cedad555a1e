/*
 * Builds and serves the HUD layout tables (button, image and text-spot definitions), each keyed by
 * a string identifier and placed in screen pixels relative to GameForm.CAMERA_WIDTH and
 * CAMERA_HEIGHT. The constructor creates empty containers, and loadDefinitions or
 * loadDefinitionsWW2 then fills them. While filling, getTx resolves each texture name and loads it
 * into the game form's texture manager. Later callers fetch entries through getBtnDef, getImgDef
 * or getTextDef, which scan the lists in order and throw when an identifier is absent;
 * getBtnDefSafe returns null instead. Elements on the right edge shift left by getHackButtonDelta,
 * read once per loader call from a preference.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.Ui;

public class LayoutManager {
    /**
     * Source of the texture manager that getTx and both loaders load textures into, so it must be
     * set before any of them run.
     */
    GameForm gameForm;
    /**
     * Containers filled by the loaders and read by the lookup methods; until a loader runs, every
     * lookup finds nothing.
     */
    public ButtonDefinitions buttons;
    public ImageDefinitions images;
    public TextDefinitions texts;

    /**
     * Only allocates the empty containers and keeps the form; no textures are touched until a
     * loader or getTx is called.
     */
    public LayoutManager(GameForm _gameForm) {
        buttons = new ButtonDefinitions();
        images = new ImageDefinitions();
        texts = new TextDefinitions();
        gameForm = _gameForm;
    }

    /**
     * Strict form of getBtnDefSafe: a missing identifier becomes a RuntimeException that names it,
     * rather than a null for the caller to check.
     */
    public ButtonDefinition getBtnDef(String identifier) {
        ButtonDefinition res = getBtnDefSafe(identifier);
        if (res != null)
            return res;
        throw new RuntimeException("Button identifier is not loaded:" + identifier);
    }

    /**
     * Linear scan in iteration order using ZTSPacket.cmpString, so the first definition whose
     * idString matches wins and each call costs one pass over all buttons; returns null when
     * nothing matches.
     */
    public ButtonDefinition getBtnDefSafe(String identifier) {
        for (ButtonDefinition def : buttons.buttonDefinitions) {
            if (ZTSPacket.cmpString(def.idString, identifier))
                return def;
        }
        return null;
    }

    /**
     * Yields 31 when the reposition-right-side-buttons preference is on and 0 otherwise (default
     * false); 31 is the same step used between adjacent buttons, so with the preference on a
     * button at CAMERA_WIDTH - 31 moves to CAMERA_WIDTH - 62.
     */
    public float getHackButtonDelta() {
        return Prefs.get(SettingsFragment.PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS, false) ? 31.0f : 0.0f;
    }

    /**
     * Same first-match scan as getBtnDefSafe, but over images, and a miss always throws.
     */
    public ImageDefinition getImgDef(String identifier) {
        for (ImageDefinition def : images.imageDefinitions) {
            if (ZTSPacket.cmpString(def.idString, identifier))
                return def;
        }
        throw new RuntimeException("image identifier is not loaded:" + identifier);
    }

    /**
     * Same first-match scan over text spots; a miss always throws.
     */
    public TextDefinition getTextDef(String identifier) {
        for (TextDefinition def : texts.textDefinitions) {
            if (ZTSPacket.cmpString(def.idString, identifier))
                return def;
        }
        throw new RuntimeException("text identifier is not loaded:" + identifier);
    }

    /**
     * Resolves the holder by numeric ID, fails fast if none exists, and loads it into the form's
     * texture manager before returning, so callers always receive a loaded holder.
     */
    public PreparedTextures.PreparedTextureHolder getTx(int id) {
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(id);
        if (holder == null)
            throw new RuntimeException("Missing texture ID: " + id);
        holder.load(gameForm.getTextureManager());
        return holder;
    }

    /**
     * Name-based variant: translates the texture name to its numeric ID first, then applies the
     * same null check and load as the int overload.
     */
    public PreparedTextures.PreparedTextureHolder getTx(String id) {
        PreparedTextures.PreparedTextureHolder holder = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString(id));
        if (holder == null)
            throw new RuntimeException("Missing texture: " + id);
        holder.load(gameForm.getTextureManager());
        return holder;
    }

    /**
     * Fills the tables with the default layout; each add appends to the shared containers, and the
     * texture lookups throw on the first unknown name, leaving the lists partly filled.
     */
    public void loadDefinitions() {
        // Read once so every right-edge element in this pass is shifted by the same amount, even
        // if the preference changes mid-load.
        float _hackButtonDelta = getHackButtonDelta();

        // Shared alignment and spacing values for buttons; per-button ButtonAlign objects created
        // further down use their own values.
        buttons.buttonAlign.buttonScale = 0.5f;
        buttons.buttonAlign.contentScaleModifier = 0.7f;
        buttons.buttonAlign.contentPadding = 15;
        buttons.spellButtonDistPx = 31;
        buttons.spellButtonFade = 0.5f;
        // The blank button texture is resolved and loaded here directly, without going through
        // getTx.
        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());

        // Top-left pair on a 31 px grid: zoom in at x 0, zoom out at x 31.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, true, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));
        // Previous and next sit side by side at the right edge, one row down: with delta 0 they
        // are at CAMERA_WIDTH - 62 and CAMERA_WIDTH - 31.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH - 62 - _hackButtonDelta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));
        // Bottom-left corner: y of CAMERA_HEIGHT - 31 leaves one 31 px button height above the
        // bottom edge.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT - 31, true, getTx("TEXTURE_HUD_BUTT_MENU")));
        // Second row at y 31, with x stepping by 31: more 0, war factories 31, productions 62,
        // ownership 93, skin 124.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, true, getTx("TEXTURE_HUD_BUTT_MORE")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 62, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP", 93, 31, getTx("TEXTURE_HUD_PASS_OWNERSHIP")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SET_SKIN", 124, 31, getTx("TEXTURE_HUD_SET_SKIN")));
        // Placed 276 px left of the right edge on the top row.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", GameForm.CAMERA_WIDTH - 200 - 76, 0, getTx("TEXTURE_HUD_BUTT_OBJECTIVES")));
        // Right-hand column below the top rows: next highlight at y 100 and messages at y 131,
        // both shifted by the delta.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 131, getTx("TEXTURE_HUD_BUTT_MSG")));
        // The texture comes straight from Ui instead of getTx, so this call does not load it into
        // the texture manager.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 100, Ui.imgHUDNextHighlight));

        // Kill and control share one spot at CAMERA_WIDTH - 200 on the top row.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH - 200, 0, getTx("TEXTURE_HUD_BUTT_KILL")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit", GameForm.CAMERA_WIDTH - 200, 0, getTx("TEXTURE_HUD_BUTT_CONVERT")));

        // Offsets from CAMERA_WIDTH - 200: unit info at -238, waypoint at -276, stand ground at
        // -307 (two 38 px steps, then one 31 px step).
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH - 200 - 38, 0, true, getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH - 200 - 38 - 38, 0, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH - 200 - 38 - 38 - 31, 0, getTx("TEXTURE_HUD_BUTT_STAND_GND")));

        // First shop trio at CAMERA_WIDTH - 405, -374 and -343, with textures taken directly from
        // Ui.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopStuffy));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopIncinerate));

        // Second shop trio reuses the exact positions of the first trio.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopCure));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopStrengthen));

        // Map-editor undo takes the top-right slot and follows the delta; the other editor tools
        // use fixed x values from the left.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        // Editor tools step left by 31 from 286 down to 80, except for the 51 px gap between 255
        // and 204.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));
        // Both chooser buttons use the blank button texture, stacked at the left edge at y 71 and
        // y 40.
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain", 0, 71, true, getTx("TEXTURE_HUD_BUTT_EMPTY")));
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit", 0, 40, true, getTx("TEXTURE_HUD_BUTT_EMPTY")));

        // A fresh ButtonAlign is built for each of these buttons, so no two definitions share one
        // alignment object; scale 1.0 here differs from the shared 0.5.
        ButtonAlign ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        // Next turn and its animated counterpart share the top-right slot at CAMERA_WIDTH - 31 -
        // delta.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), ba));
        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), ba));

        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        // Both fast-forward buttons share the slot one row below next turn, at y 31.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, false, getTx("TEXTURE_HUD_BUTT_FFW"), ba));
        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, false, getTx("TEXTURE_HUD_BUTT_FFWW"), ba));

        // Shifted by only half the delta, so with the preference on the label sits at CAMERA_WIDTH
        // - 155.5 instead of -140.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", GameForm.CAMERA_WIDTH - 140 - (_hackButtonDelta / 2), 0, 0.5f, getTx("TEXTURE_HUD_IMG_LABEL1")));

        // Label icons on one row at y 15, at x 19, 60 and 110; the fourth argument is 0 here
        // versus 0.5 for the label above.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE", 60, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP", 110, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_POP")));

        // -1 is white, -16711936 is green (ARGB)
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, -1));
        // Each count is placed just right of its icon: castle at 70 beside 60, and population at
        // 118 beside 110 (factory at 25 beside 19).
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 118, 0, 0.8f, -1));

        // Spot texts use small x offsets at scale 0.5; heal alone is offset 18 and drawn green.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.5f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.5f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.5f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.5f, -16711936));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.5f, -1));
        // Both sit 2 px from the right edge; ability description at CAMERA_HEIGHT - 47, one 31 px
        // button height above the status line at CAMERA_HEIGHT - 16.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 31 - 16, 0.5f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, -1));
        // Anchored horizontally at the screen centre and a third of the way down, at full scale.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL", GameForm.CAMERA_WIDTH / 2, GameForm.CAMERA_HEIGHT / 3, 1f, -1));
        // Loading message sits at bottom-left on the same baseline as the status line.
        texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING", 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, -1));
    }

    /**
     * Alternative to loadDefinitions that fills the same containers. Differences: zoom, menu and
     * more buttons use the constructor without the boolean flag; the population count is at x 120;
     * spot texts are at scale 0.8; the ability text is at 0.4. Lookups return the first match, so
     * if both loaders ran on one instance, the entries added first would be found.
     */
    public void loadDefinitionsWW2() {
        // Read once so that every right-edge element in this pass shares the same shift.
        float _hackButtonDelta = getHackButtonDelta();

        buttons.buttonAlign.buttonScale = 0.5f;
        buttons.buttonAlign.contentScaleModifier = 0.7f;
        buttons.buttonAlign.contentPadding = 15;
        buttons.spellButtonDistPx = 31;
        buttons.spellButtonFade = 0.5f;
        // Same directly loaded blank button as the default layout.
        buttons.emptyButton = PreparedTextures.getHolder(PreparedTextures.translateTextureIDString("TEXTURE_HUD_BUTT_EMPTY"));
        buttons.emptyButton.load(gameForm.getTextureManager());

        // Unlike the default layout, these zoom buttons omit the boolean flag.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomIn", 0, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_IN")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDZoomOut", 31, 0, getTx("TEXTURE_HUD_BUTT_ZOOM_OUT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_PREV", GameForm.CAMERA_WIDTH - 62 - _hackButtonDelta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_PREV")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_UNIT_NEXT", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, getTx("TEXTURE_HUD_BUTT_UNIT_NEXT")));
        // Menu and more also omit the flag here, while unit info and waypoint below still pass
        // true.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTTON_MENU", 0, GameForm.CAMERA_HEIGHT - 31, getTx("TEXTURE_HUD_BUTT_MENU")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MORE", 0, 31, getTx("TEXTURE_HUD_BUTT_MORE")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SELECT_WAR_FACTORIES", 31, 31, getTx("TEXTURE_HUD_BUTT_WAR_FACT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SHOW_PRODUCTIONS", 62, 31, getTx(PreparedTextures.TEXTURE_HUD_SHOW_PRODUCTIONS)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_PASS_OWNERSHIP", 93, 31, getTx("TEXTURE_HUD_PASS_OWNERSHIP")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_SET_SKIN", 124, 31, getTx("TEXTURE_HUD_SET_SKIN")));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MISSION_BRIEFING", GameForm.CAMERA_WIDTH - 200 - 76, 0, getTx("TEXTURE_HUD_BUTT_OBJECTIVES")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDMessages", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 131, getTx("TEXTURE_HUD_BUTT_MSG")));
        // Textures from Ui are not loaded by this method.
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextHighlight", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 100, Ui.imgHUDNextHighlight));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDKillUnit", GameForm.CAMERA_WIDTH - 200, 0, getTx("TEXTURE_HUD_BUTT_KILL")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDControlUnit", GameForm.CAMERA_WIDTH - 200, 0, getTx("TEXTURE_HUD_BUTT_CONVERT")));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDUnitInfo", GameForm.CAMERA_WIDTH - 200 - 38, 0, true, getTx("TEXTURE_HUD_BUTT_UNITINFO")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDWaypoint", GameForm.CAMERA_WIDTH - 200 - 38 - 38, 0, true, getTx("TEXTURE_HUD_BUTT_WAYPOINT")));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDStandGround", GameForm.CAMERA_WIDTH - 200 - 38 - 38 - 31, 0, getTx("TEXTURE_HUD_BUTT_STAND_GND")));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopConvert", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopConvert));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStuffy", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopStuffy));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopIncinerate", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopIncinerate));

        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopClone", GameForm.CAMERA_WIDTH - 405, 0, Ui.imgHUDShopClone));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopCure", GameForm.CAMERA_WIDTH - 405 + 31, 0, Ui.imgHUDShopCure));
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDShopStrengthen", GameForm.CAMERA_WIDTH - 405 + 31 + 31, 0, Ui.imgHUDShopStrengthen));

        // Editor tool x positions match the default layout exactly.
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_UNDO", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_UNDO)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_AUTOTILEING", 286, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_AUTOTILEING)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK", 255, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_SCROLL_LOCK)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_PICK", 204, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_PICK)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_UNIT", 173, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_UNIT)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_ERASE_DECOR", 142, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_ERASE_DECOR)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_FILL", 111, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_FILL)));
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_MAPEDIT_STAMP", 80, 0, getTx(PreparedTextures.TEXTURE_HUD_MAPEDIT_STAMP)));
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseTerrain", 0, 71, true, getTx("TEXTURE_HUD_BUTT_EMPTY")));
        buttons.buttonDefinitions.add(new ButtonDefinition("addButtonChooseUnit", 0, 40, true, getTx("TEXTURE_HUD_BUTT_EMPTY")));

        // Separate ButtonAlign instances per button, as in the default layout.
        ButtonAlign ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("imgHUDNextTurn", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN"), ba));
        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_BUTT_NEXTTURN_ANIM", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 0, false, getTx("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"), ba));

        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFW", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, false, getTx("TEXTURE_HUD_BUTT_FFW"), ba));
        ba = new ButtonAlign(null, 1.0f, 1.0f, 15);
        buttons.buttonDefinitions.add(new ButtonDefinition("TEXTURE_HUD_FFWWWW", GameForm.CAMERA_WIDTH - 31 - _hackButtonDelta, 31, false, getTx("TEXTURE_HUD_BUTT_FFWW"), ba));

        // Half-delta shift, as in the default layout.
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_IMG_LABEL1", GameForm.CAMERA_WIDTH - 140 - (_hackButtonDelta / 2), 0, 0.5f, getTx("TEXTURE_HUD_IMG_LABEL1")));

        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_FACTORY", 19, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_FACTORY")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_CASTLE", 60, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_CASTLE")));
        images.imageDefinitions.add(new ImageDefinition("TEXTURE_HUD_LABEL_DECOR_POP", 110, 15, 0.f, getTx("TEXTURE_HUD_LABEL_DECOR_POP")));

        // -1 is white, -16711936 is green (ARGB)
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_FACTORY", 25, 0, 0.8f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_CASTLE", 70, 0, 0.8f, -1));
        // Population count at 120 here, 2 px right of the default layout's 118.
        texts.textDefinitions.add(new TextDefinition("TX_DECOR_POP", 120, 0, 0.8f, -1));

        // Spot texts use scale 0.8 here instead of 0.5; heal keeps its 18 px offset and green
        // colour.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MISS", 3, 0, 0.8f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_TARGET", 3, 0, 0.8f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_DAMAGE_COUNTER", 3, 0, 0.8f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_HEAL", 18, 0, 0.8f, -16711936));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_TEXT_MSG", 3, 0, 0.8f, -1));
        // Ability description is drawn at scale 0.4, matching the status line below it.
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_ABILITY_DESC", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 31 - 16, 0.4f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_STATUS", GameForm.CAMERA_WIDTH - 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL", GameForm.CAMERA_WIDTH / 2, GameForm.CAMERA_HEIGHT / 3, 1f, -1));
        texts.textDefinitions.add(new TextDefinition("TX_MSG_LOADING", 2, GameForm.CAMERA_HEIGHT - 16, 0.4f, -1));
    }
}
