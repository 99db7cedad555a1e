/*
 * Maps keys to MapIdentHolders as a HashMap subclass. Building it from a plain key-to-MapIdent map
 * wraps and compresses every entry at once, with one shared Gson.
 */
package com.tellevan.strategylibrary.map;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Set;

public class MapIdentHolderList extends HashMap<String, MapIdentHolder>
{
    private static final long serialVersionUID = 6898074082655851997L;

    public MapIdentHolderList()
    {

    }
    public MapIdentHolderList(HashMap<String, MapIdent> mapIdentList)
    {
        super();

        Set<String> mapKeys = mapIdentList.keySet();
        Gson gson = new Gson();
        for(String iMapKey : mapKeys)
            this.put(iMapKey, new MapIdentHolder(mapIdentList.get(iMapKey), true, gson));

    }
    public void compressAll()
    {
        Set<String> mapKeys = this.keySet();
        Gson gson = new Gson();
        // Holders that are already compressed return at once, so calling this twice does no extra
        // work.
        for(String iMapKey : mapKeys)
            get(iMapKey).compressYourself(gson);
    }
}
