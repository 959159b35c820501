package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): state-aware pre-filter actions.
 */
public enum STATE_AWARE_ACTION {
    STATE_AWARE_ACTION_INV_A,
    STATE_AWARE_ACTION_INV_B,
    STATE_AWARE_ACTION_INV_B_NOT_INV_A,
    STATE_AWARE_ACTION_INV_A_NOT_INV_B
}
