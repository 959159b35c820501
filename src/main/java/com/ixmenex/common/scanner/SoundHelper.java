/*
 * Plays one short tone or vibration per scan event, at the level chosen by the scanner's Volume
 * setting. Each Type pairs a ToneGenerator tone with a duration, and that duration serves both the
 * tone and the vibration. init must run before VIBE can work, because vibration needs the stored
 * application context and is skipped while it is null.
 */
package com.ixmenex.common.scanner;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import com.ixmenex.common.scanner.option.Volume;

/**
 * 스캔 결과 소리. 소리마다 톤과 길이가 정해져 있고, 스캐너 설정의 소리 크기(Volume)로 울린다:
 * MUTE 는 울리지 않고, VIBE 는 진동만 한다.
 */
public class SoundHelper {

    /**
     * Each constant's durationMs sets how long the tone plays, how long the vibration lasts, and
     * when the generator is released.
     */
    public enum Type {
        SUCCESS(ToneGenerator.TONE_PROP_ACK, 150),
        FAIL(ToneGenerator.TONE_SUP_ERROR, 400),
        BEEP_BARCODE(ToneGenerator.TONE_PROP_BEEP, 100),
        BEEP_RFID(ToneGenerator.TONE_PROP_BEEP2, 60),
        TAG_FOUND(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200),
        READING(ToneGenerator.TONE_PROP_PROMPT, 80);

        final int tone;
        final int durationMs;

        Type(int tone, int durationMs) {
            this.tone = tone;
            this.durationMs = durationMs;
        }
    }

    /**
     * Holds the application context rather than the caller's, so a screen passed to init is not
     * kept alive by this static field.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * @param volume 소리 크기
     * @param rate   크기에 곱하는 비율 (0 ~ 1)
     */
    public static void play(Type type, Volume volume, float rate) {
        if (type == null || volume == null || volume == Volume.MUTE) return;
        if (volume == Volume.VIBE) {
            if (sContext != null) {
                Vibrator vibrator = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(type.durationMs);
            }
            return;
        }
        // LOW, MIDDLE, HIGH: 최대 크기의 1/3, 2/3, 전부
        int level = (volume.ordinal() - Volume.VIBE.ordinal()) * ToneGenerator.MAX_VOLUME / (Volume.HIGH.ordinal() - Volume.VIBE.ordinal());
        // The clamp keeps the level within 0 to MAX_VOLUME, even for a rate above 1 or below 0.
        level = Math.max(0, Math.min(ToneGenerator.MAX_VOLUME, (int) (level * rate)));
        try {
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_ALARM, level);
            generator.startTone(type.tone, type.durationMs);
            // Releasing the generator frees its native resources, and doing it before the tone
            // ends would cut the tone short, so release waits 50 ms past the duration. The Handler
            // posts to the main looper, which lets play be called from any thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(generator::release, type.durationMs + 50L);
        } catch (RuntimeException e) {
            // A tone that cannot be created or played is only logged, so a sound failure never
            // interrupts scan handling.
            Log.e(SoundHelper.class.getSimpleName(), "play exception", e);
        }
    }
}
