/*
 * Drives the warehouse box forms inside a `MenuActivity`, the way a warehouse user works them. A
 * box or waybill is scanned or picked, its expected contents load, and product tags are read
 * against it before the inspection is saved. The delivery check lists each scanned box once, and
 * the location inventory sends the tags read at a location. The stock taking reads tags against an
 * order's downloaded stock and keeps them locally. `open` stores the hosting activity in the
 * `menu` field, which `saveButton`, `saveAndConfirm` and `saveAndWait` then use for the localized
 * save label, so `open` must run first in every test. `scanARecordedThenANewBox` covers how
 * scanning a box that was inspected before locks saving, and how replacing it unlocks saving
 * again.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Default_Inspection_Layout_Mst;
import com.ixmenex.fnf.form.Form_Wms_DeliveryCheck;
import com.ixmenex.fnf.form.Form_Wms_DeliveryInsp;
import com.ixmenex.fnf.form.Form_Wms_Inventory;
import com.ixmenex.fnf.form.Form_Wms_Inventory_Regist_New;
import com.ixmenex.fnf.form.Form_Wms_Online_ReturnInsp;
import com.ixmenex.fnf.form.Form_Wms_ReturnInsp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The warehouse's box jobs as a user works them: a box (or waybill) scan loads what it should
 * hold, the product tags are read against it and the inspection is saved; the delivery check
 * lists the scanned boxes once each; the location inventory sends the tags read at a location;
 * the stock taking reads tags against an order's downloaded stock and saves them locally.
 */
@RunWith(RobolectricTestRunner.class)
public class WmsDeliveryJobTest {
    /**
     * The two 095 tags share one product row, and so do the two 100 tags, so two tags read onto
     * one row give a quantity of 2.
     */
    private static final String TAG_095_1 = "306F4759E3A0004005F5E1012004D200";
    private static final String TAG_095_2 = "306F4759E3A0004005F5E1022004D200";
    private static final String TAG_100_1 = "306F4759E3A0008005F5E1019004D200";
    private static final String TAG_100_2 = "306F4759E3A0008005F5E1029004D200";

    private MenuActivity menu;

    /**
     * The form type is inferred from the assignment target, and the unchecked cast fails only once
     * the form is used as that type.
     */
    private <T> T open(Sub sub) throws Exception {
        menu = AppRun.openForm(sub);
        @SuppressWarnings("unchecked") T form = (T) menu.getFragment();
        return form;
    }

    private TextView saveButton(android.view.View root) {
        // Finds the save button by its label among all `TextView`s under the root view; returns
        // null when none carries that label.
        for (TextView button : AppRun.viewsIn(root.getRootView(), TextView.class)) {
            if (button.getText().toString().equals(menu.getString(R.string.btn_save))) return button;
        }
        return null;
    }

