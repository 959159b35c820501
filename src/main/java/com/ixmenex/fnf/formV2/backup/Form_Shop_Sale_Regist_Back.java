/*
 * Runs a screen for registering shop sale and return slips. Product barcodes, 32-character RFID
 * codes and department-V codes are scanned into an in-memory product list, grouped by style,
 * color, size and margin, and shown in a list view. Saving writes one master row and one detail
 * row per code into a local database. The transfer callbacks rebuild bills from those local
 * details, post them to the remote service, mark the local rows with the result, and open a result
 * dialog when any bill fails. A bill number from getNewLocalSeq must be loaded before a save can
 * pass validation. onCustomerDepartChanged resets the shared list, the views and the header
 * fields, and then fetches a new bill number.
 */
package com.ixmenex.fnf.formV2.backup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.listener.ScreenLockListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefBarcodeSpec;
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
import com.ixmenex.fnf.form.ShopSaleLocalWork;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Fragment for the sale and return registration screen. mProductList is the single source of the
 * working slip: the scan handlers, the margin spinner and settingBill change it, and save,
 * saveState and validateSave read it. mBtnSave's enabled state doubles as a "not yet transferred"
 * flag.
 */
@LayoutById(R.layout.form_shop_sale_regist)
public class Form_Shop_Sale_Regist_Back extends AbstAnnotationSubMenuFragment implements ShopSaleLocalWork, ConfirmCloseable
        , MenuActivity.OnCameraBarcodeScanListener, ScreenLockListener {

    /**
     * Shows mProductList through the adapter set in onAfterViews. The margin spinner reads each
     * row's tag back as a Product, so rows are expected to carry their Product as tag.
     */
    @ViewById(R.id.listView)
    UsListView mListView;
    /**
     * Bill date. Its date text is DT_BILL for every local query. onUnLockScreenEvent parses it
     * with Integer.parseInt, so it must be a plain digit string.
     */
    @ViewById(R.id.dv_bill)
    UsDateView mDvBill;
    /**
     * Holds a CDS whose code is the bill number. A null CDS or blank text makes validateSave
     * refuse to save.
     */
    @ViewById(R.id.et_bill)
    UsEditText mEtBill;
    /**
     * Free text saved as DS_PHONE in the local master and restored from the TEMP1 cell when a
     * stored bill is loaded.
     */
    @ViewById(R.id.et_customer)
    protected UsEditText mEtCustomer;
    /**
     * Saved as YN_ONLINE ("Y"/"N") and restored from the popup's TEMP2 cell.
     */
    @ViewById(R.id.chk_online)
    protected CheckBox mChkOnlineSale;
    /**
     * Saved as YN_SMALL_GROUP and restored from the popup's TEMP5 cell.
     */
    @ViewById(R.id.chk_small_group)
    protected CheckBox mChkSmallGroup;
    /**
     * Sale/return choice: rb_type_sale maps to TP_SALE "1", and any other checked id maps to "2".
     * It is disabled while a stored bill is loaded.
     */
    @ViewById(R.id.rg_type)
    protected UsRadioGroup mRgType;
    @ViewById(R.id.countView)
    UsCountView mCountView;
    /**
     * Margin choices loaded from code master type "MT". The selected code and display are copied
     * into each product's INFO.TEMP0 and INFO.TEMP1, and both are part of every grouping key. The
     * same style scanned under two margins therefore becomes two products.
     */
    @ViewById(R.id.spn_tp_margin)
    UsSpinner mSpnTpMargin;
    /**
     * Manual entry field, used together with mEtSerial by the 88-barcode and serial listener; both
     * are cleared after each manual entry.
     */
    @ViewById(R.id.et_product_barcode)
    private UsEditText mEtProductBarcode;
    @ViewById(R.id.et_serial)
    private UsEditText mEtSerial;

    /**
     * Enabled means the loaded bill may still be edited. It is disabled when a transferred bill is
     * loaded, and scanCheck rejects scans while it is off.
     */
    private Button mBtnSave;

    /**
     * Working list of products for the current slip. Each Product keeps its codes, its qty and
     * INFO.uidTids, the (code, tid) pairs that save turns into detail rows.
     */
    ProductList<Info_UidTid> mProductList
            = new ProductList<>();

    /**
     * Exposes the list view rows as the collection a caller iterates, not mProductList.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Fills the transfer popup's list view. Online mode maps the remote bill list; offline mode
     * maps local rows. The cell meanings differ between the two: online TEMP5 and TEMP6 carry
     * customer fields, offline they carry the group flags. Returns false only when the remote
     * response is not successful.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String trans_datefrom, String trans_dateto, Boolean isOnline) throws IOException {

        if (isOnline) {

            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(trans_datefrom, trans_dateto).execute();
            if (!response.isSuccessful()) {
                return false;
            }

            for (Bill mst : response.body()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(mst.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(mst.CD_BILL);
                row.cell(DefHeader.TP_WORK).setText(mst.TP_BILL);
                // A blank customer code is shown as "N", so the group-sale cell is never empty.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(mst.CD_CUSTOMER) ? "N" : mst.CD_CUSTOMER);//그룹판매
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(mst.DS_CUSTOMER) ? "N" : mst.DS_CUSTOMER);//소그룹판매
                row.cell(DefHeader.QT).setIntText(mst.TOTAL_QTY);
                row.cell(DefHeader.TP_PRODUCT).setText(mst.TEMP3);
                row.cell(DefHeader.DT_TRANS).setText(mst.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(mst.TEMP0);
                row.cell(DefHeader.TEMP0).setText(mst.CD_TARGET);
                row.cell(DefHeader.TEMP1).setText(mst.TEMP1);
                row.cell(DefHeader.TEMP2).setText(mst.TEMP2);
                row.cell(DefHeader.TEMP3).setText(mst.DT_TARGET);
                row.cell(DefHeader.TEMP7).setText(mst.DS_TARGET);
            }
        } else {
            // Offline rows fill the cells that onTransSendButtonClicked reads back: TEMP1 phone,
            // TEMP2 note, TEMP3 save time, TEMP5 group, TEMP6 small group, TEMP7 POS-send flag and
            // DS_CUSTOMER online flag.
            for (JsonElement json : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(trans_datefrom, trans_dateto, isOnline).execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(json, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
                row.cell(DefHeader.TP_WORK).setText(json, "TP_SALE"); // 판매, 반품
                String group = Rest.getString(json, "YN_GROUP");
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(group) ? "N" : group);
                String SmallGroup = Rest.getString(json, "YN_SMALL_GROUP");
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(SmallGroup) ? "N" : SmallGroup);
                row.cell(DefHeader.QT).setText(json, "QTY");
                row.cell(DefHeader.TP_PRODUCT).setText(json, "DS_WORKTYPE");
                row.cell(DefHeader.DT_TRANS).setText(json, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(json, "DS_TRANS");
                row.cell(DefHeader.TEMP0).setText(json, "CD_SERVERBILL");
                row.cell(DefHeader.TEMP1).setText(json, "DS_PHONE");
                row.cell(DefHeader.TEMP2).setText(json, "DS_NOTE");
                row.cell(DefHeader.TEMP3).setText(json, "DM_SAVE");//전송일자
                row.cell(DefHeader.TEMP4).setText(json, "YN_SHIP");
                row.cell(DefHeader.DS_CUSTOMER).setText(json, "YN_ONLINE");//온라인여부
                row.cell(DefHeader.TEMP7).setText(json, "YN_POS_SEND");
            }
        }
        return true;
    }

    /**
     * Builds one Bill per selected row, filling its INFO from that bill's local detail rows, and
     * posts all bills in one request. Each returned result is matched back to its row by date and
     * bill number, and the local master and detail rows are updated. Returns true only when the
     * overall flag and every bill were applied; otherwise it shows a result dialog or the error
     * body and returns false.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rowList) throws IOException {

        UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> bills = new UsList<>();

        for (Row row : rowList) {
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> bill = new Bill<>(new UsList<>());
            // Only the exact text "판매" (sale) becomes TP_BILL "1"; any other text becomes "2".
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매")?"1":"2";
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bill.DS_BILL = "OFFLINE";
            bill.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText();//온라인여부
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();

            bill.TEMP0 = row.cell(DefHeader.TEMP2).getText();
            bill.TEMP1 = row.cell(DefHeader.TEMP1).getText();
            bill.TEMP2 = row.cell(DefHeader.TEMP5).getText();//그룹판매
            bill.TEMP3 = "N";
            bill.TEMP4 = row.cell(DefHeader.TEMP6).getText();//소그룹판매

            bill.DT_TARGET = row.cell(DefHeader.TEMP3).getText();
            // Only an exact "Y" in the POS-send cell gives "Y"; blank or any other value gives
            // "N".
            bill.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N";

            for (JsonElement json : StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(bill.DT_BILL, bill.CD_BILL).execute()) {

                Sscs<Info_CodesWithTidQty> sscs
                        = new Sscs<>(json);

                final Sscs<Info_CodesWithTidQty> key = sscs;
                // The margin code is set before the lookup below so that it takes part in the
                // merge key.
                sscs.TEMP0 = DefRest.getString(json, "CD_MARGIN");

                // Merge key: SEQ, style, color, size and margin code. Example: two detail rows
                // with the same key and QTY 1 and 2 become one Sscs with QTY 3 and two Uid entries
                // in CODES.
                Sscs<Info_CodesWithTidQty> find = bill.INFO.get(s -> StringUtils.equals(s.SEQ, key.SEQ)
                        && StringUtils.equals(s.CD_STYLE, key.CD_STYLE)
                        && StringUtils.equals(s.CD_COLOR, key.CD_COLOR)
                        && StringUtils.equals(s.CD_SIZE, key.CD_SIZE)
                        && StringUtils.equals(s.TEMP0, key.TEMP0));

                if (find == null) {

                    sscs.INFO = new Info_CodesWithTidQty();
                    bill.INFO.add(sscs);
                } else {
                    sscs = find;
                }

                // Adds this detail row's quantity to either a fresh entry (starting from its
                // default) or the matched one.
                sscs.INFO.QTY += Rest.getInt(json, "QTY");

                Uid<String> uid = new Uid<>();
                uid.CD_UID = Rest.getString(json, "CD_UID");
                uid.INFO = Rest.getString(json, "DS_TID");

                sscs.INFO.CODES.add(uid);
            }

            bills.add(bill);
        }

        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> result = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(bills).execute();

        if (result.isSuccessful()) {

            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> mstList = result.body();
            // Starts as failed when the overall apply flag is false, even if every bill result
            // below succeeds.
            boolean hasFailure = !mstList.YN_APPLY;

            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> res : mstList.INFO) {
                // Looks up the popup row whose date and bill number equal this result's.
                Row row = rowList.row(from -> res.DT_BILL.equals(from.cell(DefHeader.DT_BILL).getText())
                        && res.CD_BILL.equals(from.cell(DefHeader.CD_BILL).getText()));

                if (res.INFO.YN_APPLY) {
                    row.setSuccessBackgroundColor();
                    // Unchecks and disables the check cell so that an applied bill can no longer
                    // be selected for sending or deleting.
                    row.cell(DefHeader.Check).setText("F");
                    row.cell(DefHeader.Check).getProperties().setEnable(false);//삭제/전송 체크 비활성화
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_TRANS).setText(res.DT_TRANS);
                } else {
                    row.setErrorBackgroundColor();
                    hasFailure = true;
                }
                row.cell(DefHeader.DS_TRANS).setText(res.INFO.DS_REMARK);
                // A remark containing any of these markers marks the local master as not
                // transferred and leaves the detail rows alone. Any other remark marks the master
                // as transferred and updates the details, even when this bill's INFO.YN_APPLY is
                // false.
                if (!StringUtils.containsAny(res.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(res.CD_TARGET, true, res.DT_TRANS, res.INFO.DS_REMARK, res.DT_BILL, res.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(res.CD_TARGET, res.DT_BILL, res.CD_BILL).execute();
                } else {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(res.CD_TARGET, false, res.DT_TRANS, res.INFO.DS_REMARK, res.DT_BILL, res.CD_BILL).execute();
                }
            }

            // With no failure the caller gets true and no dialog is shown.
            if (!hasFailure) {
                return true;
            }

            // Result dialog: bills in the main list, and per-product remarks for the selected bill
            // in a second list at the bottom.
            UsDlgListView.build(context, (dialog, listView) -> {
                UsListView detailListView = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                // Height 0 with weight 1 makes the detail list take the remaining vertical space.
                detailListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));

                detailListView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));

                listView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                        .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                        .setOnRowSelctedChangeListener((row, v) -> {

                            // Selecting a bill clears the detail list and refills it from the Bill
                            // stored as that row's tag.
                            detailListView.clear();
                            for (Ds_Product<Info_Remark> product : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) v.getTag()).INFO.PRODUCTS) {
                                Row r = detailListView.newRow();
                                r.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                r.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                            }

                            detailListView.notifyDataSetChanged();

                        })
                        .isSelectRow(true));

                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> res : mstList.INFO) {

                    // TEMP1 and TEMP2 are read as the applied and unapplied counts.
                    // Integer.parseInt throws NumberFormatException on null or non-digit text.
                    String applyMsg
                            = "전표결과 [판매반영 수량: " + (Integer.parseInt(res.TEMP1)) + "/미반영 수량: " + (Integer.parseInt(res.TEMP2)) + "]";

                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(res.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(res.CD_BILL);
                    row.cell(DefHeader.DS_TRANS).setText(res.INFO.DS_REMARK + "\n" + applyMsg);
                    // The tag links the row to its result so that the selection listener can list
                    // that bill's products.
                    row.setTag(res);

                    if (res.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
                listView.notifyDataSetChanged();
            }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();

            return false;
        } else {
            UsDlgSimple.build(context).setMsg(result.errorBody().string()).show();
            return false;
        }
    }

    /**
     * Removes each row's bill (master and details) from the local database by date and bill
     * number; always returns true.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> rows) throws IOException {
        for (Row row : rows) {
            this.delete(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText());
        }
        return true;
    }

    /**
     * Asks the remote service to delete the selected bills, sending CD_TARGET from the TEMP0 cell
     * that online mode fills. For each bill the service applied, the local master and detail rows
     * are updated. Returns true only when every bill was applied. On partial failure it shows a
     * dialog and returns false, and an unsuccessful response returns false with no message.
     */
    @Deprecated
    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException {

        UsList<Bill> mstList = new UsList<>();

        for (Row row : rows) {
            Bill mst = new Bill();
            mst.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            mst.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            mst.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            mst.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            mst.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
            mstList.add(mst);
        }

        Response response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(mstList).execute();

        if (response.isSuccessful()) {

            boolean hasFailure = false;

            for (Bill mst : (List<Bill>) response.body()) {
                if (((Info_Apply) mst.INFO).YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false, "", ((Info_Apply) mst.INFO).DS_MSG, mst.DT_BILL, mst.CD_TARGET, mst.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", mst.DT_BILL, mst.CD_TARGET, mst.CD_BILL).execute();
                } else {
                    hasFailure = true;
                }
            }

            if (!hasFailure) {
                return true;
            }

            UsDlgListView.build(context, (dialog, listView) -> {
                listView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                for (Bill mst : (List<Bill>) response.body()) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(mst.DT_BILL);
                    // Shown as target code, a dash, then bill number.
                    row.cell(DefHeader.CD_BILL).setText(mst.CD_TARGET + "-" + mst.CD_BILL);
                    row.cell(DefHeader.DS_REMARK).setText(((Info_Apply) mst.INFO).DS_MSG);
                    if (((Info_Apply) mst.INFO).YN_APPLY) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }

            }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
            return false;
        }

        return false;
    }

    /**
     * Saves state only while at least one product is listed; with an empty list it returns false
     * and writes nothing. The lock and transferred flags are taken from the disabled state of the
     * type group and the save button.
     */
    @Override
    protected boolean saveState(JsonObject jo) {

        if (mProductList.size() > 0) {
            jo.addProperty("DT_BILL", mDvBill.getDateText());
            jo.addProperty("CD_BILL", mEtBill.getCDS().getCode());
            jo.addProperty("DS_CUSTOMER", mEtCustomer.getText());
            jo.addProperty("TP_BILL", mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2");
            jo.addProperty("IS_WORK_LOCK", !mRgType.isEnabled());
            jo.addProperty("IS_TRANSED_BILL", !mBtnSave.isEnabled());
            jo.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;
        }

        return false;
    }

    /**
     * Inverse of saveState. Every key written there is read back, and a TP_BILL other than "1"
     * selects return. The product list is replaced from the saved array rather than appended to.
     */
    @Override
    protected void restoreState(JsonObject jo) {
        mDvBill.setDate(DefRest.getString(jo, "DT_BILL"));
        mEtBill.getCDS().setCode(DefRest.getString(jo, "CD_BILL"));
        mEtCustomer.setText(DefRest.getString(jo, "DS_CUSTOMER"));
        mRgType.check(DefRest.getString(jo, "TP_BILL").equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
        lockComponents(DefRest.getBool(jo, "IS_WORK_LOCK"));
        mBtnSave.setEnabled(!DefRest.getBool(jo, "IS_TRANSED_BILL"));
        // The list is refilled from the saved array, and the list view is then redrawn.
        mProductList.clear();
        mProductList.addAll(ProductList.fromJsonArray(jo.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_UidTid.class));
        mListView.reDraw();
    }

    /**
     * Sets up the scanner with a filter that accepts a scanned code only if it belongs to the
     * current department. Positions 27 to 30 (27 to 28 for department "V") are hex-decoded and
     * compared with the department code. With more than one assigned department, any of them may
     * match. substring needs at least 31 characters, or 29 for the "V" branch, to avoid
     * StringIndexOutOfBoundsException.
     */
    @Override
    public boolean initializeScanner(boolean isClosed) {

        super.initializeScanner(isClosed);

        AbstScanner.Filter filter = scannedBarcode -> {
            if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                return DefSetting.ASSIGNED_CUSTOMER_DEPARTS.contains(info -> StringUtils.equals(info.CD_DEPART, DefCommon.hexToString(scannedBarcode.substring(27, 31)).trim()));
            } else {
                if (DefSetting.CD_DEPART.equals("V")) {
                    // For department "V", 24-character codes pass without any department check.
                    if (scannedBarcode.length() == 24) {
                        return true;
                    } else {
                        return StringUtils.equals(DefCommon.hexToString(scannedBarcode.substring(27, 29)), DefSetting.CD_DEPART);
                    }
                } else {
                    return StringUtils.equals(DefCommon.hexToString(scannedBarcode.substring(27, 31)).trim(), DefSetting.CD_DEPART);
                }
            }
        };

        // Reads continuously and reports only tags not seen before; ScannerHelper.Clear in the
        // reset and error paths lets the same tags be reported again.
        ScannerHelper.Initialize(this, getManutype().getOption(), filter);
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);

        return true;
    }

    /**
     * Wires the bottom buttons, manual entry, customer search, date change, bill lookup popup,
     * list adapter and margin spinner. Finally it loads margin codes in the background; only after
     * they load does refreshLocalBill fetch the first bill number.
     */
    @Override
    protected void onAfterViews(View view) {

        // The clear button is given a check that reports whether any product is listed.
        setBottomButtonToClear(() -> mProductList.size() > 0);

        // Transfer button: validate, then confirm. For a group sale the user is also asked whether
        // to send to POS, and that answer is passed to trans; otherwise trans(false).
        mBtnSave = setBottomButton(R.string.btn_trans, v -> {

            if (!validateSave()) {
                return;
            }

            UsDlgSimple.build(this.root, (AbstListenDialog.OnListenDialogListener) () -> {

                if (onGroupSale()) {
                    onConfirmPosSend(root, posSend -> trans((boolean) posSend));
                }else {
                    trans(false);
                }
            }).setNegativeButton().setTitle("알림").setMsg("전송 하시겠습니까?").show();
        });

        setBottomButtonToClose(mProductList);

        setScannerStatusView(mCountView);
        // Manual entry goes to the department-V handler or the 32-character RFID handler with tid
        // "MENUAL". Both fields are then emptied whatever the result.
        onSet88BarcodeSerialTextListener(this.root, mEtProductBarcode, mEtSerial, scannedBarcode -> {

            if (DefSetting.CD_DEPART.equals("V")) {
                onScannerRfidcodeDuvetica(scannedBarcode, "MENUAL");
            } else {
                onScannerRfidcode(scannedBarcode, "MENUAL");
            }

            mEtProductBarcode.setText("");
            mEtSerial.setText("");
        });

        mEtCustomer.setAllCaps(true);
        // The customer search popup writes the chosen row's CD_BILL cell into the customer field.
        mEtCustomer.setOnButtonClickListener(v -> openCustomerSearchPopup(root, row -> {
            mEtCustomer.setText(row.cell(DefHeader.CD_BILL).getText());
        }));
        onSetCustIDTextListener(mEtCustomer);

        // Changing the date while products are listed needs confirmation, and the listener gets
        // the previous date. With an empty list, or an unchanged date, the screen resets at once,
        // which fetches a bill number for the new date.
        mDvBill.setOnDateSelectedListener((type, before, after) -> {
            if (!before.equals(after) && mProductList.size() > 0) {
                UsDlgSimple.build(root, new Form_Shop_Sale_Regist_Back_DateDialogListener(this, before))
                        .setNegativeButton().setMsg("작업중인 데이터가 있습니다.\n일자 변경 시 초기화됩니다.").show();
            } else {
                onCustomerDepartChanged();
            }
        });

        // Bill lookup popup: lists the local bills for the current date. Choosing one loads it
        // through settingBill and closes the dialog.
        mEtBill.setOnButtonClickListener(v -> UsDlgListView.build(root, (dialog, listView) -> {
            listView.setAdapter(adapter -> adapter
                    .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                    .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.TP_WORK, Properties.build().setGravity(Gravity.CENTER))
                    .setOnRowSelctedChangeListener((before, row) -> {
                        settingBill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText(), row);
                        dialog.dismiss();
                    })
                    .isSelectRow(true));

            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                @Override
                public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    // The same date is used as both range ends, and offline mode restricts the
                    // query to local bills of that single day.
                    return StaticQueryService.DFSHOP_SALE_REGIST.getTransList(mDvBill.getDateText(), mDvBill.getDateText(), false).execute();
                }

                @Override
                protected void onPostExecute(JsonArray itemList) {
                    if (itemList == null || itemList.size() == 0) {
                        UsToast.show(root, "조회된 임시판매자료가 없습니다.");
                        return;
                    }

                    for (JsonElement json : itemList) {
                        Row row = listView.newRow();
                        row.cell(DefHeader.YN_TRANS).setText(json, "YN_TRANS");
                        row.cell(DefHeader.DT_BILL).setText(json, "DT_BILL");
                        row.cell(DefHeader.CD_BILL).setText(json, "CD_BILL");
                        row.cell(DefHeader.TP_WORK).setText(json, "TP_SALE");
                        // "1" = 판매, "2" = 반품
                        row.cell(DefHeader.TEMP0).setText("판매".equals(Rest.getString(json, "TP_SALE")) ? "1" : "2");
                        row.cell(DefHeader.TEMP1).setText(json, "DS_PHONE");
                        row.cell(DefHeader.TEMP2).setText(json, "YN_ONLINE");
                        row.cell(DefHeader.TEMP5).setText(json, "YN_SMALL_GROUP");
                    }
                    listView.notifyDataSetChanged();
                }
            });
        }).setTitle("판매조회").show());

        // Binds the list view to mProductList and mCountView through the adapter class.
        mListView.setAdapter(new Form_Shop_Sale_Regist_Back_ProductAdapterInit(this, mProductList, mCountView));

        // When the margin changes and the selected row's TEMP1 cell differs from the new code, the
        // user confirms. The row's product is then either relabeled or merged into a product with
        // the same style, color, size and new margin.
        mSpnTpMargin.setOnSpinnerListener(margin -> {

            Row row = mListView.getSelectedRow();
            if (row != null && !StringUtils.equals(row.cell(DefHeader.TEMP1).getText(), margin.getCode())) {

                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    Product<Info_UidTid> find = (Product<Info_UidTid>) row.getTag();
                    if (find == null) {
                        return;
                    }

                    Product<Info_UidTid> key = find;
                    find = mProductList.find(p -> StringUtils.equals(p.style, key.style)
                            && StringUtils.equals(p.color, key.color)
                            && StringUtils.equals(p.size, key.size)
                            && StringUtils.equals(p.INFO.TEMP0, margin.getCode())
                            && StringUtils.equals(p.INFO.TEMP1, margin.getDisplay()));

                    // No product has the new margin: the product is relabeled in place and keeps
                    // its row.
                    if (find == null) {
                        find = key;
                        find.INFO.TEMP0 = margin.getCode();
                        find.INFO.TEMP1 = margin.getDisplay();

                    } else if (key.qty == 1 && key.getCodes().size() == 1 && key.INFO.uidTids.size() == 1 && key.getCodes().get(0).length() == 32) {
                        find.addCode(key.getCodes().get(0));
                        ++find.qty;

                        find.INFO.uidTids.add(key.INFO.uidTids.get(0));

                        mProductList.remove(key);
                        mListView.removeRow(row);

                    } else if (key.qty > 1 && key.getCodes().size() == 1) {
                        find.qty += key.qty;
                        mProductList.remove(key);
                        mListView.removeRow(row);

                    } else {
                        find.getCodes().addAll(key.getCodes());
                        find.qty += key.qty;
                        find.INFO.uidTids.addAll(key.INFO.uidTids);
                        mProductList.remove(key);
                        mListView.removeRow(row);

                    }

                    mListView.displayObject(find);
                }).setTitle("알림").setMsg("선택된 상품의 마진구분을 수정하시겠습니까?").setNegativeButton().setNegativeButton(R.string.btn_confirm_non_modify).show();
            }
        });

        // Loads the margin codes, selects the entry displayed as "정상" without firing the listener,
        // then fetches a bill number. If nothing loads, only a dialog is shown, and scans are
        // later refused by scanCheck.
        UsAsync.execute(this.root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return DefStaticQueryService.CMN.getCodeMstByType("MT").execute();
            }

            @Override
            protected void onPostExecute(JsonArray itemList) {

                if (itemList != null && itemList.size() > 0) {
                    for (JsonElement json : itemList) {
                        mSpnTpMargin.add(new CDS(json, "CD_CODE", "DS_CODE"));
                    }

                    mSpnTpMargin.setSilentlyBy(CDS.Type.DISPLAY, "정상");
                    refreshLocalBill();
                } else {
                    UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg("마진구분을 불러오지 못했습니다.\n다운로드 받아주세요.").show();
                }

            }
        });
    }

    /**
     * Runs save on a background task. On success the screen is reset for a new bill; a null or
     * false result shows a local-database error dialog.
     */
    private void trans(boolean posSend) {

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return save(posSend);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (saved != null && saved) {
                    onCustomerDepartChanged();
                } else {
                    UsDlgSimple.build(root).removeNegativeButton().setMsg("내부DB에 업데이트 하는 과정에서 오류가 발생했습니다.").show();
                }
            }
        });
    }

    /**
     * Resets all scan, list and header state and unlocks the header. refreshLocalBill runs after
     * the clear so that the new bill number is not wiped. The margin is reset to "정상" only once
     * margin codes exist.
     */
    @Override
    protected void onCustomerDepartChanged() {

        ScannerHelper.Clear();
        mBtnSave.setEnabled(true);
        mEtBill.setCDS(null);
        mEtCustomer.setText("");
        mEtProductBarcode.setText("");
        mEtSerial.setText("");
        mCountView.clear();
        mListView.clear();
        mProductList.clear();
        mChkOnlineSale.setChecked(false);
        mChkSmallGroup.setChecked(false);
        lockComponents(false);

        refreshLocalBill();

        if(mSpnTpMargin.size() > 0) {
            mSpnTpMargin.setByDisplay("정상");
        }
    }

    /**
     * When the screen unlocks with a date numerically greater than the current bill date, the bill
     * date moves forward and the screen resets. Blank or earlier dates change nothing.
     */
    @Override
    public void onUnLockScreenEvent(String date) {
        if (!StringUtils.isBlank(date) && Integer.parseInt(mDvBill.getDateText()) < Integer.parseInt(date)) {
            mDvBill.setDate(date);
            onCustomerDepartChanged();
        }
    }

    /**
     * Asks the local database for the next bill number of the current date and shows it with
     * display "(NEW)". A blank result opens a dialog whose confirmation replaces the fragment with
     * the initial one.
     */
    private void refreshLocalBill() {

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            String bill;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                bill = DefRest.getString(StaticQueryService.SHOP_SALE_REGIST.getNewLocalSeq(mDvBill.getDateText()).execute(), "CD_BILL");
                return !StringUtils.isBlank(bill);
            }

            @Override
            protected void onPostExecute(Boolean hasResult) {
                if (hasResult != null && hasResult) {
                    mEtBill.setCDS(new CDS(bill, "(NEW)"));
                } else {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                            .removeNegativeButton().setMsg("작업번호를 불러오지 못했습니다.\n메뉴를 다시 진입해주세요.").show();
                }
            }
        });
    }

    /**
     * Loads a stored local bill into the screen. Background: detail rows are grouped into products
     * by style, color, size and margin. Main thread: the list is replaced, header fields are
     * filled from the popup row's cells, and the header is locked. A transferred bill also
     * disables saving and scanning.
     */
    final void settingBill(final String dt_bill, final String cd_bill, Row row) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            final ProductList<Info_UidTid> loaded = new ProductList<>();

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                JsonArray detailsOfBillNumber = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(dt_bill, cd_bill).execute();

                for (JsonElement json : detailsOfBillNumber) {

                    final String UN_TAG = Rest.getString(json, "UN_TAG");
                    String codeUID = Rest.getString(json, "CD_UID");
                    long dt_read = Rest.getLong(json, "DM_READ");

                    Product<Info_UidTid> current = new Product<>(json);
                    current.INFO = new Info_UidTid();
                    // A blank UN_TAG gives 0; otherwise it is parsed as an integer.
                    current.INFO.QTY = !StringUtils.isBlank(UN_TAG) ? Integer.parseInt(UN_TAG) : 0;
                    current.INFO.TEMP0 = Rest.getString(json, "CD_MARGIN");
                    current.INFO.TEMP1 = Rest.getString(json, "DS_MARGIN");

                    final Product<Info_UidTid> key = current;
                    Product<Info_UidTid> find = loaded.find(p -> StringUtils.equals(p.style, key.style)
                            && StringUtils.equals(p.color, key.color)
                            && StringUtils.equals(p.size, key.size)
                            && StringUtils.equals(p.INFO.TEMP0, key.INFO.TEMP0)
                            && StringUtils.equals(p.INFO.TEMP1, key.INFO.TEMP1));

                    // The first detail row of a group supplies dm_read; later rows of the same
                    // group keep it.
                    if (find == null) {
                        current.dm_read = dt_read;
                        find = current;
                        loaded.add(find);
                    }

                    // A blank or repeated CD_UID adds nothing. Example: two rows with the same UID
                    // and QTY 1 give qty 1 and one Uid entry.
                    if (!StringUtils.isBlank(codeUID) && !find.getCodes().contains(codeUID)) {
                        find.addCode(codeUID);
                        find.qty += Rest.getInt(json, "QTY");

                        Uid<String> uid = new Uid<>();
                        uid.CD_UID = codeUID;
                        uid.INFO = Rest.getString(json, "DS_TID");

                        find.INFO.uidTids.add(uid);
                    }
                }

                // True only when the bill has at least one detail row, even if every row had a
                // blank UID.
                return detailsOfBillNumber != null && detailsOfBillNumber.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    mProductList.clear();
                    mProductList.addAll(loaded);
                    mRgType.check(row.cell(DefHeader.TEMP0).getText().equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
                    mDvBill.setDate(dt_bill);
                    mEtBill.setCDS(new CDS(cd_bill, cd_bill));
                    mEtCustomer.setText(row.cell(DefHeader.TEMP1).getText());
                    mEtCustomer.clearFocus();
                    mChkOnlineSale.setChecked(row.cell(DefHeader.TEMP2).getAsBool());
                    mChkSmallGroup.setChecked(row.cell(DefHeader.TEMP5).getAsBool());
                    lockComponents(true);

                    if (row.cell(DefHeader.YN_TRANS).getAsBool()) {
                        mBtnSave.setEnabled(false);
                        toastOrDlgShowWithSound(false, true, "전송완료된 판매전표는 수정할 수 없습니다.");
                    }

                    mListView.reDraw();
                } else {
                    toastOrDlgShowWithSound(true, false, "조회된 임시판매 자료가 없습니다.");
                }
            }
        });
    }

    /**
     * Locking disables type, date and bill number so that a loaded bill's identity cannot change;
     * customer and checkboxes stay editable.
     */
    private void lockComponents(boolean lock) {
        mRgType.setEnabled(!lock);
        mDvBill.setEnabled(!lock);
        mEtBill.setEnabled(!lock);
    }

    /**
     * Checks in order: bill number present, list non-empty, and for department "V" every list row
     * in NORMAL status. The first failing check plays the fail sound and shows a dialog.
     */
    protected boolean validateSave() {

        String msg = null;
        if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) {

            msg = "작업번호가 없습니다.";

        } else if (mProductList.size() == 0) {

            msg = "작업내역이 없습니다.";
        } else if (DefSetting.CD_DEPART.equals("V") ) {
            if(mListView.rows(row -> row.getRowStatus() != Row.Status.NORMAL).size() > 0) {
                msg = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";
            }
        }

        if (!StringUtils.isBlank(msg)) {
            toastOrDlgShowWithSound(true, true, msg);
            return false;
        }

        return true;
    }

    /**
     * Replaces the local bill: its existing rows are deleted first, then one master row and one
     * detail row per Uid are inserted. Runs on the background thread started by trans. Always
     * returns true.
     */
    final boolean save(boolean posSend) {

        String dt_bill = mDvBill.getDateText();
        String cd_bill = mEtBill.getCDS().getCode();
        String tp_bill = mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2";

        Date date = Calendar.getInstance().getTime();
        // Save timestamp as yyyyMMddHHmmss in the Korean locale.
        String dm_save = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(date);

        // Deleting first lets re-saving a loaded bill overwrite it rather than duplicate its rows.
        StaticQueryService.DFSHOP_SALE_REGIST.delete(dt_bill, cd_bill).execute();

        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster(batch ->
                batch.newRow().add("DT_BILL", dt_bill)
                        .add("CD_BILL", cd_bill)
                        .add("TP_SALE", tp_bill)
                        .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                        .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                        .add("DS_PHONE", mEtCustomer.getText())
                        .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                        .add("YN_POS_SEND", (onGroupSale() && posSend) ? "Y" : "N")
                        .add("DM_SAVE", dm_save)
                        .insert()
        ).execute();


        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(batch -> {
            // NO_LINE counts from 1 across all products, so line numbers stay unique within the
            // bill.
            int no_line = 1;

            for (Product<Info_UidTid> product : mProductList) {
                for (Uid<String> tid : product.INFO.uidTids) {
                    batch.newRow().add("DT_BILL", dt_bill)
                            .add("CD_BILL", cd_bill)
                            .add("CD_MARGIN", product.INFO.TEMP0)
                            .add("DS_MARGIN", product.INFO.TEMP1)
                            .add("UN_TAG", product.INFO.QTY)
                            .add("CD_STYLE", product.style)
                            .add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size)
                            .add("CD_UID", tid.CD_UID)
                            .add("DS_TID", tid.INFO)
                            .add("QTY", (tid.CD_UID.length() < 27 || tid.CD_UID.startsWith("88")) ? product.qty : 1)
                            .add("NO_LINE", no_line++)
                            .add("DM_READ", product.dm_read)
                            .insert();
                }
            }
        }).execute();
        return true;
    }

    /**
     * Deletes master and detail rows for one bill from the local database.
     */
    private void delete(String dt_bill, String cd_bill) {
        StaticQueryService.DFSHOP_SALE_REGIST.delete(dt_bill, cd_bill).execute();
    }

    /**
     * A failure plays the fail sound before the message; a dialog needs confirmation, a toast does
     * not.
     */
    protected void toastOrDlgShowWithSound(boolean isFail, boolean isDialog, String msg) {
        if (isFail) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        if (isDialog) {
            UsDlgSimple.build(root).setMsg(msg)
                    .removeNegativeButton().show();
        } else {
            UsToast.show(root, msg);
        }
    }

    /**
     * Returns null when scanning is allowed. Otherwise it returns the reason: the bill is
     * transferred (save disabled) or no margin is selected.
     */
    private String scanCheck(String barcode, ScanType type) {

        String errMsg = null;

        if (!mBtnSave.isEnabled()) {

            errMsg = "전송완료된 판매전표는 수정할 수 없습니다.";

        }  else if (mSpnTpMargin.getSelectedCDS() == null) {

            errMsg = "마진구분 정보가 없습니다.\n메뉴를 재진입하거나 다운로드 받아주세요.";

        }

        return errMsg;
    }

    /**
     * Camera scans go through the same path as hardware barcode scans.
     */
    @Override
    public void onCameraBarcodeScan(String barcode) {
        onScannerBarcode(barcode);
    }

    /**
     * Handles a scan in order: rejection by scanCheck, a busy background task, product barcodes,
     * 32-character RFID codes outside department "V", and 27, 28 or 32-character codes for
     * department "V". Any other code is ignored without a sound.
     */
    @Override
    public void onScannerBarcode(final String barcode) {

        String errMsg;
        if (!StringUtils.isBlank(errMsg = scanCheck(barcode, ScanType.BARCODE))) {

            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, errMsg);

        } else if (UsAsync.isRunning()) {

            toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));

        } else if (DefBarcodeSpec.PRODUCT.is(barcode)) {

            final CDS marginCds = mSpnTpMargin.getSelectedCDS();
            // A repeat barcode under the same margin only raises qty. The same barcode under
            // another margin falls through to a new product entry.
            Product<Info_UidTid> find = mProductList.find(p -> p.getCodes().contains(barcode)
                    && StringUtils.equals(p.INFO.TEMP0, marginCds.getCode())
                    && StringUtils.equals(p.INFO.TEMP1, marginCds.getDisplay()));

            if (find != null) {

                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

                ++find.qty;

                mListView.displayObject(find);

            } else {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {

                    @Override
                    public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // With more than one assigned department, the product is searched across
                        // all of them.
                        if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null
                                && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                            List<String> departs = new ArrayList<>();
                            DefSetting.ASSIGNED_CUSTOMER_DEPARTS.loop(info -> departs.add(info.CD_DEPART));
                            return DefStaticQueryService.CMN.getProductByBarcodeMultiShop(barcode, departs).execute();
                        }
                        return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                    }

                    @Override
                    protected void onPostExecute(JsonObject product) {

                        if (product != null) {

                            // RFID-flagged products cannot be registered by their product barcode.
                            if (DefRest.getBool(product, "YN_RFID")) {
                                toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                            } else {

                                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

                                // New barcode product: qty 1, the barcode as its only code, and
                                // one Uid whose code and tid are both the barcode.
                                Product<Info_UidTid> newProduct = new Product<>(product);
                                newProduct.dm_read = System.currentTimeMillis();
                                newProduct.addCode(barcode);
                                newProduct.qty++;

                                newProduct.INFO = new Info_UidTid();
                                newProduct.INFO.TEMP0 = marginCds.getCode();
                                newProduct.INFO.TEMP1 = marginCds.getDisplay();

                                newProduct.INFO.QTY = Rest.getInt(product, "UN_TAG");
                                Uid<String> uid = new Uid<>();
                                uid.CD_UID = barcode;
                                uid.INFO = barcode;
                                newProduct.INFO.uidTids.add(uid);

                                mProductList.add(newProduct);
                                mListView.displayObject(newProduct);
                            }
                        }

                    }
                });
            }

        } else if (barcode.length() == 32 && !DefSetting.CD_DEPART.equals("V")) {

            // RFID codes from the QR path get tid "QR_SCAN", and the beep or fail sound follows
            // the handler's result.
            ScannerHelper.playSound(onScannerRfidcode(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

        } else if ((barcode.length()==27||barcode.length()==28||barcode.length()==32) && DefSetting.CD_DEPART.equals("V")){

            ScannerHelper.playSound(onScannerRfidcodeDuvetica(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);

        }

    }

    /**
     * Single-argument form uses the tid "TEST".
     */
    @Override
    public boolean onScannerRfidcode(String barcode) {
        return onScannerRfidcode(barcode, "TEST");
    }

    /**
     * Accepts only 32-character codes not yet listed. Each is converted to an "88" barcode and
     * then to product data. Codes with the same style, color, size and margin share one product,
     * and each code adds one to qty, one code and one Uid carrying the given tid. Returns false,
     * without its own sound, when rejected or not converted.
     */
    @Override
    public boolean onScannerRfidcode(String barcode, String tid) {

        String errMsg;
        if (!StringUtils.isBlank(errMsg = scanCheck(barcode, ScanType.RFID))) {

            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, errMsg);
            return false;

        } else if (barcode.length() == 32
                && !mProductList.contains(Product.Field.CODE, barcode)
        ) {
            final String read = UsCommon.convertTo88Barcode(barcode);
            if (read != null && read.startsWith("88")) {
                JsonObject product = ProductUtil.convertBarcode(read);
                if (product != null) {
                    CDS cds = mSpnTpMargin.getSelectedCDS();
                    Product<Info_UidTid> fm = new Product<>(product);
                    Product<Info_UidTid> finding = mProductList.find(p -> StringUtils.equals(p.style, fm.style)
                            && StringUtils.equals(p.color, fm.color)
                            && StringUtils.equals(p.size, fm.size)
                            && StringUtils.equals(p.INFO.TEMP0, cds.getCode())
                            && StringUtils.equals(p.INFO.TEMP1, cds.getDisplay()));

                    if (finding == null) {
                        finding = fm;
                        finding.INFO = new Info_UidTid();
                        finding.INFO.TEMP0 = cds.getCode();
                        finding.INFO.TEMP1 = cds.getDisplay();
                        finding.dm_read = System.currentTimeMillis();
                        mProductList.add(finding);
                    }

                    ++finding.qty;
                    finding.addCode(barcode);
                    Uid<String> uid = new Uid<>();
                    uid.CD_UID = barcode;
                    uid.INFO = tid;
                    finding.INFO.uidTids.add(uid);

                    return mListView.displayObject(finding);
                }
            }
        }

        return false;
    }
    
    
    /**
     * Department-V RFID handler: no product lookup. Each unlisted code that passes the UsCommon
     * length check becomes its own product, with the code as style, blank color and size, qty 1,
     * and one Uid carrying the given tid. Duplicates return false.
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String tid) {

        String errMsg;
        if (!StringUtils.isBlank(errMsg = scanCheck(barcode, ScanType.RFID))) {

            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, errMsg);
            return false;

        } else if (!mProductList.contains(Product.Field.CODE, barcode) && UsCommon.isDuveticaCodeLength(barcode) ) {


                CDS cds = mSpnTpMargin.getSelectedCDS();
                Product<Info_UidTid> finding = new Product<>(barcode, "", "" );
                finding.qty = 1;
                finding.INFO = new Info_UidTid();
                finding.INFO.TEMP0 = cds.getCode();
                finding.INFO.TEMP1 = cds.getDisplay();
                finding.dm_read = System.currentTimeMillis();

                finding.addCode(barcode);
                Uid<String> uid = new Uid<>();
                uid.CD_UID = barcode;
                uid.INFO = tid;
                finding.INFO.uidTids.add(uid);

                mProductList.add(finding);

                return mListView.displayObject(finding);
        }

        return false;
    }

    /**
     * Passed to scanCheck by the barcode and RFID entry points.
     */
    enum ScanType {RFID, BARCODE}
}
