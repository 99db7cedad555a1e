/*
 * Shows short-lived text labels and lines over the game scene. Each text helper builds an
 * AndEngine Text from a TextDefinition looked up by key in the layout manager, colours and scales
 * it, and attaches it to the HUD or the map's waypoint layer. It then registers a modifier whose
 * finish callback removes the text through GameForm.detachAnything. The public text methods call a
 * helper twice: first in black, offset by one pixel as a shadow, then in the defined colour, so
 * the coloured copy is attached after the shadow. Lines follow the same attach, fade and detach
 * path, and the only state is the GameForm passed to the constructor.
 */
package com.tellevan.strategylibrary.gui.spottext;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gui.hud.TextDefinition;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.text.Text;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.color.ColorUtils;
import org.andengine.util.modifier.IModifier;

public class SpotTextManager {

    /**
     * Supplies the spot-text font, the vertex buffer manager, the HUD and waypoint layers, the
     * layout definitions and detachment; if it is null, isEngineOk fails and every guarded show
     * call does nothing.
     */
    GameForm gameForm;

    public SpotTextManager(GameForm gameForm)
    {
        this.gameForm = gameForm;
    }

    /**
     * Fades the text out over the given seconds, then detaches it so fully transparent entities do
     * not pile up in the HUD.
     */
    private void setFadeOut(final Text pText, float delay)
    {
        pText.registerEntityModifier(new FadeOutModifier(delay,new IEntityModifier.IEntityModifierListener()
        {
            @Override
            public void onModifierStarted(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity) {}

            @Override
            public void onModifierFinished(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity)
            {
                gameForm.detachAnything(pText);
            }
        }));

    }
    /**
     * Guard used before creating entities, since building a Text or Line needs the form's vertex
     * buffer manager.
     */
    public boolean isEngineOk() {
        return (gameForm!=null && gameForm.getEngine()!=null);
    }

