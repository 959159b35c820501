/*
 * Runs a packing-registration screen in three steps: scan a box barcode, load that box's assort,
 * solid or mix target lines from local tables, then scan RFID tags into mProductList, which is
 * validated and written to three local tables. searchBill, scanCheck, the tag handlers and
 * validateSave all read and write the same per-box fields (TP_ASSORT, CD_ASSORT, DT_ENTER,
 * CD_GROUPPO, QT_MAX and others). onCustomerDepartChanged resets those fields before each box.
 * scanCheck refuses tags until a box number is shown, so the box scan must come before the tag
 * scans. The transmission-popup callbacks read the same tables to send, cancel, recheck or purge
 * boxes through the REST service, and set the local sent flag from each reply.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.InsertExecuter;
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
import com.ixmenex.common.form.ExceptionHandleable;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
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
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.PackingBill;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Acts as the scanning form, typed on products whose INFO is a list of UIDs, and also as the
 * local-work hooks for transmission and online checks. All box state is held in instance fields,
 * so only one box is in progress at a time.
 */
public class Form_Fact_Packing_Regist extends Form_Default_Inspection_Layout_Mst<UsList<Uid<String>>> implements OnlineCheckableLocalWork, ExceptionHandleable
{
    /**
     * Set to true while the forced-confirm dialog opened by validateSave is showing; both tag
     * handlers return false at once while it is true, so tags read during that dialog are dropped.
     * It is cleared when the dialog is dismissed, when a check inside it fails, when its save
     * finishes, and in onCustomerDepartChanged.
     */
    boolean isValidPopupOpen = false;

    /**
     * Set only in searchBill, from the first target row, to a fixed code, and written to the
     * master and target rows by save. scanCheck refuses tags while this is still null.
     */
    private String CD_WAREHOUSE;
    private String CD_ASSORT;
    private String CD_NATION;
    /**
     * Date key of the box's local rows. searchBill takes it from the date view, and replaces it
     * with the stored date when the first target row reports the box as already saved. save,
     * delete, getDetails and checkIsUsedUids all use it together with the box number.
     */
    private String DT_ENTER;
    /**
     * Built in searchBill by joining the department code, DT_ENTER and the customer code with no
     * separator.
     */
    private String NO_ASN;
    /**
     * Starts as the degree given in the first target row. validateSave overwrites it with the most
     * frequent two-character degree read from the tag UIDs. For assort boxes the target value is
     * put back before saving, while solid and mix boxes save the UID-derived value.
     */
    private String CD_STYLEDEGREE;
    /**
     * Third dash-separated part of a long box barcode, null for a plain one. Mix boxes pass it to
     * getMixInfo, validateSave compares each mix product's degree with it, and a non-blank value
     * adds the checkTargetGroupPoDegree check.
     */
    String CD_GROUPPO;
    /**
     * Fifth dash-separated part of a long box barcode. searchBill and validateSave both refuse a
     * value that is blank or starts with "GP" whenever a QR barcode is needed.
     */
    private String DS_INDIVIDUALPO;
    /**
     * Box type taken from the first character of the barcode: "A" for assort, "S" for solid, and
     * anything else becomes "M" for mix. It is null until a box is searched, and scanCheck and
     * validateSave treat null as no box.
     */
    String TP_ASSORT;
    /**
     * Copied from the first target row. When it is "Y", validateSave requires both CD_GROUPPO and
     * DS_INDIVIDUALPO.
     */
    private String YN_REQUIRE_QR;
    /**
     * Used for mix boxes only: the largest QT_TARGET among the target rows. For rows with 4, 10
     * and 6 it becomes 10. validateSave lets the total tag count go up to this value, and save
     * writes it as every target row's QT_TARGET.
     */
    private int QT_MAX = 0;

    /**
     * Used for mix boxes only: the target lines from getMixInfo, kept apart from mProductList. A
     * product enters mProductList only when a tag for it is scanned, and the tag handler then
     * moves the matching target object itself into mProductList.
     */
    private ProductList<UsList<Uid<String>>> mTargetProducts = new ProductList<>();

    @Override
    protected boolean saveState(JsonObject ret)
    {
        return false;
    }

    @Override
    protected void restoreState(JsonObject arg)
    {

    }

    /**
     * Also labels the CheckOnlineWork built in onGetOnlineWorkCheckBills.
     */
    @Override
    public String getBusinessName()
    {
        return "FACT_DELIVERY";
    }

    @Override
    public int getTableVersion()
    {
        return 3;
    }

    @Override
    public int getWorkNameRes()
    {
        return R.string.fact_packing_regist;
    }

    @Override
    public boolean onScannerUseRssiOrLoc()
    {
        return false;
    }

