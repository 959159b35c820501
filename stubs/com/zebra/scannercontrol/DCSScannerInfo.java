/*
 * Fixed scanner details; the active flag has no setter and stays false unless package code sets
 * it.
 */
package com.zebra.scannercontrol;

/**
 * Stand-in for the Zebra barcode scanner SDK (no device here): a scanner the SDK knows of.
 */
public class DCSScannerInfo {
    private final int scannerID;
    private final String scannerName;
    private final String hwSerialNumber;
    private final DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
    boolean active;

    public DCSScannerInfo(int scannerID, String scannerName, String hwSerialNumber, DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        this.scannerID = scannerID;
        this.scannerName = scannerName;
        this.hwSerialNumber = hwSerialNumber;
        this.connectionType = connectionType;
    }

    public int getScannerID() {
        return scannerID;
    }

    public String getScannerName() {
        return scannerName;
    }

    public String getScannerHWSerialNumber() {
        return hwSerialNumber;
    }

    public DCSSDKDefs.DCSSDK_CONN_TYPES getConnectionType() {
        return connectionType;
    }

    public boolean isActive() {
        return active;
    }
}
