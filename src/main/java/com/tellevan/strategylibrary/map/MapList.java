package com.tellevan.strategylibrary.map;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.AccountDataHandler;

import java.util.ArrayList;

/** Includes function to check if this list requires another list's maps to be finished first. */
public class MapList
{
    public int mapListID, buttonResID;
    public String listNameTxtID;
    public Maps.EMapTypes mapTypes;
    public volatile ArrayList<MapIdentLazy> mapNamesArr = new ArrayList<>();
    public boolean isEnabled = true;
    public Integer mapListIDRequired;               //Allow the ability to require players to complete maps from another pack to unlock MapList's associated levels
    public boolean isLoadedFromJson = false;

    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes)
    {
        this.mapListID = mapListID;
        this.buttonResID = buttonResID;
        this.mapTypes = mapTypes;
    }
    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes, boolean isEnabled)
    {
        this(mapListID, buttonResID, mapTypes);
        this.isEnabled = isEnabled;
    }
    /**
     * A null requiredFinishedMapListID means isLockedCampaign always returns false.
     */
    public MapList(int mapListID, int buttonResID, Maps.EMapTypes mapTypes, boolean isEnabled, Integer requiredFinishedMapListID)
    {
        this(mapListID, buttonResID, mapTypes, isEnabled);

        mapListIDRequired = requiredFinishedMapListID;
    }

    /**
     * Checks the stored account data for each map key in the required list. If the required list
     * holds no maps, this never locks. Each call builds a new AccountDataHandler.
     */
    public boolean isLockedCampaign()  //locked while any map of the required list isn't completed
    {
        if(mapListIDRequired == null)
            return(false);

        MapList reqList = Maps.mapLists.get(mapListIDRequired.intValue());
        // The map list is fetched again through Maps by ID rather than read from
        // reqList.mapNamesArr.
        ArrayList<MapIdentLazy> reqMapList = Maps.getMapList(ZTSApplication.getContext(), reqList.mapListID);

        AccountDataHandler accountDataHandler = new AccountDataHandler(ZTSApplication.getContext());
        for(MapIdentLazy iMapIdentLazy : reqMapList)
            if(!accountDataHandler.getAccountData().isMapCompleted(iMapIdentLazy.mapKey))
                return(true);

        return(false);
    }
}
