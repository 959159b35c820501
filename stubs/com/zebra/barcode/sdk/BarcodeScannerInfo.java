/*
 * Plain getters and setters hold a scanner's IDs, name and attachment type.
 */
package com.zebra.barcode.sdk;

/**
 * Stand-in for the Zebra barcode SDK wrapper's types (no device here): a listed scanner.
 */
public class BarcodeScannerInfo {
    private String hardwareId;
    private String name;
    private int id;
    private BarcodeScannerType barcodeScannerType;

    public String getHardwareId() { return hardwareId; }
    public void setHardwareId(String hardwareId) { this.hardwareId = hardwareId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public BarcodeScannerType getBarcodeScannerType() { return barcodeScannerType; }
    public void setBarcodeScannerType(BarcodeScannerType type) { this.barcodeScannerType = type; }
}
