/*
 * Drives each shop in and out form through Robolectric the way a user would. Each test opens the
 * form from the menu with AppRun, taps spinners and buttons, hands RFID tags and barcodes straight
 * to the form's scanner callbacks, and answers dialogs. Loads run as UsAsync tasks, so nearly
 * every step that queries is followed by AppRun.until waiting for none to run before a list or
 * toast is read. Dialogs are reached through ShadowDialog.getLatestDialog, which makes the order
 * of taps matter: a dialog must be read right after the tap that opened it and before another one
 * opens. The helpers pickFirst, pickShop, button and searchInspected bundle these repeated tap,
 * wait and select steps.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Shop_Enter_Inquiry;
import com.ixmenex.fnf.form.Form_Shop_Enter_Insp;
import com.ixmenex.fnf.form.Form_Shop_RT_Delivery;
import com.ixmenex.fnf.form.Form_Shop_RT_Enter;
import com.ixmenex.fnf.form.Form_Shop_Return_Regist;
import com.ixmenex.fnf.form.Form_Shop_Warehouse_StockMove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop's in and out forms as a user works them: enter inspection, enter inquiry, return
 * regist, RT enter and delivery, warehouse stock move.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopInOutJobTest {

    /** Taps the spinner (which loads its codes and opens them) and picks the first code. */
    private static void pickFirst(UsSpinner spinner) {
        // The wait on the next line must come before the dialog is read, or its list could still
        // be empty when row 0 is selected.
        spinner.performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        // Selecting a row in the newest dialog's first list is what sets the spinner's code; the
        // stock move test shows this gives WH02 for the to-warehouse spinner.
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(0);
    }

    /**
     * Runs the return on the enter inquiry twice, the second time over a waybill already returned.
     */
    @Test
    public void inspectedWaybillsAreFoundAndAReturnedWaybillCannotBeReturnedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_INQUIRY);
        Form_Shop_Enter_Inquiry form = (Form_Shop_Enter_Inquiry) menu.getFragment();
        // Two lines come back, and the next check compares the second line's work date with the
        // first line's.
        UsListView list = searchInspected(form);
        assertEquals(2, list.getCount());
        // the non-RFID line takes the enter date of its waybill's RFID line
        assertEquals(list.row(0).cell(DefHeader.DT_WORK).getText(), list.row(1).cell(DefHeader.DT_WORK).getText());

        // Setting the Check cell to "T" is how a row is ticked, here for every row.
        for (Row row : list.rows()) row.cell(DefHeader.Check).setText("T");
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.common_tp_enter_return));
        // OK answers the question the return button asks; the toast counts one waybill although
        // two lines were ticked, since both lines belong to one waybill, as the date check above
        // relies on.
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("1개의 운송장이 반송 처리 되었습니다.", ShadowToast.getTextOfLatestToast());
        // TP on the second line reads "Y" once the return has gone through.
        assertEquals("Y", list.row(1).cell(DefHeader.TP).getText());

        // Ticking row 0 again must now be refused with a toast, so no question dialog is answered
        // here.
        list.row(0).cell(DefHeader.Check).setText("T");
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.common_tp_enter_return));
        assertEquals("반송처리된 운송장이 선택되었습니다. 체크해제 해주세요.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a stock move of three tags, then loads it back from the day's list and finds it closed
     * to more tags.
     */
    @Test
    public void aSentStockMoveIsListedByItsDateAndLoadedLocked() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_WAREHOUSE_STOCKMOVE);
        Form_Shop_Warehouse_StockMove form = (Form_Shop_Warehouse_StockMove) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        // A tag read before the from-warehouse is chosen returns false and only shows a toast, so
        // nothing is added.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertEquals("From 창고를 선택해주세요.", ShadowToast.getTextOfLatestToast());

        // Both warehouses need a pick before tags count; the from spinner is picked first.
        pickFirst(form.getView().findViewById(R.id.spnFromCenter));
        pickFirst(form.getView().findViewById(R.id.spnToCenter));
        assertEquals("WH02", ((UsSpinner) form.getView().findViewById(R.id.spnToCenter)).getSelectedCDS().getCode());
        // Three distinct tags are taken but fill only two lines, so two of them share a line.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        // The repeat of a tag already read returns false.
        assertFalse(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        assertEquals(2, list.getCount());
        // Sending clears the list once the success toast shows, leaving the form empty for the
        // next move.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_trans_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        UsEditText workNum = form.getView().findViewById(R.id.etWorkNum);
        // Pressing the work number's button opens the list of moves; the following wait uses a
        // condition already true, unlike the UsAsync waits around it.
        AppRun.pressButton(workNum);
        AppRun.until(() -> true);
        Dialog moves = ShadowDialog.getLatestDialog();
        // Pressing the date view runs the search for that date; the one move found is the one just
        // sent, its quantity 3 matching the three tags.
        AppRun.pressButton(AppRun.viewsIn(moves, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView bills = AppRun.viewsIn(moves, UsListView.class).get(0);
        assertEquals(1, bills.getCount());
        assertEquals("3", bills.row(0).cell(DefHeader.QT).getText());
        bills.setSelectedRow(0);
        ((AlertDialog) moves).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After OK on the moves dialog, the move loads with the same two lines it was sent with.
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(2, list.getCount());
        // a move already in the stock system takes no more tags
        assertFalse(form.onScannerRfidcode("306F4759E3A0008005F5E1029004D200"));
        assertEquals("이미 SMS 에 반영된 작업은 수정할 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Sends a general RT delivery to the first shop offered, then picks that shop again to find
     * the sent delivery.
     */
    @Test
    public void rtDeliveryToAPickedShopIsSentAndFoundAgainForThatShop() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_DELIVERY);
        Form_Shop_RT_Delivery form = (Form_Shop_RT_Delivery) menu.getFragment();
        // The dismiss must come before the spinner tap, or the next getLatestDialog would still
        // return the order list rather than the type list.
        ShadowDialog.getLatestDialog().dismiss(); // the order list the ORDER type opens
        UsSpinner type = form.getView().findViewById(R.id.spn_workType);
        type.performClick();
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(1); // 일반
        UsEditText toShop = form.getView().findViewById(R.id.et_tShop);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // a tag before the receiving shop asks for the shop
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        // pickShop answers the shop dialog that the refused tag opened; the field then shows the
        // shop as "code - name".
        pickShop(ShadowDialog.getLatestDialog());
        assertEquals("S002 - 여주상설점", toShop.getText());
        // The same tag now returns true, so the earlier refusal stored nothing.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        assertEquals(2, list.getCount());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // After OK, the newest dialog is the result list, holding the same two lines the form had.
        assertEquals(2, AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).getCount()); // the result
        assertEquals(0, list.getCount());

        // the sent delivery comes back for that shop and day, to be deleted before it is redone
        AppRun.pressButton(toShop);
        // Picking the same first shop again loads the sent delivery and raises the dialog asking
        // for a delete before rework.
        pickShop(ShadowDialog.getLatestDialog());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_delete_first_if_you_want_to_rework)));
        assertEquals(2, list.getCount());
        // The inspected quantities sum to 3, one for each tag sent.
        assertEquals(3, list.rows().sum(row -> row.cell(DefHeader.QT_INSP).getAsInt()));
        assertEquals("T", list.row(0).cell(DefHeader.Check).getText());   // sent as the direct delivery it was
    }

    /** Picks the first shop of the receiving shop list (the others but the user's own). */
    private static void pickShop(Dialog shops) {
        // The shop list loads in the background, so the row can only be selected after the wait;
        // confirm then closes the dialog with row 0 picked.
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.viewsIn(shops, UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(shops);
    }

    /**
     * Receives an RT delivery from a picked shop by reading its tags, then sends the receipt.
     */
    @Test
    public void anRtDeliveryFromAShopIsReceivedByItsTags() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RT_ENTER);
        Form_Shop_RT_Enter form = (Form_Shop_RT_Enter) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        UsSpinner fromShop = form.getView().findViewById(R.id.spn_tshop);
        fromShop.performClick();
        // Selecting the row starts the delivery's load, so the wait comes after the pick, unlike
        // in pickFirst.
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(1); // S002
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(1, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_DELI).getText());

        // a tag the delivery does not hold is passed over
        assertFalse(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));
        // Two tags of the delivery raise the pre-enter quantity to 2, equal to the delivered 2.
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertEquals("2", list.row(0).cell(DefHeader.QT_PREENT).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // After OK, the newest dialog shows the result, with the delivery's bill R0002 in its
        // first row.
        UsListView result = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0);
        assertEquals("R0002", result.row(0).cell(DefHeader.CD_BILL).getText());
        assertEquals(0, list.getCount());
    }

    /**
     * Saves a return box of three tags, lists it by date, loads it again by number, then sends it
     * from the transmission.
     */
    @Test
    public void aReturnBoxIsSavedWithItsTagsAndLoadedAgainByItsNumber() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_RETURN_REGIST);
        Form_Shop_Return_Regist form = (Form_Shop_Return_Regist) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        ((UsSpinner) form.getView().findViewById(R.id.spn_workType)).performClick();
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(2); // 일반반품
        // In this work type the form starts in barcode mode, so a tag returns false with a toast
        // until the RFID radio button is clicked.
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertEquals("RFID모드는 바코드 작업에서 사용 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        form.getView().findViewById(R.id.rb_work_rfid).performClick();
        // A box number must start with 1 and have eight digits; 2000001 fails on both (it starts
        // with 2 and has seven), while 10000001 below passes.
        form.onScannerBarcode("2000001");
        assertEquals("반품 박스번호는 1로 시작하며 8자리여야 합니다.", ShadowToast.getTextOfLatestToast());

        form.onScannerBarcode("10000001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1022004D200"));
        assertTrue(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200"));
        // The repeated tag is refused, leaving three tags on two lines.
        assertFalse(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200"));
        assertEquals(2, list.getCount());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // Saving clears the list after the success toast.
        assertEquals(0, list.getCount());

        // the saved box is listed by its date with its product
        AppRun.pressButton((UsEditText) form.getView().findViewById(R.id.et_bill));
        AppRun.until(() -> true);
        Dialog bills = ShadowDialog.getLatestDialog();
        AppRun.pressButton(AppRun.viewsIn(bills, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        // The product cell names one style and a count of the others, matching the two lines
        // saved.
        assertEquals("25SPT0241 외 1건", AppRun.viewsIn(bills, UsListView.class).get(0).row(0).cell(DefHeader.DS_PROD_INFO).getText());
        // The dialog is closed without a pick, so the box is loaded by scanning its number
        // instead.
        bills.dismiss();

        // Scanning the saved box number loads it back: both lines return and the number fills
        // et_bill.
        form.onScannerBarcode("10000001");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(2, list.getCount());
        assertEquals("10000001", ((UsEditText) form.getView().findViewById(R.id.et_bill)).getText());

        // sent from the transmission, it is listed with its quantity and styles and counted as sent
        Dialog popup = AppRun.unsentWorks(menu, R.string.submenu_title_shop_return_regist);
        UsListView sent = AppRun.viewsIn(popup, UsListView.class).get(0);
        sent.row(0).cell(DefHeader.Check).setText("T");
        // button() looks only at UsButton views, so a radio button with the same text is not hit.
        button(popup, menu.getString(R.string.btn_trans)).performClick();
        AppRun.until(() -> true);
        // OK on the send question the transmission asks.
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // Switching to the sent filter reloads the list, so row 0 is now the sent box as the
        // server holds it.
        AppRun.viewsIn(popup, RadioButton.class).stream().filter(b -> b.getId() == R.id.rb_trans_yes).findFirst().get().performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("3", sent.row(0).cell(DefHeader.QT).getText());
        assertEquals("25SPT0241 외 1건", sent.row(0).cell(DefHeader.DS_PROD_INFO).getText());
        button(popup, menu.getString(R.string.btn_close)).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView works = AppRun.viewsIn(menu.getFragment().getView(), UsListView.class).get(0);
        // Back on the menu fragment, the return regist row of the work list counts one sent work.
        assertEquals("1", works.row(DefHeader.TP_WORK, menu.getString(R.string.submenu_title_shop_return_regist)).cell(DefHeader.QT_TRANS_YES).getText());
    }

    /** The dialog's button that shows the text (not a radio button). */
    private static UsButton button(Dialog dialog, String text) {
        // Matches the whole text; when no UsButton shows it, findFirst().get() throws
        // NoSuchElementException and the test fails there.
        return AppRun.viewsIn(dialog, UsButton.class).stream().filter(b -> b.getText().toString().equals(text)).findFirst().get();
    }

    /**
     * Inspects a box by its tags, where repeated and foreign tags are refused, and finds the saved
     * count when the box is searched again.
     */
    @Test
    public void aDeliveredBoxIsInspectedByItsTagsSavedAndCountedWhenLoadedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP);
        Form_Shop_Enter_Insp form = (Form_Shop_Enter_Insp) menu.getFragment();
        UsListView list = form.getView().findViewById(R.id.listview);
        // An unknown box gives an empty list and a toast built from the box number.
        assertEquals(0, AppRun.searchBox(form.getView(), "W9999").getCount());
        assertEquals(menu.getString(R.string.msg_not_found_box_number_it, "W9999"), ShadowToast.getTextOfLatestToast());

        // W2001 expects 3 tags and loads as two lines.
        UsListView boxes = AppRun.searchBox(form.getView(), "W2001");
        assertEquals("3", boxes.row(0).cell(DefHeader.QT_TARGET).getText());
        assertEquals(2, list.getCount());
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200"));
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200")); // read already
        assertFalse(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200")); // not in the box
        // Two of the box's three tags are now read.
        assertTrue(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200"));

        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
        // Searching the box again shows 2 inspected, the two tags saved.
        assertEquals("2", AppRun.searchBox(form.getView(), "W2001").row(0).cell(DefHeader.QT_INSP).getText());
    }

    /**
     * Pressing enter in the waybill field with lines already loaded must ask before searching
     * again.
     */
    @Test
    public void enterInTheWaybillFieldAsksBeforeTheLoadedWaybillsAreSearchedAgain() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHOP_ENTER_INSP_INQUIRY);
        Form_Shop_Enter_Inquiry form = (Form_Shop_Enter_Inquiry) menu.getFragment();
        UsListView list = searchInspected(form);
        assertEquals(2, list.getCount());

        UsEditText waybill = form.getView().findViewById(R.id.et_waybill);
        // Firing IME_ACTION_DONE on the inner EditText acts as the keyboard's done key would.
        AppRun.viewsIn(waybill, EditText.class).get(0).onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.until(() -> !UsAsync.isRunning());
        // The list keeps its two lines because the question is left unanswered.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_working_data_exist_confirm_search2)));
        assertEquals(2, list.getCount());
    }

    /** Searches the inspected waybills in the enter inquiry and returns the result list. */
    private static UsListView searchInspected(Form_Shop_Enter_Inquiry form) {
        // The inspected radio button is clicked before the search, so the search runs in that
        // mode.
        form.getView().findViewById(R.id.rb_insepct).performClick();
        AppRun.press(form.getView().getRootView(), form.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        return AppRun.viewsIn(form.getView(), UsListView.class).get(0);
    }
}
