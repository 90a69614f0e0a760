/*
 * Holds one shared ToneGenerator, created lazily by initLoad on the notification stream at full
 * volume; both play methods do nothing until initLoad has run.
 */
package com.raltevan.sdk.n910;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The N910's beep, from the system tone generator: play() a beep when a contactless card is read,
 * loopPlay() a double beep on a decline or error.
 */
public class SoundPoolImpl {

    private static SoundPoolImpl instance;
    private ToneGenerator tone;

    private SoundPoolImpl() {
    }

    public static synchronized SoundPoolImpl getInstance() {
        if (instance == null) {
            instance = new SoundPoolImpl();
        }
        return instance;
    }

    public synchronized void initLoad(Context context) {
        // Created only once; later calls keep the first generator.
        if (tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    public void play() {
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }

    /**
     * A single startTone call with the double-beep tone.
     */
    public void loopPlay() {
        if (tone != null) {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2);
        }
    }
}
