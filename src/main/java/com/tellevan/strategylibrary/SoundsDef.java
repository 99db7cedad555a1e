package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.files.LoadSounds;

import java.util.ArrayList;

/**
 * The sound registry filled by LoadSounds: sound files (by sound id), named packs, and per pack
 * the weighted list of sound ids one is picked from.
 */
public class SoundsDef {
	/** Pack ids not given in the data count up from here. */
	public static int lastAutoIncrementValue = 100000;
	public static ArrayList<String> soundFiles = new ArrayList<String>();
	public static SparseArrayToGson<int[]> packs = new SparseArrayToGson<int[]>();

	/** A named pack of sounds. */
	public static class SoundPack {
		public int id;
		public String soundPackName;

		public SoundPack(int id, String soundPackName) {
			this.id = id;
			this.soundPackName = soundPackName;
		}
	}

	public static int nextID() {
		return ++lastAutoIncrementValue;
	}

	public static void addSoundPackName(String name, int id) {
		if (LoadSounds.soundPacks == null) LoadSounds.soundPacks = new SparseArrayToGson<SoundPack>();
		LoadSounds.soundPacks.put(id, new SoundPack(id, name));
	}

	/** Returns the sound id of the file, registering it once. */
	public static int addSound(String fileName) {
		int i = soundFiles.indexOf(fileName);
		if (i < 0) {
			soundFiles.add(fileName);
			i = soundFiles.size() - 1;
		}
		return i;
	}
}
