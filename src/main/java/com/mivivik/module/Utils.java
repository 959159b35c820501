package com.mivivik.module;

import android.util.Log;

/**
 * Number conversions and byte dumps of the reader module.
 */
public class Utils {
    private static final String TAG = "Utils";

    /** Decimal text to int; -1 when it is not a number. */
    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** Text in the given radix to int; null when it is not a number. */
    public static Integer strToInt(String str, int radix) {
        try {
            return Integer.parseInt(str.trim(), radix);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    public static void printReadByte(byte[] data, int length) {
        Log.d(TAG, "read  " + hex(data, length));
    }

    public static void printWriteByte(byte[] data, int length) {
        Log.d(TAG, "write " + hex(data, length));
    }

    private static String hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(length, data.length); i++) sb.append(String.format("%02X ", data[i]));
        return sb.toString().trim();
    }

    /** Name of a barcode symbology id (AIM code letter); the id in hex when unknown. */
    public static String getSymbologyDtoB(int id) {
        switch (id) {
            case 'A': return "Code39";
            case 'C': return "Code128";
            case 'E': return "UPC/EAN";
            case 'F': return "Codabar";
            case 'G': return "Code93";
            case 'I': return "Interleaved2of5";
            case 'L': return "PDF417";
            case 'Q': return "QRCode";
            case 'd': return "DataMatrix";
            case 'z': return "Aztec";
            default: return String.format("%02X", id);
        }
    }
}
