package com.ixmenex.common.views.listview;

/**
 * Shortens an RFID UID for a list cell.
 */
public class OnRfidUidReplaceListener {

    /**
     * The last 8 characters of a UID longer than that, else the UID as it is.
     */
    public static String replaceShortUid(String uid) {
        if (uid == null || uid.length() <= 8) return uid;
        return uid.substring(uid.length() - 8);
    }
}
