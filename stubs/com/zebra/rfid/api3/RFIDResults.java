package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): operation results.
 */
public enum RFIDResults {
    RFID_API_SUCCESS,
    RFID_API_COMMAND_TIMEOUT,
    RFID_READER_REGION_NOT_CONFIGURED,
    RFID_READER_NOT_CONNECTED
}
