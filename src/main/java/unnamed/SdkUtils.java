package unnamed;

import android.content.Context;
import android.media.AudioManager;

import java.util.Hashtable;
import java.util.Map;

/**
 * The SDK's settings for the reader services: the app context and the service's configuration
 * (QPOSService.getSdkConfig), the communication mode in use, and the audio volume an audio-jack
 * reader needs.
 */
public final class SdkUtils {

    private static Context context;
    private static final Map<String, String> config = new Hashtable<String, String>();

    private SdkUtils() {
    }

    /** Keeps the app context and takes over the service's configuration. */
    public static synchronized void init(Context appContext, Map<String, String> sdkConfig) {
        if (appContext != null) {
            context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        }
        if (sdkConfig != null) {
            config.putAll(sdkConfig);
        }
    }

    /** Records the communication mode now in use. */
    public static synchronized void saveCommMode(String commMode) {
        if (commMode != null) {
            config.put("commMode", commMode);
        }
    }

    /** Turns the music stream to full volume, which a reader on the audio jack is driven by. */
    public static void adjustVolume() {
        Context c = context;
        if (c == null) {
            return;
        }
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }
}
