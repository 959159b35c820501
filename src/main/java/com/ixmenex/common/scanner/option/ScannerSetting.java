/*
 * Keeps one scanner's antenna power per form option, keyed by the option's name, plus one sound
 * volume, and moves them to and from a SharedPreferences file. load builds a new setting from
 * every stored entry it can read. save wipes the file and writes back the whole in-memory state.
 * The two rely on the same key scheme: VOLUME for the volume and the POWER_ prefix followed by the
 * option name for each power.
 */
package com.ixmenex.common.scanner.option;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * 한 스캐너의 설정: 폼 항목별 안테나 출력과 소리 크기. 스캐너 종류마다 SharedPreferences 에 저장된다.
 */
public class ScannerSetting {

    private static final String KEY_VOLUME = "VOLUME";
    /**
     * Power keys are this prefix plus the option's name, so an option named SCAN is stored under
     * POWER_SCAN.
     */
    private static final String KEY_POWER = "POWER_";

    private final Map<String, Power> mPowers = new HashMap<>();
    /**
     * Used until a stored VOLUME entry overrides it, so a new or empty file yields HIGH.
     */
    private Volume mVolume = Volume.HIGH;

    public boolean containsPower(AbstFormScannerOption option) {
        return option != null && mPowers.containsKey(option.name());
    }

    public Power getPower(AbstFormScannerOption option) {
        return option == null ? null : mPowers.get(option.name());
    }

    public void setPower(AbstFormScannerOption option, Power power) {
        // Unlike the getters there is no null check here, so option must not be null.
        mPowers.put(option.name(), power);
    }

    public Volume getVolume() {
        return mVolume;
    }

    public void setVolume(Volume volume) {
        mVolume = volume;
    }

    /** 저장된 값으로 채운다. 저장된 적 없는 항목은 비워 둔다. */
    public static ScannerSetting load(SharedPreferences pref) {
        ScannerSetting setting = new ScannerSetting();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            // An unreadable entry is skipped on its own, so one bad value does not stop the other
            // entries from loading.
            try {
                if (entry.getKey().equals(KEY_VOLUME)) {
                    setting.mVolume = Volume.valueOf((String) entry.getValue());
                } else if (entry.getKey().startsWith(KEY_POWER)) {
                    // The prefix is cut off to get the option name back, so POWER_SCAN becomes
                    // SCAN.
                    setting.mPowers.put(entry.getKey().substring(KEY_POWER.length()), Power.valueOf((String) entry.getValue()));
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                // 이전 판의 값은 무시한다
            }
        }
        return setting;
    }

    public void save(SharedPreferences pref) {
        // Clearing first means options no longer in mPowers disappear from the file; with a null
        // volume no VOLUME key is written and the next load falls back to HIGH.
        SharedPreferences.Editor editor = pref.edit().clear();
        if (mVolume != null) editor.putString(KEY_VOLUME, mVolume.name());
        for (Map.Entry<String, Power> entry : mPowers.entrySet()) {
            editor.putString(KEY_POWER + entry.getKey(), entry.getValue().name());
        }
        editor.apply();
    }
}
