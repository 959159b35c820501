package com.zebra.barcode.sdk;

/**
 * Stand-in for the Zebra barcode SDK wrapper's types (no device here): a failed SDK call.
 */
public class BarcodeScannerSdkException extends Exception {
    public BarcodeScannerSdkException(String message) {
        super(message);
    }
}
