package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): tag memory banks.
 */
public enum MEMORY_BANK {
    MEMORY_BANK_RESERVED,
    MEMORY_BANK_EPC,
    MEMORY_BANK_TID,
    MEMORY_BANK_USER
}
