package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): the inventory session of the singulation control.
 */
public enum SESSION {
    SESSION_S0(0),
    SESSION_S1(1),
    SESSION_S2(2),
    SESSION_S3(3);

    private final int value;

    SESSION(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant of a value, or null. */
    public static SESSION GetSession(int value) {
        for (SESSION item : values()) if (item.value == value) return item;
        return null;
    }
}
