package com.tellevan.strategylibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.core.settings.Settings;
import com.tellevan.strategylibrary.files.LoadSounds;

import java.util.HashMap;

/**
 * Plays the game-screen sounds. A sound event is resolved to a pack of SoundsDef: a unit's own
 * pack from its definition's soundDefinition (event name -> pack name), else the pack named after
 * the event; one sound of the pack is picked by weight and played from the assets.
 */
public class Sounds {
	/** Event name -> pack id of the packs named after events; filled by loadPacksOnMapLoad. */
	static HashMap<String, Integer> eventPacks = new HashMap<String, Integer>();

	/** Resolves the event packs once the sound definitions are loaded (a map is being opened). */
	public static void loadPacksOnMapLoad() {
		eventPacks.clear();
		for (Ui.UiUnit.ESoundEvents e : Ui.UiUnit.ESoundEvents.values()) {
			int id = LoadSounds.translateSoundPackIDString(e.name());
			if (id > -1) eventPacks.put(e.name(), id);
		}
	}

	public static void playGlobalSound(GameForm mf, Ui.UiUnit.ESoundEvents event) {
		if (!Settings.isUnitVoices()) return;
		Integer pack = eventPacks.get(event.name());
		if (pack != null) playPack(mf, pack);
	}

	public static void playSoundFor(GameForm mf, Ui.UiUnit uiUnit, Ui.UiUnit.ESoundEvents event) {
		if (!Settings.isUnitVoices() || uiUnit == null || mf == null) return;
		// other players' units speak only with "All voices" on
		if (!Settings.isAllVoices() && uiUnit.unit.getPlayer() != mf.game.turnHandler.currentObservingPlayer) return;
		Integer pack = null;
		Ui.UiUnit.UnitDefinition def = Ui.getUnitDefinitionWithCosmetics(uiUnit.unit);
		if (def != null && def.soundDefinition != null && def.soundDefinition.get(event.name()) != null) {
			int id = LoadSounds.translateSoundPackIDString(def.soundDefinition.get(event.name()));
			if (id > -1) pack = id;
		}
		if (pack == null) pack = eventPacks.get(event.name());
		if (pack != null) playPack(mf, pack);
	}

	static void playPack(GameForm mf, int packId) {
		int[] sounds = SoundsDef.packs.get(packId);
		if (sounds == null || sounds.length == 0 || mf == null) return;
		String file = SoundsDef.soundFiles.get(ZTSRandomize.arrayGetRandom(sounds));
		try {
			AssetFileDescriptor afd = mf.getAssets().openFd(file);
			MediaPlayer mp = new MediaPlayer();
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer p) {
					p.release();
				}
			});
			mp.prepare();
			mp.start();
		} catch (Exception e) {
			Log.e("Sounds", "cannot play " + file + ": " + e.getMessage());
		}
	}
}
