/*
 * Plays a short raw-resource sound through a SoundPool with one stream. initialize builds the pool
 * and starts an asynchronous load. play calls initialize, then plays at once if the load has
 * finished, or marks a pending play that the load listener carries out. close releases the pool
 * and clears the flags, so a later initialize or play builds a new one.
 */
package cn.talrolor.lib.qrcode.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

/**
 * 扫码成功的提示音; close后可再次initialize, play时未初始化则先初始化
 */
public class BeepPlayer {
    private final Context context;
    private final int rawRes;
    private SoundPool soundPool;
    private int soundId;
    private boolean loaded;
    private boolean pending;

    public BeepPlayer(Context context, int rawRes) {
        // The application context is kept so the player holds no Activity.
        this.context = context.getApplicationContext();
        this.rawRes = rawRes;
    }

    public void initialize() {
        if (soundPool != null) {
            return;
        }
        soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build()).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Status 0 means the load succeeded; the id check ignores completions for other
                // samples.
                loaded = status == 0 && sampleId == soundId;
                // play时音频尚未载入的, 载入后补放
                if (loaded && pending) {
                    pending = false;
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
                }
            }
        });
        soundId = soundPool.load(context, rawRes, 1);
    }

    public void play() {
        initialize();
        if (loaded) {
            // Arguments: full left and right volume, priority 1, no loop (plays once), normal
            // rate.
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        } else {
            // Only one pending play is kept: several calls before loading finishes give one sound.
            pending = true;
        }
    }

    public void close() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            // Cleared so the next pool waits for its own load.
            loaded = false;
            pending = false;
        }
    }
}