    /**
     * Versions 0 and 1 fall through into the version 2 step; the other cases end in break. With
     * getTableVersion at 3, case 3 runs only after the version is raised.
     */
    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        switch (oldVersion)
        {
            case 0:
            case 1:
                // The target table is dropped and rebuilt rather than altered, so target rows
                // stored under the old layout are lost.
                db.execSQL("DROP TABLE FACT_DELIVERY_TARGET_DET");
                db.execSQL("CREATE TABLE IF NOT EXISTS FACT_DELIVERY_TARGET_DET ( "
                        + "  CD_COMPANY " + "  	TEXT NOT NULL, "
                        + "  CD_DEPART " + "  		TEXT NOT NULL, "
                        + "  CD_CUSTOMER " + "  	TEXT NOT NULL, "
                        + "  CD_USER         	TEXT NOT NULL, "
                        + "  DS_MACHINE   	    TEXT NOT NULL, "
                        + "  DT_ENTER " + "  		TEXT NOT NULL, "
                        + "  CD_BILL " + "  		TEXT NOT NULL, "
                        + "  CD_WAREHOUSE "+ "	TEXT NOT NULL, "
                        + "  TP_ASSORT " + "  		TEXT NOT NULL, "
                        + "  CD_ASSORT " + "  		TEXT NOT NULL, "
                        + "  NO_ASN " + "  		TEXT NOT NULL, "
                        + "  CD_STYLEDEGREE"+"	TEXT NOT NULL, "
                        + "  CD_STYLE " + " 		TEXT NOT NULL, "
                        + "  CD_COLOR " + " 		TEXT NOT NULL, "
                        + "  CD_SIZE " + " 		TEXT NOT NULL, "
                        + "  QT_PACK        	NUMERIC, "
                        + "  QT_ASSORT        	NUMERIC, "
                        + "  QT_TARGET " + " 	NUMERIC"
                        + ")");
                db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_TARGET_DET_01 ON FACT_DELIVERY_TARGET_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, DT_ENTER, CD_BILL, CD_ASSORT, CD_STYLE, CD_COLOR, CD_SIZE ) ");
                // Falls through so that the version 2 step also runs.
            case 2:
                // The master table gains CD_GROUPPO, CD_NATION and DS_INDIVIDUALPO by a rename, a
                // recreate and a copy. onCreateTable builds the new master, and its IF NOT EXISTS
                // leaves the detail and target tables as they are. The INSERT copies every old row
                // with NULL in the three new columns, and the renamed copy is dropped last.
                db.execSQL("ALTER TABLE FACT_DELIVERY_INSP_MST RENAME TO EX_FACT_DELIVERY_INSP_MST");
                onCreateTable(db);
                db.execSQL("INSERT INTO FACT_DELIVERY_INSP_MST"
                        + " ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_WAREHOUSE, DT_ENTER, NO_ASN, TP_ASSORT, CD_ASSORT, CD_STYLEDEGREE, CD_GROUPPO, CD_NATION, DS_INDIVIDUALPO, DT_TRANS, YN_TRANS, DS_TRANS ) "
                        +"SELECT CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_WAREHOUSE, DT_ENTER, NO_ASN, TP_ASSORT, CD_ASSORT, CD_STYLEDEGREE, NULL, NULL, NULL, DT_TRANS, YN_TRANS, DS_TRANS "
                        + "   FROM EX_FACT_DELIVERY_INSP_MST ");
                db.execSQL("DROP TABLE EX_FACT_DELIVERY_INSP_MST");
                break;
            case 3:
                // Adds the two lookup indexes on box number and assort code that onCreateTable
                // also creates for new installs; this case then falls into default.
                db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_TARGET_DET_02 ON FACT_DELIVERY_TARGET_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, CD_BILL, CD_ASSORT ) ");
                db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_INSP_MST_02 ON FACT_DELIVERY_INSP_MST ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE , CD_BILL, CD_ASSORT ) ");
            default:
                break;
        }
    }

    @Override
    public void onCreateTable(SQLiteDatabase db)
    {
        // YN_TRANS defaults to 'N', so a box saved by save counts as unsent until updateTrans
        // marks it. Besides the transfer columns DT_TRANS and DS_TRANS, only CD_GROUPPO, CD_NATION
        // and DS_INDIVIDUALPO may be null, and save writes empty strings for them anyway.
        db.execSQL("CREATE TABLE  IF NOT EXISTS FACT_DELIVERY_INSP_MST ( "
                + "  CD_COMPANY " + "		TEXT NOT NULL, "
                + "  CD_DEPART " + "		TEXT NOT NULL, "
                + "  CD_CUSTOMER " + "	TEXT NOT NULL, "
                + "  CD_USER         	TEXT NOT NULL, "
                + "  DS_MACHINE   	    TEXT NOT NULL, "
                + "  DT_BILL " + "		TEXT NOT NULL, "
                + "  CD_BILL " + "		TEXT NOT NULL, "
                + "  CD_WAREHOUSE"+"	TEXT NOT NULL, "
                + "  DT_ENTER " + "		TEXT NOT NULL, "
                + "  NO_ASN  " + "		TEXT NOT NULL, "
                + "  TP_ASSORT  " + "	 	TEXT NOT NULL, "
                + "  CD_ASSORT " + "	TEXT NOT NULL, "
                + "  CD_STYLEDEGREE" + "		TEXT NOT NULL, "
                + "  CD_GROUPPO"+ "	    TEXT, "
                + "  CD_NATION"+ "	    TEXT, "
                + "  DS_INDIVIDUALPO"+ "	TEXT, "
                + "  DT_TRANS " + "		TEXT, "
                + "  YN_TRANS " + "		TEXT NOT NULL DEFAULT 'N', "
                + "  DS_TRANS        	TEXT  "
                + ")");
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_INSP_MST_01 ON FACT_DELIVERY_INSP_MST"
                + " ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL , CD_BILL, DT_ENTER ) ");
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_INSP_MST_02 ON FACT_DELIVERY_INSP_MST"
                + " ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE , CD_BILL, CD_ASSORT ) ");

        /**
         * FACT_DELIVERY_INSP_DET 시작
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS FACT_DELIVERY_INSP_DET ( "
                + "  CD_COMPANY " + "  	TEXT NOT NULL, "
                + "  CD_DEPART " + "  		TEXT NOT NULL, "
                + "  CD_CUSTOMER " + "  	TEXT NOT NULL, "
                + "  CD_USER         	TEXT NOT NULL, "
                + "  DS_MACHINE   	    TEXT NOT NULL, "
                + "  DT_BILL " + "  		TEXT NOT NULL, "
                + "  CD_BILL " + "  		TEXT NOT NULL, "
                + "  DT_ENTER " + "  		TEXT NOT NULL, "
                + "  CD_STYLE " + " 		TEXT NOT NULL, "
                + "  DS_DEGREE " + " 	TEXT NOT NULL, "
                + "  CD_COLOR " + " 		TEXT NOT NULL, "
                + "  CD_SIZE " + " 		TEXT NOT NULL, "
                + "  CD_UID	 " + " 		TEXT NOT NULL, "
                + "  DS_TID	 " + " 		TEXT NOT NULL "
                + ")");
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_INSP_DET_01 ON FACT_DELIVERY_INSP_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, DT_ENTER, CD_UID ) ");

        /**
         * FACT_DELIVERY_TARGET_DET
         */
        db.execSQL("CREATE TABLE IF NOT EXISTS FACT_DELIVERY_TARGET_DET ( "
                + "  CD_COMPANY " + "  	TEXT NOT NULL, "
                + "  CD_DEPART " + "  		TEXT NOT NULL, "
                + "  CD_CUSTOMER " + "  	TEXT NOT NULL, "
                + "  CD_USER         	TEXT NOT NULL, "
                + "  DS_MACHINE   	    TEXT NOT NULL, "
                + "  DT_ENTER " + "  		TEXT NOT NULL, "
                + "  CD_BILL " + "  		TEXT NOT NULL, "
                + "  CD_WAREHOUSE "+ "	TEXT NOT NULL, "
                + "  TP_ASSORT " + "  		TEXT NOT NULL, "
                + "  CD_ASSORT " + "  		TEXT NOT NULL, "
                + "  NO_ASN " + "  		TEXT NOT NULL, "
                + "  CD_STYLEDEGREE"+"	TEXT NOT NULL, "
                + "  CD_STYLE " + " 		TEXT NOT NULL, "
                + "  CD_COLOR " + " 		TEXT NOT NULL, "
                + "  CD_SIZE " + " 		TEXT NOT NULL, "
                + "  QT_PACK        	NUMERIC, "
                + "  QT_ASSORT        	NUMERIC, "
                + "  QT_TARGET " + " 	NUMERIC"
                + ")");
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_TARGET_DET_01 ON FACT_DELIVERY_TARGET_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, DT_ENTER, CD_BILL, CD_ASSORT, CD_STYLE, CD_COLOR, CD_SIZE ) ");
        db.execSQL(" CREATE INDEX IF NOT EXISTS IDX_FACT_DELIVERY_TARGET_DET_02 ON FACT_DELIVERY_TARGET_DET ( CD_COMPANY , CD_DEPART , CD_CUSTOMER, CD_USER, DS_MACHINE, CD_BILL, CD_ASSORT ) ");
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter)
    {
        // The seven hidden TEMP columns carry, in order: warehouse, ASN number, assort code, style
        // degree, group PO, nation and individual PO. This lets the send, local delete and online
        // cancel callbacks rebuild a box key from a checked row without another query. The type
        // column displays Y for assort boxes and N for solid and mix boxes.
        adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_cd_boxno).setWidth(220).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TP_ASSORT, Properties.build()
                        .setTitleRes(R.string.common_tp_assort)
                        .setTextReplaceListener((row, header) -> row.cell(DefHeader.TP_ASSORT).getText().equals("A") ? "Y" : "N"))
                .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(270))
                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_packing))
                .addHeader(DefHeader.DT_TARGET, Properties.build().setTitleRes(R.string.common_incoming_plan_date))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP3, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP4, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP5, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP6, Properties.build().setVisible(false))
        ;
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String dateFrom, String dateTo, Boolean forOnline) throws IOException
    {
        // Online rows come from the server and are all marked as sent; a reply outside the 2xx
        // range returns false. Local rows come from the local query with their stored YN_TRANS.
        // Both branches fill the same cells, including the hidden TEMP columns that later
        // callbacks read back.
        if (forOnline)
        {
            /**
             * 온라인 데이터 가져오기.
             */
            Response<UsList<PackingBill<Bill>>> list = Rest.USUNG_FACT.fact_packing_getTransList(dateFrom, dateTo).execute();
            if (!list.isSuccessful())
                return false;

            for (PackingBill<Bill> one : list.body())
            {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(one.DT_BILL);
                row.cell(DefHeader.DT_TARGET).setText(one.DT_ENTER);
                row.cell(DefHeader.CD_BILL).setText(one.CD_BILL);
                row.cell(DefHeader.TP_ASSORT).setText(one.TP_ASSORT);
                // In the server reply the total quantity, product summary and remark sit inside
                // INFO. The local query returns them as the columns QTY, DS_STYLE and DS_TRANS.
                row.cell(DefHeader.QT).setIntText(one.INFO.TOTAL_QTY);
                row.cell(DefHeader.CD_PROD).setText(one.INFO.DS_TARGET);
                row.cell(DefHeader.DT_TRANS).setText(one.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(one.INFO.DS_BILL);

                row.cell(DefHeader.TEMP0).setText(one.CD_WAREHOUSE);
                row.cell(DefHeader.TEMP1).setText(one.NO_ASN);
                row.cell(DefHeader.TEMP2).setText(one.CD_ASSORT);
                row.cell(DefHeader.TEMP3).setText(one.CD_STYLEDEGREE);
                row.cell(DefHeader.TEMP4).setText(one.CD_GROUPPO);
                row.cell(DefHeader.TEMP5).setText(one.CD_NATION);
                row.cell(DefHeader.TEMP6).setText(one.DS_INDIVIDUALPO);
            }

        }
        else
        {
            /**
             * 로컬 데이터 가져오기.
             */
            for (JsonElement one : StaticQueryService.FACT_PACKING_REGIST.getTransList(dateFrom, dateTo, forOnline).execute())
            {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(one, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(one, "DT_BILL");
                row.cell(DefHeader.DT_TARGET).setText(one, "DT_ENTER");
                row.cell(DefHeader.CD_BILL).setText(one, "CD_BILL");
                row.cell(DefHeader.TP_ASSORT).setText(one, "TP_ASSORT");
                row.cell(DefHeader.QT).setText(one, "QTY");
                row.cell(DefHeader.CD_PROD).setText(one, "DS_STYLE");
                row.cell(DefHeader.DT_TRANS).setText(one, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(one, "DS_TRANS");

                row.cell(DefHeader.TEMP0).setText(one, "CD_WAREHOUSE");
                row.cell(DefHeader.TEMP1).setText(one, "NO_ASN");
                row.cell(DefHeader.TEMP2).setText(one, "CD_ASSORT");
                row.cell(DefHeader.TEMP3).setText(one, "CD_STYLEDEGREE");
                row.cell(DefHeader.TEMP4).setText(one, "CD_GROUPPO");
                row.cell(DefHeader.TEMP5).setText(one, "CD_NATION");
                row.cell(DefHeader.TEMP6).setText(one, "DS_INDIVIDUALPO");
            }
        }
        return true;
    }

    @Override
    public JsonObject getTransStatus(String dateFrom, String dateTo)
    {
        return DefStaticQueryService.FACT_DELIVERY_INSP.getTransStatus(dateFrom, dateTo).execute();
    }

    @Override
    public boolean onTransSendButtonClicked(Context context, RowList checkedList) throws IOException
    {
        /**
         * 전송시도전, 데이터 로드
         */
        UsList<PackingBill<UsList<Scs<UsList<Uid<String>>>>>> sendList = new UsList<>();
        // Each checked row becomes one PackingBill whose INFO lists the box's products, each with
        // its own UID list. A blank group PO, nation or individual PO is sent as an empty string
        // rather than null.
        for (Row one : checkedList)
        {
            String DT_BILL = one.cell(DefHeader.DT_BILL).getText();
            String DT_TARGET = one.cell(DefHeader.DT_TARGET).getText();
            String CD_BILL = one.cell(DefHeader.CD_BILL).getText();
            String TP_ASSORT = one.cell(DefHeader.TP_ASSORT).getText();
            String CD_WAREHOUSE = one.cell(DefHeader.TEMP0).getText();
            String NO_ASN = one.cell(DefHeader.TEMP1).getText();
            String CD_ASSORT = one.cell(DefHeader.TEMP2).getText();
            String CD_STYLEDEGREE = one.cell(DefHeader.TEMP3).getText();
            String CD_GROUPPO = one.cell(DefHeader.TEMP4).getText();
            String CD_NATION = one.cell(DefHeader.TEMP5).getText();
            String DS_INDIVIDUAL = one.cell(DefHeader.TEMP6).getText();


            PackingBill<UsList<Scs<UsList<Uid<String>>>>> target = new PackingBill<>(new UsList<>());
            target.DT_BILL = DT_BILL;
            target.CD_BILL = CD_BILL;
            target.DT_ENTER = DT_TARGET;
            target.TP_ASSORT = TP_ASSORT;
            target.CD_ASSORT = CD_ASSORT;
            target.CD_WAREHOUSE = CD_WAREHOUSE;
            target.NO_ASN=NO_ASN;
            target.CD_STYLEDEGREE=CD_STYLEDEGREE;
            target.CD_GROUPPO= StringUtils.isBlank(CD_GROUPPO) ? "" : CD_GROUPPO;
            target.CD_NATION= StringUtils.isBlank(CD_NATION) ? "" : CD_NATION;
            target.DS_INDIVIDUALPO= StringUtils.isBlank(DS_INDIVIDUAL) ? "" : DS_INDIVIDUAL;

            // Detail rows are read from the local tables by DT_ENTER, box number and assort code.
            // Rows with the same style, color and size are grouped under the Scs built from the
            // first such row. A UID already in that group is not added again, so three rows for
            // one item with UIDs U1, U2, U1 give one product holding U1 and U2.
            for (JsonElement oneRfid : StaticQueryService.FACT_PACKING_REGIST.getDetails(target.DT_ENTER, target.CD_BILL, target.CD_ASSORT).execute())
            {
                Scs<UsList<Uid<String>>> prod = new Scs<>(oneRfid);

                Scs<UsList<Uid<String>>> addProd = target.INFO.find(p -> (StringUtils.equals(p.CD_STYLE, prod.CD_STYLE) && StringUtils.equals(p.CD_COLOR, prod.CD_COLOR) && StringUtils.equals(p.CD_SIZE, prod.CD_SIZE)));
                if (addProd == null)
                {
                    addProd = prod;
                    addProd.INFO = new UsList<>();
                    target.INFO.add(addProd);
                }

                String uid = DefRest.getString(oneRfid, "CD_UID");
                if (!addProd.INFO.contains(u -> u.CD_UID.equals(uid)))
                {
                    Uid<String> u = new Uid<>();
                    u.CD_UID = uid;
                    u.INFO = DefRest.getString(oneRfid, "DS_TID");
                    addProd.INFO.add(u);
                }
            }
            sendList.add(target);
        }

        Response<ApplyBill<UsList<PackingBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> applybill = Rest.USUNG_FACT.fact_packing_postTrans(sendList).execute();

        // On a reply outside the 2xx range, the raw error body is shown and the method returns
        // false without touching any local sent flag.
        if (!applybill.isSuccessful())
        {
            UsDlgSimple.build(context).setMsg(applybill.errorBody().string()).show();
            return false;
        }

        int totalCount = sendList.size(); //전송한 총 박스수
        int okCount = 0;
        int ngCount = 0;
        // The result dialog is shown when the server's overall YN_APPLY is false or when any box
        // in the reply is rejected. Otherwise the method returns true without a dialog.
        boolean showResult = !applybill.body().YN_APPLY;

        // Each box in the reply updates its local master row. An accepted box is marked sent with
        // the server's transfer time and remark. A rejected box is marked unsent with an empty
        // time and the remark.
        for (PackingBill<Info_TransProducts<Ds_Product<Info_Remark>>> one : applybill.body().INFO)
        {
            if (one.INFO.YN_APPLY)
            {
                StaticQueryService.FACT_PACKING_REGIST.updateTrans(true, one.DT_TRANS, one.INFO.DS_REMARK, one.DT_BILL, one.CD_BILL, one.DT_ENTER).execute();
                okCount++;
            }
            else
            {
                StaticQueryService.FACT_PACKING_REGIST.updateTrans(false, "", one.INFO.DS_REMARK, one.DT_BILL, one.CD_BILL, one.DT_ENTER).execute();
                ngCount++;
                showResult = true;
            }
        }

        if(!showResult){
            return true;
        }

        /**
         * 박스리스트와 품목리스트를 동시에 보여주기
         */
        UsDlgListView dlg = UsDlgListView.build(context, (selectableUsListWrapper, viewHolder) ->
        {
            UsListView detail = selectableUsListWrapper.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
            detail.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F)));
            detail.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                    .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200))); //품목리스트

            viewHolder.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL)
                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180))
                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                    .setOnRowSelctedChangeListener((lastRow, currentRow) -> //박스 리스트 클릭할때 품목 바인딩
                    {
                        detail.clear();
                        PackingBill packingBill = (PackingBill) currentRow.getTag();
                        for (Ds_Product<Info_Remark> one : ((Info_TransProducts<Ds_Product<Info_Remark>>) packingBill.INFO).PRODUCTS)
                        {
                            Row row = detail.newRow();
                            row.cell(DefHeader.DS_REMARK).setText(one.INFO.DS_REMARK);
                            row.cell(DefHeader.CD_PROD).setText(one.DS_PRODUCT);
                        }
                        detail.notifyDataSetChanged();
                    })
                    .isSelectRow(true)
            ); //박스리스트

            for (PackingBill<Info_TransProducts<Ds_Product<Info_Remark>>> one : applybill.body().INFO) //리턴값에 따라 Row 배경색 달리함
            {
                Row row = viewHolder.newRow();
                row.cell(DefHeader.DT_BILL).setText(one.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(one.CD_BILL);
                row.cell(DefHeader.DS_TRANS).setText(one.INFO.DS_REMARK);
                row.setTag(one);

                if (one.INFO.YN_APPLY)
                {
                    row.setSuccessBackgroundColor();
                }
                else
                {
                    row.setErrorBackgroundColor();
                }
            }
            viewHolder.notifyDataSetChanged();
        });
        // The title follows the pattern "result [total boxes: 3, success: 2, failed: 1]" with
        // localized labels. The method returns false whenever this dialog is shown.
        dlg.setTitle(context.getString(R.string.dlg_title_trans_result)
                + " [" + context.getString(R.string.common_total_box) + ": " + totalCount + ", "
                        + context.getString(R.string.common_success2)+ ": " + okCount + ", "
                        + context.getString(R.string.common_faild) + ": " + ngCount + "]")
                        .removeNegativeButton()
                        .show();
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> checkedList) throws IOException
    {
        // Removes, for each checked row, the box's records through delete and its target rows
        // through deleteTargets. The DT_TARGET cell holds DT_ENTER, and the assort code comes from
        // the hidden TEMP2 cell. Nothing is sent to the server.
        for (Row one : checkedList)
        {
            String dt_enter = one.cell(DefHeader.DT_TARGET).getText();
            String cd_bill = one.cell(DefHeader.CD_BILL).getText();
            String cd_assort = one.cell(DefHeader.TEMP2).getText();

            StaticQueryService.FACT_PACKING_REGIST.delete(dt_enter, cd_bill).execute();
            StaticQueryService.FACT_PACKING_REGIST.deleteTargets(dt_enter, cd_bill, cd_assort).execute();
        }
        return true;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> checkedList) throws IOException
    {
        // The cancel request is built from the visible cells and the first four hidden cells;
        // group PO, nation and individual PO are not included. A reply outside the 2xx range
        // returns false with no local change.
        UsList<PackingBill> query = new UsList<>();

        for (Row one : checkedList)
        {
            PackingBill one2 = new PackingBill<>();
            one2.DT_BILL = one.cell(DefHeader.DT_BILL).getText();
            one2.CD_BILL = one.cell(DefHeader.CD_BILL).getText();
            one2.DT_ENTER = one.cell(DefHeader.DT_TARGET).getText();
            one2.TP_ASSORT = one.cell(DefHeader.TP_ASSORT).getText();
            one2.CD_WAREHOUSE = one.cell(DefHeader.TEMP0).getText();
            one2.NO_ASN = one.cell(DefHeader.TEMP1).getText();
            one2.CD_ASSORT = one.cell(DefHeader.TEMP2).getText();
            one2.CD_STYLEDEGREE = one.cell(DefHeader.TEMP3).getText();

            query.add(one2);
        }

        Response list = Rest.USUNG_FACT.fact_packing_postDeleteBillList(query).execute();
        if (!list.isSuccessful())
            return false;

        boolean showResult = false;
        // A cancel that the server applied resets the local box to unsent and stores the server's
        // message. If the server refused any box, a dialog lists every box with its message and
        // the method returns false; otherwise it returns true.
        for (PackingBill one : (UsList<PackingBill>) list.body())
        {
            if (((Info_Apply) one.INFO).YN_APPLY)
            {
                StaticQueryService.FACT_PACKING_REGIST.updateTrans(false, "", ((Info_Apply) one.INFO).DS_MSG, one.DT_BILL, one.CD_BILL, one.DT_ENTER).execute();
            }
            else
            {
                showResult = true;
            }
        }

        /**
         * 삭제 결과를 박스리스트로 보여주기
         */
        if (showResult)
        {
            UsDlgListView.build(context, (selectableUsListWrapper, viewHolder) ->
            {
                viewHolder.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL)
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180))
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                );

                for (PackingBill one : (UsList<PackingBill>) list.body())
                {
                    Row row = viewHolder.newRow();
                    row.cell(DefHeader.DT_BILL).setText(one.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(one.CD_BILL);
                    row.cell(DefHeader.DS_REMARK).setText(((Info_Apply) one.INFO).DS_MSG);

                    if (((Info_Apply) one.INFO).YN_APPLY)
                    {
                        row.setSuccessBackgroundColor();
                    }
                    else
                    {
                        row.setErrorBackgroundColor();
                    }
                }
            }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
        }
        else
        {
            return true;
        }
        return false;
    }

    @Override
    public void onExceptionAction(Context context, Object etcData)
    {
        // Runs only when the extra data is a RowList. A background task asks the server which of
        // these boxes it already holds, keyed by packing date, box number and DT_ENTER.
        if (etcData instanceof RowList)
        {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>()
            {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
                {
                    UsList<PackingBill> query = new UsList<>();

                    for (Row one : (RowList) etcData)
                    {
                        String DT_BILL = one.cell(DefHeader.DT_BILL).getText();
                        String CD_BILL = one.cell(DefHeader.CD_BILL).getText();
                        String DT_TARGET = one.cell(DefHeader.DT_TARGET).getText();

                        PackingBill one2 = new PackingBill<>(DT_BILL, CD_BILL);
                        one2.DT_ENTER = DT_TARGET;
                        query.add(one2);
                    }

                    /**
                     * 전송 확인시도
                     */
                    Response<UsList<PackingBill>> list = Rest.USUNG_FACT.fact_packing_trans_check(query).execute();
                    if (!list.isSuccessful())
                        return false;

                    int update_count = 0;
                    for (PackingBill one : list.body())
                    {
                        /**
                         * 전송 확인 여부 > TEMP0 에 반환해줌. 전송이 확인된 목록만 업데이트
                         */
                        if (StringUtils.equals(one.TEMP0, "Y"))
                        {
                            // Only boxes the server reports with TEMP0 equal to "Y" are marked
                            // sent, using the server's transfer time and a fixed message resource.
                            // The success dialog appears only when at least one box was updated. A
                            // reply outside the 2xx range, or no confirmed box, shows nothing.
                            StaticQueryService.FACT_PACKING_REGIST.updateTrans(true, one.DT_TRANS, root.getString(R.string.msg_trans_without_server_response), one.DT_BILL, one.CD_BILL, one.DT_ENTER).execute();
                            update_count = update_count + 1;
                        }
                    }
                    return update_count == 0 ? false : true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean)
                {
                    if (aBoolean)
                    {
                        UsDlgSimple.build(context).setMsg(R.string.msg_trans_success).show();
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String dateTo, Boolean ynRemainTrans)
    {
        // A null ynRemainTrans becomes the LIKE pattern '%', which matches any YN_TRANS value.
        // True limits the purge to sent boxes (Y) and false to unsent boxes (N). DT_BILL is
        // compared as text, which follows date order for the fixed-width yyyyMMdd form that save
        // writes.
        String trans_where = (ynRemainTrans == null) ? "%" : ((ynRemainTrans) ? "Y" : "N");

        // Detail and target rows must be deleted before master rows, because both subqueries read
        // the master table to find the box numbers that qualify. The target delete filters on box
        // number alone, so target rows for a qualifying box number are removed whatever their
        // date.
        db.execSQL("DELETE FROM FACT_DELIVERY_INSP_DET"
                + "        WHERE CD_BILL IN ( "
                + "                         SELECT CD_BILL "
                + "                            FROM FACT_DELIVERY_INSP_MST"
                + "                          WHERE YN_TRANS LIKE '" + trans_where + "' "
                + "                             AND DT_BILL <= '" + dateTo + "' "
                + "                          ) "
                + "          AND DT_BILL <= '" + dateTo + "' ");

        db.execSQL("DELETE FROM FACT_DELIVERY_TARGET_DET"
                + "        WHERE CD_BILL IN ( "
                + "                         SELECT CD_BILL "
                + "                            FROM FACT_DELIVERY_INSP_MST"
                + "                          WHERE YN_TRANS LIKE '" + trans_where + "' "
                + "                             AND DT_BILL <= '" + dateTo + "' "
                + "                          ) ");

        db.execSQL("DELETE FROM FACT_DELIVERY_INSP_MST"
                + "        WHERE YN_TRANS LIKE '" + trans_where + "' "
                + "           AND DT_BILL <= '" + dateTo + "' ");

        // Writes the cutoff, the three table names and the current time to the shared deletion
        // log.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES ("
                + "'" + dateTo + "', "
                + "'FACT_DELIVERY_INSP_MST | FACT_DELIVERY_INSP_DET | FACT_DELIVERY_TARGET_DET', "
                + "CURRENT_TIMESTAMP)");
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String dateFrom, String dateTo)
    {
        CheckOnlineWork checkWork = new CheckOnlineWork(getBusinessName());

        // Passes null where the transmission redraw passes its forOnline flag. Bill.YN_RFID
        // carries each box's local sent flag, and DT_TARGET carries DT_ENTER.
        for (JsonElement row : StaticQueryService.FACT_PACKING_REGIST.getTransList(dateFrom, dateTo, null).execute())
        {
            Bill bill = new Bill<>();
            bill.DT_BILL = DefRest.getString(row, "DT_BILL");
            bill.CD_BILL = DefRest.getString(row, "CD_BILL");
            bill.DT_TARGET = DefRest.getString(row, "DT_ENTER");
            bill.YN_RFID = DefRest.getBool(row, "YN_TRANS");
            checkWork.LOCAL_BILLS.add(bill);
        }

        return checkWork;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localWork, WorkCheckItem item, CheckOnlineWork onlineWork)
    {
        for (Bill localBill : localWork.LOCAL_BILLS)
        {
            // Local and online bills are matched by packing date and box number. When the sent
            // flags differ, the local row takes the server's flag, the current timestamp and a
            // fixed remark, and one line is added to the item's result. For example, a result "A"
            // becomes "A", a newline, then "packing date: d, box no: b >> message".
            Bill onlineBill = onlineWork.LOCAL_BILLS.find(b -> StringUtils.equals(b.DT_BILL, localBill.DT_BILL) && StringUtils.equals(b.CD_BILL, localBill.CD_BILL));
            if (onlineBill != null && localBill.YN_RFID != onlineBill.YN_RFID)
            {
                String resultMsg = onlineBill.YN_RFID ? context.getString(R.string.msg_update_to_transmit) : context.getString(R.string.msg_update_to_unsent);
                StaticQueryService.FACT_PACKING_REGIST.updateTrans(onlineBill.YN_RFID, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), "업무전송체크 통한 업데이트", localBill.DT_BILL, localBill.CD_BILL, localBill.DT_TARGET).execute();

                /**
                 * 기존 결과 뒤에 줄바꿈으로 이어 붙인다.
                 */
                item.setDsResult(StringUtils.defaultString(item.getDsResult())
                        + (StringUtils.isBlank(item.getDsResult()) ? "" : "\n")
                        + context.getString(R.string.common_dt_packing) + ": " + localBill.DT_BILL
                        + ", " + context.getString(R.string.common_no_box) + ": " + localBill.CD_BILL
                        + " >> " + resultMsg);
            }
        }
        return item;
    }

    @Override
    protected void setViewsVisibility()
    {
        // The form uses only two text fields, the box number and the product summary.
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle()
    {
        mDvBill.setTitle(R.string.common_dt_work);
        mEtFirst.setTitle(R.string.common_no_box);
        mEtFirst.setTitleWeight(0.2F);
        mEtSecond.setTitle(R.string.common_product);
        mEtSecond.setTitleWeight(0.3F);
    }

    @Override
    protected void enableButtons()
    {
        // The box field's side button is enabled here; onAfterViews attaches the action that opens
        // the packing list.
        mEtFirst.useSideButton(true);
        mEtFirst.setEnabled(true);
    }

    @Override
    protected void setBottomButtons()
    {
        // Buttons are added in this order: clear, degree search, save, delete, close. Clear
        // receives a check that the product list is not empty, and close receives the list itself.
        setBottomButtonToClear(() -> mProductList.size() > 0);

        /**
         * 차수 조회
         */
        setBottomButton(R.string.btn_search_degree, v ->
        {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () ->
            {
                String errmsg = "";
                // Runs after the user confirms. The search is refused when no tag is held, when no
                // product still has a blank degree, or when the department code is "V"; otherwise
                // every held UID is sent in one query.
                if (mProductList.sum(p -> p.INFO.size()) == 0)
                {
                    errmsg = getString(R.string.msg_no_work);
                }
                else if (mProductList.find(p -> StringUtils.isBlank(p.degree)) == null)
                {
                    errmsg = getString(R.string.msg_all_already_viewed);
                }
                else if (StringUtils.equals(DefSetting.CD_DEPART, "V"))
                {
                    errmsg = getString(R.string.msg_duvetica_will_be_searched);
                }

                if (!StringUtils.isBlank(errmsg))
                {
                    toastOrDlgShowWithSound(false, false, errmsg);
                }
                else
                {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
                    {
                        @Override
                        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
                        {
                            // Each returned UID fills the degree of the product holding it, but
                            // only while that degree is blank. So the first reply for a product
                            // wins, and degrees already loaded for a saved box stay. The list is
                            // redrawn on success so the new degrees appear.
                            UsList<String> cd_uids = mProductList.selectMany(p -> p.INFO.select(i -> i.CD_UID));
                            for (JsonElement row : DefStaticQueryService.FASHION_PRODUCT_FLOW.getProductDegreeList(cd_uids).execute())
                            {
                                String cdUid = DefRest.getString(row, "CD_UID");
                                Product<UsList<Uid<String>>> prod = mProductList.find(p -> p.INFO.contains(x -> x.CD_UID.equals(cdUid)));
                                if (prod != null && StringUtils.isBlank(prod.degree))
                                {
                                    prod.degree = DefRest.getString(row, "DS_DEGREE");
                                }
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean)
                        {
                            if (aBoolean != null && aBoolean)
                            {
                                mListView.reDraw();
                            }
                        }
                    });
                }
            }).setTitle(R.string.text_notice).setMsg(R.string.msg_readed_rfid_product_degree_search).setNegativeButton().show();
        });

        /**
         * 저장
         */
        setBottomButton(R.string.btn_save, v ->
        {
            // After confirmation, runs SaveAsync; validateSave, and save through it, run inside
            // that task's background step.
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(root, new Form_Fact_Packing_Regist.SaveAsync()))
                    .setNegativeButton().setMsg(R.string.msg_confirm_save).show();
        });

        /**
         * 삭제
         */
        setBottomButton(R.string.btn_delete, v ->
        {
            // After confirmation, delete removes the current box's local records and target rows
            // in a background task.
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> Form_Fact_Packing_Regist.this.delete())
                    .setNegativeButton().setMsg(R.string.msg_confirm_delete).show();
        });

        setBottomButtonToClose(mProductList);
    }

    @Override
    protected void onInitializeListAdapter()
    {
        // Two adapters share mProductList and the counter and are switched by the style and RFID
        // radio buttons. Both resolve unconverted UIDs through onGetConvertUidList,
        // onGetCallbackConvertAction and onGetFailedCodeListExceptAction.
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<UsList<Uid<String>>>(mProductList, mCountView) //타입 선택에 따른 동작 설정
        {
            @Override
            public UsList<String> getConvertUidList()
            {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> output)
            {
                onGetCallbackConvertAction(output);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction()
            {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter)
            {
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER));
                adapter.addHeader(DefHeader.QT, Properties.build().setWidth(100).setGravity(Gravity.CENTER).setTitleRes(R.string.common_product_order_qty));
                adapter.addHeader(DefHeader.TEMP0, Properties.build().setWidth(100).setGravity(Gravity.CENTER));
                // A long press on a product row opens the item menu that PackingClearItemListener
                // provides for that row.
                adapter.setOnRowLongClickListener(row -> {
                    UsDlgSimple.build(root).setItems(new PackingClearItemListener(Form_Fact_Packing_Regist.this, row)).setNegativeButton().show();
                    return true;
                });
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<UsList<Uid<String>>> one)
            {
                // The style view shows one row per product. The row is created on first display
                // with the code text and the ordered quantity and is tagged with the product;
                // later calls update only the scanned count in TEMP0. The row has the error
                // background while the count differs from qty: qty 6 with 4 tags is an error, and
                // 6 with 6 is normal.
                Row row = adapter.row(one);
                if (row == null)
                {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, one));
                    row.cell(DefHeader.QT).setIntText(one.qty);
                    row.setTag(one);
                }
                row.cell(DefHeader.TEMP0).setIntText(one.INFO.size());
                if (one.INFO.size() != one.qty)
                {
                    row.setErrorBackgroundColor();
                }
                else
                {
                    row.setNormalBackgroundColor();
                }
            }
        });
        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<UsList<Uid<String>>>(mProductList, mCountView)
        {
            @Override
            public UsList<String> getConvertUidList()
            {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> output)
            {
                onGetCallbackConvertAction(output);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction()
            {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter)
            {
                // The serial column is 170 wide when the department code is "V" and 80 otherwise,
                // and it shows the serial through replaceSerial.
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(230))
                        .addHeader(Header.DS_SERIAL, Properties.build()
                                .setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80)
                                .setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText()))
                        );
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<UsList<Uid<String>>> one)
            {
                // The RFID view shows one row per UID, found by the UID object used as the tag.
                // The product text is rebuilt on every draw, so a later degree or conversion
                // appears: style S1, color BK, size 95 and degree 2 give S1-BK-95-2. A row with a
                // blank color or size, as for a tag not yet converted, gets the error background.
                for (Uid<String> uid : one.INFO)
                {
                    Row row = adapter.row(uid);
                    if (row == null)
                    {
                        row = adapter.newRow();
                        row.cell(Header.DS_SERIAL).setText(uid.CD_UID);
                        row.setTag(uid);
                    }

                    row.cell(DefHeader.CD_PROD).setText(one.style + "-" + one.color + "-" + one.size + (StringUtils.isBlank(one.degree) ? "" : "-" + one.degree));
                    if (!StringUtils.isBlank(one.color) && !StringUtils.isBlank(one.size))
                        row.setNormalBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
            }

            @Override
            public void onDrawEnd()
            {
                // Sets the counter's total to the number of tags across all products after each
                // draw.
                Form_Fact_Packing_Regist.this.mCountView.setTotal(Form_Fact_Packing_Regist.this.mProductList.sum(p -> p.INFO.size()));
            }
        });
    }

    @Override
    protected void onAfterViews(View view)
    {
        // The work date is locked, the form starts with an empty box, and the box field's side
        // button opens the packing list dialog with this form as its listener's owner.
        super.onAfterViews(view);
        mDvBill.setEnabled(false);
        onCustomerDepartChanged();
        mEtFirst.setOnButtonClickListener(v -> UsDlgListView.build(root, new PackingListLayoutListener(this)).setTitle(R.string.common_list_packing).show());
    }

    @Override
    protected void onCustomerDepartChanged()
    {
        // Clears every per-box field, the mix targets and QT_MAX, then resets the date to today
        // and empties the views. An RFID-mode scanner is switched back to barcode mode so the next
        // scan is read as a box barcode. lockWorkingState(true) plays no sound.
        ScannerHelper.Clear();
        TP_ASSORT = null;
        CD_ASSORT = null;
        NO_ASN = null;
        DT_ENTER = null;
        CD_STYLEDEGREE = null;
        CD_GROUPPO = null;
        CD_NATION = null;
        DS_INDIVIDUALPO = null;
        YN_REQUIRE_QR = null;
        QT_MAX = 0;

        mDvBill.setToday();
        mEtFirst.setText("");
        mEtSecond.setText("");
        mProductList.clear();
        mTargetProducts.clear();
        mListView.clear();
        mCountView.clear();

        lockWorkingState(true);
        if (ScannerHelper.getMode() == MODE.RFID)
        {
            ScannerHelper.SetMode(MODE.BARCODE);
        }
        isValidPopupOpen = false;
    }

    /**
     * Chooses which group of checks scanCheck applies.
     */
    enum ScanType { RFID, BARCODE }

    /**
     * Used when a different box is scanned while tags are held. The search, which throws away the
     * current work, runs only after the user confirms.
     */
    private void researchBill(final String barcode)
    {
        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchBill(barcode, null))
                .setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search, barcode)).show();
    }

    /**
     * Resets the form, derives the box keys from the barcode, then loads the targets and any saved
     * tags in a background task. When oCdAssort is given it is used as CD_ASSORT unchanged, and
     * the mix department-prefix strip is skipped. scanCheck's length rules are what keep the
     * substring bounds below valid.
     */
    final void searchBill(final String barcode, String oCdAssort)
    {
        onCustomerDepartChanged();

        // For example "A…" gives "A", "S…" gives "S", and "M…" or any other first character gives
        // "M".
        TP_ASSORT = barcode.startsWith("A") ? "A" : barcode.startsWith("S") ? "S" : "M";
        // An assort code is characters 1 to 19 of the barcode, or 1 to 20 for department "ST".
        // Other types end five characters before the first dash, or before the end of a
        // 19-character barcode. A plain 19-character solid barcode gives characters 1 to 13. A mix
        // barcode whose first dash is at index 19 gives characters 1 to 13, from which the
        // department code is then cut off.
        CD_ASSORT = (oCdAssort == null) ? barcode.substring(1, (barcode.startsWith("A")) ? (StringUtils.equals(DefSetting.CD_DEPART, "ST") ? 21 : 20) : (barcode.length() == 19 ? barcode.length() : barcode.indexOf("-")) - 5) : oCdAssort;

        if (StringUtils.isBlank(DT_ENTER))
        {
            // onCustomerDepartChanged has just cleared DT_ENTER, so it takes the date view's
            // value, which that method set to today. A saved box replaces it later in the
            // background step.
            DT_ENTER = mDvBill.getDateText();
        }
        if (StringUtils.equals(TP_ASSORT, "M") && oCdAssort == null)
        {
            CD_ASSORT = CD_ASSORT.substring(DefSetting.CD_DEPART.length());
        }

        String newbarcode = barcode;
        // A barcode longer than 25 characters that contains a dash is a QR form: the part before
        // the first dash is the box number, and parts 2 to 4 become group PO, nation and
        // individual PO. Part 1 is not used. Missing parts leave the remaining fields null, and
        // the individual check below then stops the search.
        if (barcode.length() > 25 && StringUtils.contains(barcode, "-"))
        {
            String[] array = barcode.split("-");
            newbarcode = array[0];
            try
            {
                CD_GROUPPO = array[2];
                CD_NATION = array[3];
                DS_INDIVIDUALPO = array[4];
            }
            catch (ArrayIndexOutOfBoundsException e)
            {

            }

            if (StringUtils.isBlank(DS_INDIVIDUALPO))
            {
                // A QR form without an individual PO, or with one starting with "GP", stops the
                // search before any query. The form stays in the empty state left by the reset
                // above.
                toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_individual_information));
                return;
            }
            if (DS_INDIVIDUALPO.startsWith("GP"))
            {
                toastOrDlgShowWithSound(true, true, getString(R.string.msg_individual_cannot_start_with_gp));
                return;
            }
        }

        String cd_bill = newbarcode;
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
        {
            // Filled in the background step and read in onPostExecute. requireQrMessageRes stays
            // null unless the QR checks fail.
            JsonArray DETAIL;
            JsonArray TARGET;
            Integer requireQrMessageRes = null;

            @Override
            protected void onPreExecute()
            {
                // Clears the list again on the UI thread before the background step starts filling
                // mProductList.
                mProductList.clear();
                mListView.clear();
                mCountView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
            {
                // Picks the assort, solid or mix query by TP_ASSORT; the mix query also takes
                // CD_GROUPPO. An empty or null result makes the search fail with the not-found
                // message.
                boolean result = false;
                boolean YN_SAVE = false;

                /**
                 * 아솟/솔리드/혼합 구성 정보 읽어오기
                 */
                if (TP_ASSORT.equals("A"))
                {
                    TARGET = StaticQueryService.FACT_PACKING_REGIST.getAssortInfo(CD_ASSORT, cd_bill).execute();
                }
                else if (StringUtils.equals(TP_ASSORT, "S"))
                {
                    TARGET = StaticQueryService.FACT_PACKING_REGIST.getSolidInfo(CD_ASSORT, cd_bill).execute();
                }
                else
                {
                    TARGET = StaticQueryService.FACT_PACKING_REGIST.getMixInfo(CD_ASSORT, CD_GROUPPO, cd_bill).execute();
                }

                result = (TARGET != null && TARGET.size() != 0);

                if (result)
                {
                    // Applies only to assort and solid boxes: the barcode form must match the
                    // first target row. YN_REQUIRE_QR "Y" with a missing group or individual PO
                    // asks for a QR scan, and "N" with either of them present asks for the plain
                    // barcode.
                    if (!StringUtils.equals(TP_ASSORT, "M"))
                    {
                        if (StringUtils.equals(DefRest.getString(TARGET.get(0), "YN_REQUIRE_QR"), "Y") && StringUtils.isAnyBlank(CD_GROUPPO, DS_INDIVIDUALPO))
                        {
                            requireQrMessageRes = R.string.msg_please_scan_qr;
                            return false;
                        }
                        else if (StringUtils.equals(DefRest.getString(TARGET.get(0), "YN_REQUIRE_QR"), "N") && !StringUtils.isAllBlank(CD_GROUPPO, DS_INDIVIDUALPO))
                        {
                            requireQrMessageRes = R.string.msg_please_scan_barcode;
                            return false;
                        }
                    }
                }

                if (result)
                {
                    YN_REQUIRE_QR = DefRest.getString(TARGET.get(0), "YN_REQUIRE_QR");
                    boolean firstindex = true;
                    for (JsonElement row : TARGET)
                    {
                        if (firstindex)
                        {
                            // Only the first row sets the box-wide fields. If that row reports
                            // YN_SAVE, DT_ENTER switches to the stored date before NO_ASN is built
                            // from it, so a reopened box keeps its original keys.
                            CD_WAREHOUSE = "ICF";
                            Form_Fact_Packing_Regist.this.CD_STYLEDEGREE = Rest.getString(row, "CD_STYLEDEGREE");
                            YN_SAVE = Rest.getBool(row, "YN_SAVE");
                            if (YN_SAVE)
                            {
                                Form_Fact_Packing_Regist.this.DT_ENTER = Rest.getString(row, "DT_ENTER");
                            }
                            NO_ASN = DefSetting.CD_DEPART + Form_Fact_Packing_Regist.this.DT_ENTER + DefSetting.CD_CUSTOMER;
                            firstindex = false;
                        }

                        Product<UsList<Uid<String>>> prod = new Product<>(row);
                        Product<UsList<Uid<String>>> addProd = mProductList.find(p -> StringUtils.equals(p.style, prod.style) && StringUtils.equals(p.color, prod.color) && StringUtils.equals(p.size, prod.size));

                        Product<UsList<Uid<String>>> addTargetProd = mTargetProducts.find(p -> StringUtils.equals(p.style, prod.style) && StringUtils.equals(p.color, prod.color) && StringUtils.equals(p.size, prod.size));
                        int qt_target = Rest.getInt(row, "QT_TARGET");

                        // Mix rows go only to mTargetProducts, one object per style, color and
                        // size, and QT_MAX keeps the largest QT_TARGET. Assort and solid rows go
                        // straight to mProductList.
                        if (StringUtils.equals(TP_ASSORT, "M"))
                        {
                            if (addTargetProd == null)
                            {
                                addTargetProd = prod;
                                addTargetProd.INFO = new UsList<>();
                                mTargetProducts.add(addTargetProd);
                            }
                            if (qt_target > QT_MAX)
                            {
                                QT_MAX = qt_target;
                            }
                        }
                        else
                        {
                            if (addProd == null)
                            {
                                addProd = prod;
                                addProd.INFO = new UsList<>();
                                mProductList.add(addProd);

                                if (TP_ASSORT.equals("A"))
                                {
                                    // For assort boxes, seq stores "QT_PACK/QT_ASSORT" and qty is
                                    // their product; QT_PACK 2 and QT_ASSORT 3 give seq "2/3" and
                                    // qty 6. Later rows for the same item do not change it.
                                    addProd.seq = Rest.getInt(row, "QT_PACK") + "/" + Rest.getInt(row, "QT_ASSORT");
                                    addProd.qty = Integer.parseInt(addProd.seq.split("/")[0]) * Integer.parseInt(addProd.seq.split("/")[1]);
                                }
                            }
                            if (!TP_ASSORT.equals("A"))
                            {
                                // For solid boxes qty adds up QT_TARGET over every row of the same
                                // item; rows with 3 and 2 give 5.
                                addProd.qty = addProd.qty + qt_target;
                            }
                        }
                    }
                }

                /**
                 * RFID 읽어오기
                 */
                if (YN_SAVE)
                {
                    // Runs only for a box the targets mark as saved, and reloads its stored tags
                    // with their TIDs.
                    DETAIL = StaticQueryService.FACT_PACKING_REGIST.getDetails(DT_ENTER, cd_bill, CD_ASSORT).execute();
                    for (JsonElement row : DETAIL)
                    {
                        Product<UsList<Uid<String>>> prod = new Product<>(row);
                        Product<UsList<Uid<String>>> addProd = mProductList.find(p -> StringUtils.equals(p.style, prod.style) && StringUtils.equals(p.color, prod.color) && StringUtils.equals(p.size, prod.size));

                        Uid<String> u = new Uid<>();
                        u.CD_UID = Rest.getString(row, "CD_UID");
                        u.INFO = Rest.getString(row, "DS_TID");

                        if (addProd == null)
                        {
                            // For mix boxes, a stored tag whose item is not yet listed creates a
                            // product from the detail row. For assort and solid boxes, a tag is
                            // attached to the product built from the targets, which also takes the
                            // stored degree if it has none.
                            if (StringUtils.equals(TP_ASSORT, "M"))
                            {
                                addProd = prod;
                                addProd.INFO = new UsList<>();
                                mProductList.add(addProd);
                            }
                        }
                        else
                        {
                            if (StringUtils.isBlank(addProd.degree))
                            {
                                addProd.degree = prod.degree;
                            }
                        }
                        addProd.INFO.add(u);
                    }
                }
                // The result depends only on whether target rows were found, so a box with targets
                // but no saved tags still succeeds.
                result = !(TARGET == null || TARGET.size() == 0);
                return result;
            }

            @Override
            public boolean onException(Context context, Exception e)
            {
                // A missing local column turns into a prompt to download data first, and returns
                // true instead of passing to the base handler.
                if (e instanceof SQLiteException && StringUtils.contains(e.getMessage(), "no such column"))
                {
                    //로컬 테이블에 컬럼이 없으면 먼저 다운로드하도록 안내
                    toastOrDlgShowWithSound(true, true, context.getString(R.string.msg_please_download_before_work));
                    return true;
                }
                return super.onException(context, e);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                // A null result is treated as an exception outcome and is ignored here.
                if (aBoolean == null)
                    return;

                if (aBoolean)
                {
                    // The summary shows the first style and, when there are more, a count of the
                    // others, for example "X" followed by the others marker and 2. It adds "
                    // [group-nation]" when both are set, and for mix boxes "-QT_MAX". Success
                    // redraws the list, plays the unlock beep and switches the scanner to RFID
                    // mode.
                    mEtFirst.setText(cd_bill);
                    if (StringUtils.equals(TP_ASSORT, "M"))
                    {
                        UsList<String> style = mTargetProducts.distinct(p -> p.style);
                        if (style != null && style.size() != 0)
                        {
                            mEtSecond.setText((style.size() == 1 ? style.get(0) : style.get(0) + "외 " + (style.size() - 1) + "건") + (StringUtils.isAnyBlank(CD_GROUPPO, CD_NATION) ? "" : " [" + CD_GROUPPO + "-" + CD_NATION + "]") + "-" + QT_MAX);
                        }
                    }
                    else
                    {
                        UsList<String> style = mProductList.distinct(p -> p.style);
                        if (style != null && style.size() != 0)
                        {
                            mEtSecond.setText((style.size() == 1 ? style.get(0) : style.get(0) + "외 " + (style.size() - 1) + "건") + (StringUtils.isAnyBlank(CD_GROUPPO, CD_NATION) ? "" : " [" + CD_GROUPPO + "-" + CD_NATION + "]"));
                        }
                    }
                    mListView.reDraw();
                    lockWorkingState(false);
                    ScannerHelper.SetMode(MODE.RFID);
                }
                else
                {
                    // On failure the QR-derived fields are cleared and the specific QR message is
                    // shown if one was set; otherwise the not-found message is shown.
                    CD_GROUPPO = null;
                    CD_NATION = null;
                    DS_INDIVIDUALPO = null;
                    YN_REQUIRE_QR = null;
                    toastOrDlgShowWithSound(true, true, getString(requireQrMessageRes == null ? R.string.msg_not_exist_assort_or_solid_infoV2 : requireQrMessageRes));
                }
            }
        });
    }

    /**
     * Runs validateSave in the background. True means saved: a toast is shown and the form is
     * reset. False means stopped by a check or deferred to the forced-confirm dialog, and the list
     * is only redrawn.
     */
    private class SaveAsync extends UsAsync.OnExecuteCallback<Boolean>
    {
        @Override
        public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
        {
            return validateSave();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            if (aBoolean == null)
                return;

            if (aBoolean)
            {
                UsToast.show(root, R.string.msg_save_success);
                onCustomerDepartChanged();
            }
            else
            {
                mListView.reDraw();
            }
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, which returns false after a
     * message. It returns save()'s result directly only when nothing needs confirming. When
     * quantities differ it opens the forced-confirm dialog and returns false, and the save then
     * runs from that dialog.
     */
    final boolean validateSave() throws IllegalStateException
    {
        /**
         * 차수가 조회되지 않았을때 오류 처리
         */
        if (StringUtils.equals(TP_ASSORT, "M") && mProductList.any(p -> p.INFO.size() != 0 && StringUtils.isBlank(p.degree)))
        {
            // A mix box with tags but a blank degree cannot be saved; the degree search fills it.
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_plz_search_order_degree));
            return false;
        }

        /**
         * 포장 대상 수량이 없는 상품이 있으면 오류
         */
        if (!StringUtils.equals(TP_ASSORT, "M") &&  mProductList.find(p -> p.qty == 0) != null)
        {
            // An assort or solid line with a target quantity of 0 blocks saving.
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_contains_not_packing_target));
            return false;
        }
        /**
         * 외박, 타사 상품 있으면 오류
         */
        if (StringUtils.equals(TP_ASSORT, "M") && mListView.rows().find(p -> p.getRowStatus() == Row.Status.ERROR) != null)
        {
            // For mix boxes, any list row in ERROR status blocks saving.
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_contains_not_packing_target));
            return false;
        }
        if (TP_ASSORT == null)
        {
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_assort_or_solid));
            return false;
        }
        if (!StringUtils.equals(TP_ASSORT, "M") && mProductList.any(p -> p.INFO.size() == 0))
        {
            // Assort and solid boxes need at least one tag on every line, while mix boxes need at
            // least one tag in total.
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_work));
            return false;
        }
        if ((StringUtils.equals(TP_ASSORT, "M") && mProductList.sum(p -> p.INFO.size()) == 0))
        {
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_work));
            return false;
        }
        if (StringUtils.equals(YN_REQUIRE_QR, "Y") && (StringUtils.isBlank(CD_GROUPPO) || StringUtils.isBlank(DS_INDIVIDUALPO)))
        {
            // These two checks repeat searchBill's individual-PO rules for boxes whose targets
            // require a QR barcode.
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_individual_information));
            return false;
        }

        if (StringUtils.equals(YN_REQUIRE_QR, "Y") &&  !StringUtils.isBlank(DS_INDIVIDUALPO) && DS_INDIVIDUALPO.startsWith("GP"))
        {
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_individual_cannot_start_with_gp));
            return false;
        }

        /**
         * RFID에서 가장 많이 나온 차수를 작업 차수로 사용
         */
        String previewCD_STYLEDEGREE = CD_STYLEDEGREE;
        Map<String, Integer> wordMap = new HashMap<>();
        // Counts how often each degree occurs, where the degree is characters 25 and 26 of a UID.
        // With degrees 12, 12 and 13, "12" occurs twice and becomes CD_STYLEDEGREE. A tie is
        // decided by HashMap iteration order.
        UsList<String> totalStyledegree = mProductList.selectMany(p -> p.INFO.select(q -> q.CD_UID)).select(w -> w.substring(25, 27));
        for (String key : totalStyledegree)
        {
            wordMap.put(key, Collections.frequency(totalStyledegree, key));
        }

        Integer maxFrequency = Collections.max(wordMap.values());
        for (Map.Entry<String, Integer> item : wordMap.entrySet())
        {
            if (item.getValue() != null && maxFrequency.intValue() == item.getValue().intValue())
            {
                CD_STYLEDEGREE = item.getKey();
                break;
            }
        }

        // An empty result stops the save with the no-degree message.
        if (StringUtils.isBlank(CD_STYLEDEGREE))
        {
            toastOrDlgShowWithSound(true, true, getString(R.string.msg_no_product_order_degree));
            return false;
        }

        /**
         * 박싱 리스트와 BOM의 차수와 RFID 차수가 다르면 오류
         */
        UsList<Product<UsList<Uid<String>>>> err_degree_products;
        // Assort and solid boxes flag a product when any of its UIDs has a degree that is not a
        // suffix of CD_STYLEDEGREE. Mix boxes flag a product with tags whose degree differs from
        // CD_GROUPPO.
        if (!StringUtils.equals(TP_ASSORT, "M"))
        {
            err_degree_products = mProductList.findAll(p -> p.INFO.contains(x -> !CD_STYLEDEGREE.endsWith(x.CD_UID.substring(25, 27))));
        }
        else
        {
            err_degree_products = mProductList.findAll(p -> p.INFO.size() != 0 && !StringUtils.equals(CD_GROUPPO, p.degree));
        }
        String errMsg = "";
        if (err_degree_products.size() != 0)
        {
            // The degree error is only recorded here; its dialog is shown after the quantity
            // checks.
            errMsg = getString(R.string.msg_different_rfid_code_with_order);
        }

        /**
         * 박싱 리스트와 RFID 수량이 다르면 오류
         */
        if (err_degree_products.size() == 0 && mProductList.findAll(p -> p.qty != p.INFO.size()).size() != 0)
        {
            // This quantity check runs only when no degree error was found and at least one line's
            // tag count differs from its qty. Solid boxes pass when no line has more tags than its
            // qty. Mix boxes pass when the total tag count is at most QT_MAX.
            boolean isValidate;
            if (TP_ASSORT.equals("S"))
            {
                isValidate = (mProductList.find(p -> p.qty < p.INFO.size()) == null) ? true : false;
            }
            else if (StringUtils.equals(TP_ASSORT, "M"))
            {
                isValidate = (mProductList.sum(p -> p.INFO.size()) <= QT_MAX) ? true : false;
            }
            else
            {
                isValidate = true;
                // For assort lines with seq "2/3" (qty 6), the accepted tag counts are 3 and 6. A
                // count of 4 is not a multiple of 3, 9 is over 6, and 0 is rejected first.
                for (Product<UsList<Uid<String>>> one : mProductList)
                {
                    if (one.INFO.size() == 0)
                    {
                        isValidate = false;
                        break;
                    }

                    int oneboxTargetQty = Integer.parseInt(one.seq.split("/")[0]);
                    int oneboxTargetQty2 = Integer.parseInt(one.seq.split("/")[1]);

                    /**
                     * 입력한 수량이 실제 필요한 수량을 넘지 않는지 체크!!
                     */
                    if ((((one.INFO.size() / (oneboxTargetQty * oneboxTargetQty2) != 0) && (one.INFO.size() / (oneboxTargetQty * oneboxTargetQty2) != 1)) || one.INFO.size() > oneboxTargetQty * oneboxTargetQty2) || ((one.INFO.size() / (oneboxTargetQty * oneboxTargetQty2) == 0) && (one.INFO.size() % oneboxTargetQty2) != 0))
                    {
                        isValidate = false;
                        break;
                    }

                    // Every assort line must hold the same number of assort sets, which is tags
                    // divided by QT_ASSORT with integer division. A line of 3 tags at assort 3 and
                    // one of 2 tags at assort 2 both give 1 and pass. 4 tags at assort 2 gives 2
                    // and fails.
                    if (mProductList.find(p ->
                    {
                        if (StringUtils.equals(p.style, one.style) && StringUtils.equals(p.color, one.color) && StringUtils.equals(p.size, one.size))
                            return false;

                        int oneboxTargetQty3 = Integer.parseInt(p.seq.split("/")[0]);
                        int oneboxTargetQty4 = Integer.parseInt(p.seq.split("/")[1]);

                        /**
                         * 해당 박스의 아솟에 있는 모든 품목의 아솟 비율 체크
                         */
                        return one.INFO.size() / oneboxTargetQty2 != p.INFO.size() / oneboxTargetQty4;
                    }) != null)
                    {
                        isValidate = false;
                        break;
                    }
                }
            }

            if (!isValidate)
            {
                // Before reporting the quantity error, an assort box gets back the degree taken
                // from its target rows.
                if (TP_ASSORT.equals("A"))
                {
                    CD_STYLEDEGREE = previewCD_STYLEDEGREE;
                }
                toastOrDlgShowWithSound(true, true, StringUtils.equals(TP_ASSORT, "M") ? root.getString(R.string.msg_wrong_mix_qty) : root.getString(R.string.msg_wrong_assort_or_solid_qty));
                return false;
            }
        }

        /**
         * RFID 정보가 정확한지 체크!
         */
        UsList<String> query = mProductList.selectMany(p -> p.INFO.distinct(q -> q.CD_UID));

        /**
         * 차수가 다른 RFID가 있으면 목록을 보여주고 오류
         */
        if (err_degree_products.size() != 0)
        {
            // Lists every UID of the flagged products and marks with the error background those
            // whose degree does not end CD_STYLEDEGREE.
            UsList<Product<UsList<Uid<String>>>> errPd = err_degree_products;
            UsDlgListView.build(root, (a, adapter) ->
            {
                adapter.setAdapter(v -> v.addHeader(DefHeader.CD_PROD)
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80)
                                .setTextReplaceListener((r, h) -> OnRfidSerialReplaceListener.replaceSerial(r.cell(Header.DS_SERIAL).getText()))
                        )
                );
                for (Product<UsList<Uid<String>>> one : errPd)
                {
                    for (Uid<String> uid : one.INFO)
                    {
                        String temp = uid.CD_UID.substring(25, 27);
                        Row row = adapter.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, one));
                        row.cell(Header.DS_SERIAL).setText(uid.CD_UID);

                        if (!CD_STYLEDEGREE.endsWith(temp))
                        {
                            row.setErrorBackgroundColor();
                        }

                    }
                }
                adapter.notifyDataSetChanged();
            }).setTitle(getString(R.string.dlg_title_validate_fail) + "-" + errMsg)
                    .removeNegativeButton().show();
            return false;
        }

        // Every held UID must exist in the target data, otherwise saving stops with the not-in-DB
        // message.
        if (!mProductList.validateContainsUidsAtQuery(root, R.string.msg_not_in_db, () -> query, mCountView, a -> DefStaticQueryService.FACT_DELIVERY_INSP.checkIsExistAtTarget(a)))
            return false;

        // Only when a group PO is set must the UIDs also match it through
        // checkTargetGroupPoDegree.
        if (StringUtils.isBlank(CD_GROUPPO) || mProductList.validateContainsUidsAtQuery(root, R.string.msg_not_in_grouppo, () -> query, mCountView, a -> DefStaticQueryService.FACT_DELIVERY_INSP.checkTargetGroupPoDegree(a, CD_GROUPPO)))
        {
            // UIDs already registered under another box are listed with their packing date and box
            // number. The excluding callback removes them from mProductList and redraws.
            if (mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used, mCountView, new ProductList.OnContainsUidsAtQueryListener<UsList<Uid<String>>>()
            {
                @Override
                public UsList<String> onGetCodes(Product<UsList<Uid<String>>> product)
                {
                    return product.INFO.distinct(p -> p.CD_UID);
                }

                @Override
                public void onInitialize(UsListAdapter adapter)
                {
                    adapter.addHeader(DefHeader.DT_BILL)
                            .addHeader(DefHeader.CD_BILL, Properties.build().setWidth(210).setTitleRes(R.string.common_no_box));
                }

                @Override
                public void onNewDisplay(Row row, JsonElement oneResult)
                {
                    row.cell(DefHeader.DT_BILL).setText(oneResult, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(oneResult, "CD_BILL");
                }

                @Override
                public SelectExecuter.RetArray onExecute(List<String> uids)
                {
                    return DefStaticQueryService.FACT_DELIVERY_INSP.checkIsUsedUids(DT_ENTER, mEtFirst.getText(), uids);
                }
            }, a ->
            {
                for (JsonElement oneResult : a)
                {
                    String uid = DefRest.getString(oneResult, "CD_UID");
                    Product<UsList<Uid<String>>> one = mProductList.find(p -> p.INFO.find(q -> q.CD_UID.equals(uid)) != null);

                    // A product whose only UID was already used is dropped whole; otherwise just
                    // that UID is removed.
                    if (one.INFO.size() == 1)
                    {
                        mProductList.remove(one);
                    }
                    else
                    {
                        one.INFO.remove(p -> p.CD_UID.equals(uid));
                    }
                }
                mListView.reDraw();
            }))
            {
                /**
                 * 여기에 왔다는건 검증에 모두 통과했다는 뜻
                 * 여기서 강제확정여부를 물어보고 서비스에 있는 save메소드, update,delete 후 인서트
                 */
                if (TP_ASSORT.equals("A"))
                {
                    // Assort boxes save the degree from their target rows, not the one computed
                    // from the UIDs.
                    CD_STYLEDEGREE = previewCD_STYLEDEGREE;
                }

                /**
                 * 혼합이거나 수량이 모두 맞으면 바로 저장, 아니면 박스 바코드로 강제 확정한다.
                 */
                if (StringUtils.equals(TP_ASSORT, "M") || mProductList.findAll(p -> p.qty != p.INFO.size()).size() == 0)
                {
                    // Mix boxes, and boxes where every line's tag count equals its qty, are saved
                    // at once.
                    return save();
                }
                else
                {
                    // Otherwise the user must scan the box's own barcode to force-confirm. The
                    // dialog shows the scanned barcode and the quantity read after its first dash,
                    // both read-only.
                    LinearLayout layout = new LinearLayout(root);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    UsEditText etBoxBarcode = new UsEditText(root);
                    etBoxBarcode.setTitleWeight(0.4F);
                    etBoxBarcode.setReadOnly(true);
                    etBoxBarcode.setTitle(R.string.common_barcode_loc);
                    etBoxBarcode.setHint((TP_ASSORT.equals("A") ? root.getString(R.string.c_header_tp_assort) : root.getString(R.string.c_header_tp_solid)) + " " + root.getString(R.string.msg_input_barcode));

                    UsEditText etQty = new UsEditText(root);
                    etQty.setTitleWeight(0.4F);
                    etQty.setReadOnly(true);
                    etQty.setTitle(TP_ASSORT.equals("S") ? R.string.common_composition_qty : R.string.common_pack_qty);

                    layout.addView(etBoxBarcode);
                    layout.addView(etQty);

                    UsList<Product<UsList<Uid<String>>>> errPd = new UsList<>();

                    UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener()
                    {
                        Button btnClose;
                        Button btnConfirm;
                        int qty = 0;

                        @Override
                        public boolean onScanBarcode(String barcode)
                        {
                            // Reads the digits after the first dash as the confirm quantity, so
                            // "X-12" gives 12 and enables confirm. Every path that does not return
                            // true, including a failed parse, ends by showing the wrong-barcode
                            // message.
                            if (barcode != null && StringUtils.contains(barcode, "-"))
                            {
                                etBoxBarcode.setText(barcode);
                                String qtyCode = barcode.substring(barcode.indexOf("-") + 1);
                                if (TextUtils.isDigitsOnly(qtyCode))
                                {
                                    try
                                    {
                                        qty = Integer.parseInt(qtyCode);
                                        etQty.setText(qtyCode);
                                        btnConfirm.setEnabled(true);
                                        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                        return true;
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        qty = 0;
                                        toastOrDlgShowWithSound(true, false, getString(R.string.msg_invalid_char) + "\n" + qtyCode);
                                    }
                                }
                                else
                                {
                                    toastOrDlgShowWithSound(true, false, root.getString(R.string.msg_invalidate_barcode) + "\n" + barcode);
                                    btnConfirm.setEnabled(false);
                                }
                            }
                            toastOrDlgShowWithSound(true, false, root.getString(R.string.msg_wrong_assort_or_solid_barcode, TP_ASSORT.equals("A") ? root.getString(R.string.c_header_tp_assort) : root.getString(R.string.c_header_tp_solid)));
                            return false;
                        }

                        @Override
                        public void onPositiveBtnClick()
                        {
                            // Solid boxes compare the total tag count with the scanned quantity,
                            // so 12 tags need a barcode ending in "-12". Assort boxes compare it
                            // with the sets per line.
                            String errMsg = null;
                            boolean isValidate = true;
                            errPd.clear();

                            /**
                             * RFID의 총 합계를 박스 바코드의 수량과 비교!
                             */
                            int TOTAL_QTY = mProductList.sum(p -> p.INFO.size());

                            if (TP_ASSORT.equals("S"))
                            {
                                isValidate = TOTAL_QTY == qty;
                                if (!isValidate)
                                {
                                    errMsg = root.getString(R.string.msg_wrong_assort_or_solid_confirm_config, root.getString(R.string.c_header_tp_solid), TOTAL_QTY, "pcs");
                                }
                            }
                            else
                            {
                                // For each assort line the number of sets is tags divided by
                                // QT_ASSORT, collected into errPd. When all lines agree, for
                                // example 1 and 1, that common number must equal the scanned
                                // quantity.
                                for (Product<UsList<Uid<String>>> one : mProductList)
                                {
                                    int oneboxTargetQty2 = Integer.parseInt(one.seq.split("/")[1]);
                                    int oneboxQty = one.INFO.size() / oneboxTargetQty2;
                                    Product<UsList<Uid<String>>> errPackProduct = new Product<>(one.seq, one.style, one.color, one.size, one.degree);
                                    errPackProduct.qty = oneboxQty;
                                    errPd.add(errPackProduct);
                                }
                                UsList<Integer> qtyList = errPd.distinct(q -> q.qty);
                                // Lines that disagree are listed with their set counts and the
                                // confirm ends without saving.
                                if (qtyList.size() > 1)
                                {
                                    /**
                                     * 상품 목록에서 데이터의 각각 구성수 자체가 다르면 같지 않다면 리턴한다.
                                     */
                                    UsDlgListView.build(root, (a, adapter) ->
                                    {
                                        adapter.setAdapter(v -> v.addHeader(DefHeader.CD_PROD)
                                                .addHeader(DefHeader.TEMP0, Properties.build().setWidth(95).setTitleRes(R.string.common_composition_qty))
                                        );
                                        for (Product<UsList<Uid<String>>> one : errPd)
                                        {
                                            Row row = adapter.newRow();
                                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, one));
                                            row.cell(DefHeader.TEMP0).setText(one.qty + "");
                                            row.setTag(one);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }).setTitle(root.getString(R.string.dlg_title_validate_fail) + " - " + root.getString(R.string.text_total_qty, "BOX", "PACK") + " : " + qty)
                                            .removeNegativeButton().show();

                                    isValidPopupOpen = false;
                                    return;
                                }
                                else
                                {
                                    isValidate = qty == qtyList.get(0);
                                    if (!isValidate)
                                    {
                                        errMsg = root.getString(R.string.msg_wrong_assort_or_solid_confirm_config, root.getString(R.string.c_header_tp_assort), qtyList.get(0), "pack");
                                    }
                                }
                            }

                            if (!isValidate && !StringUtils.isBlank(errMsg))
                            {
                                toastOrDlgShowWithSound(true, true, errMsg);
                                isValidPopupOpen = false;
                            }
                            else
                            {
                                // The save runs in a new background task. onPreExecute closes the
                                // dialog through btnClose, whose listener also clears
                                // isValidPopupOpen.
                                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
                                {
                                    @Override
                                    protected void onPreExecute()
                                    {
                                        btnClose.performClick();
                                    }

                                    @Override
                                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
                                    {
                                        return save();
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result)
                                    {
                                        if (result == null)
                                            return;

                                        if (result)
                                        {
                                            UsToast.show(root, R.string.msg_save_success);
                                            onCustomerDepartChanged();
                                        }
                                        else
                                        {
                                            mListView.reDraw();
                                        }
                                        isValidPopupOpen = false;
                                    }
                                });
                            }
                        }

                        @Override
                        public void onShowingDailog(AlertDialog dlg, Button positiveBtn, Button negativeBtn)
                        {
                            // Confirm is taken from the dialog's negative button and close from
                            // its positive button. Confirm starts disabled until a scanned barcode
                            // gives a numeric quantity. Setting isValidPopupOpen here blocks tag
                            // scans while the dialog is visible.
                            btnConfirm = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                            btnConfirm.setOnClickListener(v ->
                            {
                                dlgDismiss(dlg);
                                onPositiveBtnClick();
                            });
                            btnConfirm.setEnabled(false);

                            btnClose = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                            btnClose.setOnClickListener(v ->
                            {
                                dlgDismiss(dlg);
                            });
                            isValidPopupOpen = true;
                        }

                        private void scanBarcodeFromText(UsEditText et, View v)
                        {
                            onScanBarcode(et.getText());
                        }

                        private void dlgDismiss(AlertDialog dlg)
                        {
                            dlg.dismiss();
                            isValidPopupOpen = false;
                        }
                    }).setView(layout).listenScanner()
                            .setTitle((TP_ASSORT.equals("A") ? root.getString(R.string.c_header_tp_assort) : root.getString(R.string.c_header_tp_solid)) + " " + root.getString(R.string.msg_wrong_assort_force_confirm))
                            .setNegativeButton()
                            .setGravity(Gravity.CENTER).show();
                }
                // Returns false because the save, if any, happens later from the dialog.
                return false;
            }
        }
        return false;
    }

    /**
     * Replaces the box's local data rather than adding to it: existing records and target rows are
     * deleted first, so saving the same box twice leaves one set. DT_BILL is today's date as
     * yyyyMMdd, while DT_ENTER keeps the box's stored or chosen date.
     */
    private boolean save() throws IllegalStateException
    {
        boolean result = true;
        String todayDate = DefCommon.getTodayDate("yyyyMMdd");
        final String cd_bill = mEtFirst.getText();

        {
            StaticQueryService.FACT_PACKING_REGIST.delete(DT_ENTER, cd_bill).execute();
            StaticQueryService.FACT_PACKING_REGIST.deleteTargets(DT_ENTER, cd_bill, CD_ASSORT).execute();

            /**
             * 마스터 저장 Insert
             */
            int saveCount1 = StaticQueryService.FACT_PACKING_REGIST.insertMaster(inserter -> inserter.newRow()
                    .add("DT_BILL", todayDate)
                    .add("CD_BILL", cd_bill)
                    .add("CD_WAREHOUSE", CD_WAREHOUSE)
                    .add("DT_ENTER", DT_ENTER)
                    .add("NO_ASN", NO_ASN)
                    .add("TP_ASSORT", TP_ASSORT)
                    .add("CD_ASSORT", CD_ASSORT)
                    .add("CD_STYLEDEGREE", CD_STYLEDEGREE)
                    .add("CD_GROUPPO", CD_GROUPPO == null ? "" : CD_GROUPPO)
                    .add("CD_NATION", CD_NATION == null ? "" : CD_NATION)
                    .add("DS_INDIVIDUALPO", DS_INDIVIDUALPO == null ? "" : DS_INDIVIDUALPO)
                    .insert()
            ).execute();

            /**
             * 디테일 저장 Insert
             */
            int saveCount2 = StaticQueryService.FACT_PACKING_REGIST.insertDetails(inserter ->
            {
                // One detail row is written for each UID of each product, so a line with 3 tags
                // gives 3 rows.
                for (Product<UsList<Uid<String>>> prod : mProductList)
                {
                    for (Uid<String> uid : prod.INFO)
                    {
                        inserter.newRow()
                                .add("DT_BILL", todayDate)
                                .add("CD_BILL", cd_bill)
                                .add("DT_ENTER", DT_ENTER)
                                .add("CD_STYLE", prod.style)
                                .add("DS_DEGREE", prod.degree)
                                .add("CD_COLOR", prod.color)
                                .add("CD_SIZE", prod.size)
                                .add("CD_UID", uid.CD_UID)
                                .add("DS_TID", uid.INFO)
                                .insert();
                    }
                }
            }).execute();

            /**
             * 타겟 저장 Insert
             */
            StaticQueryService.FACT_PACKING_REGIST.insertTargets(inserter ->
            {
                // One target row is written per product. Assort rows also store QT_PACK and
                // QT_ASSORT from seq "pack/assort". QT_TARGET is QT_MAX for mix boxes and the line
                // qty otherwise.
                for (Product<UsList<Uid<String>>> prod : mProductList)
                {
                    InsertExecuter.InsertRow row = inserter.newRow()
                            .add("DT_ENTER", DT_ENTER)
                            .add("CD_BILL", cd_bill)
                            .add("CD_WAREHOUSE", CD_WAREHOUSE)
                            .add("TP_ASSORT", TP_ASSORT)
                            .add("CD_ASSORT", CD_ASSORT)
                            .add("NO_ASN", NO_ASN)
                            .add("CD_STYLEDEGREE", CD_STYLEDEGREE)
                            .add("CD_STYLE", prod.style)
                            .add("CD_COLOR", prod.color)
                            .add("CD_SIZE", prod.size);

                    if (TP_ASSORT.equals("A"))
                    {
                        int toQTY = Integer.parseInt(prod.seq.split("/")[0]);
                        int fromQTY = Integer.parseInt(prod.seq.split("/")[1]);
                        row.add("QT_PACK", toQTY);
                        row.add("QT_ASSORT", fromQTY);
                    }

                    row.add("QT_TARGET", StringUtils.equals(TP_ASSORT, "M") ? QT_MAX : prod.qty).insert();
                }
            }).execute();
            // Success needs exactly one master row and at least one detail row; the target insert
            // count is not checked.
            result = (saveCount1 == 1) && (saveCount2 > 0);
        }

        if (!result)
        {
            UsDlgSimple.build(root).setNegativeButton().setTitle(R.string.text_notice).setMsg(R.string.msg_save_failed).show();
        }
        return result;
    }

    /**
     * Deletes the current box's local records and target rows by DT_ENTER, the shown box number
     * and CD_ASSORT, then shows a toast and resets the form.
     */
    private void delete()
    {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>()
        {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
            {
                String cd_bill = mEtFirst.getText();
                StaticQueryService.FACT_PACKING_REGIST.delete(DT_ENTER, cd_bill).execute();
                StaticQueryService.FACT_PACKING_REGIST.deleteTargets(DT_ENTER, cd_bill, CD_ASSORT).execute();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                if (aBoolean == null)
                    return;
                if (aBoolean)
                {
                    UsToast.show(root, R.string.msg_deleted);
                    onCustomerDepartChanged();
                }
            }
        });
    }

    /**
     * Collects the UIDs still waiting for conversion: those not starting with "88" whose product
     * has both color and size blank.
     */
    final UsList<String> onGetConvertUidList()
    {
        /**
         * 차수 검색할 RFID 목록 생성
         */
        UsList<String> cd_uids = new UsList<>();
        for (Product<UsList<Uid<String>>> prod : mProductList)
        {
            for (Uid<String> uid : prod.INFO)
            {
                if (!uid.CD_UID.startsWith("88") && StringUtils.isBlank(prod.color) && StringUtils.isBlank(prod.size))
                {
                    cd_uids.add(uid.CD_UID);
                }
            }
        }
        return cd_uids;
    }

    /**
     * Conversion results with a blank style are skipped. When no product has the converted style,
     * color and size, the tag's product is renamed in place with the new degree. Otherwise its
     * first UID moves into the existing product and the now-duplicate product is removed.
     */
    final void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> output)
    {
        /**
         * 정상 변환값 처리
         */
        for (Sdcs<UsList<String>> row : output)
        {
            if(StringUtils.isBlank(row.CD_STYLE)){
                continue;
            }
            for (String cdUid : row.INFO)
            {
                Product<UsList<Uid<String>>> removeProd = mProductList.find(p -> p.INFO.contains(x -> x.CD_UID.equals(cdUid)));
                if (removeProd != null)
                {
                    Product<UsList<Uid<String>>> backupProd = mProductList.find(p -> StringUtils.equals(p.style, row.CD_STYLE) && StringUtils.equals(p.color, row.CD_COLOR) && StringUtils.equals(p.size, row.CD_SIZE));
                    if (backupProd == null)
                    {
                        removeProd.style = row.CD_STYLE;
                        removeProd.degree = row.DS_DEGREE;
                        removeProd.color = row.CD_COLOR;
                        removeProd.size = row.CD_SIZE;
                    }
                    else
                    {
                        backupProd.INFO.add(removeProd.INFO.get(0));
                        mProductList.remove(removeProd);
                    }
                }
            }
        }
    }

    /**
     * Each UID that failed conversion is removed from its product, and a product left with no UID
     * is dropped before the list is redrawn.
     */
    final Action.P1<UsList<String>> onGetFailedCodeListExceptAction()
    {
        /**
         * 변환 실패한 값 처리
         */
        return failedCodeList ->
        {
            for (String cdUid : failedCodeList)
            {
                Product<UsList<Uid<String>>> removeProd = mProductList.find(p -> p.INFO.contains(x -> x.CD_UID.equals(cdUid)));
                if (removeProd != null)
                {
                    removeProd.INFO.remove(p -> p.CD_UID.equals(cdUid));
                    if (removeProd.INFO.size() == 0)
                    {
                        mProductList.remove(removeProd);
                    }
                }
            }

            mListView.reDraw();
        };
    }

    /**
     * Returns null when the scan may proceed, a message when it must be refused, and an empty
     * string when the scan was already handled by the re-search confirmation.
     */
    private String scanCheck(ScanType type, String barcode)
    {
        String errMsg = null;
        String beforeColonValue = "";

        switch (type)
        {
            case RFID:
                if (StringUtils.isEmpty(mEtFirst.getText()))
                {
                    // Without a box number, tags are refused, the scanner buffer is cleared and
                    // the mode goes back to barcode.
                    ScannerHelper.Clear();
                    ScannerHelper.SetMode(MODE.BARCODE);
                    errMsg = getString(R.string.msg_plz_scan_box_barcode);
                    break;
                }
                // Tags also need the box keys from searchBill and at least one target line:
                // mProductList for assort and solid boxes, mTargetProducts for mix boxes.
                if (TP_ASSORT == null || CD_ASSORT == null || CD_WAREHOUSE == null || NO_ASN == null || CD_STYLEDEGREE == null)
                {
                    errMsg = getString(R.string.msg_not_exist_assort_or_solid_infoV2);
                }
                else if (!StringUtils.equals(TP_ASSORT, "M") && mProductList.size() == 0)
                {
                    errMsg = getString(R.string.msg_not_exist_prod_info);
                }
                else if (StringUtils.equals(TP_ASSORT, "M") && mTargetProducts.size() == 0)
                {
                    errMsg = getString(R.string.msg_not_exist_prod_info);
                }
                break;
            case BARCODE:
                if (StringUtils.contains(barcode, "-"))
                {
                    // Keeps the part before the first dash; it stays empty when the barcode has no
                    // dash.
                    beforeColonValue = StringUtils.split(barcode, "-")[0];
                }
                if (!StringUtils.startsWithAny(barcode, "S", "A", "M"))
                {
                    errMsg = root.getString(R.string.msg_invalidate_barcode);
                }
                else
                {
                    if (barcode.startsWith("M"))
                    {
                        // A mix barcode needs a dash and exactly five dash-separated parts. Its
                        // first part must be 19 characters, or 20 for department "ST".
                        if (!StringUtils.contains(barcode, "-"))
                        {
                            errMsg = root.getString(R.string.msg_please_scan_qr);
                        }
                        else if (barcode.split("-").length != 5)
                        {
                            errMsg = root.getString(R.string.msg_wrong_mix_box);
                        }
                        else if ((!StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(beforeColonValue) != 19) || StringUtils.equals(DefSetting.CD_DEPART, "ST") && StringUtils.length(beforeColonValue) != 20)
                        {
                            errMsg = root.getString(R.string.msg_wrong_mix_box);
                        }
                    }
                    else if (barcode.startsWith("A"))
                    {
                        // An assort barcode needs at least 25 characters. A longer one must have
                        // exactly five dash-separated parts with a first part of exactly 25
                        // characters.
                        if (barcode.length() < 25)
                        {
                            errMsg = getString(R.string.msg_wrong_assort_or_solid_box);
                        }
                        else if (barcode.length() > 25 && (StringUtils.contains(barcode, "-") && barcode.split("-").length != 5 || StringUtils.length(beforeColonValue) != 25))
                        {
                            errMsg = getString(R.string.msg_wrong_assort_or_solid_box);
                        }
                    }
                    else if (barcode.startsWith("S"))
                    {
                        // A solid barcode follows the same rule with 19 in place of 25.
                        if (barcode.length() < 19)
                        {
                            errMsg = getString(R.string.msg_wrong_assort_or_solid_box);
                        }
                        else if (barcode.length() > 19 && (StringUtils.contains(barcode, "-") && barcode.split("-").length != 5 || StringUtils.length(beforeColonValue) != 19))
                        {
                            errMsg = getString(R.string.msg_wrong_assort_or_solid_box);
                        }
                    }
                }

                /**
                 * 스캔전, 스캔이 가능한지 여부 체크
                 */
                if (errMsg == null && !StringUtils.isEmpty(mEtFirst.getText()))
                {
                    // The same box barcode is refused. A different one while tags are held goes to
                    // the confirmation in researchBill. A different one with no tags returns null
                    // and searches directly.
                    if (mEtFirst.getText().equals(barcode))
                    {
                        return getString(R.string.msg_same_box_scan);
                    }
                    else if (!mEtFirst.getText().equals(barcode) && mProductList.size() > 0)
                    {
                        researchBill(barcode);
                        return "";
                    }
                }
                break;
        }
        return errMsg;
    }

    @Override
    public void onScannerBarcode(String barcode)
    {
        // A non-empty message is shown, an empty one means already handled, and null starts
        // searchBill with no assort override.
        String checkMsg = scanCheck(ScanType.BARCODE, barcode);
        if (checkMsg != null)
        {
            if (!StringUtils.isEmpty(checkMsg))
            {
                toastOrDlgShowWithSound(true, false, checkMsg);
            }
        }
        else
        {
            searchBill(barcode, null);
        }
    }

    /**
     * Only an unlock plays a sound, the box-loaded beep; a lock does nothing.
     */
    private void lockWorkingState(boolean lock)
    {
        if (!lock)
        {
            ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
        }
    }

    @Override
    public boolean onScannerRfidcode(String barcode)
    {
        // Tag reads that come without an EPC are refused: the scanner is stopped and an error is
        // shown.
        ScannerHelper.Stop();
        toastOrDlgShowWithSound(false, true, root.getString(R.string.msg_reader_onscanrfidcode_error));
        return false;
    }

    @Override
    public boolean onScannerRfidcode(String barcode, String epc)
    {
        // Only 32-character tags are handled. An already held UID, a code that does not convert to
        // one starting with "88", or a failed conversion returns false without a message.
        if (isValidPopupOpen)
            return false;
        String errMsg = null;
        if (barcode.length() == 32)
        {
            /**
             * 2. 이미 스캔된 RFID바코드일 경우 리턴
             */
            if (mProductList.contains(p -> p.INFO.contains(x -> x.CD_UID.equals(barcode))))
            {
                return false;
            }

            String _88barcode = UsCommon.convertTo88Barcode(barcode);
            if (_88barcode != null && _88barcode.startsWith("88"))
            {
                // A scanCheck refusal stops the scanner, so the rest of the batch is not read.
                errMsg = scanCheck(ScanType.RFID, barcode);
                if (errMsg != null)
                {
                    toastOrDlgShowWithSound(true, false, errMsg);
                    ScannerHelper.Stop();
                    return false;
                }
                else
                {
                    /**
                     * 3. JsonObject 으로 TEMP로 변환후
                     */
                    JsonObject json = ProductUtil.convertBarcode(_88barcode);
                    if (json != null)
                    {
                        /**
                         * 3. Product 로 변환한다.
                         */
                        Product<UsList<Uid<String>>> prod = new Product<>(json);
                        // The scanned product's degree is always empty. Listed products match on
                        // style, color and size alone while either degree is blank; otherwise
                        // the degrees must also be equal.
                        prod.degree = "";

                        Product<UsList<Uid<String>>> rescanprod = mProductList.find(p ->
                        {
                            if (StringUtils.isBlank(p.degree) || StringUtils.isBlank(prod.degree))
                                return !(!StringUtils.equals(p.style, prod.style) || !StringUtils.equals(p.color, prod.color) || !StringUtils.equals(p.size, prod.size));
                            return !(!StringUtils.equals(p.style, prod.style) || !StringUtils.equals(p.color, prod.color) || !StringUtils.equals(p.size, prod.size) || !StringUtils.equals(p.degree, prod.degree));
                        });

                        // The EPC is kept as the UID's INFO and is saved later as DS_TID.
                        Uid<String> u = new Uid<>();
                        u.CD_UID = barcode;
                        u.INFO = epc;

                        if (rescanprod != null)
                        {
                            /**
                             * 상품 목록에 이미 추가된 상품이 있으면, UID 추가
                             */
                            rescanprod.INFO.add(u);
                            return mListView.displayObject(rescanprod);
                        }

                        // For mix boxes, an item not yet held is looked up in mTargetProducts.
                        // When found, that target object itself gets the tag and joins
                        // mProductList. When not found, a new product with no target line is added
                        // instead.
                        if (StringUtils.equals(TP_ASSORT, "M"))
                        {
                            /**
                             * 상품 목록에 추가된 상품이 없으면, 목표수량 먼저 검색하고 추가한다.
                             */
                            Product<UsList<Uid<String>>> addDefaultTargetProd = mTargetProducts.find(p ->
                            {
                                if (StringUtils.isBlank(p.degree))
                                    return !(!StringUtils.equals(p.style, prod.style) || !StringUtils.equals(p.color, prod.color) || !StringUtils.equals(p.size, prod.size));
                                return !(!StringUtils.equals(p.style, prod.style) || !StringUtils.equals(p.color, prod.color) || !StringUtils.equals(p.size, prod.size) || !StringUtils.equals(p.degree, prod.degree));
                            });

                            if (addDefaultTargetProd != null)
                            {
                                addDefaultTargetProd.INFO.add(u);
                                mProductList.add(addDefaultTargetProd);
                                return mListView.displayObject(addDefaultTargetProd);
                            }
                            else
                            {
                                prod.INFO = new UsList<>();
                                prod.INFO.add(u);
                                mProductList.add(prod);
                            }
                        }
                        else
                        {
                            prod.INFO = new UsList<>();
                            prod.INFO.add(u);
                            mProductList.add(prod);
                        }

                        return mListView.displayObject(prod);
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String epc)
    {
        // Handles codes that pass UsCommon's length check used here. Each new tag becomes its own
        // product with blank color and size, which keeps it in onGetConvertUidList until
        // conversion gives it a style, color and size. Already held UIDs are ignored.
        if (isValidPopupOpen)
            return false;
        if (UsCommon.isDuveticaCodeLength(barcode))
        {
            /**
             * 2. 이미 스캔된 RFID바코드일 경우 리턴
             */
            if (mProductList.contains(p -> p.INFO.contains(x -> x.CD_UID.equals(barcode))))
            {
                return false;
            }

            Product<UsList<Uid<String>>> one = new Product<>(barcode, "", "");
            Uid<String> u = new Uid<>();
            u.CD_UID = barcode;
            u.INFO = epc;
            one.INFO = new UsList<>();
            one.INFO.add(u);
            mProductList.add(one);

            return mListView.displayObject(one);
        }
        return false;
    }
}
