package com.zebra.barcode.sdk;

/**
 * Stand-in for the Zebra barcode SDK wrapper's types (no device here): a listed scanner of one
 * attachment kind.
 */
public class UsbScannerInfo extends BarcodeScannerInfo {
}
