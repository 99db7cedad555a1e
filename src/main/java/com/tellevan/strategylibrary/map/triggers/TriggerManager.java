/*
 * Runs scripted map events: each Trigger holds an ordered array of ConditionOrEffect entries, and
 * once all of a switched-on trigger's conditions hold, its effects change the Game. The static
 * block, run at class load, maps each numeric type to an editor label, the input keys it uses and,
 * where not all are required, the mandatory subset. After loading, fillTriggerReferences turns
 * stored player numbers and tile positions into live Player and Unit references and ids.
 * updateTriggerReferences and updateTriggerToUnitReferences later rebuild those references from
 * the stored ids. Game code calls conditionMayChangeRunAppropriateTriggers with a condition type
 * after an action, which checks triggers and runs their effects.
 */
package com.tellevan.strategylibrary.map.triggers;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Has only static tables and static helpers; the per-trigger state, which is serialized with the
 * map, lives in the nested Trigger and ConditionOrEffect classes.
 */
public class TriggerManager {

    //condition types are 3 digits
    public final static transient int TRIGGER_COND_OBJ_TO_AREA = 100;
    /**
     * Condition codes are keys into the three static tables and must also appear in
     * setIsCondition, or an entry of that type is treated as an effect and skipped when conditions
     * are evaluated.
     */
    public final static transient int TRIGGER_COND_OBJS_IN_AREA = 112;
    public final static transient int TRIGGER_COND_OBJ_TO_OBJ = 102;
    public final static transient int TRIGGER_COND_OBJ_HP_IS_BETW_NR = 113;
    public final static transient int TRIGGER_COND_OBJ_DESTROYED = 106;
    public final static transient int TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT = 107;
    public final static transient int TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION = 108;
    public final static transient int TRIGGER_COND_OBJ_OWNED = 109;
    public final static transient int TRIGGER_COND_PLAYER_TURN_NR_STARTED = 110;
    public final static transient int TRIGGER_COND_PLAYER_TURN_COUNTDOWN = 111;
    public final static transient int TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER = 114;
    public final static transient int TRIGGER_COND_TECH_INVENTED = 115;
    public final static transient int TRIGGER_COND_TECH_IN_PROGRESS = 116;
    public final static transient int TRIGGER_COND_PLAYER_DEFEATED = 117;
    public final static transient int TRIGGER_COND_GAME_DIFFICULTY = 118;
    public final static transient int TRIGGER_COND_OBJ_SELECTED = 119;
    //Effect types are 4 digits
    public final static transient int TRIGGER_EFF_ACTIVATE_TRIGGER = 1000;
    public final static transient int TRIGGER_EFF_DEACTIVATE_TRIGGER = 1001;
    public final static transient int TRIGGER_EFF_CREATE_OBJ = 1002;
    public final static transient int TRIGGER_EFF_CREATE_OBJS = 1013;
    public final static transient int TRIGGER_EFF_DECLARE_VICTORY = 1003;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_TOAST = 1004;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_CHAT = 1005;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_DIALOG = 1006;
    public final static transient int TRIGGER_EFF_DELETE_OBJ = 1008;
    public final static transient int TRIGGER_EFF_DELETE_OBJS = 1015;
    public final static transient int TRIGGER_EFF_REVEAL_SPOT = 1009;
    public final static transient int TRIGGER_EFF_DISABLE_OBJ = 1010;
    public final static transient int TRIGGER_EFF_DISABLE_OBJS = 1016;
    public final static transient int TRIGGER_EFF_ENABLE_OBJ = 1011;
    public final static transient int TRIGGER_EFF_ENABLE_OBJS = 1017;
    public final static transient int TRIGGER_EFF_CHANGE_VIEW = 1012;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_OWNER = 1007;
    public final static transient int TRIGGER_EFF_CHANGE_OBJS_OWNER = 1014;
    public final static transient int TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER = 1030;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_NAME = 1018;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_HP = 1019;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_HP_MAX = 1031;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_ATTACK = 1020;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_POSITION = 1021;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_TYPE = 1022;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_MOVEMENT = 1023;
    public final static transient int TRIGGER_EFF_RESTORE_OBJ_MOVEMENT = 1036;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_ACTIONS = 1024;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_RANGE = 1025;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT = 1026;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_SIGHT = 1027;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_ARMOR = 1028;
    public final static transient int TRIGGER_EFF_CHANGE_OBJ_PARMOR = 1029;
    public final static transient int TRIGGER_EFF_REMOVE_OBJ_EFFECTS = 1037;
    public final static transient int TRIGGER_EFF_REMOVE_DECOR = 1046;
    public final static transient int TRIGGER_EFF_CHANGE_SKIN = 1045;
    public final static transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR = 1032;
    public final static transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD = 1033;
    public final static transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE = 1034;
    public final static transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS = 1035;
    public final static transient int TRIGGER_EFF_RESEARCH_TECH = 1038;
    public final static transient int TRIGGER_EFF_COMMAND = 1039;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE = 1040;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR = 1041;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ = 1042;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC = 1043;
    public final static transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD = 1044;

    /**
     * Each key names one editor input. getInputFilled maps it to the field it tests: C_OBJ_XY to
     * unit1 row/col, C_OBJ_XY2 to unit2 row/col, both area keys to the four area ints, C_NR1/C_NR2
     * to int1/int2 and C_TRIGGER to triggerID.
     */
    public static transient String C_OBJ_TYPE = "spObjType";
    public static transient String C_OBJ_XY = "btObjXY";
    public static transient String C_OBJ_XY2 = "btObj2XY";
    public static transient String C_AREA_XY = "btAreaXY";
    public static transient String C_AREA_XY1 = "btAreaXY1";
    public static transient String C_MESSAGE = "edMessage";
    public static transient String C_PLAYER1 = "edPlayer1";
    public static transient String C_PLAYER2 = "edPlayer2";
    public static transient String C_NR1 = "edNr1";
    public static transient String C_NR2 = "edNr2";
    public static transient String C_TRIGGER = "edTrigger";

    /**
     * Every input key; it is registered as the whole input list of the command effect, so the
     * editor offers all inputs for it.
     */
    public static transient String[] allInputNames = new String[] { C_OBJ_TYPE, C_OBJ_XY, C_OBJ_XY2, C_AREA_XY, C_AREA_XY1,
            C_MESSAGE, C_PLAYER1, C_PLAYER2, C_NR1, C_NR2,
            C_TRIGGER
    };

    /**
     * Type code to the label shown for that condition or effect.
     */
    public static transient SparseArrayToGson<String> C_CONDITION_OR_EFFECT_TYPES = new SparseArrayToGson<>();

    /**
     * Type code to the input keys that type reads; isAllMandatoryGiven falls back to this list
     * when a type has no mandatory entry.
     */
    public static transient SparseArrayToGson<String[]> C_CONDITION_OR_EFFECT_INPUTS = new SparseArrayToGson<>();

    /**
     * Type code to the required inputs. A type with no entry here has every listed input treated
     * as mandatory. For example, TRIGGER_COND_OBJ_DESTROYED has none, so its one input, C_OBJ_XY,
     * must be filled.
     */
    public static transient SparseArrayToGson<String[]> C_CONDITION_OR_EFFECT_MANDATORY_INPUTS = new SparseArrayToGson<>();

    /**
     * Filled once in the static block. Command strings are matched against the entries in list
     * order, and the first entry whose isCommand accepts the string handles it.
     */
    public static final ArrayList<ICommand> knownCommands;

