/*
 * Reads sound pack definitions from the sounds json and registers them in SoundsDef. Each
 * container uses its systemId or, when that is missing, the next ID from SoundsDef.nextID. Its
 * name is registered, and its sounds are expanded by weight into an int array that is appended to
 * SoundsDef.packs. translateSoundPackIDString looks a pack name up in soundPacks by comparing
 * names.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.SoundsDef;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.Iterator;

/**	Manager for loading game sounds
 * */
public class LoadSounds {
	
	/** Exception messages accumulate here */
    public static ThrowedExceptions throwLoadSoundsException = new ThrowedExceptions();

    public static class SoundsDefContainer {
        SoundsDefItem[] items;
        String packIDString;
        Integer systemId;
    }

    public static class SoundsDefItem {
        float weight;
        String fileName;
    }

    /**	sound packs searched by name in translateSoundPackIDString */
    public static SparseArrayToGson<SoundsDef.SoundPack> soundPacks;

    public static void loadSoundsDefFromJson() {
        throwLoadSoundsException.clear();
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
        SoundsDefContainer[] containerLoad = null;
        String json = FileManager.readAssetTextFile(assetManager, Defines.fileSoundsDef);
        if (json == null) return;
        try {
            containerLoad = gson.fromJson(json, SoundsDefContainer[].class);
        } catch (Exception x) {
            throwLoadSoundsException.append("SoundsDefContainer Json ERROR:" + Defines.fileSoundsDef + " x:" + Log.getStackTraceString(x) + ":" + json);
            return;
        }
        for (SoundsDefContainer container : containerLoad) {
            Integer systemId = container.systemId;
            // An ID from the json takes priority, so fixed pack IDs can be kept across loads.
            if (systemId == null) systemId = SoundsDef.nextID();
            SoundsDef.addSoundPackName(container.packIDString, systemId);
            // each sound is added as many times as its weight
            ArrayList<Integer> soundList = new ArrayList<>();
            if (container.items != null) for (SoundsDefItem item : container.items) {
                   if (item== null) continue;
                // Each file is registered once, and only the value returned for it is repeated.
                int res = SoundsDef.addSound(item.fileName);
                // The float weight is compared directly, so it rounds up: weight 2.5 adds the
                // sound three times (i = 0, 1, 2), and a weight of 0 or below adds nothing.
                for (int i = 0; i < item.weight; i++) {
                    soundList.add(res);
                }
            }
            int[] res = new int[soundList.size()];
            int x = 0;
            for (Iterator<Integer> iterator = soundList.iterator(); iterator.hasNext(); x++) {
                res[x] = iterator.next();
            }
            // Packs are stored only when SoundsDef.packs exists, but the name is registered in
            // either case.
            if (SoundsDef.packs != null) SoundsDef.packs.append(systemId, res);
        }
    }

    /**
     * @return soundpack int ID, otherwise -1
     */
    public static int translateSoundPackIDString(String soundPackName) {
        // Linear search in which the first pack with a matching name wins; -1 is returned when
        // soundPacks is null or nothing matches.
        if (soundPacks != null) for (int i = 0; i < soundPacks.size(); i++) {
            SoundsDef.SoundPack soundPack = soundPacks.valueAt(i);
            if (ZTSPacket.cmpString(soundPack.soundPackName, soundPackName)) return soundPack.id;
        }
        return -1;
    }
	
}
