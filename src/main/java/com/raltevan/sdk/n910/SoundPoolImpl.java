package com.raltevan.sdk.n910;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The N910's beep: play() once when a contactless card is read, loopPlay() three times on a
 * decline or error. The beep (a short 2 kHz tone, 16-bit PCM WAV) is written to the app's cache
 * on first load, since the SDK ships no sound resource.
 */
public class SoundPoolImpl {

    private static final int RATE = 8000;
    private static SoundPoolImpl instance;
    private SoundPool soundPool;
    private int soundId;

    private SoundPoolImpl() {
    }

    public static synchronized SoundPoolImpl getInstance() {
        if (instance == null) {
            instance = new SoundPoolImpl();
        }
        return instance;
    }

    public synchronized void initLoad(Context context) throws IOException {
        if (soundPool != null) {
            return;
        }
        File beep = new File(context.getCacheDir(), "n910_beep.wav");
        if (!beep.exists()) {
            writeBeep(beep);
        }
        soundPool = new SoundPool.Builder().setMaxStreams(1)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build())
                .build();
        soundId = soundPool.load(beep.getPath(), 1);
    }

    public void play() {
        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    public void loopPlay() {
        if (soundPool != null) {
            soundPool.play(soundId, 1f, 1f, 1, 2, 1f);
        }
    }

    private static void writeBeep(File file) throws IOException {
        int samples = RATE / 8;
        byte[] wav = new byte[44 + samples * 2];
        writeAscii(wav, 0, "RIFF");
        writeInt(wav, 4, wav.length - 8, 4);
        writeAscii(wav, 8, "WAVEfmt ");
        writeInt(wav, 16, 16, 4);
        writeInt(wav, 20, 1, 2);
        writeInt(wav, 22, 1, 2);
        writeInt(wav, 24, RATE, 4);
        writeInt(wav, 28, RATE * 2, 4);
        writeInt(wav, 32, 2, 2);
        writeInt(wav, 34, 16, 2);
        writeAscii(wav, 36, "data");
        writeInt(wav, 40, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            writeInt(wav, 44 + i * 2, (int) (12000 * Math.sin(2 * Math.PI * 2000 * i / RATE)), 2);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(wav);
        } finally {
            out.close();
        }
    }

    private static void writeAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void writeInt(byte[] b, int at, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
