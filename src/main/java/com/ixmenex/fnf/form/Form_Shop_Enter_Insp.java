/*
 * Runs a shop entry inspection screen. The user adds boxes by box number in a dialog, each box's
 * expected UIDs are loaded from a local query into mProductList, and scanned RFID codes are
 * matched against those expected UIDs. Saving writes one master row per box and one detail row per
 * UID into two local SQLite tables. The transfer popup callbacks list, send, delete and reconcile
 * those saved boxes with a remote REST service. Scans count only after at least one box has been
 * added, because the scanner callback returns false while mProductList is empty.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.content.Context;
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
import com.ixmenex.common.dialog.Function;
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
import com.ixmenex.common.model.CheckOnlineWork;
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
import com.ixmenex.common.utils.DefCommon;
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
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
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

import retrofit2.Response;

@LayoutById(R.layout.form_shop_enter_insp)
public class Form_Shop_Enter_Insp extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork, ConfirmCloseable {

    /**
     * Bill date view. Its date editing is disabled in onAfterViews, and its button opens the box
     * dialog instead. Its to-date is kept in saved state, and its date text becomes DT_WORK when a
     * box is saved.
     */
    @ViewById(R.id.dv_bill)
    private UsDateView mDvBill;
    /**
     * Main list with one row per product in mProductList. Each row is tagged with its product so
     * the adapter can find it again.
     */
    @ViewById(R.id.listview) UsListView mListView;
    @ViewById(R.id.countView) UsCountView mCountView;
    /**
     * Shared working set. Each product's seq is the box number, INFO.PRODUCTS holds the UIDs the
     * box expects, and the product's codes hold the UIDs scanned or already inspected.
     * INFO.YN_APPLY turns true once the product has been written by save.
     */
    ProductList<Info_Products> mProductList = new ProductList<Info_Products>();

    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Any database at table version 0 or 1 loses both tables and gets them recreated with the
     * current layout. At version 2 (see getTableVersion) nothing happens.
     */
    @Override
    public void onUpgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        if(oldVersion == 0 || oldVersion == 1) {
            database.execSQL("DROP TABLE SHOP_ENTER_INSPECTION_MST");
            database.execSQL("DROP TABLE SHOP_ENTER_INSPECTION_DET");
            onCreateTable(database);
        }
    }

    /**
     * Both statements use IF NOT EXISTS, so calling this on an existing database leaves current
     * data in place.
     */
    @Override
    public void onCreateTable(SQLiteDatabase database) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE  IF NOT EXISTS SHOP_ENTER_INSPECTION_MST (");
        sb.append("  CD_COMPANY 		TEXT NOT NULL,");
        sb.append("  CD_DEPART 		TEXT NOT NULL,");
        sb.append("  CD_CUSTOMER 	TEXT NOT NULL,");
        sb.append("  CD_USER   	    TEXT NOT NULL,");
        sb.append("  DS_MACHINE   	TEXT NOT NULL,");
        sb.append("  DT_BILL 		TEXT NOT NULL,");
        sb.append("  CD_BILL 		TEXT NOT NULL,"); // CD_BILL is box#
        sb.append("  DT_WORK 		TEXT NOT NULL,");
        sb.append("  DT_TRANS 		TEXT,");
        sb.append("  YN_TRANS 		TEXT NOT NULL DEFAULT 'N',");
        sb.append("  DS_TRANS        TEXT,"); // transfer error message, etc
        // One master row exists per company, department, customer, user, machine, bill date and
        // box number.
        sb.append("  CONSTRAINT SHOP_ENTER_INSPECTION_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL )");
        sb.append("	)");
        database.execSQL(sb.toString());

        sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS SHOP_ENTER_INSPECTION_DET (");
        sb.append("  CD_COMPANY  	TEXT NOT NULL,");
        sb.append("  CD_DEPART  		TEXT NOT NULL,");
        sb.append("  CD_CUSTOMER  	TEXT NOT NULL,");
        sb.append("  CD_USER   	    TEXT NOT NULL,");
        sb.append("  DS_MACHINE   	TEXT NOT NULL,");
        sb.append("  DT_BILL  		TEXT NOT NULL,");
        sb.append("  CD_BILL  		TEXT NOT NULL,"); // CD_BILL is box#
        sb.append("  CD_STYLE 		TEXT NOT NULL,");
        sb.append("  CD_COLOR 		TEXT NOT NULL,");
        sb.append("  CD_SIZE 		TEXT NOT NULL,");
        sb.append("  CD_UID	 		TEXT,");
        // QT_TARGET and QTY are stored as TEXT. Save writes 1 or 0 per UID into them, and the
        // transfer code reads them back as ints.
        sb.append("  QT_TARGET	    TEXT NOT NULL DEFAULT 0,");
        sb.append("  QTY 		    TEXT NOT NULL DEFAULT 0,");
        sb.append("  NO_LINE 		TEXT,");
        sb.append("  DM_READ 		NUMBER NOT NULL DEFAULT 0,");
        // Adding style, color, size and UID to the master key lets each UID appear once per SKU
        // within one box.
        sb.append("  CONSTRAINT SHOP_ENTER_INSPECTION_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL ");
        sb.append(" , CD_STYLE, CD_COLOR, CD_SIZE, CD_UID)");
        sb.append("	)	");
        database.execSQL(sb.toString());
    }

    /**
     * Sent lists (YN_TRANS true) hide both the send and delete buttons. A null or false flag shows
     * them and relabels delete.
     */
    @Override
    public  void onTransTypeChanged(Context context, Boolean YN_TRANS, UsButton btnSend, UsButton btnDelete) {
        if(YN_TRANS != null && YN_TRANS) {
            btnSend.setVisibility(View.GONE);
            btnDelete.setVisibility(View.GONE);
        } else {
            btnSend.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.VISIBLE);
            btnDelete.setText(R.string.btn_delete);
        }
    }

    /**
     * Column set shared by the local and the server transfer lists. The footer is enabled for
     * totals.
     */
    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter listAdapter) {
        listAdapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                .addHeader(DefHeader.CD_BILL, R.string.common_waybill_num, 160)
                .addHeader(DefHeader.QT_TARGET, R.string.header_qt_delivery)
                .addHeader(DefHeader.QT, R.string.common_qt_insp)
                .addHeader(DefHeader.DT_WORK)
                .addHeader(DefHeader.DS_PROD_INFO)
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .isHaveFooter(true);
    }

    /**
     * YN_TRANS true fetches sent bills from the server. Otherwise rows come from the local master
     * table through the static query service. Returns false only when the server call fails.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String dtFrom, String dtTo, Boolean YN_TRANS) throws IOException {
        if(YN_TRANS) {
            Response<UsList<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.enter_getBillList(dtFrom, dtTo).execute();
            // A failed HTTP response leaves the list untouched and reports false to the caller.
            if(!response.isSuccessful()) return false;

            for(Bill<Info_DsStyleQty> obj: response.body()) {
                Row row = listView.newRow();
                // Server rows are always marked sent and carry an empty transfer message. Their
                // style text is used as delivered, without the "and others" formatting applied to
                // local rows.
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(obj.DT_BILL);
                row.cell(DefHeader.DT_WORK).setText(obj.DT_WORK);
                row.cell(DefHeader.CD_BILL).setText(obj.CD_BILL);
                row.cell(DefHeader.QT_TARGET).setIntText(obj.INFO.QT_TARGET);
                row.cell(DefHeader.QT).setIntText(obj.INFO.QTY);
                row.cell(DefHeader.DS_PROD_INFO).setText(obj.INFO.DS_STYLE);
                row.cell(DefHeader.DT_TRANS).setText(obj.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText("");
            }

        } else {
            JsonArray array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransList(dtFrom, dtTo, YN_TRANS, true).execute();
            for(JsonElement element: array) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                row.cell(DefHeader.QT_TARGET).setText(element, "QT_TARGET");
                row.cell(DefHeader.QT).setText(element, "QTY");
                row.cell(DefHeader.DT_WORK).setText(element, "DT_WORK");

                // With QT_STYLE zero only DS_STYLE is shown. Otherwise, for example DS_STYLE "A1"
                // with QT_STYLE 3, the msg_single_and_others format is filled with "A1" and 3.
                int QT_STYLE 	= DefRest.getInt(element, "QT_STYLE");
                String DS_STYLE = DefRest.getString(element, "DS_STYLE");
                Cell prodCell = row.cell(DefHeader.DS_PROD_INFO);
                if(QT_STYLE == 0) prodCell.setText(DS_STYLE);
                else prodCell.setText(context.getString(R.string.msg_single_and_others, DS_STYLE, QT_STYLE));

                row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
            }
        }
        return true;
    }

    @Override
    public JsonObject getTransStatus(String dtFrom, String dtTo) {
        return DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransStatus(dtFrom, dtTo).execute();
    }

    /**
     * Builds one Bill per selected row from that box's local detail rows and posts all bills in
     * one request. Each bill's result is then written back to the local master, and the method
     * returns true only when every bill was applied.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rows) throws IOException {
        UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> bills = new UsList();
        for(Row row: rows) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();

            Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>> bill = new Bill<>(new UsList());
            bill.DT_BILL = DT_BILL;
            bill.CD_BILL = CD_BILL;
            bill.DT_WORK = row.cell(DefHeader.DT_WORK).getText();

            // Detail rows are looked up by box number alone; the row's bill date is not passed
            // here.
            JsonArray details = DefStaticQueryService.SHOP_ENTER_INSPECTION.getDetail(CD_BILL, true).execute();
            for(JsonElement element: details) {
                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> sscs = new Sscs(element);

                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> finalSscs = sscs;
                // Linear search for a group already added with the same SEQ, style, color and
                // size. finalSscs exists because the lambda needs an effectively final variable,
                // while sscs is reassigned below.
                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> addedSscs = bill.INFO.get((Function.P1<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>, Boolean>) SSCS ->
                        StringUtils.equals(SSCS.SEQ, finalSscs.SEQ) && StringUtils.equals(SSCS.CD_STYLE, finalSscs.CD_STYLE)
                                && StringUtils.equals(SSCS.CD_COLOR, finalSscs.CD_COLOR) && StringUtils.equals(SSCS.CD_SIZE, finalSscs.CD_SIZE));
                // The first row of a group adds the freshly parsed Sscs with an empty totals
                // object. Later rows of the same group fold into the existing entry, and their
                // parsed copy is dropped.
                if(addedSscs == null) {
                    sscs.INFO = new Info_ListQty<>();
                    bill.INFO.add(sscs);
                } else sscs = addedSscs;

                // Totals accumulate across the rows of a group. For example, rows (QT_TARGET 1,
                // QTY 1) and (QT_TARGET 1, QTY 0) for one SKU give QT_TARGET 2 and QTY 1.
                int QT_TARGET 	= DefRest.getInt(element, "QT_TARGET");
                int QTY 		= DefRest.getInt(element, "QTY");
                sscs.INFO.QT_TARGET += QT_TARGET;
                sscs.INFO.QTY += QTY;

                String CD_UID = DefRest.getString(element, "CD_UID");
                // Rows with an empty CD_UID add to the totals but add no entry to the UID list.
                if(!CD_UID.isEmpty()) sscs.INFO.LIST.add(new Uid<Info_QtyTarget>(element, new Info_QtyTarget(element)));
            }

            bills.add(bill);
        }

        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.enter_postTrans(bills).execute();
        if(response.isSuccessful()) {

            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = response.body();
            // A false overall YN_APPLY from the server counts as an error even if every individual
            // bill reports success.
            boolean hasError = !applyBill.YN_APPLY;
            for(Bill<Info_TransProducts<Ds_Product<Info_Remark>>> obj: applyBill.INFO) {

                // Applied bills are stored as sent with the server's transfer time and remark.
                // Rejected bills stay unsent with an empty transfer time and the server remark,
                // and they set hasError.
                if(obj.INFO.YN_APPLY) {
                    DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(true, obj.DT_TRANS, obj.INFO.DS_REMARK, obj.DT_BILL, obj.CD_BILL).execute();

                } else {
                    DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(false, "", obj.INFO.DS_REMARK, obj.DT_BILL, obj.CD_BILL).execute();
                    hasError = true;
                }
            }
            // Only a clean result returns true. Any error falls through to the result dialog and
            // returns false.
            if(!hasError) return true;


            // The result dialog shows bills in the main list and, in a second list below it, the
            // product remarks of whichever bill row is selected.
            UsDlgListView.build(context, (layout, listView) -> {

                final UsListView list2 = layout.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                // Height 0 with weight 1 makes the bottom list take the vertical space left over
                // after the dialog's other views.
                list2.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)));
                list2.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD));

                listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                        .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_cd_bill)
                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                        .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                            // Selecting a row clears the bottom list and refills it from the Bill
                            // tag set on that row in the loop below.
                            list2.clear();
                            for(Ds_Product<Info_Remark> obj: ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>)newRow.getTag()).INFO.PRODUCTS) {
                                Row row1 = list2.newRow();
                                row1.cell(DefHeader.DS_REMARK).setText(obj.INFO.DS_REMARK);
                                row1.cell(DefHeader.CD_PROD).setText(obj.DS_PRODUCT);
                            }
                            list2.notifyDataSetChanged();
                        })
                        .isSelectRow(true));

                for(Bill<Info_TransProducts<Ds_Product<Info_Remark>>>obj: applyBill.INFO) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(obj.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(obj.CD_BILL);
                    row.cell(DefHeader.DS_TRANS).setText(obj.INFO.DS_REMARK);
                    // The tag carries the server result so the selection listener can read that
                    // bill's products.
                    row.setTag(obj);

                    if(obj.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }

                listView.notifyDataSetChanged();

            }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();

            return false;
        } else {
            // For a non-success HTTP status the raw error body is shown. Reading it can throw
            // IOException, which the method declares.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();

            return false;
        }
    }

    /**
     * Deletes local master and detail data for each row by bill date and box number, and always
     * reports success.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> list) throws IOException {
        for(Row row: list) {
            DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText()).execute();
        }
        return true;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> list) throws IOException {
        return false; // not use
    }

    /**
     * Only a RowList is handled; other objects are ignored. In the background it asks the server
     * which of these bills it already holds and marks each one it confirms as sent locally, with a
     * fixed remark.
     */
    @Override
    public void onExceptionAction(final Context context, Object object) {
        if(object instanceof RowList)
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean> () {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    UsList<Bill> bills = new UsList<>();
                    for(Row row: (RowList)object) {
                        String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                        String DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                        bills.add(new Bill(DT_BILL, CD_BILL));
                    }

                    Response<UsList<Bill>> response = Rest.USUNG_SHOP.enter_checkTrans(bills).execute();
                    if(!response.isSuccessful()) return false;

                    int count = 0;
                    for(Bill obj: response.body()) {
                        // The server flags a bill it has received by setting TEMP0 to "Y". Other
                        // bills keep their local state.
                        if(StringUtils.equals(obj.TEMP0, "Y")) {
                            DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(true, obj.DT_TRANS, "서버응답 없음으로 인한 전송완료", obj.DT_BILL, obj.CD_BILL).execute();
                            count++;
                        }
                    }

                    // The toast appears only when at least one bill was updated. A failed server
                    // call also returns false, so it shows nothing.
                    return count != 0;
                }

                @Override
                protected void onPostExecute(Boolean hasData) {
                    if(hasData)
                        UsToast.show(context, R.string.msg_trans_success);
                }
            });
    }

    /**
     * Collects every local bill regardless of sent state (both filters are null). The local sent
     * flag is carried in the YN_RFID field so it can be compared with the remote list.
     */
    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String dtFrom, String dtTo) {
        CheckOnlineWork workCheck = new CheckOnlineWork(getBusinessName());
        JsonArray array = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransList(dtFrom, dtTo, null, null).execute();
        for(JsonElement element: array) {
            Bill<Info> obj = new Bill();
            obj.DT_BILL  = DefRest.getString(element, "DT_BILL");
            obj.CD_BILL  = DefRest.getString(element, "CD_BILL");
            obj.YN_RFID  = DefRest.getBool(element, "YN_TRANS");

            workCheck.LOCAL_BILLS.add(obj);
        }
        return workCheck;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork workCheckLocal, WorkCheckItem workCheckItem, CheckOnlineWork workCheckRemote) {

        // Each local bill is matched to a remote one by bill date and box number. Local bills with
        // no remote match are left as they are.
        for(Bill localObj: workCheckLocal.LOCAL_BILLS) {
            Bill remoteObj = workCheckRemote.LOCAL_BILLS.find((Function.P1<Bill,Boolean>)remote ->
                    StringUtils.equals(remote.DT_BILL, localObj.DT_BILL) && StringUtils.equals(remote.CD_BILL, localObj.CD_BILL) );
            if(remoteObj != null) {
                // When the flags differ, the remote flag wins. The local row gets the remote sent
                // state, the current time as its transfer time, and a fixed remark.
                if(localObj.YN_RFID != remoteObj.YN_RFID) {
                    String msg = remoteObj.YN_RFID ? context.getString(R.string.msg_update_to_transmit) : context.getString(R.string.msg_update_to_unsent);

                    DefStaticQueryService.SHOP_ENTER_INSPECTION.updateTrans(remoteObj.YN_RFID, DefCommon.getTodayDate("yyyyMMdd_HHmmss")
                            , "업무전송체크 통한 업데이트", localObj.DT_BILL, localObj.CD_BILL).execute();

                    // Messages accumulate one per line. The first is written without a leading
                    // newline; later ones are appended after a newline.
                    workCheckItem.setDsResult( (StringUtils.isBlank(workCheckItem.getDsResult()) ? "" : workCheckItem.getDsResult() + "\n")
                            + context.getString(R.string.form_def_shop_enter_inspection_cd_bill) + ": " + localObj.CD_BILL + " >> " + msg);
                }
            }
        }
        return workCheckItem;
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase database, String dtLimit, Boolean ynSent) {
        // A null ynSent becomes "%", which the LIKE clauses below match against any flag. true
        // gives "Y" and false gives "N".
        String YN_TRANS = ynSent == null ? "%" : ynSent ? "Y" : "N";
        // Details go first because their subquery reads the master rows that the next statement
        // deletes.
        database.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET\n" +
                "       WHERE CD_BILL IN \n" +
                " (SELECT CD_BILL \n" +
                "                                  FROM SHOP_ENTER_INSPECTION_MST\n" +
                "                                 WHERE YN_TRANS LIKE ?\n" +
                "                                   AND DT_WORK <= ?\n" +
                "                                 ) ", new Object[]{YN_TRANS, dtLimit});

        // Master rows whose sent flag matches and whose work date is on or before dtLimit are
        // removed.
        database.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_MST\n" +
                "       WHERE YN_TRANS LIKE ?\n" +
                "           AND DT_WORK <= ? ", new Object[]{YN_TRANS, dtLimit});

        // header 없는 detail remove
        database.execSQL("DELETE FROM SHOP_ENTER_INSPECTION_DET\n" +
                "      WHERE NOT EXISTS (\n" +
                "                         SELECT 'X' FROM SHOP_ENTER_INSPECTION_MST EM\n" +
                "                          WHERE EM.CD_COMPANY  = SHOP_ENTER_INSPECTION_DET.CD_COMPANY  AND EM.CD_DEPART = SHOP_ENTER_INSPECTION_DET.CD_DEPART \n" +
                "                            AND EM.CD_CUSTOMER = SHOP_ENTER_INSPECTION_DET.CD_CUSTOMER AND EM.CD_USER   = SHOP_ENTER_INSPECTION_DET.CD_USER \n" +
                "                            AND EM.DS_MACHINE  = SHOP_ENTER_INSPECTION_DET.DS_MACHINE  AND EM.DT_BILL   = SHOP_ENTER_INSPECTION_DET.DT_BILL AND EM.CD_BILL = SHOP_ENTER_INSPECTION_DET.CD_BILL\n" +
                "                        ) ");

        // Writes one log row recording the cutoff and the two table names.
        database.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG " +
                "VALUES (?, 'SHOP_ENTER_INSPECTION_MST | SHOP_ENTER_INSPECTION_DET', CURRENT_TIMESTAMP)", new Object[]{dtLimit});
    }

    @Override
    public int getTableVersion() {
        // Must stay in step with onUpgradeTable, which rebuilds both tables for any older version
        // 0 or 1.
        return 2;
    }

    @Override
    public void onTransPopupSearchClicked(Context context, UsList<View> filterViewList, UsListView listView
            , Form_Def_Cmn_Trans.TransPopupListener popupListener, Action.P0 popupDismissCallback) {

        // Takes the first edit text and the first date view found among the filter views.
        UsEditText etBoxNum = (UsEditText) filterViewList.find(v -> v instanceof UsEditText);
        UsDateView dateView = (UsDateView) filterViewList.find(v -> v instanceof UsDateView);
        // A blank box number falls back to the popup's normal redraw instead of a box-number
        // search.
        if(StringUtils.isBlank(etBoxNum.getText())) {
            popupListener.requestReDraw();
            return;
        }

        // Clears the list on the UI thread, then queries by box number in the background. The
        // local query runs for unsent bills and the server for sent ones. Results are drawn
        // afterwards, and the dismiss callback runs in every case.
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean> () {
            // Carries the query result from the background step to onPostExecute.
            JsonArray ARRAY;

            @Override
            protected void onPreExecute() {
                listView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                final String dtFrom = dateView.getFromDateText();
                final String dtTo = dateView.getToDateText();
                final String BOX_NUMBER = etBoxNum.getText();
                if(!popupListener.YN_TRANS) {
                    ARRAY = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTransListByBoxNum(dtFrom, dtTo, false, true, BOX_NUMBER).execute();
                } else {
                    Response<JsonArray> response = Rest.USUNG_SHOP.enter_getBillListByBoxNum(dtFrom, dtTo, BOX_NUMBER).execute();
                    if(!response.isSuccessful()) {
                        return false;
                    }
                    ARRAY = response.body();
                }
                // A failed response, a null body and an empty array all return false, which leads
                // to the empty-result toast.
                return ARRAY != null && ARRAY.size() > 0;
            }
            @Override
            protected void onPostExecute(Boolean hasData) {
                // A null result is treated like false.
                if(hasData != null && hasData) {
                    for(JsonElement element: ARRAY) {
                        Row row = listView.newRow();
                        row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
                        row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
                        row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                        row.cell(DefHeader.QT_TARGET).setText(element, "QT_TARGET");
                        row.cell(DefHeader.QT).setText(element, "QTY");
                        row.cell(DefHeader.DT_WORK).setText(element, "DT_WORK");

                        int QT_STYLE 	= DefRest.getInt(element, "QT_STYLE");
                        String DS_STYLE = DefRest.getString(element, "DS_STYLE");
                        Cell prodCell = row.cell(DefHeader.DS_PROD_INFO);
                        if(QT_STYLE == 0) prodCell.setText(DS_STYLE);
                        else prodCell.setText(context.getString(R.string.msg_single_and_others, DS_STYLE, QT_STYLE));

                        row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
                        row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");

                    }
                    listView.notifyDataSetChanged();

                } else {
                    UsToast.show(context, R.string.msg_empty_found);
                }
                popupDismissCallback.apply();
            }
        });
    }

    /**
     * Per-product data for the inspection. DT_BILL comes from the box master, NO_LINE from the
     * detail row, PRODUCTS lists the expected UIDs, and YN_APPLY turns true after save.
     */
    class Info_Products implements Info {
        public String DT_BILL, NO_LINE;
        public List<String> PRODUCTS = new ArrayList<>();
        public boolean YN_APPLY;
    }

    @Override
    protected boolean saveState(JsonObject OUT_JSON) {
        // State is saved only while products are loaded; returning false saves nothing. The
        // product list is stored as JSON so restoreState can rebuild it.
        if(mProductList.size() > 0) {
            OUT_JSON.addProperty("CD_DEPART", DefSetting.CD_DEPART);
            OUT_JSON.addProperty("DT_BILL", mDvBill.getToDateText());
            OUT_JSON.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;

        } else {
            return false;
        }
    }

    @Override
    protected void restoreState(JsonObject JSON) {
        // Restores the bill date, then replaces the product list with the deserialized copy and
        // redraws the main list from it.
        mDvBill.setDate(DefRest.getString(JSON, "DT_BILL"));
        mProductList.clear();
        mProductList.addAll(ProductList.fromJsonArray(JSON.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Products.class));

        mListView.reDraw();
    }

    @Override
    final public boolean initializeScanner(boolean isOnActivityResult) {
        // Initializes the scanner with the shared default filter and enables continuous reading
        // and the only-new-tag option.
        super.initializeScanner(isOnActivityResult);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Resets scanner buffer, both views and the product list. The save button also calls it
        // after a successful save to start a fresh session.
        ScannerHelper.Clear();
        mListView.clear();
        mCountView.clear();
        mProductList.clear();
        mListView.reDraw();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        setScannerStatusView(mCountView);
        // The bill date is not edited directly; its button opens the box dialog set up below.
        mDvBill.setDateEnabled(false);

        // The clear button receives a check that reports whether any product is loaded.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        // Asks for confirmation, then runs validateSave in the background. true shows a success
        // toast and resets the screen; false redraws the main list; a null result leaves the
        // screen as it is.
        setBottomButton(R.string.btn_save, v -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () ->
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>(){
                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        return validateSave();
                    }
                    @Override
                    protected void onPostExecute(Boolean result) {
                        if(result == null) {
                            return;
                        }

                        if(result) {
                            UsToast.show(root, R.string.msg_save_success);
                            onCustomerDepartChanged();
                        } else {
                            mListView.reDraw();
                        }
                    }
                })).setNegativeButton().setMsg(R.string.msg_confirm_save).show());

        setBottomButtonToClose(mProductList);

        // Box dialog. A box number arrives either from a scanned barcode or from the edit text,
        // and is passed to searchBoxNumber. The list shows one row per box already present in
        // mProductList.
        mDvBill.setOnButtonClickListener(v -> UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            UsEditText et;
            UsListView listView;

            @Override
            public boolean onScanBarcode(String barcode) {
                searchBoxNumber(barcode);
                return true;
            }

            @Override
            public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                et = dialog.addView(UsEditText.class);
                et.setTitle(R.string.common_waybill_num);
                et.useSideButton(true);
                et.setAllCaps(true);
                // Enter triggers the side button, so typed numbers follow the same path as a
                // button press and the field is cleared afterwards.
                et.setOnKeyEnterDownListener(text -> et.performButtonClick());

                et.setOnButtonClickListener(v1 -> {
                    searchBoxNumber(et.getText());
                    et.setText("");
                });

                this.listView = listView;
                listView.setAdapter(listAdapter -> listAdapter.addHeader(DefHeader.Check)
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_waybill_num).setWidth(180).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.QT_TARGET)
                        .addHeader(DefHeader.QT_INSP));

                // Rebuilds one row per distinct box. For example, a box with two products
                // expecting 3 and 2 UIDs shows QT_TARGET 5. The row turns green if any product is
                // already saved, stays normal when target equals inspected, and is red otherwise.
                for(String CD_BILL: mProductList.distinct(Product.Field.SEQ)) {
                    ProductList<Info_Products> products = mProductList.findAll(Product.Field.SEQ, CD_BILL);

                    Row row = listView.newRow();
                    row.cell(DefHeader.CD_BILL).setText(CD_BILL);

                    int QT_TARGET = products.size((Function.P1<Product<Info_Products>,Integer>)obj -> obj.INFO.PRODUCTS.size());
                    int QT_INSP   = products.sizeOfCode();
                    row.cell(DefHeader.QT_TARGET).setIntText(QT_TARGET);
                    row.cell(DefHeader.QT_INSP).setIntText(QT_INSP);

                    if(products.find((Function.P1<Product<Info_Products>,Boolean>)obj -> obj.INFO.YN_APPLY) != null)
                        row.setSuccessBackgroundColor();
                    else if(QT_TARGET == QT_INSP)
                        row.setNormalBackgroundColor();
                    else row.setErrorBackgroundColor();
                }

                listView.notifyDataSetChanged();
            }

            private void searchBoxNumber(String boxNumber) {
                // 최대 검색 가능 수 체크
                if(listView.rows().size() >= 10) {
                    UsToast.show(root, R.string.msg_warning_max_insp, 10);
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    return;
                }

                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                    String dt_bill;
                    @Override
                    public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                        Integer errorMsgRes = null;
                        JsonArray arrayDetail = null;

                        // Checks run in order: box already listed, then master lookup, then detail
                        // scan. Each check runs only while no error has been set.
                        if(listView.row(DefHeader.CD_BILL, boxNumber) != null) {
                            errorMsgRes = R.string.msg_already_added_box_it;
                        }

                        if(errorMsgRes == null) {
                            JsonObject objMaster = DefStaticQueryService.SHOP_ENTER_INSPECTION.getMaster(boxNumber).execute();
                            if (objMaster != null) {
                                // The box master's bill date is kept for the products built in
                                // onPostExecute.
                                dt_bill = DefRest.getString(objMaster, "DT_BILL");

                            } else {
                                errorMsgRes = R.string.msg_not_found_box_number_it;
                            }
                        }
                        // rfid 및 비rfid 구분하여 전체가 비rfid 인 경우에만 별도 메시지 표시
                        int count = 0;
                        // Rows without a UID or not flagged RFID are counted. An RFID UID that is
                        // already in mProductList stops the loop with an error.
                        if(errorMsgRes == null) {
                            arrayDetail = DefStaticQueryService.SHOP_ENTER_INSPECTION.getTargetDetail(boxNumber).execute();

                            // 세부사항
                            strongForward:
                            for(JsonElement element: arrayDetail) {
                                if(StringUtils.isBlank(DefRest.getString(element, "CD_UID")) || !DefRest.getBool(element, "YN_RFID"))
                                    count++;
                                else {
                                    // 1. 이미 스캔된 것을 구분
                                    if(mProductList.find(Product.Field.CODE, DefRest.getString(element, "CD_UID")) != null) {
                                        errorMsgRes = R.string.msg_already_contains_is_at;
                                        break strongForward;
                                    }
                                }
                            }
                        }

                        // A box whose every detail row is non-RFID is rejected. For example, 4
                        // rows with none RFID give count 4 equal to size 4. An empty detail array
                        // (0 equals 0) is rejected the same way.
                        if(arrayDetail != null && arrayDetail.size() == count) {
                            UsToast.show(root, "비RFID 상품만 담긴 박스번호입니다.");
                            return null;
                        }

                        // Any error shows a toast with the box number and returns null, which
                        // plays the fail sound below.
                        if(errorMsgRes != null) {
                            UsToast.show(root, errorMsgRes, boxNumber);
                            return null;
                        }
                        return arrayDetail;
                    }
                    @Override
                    protected void onPostExecute(JsonArray array) {
                        ScannerHelper.playSound(array != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                        if(array == null) {
                            return;
                        }
                        // Outside department "V", rows without a UID are skipped and only
                        // 32-character UIDs become products, built by converting the UID to a
                        // barcode. In "V", products are built from style, color and size.
                        for(JsonElement element: array) {
                            String UID = DefRest.getString(element, "CD_UID");
                            if(!DefSetting.CD_DEPART.equals("V") && UID.isEmpty()) {
                                continue;
                            }

                            if(UID.length() == 32 || DefSetting.CD_DEPART.equals("V")) {
                                Product<Info_Products> obj;
                                if(!DefSetting.CD_DEPART.equals("V")) {
                                    obj = new Product<>(ProductUtil.convertBarcode(UsCommon.convertTo88Barcode(UID)));
                                } else {
                                    obj = new Product<>(DefRest.getString(element, "CD_STYLE"), DefRest.getString(element, "CD_COLOR"), DefRest.getString(element, "CD_SIZE"));
                                }
                                // seq ties the product to its box. dm_read starts at 0 so the
                                // first accepted scan can stamp its read time.
                                obj.seq = boxNumber;
                                obj.dm_read = 0L;

                                // Products merge by box plus product code, giving one Product per
                                // SKU per box. A new UID is appended to that product's expected
                                // list.
                                Product<Info_Products> findObj = mProductList.find(Product.Field.SEQ_PRODUCT_CODE, obj.get(Product.Field.SEQ_PRODUCT_CODE));
                                if(findObj == null) {
                                    obj.INFO = new Info_Products();
                                    obj.INFO.DT_BILL = dt_bill;
                                    obj.INFO.NO_LINE = DefRest.getString(element, "NO_LINE");
                                    obj.INFO.PRODUCTS.add(UID);

                                    mProductList.add(obj);
                                } else {
                                    if(!findObj.INFO.PRODUCTS.contains(UID)) findObj.INFO.PRODUCTS.add(UID);
                                    obj = findObj;
                                }

                                // Rows already carrying a nonzero QTY count as inspected at once:
                                // the UID is added to the codes and qty is raised.
                                if(DefRest.getInt(element, "QTY") != 0) {
                                    obj.qty++;
                                    obj.addCode(UID);
                                }
                            }
                        }

                        // The new box row always starts red. Target is the sum of expected UIDs
                        // and inspected is the sum of held codes for this box.
                        Row row = listView.newRow();
                        row.cell(DefHeader.CD_BILL).setText(boxNumber);
                        row.cell(DefHeader.QT_TARGET).setIntText(mProductList.findAll(Product.Field.SEQ, boxNumber)
                                .size(obj -> obj.INFO.PRODUCTS.size()));

                        row.cell(DefHeader.QT_INSP).setIntText(mProductList.findAll(Product.Field.SEQ, boxNumber).size(Product::sizeCodes));
                        row.setErrorBackgroundColor();

                        listView.notifyDataSetChanged();
                    }
                });
            }

            // Removes the checked boxes after confirmation, dropping both their dialog rows and
            // every product with that box number.
            private void deleteSelection() {
                RowList rowList = listView.getCheckedRow();
                if(rowList.size() == 0) UsToast.show(root, R.string.msg_no_selected);
                else  {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                        for(Row row: rowList) {
                            listView.removeRow(row);
                            mProductList.removeAll(Product.Field.SEQ, row.cell(DefHeader.CD_BILL).getText());
                        }

                        listView.notifyDataSetChanged();
                    }).setMsg(R.string.msg_confirm_delete_selected).setNegativeButton().show();
                }
            }
            @Override
            public void onShowingDailog(AlertDialog dialog, Button btnPositive, Button btnNegative) {
                // Replacing the neutral button's listener after the dialog shows stops the dialog
                // from closing on that press, so delete-selection keeps it open.
                Button btnListener = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                btnListener.setOnClickListener(v -> deleteSelection());
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                // Closing the dialog clears the scanner buffer and count and redraws the main list
                // from the updated products.
                ScannerHelper.Clear();
                mCountView.clear();
                mListView.reDraw();
            }

        }).setTitle(getString(R.string.submenu_title_shop_enter_inspection) + " " + getString(R.string.common_list) + " (10박스 까지 가능)")
                .setNeutralButton(R.string.btn_delete_selection)
                .removeNegativeButton()
                .listenScanner()
                .show());

        // listview settings
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Products>(mProductList, mCountView) {
            // Columns are index, box number, product, expected quantity and inspected quantity,
            // with a footer.
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_BILL, R.string.common_waybill_num, 90)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(165))
                        .addHeader(DefHeader.QT_TARGET, R.string.header_qt_delivery, 40)
                        .addHeader(DefHeader.QTY, R.string.common_qt_insp, 40)
                        .isHaveFooter(true);
            }
            // Creates a row for a product the first time it is shown. On every call it refreshes
            // target and inspected counts and the color: green when saved, normal when all
            // expected UIDs are held, red otherwise.
            @Override public void displayProduct(UsListAdapter adapter, Product<Info_Products> prod) {
                Row row = adapter.row(prod);
                if(row == null) {
                    row = adapter.newRow();
                    row.setTag(prod);

                    row.cell(DefHeader.CD_BILL).setText(prod.seq);
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, prod));
                    row.setTag(prod);
                }

                row.cell(DefHeader.QT_TARGET).setIntText(prod.INFO.PRODUCTS.size());
                row.cell(DefHeader.QTY).setIntText(prod.sizeCodes());
                if(prod.INFO.YN_APPLY) {
                    row.setSuccessBackgroundColor();
                } else if(prod.INFO.PRODUCTS.size() == prod.sizeCodes()) {
                    row.setNormalBackgroundColor();
                } else {
                    row.setErrorBackgroundColor();
                }
            }
            // After the base redraw, each product in the shared list is drawn again so rows match
            // its current counts.
            @Override public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for(Product<Info_Products> prod: mProductList) {
                    displayProduct(adapter, prod);
                }
            }
            @Override public UsList<String> getConvertUidList() {
                return null; // no use
            }
            @Override public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> objects) { /* no use */ }
        });
    }


    /**
     * Runs on the save task's background thread. It fails on an empty list, then on parsing
     * validation, then when any scanned UID is already used in other local records; only when all
     * pass does it call save.
     */
    final boolean validateSave() {
        String ERROR_MSG = null;

        if(mProductList.size() < 1) {
            ERROR_MSG = "저장 가능한 작업내역이 없습니다.";
        }

        if(!StringUtils.isBlank(ERROR_MSG)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root).setTitle("알림").setMsg(ERROR_MSG).removeNegativeButton().show();
            return false;

        } else if(!mProductList.validateParsing(root, mCountView)) return false;
        else if(!mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Products>() {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.TEMP0, Properties.build(R.string.form_def_shop_enter_inspection_cd_bill, 115).setGravity(Gravity.START))
                        .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_include_dt_bill)
                        .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_include_cd_bill);
            }
            @Override
            public void onNewDisplay(Row row1, JsonElement obj) {
                // The TEMP0 column shows which box in this session holds the conflicting UID, or
                // nothing if none is found.
                Product<Info_Products> findObj = mProductList.find(Product.Field.CODE, DefRest.getString(obj, "CD_UID"));

                row1.cell(DefHeader.TEMP0).setText(findObj != null ? findObj.seq : null);
                row1.cell(DefHeader.DT_BILL).setText(obj, "DT_BILL");
                row1.cell(DefHeader.CD_BILL).setText(obj, "CD_BILL");
            }
            @Override
            public SelectExecuter.RetArray onExecute(List<String> UIDS) {
                // Passes null for the first two filters and checks only the given UID list.
                return DefStaticQueryService.SHOP_ENTER_INSPECTION.checkIsUsedUids(null, null, UIDS);
            }
        })) return false;

        return save();
    }

    private boolean save() {
        /** master : DT_BILL - CD_BILL **/
        UsList<String> seqs = mProductList.distinct(Product.Field.SEQ);

        boolean hasSaved = false;
        for(String seq : seqs) {
            // Only products not yet saved are written, so boxes saved earlier in the session are
            // not written again.
            UsList<Product<Info_Products>> clones = mProductList.findAll( obj -> obj.seq.equals(seq) && !obj.INFO.YN_APPLY );
            // A box with no unsaved products, or whose unsaved products hold no codes at all, is
            // skipped and writes no rows.
            if(clones.size() == 0 || clones.sum(obj -> obj.getCodes().size()) == 0) continue;

            // The bill date comes from the first product. All products of a box received the same
            // date from its master in searchBoxNumber.
            String dt_bill = clones.get(0).INFO.DT_BILL;

            // Existing rows for this bill date and box are deleted first, so a re-save replaces
            // them instead of colliding with the primary key.
            DefStaticQueryService.SHOP_ENTER_INSPECTION.delete(dt_bill, seq).execute();
            DefStaticQueryService.SHOP_ENTER_INSPECTION.insertMaster(e ->
                    e.newRow().add("DT_BILL", dt_bill).add("CD_BILL", seq).add("DT_WORK", mDvBill.getDateText()).insert()).execute();

            // Writes one row per held code with QTY 1, then one row per expected UID not held with
            // QTY 0. For example, expected {A, B} with A scanned gives A with target 1 and qty 1,
            // and B with target 1 and qty 0.
            DefStaticQueryService.SHOP_ENTER_INSPECTION.insertDetail((e) -> {
                for(Product<Info_Products> prod: clones) {
                    for(String code: prod.getCodes()) {
                        e.newRow().add("DT_BILL", dt_bill).add("CD_BILL", seq).add("NO_LINE", prod.INFO.NO_LINE)
                                .add("CD_STYLE", prod.style).add("CD_COLOR", prod.color).add("CD_SIZE", prod.size)
                                .add("CD_UID", code).add("QT_TARGET", prod.INFO.PRODUCTS.contains(code) ? 1 : 0).add("QTY", 1).add("DM_READ", prod.dm_read).insert();
                    }
                    for(String code: prod.INFO.PRODUCTS) {
                        if(!prod.containsCode(code)) {
                            e.newRow().add("DT_BILL", dt_bill).add("CD_BILL", seq).add("NO_LINE", prod.INFO.NO_LINE)
                                    .add("CD_STYLE", prod.style).add("CD_COLOR", prod.color).add("CD_SIZE", prod.size)
                                    .add("CD_UID", code).add("QT_TARGET", 1).add("QTY", 0).add("DM_READ", prod.dm_read > 0 ? prod.dm_read : 0L).insert();
                        }
                    }
                }

                // Once written, the products are marked saved. This excludes them from later scans
                // and saves and turns their rows green.
                clones.loop(clone -> clone.INFO.YN_APPLY = true );
            }).execute();

            hasSaved = true;
        }

        // When no box produced any rows, the user is told there is no work and false is returned.
        if(!hasSaved) {
            UsToast.show(root, R.string.msg_no_work);
        }
        return hasSaved;
    }

    @Override
    public boolean onScannerRfidcode(String code) { return onScannerRfidcode(code, "TEST"); }

    @Override
    public boolean onScannerRfidcode(String code, String type) {
        // With nothing loaded, every tag is rejected.
        if     ( mProductList.size() == 0 ) return false;

        // Accepts a tag only for the first unsaved product that expects it and does not already
        // hold it. Unexpected, repeated or already-saved tags return false.
        Product<Info_Products> obj = mProductList.find(candidate ->
                    !candidate.INFO.YN_APPLY && candidate.INFO.PRODUCTS.contains(code) && !candidate.getCodes().contains(code));

        if(obj != null) {
            obj.addCode(code);
            obj.qty++;
            // Only the first accepted read sets dm_read, so it records the time of the product's
            // first scan.
            if(obj.dm_read <= 0) obj.dm_read = System.currentTimeMillis();
            mListView.displayObject(obj);
            return true;
        }
        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String type) {
        // Uses the same matching as the standard RFID path.
        return onScannerRfidcode(code, "");
    }

    @Override
    public String getBusinessName() {
        // Also names the CheckOnlineWork built in onGetOnlineWorkCheckBills.
        return "SHOP_ENTER_INSPECTION";
    }
    @Override
    public int getWorkNameRes() {
        return R.string.submenu_title_shop_enter_inspection;
    }
}
