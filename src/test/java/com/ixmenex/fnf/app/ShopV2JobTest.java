/*
 * Drives each second-generation shop form inside a running `MenuActivity`, as a shop user would.
 * Each test opens a form with `AppRun.openForm` and feeds it scanner input through
 * `onScannerBarcode` or `onScannerRfidcode`. It waits with `AppRun.until` until `UsAsync` reports
 * no running work, then answers the confirm dialogs and reads the result from the form's
 * `UsEditText` fields, `UsListView` rows, toasts and dialogs. Most flows save or send and then
 * load the same bill, box or shop again, so each check depends on the state left on the device or
 * server by the earlier steps of the same test. `pickFirst`, `choosePos` and `sellOnTablet` hold
 * the dialog steps that several tests share.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.AbstForm_Def_Tablet_Sale_Regist;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.formV2.Form_Shop_Enter_Inquiry_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Enter_Insp_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Inventory_Inquiry_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Product_Info_v2;
import com.ixmenex.fnf.formV2.Form_Shop_RT_Delivery_v2;
import com.ixmenex.fnf.formV2.Form_Shop_RT_Enter_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Return_Regist_v2;
import com.ixmenex.fnf.formV2.Form_Shop_Sale_Regist_v2;
import com.ixmenex.fnf.webservice.Rest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop forms of the second generation as a shop user works them: each scan, save or send
 * checked by what the screen then shows or what a later lookup finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopV2JobTest {

    @Test
    public void aScannedTagShowsItsProductAndTheServersCurrentPrice() throws Exception {
        // `openForm` returns the activity hosting the form, and the form itself is its current
        // fragment, so the cast matches the menu entry opened.
        MenuActivity menu = AppRun.openForm(Sub.SHOP_PRODUCT_INFO_V2);
        Form_Shop_Product_Info_v2 form = (Form_Shop_Product_Info_v2) menu.getFragment();

        form.onScannerBarcode("306F4759E3A000C005F5E1016004D200");
        // The lookup runs through `UsAsync`, so fields are read only once no async work is left
        // running.
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25SPT0241", ((UsEditText) form.getView().findViewById(R.id.et_productCode)).getText());
        assertEquals("07CRS/M", ((UsEditText) form.getView().findViewById(R.id.et_colorSize)).getText());
        // The current price comes back formatted with a thousands separator, so the field holds
        // "89,000" rather than a bare number.
        assertEquals("89,000", ((UsEditText) form.getView().findViewById(R.id.et_unCurrent)).getText());
    }

    @Test
    public void aScannedBarcodeListsTheStylesStockPerShop() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_INVENTORY_INQUIRY_V2);
        Form_Shop_Inventory_Inquiry_v2 form = (Form_Shop_Inventory_Inquiry_v2) menu.getFragment();

        // A plain barcode is resolved to the full product code, style, color and size, before the
        // stock rows are listed.
        form.onScannerBarcode("8801234500012");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS0131-50BKS-095", ((UsEditText) form.getView().findViewById(R.id.et_productCode)).getText());
        UsListView list = form.getView().findViewById(R.id.listView);
        // One row per shop holding the style, so two shops give a count of 2.
        assertEquals(2, list.getCount());
        assertEquals("095", list.row(0).cell(DefHeader.CD_SIZE).getText());
    }

    @Test
    public void anInspectedWaybillIsReturnedWholeAndTheReturnCancelled() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_INQUIRY_V2);
        Form_Shop_Enter_Inquiry_v2 form = (Form_Shop_Enter_Inquiry_v2) menu.getFragment();
        // Selecting this radio button (id spelled as in the layout) limits the search to waybills
        // already inspected; both resulting rows are then checked.
        form.getView().findViewById(R.id.rb_insepct).performClick();
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView list = form.getView().findViewById(R.id.listView);
        assertEquals(2, list.getCount());

        // Both rows are checked, but the toast counts one waybill, so only one of the two checked
        // rows is taken by the return.
        for (Row row : list.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.common_tp_enter_return));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("1개의 운송장이 반송 처리 되었습니다.", ShadowToast.getTextOfLatestToast());
        // The returned waybill's TP cell flips to "Y" in place on row 1, without a new search.
        assertEquals("Y", list.row(1).cell(DefHeader.TP).getText());
        // a later search shows it returned
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_search));
        // The search here raises a confirm dialog before it runs, so it must be confirmed for the
        // list to reload.
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // After the reload the returned waybill sits on row 0, so the row order differs from the
        // first search.
        assertEquals("Y", list.row(0).cell(DefHeader.TP).getText());

        // Checking every row again means the cancel acts on whichever rows qualify; the toast
        // again reports one waybill.
        for (Row row : list.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.common_tp_enter_return_cancel));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("1개의 운송장이 반송취소 처리 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("N", list.row(0).cell(DefHeader.TP).getText());
    }

    @Test
    public void aDirectRtDeliveryIsSentAndFoundAgainForItsShopAndDay() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_DELIVERY_V2);
        Form_Shop_RT_Delivery_v2 form = (Form_Shop_RT_Delivery_v2) menu.getFragment();
        // Opening this form shows an order-list dialog straight away, and it must be dismissed
        // before the form's own views can be used.
        ShadowDialog.getLatestDialog().dismiss(); // the order list opens first
        ((UsSpinner) form.getView().findViewById(R.id.spn_workType)).set(1); // 일반
        // The work-type change raises another dialog; pending work is let through so that dialog
        // exists before it is dismissed.
        AppRun.until(() -> true);
        ShadowDialog.getLatestDialog().dismiss();
        UsEditText toShop = form.getView().findViewById(R.id.et_tShop);
        UsListView list = form.getView().findViewById(R.id.listView);

        // without a receiving shop a tag is refused
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.pickShop(toShop, "S002");
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        // The first two tags fall on the same row, so its inspected quantity reaches 2 instead of
        // adding a row.
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        assertTrue(form.onScannerRfidcode("306F4759E3A0010005F5E1013004D200")); // a second line

        // Sending asks for confirmation, then shows a result dialog titled
        // `dlg_title_trans_result`; after a successful send the work list is emptied.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(AppRun.shows(result.getWindow().getDecorView(), menu.getString(R.string.dlg_title_trans_result)));
        assertEquals(0, list.getCount());
        result.dismiss();

        // Picking the same shop again on the same day reloads what was just sent and warns that it
        // must be deleted before it can be reworked.
        AppRun.pickShop(toShop, "S002");
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_delete_first_if_you_want_to_rework)));
        // Two rows come back: the row for the first two tags with quantity 2, and the row for the
        // third tag.
        assertEquals(2, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        assertEquals("Y", list.row(0).cell(DefHeader.YN_TRANS).getText());
        // The reloaded rows are marked sent ("Y") and checked ("T"), the marker the existing
        // comment reads as a direct delivery.
        assertEquals("T", list.row(0).cell(DefHeader.Check).getText());   // sent as direct
    }

    @Test
    public void aSaleIsSavedOnTheDeviceUnderItsBillAndLoadedAgainLocked() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_SALE_REGIST_V2);
        Form_Shop_Sale_Regist_v2 form = (Form_Shop_Sale_Regist_v2) menu.getFragment();
        UsEditText bill = form.getView().findViewById(R.id.et_bill);
        UsListView list = form.getView().findViewById(R.id.listView);
        // The bill code is taken before any scan so it can be compared after saving, when the
        // field moves on to a new code.
        String cdBill = bill.getCDS().getCode();

        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        // Reading a tag already counted returns false and leaves the quantities unchanged.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200")); // a tag counts once
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        // Three accepted tags make two rows: the first two share a row and the third starts its
        // own.
        assertEquals(2, list.getCount());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송 하시겠습니까?
        // Sending from this form stores the sale on the device and answers with a dialog, not a
        // toast, so the dialog must be confirmed.
        assertTrue(AppRun.dialogShows("저장되었습니다."));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(0, list.getCount());
        // Once saved, the bill field holds a fresh bill code, so the next sale cannot reuse the
        // saved one.
        assertFalse(cdBill.equals(bill.getCDS().getCode()));

        // The bill field's button opens a dialog listing saved bills; its list is the first
        // `UsListView` inside that dialog.
        AppRun.pressButton(bill);
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView bills = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0);
        assertEquals(cdBill, bills.row(0).cell(DefHeader.CD_BILL).getText());
        // The saved bill's total of 3 is the sum over both rows (2 + 1).
        assertEquals("3", bills.row(0).cell(DefHeader.QT).getText());
        bills.setSelectedRow(0);
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(cdBill, bill.getText());
        assertEquals("2", list.row(0).cell(DefHeader.QTY).getText());
        // A bill loaded from the list disables the bill field, so it cannot be switched while its
        // rows are shown.
        assertFalse(bill.isEnabled());
    }

    @Test
    public void aFreeReturnBoxIsSavedOnTheDeviceAndLoadedAgainByItsNumber() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RETURN_REGIST_V2);
        Form_Shop_Return_Regist_v2 form = (Form_Shop_Return_Regist_v2) menu.getFragment();
        ((UsSpinner) form.getView().findViewById(R.id.spn_workType)).set(2); // 일반반품
        form.getView().findViewById(R.id.rb_work_rfid).performClick();
        UsEditText box = form.getView().findViewById(R.id.et_bill);
        UsListView list = form.getView().findViewById(R.id.listView);

        // a tag needs a box number first; a new, well-formed box number starts the box
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        // A scanned barcode that is a new, well-formed box number becomes the box, as the field
        // then shows.
        form.onScannerBarcode("10000001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("10000001", box.getText());
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 저장하시겠습니까?
        // Saving confirms with a toast rather than a dialog, and empties the list.
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        // Scanning the same box number again loads the saved box, with the two tags sharing one
        // row (quantity 2).
        form.onScannerBarcode("10000001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("2", list.row(0).cell(DefHeader.QTY).getText());
    }

    /** Opens the field's list (its button), searches the dialog's date, picks the first row and confirms. */
    private static void pickFirst(UsEditText field) {
        AppRun.pressButton(field);
        // Pending work is let through so the field's dialog exists before it is fetched.
        AppRun.until(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing the date view runs the dialog's search for that date; the list is read only
        // after the async search finishes.
        AppRun.pressButton(AppRun.viewsIn(dialog, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.viewsIn(dialog, UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(dialog);
    }

    @Test
    public void aPickedHqInstructionAndAPickedReturnBoxAreLoaded() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RETURN_REGIST_V2);
        Form_Shop_Return_Regist_v2 form = (Form_Shop_Return_Regist_v2) menu.getFragment();
        UsEditText box = form.getView().findViewById(R.id.et_bill);
        UsEditText target = form.getView().findViewById(R.id.et_target);
        UsListView list = form.getView().findViewById(R.id.listView);

        // The instruction is picked first so that the box saved next is stored under it.
        pickFirst(target); // 지시반품 R0001
        assertEquals("R0001", target.getCDS().getCode());
        form.getView().findViewById(R.id.rb_work_rfid).performClick();
        form.onScannerBarcode("10000002");
        AppRun.until(() -> !UsAsync.isRunning());
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 저장하시겠습니까?
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        // Picking the saved box restores its number, its saved instruction and its single counted
        // tag.
        pickFirst(box);
        assertEquals("10000002", box.getText());
        assertEquals("R0001", target.getCDS().getCode()); // the box's saved instruction
        assertEquals("1", list.row(0).cell(DefHeader.QTY).getText());
    }

    /** Answers the POS question of a group sale: POS, not SMS. */
    private static void choosePos() {
        Dialog systems = ShadowDialog.getLatestDialog();
        // The dialog's second checkbox is the POS choice, so the sale is recorded as sent to POS.
        AppRun.viewsIn(systems, CheckBox.class).get(1).setChecked(true); // POS 전송
        AppRun.confirm(systems);
    }

    @Test
    public void aGroupSaleIsSavedOnTheDeviceAsAGroupSaleWithItsPosChoice() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_GROUPSALE_REGIST_V2);
        Form_Shop_Sale_Regist_v2 form = (Form_Shop_Sale_Regist_v2) menu.getFragment();
        // On the group sale form the return option is disabled, so only sales can be registered.
        assertFalse(((UsRadioGroup) form.getView().findViewById(R.id.rg_type)).findViewById(R.id.rb_type_return).isEnabled());
        String cdBill = ((UsEditText) form.getView().findViewById(R.id.et_bill)).getCDS().getCode();
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송 하시겠습니까?
        choosePos();
        assertTrue(AppRun.dialogShows("저장되었습니다."));

        // Today's date as yyyyMMdd is used as both ends of the range, so only today's saved sales
        // are listed.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA).format(new java.util.Date());
        com.google.gson.JsonObject saved = null;
        // The saved sales are searched for the bill code taken before the send; the last match
        // wins.
        for (com.google.gson.JsonElement bill : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(today, today, false).execute()) {
            if (cdBill.equals(bill.getAsJsonObject().get("CD_BILL").getAsString())) saved = bill.getAsJsonObject();
        }
        // The saved row marks the sale as a group sale ("Y") and as sent to POS, matching the
        // choice made in `choosePos`.
        assertEquals("Y", saved.get("YN_GROUP").getAsString());
        assertEquals("Y", saved.get("YN_POS_SEND").getAsString());
    }

    /** Sells three tags on the tablet sale form and sends them (a group sale to the POS). */
    private static String sellOnTablet(MenuActivity menu, boolean group) {
        android.view.View view = menu.getFragment().getView();
        AbstForm_Def_Tablet_Sale_Regist form = (AbstForm_Def_Tablet_Sale_Regist) menu.getFragment();
        TextView number = view.findViewById(R.id.top_sale_number);
        // The number shown at the top is the bill code under which the sale is sent, and it is
        // returned to the caller.
        String cdBill = number.getText().toString();
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        AppRun.press(view.getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송하시겠습니까?
        // Only the group sale form asks the POS question; the plain tablet sale goes straight to
        // the success toast.
        if (group) choosePos();
        assertEquals(menu.getString(R.string.msg_trans_success), ShadowToast.getTextOfLatestToast());
        // After a send the shown number moves on by one; for example, 41 becomes 42. `parseInt`
        // needs the number to be all digits.
        assertEquals(String.valueOf(Integer.parseInt(cdBill) + 1), number.getText().toString());
        return cdBill;
    }

    @Test
    public void aTabletSaleIsSentWithAllItsTags() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_SALE_REGIST_V2);
        // `sentSale` fetches the bill sent under that number; all three scanned tags count in its
        // total.
        assertEquals(3, AppRun.sentSale(sellOnTablet(menu, false)).TOTAL_QTY);
    }

    @Test
    public void aTabletGroupSaleIsSentWithItsPosChoice() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_GROUPSALE_REGIST_V2);
        Bill sent = AppRun.sentSale(sellOnTablet(menu, true));
        assertEquals("Y", sent.TEMP2); // 그룹판매
        assertEquals("Y", sent.DS_TARGET); // POS 반영
    }

    @Test
    public void aBoxsTagsAreInspectedSavedAndCountedWhenTheBoxIsLoadedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_V2);
        Form_Shop_Enter_Insp_v2 form = (Form_Shop_Enter_Insp_v2) menu.getFragment();
        UsListView list = form.getView().findViewById(R.id.listview);

        // `searchBox` loads box W2001: 3 tags expected, none read yet, spread over two product
        // rows.
        UsListView boxes = AppRun.searchBox(form.getView(), "W2001");
        assertEquals("3", boxes.row(0).cell(DefHeader.QT_TARGET).getText());
        assertEquals("0", boxes.row(0).cell(DefHeader.QT_INSP).getText());
        assertEquals(2, list.getCount());
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        // A tag that does not belong to the loaded box is refused.
        assertFalse(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200")); // not in the box

        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // Saving clears the work list, so the next check must load the box again.
        assertEquals(0, list.getCount());

        // loaded again, the box counts its saved tags as read
        assertEquals("2", AppRun.searchBox(form.getView(), "W2001").row(0).cell(DefHeader.QT_INSP).getText());
    }

    @Test
    public void anRtDeliveryFromAnotherShopIsEnteredWithItsTagsAndSent() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_ENTER_V2);
        Form_Shop_RT_Enter_v2 form = (Form_Shop_RT_Enter_v2) menu.getFragment();
        UsSpinner fromShop = form.getView().findViewById(R.id.spn_tshop);
        // Clicking the spinner opens a shop dialog; row 2 is picked, and that shop's delivery is
        // loaded.
        fromShop.performClick();
        AppRun.until(() -> true);
        UsListView shops = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0);
        shops.setSelectedRow(2); // S003
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView list = form.getView().findViewById(R.id.listView);
        // The delivered quantity on row 0 is 2 before any tag is read.
        assertEquals("2", list.row(0).cell(DefHeader.QT_DELI).getText());

        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        // A tag that is not part of the delivery is refused, so only one tag counts as
        // pre-entered.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200")); // not delivered
        assertEquals("1", list.row(0).cell(DefHeader.QT_PREENT).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // The send ends in a result dialog, and the delivering shop's record is then checked on
        // the server.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.dlg_title_trans_result)));

        // the delivering shop's bill is now entered
        assertEquals("Y", Rest.USUNG_SHOP.getRTDeliveryListV2("S003").execute().body().get(0).YN_TRANS);
    }

    @Test
    public void aScannedTagListsTheStylesStockPerShop() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_INVENTORY_INQUIRY_V2);
        Form_Shop_Inventory_Inquiry_v2 form = (Form_Shop_Inventory_Inquiry_v2) menu.getFragment();

        // A tag code passed through the barcode path resolves to the same product code as the
        // plain barcode scan above.
        form.onScannerBarcode("306F4759E3A0004005F5E1012004D200");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS0131-50BKS-095", ((UsEditText) form.getView().findViewById(R.id.et_productCode)).getText());
        assertEquals(2, ((UsListView) form.getView().findViewById(R.id.listView)).getCount());
    }
}
