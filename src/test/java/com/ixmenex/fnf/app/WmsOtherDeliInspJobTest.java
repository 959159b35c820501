/*
 * Walks the other enter inspection from login through its instruction search under Robolectric. A
 * type is picked, two spinners set the order type and customer, a date search finds instructions,
 * and all of them are checked, applied and started, which shows the instructed total. Tags are
 * then read through the form's RFID callback and the work is saved. The saved bill is looked up by
 * date and loaded back, which disables the bill date. Background loads are waited out through
 * UsAsync before each result is read.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Wms_OtherDeliInsp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The other enter inspection as a user works it: the type list opens the instruction search, the
 * order type and customer are picked, the found instructions are applied and started, their tags
 * are scanned up to the instructed quantities and the inspection is saved and loaded again with them.
 */
@RunWith(RobolectricTestRunner.class)
public class WmsOtherDeliInspJobTest {

    /** Touches the spinner (which loads its codes and opens them) and picks the first code. */
    private static void pickFirst(UsSpinner spinner) {
        // A bare ACTION_DOWN at (0,0) with the current uptime opens the spinner, and its codes
        // load in the background before a row can be picked.
        long now = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppRun.until(() -> !UsAsync.isRunning());
        // Selecting row 0 in the latest dialog's list makes the pick; no confirm follows.
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(0);
    }

    @Test
    public void instructionsFoundByTypeOrderTypeAndCustomerAreStartedInspectedAndSaved() throws Exception {
        // Logs in through AppRun and swaps the form in with replaceFragment.
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        menu.replaceFragment(Sub.WMS_OTHER_ENTER_INSP);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Wms_OtherDeliInsp form = (Form_Wms_OtherDeliInsp) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);

        AppRun.pressButton(first);
        // Picking the first type opens the instruction search dialog.
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(0); // 기타입고
        AppRun.until(() -> true);
        Dialog search = ShadowDialog.getLatestDialog();
        List<UsSpinner> spinners = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsSpinner.class);
        pickFirst(spinners.get(0));
        pickFirst(spinners.get(1));
        // The customer spinner's first code is C100.
        assertEquals("C100", spinners.get(1).getSelectedCDS().getCode());

        List<UsListView> lists = AppRun.viewsIn(search, UsListView.class);
        // Pressing the date view runs the instruction search, which finds two instructions.
        AppRun.pressButton(AppRun.viewsIn(search, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView found = lists.get(0), applied = lists.get(1);
        assertEquals(2, found.getCount());
        // Every found row is checked by setting its Check cell to "T". The apply button then
        // copies both rows into the applied list.
        for (Row row : found.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(search.getWindow().getDecorView(), "적용");
        assertEquals(2, applied.getCount());

        ((AlertDialog) search).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        // Starting the applied instructions shows the instructed total of 3 in the first field.
        assertEquals("지시 총 수량 : 3", first.getText());

        // two tags of the 095 size fill its line; a third has no room left
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertEquals(false, form.onScannerRfidcode("306F4759E3A0004005F5E1032004D200"));
        // Reads after the refusal still go through, so three reads are accepted against the total
        // of 3.
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));

        // Saving asks for confirmation. Once confirmed, the save toast shows and the first field
        // is cleared.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", first.getText());

        // the saved inspection is found by its date, and loaded it locks the form
        UsDateView date = form.getView().findViewById(R.id.dv_bill);
        // The bill date field opens the lookup, and the date view inside it runs the search, which
        // finds two saved bills.
        AppRun.pressButton(date);
        AppRun.until(() -> true);
        Dialog lookup = ShadowDialog.getLatestDialog();
        AppRun.pressButton(AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView bills = AppRun.viewsIn(lookup, UsListView.class).get(0);
        assertEquals(2, bills.getCount());
        // Loading the first bill fills the third field with its bill code, disables the date field
        // and shows inspected quantity 2 on its first line.
        bills.setSelectedRow(0);
        ((AlertDialog) lookup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(bills.row(0).cell(DefHeader.CD_BILL).getText(), ((UsEditText) form.getView().findViewById(R.id.et_third)).getText());
        assertFalse(date.isEnabled());
        assertEquals("2", AppRun.viewsIn(form.getView(), UsListView.class).get(0).row(0).cell(DefHeader.QT_INSP).getText());
    }
}