    private void saveAndConfirm(android.view.View root) {
        // Saving always asks for confirmation first, so the dialog is confirmed right away.
        AppRun.press(root.getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
    }

    @Test
    public void deliveryBoxTagsAreInspectedAgainstTheBoxAndSaved() throws Exception {
        Form_Wms_DeliveryInsp form = open(Sub.WMS_DELIVERY_INSP);
        UsEditText waybill = form.getView().findViewById(R.id.et_second);

        // Without a loaded box the tag is refused with a toast asking for a box barcode.
        form.onScannerRfidcode(TAG_095_1);   // no box yet
        assertEquals(menu.getString(R.string.msg_plz_scan_box_barcode), ShadowToast.getTextOfLatestToast());
        // the day's delivery boxes are searched and the picked one loaded
        AppRun.pressButton(waybill);
        AppRun.until(() -> true);
        Dialog search = ShadowDialog.getLatestDialog();
        // Pressing the dialog's date view searches that day's boxes; the list is read once the
        // search finishes.
        AppRun.pressButton(AppRun.viewsIn(search, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView boxes = AppRun.viewsIn(search, UsListView.class).get(0);
        // The row is found by its `CD_BILL` value rather than its position, so the order of the
        // result does not matter.
        boxes.setSelectedRow(boxes.row(DefHeader.CD_BILL, "D0002"));
        AppRun.confirm(search);
        assertEquals("D0002", waybill.getText());
        // Loading the box fills the first field with the destination shop as code and name.
        assertEquals("S002 : 홍대점", ((UsEditText) form.getView().findViewById(R.id.et_first)).getText());
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        UsListView list = form.getView().findViewById(R.id.listView);
        // Both tags fall on row 0, so it shows an inspected quantity of 2.
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());

        saveAndConfirm(form.getView());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // A successful save empties the waybill field, ready for the next box.
        assertEquals("", waybill.getText());
    }

    @Test
    public void returnBoxTagsAreInspectedAgainstTheBoxAndSaved() throws Exception {
        Form_Wms_ReturnInsp form = open(Sub.WMS_RETURN_INSP);
        UsEditText box = form.getView().findViewById(R.id.et_second);

        // An unknown box barcode only raises a no-data toast, and the box field stays unset.
        form.onScannerBarcode("BOX9999");   // no such box
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("데이터가 없습니다.", ShadowToast.getTextOfLatestToast());
        form.onScannerBarcode("BOX0002");
        AppRun.until(() -> !UsAsync.isRunning());
        // The scanned box barcode resolves to the box's own code, which is what the field shows.
        assertEquals("B0002", box.getText());
        assertTrue(form.onScannerRfidcode(TAG_100_1));
        assertTrue(form.onScannerRfidcode(TAG_100_2));

        saveAndConfirm(form.getView());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", box.getText());
    }

    @Test
    public void aReturnBoxAfterARecordedOneIsSavableAndShowsOneRowATagOnTheRfidTab() throws Exception {
        Form_Wms_ReturnInsp form = open(Sub.WMS_RETURN_INSP);

        scanARecordedThenANewBox(form, "BOX0001", "BOX0002");
        assertEquals("B0002", ((UsEditText) form.getView().findViewById(R.id.et_second)).getText());

        ((RadioGroup) form.getView().findViewById(R.id.rg_tp_view)).check(R.id.rb_tp_rfid);
        assertTrue(form.onScannerRfidcode(TAG_100_1));
        assertTrue(form.onScannerRfidcode(TAG_100_2));
        assertEquals(2, ((UsListView) form.getView().findViewById(R.id.listView)).getCount());
    }

    @Test
    public void aDeliveryBoxAfterARecordedOneIsSavable() throws Exception {
        Form_Wms_DeliveryInsp form = open(Sub.WMS_DELIVERY_INSP);

        scanARecordedThenANewBox(form, "D0001", "D0002");
        assertEquals("D0002", ((UsEditText) form.getView().findViewById(R.id.et_second)).getText());
    }

    @Test
    public void anOnlineWaybillAfterARecordedOneTakesATagsQrCodeAndSaves() throws Exception {
        Form_Wms_Online_ReturnInsp form = open(Sub.WMS_ONLINE_RETURN_INSP);

        // After the replace, the new waybill is in place, and the tag's QR code can be read
        // through the barcode path.
        scanARecordedThenANewBox(form, "WB0001", "WB0002");

        form.onScannerBarcode(TAG_095_1);   // the tag's QR code
        // The QR code counts as one inspected piece on the waybill's row.
        assertEquals("1", ((UsListView) form.getView().findViewById(R.id.listView)).row(0).cell(DefHeader.QT_INSP).getText());
        saveAndConfirm(form.getView());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineReturnTakesOnlyTheWaybillsProductsAndSaves() throws Exception {
        Form_Wms_Online_ReturnInsp form = open(Sub.WMS_ONLINE_RETURN_INSP);
        UsEditText waybill = form.getView().findViewById(R.id.et_second);

        form.onScannerBarcode("WB0002");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("O0002", waybill.getText());
        // Only products on the waybill are taken; a tag of another product returns false.
        assertFalse(form.onScannerRfidcode(TAG_100_1));   // not on the waybill
        assertTrue(form.onScannerRfidcode(TAG_095_1));

        saveAndConfirm(form.getView());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals("", waybill.getText());
    }

    @Test
    public void deliveryCheckListsEachScannedBoxOnce() throws Exception {
        Form_Wms_DeliveryCheck form = open(Sub.WMS_DELIVERY_CHECK);
        UsListView list = form.getView().findViewById(R.id.listView);
        UsEditText count = form.getView().findViewById(R.id.et_totBox);

        // Each scan waits for its async lookup, so the duplicate check at the third scan sees both
        // earlier boxes.
        form.onScannerBarcode("WB20250001");
        AppRun.until(() -> !UsAsync.isRunning());
        form.onScannerBarcode("WB20250002");
        AppRun.until(() -> !UsAsync.isRunning());
        form.onScannerBarcode("WB20250001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(menu.getString(R.string.msg_already_scanned_box), ShadowToast.getTextOfLatestToast());
        // A waybill that is not among the delivered boxes adds no row, so the count stays at two.
        form.onScannerBarcode("WB20259999");   // not a delivered box: not listed
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(2, list.getCount());
        // Row 0 holds the later-scanned box.
        assertEquals("WB20250002", list.row(0).cell(DefHeader.CD_WAYBILL).getText());
        assertEquals("2", list.row(0).cell(DefHeader.QT).getText());
        // The total-box field counts the listed boxes with the "건" suffix.
        assertEquals("2건", count.getText());
    }

    @Test
    public void locationInventorySendsTheTagsReadAtTheLocation() throws Exception {
        Form_Wms_Inventory form = open(Sub.WMS_INVENTORY);
        UsEditText location = form.getView().findViewById(R.id.et_location);
        UsListView list = form.getView().findViewById(R.id.listview);

        form.onScannerBarcode("LOC-A01");
        // A location barcode is placed in the field synchronously, with no async wait.
        assertEquals("LOC-A01", location.getText());
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        assertTrue(form.onScannerRfidcode(TAG_100_1));
        // Three tags give two rows because the two 095 tags share one.
        assertEquals(2, list.getCount());

        saveAndConfirm(form.getView());
        // The send answers with a server dialog, which must be confirmed before the form clears
        // the location and the list.
        AppRun.confirm(ShadowDialog.getLatestDialog());   // the server's answer
        assertEquals("", location.getText());
        assertEquals(0, list.getCount());
    }

    @Test
    public void stockTakingAgainstAnOrdersDownloadedStockIsSavedLocally() throws Exception {
        Form_Wms_Inventory_Regist_New form = open(Sub.WMS_INVENTORY_REGIST_NEW);
        RecyclerView grid = form.getView().findViewById(R.id.recyclerView);
        TextView counted = form.getView().findViewById(R.id.footerLocalStockTextView);

        // No order is picked yet, so the read is refused with a toast naming the missing
        // indication date.
        assertFalse(form.onScannerRfidcode(TAG_095_1, TAG_095_1));   // no order picked yet
        assertEquals(menu.getString(R.string.msg_not_found_indication_date), ShadowToast.getTextOfLatestToast());
        pickTheFirstOrder(form);
        // the order's stock is downloaded and its products fill the grid
        assertTrue(AppRun.until(() -> grid.getAdapter().getItemCount() == 3));

        assertTrue(form.onScannerRfidcode(TAG_095_1, TAG_095_1));
        // A repeated tag returns false and is not counted again.
        assertFalse(form.onScannerRfidcode(TAG_095_1, TAG_095_1));   // the same tag counts once
        assertTrue(form.onScannerRfidcode(TAG_095_2, TAG_095_2));
        assertTrue(form.onScannerRfidcode(TAG_100_1, TAG_100_1));
        saveAndWait(form);

        // the grid's filter reloads the counted stock from the saved bill
        ((RadioGroup) form.getView().findViewById(R.id.rgRowFilter)).check(R.id.rbRowFilterNotEquals);
        // Switching the row filter reloads the counted stock from the saved bill; the three
        // accepted tags give 3.
        assertTrue(AppRun.until(() -> "3".equals(counted.getText().toString())));

        // the order picked again reopens the saved bill: a tag more is added to the saved ones
        pickTheFirstOrder(form);
        // Picking the order again reopens the saved bill, so the count comes back as 3 once
        // loading ends.
        assertTrue(AppRun.until(() -> !UsAsync.isRunning() && "3".equals(counted.getText().toString())));
        // A tag saved in the reopened bill is refused as already counted.
        assertFalse(form.onScannerRfidcode(TAG_095_1, TAG_095_1));   // saved before
        assertTrue(form.onScannerRfidcode(TAG_100_2, TAG_100_2));
        saveAndWait(form);
        ((RadioGroup) form.getView().findViewById(R.id.rgRowFilter)).check(R.id.rbRowFilterAll);
        // The one new tag added to the three saved ones makes 4.
        assertTrue(AppRun.until(() -> "4".equals(counted.getText().toString())));
    }

    private static void pickTheFirstOrder(Form_Wms_Inventory_Regist_New form) {
        AppRun.pressButton((UsEditText) form.getView().findViewById(R.id.etOrdDate));
        // The order field's button loads the orders asynchronously, and the first one is then
        // picked and confirmed.
        AppRun.until(() -> !UsAsync.isRunning());
        Dialog orders = ShadowDialog.getLatestDialog();
        AppRun.viewsIn(orders, UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(orders);
    }

    private void saveAndWait(Form_Wms_Inventory_Regist_New form) {
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        // The dialog shown right after pressing save stays open while the save runs; its closing
        // marks the end of the save.
        Dialog saving = ShadowDialog.getLatestDialog();
        AppRun.until(() -> !saving.isShowing());
    }

    /** Scans a box inspected before (saving locked), then another, replacing the work on screen: saving opens again. */
    private void scanARecordedThenANewBox(Form_Default_Inspection_Layout_Mst<?> form, String recorded, String next) {
        form.onScannerBarcode(recorded);
        AppRun.until(() -> !UsAsync.isRunning());
        // A box that was inspected before loads with saving disabled.
        assertFalse(saveButton(form.getView()).isEnabled());
        form.onScannerBarcode(next);
        // Scanning another box asks whether to replace the work on screen; confirming loads the
        // new box and enables saving again.
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertTrue(saveButton(form.getView()).isEnabled());
    }
}
