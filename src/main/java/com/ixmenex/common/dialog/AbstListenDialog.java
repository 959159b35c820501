/*
 * Keeps a process-wide stack of showing dialogs that asked for the scanner, and offers static
 * dispatch methods that walk it. A dialog joins the stack in onDialogShown, once AbstDialog has
 * wired its buttons, and only if listenScanner() was called before show(); it leaves on dismiss.
 * Each dispatch asks the listeners newest first and stops at the first one returning true. The
 * default callbacks return false, so a listener consumes only the events it overrides.
 */
package com.ixmenex.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A dialog that can take the scanner's reads while it shows (listenScanner()). The scanner side
 * hands each read to dispatch...(): the top showing listening dialog gets it first, and a read no
 * listening dialog takes returns false so the open form handles it.
 */
public abstract class AbstListenDialog<D extends AbstListenDialog<D>> extends AbstDialog<D> {

    /**
     * Each scan or tag callback returns true when it took the event, which keeps the event from
     * older dialogs and from the form.
     */
    public interface OnListenDialogListener extends OnDialogListener {
        /** called once the dialog shows, with its positive and negative buttons */
        default void onShowingDailog(AlertDialog dialog, Button btnPositive, Button btnNegative) {}

        default boolean onScanBarcode(String barcode) {
            return false;
        }

        default boolean onScanRfidTid(String rfid, String tid) {
            return false;
        }

        default boolean onTagWrite(boolean isSuccess, String message) {
            return false;
        }

        default boolean onTagLock(boolean isSuccess, String message) {
            return false;
        }

        default boolean onTagWriteAccessPw(boolean isSuccess, String message) {
            return false;
        }

        default boolean onTagWriteKillPw(boolean isSuccess, String message) {
            return false;
        }
    }

    /**
     * push adds at the head and iteration starts at the head, so the dialog shown most recently is
     * asked first; being static, the stack holds each dialog until it is dismissed.
     */
    private static final Deque<AbstListenDialog<?>> sListening = new ArrayDeque<>();

    /**
     * Read only when the dialog shows, so setting it after show() does not affect that showing.
     */
    private boolean mListenScanner = false;

    protected AbstListenDialog(Context context, OnDialogListener listener) {
        super(context, listener);
    }

    /**
     * While this dialog shows, scanner reads go to its OnListenDialogListener.
     */
    public D listenScanner() {
        mListenScanner = true;
        return self();
    }

    /**
     * Null when the dialog got a plain OnDialogListener or none; dispatch then skips the dialog,
     * but it still counts for isListening.
     */
    protected OnListenDialogListener getListenListener() {
        return mListener instanceof OnListenDialogListener ? (OnListenDialogListener) mListener : null;
    }

    @Override
    protected void onDialogShown(AlertDialog dialog, Button positive, Button negative, Button neutral) {
        // A subclass overriding this or onDialogDismissed must call super, or the stack falls out
        // of step with the dialogs on screen.
        if (mListenScanner) sListening.push(this);
        OnListenDialogListener listener = getListenListener();
        if (listener != null) listener.onShowingDailog(dialog, positive, negative);
    }

    @Override
    protected void onDialogDismissed() {
        // remove does nothing when the dialog never joined, e.g. when it showed without
        // listenScanner().
        sListening.remove(this);
    }

    /** true when a showing dialog listens to the scanner */
    public static boolean isListening() {
        return !sListening.isEmpty();
    }

    /**
     * Example: dialogs A then B shown, both listening; a barcode goes to B first and reaches A
     * only when B returns false; false from all sends it on to the form.
     */
    public static boolean dispatchBarcode(String barcode) {
        for (Iterator<AbstListenDialog<?>> it = sListening.iterator(); it.hasNext(); ) {
            OnListenDialogListener l = it.next().getListenListener();
            if (l != null && l.onScanBarcode(barcode)) return true;
        }
        return false;
    }

    public static boolean dispatchRfidTid(String rfid, String tid) {
        for (AbstListenDialog<?> dialog : sListening) {
            OnListenDialogListener l = dialog.getListenListener();
            if (l != null && l.onScanRfidTid(rfid, tid)) return true;
        }
        return false;
    }

    public static boolean dispatchTagWrite(boolean isSuccess, String message) {
        for (AbstListenDialog<?> dialog : sListening) {
            OnListenDialogListener l = dialog.getListenListener();
            if (l != null && l.onTagWrite(isSuccess, message)) return true;
        }
        return false;
    }

    public static boolean dispatchTagLock(boolean isSuccess, String message) {
        for (AbstListenDialog<?> dialog : sListening) {
            OnListenDialogListener l = dialog.getListenListener();
            if (l != null && l.onTagLock(isSuccess, message)) return true;
        }
        return false;
    }

    public static boolean dispatchTagWriteAccessPw(boolean isSuccess, String message) {
        for (AbstListenDialog<?> dialog : sListening) {
            OnListenDialogListener l = dialog.getListenListener();
            if (l != null && l.onTagWriteAccessPw(isSuccess, message)) return true;
        }
        return false;
    }

    public static boolean dispatchTagWriteKillPw(boolean isSuccess, String message) {
        for (AbstListenDialog<?> dialog : sListening) {
            OnListenDialogListener l = dialog.getListenListener();
            if (l != null && l.onTagWriteKillPw(isSuccess, message)) return true;
        }
        return false;
    }
}
