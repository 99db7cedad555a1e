/*
 * Defers building a MapIdent until getMapIdent is called, then caches it. The source is a ready
 * ident, a MapIdentHolder, or a JSON asset file read through the application context. Non-null
 * values in an UpdateAttributes, set earlier with addUpdateAttributes, override the asset file's
 * fields. On first load the ident's initTriggerObjectives runs, except for an ident passed in
 * directly, which is returned as given.
 */
package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.files.FileManager;

public class MapIdentLazy
{
    private MapIdent mapIdent;
    private MapIdentHolder mapIdentHolder;
    public String mapKey;
    public boolean isRandomMap;

    private String filenameAndPath;
    private UpdateAttributes updateAttributes;  //pass in the attributes to overwrite with asset file

    public MapIdentLazy(MapIdent mapIdent, boolean isRandomMap)
    {
        this.isRandomMap = isRandomMap;
        this.mapIdent = mapIdent;
        this.mapKey = mapIdent.mapKey;
    }
    /**
     * mapKey is left null here, and getMapIdent does not set it on the holder path.
     */
    public MapIdentLazy(MapIdentHolder mapIdentHolder, boolean isRandomMap)
    {
        this.isRandomMap = isRandomMap;
        this.mapIdentHolder = mapIdentHolder;
    }
    /**
     * Sets only the key; no source for getMapIdent is given.
     */
    public MapIdentLazy(String mapKey)
    {
        this.mapKey = mapKey;
    }

    /** @param filenameAndPath Full filepath from assets folder */
    public MapIdentLazy(String filenameAndPath, boolean isRandomMap)
    {
        this.isRandomMap = isRandomMap;
        this.filenameAndPath = filenameAndPath;
    }
    public void addUpdateAttributes(UpdateAttributes updateAttributes)
    {
        this.updateAttributes = updateAttributes;

        // Copies the key at once, even a null one; a later asset load resets mapKey from the
        // loaded ident.
        this.mapKey = updateAttributes.mapKey;
    }
    /** Asset file values are overwritten with any non-null properties passed into UpdateAttributes */
    public static class UpdateAttributes
    {
        private String fileName, mapKey;
        /**
         * Boxed Booleans so that null means keep the asset file's value.
         */
        private Boolean isPublishedOnDeviceDesignedMap, isLockableMap, isNonLockableButGemPayingMap;
        private Maps.EMapTypes mapType;

        public UpdateAttributes(String fileName, String mapKey, Boolean isPublishedOnDeviceDesignedMap)
        {
            this.fileName = fileName;
            this.mapKey = mapKey;
            this.isPublishedOnDeviceDesignedMap = isPublishedOnDeviceDesignedMap;
        }
        public UpdateAttributes(String fileName, String mapKey, Boolean isPublishedOnDeviceDesignedMap, Boolean isLockableMap, Boolean isNonLockableButGemPayingMap, Maps.EMapTypes mapType)
        {
            this.fileName = fileName;
            this.mapKey = mapKey;
            this.isPublishedOnDeviceDesignedMap = isPublishedOnDeviceDesignedMap;
            this.isLockableMap = isLockableMap;
            this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
            this.mapType = mapType;
        }
    }
    public MapIdent getMapIdent()
    {
        // The cached ident short-circuits, so the asset read, the overrides and
        // initTriggerObjectives run at most once per instance.
        if(mapIdent == null)
        {
            if(mapIdentHolder != null)
                mapIdent = mapIdentHolder.getMapIdent();

            if(filenameAndPath != null)
            {
                mapIdent = new Gson().fromJson(FileManager.readAssetTextFile(ZTSApplication.getContext().getAssets(), filenameAndPath), MapIdent.class);
                if(updateAttributes != null)
                {
                    if(updateAttributes.fileName != null)
                        mapIdent.fileName = updateAttributes.fileName;
                    if(updateAttributes.mapKey != null)
                        mapIdent.mapKey = updateAttributes.mapKey;
                    if(updateAttributes.isPublishedOnDeviceDesignedMap != null)
                        mapIdent.isPublishedOnDeviceDesignedMap = updateAttributes.isPublishedOnDeviceDesignedMap;
                    if(updateAttributes.isLockableMap != null)
                        mapIdent.isLockableMap = updateAttributes.isLockableMap;
                    if(updateAttributes.isNonLockableButGemPayingMap != null)
                        mapIdent.isNonLockableButGemPayingMap = updateAttributes.isNonLockableButGemPayingMap;
                    if (updateAttributes.mapType != null)
                        mapIdent.mapType = updateAttributes.mapType;
                }

                // Keeps the public mapKey in step with the ident after any override.
                this.mapKey = mapIdent.mapKey;
            }

            mapIdent.initTriggerObjectives();
        }

        return(mapIdent);
    }
}
