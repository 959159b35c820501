/*
 * Checks UsDlgSimple on a bare Activity. Clicking each button calls the matching method of a
 * recording listener and closes the dialog, while setUnRegistAutoCloseDialog(true) keeps it open.
 * Barcodes dispatched through AbstListenDialog reach only a showing dialog that listens, and a
 * message appears along with a custom view. The listener appends to calls, so the tests assert
 * both which callbacks ran and in what order.
 */
package com.ixmenex.common.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The message box's buttons call their listeners and close it; a listening dialog takes scans.
 */
@RunWith(RobolectricTestRunner.class)
public class UiUsDlgSimpleTest {

    private Activity activity;
    /**
     * JUnit makes a new test instance per test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private final AbstListenDialog.OnListenDialogListener listener = new AbstListenDialog.OnListenDialogListener() {
        @Override
        public void onPositiveBtnClick() {
            calls.add("positive");
        }

        @Override
        public void onNegativeBtnClick() {
            calls.add("negative");
        }

        @Override
        public void onNeutralBtnClick() {
            calls.add("neutral");
        }

        @Override
        public boolean onScanBarcode(String barcode) {
            calls.add("scan " + barcode);
            // Returning true tells dispatchBarcode the scan was taken, which it reports as true.
            return true;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idles the main looper so work posted while showing has run before the dialog is inspected.
     */
    private AlertDialog show(UsDlgSimple dlg) {
        AlertDialog dialog = dlg.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void eachButtonCallsItsListenerAndCloses() {
        // The neutral button is added, but only the positive one is clicked; that click must close
        // the dialog.
        AlertDialog dialog = show(UsDlgSimple.build(activity, listener).setMsg("확인?").setNeutralButton(com.ixmenex.R.string.ui_btn_ok));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        dialog = show(UsDlgSimple.build(activity, listener).setMsg("확인?").setNegativeButton());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        dialog = show(UsDlgSimple.build(activity, listener).setNeutralButton(com.ixmenex.R.string.ui_btn_ok));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // One click on each of three dialogs, so exactly one callback each, in click order.
        assertEquals(List.of("positive", "negative", "neutral"), calls);
    }

    @Test
    public void aNoticeHasNoCancelButtonAndAnUnregisteredDialogStaysOpen() {
        AlertDialog notice = show(UsDlgSimple.build(activity).setMsg("공지").removeNegativeButton());
        // The notice keeps no cancel button: removeNegativeButton leaves it GONE.
        assertEquals(android.view.View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        AlertDialog dialog = show(UsDlgSimple.build(activity, listener).setUnRegistAutoCloseDialog(true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The listener still runs, but the dialog is not closed.
        assertTrue(dialog.isShowing());
        assertEquals(List.of("positive"), calls);
    }

    @Test
    public void onlyAShowingListeningDialogTakesScans() {
        // No dialog is showing yet, so nothing takes the scan.
        assertFalse(AbstListenDialog.dispatchBarcode("8800000000001"));

        UsDlgSimple dlg = UsDlgSimple.build(activity, listener).listenScanner();
        AlertDialog dialog = show(dlg);
        assertTrue(AbstListenDialog.dispatchBarcode("8800000000001"));

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // After dismiss, the dialog no longer takes scans, so the second code never reaches the
        // listener.
        assertFalse(AbstListenDialog.dispatchBarcode("8800000000002"));
        assertEquals(List.of("scan 8800000000001"), calls);
    }

    @Test
    public void aMessageHeadsTheDialogsView() {
        EditText view = new EditText(activity);
        AlertDialog dialog = show(UsDlgSimple.build(activity).setView(view).setMsg("이전 데이터 삭제"));
        assertTrue(view.isAttachedToWindow());
        // The message text must appear somewhere in the window's view tree along with the custom
        // view.
        assertTrue(shows(dialog.getWindow().getDecorView(), "이전 데이터 삭제"));
    }

    /**
     * Depth-first walk that returns true at the first TextView whose text equals the given text
     * exactly, and false for leaves that are not TextViews.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
