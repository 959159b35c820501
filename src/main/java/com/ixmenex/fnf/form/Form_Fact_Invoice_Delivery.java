/*
 * Runs a scanning screen that packs box barcodes into numbered groups under an invoice, keeps them
 * in three local SQLite tables and later sends them to a server. The user picks an invoice in a
 * dialog, which loads that invoice's groups into mSpnGroupNo with a "(NEW)" entry first; picking a
 * group loads its boxes, and each valid scan adds an InvoiceDetail to mInvoice.DETAILS, the
 * collection the main list view is bound to. For a new group, a number is fetched through the
 * create-group button. Save then runs validatePacking to check that no box sits in another group,
 * and save writes the master and detail rows. mInvoice is the working state every handler reads
 * and onCustomerDepartChanged resets, while the callbacks at the end serve the transmission popup
 * and the online work check by listing, sending, cancelling, deleting and reconciling stored
 * invoice groups.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.InvoiceDetail;
import com.ixmenex.fnf.webservice.model.InvoiceMaster;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_fact_invoice_delivery)
public class Form_Fact_Invoice_Delivery extends AbstAnnotationSubMenuFragment implements ConfirmCloseable, OnlineCheckableLocalWork {

    /**
     * Migrates tables of version 0 or 1 to the layout built by onCreateTable, which
     * getTableVersion reports as version 2. Old rows are moved through renamed copies, and each of
     * them is placed in one fixed group number. Any other oldVer falls through and changes
     * nothing.
     */
    @Override
    public void onUpgradeTable(SQLiteDatabase sqLiteDatabase, int oldVer, int newVer) {
        if(oldVer == 0 || oldVer == 1) {
            // The renames must come before onCreateTable. Its statements use IF NOT EXISTS, so
            // while the old tables still held these names the new layout would never be created.
            sqLiteDatabase.execSQL("ALTER TABLE FACT_INVOICE_MST RENAME TO EX_FACT_INVOICE_MST");
            sqLiteDatabase.execSQL("ALTER TABLE FACT_INVOICE_DET RENAME TO EX_FACT_INVOICE_DET");
            onCreateTable(sqLiteDatabase);
            // Copies every old master row and writes the literal '0000-1' into CD_IV_GROUPNO,
            // because the new primary key needs a group number and the SELECT takes none from the
            // old table.
            sqLiteDatabase.execSQL("INSERT INTO FACT_INVOICE_MST( "
                    + " CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, CD_IV_GROUPNO, YN_CLOSE, "
                    + " DT_WORK, DT_DOWNLOAD, DT_TRANS, YN_TRANS, DS_TRANS "
                    + " ) "
                    + "SELECT "
                    + " CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, "
                    + "'0000-1' "
                    + "    , YN_CLOSE, DT_WORK, DT_DOWNLOAD, DT_TRANS, YN_TRANS, DS_TRANS " +
                    " FROM EX_FACT_INVOICE_MST");

            // Details receive the same literal group as their masters, so each migrated box stays
            // joined to its master through IV_NO, IV_DATE and CD_IV_GROUPNO.
            sqLiteDatabase.execSQL("INSERT INTO FACT_INVOICE_DET( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, CD_IV_GROUPNO, DT_PREENT, CD_PREENTBILL )"
                    + "SELECT CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, '0000-1' "
                    + "    , DT_PREENT, CD_PREENTBILL " +
                    "FROM EX_FACT_INVOICE_DET");

            // FACT_INVOICE_INFO is filled from the old master table, grouped by the invoice
            // columns, YN_CLOSE and DT_DOWNLOAD, so each distinct combination yields one row.
            sqLiteDatabase.execSQL("INSERT INTO FACT_INVOICE_INFO( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, YN_CLOSE, DT_DOWNLOAD ) " +
                    "SELECT CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, YN_CLOSE, DT_DOWNLOAD " +
                    " FROM EX_FACT_INVOICE_MST " +
                    " GROUP BY CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, YN_CLOSE, DT_DOWNLOAD");

            // The old tables are dropped only after all three copies, because each INSERT ...
            // SELECT reads from them.
            sqLiteDatabase.execSQL("DROP TABLE EX_FACT_INVOICE_MST");
            sqLiteDatabase.execSQL("DROP TABLE EX_FACT_INVOICE_DET");
        }
    }

    /**
     * Builds three tables that share the invoice key columns. FACT_INVOICE_INFO is keyed per
     * invoice. FACT_INVOICE_MST adds CD_IV_GROUPNO to that key, so one invoice can hold several
     * groups. FACT_INVOICE_DET adds CD_PREENTBILL as well, so one box appears at most once per
     * group. Every statement uses IF NOT EXISTS, so calling this again on an existing database
     * changes nothing.
     */
    @Override
    public void onCreateTable(SQLiteDatabase db) {
        db.execSQL(
                  "CREATE TABLE IF NOT EXISTS FACT_INVOICE_INFO ("
                + "  CD_COMPANY       TEXT  NOT NULL"
                + ",  CD_DEPART        TEXT  NOT NULL"
                + ",  CD_CUSTOMER      TEXT  NOT NULL"
                + ",  CD_USER          TEXT  NOT NULL"
                + ",  DS_MACHINE       TEXT  NOT NULL"
                + ",  CD_SUPPLIER      TEXT  NOT NULL"
                + ",  SYS_ID           TEXT  NOT NULL"
                + ",  IV_DATE          TEXT  NOT NULL"
                + ",  IV_NO            TEXT  NOT NULL"
                + ",  YN_CLOSE         TEXT  NOT NULL"
                + ",  DT_DOWNLOAD      TEXT"
                + ",  PRIMARY KEY (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO) "
                + " )");

        // The first index covers lookups by date without IV_NO. The second also includes IV_NO,
        // but both skip SYS_ID, which sits between CD_SUPPLIER and IV_DATE in the primary key.
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FACT_INVOICE_INFO_01 ON FACT_INVOICE_INFO (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, IV_DATE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FACT_INVOICE_INFO_02 ON FACT_INVOICE_INFO (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, IV_DATE, IV_NO)");

        // YN_TRANS defaults to 'N', so a group inserted by save counts as unsent until updateTrans
        // marks it otherwise.
        db.execSQL(
                  "CREATE TABLE IF NOT EXISTS FACT_INVOICE_MST ("
                + "  CD_COMPANY       TEXT  NOT NULL"
                + ",  CD_DEPART        TEXT  NOT NULL"
                + ",  CD_CUSTOMER      TEXT  NOT NULL"
                + ",  CD_USER          TEXT  NOT NULL"
                + ",  DS_MACHINE       TEXT  NOT NULL"
                + ",  CD_SUPPLIER      TEXT  NOT NULL"
                + ",  SYS_ID           TEXT  NOT NULL"
                + ",  IV_DATE          TEXT  NOT NULL"
                + ",  IV_NO            TEXT  NOT NULL"
                + ",  CD_IV_GROUPNO    TEXT  NOT NULL"
                + ",  YN_CLOSE         TEXT  NOT NULL"
                + ",  DT_WORK          TEXT"
                + ",  DT_DOWNLOAD      TEXT"
                + ",  DT_TRANS \t\t TEXT"
                + ",  YN_TRANS \t\t TEXT NOT NULL DEFAULT 'N'"
                + ",  DS_TRANS         TEXT "
                + ",  PRIMARY KEY (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, CD_IV_GROUPNO) "
                + " )");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FACT_INVOICE_MST_01 ON FACT_INVOICE_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, IV_DATE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FACT_INVOICE_MST_02 ON FACT_INVOICE_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, IV_DATE, IV_NO)");

        // CD_PREENTBILL is the box barcode stored by save. DT_PREENT may be null, and scans added
        // on this screen store it as an empty string.
        db.execSQL(
                  "CREATE TABLE IF NOT EXISTS FACT_INVOICE_DET ("
                + "  CD_COMPANY       TEXT  NOT NULL"
                + ",  CD_DEPART        TEXT  NOT NULL"
                + ",  CD_CUSTOMER      TEXT  NOT NULL"
                + ",  CD_USER          TEXT  NOT NULL"
                + ",  DS_MACHINE       TEXT  NOT NULL"
                + ",  CD_SUPPLIER      TEXT  NOT NULL"
                + ",  SYS_ID           TEXT  NOT NULL"
                + ",  IV_DATE          TEXT  NOT NULL"
                + ",  IV_NO            TEXT  NOT NULL"
                + ",  CD_IV_GROUPNO    TEXT  NOT NULL"
                + ",  DT_PREENT        TEXT"
                + ",  CD_PREENTBILL    TEXT  NOT NULL"
                + ",  PRIMARY KEY (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, SYS_ID, IV_DATE, IV_NO, CD_IV_GROUPNO, CD_PREENTBILL) "
                + " )");

        db.execSQL("CREATE INDEX IF NOT EXISTS IDX_FACT_INVOICE_DET_01 ON FACT_INVOICE_DET (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, CD_SUPPLIER, IV_DATE, IV_NO)");
    }








    /**
     * Shows the invoice number set by searchApply. onScannerBarcode checks that it is not blank
     * before accepting a box.
     */
    @ViewById(R.id.etInvoice) private UsEditText mEtInvoice;
    /**
     * Holds the groups of the current invoice. Index 0 is the "(NEW)" entry with an empty code,
     * added by searchApply, and its selection decides whether the create-group button may be
     * enabled.
     */
    @ViewById(R.id.spnGroupNo) UsSpinner mSpnGroupNo;
    @ViewById(R.id.btnGroupCreate) private UsButton mBtnGroupCreate;
    /**
     * Shows the barcode most recently accepted by onScannerBarcode.
     */
    @ViewById(R.id.etBox) private UsEditText mEtBox;
    @ViewById(R.id.listView) private UsListView mListView;
    @ViewById(R.id.etTotalBox) private UsEditText mEtTotalBox;
    /**
     * Its title, not its text, carries the box count written by setTotalBoxCount.
     */
    @ViewById(R.id.etTotalBoxQty) private UsEditText mEtTotalBoxQty;

    /**
     * Assigned in onAfterViews. lockButton enables or disables all three together.
     */
    private Button mBtnReset, mBtnDelete, mBtnSave;








    /**
     * Working invoice for the screen. SYS_ID, IV_DATE, IV_NO and CD_IV_GROUPNO identify the group
     * being edited. DETAILS is the one list the main adapter displays, getCollection returns, and
     * save, delete and validatePacking read.
     */
    InvoiceMaster mInvoice = new InvoiceMaster(new UsList<>());

    /**
     * Returns DETAILS itself rather than a copy, so callers see boxes added or removed afterwards.
     */
    @Override
    public Collection getCollection() {
        return mInvoice.DETAILS;
    }

    @Override
    public boolean onVisibleWorkCheck() {
        return true;
    }
    /**
     * The same name labels the CheckOnlineWork built in onGetOnlineWorkCheckBills.
     */
    @Override
    public String getBusinessName() {
        return "FACT_INVOICE";
    }

    @Override
    public int getTableVersion() {
        // Must stay in step with onUpgradeTable, which treats versions 0 and 1 as the old layout.
        return 2;
    }

    @Override
    public int getWorkNameRes() {
        return R.string.text_invoice;
    }

    @Override
    protected void restoreState(JsonObject save) {}

    /**
     * Nothing is written to save, and false is reported, so the working invoice is not carried
     * over through the state mechanism.
     */
    @Override
    protected boolean saveState(JsonObject save) {
        return false;
    }

    /**
     * Continuous reading with only new tags means a tag already read is not reported again while
     * reading goes on. A repeated box that does arrive is caught in onScannerBarcode by the row
     * lookup. The result is true whatever auto holds.
     */
    @Override
    public final boolean initializeScanner(boolean auto) {
        ScannerHelper.Initialize(this, getManutype().getOption(),
                ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    /**
     * Returns the screen to its empty state: no invoice, no boxes, an empty group spinner, buttons
     * unlocked and group creation disabled. searchApply calls it before loading, so a new invoice
     * never mixes with the previous one.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mListView.clear();

        mEtInvoice.setText("");
        mEtBox.setText("");

        mInvoice.clearVariable();

        mSpnGroupNo.clear();

        setTotalBoxCount();
        lockButton(false);
        toggleCreateGroupButton(false);

        // Switches an RFID scanner back to barcode mode, because boxes reach this screen only
        // through onScannerBarcode.
        if(ScannerHelper.getMode() == MODE.RFID) {
            ScannerHelper.SetMode(MODE.BARCODE);
        }
    }

    /**
     * Called with true when a loaded group has already been transmitted, so that group cannot be
     * reset, trimmed or saved again.
     */
    private void lockButton(boolean locked) {
        mBtnReset.setEnabled(!locked);
        mBtnDelete.setEnabled(!locked);
        mBtnSave.setEnabled(!locked);
    }

    private void toggleCreateGroupButton(boolean enabled) {
        mBtnGroupCreate.setEnabled(enabled);
    }

    /**
     * Counts DETAILS, not the list rows. It runs after every redraw through onDrawEnd and on
     * reset.
     */
    private void setTotalBoxCount() {
        mEtTotalBoxQty.setTitle(String.valueOf(mInvoice.DETAILS.size()));
    }

    /**
     * Wires every control. The bottom buttons must be assigned before the call to
     * onCustomerDepartChanged at the end, because that call goes through lockButton and
     * toggleCreateGroupButton, which use them.
     */
    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // Reset needs an invoice and at least one box. After confirmation it calls delete with
        // onlyDetailDelete false and the whole DETAILS list, which removes the master row and
        // every detail row of the current group.
        mBtnReset = setBottomButton(R.string.btn_text_reset, view1 -> {
            if(StringUtils.isBlank(mInvoice.IV_NO) || mInvoice.DETAILS.size() <= 0) {
                toastOrDlgShowWithSound(false, false, getString(R.string.msg_no_work));
                return;
            }

            UsDlgSimple.build(root, () -> delete(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO, mInvoice.CD_IV_GROUPNO, false, mInvoice.DETAILS))
                           .setNegativeButton()
                           .setTitle(R.string.text_notice)
                           .setMsg(R.string.msg_confirm_reset_invoice_box)
                           .show();
        });

        // Checked rows are turned into their tagged InvoiceDetail objects, without duplicates.
        // delete runs with onlyDetailDelete true, which removes the master too when every box is
        // checked.
        mBtnDelete = setBottomButton(R.string.btn_delete, view1 -> {
            RowList rowList = mListView.getCheckedRow();
            if(rowList.size() == 0) {
                toastOrDlgShowWithSound(false, false,  getString(R.string.msg_no_selected));
                return;
            }

            UsDlgSimple.build(root, () ->
                            delete(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO, mInvoice.CD_IV_GROUPNO, true, rowList.distinct(row -> (InvoiceDetail) row.getTag())))
                       .setNegativeButton()
                       .setTitle(R.string.text_notice)
                       .setMsg(R.string.msg_confirm_delete_checked_box)
                       .show();
        });

        // The checks run in order, and only the first failure is reported: no invoice, then no
        // boxes, then no group number. A group number exists only after the create-group button or
        // after picking an existing group. The confirmation runs validatePacking, not save, so
        // boxes are checked against other groups first.
        mBtnSave = setBottomButton(R.string.btn_save, view1 -> {
            Integer shoudFailMsgRes = null;

            if(StringUtils.isBlank(mInvoice.IV_NO)) {
                shoudFailMsgRes = R.string.msg_plz_select_invoice;
            } else if (mInvoice.DETAILS.size() == 0) {
                shoudFailMsgRes = R.string.msg_no_work;
            } else if (StringUtils.isBlank(mInvoice.CD_IV_GROUPNO)) {
                shoudFailMsgRes = R.string.msg_please_group_number_create;
            }

            if(shoudFailMsgRes != null) {
                toastOrDlgShowWithSound(true, false, getString(shoudFailMsgRes));
                return;
            }

            UsDlgSimple.build(root, this::validatePacking)
                           .setNegativeButton()
                .setTitle(R.string.text_notice)
                .setMsg(R.string.msg_confirm_save)
                .show();
        });

        setBottomButtonToClose(mInvoice.DETAILS);

        // The invoice picker dialog offers a creation date, a sent-state filter whose side button
        // runs the search, and Select and Close buttons. Hidden columns carry SYS_ID, IV_DATE,
        // DT_DOWNLOAD and YN_TRANS for each found invoice, so select can rebuild the key.
        mEtInvoice.setOnButtonClickListener(view1 -> {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                UsButton btnSelect, btnClose;
                UsListView dlgListView;
                UsDateView dvInvoice;
                UsSpinner spnSentOrNot;

                @Override
                public void onLayoutInflated(UsDlgListView listDialog, UsListView listView) {
                    dlgListView = listView;

                    dvInvoice = listDialog.addView(UsDateView.class);
                    dvInvoice.setTitleWeight(0.60f);
                    dvInvoice.setTitle(getString(R.string.text_invoice_create_date).replace("\n", " "));
                    // Changing the date clears the results, so no row found under the previous
                    // date can be selected before a new search.
                    dvInvoice.setOnDateSelectedListener((state, begin, end) ->
                            listView.clear()
                    );

                    spnSentOrNot = listDialog.addView(UsSpinner.class);
                    spnSentOrNot.setTitle(getString(R.string.text_send_yn));
                    spnSentOrNot.setDisplayType(1);
                    spnSentOrNot.setListViewHeight(UsDlgListView.ListViewHeight.WRAP_CONTENT);
                    spnSentOrNot.setSpinnerIconStyle(1);
                    spnSentOrNot.useSideButton(true);
                    spnSentOrNot.setOnButtonClickListener(btn ->
                            search(dlgListView)
                    );

                    // The code of the chosen entry is passed to searchList together with the date.
                    // Entry 0 is chosen by default, so a first search uses "%".
                    spnSentOrNot.add(new CDS("%", getString(R.string.text_row_filter_all)));
                    spnSentOrNot.add(new CDS("N", "미전송"));
                    spnSentOrNot.add(new CDS("Y", "전송"));
                    spnSentOrNot.set(0);

                    btnSelect = new UsButton(root);
                    btnSelect.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    btnSelect.setText(R.string.common_choose);

                    btnClose = new UsButton(root);
                    btnClose.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    btnClose.setText(R.string.btn_close);

                    LinearLayout llBottom = listDialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, LinearLayout.class);
                    llBottom.setOrientation(LinearLayout.HORIZONTAL);
                    llBottom.addView(btnSelect);
                    llBottom.addView(btnClose);

                    // TEMP0 to TEMP3 are hidden, and select reads the invoice key back from them.
                    listView.setAdapter(adapter ->
                            adapter.addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.text_invoice_number).setWidth(190))
                                   .addHeader(DefHeader.DS_BOXINFO, Properties.build().setTitleRes(R.string.text_send_yn))
                                   .addHeader(DefHeader.DT_TARGET, Properties.build().setWidth(95).setTitleRes(R.string.text_invoice_download_date))
                                   .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                                   .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                                    .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                                    .addHeader(DefHeader.TEMP3, Properties.build().setVisible(false))
                                    .isSelectRow(true)
                    );
                }

                // Clears the list before querying. An empty or null result leaves it empty and
                // shows a toast instead of rows.
                private void search(UsListView view) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                        @Override
                        protected void onPreExecute() {
                            view.clear();
                        }

                        @Override
                        public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            JsonArray jsons = StaticQueryService.FACT_INVOICE.searchList(dvInvoice.getDateText(), spnSentOrNot.getSelectedCDS().getCode()).execute();
                            return jsons;
                        }

                        @Override
                        protected void onPostExecute(JsonArray jsons) {
                            if(jsons == null || jsons.size() == 0) {
                                toastOrDlgShowWithSound(false, false, getString(R.string.msg_empty_found));
                                return;
                            }

                            for(JsonElement elem : jsons) {
                                Row row = view.newRow();
                                row.cell(DefHeader.CD_TARGET).setText(elem, "IV_NO");

                                String ynTrans = DefRest.getString(elem, "YN_TRANS");
                                // Only the exact value "Y" shows as sent. A null or any other
                                // value shows as not sent.
                                row.cell(DefHeader.DS_BOXINFO).setText(getString(StringUtils.equals(ynTrans, "Y") ? R.string.common_trans_yn : R.string.common_trans_not));
                                // The visible date column reads DS_DOWNLOAD, while the hidden
                                // TEMP2 column stores DT_DOWNLOAD.
                                row.cell(DefHeader.DT_TARGET).setText(elem, "DS_DOWNLOAD");

                                row.cell(DefHeader.TEMP0).setText(elem, "SYS_ID");
                                row.cell(DefHeader.TEMP1).setText(elem, "IV_DATE");
                                row.cell(DefHeader.TEMP2).setText(elem, "DT_DOWNLOAD");
                                row.cell(DefHeader.TEMP3).setText(ynTrans);
                            }
                            view.notifyDataSetChanged();
                        }
                    });
                }

                // Takes the key from the selected row: SYS_ID and IV_DATE from the hidden cells
                // and the number from the visible column. The dialog is dismissed right after
                // confirmSearchApply is asked, even if that step then waits for the user to
                // confirm.
                private void select(UsListView view, AlertDialog dialog) {
                    Row selectedRow = view.getSelectedRow();
                    if(selectedRow == null) {
                        toastOrDlgShowWithSound(true, false, getString(R.string.msg_no_selected));
                        return;
                    }

                    String sysId = selectedRow.cell(DefHeader.TEMP0).getText();
                    String ivDate = selectedRow.cell(DefHeader.TEMP1).getText();
                    String ivNo = selectedRow.cell(DefHeader.CD_TARGET).getText();

                    confirmSearchApply(sysId, ivDate, ivNo);
                    dismissDialog(dialog);
                }

                // Listeners are attached here because the AlertDialog they must dismiss exists
                // only once the dialog is shown. The default buttons are removed below, so these
                // two buttons are the dialog's own controls.
                @Override
                public void onShowingDailog(AlertDialog dialog, Button btnYes, Button btnNo) {
                    btnSelect.setOnClickListener(btn -> select(dlgListView, dialog));
                    btnClose.setOnClickListener(btn -> dismissDialog(dialog));
                }

                // Guards against dismissing a dialog that is already closed.
                private void dismissDialog(AlertDialog dialog) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            })
            .removePositiveButton()
            .removeNegativeButton()
            .setTitle(R.string.text_invoice_choice)
            .show();
        });

        // Binds the main list to mInvoice.DETAILS. reDraw and displayObject turn each
        // InvoiceDetail into a row tagged with that object, and delete later finds rows again
        // through mListView.row(detail).
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<InvoiceDetail>(mInvoice.DETAILS) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Check)
                       .addHeader(DefHeader.Index)
                       .addHeader(DefHeader.DS_BOXNUM, Properties.build().setTitleRes(R.string.text_box_barcode_number).setWidth(250))
                       .isSelectRow(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, InvoiceDetail obj) {
                // The lookup by object skips details that already have a row, so a redraw adds
                // only new boxes. newRow(0) puts each new box at the top, where setSelection(0)
                // scrolls and the row is selected.
                if(adapter.row(obj) == null) {
                    Row row = adapter.newRow(0);
                    row.cell(DefHeader.DS_BOXNUM).setText(obj.CD_PREENTBILL);
                    row.setTag(obj);

                    mListView.setSelection(0);
                    mListView.setSelectedRow(row);
                }
            }

            @Override
            public void onDrawEnd() {
                setTotalBoxCount();
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> removeList) {

            }
        });

        // Disabled on start. onScannerBarcode enables it once a box is scanned while "(NEW)" or
        // nothing is selected.
        toggleCreateGroupButton(false);
        // A new group number can be created only with at least one box, a chosen invoice and the
        // "(NEW)" entry selected. A null response or a blank CD_IV_GROUPNO counts as failure and
        // asks the user to retry.
        mBtnGroupCreate.setOnClickListener(view1 -> {
            Integer shoudFailMsgRes = null;

            if(mInvoice.DETAILS.size() == 0) {
                shoudFailMsgRes = R.string.msg_not_mapping_group_packing_box;
            } else if(StringUtils.isAnyBlank(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO)) {
                shoudFailMsgRes = R.string.msg_plz_select_invoice;
            } else if(mSpnGroupNo.getSelectedCDS() != null && !StringUtils.equals(mSpnGroupNo.getSelectedCDS().getCode(), "")) {
                shoudFailMsgRes = R.string.msg_can_not_existing_group_number_new_work;
            }

            if(shoudFailMsgRes != null) {
                toastOrDlgShowWithSound(true, false, getString(shoudFailMsgRes));
                return;
            }

            UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
                @Override
                public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    JsonObject info = StaticQueryService.FACT_INVOICE.createMaxGroupNumber(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO).execute();
                    if(info == null) return "";
                    return DefRest.getString(info, "CD_IV_GROUPNO");
                }

                @Override
                protected void onPostExecute(String result) {
                    if(!StringUtils.isBlank(result)) {
                        mInvoice.CD_IV_GROUPNO = result;
                        // The spinner stays on "(NEW)" and only its displayed text changes. A
                        // result "G1" shows "(NEW) G1", while the number itself lives in
                        // mInvoice.CD_IV_GROUPNO, where Save reads it.
                        mSpnGroupNo.fakeDisplayText(String.format("(NEW) %s", result));
                        toastOrDlgShowWithSound(false, false, getString(R.string.msg_create_success_group_number));
                    } else {
                        toastOrDlgShowWithSound(true, true, getString(R.string.msg_please_retry_create_group_number));
                    }
                }
            });
        });

        // The spinner opens only when SYS_ID, IV_DATE and IV_NO are all filled. Otherwise a toast
        // with the fail sound asks for an invoice first.
        mSpnGroupNo.setOnSpinnerBeforeOpenListener(() -> {
            boolean beforeCdIvGroup = StringUtils.isAnyBlank(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO);
            if(beforeCdIvGroup) {
                toastOrDlgShowWithSound(true, false, getString(R.string.msg_plz_select_invoice));
            }

            return !beforeCdIvGroup;
        });

        // Picking a group goes through the confirmation step, so unsaved boxes are not dropped
        // without a prompt.
        mSpnGroupNo.setOnSpinnerListener(cds -> confirmSearchGroupDetails(cds.getCode()));

        onCustomerDepartChanged();
    }

    /**
     * Asks before replacing work only when an invoice is loaded and holds boxes. Cancelling the
     * prompt leaves the current work untouched.
     */
    final void confirmSearchApply(String sysId, String ivDate, String ivNo) {
        if(!StringUtils.isBlank(mInvoice.IV_NO) && mInvoice.DETAILS.size() > 0) {
            UsDlgSimple.build(root, () ->
                searchApply(sysId, ivDate, ivNo)
            )
            .setTitle(R.string.text_notice)
            .setMsg(R.string.msg_working_data_exist_confirm_search2)
            .setNegativeButton()
            .show();
        } else {
            searchApply(sysId, ivDate, ivNo);
        }
    }

    /**
     * onPreExecute resets the whole screen first. On a non-null result the invoice key is set,
     * YN_ERP_SEND and YN_CLOSE become "N", and the spinner gets "(NEW)" followed by one entry per
     * group, built from CD_BILL and DS_BILL. An empty array still sets the invoice, with only
     * "(NEW)". A null result leaves the screen reset with no invoice.
     */
    private void searchApply(String sysId, String ivDate, String ivNo) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            protected void onPreExecute() {
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                JsonArray jsons = StaticQueryService.FACT_INVOICE.getWorkGroupList(sysId, ivDate, ivNo).execute();
                return jsons;
            }

            @Override
            protected void onPostExecute(JsonArray jsons) {
                if(jsons != null) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

                    mEtInvoice.setText(ivNo);

                    mInvoice.SYS_ID = sysId;
                    mInvoice.IV_DATE = ivDate;
                    mInvoice.IV_NO = ivNo;
                    mInvoice.YN_ERP_SEND = "N";
                    mInvoice.YN_CLOSE = "N";

                    mSpnGroupNo.add(new CDS("", "(NEW)"));

                    for(JsonElement elem : jsons) {
                        mSpnGroupNo.add(new CDS(elem, "CD_BILL", "DS_BILL"));
                    }

                    // Selects "(NEW)", so a freshly loaded invoice starts on a new group.
                    mSpnGroupNo.set(0);
                }
            }
        });
    }

    /**
     * Same prompt rule as confirmSearchApply: confirmation is asked only when an invoice with
     * boxes is loaded.
     */
    private void confirmSearchGroupDetails(String cdIvGroupNo) {
        if(!StringUtils.isBlank(mInvoice.IV_NO) && mInvoice.DETAILS.size() > 0) {
            UsDlgSimple.build(root, () ->
                    searchGroupDetails(cdIvGroupNo)
            )
            .setTitle(R.string.text_notice)
            .setMsg(R.string.msg_working_data_exist_confirm_search2)
            .setNegativeButton()
            .show();
        } else {
            searchGroupDetails(cdIvGroupNo);
        }
    }

    /**
     * Loads the boxes of one group into DETAILS. The empty code of "(NEW)" is passed as it is.
     * onPreExecute clears the previous boxes and the group number, so a failed or null fetch
     * leaves an empty group with no number, and Save is refused until one is set.
     */
    private void searchGroupDetails(String cdIvGroupNo) {
        if(mInvoice == null || StringUtils.isAnyBlank(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO)) {
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_plz_select_invoice));
            return;
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            protected void onPreExecute() {
                mEtBox.setText("");
                mInvoice.DETAILS.clear();
                mInvoice.CD_IV_GROUPNO = "";
                mListView.clear();
                toggleCreateGroupButton(false);
                lockButton(false);
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Reads mInvoice's key on the background thread. The guard above has already made
                // sure that key is filled.
                JsonArray jsons = StaticQueryService.FACT_INVOICE.getDetails(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO, cdIvGroupNo).execute();
                return jsons;
            }

            @Override
            protected void onPostExecute(JsonArray jsons) {
                if(jsons != null) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

                    // The group number is stored only after a non-null response, so Save has a
                    // number only for a group that was actually loaded.
                    mInvoice.CD_IV_GROUPNO = cdIvGroupNo;

                    boolean first = true;
                    for(JsonElement elem : jsons) {
                        if(first) {
                            // Only the first row's YN_TRANS decides whether Reset, Delete and Save
                            // are locked. With no rows, they stay unlocked.
                            lockButton(DefRest.getBool(elem, "YN_TRANS"));
                            first = false;
                        }

                        mInvoice.DETAILS.add(new InvoiceDetail(DefRest.getString(elem, "DT_PREENT"), DefRest.getString(elem, "CD_PREENTBILL")));
                    }

                    // reDraw turns the new details into rows through displayObject, and onDrawEnd
                    // then refreshes the box count.
                    mListView.reDraw();
                }
            }
        });
    }

    /**
     * Checks every distinct box of the current group against groups stored elsewhere. Each
     * returned row is a box already packed in another invoice group, and it becomes an error entry
     * naming that invoice and group. The result is true only when no row comes back, and only then
     * is save called.
     */
    private void validatePacking() {
        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_validate_packing_box), mInvoice.DETAILS.size());
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            UsList<ApplyBill<String>> errorList = new UsList<>();

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                UsList<String> detailList = mInvoice.DETAILS.distinct(detail -> detail.CD_PREENTBILL);

                // boxes are checked in batches of 100
                JsonArray jsons = new JsonArray();
                // The number of passes is size / 100 + 1. For 250 boxes that is 3 passes, over
                // indexes 0–100, 100–200 and 200–250. For exactly 200 boxes it is 3 passes, the
                // last with an empty sublist.
                for(int i = 0; i < detailList.size() / 100 + 1; i++) {
                    List<String> subList = detailList.subList(i * 100, Math.min((i + 1) * 100, detailList.size()));
                    jsons.addAll(StaticQueryService.FACT_INVOICE.checkAnotherGroupPacking(mInvoice.SYS_ID, mInvoice.IV_DATE, mInvoice.IV_NO, mInvoice.CD_IV_GROUPNO, subList).execute());

                    // Progress equals the number of boxes sent so far. For 250 boxes it reaches
                    // 100, 200 and then 250.
                    asyncProgress.setProgress(i * 100 + subList.size());
                }

                for(JsonElement elem : jsons) {
                    ApplyBill<String> applyBill = new ApplyBill<>(DefRest.getString(elem, "CD_PREENTBILL"));
                    applyBill.DS_MSG = getString(R.string.msg_packing_box_already_worked_group_number, DefRest.getString(elem, "IV_NO"), DefRest.getString(elem, "CD_IV_GROUPNO"));
                    errorList.add(applyBill);
                }

                return errorList.size() == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null result leaves errorList empty, so neither branch runs and nothing is
                // shown.
                if(result != null && result) {
                    save();
                } else if(errorList.size() > 0) {
                    UsDlgListView.build(root, (listDialog, listView) -> {
                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_barcode_box).setWidth(190).setGravity(Gravity.CENTER))
                                                              .addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(220).setTitleRes(R.string.common_failure_reason)));

                        for(ApplyBill<String> applyBill : errorList) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.CD_BILL).setText(applyBill.INFO);
                            row.cell(DefHeader.DS_REMARK).setText(applyBill.DS_MSG);
                            row.setErrorBackgroundColor();
                        }

                        listView.notifyDataSetChanged();
                    }).setTitle(R.string.dlg_title_validate_fail)
                      .removeNegativeButton()
                      .setNeutralButtonListener(R.string.btn_except, (neutralDialog, i) -> {
                        for(ApplyBill<String> applyBill : errorList) {
                            String boxBarcode = applyBill.INFO;
                            // Rows are matched by the box text, because errorList holds barcodes,
                            // not InvoiceDetail objects.
                            mListView.removeRow(mListView.rows().find(row -> StringUtils.equals(row.cell(DefHeader.DS_BOXNUM).getText(), boxBarcode)));
                            mInvoice.DETAILS.remove(detail -> StringUtils.equals(detail.CD_PREENTBILL, boxBarcode));
                        }

                        mListView.reDraw();
                      })
                      .show();
                }
            }
        });
    }

    /**
     * Writes the current group to the local tables, first the master row and then one row per box.
     * Both use ignoreUnique, so saving a group again counts rows already present as stored instead
     * of failing. Success offers to move to the data transmission screen; declining keeps the
     * invoice and returns the spinner to "(NEW)" with no boxes.
     */
    private void save() {
        // One step per box plus one for the master. For 3 boxes the progress runs to 4.
        int totalCount = mInvoice.DETAILS.size()+ 1;
        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_notify_storing_data), totalCount);
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            int masterInserted = 0;
            int detailInserted = 0;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Only the branch below, where the master already exists, uses this date, to
                // refresh its work date.
                String toDate = DefCommon.getTodayDate("yyyyMMdd");
                masterInserted = StaticQueryService.FACT_INVOICE.insertInvoiceMaster(params ->
                        params.newRow()
                                .ignoreUnique()
                                .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                .add("SYS_ID", mInvoice.SYS_ID)
                                .add("IV_DATE", mInvoice.IV_DATE)
                                .add("IV_NO", mInvoice.IV_NO)
                                .add("CD_IV_GROUPNO", mInvoice.CD_IV_GROUPNO)
                                .add("YN_CLOSE", mInvoice.YN_CLOSE)
                                .insert()
                ).execute();

                // -1: master already exists, only the work date is refreshed
                if(masterInserted == -1) {
                    StaticQueryService.FACT_INVOICE.updateWorkDate(toDate, mInvoice.IV_DATE, mInvoice.IV_NO, mInvoice.CD_IV_GROUPNO).execute();
                    masterInserted = 1;
                }

                asyncProgress.incrementProgress();

                for(InvoiceDetail detail : mInvoice.DETAILS) {
                    int detailInsetedCount = StaticQueryService.FACT_INVOICE.insertInvoiceDetail(params ->
                                    params.newRow()
                                            .ignoreUnique()
                                            .add("CD_SUPPLIER", DefSetting.CD_CUSTOMER)
                                            .add("SYS_ID", mInvoice.SYS_ID)
                                            .add("IV_DATE", mInvoice.IV_DATE)
                                            .add("IV_NO", mInvoice.IV_NO)
                                            .add("CD_IV_GROUPNO", mInvoice.CD_IV_GROUPNO)
                                            .add("DT_PREENT", detail.DT_PREENT)
                                            .add("CD_PREENTBILL", detail.CD_PREENTBILL)
                                            .insert()
                    ).execute();

                    // -1, an existing row, and any positive count are both counted as stored. 0 is
                    // the only result that counts as a failure.
                    if(detailInsetedCount == -1 || detailInsetedCount > 0) {
                        detailInserted++;
                    }

                    asyncProgress.incrementProgress();
                }


                // Progress is incremented after the master and after every detail, whatever the
                // insert returned. The result requires the master and every detail to be stored.
                return masterInserted > 0 && detailInserted == mInvoice.DETAILS.size();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result != null) {
                    if(result) {
                        UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                                       @Override
                                       public void onPositiveBtnClick() {
                                           root.replaceFragment(DefSub.CMN_DATA_TRANS);
                                       }

                                       @Override
                                       public void onNegativeBtnClick() {
                                           // Adds the saved group to the spinner only if its code
                                           // is not there yet, so a new group becomes selectable
                                           // without creating duplicates.
                                           if(!mSpnGroupNo.contains(CDS.Type.CODE, mInvoice.CD_IV_GROUPNO)) {
                                               mSpnGroupNo.add(new CDS(mInvoice.CD_IV_GROUPNO, mInvoice.CD_IV_GROUPNO));
                                           }

                                           // DETAILS is cleared before set(0), so the screen is
                                           // empty on "(NEW)" and ready for the next group.
                                           mInvoice.DETAILS.clear();
                                           mSpnGroupNo.set(0);
                                       }
                                   })
                                   .setNegativeButton()
                                   .setTitle(R.string.text_notice)
                                   .setMsg(R.string.msg_success_save_move_want_trans)
                                   .show();
                    } else {
                        // masterInserted below 1 blames the master. Otherwise at least one detail
                        // failed.
                        toastOrDlgShowWithSound(true, true, getString(masterInserted < 1 ? R.string.msg_failed_save_master_data : R.string.msg_failed_save_detail_data));
                    }
                }
            }
        });
    }

    /**
     * Removes boxes of one group locally, first from the tables and then from the screen. The
     * master row goes too on a full reset, or when the boxes removed are as many as the boxes
     * held. The background step reports true whenever no exception escapes, so any non-null result
     * leads to the UI cleanup.
     */
    private void delete(String sysId, String ivDate, String ivNo, String cdIvGroupNo, boolean onlyDetailDelete, UsList<InvoiceDetail> removeList) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Compares counts only. With 3 boxes held and 3 checked, the master is deleted as
                // well.
                if(!onlyDetailDelete || removeList.size() == mInvoice.DETAILS.size()) {
                    StaticQueryService.FACT_INVOICE.deleteInvoiceMaster(DefSetting.CD_CUSTOMER, sysId, ivDate, ivNo, cdIvGroupNo).execute();
                }

                for(InvoiceDetail detail : removeList) {
                    StaticQueryService.FACT_INVOICE.deleteInvoiceDetail(DefSetting.CD_CUSTOMER, sysId, ivDate, ivNo, cdIvGroupNo, detail.CD_PREENTBILL).execute();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result != null) {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_deleted));

                    for(InvoiceDetail detail : removeList) {
                        mListView.removeRow(mListView.row(detail));
                    }

                    // DETAILS is trimmed after the rows are removed, so the next redraw does not
                    // add them back.
                    mInvoice.DETAILS.removeAll(removeList);

                    mListView.reDraw();

                    // When the group has been emptied, it is dropped from the spinner. The size
                    // check and the "(NEW)" check together make sure the "(NEW)" entry at index 0
                    // is never removed.
                    if(!onlyDetailDelete || mInvoice.DETAILS.size() == 0) {
                        if(mSpnGroupNo.getCdsList().size() > 1 && !StringUtils.equals(mSpnGroupNo.getSelectedCDS().getDisplay(), "(NEW)")) {
                            mSpnGroupNo.removeCurrentCds();
                        }

                        mSpnGroupNo.set(0);
                    }
                }
            }
        });
    }

    /**
     * Returns a string resource for the first rule broken, or null when the barcode is accepted.
     * When a dash is present, the rules apply to the text before the first dash. A, S and M are
     * the only prefixes accepted: A needs 25 characters and S needs 19. M needs 20 when CD_DEPART
     * is "ST" and 19 otherwise. A null or empty barcode matches no prefix and gets
     * msg_wrong_assort_or_solid_box.
     */
    private Integer validateBoxBarcode(String boxBarcode) {
        Integer shoudFailMsgRes = null;

        if(StringUtils.contains(boxBarcode, "-")) {
            String [] barcodeSplit = boxBarcode.split("-");
            // A dashed barcode must split into exactly 5 parts. This message survives only when
            // the head then passes the prefix and length checks, because any later failure
            // replaces it.
            if(barcodeSplit.length != 5) {
                shoudFailMsgRes = R.string.msg_invalidate_barcode;
            }

            // StringUtils.split skips empty tokens, so a barcode that starts with a dash is judged
            // by its first non-empty part.
            boxBarcode = StringUtils.split(boxBarcode, "-")[0];
        }

        // && binds tighter than ||, so this reads as (A and not 25 characters) or (S and not 19).
        // "S" followed by 18 characters passes, and so does "A" followed by 24.
        if(StringUtils.startsWith(boxBarcode, "A") && StringUtils.length(boxBarcode) != 25
                || StringUtils.startsWith(boxBarcode, "S") && StringUtils.length(boxBarcode) != 19) {
            shoudFailMsgRes = R.string.msg_wrong_assort_or_solid_box;
        } else if (StringUtils.startsWith(boxBarcode, "M") && (!StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(boxBarcode) != 19 || StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(boxBarcode) != 20)) {
            shoudFailMsgRes = R.string.msg_wrong_mix_box;
        } else if (!StringUtils.startsWithAny(boxBarcode, "A", "S", "M")) {
            shoudFailMsgRes = R.string.msg_wrong_assort_or_solid_box;
        }

        return shoudFailMsgRes;
    }

    /**
     * Accepts a scanned box into the current group. It needs a loaded invoice and a barcode that
     * validateBoxBarcode accepts. A box already listed is selected again instead of added twice,
     * and a new one is appended to DETAILS and displayed at the top.
     */
    @Override
    public void onScannerBarcode(String tag) {
        Integer shoudFailMsgRes = null;
        if(StringUtils.isBlank(mEtInvoice.getText()) || StringUtils.isBlank(mInvoice.IV_NO)) {
            shoudFailMsgRes = R.string.msg_plz_select_invoice;
        } else {
            shoudFailMsgRes = validateBoxBarcode(tag);
        }

        if(shoudFailMsgRes != null) {
            toastOrDlgShowWithSound(true, false, root.getString(shoudFailMsgRes));
            return;
        }

        // The dash suffix is stripped only for tags longer than 25 characters. A dashed tag of 25
        // characters or fewer is stored whole, while validation checked only its head.
        if(tag.length() > 25 && StringUtils.contains(tag, "-")) {
            tag = tag.split("-")[0];
        }

        String finalTag = tag;
        // Looks up the box by its displayed text, so a repeated scan only highlights the existing
        // row and adds no detail.
        Row row = mListView.row(r -> StringUtils.equals(r.cell(DefHeader.DS_BOXNUM).getText(), finalTag));
        if(row != null) {
            mListView.setSelectedAndSmoothScrollTo(row);
            mListView.notifyDataSetChanged();
        } else {
            InvoiceDetail detail = new InvoiceDetail("", tag);
            mInvoice.DETAILS.add(detail);
            mListView.displayObject(detail);
        }

        // Enables group creation only when the selected spinner entry has a blank code, that is
        // "(NEW)", and only if the button is not already enabled.
        if(!mBtnGroupCreate.isEnabled() && mSpnGroupNo.getSelectedCDS() != null && StringUtils.isBlank(mSpnGroupNo.getSelectedCDS().getCode())) {
            toggleCreateGroupButton(true);
        }

        mEtBox.setText(tag);

        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
    }

    /**
     * playFailSound adds the failure sound. showDialog chooses a dialog with a single button over
     * a toast.
     */
    protected final void toastOrDlgShowWithSound(boolean playFailSound, boolean showDialog, String msg) {
        if(playFailSound) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }

        if(showDialog) {
            UsDlgSimple.build(root).setMsg(msg).removeNegativeButton().show();
        } else {
            UsToast.show(root, msg);
        }
    }

    /**
     * Column layout for the transmission popup. CD_BILL holds the invoice number and CD_TARGET the
     * group number. The hidden TEMP0 to TEMP2 carry SYS_ID, IV_DATE and DT_WORK, which the send,
     * cancel and delete callbacks read back from the checked rows.
     */
    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter listAdapter) {
        listAdapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.text_invoice_number).setWidth(190).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.text_group_number).setWidth(105).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_total_box).setWidth(65))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
        ;
    }

    /**
     * truSele true lists groups already sent, as reported by the server; each is shown as "Y", and
     * an unsuccessful response returns false. Otherwise the local tables are listed through
     * getTransList with false and "%", and each row keeps its stored YN_TRANS. Both branches fill
     * the same columns, so the later callbacks read rows the same way.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String befDate, String aftDate, Boolean truSele) throws IOException {
        if(truSele) {
            Response<JsonArray> res = Rest.USUNG_FACT.fact_invoice_transList(befDate, aftDate, "").execute();
            if(!res.isSuccessful()) return false;

            JsonArray jsons = res.body();
            for(JsonElement elem : jsons) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.CD_BILL).setText(elem, "IV_NO");
                row.cell(DefHeader.CD_TARGET).setText(elem, "CD_IV_GROUPNO");
                row.cell(DefHeader.QTY).setIntText(DefRest.getInt(elem, "QTY"));
                row.cell(DefHeader.DT_TRANS).setText(elem, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(elem, "DS_TRANS");

                row.cell(DefHeader.TEMP0).setText(elem, "SYS_ID");
                row.cell(DefHeader.TEMP1).setText(elem, "IV_DATE");
                row.cell(DefHeader.TEMP2).setText(elem, "DT_WORK");
            }
        } else {
            for(JsonElement elem : StaticQueryService.FACT_INVOICE.getTransList(befDate, aftDate, false, "%").execute()) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText(elem, "YN_TRANS");
                row.cell(DefHeader.CD_BILL).setText(elem, "IV_NO");
                row.cell(DefHeader.CD_TARGET).setText(elem, "CD_IV_GROUPNO");
                row.cell(DefHeader.QTY).setIntText(DefRest.getInt(elem, "QTY"));
                row.cell(DefHeader.DT_TRANS).setText(elem, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(elem, "DS_TRANS");

                row.cell(DefHeader.TEMP0).setText(elem, "SYS_ID");
                row.cell(DefHeader.TEMP1).setText(elem, "IV_DATE");
                row.cell(DefHeader.TEMP2).setText(elem, "DT_WORK");
            }
        }

        return true;
    }

    @Override
    public JsonObject getTransStatus(String befDate, String aftDate) {
        return StaticQueryService.FACT_INVOICE.getTransStatus(befDate, aftDate).execute();
    }

    /**
     * Builds one InvoiceMaster per checked row from the row's cells plus its boxes read from the
     * local tables, then posts all of them in one request. Each returned entry updates the local
     * sent flag for its invoice group. The method returns true only when the request succeeds and
     * neither the overall flag nor any entry reports failure.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList checkedRows) throws IOException {
        UsList<InvoiceMaster> masters = new UsList<>();

        for(Row row : checkedRows) {
            String ivDate = row.cell(DefHeader.TEMP1).getText();
            String ivNo = row.cell(DefHeader.CD_BILL).getText();
            String sysId = row.cell(DefHeader.TEMP0).getText();
            String dtWork = row.cell(DefHeader.TEMP2).getText();
            String cdIvGroupNo = row.cell(DefHeader.CD_TARGET).getText();

            InvoiceMaster master = new InvoiceMaster(new UsList<>());
            master.SYS_ID       = sysId;
            master.IV_NO        = ivNo;
            master.IV_DATE      = ivDate;
            master.DT_WORK      = dtWork;
            master.CD_IV_GROUPNO= cdIvGroupNo;

            JsonArray details = StaticQueryService.FACT_INVOICE.getDetails(master.SYS_ID, master.IV_DATE, master.IV_NO, cdIvGroupNo).execute();
            for(JsonElement detail : details) {
                master.DETAILS.add(new InvoiceDetail(DefRest.getString(detail, "DT_PREENT"), DefRest.getString(detail, "CD_PREENTBILL")));
            }

            masters.add(master);
        }

        Response<Apply<UsList<ApplyBill<InvoiceMaster>>>> res =
                Rest.USUNG_FACT.fact_invoice_postTrans(masters).execute();

        if(res.isSuccessful()) {
            Apply<UsList<ApplyBill<InvoiceMaster>>> apply = res.body();

            // The overall YN_APPLY counts as a failure on its own, so the result dialog appears
            // and false is returned even when every entry succeeded.
            boolean anyFailed = !apply.YN_APPLY;

            String workDate = DefCommon.getTodayDate("yyyyMMdd");

            for(ApplyBill<InvoiceMaster> applyBill : apply.INFO) {
                if(applyBill.YN_APPLY) {
                    // A successful entry is marked as sent with today's date and the server's
                    // message.
                    StaticQueryService.FACT_INVOICE.updateTrans(true, workDate, applyBill.DS_MSG, applyBill.INFO.IV_DATE, applyBill.INFO.IV_NO, applyBill.INFO.CD_IV_GROUPNO).execute();
                } else {
                    if(!anyFailed) {
                        anyFailed = true;
                    }

                    // A failed entry is marked as not sent, with an empty date and the server's
                    // message, so it can be sent again.
                    StaticQueryService.FACT_INVOICE.updateTrans(false, "", applyBill.DS_MSG, applyBill.INFO.IV_DATE, applyBill.INFO.IV_NO, applyBill.INFO.CD_IV_GROUPNO).execute();
                }
            }

            if(anyFailed) {
                // Result dialog: the top list shows every invoice colored by outcome. Selecting a
                // failed row shows its server message in the lower list, and a successful row
                // leaves the lower list empty.
                UsDlgListView.build(context, (listDialog, listView) -> {
                    UsListView detailView = listDialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                    detailView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)));
                    detailView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.text_invoice_number).setWidth(190).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                            .setOnRowSelctedChangeListener((previous, current) -> {
                                detailView.clear();
                                ApplyBill<InvoiceMaster> applyBill = (ApplyBill<InvoiceMaster>) current.getTag();
                                if(!applyBill.YN_APPLY) {
                                    detailView.newRow()
                                            .cell(DefHeader.DS_REMARK).setText(applyBill.DS_MSG);
                                }
                                detailView.notifyDataSetChanged();
                            })
                            .isSelectRow(true));

                    for(ApplyBill<InvoiceMaster> applyBill : apply.INFO) {
                        Row row = listView.newRow();
                        row.cell(DefHeader.CD_BILL).setText(applyBill.INFO.IV_NO);
                        // Successful rows show the server message directly. Failed rows show a
                        // generic text, and their message appears in the lower list on selection.
                        row.cell(DefHeader.DS_TRANS).setText(applyBill.YN_APPLY ? applyBill.DS_MSG : context.getString(R.string.msg_trans_fail));
                        row.setTag(applyBill);

                        if(applyBill.YN_APPLY) {
                            row.setSuccessBackgroundColor();
                        } else {
                            row.setErrorBackgroundColor();
                        }
                    }

                    listView.notifyDataSetChanged();
                }).setTitle(context.getString(R.string.dlg_title_trans_result))
                        .removeNegativeButton()
                        .show();

                return false;
            }
        } else {
            // An unsuccessful HTTP response shows the error body as plain text and returns false
            // without touching the local flags.
            UsDlgSimple.build(context).setMsg(res.errorBody().string()).show();
            return false;
        }

        return true;
    }

    /**
     * Deletes the whole invoice group of each checked row from the local tables by its key cells.
     * It returns true once every delete has run.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> checkedRows) throws IOException {
        for(Row row : checkedRows) {
            String sysId = row.cell(DefHeader.TEMP0).getText();
            String ivDate = row.cell(DefHeader.TEMP1).getText();
            String ivNo = row.cell(DefHeader.CD_BILL).getText();
            String cdIvGroupNo = row.cell(DefHeader.CD_TARGET).getText();

            StaticQueryService.FACT_INVOICE.deleteInvoice(DefSetting.CD_CUSTOMER, sysId, ivDate, ivNo, cdIvGroupNo).execute();
        }

        return true;
    }

    /**
     * Asks the server to delete the checked invoice groups. Each entry the server accepts is
     * marked locally as not sent, with an empty date, so it appears again as unsent. Rejected
     * entries keep their local flag. Unlike the send callback, the overall YN_APPLY is not
     * consulted.
     */
    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> checkedRows) throws IOException {
        UsList<InvoiceMaster> masters = new UsList<>();

        for(Row row : checkedRows) {
            // Only the four key fields are filled, and no boxes are loaded for a cancel request.
            InvoiceMaster master = new InvoiceMaster();
            master.SYS_ID       = row.cell(DefHeader.TEMP0).getText();
            master.IV_DATE      = row.cell(DefHeader.TEMP1).getText();
            master.IV_NO        = row.cell(DefHeader.CD_BILL).getText();
            master.CD_IV_GROUPNO= row.cell(DefHeader.CD_TARGET).getText();

            masters.add(master);
        }

        Response<Apply<UsList<ApplyBill<InvoiceMaster>>>> res = Rest.USUNG_FACT.fact_invoice_deleteInvoiceList(masters).execute();
        if(res.isSuccessful()) {
            boolean anyFailed = false;

            for(ApplyBill<InvoiceMaster> applyBill : res.body().INFO) {
                if(applyBill.YN_APPLY) {
                    StaticQueryService.FACT_INVOICE.updateTrans(false, "", applyBill.DS_MSG, applyBill.INFO.IV_DATE, applyBill.INFO.IV_NO, applyBill.INFO.CD_IV_GROUPNO).execute();
                } else if(!anyFailed) {
                    anyFailed = true;
                }
            }

                // After every entry is handled, any failure shows the full result list and the
                // method returns false.
                if(anyFailed) {
                    UsDlgListView.build(context, (listDialog, listView) -> {
                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.text_invoice_number).setWidth(190).setGravity(Gravity.CENTER))
                                .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                        for(ApplyBill<InvoiceMaster> resultBill : res.body().INFO) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.CD_BILL).setText(resultBill.INFO.IV_NO);
                            row.cell(DefHeader.DS_REMARK).setText(resultBill.DS_MSG);

                            if(resultBill.YN_APPLY) {
                                row.setSuccessBackgroundColor();
                            } else {
                                row.setErrorBackgroundColor();
                            }
                        }
                    }).setTitle(R.string.dlg_title_delete_result)
                            .removeNegativeButton()
                            .show();

                    return false;
                }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void onExceptionAction(Context context, Object exObject) {
        OnlineCheckableLocalWork.super.onExceptionAction(context, exObject);
    }

    /**
     * Deletes local invoice groups dated on or before aftDate and filtered by sent state: null
     * matches every YN_TRANS through LIKE "%", true matches "Y" and false matches "N". IV_DATE is
     * compared as text, so aftDate must use the same format as the stored dates. FACT_INVOICE_INFO
     * is not part of this cleanup.
     */
    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String aftDate, Boolean truSele) {
        String ynTrans = "";
        if(truSele == null) {
            ynTrans = "%";
        } else if(truSele) {
            ynTrans = "Y";
        } else {
            ynTrans = "N";
        }

        // Details are deleted before masters because the subquery reads FACT_INVOICE_MST to find
        // the invoice groups. Deleting masters first would leave their details behind. The
        // subquery matches on IV_NO, IV_DATE and group number.
        db.execSQL("DELETE FROM FACT_INVOICE_DET" +
                "        WHERE EXISTS (" +
                "                         SELECT 1" +
                "                             FROM FACT_INVOICE_MST M" +
                "                           WHERE M.YN_TRANS LIKE ?" +
                "                             AND M.IV_DATE <= ?" +
                "                             AND M.IV_NO = FACT_INVOICE_DET.IV_NO" +
                "                             AND M.IV_DATE = FACT_INVOICE_DET.IV_DATE" +
                "                             AND M.CD_IV_GROUPNO = FACT_INVOICE_DET.CD_IV_GROUPNO" +
                "                           )" +
                "          AND IV_DATE <= ?",
                new Object[] {ynTrans, aftDate, aftDate}
        );

        db.execSQL( "DELETE FROM FACT_INVOICE_MST" +
                "        WHERE YN_TRANS LIKE ?" +
                "           AND IV_DATE <= ?",
                new Object[] {ynTrans, aftDate}
        );

        // VALUES is positional, so the log columns take aftDate, the table names and the current
        // timestamp in the table's column order.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'FACT_INVOICE_MST | FACT_INVOICE_DET', CURRENT_TIMESTAMP)", new Object[] {aftDate});
    }

    /**
     * Lists local groups in the date range, with null passed for the sent-state argument. Each
     * group is mapped into a Bill: IV_DATE to DT_BILL, IV_NO to CD_BILL, the group number to
     * CD_TARGET, and YN_TRANS carried in YN_RFID. onApplyOnlineWorkCheck matches on these same
     * fields.
     */
    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String befDate, String aftDate) {
        CheckOnlineWork onlineWork = new CheckOnlineWork(getBusinessName());
        for(JsonElement masterElem : StaticQueryService.FACT_INVOICE.getTransList(befDate, aftDate, null, "%").execute()) {
            Bill bill = new Bill();
            bill.DT_BILL = DefRest.getString(masterElem, "IV_DATE");
            bill.CD_BILL = DefRest.getString(masterElem, "IV_NO");
            bill.CD_TARGET = DefRest.getString(masterElem, "CD_IV_GROUPNO");
            bill.YN_RFID = DefRest.getBool(masterElem, "YN_TRANS");

            onlineWork.LOCAL_BILLS.add(bill);
        }
        return onlineWork;
    }

    /**
     * Compares each local group with the entry matching it on date, invoice and group in
     * removedDetailsOnlineWork. Groups with no match are skipped. When the sent flags differ, the
     * local flag is set to the one from removedDetailsOnlineWork, stamped with a "yyyyMMdd_HHmmss"
     * time and a fixed remark, and one line is appended to the item's result. Two mismatches give
     * two lines joined by "\n", because the separator is added only when the result already holds
     * text.
     */
    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localOnlineWork, WorkCheckItem item, CheckOnlineWork removedDetailsOnlineWork) {
        for(Bill localBill : localOnlineWork.LOCAL_BILLS) {
            Bill onlineBill = removedDetailsOnlineWork.LOCAL_BILLS.find(bill -> StringUtils.equals(bill.DT_BILL, localBill.DT_BILL)
                    && StringUtils.equals(bill.CD_BILL, localBill.CD_BILL)
                    && StringUtils.equals(bill.CD_TARGET, localBill.CD_TARGET));

            if(onlineBill == null) continue;

            if(localBill.YN_RFID != onlineBill.YN_RFID) {
                String info = onlineBill.YN_RFID ? context.getString(R.string.msg_update_to_transmit) : context.getString(R.string.msg_update_to_unsent);
                StaticQueryService.FACT_INVOICE.updateTrans(onlineBill.YN_RFID, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), "업무전송체크 통한 업데이트", localBill.DT_BILL, localBill.CD_BILL, localBill.CD_TARGET).execute();

                item.setDsResult(
                        StringUtils.defaultString(item.getDsResult()) +
                                (StringUtils.isBlank(item.getDsResult()) ? "" : "\n") +
                                context.getString(R.string.text_invoice) + ": " + localBill.CD_BILL + ", " +
                                context.getString(R.string.text_group_number) + ": " + localBill.CD_TARGET + " >> " + info
                );
            }
        }
        return item;
    }
}
