/*
 * Lists the sound levels from silent to loudest, each with its display string resource. The device
 * value of a level and the lowest and highest level a device supports are taken from the given
 * scanner, so they can differ per scanner.
 */
package com.ixmenex.common.scanner.option;

import com.ixmenex.R;
import com.ixmenex.common.scanner.connection.AbstScanner;

/**
 * 스캐너 소리 크기. MUTE 는 소리 없음, VIBE 는 진동만.
 */
public enum Volume {
    MUTE(R.string.scanner_volume_mute),
    VIBE(R.string.scanner_volume_vibe),
    LOW(R.string.scanner_volume_low),
    MIDDLE(R.string.scanner_volume_middle),
    HIGH(R.string.scanner_volume_high);

    private final int titleRes;

    Volume(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    /** 이 크기의 장비 값. */
    public float value(AbstScanner scanner) {
        return scanner.getVolumeValue(this);
    }

    public static Volume min(AbstScanner scanner) {
        return scanner.getVolumeMin();
    }

    public static Volume max(AbstScanner scanner) {
        return scanner.getVolumeMax();
    }
}
