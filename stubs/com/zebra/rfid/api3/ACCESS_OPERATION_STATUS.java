package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): the result of an access operation on a tag.
 */
public enum ACCESS_OPERATION_STATUS {
    ACCESS_SUCCESS,
    ACCESS_TAG_NON_SPECIFIC_ERROR
}
