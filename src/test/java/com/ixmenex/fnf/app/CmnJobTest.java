/*
 * Exercises the common forms through their real views under Robolectric, with the shared tag
 * constants as scanner input and AppRun to open forms, press buttons by their label text and poll
 * until a condition holds. Some tests feed scanner callbacks straight into a form. The product
 * search and encoding tests instead put tags into the fake Bluebird sled's field, after
 * connectSled or openEncoding has attached the sled and connected ScannerHelper. The tests that
 * connect the sled end by calling ScannerHelper.Release(true). Assertions read list cells by
 * DefHeader column and read toast or dialog text against string resources.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.DefaultActionSub;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_ProductSearch;
import com.ixmenex.common.form.Form_Def_Cmn_RfiduidEncode;
import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Cmn_Authentic_Verification;
import com.ixmenex.fnf.form.Form_Cmn_ProductInsp;
import com.ixmenex.fnf.form.Form_Cmn_Request_Label;
import com.ixmenex.fnf.form.Form_Cmn_Response_Label;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The common forms as a user works them: product inspection, product search, tag encoding, the
 * shop download, label request and response, and the authenticity check.
 */
@RunWith(RobolectricTestRunner.class)
public class CmnJobTest {
    /**
     * TAG_095_1 and TAG_095_2 fall into one product row in the inspection and search lists, while
     * TAG_100_1 gets a row of its own. The 2 and 1 counts asserted in those tests depend on this
     * grouping.
     */
    private static final String TAG_095_1 = "306F4759E3A0004005F5E1012004D200";
    private static final String TAG_095_2 = "306F4759E3A0004005F5E1022004D200";
    private static final String TAG_100_1 = "306F4759E3A0008005F5E1019004D200";
    /** a tag of the 095 size that no label supplier issued */
    private static final String TAG_095_COPY = "306F4759E3A0004005F5E1092004D200";

