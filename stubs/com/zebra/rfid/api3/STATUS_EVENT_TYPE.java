package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): status event kinds.
 */
public enum STATUS_EVENT_TYPE {
    HANDHELD_TRIGGER_EVENT,
    INVENTORY_START_EVENT,
    INVENTORY_STOP_EVENT,
    BATTERY_EVENT,
    DISCONNECTION_EVENT
}
