/*
 * Runs the shop's backup forms and the duty-free tablet forms under Robolectric the way a user
 * works them, each test opening its form through AppRun and then scanning, pressing buttons and
 * confirming dialogs. Scans go straight into the form callbacks, and async work is waited out with
 * AppRun.until before the list views, toasts or saved data are read. Several tests save or send
 * and then load the same bill, box or delivery again, checking that it comes back with its
 * quantities and in a locked or sent state. The tablet sale tests share sellOnTablet, which scans
 * the same three tags, sends, and returns the bill number for the caller to look up.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.AbstForm_Def_Tablet_Sale_Regist;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.model.Bill;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Inventory_Inquiry_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Product_Info_Back;
import com.ixmenex.fnf.formV2.backup.Form_Shop_Sale_Regist_Back;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop's backup forms and the duty-free tablet forms as a user works them: sales saved on the
 * device and loaded again or sent to the server, boxes inspected, returns and RT deliveries saved
 * or sent, waybills returned, product and stock lookups, the tablet/PC mode.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopBackJobTest {
    /**
     * The first two tag constants land on the same line in several tests (two tags giving a
     * quantity of 2 on row 0), while TAG_100_1 lands on a line of its own.
     */
    private static final String TAG_095_1 = "306F4759E3A0004005F5E1012004D200";
    private static final String TAG_095_2 = "306F4759E3A0004005F5E1022004D200";
    private static final String TAG_100_1 = "306F4759E3A0008005F5E1019004D200";

    /**
     * Reads the text of a UsEditText by view id; a view of another type makes the cast throw
     * ClassCastException.
     */
    private static String text(android.view.View root, int id) {
        return ((UsEditText) root.findViewById(id)).getText();
    }

    @Test
    public void aSaleIsSavedUnderItsBillAndLoadedAgainLocked() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_SALE_REGIST_BACK);
        Form_Shop_Sale_Regist_Back form = (Form_Shop_Sale_Regist_Back) menu.getFragment();
        UsEditText bill = form.getView().findViewById(R.id.et_bill);
        UsListView list = form.getView().findViewById(R.id.listView);
        // A fresh form shows "(NEW)" as its text while its code object already carries the bill
        // code captured next.
        assertEquals("(NEW)", bill.getText());
        String cdBill = bill.getCDS().getCode();

        assertTrue(form.onScannerRfidcode(TAG_095_1, "TID1"));
        assertTrue(form.onScannerRfidcode(TAG_095_2, "TID2"));
        // Three tags give two rows: the first two share a line, as the quantities 2 and 1 below
        // confirm.
        assertTrue(form.onScannerRfidcode(TAG_100_1, "TID3"));
        assertEquals(2, list.getCount());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        // The condition is already true, so this call gives the pending UI work whatever pass
        // AppRun.until makes before it checks.
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송 하시겠습니까?
        // A sent sale empties the list and the form moves to a different bill code.
        assertEquals(0, list.getCount());
        assertFalse(cdBill.equals(bill.getCDS().getCode()));

        // Pressing the bill field opens the lookup of saved bills once its async query finishes.
        AppRun.pressButton(bill);
        AppRun.until(() -> !UsAsync.isRunning());
        Dialog lookup = ShadowDialog.getLatestDialog();
        UsListView bills = AppRun.viewsIn(lookup, UsListView.class).get(0);
        // The row is picked by its CD_BILL value, not by position, since other saved bills may be
        // listed too.
        bills.setSelectedRow(bills.row(DefHeader.CD_BILL, cdBill));
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(cdBill, bill.getText());
        assertEquals("2", list.row(0).cell(DefHeader.QTY).getText());
        assertEquals("1", list.row(1).cell(DefHeader.QTY).getText());
        // A loaded sale comes back with the bill field disabled, so it cannot be switched while
        // shown.
        assertFalse(bill.isEnabled());
    }

    @Test
    public void aGroupSaleIsSavedAsAGroupSaleWithItsPosChoice() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_GROUPSALE_REGIST_BACK);
        Form_Shop_Sale_Regist_Back form = (Form_Shop_Sale_Regist_Back) menu.getFragment();
        UsRadioGroup type = form.getView().findViewById(R.id.rg_type);
        // A group sale offers no return type, so its return radio button is disabled.
        assertFalse(type.findViewById(R.id.rb_type_return).isEnabled());
        String cdBill = ((UsEditText) form.getView().findViewById(R.id.et_bill)).getCDS().getCode();
        assertTrue(form.onScannerRfidcode(TAG_095_1, "TID1"));
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송 하시겠습니까?
        // After the send is confirmed, a second dialog asks which systems the sale goes to.
        Dialog systems = ShadowDialog.getLatestDialog();
        AppRun.viewsIn(systems, CheckBox.class).get(1).setChecked(true); // POS 전송
        AppRun.confirm(systems);

        // Today's date as yyyyMMdd, used as both ends of the range for the saved-sales query.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA).format(new java.util.Date());
        com.google.gson.JsonObject saved = null;
        // Scans the sales saved for today and keeps the one under this form's bill code; with no
        // match, saved stays null and the next line throws a NullPointerException.
        for (com.google.gson.JsonElement bill : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(today, today, false).execute()) {
            if (cdBill.equals(bill.getAsJsonObject().get("CD_BILL").getAsString())) saved = bill.getAsJsonObject();
        }
        assertEquals("Y", saved.get("YN_GROUP").getAsString());
        assertEquals("Y", saved.get("YN_POS_SEND").getAsString());
    }

    @Test
    public void inspectedWaybillsAreReturnedAndTheReturnCancelled() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_INQUIRY_BACK);
        android.view.View view = menu.getFragment().getView();
        // The rb_insepct radio button picks the inspected waybills before the search.
        view.findViewById(R.id.rb_insepct).performClick();
        AppRun.press(view.getRootView(), menu.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView list = view.findViewById(R.id.listView);
        // The two rows are the two lines of one waybill, hence the toast below counts a single
        // waybill.
        assertEquals(2, list.getCount());

        // Every row is checked with "T" so the return covers all lines of the waybill.
        for (Row row : list.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(view.getRootView(), menu.getString(R.string.common_tp_enter_return));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("1개의 운송장이 반송 처리 되었습니다.", ShadowToast.getTextOfLatestToast());
        // TP becomes "Y" on the returned lines; the cancel below sets it back to "N".
        assertEquals("Y", list.row(1).cell(DefHeader.TP).getText());

        // the returned waybill (both its lines) has its return cancelled
        for (Row row : list.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(view.getRootView(), menu.getString(R.string.common_tp_enter_return_cancel));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("1개의 운송장이 반송취소 처리 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("N", list.row(0).cell(DefHeader.TP).getText());
    }

    @Test
    public void aDirectRtDeliveryIsSentAndLockedWhenItsShopIsPickedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_DELIVERY_BACK);
        android.view.View view = menu.getFragment().getView();
        com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Delivery_Back form = (com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Delivery_Back) menu.getFragment();
        // The form opens with the order list dialog, which is dismissed to work without an order.
        ShadowDialog.getLatestDialog().dismiss(); // the order list opens first
        ((com.ixmenex.common.views.UsSpinner) view.findViewById(R.id.spn_workType)).set(1); // 일반
        AppRun.until(() -> true);
        // Changing the work type opens another dialog, dismissed the same way.
        ShadowDialog.getLatestDialog().dismiss();
        UsEditText toShop = view.findViewById(R.id.et_tShop);
        UsListView list = view.findViewById(R.id.listView);

        // without a receiving shop a tag is refused
        assertFalse(form.onScannerRfidcode(TAG_095_1));
        // The refused scan leaves a dialog open, dismissed before a shop is picked.
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.pickShop(toShop, "S002");
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        // Two tags of the same line count 2 in QT_INSP on row 0.
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        assertTrue(form.onScannerRfidcode("306F4759E3A0010005F5E1013004D200")); // a second line

        AppRun.press(view.getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        Dialog result = ShadowDialog.getLatestDialog();
        // Sending shows a result dialog with the transfer-result title, and the list empties.
        assertTrue(AppRun.shows(result.getWindow().getDecorView(), menu.getString(R.string.dlg_title_trans_result)));
        assertEquals(0, list.getCount());
        result.dismiss();

        AppRun.pickShop(toShop, "S002");
        // Picking the same shop again reloads the sent delivery, with a message that it must be
        // deleted first to rework it.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_delete_first_if_you_want_to_rework)));
        assertEquals(2, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        // The reloaded rows are marked as sent in YN_TRANS, so the delivery is locked.
        assertEquals("Y", list.row(0).cell(DefHeader.YN_TRANS).getText());
        assertEquals("T", list.row(0).cell(DefHeader.Check).getText());   // sent as direct
    }

    @Test
    public void anRtDeliveryFromAShopIsReceivedByItsTagsAndSent() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_ENTER_BACK);
        com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Enter_Back form = (com.ixmenex.fnf.formV2.backup.Form_Shop_RT_Enter_Back) menu.getFragment();
        UsListView list = form.getView().findViewById(R.id.listView);
        // Clicking the sending-shop field opens a shop list once its async query ends.
        form.getView().findViewById(R.id.spn_tshop).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(1); // S002
        AppRun.until(() -> !UsAsync.isRunning());
        // Shop S002's delivery loads as one line of 2 in QT_DELI.
        assertEquals(1, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_DELI).getText());

        // a tag the delivery does not hold is passed over
        assertFalse(form.onScannerRfidcode(TAG_100_1));
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        // Both matching tags count in QT_PREENT, equal to the delivered 2.
        assertEquals("2", list.row(0).cell(DefHeader.QT_PREENT).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // The result dialog lists the bill the receipt was sent under, R0002 here.
        UsListView result = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0);
        assertEquals("R0002", result.row(0).cell(DefHeader.CD_BILL).getText());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aBoxsTagsAreInspectedSavedAndCountedWhenTheBoxIsLoadedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_BACK);
        com.ixmenex.fnf.formV2.backup.Form_Shop_Enter_Insp_Back form = (com.ixmenex.fnf.formV2.backup.Form_Shop_Enter_Insp_Back) menu.getFragment();
        UsListView list = form.getView().findViewById(R.id.listview);

        // Searching box W2001 returns the box list and loads its lines, three target tags over two
        // lines.
        UsListView boxes = AppRun.searchBox(form.getView(), "W2001");
        assertEquals("3", boxes.row(0).cell(DefHeader.QT_TARGET).getText());
        assertEquals("0", boxes.row(0).cell(DefHeader.QT_INSP).getText());
        assertEquals(2, list.getCount());
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_100_1));
        // A tag outside the box is refused, so it adds nothing to the saved count.
        assertFalse(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200")); // not in the box

        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // Saving clears the lines; the reload below shows 2, only the tags accepted here.
        assertEquals(0, list.getCount());

        // loaded again, the box counts its saved tags as read
        assertEquals("2", AppRun.searchBox(form.getView(), "W2001").row(0).cell(DefHeader.QT_INSP).getText());
    }

    @Test
    public void aFreeReturnBoxIsSavedAndLoadedAgainByItsNumber() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RETURN_REGIST_BACK);
        com.ixmenex.fnf.formV2.backup.Form_Shop_Return_Regist_Back form = (com.ixmenex.fnf.formV2.backup.Form_Shop_Return_Regist_Back) menu.getFragment();
        android.view.View view = form.getView();
        ((com.ixmenex.common.views.UsSpinner) view.findViewById(R.id.spn_workType)).set(2); // 일반반품
        // RFID work mode makes the form take tags, not barcodes, for the items.
        view.findViewById(R.id.rb_work_rfid).performClick();
        UsEditText box = view.findViewById(R.id.et_bill);
        UsListView list = view.findViewById(R.id.listView);

        // a tag needs a box number first; a new, well-formed box number starts the box
        assertFalse(form.onScannerRfidcode(TAG_095_1));
        // A new, well-formed number starts the box; a tag scanned before it is refused, as the
        // line above shows.
        form.onScannerBarcode("10000002");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("10000002", box.getText());
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        AppRun.press(view.getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 저장하시겠습니까?
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());

        // cleared, the box is loaded again by its number with its saved tags
        AppRun.press(view.getRootView(), menu.getString(R.string.btn_clear));
        // Clearing asks for confirmation before the list is emptied.
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(0, list.getCount());
        form.onScannerBarcode("10000002");
        AppRun.until(() -> !UsAsync.isRunning());
        // Scanning the same number again loads the saved box, its two tags on one line with QTY 2.
        assertEquals("2", list.row(0).cell(DefHeader.QTY).getText());
    }

    @Test
    public void aProductsTagShowsItsCodeNameColourSizeAndPrices() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_PRODUCT_INFO_BACK);
        Form_Shop_Product_Info_Back form = (Form_Shop_Product_Info_Back) menu.getFragment();
        // The tag string is fed through the barcode callback, which this form also uses for tags.
        form.onScannerBarcode(TAG_100_1);
        AppRun.until(() -> !UsAsync.isRunning());
        android.view.View v = form.getView();
        assertEquals("25STS0131", text(v, R.id.et_productCode));
        assertEquals("반팔 티셔츠", text(v, R.id.et_productName));
        assertEquals("50BKS/100", text(v, R.id.et_colorSize));
        // Prices are compared as %,d text in the default locale, e.g. 59000 with a comma grouping
        // separator gives "59,000".
        assertEquals(String.format("%,d", 59000), text(v, R.id.et_unTag));
        assertEquals(String.format("%,d", 59000), text(v, R.id.et_unCurrent));
    }

    @Test
    public void aScannedProductListsTheOwnShopsStockOfItsStyle() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_INVENTORY_INQUIRY_BACK);
        Form_Shop_Inventory_Inquiry_Back form = (Form_Shop_Inventory_Inquiry_Back) menu.getFragment();
        // A product barcode, not a tag, drives the stock lookup.
        form.onScannerBarcode("8801234500012");
        AppRun.until(() -> !UsAsync.isRunning());
        android.view.View v = form.getView();
        assertEquals("25STS0131-50BKS-095", text(v, R.id.et_productCode));
        UsListView list = v.findViewById(R.id.listView);
        // the own shop's stock of every colour and size of the style, and the current price
        assertEquals(2, list.getCount());
        // Row 0 holds size 095 with 4 in stock; row 1 is the second of the two rows the style
        // lists.
        assertEquals("095", list.row(0).cell(DefHeader.CD_SIZE).getText());
        assertEquals("4", list.row(0).cell(DefHeader.QT_STOCK).getText());
        assertEquals("강남점", list.row(1).cell(DefHeader.DS_SHOP).getText());
        assertEquals(String.format("%,d", 59000), text(v, R.id.et_unCurrent));
    }

    /**
     * Scans three tags on a tablet sale form and sends the sale (for a group sale with POS sending
     * picked); returns the form's bill number it was sent under.
     */
    private static String sellOnTablet(MenuActivity menu, boolean posSend) {
        android.view.View view = menu.getFragment().getView();
        AbstForm_Def_Tablet_Sale_Regist form = (AbstForm_Def_Tablet_Sale_Regist) menu.getFragment();
        TextView number = view.findViewById(R.id.top_sale_number);
        String cdBill = number.getText().toString();
        // The non-short-circuit & makes all three scans run even if one returns false, and asserts
        // that none did.
        assertTrue(form.onScannerRfidcode(TAG_095_1) & form.onScannerRfidcode(TAG_095_2) & form.onScannerRfidcode(TAG_100_1));
        // The tablet form lists each of the three tags as its own row, unlike the backup sale form
        // that merged two.
        assertEquals(3, ((UsListView) view.findViewById(R.id.right_listView)).getCount());
        AppRun.press(view.getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송하시겠습니까?
        // Only a group sale asks for the target systems; the second checkbox is the POS choice.
        if (posSend) {
            Dialog systems = ShadowDialog.getLatestDialog();
            AppRun.viewsIn(systems, CheckBox.class).get(1).setChecked(true); // POS 전송
            AppRun.confirm(systems);
        }
        assertEquals(menu.getString(R.string.msg_trans_success), ShadowToast.getTextOfLatestToast());
        // A successful send advances the shown number by one, e.g. "7" becomes "8"; the text must
        // parse as an int.
        assertEquals(String.valueOf(Integer.parseInt(cdBill) + 1), number.getText().toString());
        // Returns the number the sale was sent under, read before the send moved it on.
        return cdBill;
    }

    @Test
    public void aTabletSaleIsSentAndListedAmongTheCompletedSales() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_SALE_REGIST);
        String cdBill = sellOnTablet(menu, false);
        // The sent sale carries a total quantity of 3, one per scanned tag.
        assertEquals(3, AppRun.sentSale(cdBill).TOTAL_QTY);

        ((UsRadioGroup) menu.getFragment().getView().findViewById(R.id.rg_type)).check(R.id.rb_type_sale_success);
        // Switching to completed sales reloads the left list async.
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView bills = menu.getFragment().getView().findViewById(R.id.left_listView);
        // Completed bill codes carry a prefix before a dash, so the match is on the "-" plus
        // number suffix.
        assertTrue(bills.row(row -> row.cell(DefHeader.CD_BILL).getText().endsWith("-" + cdBill)) != null);
    }

    @Test
    public void aTabletGroupSaleIsSentWithItsPosChoice() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_GROUPSALE_REGIST);
        String cdBill = sellOnTablet(menu, true);
        Bill sent = AppRun.sentSale(cdBill);
        // TEMP2 carries the group-sale flag.
        assertEquals("Y", sent.TEMP2); // 그룹판매
        // DS_TARGET carries the POS choice.
        assertEquals("Y", sent.DS_TARGET); // POS 반영
    }

    @Test
    public void aBackupTabletSaleIsSent() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_SALE_REGIST_BACK);
        // The backup tablet form sends the same three-tag sale with a total quantity of 3.
        assertEquals(3, AppRun.sentSale(sellOnTablet(menu, false)).TOTAL_QTY);
    }

    @Test
    public void aBackupTabletGroupSaleIsSentWithItsPosChoice() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_GROUPSALE_REGIST_BACK);
        // The backup group form must keep both the group flag and the POS choice.
        Bill sent = AppRun.sentSale(sellOnTablet(menu, true));
        assertEquals("Y", sent.TEMP2);
        assertEquals("Y", sent.DS_TARGET);
    }

    @Test
    public void theSwitchModeShowsThePcCodeWhenPcIsPicked() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.DUTYFREESHOP_SWICH_MODE);
        android.view.View view = menu.getFragment().getView();
        ((UsRadioGroup) view.findViewById(R.id.rg_type)).check(R.id.rb_pc);
        // One image view shows the mode code; its drawable is swapped by the radio choice.
        ImageView code = view.findViewById(R.id.iv_barcode);
        // Robolectric's shadow tells which resource the drawable was made from, which is compared
        // instead of pixels.
        assertEquals(R.drawable.mode_pc, shadowOf(code.getDrawable()).getCreatedFromResId());
        ((UsRadioGroup) view.findViewById(R.id.rg_type)).check(R.id.rb_tablet);
        // Switching back to tablet swaps the drawable to the tablet code.
        assertEquals(R.drawable.mode_tablet, shadowOf(code.getDrawable()).getCreatedFromResId());
    }
}
