/*
 * Plays looping background music with one cached MediaPlayer per music type, all held in static
 * state shared across the app. start picks a random track for a type from Defines on first use and
 * resumes the cached player after that. currentMusic holds what is playing (-1 for none) and
 * previousMusic what played before, so MUSIC_PREVIOUS can resume it after pause or release. pause
 * keeps the players for reuse, while release stops and frees them all and empties the cache, so
 * the next start creates players with newly chosen tracks.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.library.zts.Prefs;

import java.util.Collection;
import java.util.HashMap;

public class MusicManager {

    private static final String TAG = "MusicManager";

    /**
     * -1 is also the "nothing playing" value of currentMusic and previousMusic; start swaps
     * MUSIC_PREVIOUS for previousMusic before anything else uses it.
     */
    public static final int MUSIC_PREVIOUS = -1;
    public static final int MUSIC_MENU = 0;
    public static final int MUSIC_GAME = 1;
    public static final int MUSIC_END_GAME = 2;

    /**
     * Keyed by music type. A value can be null when MediaPlayer.create failed, which is why every
     * loop skips nulls.
     */
    private static HashMap<Integer, MediaPlayer> players = new HashMap<>();

    private static int currentMusic = -1;
    private static int previousMusic = -1;

    /**
     * Returns a fixed full volume of 1 whatever the context; start and updateVolumeFromPrefs both
     * use it.
     */
    public static float getMusicVolume(Context c) {
    	return 1;
    }

    /**
     * Pauses without releasing, so a later start on the same type resumes the same track where it
     * stopped.
     */
    public static void pause() {
        for (MediaPlayer player : players.values()) {
            // a failed create left null for its type
            if (player != null && player.isPlaying()) player.pause();
        }

        if (currentMusic != -1) {
            previousMusic = currentMusic;
            Log.d(TAG, "Previous music was [" + previousMusic + "]");
        }
        currentMusic = -1;

        Log.d(TAG, "PAUSED: Current music is now [" + currentMusic + "]");
    }

    /**
     * pause clears currentMusic first, so the following start is not skipped as already playing.
     * If the music preference is off, everything stays paused.
     */
    public static void refreshPrefChanged(Context c, int musicType) {
        pause();
        start(c, musicType);
    }

    public static void release() {
        Log.d(TAG, "Releasing media players");

        // c is the map's live values view, so clearing it empties players itself.
        Collection<MediaPlayer> c = players.values();
        for (MediaPlayer player : c) {
            if (player == null) continue;
            try {
                if (player.isPlaying()) player.stop();
                player.release();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        c.clear();

        if (currentMusic != -1) {
            previousMusic = currentMusic;
            Log.d(TAG, "Previous music was [" + previousMusic + "]");
        }
        currentMusic = -1;

        Log.d(TAG, "RELEASE: Current music is now [" + currentMusic + "]");
    }

    public static void start(Context c, int musicType) {
        start(c, musicType, false, false);
    }

    /**
     * Four gates run in order: the music preference, the already-playing check unless forceStart,
     * resolving MUSIC_PREVIOUS, then the same-track check unless forceReplay. For example, with
     * menu music playing, start(MUSIC_GAME) returns at the second gate; with forceStart it pauses
     * the menu player, sets previousMusic to MUSIC_MENU and plays game music.
     */
    public static void start(Context c, int musicType, boolean forceStart, boolean forceReplay) {
        if (!Prefs.getBool(c, SettingsFragment.PREF_KEY_MUSIC, true)) {
            return;
        }

        if (!forceStart && currentMusic > -1) {
            // music is already playing
            return;
        }

        if (musicType == MUSIC_PREVIOUS) {
            Log.d(TAG, "Using previous music [" + previousMusic + "]");
            musicType = previousMusic;
        }

        if (!forceReplay && currentMusic == musicType) {
            // don't do anything if it's the same music
            return;
        } else {
            // make sure no other music is playing before starting new music
            if (currentMusic != -1) {
                previousMusic = currentMusic;

                Log.d(TAG, "Previous music was [" + previousMusic + "]");
                pause();
            }

            // Dropping the cached player makes the code below create a new one with a newly picked
            // random track.
            if (forceReplay) {
                MediaPlayer player = players.get(musicType);
                if (player != null) {
                    if (player.isPlaying()) player.stop();
                    player.release();
                    players.remove(musicType);
                }
            }

            // currentMusic is set here, before the player lookup and creation below, and keeps
            // this value even when those steps return early.
            currentMusic = musicType;
            Log.d(TAG, "Current music is now [" + currentMusic + "]");
        }

        int musicToPlay;
        MediaPlayer player = players.get(musicType);

        // A cached player is resumed as it is; its volume and looping were set when it was
        // created.
        if (player != null) {
            if (!player.isPlaying()) player.start();
        } else {
            switch (musicType) {
                case MUSIC_MENU:
                    musicToPlay = Defines.getRandomMusic( Defines.MUSIC_MENU );
                    // A result of -1 means no track was found, and start returns without caching
                    // anything.
                    if (musicToPlay == -1) { return; }
                    player = MediaPlayer.create(c, musicToPlay);
                    break;
                case MUSIC_GAME:
                	musicToPlay = Defines.getRandomMusic( Defines.MUSIC_IN_GAME );
                    if (musicToPlay == -1) { return; }
                    player = MediaPlayer.create(c, musicToPlay);
                    break;
                // End-of-game music draws from the same track pool as MUSIC_MENU.
                case MUSIC_END_GAME:
                	musicToPlay = Defines.getRandomMusic( Defines.MUSIC_MENU );
                    if (musicToPlay == -1) { return; }
                    player = MediaPlayer.create(c, musicToPlay);
                    break;
                default:
                    Log.e(TAG, "unsupported music number - " + musicType);
                    return;
            }
            // The player is cached even when create returned null; a later lookup then gets null
            // again, so creation is tried on the next start.
            players.put(musicType, player);

            float volume = getMusicVolume(c);
            Log.d(TAG, "Setting music volume to " + volume);
            if (player == null) {
            	Log.e(TAG,  "music player was not created successfully");
            } else {

            	try {


            		// Looping keeps the track repeating until it is paused, stopped or released.
            		player.setVolume(volume, volume);
	                player.setLooping(true);
	                player.start();
	            } catch (Exception e) {
	                Log.e(TAG, e.getMessage(), e);
	            }
            }

        }
    }

    /**
     * Applies getMusicVolume to every cached player, paused or playing. Exceptions are logged, not
     * thrown.
     */
    public static void updateVolumeFromPrefs(Context context) {
        try {
            float volume = getMusicVolume(context);
            Log.d(TAG, "Setting music volume to " + volume);
            for (MediaPlayer player : players.values()) {
                if (player != null) player.setVolume(volume, volume);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
