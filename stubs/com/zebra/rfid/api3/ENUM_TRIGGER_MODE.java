package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): what the handheld trigger does.
 */
public enum ENUM_TRIGGER_MODE {
    RFID_MODE,
    BARCODE_MODE
}
