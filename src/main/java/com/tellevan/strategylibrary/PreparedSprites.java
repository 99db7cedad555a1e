/*
 * Static registry of sprite definitions keyed by int ID. Each holder records a texture ID, a
 * target layer, an extra rotation, an optional string ID and an optional post-animation string ID.
 * add ignores an ID that is already registered, so the first registration wins. The holder's
 * sprite field must be assigned before get, isAnimated or any animate method is used, since they
 * dereference it. The animate methods take frame durations and loop counts from the texture's
 * PreparedTextureHolder.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

import org.andengine.entity.sprite.AnimatedSprite;

public class PreparedSprites {
    /**
     * The layer a sprite is meant for, stored in each holder.
     */
    public static enum ETargetedLayers {
        TERRAIN,
        TERRAIN_DECOR,
        CARRIERS,
        CARRIERS_THAT_CANMOVE,
        UNITS,
        OVERLAPS,
        HIGHLIGHT,
        VISIBILITY,
        WAYPOINT
    }

    /**
     * Base for generated IDs. nextID pre-increments, so its first result is 100001.
     */
    public static int AUTO_INCREMENT_START_FROM = 100000;

    /**
     * A negative ID, kept apart from generated IDs, used for the message-spot sprite that
     * loadSystemValues registers.
     */
    public static int SPRITE_MESSAGE_SPOT = -100;
    public static int lastAutoIncrementValue = AUTO_INCREMENT_START_FROM;
    public static SparseArrayToGson<PreparedSpriteHolder> sprites = new SparseArrayToGson<>();

    /**
     * The short overloads default to zero rotation and no string IDs.
     */
    public static void add(final int id, final int textureId, ETargetedLayers onLayer) {
        add(id, textureId, onLayer, 0f);
    }

    public static void add(final int id, final int textureId, ETargetedLayers onLayer, float addRotation) {
        add(id, null, textureId, onLayer, addRotation, null);
    }

    public static void add(final int id, final String idString, final int textureId, ETargetedLayers onLayer, float addRotation) {
        // An existing entry for this id is kept unchanged; the new values are dropped.
        if (sprites.get(id) == null) {
            sprites.append(id, new PreparedSpriteHolder(id, idString, textureId, onLayer, addRotation, null));
        }
    }

    public static void add(final int id, final String idString, final int textureId, ETargetedLayers onLayer, float addRotation, final String postAnimIdString) {
        if (sprites.get(id) == null) {
            sprites.append(id, new PreparedSpriteHolder(id, idString, textureId, onLayer, addRotation, postAnimIdString));
        }
    }


    public static class PreparedSpriteHolder {
        public String idString;
        public float addRotation;
        public String postAnimIdString;
        public int id;
        public AnimatedSprite sprite;
        public int textureID;
        public ETargetedLayers onLayer;

        public PreparedSpriteHolder(final int id, final String idString, final int textureID, ETargetedLayers onLayer) {
            this(id, idString, textureID, onLayer, 0f, null);
        }

        public PreparedSpriteHolder(final int id, final String idString, final int textureID, ETargetedLayers onLayer, float addRotation, final String postAnimIdString) {
            this.idString = idString;
            this.id = id;
            this.textureID = textureID;
            this.onLayer = onLayer;
            this.addRotation = addRotation;
            this.postAnimIdString = postAnimIdString;
        }

        /**
         * The texture holder turns animFrameDurationIndex and animLoopCount into the duration and
         * loop count used. A sprite with one tile or fewer throws a RuntimeException naming the
         * texture.
         */
        public void animate(final int animFrameDurationIndex, int animLoopCount, final AnimatedSprite.IAnimationListener listener) {
            PreparedTextures.PreparedTextureHolder th = PreparedTextures.getHolder(textureID);
            int duration = th.getAnimFrameDuration(animFrameDurationIndex);
            int loopCount = th.getAnimLoopCount(animLoopCount);

            if (sprite.getTileCount() > 1) {
                sprite.animate(duration, loopCount, listener);
            } else {
                throw new RuntimeException("Animation has not enough frames to animate: " + textureID);
            }
        }

        /**
         * If the texture defines a loop count, this goes through the listener overloads with loop
         * argument 0 and no listener, using the per-frame array when there are several durations.
         * Otherwise it animates the sprite directly with boolAnimLoopCount as the loop flag, and
         * no tile-count check is made.
         */
        public void animate(final int index, final boolean boolAnimLoopCount) {
            PreparedTextures.PreparedTextureHolder th = PreparedTextures.getHolder(textureID);
            int durationSimple = th.getAnimFrameDuration(index);
            if (th.hasAnimLoopCount()) {
                Log.e("ANIM", "1multiple frames ?");
                if (th.hasAnimFrameDurationsMultipleFrames()) {
                    Log.e("ANIM", "1multiple frames:" + th.animFrameDurations.length);
                    this.animate(th.getAnimFrameDurationsAlteredOnAndroidOnly(), 0, null);
                } else {
                    this.animate(index, 0, null);
                }

            } else {
                Log.e("ANIM", "2multiple frames ?");
                if (th.hasAnimFrameDurationsMultipleFrames()) {
                    Log.e("ANIM", "2multiple frames:" + th.animFrameDurations.length);
                    sprite.animate(th.getAnimFrameDurationsAlteredOnAndroidOnly(), boolAnimLoopCount);
                } else {
                    sprite.animate(durationSimple, boolAnimLoopCount);
                }
            }
        }

        /**
         * Uses the caller's per-frame durations; only the loop count comes from the texture.
         */
        public void animate(final long[] animationFrameDurations, int animLoopCount, final AnimatedSprite.IAnimationListener listener) {
            PreparedTextures.PreparedTextureHolder th = PreparedTextures.getHolder(textureID);
            int loopCount = th.getAnimLoopCount(animLoopCount);

            if (sprite.getTileCount() > 1) {
                sprite.animate(animationFrameDurations, loopCount, listener);
            } else {
                throw new RuntimeException("Animation has not enough frames to animate: " + textureID);
            }
        }

        /**
         * Delegates to the texture holder registered for this sprite's texture ID.
         */
        public Integer getSoundPack() {
            PreparedTextures.PreparedTextureHolder th = PreparedTextures.getHolder(textureID);
            return th.getSoundPack();
        }

        /**
         * A sprite counts as animated when it has more than one tile.
         */
        public boolean isAnimated() {
            if (sprite.getTileCount() > 1)
            {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Any nonzero rotation counts, including negative values.
         */
        public boolean needsRotation() {
            if (addRotation != 0) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Animates a sprite made from a prepared texture with that texture's frame durations and loop
     * count, or with defaultDuration per frame, looping.
     */
    public static void animateSpriteOfTexture(AnimatedSprite sprite, int textureID, int defaultDuration) {
        // The per-frame array is used only when its length equals the sprite's tile count.
        // Example: 4 durations on a 4-tile sprite use the array, while 3 durations fall to the
        // single-duration path. With no texture holder, defaultDuration and loop count -1 are
        // used.
        PreparedTextures.PreparedTextureHolder th = PreparedTextures.getHolder(textureID);
        if (th != null && th.hasAnimFrameDurationsMultipleFrames() && th.animFrameDurations.length == sprite.getTileCount()) {
            sprite.animate(th.getAnimFrameDurationsAlteredOnAndroidOnly(), th.getAnimLoopCount(-1), null);
        } else {
            sprite.animate(th == null ? defaultDuration : th.getAnimFrameDuration(defaultDuration), th == null || !th.hasAnimLoopCount() ? -1 : th.getAnimLoopCount(-1), null);
        }
    }

    /**
     * The id must be registered; unlike getHolder, this reads the holder's sprite directly.
     */
    public static AnimatedSprite get(final int id) {
        return sprites.get(id).sprite;
    }

    public static PreparedSpriteHolder getHolder(final int id) {
        return sprites.get(id);
    }

    public static void loadSystemValues() {
        add(SPRITE_MESSAGE_SPOT, PreparedTextures.TEXTURE_MESSAGE_SPOT, ETargetedLayers.HIGHLIGHT);
    }

    /**
     * Returns a new ID on each call; the counter is never reset in this class.
     */
    public static int nextID() {
        return ++lastAutoIncrementValue;
    }

    /**
     * Linear scan in storage order, comparing string IDs with ZTSPacket.cmpString. The first match
     * wins, and the result is -1 when nothing matches.
     */
    public static int translateSpriteIDString(final String sprIDSt) {
        int strImgID = -1;
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                PreparedSpriteHolder sh = sprites.valueAt(i);
                if (ZTSPacket.cmpString(sh.idString, sprIDSt)) {
                    strImgID = sh.id;
                    break;
                }
            }
        }
        return strImgID;
    }

}
