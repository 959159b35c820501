package com.ixmenex.common.views.listview;

/**
 * Shows an RFID UID in a list cell by its short form.
 */
public class OnRfidUidReplaceListener implements TextProperties.OnReplaceListener {

    /**
     * The last 8 characters of a UID longer than that, else the UID as it is.
     */
    public static String replaceShortUid(String uid) {
        if (uid == null || uid.length() <= 8) return uid;
        return uid.substring(uid.length() - 8);
    }

    @Override
    public String replace(String text) {
        return replaceShortUid(text);
    }
}
