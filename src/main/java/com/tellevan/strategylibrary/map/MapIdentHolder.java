/*
 * Keeps one MapIdent either as an object or as a compressed JSON string, and converts between the
 * two on demand. compressYourself serializes with Gson, compresses through ZTSPacket.Serializing
 * and drops the object. getMapIdent reverses this and can keep the result. The converting methods
 * are synchronized and both fields are volatile, so isCompressed can be read without taking the
 * lock.
 */
package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;

public class MapIdentHolder
{
    volatile MapIdent mapIdent;
    volatile String zippedB64edMapIdent;

    public MapIdentHolder(MapIdent mapIdent)
    {
        this.mapIdent = mapIdent;
    }
    public MapIdentHolder(MapIdent mapIdent, boolean compressYourself, Gson gson)
    {
        this.mapIdent = mapIdent;
        if(compressYourself)
            compressYourself(gson);
    }
    public MapIdentHolder(String zippedB64edMapIdent)
    {
        this.zippedB64edMapIdent = zippedB64edMapIdent;
    }
    synchronized public void compressYourself(Gson gson)
    {
        // Already compressed: returning here makes repeated calls cheap and stops a null mapIdent
        // from being serialized over the stored string.
        if(zippedB64edMapIdent != null)
            return;

        if(gson == null)
            gson = new Gson();

        String mapIdentJson = gson.toJson(mapIdent);
        zippedB64edMapIdent = ZTSPacket.Serializing.getStringZipped(mapIdentJson);
        if(zippedB64edMapIdent == null)
            throw new RuntimeException("Mapident Compressing error");

        // From here on isCompressed reports true, and getMapIdent rebuilds the object from the
        // string.
        mapIdent = null;
    }
    public String getCompressedMapIdent()
    {
        // This check runs outside the lock; compressYourself checks again under it.
        if(!isCompressed())
            compressYourself(new Gson());

        return(zippedB64edMapIdent);
    }
    synchronized public MapIdent getMapIdent()
    {
        return(getMapIdent(new Gson(), true));
    }

    /** @param keepDecompressed If true, the decompressed MapIdent replaces the compressed content within this holder */
    synchronized public MapIdent getMapIdent(Gson dictionary, boolean keepDecompressed)
    {
        if(zippedB64edMapIdent != null)
        {
            if (dictionary == null)
                dictionary = new Gson();

            MapIdent mapIdentDecompressed = dictionary.fromJson(ZTSPacket.Serializing.getStringUnzipped(zippedB64edMapIdent), MapIdent.class);
            // When false the holder stays compressed, so each call decodes a fresh object and
            // changes to it are not kept.
            if(keepDecompressed)
            {
                mapIdent = mapIdentDecompressed;
                zippedB64edMapIdent = null;
            }
            return(mapIdentDecompressed);
        }

        return(mapIdent);
    }

    public boolean isCompressed()
    {
        return(zippedB64edMapIdent != null);
    }
}
