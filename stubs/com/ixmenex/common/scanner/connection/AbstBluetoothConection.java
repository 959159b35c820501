package com.ixmenex.common.scanner.connection;

/**
 * Stand-in for the Swing reader SDK's Bluetooth connection (no device here): the broadcast action
 * on which the SDK reports reader messages. Extras: "WHAT" (5 link lost, 7 read start, 8 read stop,
 * 17 RFID EPC, 18 memory cleared, 19 search result, 21 write complete, 22 barcode),
 * "BYTE_ARRAY_DATA" and "STRING_DATA".
 */
public abstract class AbstBluetoothConection {
    public static final String ACTION_MESSAGE = "com.ixmenex.swing.ACTION_MESSAGE";
}
