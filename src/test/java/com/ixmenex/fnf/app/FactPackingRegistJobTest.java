/*
 * Drives the packing regist form end to end under Robolectric, starting each test from a login
 * that downloads one style's tags as work data. The first test chains the whole round: scan a box
 * code, read four tags, save, find the box again through the packing list dialog, reload it, then
 * clear one row's tags. The second test checks that a short box code scanned over a loaded box is
 * refused. Each async step is followed by a wait until UsAsync is idle, because the assertions
 * read view text that only the finished task fills in.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Fact_Packing_Regist;
import com.ixmenex.fnf.form.Form_LabelAndFact_Download;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The packing of an assort box as a user works it: the box code loads its layout, the tags are
 * scanned and the box saved; the packing list finds the saved box by its work date and loads it
 * again with its tags, and a row's long press clears that row's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class FactPackingRegistJobTest {
    /**
     * Box code used by both tests; the second test compares against it to prove a refused scan
     * leaves the loaded box in place.
     */
    private static final String BOX = "A25STS0131GP25S01A0100001";

    @Test
    public void aSavedBoxIsFoundInThePackingListAndLoadedAgainAndARowsTagsAreCleared() throws Exception {
        MenuActivity menu = openPackingWithTheStyleDownloaded();
        Form_Fact_Packing_Regist form = (Form_Fact_Packing_Regist) menu.getFragment();
        UsEditText first = form.getView().findViewById(R.id.et_first);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // Scanning the box code starts an async load of the box layout, so the field is only
        // checked after UsAsync stops running.
        form.onScannerBarcode(BOX);
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(BOX, first.getText());
        for (String tag : new String[]{"30E364D9DAF0B221B6FE5C7010BA180E", "306F4759E3A0004005F5E1022004D200",
                "306F4759E3A0008005F5E1019004D200", "306F4759E3A0008005F5E1029004D200"}) {
            // The same string goes in as both arguments of the RFID callback.
            form.onScannerRfidcode(tag, tag);
        }
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_save));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        // The first field is empty after a successful save, which shows the form was reset for the
        // next box.
        assertEquals("", first.getText());

        // Pressing the first field's button opens the packing list dialog instead of scanning.
        AppRun.pressButton(first);
        AppRun.until(() -> true);
        Dialog packingList = ShadowDialog.getLatestDialog();
        // Pressing the dialog's date view runs the search by work date that must find the box just
        // saved.
        AppRun.pressButton(AppRun.viewsIn(packingList, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView boxes = AppRun.viewsIn(packingList, UsListView.class).get(0);
        assertEquals(BOX, boxes.row(0).cell(DefHeader.DS_BILL).getText());
        // QT is "4" because all four tags scanned above were saved under this one box.
        assertEquals("4", boxes.row(0).cell(DefHeader.QT).getText());
        boxes.setSelectedRow(0);
        ((AlertDialog) packingList).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(BOX, first.getText());
        // Row 0 shows 2 of the four tags in TEMP0, so the reloaded tags are split over more than
        // one row.
        assertEquals("2", list.row(0).cell(DefHeader.TEMP0).getText());

        ListView rows = AppRun.viewsIn(list, ListView.class).get(0);
        // The long-click listener is called directly with a null view and position 0, the row to
        // clear.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppRun.until(() -> true);
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), ListView.class).get(0).performItemClick(null, 0, 0); // "(row) 삭제"
        AppRun.until(() -> true);
        // After the clear, row 0 still exists but counts 0, and row 1 keeps its 2, so only that
        // row's tags went.
        assertEquals("0", list.row(0).cell(DefHeader.TEMP0).getText());
        assertEquals("2", list.row(1).cell(DefHeader.TEMP0).getText());
    }

    @Test
    public void aMalformedBoxCodeScannedOverALoadedBoxIsRefusedAndTheBoxStays() throws Exception {
        MenuActivity menu = openPackingWithTheStyleDownloaded();
        Form_Fact_Packing_Regist form = (Form_Fact_Packing_Regist) menu.getFragment();
        form.onScannerBarcode(BOX);
        AppRun.until(() -> !UsAsync.isRunning());
        // One tag is read so the box is loaded and holds data before the bad code arrives.
        form.onScannerRfidcode("30E364D9DAF0B221B6FE5C7010BA180E", "30E364D9DAF0B221B6FE5C7010BA180E");

        form.onScannerBarcode("A25STS0131GP25S01A01"); // a box code cut short
        // The refusal is reported as a toast, not a dialog.
        assertEquals(menu.getString(R.string.msg_wrong_assort_or_solid_box), ShadowToast.getTextOfLatestToast());
        // The first field still holds the full box code, so the short scan replaced nothing.
        assertEquals(BOX, ((UsEditText) form.getView().findViewById(R.id.et_first)).getText());
    }

    /** Logs in, downloads the tags of the style 25STS0131 as the work data and opens packing regist. */
    private static MenuActivity openPackingWithTheStyleDownloaded() throws Exception {
        // Starts the app, logs in and takes the screen after login, which must be a MenuActivity
        // for the cast to hold.
        MenuActivity menu = (MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen;
        menu.replaceFragment(Sub.LABEL_FACT_DOWNLOAD);
        AppRun.until(() -> !UsAsync.isRunning());
        ((Form_LabelAndFact_Download) menu.getFragment()).mListView.newRow().cell(DefHeader.CD_STYLE).setText("25STS0131");
        // The first submenu button starts the download, which runs async and is waited out before
        // packing opens.
        menu.findViewById(R.id.submenu_btn1).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        menu.replaceFragment(Sub.FACT_PACKING_REGIST);
        AppRun.until(() -> !UsAsync.isRunning());
        return menu;
    }
}
