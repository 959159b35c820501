/*
 * Drives a takeover-confirm screen: the user picks a target order product in a dialog, and its
 * expected RFID EPCs are loaded into mProductList and mTargetListSet. RFID scans then add each
 * first read of an expected EPC to its product, while mEpcMap records every TID seen per EPC. Save
 * replaces the target's rows in FACT_TAKEOVER_CONFIRM_MST with the scanned tags. The transmit
 * callbacks send unsent local rows grouped by order and product, cancel them online, reconcile
 * local flags with online state and purge old rows. A target must be selected before scans count,
 * and onCustomerDepartChanged resets all of this shared state.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Codes;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Ssdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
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
import com.ixmenex.fnf.webservice.model.Info_Takeover;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * The type argument LinkedList<Uid<String>> is the INFO of every Product in mProductList, holding
 * the Uids scanned so far, while the product's codes hold the expected EPCs;
 * OnlineCheckableLocalWork supplies the transmit, cancel, purge and reconcile callbacks below.
 */
public class Form_Fact_Takeover_Confirm extends Form_Default_Inspection_Layout_Mst<LinkedList<Uid<String>>>
        implements OnlineCheckableLocalWork {

    /**
     * The selected target order product; null means nothing is selected, which scanCheck,
     * validateSave and delete all test. It is set in onPositiveBtnClick and cleared in
     * onCustomerDepartChanged.
     */
    Info_Takeover mTargetTakeover;
    /**
     * Every expected EPC of the current target, filled in settingTargetProducts; onScannerRfidcode
     * silently ignores any scanned EPC not in this set.
     */
    Set<String> mTargetListSet = new HashSet<>();
    /**
     * Maps each read EPC to the TIDs read with it. A key's presence marks the EPC as read for the
     * RFID tab colors, and a list longer than one marks it as duplicated in save.
     */
    Map<String, List<String>> mEpcMap = new HashMap<>();

    //region Static Database
    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades from version 0 or 1 add the index; getTableVersion returns 2, and IF NOT
        // EXISTS keeps this harmless when onCreateTable already built it.
        if (oldVersion == 0 || oldVersion == 1) {
            db.execSQL(
                    " CREATE INDEX IF NOT EXISTS IDX_FACT_TAKEOVER_CONFIRM_MST_01 ON FACT_TAKEOVER_CONFIRM_MST ( " +
                            " CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, CD_STYLEDEGREE, CD_USER ) ");
        }
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        // The primary key includes NO_SEQ, which save renumbers from 1 on each save, together with
        // CD_RFIDUID. YN_TRANS defaults to 'N', so freshly saved rows count as unsent until a
        // transmit result updates them.
        db.execSQL( "CREATE TABLE IF NOT EXISTS FACT_TAKEOVER_CONFIRM_MST (" +
                " CD_COMPANY      TEXT NOT NULL," +
                " CD_DEPART       TEXT NOT NULL," +
                " CD_CUSTOMER \tTEXT NOT NULL," +
                " DS_MACHINE      TEXT NOT NULL," +
                " CD_STYLEDEGREE  TEXT NOT NULL," +
                " NO_SEQ          TEXT NOT NULL," +
                " DT_ORDER        TEXT NOT NULL," +
                " CD_ORDERSEQ     TEXT NOT NULL," +
                " CD_STYLE        TEXT NOT NULL," +
                " DS_DEGREE       TEXT NOT NULL," +
                " CD_COLOR        TEXT NOT NULL," +
                " CD_SIZE         TEXT NOT NULL," +
                " CD_RFIDUID      TEXT NOT NULL," +
                " DS_RFIDTID      TEXT ," +
                " DT_CONFIRM      TEXT ," +
                " YN_CONFIRM      TEXT ," +
                " YN_TRANS        TEXT NOT NULL DEFAULT 'N'," +
                " DT_TRANS        TEXT ," +
                " DS_TRANS        TEXT ," +
                " CD_USER         TEXT NOT NULL," +
                "   CONSTRAINT FACT_TAKEOVER_CONFIRM_MST PRIMARY KEY ( " +
                " CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, CD_STYLEDEGREE, NO_SEQ, DT_ORDER, CD_RFIDUID, CD_USER ) " +
                ")" );
        // The same index as the upgrade path, so fresh installs and upgraded databases end up with
        // identical indexes.
        db.execSQL(
                " CREATE INDEX IF NOT EXISTS IDX_FACT_TAKEOVER_CONFIRM_MST_01 ON FACT_TAKEOVER_CONFIRM_MST ( " +
                        " CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, CD_STYLEDEGREE, CD_USER ) ");
    }
    //endregion

    //region Transmit
    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // CD_ORDER shows the order number (CD_STYLEDEGREE). CD_COLOR and CD_SIZE are hidden but
        // still needed, because send, delete and cancel read them back from the row cells as part
        // of the key.
        adapter
                .addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.CD_ORDER, Properties.build().setWidth(150).setTitleRes(R.string.order_number).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_COLOR, Properties.build().setVisible(false))
                .addHeader(DefHeader.CD_SIZE, Properties.build().setVisible(false))
                .addHeader(DefHeader.DT_WORK, Properties.build().setTitleRes(R.string.common_takeover_confirm_date))
                .addHeader(DefHeader.CD_PROD, Properties.build().setTitleRes(R.string.header_cd_prod_info).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.qty_takeover1))
                .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_qt_insp))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS);
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String name, String customer, Boolean existsNetwork) throws IOException {
        // With a network the rows come from the server list and are all marked YN_TRANS "Y". The
        // server fields map crosswise: DS_TARGET fills CD_COLOR, DS_CUSTOMER fills CD_SIZE,
        // CD_CUSTOMER fills CD_PROD, TEMP1 and TEMP2 hold the quantities, and TEMP0 holds the
        // remark.
        if (existsNetwork) {
            Response<UsList<Bill>> response =
                    Rest.USUNG_FACT.fact_takeover_getTransList(name, customer).execute();

            // An unsuccessful response returns false before any row is added.
            if (!response.isSuccessful())
                return false;

            for (Bill bill: response.body()) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.CD_ORDER).setText(bill.CD_TARGET);
                row.cell(DefHeader.CD_COLOR).setText(bill.DS_TARGET);
                row.cell(DefHeader.CD_SIZE).setText(bill.DS_CUSTOMER);
                row.cell(DefHeader.DT_WORK).setText(bill.DT_WORK);
                row.cell(DefHeader.CD_PROD).setText(bill.CD_CUSTOMER);
                row.cell(DefHeader.QT_TARGET).setText(bill.TEMP1);
                row.cell(DefHeader.QTY).setText(bill.TEMP2);
                row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(bill.TEMP0);
            }
        } else {
            // Without a network the local transmit list is used instead; entries whose
            // CD_STYLEDEGREE is blank have no order number to key on and are skipped.
            for (JsonElement element: StaticQueryService.FACT_TAKEOVER_CONFIRM.getTransList(name, customer, existsNetwork).execute()) {
                if (StringUtils.isBlank(DefRest.getString(element, "CD_STYLEDEGREE")))
                    continue;

                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
                row.cell(DefHeader.CD_ORDER).setText(element, "CD_STYLEDEGREE");
                row.cell(DefHeader.DT_WORK).setText(element, "DT_CONFIRM");
                row.cell(DefHeader.CD_PROD).setText(element, "CD_PROD");
                row.cell(DefHeader.CD_COLOR).setText(element, "CD_COLOR");
                row.cell(DefHeader.CD_SIZE).setText(element, "CD_SIZE");
                row.cell(DefHeader.QT_TARGET).setText(element, "QT_TARGET");
                row.cell(DefHeader.QTY).setText(element, "QTY");
                row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
            }
        }
        // True means the list was filled, possibly with zero rows.
        return true;
    }

    @Override
    public boolean onTransSendButtonClicked(Context context, RowList checkedRows) throws IOException {
        // One Bill per checked row. Its INFO is a list of Ssdcs groups, one per style, degree,
        // color and size, and each group's Info_Codes.CODES collects RFID UIDs.
        UsList<Bill<UsList<Ssdcs<Info_Codes>>>> list = new UsList<>();

        for (Row row : checkedRows) {
            Bill<UsList<Ssdcs<Info_Codes>>> bill = new Bill<>(new UsList<Ssdcs<Info_Codes>>());
            // These four values (order, product, color, size) are the same key that getDetails,
            // updateTransFromConfirmMaster and delete use, so they must come from the same cells.
            bill.CD_TARGET = row.cell(DefHeader.CD_ORDER).getText();
            bill.DT_BILL = row.cell(DefHeader.DT_WORK).getText();
            bill.TEMP0 = row.cell(DefHeader.CD_PROD).getText();
            bill.TEMP1 = row.cell(DefHeader.CD_COLOR).getText();
            bill.TEMP2 = row.cell(DefHeader.CD_SIZE).getText();
            bill.YN_RFID = true;

            // Every local row returned for the key contributes exactly one RFID UID to the bill.
            for(JsonElement jsonElement : StaticQueryService.FACT_TAKEOVER_CONFIRM.getDetails(
                    bill.CD_TARGET, bill.TEMP0, bill.TEMP1, bill.TEMP2, true).execute()) {
                Ssdcs<Info_Codes> detail = new Ssdcs<>(jsonElement);
                // Rows join an existing group when all four fields match. For example, three rows
                // with identical style, degree, color and size and UIDs A, B and C give one group
                // with CODES [A, B, C]; a row with another size starts a second group.
                Ssdcs<Info_Codes> d = bill.INFO.find(f -> StringUtils.equals(f.CD_STYLE, detail.CD_STYLE) &&
                        StringUtils.equals(f.DS_DEGREE, detail.DS_DEGREE) &&
                        StringUtils.equals(f.CD_COLOR, detail.CD_COLOR) &&
                        StringUtils.equals(f.CD_SIZE, detail.CD_SIZE));
                if (d == null) {
                    detail.INFO = new Info_Codes();
                    bill.INFO.add(detail);
                    d = detail;
                }

                // UIDs are appended as read, without removing repeats.
                d.INFO.CODES.add(Rest.getString(jsonElement, "CD_RFIDUID"));
            }
            list.add(bill);
        }

        // All checked rows are posted in a single call, and the response carries one result Bill
        // per order with its own YN_APPLY and remark.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response =
                Rest.USUNG_FACT.fact_postTrans(list).execute();

        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applies = response.body();

            // The flag starts as the inverse of the overall YN_APPLY and is set to true by any
            // failed bill. When it ends true, a result dialog is shown and false is returned; it
            // ends false only if the overall flag was true and every bill applied.
            boolean allPassed = !applies.YN_APPLY;
            for(Bill<Info_TransProducts<Ds_Product<Info_Remark>>> apply : applies.INFO) {
                // Each result is matched back to the checked row by order number (CD_TARGET)
                // alone.
                Row row = checkedRows.row((r) -> apply.CD_TARGET.equals(r.cell(DefHeader.CD_ORDER).getText()));
                // An applied row is locked: Check becomes "F" and is disabled so it cannot be sent
                // again, and YN_TRANS and the transmit date are shown.
                if (apply.INFO.YN_APPLY) {
                    row.setSuccessBackgroundColor();
                    row.cell(DefHeader.Check).setText("F");
                    row.cell(DefHeader.Check).getProperties().setEnable(false);
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_TRANS).setText(apply.DT_TRANS);
                } else {
                    row.setErrorBackgroundColor();
                    allPassed = true;
                }

                row.cell(DefHeader.DS_TRANS).setText(apply.INFO.DS_REMARK);

                // The local rows for the key get the transmit flag that matches the result, plus
                // the server remark, so later transmit lists and getTransStatus reflect the
                // outcome.
                if (apply.INFO.YN_APPLY) {
                    StaticQueryService.FACT_TAKEOVER_CONFIRM.updateTransFromConfirmMaster(
                            true, apply.DT_TRANS, apply.INFO.DS_REMARK,
                            apply.CD_TARGET, apply.TEMP0, apply.TEMP1, apply.TEMP2).execute();
                } else {
                    StaticQueryService.FACT_TAKEOVER_CONFIRM.updateTransFromConfirmMaster(
                            false, apply.DT_TRANS, apply.INFO.DS_REMARK,
                            apply.CD_TARGET, apply.TEMP0, apply.TEMP1, apply.TEMP2).execute();
                }
            }

            // The result dialog has a master list of orders. Selecting one fills the detail list
            // with the per-product remarks from that bill's INFO.PRODUCTS, which travel as the row
            // tag set below.
            if (allPassed) {
                UsDlgListView dlg =
                        UsDlgListView.build(context, (listDlg, masterList) -> {
                            UsListView detailList = listDlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                            // A height of 0 with weight 1.0 makes the detail list take the space
                            // left in the dialog.
                            detailList.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                            detailList.setAdapter(adpater -> adpater
                                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD));

                            masterList.setAdapter(adapter -> adapter
                                    .addHeader(DefHeader.CD_ORDER, Properties.build().setWidth(150).setTitleRes(R.string.order_number).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                                    .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                                        detailList.clear();

                                        // The tag is the whole result Bill stored with row.setTag
                                        // in the loop below.
                                        Bill<Info_TransProducts<Ds_Product<Info_Remark>>> t = newRow.getTag();

                                        for(Ds_Product<Info_Remark> i : t.INFO.PRODUCTS) {
                                            Row r = detailList.newRow();
                                            r.cell(DefHeader.DS_REMARK).setText(i.INFO.DS_REMARK);
                                            r.cell(DefHeader.CD_PROD).setText(i.DS_PRODUCT);
                                        }

                                        detailList.notifyDataSetChanged();
                                    }).isSelectRow(true));

                            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> t : applies.INFO) {
                                Row row = masterList.newRow();
                                row.cell(DefHeader.CD_ORDER).setText(t.CD_TARGET);
                                row.cell(DefHeader.DS_TRANS).setText(t.INFO.DS_REMARK);
                                row.setTag(t);
                                if (t.INFO.YN_APPLY)
                                    row.setSuccessBackgroundColor();
                                else
                                    row.setErrorBackgroundColor();
                            }
                            masterList.notifyDataSetChanged();
                        });

                dlg.setTitle(R.string.dlg_title_trans_result)
                        .removeNegativeButton()
                        .show();

                // Returning false after the dialog signals that not everything was transmitted.
                return false;
            } else {
                return true;
            }
        } else {
            // The error body text is shown as the message, and the method then falls through to
            // return false.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
        }

        return false;
    }
    //endregion

    //region OnlineCheckableLocalWork
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> csaRows) throws IOException {
        // Each row deletes its local records by order, product, color and size, which is the same
        // key used when sending.
        for (Row row : csaRows) {
            StaticQueryService.FACT_TAKEOVER_CONFIRM.delete(row.cell(DefHeader.CD_ORDER).getText(),
                    row.cell(DefHeader.CD_PROD).getText(),
                    row.cell(DefHeader.CD_COLOR).getText(),
                    row.cell(DefHeader.CD_SIZE).getText()).execute();
        }

        return true;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> csaRows) throws IOException {
        // Builds one Bill per row with the same key fields and RFID flag as the send path, and
        // posts them to the server's delete endpoint.
        UsList<Bill> list = new UsList<>();
        for (Row row : csaRows) {
            Bill bill = new Bill();
            bill.DT_BILL = row.cell(DefHeader.DT_WORK).getText();
            bill.CD_TARGET = row.cell(DefHeader.CD_ORDER).getText();
            bill.TEMP0 = row.cell(DefHeader.CD_PROD).getText();
            bill.TEMP1 = row.cell(DefHeader.CD_COLOR).getText();
            bill.TEMP2 = row.cell(DefHeader.CD_SIZE).getText();
            bill.YN_RFID = true;
            list.add(bill);
        }

        Response response =
                Rest.USUNG_FACT.fact_postDeleteBillList(list).execute();

        if (response.isSuccessful()) {
            boolean hasFaildResult = false;
            // The raw Response type means the body must be cast to List<Bill> and each INFO to
            // Info_Apply.
            for (Bill bill : (List<Bill>) response.body()) {
                Info_Apply serverResult = (Info_Apply) bill.INFO;
                if (serverResult.YN_APPLY) {
                    // Each returned key field is cut at its first "-"; for example "PO123-01"
                    // becomes "PO123", and a value with no "-" is kept whole. The matching local
                    // rows are then marked unsent, with an empty date and the server message.
                    String poNum = bill.CD_TARGET.split("-")[0];
                    String cdProd = bill.TEMP0.split("-")[0];
                    String cdColor = bill.TEMP1.split("-")[0];
                    String cdSize = bill.TEMP2.split("-")[0];
                    StaticQueryService.FACT_TAKEOVER_CONFIRM.updateTransFromConfirmMaster(false, "", serverResult.DS_MSG,
                            poNum, cdProd, cdColor, cdSize).execute();
                } else {
                    hasFaildResult = true;
                }
            }

            // Any failure shows a dialog that lists every returned bill, colored by result, and
            // returns false. All successes return true, and an unsuccessful HTTP response returns
            // false without a message.
            if (hasFaildResult) {
                UsDlgListView dlg =
                        UsDlgListView.build(context, (d, l) -> {

                            l.setAdapter(adapter -> {
                                adapter
                                        .addHeader(DefHeader.DT_WORK, R.string.common_takeover_confirm_date)
                                        .addHeader(DefHeader.CD_BILL, Properties.build().setWidth(85).setTitleRes(R.string.order_number).setGravity(Gravity.CENTER))
                                        .addHeader(DefHeader.CD_PROD, Properties.build().setTitleRes(R.string.header_cd_prod_info).setGravity(Gravity.CENTER))
                                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START));
                            });

                            for (Bill bill : (List<Bill>) response.body()) {
                                Row row = l.newRow();
                                row.cell(DefHeader.DT_WORK).setText(bill.DT_BILL);
                                row.cell(DefHeader.CD_BILL).setText(bill.CD_TARGET);
                                // The product is shown as product-color-size built from TEMP0,
                                // TEMP1 and TEMP2.
                                row.cell(DefHeader.CD_PROD).setText(bill.TEMP0 + "-" + bill.TEMP1 + "-" + bill.TEMP2);
                                row.cell(DefHeader.DS_REMARK).setText(((Info_Apply) bill.INFO).DS_MSG);

                                if (((Info_Apply) bill.INFO).YN_APPLY)
                                    row.setSuccessBackgroundColor();
                                else
                                    row.setErrorBackgroundColor();
                            }
                        });

                dlg.setTitle(R.string.dlg_title_delete_result)
                        .removeNegativeButton()
                        .show();

                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public JsonObject getTransStatus(String name, String customer) {
        return StaticQueryService.FACT_TAKEOVER_CONFIRM.getTransStatus(name, customer).execute();
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String dayAgo, Boolean existsTrans) {
        // A null existsTrans gives LIKE '%', which matches every row since YN_TRANS is NOT NULL;
        // true matches 'Y' and false matches 'N'. DT_CONFIRM is compared as text, so dayAgo must
        // use the same format as the saved confirm date. The purge is then logged in
        // LOCAL_WORK_DELETE_LOG.
        db.execSQL(
                "DELETE FROM FACT_TAKEOVER_CONFIRM_MST " +
                        "       WHERE YN_TRANS LIKE '" + (existsTrans == null ? "%" : (existsTrans ? "Y" : "N")) + "' " +
                        "           AND DT_CONFIRM <= '" + dayAgo + "' ");
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES ('" + dayAgo + "', 'FACT_TAKEOVER_CONFIRM_MST', CURRENT_TIMESTAMP)");
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String name, String customer) {
        // Gathers the local transmit list into LOCAL_BILLS. YN_RFID is reused to carry the
        // YN_TRANS flag, which is what onApplyOnlineWorkCheck compares against the online side.
        CheckOnlineWork checkOnlineWork = new CheckOnlineWork(getBusinessName());

        for(JsonElement element : StaticQueryService.FACT_TAKEOVER_CONFIRM.getTransList(name, customer, false).execute()) {
            Bill bill = new Bill();
            bill.DT_BILL = Rest.getString(element, "DT_CONFIRM");
            bill.DT_TARGET = Rest.getString(element, "DT_ORDER");
            bill.CD_TARGET = Rest.getString(element, "CD_STYLEDEGREE");
            bill.TEMP0 = Rest.getString(element, "CD_PROD");
            bill.TEMP1 = Rest.getString(element, "CD_COLOR");
            bill.TEMP2 = Rest.getString(element, "CD_SIZE");
            bill.YN_RFID = Rest.getBool(element, "YN_TRANS");
            checkOnlineWork.LOCAL_BILLS.add(bill);
        }

        return checkOnlineWork;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localCheckWork,
                                                WorkCheckItem workCheckItem, CheckOnlineWork onlineCheckWork) {
        // Each local bill is looked up in the online list by the same four key fields. Only a bill
        // that is found and whose flag differs is rewritten locally; bills with no online match
        // are left unchanged.
        for(Bill localBill : localCheckWork.LOCAL_BILLS) {
            Bill onlineBill = (Bill) onlineCheckWork.LOCAL_BILLS.find(f ->
                            StringUtils.equals(f.CD_TARGET, localBill.CD_TARGET) &&
                            StringUtils.equals(f.TEMP0, localBill.TEMP0) &&
                            StringUtils.equals(f.TEMP1, localBill.TEMP1) &&
                            StringUtils.equals(f.TEMP2, localBill.TEMP2));

            if (onlineBill != null && (localBill.YN_RFID != onlineBill.YN_RFID)) {
                // The online flag decides what is written: true with msg_update_to_transmit, or
                // false with msg_update_to_unsent. Both use the current time in yyyyMMdd_HHmmss
                // form.
                if (onlineBill.YN_RFID) {
                    String message = context.getString(R.string.msg_update_to_transmit);

                    StaticQueryService.FACT_TAKEOVER_CONFIRM.updateTransFromConfirmMaster(
                            true, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), message,
                            localBill.CD_TARGET,
                            localBill.TEMP0,
                            localBill.TEMP1,
                            localBill.TEMP2).execute();

                    // The result text grows one line per change; for example, an existing "A"
                    // becomes "A" + newline + "<confirm date label>: <date>, PO: <order> >>
                    // <message>".
                    workCheckItem.setDsResult(
                            (StringUtils.isBlank(workCheckItem.getDsResult()) ? "" : workCheckItem.getDsResult() + "\n") +
                                    context.getString(R.string.common_takeover_confirm_date) + ": " + localBill.DT_BILL +
                                    ", PO: " + localBill.CD_TARGET + " >> " + message);
                } else {
                    String message = context.getString(R.string.msg_update_to_unsent);
                    StaticQueryService.FACT_TAKEOVER_CONFIRM.updateTransFromConfirmMaster(
                            false, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), message,
                            localBill.CD_TARGET,
                            localBill.TEMP0,
                            localBill.TEMP1,
                            localBill.TEMP2).execute();
                    workCheckItem.setDsResult(
                            (StringUtils.isBlank(workCheckItem.getDsResult()) ? "" : workCheckItem.getDsResult() + "\n") +
                                    context.getString(R.string.common_takeover_confirm_date) + ": " + localBill.DT_BILL +
                                    ", PO: " + localBill.CD_TARGET + " >> " + message);
                }
            }
        }

        return workCheckItem;
    }
    //endregion

    //region UI Methods
    @Override
    protected void setViewsVisibility() {
        // Only the first input field is used on this screen, for the selected order product.
        mEtSecond.setVisibility(View.GONE);
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle() {
        // The date view is titled here and disabled in enableOtherFeatures, so save always stores
        // the date it displays.
        mDvBill.setTitle(R.string.common_takeover_date);
        mEtFirst.setTitle(R.string.common_product);
        mEtFirst.setTitleWeight(.3f);
    }

    @Override
    protected void enableButtons() {
        mEtFirst.useSideButton(true);
        mEtFirst.setEnabled(true);
    }

    @Override
    protected void enableOtherFeatures() {
        mDvBill.setEnabled(false);
    }

    @Override
    protected void setBottomButtons() {
        // Clear is enabled only while a target's products are loaded.
        setBottomButtonToClear(() -> mProductList.size() > 0);

        // Save asks for confirmation first and then runs validateSave.
        setBottomButton(R.string.btn_save, v -> {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::validateSave)
                    .setNegativeButton()
                    .setMsg(R.string.msg_confirm_save)
                    .show();
        });

        setBottomButton(R.string.btn_delete, v -> delete());

        // Closing asks for confirmation only when products are loaded; an empty screen closes
        // directly.
        setBottomButton(R.string.btn_close, v -> {
            if (mProductList.size() > 0) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_close_yn)
                        .setNegativeButton()
                        .show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    private void loadTakeoverUids(View view) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<String>>() {
            @Override
            public UsList<String> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<String>> response = DefRest.DEF_USUNG_COMMON.getUids("TAKEOVER_CONFIRM").execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UsList<String> output) {

            }
        });
    }

    @Override
    protected void onInitializeListAdapter() {
        // The style tab shows one row per product, comparing expected against scanned quantity.
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<LinkedList<Uid<String>>>(mProductList, mCountView) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter
                        .addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(170))
                        .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.qty_takeover1))
                        .addHeader(DefHeader.QT_INSP)
                        .setOnRowLongClickListener(row -> {
                            // A long click can modify or delete a product tag, but only for
                            // products that have expected codes. The delete action empties the
                            // product's scanned Uids and drops its EPCs from mEpcMap, so the next
                            // read of those EPCs counts as new again.
                            DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, true,
                                    product -> product.sizeCodes() > 0, product -> {
                                        product.INFO.clear();
                                        for(String code : product.getCodes()) {
                                            mEpcMap.remove(code);
                                        }
                                    });
                            return true;
                        })
                        .isHaveFooter(true)
                        .isSelectRow(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<LinkedList<Uid<String>>> obj) {
                // The row is looked up by the product object. It is created once with its label
                // and expected quantity (the number of codes), and later calls only refresh the
                // scanned quantity and color.
                Row row = adapter.row(obj);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(
                            mTargetTakeover.CD_STYLEDEGREE + "-" + obj.color + "-" + obj.size + " (" + obj.seq + ")");
                    row.cell(DefHeader.QT_TARGET).setIntText(obj.sizeCodes());
                    row.setTag(obj);
                }

                row.cell(DefHeader.QT_INSP).setIntText(obj.INFO.size());

                // The normal color appears only when scanned equals expected; for example, 5
                // expected with 4 scanned shows the error color.
                if (obj.getCodes().size() == obj.INFO.size())
                    row.setNormalBackgroundColor();
                else
                    row.setErrorBackgroundColor();

            }

            @Override
            public void onDrawEnd() {
                setDrawEnd();
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertedInfo) {

            }
        });

        // The RFID tab shows one row per expected EPC across all products, so unread tags are
        // visible too.
        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<LinkedList<Uid<String>>>(mProductList, mCountView) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter
                        .addHeader(DefHeader.Index)
                        .addHeader(Header.DS_SERIAL, Properties.build().setGravity(Gravity.CENTER).setWidth(200)
                                .setRightHeaderIconClickListener(R.drawable.vector_sort, (context, view) -> {
                                    // Sorting runs in the background and the list is redrawn once
                                    // it is done.
                                    UsAsync.execute(root, new UsAsync.OnExecuteCallback() {
                                        @Override
                                        public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                            // rows with a different status first, then by serial
                                            Collections.sort(mListView.rows(), (row1, row2) -> {
                                                int a = 0;
                                                if (row1.getRowStatus() != row2.getRowStatus())
                                                    a = row2.getRowStatus().compareTo(row1.getRowStatus());
                                                // Rows of equal status fall back to plain string
                                                // order of the displayed serial; the status
                                                // comparison above puts row2 first, so status order
                                                // is descending.
                                                if (a == 0)
                                                    a = row1.cell(Header.DS_SERIAL).getText().compareTo(row2.cell(Header.DS_SERIAL).getText());
                                                return a;
                                            });
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Object output) {
                                            mListView.notifyDataSetChanged();
                                        }
                                    });
                                }));
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<LinkedList<Uid<String>>> obj) {
                // Rows are tagged with the raw EPC so adapter.row(epc) finds them on a redraw,
                // while the cell shows the serial form from replaceSerial.
                for(String epc : obj.getCodes()) {
                    Row row = adapter.row(epc);
                    if (row == null) {
                        row = adapter.newRow();
                        row.cell(Header.DS_SERIAL).setText(OnRfidSerialReplaceListener.replaceSerial(epc));
                        row.setTag(epc);
                    }

                    // The color depends only on whether the EPC has been read (it is a key in
                    // mEpcMap), not on how many TIDs it has.
                    if (mEpcMap.get(epc) != null) {
                        row.setNormalBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                setDrawEnd();
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertedInfo) {

            }
        });
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // The side button opens the dialog for choosing the target order product.
        mEtFirst.setOnButtonClickListener(v -> {
            UsDlgListView.build(this.root, new UsDlgListView.OnLayoutInflateListener() {
                JsonArray MASTERS;
                UsEditText etPO;
                UsList<Info_Takeover> targets;

                @Override
                public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                    etPO = dialog.addView(UsEditText.class);
                    etPO.setTitle(R.string.common_po_num);
                    etPO.setTitleWeight(.3f);
                    // A PO entry shorter than 4 characters fails validation and shows a toast when
                    // a context is available.
                    etPO.setValidater((context, text) -> {
                        boolean isPass = text.length() >= 4;
                        if (!isPass && context != null) {
                            UsToast.show(context, R.string.msg_default_input_upper_length, 4);
                        }
                        return isPass;
                    });
                    etPO.setAllCaps(true);
                    etPO.useSideButton(true);
                    // The enter key and the side button both run the same search.
                    etPO.setOnKeyEnterDownListener(text -> searchTargetList(listView));
                    etPO.setOnButtonClickListener(btn -> searchTargetList(listView));

                    listView.setAdapter(adapter -> {
                        adapter
                                .addHeader(DefHeader.CD_BILL,
                                        Properties.build().setWidth(120).setTitleRes(R.string.order_number).setGravity(Gravity.CENTER).setVisible(false))
                                .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170).setGravity(Gravity.CENTER))
                                .addHeader(DefHeader.QT_TARGET, Properties.build().setWidth(55).setTitleRes(R.string.common_qt_takeover_regist))
                                .addHeader(DefHeader.QTY, Properties.build().setWidth(55).setTitleRes(R.string.common_qt_takeover_confirm))
                                .isHaveFooter(true)
                                .isSelectRow(true);
                    });
                }

                // The search clears the list before starting, loads masters for the PO text in the
                // background, turns each into an Info_Takeover with empty DETAILS, and fills the
                // rows afterwards.
                private void searchTargetList(UsListView listView) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            listView.clear();
                        }

                        @Override
                        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            MASTERS = StaticQueryService.FACT_TAKEOVER_CONFIRM.getTakeoverTargetMasters(etPO.getText()).execute();
                            if (MASTERS != null && MASTERS.size() > 0) {
                                targets = new UsList<>();
                                for (JsonElement jsonElement : MASTERS) {
                                    Info_Takeover target = new Info_Takeover();
                                    target.YN_CONFIRM = Rest.getBool(jsonElement, "YN_CONFIRM");
                                    target.DT_ORDER = Rest.getString(jsonElement, "DT_ORDER");
                                    target.CD_STYLEDEGREE = Rest.getString(jsonElement, "CD_STYLEDEGREE");
                                    target.CD_STYLE = Rest.getString(jsonElement, "CD_STYLE");
                                    target.CD_COLOR = Rest.getString(jsonElement, "CD_COLOR");
                                    target.CD_SIZE = Rest.getString(jsonElement, "CD_SIZE");
                                    target.TARGET_QTY = Rest.getInt(jsonElement, "QT_TARGET");
                                    target.QTY = Rest.getInt(jsonElement, "QTY");
                                    target.DETAILS = new UsList<>();
                                    targets.add(target);
                                }
                            }
                            // True only when at least one master was found; otherwise the post
                            // step shows an empty-result toast.
                            return MASTERS != null && MASTERS.size() > 0;
                        }

                        @Override
                        protected void onPostExecute(Boolean output) {
                            if (output != null && output) {
                                for (Info_Takeover target : targets) {
                                    Row row = listView.newRow();
                                    row.cell(DefHeader.CD_BILL).setText(target.CD_STYLEDEGREE);
                                    row.cell(DefHeader.CD_PROD).setText(target.CD_STYLEDEGREE + "-" + target.CD_COLOR + "-" + target.CD_SIZE);
                                    row.cell(DefHeader.QT_TARGET).setIntText(target.TARGET_QTY);
                                    row.cell(DefHeader.QTY).setIntText(target.QTY);
                                    // The tag carries the Info_Takeover that onPositiveBtnClick
                                    // reads back.
                                    row.setTag(target);
                                }
                                listView.notifyDataSetChanged();
                            } else {
                                UsToast.show(root, R.string.msg_empty_found);
                            }
                        }
                    });
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {
                    Row checked = listView.getSelectedRow();
                    if (checked == null)
                        UsToast.show(root, R.string.msg_no_selected);
                    else {
                        // A target whose registered and confirmed quantities are equal is treated
                        // as complete and refused; for example, 10 and 10.
                        if (checked.cell(DefHeader.QT_TARGET).getAsInt() == checked.cell(DefHeader.QTY).getAsInt())
                            UsToast.show(root, R.string.msg_cannot_get_completed_data);
                        else {
                            // All shared state is cleared before the new target is loaded, so no
                            // EPCs or TIDs from the previous target remain.
                            mProductList.clear();
                            mEpcMap.clear();
                            mTargetListSet.clear();
                            Info_Takeover targetInfo = checked.getTag();
                            mTargetTakeover = targetInfo;
                            // When another UsAsync task is running the load is skipped;
                            // mTargetTakeover is already set, but with mProductList empty,
                            // scanCheck still rejects scans.
                            if (!UsAsync.isRunning()) {
                                settingTargetProducts(targetInfo.CD_STYLEDEGREE, targetInfo.CD_STYLE, targetInfo.CD_COLOR, targetInfo.CD_SIZE);
                            }
                        }
                    }
                }

                private void settingTargetProducts(String poNum, String cdProd, String cdColor, String cdSize) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                        JsonArray DETAILS;

                        @Override
                        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            // Detail rows are grouped by seq, style, degree, color and size into
                            // mTargetTakeover.DETAILS, each Uid holding an EPC and its TID.
                            DETAILS = StaticQueryService.FACT_TAKEOVER_CONFIRM.getTakeoverTargetDetails(poNum, cdProd, cdColor, cdSize).execute();

                            for (JsonElement jsonElement : DETAILS) {
                                Ssdcs<UsList<Uid<String>>> detail = new Ssdcs<>(jsonElement);
                                Ssdcs<UsList<Uid<String>>> d = mTargetTakeover.DETAILS.find(f ->
                                        StringUtils.equals(f.SEQ, detail.SEQ) &&
                                                StringUtils.equals(f.CD_STYLE, detail.CD_STYLE) &&
                                                StringUtils.equals(f.DS_DEGREE, detail.DS_DEGREE) &&
                                                StringUtils.equals(f.CD_COLOR, detail.CD_COLOR) &&
                                                StringUtils.equals(f.CD_SIZE, detail.CD_SIZE));
                                if (d == null) {
                                    detail.INFO = new UsList<>();
                                    mTargetTakeover.DETAILS.add(detail);
                                    d = detail;
                                }

                                Uid<String> uid = new Uid<>();
                                uid.CD_UID = Rest.getString(jsonElement, "CD_RFIDUID");
                                uid.INFO = Rest.getString(jsonElement, "DS_RFIDTID");
                                d.INFO.add(uid);
                            }

                            // One Product per group, with codes made distinct by CD_UID. INFO is
                            // replaced by an empty LinkedList to collect scanned Uids, and every
                            // code goes into mTargetListSet for the scan check.
                            for(Ssdcs<UsList<Uid<String>>> master : mTargetTakeover.DETAILS) {
                                Product<LinkedList<Uid<String>>> product = new Product<>(master);
                                product.addCodes(master.INFO.distinct(f -> f.CD_UID));
                                mTargetListSet.addAll(product.getCodes());
                                product.INFO = new LinkedList<>();
                                mProductList.add(product);
                            }
                            // True when at least one group was built; the post step then fills the
                            // input and prepares scanning.
                            return DETAILS != null && mTargetTakeover.DETAILS.size() > 0;
                        }

                        @Override
                        protected void onPostExecute(Boolean output) {
                            if (output != null && output) {
                                mEtFirst.setText(mTargetTakeover.CD_STYLEDEGREE);
                                // The scanner buffer is cleared so that no reads made before this
                                // target are carried over.
                                ScannerHelper.Clear();

                                // For an already confirmed target, the previously saved tags are
                                // loaded before drawing; otherwise the lists are drawn with zero
                                // scanned.
                                if (mTargetTakeover.YN_CONFIRM) {
                                    String poNum = mTargetTakeover.CD_STYLEDEGREE;
                                    String cdProd = mTargetTakeover.CD_STYLE;
                                    String cdColor = mTargetTakeover.CD_COLOR;
                                    String cdSize = mTargetTakeover.CD_SIZE;
                                    applyExistsProducts(poNum, cdProd, cdColor, cdSize);
                                } else
                                    mListView.reDraw();
                            }
                        }
                    });
                }

                final void applyExistsProducts(String poNum, String cdProd, String cdColor, String cdSize) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                        @Override
                        public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            // The same getDetails query, with the flag true, that the send path
                            // uses to collect UIDs.
                            return StaticQueryService.FACT_TAKEOVER_CONFIRM.getDetails(poNum, cdProd, cdColor, cdSize, true).execute();
                        }

                        @Override
                        protected void onPostExecute(JsonArray object) {
                            if (object != null) {
                                for (JsonElement jsonElement : object) {
                                    Ssdcs<Info_Codes> detail = new Ssdcs<>(jsonElement);

                                    // Saved rows are matched to products by style, degree, color
                                    // and size, and seq is not compared. Only EPCs among the
                                    // product's expected codes are restored, each with a
                                    // single-TID list in mEpcMap.
                                    Product<LinkedList<Uid<String>>> product =
                                            (Product<LinkedList<Uid<String>>>) mProductList.find(
                                                    f -> StringUtils.equals(f.style, detail.CD_STYLE) &&
                                                        StringUtils.equals(f.degree, detail.DS_DEGREE) &&
                                                            StringUtils.equals(f.color, detail.CD_COLOR) &&
                                                                StringUtils.equals(f.size, detail.CD_SIZE));

                                    if (product != null) {
                                        String epc = Rest.getString(jsonElement, "CD_RFIDUID");
                                        String tid = Rest.getString(jsonElement, "DS_RFIDTID");
                                        if (product.containsCode(epc)) {
                                            product.INFO.add(new Uid<>(epc, tid));

                                            List<String> list = new ArrayList<>();
                                            list.add(tid);
                                            mEpcMap.put(epc, list);
                                        }
                                    }
                                }
                            }
                            // The redraw runs even when no saved rows came back.
                            mListView.reDraw();
                        }
                    });
                }
            })
                    .setTitle(R.string.order_information).show();
        });

        // Starts from a fully reset screen.
        onCustomerDepartChanged();
    }

    final void setDrawEnd() {
        // Total is the number of scanned Uids across all products, and success is that total minus
        // the count view's errors.
        mCountView.setTotal(mProductList.sum(f -> f.INFO.size()));
        mCountView.setSuccess(mCountView.getTotal() - mCountView.getErrorCount());
    }

    private void validateSave() {
        // Without a target nothing is saved and only a toast is shown.
        if (mTargetTakeover == null) {
            UsToast.show(root, R.string.msg_select_order_product);
            return;
        }
        String errorMsg = null;

        // countRfid is the expected code total and countTar the scanned total. For example, 12
        // against 10 shows a warning whose positive button still saves.
        int countRfid = mProductList.sum(f -> f.getCodes().size());
        int countTar = mProductList.sum(f -> f.INFO.size());

        if (countRfid != countTar)
            errorMsg = root.getString(R.string.msg_takevoer_check_qty_not_equal);

        if (errorMsg != null) {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::save)
                    .setNegativeButton()
                    .setMsg(errorMsg)
                    .show();
        } else
            save();
    }

    private void save() {
        // EPCs read with more than one TID are listed by product with their serial and count, as
        // in "<serial>[2 pcs]". The save below starts right after this dialog is shown and does
        // not wait for it.
        UsList<Scs<String>> duplicated = new UsList<>();
        for(Map.Entry<String, List<String>> entry : mEpcMap.entrySet()) {
            List<String> tids = entry.getValue();
            if (tids.size() > 1) {
                // The product owning the EPC is found through its expected codes.
                Product<LinkedList<Uid<String>>> product =
                        mProductList.find(Product.Field.CODE, entry.getKey());
                Scs<String> scs = new Scs<>(product.style, product.color, product.size);
                scs.INFO = OnRfidSerialReplaceListener.replaceSerial(entry.getKey()) +
                        "[" + tids.size() + " pcs]";
                duplicated.add(scs);
            }
        }

        if (duplicated.size() > 0) {
            UsDlgListView.build(root, (f, l) -> {
                l.setAdapter(a -> {
                    a
                            .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170))
                            .addHeader(DefHeader.DS_REMARK);
                });

                for(Scs<String> scs : duplicated) {
                    Row row = l.newRow();
                    row.cell(DefHeader.CD_PROD).setText(scs.CD_STYLE + "-" + scs.CD_COLOR + "-" + scs.CD_SIZE);
                    row.cell(DefHeader.DS_REMARK).setText(scs.INFO);
                    row.setErrorBackgroundColor();
                }
                l.notifyDataSetChanged();
            })
                    .setTitle(root.getString(R.string.msg_same_epc_rfidcode))
                    .removeNegativeButton()
                    .show();
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            int inserted;

            @Override
            public Boolean doInBackground() throws UsRetrofit.ResponseException {
                // The target's existing local rows are deleted first, so each save replaces the
                // previous set with the current scans.
                StaticQueryService.FACT_TAKEOVER_CONFIRM.delete(
                        mTargetTakeover.CD_STYLEDEGREE,
                        mTargetTakeover.CD_STYLE,
                        mTargetTakeover.CD_COLOR,
                        mTargetTakeover.CD_SIZE).execute();

                inserted =
                        StaticQueryService.FACT_TAKEOVER_CONFIRM.insert(params -> {
                            // NO_SEQ numbers the rows 1, 2, ... in product then scan order; for
                            // example, 3 Uids in product A and 2 in B give 1 to 5. DT_ORDER and
                            // CD_ORDERSEQ are filled with "X" to satisfy their NOT NULL columns.
                            int seg = 1;
                            for(Product<LinkedList<Uid<String>>> prod : mProductList) {
                                for(Uid<String> uid : prod.INFO) {
                                    params.newRow()
                                            .add("CD_STYLEDEGREE", mTargetTakeover.CD_STYLEDEGREE)
                                            .add("NO_SEQ", seg++)
                                            .add("DT_ORDER", "X")
                                            .add("CD_ORDERSEQ", "X")
                                            .add("CD_STYLE", prod.style)
                                            .add("DS_DEGREE", prod.degree)
                                            .add("CD_COLOR", prod.color)
                                            .add("CD_SIZE", prod.size)
                                            .add("CD_RFIDUID", uid.CD_UID)
                                            .add("DS_RFIDTID", uid.INFO)
                                            .add("DT_CONFIRM", mDvBill.getDateText())
                                            .add("YN_CONFIRM", "Y")
                                            .insert();
                                }
                            }
                        }).execute();

                // Success needs at least one inserted row, so saving with no scanned Uids reports
                // an error with count 0.
                return inserted > 0;
            }

            @Override
            protected void onPostExecute(Boolean output) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    if (output != null && output) {
                        // After a successful save the screen is reset for the next target.
                        onCustomerDepartChanged();
                    }
                }).removeNegativeButton()
                        .setMsg(output != null && output ? getString(R.string.msg_save_success) : getString(R.string.msg_save_error, inserted + ""))
                        .show();
            }
        });

    }

    private void delete() {
        // Deleting needs loaded products and all four key fields of the target present.
        if (mProductList.size() != 0 && mTargetTakeover != null &&
                mTargetTakeover.CD_STYLEDEGREE != null &&
                mTargetTakeover.CD_STYLE != null &&
                mTargetTakeover.CD_COLOR != null &&
                mTargetTakeover.CD_SIZE != null) {

            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>() {
                @Override
                public Integer doInBackground() throws UsRetrofit.ResponseException {
                    // The result is 0, which selects msg_confirm_delete below; confirming deletes
                    // the target's local rows and resets the screen.
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer output) {
                    if (output != null) {
                        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                            if (output == 0) {
                                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                                    @Override
                                    public Boolean doInBackground() throws UsRetrofit.ResponseException {
                                        StaticQueryService.FACT_TAKEOVER_CONFIRM.delete(
                                                mTargetTakeover.CD_STYLEDEGREE,
                                                mTargetTakeover.CD_STYLE,
                                                mTargetTakeover.CD_COLOR,
                                                mTargetTakeover.CD_SIZE).execute();
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (result != null && result) {
                                            onCustomerDepartChanged();
                                            UsToast.show(root, R.string.msg_deleted);
                                        }
                                    }
                                });
                            }
                        }).setNegativeButton()
                                .setMsg(output == 0 ? R.string.msg_confirm_delete : output)
                                .show();
                    }
                }
            });
        } else
            UsToast.show(root, R.string.msg_no_data_to_delete);
    }
    //endregion

    //region Handle Methods
    @Override
    protected void onCustomerDepartChanged() {
        // Resets lists, counts, scanner buffer, target, input and both EPC collections; scans then
        // fail scanCheck until a new target is chosen.
        mProductList.clear();
        mListView.clear();
        mCountView.clear();
        ScannerHelper.Clear();
        mTargetTakeover = null;
        mEtFirst.setText("");
        mEpcMap.clear();
        mTargetListSet.clear();

        // Barcode mode is switched to RFID because this screen only handles RFID reads.
        if (ScannerHelper.getMode() == MODE.BARCODE)
            ScannerHelper.SetMode(MODE.RFID);
    }

    @Override
    protected void restoreState(JsonObject state) {

    }

    @Override
    protected boolean saveState(JsonObject state) {
        // False means no screen state is kept between sessions.
        return false;
    }

    @Override
    public String getBusinessName() {
        // This name labels the CheckOnlineWork built in onGetOnlineWorkCheckBills.
        return "FACT_TAKEOVER_CONFIRM";
    }

    @Override
    public int getTableVersion() {
        // Version 2 is what makes onUpgradeTable add the index for databases at version 0 or 1.
        return 2;
    }

    @Override
    public int getWorkNameRes() {
        return R.string.fact_takeover_confirm;
    }

    @Override
    public boolean onScannerRfidcode(String data) {
        // Single-value reads pass one fixed TID string, so a repeated read of the same EPC finds
        // that TID already listed and changes nothing.
        return onScannerRfidcode(data, "E2801170");
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String epc, String tid) {
        // Reads that come with both EPC and TID are handled by the same two-argument path.
        return onScannerRfidcode(epc, tid);
    }

    @Override
    public boolean onScannerRfidcode(String data, String tid) {
        // A failed check shows the message, stops the scanner and plays the fail sound.
        String errorMsg = scanCheck(data);

        if (errorMsg != null) {
            UsToast.show(root, errorMsg);
            ScannerHelper.Stop();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }  else {
            // EPCs outside the selected target are ignored without a message and return false.
            boolean checkAdd = mTargetListSet.contains(data);
            if (checkAdd) {
                List<String> tids = mEpcMap.get(data);

                boolean isNew = tids == null;
                boolean containsFlag = false;
                // A first read creates the TID list; a repeat with a TID already listed sets
                // containsFlag, so nothing is added.
                if (isNew) {
                    tids = new ArrayList<>();
                    mEpcMap.put(data, tids);
                } else if (tids.contains(tid)) {
                    containsFlag = true;
                }

                if (!containsFlag) {
                    tids.add(tid);
                    // an EPC already read with another TID is only recorded as a duplicate
                    if (isNew) {
                        // Only a first read of an EPC adds a Uid, and it is appended to the
                        // product whose expected codes contain the EPC. Repeat reads only grow
                        // the TID list in mEpcMap.
                        Product<LinkedList<Uid<String>>> find = mProductList.find(Product.Field.CODE, data);
                        // The product's INFO grows by one Uid, and the return value is whatever
                        // displayObject reports for redrawing that product.
                        find.INFO.add(new Uid<>(data, tid));
                        return mListView.displayObject(find);
                    }
                }
            }
        }

        // False for rejected, ignored or repeated reads.
        return false;
    }

    private String scanCheck(String data) {
        // The missing-target, empty-input and no-products case is checked before a blank order
        // number, so the generic select message wins when both apply.
        if (mTargetTakeover == null || StringUtils.isEmpty(mEtFirst.getText()) ||
            mProductList.size() == 0) {
            return root.getString(R.string.msg_select_order_product);
        } else if (StringUtils.isBlank(mTargetTakeover.CD_STYLEDEGREE)) {
            return root.getString(R.string.msg_not_selected_correctly_order);
        }

        return null;
    }

    @Override
    public void onTransedCheck(Context context, String name, String customer) throws IOException {

    }

    @Override
    public boolean onVisibleWorkCheck() {
        // False keeps this work out of the work check view.
        return false;
    }
    //endregion
}
