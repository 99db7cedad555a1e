/*
 * Shows a dialog where the player enters a map name and a row and column count and picks one of
 * two modes, then opens the map editor on a new map. onCreateView binds the fields and wires the
 * create button. A click runs checkSettings, and only on success calls startRandomGame or
 * startSkirmishGame, chosen by the rbRandom radio button, then dismisses the dialog. Both start
 * methods, like the static startRandomGameBasedOnRandomMap that starts from an existing map
 * identity, fill GameForm's shared static fields and then launch the GameForm activity through an
 * intent with no extras.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

public class MapEditTypeSetupFragment extends DialogFragment
{
    /**
     * The view fields stay null until onCreateView binds them, and only the create button's click
     * handler reads them.
     */
    EditText edSizeColumn;
    RadioButton rbSkirmish;
    RadioButton rbRandom;
    EditText edSizeRow;
    EditText edMapName;
    Button    btCreate;

    /**
     * Shows a warning dialog with the first problem found and returns false, or returns true when
     * all inputs pass. Both start methods parse the size fields again without catching errors, so
     * they must run only after this returns true.
     */
    private boolean checkSettings()
    {
        String errText = null;

        // Both sizes start at Integer.MAX_VALUE, so text that fails to parse leaves a huge value
        // rather than zero. Example: rows "12" and columns "abc" leave columns at MAX_VALUE, which
        // passes the empty and positive test and is then reported by the maximum-size check
        // whenever Defines.getMaxMapSize() is below MAX_VALUE.
        int mapSizeRows    = Integer.MAX_VALUE;
        int mapSizeColumns = Integer.MAX_VALUE;
        // If the rows parse fails, the columns parse is skipped and both keep their start value;
        // the exception is swallowed so the checks below pick the message.
        try
        {
            mapSizeRows    =Integer.valueOf(edSizeRow.getText().toString());
            mapSizeColumns =Integer.valueOf(edSizeColumn.getText().toString());
        }
        catch (Exception ex)
        {
        }


        // The checks run in this order and only the first failure is shown: missing or non-positive
        // size, then size above the maximum, then missing name.
        if (ZTSPacket.isStrEmpty (edSizeRow.getText().toString()) ||
            ZTSPacket.isStrEmpty (edSizeColumn.getText().toString()) ||
            mapSizeRows <= 0 || mapSizeColumns <= 0)
        {
            errText = Lang.getString(R.string.map_edit_type_err_no_map_size);
        }
        else if (mapSizeRows >  Defines.getMaxMapSize() ||
                 mapSizeColumns  > Defines.getMaxMapSize())
        {
            // The limit is passed into the localized text so the warning states the allowed
            // maximum.
            errText = Lang.getString(R.string.map_edit_type_err_big_map_size1, String.valueOf(Defines.getMaxMapSize()));
        }
        else if (ZTSPacket.isStrEmpty(edMapName.getText().toString()))
        {
            errText = Lang.getString(R.string.map_edit_type_err_no_map_name);
        }

        if (errText != null)
        {
            // The OK button only closes the warning, and the entry dialog stays open so the user
            // can correct the fields.
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
            artDialog.txtTitle.setText(R.string.ZTS_Warning);
            artDialog.txtMsg.setText(errText);
            artDialog.btOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    artDialog.cancel();
                }
            });
            artDialog.show();
            return false;
        }
        return true;
    }

    /**
     * Builds a MapIdent whose key and file name are the same new custom map ID, typed FIX, with
     * the typed name as display name and the entered sizes. It then fills a fresh set of GameForm
     * create parameters for an editable draft with no players.
     */
    private void startRandomGame()
    {
        String mapNewName = Maps.getCustomMapID();
        MapIdent createThisGameMapIdent = new MapIdent(mapNewName, Maps.EMapTypes.FIX, mapNewName, edMapName.getText().toString(),
                                                       Integer.valueOf(edSizeRow.getText().toString()),
                                                       Integer.valueOf(edSizeColumn.getText().toString()), null);

        // A new MapCreateParam is built on each launch, so no parameter set by an earlier launch
        // carries over.
        GameForm.createThisGame = new GameForm.MapCreateParam();
        GameForm.isModifyMode         = true;
        GameForm.isModifyUnitsMode    = GameForm.isModifyMode;
        GameForm.createThisGameModifyMapIdent = createThisGameMapIdent;
        GameForm.createThisGame.isMapDesignDraft= true;
        // mapName gets the generated ID, not the typed name; the typed name is kept only in the
        // MapIdent.
        GameForm.createThisGame.mapName = mapNewName;

        GameForm.createThisGame.gameName = null;
        GameForm.createThisGame.password = null;
        GameForm.createThisGame.bet = null;
        GameForm.createThisGame.mapSizeRow = createThisGameMapIdent.sizeRows;
        GameForm.createThisGame.mapSizeColumn = createThisGameMapIdent.sizeColumns;
        GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
        GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
        GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
        GameForm.createThisGame.mapTechs = WorldMap.EMapTechs.NO;
        GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
        GameForm.createThisGame.tileTerrain = null;
        // An empty array, not null: this path starts the editor with no player slots.
        GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[0];

        // FLAG_ACTIVITY_CLEAR_TOP makes an existing GameForm in the task come to the top,
        // finishing the activities above it, instead of stacking a second one.
        Intent gameSetupIntent = new Intent(getActivity(), GameForm.class);
        gameSetupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GameSetupFragment.befLaunch(getActivity());
        startActivity(gameSetupIntent);
    }

    /**
     * Same launch as startRandomGame, but it starts from a given map identity and activity, so it
     * works without this dialog. It changes the object returned by cloneMe rather than the
     * argument: a new ID as both file name and key, type FIX, and isPublishedOnDeviceDesignedMap
     * cleared.
     */
    public static void startRandomGameBasedOnRandomMap(Activity activity, MapIdent mapIdentRandomMap)
    {
        final MapIdent createThisGameMapIdent = mapIdentRandomMap.cloneMe();
        createThisGameMapIdent.fileName = createThisGameMapIdent.mapKey = Maps.getCustomMapID();
        createThisGameMapIdent.mapType = Maps.EMapTypes.FIX;
        createThisGameMapIdent.isPublishedOnDeviceDesignedMap = false;
        GameForm.createThisGame = new GameForm.MapCreateParam();
        GameForm.isModifyMode = true;
        GameForm.isModifyUnitsMode = GameForm.isModifyMode;
        GameForm.createThisGameModifyMapIdent = createThisGameMapIdent;
        GameForm.createThisGame.isMapDesignDraft = true;
        GameForm.createThisGame.mapName = createThisGameMapIdent.mapKey;
        GameForm.createThisGame.gameName = null;
        GameForm.createThisGame.password = null;
        GameForm.createThisGame.bet = null;
        // The sizes come from the source map, not from user input.
        GameForm.createThisGame.mapSizeRow = createThisGameMapIdent.sizeRows;
        GameForm.createThisGame.mapSizeColumn = createThisGameMapIdent.sizeColumns;
        GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
        GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
        GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
        GameForm.createThisGame.mapTechs = WorldMap.EMapTechs.NO;
        GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
        GameForm.createThisGame.tileTerrain = null;
        GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[0];

        Intent gameSetupIntent = new Intent(activity, GameForm.class);
        gameSetupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GameSetupFragment.befLaunch(activity);
        activity.startActivity(gameSetupIntent);
    }

    /**
     * Same as startRandomGame, except the MapIdent is typed TUTO and two players are added.
     */
    private void startSkirmishGame()
    {
        String mapNewName = Maps.getCustomMapID();
        MapIdent createThisGameMapIdent = new MapIdent(mapNewName, Maps.EMapTypes.TUTO, mapNewName,edMapName.getText().toString(),
                                                       Integer.valueOf(edSizeRow.getText().toString()),
                                                       Integer.valueOf(edSizeColumn.getText().toString()), null);

        GameForm.createThisGame = new GameForm.MapCreateParam();
        GameForm.isModifyMode         = true;
        GameForm.isModifyUnitsMode    = GameForm.isModifyMode;
        GameForm.createThisGameModifyMapIdent = createThisGameMapIdent;
        GameForm.createThisGame.isMapDesignDraft= true;

        GameForm.createThisGame.mapName = mapNewName;
        GameForm.createThisGame.gameName = null;
        GameForm.createThisGame.password = null;
        GameForm.createThisGame.bet = null;
        GameForm.createThisGame.mapSizeRow = createThisGameMapIdent.sizeRows;
        GameForm.createThisGame.mapSizeColumn = createThisGameMapIdent.sizeColumns;
        GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
        GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
        GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
        GameForm.createThisGame.mapTechs = WorldMap.EMapTechs.NO;
        GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
        GameForm.createThisGame.tileTerrain = null;
        // one human and one AI placeholder player
        GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[2];

        GameForm.MapCreateParamPlayer playerTempHuman = new GameForm.MapCreateParamPlayer("P1", 0, 0, Defines.EController.HUMAN, Defines.EColors.BLUE, "GlobalID1", null);
        GameForm.createThisGame.players[0] = playerTempHuman;

        GameForm.MapCreateParamPlayer playerTemp = new GameForm.MapCreateParamPlayer("P2", 0, 0, Defines.EController.AI1, Defines.EColors.GREEN, "GlobalID2", null);
        GameForm.createThisGame.players[1] = playerTemp;

        Intent gameSetupIntent = new Intent(getActivity(), GameForm.class);
        gameSetupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        GameSetupFragment.befLaunch(getActivity());
        startActivity(gameSetupIntent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void switchMode()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a dialog whose window background is black at alpha 130 of 255, so what lies
        // behind shows through dimmed; a touch outside the window cancels it.
        Dialog dialog   = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
        LayoutInflater li     = getActivity().getLayoutInflater();
        View view       = li.inflate(R.layout.map_edit_type_setup_fragment, null);
        Drawable dwBack = new ColorDrawable(Color.BLACK);
        dwBack.setAlpha(130);
        dialog.getWindow().setBackgroundDrawable(dwBack);
        dialog.getWindow().setContentView(view);

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width  = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity= Gravity.CENTER;

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.map_edit_type_setup_fragment, container);

        btCreate = (Button) view.findViewById(R.id.btCreate);
        // The listener is attached before the other fields are bound, which works because it reads
        // them only on a click, after onCreateView has returned.
        btCreate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (checkSettings())
                {
                    // Only rbRandom decides the path; whenever it is unchecked, the skirmish setup
                    // runs, whatever rbSkirmish shows.
                    if (rbRandom.isChecked())
                    {
                        startRandomGame();
                    }
                    else
                    {
                        startSkirmishGame();
                    }
                    // The dialog is dismissed only after a launch; when validation fails it stays
                    // open behind the warning.
                    dismiss();
                }
            }
        });
        edMapName = (EditText) view.findViewById(R.id.edMapName);
        edSizeRow = (EditText) view.findViewById(R.id.edSizeRow);
        edSizeColumn = (EditText) view.findViewById(R.id.edSizeColumn);
        rbSkirmish = (RadioButton)view.findViewById(R.id.rbSkirmish);
        rbRandom   = (RadioButton)view.findViewById(R.id.rbRandom);

        return view;
    }

}