    @Test
    public void productInspectionCountsTagsPerProductAndShowsATagsHistory() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_PRODUCT_INSP);
        Form_Cmn_ProductInsp form = (Form_Cmn_ProductInsp) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // Each accepted code makes the callback return true. The 24-character value is refused:
        // the callback returns false, shows the incorrect-code toast and adds no row.
        assertTrue(form.onScannerRfidcode(TAG_095_1));
        assertTrue(form.onScannerRfidcode(TAG_095_2));
        assertTrue(form.onScannerRfidcode(TAG_100_1));
        assertFalse(form.onScannerRfidcode("E2801105200074E3A8AB0000"));
        assertEquals(menu.getString(R.string.msg_incorrect_code), ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        // Row 0 carries the two 095 tags with a count of 2, and row 1 carries the single 100 tag
        // with a count of 1.
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        assertEquals("1", list.row(1).cell(DefHeader.QT_INSP).getText());

        // the single page looks the tag's history up
        AppRun.viewsIn(form.getView(), TabLayout.class).get(0).getTabAt(1).select();
        AppRun.until(() -> true);
        // The same tag is scanned again, now on the second tab, and the wait runs until no UsAsync
        // work is left. Only then does the second UsListView (index 1) hold the lookup's two
        // history rows.
        form.onScannerRfidcode(TAG_095_1);
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView history = AppRun.viewsIn(form.getView(), UsListView.class).get(1);
        assertEquals(2, history.getCount());
        assertEquals("매장입고", history.row(1).cell(DefHeader.TEMP0).getText());
        assertTrue(AppRun.shows(history, "매장입고"));
        // et_message is checked after the lookup, so it reflects the status shown for the scanned
        // tag.
        assertEquals("정상", ((UsEditText) form.getView().findViewById(R.id.et_message)).getText());
    }

    @Test
    public void productSearchTakesItsTargetFromTheFirstTagAndCountsTheStylesTags() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_PRODUCT_SEARCH);
        Form_Def_Cmn_ProductSearch form = connectSled(menu);
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // the sled's inventory reads the tags in its field
        co.kr.bluebird.sled.Reader.putInField(TAG_095_1, "E2801105200074E3A8AB0001");
        // The first start press reads only TAG_095_1. The form takes the style of that first tag
        // as its search target and writes it into et_search_style.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_start));
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS0131", ((UsEditText) form.getView().findViewById(R.id.et_search_style)).getText());
        // The field is not emptied, so the second start press reads all three tags: TAG_095_1 with
        // the reader's default signal, plus the two added here with explicit signal values.
        co.kr.bluebird.sled.Reader.putInField(TAG_095_2, "E2801105200074E3A8AB0002", -40.0);
        co.kr.bluebird.sled.Reader.putInField(TAG_100_1, "E2801105200074E3A8AB0003", -50.0);
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_start));
        // Both rows belong to the targeted style: the two 095 tags share row 0 and the 100 tag has
        // row 1.
        assertEquals(2, list.getCount());
        assertEquals("2", list.row(0).cell(DefHeader.QT_INSP).getText());
        assertEquals("1", list.row(1).cell(DefHeader.QT_INSP).getText());
        // the gauge averages the three matching tags' signal (-50, -40, -50 dBm): (50 + 60 + 50) / 3
        assertEquals("53%", gauge(form));
        // Releases the sled connection that connectSled opened.
        ScannerHelper.Release(true);
    }

    @Test
    public void productSearchByTagFollowsOnlyTheSearchedTag() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_PRODUCT_SEARCH);
        Form_Def_Cmn_ProductSearch form = connectSled(menu);
        // Switches the search mode to a single tag before any read, so the first tag read fills
        // the UID field rather than the style.
        form.getView().findViewById(R.id.rb_search_tag).performClick();

        co.kr.bluebird.sled.Reader.putInField(TAG_095_1, "E2801105200074E3A8AB0001", -30.0);
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_start));
        // The UID field shows the first 24 of the tag's 32 characters, which is why the expected
        // value is substring(0, 24).
        assertEquals(TAG_095_1.substring(0, 24), ((UsEditText) form.getView().findViewById(R.id.et_search_uid)).getText());
        // the searched tag moves the gauge; a nearer other tag read after it leaves it
        co.kr.bluebird.sled.Reader.putInField(TAG_095_2, "E2801105200074E3A8AB0002", -10.0);
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_start));
        // 70% matches the searched tag's -30 dBm under the scale used above (100 - 30). The nearer
        // tag at -10 dBm would have given 90%, so the gauge ignored it.
        assertEquals("70%", gauge(form));
        ScannerHelper.Release(true);
    }

    @Test
    public void productSearchTargetsTheProductPickedInTheSecondSearch() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_PRODUCT_SEARCH);
        Form_Def_Cmn_ProductSearch form = (Form_Def_Cmn_ProductSearch) menu.getFragment();
        UsEditText search = form.getView().findViewById(R.id.et_search);

        // Each pass searches one style, picks the first row of the result dialog and checks
        // et_search_style. The second pass shows that a later pick replaces the earlier target
        // instead of keeping it.
        for (String style : new String[]{"25STS0131", "25SPT0241"}) {
            search.setText(style);
            AppRun.pressButton(search);
            AppRun.until(() -> true);
            // The result dialog is taken as the latest one shown, and its first UsListView holds
            // the matches.
            AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(0);
            AppRun.until(() -> true);
            assertEquals(style, ((UsEditText) form.getView().findViewById(R.id.et_search_style)).getText());
        }
    }

    /** Connects the Bluebird sled through the connect screen and returns to the form. */
    private static Form_Def_Cmn_ProductSearch connectSled(MenuActivity menu) {
        // Clears any tags left in the fake reader's field, then attaches the sled so that the
        // connect screen can offer it.
        co.kr.bluebird.sled.Reader.emptyField();
        co.kr.bluebird.sled.Reader.attachSled();
        // confirmReplace moves to the scanner connect screen, which opens the equipment dialog.
        menu.confirmReplace(DefaultActionSub.CMN_SCANNER_CONNECT);
        AppRun.until(() -> true);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 블루버드
        // Polls until ScannerHelper reports a connection. By then the activity's fragment is the
        // product search form again, so it is cast back for the caller.
        AppRun.until(ScannerHelper::IsConnected);
        return (Form_Def_Cmn_ProductSearch) menu.getFragment();
    }

    /** The percentage the locating gauge shows. */
    private static String gauge(Form_Def_Cmn_ProductSearch form) {
        // The percentage is read from the last TextView inside us_progressView. Any change to that
        // view's layout that puts another text last would break this helper.
        List<TextView> texts = AppRun.viewsIn(form.getView().findViewById(R.id.us_progressView), TextView.class);
        return texts.get(texts.size() - 1).getText().toString();
    }

    @Test
    public void downloadReplacesTheMasterDataAndShowsItsTime() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.SHP_DOWNLOAD);
        TextView lastUpdate = menu.findViewById(R.id.tvLastUpdate);

        // Pressing the download button starts the work, and the wait ends once no UsAsync task is
        // running.
        menu.findViewById(R.id.tvDownloadBtn).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals(menu.getString(R.string.msg_download_completed), ShadowToast.getTextOfLatestToast());
        // The label must equal the value stored in DefPref.LAST_UPDATE. The non-empty check that
        // follows keeps the test from passing when both values are empty.
        assertEquals(DefPref.LAST_UPDATE.get(), lastUpdate.getText().toString());
        assertFalse(lastUpdate.getText().toString().isEmpty());
    }

    @Test
    public void authenticityCheckTellsIssuedTagsFromCopies() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_AUTHENTIC_VERIFICATION);
        Form_Cmn_Authentic_Verification form = (Form_Cmn_Authentic_Verification) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // The first two reads add rows and return true. Reading TAG_095_1 again with the same TID
        // returns false and adds nothing, which leaves two rows.
        assertTrue(form.onScannerRfidcode(TAG_095_1, "E2801105200074E3A8AB0001"));
        assertTrue(form.onScannerRfidcode(TAG_095_COPY, "E2801105200074E3A8AB0002"));
        assertFalse(form.onScannerRfidcode(TAG_095_1, "E2801105200074E3A8AB0001"));
        assertEquals(2, list.getCount());

        // The verification button is found by its label text, and the result counts are read only
        // after the async check finishes.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.cmn_authentic_verification));
        AppRun.until(() -> !UsAsync.isRunning());
        // One tag is judged authentic and the copy is judged fake, so each count is 1. TEMP0 then
        // carries Y for row 0 and N for row 1.
        assertEquals("1", ((UsEditText) form.getView().findViewById(R.id.etAuthentic)).getText());
        assertEquals("1", ((UsEditText) form.getView().findViewById(R.id.etFake)).getText());
        assertEquals("Y", list.row(0).cell(DefHeader.TEMP0).getText());
        assertEquals("N", list.row(1).cell(DefHeader.TEMP0).getText());

        // the 정품 column shows; a tap on a tag's cell there shows the tag's history
        assertTrue(AppRun.shows(list, menu.getString(R.string.common_authentic)));
        // Clicks the first TextView whose text is Y, which is the authentic tag's cell. The wait
        // lets the history lookup fill the dialog checked next.
        AppRun.viewsIn(list, TextView.class).stream().filter(v -> v.getText().toString().equals("Y")).findFirst().get().performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertTrue(AppRun.dialogShows("매장입고"));
    }

    @Test
    public void aBadLabelRequestIsSentFoundInTheListLoadedAgainAndCancelled() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_REQUEST_LABEL);
        Form_Cmn_Request_Label form = (Form_Cmn_Request_Label) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        ((UsRadioGroup) form.getView().findViewById(R.id.rg_request_type)).check(R.id.rb_request_type_bad);
        for (String qr : new String[]{TAG_095_1, TAG_100_1}) { // a care label's QR code holds its tag
            // Each QR scan waits for its own async lookup before the next one, so the two rows are
            // added one after the other.
            form.onScannerBarcode(qr);
            AppRun.until(() -> !UsAsync.isRunning());
        }
        assertEquals(2, list.getCount());
        // Sending asks for a confirm. Once the send succeeds, the success toast shows and the
        // request list is emptied.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_trans_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        // the label supplier's response form lists the sent request's products beside the seeded one
        menu.replaceFragment(Sub.CMN_RESPONSE_LABEL);
        AppRun.until(() -> !UsAsync.isRunning());
        menu.findViewById(R.id.btn_search).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView responses = AppRun.viewsIn(menu.getFragment().getView(), UsListView.class).get(0);
        // Row 1 shows 불량, the type set by rb_request_type_bad before the scans.
        assertEquals(3, responses.getCount());
        assertEquals("불량", responses.row(1).cell(DefHeader.TP_REQUEST).getText());
        // Returning to the request form builds a new fragment, so form and list are looked up
        // again; the earlier references belong to the replaced fragment.
        menu.replaceFragment(Sub.CMN_REQUEST_LABEL);
        AppRun.until(() -> !UsAsync.isRunning());
        form = (Form_Cmn_Request_Label) menu.getFragment();
        list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // the sent request is found by its date and loaded again, locked for sending
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_search));
        Dialog bills = ShadowDialog.getLatestDialog();
        // Pressing the date view's button runs the bill search for the date it holds, and the
        // found list is read from the same dialog.
        AppRun.pressButton(AppRun.viewsIn(bills, UsDateView.class).get(0));
        AppRun.until(() -> !UsAsync.isRunning());
        UsListView found = AppRun.viewsIn(bills, UsListView.class).get(0);
        assertEquals(1, found.getCount());
        assertEquals("불량", found.row(0).cell(DefHeader.TP_WORK).getText());
        // The single found bill has the bad type and a quantity of 2, one for each scanned QR
        // code.
        assertEquals("2", found.row(0).cell(DefHeader.QT).getText());
        found.setSelectedRow(0);
        AppRun.confirm(bills);
        assertEquals(2, list.getCount());
        // No enabled button carries the send label, so a request loaded from the server cannot be
        // sent a second time.
        assertTrue(AppRun.viewsIn(form.getView().getRootView(), Button.class).stream()
                .noneMatch(b -> b.getText().toString().equals(menu.getString(R.string.btn_trans)) && b.isEnabled()));

        // Cancelling the loaded request is confirmed in a dialog. It then toasts the canceled
        // message and empties the list.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_request_cancel));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        assertEquals(menu.getString(R.string.msg_trans_canceled), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aLostLabelRequestFindsTheScannedBarcodesProduct() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_REQUEST_LABEL);
        Form_Cmn_Request_Label form = (Form_Cmn_Request_Label) menu.getFragment();

        ((UsRadioGroup) form.getView().findViewById(R.id.rg_request_type)).check(R.id.rb_request_type_lost);
        // Under the lost type a product barcode is scanned instead of a tag code, and the async
        // lookup fills et_product_info.
        form.onScannerBarcode("8801234500012");
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("25STS0131-50BKS-095", ((UsEditText) form.getView().findViewById(R.id.et_product_info)).getText());
    }

    @Test
    public void aLongPressOnAScannedLabelRowSaysOnlyLostRequestsChangeTheirDegree() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_REQUEST_LABEL);
        Form_Cmn_Request_Label form = (Form_Cmn_Request_Label) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        ((UsRadioGroup) form.getView().findViewById(R.id.rg_request_type)).check(R.id.rb_request_type_bad);
        form.onScannerBarcode(TAG_095_1);
        AppRun.until(() -> !UsAsync.isRunning());
        ListView rows = AppRun.viewsIn(list, ListView.class).get(0);
        // The long-click listener is called directly with a null view at position 0. For a
        // bad-type row it only toasts, and the row stays, as the count of 1 shows.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        assertEquals(menu.getString(R.string.msg_only_lost_cases_can_change_degree), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getCount());
    }

    @Test
    public void aLabelResponseSearchAsksFirstWhenTagsAreInspected() throws Exception {
        MenuActivity menu = AppRun.openForm(Sub.CMN_RESPONSE_LABEL);
        Form_Cmn_Response_Label form = (Form_Cmn_Response_Label) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        form.getView().findViewById(R.id.btn_search).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        // The tag is inspected against the searched requests, and row 0's QT_PREENT becomes 1.
        assertTrue(form.onScannerRfidcode(TAG_095_1, "E2801105200074E3A8AB0001"));

        // no row is selected, yet the inspected tag is work that a search would throw away
        form.getView().findViewById(R.id.btn_search).performClick();
        // The second search press does not run a search. It shows the confirm dialog instead,
        // which is why row 0 still shows 1 inspected tag afterwards.
        assertTrue(AppRun.dialogShows(menu.getString(R.string.msg_working_data_exist_confirm_search2)));
        assertEquals("1", list.row(0).cell(DefHeader.QT_PREENT).getText());
    }

    @Test
    public void aLabelResponseInspectsTheRequestedTagsAndIsSent() throws Exception {
        // a lost request of one label of the 100 size, by its barcode and the product's degree
        MenuActivity menu = AppRun.openForm(Sub.CMN_REQUEST_LABEL);
        Form_Cmn_Request_Label request = (Form_Cmn_Request_Label) menu.getFragment();
        ((UsRadioGroup) request.getView().findViewById(R.id.rg_request_type)).check(R.id.rb_request_type_lost);
        // The barcode is looked up under the lost type before the degree and quantity can be set.
        request.onScannerBarcode("8801234500029");
        AppRun.until(() -> !UsAsync.isRunning());
        // The degree spinner opens a list dialog. Its first row is picked, and the follow-up
        // question is confirmed.
        request.getView().findViewById(R.id.spn_degree).performClick();
        AppRun.viewsIn(ShadowDialog.getLatestDialog(), UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(ShadowDialog.getLatestDialog()); // 개별PO ...로 신청하시겠습니까?
        ((UsEditText) request.getView().findViewById(R.id.et_qt)).setText("1");
        // btn_lost_apply adds the one-label lost request to the list, and the send button that
        // follows transmits it with a confirm.
        request.getView().findViewById(R.id.btn_lost_apply).performClick();
        AppRun.press(request.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());

        menu.replaceFragment(Sub.CMN_RESPONSE_LABEL);
        AppRun.until(() -> !UsAsync.isRunning());
        Form_Cmn_Response_Label form = (Form_Cmn_Response_Label) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        form.getView().findViewById(R.id.btn_search).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        // Two request rows come back: row 0 asking for 3 labels, and the lost request just sent.
        assertEquals(2, list.getCount());
        assertEquals("3", list.row(0).cell(DefHeader.QT_REQUEST).getText());
        assertTrue(form.onScannerRfidcode(TAG_095_1, "E2801105200074E3A8AB0001"));
        assertTrue(form.onScannerRfidcode(TAG_095_2, "E2801105200074E3A8AB0002"));
        assertTrue(form.onScannerRfidcode(TAG_100_1, "E2801105200074E3A8AB0003")); // the label issued for the lost request
        assertFalse(form.onScannerRfidcode("306F4759E3A0008005F5E1029004D200", "E2C26F7EDBFFF00C0E9E16AB")); // one label only
        // Reading TAG_095_2 a second time is refused. The third 095 tag that follows is accepted,
        // which brings row 0 to 3 inspected.
        assertFalse(form.onScannerRfidcode(TAG_095_2, "E2801105200074E3A8AB0002"));
        assertTrue(form.onScannerRfidcode("306F4759E3A0004005F5E1032004D200", "E20D394742AC787D6EC5A5D0"));
        // Row 0 now has as many inspected tags as it requested (3). The lost row, found by its
        // TP_REQUEST text, has its 1.
        assertEquals("3", list.row(0).cell(DefHeader.QT_PREENT).getText());
        assertEquals("1", list.row(DefHeader.TP_REQUEST, "분실").cell(DefHeader.QT_PREENT).getText());

        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // A confirmed send toasts save success and clears the list, so the later search reloads
        // from the server.
        assertEquals(menu.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list.getCount());

        // searched again, the answered request comes with the tags sent for it
        form.getView().findViewById(R.id.btn_search).performClick();
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("3", list.row(0).cell(DefHeader.QT_PREENT).getText());
    }

    @Test
    public void encodingWritesAListedUidOnTheBlankTagInTheFieldLocksItAndRecordsIt() throws Exception {
        MenuActivity menu = openEncoding();
        Form_Def_Cmn_RfiduidEncode form = (Form_Def_Cmn_RfiduidEncode) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);

        // The scanned code becomes an encoding row, and its product description comes from the
        // async lookup.
        form.onScannerBarcode(TAG_095_1);
        AppRun.until(() -> !UsAsync.isRunning());
        assertEquals("반팔 티셔츠", list.row(0).cell(DefHeader.DS_PROD_INFO).getText());
        // The selected row decides which UID is written first.
        list.setSelectedRow(0);
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_encoding));
        // The encoding dialog is kept so that its text can be checked after the write finishes.
        Dialog encode = ShadowDialog.getLatestDialog();

        // the blank tag is read with its TID, written, its passwords set and locked
        co.kr.bluebird.sled.Reader.putInField("300833B2DDD9014000000000", "E28FC02F9905D9CF13843915");
        // Starting the scanner reads the blank tag placed in the sled's field just before.
        ScannerHelper.Start();
        // The wait needs both the row's SUCCESS status and no running async work before the
        // dialog's text is checked.
        AppRun.until(() -> list.row(0).getRowStatus() == Row.Status.SUCCESS && !UsAsync.isRunning());
        assertEquals(Row.Status.SUCCESS, list.row(0).getRowStatus());
        assertTrue(AppRun.shows(encode.getWindow().getDecorView(), "Tag Lock"));
        ScannerHelper.Release(true);
    }

    @Test
    public void encodingStartsAtTheSelectedRowAndWritesNoFurtherTagAfterTheLastRow() throws Exception {
        MenuActivity menu = openEncoding();
        Form_Def_Cmn_RfiduidEncode form = (Form_Def_Cmn_RfiduidEncode) menu.getFragment();
        UsListView list = AppRun.viewsIn(form.getView(), UsListView.class).get(0);
        // Two code scans make two rows, each waiting for its lookup before the next.
        for (String code : new String[]{TAG_095_1, TAG_100_1}) {
            form.onScannerBarcode(code);
            AppRun.until(() -> !UsAsync.isRunning());
        }
        assertEquals(2, list.getCount());

        // the second (last) row is picked: its UID goes on the tag, the first row stays as it is
        list.setSelectedRow(1);
        // The encoding press comes after the row selection, so encoding begins at row 1.
        AppRun.press(form.getView().getRootView(), menu.getString(R.string.btn_encoding));
        co.kr.bluebird.sled.Reader.putInField("300833B2DDD9014000000000", "E28FC02F9905D9CF13843915");
        ScannerHelper.Start();
        AppRun.until(() -> list.row(1).getRowStatus() == Row.Status.SUCCESS && !UsAsync.isRunning());
        assertEquals(Row.Status.SUCCESS, list.row(1).getRowStatus());
        // Row 0 stays NORMAL, so the writer did not go back to rows above the selected one.
        assertEquals(Row.Status.NORMAL, list.row(0).getRowStatus());

        // with the last row done, a further blank tag read gets no write
        ShadowToast.reset();
        // The earlier tag is removed so only a new blank tag is read. The toast was reset before
        // this, so an old start-encoding toast cannot match below.
        co.kr.bluebird.sled.Reader.emptyField();
        co.kr.bluebird.sled.Reader.putInField("300833B2DDD9014000000001", "E22B384C5AE40C6965853452");
        ScannerHelper.Start();
        AppRun.until(() -> !UsAsync.isRunning());
        ScannerHelper.Stop();
        // No start-encoding toast after the read is how the test tells that no further write
        // began.
        assertFalse(menu.getString(R.string.msg_start_encoding).equals(ShadowToast.getTextOfLatestToast()));
        ScannerHelper.Release(true);
    }

    /** Opens the encoding form with the Bluebird sled connected and no tag in its field. */
    private static MenuActivity openEncoding() throws Exception {
        // Unlike connectSled, the scanner is connected here by a direct ScannerHelper.connect
        // call, not through the connect screen. That call must return true.
        co.kr.bluebird.sled.Reader.emptyField();
        co.kr.bluebird.sled.Reader.attachSled();
        MenuActivity menu = AppRun.openForm(Sub.CMN_TAG_ENCODING);
        assertTrue(ScannerHelper.connect(EQUIPMENT.BLUEBIRD, null));
        // Polls until the connection is reported, so the tests can call ScannerHelper.Start at
        // once.
        AppRun.until(ScannerHelper::IsConnected);
        return menu;
    }
}
