package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): how a pre-filter acts.
 */
public enum FILTER_ACTION {
    FILTER_ACTION_DEFAULT,
    FILTER_ACTION_STATE_AWARE,
    FILTER_ACTION_STATE_UNAWARE
}
