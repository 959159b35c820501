package com.zebra.barcode.sdk;

/**
 * Stand-in for the Zebra barcode SDK wrapper's types (no device here): how a scanner is attached.
 */
public enum BarcodeScannerType {
    BLUETOOTH, BLUETOOTH_LE, USB
}
