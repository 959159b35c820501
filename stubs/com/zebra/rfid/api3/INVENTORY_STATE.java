package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): the inventoried flag a round selects (A, B or both in turn).
 */
public enum INVENTORY_STATE {
    INVENTORY_STATE_A(0),
    INVENTORY_STATE_B(1),
    INVENTORY_STATE_AB_FLIP(2);

    private final int value;

    INVENTORY_STATE(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The constant of a value, or null. */
    public static INVENTORY_STATE GetInventoryState(int value) {
        for (INVENTORY_STATE item : values()) if (item.value == value) return item;
        return null;
    }
}
