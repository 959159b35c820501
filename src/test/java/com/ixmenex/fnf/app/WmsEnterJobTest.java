/*
 * Drives five receiving screens end to end under Robolectric. Each test opens a form through
 * AppRun, feeds it barcode and RFID reads by calling the form's scanner callbacks directly,
 * presses buttons by their label and confirms dialogs. It then checks the resulting list cells,
 * field text, dialogs and toasts. Lookups run in the background, so after each step that starts
 * one the test waits until UsAsync reports no running work before reading results. The box, order
 * and supplier codes asserted here must match the data the forms load.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Wms_Cancel_Entered_Box;
import com.ixmenex.fnf.form.Form_Wms_CheckSortedBox;
import com.ixmenex.fnf.form.Form_Wms_Delete_Lost_Enter_Box;
import com.ixmenex.fnf.form.Form_Wms_Discard_Rfiduid;
import com.ixmenex.fnf.form.Form_Wms_EnterInsp;
import com.ixmenex.fnf.form.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The WMS receiving jobs as a user works them: the enter inspection of a box, the cancel of
 * entered boxes, the delete of lost entered boxes, the check of a sorted box and the discard of
 * RFID UIDs.
 */
@RunWith(RobolectricTestRunner.class)
public class WmsEnterJobTest {

    /** Lists the day's entered boxes, checks the first one's sent flag and loads it. */
    private static void pickEnteredBox(UsEditText first, String sent) {
        // Pressing the first field opens the entered-box search, and the dialog is taken right
        // away while it is the latest one shown.
        AppRun.pressButton(first);
        Dialog boxes = ShadowDialog.getLatestDialog();
        AppRun.until(() -> true);
        // Pressing the dialog's first edit field runs the search, which must finish before the
        // result list is read.
        AppRun.pressButton(AppRun.viewsIn(boxes, UsEditText.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView found = AppRun.viewsIn(boxes, UsListView.class).get(0);
        // Exactly one box is expected. Its YN_TRANS cell gives the sent flag, "N" before the save
        // and "Y" after it.
        assertEquals(1, found.getCount());
        assertEquals(sent, found.row(0).cell(DefHeader.YN_TRANS).getText());
        // Selecting the row and confirming the dialog loads that box into the form.
        found.setSelectedRow(0);
        AppRun.confirm(boxes);
    }

    @Test
    public void anEnteredBoxIsInspectedAndSentAndThenRefusesMoreTags() throws Exception {
        // Scans an unknown box first, then loads the unsent box by lookup, inspects it, sends it
        // and loads it again.
        MenuActivity menu = AppRun.openForm(Sub.WMS_ENTER_INSP);
        Form_Wms_EnterInsp form = (Form_Wms_EnterInsp) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // S25ENT9999 matches no box, so the form reports no search result instead of loading
        // anything.
        form.onScannerBarcode("S25ENT9999");
        AppRun.until(() -> !UsAsync.isRunning());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_no_search_result)));
        pickEnteredBox(first, "N");
        // After the lookup the box number fills the first field and two lines appear, the first
        // with a pre-entered quantity of 2.
        assertEquals("S25ENT0001", first.getText());
        assertEquals(2, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_PREENT).getText());

        // Each accepted read returns true. Two of these three tags fall on the first line,
        // bringing its inspected quantity to 2, equal to its pre-entered 2.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());

        // Saving asks for confirmation first, and only the confirmed save shows the transmit
        // success dialog.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_trans_success)));

        // the box, listed now as sent and loaded again, refuses a tag read
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // Loaded again, the same box now lists with YN_TRANS "Y".
        pickEnteredBox(first, "Y");
        AppRun.confirm(ShadowDialog.getLatestDialog()); // discard the work on screen
        // A sent box takes no more reads: the tag accepted before now returns false and the
        // already-transmitted dialog shows.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_already_transed)));
    }

    @Test
    public void anUnknownBoxLeavesTheFormAskingToSendNothing() throws Exception {
        // With no box loaded, pressing save still reaches the send confirmation rather than a
        // refusal.
        MenuActivity menu = AppRun.openForm(Sub.WMS_ENTER_INSP);
        Form_Wms_EnterInsp form = (Form_Wms_EnterInsp) menu.getFragment();

        form.onScannerBarcode("S25ENT9999");
        AppRun.until(() -> !UsAsync.isRunning());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_no_search_result)));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_confirm_trans)));
    }

    @Test
    public void entryBoxesOfAnOrderAreCancelledOnlyWhenTheyMakeUpItsQuantity() throws Exception {
        // Loads one order with its two entered boxes, then tries the cancel twice: once with one
        // box scanned and once with both.
        MenuActivity menu = AppRun.openForm(Sub.WMS_CANCEL_ENTERED_BOX);
        Form_Wms_Cancel_Entered_Box form = (Form_Wms_Cancel_Entered_Box) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);
        String cancel = menu.getString(R.string.wms_cancel_entered_box);

        // The order dialog finishes its own load first. Pressing its date view then runs the
        // search for the shown date.
        AppRun.pressButton(first);
        Dialog orders = ShadowDialog.getLatestDialog();
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.pressButton(AppRun.viewsIn(orders, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView found = AppRun.viewsIn(orders, UsListView.class).get(0);
        assertEquals(1, found.getCount());
        found.setSelectedRow(0);
        AppRun.confirm(orders);
        // Confirming the picked order puts its number in the first field and lists its two boxes.
        assertEquals("ORD25S0001", first.getText());
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        assertEquals(2, list.getCount());

        // one of the two boxes falls short of the order: the cancel is refused
        form.onScannerBarcode("BXC0001");
        AppRun.until(() -> !UsAsync.isRunning());
        // With only BXC0001 scanned, the cancel is refused by the quantity-mismatch toast and no
        // confirmation dialog opens.
        AppRun.press(form.getView().getRootView(), cancel);
        assertEquals(menu.getString(R.string.msg_qty_not_match), ShadowToast.getTextOfLatestToast());

        // Scanning BXC0002 as well covers both boxes. The cancel now asks for confirmation and,
        // once confirmed, succeeds.
        form.onScannerBarcode("BXC0002");
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.press(form.getView().getRootView(), cancel);
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_trans_success)));
        // A successful cancel clears the order field and empties the box list.
        assertEquals("", first.getText());
        assertEquals(0, list.getCount());
    }

    /** Opens the supplier list of the lost-box form, picks the first supplier and loads its boxes. */
    private static void pickSupplier(UsEditText first) {
        // The supplier list loads as soon as it opens, so only that load is waited for. Its first
        // row must be supplier F001.
        AppRun.pressButton(first);
        Dialog suppliers = ShadowDialog.getLatestDialog();
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView found = AppRun.viewsIn(suppliers, UsListView.class).get(0);
        assertEquals("F001", found.row(0).cell(DefHeader.CD_SUPPLIER).getText());
        found.setSelectedRow(0);
        AppRun.confirm(suppliers);
    }

    @Test
    public void theUnscannedBoxesOfASupplierAreDeletedAsLostAndTheScannedOnesKept() throws Exception {
        // The supplier has two entered boxes. BX0002 is scanned, and the delete removes only the
        // unscanned one.
        MenuActivity menu = AppRun.openForm(Sub.WMS_DELETE_LOST_ENTER_BOX);
        Form_Wms_Delete_Lost_Enter_Box form = (Form_Wms_Delete_Lost_Enter_Box) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        pickSupplier(first);
        assertEquals("한빛봉제", first.getText());
        assertEquals(2, list.getCount());
        // No wait follows this scan; the delete is pressed right after it.
        form.onScannerBarcode("BX0002");
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_delete));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // After the delete the dialog reports it and the supplier field is cleared.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_deleted)));
        assertEquals("", first.getText());

        // loaded again, the supplier has only the scanned box left
        pickSupplier(first);
        // Loading the supplier again shows the delete reached the stored data: only BX0002
        // remains.
        assertEquals(1, list.getCount());
        assertEquals("BX0002", list.row(0).cell(Header.ENTERED_BOXID).getText());
    }

    @Test
    public void aSortedBoxIsSentOnlyWhenItsTagsMakeUpTheSortedQuantity() throws Exception {
        // Like the enter inspection, but the failed lookup and the quantity mismatch are reported
        // by toasts rather than dialogs.
        MenuActivity menu = AppRun.openForm(Sub.WMS_CHECK_SORTED_BOX);
        Form_Wms_CheckSortedBox form = (Form_Wms_CheckSortedBox) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // An unknown sorted-box number gives the no-result toast and loads nothing.
        form.onScannerBarcode("SRT25S9999");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(menu.getString(R.string.msg_no_search_result), ShadowToast.getTextOfLatestToast());
        form.onScannerBarcode("SRT25S0001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("SRT25S0001", first.getText());
        assertEquals(2, list.getCount());
        // Two tags are read, but the save is refused with the sorted-quantity difference toast.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        assertEquals(menu.getString(R.string.msg_check_sorted_qty_difference), ShadowToast.getTextOfLatestToast());

        // A third tag brings the first line's inspected quantity to 2. The save then asks for
        // confirmation and sends.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_trans_success)));
        // A successful send clears the box field.
        assertEquals("", first.getText());
    }

    @Test
    public void scannedUidsAreSentForDiscardAndTheSentBillIsFoundByItsDateAndLoadedLocked() throws Exception {
        // Here the reader callback takes two codes per tag, and a pair read a second time is
        // refused.
        MenuActivity menu = AppRun.openForm(Sub.WMS_DISCARD_RFIDUID);
        Form_Wms_Discard_Rfiduid form = (Form_Wms_Discard_Rfiduid) menu.getFragment();
        UsEditText total = form.getView().findViewById(R.id.et_total);

        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1032004D200", "E2801170200001A1"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1039004D200", "E2801170200001A2"));
        // The repeat of the first pair returns false, so the count shown stays at 2 with its unit
        // suffix.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1032004D200", "E2801170200001A1"));
        assertEquals("2건", total.getText());
        // Transmitting, after confirmation, shows the completion toast and resets the count to 0.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("전송이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("0건", total.getText());

        // The search popup finds the sent bill by its date view: exactly one bill, with a quantity
        // of 2.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_search));
        Dialog popup = ShadowDialog.getLatestDialog();
        AppRun.pressButton(AppRun.viewsIn(popup, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView bills = AppRun.viewsIn(popup, UsListView.class).get(0);
        assertEquals(1, bills.getCount());
        assertEquals("2", bills.row(0).cell(DefHeader.QT).getText());

        // the sent bill, loaded, shows its UIDs and takes no more
        bills.setSelectedRow(0);
        // Loading the bill lists both UIDs with the first scanned on top. Any new read is then
        // refused with the message that sent data can't be changed.
        AppRun.confirm(popup);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        assertEquals(2, list.getCount());
        assertEquals("306F4759E3A0004005F5E1032004D200", list.row(0).cell(DefHeader.CD_RFIDUID).getText());
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200", "E2801170200001A3"));
        assertTrue(AppRun.dialogShows("전송완료된 데이터는 수정할 수 없습니다."));
    }
}
