/*
 * Runs a shop return registration screen: a box number is scanned or looked up first, then
 * products are added by barcode or RFID tag into mProductList, and saving writes the box to the
 * local SHOP_RETURN_REGIST_MST and SHOP_RETURN_REGIST_DET tables. For order-type returns a target
 * list is loaded into mTargetSscsList, and getTargetSscs matches each product against it to pick
 * its line number, colour its row and enforce product and quantity limits in validateSave. The
 * fields mTpTarget, mDtTarget, mCdSeason and the two limit flags are filled by searchTarget or
 * searchBill and reset by onCustomerDepartChanged, while lockWork freezes the work type, target
 * and scan mode once scanning starts. The transfer popup callbacks list saved bills from the local
 * database or the server, send them grouped by line, style, colour and size, cancel them online,
 * and update or delete local rows from the results. saveState and restoreState turn the whole open
 * box, including both lists, into JSON and back.
 */
package com.ixmenex.fnf.formV2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.SelectExecuter;
import com.ixmenex.common.database.StaticQuery;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSearch;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.OnConvertListener;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.TpWork;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.NullObject;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefStaticAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_shop_return_regist)
public class Form_Shop_Return_Regist_v2 extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork, ConfirmCloseable {

    @ViewById(R.id.dv_bill) private UsDateView mDvBill;
    @ViewById(R.id.countView) private UsCountView mCountView;
    @ViewById(R.id.et_bill) UsEditText mEtBill;
    @ViewById(R.id.spn_workType) UsSpinner mSpnWorkType;
    @ViewById(R.id.listView) UsListView mListView;
    @ViewById(R.id.et_search) private UsEditText mEtSearch;
    @ViewById(R.id.et_target) private UsEditText mEtTarget;
    @ViewById(R.id.rg_work) private UsRadioGroup mRgWork;
    @ViewById(R.id.rg_normal) private UsRadioGroup mRgNormal;
    /**
     * Not bound by annotation like the views above; it is the button returned by setBottomButton
     * in onAfterViews, and lockWork, billClear and searchBill toggle it, so those must only run
     * after onAfterViews has assigned it.
     */
    private Button mBtnDelete;

    /**
     * Return type code of the open box, written to TP_BILL on save. It comes from the work type
     * code when a FREE work type is picked, from TP_TARGET of a loaded target master, or from
     * TP_BILL of a loaded bill; validateSave refuses to save while it is null, and the value "OCR"
     * switches on the season and limit rules in getTargetSscs and validateSave.
     */
    private String mTpTarget;
    private String mDtTarget;
    /**
     * Season code of the loaded target; getTargetSscs compares it with the first three characters
     * of a product's style, and save writes an empty string when it is null.
     */
    private String mCdSeason;
    /**
     * Product and quantity limit flags, read from YN_PROD_LIMIT and YN_QTY_LIMIT of the target
     * master or of the first target detail row; only consulted when mTpTarget is "OCR".
     */
    private boolean mIsProdCheck;
    private boolean mIsQtyCheck;

    /**
     * Products scanned into the open box. In RFID mode each product also holds its tag codes and
     * qty equals the number of codes; INFO.QTY is reused to hold the stock figure shown in the
     * QT_STOCK column.
     */
    private ProductList<Info_Qty> mProductList = new ProductList<>();
    /**
     * Target lines of the chosen instruction; style, colour and size may be "*" (style also "ALL")
     * to match anything. It survives billClear, so the same target stays in force for the next box
     * until onCustomerDepartChanged or a new search clears it.
     */
    private UsList<Sscs<Info_Qty>> mTargetSscsList = new UsList<>();

