package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): an operation the reader failed.
 */
public class OperationFailureException extends Exception {
    private final RFIDResults results;

    public OperationFailureException(RFIDResults results, String message) {
        super(message);
        this.results = results;
    }

    public RFIDResults getResults() {
        return results;
    }

    public String getVendorMessage() {
        return getMessage();
    }
}
