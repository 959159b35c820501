/*
 * Works the shop's sale, group sale, stock-taking and lookup forms through Robolectric, as the in
 * and out tests do: open from the menu, give barcodes and RFID tags to the scanner callbacks, wait
 * on UsAsync, then read lists, counters and fields. Saved sales and counts are followed into the
 * transmission popup opened by AppRun.unsentWorks, where they are ticked, sent and seen again
 * under the sent filter. One test also reads the sent sales through StaticQueryService and Rest to
 * compare the server bill number the device keeps. TAGS holds the three tags the sale and
 * stock-taking tests share, and awaitWork widens the usual wait for forms whose tasks show a
 * ProgressDialog.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsCountView2;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.form.Form_Shop_Inventory_Inquiry;
import com.ixmenex.fnf.form.Form_Shop_Inventory_Regist_New;
import com.ixmenex.fnf.form.Form_Shop_Product_Info;
import com.ixmenex.fnf.form.Form_Shop_Sale_Regist;
import com.ixmenex.fnf.webservice.Rest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shop's sale, stock-taking and lookup forms as a user works them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopSaleJobTest {

    @Test
    public void aScannedBarcodeShowsTheLocalProductAndItsCurrentPriceFromTheServer() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_PRODUCT_INFO);
        Form_Shop_Product_Info form = (Form_Shop_Product_Info) menu.getFragment();

        // The barcode resolves to a product whose code and color/size fill separate fields.
        form.onScannerBarcode("8801234500012");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS0131", ((UsEditText) form.getView().findViewById(R.id.et_productCode)).getText());
        assertEquals("50BKS/095", ((UsEditText) form.getView().findViewById(R.id.et_colorSize)).getText());
        // Tag price and current price agree at 59,000 for this product.
        assertEquals("59,000", ((UsEditText) form.getView().findViewById(R.id.et_unTag)).getText());
        assertEquals("59,000", ((UsEditText) form.getView().findViewById(R.id.et_unCurrent)).getText());
    }

    @Test
    public void aScannedBarcodeListsTheStyleStockOfTheOwnShopThenOfEveryShop() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_INVENTORY_INQUIRY);
        Form_Shop_Inventory_Inquiry form = (Form_Shop_Inventory_Inquiry) menu.getFragment();
        UsListView list = form.getView().findViewById(R.id.listView);

        form.onScannerBarcode("8801234500012");
        AppRun.until(() -> !UsAsync.isRunning());
        // This form joins style, color and size with dashes in one field, where the product info
        // form splits them.
        assertEquals("25STS0131-50BKS-095", ((UsEditText) form.getView().findViewById(R.id.et_productCode)).getText());
        assertEquals(2, list.getCount()); // both sizes of the style in the own shop
        assertEquals("강남점", list.row(1).cell(DefHeader.DS_SHOP).getText());

        ((UsRadioGroup) form.getView().findViewById(R.id.rg_type)).check(R.id.rb_type_other);
        // Switching to other shops clears the list at once; only the search button reloads it.
        assertEquals(0, list.getCount());
        AppRun.press(menu.getWindow().getDecorView(), menu.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        // The search over every shop gives 3 lines, the last of them from another shop.
        assertEquals(3, list.getCount());
        assertEquals("여주상설점", list.row(2).cell(DefHeader.DS_SHOP).getText());
    }

    /**
     * The sale lists these three tags as two lines, so two of them share one size.
     */
    private static final String[] TAGS = {"306F4759E3A0004005F5E1012004D200", "306F4759E3A0004005F5E1022004D200", "306F4759E3A0008005F5E1019004D200"};

    @Test
    public void aSaleIsSavedOnTheDeviceAndSentLaterFromTheTransmission() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_SALE_REGIST);
        Form_Shop_Sale_Regist form = (Form_Shop_Sale_Regist) menu.getFragment();
        // The proposed bill must be all digits, since it is parsed below to check the next number.
        String bill = ((UsEditText) form.getView().findViewById(R.id.et_bill)).getCDS().getCode();
        UsListView list = form.getView().findViewById(R.id.listView);

        for (String tag : TAGS) assertTrue(form.onScannerRfidcode(tag));
        assertFalse(form.onScannerRfidcode(TAGS[0])); // a tag counts once
        assertEquals(2, list.getCount()); // a line per size
        // The count view totals tags, 3, while the list holds 2 lines.
        assertEquals(3, ((UsCountView) form.getView().findViewById(R.id.countView)).getTotal());

        pressSend(menu);
        // Sending swaps in a fresh form, so the wait ends only once the fragment differs from the
        // old one and no task runs.
        AppRun.until(() -> menu.getFragment() != form && !UsAsync.isRunning());
        Form_Shop_Sale_Regist next = (Form_Shop_Sale_Regist) menu.getFragment();
        // The new form proposes the next bill, e.g. 41 after 41 was sent gives 42.
        assertEquals(String.valueOf(Integer.parseInt(bill) + 1), ((UsEditText) next.getView().findViewById(R.id.et_bill)).getCDS().getCode());

        // the day's bill list loads the saved sale again, with its lines, the header locked
        AppRun.pressButton((UsEditText) next.getView().findViewById(R.id.et_bill));
        AppRun.until(() -> true);
        Dialog sales = ShadowDialog.getLatestDialog();
        UsListView saved = AppRun.viewsIn(sales, UsListView.class).get(0);
        // The row is found by its bill code, not its position in the day's list.
        saved.setSelectedRow(saved.row(DefHeader.CD_BILL, bill));
        AppRun.confirm(sales);
        assertEquals(bill, ((UsEditText) next.getView().findViewById(R.id.et_bill)).getCDS().getCode());
        assertEquals(2, ((UsListView) next.getView().findViewById(R.id.listView)).getCount());
        // A loaded sale keeps its header date locked.
        assertFalse(AppRun.viewsIn(next.getView(), UsDateView.class).get(0).isEnabled());

        // the transmission lists the saved sale as unsent and sends it
        Dialog popup = AppRun.unsentWorks(menu, R.string.menu_title_tablet_sale_regist);
        UsListView bills = AppRun.viewsIn(popup, UsListView.class).get(0);
        assertEquals("3", bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.QT).getText());
        bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.Check).setText("T");
        AppRun.viewsIn(popup, UsButton.class).stream().filter(b -> b.getText().toString().equals(menu.getString(R.string.btn_trans))).findFirst().get().performClick(); // not the "전송" filter
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // After the send, row() finds no line with that bill among the unsent and returns null.
        assertNull(bills.row(DefHeader.CD_BILL, bill));

        // the server now holds it among the sent sales
        AppRun.viewsIn(popup, RadioButton.class).stream().filter(b -> b.getId() == R.id.rb_trans_yes).findFirst().get().performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("Y", bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.YN_TRANS).getText());
        assertEquals("1", bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.TP_WORK).getText()); // a sale, not a return
        // the device keeps the server's number of the sent sale
        String serverBill = bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.TEMP0).getText();
        assertNotNull(serverBill);
        // Today as yyyyMMdd is used as both ends of the range, so only today's sent sales are
        // read.
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA).format(new java.util.Date());
        String kept = null;
        // Each returned element is scanned for the bill; when none matches, kept stays null and
        // the assert below fails.
        for (JsonElement e : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(today, today, null).execute()) {
            if (bill.equals(Rest.getString(e, "CD_BILL"))) kept = Rest.getString(e, "CD_SERVERBILL");
        }
        assertEquals(serverBill, kept);
    }

    /** Presses the sale form's send button and OK on its question. */
    private static void pressSend(MenuActivity menu) {
        // The decor view is searched so the button is found anywhere in the window.
        AppRun.press(menu.getWindow().getDecorView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 전송 하시겠습니까?
    }

    /**
     * A group sale offers no return and, sent to the POS, is saved with both marks set.
     */
    @Test
    public void aGroupSaleCannotBeAReturnAndIsSavedForTheChosenPos() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_GROUPSALE_REGIST);
        Form_Shop_Sale_Regist form = (Form_Shop_Sale_Regist) menu.getFragment();
        // The return type is disabled from the start.
        assertFalse(form.getView().findViewById(R.id.rb_type_return).isEnabled());

        String code = ((UsEditText) form.getView().findViewById(R.id.et_bill)).getCDS().getCode();
        assertTrue(form.onScannerRfidcode(TAGS[2]));
        pressSend(menu);
        Dialog system = ShadowDialog.getLatestDialog(); // 전송될 시스템을 선택해주세요.
        // Index 1 is the POS checkbox of the system question.
        AppRun.viewsIn(system, CheckBox.class).get(1).performClick(); // POS 전송
        AppRun.confirm(system);
        AppRun.until(() -> menu.getFragment() != form && !UsAsync.isRunning());

        // The unsent list is searched for the bill by its code.
        Row bill = AppRun.viewsIn(AppRun.unsentWorks(menu, R.string.menu_title_tablet_sale_regist), UsListView.class).get(0).row(DefHeader.CD_BILL, code);
        assertEquals("Y", bill.cell(DefHeader.TEMP5).getText()); // a group sale
        assertEquals("Y", bill.cell(DefHeader.TEMP7).getText()); // sent on to the POS
    }

    /** Waits for the background work, also the form's tasks that show a progress bar. */
    private static void awaitWork() {
        // The wait ends only when no UsAsync task runs and the newest dialog is not a
        // ProgressDialog still showing.
        AppRun.until(() -> !UsAsync.isRunning() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void anOrdersStockIsDownloadedAndTheCountedTagsAreSavedAgainstIt() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_INVENTORY_REGIST_NEW);
        Form_Shop_Inventory_Regist_New form = (Form_Shop_Inventory_Regist_New) menu.getFragment();
        View view = form.getView();
        UsCountView2 counter = view.findViewById(R.id.counterView);

        // Pressing the order date loads the stock orders into a dialog, which is read after the
        // wait.
        AppRun.pressButton((UsEditText) view.findViewById(R.id.etOrdDate));
        AppRun.until(() -> !UsAsync.isRunning());
        Dialog orders = ShadowDialog.getLatestDialog();
        AppRun.viewsIn(orders, UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(orders);
        awaitWork();
        // The order's stock comes down as three items with a real stock total of 13.
        assertEquals(3, ((RecyclerView) view.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("13", ((TextView) view.findViewById(R.id.footerRealStockTextView)).getText().toString());

        assertFalse(form.onScannerRfidcode("306F4759E3A0010005F5E1013004D200", "")); // a style outside the order
        for (String tag : TAGS) assertTrue(form.onScannerRfidcode(tag, ""));
        // Each of the three tags is read; after saving they count as confirmed too.
        assertEquals(3, counter.getReadingCnt());
        AppRun.press(menu.getWindow().getDecorView(), menu.getString(R.string.btn_save));
        awaitWork();
        assertEquals(3, counter.getConfirmCnt());
        // The local stock footer then shows the 3 tags saved.
        assertEquals("3", ((TextView) view.findViewById(R.id.footerLocalStockTextView)).getText().toString());

        // sent from the transmission, it is listed among the sent with its bill and quantity
        Dialog popup = AppRun.unsentWorks(menu, R.string.inventory_inquiry);
        UsListView bills = AppRun.viewsIn(popup, UsListView.class).get(0);
        // The bill is read before sending so the row can be found by code once the list reloads
        // under the sent filter.
        String bill = bills.row(0).cell(DefHeader.CD_BILL).getText();
        bills.row(0).cell(DefHeader.Check).setText("T");
        AppRun.viewsIn(popup, UsButton.class).stream().filter(b -> b.getText().toString().equals(menu.getString(R.string.btn_trans))).findFirst().get().performClick();
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // Switching to the sent filter lists the sent count, whose quantity must be the 3 tags.
        AppRun.viewsIn(popup, RadioButton.class).stream().filter(b -> b.getId() == R.id.rb_trans_yes).findFirst().get().performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("3", bills.row(DefHeader.CD_BILL, bill).cell(DefHeader.QT).getText());
    }
}
