package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): the access operation a tag report belongs to.
 */
public enum ACCESS_OPERATION_CODE {
    ACCESS_OPERATION_READ,
    ACCESS_OPERATION_WRITE,
    ACCESS_OPERATION_LOCK,
    ACCESS_OPERATION_KILL
}