    /**
     * Right-aligns the text so its right edge sits at the definition's x. The scale centre is
     * (0,0), so scaling grows the text from its top-left and getWidthScaled is the drawn width.
     * Example: x=300 and a scaled width of 80 give a left edge of 220, or 221 for the shadow. The
     * text fades over 1.5 seconds.
     */
    Text setupTextForAbilities(TextDefinition textDefinition,
                                      String text, boolean drawShadow)
    {
        float xx = textDefinition.x;
        float yy = textDefinition.y;
        // The shadow copy moves one pixel right and down, and the coloured copy drawn later lands
        // over its upper-left part.
        if (drawShadow)
        {
            xx += 1;
            yy += 1;
        }

        final Text pText = new Text(xx, yy, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        pText.setHorizontalAlign(HorizontalAlign.RIGHT);
        final Color color;
        if (drawShadow)
        {
            color = Color.BLACK;
        }
        else
        {
            color = ColorUtils.convertARGBPackedIntToColor(textDefinition.txtColor);
        }
        pText.setColor(color);

        final float cx = 0f;
        final float cy = 0f;
        pText.setScaleCenter(cx, cy);
        pText.setScale(textDefinition.scale);

        gameForm.hudContent.attachChild(pText);
        pText.setPosition(xx-pText.getWidthScaled(),yy);

        setFadeOut(pText,1.5f);
        return pText;
    }

    /**
     * Same as the ability helper, except the text is centred on the definition's x and fades over
     * 2 seconds. Example: x=400 and a scaled width of 120 give a left edge of 340.
     */
    Text setupTextForFrontalFadingMessage(TextDefinition textDefinition,
                               String text, boolean drawShadow)
    {
        float xx = textDefinition.x;
        float yy = textDefinition.y;
        if (drawShadow)
        {
            xx += 1;
            yy += 1;
        }

        final Text pText = new Text(xx, yy, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        pText.setHorizontalAlign(HorizontalAlign.CENTER);
        final Color color;
        if (drawShadow)
        {
            color = Color.BLACK;
        }
        else
        {
            color = ColorUtils.convertARGBPackedIntToColor(textDefinition.txtColor);

        }
        pText.setColor(color);

        final float cx = 0f;
        final float cy = 0f;
        pText.setScaleCenter(cx, cy);
        pText.setScale(textDefinition.scale);

        gameForm.hudContent.attachChild(pText);
        pText.setPosition(xx-pText.getWidthScaled()/2,yy);

        setFadeOut(pText,2f);

        return pText;
    }

    /**
     * Places the text at a map position: the caller's scene origin plus the definition's offset,
     * left-aligned. It goes on the waypoint layer rather than the HUD, so it stays tied to the
     * map, not the screen. No shadow offset is applied here; callers pass an already shifted
     * origin.
     */
    Text setupTextForUnits(TextDefinition textDefinition,String text,
                           float up_left, float top, boolean drawShadow,float animationLength)
    {

        float xx = up_left + textDefinition.x;
        float yy = top + textDefinition.y;

        final Text pText = new Text(xx, yy, gameForm.mFontSpotText, text, gameForm.getVertexBufferObjectManager());
        pText.setHorizontalAlign(HorizontalAlign.LEFT);
        final Color color;
        if (drawShadow)
        {
            color = Color.BLACK;
        }
        else
        {
            color = ColorUtils.convertARGBPackedIntToColor(textDefinition.txtColor);

        }
        pText.setColor(color);

        final float cx = 0f;
        final float cy = 0f;
        pText.setScaleCenter(cx, cy);
        pText.setScale(textDefinition.scale);

        gameForm.ui.layerWayPoint.attachChild(pText);

        // Over animationLength seconds the text rises by half a tile and fades at the same time.
        // Detachment hangs on the move's listener, and because both modifiers share the same
        // length, the text is removed once the fade ends.
        pText.registerEntityModifier(new ParallelEntityModifier(new MoveModifier(animationLength, xx, xx, yy, yy - Defines.MAP_TILE_PIXELS / 2 ,new IEntityModifier.IEntityModifierListener()
        {
            @Override
            public void onModifierStarted(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity) {}

            @Override
            public void onModifierFinished(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity)
            {
                gameForm.detachAnything(pText);
            }
        }),new FadeOutModifier(animationLength)));


        return pText;
    }

    /**
     * Takes scene coordinates, a line width and a packed ARGB colour. Returns null when the engine
     * is not ready; otherwise it returns the attached line, which fades over animTime and is then
     * detached.
     */
    public Line showDebugLine(int col1,int row1,int col2,int row2,int width,float animTime,int color)
    {
        if(!isEngineOk())
            return null;


        final Line line = new Line(col1,row1,col2,row2,width,gameForm.getVertexBufferObjectManager());
        line.setColor(ColorUtils.convertARGBPackedIntToColor(color));
        gameForm.ui.layerWayPoint.attachChild(line);
        line.registerEntityModifier(new FadeOutModifier(animTime,new IEntityModifier.IEntityModifierListener()
        {
            @Override
            public void onModifierStarted(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity) {}

            @Override
            public void onModifierFinished(final IModifier<IEntity> pIEntityModifier, final IEntity pIEntity)
            {
                gameForm.detachAnything(line);
            }
        }));

        return line;

    }

    /**
     * Converts both tile locations to the scene coordinates of their tile centres before drawing.
     */
    public  Line showDebugLine(WorldMap.TileLocation loc1,WorldMap.TileLocation loc2,float animTime,int color)
    {
        int col1 = Ui.toSceneTileCenter(loc1.column);
        int row1 = Ui.toSceneTileCenter(loc1.row);
        int col2 = Ui.toSceneTileCenter(loc2.column);
        int row2 = Ui.toSceneTileCenter(loc2.row);

        // shift the start of a zero-length line off the tile center
        if(loc1==loc2)
        {
            col1-=4;
            row1-=6;
        }
        // Tile-based debug lines always use width 3.
        return showDebugLine(col1,row1,col2,row2,3,animTime,color);
    }


    public void showTextForAbilities(String text) {
        if(!isEngineOk())
            return;
        {
            // Each block looks the definition up again; the first call draws the shadow, the
            // second the coloured text.
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_ABILITY_DESC");
            setupTextForAbilities(txtDef, text, true);
        }
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_ABILITY_DESC");
            setupTextForAbilities(txtDef, text, false);
        }
    }

    public void showTextForLocation(final IMapUiConnector.ETextType eType, String text,WorldMap.TileLocation loc,float animationLength) {
        if(!isEngineOk())
            return;

        // For MISS the caller's text is ignored and replaced by the localized unsuccessful-spell
        // string.
        String enemyMiss = Lang.getString(R.string.game_spell_unsuccessful);

        if(eType== IMapUiConnector.ETextType.MISS)
        {
            text = enemyMiss;
        }

        // draw text with shadow
        {
            // The definition key comes from the enum constant's name, so a MISS type reads
            // "TX_SPOT_TEXT_MISS", and each type needs a matching layout entry.
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_TEXT_"+eType.name());
            // The one-pixel shadow shift is added to the tile origin here, because
            // setupTextForUnits only changes the colour for the shadow.
            setupTextForUnits(txtDef, text,Ui.toScene(loc.column)+1, Ui.toScene(loc.row)+1, true,animationLength);
        }
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_TEXT_"+eType.name());
            setupTextForUnits(txtDef, text, Ui.toScene(loc.column), Ui.toScene(loc.row), false,animationLength);
        }


    }

