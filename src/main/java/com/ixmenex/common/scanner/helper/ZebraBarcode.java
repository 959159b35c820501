/*
 * Holds one barcode read as received: the raw data bytes, the scanner's symbology code, and the ID
 * of the scanner that sent it. The array is stored and returned as is, so changes made by a caller
 * are visible through the getter. Types turns a symbology code into a readable name.
 */
package com.ixmenex.common.scanner.helper;

/**
 * 지브라 바코드 스캐너(DS9908)가 보낸 바코드 한 건: 데이터, 바코드 종류 번호, 보낸 스캐너 번호.
 */
public class ZebraBarcode {

    private final byte[] barcodeData;
    private final int barcodeType;
    private final int fromScannerID;

    public ZebraBarcode(byte[] barcodeData, int barcodeType, int fromScannerID) {
        this.barcodeData = barcodeData;
        this.barcodeType = barcodeType;
        this.fromScannerID = fromScannerID;
    }

    public byte[] getBarcodeData() {
        return barcodeData;
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    public int getFromScannerID() {
        return fromScannerID;
    }

    /** 스캐너의 바코드 종류 번호와 이름. */
    public static class Types {
        /**
         * Codes not listed in the switch, including gaps such as 5, return "UNKNOWN".
         */
        public static String getBarcodeType(int code) {
            switch (code) {
                case 1: return "CODE 39";
                case 2: return "CODABAR";
                case 3: return "CODE 128";
                case 4: return "D 2 OF 5";
                case 6: return "I 2 OF 5";
                case 7: return "CODE 93";
                case 8: return "UPC-A";
                case 9: return "UPC-E";
                case 10: return "EAN-8";
                case 11: return "EAN-13";
                case 15: return "PDF417";
                case 27: return "QR CODE";
                case 28: return "DATAMATRIX";
                case 41: return "MAXICODE";
                case 42: return "MICRO PDF";
                case 43: return "AZTEC";
                case 225: return "RFID Raw";
                default: return "UNKNOWN";
            }
        }
    }
}