    static {
        // Each type is registered once here: a label, its inputs and, where only some inputs are
        // required, a mandatory subset.
        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_TO_AREA, "Cond: Obj in area");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_TO_AREA, new String[]{C_OBJ_XY,
                C_AREA_XY, C_AREA_XY1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJS_IN_AREA, "Cond: Objs in area");
        // Nr1 is the minimum number of units. ObjType and Player1 only narrow which units in the
        // area are counted, which is why they are left out of the mandatory list.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJS_IN_AREA, new String[]{C_NR1, C_OBJ_TYPE, C_PLAYER1, C_AREA_XY, C_AREA_XY1});
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_COND_OBJS_IN_AREA, new String[]{C_NR1, C_AREA_XY, C_AREA_XY1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_TO_OBJ, "Cond: Obj1 or player1 unit beside/in Obj2");
        // Either Obj1's position or Player1 (optionally narrowed by ObjType) names the unit that
        // must be beside Obj2, so only Obj2 is required.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_TO_OBJ, new String[]{C_OBJ_XY, C_OBJ_TYPE, C_PLAYER1,  C_OBJ_XY2});
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_COND_OBJ_TO_OBJ, new String[]{C_OBJ_XY2});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_HP_IS_BETW_NR, "Cond: Obj HP betw Nr1-Nr2");
        // With no mandatory entry, all three inputs are required, and getInputFilled treats a 0 in
        // Nr1 or Nr2 as not filled.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_HP_IS_BETW_NR, new String[]{C_OBJ_XY, C_NR1, C_NR2});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_DESTROYED, "Cond: Obj destroyed");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_DESTROYED, new String[]{C_OBJ_XY});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT, "Cond: Obj no movement remained");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT, new String[]{C_OBJ_XY});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION, "Cond: Obj no action remained");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION, new String[]{C_OBJ_XY});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_OWNED, "Cond: Obj owned by Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_OWNED, new String[]{C_OBJ_XY, C_PLAYER1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_PLAYER_TURN_NR_STARTED, "Cond: Player1's turn nr1 has started");
        // Nr1 is compared with the player's turn value in isConditionTrueInternal.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_PLAYER_TURN_NR_STARTED, new String[]{C_PLAYER1, C_NR1});

        // Nr1 is copied into internalCounter by fillTriggerReferences. The counter is decremented
        // on each evaluation during Player1's turn.
        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_PLAYER_TURN_COUNTDOWN, "Cond: Countdown per turn in Nr1 for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_PLAYER_TURN_COUNTDOWN, new String[]{C_PLAYER1, C_NR1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER, "Cond: Obj visible to Player1");
        // The area inputs are offered, but only Player1 and the object are required; the
        // evaluation reads only those two.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER, new String[]{C_OBJ_XY, C_PLAYER1,
                C_AREA_XY, C_AREA_XY1});
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER, new String[]{
                C_PLAYER1, C_OBJ_XY});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_TECH_INVENTED, "Cond: Player1 has Tech");
        // ObjType carries the technology's type id. Player1 is optional; when it is empty, every
        // player in the game is checked.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_TECH_INVENTED, new String[]{C_PLAYER1,C_OBJ_TYPE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_COND_TECH_INVENTED, new String[]{
                C_OBJ_TYPE});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_TECH_IN_PROGRESS, "Cond: Player1 producing Tech/Unit");
        // Same inputs as the technology condition; the check looks for a building of the player
        // that is producing that type.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_TECH_IN_PROGRESS, new String[]{C_PLAYER1,C_OBJ_TYPE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_COND_TECH_IN_PROGRESS, new String[]{C_OBJ_TYPE});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_PLAYER_DEFEATED, "Cond: Player1 is defeated");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_PLAYER_DEFEATED, new String[]{
                C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_GAME_DIFFICULTY, "Cond: Game Difficulty is EASY/HARD");
        // The message holds the word EASY or HARD, which is compared with game.difficulty.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_GAME_DIFFICULTY, new String[]{
                C_MESSAGE
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_COND_OBJ_SELECTED, "Cond: Obj selected by player");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_COND_OBJ_SELECTED, new String[]{
                C_OBJ_XY
        });

        //Effects below
        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_ACTIVATE_TRIGGER, "Eff: Trigger activate");
        // Nr1 holds the target trigger id; fillTriggerReferences copies it into triggerID, which
        // is the value execEffectSub compares trigger ids with.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_ACTIVATE_TRIGGER, new String[]{ C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DEACTIVATE_TRIGGER, "Eff: Trigger deactivate");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DEACTIVATE_TRIGGER, new String[]{ C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CREATE_OBJ, "Eff: Create ObjType at AreaXY to PlayerNr1");
        // Only the first area corner is used as the tile; the unit is created for Player1.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CREATE_OBJ, new String[]{C_OBJ_TYPE, C_AREA_XY,
                C_PLAYER1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CREATE_OBJS, "Eff: Create Objects of type at RectArea for PlayerNr1");
        // Nr1 is an optional cap on the number of tiles tried inside the rectangle; 0 means every
        // tile.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CREATE_OBJS, new String[]{C_OBJ_TYPE,
                C_AREA_XY, C_AREA_XY1, C_PLAYER1, C_NR1});
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CREATE_OBJS, new String[]{C_OBJ_TYPE,
                C_AREA_XY, C_AREA_XY1, C_PLAYER1});

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DECLARE_VICTORY, "Eff: Declare victory");
        // Player1 is the winner, and the message is passed on translated.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DECLARE_VICTORY, new String[]{ C_PLAYER1, C_MESSAGE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_DECLARE_VICTORY, new String[]{C_PLAYER1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_TOAST, "Eff: Message toast");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_TOAST, new String[]{ C_PLAYER1,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_CHAT, "Eff: Message chat");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_CHAT, new String[]{ C_PLAYER1,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_DIALOG, "Eff: Message dialog");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_DIALOG, new String[]{ C_PLAYER1,
                C_MESSAGE });


        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE, "Eff: Message announce fading");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE, new String[]{ C_PLAYER1,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR, "Eff: Message flavour fading");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR, new String[]{ C_PLAYER1,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DELETE_OBJ, "Eff: Delete obj");
        // The area inputs are optional; when they are given, execEffect also applies the deletion
        // to every other live unit in the area.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DELETE_OBJ, new String[]{ C_OBJ_XY ,
                C_AREA_XY, C_AREA_XY1});
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_DELETE_OBJ, new String[]{ C_OBJ_XY  });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_REVEAL_SPOT, "Eff: Reveal spot");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_REVEAL_SPOT, new String[]{ C_AREA_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DISABLE_OBJ, "Eff: Obj disable");
        // Like the delete effect, a filled area extends the effect from Obj to every live unit in
        // the rectangle.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DISABLE_OBJ, new String[]{ C_OBJ_XY, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_DISABLE_OBJ, new String[]{ C_OBJ_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_ENABLE_OBJ, "Eff: Obj enable");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_ENABLE_OBJ, new String[]{ C_OBJ_XY, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_ENABLE_OBJ, new String[]{ C_OBJ_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_VIEW, "Eff: Change view to AreaXY position");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_VIEW, new String[]{ C_AREA_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_OWNER, "Eff: Obj change owner");
        // Player1 is the new owner; an optional area converts every live unit in it as well.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_OWNER, new String[]{ C_PLAYER1,
                C_OBJ_XY, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_OWNER, new String[]{
                C_PLAYER1,
                C_OBJ_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_NAME, "Eff: Change Obj Name");
        // The new name is taken from the raw message text, not the parsed or translated form.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_NAME, new String[]{ C_OBJ_XY,
                C_MESSAGE, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_NAME, new String[]{
                C_OBJ_XY,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_HP, "Eff: Change Obj HP");
        // Nr1 is a signed delta added to HP. ObjType, when set, limits which units in the area are
        // changed.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_HP, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_HP, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_HP_MAX, "Eff: Change Obj HPMax");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_HP_MAX, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_HP_MAX, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_ATTACK, "Eff: Change Obj Attack");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ATTACK, new String[]{
                C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ATTACK, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_POSITION, "Eff: Change Obj position to AreaXY");
        // No mandatory entry, so both the object and the target tile are required; this effect
        // never spreads to area units.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_POSITION, new String[]{ C_OBJ_XY,
                C_AREA_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_TYPE, "Eff: Change Obj type");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_TYPE, new String[]{ C_OBJ_TYPE,
                C_OBJ_XY, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_TYPE, new String[]{
                C_OBJ_TYPE,
                C_OBJ_XY
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_MOVEMENT, "Eff: Change Obj Movement");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_MOVEMENT, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_MOVEMENT, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_RESTORE_OBJ_MOVEMENT, "Eff: Restore Obj Movement");
        // Resets walking range to the unit type's default, which undoes earlier movement deltas.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_RESTORE_OBJ_MOVEMENT, new String[]{ C_OBJ_XY,
                C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_RESTORE_OBJ_MOVEMENT, new String[]
                {
                C_OBJ_XY
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_ACTIONS, "Eff: Change Obj Actions");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ACTIONS, new String[]{
                C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ACTIONS, new String[]
                {
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_RANGE, "Eff: Change Obj Range");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_RANGE, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_RANGE, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT, "Eff: Change Obj Area Effect");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT, new String[]{
                C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT, new String[]
                {
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_SIGHT, "Eff: Change Obj sight");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_SIGHT, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_SIGHT, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_ARMOR, "Eff: Change Obj armor");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ARMOR, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_ARMOR, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJ_PARMOR, "Eff: Change Obj p.armor");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_PARMOR, new String[]{ C_OBJ_XY,
                C_NR1, C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJ_PARMOR, new String[]{
                C_OBJ_XY,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER, "Eff: Change player1 team number to Nr1");
        // The team number comes from Nr1; alliances are rebuilt from team numbers afterwards.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER, new String[]{
                C_PLAYER1,
                C_NR1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_REMOVE_OBJ_EFFECTS, "Eff: Remove Obj Effect");
        // The message selects which effects are removed: POS, NEG, or anything else for all kinds.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_REMOVE_OBJ_EFFECTS, new String[]{ C_OBJ_XY,
                C_AREA_XY, C_AREA_XY1, C_MESSAGE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_REMOVE_OBJ_EFFECTS, new String[]{
                C_OBJ_XY });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_SKIN, "Eff: Change obj to skin packID");
        // The message is the skin pack id to match; ObjType and Player1 optionally restrict which
        // units change.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_SKIN, new String[]{ C_OBJ_XY,
                C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1, C_MESSAGE });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_SKIN, new String[]{
                C_OBJ_XY,
                C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_REMOVE_DECOR, "Eff: Remove decoration");
        // Both corners are required because the effect loops over every tile of the rectangle.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_REMOVE_DECOR, new String[]{
                C_AREA_XY, C_AREA_XY1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_REMOVE_DECOR, new String[]{
                C_AREA_XY, C_AREA_XY1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_CHANGE_OBJS_OWNER, "Eff: Objs change owner in area");
        // Player2 is the new owner. Player1 and ObjType are optional filters on the current owner
        // and type of the units in the area.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_CHANGE_OBJS_OWNER, new String[]{ C_PLAYER1,
                C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER2 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_CHANGE_OBJS_OWNER, new String[]{
                C_PLAYER2,
                C_AREA_XY, C_AREA_XY1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DELETE_OBJS, "Eff: Delete objs in area");
        // Player1 and ObjType optionally narrow which units in the rectangle are deleted.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DELETE_OBJS, new String[]{
                C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_DELETE_OBJS, new String[]{
                C_AREA_XY, C_AREA_XY1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_DISABLE_OBJS, "Eff: Objs disable in area");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_DISABLE_OBJS, new String[]{C_AREA_XY,
                C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_DISABLE_OBJS, new String[]{
                C_AREA_XY, C_AREA_XY1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_ENABLE_OBJS, "Eff: Objs enable in area");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_ENABLE_OBJS, new String[]{C_AREA_XY,
                C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1 });
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_ENABLE_OBJS, new String[]{
                C_AREA_XY, C_AREA_XY1 });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE, "Eff: Remove ObjType from buildables for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE, new String[]{
                C_OBJ_TYPE, C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD, "Eff: Add ObjType to buildables for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD, new String[]{
                C_OBJ_TYPE, C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS, "Eff: Add all default buildables for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS, new String[]{
                C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR, "Eff: Clear all buildables for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR, new String[]{
                C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_RESEARCH_TECH, "Eff: Research tech (ObjType) for Player1");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_RESEARCH_TECH, new String[]{
                C_OBJ_TYPE, C_PLAYER1
        });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_COMMAND, "Eff: Exec Command");
        // The command effect offers every input so a command can read any of them, but only the
        // command string in the message is required.
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_COMMAND, allInputNames);
        C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.append(TRIGGER_EFF_COMMAND, new String[]{ C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ, "Eff: Tooltip on Obj");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ, new String[]{
                C_PLAYER1, C_OBJ_XY, C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC, "Eff: Tooltip on AreaXY");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC, new String[]{
                C_PLAYER1, C_AREA_XY, C_MESSAGE });

        C_CONDITION_OR_EFFECT_TYPES.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD, "Eff: Tooltip HUD button");
        C_CONDITION_OR_EFFECT_INPUTS.append(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD, new String[]{
                C_PLAYER1, C_MESSAGE });

        //commands that can be run by the command effect
        knownCommands = new ArrayList<ICommand>() {
            {
                // List order decides which command handles a string when more than one would
                // accept it.
                add(new CommandOpenShopitem());
                add(new CommandAddSpecUnitAction());
            }
        };
    }

    /**
     * Scans triggers in array order. A switched-on trigger is only considered when one of its
     * entries of the given type evaluates true. It then fires if all its conditions are true.
     * Evaluation has side effects: countdown conditions decrement and destroyed-object conditions
     * clear their unit reference. For example, with one countdown entry whose internalCounter is
     * 1, the first call decrements it to 0 and returns false; the next call sees 0 and passes both
     * loops.
     */
    public static void conditionMayChangeRunAppropriateTriggers(Game game, int type) {
        //conditions (not effects) that may change of value based on the type of the command executed.
        if(Defines.isL()) Log.v("AOS-TRIGGER", "conditionMayChangeRunAppropriateTriggers: " + type);
        // A game without a trigger array skips all work and only logs.
        if(game.getTriggers() != null) {
            for (Trigger trigger : game.getTriggers()) {
                if(Defines.isL()) Defines.logv("AOS-TRIGGER", "trigger id: " + trigger.getId());
                // Triggers that are switched off are skipped, even when their conditions would
                // hold.
                if(trigger.isOn() && trigger.getConditionsOrEffects()!=null) {

                    // This first pass does not check getIsCondition. Condition codes have three
                    // digits and effect codes four, so passing a condition type only matches
                    // conditions.
                    boolean isAnyCondition = false;
                    //is at least ONE condition potentially changed by our action?
                    for(ConditionOrEffect cond : trigger.getConditionsOrEffects()) {
                        // The type test comes first, so entries of other types are not evaluated
                        // in this pass and their side effects do not happen here.
                        if(cond.getTypeID() == type && cond.isConditionTrue(game)) {
                            isAnyCondition = true;
                            break;
                        }
                    }

                    //and now for simplicity all conditions are checked again..
                    if(Defines.isL()) Log.v("AOS-TRIGGER","all conditions check?: " + isAnyCondition);
                    // A matching condition that is true is evaluated again in the full pass below,
                    // so a countdown of the given type is checked twice in one call.
                    if(isAnyCondition) {
                        boolean isAll = true;
                        for(ConditionOrEffect cond : trigger.getConditionsOrEffects()) {
                            // Effects are skipped here. A trigger with no conditions at all leaves
                            // isAll true, but it can never get past the isAnyCondition test above.
                            if(cond.getIsCondition())
                                if(!cond.isConditionTrue(game)) {
                                    isAll = false;
                                    break;
                                }
                        }
                        if(Defines.isL()) Defines.logv("AOS-TRIGGER","all true?: " + isAll);
                        // Conditions are checked in array order and stop at the first false one,
                        // so later conditions keep their state.
                        if(isAll) {
                            // The trigger is switched off before its effects run, so an effect can
                            // turn it back on. A non-looping trigger that activates itself stays
                            // on, and a looping trigger's self-deactivation is overridden just
                            // below.
                            trigger.setOn(false);
                            for(ConditionOrEffect eff : trigger.getConditionsOrEffects()) {
                                if(!eff.getIsCondition()) {
                                    eff.execEffect(game);
                                }
                            }
                            // A looping trigger is always switched back on after its effects and
                            // can fire again on a later call.
                            if (trigger.isLooping()) {
                                trigger.setOn(true);
                            }
                        }
                    }
                }
            }
        } else {
            if(Defines.isL()) Log.v("AOS-TRIGGER","conditionMayChangeRunAppropriateTriggers: no triggers");
        }
    }

    /**
     * Rebuilds the transient Player and Unit references after a map is loaded. Player numbers
     * index game.players from 1, and stored row/col pairs index the unit grid. It returns null on
     * success. On the first exception it returns a text naming the trigger and entry, plus the
     * stack trace, and leaves all later entries and triggers unprocessed.
     */
    public static String fillTriggerReferences(Game game) {
        if(game.getTriggers() != null) {
            // The unit list is fetched once and shared by every unit-type lookup below.
            ArrayList<Unit> units = game.mWorldMap.getAllPlayerUnits(null, 0);
            for (Trigger trigger : game.getTriggers()) {
                // Every processed trigger is switched on here, whatever isOn was when it was
                // stored.
                trigger.setOn(true); // triggers start switched on
                if(trigger.getConditionsOrEffects()!=null)
                for(ConditionOrEffect condOrEff : trigger.getConditionsOrEffects()) {

                    try {
                        // after load, references are refilled from the stored numbers and ids
                        if (condOrEff.getPlayer1Nr() != null) {
                            // For example, player1Nr 2 selects game.players[1]. Its global id is
                            // also stored so updateTriggerReferences can find the player later by
                            // id.
                            condOrEff.setPlayer1(game.players[condOrEff.getPlayer1Nr() - 1]);
                            condOrEff.setPlayerGID1(condOrEff.getPlayer1().globalID);
                        }
                        if (condOrEff.getPlayer2Nr() != null) {
                            condOrEff.setPlayer2(game.players[condOrEff.getPlayer2Nr() - 1]);
                            condOrEff.setPlayerGID2(condOrEff.getPlayer2().globalID);
                        }

                        // A row without a column fails when unboxed, and positions outside the
                        // grid fail on indexing; both end in the catch below.
                        if (condOrEff.getUnit1Row() != null) {
                            Unit u = game.mWorldMap.getTileUnits()[condOrEff.getUnit1Row()][condOrEff.getUnit1Col()];
                            condOrEff.setUnit1(u);
                            // When the tile is empty, unit1 becomes null and unitID1 keeps its
                            // previous value.
                            if (u != null)
                                condOrEff.setUnitID1(condOrEff.getUnit1().getId());
                            if(Defines.isL()) Log.e("triggerfill","tr:" + trigger.getId() + "/" + condOrEff.getId() + " unit:" +
                                    (u != null ? u.name() : "null") + " " + condOrEff.getUnit1Row() + "/" +
                                    condOrEff.getUnit1Col());
                        }

                        if (condOrEff.getUnit2Row() != null) {
                            Unit u = game.mWorldMap.getTileUnits()[condOrEff.getUnit2Row()][condOrEff.getUnit2Col()];
                            condOrEff.setUnit2(u);
                            if (u != null)
                                condOrEff.setUnitID2(condOrEff.getUnit2().getId());
                        }

                        //a unit type given: the first unit of that type becomes unit1
                        if (condOrEff.getUnitTypeID() > 0)
                            for (Unit unit : units) {
                                // A positive unitTypeID overrides any unit1 set from the position:
                                // the first unit of that type in getAllPlayerUnits order becomes
                                // unit1.
                                if (unit.type == condOrEff.getUnitTypeID()) {
                                    condOrEff.setUnit1(unit);
                                    condOrEff.setUnitID1(condOrEff.getUnit1().getId());
                                    break;
                                }
                            }

                        // Every entry copies int1 into both triggerID and internalCounter,
                        // whatever its type. This reset also restarts countdowns on each load.
                        condOrEff.setTriggerID(condOrEff.getInt1());
                        condOrEff.internalCounter = condOrEff.getInt1();
                    } catch(Exception e) {
                        // Returning from inside the loops ends all processing at the first failing
                        // entry.
                        return "TRIGGER ERROR: "
                                + "trigger:" + trigger.getId() + "(" +  trigger.name + ")"
                                + " cond/eff:" + condOrEff.getId()
                                + "\n\n" + Log.getStackTraceString(e);

                    }
                }
            }
        }
        return null;
    }

    /**
     * The tile position is stored only as row and column; fillTriggerReferences later resolves it
     * to unit1 and its id.
     */
    public static ConditionOrEffect genCondObjDestroyed(int id, int nr, int row, int col) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.setId(id);
        condOrEff.isCond = true;
        condOrEff.setTypeID(TRIGGER_COND_OBJ_DESTROYED);
        condOrEff.orderNr = nr;
        condOrEff.setUnit1Row(row);
        condOrEff.setUnit1Col(col);

        return condOrEff;
    }

    /**
     * The area is given as two corners; TRIGGER_COND_OBJ_TO_AREA checks both bounds inclusively,
     * so the from values should not exceed the to values.
     */
    public static ConditionOrEffect genCondObjToArea(int id, int nr, int row, int col, int areaRowFrom, int areaColFrom, int areaRowTo, int areaColTo) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.isCond = true;
        condOrEff.setTypeID(TRIGGER_COND_OBJ_TO_AREA);
        condOrEff.orderNr = nr;

        condOrEff.setUnit1Row(row);
        condOrEff.setUnit1Col(col);
        condOrEff.setAreaRow1(areaRowFrom);
        condOrEff.setAreaCol1(areaColFrom);
        condOrEff.setAreaRow2(areaRowTo);
        condOrEff.setAreaCol2(areaColTo);

        return condOrEff;
    }

    /**
     * No position is stored. fillTriggerReferences binds unit1 to the first unit of unitType, and
     * the condition becomes true once that unit is gone.
     */
    public static ConditionOrEffect genCondUniqueObjTypeDestroyed(int id, int nr, int unitType) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.setId(id);
        condOrEff.isCond = true;
        condOrEff.setTypeID(TRIGGER_COND_OBJ_DESTROYED);
        condOrEff.orderNr = nr;
        condOrEff.setUnitTypeID(unitType);
        return condOrEff;
    }

    /**
     * player1Nr counts from 1 and is resolved to a Player by fillTriggerReferences.
     */
    public static ConditionOrEffect genEffDeclareVictory(int id, int nr, int player1Nr) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.isCond = false;
        condOrEff.setTypeID(TRIGGER_EFF_DECLARE_VICTORY);
        condOrEff.orderNr = nr;
        condOrEff.setPlayer1Nr(player1Nr);
        return condOrEff;
    }

    /**
     * Creates a message effect of the given type.
     */
    public static ConditionOrEffect genEffPutMessage(int id, int nr, int player1Nr, String message,EMsgType type) {
        // isCond is set directly rather than through setIsCondition, as in the other generators.
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.isCond = false;
        // When type is none of the three values (for example null), typeID stays 0, which matches
        // no case in execEffectSub.
        if (type == EMsgType.CHAT)
            condOrEff.setTypeID(TRIGGER_EFF_PUT_MESSAGE_CHAT);
        else if (type == EMsgType.DLG)
            condOrEff.setTypeID(TRIGGER_EFF_PUT_MESSAGE_DIALOG);
        else if (type == EMsgType.TOAST) {
            condOrEff.setTypeID(TRIGGER_EFF_PUT_MESSAGE_TOAST);
        }
        condOrEff.orderNr = nr;
        condOrEff.setPlayer1Nr(player1Nr);
        condOrEff.setMessage(message);
        return condOrEff;
    }

    /**
     * The target unit is resolved from row/col by fillTriggerReferences; no area is set, so only
     * that unit is deleted.
     */
    public static ConditionOrEffect genEffDeleteObj(int id, int nr, int row, int col) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.isCond = false;
        condOrEff.setTypeID(TRIGGER_EFF_DELETE_OBJ);
        condOrEff.orderNr = nr;
        condOrEff.setUnit1Row(row);
        condOrEff.setUnit1Col(col);
        return condOrEff;
    }

    /**
     * One generator for both codes; enable picks TRIGGER_EFF_ENABLE_OBJ, otherwise
     * TRIGGER_EFF_DISABLE_OBJ.
     */
    public static ConditionOrEffect genEffEnableDisableFactory(int id, int nr, int row, int col, boolean enable) {
        ConditionOrEffect condOrEff = new ConditionOrEffect(id);
        condOrEff.isCond = false;
        if(enable)
            condOrEff.setTypeID(TRIGGER_EFF_ENABLE_OBJ);
        else
            condOrEff.setTypeID(TRIGGER_EFF_DISABLE_OBJ);

        condOrEff.orderNr = nr;
        condOrEff.setUnit1Row(row);
        condOrEff.setUnit1Col(col);
        return condOrEff;
    }

    /**
     * Returns a new list of the triggers marked isObjective, sorted by ascending descriptionOrder;
     * a null array gives an empty list.
     */
    public static ArrayList<Trigger> getObjectives(Trigger[] triggers) {
        ArrayList<Trigger> objectives = new ArrayList<>();
        if(triggers != null) {
            for(Trigger trigger: triggers) {
                if(trigger.isObjective) {
                    objectives.add(trigger);
                }
            }
        }
        // Collections.sort is stable, so objectives with equal descriptionOrder keep their array
        // order. For example, orders 2, 0, 2 sort to 0, 2, 2, with the two 2s in their original
        // order.
        if(objectives.size()>0) {
            Collections.sort(objectives, new Comparator<Trigger>() {
                @Override
                public int compare(Trigger o1, Trigger o2) {
                    // Subtraction gives negative, zero or positive as the ordering requires, for
                    // order values that do not overflow.
                    return o1.descriptionOrder - o2.descriptionOrder;
                }
            });
        }
        return objectives;
    }

    public static boolean hasObjectives(Trigger[] triggers) {
        return getObjectives(triggers).size() > 0;
    }

    /**
     * Returns the largest id plus one. For example, ids 3, 7 and 5 give 8; a null or empty array
     * gives 1.
     */
    public static int getNextTriggerID(Trigger[] triggers) {
        int newID = 0;
        if (triggers != null)
            for (Trigger trigger : triggers) {
                if (newID < trigger.getId())
                    newID = trigger.getId();
            }
        // Because newID starts at 0, negative ids never raise the result.
        return newID + 1;
    }

    /**
     * Use this method to find units when triggers have a UnitID reference.
     * When units is null, all player units are searched.
     * @param game
     * @param units
     */
    public static void updateTriggerReferences(Game game, ArrayList<Unit> units) {
        // Units are fetched once so all id lookups share one list. Passing a list lets a caller
        // restrict or reuse it.
        if(units==null)
            units = game.mWorldMap.getAllPlayerUnits(null, 0);
        if(game.getTriggers()!=null)
            for(Trigger trigger : game.getTriggers()) {
                if(trigger.getConditionsOrEffects()!=null)
                    for(ConditionOrEffect condOrEff: trigger.getConditionsOrEffects()) {
                        // Players are found by global id through getPlayerByID, unlike
                        // fillTriggerReferences, which uses the 1-based player numbers.
                        if(condOrEff.getPlayerGID1()!=null) {
                            condOrEff.setPlayer1(game.getPlayerByID(condOrEff.getPlayerGID1()));
                        }
                        if(condOrEff.getPlayerGID2()!=null) {
                            condOrEff.setPlayer2(game.getPlayerByID(condOrEff.getPlayerGID2()));
                        }
                        // Each reference with a stored id is overwritten with the lookup result,
                        // so the lookup's result for an unknown id is what unit1 receives.
                        if(condOrEff.getUnitID1()!=null) {
                            condOrEff.setUnit1(game.mWorldMap.getUnitByID(condOrEff.getUnitID1(), units));
                        }
                        if(condOrEff.getUnitID2()!=null){
                            condOrEff.setUnit2(game.mWorldMap.getUnitByID(condOrEff.getUnitID2(), units));
                        }
                    }
            }
    }

    /**
     * When 1 unit has changed, current triggers can be given a Unit reference.
     * @param game
     * @param unit
     */
    public static void updateTriggerToUnitReferences(Game game, Unit unit) {
        // Only sets references to the given unit, never clears them; unit must not be null once
        // any entry holds a unit id.
        if(game.getTriggers()!=null)
            for(Trigger trigger : game.getTriggers()) {
                if(trigger.getConditionsOrEffects()!=null)
                    for(ConditionOrEffect condOrEff: trigger.getConditionsOrEffects()) {
                        if(condOrEff.getUnitID1()!=null) {
                            // The id is compared as a number after unboxing, so matching values
                            // link the unit to slot 1 or 2.
                            if(unit.getId() == Integer.valueOf(condOrEff.getUnitID1()))
                                condOrEff.setUnit1(unit);
                        }
                        if(condOrEff.getUnitID2()!=null){
                            if(unit.getId() == Integer.valueOf(condOrEff.getUnitID2()))
                                condOrEff.setUnit2(unit);
                        }
                    }
            }

    }

    /**
     * Used only by genEffPutMessage, to pick among the chat, dialog and toast effect codes.
     */
    public enum EMsgType {
        TOAST,
        DLG,
        CHAT,
    }

    //##################################################################################################
    //
    // TRIGGER EFFECTS/CONDITIONS
    //
    //##################################################################################################

    public static class ConditionOrEffect implements Serializable {
        /**
         * The fixed serial id keeps stored maps readable after compatible field changes, as
         * standard Java serialization requires.
         */
        private static final long serialVersionUID = -3362533592841356037L;

        /**
         * Marks the entry as a condition. conditionMayChangeRunAppropriateTriggers uses it to
         * split an entry list into conditions, which are evaluated, and effects, which are
         * executed.
         */
        boolean isCond = false;

        //map positions of the referenced units
        private Integer unit1Row = null;
        private Integer unit1Col = null;
        private Integer unit2Row = null;
        private Integer unit2Col = null;
		/**
		 * Transient, so after deserialization these are null until fillTriggerReferences or
		 * updateTriggerReferences resolve them.
		 */
		private transient Unit unit1 = null;
        private transient Unit unit2 = null;

        //ids of the referenced units, numbers of the referenced players
        private Integer unitID1 = null;
        /**
         * unitID1/unitID2 survive serialization and are what updateTriggerReferences uses to find
         * units. player1Nr/player2Nr count from 1.
         */
        private Integer unitID2 = null;
        private Integer player1Nr = null;
        private Integer player2Nr = null;

        //used for serialization
        private String playerGID1 = null;
        /**
         * Global player ids, filled by fillTriggerReferences and read back by
         * updateTriggerReferences.
         */
        private String playerGID2 = null;

        /**
         * Transient; rebuilt from the player numbers or global ids above.
         */
        private transient Player player1 = null;
        private transient Player player2 = null;

        /**
         * Multipurpose number (Nr1): count threshold, HP lower bound, stat delta, turn number,
         * team number, tile cap, target trigger id or countdown start, depending on the type.
         */
        private int int1;
        /**
         * Nr2, read only as the HP upper bound, where 0 means the unit's hpMax.
         */
        private int int2;

        /**
         * Unit or technology type id; 0 means none, or no filter where it narrows a selection.
         */
        private int unitTypeID = 0;
        /**
         * Id of the trigger switched by the activate and deactivate effects, copied from int1 on
         * load.
         */
        private int triggerID;

        /**
         * The rectangle's corners are (areaRow1, areaCol1) to (areaRow2, areaCol2). The tile loops
         * run from corner 1 to corner 2 inclusive, so they do nothing when corner 1 is larger.
         */
        private int areaRow1;
        private int areaCol1;
        private int areaRow2;
        private int areaCol2;

        /**
         * Free text whose meaning depends on type: display text (optionally in MSGID:/HUDBUTTON:
         * parts separated by ;), a command string, a skin pack id, POS/NEG, or EASY/HARD.
         */
        private String message;
        private int typeID;
        private int id;
        /**
         * When set, isConditionTrue negates the evaluated result.
         */
        boolean isInverted = false;
        int techTypeID;
        Defines.EController controller;
        int valueID;
        /**
         * Countdown state. It is serialized, but fillTriggerReferences resets it to int1.
         */
        int internalCounter;
        int orderNr;
        int locRow;
        int locCol;

        /**
         * Only the id is set; typeID starts at 0 and isCond at false until a setter or generator
         * changes them.
         */
        public ConditionOrEffect(int nr) {
            this.id = nr;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * Derives isCond from typeID, so it must run after setTypeID. Every code not listed counts
         * as an effect: for example, 113 gives true and 1019 gives false.
         */
        public void setIsCondition() {
            switch(getTypeID()) {
                case TRIGGER_COND_OBJ_OWNED:
                case TRIGGER_COND_OBJ_TO_OBJ:
                case TRIGGER_COND_OBJ_TO_AREA:
                case TRIGGER_COND_OBJ_DESTROYED:
                case TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION:
                case TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT:
                case TRIGGER_COND_OBJ_HP_IS_BETW_NR:
                case TRIGGER_COND_PLAYER_TURN_NR_STARTED:
                case TRIGGER_COND_PLAYER_TURN_COUNTDOWN:
                case TRIGGER_COND_OBJS_IN_AREA:
                case TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER:
                case TRIGGER_COND_TECH_INVENTED:
                case TRIGGER_COND_TECH_IN_PROGRESS:
                case TRIGGER_COND_PLAYER_DEFEATED:
                case TRIGGER_COND_GAME_DIFFICULTY:
                case TRIGGER_COND_OBJ_SELECTED:
                    isCond=true; break;
                default:
                    isCond=false;
            }
        }

        public int getId() {
            return id;
        }

        public boolean getIsCondition() {
            return isCond;
        }

        public Integer getUnit1Row() {
            return unit1Row;
        }

        public void setUnit1Row(Integer unit1Row) {
            this.unit1Row = unit1Row;
        }

        public Integer getUnit1Col() {
            return unit1Col;
        }

        public void setUnit1Col(Integer unit1Col) {
            this.unit1Col = unit1Col;
        }

        public Integer getUnit2Row() {
            return unit2Row;
        }

        public void setUnit2Row(Integer unit2Row) {
            this.unit2Row = unit2Row;
        }

        public Integer getUnit2Col() {
            return unit2Col;
        }

        public void setUnit2Col(Integer unit2Col) {
            this.unit2Col = unit2Col;
        }

        public Unit getUnit1() {
            return unit1;
        }

        public void setUnit1(Unit unit1) {
            this.unit1 = unit1;
        }

        public Unit getUnit2() {
            return unit2;
        }

        public void setUnit2(Unit unit2) {
            this.unit2 = unit2;
        }

        public Integer getUnitID1() {
            return unitID1;
        }

        public void setUnitID1(Integer unitID1) {
            this.unitID1 = unitID1;
        }

        public Integer getUnitID2() {
            return unitID2;
        }

        public void setUnitID2(Integer unitID2) {
            this.unitID2 = unitID2;
        }

        public Integer getPlayer1Nr() {
            return player1Nr;
        }

        public void setPlayer1Nr(Integer player1Nr) {
            this.player1Nr = player1Nr;
        }

        public Integer getPlayer2Nr() {
            return player2Nr;
        }

        public void setPlayer2Nr(Integer player2Nr) {
            this.player2Nr = player2Nr;
        }

        public Player getPlayer1() {
            return player1;
        }

        public void setPlayer1(Player player1) {
            this.player1 = player1;
        }

        public Player getPlayer2() {
            return player2;
        }

        public void setPlayer2(Player player2) {
            this.player2 = player2;
        }

        public int getInt1() {
            return int1;
        }

        public void setInt1(int int1) {
            this.int1 = int1;
        }

        public int getInt2() {
            return int2;
        }

        public void setInt2(int int2) {
            this.int2 = int2;
        }

        public int getUnitTypeID() {
            return unitTypeID;
        }

        public void setUnitTypeID(int unitTypeID) {
            this.unitTypeID = unitTypeID;
        }

        public int getAreaRow1() {
            return areaRow1;
        }

        public void setAreaRow1(int areaRow1) {
            this.areaRow1 = areaRow1;
        }

        public int getAreaCol1() {
            return areaCol1;
        }

        public void setAreaCol1(int areaCol1) {
            this.areaCol1 = areaCol1;
        }

        public int getAreaRow2() {
            return areaRow2;
        }

        public void setAreaRow2(int areaRow2) {
            this.areaRow2 = areaRow2;
        }

        public int getAreaCol2() {
            return areaCol2;
        }

        public void setAreaCol2(int areaCol2) {
            this.areaCol2 = areaCol2;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * Builds a new result on every call by splitting the message on ;. Each part either sets
         * the HUD button name (HUDBUTTON:) or overwrites the message text, so the last text part
         * wins. For example, "HUDBUTTON:build;Tap here" gives button "build" and text "Tap here",
         * while "Hello; world" gives " world".
         */
        public ParamsFromMessage getMessageParams() {
            ParamsFromMessage p = new ParamsFromMessage();
            if(this.message!=null) {
                String[] ms = this.message.split(";");
                for (String m : ms) {
                    // For a MSGID: part, the text after the first colon is looked up as a string
                    // id. If no text is found, the whole part, prefix included, is used as the
                    // message.
                    if(m.startsWith("MSGID:")) {
                        String msgID = m.substring(m.indexOf(':') + 1);
                        if(msgID!=null) {
                            String messageTranslated = Tools.getTextFromStringID(msgID, null);
                            if(messageTranslated!=null)
                                p.messageTranslated = messageTranslated;
                            else
                                p.messageTranslated = m;
                        }
                    } else if(m.startsWith("HUDBUTTON:")) {
                        // Only the last HUDBUTTON: part is kept when several are present.
                        p.hudbuttonName = m.substring(m.indexOf(':') + 1);
                    } else {
                        // Any part without a known prefix is used as the display text as it
                        // stands.
                        p.messageTranslated = m;
                    }
                }
            }
            return p;
        }

        /**
         * Parses the message again on each call. It gives null when the message is null or holds
         * only HUDBUTTON: parts.
         */
        public String getMessageTranslated() {
            return (getMessageParams().messageTranslated);
        }

        public int getTypeID() {
            return typeID;
        }

        public void setTypeID(int typeID) {
            this.typeID = typeID;
        }

        public int getTriggerID() {
            return triggerID;
        }

        public void setTriggerID(int triggerID) {
            this.triggerID = triggerID;
        }

        public String getPlayerGID1() {
            return playerGID1;
        }

        public void setPlayerGID1(String playerGID1) {
            this.playerGID1 = playerGID1;
        }

        public String getPlayerGID2() {
            return playerGID2;
        }

        public void setPlayerGID2(String playerGID2) {
            this.playerGID2 = playerGID2;
        }

        /**
         * Evaluates the condition; the result is negated when isInverted is set.
         *
         * @param game
         * @return
         */
        public boolean isConditionTrue(Game game) {
            // Inversion is applied after the evaluation, so side effects such as countdown
            // decrements and cleared references happen whether or not the result is inverted.
            boolean ret = isConditionTrueInternal(game);
            if (isInverted) {
                if (ret)
                    return false;
                else
                    return true;
            } else
                return ret;
        }

        /**
         * Dispatches on typeID. Any code without a case, including every effect code, returns
         * false.
         */
        public boolean isConditionTrueInternal(Game game) {
            if(Defines.isL()) Defines.logv("AOS-TRIGGER","cond check: " + getTypeID());
            switch (getTypeID()) {
                // True when unit1 is null or dead, and it then clears unit1 and unitID1. After
                // that updateTriggerReferences cannot restore the unit, so the condition stays
                // true. An entry whose tile was empty at load is true straight away.
                case TRIGGER_COND_OBJ_DESTROYED:
                    //a dead unit reference is dropped
                    if (getUnit1() != null && getUnit1().isAlive()) {
                        return false;
                    } else {
                        setUnit1(null);
                        setUnitID1(null);
                        return true;
                    }

                // Both bounds are inclusive. For example, with rows 2 to 4 and columns 5 to 8, a
                // unit at row 4, column 5 counts, and a unit at row 5 does not.
                case TRIGGER_COND_OBJ_TO_AREA:
                    if(
                            getUnit1()!=null
                            && getUnit1().isAlive()
                            && getUnit1().getSafeColLATER() >= getAreaCol1()
                            && getUnit1().getSafeColLATER() <= getAreaCol2()
                            && getUnit1().getSafeRowLATER() >= getAreaRow1()
                            && getUnit1().getSafeRowLATER() <= getAreaRow2()
                            )
                        return true;
                    else
                        return false;
                // Only a live unit with no action left qualifies; a missing or dead unit gives
                // false.
                case TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION:
                    if(
                            getUnit1()!=null
                            && getUnit1().isAlive()
                            && !getUnit1().isRemainingAction()
                            )
                        return true;
                    else
                        return false;
                // True only when the remaining movement is exactly 0 on a live unit.
                case TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT:
                    if(
                            getUnit1()!=null
                            && getUnit1().isAlive()
                            && getUnit1().getRemainingMovement()==0
                            )
                        return true;
                    else
                        return false;
                // The bounds are inclusive and compared as floats, and Nr2 = 0 means the unit's
                // hpMax.
                case TRIGGER_COND_OBJ_HP_IS_BETW_NR:
                    boolean isObjAlive = (getUnit1() != null && getUnit1().isAlive());
                    float lower = getInt1();
                    float upper = getInt2();
                    if(isObjAlive) {
                        // For example, Nr1 0 and Nr2 0 with hpMax 50 become the range 0 to 50, so
                        // HP 30 is true. A dead or missing unit is true only when Nr1 is 0.
                        if(upper == 0)
                            upper = getUnit1().hpMax;
                        if(getUnit1().hp >= lower && getUnit1().hp <= upper)
                            return true;
                        else
                            return false;
                    } else {
                        //dead unit: true only when the lower bound is 0
                        if(lower == 0)
                            return true;
                        else
                            return false;
                    }
                // Compares player objects by identity, so unit1 must be owned by the very Player
                // instance resolved for Player1.
                case TRIGGER_COND_OBJ_OWNED:
                    if(getPlayer1()!=null
                            && getUnit1()!=null
                            && getUnit1().isAlive()
                            && getUnit1().getPlayer()==getPlayer1()
                            )
                        return true;
                    else
                        return false;
                // When both units are alive, only their distance is checked. If they are more than
                // one tile apart, the result is false and the Player1 branch is not tried.
                case TRIGGER_COND_OBJ_TO_OBJ:
                    // either Unit1 is beside Unit2, or a unit of Player1 is beside Unit2
                    if(
                            getUnit1() != null && getUnit1().isAlive()
                                    && getUnit2() != null && getUnit2().isAlive()) {
                        // A distance below 2 means the two units are on the same or adjacent
                        // tiles, as WorldMap.getUnitDistance measures it.
                        if(WorldMap.getUnitDistance(getUnit1(), getUnit2()) < 2)
                            return true;
                    } else if(getUnit2() != null && getUnit2().isAlive()
                            && getPlayer1() != null) {
                        //a target building is given; it is checked that the selected player has a particular unit beside the building
                        ArrayList<WorldMap.TileLocation> tiles = game.mWorldMap.getValidAdjacentTiles(getUnit2());
                        for(WorldMap.TileLocation loc : tiles) {
                            Unit beside = game.mWorldMap.getTileUnit(loc);
                            if(beside != null
                                    && beside.getPlayer() == getPlayer1()
                                    && (getUnitTypeID() == 0 || beside.type==getUnitTypeID()))
                                return true;
                        }
                    }
                    return false;
                // True only during Player1's turn, and only once their turn value has reached Nr1.
                // For example, with Nr1 3, values 3, 4 and so on qualify.
                case TRIGGER_COND_PLAYER_TURN_NR_STARTED:
                    if(
                            getPlayer1() != null
                                    && game.turnHandler.getCurrentPlayer() == getPlayer1()
                                    && (getPlayer1().getPlayerIsInTurn()) >= getInt1()
                            ) {
                        return true;
                    } else
                        return false;

                // Only evaluations during Player1's turn count down. Starting from Nr1 2, two
                // evaluations return false (2 to 1, 1 to 0), and every later one in Player1's
                // turns returns true, because nothing here resets the counter.
                case TRIGGER_COND_PLAYER_TURN_COUNTDOWN:
                    if(
                            getPlayer1() != null
                                    && game.turnHandler.getCurrentPlayer() == getPlayer1()
                            ) {
                        if(internalCounter <=0)
                            return true;
                        else {
                            internalCounter--;
                            return false;
                        }
                    } else {
                        return false;
                    }

                // A threshold of 0 or less is always false. Otherwise the live count uses the
                // entry's ObjType and Player1 filters: for example, Nr1 3 with 4 matching units in
                // the area is true.
                case TRIGGER_COND_OBJS_IN_AREA:
                    if( getInt1() <= 0 ) {
                        return false;
                    } else {
                        ArrayList<Unit> alluns = effectGetUnitsInArea(game);
                        if(alluns.size()>=getInt1())
                            return true;
                        else
                            return false;
                    }
                // Checked only during Player1's turn, so the same state gives false in other
                // players' turns.
                case TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER:
                    if(getPlayer1() != null
                            && game.turnHandler.getCurrentPlayer() == getPlayer1()
                            && getUnit1() != null && getUnit1().isAlive()) {
                        return getPlayer1().isTileVisibleToPlayer(getUnit1());
                    } else {
                        return false;
                    }
                // A type id of 0 is always false. Without Player1, the condition is true as soon
                // as any player in game.players has the technology.
                case TRIGGER_COND_TECH_INVENTED:
                    if(getUnitTypeID()!=0) {
                        if(getPlayer1() != null) {
                            return getPlayer1().hasTech(getUnitTypeID());
                        } else {
                            //any player
                            for (Player p : game.players) {
                                if(p.hasTech(getUnitTypeID()))
                                    return true;
                            }
                        }
                    }
                    return false;

                // Looks for a building that is producing the type, for Player1 or for any player
                // when Player1 is empty.
                case TRIGGER_COND_TECH_IN_PROGRESS:
                    if(getUnitTypeID()!=0) {
                        if(getPlayer1() != null) {
                            return getPlayer1().findBuildingThatIsBuildingThis(getUnitTypeID(), false) != null;
                        } else {
                            //any player
                            for (Player p : game.players) {
                                if(p.findBuildingThatIsBuildingThis(getUnitTypeID(), false) != null)
                                    return true;
                            }
                        }
                    }
                    return false;

                // A missing Player1 counts as not defeated.
                case TRIGGER_COND_PLAYER_DEFEATED:
                    boolean defeated = getPlayer1()!=null && getPlayer1().isDefeated();
                    if(Defines.isL()) Log.v("AOS-TRIGGER","TRIGGER_COND_PLAYER_DEFEATED?: " + defeated + " player:" + Player.logMeSafe(getPlayer1()));
                    return defeated;

                // EASY matches difficulty AI2 and HARD matches AI1; any other message, or an empty
                // one, gives false.
                case TRIGGER_COND_GAME_DIFFICULTY:
                    if(!ZTSPacket.isStrEmpty(getMessage())) {
                        if (ZTSPacket.cmpString(getMessage(), "EASY") && game.difficulty == Defines.EController.AI2)
                            return true;
                        if (ZTSPacket.cmpString(getMessage(), "HARD") && game.difficulty == Defines.EController.AI1)
                            return true;
                    }
                    return false;

                // Compares with the highlighted unit of the unit's own map UI connector.
                case TRIGGER_COND_OBJ_SELECTED:
                    return (getUnit1() != null && getUnit1().map.mapUiConnector.getHighLightedUnit() == getUnit1());
            }
            return false;
        }

        /**
         * Tells whether the given input of this cond/eff is filled.
         *
         * @param key
         * @return
         */
        public boolean getInputFilled(String key, WorldMap map) {
            // Tests one input key against its field. C_OBJ_XY and C_OBJ_XY2 need a unit on the
            // stored tile right now, not just coordinates. Both area keys pass when any of the
            // four area ints is non-zero, so an area whose corners are both 0,0 counts as empty.
            // Number inputs count 0 as empty, and player inputs test the stored numbers rather
            // than resolved players. Unknown keys give false.
            if(ZTSPacket.cmpString(key, C_OBJ_TYPE))
                return getUnitTypeID()!=0;
            else if(ZTSPacket.cmpString(key, C_OBJ_XY)) {
                if(getUnit1Row() != null && getUnit1Col() != null && map.getTileUnit(getUnit1Row(),
                        getUnit1Col()) != null)
                    return true;
                else
                    return false;
            }
            else if(ZTSPacket.cmpString(key, C_OBJ_XY2)) {
                if(getUnit2Row() != null && getUnit2Col() != null && map.getTileUnit(getUnit2Row(), getUnit2Col()) != null)
                    return true;
                else
                    return false;
            }
            else if(ZTSPacket.cmpString(key, C_AREA_XY) || ZTSPacket.cmpString(key, C_AREA_XY1))
                return getAreaCol1() != 0 || getAreaRow1() != 0 || getAreaCol2() != 0 || getAreaRow2() != 0;
            else if(ZTSPacket.cmpString(key, C_MESSAGE))
                return(!ZTSPacket.isStrEmpty(getMessage()));
            else if(ZTSPacket.cmpString(key, C_PLAYER1))
                return(getPlayer1Nr() != null);
            else if(ZTSPacket.cmpString(key, C_PLAYER2))
                return(getPlayer2Nr() != null);
            else if(ZTSPacket.cmpString(key, C_NR1))
                return(getInt1() != 0);
            else if(ZTSPacket.cmpString(key, C_NR2))
                return(getInt2() != 0);
            else if(ZTSPacket.cmpString(key, C_TRIGGER))
                return(getTriggerID() != 0);
            else
                return false;
        }

        /**
         * Runs an effect: an area-wide pass first when it applies, then unit1.
         */
        public void execEffect(Game game) {
            // The area pass runs only when the entry is not a condition, unit1 exists, the type is
            // not the position change and areaRow2 + areaCol2 is above 0. Cases that ignore the
            // unit argument, such as message or area effects, then run once per unit.
            Unit unit = getUnit1();
            //with an area given, the effect is applied to every unit in the area too
            if(!isCond && getTypeID() != TRIGGER_EFF_CHANGE_OBJ_POSITION && unit != null && getAreaRow2() + getAreaCol2() > 0) {
                // Type 0 and a null player mean every unit of every player inside the rectangle,
                // whatever the entry's filters.
                ArrayList<Unit> units = effectGetUnitsInArea(game, 0, null);
                for (Unit mu : units) {
                    if (mu != unit && mu.isAlive()) {
                        execEffectSub(game, mu);
                    }
                }
            }

            // unit1 is handled last and may be null; each case that uses the unit checks for null
            // itself.
            execEffectSub(game, unit);
        }

        /**
         * One switch on typeID. unit is unit1 or an area unit, and cases for player, area, trigger
         * or UI effects ignore it. Condition codes have no case and do nothing.
         */
        private void execEffectSub(Game game, Unit unit) {
            if(Defines.isL()) Defines.logv("AOS-TRIGGER","effext exec:" + getTypeID());
            switch(getTypeID()) {
                case TRIGGER_EFF_CHANGE_VIEW:
                    // Centres the view on the first area corner; the second corner is not read.
                    game.mWorldMap.mapUiConnector.centerOnTile(getAreaRow1(), getAreaCol1());
                    break;
                case TRIGGER_EFF_PUT_MESSAGE_TOAST:
                    // Player1 must be set, but the toast goes through the map UI rather than to
                    // that player. It differs from the dialog case only in the last flag passed to
                    // showMessage.
                    if(getPlayer1()!=null)
                        game.mWorldMap.mapUiConnector.showMessage(null, getMessageTranslated(), true);
                    break;
                case TRIGGER_EFF_PUT_MESSAGE_CHAT:
                    // Creates a message item with SINGLE_PLAYER target type and Player1 in both
                    // player slots. The messages screen is shown even when Player1 is null.
                    if(getPlayer1()!=null)
                        game.getGameMessages().new MessageLogItem(game, getPlayer1(),
                                GameMessages.EMessageTargetType.SINGLE_PLAYER, getPlayer1(), null,
                                getMessageTranslated(), 0, 0);
                    game.mWorldMap.mapUiConnector.showMessagesActivity();
                    break;
                case TRIGGER_EFF_PUT_MESSAGE_DIALOG:
                    if(getPlayer1()!=null)
                        game.mWorldMap.mapUiConnector.showMessage(null, getMessageTranslated(), false);
                    break;

                case TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ:
                    // Needs both Player1 and a unit; the tooltip is placed at the unit's current
                    // safe location.
                    if(getPlayer1()!=null && unit != null) {
                        WorldMap.TileLocation loc = unit.getSafeLocation();
                        game.mWorldMap.mapUiConnector.showMessageTooltip(
                                loc,
                                null,
                                getMessageTranslated(),
                                -856961380,
                                null
                        );
                    }
                    break;
                // Parses the message twice, once for the text and once for the button. Without a
                // HUDBUTTON: part, the text becomes an error line holding the raw message, and the
                // tooltip is still shown.
                case TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD: {
                        if (getPlayer1() != null) {
                            String messageText = getMessageParams().messageTranslated;
                            String hudbuttonName = getMessageParams().hudbuttonName;
                            if (ZTSPacket.isStrEmpty(hudbuttonName)) {
                                messageText = "HUDBUTT parameter not found:" + getMessage();
                            }
                            game.mWorldMap.mapUiConnector.showMessageTooltip(
                                    null,
                                    hudbuttonName,
                                    messageText,
                                    -856961380,
                                    null
                            );
                        }
                        break;
                    }
                // Places the tooltip at the first area corner, not at a unit.
                case TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC:
                    if(getPlayer1()!=null) {
                        WorldMap.TileLocation loc = new WorldMap.TileLocation(getAreaRow1(), getAreaCol1());
                        game.mWorldMap.mapUiConnector.showMessageTooltip(
                                loc,
                                null,
                                getMessageTranslated(),
                                -856961380,
                                null
                        );
                    }
                    break;

                // The fading messages check no player and show the translated text directly.
                case TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE:
                    game.mWorldMap.mapUiConnector.showMessageFadingFrontal(getMessageTranslated());
                    break;
                case TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR:
                    game.mWorldMap.mapUiConnector.showMessageFadingStatus(getMessageTranslated());
                    break;

                // Switches on every trigger whose id equals triggerID, so duplicate ids are all
                // affected. A trigger later in the array can then fire in the same scan of
                // conditionMayChangeRunAppropriateTriggers.
                case TRIGGER_EFF_ACTIVATE_TRIGGER:
                    Trigger[] triggers = game.getTriggers();
                    if(triggers!=null) {
                        for (Trigger trigger : game.getTriggers()) {
                            if (trigger.getId() == getTriggerID()) {
                                trigger.setOn(true);
                            }
                        }
                    }
                    break;
                // The stat effects that follow share one rule: Nr1 is added as a signed delta and
                // the result is clamped at 0 from below, with no upper clamp. For example,
                // armorNormal 2 with Nr1 -5 gives -3, which becomes 0.
                case TRIGGER_EFF_CHANGE_OBJ_ARMOR:
                    if(unit!=null && unit.isAlive()) {
                        unit.armorNormal += getInt1();
                        if(unit.armorNormal <=0)
                            unit.armorNormal = 0;
                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_PARMOR:
                    if(unit!=null && unit.isAlive()) {
                        unit.armorPierce += getInt1();
                        if(unit.armorPierce <=0)
                            unit.armorPierce = 0;
                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT:
                    if(unit!=null && unit.isAlive()) {
                        unit.powerRange += getInt1();
                        if(unit.powerRange <=0)
                            unit.powerRange = 0;
                    }
                    break;

                case TRIGGER_EFF_CHANGE_OBJ_SIGHT:
                    if(unit!=null && unit.isAlive()) {
                        unit.sight += getInt1();
                        if(unit.sight <=0)
                            unit.sight = 0;
                    }
                    break;

                case TRIGGER_EFF_CHANGE_OBJ_RANGE:
                    if(unit!=null && unit.isAlive()) {
                        unit.rangeAttack += getInt1();
                        if(unit.rangeAttack <=0)
                            unit.rangeAttack = 0;
                    }
                    break;

                // Changes the maximum action count, not the actions left this turn.
                case TRIGGER_EFF_CHANGE_OBJ_ACTIONS:
                    if(unit!=null && unit.isAlive()) {
                        unit.maxActionCount += getInt1();
                        if(unit.maxActionCount <=0)
                            unit.maxActionCount = 0;
                    }
                    break;
                // Changes the base walking range. TRIGGER_EFF_RESTORE_OBJ_MOVEMENT sets it back to
                // the unit type's default.
                case TRIGGER_EFF_CHANGE_OBJ_MOVEMENT:
                    if(unit!=null && unit.isAlive()) {
                        unit.rangeWalk += getInt1();
                        if(unit.rangeWalk <=0)
                            unit.rangeWalk = 0;
                    }
                    break;
                // Switches off every trigger with the matching id.
                // conditionMayChangeRunAppropriateTriggers turns a looping trigger back on if it
                // deactivates itself.
                case TRIGGER_EFF_DEACTIVATE_TRIGGER:
                    if(game.getTriggers()!=null) {
                        for (Trigger trigger : game.getTriggers()) {
                            if (trigger.getId() == getTriggerID())
                                trigger.setOn(false);
                        }
                    }
                    break;
                // Ends the game with Player1 as victor; nothing happens when Player1 is missing.
                case TRIGGER_EFF_DECLARE_VICTORY:
                    if(getPlayer1() != null)
                        game.gameOverPlayerVictor(getPlayer1(), getMessageTranslated());
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_OWNER:
                    // The revive call comes before the conversion, as in every effect here that
                    // hands units to a player.
                    if(getPlayer1()!=null && unit!=null && unit.isAlive()) {
                        game.setPlayerStatusRevivePlayerIfNeeded(getPlayer1());
                        unit.applyConvert(getPlayer1(), false, null);
                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_TYPE:
                    // Type 0 is ignored. The unit's properties are rebuilt from the new type and
                    // its UI refreshed, so earlier stat deltas are replaced by whatever
                    // initUnitProperties sets.
                    if(unit!=null && unit.isAlive() && getUnitTypeID()!=0) {
                        unit.type = getUnitTypeID();
                        unit.initUnitProperties(true, false);
                        game.mWorldMap.mapUiConnector.refreshUnitUi(unit);
                    }
                    break;
                case TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER:
                    // After the team change, alliances are recomputed from every player's team
                    // number.
                    if(getPlayer1()!=null) {
                        getPlayer1().setTeamNumber(getInt1());
                        game.setPlayerAllyRelationsBasedOnTeamNr();
                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_HP:
                    if(unit!=null && unit.isAlive()) {
                        // ObjType, when set, limits the change to units of that type, which
                        // matters for units reached through the area pass.
                        if(getUnitTypeID() == 0 || getUnitTypeID() == unit.type) {
                            unit.hp += getInt1();
                            // The deletion check comes before the upper clamp. For example, with
                            // hpMax 10: hp 8 plus 5 gives 13, clamped to 10; hp 8 minus 8 gives 0
                            // and the unit is deleted. The UI is updated only for units that are
                            // still alive.
                            if (unit.hp <= 0) {
                                unit.hp = 0;
                                game.mWorldMap.deleteUnit(unit, null);
                            }
                            if (unit.hp > unit.hpMax)
                                unit.hp = unit.hpMax;
                            if (unit.isAlive())
                                unit.map.mapUiConnector.updateUiUnitStatusIndicators(unit, null, false);
                        }
                    }
                    break;

                // Lowering hpMax also lowers HP to the new maximum: hpMax 10 and hp 10 with Nr1 -4
                // give 6 and 6. A maximum of 0 or less deletes the unit.
                case TRIGGER_EFF_CHANGE_OBJ_HP_MAX:
                    if(unit!=null && unit.isAlive()) {
                        if(getUnitTypeID() == 0 || getUnitTypeID() == unit.type) {
                            unit.hpMax += getInt1();
                            if (unit.hpMax <= 0) {
                                unit.hpMax = 0;
                                game.mWorldMap.deleteUnit(unit, null);
                            }
                            if (unit.hp > unit.hpMax)
                                unit.hp = unit.hpMax;
                            if (unit.isAlive())
                                unit.map.mapUiConnector.updateUiUnitStatusIndicators(unit, null, false);
                        }
                    }
                    break;

                case TRIGGER_EFF_CHANGE_OBJ_ATTACK:
                    // Only units for which canAttack is true are changed.
                    if(unit!=null && unit.isAlive() && unit.canAttack()) {
                        unit.power += getInt1();
                        if (unit.power <= 0) {
                            unit.power = 0;
                        }
                    }
                    break;
                case TRIGGER_EFF_CREATE_OBJ:
                    //getUnit1Row, getUnit1Col, not needed in this execEffectSub case
                    effectPutObjInTile(game, getAreaRow1(), getAreaCol1());
                    break;
                case TRIGGER_EFF_CREATE_OBJS:
                    //Nr1 (when not 0) limits the number of created objects
                    boolean end = false;
                    // n counts tiles tried, not units created, because effectPutObjInTile may skip
                    // a tile. With Nr1 2 over a 3x3 area, only the first two tiles of the first
                    // row are tried; with Nr1 0 every tile is.
                    int n = 0;
                    for(int r = getAreaRow1(); r <= getAreaRow2(); r++) {
                        for(int c = getAreaCol1(); c <= getAreaCol2(); c++) {
                            // Row-major order: a whole row of columns is tried before the next
                            // row. Breaking out of the inner loop sets end so the outer loop stops
                            // as well.
                            if (getInt1() != 0 && getInt1() <= n) {
                                end = true;
                                break;
                            } else {
                                effectPutObjInTile(game, r, c);
                                n++;
                            }
                        }
                        if(end)
                            break;

                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJS_OWNER:
                    // Player2 is the new owner; the area units are filtered by ObjType and by
                    // Player1 as their current owner.
                    if(getPlayer2() != null) {
                        ArrayList<Unit> alluns = effectGetUnitsInArea(game);
                        for (Unit mu : alluns) {
                            if (mu.isAlive()) {
                                game.setPlayerStatusRevivePlayerIfNeeded(getPlayer2());
                                mu.applyConvert(getPlayer2(), false, null);
                            }
                        }
                    }
                    break;
                case TRIGGER_EFF_DELETE_OBJS:
                    // Units are filtered by ObjType and Player1, and units already dead are
                    // skipped.
                    ArrayList<Unit> alluns = effectGetUnitsInArea(game);
                    for(Unit mu : alluns) {
                        if (mu.isAlive())
                            game.mWorldMap.deleteUnit(mu, null);
                    }
                    break;
                case TRIGGER_EFF_DISABLE_OBJS:
                case TRIGGER_EFF_ENABLE_OBJS:
                    // Sets the disabled flag on every matching live unit and calls
                    // revokeUnitOnNextTurn. Unlike the single-unit case, no visibility refresh
                    // follows.
                    ArrayList<Unit> units = effectGetUnitsInArea(game);
                    for(Unit mu :units) {
                        if (mu.isAlive()) {
                            mu.isSetDisabled = (getTypeID() == TRIGGER_EFF_DISABLE_OBJS);
                            mu.revokeUnitOnNextTurn();
                        }
                    }
                    break;
                case TRIGGER_EFF_CHANGE_OBJ_NAME:
                    // Uses the raw message text, so MSGID: or HUDBUTTON: parts end up in the name
                    // as written.
                    if(unit!=null && unit.isAlive())
                        unit.name = getMessage();
                    break;

                case TRIGGER_EFF_RESEARCH_TECH:
                    if(getPlayer1() != null && getUnitTypeID() != 0) {
                        // The tech is added only when the sample for that type exists and is
                        // marked as a technology.
                        Unit group = UnitSamples.getSample(getUnitTypeID());
                        if(group!=null && group.isTechnology) {
                            getPlayer1().addTech(getUnitTypeID());
                        }
                    }
                    break;
                case TRIGGER_EFF_CHANGE_SKIN:
                    // ObjType and Player1, when set, must match the unit's type and owner. The
                    // first cosmetic definition whose skinPackID equals the message sets the
                    // unit's cosmeticID.
                    if(unit!=null && unit.isAlive() && (getUnitTypeID() == 0 || getUnitTypeID() == unit.type)
                            && (getPlayer1() == null || getPlayer1() == unit.getPlayer())) {
                        CosmUnit cu = CosmUnitHandler.getCosmeticUnit(unit.type);
                        if(cu != null)
                            for (Ui.UiUnit.UnitDefinition def : cu.defs)
                                if (ZTSPacket.cmpString(getMessage(), def.skinPackID)) {
                                    unit.cosmeticID = def.cosmeticID;
                                    unit.map.mapUiConnector.refreshUnitUiSkin(unit);
                                    break;
                                }
                    }
                    break;
                case TRIGGER_EFF_REMOVE_DECOR:
                    // Clears decoration tile by tile over the inclusive rectangle; a first corner
                    // larger than the second gives no tiles.
                    for(int r = getAreaRow1(); r <= getAreaRow2(); r++) {
                        for(int c = getAreaCol1(); c <= getAreaCol2(); c++) {
                            game.mWorldMap.mapUiConnector.terrainDecorSet(0, r, c);
                        }
                    }
                    break;
                case TRIGGER_EFF_REMOVE_OBJ_EFFECTS:
                    if(unit!=null && unit.isAlive()) {
                        String m = getMessage();
                        // POS removes positive cast effects only, NEG negative cast effects only,
                        // and any other message removes both kinds plus born-with timer effects.
                        boolean isPos = ZTSPacket.cmpString(m, "POS");
                        boolean isNeg = ZTSPacket.cmpString(m, "NEG");
                        boolean isAll = !(isPos || isNeg);
                        if(isNeg || isAll) {
                            // Each loop asks again after every removal and ends only when the
                            // query returns null.
                            Unit.EffectAffect eff = EffectManager.hasEffectNegativeCasted(unit);
                            while(eff != null) {
                                EffectManager.removeEffect(unit, eff, true);
                                eff = EffectManager.hasEffectNegativeCasted(unit);
                            }
                        }
                        if(isPos || isAll) {
                            Unit.EffectAffect eff = EffectManager.hasEffectPositiveCasted(unit);
                            while(eff != null) {
                                EffectManager.removeEffect(unit, eff, true);
                                eff = EffectManager.hasEffectPositiveCasted(unit);
                            }
                        }
                        if(isAll) {
                            Unit.EffectAffect eff = EffectManager.hasEffectBornWithAndTimer(unit);
                            while(eff != null) {
                                EffectManager.removeEffect(unit, eff, true);
                                eff = EffectManager.hasEffectBornWithAndTimer(unit);
                            }
                        }
                    }
                    break;
                case TRIGGER_EFF_DELETE_OBJ:
                    // Only unit1 or area units reached through execEffect's area pass are deleted.
                    if(unit!=null && unit.isAlive())
                        game.mWorldMap.deleteUnit(unit, null);
                    break;

                case TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE:
                    if(getPlayer1()!=null && getUnitTypeID()!=0) {
                        // A missing set is created first so the removal always has a set to work
                        // on; the type id is boxed to an Integer.
                        if(getPlayer1().buildableUnits == null)
                            getPlayer1().buildableUnits = new HashSet<>();
                        getPlayer1().buildableUnits.remove((Integer)(getUnitTypeID()));
                    }
                    break;

                case TRIGGER_EFF_REVEAL_SPOT:
                    // Reveals for the player whose turn it is, not Player1, at the first area
                    // corner.
                    Player ply = game.turnHandler.getCurrentPlayer();
                    ply.shopItemRevealerExecute(getAreaRow1(), getAreaCol1());
                    break;

                case TRIGGER_EFF_RESTORE_OBJ_MOVEMENT:
                    // Looks up the sample by the unit's current type, so a unit changed by
                    // TRIGGER_EFF_CHANGE_OBJ_TYPE gets the new type's range.
                    if(unit != null && unit.isAlive())
                        unit.rangeWalk = UnitSamples.getSample(unit.type).getMovementRange();
                    break;

                case TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR:
                    if(getPlayer1()!=null) {
                        // Replaces the set with a new empty one rather than clearing the old set.
                        getPlayer1().buildableUnits = new HashSet<>();
                    }
                    break;

                case TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD:
                    if(getPlayer1()!=null && getUnitTypeID()!=0) {
                        // A missing set is created first, so the new type is added to an empty
                        // set.
                        if (getPlayer1().buildableUnits == null)
                            getPlayer1().buildableUnits = new HashSet<>();
                        getPlayer1().buildableUnits.add((Integer) (getUnitTypeID()));
                    }
                    break;

                case TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS:
                    if(getPlayer1()!=null) {
                        // The whole set is replaced by the object that getPlayerBuildableUnitTypes
                        // returns.
                        getPlayer1().buildableUnits = getPlayer1().getPlayerBuildableUnitTypes();
                    }
                    break;

                case TRIGGER_EFF_ENABLE_OBJ:
                case TRIGGER_EFF_DISABLE_OBJ:
                    // Besides the flag and revokeUnitOnNextTurn, the owner's visibility is
                    // refreshed, with the last flag true when disabling.
                    if(unit!=null && unit.isAlive()) {
                        unit.isSetDisabled = (getTypeID() == TRIGGER_EFF_DISABLE_OBJ);
                        unit.revokeUnitOnNextTurn();
                        unit.getPlayer().refreshVisibility(true,true,getTypeID() == TRIGGER_EFF_DISABLE_OBJ);
                    }
                    break;

                case TRIGGER_EFF_CHANGE_OBJ_POSITION:
                    if(unit!=null && unit.isAlive()) {
                        // The target is the first area corner. The move needs a tile the unit can
                        // step on, or a unit there that canCarryMe accepts.
                        boolean newLocIsFine = unit.canStepOnTileReally(game.mWorldMap, getAreaRow1(), getAreaCol1(), true, false);
                        Unit ulocNew = game.mWorldMap.getTileUnits()[getAreaRow1()][getAreaCol1()];

                        //a transporter on the target tile can take the unit
                        if(!newLocIsFine && ulocNew!=null && ulocNew.canCarryMe(unit, true, true)!=null)
                            newLocIsFine=true;

                        // When neither check passes, the unit stays where it is and nothing is
                        // reported.
                        if(newLocIsFine) {
                            game.mWorldMap.moveUnitToLoc(unit, getAreaRow1(), getAreaCol1(), false);
                        }
                    }
                    break;

                case TRIGGER_EFF_COMMAND:
                    // The returned text, including the not-found error, is shown as a dialog; null
                    // shows nothing.
                    String msg = effectCommandCall(getMessage(), game);
                    if(msg!=null) {
                        game.mWorldMap.mapUiConnector.showMessage(null, msg, false);
                    }
                    break;
            }
        }

        /**
         * Uses the mandatory list or, when there is none, every listed input. A type with neither
         * list passes, and otherwise each key must pass getInputFilled.
         */
        public boolean isAllMandatoryGiven(WorldMap map) {
            String[] mandInputs = C_CONDITION_OR_EFFECT_MANDATORY_INPUTS.get(getTypeID());
            if(mandInputs == null)
                mandInputs = C_CONDITION_OR_EFFECT_INPUTS.get(getTypeID());

            //no inputs, then mandatory inputs filled
            if(mandInputs == null)
                return true;
            for(String mandInput : mandInputs) {
                if (!getInputFilled(mandInput, map))
                    return false;
            }
            return true;
        }

        /**
         * Tells whether any known command accepts the given command string.
         */
        public boolean isKnownCommand(String cmd) {
            // True as soon as any registered command accepts the string.
            for(ICommand comm: knownCommands) {
                if(comm.isCommand(cmd)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Checks the value with the first command that accepts the given command string.
         */
        public boolean isValidValue(String commandValueStr) {
            // Only the first command that accepts the string validates it. When none accepts it,
            // the value is rejected.
            for(ICommand comm: knownCommands) {
                if(comm.isCommand(commandValueStr)) {
                    return comm.isValidValue(commandValueStr);
                }
            }
            return false;
        }

        /**
         * Runs the first known command that accepts the string.
         * @param commandValueStr
         * @return the command's result or an error text when no command matches
         */
        private String effectCommandCall(String commandValueStr, Game game) {
            for(ICommand comm: knownCommands) {
                if(comm.isCommand(commandValueStr)) {
                    // Hands over this entry along with the game and the raw string.
                    return comm.execute(this, game, commandValueStr);
                }
            }
            return "ERROR: Command not found:" + commandValueStr;
        }

        /**
         * Alternative method, using already filled areaxy
         * @param game
         * @param unitType 0 means any type
         * @param player1 null means any player
         * @return
         */
        private ArrayList<Unit> effectGetUnitsInArea(Game game, int unitType, Player player1) {
            // A null player gives the units of all players; unitType 0 matches any type. The
            // rectangle test is done by each unit's isInArea with the entry's two corners.
            ArrayList<Unit> allsourceunits = game.mWorldMap.getAllPlayerUnits(player1, 0);
            ArrayList<Unit> unitsToKill = new ArrayList<>();
            for(Unit msu : allsourceunits) {
                if(msu.isInArea(getAreaRow1(), getAreaCol1(), getAreaRow2(), getAreaCol2())
                        && (unitType==0 || msu.type == unitType))
                    unitsToKill.add(msu);
            }
            return unitsToKill;
        }

        ArrayList<Unit> effectGetUnitsInArea(Game game) {
            // Applies the entry's own ObjType and Player1 as filters, unlike the unfiltered call
            // in execEffect's area pass.
            return effectGetUnitsInArea(game, getUnitTypeID(), getPlayer1());
        }

        private void effectPutObjInTile(Game game, int worldRow, int worldCol) {
            // Does nothing without Player1, without a type or on an occupied tile. A failed build
            // check also skips the tile without any message.
            if(getPlayer1() == null || getUnitTypeID() == 0 || !game.mWorldMap.isTileEmpty(worldRow, worldCol))
                return;
            WorldMap.TileLocation loc = game.mWorldMap.getTileLocation(worldRow, worldCol);
            if(game.mWorldMap.getBuildIsPossibleWithBasepoint(getUnitTypeID(), loc)) {
                // The owner is revived before the unit is added through the map UI.
                game.setPlayerStatusRevivePlayerIfNeeded(getPlayer1());
                game.mWorldMap.mapUiConnector.addUnitToGameCall(getUnitTypeID(), getPlayer1(), null, loc);
            }
        }

        /**
         * Result of getMessageParams; a field stays null when no matching part is found.
         */
        public static class ParamsFromMessage {
            String messageTranslated = null;
            String hudbuttonName = null;
        }
    }

    //##################################################################################################
    //
    // TRIGGERS
    //
    //##################################################################################################

    public static class Trigger implements Serializable {
        /**
         * The fixed serial id keeps stored triggers readable after compatible field changes.
         */
        private static final long serialVersionUID = 2496275498531723512L;
        /**
         * Conditions and effects are mixed in one array, and its order sets both the order in
         * which conditions are checked and the order in which effects run.
         */
        private ConditionOrEffect[] conditionsOrEffects;
        private int id;
        public String name;
        public String description;
        public int descriptionOrder;
        /**
         * Selects triggers for getObjectives, which sorts them by descriptionOrder.
         */
        boolean isObjective;

        /**
         * Serialized, but fillTriggerReferences switches every trigger on after load. The activate
         * and deactivate effects and the firing logic change it during play.
         */
        private boolean isOn;
        /**
         * When set, conditionMayChangeRunAppropriateTriggers switches the trigger back on after
         * its effects run, so it can fire again.
         */
        private boolean isLooping;

        /**
         * New triggers start switched on and not looping, with the name "Trigger <id>" and an
         * empty description.
         */
        public Trigger(int id, ConditionOrEffect[] conditionsOrEffects) {
            setId(id);
            this.name = "Trigger " + String.valueOf(id);
            this.description = "";
            this.descriptionOrder = 0;
            this.isObjective = false;
            this.setOn(true);
            this.setLooping(false);
            this.setConditionsOrEffects(conditionsOrEffects);
        }

        /**
         * Returns the highest entry id plus one, or 1 for a null or empty array.
         */
        public int getNextCondEffID() {
            int id = 0;
            if(getConditionsOrEffects()!=null)
                for(ConditionOrEffect ce: getConditionsOrEffects()) {
                    if(ce.getId() > id)
                        id = ce.getId();
                }
            return  id + 1;
        }

        public ConditionOrEffect[] getConditionsOrEffects() {
            return conditionsOrEffects;
        }

        public void setConditionsOrEffects(ConditionOrEffect[] conditionsOrEffects) {
            this.conditionsOrEffects = conditionsOrEffects;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }


        public boolean isOn() {
            return isOn;
        }

        public void setOn(boolean isOn) {
            this.isOn = isOn;
        }

        public boolean isLooping() {
            return isLooping;
        }

        public void setLooping(boolean isLooping) {
            this.isLooping = isLooping;
        }

        /**
         * Falls back to "Trigger <id>" when the name is null, empty or equal to "trigger": for
         * example, id 4 named "trigger" shows as "Trigger 4".
         */
        public String getName() {
            if(this.name==null || ZTSPacket.isStrEmpty(name) || ZTSPacket.cmpString(this.name, "trigger"))
                return ("Trigger " + String.valueOf(id));
            else
                return this.name;
        }

        /**
         * A trigger with no entry array passes; otherwise every entry must have its mandatory
         * inputs filled.
         */
        public boolean isAllCondOrEffMandatoryGiven(WorldMap map) {
            if(getConditionsOrEffects()!=null) {
                for(ConditionOrEffect cond : getConditionsOrEffects()) {
                    if(!cond.isAllMandatoryGiven(map))
                        return false;
                }
            }
            return true;
        }

    }

}
