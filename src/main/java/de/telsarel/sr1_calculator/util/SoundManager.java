/*
 * Loads a set of raw sound resources into a SoundPool and plays them by resource id, shared
 * through an instance the companion creates lazily. Callers must call setSoundIds with a non-empty
 * list before loadSounds. loadSounds maps each resource id to a SoundInfo, stores the pool id each
 * load call returns, and lets the load listener mark entries as loaded. playSound does nothing
 * until setEnabled(true), and even then plays only entries with a nonzero pool id that finished
 * loading successfully.
 */
package de.telsarel.sr1_calculator.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SoundManager {

    /** Supports playing multiple sounds at one time. */
    private SoundPool soundPool;
    /** Raw resource ids of the sounds to load. */
    private List<Integer> soundIds;
    /** Pool id and loaded state per resource id. */
    private HashMap<Integer, SoundInfo> sounds;
    private boolean enabled;

    // companion object
    public static final Companion companion = new Companion(null);
    /**
     * Shared instance, null until Companion.ensureInstance creates it.
     */
    private static SoundManager instance;

    /** Finds the sound whose pool id matches the given one. */
    private final SoundInfo findSoundInfo(int poolId) {
        Map<Integer, SoundInfo> sounds = this.sounds;
        if (sounds == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        Iterator<Entry<Integer, SoundInfo>> iterator = sounds.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<Integer, SoundInfo> element = iterator.next();
            SoundInfo soundInfo = element.getValue();
            if (soundInfo.getId() == poolId) {
                return soundInfo;
            }
        }

        // Null when no entry holds this pool id; the load listener checks for that.
        return null;
    }

    public SoundManager() {
    }

    /** class SoundInfo: id & loaded state */
    private final class SoundInfo {

        /** id of playable sound, defaults to 0 when not loaded */
        private int id;
        /**
         * Set by the load listener: true only when the pool reported status 0.
         */
        private boolean loaded;

        public SoundInfo(int id, boolean loaded) {
            this.id = id;
            this.loaded = loaded;
        }

        public final int getId() {
            return this.id;
        }

        public final void setId(int id) {
            this.id = id;
        }

        public final void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public final boolean isLoaded() {
            return this.loaded;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void buildSoundPool() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // At most 10 sounds play at once, and the attributes tag them as sonification.
        soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(10).build();
    }

    private void createSoundPool() {
        // Pre-Lollipop form of the same pool: 10 streams on the music stream.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
    }

    /**
     * Returns the largest pool id in the map, or 0 when the map is empty. Example: pool ids 3, 1,
     * 2 raise the running maximum to 3 on the first entry, and it stays there.
     */
    private int findMaxSoundId() {
        Map<Integer, SoundInfo> sounds = this.sounds;
        if (sounds == null) {
            Intrinsics.throwNpe();
            throw null;
        }

        int maxSoundId = 0;

        int value;
        for(Iterator<Entry<Integer, SoundInfo>> iterator = sounds.entrySet().iterator();
                iterator.hasNext(); maxSoundId = value) {
            Entry<Integer, SoundInfo> element = iterator.next();
            SoundInfo soundInfo = element.getValue();
            value = maxSoundId;
            if (soundInfo.getId() > maxSoundId) {
                value = soundInfo.getId();
            }
        }

        return maxSoundId;
    }

    public void playSound(int id) {
        // Disabled by default, so nothing plays until setEnabled(true).
        if (this.enabled) {
            HashMap<Integer, SoundInfo> sounds = this.sounds;
            if (sounds == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            // A resource id that was never in the list passed to setSoundIds throws here.
            if (sounds.get(id) == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            // 0 is the placeholder loadSounds stores before a pool id is known, so such entries
            // are skipped.
            if (sounds.get(id).getId() > 0) {
                if (sounds.get(id).isLoaded()) {
                    if (this.soundPool == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    // Left and right volume 0.7, priority 1, no loop and normal playback rate.
                    this.soundPool.play(sounds.get(id).getId(), 0.7f, 0.7f, 1, 0, 1.0f);
                }
            }
        }
    }

    /**
     * Rebuilds the pool and the map on every call, releasing the previous pool.
     */
    public void loadSounds(final Activity activity, final SoundLoadCallback callback) {
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(callback, "callback");

        // Throws the checked Exception through sneakyThrow, so callers must call setSoundIds with
        // a non-empty list first.
        if (this.soundIds == null || this.soundIds.isEmpty()) {
            throw sneakyThrow(new Exception("Sounds not set"));
        } else {
            if (this.soundPool != null) {
                // The previous pool and its loaded sounds are released before a new one is built,
                // so earlier pool ids stop being valid.
                this.soundPool.release();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.buildSoundPool();
            } else {
                this.createSoundPool();
            }

            if (this.soundPool != null) {
                // Registered before any load call so that no completion can be missed.
                this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public final void onLoadComplete(SoundPool soundPool, int soundId, int status) {
                        SoundInfo soundInfo = SoundManager.this.findSoundInfo(soundId);
                        if (soundInfo != null) {
                            // Status 0 means the sample loaded; any other status leaves the entry
                            // unplayable.
                            soundInfo.setLoaded(status == 0);
                        }

                        // The callback is tied to the sound with the largest pool id finishing,
                        // whether or not that load succeeded, not to a count of completed loads.
                        if (soundId == SoundManager.this.findMaxSoundId()) {
                            callback.onLoaded();
                        }
                    }
                });
            }

            if (this.soundIds == null) {
                Intrinsics.throwNpe();
                throw null;
            } else {
                int soundIdsSize = this.soundIds.size();
                // A fresh map for each call; a resource id listed twice ends up as one entry.
                this.sounds = new HashMap<>();

                int i;
                for(i = 0; i < soundIdsSize; ++i) {
                    HashMap<Integer, SoundInfo> sounds = this.sounds;
                    if (sounds != null) {
                        sounds.put(this.soundIds.get(i), new SoundInfo(0, false));
                    }
                }

                // Priorities run 1, 2, 3 and so on in the map's iteration order, not in the order
                // of the list.
                int priority = 0;

                Map<Integer, SoundInfo> sounds = this.sounds;
                if (sounds == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }

                for(Iterator<Entry<Integer, SoundInfo>> iterator = sounds.entrySet().iterator();
                        iterator.hasNext(); ++priority) {
                    Entry<Integer, SoundInfo> element = iterator.next();
                    i = element.getKey();
                    SoundInfo soundInfo = element.getValue();
                    if (this.soundPool == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    // The pool id returned by load replaces the 0 placeholder; the load listener
                    // and playSound match against it.
                    soundInfo.setId(this.soundPool.load(activity, i, priority + 1));
                }

            }
        }
    }

    public void setSoundIds(List<Integer> soundIds) {
        // The list itself is stored, and loadSounds reads it when called.
        this.soundIds = soundIds;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so no throws clause is needed, and
        // the erased cast lets the original Exception through. The RuntimeException return type
        // lets callers write throw before the call.
        throw (T) thrown;
    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final SoundManager getInstance() {
            return SoundManager.instance;
        }

        private void setInstance(SoundManager soundManager) {
            SoundManager.instance = soundManager;
        }

        /**
         * Creates the shared instance on the first call and keeps it afterwards; getInstance
         * returns null until this has run.
         */
        public final void ensureInstance() {
            if (this.getInstance() == null) {
                this.setInstance(new SoundManager());
            }
        }
    }
}
