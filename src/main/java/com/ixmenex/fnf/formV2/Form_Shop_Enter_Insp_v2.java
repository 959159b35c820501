/*
 * Runs a store receiving-inspection screen. The user loads up to ten waybill (box) numbers from
 * the local database, which fills mProductList with the UIDs each style/colour/size is expected to
 * contain. RFID reads then tick those UIDs off, and saving writes one master row and per-UID
 * detail rows per waybill into the local SQLite tables. mProductList is the shared state: the box
 * dialog fills it, onScannerRfidcode adds read codes to it, the main list view draws it, and save
 * flags its entries applied so they take no more scans. The transfer-popup callbacks list saved
 * bills, group their local detail rows per waybill and SKU, post them to the server, and write
 * each bill's outcome back locally.
 */
package com.ixmenex.fnf.formV2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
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
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Cell;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The overridden callbacks supply this work type's table schema, transfer-popup layouts, REST
 * calls and local SQL, while the scanner and view hooks drive the inspection itself.
 */
@LayoutById(R.layout.form_shop_enter_insp)
public class Form_Shop_Enter_Insp_v2
        extends AbstAnnotationSubMenuFragment
        implements
        OnlineCheckableLocalWork,
        ConfirmCloseable {

    @Override
    public String getBusinessName() {
        return "SHOP_ENTER_INSPECTION";
    }

    @Override
    public int getWorkNameRes() {
        return R.string.submenu_title_shop_enter_inspection;
    }

    /**
     * Version 2 of the local tables; onUpgradeTable rebuilds them when the stored version is 0 or
     * 1.
     */
    @Override
    public int getTableVersion() {
        return 2;
    }

    /**
     * Payload attached to each Product in mProductList, one per waybill and product code. PRODUCTS
     * holds the expected UIDs, the product's read codes hold what was scanned, and YN_APPLY is set
     * by save.
     */
    class Info_Products implements Info {
        /**
         * 전표일자
         */
        public String DT_BILL;
        /**
         * Taken from the target detail row that first created the product; later rows for the same
         * SKU in the same box do not overwrite it, and save copies it into every detail row.
         */
        public String NO_LINE;

        /**
         * 저장 완료 여부 (true 라면 더 이상 스캔되지 않음)
         */
        public boolean YN_APPLY;
        /**
         * Expected UIDs, added once each by searchBoxNumber, so its size is the delivery (target)
         * quantity. For example, a box with three UIDs of one style/colour/size gives one product
         * whose PRODUCTS size is 3.
         */
        public List<String> PRODUCTS = new ArrayList<>();
    }

    /**
     * Products of every loaded box, matched by seq (waybill number) plus product code; emptied by
     * onCustomerDepartChanged, which also runs after a successful save.
     */
    ProductList<Info_Products> mProductList = new ProductList<>();

    @ViewById(R.id.countView)
    UsCountView mCountView;

    @ViewById(R.id.dv_bill)
    private UsDateView mDvBill;

    @ViewById(R.id.listview)
    UsListView mListView;

    @Override
    public Collection getCollection() {
        // Returns the main list's rows.
        return mListView.rows();
    }

    /**
     * Table 생성버전이 바뀔 때, 적용한다.
     *
     * @param db         업데이트할 대상 Database
     * @param oldVersion 사용자의 Database 버전
     * @param newVersion 최신 Database 버전
     */
    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 0 and 1 are not migrated: both tables are dropped, losing any stored rows, and
        // recreated with the V2 schema from onCreateTable.
        if (oldVersion == 0 || oldVersion == 1) {
            // V1에서 V2로는 넘어오는 개념...
            db.execSQL("DROP TABLE " + "SHOP_ENTER_INSPECTION_MST");
            db.execSQL("DROP TABLE " + "SHOP_ENTER_INSPECTION_DET");
            onCreateTable(db);
        }
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        // Master: one row per company, department, customer, user, machine, bill date and waybill.
        // YN_TRANS defaults to 'N', so a newly saved bill counts as not yet transferred.
        db.execSQL("" +
                "CREATE TABLE  IF NOT EXISTS SHOP_ENTER_INSPECTION_MST ( " +
                " CD_COMPANY 		TEXT NOT NULL, " +
                " CD_DEPART 		TEXT NOT NULL, " +
                " CD_CUSTOMER 	TEXT NOT NULL, " +
                " CD_USER   	    TEXT NOT NULL, " +
                " DS_MACHINE   	TEXT NOT NULL, " +
                " DT_BILL 		TEXT NOT NULL, " +
                " CD_BILL 		TEXT NOT NULL, " +
                " DT_WORK 		TEXT NOT NULL, " +
                " DT_TRANS 		TEXT, " +
                " YN_TRANS 		TEXT NOT NULL DEFAULT 'N', " +
                " DS_TRANS        TEXT,   " +
                " CONSTRAINT SHOP_ENTER_INSPECTION_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL )	)");

        // Detail: one row per UID within a waybill and SKU. As save writes them, QT_TARGET and QTY
        // are each 0 or 1 per row, and DM_READ holds the millisecond time of the product's first
        // read, or 0.
        db.execSQL("" +
                "CREATE TABLE IF NOT EXISTS SHOP_ENTER_INSPECTION_DET ( " +
                " CD_COMPANY  	TEXT NOT NULL, " +
                " CD_DEPART  		TEXT NOT NULL, " +
                " CD_CUSTOMER  	TEXT NOT NULL, " +
                " CD_USER   	    TEXT NOT NULL, " +
                " DS_MACHINE   	TEXT NOT NULL, " +
                " DT_BILL  		TEXT NOT NULL, " +
                " CD_BILL  		TEXT NOT NULL, " +
                " CD_STYLE 		TEXT NOT NULL, " +
                " CD_COLOR 		TEXT NOT NULL, " +
                " CD_SIZE 		TEXT NOT NULL, " +
                " CD_UID	 		TEXT, " +
                " QT_TARGET	    TEXT NOT NULL DEFAULT 0, " +
                " QTY 		    TEXT NOT NULL DEFAULT 0, " +
                " NO_LINE 		TEXT, " +
                " DM_READ 		NUMBER NOT NULL DEFAULT 0,  " +
                " CONSTRAINT SHOP_ENTER_INSPECTION_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL , CD_STYLE, CD_COLOR, CD_SIZE, CD_UID)	)	");
    }

    @Override
    public void onTransTypeChanged(Context context, Boolean type, UsButton btn_transSend, UsButton btn_transDelete) {
        // A null or false flag keeps send and delete visible and relabels delete; a true flag, the
        // transferred list fetched from the server, hides both.
        if (type == null || !type) {
            btn_transSend.setVisibility(View.VISIBLE);
            btn_transDelete.setVisibility(View.VISIBLE);
            btn_transDelete.setText(R.string.btn_delete);
        } else {
            btn_transSend.setVisibility(View.GONE);
            btn_transDelete.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // Columns shared by both redraw paths and by the box-number search, which fill the same
        // headers.
        adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                .addHeader(DefHeader.CD_BILL, R.string.common_waybill_num, 130)
                .addHeader(DefHeader.QT_TARGET, R.string.header_qt_delivery)
                .addHeader(DefHeader.QT, R.string.common_qt_insp)
                .addHeader(DefHeader.DT_WORK)
                .addHeader(DefHeader.DS_PROD_INFO)
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .isHaveFooter(true);
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String fromDate, String toDate, Boolean YN_TRANS) throws IOException {
        // A true flag lists bills already on the server through the REST call; otherwise the rows
        // come from the local master table.
        if (YN_TRANS) {
            Call<UsList<Bill<Info_DsStyleQty>>> call
                    = Rest.USUNG_SHOP.enter_getBillList(fromDate, toDate);
            Response<UsList<Bill<Info_DsStyleQty>>> response = call.execute();
            // An unsuccessful response returns false without adding any rows.
            if (!response.isSuccessful()) {
                return false;
            }

            // Every server row is marked transferred. DS_TRANS is left blank because this response
            // carries no per-bill transfer remark.
            for (Bill<Info_DsStyleQty> item : response.body()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(item.DT_BILL);
                row.cell(DefHeader.DT_WORK).setText(item.DT_WORK);
                row.cell(DefHeader.CD_BILL).setText(item.CD_BILL);
                row.cell(DefHeader.QT_TARGET).setIntText(item.INFO.QT_TARGET);
                row.cell(DefHeader.QT).setIntText(item.INFO.QTY);
                row.cell(DefHeader.DS_PROD_INFO).setText(item.INFO.DS_STYLE);
                row.cell(DefHeader.DT_TRANS).setText(item.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText("");
            }
        } else {
            // Reads local rows for the date range; each JSON element becomes one popup row.
            for (JsonElement jo : DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransList(fromDate, toDate, YN_TRANS, true).execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(jo, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(jo, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(jo, "CD_BILL");
                row.cell(DefHeader.QT_TARGET).setText(jo, "QT_TARGET");
                row.cell(DefHeader.QT).setText(jo, "QTY");
                row.cell(DefHeader.DT_WORK).setText(jo, "DT_WORK");

                // When QT_STYLE is nonzero, the product-info cell is formatted with
                // msg_single_and_others from the listed style and that count; when it is 0, the
                // style text is shown alone.
                int codeCount = DefRest.getInt(jo, "QT_STYLE");
                String dsStyles = DefRest.getString(jo, "DS_STYLE");
                Cell cell = row.cell(DefHeader.DS_PROD_INFO);
                if (codeCount != 0) {
                    dsStyles = context.getString(R.string.msg_single_and_others, dsStyles, codeCount);
                }
                cell.setText(dsStyles);

                row.cell(DefHeader.DT_TRANS).setText(jo, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(jo, "DS_TRANS");
            }
        }
        return true;
    }

    /**
     * 전송 상태를 확인한다.
     *
     * @param fromDate 시작일자
     * @param toDate   종료일자
     */
    @Override
    public JsonObject getTransStatus(String fromDate, String toDate) {
        // Returns the local query's transfer-status object unchanged.
        JsonObject jsonObject = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransStatus(fromDate, toDate).execute();
        return jsonObject;
    }

    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rows) throws IOException {
        // Builds one Bill per checked row. Each bill's INFO lists Sscs groups, one per distinct
        // SEQ, style, colour and size among that bill's local detail rows.
        UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> postList = new UsList<>();
        for (Row row : rows) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>> bill = new Bill<>(new UsList<>());
            bill.DT_BILL = DT_BILL;
            bill.CD_BILL = CD_BILL;
            bill.DT_WORK = row.cell(DefHeader.DT_WORK).getText();

            // Each JSON element is one local detail row, that is, one UID line of the bill.
            for (JsonElement json : DefStaticQueryService.SHOP_ENTER_INSPECTION.getDetail(CD_BILL, true).execute()) {
                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> sscs = new Sscs<>(json);
                // The lambda below needs an effectively final reference, and sscs is reassigned
                // when a matching group already exists.
                final Sscs<Info_ListQty<Uid<Info_QtyTarget>>> current = sscs;

                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> sscs2 = bill.INFO.get(b -> StringUtils.equals(b.SEQ, current.SEQ)
                        && StringUtils.equals(b.CD_STYLE, current.CD_STYLE)
                        && StringUtils.equals(b.CD_COLOR, current.CD_COLOR)
                        && StringUtils.equals(b.CD_SIZE, current.CD_SIZE));

                // The first row of a group gets a fresh Info_ListQty and is added to the bill;
                // later rows with the same keys merge into that group.
                if (sscs2 == null) {
                    sscs.INFO = new Info_ListQty<>();
                    bill.INFO.add(sscs);
                } else {
                    sscs = sscs2;
                }

                // Quantities are summed per group. For example, three rows of one SKU with
                // QT_TARGET 1, 1, 0 and QTY 1, 0, 1 end as QT_TARGET 2 and QTY 2.
                int QT_TARGET = DefRest.getInt(json, "QT_TARGET");
                int QTY = DefRest.getInt(json, "QTY");
                sscs.INFO.QT_TARGET += QT_TARGET;
                sscs.INFO.QTY += QTY;

                String CD_UID = DefRest.getString(json, "CD_UID");
                // Rows with an empty CD_UID still add to the totals but get no Uid entry in LIST.
                if (!CD_UID.isEmpty()) {
                    sscs.INFO.LIST.add(new Uid<>(json, new Info_QtyTarget(json)));
                }
            }
            postList.add(bill);
        }

        // All bills go in one request. The response carries an overall YN_APPLY plus a result per
        // bill.
        Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> call
                = Rest.USUNG_SHOP.enter_postTransV2(postList);
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = call.execute();
        // 4. 서버에서 응답이 오면
        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> transApply = response.body();
            // The result dialog is needed when the server's overall flag is false or when any bill
            // is rejected below.
            boolean isShow = !transApply.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : transApply.INFO) {
                // An accepted bill is flagged transferred locally with the server's DT_TRANS and
                // remark; a rejected one is flagged not transferred with an empty date and its
                // remark, and forces the dialog.
                if (bill.INFO.YN_APPLY) {
                    DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(true, bill.DT_TRANS, bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL)
                            .execute();
                } else {
                    DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(false, "", bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL)
                            .execute();
                    isShow = true;
                }
            }

            // When every bill was accepted and the overall flag is true, the method returns true
            // without a dialog.
            if (!isShow) {
                return true;
            }

            // Two stacked lists: the top one shows each bill with a success or error background,
            // and selecting a bill fills the bottom one with that bill's per-product remarks.
            UsDlgListView
                    .build(context, (dialog, listView1) -> {
                        UsListView listView2 = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        // Zero height with weight 1 lets the bottom list take the space left in
                        // the dialog.
                        LinearLayout.LayoutParams layoutParams
                                = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                        listView2.setLayoutParams(layoutParams);
                        listView2.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                .addHeader(DefHeader.CD_PROD));

                        listView1.setAdapter(adapter -> adapter
                                .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                                .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_cd_bill)
                                .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                .setOnRowSelctedChangeListener((oldRow, row) -> {
                                    listView2.clear();
                                    // The tag is the Bill set on each top row in the loop below.
                                    Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill = (Bill) row.getTag();
                                    for (Ds_Product<Info_Remark> product : bill.INFO.PRODUCTS) {
                                        Row row2 = listView2.newRow();
                                        row2.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                        row2.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                    }
                                    listView2.notifyDataSetChanged();
                                })
                                .isSelectRow(true));

                        for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : transApply.INFO) {
                            Row row = listView1.newRow();
                            row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                            row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                            row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
                            row.setTag(bill);
                            if (bill.INFO.YN_APPLY) {
                                row.setSuccessBackgroundColor();
                            } else {
                                row.setErrorBackgroundColor();
                            }
                        }

                        listView1.notifyDataSetChanged();
                    })
                    .setTitle(R.string.dlg_title_trans_result)
                    .removeNegativeButton()
                    .show();
        } else {
            // On an unsuccessful response, the error body text is shown as-is in a simple dialog.
            String errText = response.errorBody().string();
            UsDlgSimple.build(context)
                    .setMsg(errText)
                    .show();
        }
        // False is returned whenever a dialog was shown, for a partial failure as well as an error
        // response.
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> checkedList) throws IOException {
        // Deletes the local bill identified by each checked row's DT_BILL and CD_BILL, then
        // reports success.
        for (Row row : checkedList) {
            DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(
                    row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText()).execute();
        }
        return true;
    }

    /**
     * Cancelling a transfer online is not supported, so the request is declined with false.
     */
    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> checkedList) throws IOException {
        // 6. 지원하지 않음.
        return false;
    }

    @Override
    public void onExceptionAction(Context context, Object exptionData) {
        // Only a RowList is handled. The listed bills are sent to the server, which reports which
        // of them it already holds, and those are marked transferred locally.
        if (exptionData instanceof RowList) {
            RowList rows = (RowList) exptionData;
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                int count;

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    UsList<Bill> insps = new UsList<>();
                    for (Row row : rows) {
                        String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                        String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                        insps.add(new Bill(DT_BILL, CD_BILL));
                    }

                    Call<UsList<Bill>> call = Rest.USUNG_SHOP.enter_checkTrans(insps);
                    Response<UsList<Bill>> response = call.execute();
                    if (response.isSuccessful()) {
                        UsList<Bill> transedBills = response.body();
                        for (Bill q : transedBills) {
                            // TEMP0 of 'Y' marks a bill the server already has. It is flagged
                            // transferred with the server's DT_TRANS and a fixed remark saying the
                            // transfer completed without a server response.
                            if (StringUtils.equals(q.TEMP0, "Y")) {
                                DefStaticQueryService.SHOP_ENTER_INSPECTION
                                        .updateTrans(true, q.DT_TRANS, "서버응답 없음으로 인한 전송완료", q.DT_BILL, q.CD_BILL)
                                        .execute();
                                count++;
                            }
                        }
                        // True only when at least one bill was updated, so the success toast
                        // appears only then.
                        return count != 0;
                    }
                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        UsToast.show(context, R.string.msg_trans_success);
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase impl, String offsetDate, Boolean YN_TRANS) {
        // A null flag becomes '%', which LIKE matches for any YN_TRANS value; true and false map
        // to 'Y' and 'N'.
        String ynTrans;
        if (YN_TRANS == null) {
            ynTrans = "%";
        } else {
            ynTrans = YN_TRANS ? "Y" : "N";
        }
        // Details go first, picked by CD_BILL from the masters that match the flag and work date;
        // once those masters are deleted, this subquery would find nothing.
        impl.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET " +
                "       WHERE CD_BILL IN  " +
                " (SELECT CD_BILL " +
                "                                  FROM SHOP_ENTER_INSPECTION_MST " +
                "                                 WHERE YN_TRANS LIKE ? " +
                "                                   AND DT_WORK <= ? " +
                "                                 ) ", new Object[]{ynTrans, offsetDate});
        // Removes the matching masters, those with DT_WORK on or before offsetDate.
        impl.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_MST " +
                "       WHERE YN_TRANS LIKE ? " +
                "           AND DT_WORK <= ? ", new Object[]{ynTrans, offsetDate});
        // Then removes any detail left without a master on the full seven-column key.
        impl.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET " +
                "      WHERE NOT EXISTS ( " +
                "                        SELECT 'X' FROM SHOP_ENTER_INSPECTION_MST EM " +
                "                          WHERE EM.CD_COMPANY  = SHOP_ENTER_INSPECTION_DET.CD_COMPANY  AND EM.CD_DEPART = SHOP_ENTER_INSPECTION_DET.CD_DEPART " +
                "                            AND EM.CD_CUSTOMER = SHOP_ENTER_INSPECTION_DET.CD_CUSTOMER AND EM.CD_USER   = SHOP_ENTER_INSPECTION_DET.CD_USER " +
                "                            AND EM.DS_MACHINE  = SHOP_ENTER_INSPECTION_DET.DS_MACHINE  AND EM.DT_BILL   = SHOP_ENTER_INSPECTION_DET.DT_BILL AND EM.CD_BILL = SHOP_ENTER_INSPECTION_DET.CD_BILL " +
                "                        ) ");
        // Records the offset date used for this cleanup together with the table names and the
        // current timestamp.
        impl.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'SHOP_ENTER_INSPECTION_MST | SHOP_ENTER_INSPECTION_DET', CURRENT_TIMESTAMP)",
                new Object[]{offsetDate});
    }

    @Override
    public void onTransPopupSearchClicked(Context context, final UsList<View> viewList, final UsListView listView, final Form_Def_Cmn_Trans.TransPopupListener listener, Action.P0 onActionPopup) {
        // The search views are taken as the first edit text and the first date view in viewList. A
        // blank box number falls back to the normal date-range redraw.
        final UsEditText et_boxNum = (UsEditText) viewList.find(v -> v instanceof UsEditText);
        final UsDateView dv_bill = (UsDateView) viewList.find(v -> v instanceof UsDateView);
        if (StringUtils.isBlank(et_boxNum.getText())) {
            listener.requestReDraw();
        } else {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                JsonArray array;

                @Override
                protected void onPreExecute() {
                    // Clears the list on the UI thread before the background query runs.
                    listView.clear();
                }

                /**
                 * 스레드에서 부르는 함수다.
                 */
                @Override
                public Boolean doInBackground()
                        throws IOException,
                        UsRetrofit.ResponseException,
                        DefConst.MappingListNotFoundException {
                    String startDate = dv_bill.getFromDateText();
                    String endDate = dv_bill.getToDateText();
                    String boxNum = et_boxNum.getText();
                    // Bills not yet transferred are searched locally by box number; transferred
                    // ones through the REST call.
                    if (!listener.YN_TRANS) {
                        array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransListByBoxNum(startDate, endDate, false, true, boxNum)
                                .execute();
                    } else {
                        Call<JsonArray> call
                                = Rest.USUNG_SHOP.enter_getBillListByBoxNum(startDate, endDate, boxNum);
                        Response<JsonArray> response = call.execute();
                        if (response.isSuccessful()) {
                            array = response.body();
                        }
                    }

                    // The array stays null after an unsuccessful response, so the result is false
                    // and the empty-result toast is shown.
                    return array != null && array.size() > 0;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        for (JsonElement jo : array) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.YN_TRANS).setText(jo, "YN_TRANS");
                            row.cell(DefHeader.DT_BILL).setText(jo, "DT_BILL");
                            row.cell(DefHeader.CD_BILL).setText(jo, "CD_BILL");
                            row.cell(DefHeader.QT_TARGET).setText(jo, "QT_TARGET");
                            row.cell(DefHeader.QT).setText(jo, "QTY");
                            row.cell(DefHeader.DT_WORK).setText(jo, "DT_WORK");

                            int codeCount = DefRest.getInt(jo, "QT_STYLE");
                            String dsStyles = DefRest.getString(jo, "DS_STYLE");
                            Cell cell = row.cell(DefHeader.DS_PROD_INFO);
                            if (codeCount != 0) {
                                dsStyles = context.getString(R.string.msg_single_and_others, dsStyles, codeCount);
                            }
                            cell.setText(dsStyles);

                            row.cell(DefHeader.DT_TRANS).setText(jo, "DT_TRANS");
                            row.cell(DefHeader.DS_TRANS).setText(jo, "DS_TRANS");
                        }
                        listView.notifyDataSetChanged();
                    } else {
                        UsToast.show(context, R.string.msg_empty_found);
                    }
                    // The popup action runs after both outcomes.
                    onActionPopup.apply();
                }
            });
        }
    }

    @Override
    protected boolean saveState(JsonObject jsonObject) {
        // State is written only when products are loaded, and then holds the department, the
        // to-date as DT_BILL and the full product list.
        if (mProductList.size() > 0) {
            jsonObject.addProperty("CD_DEPART", DefSetting.CD_DEPART);
            jsonObject.addProperty("DT_BILL", mDvBill.getToDateText());
            jsonObject.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;
        }
        return false;
    }

    @Override
    protected void restoreState(JsonObject jsonObject) {
        // Only DT_BILL and the product list are read back; the stored CD_DEPART is not used here.
        String DT_BILL = DefRest.getString(jsonObject, "DT_BILL");
        mDvBill.setDate(DT_BILL);
        // Refills the existing list with the restored products and then redraws the main list
        // from them.
        ProductList<Info_Products> restored = ProductList.fromJsonArray(jsonObject.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Products.class);
        mProductList.clear();
        for (Product<Info_Products> product : restored) {
            mProductList.add(product);
        }
        mListView.reDraw();
    }

    /**
     * 스캐너를 초기화 한다.
     */
    @Override
    final public boolean initializeScanner(boolean forceMobile) {
        // After the shared initialization, continuous reading and the only-new-tag setting are
        // turned on for this screen; the override is final.
        super.initializeScanner(forceMobile);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);

        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Clears scanner state, both views and the products, then redraws so the main list shows
        // the empty state. save's success path reuses this reset.
        ScannerHelper.Clear();
        mListView.clear();
        mCountView.clear();

        mProductList.clear();
        mListView.reDraw();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // The count view becomes the scanner status view, and the bill date is display-only; its
        // button opens the box dialog instead.
        setScannerStatusView(mCountView);
        mDvBill.setDateEnabled(false);

        // The clear button gets a condition that is true only while products are loaded.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        setBottomButton(R.string.common_search,
                v -> {
                    // TEST (Temp)
                    onScannerRfidcode("306F482C412035C005F5E82F9014D200");
                    onScannerRfidcode("306F482C4120358005F5EB412014D200");
                    onScannerRfidcode("306F482C4120360005F5E4396014D200");
                    onScannerRfidcode("306F482C4110764005F5E2574014D200");
                    onScannerRfidcode("306F482C41307DC005F5E2916014D200");
                    onScannerRfidcode("306F482C4130BC0005F5E3D68014D200");
                    onScannerRfidcode("306F482C4130BC0005F5E3868014D200");
                    onScannerRfidcode("306F482C41201BC005F5E2254014D200");
                    onScannerRfidcode("306F482C41203D4005F61C2E6054D200");
                    onScannerRfidcode("306F482C41203D4005F61BAF6054D200");
                    onScannerRfidcode("306F482C4120420005F5F6EA7014D200");
                    onScannerRfidcode("306F482C4120870005F5E8632014D200");
                    onScannerRfidcode("306F482C4120884005F5E1F97014D200");
                    onScannerRfidcode("306F482C412013C005F5E1447014D200");
                    onScannerRfidcode("306F482C4120138005F5E15C0014D200");
                    onScannerRfidcode("306F482C4120134005F5E1163014D200");
                    onScannerRfidcode("306F482C41305F0005F5E1823014D200");
                    onScannerRfidcode("306F482C41107E0005F5E1325014D200");
                    onScannerRfidcode("306F482C4110808005F5E2BB4014D200");
                    onScannerRfidcode("306F482C41302FC005F5E6B15014D200");
                    onScannerRfidcode("306F482C411095C005F5EC571014D200");
                    onScannerRfidcode("306F482C41307E0005F5E1363014D200");
                    onScannerRfidcode("306F482CB3D0AB4005F5E1312024D200");
                    onScannerRfidcode("306F482C4110174005F5E3D54014D200");
                    onScannerRfidcode("306F482C411018C005F5E8246014D200");
                    onScannerRfidcode("306F482C41201B8005F5E14F7014D200");
                    onScannerRfidcode("306F482C41201CC005F5E2102014D200");
                    onScannerRfidcode("306F482C4140630005F5E2A33014D200");
                    onScannerRfidcode("306F482BC8000B0005F5E1E51014D200");
                }
        );
        // Save asks for confirmation, then runs validateSave in the background. On true it toasts
        // and resets the screen; on false it redraws so rows flagged applied by a partial save
        // update; a null result does nothing.
        setBottomButton(R.string.btn_save,
                v -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        return validateSave();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result != null) {
                            if (result) {
                                UsToast.show(root, R.string.msg_save_success);
                                onCustomerDepartChanged();
                            } else {
                                mListView.reDraw();
                            }
                        }
                    }
                }))
                        .setNegativeButton()
                        .setMsg(R.string.msg_confirm_save)
                        .show()
        );

        // The close button is given mProductList.
        setBottomButtonToClose(mProductList);

        // Opens the box dialog, where waybill numbers are entered or scanned to load their
        // expected products.
        mDvBill.setOnButtonClickListener(v -> {
            UsDlgListView
                    .build(root, new UsDlgListView.OnLayoutInflateListener() {
                        UsEditText et;
                        UsListView listView;

                        @Override
                        public boolean onScanBarcode(String barcode) {
                            // A barcode scanned while the dialog listens is treated as a box
                            // number.
                            searchBoxNumber(barcode);
                            return true;
                        }

                        @Override
                        public void onLayoutInflated(final UsDlgListView dialog, final UsListView listView) {
                            et = dialog.addView(UsEditText.class);
                            et.setTitle(R.string.common_waybill_num);
                            et.useSideButton(true);
                            et.setAllCaps(true);
                            // Enter triggers the side button, which searches the typed number and
                            // then empties the field.
                            et.setOnKeyEnterDownListener(text -> et.performButtonClick());
                            et.setOnButtonClickListener(view -> {
                                searchBoxNumber(et.getText());
                                et.setText("");
                            });

                            this.listView = listView;
                            listView.setAdapter(adapter -> adapter.addHeader(DefHeader.Check)
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_waybill_num).setWidth(180).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.QT_TARGET)
                                    .addHeader(DefHeader.QT_INSP));
                            // Rebuilds one dialog row per distinct seq in mProductList, so
                            // reopening the dialog shows the boxes loaded before.
                            for (String seq : mProductList.distinct(Product.Field.SEQ)) {
                                ProductList<Info_Products> tempList = mProductList.findAll(Product.Field.SEQ, seq);

                                Row row = listView.newRow();
                                row.cell(DefHeader.CD_BILL).setText(seq);

                                // Target is the sum of expected UIDs across the box's products.
                                // For example, two SKUs expecting 3 and 2 UIDs give 5.
                                int qtyTarget = tempList.<Info_Products>size(product -> product.INFO.PRODUCTS.size());
                                int qtyInsp = tempList.sizeOfCode();

                                row.cell(DefHeader.QT_TARGET).setIntText(qtyTarget);
                                row.cell(DefHeader.QT_INSP).setIntText(qtyInsp);

                                // A box with any saved product is shown as success; otherwise a
                                // normal background means target equals inspected, and error means
                                // it does not.
                                if (tempList.find(p -> p.INFO.YN_APPLY) != null) {
                                    row.setSuccessBackgroundColor();
                                } else {
                                    if (qtyTarget == qtyInsp) {
                                        row.setNormalBackgroundColor();
                                    } else {
                                        row.setErrorBackgroundColor();
                                    }
                                }
                            }

                            listView.notifyDataSetChanged();
                        }

                        private void searchBoxNumber(final String seq) {
                            // 박스검색 갯수를 제한한다.
                            if (listView.rows().size() >= 10) {
                                UsToast.show(root, R.string.msg_warning_max_insp, 10);
                                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                                return;
                            }

                            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                                String DT_BILL;

                                @Override
                                public JsonArray doInBackground() throws UsRetrofit.ResponseException //
                                {
                                    JsonArray arr = null;

                                    // 스캔된 시퀀스가 리스트에 있는지 유무를 파악 후 검색.
                                    Integer errMsgResId = null;
                                    // A box already in the dialog is refused before any query
                                    // runs.
                                    if (listView.row(DefHeader.CD_BILL, seq) != null) {
                                        errMsgResId = R.string.msg_already_added_box_it;
                                    }

                                    if (errMsgResId == null) {
                                        // The master row must exist; its DT_BILL is used for every
                                        // product loaded from this box.
                                        JsonObject object = DefStaticQueryService.SHOP_ENTER_INSPECTION.getMaster(seq).execute();
                                        if (object != null) {
                                            DT_BILL = DefRest.getString(object, "DT_BILL");
                                        } else {
                                            errMsgResId = R.string.msg_not_found_box_number_it;
                                        }
                                    }

                                    int tempCount = 0;
                                    if (errMsgResId == null) {
                                        // Rows with a blank UID or YN_RFID false are counted and
                                        // skipped as non-RFID items. Any RFID UID already in
                                        // mProductList, under any box, stops the loop with an
                                        // error.
                                        arr = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTargetDetail(seq).execute();

                                        for (JsonElement json : arr) {
                                            if (StringUtils.isBlank(DefRest.getString(json, "CD_UID")) || !DefRest.getBool(json, "YN_RFID")) {
                                                tempCount++;
                                                continue;
                                            }
                                            if (mProductList.find(Product.Field.CODE, DefRest.getString(json, "CD_UID")) != null) {
                                                errMsgResId = R.string.msg_already_contains_is_at;
                                                break;
                                            }
                                        }
                                    }

                                    // When every row is non-RFID, nothing is loaded. An empty
                                    // array also lands here, because its size 0 equals a tempCount
                                    // of 0.
                                    if (arr != null && arr.size() == tempCount) {
                                        UsToast.show(root, "비RFID 상품만 담긴 박스번호입니다.");
                                        arr = null;
                                    }

                                    // The error message is formatted with the box number, and a
                                    // null return tells onPostExecute to load nothing.
                                    if (errMsgResId != null) {
                                        UsToast.show(root, errMsgResId, seq);
                                        arr = null;
                                    }

                                    return arr;
                                }

                                @Override
                                protected void onPostExecute(JsonArray arr) {
                                    // The success or fail sound is chosen from whether any rows
                                    // were accepted.
                                    ScannerHelper.playSound(arr != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                                    if (arr != null) {
                                        for (JsonElement json : arr) {
                                            // Outside department V, only 32-character UIDs are
                                            // used, converted to a barcode and then to a product
                                            // code; department V builds the product from the row's
                                            // style, colour and size instead.
                                            String CD_UID = DefRest.getString(json, "CD_UID");
                                            // V 부서가 아니면 32자리 코드만 처리한다.
                                            if (DefSetting.CD_DEPART.equals("V") || CD_UID.length() == 32) {
                                                // 스캔된 품목을 고유코드로 변환한다.
                                                Product<Info_Products> product;
                                                if (DefSetting.CD_DEPART.equals("V")) {
                                                    product = new Product<>(DefRest.getString(json, "CD_STYLE"), DefRest.getString(json, "CD_COLOR"), DefRest.getString(json, "CD_SIZE"));
                                                } else {
                                                    String barcode = UsCommon.convertTo88Barcode(CD_UID);
                                                    product = new Product<>(ProductUtil.convertBarcode(barcode));
                                                }
                                                product.seq = seq;
                                                product.dm_read = 0;
                                                // Matching on seq plus product code merges rows of
                                                // one SKU in one box. For example, a second UID of
                                                // the same SKU is appended to the first product's
                                                // PRODUCTS, and the contains check keeps it from
                                                // being added twice.
                                                Product<Info_Products> reProduct = mProductList.find(Product.Field.SEQ_PRODUCT_CODE, product.get(Product.Field.SEQ_PRODUCT_CODE));
                                                if (reProduct == null) {
                                                    product.INFO = new Info_Products();
                                                    product.INFO.DT_BILL = DT_BILL;
                                                    product.INFO.NO_LINE = DefRest.getString(json, "NO_LINE");
                                                    product.INFO.PRODUCTS.add(CD_UID);
                                                    mProductList.add(product);
                                                } else {
                                                    if (!reProduct.INFO.PRODUCTS.contains(CD_UID)) {
                                                        reProduct.INFO.PRODUCTS.add(CD_UID);
                                                    }
                                                    product = reProduct;
                                                }

                                                // 이미 검수된 수량은 읽은 코드로 추가한다.
                                                if (DefRest.getInt(json, "QTY") != 0) {
                                                    // A nonzero QTY means the UID was inspected before,
                                                    // so it is counted as already read.
                                                    product.qty += 1;
                                                    product.addCode(CD_UID);
                                                }
                                            }
                                        }

                                        // The new box row takes its counts from mProductList:
                                        // target from expected UIDs and inspected from read codes.
                                        Row row = listView.newRow();

                                        row.cell(DefHeader.CD_BILL).setText(seq);

                                        row.cell(DefHeader.QT_TARGET).setIntText(mProductList.findAll(Product.Field.SEQ, seq).<Info_Products>size(product -> product.INFO.PRODUCTS.size()));
                                        row.cell(DefHeader.QT_INSP).setIntText(mProductList.findAll(Product.Field.SEQ, seq).size(Product::sizeCodes));

                                        // A newly added box always gets the error background here;
                                        // the counts only set the colour when the dialog is
                                        // reopened.
                                        row.setErrorBackgroundColor();
                                        listView.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                        // Needs at least one checked row. After confirmation, it removes those
                        // rows and every product loaded for their box numbers.
                        private void deleteSelection() {
                            final RowList checkedRow = listView.getCheckedRow();
                            if (checkedRow.size() == 0) {
                                UsToast.show(root, R.string.msg_no_selected);
                                return;
                            }

                            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                                for (Row row : checkedRow) {
                                    listView.removeRow(row);
                                    mProductList.removeAll(Product.Field.SEQ, row.cell(DefHeader.CD_BILL).getText());
                                }
                                listView.notifyDataSetChanged();
                            }).setMsg(R.string.msg_confirm_delete_selected)
                                    .setNegativeButton()
                                    .show();
                        }

                        /**
                         * 다이얼로그 표시 후 중립 버튼에 선택 삭제를 연결한다.
                         */
                        @Override
                        public void onShowingDailog(AlertDialog alertDialog, Button positiveButton, Button negativeButton) {
                            // The listener is set on the shown dialog's neutral button, which
                            // replaces the default handler, so deleting a selection leaves the
                            // dialog open.
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> deleteSelection());
                        }

                        @Override
                        public void onPositiveBtnClick(UsListView listView) {
                            // Confirming the dialog resets scanner and count state and redraws the
                            // main list from the current mProductList.
                            ScannerHelper.Clear();
                            mCountView.clear();

                            mListView.reDraw();
                        }
                    })
                    .setTitle(getString(R.string.submenu_title_shop_enter_inspection) + " " + getString(R.string.common_list) + " (10박스 까지 가능)")
                    .setNeutralButton(R.string.btn_delete_selection)
                    .removeNegativeButton()
                    .listenScanner()
                    .show();
        });

        // The main list is bound to mProductList and the count view; displayProduct keeps one row
        // per product.
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Products>(mProductList, mCountView) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_BILL, R.string.common_waybill_num, 90)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(165))
                        .addHeader(DefHeader.QT_TARGET, R.string.header_qt_delivery, 40)
                        .addHeader(DefHeader.QTY, R.string.common_qt_insp, 40)
                        .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Products> product) {
                // A row is found by its product, or created once with the box number and display
                // code; its counts and colour are refreshed on every call.
                Row row = adapter.row(product);
                if (row == null) {
                    row = adapter.newRow();
                    row.setTag(product);
                    row.cell(DefHeader.CD_BILL).setText(product.seq);
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    row.setTag(product);
                }

                // Target is the number of expected UIDs and QTY the number read. For example, 3
                // expected with 2 read shows error, 3 read shows normal, and a saved product shows
                // success.
                row.cell(DefHeader.QT_TARGET).setIntText(product.INFO.PRODUCTS.size());
                row.cell(DefHeader.QTY).setIntText(product.sizeCodes());

                if (product.INFO.YN_APPLY) {
                    row.setSuccessBackgroundColor();
                } else {
                    if (product.INFO.PRODUCTS.size() == product.sizeCodes()) {
                        row.setNormalBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }

            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // Lets the base class run its redraw, then draws each product.
                super.onReDrawAll(adapter);
                for (Product<Info_Products> product : mProductList) {
                    displayProduct(adapter, product);
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsQtyTargetList) {

            }
        });
    }

    /**
     * Runs on the background thread. An empty product list shows a dialog with the fail sound and
     * returns false.
     */
    final boolean validateSave() {
        String errMsg = null;
        if (mProductList.size() < 1) {
            errMsg = "저장 가능한 작업내역이 없습니다.";
        }

        final String title = "알림";
        if (!StringUtils.isBlank(errMsg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root)
                    .setTitle(title)
                    .setMsg(errMsg)
                    .removeNegativeButton()
                    .show();
            return false;
        }

        // 2. 상품 파싱 유효성 확인
        boolean isSuccess = mProductList.validateParsing(root, mCountView);

        // 3. 읽은 코드가 이미 다른 전표에 사용되었는지 확인
        if (isSuccess) {
            // The query looks up whether any read UID already appears in another bill. Each hit
            // shows this screen's box for that UID next to the conflicting bill date and number.
            isSuccess = mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Products>() {
                @Override
                public void onInitialize(UsListAdapter adapter) {
                    adapter.addHeader(DefHeader.TEMP0, Properties.build(R.string.form_def_shop_enter_inspection_cd_bill, 115).setGravity(Gravity.START))
                            .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_include_dt_bill)
                            .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_include_cd_bill);
                }

                @Override
                public void onNewDisplay(Row row, JsonElement jsonElement) {
                    Product<Info_Products> product = mProductList.find(Product.Field.CODE, DefRest.getString(jsonElement, "CD_UID"));
                    row.cell(DefHeader.TEMP0).setText(product != null ? product.seq : null);
                    row.cell(DefHeader.DT_BILL).setText(jsonElement, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(jsonElement, "CD_BILL");
                }

                @Override
                public SelectExecuter.RetArray onExecute(List<String> list) {
                    return DefStaticQueryService.SHOP_ENTER_INSPECTION.checkIsUsedUids(null, null, list);
                }
            });
        }

        // save runs only when both checks pass, because && short-circuits.
        return isSuccess && save();
    }

    /**
     * Saves each box separately, using only products not yet applied. Existing local rows for that
     * bill are deleted first, so saving a box again replaces its master and details.
     */
    private boolean save() {
        boolean isSuccess = false;
        final String DT_WORK = mDvBill.getDateText();

        for (final String seq : mProductList.distinct(Product.Field.SEQ)) {
            final UsList<Product<Info_Products>> rowList
                    = mProductList.findAll(product -> product.seq.equals(seq) && !product.INFO.YN_APPLY);
            // A box whose products are all saved, or whose unsaved products have no read codes, is
            // skipped and left untouched.
            if (rowList.size() == 0 || rowList.sum(products -> products.getCodes().size()) == 0) continue;

            // DT_BILL comes from the first product; all products of one box were given the same
            // master date when loaded.
            final String DT_BILL = rowList.get(0).INFO.DT_BILL;

            DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(DT_BILL, seq).execute();

            DefStaticQueryService.SHOP_ENTER_INSPECTION.insertMaster(params ->
                    params.newRow()
                            .add("DT_BILL", DT_BILL)
                            .add("CD_BILL", seq)
                            .add("DT_WORK", DT_WORK)
                            .insert()).execute();

            // Writes read codes and then unread expected codes. Afterwards every product written
            // is flagged YN_APPLY, so scans and later saves skip it.
            DefStaticQueryService.SHOP_ENTER_INSPECTION.insertDetail(params -> {
                for (Product<Info_Products> product : rowList) {
                    // RFID로 읽은 코드 저장
                    for (String code : product.getCodes()) {
                        // Read codes get QTY 1, and QT_TARGET 1 only when the code is in the
                        // expected list.
                        params.newRow()
                                .add("DT_BILL", DT_BILL)
                                .add("CD_BILL", seq)
                                .add("NO_LINE", product.INFO.NO_LINE)
                                .add("CD_STYLE", product.style)
                                .add("CD_COLOR", product.color)
                                .add("CD_SIZE", product.size)
                                .add("CD_UID", code)
                                .add("QT_TARGET", product.INFO.PRODUCTS.contains(code) ? 1 : 0)
                                .add("QTY", 1)
                                .add("DM_READ", product.dm_read)
                                .insert();
                    }

                    // RFID로 못 읽은 코드 저장
                    for (String code : product.INFO.PRODUCTS) {
                        // Expected codes not read get QT_TARGET 1 and QTY 0. For example, expected
                        // {a, b, c} with {a, b} read gives rows a 1/1, b 1/1 and c 1/0.
                        if (!product.containsCode(code)) {
                            params.newRow()
                                    .add("DT_BILL", DT_BILL)
                                    .add("CD_BILL", seq)
                                    .add("NO_LINE", product.INFO.NO_LINE)
                                    .add("CD_STYLE", product.style)
                                    .add("CD_COLOR", product.color)
                                    .add("CD_SIZE", product.size)
                                    .add("CD_UID", code)
                                    .add("QT_TARGET", 1)
                                    .add("QTY", 0)
                                    .add("DM_READ", product.dm_read > 0 ? product.dm_read : 0L)
                                    .insert();
                        }
                    }

                }
                // ui 잠금
                rowList.loop(product -> product.INFO.YN_APPLY = true);
            }).execute();
            // True once any box has been written, so one saved box makes the whole save succeed.
            isSuccess = true;
        }

        // Nothing qualified, so the no-work toast is shown and false goes back to validateSave.
        if (!isSuccess) {
            UsToast.show(root, R.string.msg_no_work);
        }

        return isSuccess;
    }

    @Override
    public boolean onScannerRfidcode(String rfid) {
        // Delegates to the two-argument form with a fixed mac value, which that form does not
        // read.
        return onScannerRfidcode(rfid, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(final String rfid, String mac) {
        // Reads are ignored until a box is loaded.
        if (mProductList.size() == 0) {
            return false;
        }

        // Picks the first unsaved product that expects this UID and has not read it yet. Repeat
        // reads and UIDs expected by no loaded box return false.
        Product<Info_Products> product = mProductList.find(product1 -> !product1.INFO.YN_APPLY && product1.INFO.PRODUCTS.contains(rfid) && !product1.getCodes().contains(rfid));
        if (product != null) {
            product.addCode(rfid);
            product.qty += 1;
            // dm_read records only the first read's time; later reads keep it, and save writes it
            // to DM_READ.
            if (product.dm_read <= 0) {
                product.dm_read = System.currentTimeMillis();
            }
            // Redraws only this product's row.
            mListView.displayObject(product);
            return true;
        }

        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String seq) {
        // Handled like a plain RFID read; seq is not used.
        return onScannerRfidcode(code, "");
    }
}
