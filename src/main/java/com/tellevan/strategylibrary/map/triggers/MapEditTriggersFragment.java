/*
 * Provides the map editor screen for listing, creating, copying, editing and deleting the map's
 * triggers and the conditions or effects inside them. Two single-choice lists drive everything:
 * the checked trigger row picks a trigger from the game's modified map, the checked row of the
 * second list picks one of its conditions or effects, and a panel of inputs reads from and writes
 * straight into that selected object. Trigger and condition arrays are never edited in place; each
 * change copies the array into an ArrayList, alters it and assigns a new array back. Picking a map
 * coordinate leaves the activity: the request is parked in static fields, and the next
 * onCreateView finds the same condition again and writes the picked column and row into it.
 */
package com.tellevan.strategylibrary.map.triggers;

import static com.library.zts.ZTSPacket.cmpString;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.library.zts.ZTSMultiToggleButton;
import com.library.zts.ZTSMultiToggleButton.StateItem;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.ConditionOrEffect;
import com.tellevan.strategylibrary.map.triggers.TriggerManager.Trigger;

import java.util.ArrayList;

public class MapEditTriggersFragment extends Fragment {
	/**
	 * All activity lookups in this class go through this wrapper, so it returns null whenever
	 * getActivity would.
	 */
	public androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); }
    public static final String PREF_KEY_ACC_NAME = "acc_name";
    public static final String PREF_KEY_ACC_ID = "acc_id";
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * The static query fields outlive this fragment and its activity, which callXYChooser
     * finishes. A column of -1 means no coordinate is waiting to be applied, and onCreateView
     * resets both column and row to -1 once it has used them.
     */
    public static int queryXYResultCol = -1;
    /**
     * Tells onCreateView which pair of coordinates on the condition the pending result belongs to;
     * it is not reset to NONE after use, so the column check is what stops a second application.
     */
    public static EQueryXYLocateInput queryXYLocateInput = EQueryXYLocateInput.NONE;
    /**
     * Held by reference so locateCondEffect can find the very same instance again by identity
     * after the fragment is rebuilt.
     */
    public static ConditionOrEffect queryXYLocateCondition = null;
    public static int queryXYResultRow = -1;

    /**
     * Created lazily by getGson.
     */
    Gson gson;
    ListView lvTriggers;
    ListView lvCondEffects;
    /**
     * The game and form both come from MapEditActivity in onCreateView; every trigger read or
     * write goes to game.modifiedMapIdent.triggers.
     */
    Game game;
    GameForm mf;
    ArrayList<Integer> objTypesResult;
    Spinner spType;
    Button spObjType;
    CheckBox cbInvert;
    Button btObjXY, btObj2XY, btAreaXY, btAreaXY1;
    Button btSave;
    EditText edMessage, edPlayer1, edPlayer2, edTrigger, edNr1, edNr2;
    View rootView;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MapEditTriggersFragment() {
    }

    /**
     * Seeds the static result with the selected condition's current value for the requested pair,
     * remembers that condition, switches the map form into its editor coordinate mode and closes
     * the activity so the map can be used. queryXYLocateInput must already be set by the caller,
     * as each panel button does.
     */
    private void callXYChooser() {
        ConditionOrEffect cc = getSelectedCondOrEffect();

        if (cc != null) {
            // The getters return boxed numbers; if one is null, unboxing into the int fields
            // throws and the catch stores 0/0 instead, which still counts as a pending result
            // because 0 is above -1.
            try {
                switch (queryXYLocateInput) {
                    case OBJ_XY:
                        queryXYResultCol = cc.getUnit1Col();
                        queryXYResultRow = cc.getUnit1Row();
                        break;
                    case OBJ_XY2:
                        queryXYResultCol = cc.getUnit2Col();
                        queryXYResultRow = cc.getUnit2Row();
                        break;
                    case AREA_XY:
                        queryXYResultCol = cc.getAreaCol1();
                        queryXYResultRow = cc.getAreaRow1();
                        break;
                    case AREA_XY1:
                        queryXYResultCol = cc.getAreaCol2();
                        queryXYResultRow = cc.getAreaRow2();
                        break;
                }
            } catch (Exception e) {
                queryXYResultCol = 0;
                queryXYResultRow = 0;
            }
        }
        // With no condition selected this stores null and the result fields keep their earlier
        // values, normally -1, so onCreateView then applies nothing.
        queryXYLocateCondition = getSelectedCondOrEffect();
        mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_XY, null);
        getLifecycleActivity().finish();
    }

    /**
     * Copies every listed field, the id included, from one condition or effect to another;
     * duplicateTrigger uses it so the copy holds new objects with the same contents.
     */
    private void copyCondOrEffectValues(ConditionOrEffect src, ConditionOrEffect dst) {
        dst.setId(src.getId());
        dst.controller = src.controller;
        dst.internalCounter = src.internalCounter;
        dst.isCond = src.isCond;
        dst.locCol = src.locCol;
        dst.locRow = src.locRow;
        dst.orderNr = src.orderNr;
        dst.techTypeID = src.techTypeID;
        dst.valueID = src.valueID;
        dst.setAreaCol1(src.getAreaCol1());
        dst.setAreaCol2(src.getAreaCol2());
        dst.setAreaRow1(src.getAreaRow1());
        dst.setAreaRow2(src.getAreaRow2());
        dst.setInt1(src.getInt1());
        dst.setInt2(src.getInt2());
        dst.setMessage(src.getMessage());
        dst.setPlayer1Nr(src.getPlayer1Nr());
        dst.setPlayer2Nr(src.getPlayer2Nr());
        dst.setTypeID(src.getTypeID());
        dst.setTriggerID(src.getTriggerID());
        dst.setUnit1Col(src.getUnit1Col());
        dst.setUnit2Col(src.getUnit2Col());
        dst.setUnit1Row(src.getUnit1Row());
        dst.setUnit2Row(src.getUnit2Row());
        dst.setUnitTypeID(src.getUnitTypeID());
        dst.isInverted = src.isInverted;
    }

    /**
     * Copies the trigger-level settings but not the id or the conditions; the suffix is appended
     * to the name, so "Attack" with "(copy)" becomes "Attack(copy)".
     */
    private void copyTriggerValues(Trigger src, Trigger dst, String copyStr) {
        dst.isObjective = src.isObjective;
        dst.name = src.name + copyStr;
        dst.setLooping(src.isLooping());
        dst.setOn(src.isOn());
        dst.description = src.description;
        dst.descriptionOrder = src.descriptionOrder;
    }

    /**
     * Lazily builds one shared Gson instance; synchronized so two threads cannot each create one.
     */
    private synchronized Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    /**
     * Adds a fresh EditText to the dialog's injection area, in call order, so the order of calls
     * sets the order on screen.
     */
    private EditText injectEdit(ArtDialog ad) {
        EditText et = new EditText(this.getLifecycleActivity());
        ad.llInject.addView(et);
        return et;
    }

    private ZTSMultiToggleButton injectZTSMultiToggleButton(ArtDialog ad) {
        ZTSMultiToggleButton ztsmt = new ZTSMultiToggleButton(this.getLifecycleActivity());
        ad.llInject.addView(ztsmt);
        return ztsmt;
    }

    /**
     * Accepts only text that parses as an integer naming an index into game.players. With four
     * players "0" to "3" pass, while "4", "-1", "" and "abc" all return false.
     */
    private boolean isPlayerExists(Editable es) {
        boolean retVal = false;
        int i;
        try {
            i = Integer.valueOf(es.toString());
        } catch (Exception e) {
            return retVal;
        }
        if (game.players.length - 1 >= i && i > -1) {
            retVal = true;
        }
        return retVal;
    }

    public void addButtonLoop() {
    }

    /**
     * Appends a new, empty condition or effect to the selected trigger, numbered by the trigger's
     * next free id; does nothing without a selected trigger. The caller must refresh the list to
     * show it.
     */
    public void addCondEff() {
        if (game.modifiedMapIdent.triggers != null && getSelectedTrigger() != null) {
            ArrayList<ConditionOrEffect> x = toArrayList(getSelectedTrigger().getConditionsOrEffects());
            x.add(new ConditionOrEffect(getSelectedTrigger().getNextCondEffID()));
            getSelectedTrigger().setConditionsOrEffects(toCondOrEffArray(x));
        }
    }

    /**
     * Each button records which coordinate pair it asks for before calling callXYChooser, which
     * reads that choice; the two area buttons also hint whether the top-left or bottom-right
     * corner is wanted.
     */
    public void addPanelButtons() {
        btObjXY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryXYLocateInput = EQueryXYLocateInput.OBJ_XY;
                callXYChooser();
            }
        });

        btObj2XY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryXYLocateInput = EQueryXYLocateInput.OBJ_XY2;
                callXYChooser();
            }
        });

        btAreaXY.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryXYLocateInput = EQueryXYLocateInput.AREA_XY;
                Toast.makeText(getLifecycleActivity(), R.string.map_editor_area_topleft, Toast.LENGTH_SHORT).show();
                callXYChooser();
            }
        });

        btAreaXY1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                queryXYLocateInput = EQueryXYLocateInput.AREA_XY1;
                Toast.makeText(getLifecycleActivity(), R.string.map_editor_area_bottomright, Toast.LENGTH_SHORT).show();
                callXYChooser();
            }
        });

    }

    /**
     * Fills the type spinner from the type map in its index order, so spinner position i always
     * stands for keyAt(i); onItemSelected and refreshPanel both rely on that mapping.
     */
    public void addPanelControls() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < TriggerManager.C_CONDITION_OR_EFFECT_TYPES.size(); i++) {
            int key = TriggerManager.C_CONDITION_OR_EFFECT_TYPES.keyAt(i);
            list.add(TriggerManager.C_CONDITION_OR_EFFECT_TYPES.get(key));
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getLifecycleActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, list);
        spType.setAdapter(adapter);

        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    // Setting the type also re-derives whether the entry is a condition, then
                    // locateCondEffect reselects it and redraws the panel so the inputs shown
                    // match the new type.
                    cc.setTypeID(TriggerManager.C_CONDITION_OR_EFFECT_TYPES.keyAt(position));
                    cc.setIsCondition();

                    locateCondEffect(cc);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        cbInvert.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    // Only conditions show this box, see refreshPanelInputVisibilities.
                    cc.isInverted = isChecked;
                }
            }
        });


        spObjType.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UiDialogs uiD = new UiDialogs(null);
                uiD.showDialogBuildForMapEditorUnitTypeSelect(getLifecycleActivity(), new BuildableListFragment.OnBuildableClickListener() {
                    @Override
                    public boolean onBuildableClick(BuildableListFragment.BuildableListDataContainer bldDataCnt, boolean longClick, boolean uiBuildControlWillDoTheJob) {
                        // A short tap stores the chosen class as the unit type and relabels the
                        // button; long taps change nothing but are still reported as handled.
                        if (!longClick) {
                            ConditionOrEffect cc = getSelectedCondOrEffect();
                            if (cc != null) {
                                cc.setUnitTypeID(bldDataCnt.clazz);
                                showSelectedObjType();
                            }
                        }
                        return true;
                    }
                });
            }
        });


        // refreshPanel calls setText on these fields, which fires the watchers too, so loading a
        // condition also writes the shown values back into it.
        edMessage.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                String text = ed.toString();

                // The message is stored even when it fails the checks below; the error text only
                // warns the user.
                if (cc != null) {
                    cc.setMessage(text);

                }

                // type 1039 takes a command as its message, so validate it
                if (cc != null && cc.getTypeID() == 1039) {
                    if (cc.isKnownCommand(text) == false) {
                        edMessage.setError(Lang.getString(R.string.mapeditor_checkfail_command));
                    } else {
                        if (cc.isValidValue(text)) {
                            edMessage.setError(null);
                        } else {
                            edMessage.setError(Lang.getString(R.string.mapeditor_checkfail_command_parameter));
                        }
                    }
                } else {
                    edMessage.setError(null);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        edPlayer1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    // An empty or non-numeric field leaves the stored player number as it was and
                    // shows the player error; a number outside the player range is stored anyway
                    // but also flagged.
                    boolean playerExists = isPlayerExists(ed);
                    try {
                        cc.setPlayer1Nr(Integer.valueOf(ed.toString()));
                    } catch (Exception e) {
                        playerExists = false;
                    }
                    edPlayer1.setError(playerExists ? null : Lang.getString(R.string.mapeditor_check_player));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        edPlayer2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    boolean playerExists = isPlayerExists(ed);
                    try {
                        cc.setPlayer2Nr(Integer.valueOf(ed.toString()));
                    } catch (Exception e) {
                        playerExists = false;
                    }
                    edPlayer2.setError(playerExists ? null : Lang.getString(R.string.mapeditor_check_player));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // Text that does not parse, including the empty field refreshPanel shows for 0, is
        // ignored, so the stored number stays unchanged.
        edNr1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    try {
                        cc.setInt1(Integer.valueOf(ed.toString()));
                    } catch (Exception e) {

                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        edNr2.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    try {
                        cc.setInt2(Integer.valueOf(ed.toString()));
                    } catch (Exception e) {

                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // An empty field, as refreshPanel shows for ids of 0 or less, leaves the stored trigger id
        // unchanged.
        edTrigger.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable ed) {
                ConditionOrEffect cc = getSelectedCondOrEffect();
                if (cc != null) {
                    try {
                        cc.setTriggerID(Integer.valueOf(ed.toString()));
                    } catch (Exception e) {

                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

    }

    /**
     * Appends the trigger to the end of the map's trigger array by rebuilding it; does nothing
     * while that array is null.
     */
    public void addTrigger(Trigger tr) {
        if (game.modifiedMapIdent.triggers != null) {
            ArrayList<Trigger> x = toArrayList(game.modifiedMapIdent.triggers);
            x.add(tr);
            game.modifiedMapIdent.triggers = toTriggerArray(x);
        }
    }

    public void addTriggerCondButtons(ImageButton btTriggerAdd, ImageButton btTriggerCpy, ImageButton btTriggerDelete, ImageButton btCondEffectDel, ImageButton btConditionAdd) {

        // The new trigger gets its id at once but only joins the list if the datasheet's OK
        // succeeds; cancelling the dialog drops it.
        btTriggerAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editTriggerDatasheet(makeTrigger(), true);
            }
        });

        btTriggerCpy.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A null selection is ignored inside duplicateTrigger; the copy is added at the
                // end of the list.
                duplicateTrigger(getSelectedTrigger());
                refreshTriggers();
            }
        });

        btTriggerDelete.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final ArtDialog ad = ArtDialog.makeArtDialog(getLifecycleActivity());
                ad.txtTitle.setText(R.string.ZTS_Confirmation);
                ad.txtMsg.setText(R.string.mapedit_trigger_dialog_confirm_delete);
                ad.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selection is read when OK is pressed, not when the delete button was
                        // tapped.
                        delTrigger(getSelectedTrigger());
                        refreshTriggers();
                        ad.cancel();
                    }
                });
                ad.show();
            }
        });

        btConditionAdd.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                addCondEff();
                refreshConditionList();

            }
        });

        btCondEffectDel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                final ArtDialog ad = ArtDialog.makeArtDialog(getLifecycleActivity());
                ad.txtTitle.setText(R.string.ZTS_Confirmation);
                ad.txtMsg.setText(R.string.mapedit_trigger_dialog_confirm_delete);
                ad.btOK.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delCondEff(getSelectedCondOrEffect());
                        refreshConditionList();
                        ad.cancel();
                    }
                });
                ad.show();
            }
        });
    }

    /**
     * ArrayList.remove drops only the first entry equal to cond; nothing happens without a
     * selected trigger or a condition.
     */
    public void delCondEff(ConditionOrEffect cond) {
        if (game.modifiedMapIdent.triggers != null && getSelectedTrigger() != null && cond != null) {
            ArrayList<ConditionOrEffect> x = toArrayList(getSelectedTrigger().getConditionsOrEffects());
            x.remove(cond);
            getSelectedTrigger().setConditionsOrEffects(toCondOrEffArray(x));
        }
    }

    public void delTrigger(Trigger tr) {
        if (game.modifiedMapIdent.triggers != null && tr != null) {
            ArrayList<Trigger> x = toArrayList(game.modifiedMapIdent.triggers);
            x.remove(tr);
            game.modifiedMapIdent.triggers = toTriggerArray(x);
        }
    }

    /**
     * Builds a new trigger with its own next id, then fills it with new condition objects copied
     * field by field, so later edits to the copy do not reach the source's condition objects. The
     * copied conditions keep their original ids.
     */
    public void duplicateTrigger(Trigger src) {
        if (game.modifiedMapIdent.triggers != null && src != null) {
            Trigger tr = makeTrigger();
            copyTriggerValues(src, tr, "(copy)");

            ArrayList<ConditionOrEffect> x = toArrayList(src.getConditionsOrEffects());
            ArrayList<ConditionOrEffect> y = new ArrayList<ConditionOrEffect>();
            for (ConditionOrEffect ce : x) {
                ConditionOrEffect nce = new ConditionOrEffect(ce.getId());
                copyCondOrEffectValues(ce, nce);
                y.add(nce);
            }

            tr.setConditionsOrEffects(toCondOrEffArray(y));

            ArrayList<Trigger> trs = toArrayList(game.modifiedMapIdent.triggers);
            trs.add(tr);
            game.modifiedMapIdent.triggers = toTriggerArray(trs);
        }
    }

    /**
     * Shows one dialog for both creating and editing, prefilled from the trigger. The description
     * order is parsed first: blank text gives 0, a number is stored, anything else opens a warning
     * and leaves the dialog open with no other field saved. For example "3" stores 3, "" stores 0
     * and "1-2" warns.
     */
    public void editTriggerDatasheet(final Trigger tr, final boolean addToList) {
        if (tr == null) {
            return;
        }

        final ArtDialog ad = ArtDialog.makeArtDialog(getLifecycleActivity());
        ad.txtTitle.setText(R.string.mapedit_trigger_dialog_title);
        ad.txtMsg.setText(R.string.mapedit_trigger_dialog_msg);

        final EditText edName = injectEdit(ad);
        edName.setText(tr.name);
        edName.setHint(R.string.mapedit_trigger_dialog_name);

        final ZTSMultiToggleButton btIsLooping = injectZTSMultiToggleButton(ad);
        btIsLooping.initButton(new StateItem[]{
                new StateItem(Lang.getString(R.string.mapedit_trigger_dialog_loop_loop), null, "LOOP"),
                new StateItem(Lang.getString(R.string.mapedit_trigger_dialog_loop_once), null, "ONCE")}, (!tr.isLooping()) ? "ONCE" : "LOOP");

        final ZTSMultiToggleButton btIsObjective = injectZTSMultiToggleButton(ad);
        btIsObjective.initButton(new StateItem[]{
                new StateItem(Lang.getString(R.string.mapedit_trigger_dialog_is_obj_obj), null, "OBJ"),
                new StateItem(Lang.getString(R.string.mapedit_trigger_dialog_is_obj_not_obj), null, "NOTOBJ")}, (!tr.isObjective) ? "NOTOBJ" : "OBJ");

        final EditText edDescription = injectEdit(ad);
        edDescription.setText(tr.description);
        edDescription.setHint(R.string.mapedit_trigger_dialog_desc);

        final EditText edDescriptionOrder = injectEdit(ad);
        // The phone keypad also offers characters such as '+' and '-', which is why a format
        // failure can still occur.
        edDescriptionOrder.setInputType(InputType.TYPE_CLASS_PHONE);
        // Zero is treated as unset and shown as an empty field, matching the blank-means-0 rule on
        // save.
        if (tr.descriptionOrder > 0) {
            edDescriptionOrder.setText(String.valueOf(tr.descriptionOrder));
        }
        edDescriptionOrder.setHint(R.string.mapedit_trigger_dialog_desc_order);

        ad.btOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int errorIdStructural = 0;

                try {
                    String newDescOrder = edDescriptionOrder.getText().toString();
                    if (ZTSPacket.isStrEmpty(newDescOrder)) {
                        tr.descriptionOrder = 0;
                    } else {
                        tr.descriptionOrder = Integer.valueOf(newDescOrder);
                    }
                } catch (NumberFormatException e) {
                    errorIdStructural = R.string.mapedit_game_resize_err_format;
                }

                if (errorIdStructural != 0) {
                    final ArtDialog alertWarn = ArtDialog.makeArtDialog(getLifecycleActivity());
                    alertWarn.txtTitle.setText(R.string.ZTS_Warning);
                    alertWarn.txtMsg.setText(errorIdStructural);
                    alertWarn.btOK.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertWarn.cancel();
                        }
                    });
                    alertWarn.show();
                } else {
                    tr.name = edName.getText().toString();
                    tr.description = edDescription.getText().toString();
                    // The toggle keys are compared back to the strings given in initButton, so
                    // those keys must stay in step.
                    tr.isObjective = cmpString(btIsObjective.getCurrentStateKey(), "OBJ");
                    tr.setLooping(cmpString(btIsLooping.getCurrentStateKey(), "LOOP"));

                    // Only new triggers are appended; an existing one is already in the array and
                    // has been changed in place.
                    if (addToList) {
                        addTrigger(tr);
                    }
                    refreshTriggers();
                    ad.cancel();
                }

            }
        });
        ad.show();
    }

    /**
     * Maps the checked row of the second list onto the selected trigger's array by position, which
     * works because refreshConditionList builds the rows in the same order. Returns null without a
     * trigger or a checked row.
     */
    public ConditionOrEffect getSelectedCondOrEffect() {
        Trigger tr = getSelectedTrigger();
        int i = 0;
        int selectedPos = lvCondEffects.getCheckedItemPosition();
        ConditionOrEffect cEff = null;

        if (tr != null && selectedPos > -1) {

            for (ConditionOrEffect x : tr.getConditionsOrEffects()) {
                if (i == selectedPos) {
                    cEff = x;
                    break;
                }
                i++;
            }

        }
        return cEff;
    }

    /**
     * Same position walk as above over the map's trigger array, whose order matches the rows
     * refreshTriggers built.
     */
    public Trigger getSelectedTrigger() {
        int i = 0;
        int selectedPos = lvTriggers.getCheckedItemPosition();
        Trigger tr = null;
        if (selectedPos > -1 && game.modifiedMapIdent.triggers != null) {

            for (Trigger x : game.modifiedMapIdent.triggers) {
                if (i == selectedPos) {
                    tr = x;
                    break;
                }
                i++;
            }

        }
        return tr;
    }

    /**
     * Searches every trigger for the exact object, by reference, and selects both its trigger row
     * and its condition row. The condition list must be rebuilt for the new trigger before its row
     * is checked, and the panel is redrawn last; returns false if the object is in no trigger,
     * including null.
     */
    public boolean locateCondEffect(ConditionOrEffect aCond) {
        if (game.modifiedMapIdent.triggers != null) {
            int trCnt = 0;
            for (Trigger tr : game.modifiedMapIdent.triggers) {
                int condCnt = 0;
                for (ConditionOrEffect x : tr.getConditionsOrEffects()) {
                    if (aCond == x) {
                        lvTriggers.setItemChecked(trCnt, true);
                        refreshConditionList();
                        lvCondEffects.setItemChecked(condCnt, true);
                        refreshPanel();
                        return true;
                    }
                    condCnt++;
                }
                trCnt++;
            }
        }
        return false;
    }

    /**
     * Returns null while the map has no trigger array. A new trigger is on, runs once, has no
     * conditions and takes the next id TriggerManager derives from the current triggers.
     */
    public Trigger makeTrigger() {
        Trigger tr = null;
        if (game.modifiedMapIdent.triggers != null) {
            tr = new Trigger(TriggerManager.getNextTriggerID(game.modifiedMapIdent.triggers), new ConditionOrEffect[0]);
            tr.setOn(true);
            tr.setLooping(false);
        }
        return tr;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.map_edit_triggers_fragment, container, false);
        lvTriggers = (ListView) rootView.findViewById(R.id.lvTriggers);
        lvCondEffects = (ListView) rootView.findViewById(R.id.lvCondEffects);

        ImageButton btTriggerAdd = (ImageButton) rootView.findViewById(R.id.btTriggerAdd);
        ImageButton btTriggerCpy = (ImageButton) rootView.findViewById(R.id.btTriggerCpy);
        ImageButton btTriggerDelete = (ImageButton) rootView.findViewById(R.id.btTriggerDelete);
        ImageButton btCondEffectDel = (ImageButton) rootView.findViewById(R.id.btCondEffectDel);
        ImageButton btConditionAdd = (ImageButton) rootView.findViewById(R.id.btConditionAdd);
        btSave = (Button) rootView.findViewById(R.id.btSend);

        btObjXY = (Button) rootView.findViewById(R.id.btObjXY);
        btObj2XY = (Button) rootView.findViewById(R.id.btObj2XY);
        btAreaXY = (Button) rootView.findViewById(R.id.btAreaXY);

        btAreaXY1 = (Button) rootView.findViewById(R.id.btAreaXY1);

        edMessage = (EditText) rootView.findViewById(R.id.edMessage);
        spType = (Spinner) rootView.findViewById(R.id.spType);

        spObjType = (Button) rootView.findViewById(R.id.spObjType);
        edPlayer1 = (EditText) rootView.findViewById(R.id.edPlayer1);
        edPlayer2 = (EditText) rootView.findViewById(R.id.edPlayer2);
        edNr1 = (EditText) rootView.findViewById(R.id.edNr1);
        edNr2 = (EditText) rootView.findViewById(R.id.edNr2);
        edTrigger = (EditText) rootView.findViewById(R.id.edTrigger);
        cbInvert = (CheckBox) rootView.findViewById(R.id.cbInvert);
        // The game must be set before refreshTriggers, which reads it at once.
        game = MapEditActivity.getMf().game;
        mf = MapEditActivity.getMf();

        refreshTriggers();
        lvTriggers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvTriggers.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                refreshConditionList();

            }
        });
        lvTriggers.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Trigger tr = getSelectedTrigger();
                if (tr != null) {
                    editTriggerDatasheet(tr, false);
                }
                return true;
            }
        });
        lvCondEffects.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                refreshPanel();
            }
        });
        lvCondEffects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The panel listeners are added after the lists are first filled, and only then is the
        // pending coordinate applied, so its refreshPanel runs with all controls wired.
        refreshConditionList();
        addPanelControls();
        addTriggerCondButtons(btTriggerAdd, btTriggerCpy, btTriggerDelete, btCondEffectDel, btConditionAdd);

        addPanelButtons();
        rootView.setBackgroundColor(getLifecycleActivity().getResources().getColor(android.R.color.black));

        Log.v("MAPEDIT", "XY make: " + queryXYLocateInput + " col:" + queryXYResultCol);
        // A pending map pick is only applied when the stored condition is found again; the chosen
        // pair decides which of the condition's four coordinate pairs receives the result.
        if (queryXYLocateInput != EQueryXYLocateInput.NONE && queryXYResultCol > -1) {
            if (locateCondEffect(queryXYLocateCondition)) {
                ConditionOrEffect cc = getSelectedCondOrEffect();

                if (cc != null) {
                    switch (queryXYLocateInput) {
                        case OBJ_XY:
                            cc.setUnit1Col(queryXYResultCol);
                            cc.setUnit1Row(queryXYResultRow);
                            break;
                        case OBJ_XY2:
                            cc.setUnit2Col(queryXYResultCol);
                            cc.setUnit2Row(queryXYResultRow);
                            break;
                        case AREA_XY:
                            cc.setAreaCol1(queryXYResultCol);
                            cc.setAreaRow1(queryXYResultRow);
                            break;
                        case AREA_XY1:
                            cc.setAreaCol2(queryXYResultCol);
                            cc.setAreaRow2(queryXYResultRow);
                            break;
                    }
                    refreshPanel();
                }
            } else {
                Toast.makeText(getLifecycleActivity(), "ERROR locating back!!", Toast.LENGTH_SHORT).show();
            }
            // Resetting the column to -1 stops the same result from being applied on the next
            // rebuild.
            queryXYResultCol = -1;
            queryXYResultRow = -1;

        }
        return rootView;
    }

    /**
     * Lists the selected trigger's entries as id and type name, prefixed with "MISSING:" when
     * mandatory values for the world map are absent; with no trigger the list is cleared. Either
     * way the panel follows.
     */
    public void refreshConditionList() {
        Trigger tr = getSelectedTrigger();
        ArrayList<String> titles = new ArrayList<String>();

        if (tr != null) {
            for (ConditionOrEffect x : tr.getConditionsOrEffects()) {
                titles.add((x.isAllMandatoryGiven(game.mWorldMap) ? "" : "MISSING:") + x.getId() + ":" + TriggerManager.C_CONDITION_OR_EFFECT_TYPES.get(x.getTypeID()));
            }

            ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getLifecycleActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, titles);

            lvCondEffects.setAdapter(adapter);
            refreshPanel();
        } else {
            lvCondEffects.setAdapter(null);
            refreshPanel();
        }
    }

    /**
     * Copies the selected entry's values into the panel; with nothing selected only the input
     * visibility changes and the old values stay in the fields.
     */
    public void refreshPanel() {
        ConditionOrEffect cc = getSelectedCondOrEffect();
        refreshPanelInputVisibilities(cc);
        if (cc != null) {
            int selTypePos = TriggerManager.C_CONDITION_OR_EFFECT_TYPES.indexOfKey(cc.getTypeID());
            if (selTypePos > -1) {
                spType.setSelection(selTypePos);
            }
            showSelectedObjType();
            // Button text shows row before column, so row 5 column 8 reads "Obj 5/8".
            if (cc.getUnit1Col() != null) {
                btObjXY.setText("Obj " + cc.getUnit1Row() + "/" + cc.getUnit1Col());
            } else {
                btObjXY.setText("Obj X/Y");
            }

            // An area of all zeros is treated as unset and shows placeholder labels.
            if (cc.getAreaCol1() == 0 && cc.getAreaCol2() == 0 && cc.getAreaRow1() == 0 && cc.getAreaRow2() == 0) {
                btAreaXY.setText("Area X/Y");
                btAreaXY1.setText("to X/Y");
            } else {
                btAreaXY.setText("Area " + cc.getAreaRow1() + "/" + cc.getAreaCol1());
                btAreaXY1.setText("to " + cc.getAreaRow2() + "/" + cc.getAreaCol2());
            }
            edMessage.setText(cc.getMessage());
            if (cc.getPlayer1Nr() != null) {
                edPlayer1.setText(String.valueOf(cc.getPlayer1Nr()));
            } else {
                edPlayer1.setText("");
            }
            if (cc.getPlayer2Nr() != null) {
                edPlayer2.setText(String.valueOf(cc.getPlayer2Nr()));
            } else {
                edPlayer2.setText("");
            }

            if (cc.getTriggerID() > 0) {
                edTrigger.setText(String.valueOf(cc.getTriggerID()));
            } else {
                edTrigger.setText("");
            }

            if (cc.getInt1() != 0) {
                edNr1.setText(String.valueOf(cc.getInt1()));
            } else {
                edNr1.setText("");
            }
            if (cc.getInt2() != 0) {
                edNr2.setText(String.valueOf(cc.getInt2()));
            } else {
                edNr2.setText("");
            }

            cbInvert.setChecked(cc.isInverted);
        }
    }

    /**
     * Each name in the input list is looked up as a view id in this layout. With no entry selected
     * all are hidden; a type with no entry in the input map shows every input, and otherwise only
     * the listed names are shown. INVISIBLE keeps the hidden inputs' space in the layout.
     */
    public void refreshPanelInputVisibilities(ConditionOrEffect cc) {
        cbInvert.setVisibility((cc != null && cc.isCond) ? View.VISIBLE : View.GONE);

        String packageName = getLifecycleActivity().getPackageName();
        for (String x : TriggerManager.allInputNames) {
            View view = rootView.findViewById(this.getResources().getIdentifier(x, "id", packageName));
            if (cc == null) {
                view.setVisibility(View.INVISIBLE);
            } else {
                String[] inputVisibleByID = TriggerManager.C_CONDITION_OR_EFFECT_INPUTS.get(cc.getTypeID());
                if (inputVisibleByID != null) {
                    boolean setVisible = false;
                    for (String visId : inputVisibleByID) {
                        if (cmpString(x, visId)) {
                            setVisible = true;
                            break;
                        }
                    }
                    if (setVisible) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces a null trigger array with an empty one, so from here on the null checks elsewhere
     * pass, then rebuilds the rows with a "MISSING:" prefix for incomplete triggers and refreshes
     * the condition list beneath.
     */
    public void refreshTriggers() {
        if (game.modifiedMapIdent.triggers == null) {
            game.modifiedMapIdent.triggers = new Trigger[0];
        }

        ArrayList<String> titles = new ArrayList<String>();
        if (game.modifiedMapIdent.triggers != null) {
            for (Trigger tr : game.modifiedMapIdent.triggers) {
                titles.add((tr.isAllCondOrEffMandatoryGiven(game.mWorldMap) ? "" : "MISSING:") + tr.getId() + ":" + tr.getName());
            }
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(getLifecycleActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, titles);
        lvTriggers.setAdapter(adapter);

        refreshConditionList();
    }

    /**
     * Unit type ids of -1 and 0 both mean no unit; any other id is shown by the name of its sample
     * unit.
     */
    void showSelectedObjType() {
        ConditionOrEffect cc = getSelectedCondOrEffect();
        if (cc != null) {
            int selTypeID = cc.getUnitTypeID();
            if (selTypeID == -1 || selTypeID == 0) {
                spObjType.setText("-NO UNIT-");
            } else {
                Unit x = UnitSamples.getSample(selTypeID);
                spObjType.setText(x.name());
            }
        }
    }

    /**
     * Copies the fixed-size array into a growable list so entries can be added or removed; the
     * array must not be null.
     */
    public ArrayList<ConditionOrEffect> toArrayList(ConditionOrEffect[] a) {
        ArrayList<ConditionOrEffect> x = new ArrayList<ConditionOrEffect>();
        for (int i = 0; i < a.length; i++) {
            x.add(a[i]);
        }
        return x;
    }

    public ArrayList<Trigger> toArrayList(Trigger[] a) {
        ArrayList<Trigger> x = new ArrayList<Trigger>();
        for (int i = 0; i < a.length; i++) {
            x.add(a[i]);
        }
        return x;
    }

    /**
     * Rebuilds an array in list order; an empty list gives an empty array, never null.
     */
    public ConditionOrEffect[] toCondOrEffArray(ArrayList<ConditionOrEffect> ar) {
        ConditionOrEffect[] a = new ConditionOrEffect[ar.size()];
        int i = 0;

        for (ConditionOrEffect inTeam : ar) {
            a[i] = inTeam;
            i++;
        }

        return a;
    }

    public Trigger[] toTriggerArray(ArrayList<Trigger> ar) {
        Trigger[] a = new Trigger[ar.size()];
        int i = 0;

        for (Trigger inTeam : ar) {
            a[i] = inTeam;
            i++;
        }

        return a;
    }

    /**
     * Names which coordinate pair a pending map pick is for; NONE means none is pending.
     */
    enum EQueryXYLocateInput {
        NONE, OBJ_XY, OBJ_XY2, AREA_XY, AREA_XY1
    }
}
