/*
 * Runs an RFID inspection form for finished goods received against purchase orders, keeping the
 * work in three local SQLite tables and exchanging it with a REST service. Choosing a PO (after an
 * optional download of PO lines into FACT_FINISHED_PO) fills mProductList with one product per
 * order line and assigns a new work number and NO_BILL_SEQ. Scanned tags are then attached to
 * matching products. The create button runs validateSave, which checks prerequisites, already-used
 * UIDs and off-order tags before save rewrites the master and detail rows. The transfer-popup
 * overrides list, send, cancel and delete bills, and mProductList is the state that scan handlers,
 * both list adapters, the conversion callbacks and save all share.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsListDialog;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.FactFinishedPoInfo;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Info_TransPoNum;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Serves both as the scanning screen and as the OnlineCheckableLocalWork hooks that create, list,
 * transfer and purge this work's local tables, so changes to the table layout must be kept in step
 * with the SQL in onDeleteLocalOldDatas and the column names read by the transfer popup.
 */
@LayoutById(R.layout.form_fact_finished_product_inspection)
public class Form_Fact_Finished_Product_Inspection extends AbstAnnotationSubMenuFragment implements ConfirmCloseable, OnlineCheckableLocalWork {
    @ViewById(R.id.dv_inspect)
    private UsDateView mDvInspect;                      // 검수일자
    @ViewById(R.id.rg_workType)
    private UsRadioGroup mRgWorkType;                   // 입고, 반품 여부
    @ViewById(R.id.et_supplier)
    private UsEditText mEtSupplier;                     // 거래처
    @ViewById(R.id.et_poNumber)
    private UsEditText mEtPoNumber;                     // 발주번호
    @ViewById(R.id.et_workNum)
    private UsEditText mEtWorkNum;                      // 작업번호
    @ViewById(R.id.countView)
    private UsCountView mCountView;                     // 스캔 totalCount, sumCount
    @ViewById(R.id.rg_tp_view)
    private UsRadioGroup mRgTpView;                     // 스타일별, RFID별 라디오버튼
    @ViewById(R.id.listView)
    UsListView mListView;
    /**
     * Holds every product row of the current bill together with its scanned codes. Products loaded
     * from a PO start with no codes, and the scan handlers, conversion callbacks and the used-UID
     * check add or remove codes in place, so both list adapters redraw from this single list.
     */
    ProductList<String> mProductList = new ProductList<>();
    UsDlgListView mDlgListView = null;
    /**
     * Per-bill sequence that goes with the work number. It is set when a PO is applied or a saved
     * bill is reloaded, cleared by the form reset, and validateSave refuses to save while it is
     * blank.
     */
    private String NO_BILL_SEQ = "";

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        // The master key ends in DT_BILL, CD_BILL and CD_PONUM, so the same work number can hold
        // only one row per PO for a given device, user, customer and depart.
        db.execSQL("CREATE TABLE IF NOT EXISTS FACT_FINISHED_INSP_MST (" +
                "  CD_COMPANY      TEXT  NOT NULL," +
                "  CD_DEPART       TEXT  NOT NULL," +
                "  CD_CUSTOMER     TEXT  NOT NULL," +
                "  CD_USER         TEXT  NOT NULL," +
                "  DS_MACHINE      TEXT  NOT NULL," +
                "  DT_BILL         TEXT  NOT NULL," +
                "  CD_BILL         TEXT  NOT NULL," +
                "  NO_BILL_SEQ     TEXT  NOT NULL," +
                "  DT_MEDIATE      TEXT  ," +
                "  CD_SUPPLIER     TEXT  NOT NULL," +
                "  DS_SUPPLIER     TEXT  ," +
                "  CD_PONUM        TEXT  NOT NULL," +
                "  CD_SERVERBILL   TEXT,           " +
                "  TP_WORK         TEXT,           " +
                "  DT_TRANS 		TEXT,           " +
                "  YN_TRANS 		TEXT NOT NULL DEFAULT 'N'," +
                "  DS_TRANS        TEXT,           " +
                "  CONSTRAINT FACT_FINISHED_INSP_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_PONUM )" +
                "	)");
        // The detail key ends in CD_UID, so within one bill each tag UID (or each placeholder UID
        // written by save) can appear only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS FACT_FINISHED_INSP_DET (" +
                "  CD_COMPANY      TEXT  NOT NULL," +
                "  CD_DEPART       TEXT  NOT NULL," +
                "  CD_CUSTOMER     TEXT  NOT NULL," +
                "  CD_USER         TEXT  NOT NULL," +
                "  DS_MACHINE      TEXT  NOT NULL," +
                "  DT_BILL         TEXT  NOT NULL," +
                "  CD_BILL         TEXT  NOT NULL," +
                "  CD_SERVERBILL   TEXT,           " +
                "  CD_STYLE        TEXT  NOT NULL," +
                "  DS_DEGREE       TEXT,           " +
                "  CD_COLOR        TEXT  NOT NULL," +
                "  CD_SIZE         TEXT  NOT NULL," +
                "  CD_UID          TEXT  NOT NULL," +
                "  NO_RFIDSEQ      TEXT,           " +
                "  CONSTRAINT FACT_FINISHED_INSP_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_UID )" +
                "	)");
        // The index covers exactly the columns of the detail primary key.
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_FINISHED_INSP_DET_01 " +
                "ON FACT_FINISHED_INSP_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_UID ) ");
        // Stores PO lines downloaded from the server, with one row per agency, PO and
        // style/degree/color/size. downloadPoInformation deletes a PO's rows before inserting, so
        // a repeated download replaces the lines instead of colliding with this key.
        db.execSQL("CREATE TABLE IF NOT EXISTS FACT_FINISHED_PO (" +
                "  CD_COMPANY      TEXT  NOT NULL,  " +
                "  CD_DEPART       TEXT  NOT NULL,  " +
                "  CD_AGENCY       TEXT  NOT NULL,  " +
                "  CD_SUPPLIER     TEXT  NOT NULL,  " +
                "  DS_SUPPLIER     TEXT,            " +
                "  CD_PONUM        TEXT  NOT NULL,  " +
                "  NO_BILL_SEQ     TEXT  NOT NULL,  " +
                "  CD_STYLE        TEXT  NOT NULL,  " +
                "  DS_DEGREE       TEXT  NOT NULL,  " +
                "  CD_COLOR        TEXT  NOT NULL,  " +
                "  CD_SIZE         TEXT  NOT NULL,  " +
                "  NO_RFIDSEQ      TEXT  NOT NULL,  " +
                "  YN_COMPLETE     TEXT DEFAULT 'N',  " +
                "  CONSTRAINT FACT_FINISHED_PO PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_AGENCY, CD_PONUM, CD_STYLE, DS_DEGREE, CD_COLOR, CD_SIZE )" +
                "	)");
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_qc))
                .addHeader(DefHeader.DT_WORK, Properties.build().setTitleRes(R.string.common_dt_mediate).setWidth(95))
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_work_num).setWidth(85).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.common_po_num))
                .addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.text_work_order).setWidth(80).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_work).setWidth(65).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_qt_inspect))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false));
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String dtFrom, String dtTo, Boolean yesOrNo) throws IOException {
        // A true flag lists bills already sent, fetched from the server. A null or false flag
        // lists local bills whose YN_TRANS is 'N'.
        if (yesOrNo != null && yesOrNo) {
            Response<UsList<Bill>> rt = Rest.USUNG_FACT.fact_finish_product_getTransList(dtFrom, dtTo).execute();
            // An unsuccessful server response adds no rows, yet the method still returns true, the
            // same value as a normal draw.
            if (!rt.isSuccessful()) {
                return true;
            }
            for (Bill rf : rt.body()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(rf.DT_BILL);
                row.cell(DefHeader.DT_WORK).setText(rf.DT_WORK);
                row.cell(DefHeader.CD_BILL).setText(rf.CD_BILL);
                row.cell(DefHeader.CD_TARGET).setText(rf.CD_TARGET);
                row.cell(DefHeader.DS_TARGET).setText(rf.DS_TARGET);
                // For server rows the work-type column shows the bill's DS_CUSTOMER field, and the
                // customer code goes to the hidden TEMP2.
                row.cell(DefHeader.TP_WORK).setText(rf.DS_CUSTOMER);
                row.cell(DefHeader.QTY).setIntText(rf.TOTAL_QTY);
                row.cell(DefHeader.DT_TRANS).setText(rf.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(rf.TEMP4);
                // TEMP0 keeps the server bill number that onTransRequestCancelOnline sends as the
                // bill's CD_TARGET.
                row.cell(DefHeader.TEMP0).setText(rf.TEMP0);
                row.cell(DefHeader.TEMP1).setText(rf.TP_BILL);
                row.cell(DefHeader.TEMP2).setText(rf.CD_CUSTOMER);
            }
        } else {
            // Local rows are read from the master table by column name, and the PO number and
            // NO_BILL_SEQ fill the target columns.
            for (JsonElement je : StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getTransList(dtFrom, dtTo, "N").execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(je, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(je, "DT_BILL");
                row.cell(DefHeader.DT_WORK).setText(je, "DT_WORK");
                row.cell(DefHeader.CD_BILL).setText(je, "CD_BILL");
                row.cell(DefHeader.CD_TARGET).setText(je, "CD_PONUM");
                row.cell(DefHeader.DS_TARGET).setText(je, "NO_BILL_SEQ");
                row.cell(DefHeader.TP_WORK).setText(je, "TP_WORK");
                row.cell(DefHeader.QTY).setText(je, "QTY");
                row.cell(DefHeader.DT_TRANS).setText(je, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(je, "DS_TRANS");
                // For local rows the hidden columns take CD_SERVERBILL, CD_WORK and CD_SUPPLIER.
                // The send handler copies TEMP1 and TEMP2 into each bill's TP_BILL and
                // CD_CUSTOMER.
                row.cell(DefHeader.TEMP0).setText(je, "CD_SERVERBILL");
                row.cell(DefHeader.TEMP1).setText(je, "CD_WORK");
                row.cell(DefHeader.TEMP2).setText(je, "CD_SUPPLIER");
            }
        }
        return true;
    }

    @Override
    public JsonObject getTransStatus(String dtFrom, String dtTo) {
        return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getTransStatus(dtFrom, dtTo).execute();
    }

    @Override
    public void onTransTypeChanged(Context context, Boolean yesOrNo, UsButton btnSend, UsButton btnDelete) {
        if (yesOrNo == null || !yesOrNo) {
            btnSend.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setText(R.string.btn_delete);
        } else {
            btnSend.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rowList) throws IOException {
        // The start time is taken before the detail queries and the request, and the end time
        // after the response, so the pair shown in the result dialog brackets the whole send.
        String startMessage = DefCommon.getTodayDate("yyyyMMdd HH:mm:ss");

        UsList<Bill<UsList<String>>> bills = new UsList<>();
        for (Row row : rowList) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            String CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
            String DS_TARGET = row.cell(DefHeader.DS_TARGET).getText();

            // The row's PO number becomes CD_TARGET and its NO_BILL_SEQ becomes DS_TARGET, the
            // same pair that getDetails needs to find the detail rows.
            Bill bill = new Bill(DT_BILL, CD_BILL);
            bill.CD_TARGET = CD_TARGET;
            bill.DS_TARGET = DS_TARGET;
            bill.TP_BILL = row.cell(DefHeader.TEMP1).getText();
            bill.CD_CUSTOMER = row.cell(DefHeader.TEMP2).getText();
            bill.INFO = new UsList<String>();

            // Detail rows are matched on date, work number, PO number and sequence.
            for (JsonElement je : StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION
                    .getDetails(DT_BILL, CD_BILL, CD_TARGET, DS_TARGET).execute()) {
                String CD_UID = DefRest.getString(je, "CD_UID");
                // UIDs shorter than 24 characters are left out of the request. This also keeps out
                // the style+color+size placeholder rows that save writes for products with no
                // scanned tag, whenever that text is that short.
                if (StringUtils.length(CD_UID) < 24) {
                    continue;
                }
                // Style, color, size and degree are overwritten on each qualifying row, so the
                // bill ends up carrying the values of the last detail row read.
                bill.TEMP0 = DefRest.getString(je, "CD_STYLE");
                bill.TEMP1 = DefRest.getString(je, "CD_COLOR");
                bill.TEMP3 = DefRest.getString(je, "CD_SIZE");
                bill.TEMP4 = DefRest.getString(je, "DS_DEGREE");
                ((UsList<String>) bill.INFO).add(CD_UID);
            }
            bills.add(bill);
        }

        // All bills travel in a single request. The reply lists each bill again, with an
        // Info_TransProducts that holds its own YN_APPLY flag, remark and product list.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_FACT.fact_finish_product_test_postTrans(bills).execute();

        String endMessage = DefCommon.getTodayDate("yyyyMMdd HH:mm:ss");

        // The local master and detail rows of a bill are removed only after the server accepts it.
        if (response.isSuccessful()) {
            Map<String, String> sendItems = new HashMap<>();
            ApplyBill app = response.body();
            boolean YN_APPLY = !app.YN_APPLY;
            for (Bill bill : (UsList<Bill>) app.INFO) {
                // For an accepted bill, the master is first marked as sent with the server's bill
                // number, transfer time and remark, and then the master and detail rows are
                // removed. A rejected bill stays local with its sent flag cleared and the server
                // remark stored.
                if (((Info_TransProducts) bill.INFO).YN_APPLY) {
                    sendItems.put(bill.CD_TARGET, bill.DS_TARGET);
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.updateTransMst(bill.TEMP0, true, bill.DT_TRANS, ((Info_TransProducts) bill.INFO).DS_REMARK, bill.TEMP1, bill.DT_BILL, bill.CD_BILL).execute();
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductMaster(bill.DT_BILL, bill.CD_BILL, bill.CD_TARGET).execute();
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductDetail(bill.DT_BILL, bill.CD_BILL).execute();
                } else {
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.updateTransMst(bill.TEMP0, false, "", ((Info_TransProducts) bill.INFO).DS_REMARK, "", bill.DT_BILL, bill.CD_BILL).execute();
                    if (!YN_APPLY) {
                        YN_APPLY = true;
                    }
                }
            }
            ((LocalWorkSQLiteHelper) ProjectManager.dbHelper().findDbByDbName("data.db")).onDeleteSendData(context);
            // The result dialog has two lists. The upper one lists every returned bill in success
            // or error colors, and selecting a bill fills the lower list with that bill's product
            // messages and product descriptions.
            UsDlgListView.build(context, (layout, view) -> {
                UsListView listView = layout.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                listView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));
                listView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));
                view.setAdapter((adapter) -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_qc))
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_work_num).setWidth(85).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.common_po_num).setWidth(160))
                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                        .setOnRowSelctedChangeListener((nextRow, preRow) -> {
                            listView.clear();
                            for (Ds_Product prod : ((Info_TransProducts<Ds_Product>) ((Bill) nextRow.getTag()).INFO).PRODUCTS) {
                                Row nr = listView.newRow();
                                nr.cell(DefHeader.DS_REMARK).setText(((Info_Remark) prod.INFO).DS_REMARK);
                                nr.cell(DefHeader.CD_PROD).setText(prod.DS_PRODUCT);
                            }
                            listView.notifyDataSetChanged();
                        }).isSelectRow(true));
                for (Bill bill : (UsList<Bill>) app.INFO) {
                    Row row = view.newRow();
                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                    row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
                    // Every row shows the same start and end time, because the whole batch went in
                    // one request.
                    row.cell(DefHeader.DS_TRANS).setText("전송시작 : " + startMessage + " 종료시간 : " + endMessage);
                    row.setTag(bill);
                    if (((Info_TransProducts) bill.INFO).YN_APPLY) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
                view.notifyDataSetChanged();
            }).setTitle(context.getString(R.string.dlg_title_trans_result)).removeNegativeButton().show();
        } else {
            UsDlgSimple.build(context).setMsg("전송시작 : " + startMessage + " 종료시간 : " + endMessage).show();
        }
        // Returning false here is unconditional; the result dialog and the per-bill table updates
        // carry the outcome instead.
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> rows) throws IOException {
        for (Row row : rows) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            String CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
            StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductMaster(DT_BILL, CD_BILL, CD_TARGET).execute();
            StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductDetail(DT_BILL, CD_BILL).execute();
        }
        return true;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException {
        UsList<Bill> bills = new UsList<>();
        for (Row row : rows) {
            Bill bill = new Bill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText());
            // For cancellation CD_TARGET carries the server bill number from hidden TEMP0 and
            // DS_TARGET carries the PO number, which reverses how the send handler fills these
            // fields.
            bill.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            bill.DS_TARGET = row.cell(DefHeader.CD_TARGET).getText();
            bills.add(bill);
        }
        Response<UsList<Bill<Info_Apply>>> response = Rest.USUNG_FACT.fact_finish_product_postDeleteBillList(bills).execute();
        if (response.isSuccessful()) {
            // The local flag here turns true when any bill fails, which is the opposite sense of
            // the server's YN_APPLY. Each accepted bill has its local master reset to unsent, with
            // the server message kept as remark.
            boolean YN_APPLY = false;
            for (Bill app_bill : response.body()) {
                if (((Info_Apply) app_bill.INFO).YN_APPLY) {
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.updateTransMst("", false, "", ((Info_Apply) app_bill.INFO).DS_MSG, "", app_bill.DT_BILL, app_bill.CD_BILL).execute();
                } else {
                    YN_APPLY = true;
                }
            }
            // Example: two bills where the second is rejected leave one master reset and set the
            // flag, so the dialog lists both rows (green and red) and the method returns false.
            if (YN_APPLY) {
                UsDlgListView.build(context, (layout, view) -> {
                    view.setAdapter(adapter -> adapter
                            .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_qc))
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_work_num).setWidth(85).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.common_po_num))
                            .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));
                    for (Bill<Info_Apply> app_bill : response.body()) {
                        Row row = view.newRow();
                        row.cell(DefHeader.DT_BILL).setText(app_bill.DT_BILL);
                        row.cell(DefHeader.CD_BILL).setText(app_bill.CD_BILL);
                        row.cell(DefHeader.CD_TARGET).setText(app_bill.DS_TARGET);
                        row.cell(DefHeader.DS_REMARK).setText(app_bill.INFO.DS_MSG);
                        if (app_bill.INFO.YN_APPLY) {
                            row.setSuccessBackgroundColor();
                        } else {
                            row.setErrorBackgroundColor();
                        }
                    }
                }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String delete_date, Boolean yesOrNo) {
        // LIKE with '%' matches every YN_TRANS value, so the null case needs no separate SQL.
        String yn = yesOrNo == null ? "%" : (yesOrNo ? "Y" : "N");
        // PO rows and detail rows are deleted first because both subqueries select from the master
        // table, and deleting the masters first would leave those subqueries nothing to match.
        db.execSQL("DELETE FROM FACT_FINISHED_PO " +
                "       WHERE CD_PONUM IN ( " +
                "                          SELECT CD_PONUM   " +
                "                            FROM FACT_FINISHED_INSP_MST " +
                "                          WHERE YN_TRANS LIKE '" + yn + "' " +
                "                             AND DT_BILL <= '" + delete_date + "' " +
                "                          )");
        // Details are matched by work number taken from qualifying masters, and additionally
        // limited by their own DT_BILL so that a reused work number on a later date survives.
        db.execSQL("DELETE FROM FACT_FINISHED_INSP_DET " +
                "       WHERE CD_BILL IN ( " +
                "                         SELECT CD_BILL " +
                "                           FROM FACT_FINISHED_INSP_MST " +
                "                         WHERE YN_TRANS LIKE '" + yn + "' " +
                "                             AND DT_BILL <= '" + delete_date + "' " +
                "                          ) " +
                "          AND DT_BILL <= '" + delete_date + "' ");
        db.execSQL("DELETE FROM FACT_FINISHED_INSP_MST " +
                "       WHERE YN_TRANS LIKE '" + yn + "' " +
                "           AND DT_BILL <= '" + delete_date + "' ");
        // One log row records the cutoff date and the three table names with the current
        // timestamp.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES ('" + delete_date + "', 'FACT_FINISHED_PO | FACT_FINISHED_INSP_MST | FACT_FINISHED_INSP_DET', CURRENT_TIMESTAMP)");
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String dtFrom, String dtTo) {
        return new CheckOnlineWork(getBusinessName());
    }

    @Override
    protected void restoreState(JsonObject state) {
    }

    @Override
    protected boolean saveState(JsonObject state) {
        return false;
    }

    @Override
    public Collection getCollection() {
        return mProductList;
    }

    @Override
    public boolean initializeScanner(boolean isFirstAfterViews) {
        super.initializeScanner(isFirstAfterViews);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        ScannerHelper.Clear();
        mDvInspect.setDate(DefCommon.getTodayDate("yyyyMMdd"));
        mEtSupplier.setCDS(null);
        mEtWorkNum.setCDS(null);
        mEtPoNumber.setText("");
        lockComponents(false);
        mListView.clear();
        mProductList.clear();
        mCountView.clear();
        mDlgListView = null;
        NO_BILL_SEQ = "";

        // refreshLocalBill runs asynchronously, so the work number field is filled after this
        // method returns.
        refreshLocalBill();

        if (ScannerHelper.getMode() == MODE.BARCODE) {
            ScannerHelper.SetMode(MODE.RFID);
        }
    }

    private void lockComponents(boolean lock) {
        // Locks or unlocks the work-type choice and the PO lookup button together. The second
        // argument is the id of whichever of the two work-type radio buttons is not checked.
        mRgWorkType.setEnabled(!lock, mRgWorkType.getCheckedId() == R.id.rb_regist ? (R.id.rb_cancel) : (R.id.rb_regist));
        mEtPoNumber.setButtonEnabled(!lock);
    }

    /**
     * Collects codes for server conversion, namely codes not starting with "88" on products whose
     * color and size are both blank. The conversion result comes back through
     * onGetCallbackConvertAction.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> convertCodes = new UsList<>();
        for (Product<String> product : mProductList) {
            for (String code : product.getCodes()) {
                if (!code.startsWith("88")
                        && StringUtils.isBlank(product.color)
                        && StringUtils.isBlank(product.size)) {
                    convertCodes.add(code);
                }
            }
        }
        return convertCodes;
    }

    /**
     * Applies conversion results to products identified only by their raw code. A code whose
     * product has no style/degree/color/size twin has its product rewritten in place. Otherwise
     * the code moves into the existing twin, and the code's old product is removed.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertList) {
        for (Sdcs<UsList<String>> sdcs : convertList) {
            // Results with a blank style are skipped, and their codes keep the unresolved product,
            // which the adapters show in error color.
            if (StringUtils.isBlank(sdcs.CD_STYLE)) {
                continue;
            }
            for (String code : sdcs.INFO) {
                Product<String> pData = mProductList.find(Product.Field.CODE, code);
                if (pData == null)
                    continue;

                // Example: codes A and B, each on its own unresolved product, both convert to
                // S1/1/RED/M. A's product is renamed to that SKU. B then finds it as the merge
                // target, so it ends with codes [A, B] and qty 2, and B's product is removed.
                Product<String> mergeTargetData = mProductList.find(
                        item -> StringUtils.equals(item.style, sdcs.CD_STYLE)
                                && StringUtils.equals(item.degree, sdcs.DS_DEGREE)
                                && StringUtils.equals(item.color, sdcs.CD_COLOR)
                                && StringUtils.equals(item.size, sdcs.CD_SIZE)
                );
                if (mergeTargetData == null) {
                    pData.style = sdcs.CD_STYLE;
                    pData.degree = sdcs.DS_DEGREE;
                    pData.color = sdcs.CD_COLOR;
                    pData.size = sdcs.CD_SIZE;
                } else {
                    mergeTargetData.qty++;
                    mergeTargetData.addCode(code);
                    mProductList.remove(pData);
                }
            }
        }
    }

    /**
     * Builds the callback for codes the conversion rejected. Each rejected code is removed from
     * its product, a product left with no codes is removed from the list, and the list is redrawn
     * once at the end.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return failedCodes -> {
            for (String code : failedCodes) {
                Product<String> data = mProductList.find(Product.Field.CODE, code);
                if (data == null)
                    continue;
                data.getCodes().remove(code);
                if (data.getCodes().size() == 0) {
                    mProductList.remove(data);
                }
            }
            mListView.reDraw();
        };
    }

    @Override
    protected void onAfterViews(View layout) {
        // The clear button applies only while the list has products.
        setBottomButtonToClear(()-> mProductList.size() > 0);

        // Create asks for confirmation, then runs validateSave off the UI thread. Only a true
        // result shows the saved toast and resets the form.
        setBottomButton(R.string.btn_create_data, (v) -> {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // The create button saves through validateSave. On success the form
                                // is reset, which also fetches a new work number.
                                return validateSave();
                            }

                            @Override
                            protected void onPostExecute(Boolean save) {
                                if (save != null && save) {
                                    UsToast.show(root, R.string.msg_saved);
                                    onCustomerDepartChanged();
                                }
                            }
                        });

                    }).setNegativeButton()
                            .setMsg(R.string.msg_create_data).show();
                }
        );

        // Closing the form is checked against mProductList.
        setBottomButtonToClose(mProductList);
        setScannerStatusView(mCountView);

        // The radio group swaps between the adapters registered under the style and RFID ids.
        mRgTpView.setOnCheckedChangeListener((group, id) -> mListView.changeAdapter(id));

        // Style adapter: one row per product, showing the code count as the inspected quantity.
        // Conversion hooks are shared with the RFID adapter through the three helper methods
        // above.
        mListView.setAdapter(R.id.rb_display_style, new UsListView.OnProductAdapterInitialize<String>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertList) {
                onGetCallbackConvertAction(convertList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(240))
                        .addHeader(DefHeader.QT_INSP, Properties.build().setTitleRes(R.string.common_qt_inspect))
                        .setOnRowLongClickListener(row -> {
                            // Long press opens the modify/delete dialog for the row's product. The
                            // predicate passed in is true for products that carry both an order
                            // sequence (INFO) and a degree, which are the lines that came from the
                            // PO.
                            DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, true, pData -> (!StringUtils.isBlank((CharSequence) pData.INFO) && !StringUtils.isBlank(pData.degree)));
                            return true;
                        })
                        .isSelectRow(true)
                        .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<String> data) {
                // Rows are looked up by product, so a redraw updates the quantity and color of an
                // existing row instead of adding a duplicate.
                Row row = adapter.row(data);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(data.style + "-" + data.color + "-" + data.size + (StringUtils.isBlank(data.degree) ? "" : ("-" + data.degree)));
                    row.setTag(data);
                }
                row.cell(DefHeader.QT_INSP).setIntText(data.sizeCodes());
                // The style view also flags a blank degree, which marks tags whose sequence digit
                // did not match the order line. The RFID view below flags only missing color or
                // size.
                if (StringUtils.isBlank(data.color) || StringUtils.isBlank(data.size) || StringUtils.isBlank(data.degree)) {
                    row.setErrorBackgroundColor();
                } else {
                    row.setNormalBackgroundColor();
                }
            }

            @Override
            public void onDrawEnd() {
                super.onDrawEnd();
                // Once no codes remain, the work type and PO lookup are unlocked again.
                if (mProductList.sizeOfCode() == 0) {
                    lockComponents(false);
                }
            }
        });

        // RFID adapter: one row per scanned code, keyed by the code string, so products loaded
        // from a PO without codes show no row here.
        mListView.addAdapter(R.id.rb_display_rfid, new UsListView.OnProductAdapterInitialize<String>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertList) {
                onGetCallbackConvertAction(convertList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // The serial column is 170 wide for depart "V" and 80 otherwise, and its displayed
                // text passes through the RFID serial replace listener.
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(240))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())));
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<String> data) {
                // Every code of the product gets its own row, created once and then only recolored
                // on later redraws.
                for (String code : data.getCodes()) {
                    Row row = adapter.row(code);
                    if (row == null) {
                        row = adapter.newRow();
                        row.cell(DefHeader.CD_PROD).setText(data.style + "-" + data.color + "-" + data.size + (StringUtils.isBlank(data.degree) ? "" : ("-" + data.degree)));
                        row.cell(Header.DS_SERIAL).setText(code);
                        row.setTag(code);
                    }
                    if (StringUtils.isBlank(data.color) || StringUtils.isBlank(data.size)) {
                        row.setErrorBackgroundColor();
                    } else {
                        row.setNormalBackgroundColor();
                    }
                }
            }
        });

        // The work-number button lists saved local bills, and the PO button lists downloaded PO
        // numbers.
        mEtWorkNum.setOnButtonClickListener(v -> showWorkListPopup());
        mEtPoNumber.setOnButtonClickListener(v -> showPoNumListPopup());

        onCustomerDepartChanged();
    }

    /**
     * Lists the saved local bills with date, work number and quantity. Each row keeps its JSON
     * record as tag, and selecting one reloads it through loadWorkBill.
     */
    private void showWorkListPopup() {
        UsDlgListView.build(root, (new UsListDialog.OnListDialogListener<JsonElement>() {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_qc))
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_work_num).setWidth(85))
                        .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_qt_inspect));
            }

            @Override
            public void onNewDisplay(Row row, JsonElement element) {
                row.cell(DefHeader.DT_BILL).setText(element, "DT_INSPECT");
                row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                row.cell(DefHeader.QTY).setIntText(element, "QTY");
                row.setTag(element);
            }

            @Override
            public JsonArray onExecute(String search) {
                // The search text is ignored, and every saved bill is returned.
                return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getEntitysAtPopup().execute();
            }

            @Override
            public void onSelect(Row row) {
                loadWorkBill(row);
            }
        })).setTitle(getString(R.string.fact_finished_product_inspect) + " " + getString(R.string.common_list)).show();
    }

    /**
     * Reloads a saved bill into the form. The row tag must be the master JSON from the work list
     * popup, because every key (date, work number, PO, sequence, supplier, work code) is read from
     * it.
     */
    final void loadWorkBill(Row row) {
        JsonObject masterJo = (JsonObject) row.getTag();
        String dvInspect = DefRest.getString(masterJo, "DT_BILL");
        String cdBill = DefRest.getString(masterJo, "CD_BILL");
        String cdPoNum = DefRest.getString(masterJo, "CD_PONUM");
        String noBillSeq = DefRest.getString(masterJo, "NO_BILL_SEQ");
        String cdSupplier = DefRest.getString(masterJo, "CD_SUPPLIER");
        String dsSupplier = DefRest.getString(masterJo, "DS_SUPPLIER");
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            protected void onPreExecute() {
                // The form is reset before the query, so fields and the list are cleared before
                // the saved values are written back in onPostExecute.
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getDetails(dvInspect, cdBill,
                        cdPoNum, noBillSeq).execute();
            }

            @Override
            protected void onPostExecute(JsonArray info) {
                // A null result (query failure) leaves the form in its reset state.
                if (info != null) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    mDvInspect.setDate(dvInspect);
                    mEtSupplier.setCDSConlon(new CDS(cdSupplier, dsSupplier));
                    mEtPoNumber.setText(cdPoNum);
                    // The work number displays as the bill code followed directly by its sequence.
                    mEtWorkNum.setCDS(new CDS(cdBill, cdBill + noBillSeq));
                    // CD_WORK "1" selects registration, and any other value selects cancel.
                    mRgWorkType.check(StringUtils.equals(DefRest.getString(masterJo, "CD_WORK"), "1") ? R.id.rb_regist : R.id.rb_cancel);
                    NO_BILL_SEQ = noBillSeq;
                    for (JsonElement sJo : info) {
                        Product<String> pData = new Product<>(sJo);
                        // Detail rows are grouped by style, degree, color and size, and the first
                        // row of each group supplies the product's NO_RFIDSEQ.
                        Product<String> data = mProductList.find(product -> StringUtils.equals(product.style, pData.style)
                                && StringUtils.equals(product.degree, pData.degree)
                                && StringUtils.equals(product.color, pData.color)
                                && StringUtils.equals(product.size, pData.size));
                        if (data == null) {
                            pData.INFO = DefRest.getString(sJo, "NO_RFIDSEQ");
                            data = pData;
                            mProductList.add(pData);
                        }
                        String CD_UID = DefRest.getString(sJo, "CD_UID");
                        // Only UIDs longer than 20 characters become codes. A shorter stored UID
                        // still creates or keeps its product, so a reloaded order line can come
                        // back with no codes and zero qty.
                        if (StringUtils.length(CD_UID) > 20) {
                            data.addCode(CD_UID);
                            data.qty += 1;
                        }
                    }
                    mListView.reDraw();
                    // The reloaded bill is locked so its work type and PO cannot be changed while
                    // its codes are shown.
                    lockComponents(true);
                }
            }
        });
    }

    /**
     * Lists downloaded PO numbers for selection. Its neutral button opens the server download
     * popup and passes along the search field, which is only known after the dialog is
     * initialized.
     */
    private void showPoNumListPopup() {
        // A one-element array lets the anonymous listener store the search field so the later
        // download lambda can read it.
        final UsEditText[] selectPopupEditText = new UsEditText[1];
        UsDlgListView.build(root, new UsListDialog.OnListDialogListener<JsonElement>() {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.CD_SUPPLIER, Properties.build().setTitleRes(R.string.common_customer))
                        .addHeader(DefHeader.DS_SUPPLIER, Properties.build().setTitleRes(R.string.common_custnam))
                        .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.common_po_num))
                        .addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.text_work_order));
                // The popup's search field, looked up in the list dialog.
                selectPopupEditText[0] = getListDialog().findViewById(R.id.et_popup);
            }

            @Override
            public void onNewDisplay(Row row, JsonElement info) {
                row.cell(DefHeader.CD_SUPPLIER).setText(info, "CD_SUPPLIER");
                row.cell(DefHeader.DS_SUPPLIER).setText(info, "DS_SUPPLIER");
                row.cell(DefHeader.CD_TARGET).setText(info, "CD_PONUM");
                row.cell(DefHeader.DS_TARGET).setText(info, "NO_BILL_SEQ");
                row.setTag(info);
            }

            @Override
            public JsonArray onExecute(String inputSearch) {
                // Searches the locally downloaded PO lines with the typed text.
                return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getPoNumbers(inputSearch).execute();
            }

            @Override
            public void onSelect(Row row) {
                // Selecting a PO passes its number and supplier code and name to
                // applyPoInformationTargets.
                applyPoInformationTargets(DefRest.getString((JsonObject) row.getTag(), "CD_PONUM"), DefRest.getString((JsonObject) row.getTag(), "CD_SUPPLIER"), DefRest.getString((JsonObject) row.getTag(), "DS_SUPPLIER"));
            }
        }).setTitle(getString(R.string.common_po_num) + getString(R.string.common_choose))
                .setNeutralButtonListener(R.string.btn_download, (dialog, which) -> showPoInfoDownloadPopup(selectPopupEditText[0])).show();
    }

    /**
     * Queries the server for PO lines matching the typed text and lets the user pick several to
     * download into the local PO table.
     */
    private void showPoInfoDownloadPopup(UsEditText selectPopupEditText) {
        UsDlgListView.build(root, new UsListDialog.OnListDialogListener<FactFinishedPoInfo>() {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setTitle("업체"))
                        .addHeader(DefHeader.DS_PRODUCT, Properties.build().setTitle("상품"))
                        .addHeader(DefHeader.DS_SIZE, Properties.build().setTitle("매수"))
                        .addHeader(DefHeader.CD_ARTICLE, Properties.build().setTitle("오더"));
            }

            @Override
            public void onNewDisplay(Row row, FactFinishedPoInfo info) {
                row.cell(DefHeader.CD_PROD).setText(info.DS_CUSTOM);
                row.cell(DefHeader.DS_PRODUCT).setText(info.DS_PRODUCT);
                row.cell(DefHeader.DS_SIZE).setText(info.DS_SIZE);
                row.cell(DefHeader.CD_ARTICLE).setText(info.NO_BILL_SEQ);
            }

            @Override
            public UsList<FactFinishedPoInfo> onExecute(String textInput) throws IOException {
                // The request asks for PO lines that are not complete, with a zero quantity
                // filter, for the PO text as typed.
                Info_TransPoNum info = new Info_TransPoNum();
                info.CD_PONUM = textInput;
                info.YN_COMPLETE = "N";
                info.QTY = 0;
                // Returns the response body directly, without checking whether the request
                // succeeded.
                return Rest.USUNG_FACT.fact_finish_product_getPoInformation(info).execute().body();
            }

            @Override
            public void onSelect(UsList<FactFinishedPoInfo> selectList) {
                // The number of selected rows becomes the expected insert count used by
                // downloadPoInformation.
                downloadPoInformation(selectList.size(), selectList, selectPopupEditText);
            }
        }).setSelectMode(UsListDialog.SelectMode.MULTIPLE).setTitle(getString(R.string.common_po_num) + " (" + getString(R.string.common_download) + ")").show();
    }

    /**
     * Replaces local PO lines with the selected downloaded ones, showing progress per inserted
     * row. On success it calls performButtonClick on the PO popup's search field.
     */
    final void downloadPoInformation(int downCount, UsList<FactFinishedPoInfo> results,
                                     UsEditText selectPopupEditText) {
        UsAsyncProgress progressAsync = new UsAsyncProgress(root, getString(R.string.msg_downloading), downCount);
        progressAsync.execute(new UsAsyncProgress.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // The agency code of the first result is used for every row, so at least one row
                // must be selected.
                String agencyCode = results.get(0).CD_AGENCY;

                // Each distinct PO is cleared once before inserting, so a PO downloaded again is
                // replaced rather than duplicated against the FACT_FINISHED_PO key.
                for (String poNum : results.distinct(info -> info.CD_PONUM)) {
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deletePoInformation(agencyCode, poNum).execute();
                }

                // Sums the rows reported by each single-row insert. Example: 5 selected lines all
                // inserted gives count 5 == downCount and true, while any failed insert gives
                // false and a failure toast.
                int count = 0;
                for (FactFinishedPoInfo info : results) {
                    count += StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertPoInformation(
                            multiExecuter -> {
                                InsertExecuter.InsertRow row = multiExecuter.newRow();
                                row.add("CD_AGENCY", agencyCode);
                                row.add("CD_SUPPLIER", info.CD_SUPPLIER);
                                row.add("DS_SUPPLIER", info.DS_SUPPLIER);
                                row.add("CD_PONUM", info.CD_PONUM);
                                row.add("NO_BILL_SEQ", info.NO_BILL_SEQ);
                                row.add("CD_STYLE", info.CD_STYLE);
                                row.add("DS_DEGREE", info.DS_DEGREE);
                                row.add("CD_COLOR", info.CD_COLOR);
                                row.add("CD_SIZE", info.CD_SIZE);
                                row.add("NO_RFIDSEQ", info.NO_RFIDSEQ);
                                row.add("YN_COMPLETE", info.YN_COMPLETE);
                                row.insert();
                                progressAsync.incrementProgress();
                            }
                    ).execute();
                }
                return count == downCount;
            }

            @Override
            protected void onPostExecute(Boolean complete) {
                // A null result means the background step did not return normally, and nothing is
                // shown.
                if (complete == null) return;
                if (complete) {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) selectPopupEditText::performButtonClick)
                            .setMsg(R.string.msg_download_completed).show();
                } else {
                    UsToast.show(root, R.string.msg_failed_download);
                }
            }
        });
    }

    /**
     * Starts a new bill for a chosen PO. It clears the current list, obtains a new local work
     * number for the date and PO, and loads the PO's lines as products with no codes yet.
     */
    final void applyPoInformationTargets(String poCode, String supplierCode, String supplierName) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            JsonObject LOCAL_BILL;

            @Override
            protected void onPreExecute() {
                // Clearing happens before the query, so the previous list is gone even if the new
                // PO loads nothing.
                mProductList.clear();
                mListView.clear();
                mCountView.clear();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The new sequence is derived from the inspection date and PO, and is stored in a
                // field for onPostExecute.
                LOCAL_BILL = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getNewLocalSequence(mDvInspect.getDateText(), poCode).execute();
                // Without a work number, a notice is shown whose confirmation returns to the
                // initial fragment, and the null return skips onPostExecute's work.
                if (LOCAL_BILL == null) {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment()).setTitle(R.string.text_notice).setMsg(R.string.msg_failed_load_work_number).show();
                    return null;
                }

                return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.getPoInfoDetails(poCode).execute();
            }

            @Override
            protected void onPostExecute(JsonArray result) {
                if (result == null) {
                    return;
                }
                // A PO with no local lines leaves the form cleared and shows a toast; the work
                // number and PO fields are not set.
                if (result.size() == 0) {
                    UsToast.show(root, R.string.msg_empty_found);
                } else {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    // Work number and sequence are applied only when lines exist. The display text
                    // marks the bill as new, for example "(NEW)" + "3" for sequence 3.
                    NO_BILL_SEQ = DefRest.getString(LOCAL_BILL, "NO_BILL_SEQ");
                    mEtWorkNum.setCDS(new CDS(DefRest.getString(LOCAL_BILL, "CD_BILL"), "(NEW)" + NO_BILL_SEQ));
                    mEtPoNumber.setText(poCode);
                    mEtSupplier.setCDSConlon(new CDS(supplierCode, supplierName));
                    // Each PO line becomes a product carrying its NO_RFIDSEQ in INFO. The scan
                    // handler compares this value with a digit of each scanned tag.
                    for (final JsonElement info : result) {
                        Product<String> pData = new Product<>(info);
                        pData.INFO = DefRest.getString(info, "NO_RFIDSEQ");
                        mProductList.add(pData);
                    }
                    mListView.reDraw();
                }
            }
        });
    }

    /**
     * Runs the save checks in order: codes present, sequence present, (depart "V" only) every row
     * in normal state, then supplier, PO and work number. Next come the used-UID check for
     * registrations and the off-order tag check, and only then save.
     */
    private boolean validateSave() {
        String message = "";
        // Codes are counted rather than products, so a list of PO lines with nothing scanned is
        // rejected.
        if (mProductList.sizeOfCode() == 0) {
            message = getString(R.string.msg_no_work);
        } else {
            if (StringUtils.isBlank(NO_BILL_SEQ)) {
                message = getString(R.string.msg_no_work_number_sequence_found);
            } else {
                // For depart "V", any row not in normal state (for example an error-colored
                // unconverted tag) blocks saving.
                if (DefSetting.CD_DEPART.equals("V")) {
                    if (mListView.rows(r -> r.getRowStatus() != Row.Status.NORMAL).size() > 0) {
                        message = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";
                    }
                }
                // preReadingCheck runs only when no earlier message was set, so the first failing
                // rule decides the message.
                if (StringUtils.isBlank(message)) {
                    message = preReadingCheck();
                }
            }
        }
        // Any message plays the fail sound and shows a notice. Nothing is written in that case.
        if (!StringUtils.isBlank(message)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root)
                    .setTitle(R.string.text_notice).setMsg(message).removeNegativeButton().show();
            return false;
        }

        // Only registrations check whether the scanned UIDs were already used. The query receives
        // the date, work number, work code "1" and the UIDs to check.
        if (mRgWorkType.getCheckedId() == R.id.rb_regist) {
            if (!mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<String>() {
                @Override
                public void onInitialize(UsListAdapter adapter) {
                    adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_qc))
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_work_num).setWidth(85))
                            .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.common_po_num).setWidth(135))
                            .addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.text_work_order).setWidth(80).setGravity(Gravity.CENTER));
                }

                @Override
                public void onNewDisplay(Row row, JsonElement element) {
                    row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                    row.cell(DefHeader.CD_TARGET).setText(element, "CD_PONUM");
                    row.cell(DefHeader.DS_TARGET).setText(element, "NO_BILL_SEQ");
                }

                @Override
                public SelectExecuter.RetArray onExecute(List<String> checkCodes) {
                    return StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.checkIsUsedUids(mDvInspect.getDateText(), mEtWorkNum.getCDS().getCode(), mRgWorkType.getCheckedId() == R.id.rb_regist ? "1" : "2", checkCodes);
                }
            }, (foundUids -> {
                // Drops each UID reported as already used. A product left holding just that code
                // and no order sequence is removed whole. Otherwise only the code is removed, and
                // qty drops when the removal succeeded.
                for (JsonElement element : foundUids) {
                    String UID = DefRest.getString(element, "CD_UID");
                    Product product = mProductList.find(p -> p.getCodes().contains(UID));
                    if (product.getCodes().size() == 1 && StringUtils.isBlank((CharSequence) product.INFO)) {
                        mProductList.remove(product);
                    } else {
                        if (product.getCodes().remove(UID)) {
                            product.qty--;
                        }
                    }
                }
                mListView.reDraw();
            }))) {
                return false;
            }
        }

        // Products with a blank degree are the tags whose sequence digit differed from the order
        // line. Their presence blocks the save and lists every such code in error color.
        UsList<Product<String>> differentRfids = mProductList.findAll(data -> StringUtils.isBlank(data.degree));
        if (differentRfids.size() > 0) {
            UsDlgListView.build(root, (layout, view) -> {
                view.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.CD_PROD)
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText()))));
                for (Product data : differentRfids) {
                    for (String code : (List<String>) (data.getCodes())) {
                        Row row = view.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, data));
                        row.cell(Header.DS_SERIAL).setText(code);
                        row.setErrorBackgroundColor();
                    }
                }
                view.notifyDataSetChanged();
            }).setTitle(getString(R.string.dlg_title_validate_fail) + "-" + getString(R.string.msg_different_rfid_code_with_order))
                    .removeNegativeButton()
                    .setNeutralButtonListener(R.string.btn_except, (dialog, which) -> {
                        // The except button removes those products from the list, so the next
                        // create attempt can pass this check.
                        mProductList.removeAll(differentRfids);
                        mListView.reDraw();
                    }).show();
            return false;
        }
        // save runs on the caller's background thread, reached from the create button's
        // doInBackground.
        return save();
    }

    /**
     * Rewrites the current bill. It first deletes any existing rows for the same date, work number
     * and PO, then inserts one master row, one detail row per scanned code, and one placeholder
     * detail row per product with no codes.
     */
    private boolean save() {
        String DT_BILL = mDvInspect.getDateText();
        String CD_BILL = mEtWorkNum.getCDS().getCode();
        String CD_PONUM = mEtPoNumber.getText();
        String CD_SUPPLIER = mEtSupplier.getCDS().getCode();
        String DS_SUPPLIER = mEtSupplier.getCDS().getDisplay();
        // The registration radio button maps to work type "1", and any other choice maps to "2".
        String TP_WORK = mRgWorkType.getCheckedId() == R.id.rb_regist ? "1" : "2";
        // Deleting first makes saving a reloaded bill replace its rows instead of clashing with
        // the master and detail primary keys.
        delete(true, DT_BILL, CD_BILL, CD_PONUM);
        int master_result = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertFinishProductMaster(multiExecuter -> {
            multiExecuter.newRow()
                    .add("DT_BILL", DT_BILL)
                    .add("CD_BILL", CD_BILL)
                    .add("NO_BILL_SEQ", NO_BILL_SEQ)
                    .add("CD_SUPPLIER", CD_SUPPLIER)
                    .add("DS_SUPPLIER", DS_SUPPLIER)
                    .add("CD_PONUM", CD_PONUM)
                    .add("TP_WORK", TP_WORK)
                    .insert();
        }).execute();

        // detail_result counts only the rows inserted here, one per scanned code. The placeholder
        // insert below is not included in it.
        int detail_result = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertFinishProductDetail(multiExecuter -> {
            for (Product<String> data : mProductList) {
                for (String CD_UID : data.getCodes()) {
                    multiExecuter.newRow()
                            .add("DT_BILL", DT_BILL)
                            .add("CD_BILL", CD_BILL)
                            .add("CD_STYLE", data.style)
                            .add("DS_DEGREE", data.degree)
                            .add("CD_COLOR", data.color)
                            .add("CD_SIZE", data.size)
                            .add("CD_UID", CD_UID)
                            .add("NO_RFIDSEQ", (String) data.INFO)
                            .insert();
                }
            }
        }).execute();

        // products without any scanned code are stored with style+color+size as placeholder UID
        StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertFinishProductDetail(multiExecuter -> {
            for (Product<String> data : mProductList) {
                if (data.getCodes().size() == 0) {
                    multiExecuter.newRow()
                            .add("DT_BILL", DT_BILL)
                            .add("CD_BILL", CD_BILL)
                            .add("CD_STYLE", data.style)
                            .add("DS_DEGREE", data.degree)
                            .add("CD_COLOR", data.color)
                            .add("CD_SIZE", data.size)
                            .add("CD_UID", data.style + data.color + data.size)
                            .add("NO_RFIDSEQ", (String) data.INFO)
                            .insert();
                }
            }
        }).execute();

        // Success needs exactly one master row and a detail count equal to the list's sizeOfQty.
        // On failure both tables are cleared again for this bill and a notice names the master or
        // the detail as the failed part.
        boolean save = master_result == 1 && detail_result == mProductList.sizeOfQty();
        if (!save) {
            delete(true, DT_BILL, CD_BILL, CD_PONUM);
            UsDlgSimple.build(root)
                    .setTitle(R.string.text_notice)
                    .setMsg(master_result != 1 ? R.string.msg_failed_save_master_data : R.string.msg_failed_save_detail_data)
                    .removeNegativeButton()
                    .show();
        }
        return save;
    }

    /**
     * With isSaveDelete true the rows are removed synchronously on the calling thread. Otherwise
     * the same two deletes run in the background, followed by a toast and a form reset.
     */
    private void delete(boolean isSaveDelete, String dtBill, String cdBill, String cdPoNum) {
        if (isSaveDelete) {
            StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductMaster(dtBill, cdBill, cdPoNum).execute();
            StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductDetail(dtBill, cdBill).execute();
        } else {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductMaster(dtBill, cdBill, cdPoNum).execute();
                    StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.deleteFinishProductDetail(dtBill, cdBill).execute();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result == null || !result) return;

                    UsToast.show(root, R.string.msg_deleted);
                    onCustomerDepartChanged();
                }
            });
        }
    }

    /**
     * Returns the first missing prerequisite for scanning or saving (supplier, PO number, work
     * number), or an empty string when all are present.
     */
    private String preReadingCheck() {
        if (StringUtils.isBlank(mEtSupplier.getText())) {
            return getString(R.string.msg_plz_input_supplier);
        } else if (StringUtils.isBlank(mEtPoNumber.getText())) {
            return getString(R.string.msg_select_product_order_number);
        } else {
            if (mEtWorkNum.getCDS() == null) {
                return getString(R.string.msg_no_work_number_please_po_information);
            }
        }
        return "";
    }

    /**
     * Depart "V" uses the raw-code scan path, while every other depart decodes tags against the
     * loaded PO lines.
     */
    @Override
    public boolean onScannerRfidcode(String code) {
        if (StringUtils.equals(DefSetting.CD_DEPART, "V")) {
            return onScannerRfidcodeDuvetica(code, "Non-Field");
        } else {
            return onScannerRfidcode(code, "Non-Field");
        }
    }

    @Override
    public boolean onScannerRfidcode(String code, String gubun) {
        // Only 32-character codes not yet in the list are handled, and anything else returns false
        // without changing the list.
        if (code.length() == 32 && !mProductList.contains(Product.Field.CODE, code)) {
            // The tag is converted to a barcode, and only results beginning with "88" go further.
            String barcode = UsCommon.convertTo88Barcode(code);
            if (barcode != null && barcode.startsWith("88")) {
                // A missing supplier, PO or work number stops the scanner and shows the message,
                // so no tag is attached before a PO is applied.
                String message = preReadingCheck();
                if (!StringUtils.isBlank(message)) {
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    ScannerHelper.Stop();
                    UsToast.show(root, message);
                    return false;
                }
                JsonObject info = ProductUtil.convertBarcode(barcode);
                if (info != null) {
                    Product<String> pData = new Product<>(info);
                    // Matching ignores degree, so a tag lands on the order line for its style,
                    // color and size; a tag with no such line is rejected with false.
                    Product<String> data = mProductList.find(product -> StringUtils.equals(product.style, pData.style)
                            && StringUtils.equals(product.color, pData.color)
                            && StringUtils.equals(product.size, pData.size));
                    if (data == null) {
                        return false;
                    } else if (!StringUtils.equals((String) data.INFO, code.substring(26, 27))) {
                        // the RFID sequence digit differs from the order, so the tag goes into its own row
                        data = pData;
                        // The separate row gets a blank degree and sequence, which the style view
                        // shows in error color and validateSave lists as different from the order.
                        // Example: line INFO "3" and a tag whose character at index 26 is "5"
                        // gives a new row.
                        data.degree = "";
                        data.INFO = "";
                        mProductList.add(data);
                    }
                    // The code is added and qty incremented on whichever product was chosen, the
                    // order line or the new mismatch row.
                    data.addCode(code);
                    data.qty++;
                    // The first accepted tag locks work type and PO, and later tags find the radio
                    // group already disabled.
                    if (mRgWorkType.isEnabled()) {
                        lockComponents(true);
                    }
                    // The result of displaying the product becomes the scan handler's return
                    // value.
                    return mListView.displayObject(data);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String gubun) {
        if (mProductList.find(Product.Field.CODE, code) == null
                && UsCommon.isDuveticaCodeLength(code)) {

            String message = preReadingCheck();
            if (!StringUtils.isBlank(message)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                ScannerHelper.Stop();
                UsToast.show(root, message);
                return false;
            }
            // Each tag starts as a separate product. onGetCallbackConvertAction merges tags that
            // convert to the same SKU.
            Product<String> newProduct = new Product(code, "", "");
            newProduct.dm_read = System.currentTimeMillis();
            newProduct.addCode(code);
            newProduct.qty++;
            mProductList.add(newProduct);
            if (mRgWorkType.isEnabled()) {
                lockComponents(true);
            }
            return mListView.displayObject(newProduct);
        }
        return false;
    }


    /**
     * Writes a synthetic bill of one master and 2000 detail rows with fixed style, color, size and
     * degree. The PO number equals the work number, and the supplier comes from the current
     * customer settings.
     */
    final boolean save_test() {
        String DT_BILL = mDvInspect.getDateText();
        String CD_BILL = mEtWorkNum.getCDS().getCode();
        String CD_PONUM = CD_BILL;
        String CD_SUPPLIER = DefSetting.CD_CUSTOMER;
        String DS_SUPPLIER = DefSetting.DS_CUSTOMER;
        // The counter starts at 1000 and is appended to a 28-character prefix. Example: the first
        // UID is the prefix + "1000" (32 characters), and the last one ends in "2999".
        AtomicInteger rfid = new AtomicInteger(1000);
        int master_result = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertFinishProductMaster(multiExecuter -> {
            multiExecuter.newRow()
                    .add("DT_BILL", DT_BILL)
                    .add("CD_BILL", CD_BILL)
                    .add("NO_BILL_SEQ", "1")
                    .add("CD_SUPPLIER", CD_SUPPLIER)
                    .add("DS_SUPPLIER", DS_SUPPLIER)
                    .add("CD_PONUM", CD_PONUM)
                    .add("TP_WORK", "1")
                    .insert();
        }).execute();

        String CD_STYLE = "STYLE";
        String DS_DEGREE = "1";
        String CD_COLOR = "COLOR";
        String CD_SIZE = "SIZE";
        int detail_result = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION.insertFinishProductDetail(multiExecuter -> {
            for (int idx = 0; idx < 2000; idx++) {
                String CD_UID = "1234567890123456789012345678" + String.valueOf(rfid);
                multiExecuter.newRow()
                        .add("DT_BILL", DT_BILL)
                        .add("CD_BILL", CD_BILL)
                        .add("CD_STYLE", CD_STYLE)
                        .add("DS_DEGREE", DS_DEGREE)
                        .add("CD_COLOR", CD_COLOR)
                        .add("CD_SIZE", CD_SIZE)
                        .add("CD_UID", CD_UID)
                        .add("NO_RFIDSEQ", Integer.toString(idx))
                        .insert();
                rfid.getAndIncrement();
            }
        }).execute();

        // Success needs one master row and all 2000 details, and otherwise the same cleanup and
        // notice as save follow.
        boolean save = master_result == 1 && detail_result == 2000;
        if (!save) {
            delete(true, DT_BILL, CD_BILL, CD_PONUM);
            UsDlgSimple.build(root)
                    .setTitle(R.string.text_notice)
                    .setMsg(master_result != 1 ? R.string.msg_failed_save_master_data : R.string.msg_failed_save_detail_data)
                    .removeNegativeButton()
                    .show();
        }
        return save;
    }

    /**
     * Requests the next local work number for the current inspection date and shows it as both
     * code and display text. A later PO selection replaces it with the PO-specific number.
     */
    private void refreshLocalBill() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
            JsonObject LOCAL_BILL;

            @Override
            public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // This lookup uses the date only, through the query service's test variant, unlike
                // the date-and-PO lookup in applyPoInformationTargets.
                LOCAL_BILL = StaticQueryService.FACT_FINISHED_PRODUCT_INSPECTION_TEST.getNewLocalSequence(mDvInspect.getDateText()).execute();
                if (LOCAL_BILL == null) {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment()).setTitle(R.string.text_notice).setMsg(R.string.msg_failed_load_work_number).show();
                    return null;
                }
                return LOCAL_BILL;
            }

            @Override
            protected void onPostExecute(JsonObject result) {
                if (result != null) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    // The work number is read from the stored field, which holds the same object
                    // that doInBackground returned as result.
                    mEtWorkNum.setCDS(new CDS(DefRest.getString(LOCAL_BILL, "CD_BILL"), DefRest.getString(LOCAL_BILL, "CD_BILL")));
                } else {
                    UsToast.show(root, R.string.msg_empty_found);
                }
            }
        });
    }

    @Override
    public String getBusinessName() {
        return "FACT_FINISHED_PROD_INSPECT";
    }

    @Override
    public int getWorkNameRes() {
        return R.string.fact_finished_product_inspect;
    }

    @Override
    public int getTableVersion() {
        return 2;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork onlineWork, WorkCheckItem checkItem, CheckOnlineWork onlineWork2) {
        return checkItem;
    }

    @Override
    public boolean onVisibleWorkCheck() {
        return false;
    }

    @Override
    public void onExceptionAction(Context context, Object param) {
    }
}
