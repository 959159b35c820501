/*
 * Exercises the factory and label supplier forms through their views under Robolectric, with each
 * test starting from a fresh AppRun login. The private helpers chain those steps. menuAt and
 * downloaded reach a menu screen, and download checks and fetches the invoice or ASN documents
 * that the delivery forms later choose from. saveNewGroup scans boxes into a new group and
 * confirms the save, and labelOrders opens the label order search. Rows are found by DefHeader or
 * Header column values. Each wait polls until no UsAsync work runs or an expected dialog or toast
 * appears.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.common.app.AdminMenuActivity;
import com.ixmenex.fnf.form.Form_Fact_Asn_Delivery;
import com.ixmenex.fnf.form.Form_Fact_DDP_Delivery;
import com.ixmenex.fnf.form.Form_Fact_Invoice_Delivery;
import com.ixmenex.fnf.form.Form_Fact_Invoice_Download;
import com.ixmenex.fnf.form.Form_Fact_Takeover_Confirm;
import com.ixmenex.fnf.form.Form_Label_Takeover_Regist;
import com.ixmenex.fnf.form.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The factory and label supplier forms as a user works them: the takeover confirm of a downloaded
 * label order, the invoice/ASN download, boxes packed into invoice and ASN groups, the DDP
 * delivery saved and sent, and the label supplier's takeover of an order's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class FactJobTest {

    /** Logs in as the master user and opens the menu at the position of the admin menu (0 label, 1 factory). */
    private static MenuActivity menuAt(int position) throws Exception {
        // master's next screen is the AdminMenuActivity, whose menu list is the first child of the
        // content view.
        AppRun run = new AppRun(null).start().login("master", "1234").next();
        ListView menus = (ListView) ((ViewGroup) ((AdminMenuActivity) run.screen).findViewById(android.R.id.content)).getChildAt(0);
        // performItemClick at the given position stands in for a tap on the menu entry. next()
        // then moves AppRun on to the MenuActivity it opens.
        menus.performItemClick(null, position, 0);
        return (MenuActivity) run.next().screen;
    }

    /**
     * Logs in and downloads the tags (and label takeover targets) of the style, as the work data:
     * the style is searched in the total's search (its side button) and picked there.
     */
    private static MenuActivity downloaded(String style) throws Exception {
        // shop01's next screen is a MenuActivity directly, unlike master's admin menu.
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        menu.replaceFragment(Sub.LABEL_FACT_DOWNLOAD);
        AppRun.until(() -> !UsAsync.isRunning());
        // The side button of et_qt_total opens the style search dialog.
        AppRun.pressButton((UsEditText) menu.findViewById(R.id.et_qt_total));
        Dialog search = ShadowDialog.getLatestDialog(); // before its season load's progress dialog
        AppRun.until(() -> !UsAsync.isRunning());
        // The dialog's second UsEditText (index 1) takes the style code, and its button runs the
        // search.
        UsEditText code = AppRun.viewsIn(search, UsEditText.class).get(1);
        code.setText(style);
        AppRun.pressButton(code);
        AppRun.until(() -> !UsAsync.isRunning());
        // Setting the first row's Check cell to T marks it as picked. The positive button then
        // accepts the dialog.
        AppRun.viewsIn(search, UsListView.class).get(0).row(0).cell(DefHeader.Check).setText("T");
        ((AlertDialog) search).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // submenu_btn1 starts the download of the picked style's data, and the helper returns once
        // no async work remains.
        menu.findViewById(R.id.submenu_btn1).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        return menu;
    }

    @Test
    public void aTakeoverTargetFoundByPoIsConfirmedByItsTagsAndThenRefusedAsCompleted() throws Exception {
        MenuActivity menu = downloaded("25STS0131");
        assertEquals("6", ((UsEditText) menu.findViewById(R.id.et_qt_total)).getText()); // the style's tags
        menu.replaceFragment(Sub.FACT_TAKEOVER_CONFIRM);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Fact_Takeover_Confirm form = (Form_Fact_Takeover_Confirm) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);

        // a tag before a target is chosen is refused
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200", "T1"));
        // The refused tag leaves the select-target toast, so scans count only after a target is
        // chosen.
        assertEquals(menu.getString(R.string.msg_select_order_product), ShadowToast.getTextOfLatestToast());

        // et_first's button opens the target search, and the PO prefix typed in its first edit
        // text is searched.
        AppRun.pressButton(first);
        AppRun.until(() -> true);
        Dialog search = ShadowDialog.getLatestDialog();
        UsEditText po = AppRun.viewsIn(search, UsEditText.class).get(0);
        po.setText("25STS");
        AppRun.pressButton(po);
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView targets = AppRun.viewsIn(search, UsListView.class).get(0);
        // Two targets match 25STS. Row 0's product code starts with 25STS013125S, which is what
        // et_first holds after the pick.
        assertEquals(2, targets.getCount());
        assertEquals("25STS013125S-50BKS-095", targets.row(0).cell(DefHeader.CD_PROD).getText());
        targets.setSelectedRow(0);
        ((AlertDialog) search).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS013125S", first.getText());

        // the target's three tags are taken, a tag of another size is not
        assertFalse(form.onScannerRfidcode("306F4759E3A0008005F5E1019004D200", "T4"));
        for (String tag : new String[]{"306F4759E3A0004005F5E1012004D200", "306F4759E3A0004005F5E1022004D200", "306F4759E3A0004005F5E1032004D200"}) {
            // The TID is T plus the tag's character at index 23. For these three tags that gives
            // T1, T2 and T3, so every read has its own TID.
            form.onScannerRfidcode(tag, "T" + tag.charAt(23));
        }
        // the target's order line is one row: three tags expected, three read
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        assertEquals(1, list.getCount());
        assertEquals("3", list.row(0).cell(DefHeader.QT_TARGET).getText());
        // QT_TARGET and QT_INSP both show 3, so the line is fully read before saving.
        assertEquals("3", list.row(0).cell(DefHeader.QT_INSP).getText());

        // Saving needs a confirm and then shows a success dialog. Confirming that dialog clears
        // et_first for the next target.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_save_success)));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals("", first.getText());

        // found again, the target shows its three confirmed tags and is refused as completed
        AppRun.pressButton(first);
        AppRun.until(() -> true);
        search = ShadowDialog.getLatestDialog();
        po = AppRun.viewsIn(search, UsEditText.class).get(0);
        po.setText("25STS");
        AppRun.pressButton(po);
        AppRun.until(() -> !UsAsync.isRunning());
        targets = AppRun.viewsIn(search, UsListView.class).get(0);
        // The found target's QTY now counts the tags saved earlier in this test.
        assertEquals("3", targets.row(0).cell(DefHeader.QTY).getText());
        targets.setSelectedRow(0);
        ((AlertDialog) search).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the completed target only toasts, and et_first stays empty.
        assertEquals(menu.getString(R.string.msg_cannot_get_completed_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savingTheTakeoverConfirmBeforeATargetIsChosenAsksForTheTarget() throws Exception {
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        menu.replaceFragment(Sub.FACT_TAKEOVER_CONFIRM);
        AppRun.until(() -> !UsAsync.isRunning());

        // With no target chosen, the save confirm ends in the select-target toast and nothing is
        // saved.
        AppRun.press(menu.getFragment().getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_select_order_product), ShadowToast.getTextOfLatestToast());
    }

    /** The row whose document number is the given one. */
    private static Row rowOf(UsListView list, String number) {
        // Matches on CD_TARGET text. Because equals is called on number, a row whose cell text is
        // null simply fails to match.
        return list.row(r -> number.equals(r.cell(DefHeader.CD_TARGET).getText()));
    }

    /**
     * Opens the invoice/ASN download on the type, searches today's documents, checks the one
     * numbered (or all, by the header's check box, when null) and downloads them.
     */
    private static UsListView download(MenuActivity menu, int type, String number) {
        menu.replaceFragment(Sub.FACT_INVOICE_DOWNLOAD);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Fact_Invoice_Download form = (Form_Fact_Invoice_Download) menu.getFragment();
        ((RadioButton) form.getView().findViewById(type)).performClick();
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        if (number == null) {
            // Index 0 is the header's check box, whose click checks all rows it allows.
            AppRun.viewsIn(list, CheckBox.class).get(0).performClick();
        } else {
            ListView rows = AppRun.viewsIn(list, ListView.class).get(0);
            // The row's view is built through the adapter at the row's index, so that its own
            // CheckBox can be clicked like a user tap.
            View row = list.getAdapter().getView(list.rows().indexOf(rowOf(list, number)), null, rows);
            AppRun.viewsIn(row, CheckBox.class).get(0).performClick();
        }
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_download));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // The wait ends only on the download-completed toast, which also shows that the confirm
        // above was accepted.
        AppRun.until(() -> menu.getString(R.string.msg_download_completed).equals(ShadowToast.getTextOfLatestToast()));
        return list;
    }

    @Test
    public void openInvoicesAreDownloadedAndMarkedSoButClosedOnesAreNot() throws Exception {
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        UsListView list = download(menu, R.id.rb_tp_invoice, null);
        // Three invoices are listed. The check-all leaves IV0002 unchecked because it is closed.
        assertEquals(3, list.getCount());
        assertFalse(rowOf(list, "IV0002").isChecked()); // closed: never checked

        // A second search reloads the list, and DS_BOXINFO then shows Y for the downloaded IV0003
        // and N for the closed IV0002.
        AppRun.press(menu.getFragment().getView().getRootView(), menu.getString(R.string.btn_search));
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("Y", rowOf(list, "IV0003").cell(DefHeader.DS_BOXINFO).getText());
        assertEquals("N", rowOf(list, "IV0002").cell(DefHeader.DS_BOXINFO).getText());
    }

    @Test
    public void boxesScannedUnderADownloadedInvoiceAreSavedAsANewGroupAndLoadedBackByIt() throws Exception {
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        download(menu, R.id.rb_tp_invoice, "IV0001");
        menu.replaceFragment(Sub.FACT_INVOICE_DELIVERY);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Fact_Invoice_Delivery form = (Form_Fact_Invoice_Delivery) menu.getFragment();
        UsEditText invoice = form.getView().findViewById(R.id.etInvoice);
        UsSpinner group = form.getView().findViewById(R.id.spnGroupNo);
        UsListView boxes = form.getView().findViewById(R.id.listView);

        // The invoice field's button opens a choice dialog, and its spinner's button loads the
        // invoices to choose from.
        AppRun.pressButton(invoice);
        AppRun.until(() -> true);
        Dialog choice = ShadowDialog.getLatestDialog();
        AppRun.pressButton(AppRun.viewsIn(choice, UsSpinner.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView invoices = AppRun.viewsIn(choice, UsListView.class).get(0);
        assertEquals(1, invoices.getCount()); // only the downloaded one
        invoices.setSelectedRow(0);
        AppRun.press(choice.getWindow().getDecorView(), menu.getString(R.string.common_choose));
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("IV0001", invoice.getText());

        form.onScannerBarcode("A25STS0131GP25S01A010000"); // an assort box code is 25 long
        assertEquals(menu.getString(R.string.msg_wrong_assort_or_solid_box), ShadowToast.getTextOfLatestToast());
        // The 25-character assort code, a solid box and the same assort code again give two rows,
        // so the repeat adds nothing.
        form.onScannerBarcode("A25STS0131GP25S01A0100001");
        form.onScannerBarcode("S25STS0131095000001");
        form.onScannerBarcode("A25STS0131GP25S01A0100001");
        assertEquals(2, boxes.getCount());

        // btnGroupCreate opens a new group for the scanned boxes before the save.
        form.getView().findViewById(R.id.btnGroupCreate).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // The save ends in the move-to-send question. Its negative button stays on the form, which
        // then empties the box list.
        AppRun.until(() -> AppRun.dialogShows(menu.getString(R.string.msg_success_save_move_want_trans)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(0, boxes.getCount());

        // The group spinner now lists two entries. Picking row 1 loads group 1 with its two saved
        // boxes.
        group.performClick();
        AppRun.until(() -> true);
        UsListView groups = AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0);
        assertEquals(2, groups.getCount());
        groups.setSelectedRow(1);
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("1", group.getSelectedCDS().getCode());
        assertEquals(2, boxes.getCount());
        // The solid box comes back as row 0, even though the assort box was scanned first.
        assertEquals("S25STS0131095000001", boxes.row(0).cell(DefHeader.DS_BOXNUM).getText());
    }

    /**
     * QR text of the assort box: its 25-character box code followed by dash-separated parts. The
     * ASN form asks for this text in place of the bare code.
     */
    private static final String QR_A = "A25STS0131GP25S01A0100001-25STS0131-50BKS-4-C0001";

    /** Scans the boxes into a new group of the loaded document, saves it and stays on the form. */
    private static void saveNewGroup(MenuActivity menu, Form_Fact_Asn_Delivery form, String... boxes) {
        // Leaves the dialog that follows the save open, so each caller answers it itself.
        for (String box : boxes) form.onScannerBarcode(box);
        form.getView().findViewById(R.id.btnGroupCreate).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aBoxAlreadyPackedInAnotherGroupOfTheAsnIsRefusedAndCanBeLeftOut() throws Exception {
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        download(menu, R.id.rb_tp_asn, "ASN0001");
        menu.replaceFragment(Sub.FACT_ASN_DELIVERY);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Fact_Asn_Delivery form = (Form_Fact_Asn_Delivery) menu.getFragment();
        UsListView boxes = form.getView().findViewById(R.id.listView);

        AppRun.pressButton((UsEditText) form.getView().findViewById(R.id.etAsn));
        AppRun.until(() -> true);
        Dialog choice = ShadowDialog.getLatestDialog();
        AppRun.pressButton(AppRun.viewsIn(choice, UsSpinner.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        AppRun.viewsIn(choice, UsListView.class).get(0).setSelectedRow(0);
        AppRun.press(choice.getWindow().getDecorView(), menu.getString(R.string.common_choose));
        AppRun.until(() -> !UsAsync.isRunning());

        form.onScannerBarcode("A25STS0131GP25S01A0100001"); // a box's QR code is asked for
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_please_scan_qr)));
        // The first group holds QR_A and a solid box. After its save the send question is
        // declined, so the form stays open for a second group.
        saveNewGroup(menu, form, QR_A, "S25STS0131095000001-25STS0131-50BKS-095-C0001");
        AppRun.until(() -> AppRun.dialogShows(menu.getString(R.string.msg_success_save_move_want_trans)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());

        // The second group repeats QR_A, so its save ends in the validation-failure dialog instead
        // of a success.
        saveNewGroup(menu, form, "S25STS0131100000002-25STS0131-50BKS-100-C0001", QR_A);
        AppRun.until(() -> AppRun.dialogShows(menu.getString(R.string.dlg_title_validate_fail)));
        Dialog refused = ShadowDialog.getLatestDialog();
        UsListView errors = AppRun.viewsIn(refused, UsListView.class).get(0);
        assertEquals(1, errors.getCount());
        assertEquals("A25STS0131GP25S01A0100001", errors.row(0).cell(DefHeader.CD_BILL).getText());
        // The remark names ASN0001 and group 1, the group that already holds the box.
        assertEquals(menu.getString(R.string.msg_packing_box_already_worked_asn_group_number, "ASN0001", "1"),
                errors.row(0).cell(DefHeader.DS_REMARK).getText());
        ((AlertDialog) refused).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // After the neutral button only the new solid box remains, so the conflicting box is left
        // out of the group.
        AppRun.until(() -> true);
        assertEquals(1, boxes.getCount());
        assertEquals("S25STS0131100000002", boxes.row(0).cell(DefHeader.DS_BOXNUM).getText());
    }

    @Test
    public void deliveredBoxesAreSavedSentAndThenRefusedAsAlreadySent() throws Exception {
        MenuActivity menu = menuAt(1);
        menu.replaceFragment(Sub.FACT_DDP_DELIVERY);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Fact_DDP_Delivery form = (Form_Fact_DDP_Delivery) menu.getFragment();
        UsListView boxes = form.getView().findViewById(R.id.listView);

        // The X-prefixed code is refused at once with the invalid-barcode toast, and no row is
        // added.
        form.onScannerBarcode("X25STS0131095000001");
        assertEquals(menu.getString(R.string.msg_invalidate_barcode), ShadowToast.getTextOfLatestToast());
        form.onScannerBarcode("S25STS0131095000009");
        AppRun.until(() -> !UsAsync.isRunning());
        // Scanning the same box a second time only toasts already-scanned. The one row stays
        // unsent, with YN_TRANS N.
        form.onScannerBarcode("S25STS0131095000009");
        assertEquals(menu.getString(R.string.msg_already_scanned_box), ShadowToast.getTextOfLatestToast());
        assertEquals("N", boxes.row(0).cell(DefHeader.YN_TRANS).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        AppRun.until(() -> AppRun.dialogShows(menu.getString(R.string.msg_success_save_move_want_trans)));
        AppRun.confirm(ShadowDialog.getLatestDialog()); // on to the transmission

        // The transmission screen lists work types, and its DDP row counts one unsent
        // transmission.
        UsListView works = AppRun.viewsIn(menu.getFragment().getView(), UsListView.class).get(0);
        Row ddp = works.row(DefHeader.TP_WORK, menu.getString(R.string.fact_ddp_delivery));
        assertEquals("1", ddp.cell(DefHeader.QT_TRANS_NO).getText());
        View row = works.getAdapter().getView(works.rows().indexOf(ddp), null, AppRun.viewsIn(works, ListView.class).get(0));
        AppRun.viewsIn(row, TextView.class).get(1).performClick(); // its unsent count
        AppRun.until(() -> !UsAsync.isRunning());
        Dialog popup = null; // the list of unsent work (its loading shows a progress dialog after it)
        // Looks through every shown dialog and keeps the last one that is still showing and holds
        // a UsListView.
        for (Dialog shown : ShadowDialog.getShownDialogs()) if (shown.isShowing() && !AppRun.viewsIn(shown, UsListView.class).isEmpty()) popup = shown;
        UsListView bills = AppRun.viewsIn(popup, UsListView.class).get(0);
        AppRun.until(() -> bills.getCount() > 0 && !UsAsync.isRunning());
        // Row 0 is checked by setting its Check cell to T, and the wait lets the unsent list
        // finish loading first.
        bills.row(0).cell(DefHeader.Check).setText("T");
        for (UsButton button : AppRun.viewsIn(popup.getWindow().getDecorView(), UsButton.class)) { // not the "sent" filter
            if (button.getText().toString().equals(menu.getString(R.string.btn_trans))) button.performClick();
        }
        AppRun.until(() -> true);
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // Once the send is confirmed, the unsent list is empty.
        assertEquals(0, bills.getCount());

        // scanned again, the box shows as sent and keeps the work from being saved
        menu.replaceFragment(Sub.FACT_DDP_DELIVERY);
        AppRun.until(() -> !UsAsync.isRunning());
        form = (Form_Fact_DDP_Delivery) menu.getFragment();
        // A fresh DDP form scans the same box, which comes back with YN_TRANS Y. Saving it is then
        // refused with the contains-sent toast.
        form.onScannerBarcode("S25STS0131095000009");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("Y", ((UsListView) form.getView().findViewById(R.id.listView)).row(0).cell(DefHeader.YN_TRANS).getText());
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_contains_transed_box), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the label takeover's order search, searches the product text and returns the dialog. */
    private static Dialog labelOrders(Form_Label_Takeover_Regist form, String product) {
        // The dialog is returned still open, so callers read its list and accept a pick with the
        // positive button.
        AppRun.pressButton((UsEditText) form.getView().findViewById(R.id.et_first));
        AppRun.until(() -> true);
        Dialog orders = ShadowDialog.getLatestDialog();
        UsEditText text = AppRun.viewsIn(orders, UsEditText.class).get(0);
        text.setText(product);
        AppRun.pressButton(text);
        AppRun.until(() -> !UsAsync.isRunning());
        return orders;
    }

    @Test
    public void theTagsTakenOverForALabelOrderAreSentAndCountAsSent() throws Exception {
        MenuActivity menu = menuAt(0);
        menu.replaceFragment(Sub.LABEL_TAKEOVER_REGIST);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Label_Takeover_Regist form = (Form_Label_Takeover_Regist) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        Dialog orders = labelOrders(form, "25SPT");
        UsListView found = AppRun.viewsIn(orders, UsListView.class).get(0);
        assertEquals("25SPT024125S-07CRS-M", found.row(0).cell(DefHeader.CD_PROD).getText());
        // The order expects 3 tags, and the later QT_SENT of 2 is measured against this.
        assertEquals("3", found.row(0).cell(DefHeader.QTY).getText());
        found.setSelectedRow(0);
        ((AlertDialog) orders).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        // et_first shows the product code up to its first dash: 25SPT024125S-07CRS-M becomes
        // 25SPT024125S.
        assertEquals("25SPT024125S", ((UsEditText) form.getView().findViewById(R.id.et_first)).getText());

        // A tag that is accepted later with a TID is refused here for its empty TID, with the
        // no-TID toast.
        assertFalse(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200", ""));
        assertEquals(menu.getString(R.string.msg_no_tid), ShadowToast.getTextOfLatestToast());
        assertFalse(form.onScannerRfidcode("306F4759E3A0004005F5E1012004D200", "E2801170200000000000A001")); // another order's
        // Two tags of the order with TIDs are taken, which is why QTY_TAKEOVER_ABBR shows 2.
        assertTrue(form.onScannerRfidcode("306F4759E3A000C005F5E1016004D200", "E2801170200000000000A002"));
        assertTrue(form.onScannerRfidcode("306F4759E3A000C005F5E1026004D200", "E2801170200000000000A003"));
        // The row text joins the product's dash-separated parts with spaces around each dash and
        // ends with the PO in parentheses.
        assertEquals("25SPT024125S - 07CRS - M - (PO0001)", list.row(0).cell(DefHeader.CD_PROD).getText());
        assertEquals("2", list.row(0).cell(Header.QTY_TAKEOVER_ABBR).getText());

        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // The send shows a success dialog and clears the list of taken tags.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_trans_success)));
        assertEquals(0, list.getCount());

        // the order now counts two of its three tags as sent
        found = AppRun.viewsIn(labelOrders(form, "25SPT"), UsListView.class).get(0);
        assertEquals("2", found.row(0).cell(Header.QT_SENT).getText());
    }
}
