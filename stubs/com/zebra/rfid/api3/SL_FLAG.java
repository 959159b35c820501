package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): the SL flag a round selects.
 */
public enum SL_FLAG {
    SL_FLAG_ASSERTED(0),
    SL_FLAG_DEASSERTED(1),
    SL_ALL(2);

    private final int value;

    SL_FLAG(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant of a value, or null. */
    public static SL_FLAG GetSLFlag(int value) {
        for (SL_FLAG item : values()) if (item.value == value) return item;
        return null;
    }
}