    @Override
    public Collection getCollection() {
        // Hands back the rows currently drawn in the list view, not mProductList itself.
        return mListView.rows();
    }

    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades by the old table version; getTableVersion reports 4, and versions 4 and above
        // fall through the switch untouched.
        switch (oldVersion) {
        case 0:
        case 1:
            // Versions 0 and 1 have no migration path: both tables are dropped and rebuilt empty,
            // so any unsent local bills are lost.
            db.execSQL("DROP TABLE SHOP_RETURN_REGIST_MST");
            db.execSQL("DROP TABLE SHOP_RETURN_REGIST_DET");
            onCreateTable(db);
            break;
        case 2:
        case 3:
            // Versions 2 and 3 keep their data: the master is renamed aside, onCreateTable creates
            // the new master with CD_SEASON (the detail table already exists, so CREATE IF NOT
            // EXISTS leaves it alone), and rows are copied back.
            db.execSQL("ALTER TABLE SHOP_RETURN_REGIST_MST RENAME TO EX_SHOP_RETURN_REGIST_MST");
            onCreateTable(db);
            // CD_SEASON is derived per bill as the first three characters of the largest CD_STYLE
            // among its detail rows; for styles "ABC100" and "ABD200" MAX gives "ABD200" and the
            // season becomes "ABD". The inner join means a master with no detail rows is not
            // copied.
            db.execSQL("INSERT INTO SHOP_RETURN_REGIST_MST " +
                    " ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, TP_BILL, TP_NORMAL, DT_TARGET, CD_TARGET, CD_SEASON, DS_TARGET, CD_WAREHOUSE, YN_RFID, DT_TRANS, YN_TRANS, DS_TRANS ) " +
                    " SELECT A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, SUBSTR(MAX(B.CD_STYLE), 1, 3), A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS " +
                    "   FROM EX_SHOP_RETURN_REGIST_MST A, SHOP_RETURN_REGIST_DET B " +
                    "  WHERE A.CD_COMPANY  = B.CD_COMPANY " +
                    "    AND A.CD_DEPART   = B.CD_DEPART " +
                    "    AND A.CD_CUSTOMER = B.CD_CUSTOMER " +
                    "    AND A.CD_USER     = B.CD_USER " +
                    "    AND A.DS_MACHINE  = B.DS_MACHINE " +
                    "    AND A.DT_BILL     = B.DT_BILL " +
                    "    AND A.CD_BILL     = B.CD_BILL " +
                    "  GROUP BY A.CD_COMPANY, A.CD_DEPART, A.CD_CUSTOMER, A.CD_USER, A.DS_MACHINE, A.DT_BILL, A.CD_BILL, A.TP_BILL, A.TP_NORMAL, A.DT_TARGET, A.CD_TARGET, A.DS_TARGET, A.CD_WAREHOUSE, A.YN_RFID, A.DT_TRANS, A.YN_TRANS, A.DS_TRANS ");
            // Dropping the renamed table only after the copy keeps the old rows available to the
            // INSERT ... SELECT above.
            db.execSQL("DROP TABLE EX_SHOP_RETURN_REGIST_MST");
            break;
        }
    }

    @Override
    public void onCreateTable(SQLiteDatabase db) {
        // One row per box. The seven-column key means save must delete an existing box with the
        // same number before inserting; YN_TRANS defaults to 'N' and is the flag the transfer,
        // cancel and cleanup code update and filter on.
        db.execSQL("CREATE TABLE  IF NOT EXISTS SHOP_RETURN_REGIST_MST (" +
                "  CD_COMPANY \t\tTEXT NOT NULL," +
                "  CD_DEPART \t\tTEXT NOT NULL," +
                "  CD_CUSTOMER \tTEXT NOT NULL," +
                "  CD_USER   \t    TEXT NOT NULL," +
                "  DS_MACHINE   \tTEXT NOT NULL," +
                "  DT_BILL \t\tTEXT NOT NULL," +
                "  CD_BILL \t\tTEXT NOT NULL," +
                "  TP_BILL \t\tTEXT NOT NULL," +
                "  TP_NORMAL \t\tTEXT NOT NULL," +
                "  DT_TARGET \t\tTEXT," +
                "  CD_TARGET \t\tTEXT," +
                "  CD_SEASON \t\tTEXT," +
                "  DS_TARGET \t\tTEXT," +
                "  CD_WAREHOUSE\tTEXT," +
                "  YN_RFID \t\tTEXT NOT NULL," +
                "  DT_TRANS \t\tTEXT," +
                "  YN_TRANS \t\tTEXT NOT NULL DEFAULT \'N\'," +
                "  DS_TRANS        TEXT," +
                "    CONSTRAINT SHOP_RETURN_REGIST_MST " +
                "PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL )" +
                "\t)");
        // Holds both scanned rows and target rows, told apart by YN_TARGET. Barcode saves leave
        // CD_UID unset and store the counted QTY, RFID saves store one row per tag with QTY 1, and
        // target rows rely on the QTY default of 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS SHOP_RETURN_REGIST_DET (" +
                "  CD_COMPANY  \tTEXT NOT NULL," +
                "  CD_DEPART  \t\tTEXT NOT NULL," +
                "  CD_CUSTOMER  \tTEXT NOT NULL," +
                "  CD_USER   \t    TEXT NOT NULL," +
                "  DS_MACHINE   \tTEXT NOT NULL," +
                "  DT_BILL  \t\tTEXT NOT NULL," +
                "  CD_BILL  \t\tTEXT NOT NULL," +
                "  CD_STYLE \t\tTEXT NOT NULL," +
                "  CD_COLOR \t\tTEXT NOT NULL," +
                "  CD_SIZE \t\tTEXT NOT NULL," +
                "  CD_UID\t \t\tTEXT," +
                "  QTY \t\t    TEXT NOT NULL DEFAULT 0," +
                "  NO_LINE \t\tTEXT," +
                "  YN_TARGET \t\tTEXT NOT NULL DEFAULT \'N\'," +
                "  DM_READ \t\tNUMBER," +
                "    CONSTRAINT SHOP_RETURN_REGIST_DET " +
                "PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID )" +
                "\t)\t");
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // Header order fixes the popup column order: check box and transfer flag first, the shared
        // bill columns from billPopupInitialize, then transfer date and message, with a footer.
        adapter.addHeader(DefHeader.Check).addHeader(DefHeader.YN_TRANS);
        billPopupInitialize(context, adapter);
        adapter.addHeader(DefHeader.DT_TRANS).addHeader(DefHeader.DS_TRANS).isHaveFooter(true);
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String startDate, String endDate, Boolean isOnline) throws IOException {
        if (isOnline) {
            Response<List<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.return_getBillList(startDate, endDate).execute();
            if (response.isSuccessful()) {
                for (Bill<Info_DsStyleQty> item : response.body()) {
                    Row row = listView.newRow();
                    // Everything the server returns is already sent, so each row is marked "Y";
                    // DS_BILL repeats the box number because the server response is used as the
                    // display value here.
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_BILL).setText(item.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(item.CD_BILL);
                    row.cell(DefHeader.DS_BILL).setText(item.CD_BILL);
                    row.cell(DefHeader.QT).setIntText(item.TOTAL_QTY);
                    row.cell(DefHeader.TP).setText(item.TP_BILL);
                    row.cell(DefHeader.TEMP0).setText(item.TEMP0);
                    row.cell(DefHeader.DS_WORK).setText(item.DS_BILL);
                    row.cell(DefHeader.CD_TARGET).setText(item.CD_TARGET);
                    row.cell(DefHeader.DT_TARGET).setText(item.DT_TARGET);
                    row.cell(DefHeader.DS_TARGET).setText(item.DS_TARGET);
                    // TP_PRODUCT carries the RFID flag and TEMP0 carries the extra bill field;
                    // onTransSendButtonClicked reads these hidden cells back, so the column
                    // mapping must stay the same in both branches and in
                    // onTransPopupSearchClicked.
                    row.cell(DefHeader.DS_PROD_INFO).setText(item.INFO.DS_STYLE);
                    row.cell(DefHeader.TP_PRODUCT).setText(item.YN_RFID);
                    row.cell(DefHeader.DT_TRANS).setText(item.DT_TRANS);
                    row.cell(DefHeader.DS_TRANS).setText("");
                }
            } else {
                return false;
            }
        } else {
            JsonArray array = DefStaticQueryService.SHOP_RETURN_REGIST.getTransList(startDate, endDate, isOnline).execute();
            for (JsonElement elem : array) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(elem, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(elem, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(elem, "CD_BILL");
                row.cell(DefHeader.DS_BILL).setText(elem, "DS_BILL");
                row.cell(DefHeader.QT).setText(elem, "QTY");
                row.cell(DefHeader.TP).setText(elem, "TP_BILL");
                // Locally TEMP0 holds TP_NORMAL, which onTransSendButtonClicked sends as the
                // bill's DS_BILL.
                row.cell(DefHeader.TEMP0).setText(elem, "TP_NORMAL");
                row.cell(DefHeader.DS_WORK).setText(elem, "DS_WORK");
                row.cell(DefHeader.CD_TARGET).setText(elem, "CD_TARGET");
                row.cell(DefHeader.DT_TARGET).setText(elem, "DT_TARGET");
                row.cell(DefHeader.DS_TARGET).setText(elem, "DS_TARGET");
                row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(elem);
                row.cell(DefHeader.TP_PRODUCT).setText(elem, "YN_RFID");
                row.cell(DefHeader.DT_TRANS).setText(elem, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(elem, "DS_TRANS");
            }
        }
        return true;
    }

    @Override
    public JsonObject getTransStatus(String startDate, String endDate) {
        // Delegates to the local query for the transfer status summary over the date range.
        return DefStaticQueryService.SHOP_RETURN_REGIST.getTransStatus(startDate, endDate).execute();
    }

    @Override
    public boolean onTransSendButtonClicked(Context context, RowList selectedRows) throws IOException {
        List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> transList = new ArrayList<>();
        for (Row row : selectedRows) {
            String dtBill = row.cell(DefHeader.DT_BILL).getText();
            String cdBill = row.cell(DefHeader.CD_BILL).getText();
            Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>> bill = new Bill<>(new UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>());
            bill.DT_BILL = dtBill;
            bill.CD_BILL = cdBill;
            // TP and TEMP0 are hidden columns filled in onTransPopupRequestReDraw, so the bill
            // type and TP_NORMAL reach the server even though they are not displayed.
            bill.TP_BILL = row.cell(DefHeader.TP).getText();
            bill.DS_BILL = row.cell(DefHeader.TEMP0).getText();
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
            bill.DT_TARGET = row.cell(DefHeader.DT_TARGET).getText();
            bill.CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
            bill.DS_TARGET = row.cell(DefHeader.DS_TARGET).getText();

            // A shop flagged as an online shop that is not the main shop sends its main shop code
            // as the customer.
            if (DefSetting.ONLINE_MALL != null && DefSetting.ONLINE_MALL.YN_ONLINESHOP && !DefSetting.ONLINE_MALL.YN_MAINSHOP)
                bill.DS_CUSTOMER = DefSetting.ONLINE_MALL.CD_MAINSHOP;

            JsonArray detailList = DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cdBill).execute();

            for (JsonElement elem : detailList) {
                // Detail rows are grouped by line number, style, colour and size. For an RFID bill
                // with two tag rows of the same item, both rows land in one group: QTY 1 + 1 gives
                // 2, QT_TARGET is summed the same way, and LIST gets two tag entries.
                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> newSscs = new Sscs<>(elem);
                Sscs<Info_ListQty<Uid<Info_QtyTarget>>> sscs
                        = bill.INFO.get(e -> StringUtils.equals(e.SEQ, newSscs.SEQ) && StringUtils.equals(e.CD_STYLE, newSscs.CD_STYLE)
                        && StringUtils.equals(e.CD_COLOR, newSscs.CD_COLOR) && StringUtils.equals(e.CD_SIZE, newSscs.CD_SIZE));
                if (sscs == null) {
                    newSscs.INFO = new Info_ListQty<>();
                    sscs = newSscs;
                    bill.INFO.add(sscs);
                }
                int qtTarget = DefRest.getInt(elem, "QT_TARGET");
                int qty = DefRest.getInt(elem, "QTY");

                sscs.INFO.QT_TARGET += qtTarget;
                sscs.INFO.QTY += qty;
                // Barcode bills send only the summed counts; per-tag entries are built only for
                // RFID bills.
                if (bill.YN_RFID) {
                    sscs.INFO.LIST.add(new Uid<>(elem, new Info_QtyTarget(elem)));
                }
            }
            transList.add(bill);
        }
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response
                = Rest.USUNG_SHOP.return_postTrans_v2(transList).execute();
        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result
                    = response.body();
            // Starts as true when the server rejects the request as a whole, so the result dialog
            // appears even if every listed bill was applied.
            boolean isDialogShow = !result.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> resBill : result.INFO) {
                if (resBill.INFO.YN_APPLY) {
                    // An applied bill is marked sent with the server's transfer date and remark; a
                    // rejected one is reset to unsent with an empty date but still keeps the
                    // server's remark for the popup.
                    DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, resBill.DT_TRANS,
                            resBill.INFO.DS_REMARK, resBill.CD_BILL).execute();
                } else {
                    DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", resBill.INFO.DS_REMARK,
                            resBill.CD_BILL).execute();
                    isDialogShow = true;
                }
            }
            if (!isDialogShow) {
                return true;
            }
            // Result dialog: the upper list shows one row per bill coloured by success, and the
            // lower list, sized with weight 1 and height 0 to take the remaining space, shows the
            // product remarks of the selected bill.
            UsDlgListView.build(context, (dlg, resultList ) -> {
                UsListView mListProducts = dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                mListProducts.setLayoutParams(new LinearLayout.LayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                0, 1.0f)));
                mListProducts.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD));

                resultList.setAdapter(adapter -> adapter
                                .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
                                .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.form_def_shop_return_regist_cd_bill))
                                .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)))
                                .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                        .setOnRowSelctedChangeListener((previous, selectedRow) -> {
                            // The selected row's tag is the bill object set when the row was
                            // built, so the lower list can be refilled from its product remarks
                            // without another request.
                            mListProducts.clear();
                            for (Ds_Product<Info_Remark> elem : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>)selectedRow
                                    .getTag()).INFO.PRODUCTS) {
                                Row row = mListProducts.newRow();
                                row.cell(DefHeader.DS_REMARK).setText(elem.INFO.DS_REMARK);
                                row.cell(DefHeader.CD_PROD).setText(elem.DS_PRODUCT);
                            }
                            mListProducts.notifyDataSetChanged();
                        }).setOnRowLongClickListener(clickedRow -> {
                    // Only a failure whose message equals one of the two resource strings for an
                    // already existing or already sent bill can be forced to sent by a long click,
                    // after a confirmation.
                    if (StringUtils.equals(clickedRow.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_already_exist_bill))
                            || StringUtils.equals(clickedRow.cell(DefHeader.DS_TRANS).getText(), context.getString(R.string.msg_transed_bill))) {
                        UsDlgSimple.build(context, () -> {
                            // In this dialog TEMP0 holds the bill's transfer date, so the local
                            // row is marked sent with that date.
                            DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, clickedRow.cell(DefHeader.TEMP0).getText(),
                                    "전송되었습니다.", clickedRow.cell(DefHeader.CD_BILL).getText()).execute();
                            clickedRow.cell(DefHeader.DS_TRANS).setText(context.getString(R.string.msg_trans_success));
                            clickedRow.setSuccessBackgroundColor();
                            resultList.notifyDataSetChanged();
                        }).setMsg(R.string.msg_confirm_trans_selected).setNegativeButton().show();
                        return true;
                    }
                    return false;
                }).isSelectRow(true));

                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> transBill : result.INFO) {
                    Row row = resultList.newRow();
                    row.cell(DefHeader.DT_BILL).setText(transBill.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(transBill.CD_BILL);
                    row.cell(DefHeader.TP_PRODUCT).setText(transBill.YN_RFID);
                    row.cell(DefHeader.DS_TRANS).setText(transBill.INFO.DS_REMARK);
                    row.cell(DefHeader.TEMP0).setText(transBill.DT_TRANS);
                    // Tagging the row with its bill lets the selection listener above read the
                    // product remarks back.
                    row.setTag(transBill);

                    if (transBill.INFO.YN_APPLY)
                        row.setSuccessBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
                resultList.notifyDataSetChanged();
            }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
        } else {
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
        }
        // Reached both after the result dialog and after an HTTP failure whose error body was
        // shown.
        return false;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> selectedRows) throws IOException {
        UsList<Bill<NullObject>> bills = new UsList<>();
        for (Row row : selectedRows) {
            Bill<NullObject> bill = new Bill<>();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bills.add(bill);
        }
        Response<UsList<Bill<Info_Apply>>> response = Rest.USUNG_SHOP.return_postDeleteBillListV2(bills).execute();
        if (response.isSuccessful()) {
            boolean isDialogShow = false;
            for (Bill<Info_Apply> elem : response.body()) {
                if (elem.INFO.YN_APPLY) {
                    DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(false, "", elem.INFO.DS_MSG, elem.CD_BILL).execute();
                } else {
                    isDialogShow = true;
                }
            }
            if (isDialogShow) {
                UsDlgListView.build(context, (dlg, resultList) -> {
                    resultList.setAdapter(adapter -> adapter
                            .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_return))
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(180))
                            .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                    for (Bill<Info_Apply> elem : response.body()) {
                        Row row = resultList.newRow();
                        row.cell(DefHeader.DT_BILL).setText(elem.DT_BILL);
                        row.cell(DefHeader.CD_BILL).setText(elem.CD_BILL);
                        row.cell(DefHeader.DS_REMARK).setText(elem.INFO.DS_MSG);
                        if (elem.INFO.YN_APPLY)
                            row.setSuccessBackgroundColor();
                        else
                            row.setErrorBackgroundColor();
                    }
                }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
            } else {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> selectedRows) throws IOException {
        // Deletes each selected box by number and reports success without checking how many rows
        // were removed.
        for (Row row : selectedRows) {
            DefStaticQueryService.SHOP_RETURN_REGIST.delete(row.cell(DefHeader.CD_BILL).getText()).execute();
        }
        return true;
    }

    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String dt_base, Boolean isTrans) {
        // Maps the transfer filter onto a LIKE pattern: null gives "%", which matches any YN_TRANS
        // value, true gives "Y" and false gives "N".
        String strWhere;
        if (isTrans == null)
            strWhere = "%";
        else if (isTrans)
            strWhere = "Y";
        else
            strWhere = "N";
        // 반품등록
        db.execSQL("DELETE FROM SHOP_RETURN_REGIST_DET "
                + "       WHERE CD_BILL IN ( "
                + "                          SELECT CD_BILL "
                + "                             FROM SHOP_RETURN_REGIST_MST "
                + "                           WHERE YN_TRANS LIKE ? "
                + "                              AND DT_BILL <= ? "
                + "                         ) "
                + "          AND DT_BILL <= ? ", new Object[]{strWhere, dt_base, dt_base});
        // Runs after the detail delete, because that delete's subquery reads the masters to decide
        // which boxes to remove.
        db.execSQL("DELETE FROM SHOP_RETURN_REGIST_MST "
                + "       WHERE YN_TRANS LIKE ? "
                + "          AND DT_BILL <= ? ", new Object[]{strWhere, dt_base});
        // Records the cut-off and both table names in the shared delete log.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, "
                + "'SHOP_RETURN_REGIST_MST | SHOP_RETURN_REGIST_DET', CURRENT_TIMESTAMP)", new Object[]{dt_base});
    }

    @Override
    public void onExceptionAction(Context context, Object data) {
        // When the passed data is a list of popup rows, asks the server which of those bills it
        // actually received, marks each confirmed one as sent locally, and shows a success toast
        // only if at least one bill was updated.
        if (data instanceof RowList) {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    List<Bill> transCheckList = new ArrayList<>();
                    for(Row row : (RowList) data) {
                        String dtBill = row.cell(DefHeader.DT_BILL).getText();
                        String cdBill = row.cell(DefHeader.CD_BILL).getText();
                        transCheckList.add(new Bill<>(dtBill, cdBill));
                    }
                    Response<List<Bill>> response = Rest.USUNG_SHOP.return_transCheck(transCheckList).execute();
                    if (response.isSuccessful()) {
                        int count = 0;
                        for (Bill<NullObject> bill : response.body()) {
                            // The server answers with TEMP0 "Y" for bills it holds; other bills
                            // stay unsent.
                            if (StringUtils.equals(bill.TEMP0, "Y")) {
                                DefStaticQueryService.SHOP_RETURN_REGIST.updateTrans(true, bill.DT_TRANS,
                                        "서버응답 없음으로 인한 전송완료", bill.CD_BILL).execute();
                                count++;
                            }
                        }
                        return count != 0;
                    } else {
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean value) {
                    if (value) {
                        UsToast.show(context, R.string.msg_trans_success);
                    }
                }
            });
        }
    }

    @Override
    public void onTransPopupSearchClicked(Context context, UsList<View> searchRegionViews, UsListView listView, Form_Def_Cmn_Trans.TransPopupListener transPopupListener, Action.P0 disableSearchButtonAfter) {
        // The search region is expected to hold one edit text for the box number and one date
        // range view; a blank box number falls back to the normal full redraw.
        UsEditText etBoxNum = (UsEditText) searchRegionViews.find(e -> e instanceof UsEditText);
        UsDateView dateView = (UsDateView) searchRegionViews.find(e -> e instanceof UsDateView);
        if (StringUtils.isBlank(etBoxNum.getText())) {
            transPopupListener.requestReDraw();
        } else {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                JsonArray array;

                @Override
                protected void onPreExecute() {
                    // Clearing in onPreExecute runs before the background query, so an empty
                    // result leaves an empty list behind the toast.
                    listView.clear();
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    String startDate = dateView.getFromDateText();
                    String endDate = dateView.getToDateText();
                    String boxNum = etBoxNum.getText();
                    // Unsent bills can only exist locally, so the local query is used; the sent
                    // view asks the server, and an unsuccessful response leaves the array null and
                    // counts as not found.
                    if (!transPopupListener.YN_TRANS) {
                        array = DefStaticQueryService.SHOP_RETURN_REGIST.getTransListByBoxNum(startDate, endDate, false, boxNum).execute();
                    } else {
                        Response<JsonArray> response = Rest.USUNG_SHOP.return_getBillListByBoxNum(startDate, endDate, boxNum).execute();
                        if (response.isSuccessful()) {
                            array = response.body();
                        }
                    }
                    return array != null && array.size() > 0;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (aBoolean != null && aBoolean) {
                        for (JsonElement element : array) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
                            row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
                            row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                            row.cell(DefHeader.DS_BILL).setText(element, "DS_BILL");
                            row.cell(DefHeader.QT).setText(element, "QTY");
                            row.cell(DefHeader.TP).setText(element, "TP_BILL");
                            row.cell(DefHeader.TEMP0).setText(element, "TP_NORMAL");
                            row.cell(DefHeader.DS_WORK).setText(element, "DS_WORK");
                            row.cell(DefHeader.CD_TARGET).setText(element, "CD_TARGET");
                            row.cell(DefHeader.DT_TARGET).setText(element, "DT_TARGET");
                            row.cell(DefHeader.DS_TARGET).setText(element, "DS_TARGET");
                            row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(element);
                            row.cell(DefHeader.TP_PRODUCT).setText(element, "YN_RFID");
                            row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
                            row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
                        }
                        listView.notifyDataSetChanged();
                    } else {
                        UsToast.show(context, R.string.msg_empty_found);
                    }
                    // The callback runs whether or not anything was found, but only in this
                    // box-number branch.
                    disableSearchButtonAfter.apply();
                }
            });
        }

    }

    @Override
    protected boolean saveState(JsonObject saveObject) {
        // Nothing is saved while the box has no products, and returning false tells the caller
        // there is no state.
        if (mProductList.size() > 0) {
            WorkType workType = ((WorkType) mSpnWorkType.getSelectedCDS());
            saveObject.add("TP_TARGET", workType.getJsonElement());
            // Radio groups are stored by checked view id, and restoreState checks those ids back
            // directly.
            saveObject.addProperty("YN_RFID", mRgWork.getCheckedId());
            saveObject.addProperty("DT_BILL", mDvBill.getDateText());
            saveObject.addProperty("TP_NORMAL", mRgNormal.getCheckedId());
            saveObject.addProperty("CD_WORK", workType.TP_WORK.name());
            saveObject.addProperty("IS_PROD_CHECK", mIsProdCheck);
            saveObject.addProperty("IS_QTY_CHECK", mIsQtyCheck);
            // Target details are kept only for an ORDER work type with a chosen target, matching
            // the CD_WORK test in restoreState.
            if (workType.TP_WORK == TpWork.ORDER && mEtTarget.getCDS() != null) {
                CDS target = mEtTarget.getCDS();
                saveObject.addProperty("DT_TARGET", mDtTarget);
                saveObject.addProperty("CD_TARGET", target.getCode());
                saveObject.addProperty("DS_TARGET", target.getDisplay());
                saveObject.addProperty("TP_BILL", mTpTarget);
                saveObject.addProperty("CD_SEASON", mCdSeason);
            }
            saveObject.addProperty("CD_BILL", mEtBill.getText());
            saveObject.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            // Target lines go through Gson directly, while products use the list's own JSON form;
            // restoreState reads both forms back.
            saveObject.add("RESTORE_TARGET_LIST", new Gson().toJsonTree(mTargetSscsList).getAsJsonArray());
            return true;
        }
        return false;
    }

    @Override
    protected void restoreState(JsonObject restoreObject) {
        JsonElement jsTpWork = restoreObject.get("TP_TARGET");
        if (jsTpWork != null && !jsTpWork.isJsonNull()) {
            // If the work types have not been loaded into the spinner yet, the saved type is added
            // as its only entry so it can still be selected; firing the listener then recomputes
            // target visibility and the FREE type code.
            WorkType workType = new Gson().fromJson(jsTpWork.toString(), TypeToken.getParameterized(WorkType.class, WorkType.class).getType());
            if (mSpnWorkType.size() != 0) {
                mSpnWorkType.setByCode(workType.getCode());
            } else {
                mSpnWorkType.add(workType);
            }
            mSpnWorkType.performCdsSelectedListener();
        }
        mRgWork.check(DefRest.getInt(restoreObject, "YN_RFID"));
        mDvBill.setDate(DefRest.getString(restoreObject, "DT_BILL"));
        mRgNormal.check(DefRest.getInt(restoreObject, "TP_NORMAL"));
        mIsProdCheck = DefRest.getBool(restoreObject, "IS_PROD_CHECK");
        mIsQtyCheck = DefRest.getBool(restoreObject, "IS_QTY_CHECK");
        if (DefRest.getString(restoreObject, "CD_WORK").equals("ORDER")) {
            mDtTarget = DefRest.getString(restoreObject, "DT_TARGET");
            mEtTarget.setCDS(new CDS(restoreObject, "CD_TARGET", "DS_TARGET"));
            mTpTarget = DefRest.getStringIfNotNull(restoreObject, "TP_BILL");
            mCdSeason = DefRest.getStringIfNotNull(restoreObject, "CD_SEASON");
        }
        mEtBill.setCDS(new CDS(restoreObject, "CD_BILL", "CD_BILL"));
        mProductList.clear();
        mProductList.addAll(ProductList.fromJsonArray(restoreObject.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Qty.class));
        // The listener is set again because the product list is refilled from JSON and later
        // products still need a fresh Info_Qty.
        mProductList.setOnProductInfoCreateListener(p -> p.INFO = new Info_Qty());
        // This is a hand-built UsList<Sscs<Info_Qty>> type for Gson.
        mTargetSscsList = new Gson().fromJson(restoreObject.getAsJsonArray("RESTORE_TARGET_LIST"), new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{TypeToken.getParameterized(Sscs.class, Info_Qty.class).getType()};
            }

            @Override
            public Type getRawType() {
                return UsList.class;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        });
        // A loaded target keeps scan mode, work type and target fixed, and saved products keep the
        // box number and the work controls locked, the same as during live scanning.
        if (mTargetSscsList.size() > 0) {
            mRgWork.setEnabled(false);
            mSpnWorkType.setEnabled(false);
            mEtTarget.setEditEnable(false);
        }
        if (mProductList.size() > 0) {
            mEtBill.setEditEnable(false);
            lockWork(true);
        }
        // Redraws from mProductList so QT_STOCK, counts and target colouring match the restored
        // lists.
        mListView.reDraw();
    }

    @Override
    public boolean initializeScanner(boolean isGlobal) {
        super.initializeScanner(isGlobal);
        // Continuous reading with only new tags reported lets the RFID reader stream tags while
        // onScannerRfidcode still filters duplicates against the list.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // A customer or department change drops the target list, target fields and limit flags,
        // unlocks the controls and clears the box, so nothing from the previous customer can be
        // saved under the new one.
        mTargetSscsList.clear();
        mEtTarget.setText("");
        mDvBill.setToday();
        if (mTpTarget == null && mSpnWorkType.getSelectedCDS() != null)
            mTpTarget = mSpnWorkType.getSelectedCDS().getCode();
        mCdSeason = null;
        mTpTarget = null;
        mDtTarget = null;
        mIsProdCheck = false;
        mIsQtyCheck = false;
        lockWork(false);
        billClear();
    }

    final void billClear() {
        // Resets only the box: the scanner buffer, box number, date, counts and products are
        // cleared, while mTargetSscsList and the target field keep their values for the next box.
        ScannerHelper.Clear();
        mEtBill.setCDS(null);
        mDvBill.setToday();
        mCountView.clear();
        mProductList.clear();
        mListView.clear();
        mEtTarget.setButtonEnabled(true);
        mBtnDelete.setEnabled(true);
        mSpnWorkType.setEnabled(true);
        // The scan mode is unlocked again only when no target is chosen, because a loaded target
        // may have fixed the mode.
        if (mEtTarget.getCDS() == null)
            mRgWork.setEnabled(true);
        mRgNormal.setEnabled(true);
        mEtSearch.setText("");
        // Re-firing the spinner listener re-applies target visibility and, for a FREE work type,
        // mTpTarget.
        mSpnWorkType.performCdsSelectedListener();
    }

    @Override
    protected void onAfterViews(View base) {
        super.onAfterViews(base);
        setScannerStatusView(mCountView);

        setBottomButtonToClear(() -> mProductList.size() > 0);
        setBottomButton(R.string.inventory_search, (v) -> {
            // Products that have a style but no color or size are raw codes not yet converted. For
            // depart "V" this warns, and the stock search does not run.
            if (mProductList.findAll(e -> StringUtils.isEmpty(e.color) && StringUtils.isEmpty(e.size) && !StringUtils.isEmpty(e.style)).size() > 0
                    && StringUtils.equals(DefSetting.CD_DEPART, "V")){
                UsToast.show(root, "변환 후 조회 하시기 바랍니다.");
                return;
            }
            if (mProductList.size() > 0) {
                // Stock is looked up for the listed products; each returned line is matched by the
                // joined style, colour and size text and its stock figure overwrites INFO.QTY,
                // which displayProduct shows in the QT_STOCK column.
                UsCommon.searchStockV2(root, mProductList, true, false, shopList -> {
                    if (shopList.size() == 0) return;
                    for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shopList) {
                        for (Scs<Apply<StockSalePrice>> scs : shop.INFO) {
                            Product<Info_Qty> scannedProduct = mProductList.find(product -> StringUtils.equals(product.style + product.color + product.size,
                                    scs.CD_STYLE + scs.CD_COLOR + scs.CD_SIZE));
                            if (scannedProduct == null) continue;
                            scannedProduct.INFO.QTY = scs.INFO.INFO.QT_STOCK;
                            mListView.displayObject(scannedProduct);
                        }
                    }
                });
            }
        });
        setBottomButton(R.string.btn_save, (v) -> {
            // sizeOfQty counts quantity rather than rows, so a list whose products all have zero
            // quantity is treated as empty.
            if (mProductList.sizeOfQty() == 0) {
                UsToast.show(root, R.string.msg_no_work);
                return;
            }
            // Same unconverted-code test as the stock search; here it blocks saving instead of
            // searching.
            if (mProductList.findAll(e -> StringUtils.isEmpty(e.color) && StringUtils.isEmpty(e.size) && !StringUtils.isEmpty(e.style)).size() > 0
                    && StringUtils.equals(DefSetting.CD_DEPART, "V")){
                UsToast.show(root, "변환 후 조회 하시기 바랍니다.");
            }
            else {
                UsDlgSimple.build(root, () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        // The && short-circuits, so nothing is written unless every validation
                        // step passes; a null result shows no toast.
                        return validateSave() && save();
                    }

                    @Override
                    protected void onPostExecute(Boolean value) {
                        if (value != null) {
                            if (value) {
                                // The box number is read before billClear empties the field, so
                                // the toast can name it.
                                String billNumber = mEtBill.getText();
                                billClear();
                                UsToast.show(root, R.string.msg_save_success, billNumber);
                            } else {
                                UsToast.show(root, R.string.msg_save_failure);
                            }
                        }
                    }
                })).setNegativeButton().setTitle("저장확인")
                        .setMsg("저장하시겠습니까?").show();
            }
        });
        // Deleting removes the open box from the local tables and then clears the screen; the box
        // number is read again after the background step so the toast can name it.
        mBtnDelete = setBottomButton(R.string.btn_delete, (v) -> {
            UsDlgSimple.build(root, () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    String cdBill = mEtBill.getText();
                    DefStaticQueryService.SHOP_RETURN_REGIST.delete(cdBill).execute();
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean value) {
                    if (value != null && value) {
                        String cdBill = mEtBill.getText();
                        billClear();
                        UsToast.show(root, R.string.msg_cancel_success, cdBill);
                    }
                }
            })).setNegativeButton().setTitle("삭제확인").setMsg("삭제하시겠습니까?").show();
        });
        setBottomButtonToClose(mProductList);
        mProductList.setOnConvertListener(new OnConvertListener<Info_Qty>() {
            @Override
            public Product<Info_Qty> onConvertBarcode(String barcode, JsonObject prod, Product<Info_Qty> addValue) {
                JsonObject convertBarcode = StaticQueryService.COMMON.getProductByConvertedBarcodeWithRFID(barcode).execute();
                if (convertBarcode != null && Rest.getBool(convertBarcode, "YN_RFID")) {
                    UsToast.show(root, "RFID상품은 88바코드 스캔하여 작업이 불가합니다.");
                    return null;
                }

                switch (mEtTarget.getVisibility()) {
                    case View.VISIBLE:
                        Sscs<Info_Qty> sscs = getTargetSscs(addValue);
                        if (sscs == null) {
                            UsToast.show(root, R.string.msg_is_not_target_product,
                                    ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, addValue));
                            return null;
                        } else {
                            addValue.seq = sscs.SEQ;
                        }
                        break;
                }
                return addValue;
            }

            @Override
            public Product<Info_Qty> onConvertRfid(String rfidcode, Product<Info_Qty> addValue) {
                Sscs<Info_Qty> sscs = getTargetSscs(addValue);
                if (sscs != null) {
                    addValue.seq = sscs.SEQ;
                }
                return addValue;
            }
        });
        // Every product created by the list gets its own Info_Qty, which displayProduct and the
        // stock search read from.
        mProductList.setOnProductInfoCreateListener(product -> product.INFO = new Info_Qty());
        // The manual search field only works in barcode mode; performCurrentCheckedChange applies
        // the rule to the state the screen starts with.
        mRgWork.setOnCheckedChangeListener((v, id) -> mEtSearch.setEnabled(id == R.id.rb_work_barcode));
        mRgWork.performCurrentCheckedChange();
        mEtBill.setAllCaps(true);
        // Pressing enter in the search field goes through the same path as a scanned barcode,
        // including scanCheck.
        mEtSearch.setOnKeyEnterDownListener(this::onScannerBarcode);
        mEtSearch.setOnButtonClickListener(btn -> {
            // A box number must be set before any product can be added by hand.
            if (mEtBill.getCDS() == null) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, R.string.msg_input_box_num);
                return;
            }
            DefStaticDlg.searchBarcodePopup(root, StringUtils.isEmpty(mEtSearch.getText()) ? null : mEtSearch.getText(), false,
                    Product.Field.PRODUCT_CODE, (barcodeObject, addList) -> {
                // Acts only when the popup returns a single barcode object and no list; the target
                // check mirrors onConvertBarcode.
                if (barcodeObject != null && addList == null) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    Product<Info_Qty> addValue = new Product<>(barcodeObject);
                    boolean prodAdded = true;
                    switch (mEtTarget.getVisibility()) {
                        case View.VISIBLE:
                            Sscs<Info_Qty> sscs = getTargetSscs(addValue);
                            if (sscs == null) {
                                UsToast.show(root, R.string.msg_is_not_target_product,
                                        ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, addValue));
                                prodAdded = false;
                            } else {
                                addValue.seq = sscs.SEQ;
                            }
                            break;
                    }
                    if (prodAdded) {
                        addValue.INFO = new Info_Qty();
                        // addValue starts at quantity 1; if a product with the same product code
                        // is already listed, that one is incremented instead and addValue is
                        // dropped.
                        addValue.qty++;
                        Product<Info_Qty> product = mProductList.find(Product.Field.PRODUCT_CODE, addValue.get(Product.Field.PRODUCT_CODE));
                        if (product != null)
                            product.qty++;
                        else {
                            mProductList.add(addValue);
                            // The first new product locks the work controls, the same as a scanned
                            // barcode or tag.
                            lockWork(true);
                        }
                        mEtSearch.setText(DefRest.getString(barcodeObject, "CD_UID"));
                        mListView.displayObject(product != null ? product : addValue);
                        mListView.setSelectedAndSmoothScrollTo(r -> Objects.equals(product != null ? product.get(Product.Field.PRODUCT_CODE) : addValue.get(Product.Field.PRODUCT_CODE), r.getTag()));
                    }
                }
            });
        });
        mEtBill.setOnButtonClickListener((button) -> UsDlgListView.build(root, new Form_Shop_Return_Regist_v2_bill_search(this)).setTitle("반품검수 리스트").show());
        mEtTarget.setOnButtonClickListener((button) -> UsDlgListView.build(root, new Form_Shop_Return_Regist_v2_target_search(this)).setTitle("본사지시 리스트").show());
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                UsList<String> list = new UsList<>();
                for (Product<Info_Qty> product : mProductList) {
                    list.add(product.style);
                }
                return list;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertList) {
                // The list is rebuilt only from the conversion result, so products not present in
                // it are dropped. Entries with a blank style are skipped. Two distinct tags for
                // the same style, colour and size give one product with quantity 2, and a tag seen
                // twice is counted once.
                mProductList.clear();

                for (Sdcs<UsList<String>> convert : convertList) {
                    if (StringUtils.isBlank(convert.CD_STYLE)) continue;
                    for (String uidCd : convert.INFO) {
                        Product<Info_Qty> scannedProduct = mProductList.find(product -> StringUtils.equals(product.style + product.color + product.size, convert.CD_STYLE + convert.CD_COLOR + convert.CD_SIZE));
                        if (scannedProduct == null) {
                            scannedProduct = new Product<>(convert);
                            scannedProduct.INFO = new Info_Qty();
                            mProductList.add(scannedProduct);
                        }
                        if (!scannedProduct.containsCode(uidCd)) {
                            scannedProduct.qty++;
                            scannedProduct.addCode(uidCd);
                        }
                    }
                }
                mListView.reDraw();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build()
                                .setWidth(155).setGravity(Gravity.START))
                        .addHeader(DefHeader.QT_STOCK).addHeader(DefHeader.QTY, R.string.form_def_shop_return_regist_qty)
                        .setOnRowLongClickListener((row) -> {
                            // A long click opens the modify or delete dialog, told whether the box
                            // is in RFID mode so it edits tags rather than only counts.
                            DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, mRgWork.getCheckedId() == R.id.rb_work_rfid);
                            return true;
                        })
                        .isSelectRow(true).isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Qty> item) {
                Row row = adapter.row(item);
                if (row == null) {
                    // Barcode mode puts new rows at the top so the latest scan is visible; RFID
                    // mode appends them.
                    row = mRgWork.getCheckedId() == R.id.rb_work_barcode ? adapter.newRow(0) : adapter.newRow();
                    row.cell(DefHeader.CD_PROD)
                            .setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, item));
                    row.setTag(item);
                }
                row.cell(DefHeader.QT_STOCK).setIntText(item.INFO.QTY);
                row.cell(DefHeader.QTY).setIntText(item.qty);

                // While a target is in use, a product with no matching target line is drawn in the
                // error colour; otherwise rows use the normal colour.
                switch (mEtTarget.getVisibility()) {
                    case View.VISIBLE:
                        Sscs<Info_Qty> sscs = getTargetSscs(item);
                        if (sscs == null) {
                            row.setErrorBackgroundColor();
                        } else {
                            row.setNormalBackgroundColor();
                        }
                        break;
                    default:
                        row.setNormalBackgroundColor();
                        break;
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // Sorting before super means rows are rebuilt in product-code order.
                mProductList.sort(Product.Field.PRODUCT_CODE);
                super.onReDrawAll(adapter);
                for (Product<Info_Qty> item : mProductList) {
                    displayProduct(adapter, item);
                }
            }

            @Override
            public void onDrawEnd() {
                // The count view total is the summed quantity, not the number of rows.
                mCountView.setTotal(mProductList.sizeOfQty());
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return null;
            }
        });
        mSpnWorkType.setOnSpinnerListener(value -> {
            CDS cds = value;
            WorkType workType = ((WorkType) cds);
            // The target field is shown when the work type has no TP_WORK or is ORDER, and that
            // visibility is what the convert listeners, getTargetSscs, validateSave and save test
            // to decide whether target rules apply.
            mEtTarget.setVisibility(workType.TP_WORK != null && workType.TP_WORK != TpWork.ORDER
                    ? View.GONE : View.VISIBLE);
            // For a FREE work type the work type code itself becomes the return type; other types
            // leave mTpTarget as set by the last target or bill search.
            if (workType.TP_WORK != null && workType.TP_WORK == TpWork.FREE)
                mTpTarget = workType.getCode();
        });
        // Work types load asynchronously and the first entry is selected once the list is filled.
        DefStaticAsync.getWorkTypeList(root, this, list -> {
            for (JsonElement element : list) {
                mSpnWorkType.add(new WorkType(element));
            }
            mSpnWorkType.set(0);
        });
    }

    private Sscs<Info_Qty> getTargetSscs(Product<?> product) {
        // For an "OCR" target without a product limit, the style's first three characters must
        // equal mCdSeason; a null season never matches. With season "ABC", style "ABC123" goes on
        // to the line search and style "XYZ123" is not a target product.
        if (mEtTarget.getVisibility() == View.VISIBLE && StringUtils.equals(mTpTarget, "OCR")
                && !mIsProdCheck && product.style != null
                && !StringUtils.equalsAny(mCdSeason, product.style.substring(0, 3))) {
            return null;
        }
        // Returns the first target line whose style, colour and size each equal the product's or
        // are wildcards; a line with style "*", colour "BK" and size "*" matches every product of
        // colour "BK".
        return mTargetSscsList.get(e -> (e.CD_STYLE.equals("*") || e.CD_STYLE.equals("ALL") || e.CD_STYLE.equals(product.style))
                && (e.CD_COLOR.equals("*") || e.CD_COLOR.equals(product.color))
                && (e.CD_SIZE.equals("*") || e.CD_SIZE.equals(product.size)));
    }

    final void reSearchTarget(Row row) {
        // Builds a target search from a row of the target list; a work type must be chosen first.
        String assumed = null;
        CDS workType = mSpnWorkType.getSelectedCDS();
        if (workType == null)
            assumed = "반품 구분을 선택하세요.";
        if (!StringUtils.isBlank(assumed)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, assumed);
            return;
        }
        final String dt_target = row.cell(DefHeader.DT_TARGET).getText();
        final String cd_target = row.cell(DefHeader.CD_TARGET).getText();
        final String ds_target = row.cell(DefHeader.DS_TARGET).getText();
        final String cd_season = row.cell(DefHeader.SEASON).getText();
        // The row tag is the target's JSON; when it has no YN_RFID the scan mode is left as it is.
        final Boolean ynRfid = DefRest.isNotNull(((JsonElement) row.getTag()), "YN_RFID")
                ? DefRest.getBool((JsonElement) row.getTag(), "YN_RFID") : null;
        // Existing scans are kept, but the user must confirm before the target behind them is
        // replaced.
        if (mProductList.sizeOfQty() != 0) {
            UsDlgSimple.build(root, () -> searchTarget(dt_target, cd_target, cd_season, ynRfid))
                    .setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search, ds_target)).show();
        } else {
            searchTarget(dt_target, cd_target, cd_season, ynRfid);
        }
    }

    private void searchTarget(final String dt_target, final String cd_target, final String cd_season, final Boolean ynRfid) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            JsonObject targetMst;
            JsonArray targetDet;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The selected work type code is passed as the work parameter of both target
                // queries.
                String work = mSpnWorkType.getSelectedCDS().getCode();
                targetMst = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetV2(dt_target, cd_target, work, cd_season).execute();
                if (targetMst != null) {
                    targetDet = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetailV2(dt_target, cd_target, work, cd_season).execute();
                }
                // A master without detail lines counts as not found.
                return targetDet != null && targetDet.size() != 0;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                if (value != null) {
                    if (value) {
                        // On success the limit flags, return type, target date and season all come
                        // from the same master, and the target list is rebuilt, so an earlier
                        // target's lines never mix with the new one.
                        mIsProdCheck = DefRest.getBool(targetMst, "YN_PROD_LIMIT");
                        mIsQtyCheck = DefRest.getBool(targetMst, "YN_QTY_LIMIT");
                        if (ynRfid != null) {
                            // A target that fixes RFID or barcode mode switches the radio group
                            // and locks it.
                            mRgWork.check(ynRfid ? R.id.rb_work_rfid : R.id.rb_work_barcode);
                            mRgWork.setEnabled(false);
                        }
                        mSpnWorkType.setEnabled(false);
                        mTpTarget = DefRest.getStringIfNotNull(targetMst, "TP_TARGET");
                        mDtTarget = DefRest.getStringIfNotNull(targetMst, "DT_TARGET");
                        mCdSeason = DefRest.getStringIfNotNull(targetMst, "CD_SEASON");
                        mTargetSscsList.clear();
                        for (JsonElement targetElem : targetDet) {
                            Sscs<Info_Qty> targetSscs = new Sscs<>(targetElem);
                            targetSscs.INFO = new Info_Qty(targetElem);
                            mTargetSscsList.add(targetSscs);
                        }
                        mEtTarget.setCDS(new CDS(targetMst, "CD_TARGET", "DS_TARGET"));
                        // Redrawing re-colours existing rows against the new target lines.
                        mListView.reDraw();
                    } else {
                        UsToast.show(root, R.string.msg_not_found_order, dt_target + "-" + cd_target);
                    }
                }
            }
        });
    }

    final void reSearchBill(String cd_bill) {
        String assumed = null;
        CDS workType = mSpnWorkType.getSelectedCDS();
        // A box number must be eight characters and start with "1": "10000001" passes, "2000001"
        // does not. A blank number skips the format test and is looked up as is.
        if (workType == null)
            assumed = "반품 구분을 선택하세요.";
        else if (!StringUtils.isBlank(cd_bill) && (cd_bill.length() != 8 || !cd_bill.startsWith("1")))
            assumed = "반품 박스번호는 1로 시작하며 8자리여야 합니다.";
        if (!StringUtils.isBlank(assumed)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, assumed);
            return;
        }
        // Loading another box over existing scans first asks, then resets customer-level state as
        // well as the box before the lookup.
        if (mProductList.sizeOfQty() != 0) {
            UsDlgSimple.build(root, () -> {
                onCustomerDepartChanged();
                searchBill(cd_bill);
            }).setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search, cd_bill)).show();
        } else {
            searchBill(cd_bill);
        }
    }

    private void searchBill(String cd_bill) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            TpWork tpWork;
            boolean yn_save;
            JsonObject master;
            JsonArray targets;
            JsonArray detail;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The master decides what else is loaded: ORDER boxes also fetch their target
                // lines, using the bill's TP_BILL as the work parameter, and only boxes already
                // saved locally fetch their detail rows.
                master = DefStaticQueryService.SHOP_RETURN_REGIST.getMaster(cd_bill).execute();
                if (master != null) {
                    yn_save = DefRest.getBool(master, "YN_SAVE");
                    String tpWorkText = DefRest.getStringIfNotNull(master, "TP_WORK");
                    if (tpWorkText != null)
                        tpWork = TpWork.valueOf(tpWorkText);
                    if (tpWork == TpWork.ORDER) {
                        targets = DefStaticQueryService.SHOP_RETURN_REGIST.getTargetDetailV2(DefRest.getString(master, "DT_TARGET"),
                                DefRest.getString(master, "CD_TARGET"),
                                DefRest.getString(master, "TP_BILL"),
                                DefRest.getString(master, "CD_SEASON")).execute();
                    }
                    if (yn_save) {
                        String dtBill = DefRest.getString(master, "DT_BILL");
                        detail = DefStaticQueryService.SHOP_RETURN_REGIST.getDetail(dtBill, cd_bill).execute();
                    }
                }
                return master != null;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                if (value != null) {
                    // A missing master plays the failure sound and leaves the screen unchanged.
                    ScannerHelper.playSound(value ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                    if (value) {
                        mEtBill.setEditEnable(false);
                        // Only a box that was saved before can be deleted.
                        mBtnDelete.setEnabled(yn_save);
                        if (tpWork == TpWork.ORDER) {
                            mRgWork.setEnabled(false);
                            mTargetSscsList.clear();
                            if (targets == null) targets = new JsonArray();
                            // For a stored target the limit flags come from the first target line;
                            // an empty target list turns both off.
                            mIsProdCheck = targets.size() > 0 && DefRest.getBool(targets.get(0), "YN_PROD_LIMIT");
                            mIsQtyCheck = targets.size() > 0 && DefRest.getBool(targets.get(0), "YN_QTY_LIMIT");
                            for (JsonElement targetElem : targets) {
                                Sscs<Info_Qty> targetSscs = new Sscs<>(targetElem);
                                targetSscs.INFO = new Info_Qty(targetElem);
                                mTargetSscsList.add(targetSscs);
                            }
                            // A saved box always takes its target from its own master; an unsaved
                            // box keeps a target the user has already chosen and only falls back
                            // to the master's target when none is set, locking the target button
                            // in that case.
                            if (yn_save) {
                                mEtTarget.setCDS(null);
                                mDtTarget = mTpTarget = mCdSeason = null;
                            }
                            if (mEtTarget.getCDS() == null) {
                                mTpTarget = DefRest.getStringIfNotNull(master, "TP_BILL");
                                mDtTarget = DefRest.getStringIfNotNull(master, "DT_TARGET");
                                mCdSeason = DefRest.getStringIfNotNull(master, "CD_SEASON");
                                mEtTarget.setCDS(new CDS(master, "CD_TARGET", "DS_TARGET"));
                                mEtTarget.setButtonEnabled(false);
                            }
                        }
                        String cd_group = DefRest.getString(master, "CD_GROUP");
                        // A box master carrying CD_GROUP fixes the work type to that code and
                        // locks the spinner.
                        if (!StringUtils.isBlank(cd_group)) {
                            mSpnWorkType.setEnabled(false);
                            mSpnWorkType.setBy(CDS.Type.CODE, cd_group);
                        }
                        mEtBill.setCDS(new CDS(master, "CD_BILL", "DS_BILL"));
                        if (yn_save) {
                            boolean ynRfid = DefRest.getBool(master, "YN_RFID");
                            mRgWork.check(ynRfid ? R.id.rb_work_rfid : R.id.rb_work_barcode);
                            mDvBill.setDate(DefRest.getString(master, "DT_BILL"));
                            String tpNormal = DefRest.getString(master, "TP_NORMAL");
                            // "600" means normal and anything else means event, the reverse of the
                            // mapping used in save.
                            mRgNormal.check(tpNormal.equals("600") ? R.id.rb_tp_normal : R.id.rb_tp_event);
                            mRgNormal.setEnabled(false);
                            for (JsonElement detailElem : detail) {
                                // Saved detail rows come back as RFID or barcode products
                                // according to the box's mode, keyed by line number and product
                                // code.
                                mProductList.add(ynRfid ? Product.Type.RFID : Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, detailElem);
                            }
                        }
                        mListView.reDraw();
                    }
                }
            }

        });
    }

    final void billPopupInitialize(Context context, UsListAdapter adapter) {
        // Hidden columns carry values the send step needs without showing them: the box number,
        // bill type, TEMP0, target code and target date; DS_BILL is shown under the box number
        // title, and TP_PRODUCT's RFID flag is shown through a replace listener.
        adapter.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_return_regist_dt_bill)
                .addHeader(DefHeader.CD_BILL, Properties.build().setVisible(false)).addHeader(DefHeader.DS_BILL, Properties
                .build(R.string.form_def_shop_return_regist_cd_bill, 140).setGravity(Gravity.CENTER)).addHeader(DefHeader.QT
        , R.string.form_def_shop_return_regist_qty).addHeader(DefHeader.TP, Properties.build().setVisible(false))
                .addHeader(DefHeader.DS_WORK, Properties.build().setTitleRes(R.string.common_tp_return)
                        .setWidth(80).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setVisible(false))
                .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
                .addHeader(DefHeader.DS_TARGET, R.string.form_def_shop_return_regist_cd_target, 200)
                .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(180))
                .addHeader(DefHeader.TP_PRODUCT, TextProperties.build().setReplace(new TextProperties.OnReplaceListener.YN_RFID(context)));
    }

    final boolean validateSave() {
        String asserted = null;
        // Header checks run in order and only the first failure is shown: box number, then work
        // type and return type, then a target when the target field is shown.
        if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText()))
            asserted = "박스번호를 입력해주세요.";

        else if (mSpnWorkType.getSelectedCDS() == null || mTpTarget == null)
            asserted = "반품유형을 선택해주세요.";

        else if (mEtTarget.getVisibility() == View.VISIBLE && (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText())))
            asserted = "지시를 선택해주세요.";

        if (!StringUtils.isBlank(asserted)) {
            UsToast.show(root, asserted);
            return false;
        }
        String dt_bill = mDvBill.getDateText();
        String cd_bill = mEtBill.getCDS().getCode();
        // A free-return "OCR" target without a product limit but with a quantity limit and exactly
        // one line must use a wildcard style, and the total scanned quantity may not exceed it:
        // line QTY 10 with scans of 3 and 8 gives 11 and fails.
        if (mEtTarget.getVisibility() == View.VISIBLE && StringUtils.equals(mTpTarget, "OCR") && !mIsProdCheck && mIsQtyCheck && mTargetSscsList.size() == 1) {
            Sscs<Info_Qty> sscs = mTargetSscsList.get(e -> StringUtils.equalsAny(e.CD_STYLE, "ALL", "*"));
            if (sscs == null) {
                UsToast.show(root, "임의반품 지시 수량정보를 가져올 수 없습니다.");
                return false;
            }
            if (sscs.INFO.QTY < mProductList.sum(p -> p.qty)) {
                UsDlgSimple.build(root).setTitle(R.string.text_notice).removeNegativeButton()
                        .setMsg(String.format("수량제한 지시입니다.\n지시수량이 초과합니다.\n[지시: %s, 총검수: %s]",
                                sscs.INFO.QTY, mProductList.sum(p -> p.qty))).show();
                return false;
            }
        }
        // Per-product rules apply only when the target field is shown; the callback returns an
        // error message for an item or null to accept it.
        if (mEtTarget.getVisibility() == View.VISIBLE &&
                !mProductList.validate(root, mCountView, Product.Field.PRODUCT_CODE, (cont, item) -> {
                    if (StringUtils.equals(mTpTarget, "OCR")) {
                        if (mIsProdCheck || mIsQtyCheck) {
                            if (getTargetSscs(item) == null)
                                return cont.getString(R.string.msg_is_not_target_product,
                                        ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, item));
                            if (mIsQtyCheck) {
                                // Here only the style may be a wildcard; colour and size must
                                // match exactly, unlike getTargetSscs.
                                Sscs<Info_Qty> sscs = mTargetSscsList.get(e -> StringUtils.equalsAny(e.CD_STYLE, "ALL", "*") || (e.CD_STYLE.equals(item.style)
                                        && e.CD_COLOR.equals(item.color) && e.CD_SIZE.equals(item.size)));
                                if (sscs == null) {
                                    return String.format("%s 상품은 지시목록에 없습니다.",
                                            ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, item));
                                }
                                // Without a product limit the quantity limit is checked against
                                // the box total, otherwise against the item's own quantity: with
                                // the product limit, line QTY 5 and item qty 6 fail.
                                int qty = !mIsProdCheck ? mProductList.sum(p -> p.qty) : item.qty;
                                if (sscs.INFO.QTY < qty) {
                                    return String.format("수량제한 지시입니다.\n지시수량이 초과합니다.\n[지시: %s, 총검수: %s]", sscs.INFO.QTY, qty);
                                }
                            }
                        }
                    } else {
                        if (getTargetSscs(item) == null)
                            return cont.getString(R.string.msg_is_not_target_product,
                                    ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, item));
                    }
                    return null;
                })) {
            return false;
        }
        // && binds tighter than ||, so barcode mode passes without further checks, while RFID mode
        // must pass tag parsing and then the check that no tag is already used in another box.
        return mRgWork.getCheckedId() != R.id.rb_work_rfid || mProductList.validateParsing(root, mCountView)
                && mProductList.validateContainsNotUidsAtQuery(root, R.string.msg_already_used,
                mCountView, new ProductList.OnContainsUidsAtQueryListener<Info_Qty>() {
                    @Override
                    public void onInitialize(UsListAdapter adapter) {
                        adapter.addHeader(DefHeader.DT_BILL).addHeader(DefHeader.CD_BILL, Properties.build()
                                .setTitleRes(R.string.form_def_shop_return_regist_cd_bill));
                    }

                    @Override
                    public void onNewDisplay(Row row, JsonElement elem) {
                        row.cell(DefHeader.DT_BILL).setText(elem, "DT_BILL");
                        row.cell(DefHeader.CD_BILL).setText(elem, "CD_BILL");
                    }

                    @Override
                    public SelectExecuter.RetArray onExecute(List<String> checkUids) {
                        // The current date and box number are passed so the query can find tags
                        // used in other boxes.
                        return DefStaticQueryService.SHOP_RETURN_REGIST.checkIsUsedUids(dt_bill, cd_bill, checkUids);
                    }
                }, (array) -> {
                    // Each already-used tag is taken out of the box: a product holding only that
                    // tag is removed, otherwise the tag is dropped and the quantity lowered by
                    // one.
                    for (JsonElement elem : array) {
                        String uidCd = DefRest.getString(elem, "CD_UID");
                        Product<Info_Qty> product = mProductList.find(Product.Field.CODE, uidCd);
                        if (product.getCodes().size() == 1) {
                            mProductList.remove(product);
                        } else {
                            product.getCodes().remove(uidCd);
                            product.qty--;
                        }
                    }
                    mListView.reDraw();
                });
    }

    final boolean save() {
        String dt_bill = mDvBill.getDateText();
        String cd_bill = mEtBill.getCDS().getCode();
        // Saving replaces any earlier local copy of the same box, since the master key would
        // reject a second row with the same number.
        DefStaticQueryService.SHOP_RETURN_REGIST.delete(cd_bill).execute();
        if (DefStaticQueryService.SHOP_RETURN_REGIST.insertMaster((table) -> {
            table.newRow().add("DT_BILL", dt_bill)
                    .add("CD_BILL", cd_bill)
                    .add("TP_BILL", mTpTarget)
                    .add("TP_NORMAL", mRgNormal.getCheckedId() == R.id.rb_tp_normal ? "600" : "630")
                    .add("DT_TARGET", mDtTarget)
                    .add("CD_TARGET", mEtTarget.getCDS() != null ? mEtTarget.getCDS().getCode() : "")
                    .add("CD_SEASON", mCdSeason == null ? "" : mCdSeason)
                    .add("DS_TARGET", mEtTarget.getCDS() != null ? mEtTarget.getCDS().getDisplay() : "")
                    .add("YN_RFID", mRgWork.getCheckedId() == R.id.rb_work_rfid).insert();
        }).execute() != 1) {
            UsDlgSimple.build(root).setTitle("알림").setMsg("마스터 데이터 저장에 실패했습니다.\n다시 시도해주세요.").removeNegativeButton().show();
            return false;
        }
        if (DefStaticQueryService.SHOP_RETURN_REGIST.insertDetail((table) -> {
            // Barcode mode writes one row per product with its counted quantity; RFID mode writes
            // one row per tag with quantity 1, so a product holding 3 tags becomes 3 rows.
            if (mRgWork.getCheckedId() == R.id.rb_work_barcode) {
                for (Product<Info_Qty> product : mProductList) {
                    table.newRow().add("DT_BILL", dt_bill).add("CD_BILL", cd_bill)
                            .add("NO_LINE", product.seq).add("CD_STYLE", product.style).add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size).add("QTY", product.qty).add("DM_READ", product.dm_read).insert();
                }
            } else {
                for (Product<Info_Qty> product : mProductList) {
                    for (String uid : product.getCodes()) {
                        table.newRow().add("DT_BILL", dt_bill).add("CD_BILL", cd_bill)
                                .add("NO_LINE", product.seq).add("CD_STYLE", product.style).add("CD_COLOR", product.color)
                                .add("CD_SIZE", product.size).add("CD_UID", uid).add("QTY", 1).add("DM_READ", product.dm_read).insert();
                    }
                }
            }

            if (mEtTarget.getVisibility() == View.VISIBLE) {
                // The target rows use a different set of columns (YN_TARGET, no QTY or DM_READ),
                // so the statement built for the scanned rows is cleared first.
                table.clearStatement();
                for (Sscs<Info_Qty> sscs : mTargetSscsList) {
                    table.newRow().add("DT_BILL", dt_bill).add("CD_BILL", cd_bill).add("NO_LINE", sscs.SEQ)
                            .add("CD_STYLE", sscs.CD_STYLE).add("CD_COLOR", sscs.CD_COLOR).add("CD_SIZE", sscs.CD_SIZE)
                            .add("YN_TARGET", true).insert();
                }
            }
        }).execute() < 1) {
            UsDlgSimple.build(root).setTitle("알림").setMsg("디테일 데이터 저장에 실패했습니다.\n다시 시도해주세요.").removeNegativeButton().show();
            return false;
        }
        return true;
    }

    // 스캔체크
    private String scanCheck(ScanType scanType, String barcode) {
        // Returns null when the scan may go ahead, otherwise the message to show; a missing work
        // type is checked before anything else.
        String assumed = null;
        // 본반품구분
        if (mSpnWorkType.getSelectedCDS() == null)
            assumed = "반품구분을 선택해주세요.";

        if (StringUtils.isBlank(assumed)) {
            switch (scanType) {
                case BARCODE:
                    // 바코드 88바코드인경우
                    if (barcode.startsWith("88") && mRgWork.getCheckedId() == R.id.rb_work_rfid) {
                        assumed = "바코드상품은 RFID 작업에서 스캔 할 수 없습니다.";
                    }

                    // 88바코드인경우
                    else if (barcode.startsWith("88") && (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText()))) {
                        assumed = "박스번호를 스캔해주세요.";
                    }

                    // 25자를 넘는 코드인경우
                    else if (!StringUtils.isBlank(barcode) && barcode.length() > 25) {
                        assumed = "불량 RFID TAG는 라벨요청해서 재부착 후 반품등록 해야합니다.";
                    }
                    break;
                case RFID:
                    // Tags are refused in barcode mode and need a box number first.
                    if (mRgWork.getCheckedId() == R.id.rb_work_barcode)
                        assumed = "RFID모드는 바코드 작업에서 사용 할 수 없습니다.";
                    else if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {
                        assumed = "박스번호를 스캔해주세요.";
                    }
                    break;
            }
        }
        // 오더구분 및 지시번호체크
        if (StringUtils.isBlank(assumed) && ((WorkType) mSpnWorkType.getSelectedCDS()).TP_WORK == TpWork.ORDER) {
            if (mEtTarget.getCDS() == null || StringUtils.isBlank(mEtTarget.getText())) {
                if (!StringUtils.isBlank(mEtBill.getText()))
                    assumed = "지시번호를 선택해주세요.";
            }
        }
        return assumed;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String duveticaRfidcode, String readerCode) {
        String res = scanCheck(ScanType.RFID, duveticaRfidcode);
        if (!StringUtils.isBlank(res)) {
            UsToast.show(root, res);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }

        if (!UsCommon.isDuveticaCodeLength(duveticaRfidcode)) {
            UsToast.show(root, "듀베디카 RFID코드가 아닙니다.");
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }
        Product<Info_Qty> productInfo = new Product<>(duveticaRfidcode, "", "");
        productInfo.INFO = new Info_Qty();
        mProductList.add(productInfo);
        return mListView.displayObject(productInfo);
    }

    @Override
    public void onScannerBarcode(final String barcode) {
        String res = scanCheck(ScanType.BARCODE, barcode);
        if (!StringUtils.isBlank(res)) {
            UsToast.show(root, res);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        } else {
            // A barcode not starting with "88" is taken as a box number and loads that box.
            if (!barcode.startsWith("88")) {
                // 박스바코드 스캔한 경우
                reSearchBill(barcode);
            } else {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Product<Info_Qty>>() {

                    @Override
                    public Product<Info_Qty> doInBackground() {
                        // The lookup and add run in the background; a null result means the
                        // barcode was not accepted and plays the failure sound.
                        return mProductList.add(Product.Type.BARCODE, Product.Field.SEQ_PRODUCT_CODE, barcode);
                    }

                    @Override
                    protected void onPostExecute(Product<Info_Qty> value) {
                        ScannerHelper.playSound(value != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                        // The scanned text is echoed into the search field whether or not it was
                        // added.
                        mEtSearch.setText(barcode);
                        if (value != null) {
                            mListView.displayObject(value);
                            mListView.setSelectedAndSmoothScrollTo(r -> Objects.equals(value, r.getTag()));
                            lockWork(true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        // Delegates to the two-argument overload with a fixed source code.
        return onScannerRfidcode(rfidcode, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(final String rfid, final String sourceCode) {
        String res = scanCheck(ScanType.RFID, rfid);
        if (!StringUtils.isBlank(res)) {
            UsToast.show(root, res);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }
        // Only 32-character tags are handled; wrong lengths and tags already in the list are
        // ignored without a message.
        if (rfid.length() != 32)
            return false;

        if (mProductList.contains(Product.Field.CODE, rfid))
            return false;

        // The tag is converted to a product barcode and looked up; if either step fails the tag is
        // dropped.
        String barcode = UsCommon.convertTo88Barcode(rfid);

        if (barcode != null && barcode.startsWith("88")) {
            JsonObject barcodeObject = ProductUtil.convertBarcode(barcode);
            if (barcodeObject != null) {
                Product<Info_Qty> addValue = new Product<>(barcodeObject);

                // Tags for the same style, colour and size share one product: the third tag for an
                // item gives it three codes and quantity 3. A new product takes its line number
                // from a matching target line when one exists.
                Product<Info_Qty> product = mProductList.find(item -> StringUtils.equals(item.style, addValue.style) &&
                        StringUtils.equals(item.color, addValue.color) &&
                        StringUtils.equals(item.size, addValue.size));
                if (product == null) {
                    addValue.INFO = new Info_Qty();
                    Sscs<Info_Qty> sscs = getTargetSscs(addValue);
                    if (sscs != null) {
                        addValue.seq = sscs.SEQ;
                    }
                    mProductList.add(addValue);
                    product = addValue;
                }
                product.addCode(rfid);
                product.qty++;

                // The first added tag locks the work controls, like a barcode scan.
                lockWork(true);

                return mListView.displayObject(product);
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    private void lockWork(boolean locked) {
        // While a box holds products the work type, target, scan mode and delete button are
        // frozen, so the scanned data cannot be saved under settings it was not checked against;
        // unlocking enables all four again.
        mSpnWorkType.setEnabled(!locked);
        mEtTarget.setButtonEnabled(!locked);
        mBtnDelete.setEnabled(!locked);
        mRgWork.setEnabled(!locked);
    }

    @Override
    public String getBusinessName() {
        // Same name as the prefix of the local tables and the query service used throughout.
        return "SHOP_RETURN_REGIST";
    }

    @Override
    public int getTableVersion() {
        // Must stay in step with the cases in onUpgradeTable, which migrate versions 0 to 3 up to
        // this one.
        return 4;
    }

    @Override
    public int getWorkNameRes() {
        return R.string.submenu_title_shop_return_regist;
    }

    /**
     * Picks which set of checks scanCheck applies.
     */
    enum ScanType {
        RFID, BARCODE
    }
}
