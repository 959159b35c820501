package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): how the reader is reached.
 */
public enum ENUM_TRANSPORT {
    BLUETOOTH,
    SERVICE_SERIAL,
    ALL
}