    public void showTextForPlayerEmulationFrontMessage(String text)
    {
        if(!isEngineOk())
            return;
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL");
            setupTextForFrontalFadingMessage(txtDef, text, true);
        }
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_FRONTAL");
            setupTextForFrontalFadingMessage(txtDef, text, false);
        }

    }

    public void showTextForPlayerEmulationStatus(String text)
    {

        if(!isEngineOk())
            return;
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_STATUS");
            // Status messages reuse the right-aligned ability helper, so they also fade after 1.5
            // seconds.
            setupTextForAbilities(txtDef, text, true);
        }
        {
            TextDefinition txtDef = gameForm.layoutManager.getTextDef("TX_SPOT_MULTIPLAYER_EMULATION_STATUS");
            setupTextForAbilities(txtDef, text, false);
        }
    }

    public void showTextForUnits(final IMapUiConnector.ETextType eType, String text,Unit unit) {
        if(!isEngineOk())
            return;
        // Uses a default animation length of one second.
        showTextForUnits(eType,text,unit,1f);
    }

    public void showTextForUnits(final IMapUiConnector.ETextType eType, String text,Unit unit,float animationLength) {
        if(!isEngineOk())
            return;
        // The unit's location is read through getSafeLocation and passed on as a tile location.
        WorldMap.TileLocation loc = unit.getSafeLocation();

        showTextForLocation(eType,text,loc,animationLength);
    }

    public void showWaypointLine(WorldMap.TileLocation loc1,WorldMap.TileLocation loc2,float animTime,int color)
    {
        int col1 = Ui.toSceneTileCenter(loc1.column);
        int row1 = Ui.toSceneTileCenter(loc1.row);
        int col2 = Ui.toSceneTileCenter(loc2.column);
        int row2 = Ui.toSceneTileCenter(loc2.row);

        if(loc1==loc2)
        {
            col1-=4;
            row1-=6;
        }

        // Draws an 8-wide line in packed colour 0 first, then the 4-wide line in the given colour
        // attached after it. Both fade over animTime, and showDebugLine's engine check guards both
        // calls.
        showDebugLine(col1,row1,col2,row2,8,animTime,0);
        showDebugLine(col1,row1,col2,row2,4,animTime,color);
    }

}
