/*
 * Keeps one app-wide Context, set by init and read by adjustVolume. The other two arguments are
 * ignored. Calls made before init do nothing.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

import java.util.Map;

/**
 * The SDK's settings for the reader services: the app context and the audio volume an audio-jack
 * reader needs. The service's configuration and the communication mode its callers hand over are
 * not kept: nothing reads them.
 */
public final class SdkUtils {

    private static Context context;

    private SdkUtils() {
    }

    /** Keeps the app context. */
    public static synchronized void init(Context appContext, Map<String, String> sdkConfig) {
        if (appContext != null) {
            // Keeps the application context when there is one, so the static field does not hold
            // an activity. A null argument leaves the context from an earlier call in place.
            context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        }
    }

    /** Called with the communication mode now in use, which is not kept. */
    public static void saveCommMode(String commMode) {
    }

    /** Turns the music stream to full volume, which a reader on the audio jack is driven by. */
    public static void adjustVolume() {
        Context c = context;
        // Before init nothing happens, and no exception is thrown.
        if (c == null) {
            return;
        }
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            // Flags 0 show no volume UI while the music stream is set to its maximum.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }
}
