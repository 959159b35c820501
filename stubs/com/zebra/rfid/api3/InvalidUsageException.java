package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): a call the reader's state does not allow.
 */
public class InvalidUsageException extends Exception {
    private final String info;

    public InvalidUsageException(String info) {
        super(info);
        this.info = info;
    }

    public String getInfo() {
        return info;
    }

    public String getVendorMessage() {
        return info;
    }
}
