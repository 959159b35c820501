package com.zebra.rfid.api3;

/**
 * Stand-in for the Zebra RFID reader SDK (no device here): one tag report of an inventory or an
 * access operation.
 */
public class TagData {
    private final String tagID;
    private final String memoryBankData;
    private final short peakRSSI;
    private final ACCESS_OPERATION_CODE opCode;
    private final ACCESS_OPERATION_STATUS opStatus;

    public TagData(String tagID, String memoryBankData, short peakRSSI, ACCESS_OPERATION_CODE opCode, ACCESS_OPERATION_STATUS opStatus) {
        this.tagID = tagID;
        this.memoryBankData = memoryBankData;
        this.peakRSSI = peakRSSI;
        this.opCode = opCode;
        this.opStatus = opStatus;
    }

    public String getTagID() {
        return tagID;
    }

    public String getMemoryBankData() {
        return memoryBankData;
    }

    public short getPeakRSSI() {
        return peakRSSI;
    }

    public ACCESS_OPERATION_CODE getOpCode() {
        return opCode;
    }

    public ACCESS_OPERATION_STATUS getOpStatus() {
        return opStatus;
    }
}
