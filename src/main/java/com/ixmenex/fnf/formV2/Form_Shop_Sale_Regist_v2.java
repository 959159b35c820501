/*
 * Builds one shop sale or return slip from scanned product barcodes and RFID or QR tags, keeps it
 * in local tables, and later sends saved slips to the server from the transfer popup. Every scan
 * handler merges units into mProductList, grouped by style, color, size and the margin chosen in
 * the spinner, and the list adapter draws that same list. The save button validates the slip, asks
 * about POS sending for group sales, and then rewrites the slip's master and detail rows for the
 * current date and bill number. The popup callbacks read those local rows back, group the details
 * into bills, post them in one request, and write each bill's result into the rows and the local
 * tables. Margin codes load first in onAfterViews, and only after they load is a new bill number
 * requested.
 */
package com.ixmenex.fnf.formV2;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Screen bound to the form_shop_sale_regist layout; it also serves the transfer popup callbacks,
 * camera barcode scans and screen-unlock events.
 */
@LayoutById(R.layout.form_shop_sale_regist)
public class Form_Shop_Sale_Regist_v2 extends AbstAnnotationSubMenuFragment
        implements ShopSaleLocalWork, ConfirmCloseable, MenuActivity.OnCameraBarcodeScanListener, ScreenLockListener {

    /**
     * Sale or return choice: rb_type_sale is stored as "1" and any other checked id as "2", both
     * in save and in saveState.
     */
    @ViewById(R.id.rg_type)
    protected UsRadioGroup mRgType;
    /**
     * Bill date as text; onUnLockScreenEvent parses it with Integer.parseInt, so it must be a
     * digit string.
     */
    @ViewById(R.id.dv_bill)
    UsDateView mDvBill;
    /**
     * Holds a CDS whose code is the bill number: a fresh local sequence shown as "(NEW)", or the
     * loaded bill number shown as itself.
     */
    @ViewById(R.id.et_bill)
    UsEditText mEtBill;
    /**
     * Customer text, saved as DS_PHONE and restored from the TEMP1 cell when a local bill is
     * loaded.
     */
    @ViewById(R.id.et_customer)
    protected UsEditText mEtCustomer;
    /**
     * Margin codes loaded from code type "MT"; the selected CDS tags each new product as
     * INFO.TEMP0 (code) and INFO.TEMP1 (display).
     */
    @ViewById(R.id.spn_tp_margin)
    UsSpinner mSpnTpMargin;
    /**
     * Barcode and serial fields for manual entry; onSet88BarcodeSerialTextListener hands their
     * result to the RFID handlers and both fields are then emptied.
     */
    @ViewById(R.id.et_product_barcode)
    private UsEditText mEtProductBarcode;
    @ViewById(R.id.et_serial)
    private UsEditText mEtSerial;
    /**
     * Saved as YN_ONLINE, and restored from the TEMP2 cell of a loaded local bill.
     */
    @ViewById(R.id.chk_online)
    protected CheckBox mChkOnlineSale;
    /**
     * Saved as YN_SMALL_GROUP, and restored from the TEMP5 cell of a loaded local bill.
     */
    @ViewById(R.id.chk_small_group)
    protected CheckBox mChkSmallGroup;

    @ViewById(R.id.listView)
    UsListView mListView;
    @ViewById(R.id.countView)
    UsCountView mCountView;

    /**
     * Its enabled state also marks the slip as editable: settingBill disables it for transferred
     * bills, scanCheck refuses scans while it is disabled, and saveState stores the inverse as
     * IS_TRANSED_BILL.
     */
    private Button mBtnSave;
    /**
     * One entry per style, color, size and margin. qty counts scanned units, INFO.uidTids holds
     * each scanned code with its TID or source label, INFO.QTY holds the UN_TAG value, and
     * INFO.TEMP0/TEMP1 hold the margin code and display.
     */
    ProductList<Info_UidTid> mProductList = new ProductList<>();

    /**
     * Hands the list view's rows to the caller as the screen's collection.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Fills the transfer popup with bills from the server when online is true and from local
     * tables otherwise. The same cells mean different things in each branch: online TEMP5 and
     * TEMP6 hold customer code and name, while local TEMP5 and TEMP6 hold the group and
     * small-group flags.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView usListView, String startDate, String endDate, Boolean online) throws IOException {
        if (online) {
            // Call.execute blocks until the server answers, so this method is expected to run off
            // the UI thread.
            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(startDate, endDate).execute();
            // A failed response adds no rows and reports false.
            if (!response.isSuccessful()) return false;

            for (Bill object : response.body()) {
                Row newRow = usListView.newRow();
                // Bills returned by the server are already transferred, so they are marked "Y".
                newRow.cell(DefHeader.YN_TRANS).setText("Y");
                newRow.cell(DefHeader.DT_BILL).setText(object.DT_BILL);
                newRow.cell(DefHeader.CD_BILL).setText(object.CD_BILL);
                newRow.cell(DefHeader.TP_WORK).setText(object.TP_BILL);
                // A blank value is shown as "N" so the cell is never empty.
                newRow.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(object.CD_CUSTOMER) ? "N" : object.CD_CUSTOMER);
                newRow.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(object.DS_CUSTOMER) ? "N" : object.DS_CUSTOMER);
                newRow.cell(DefHeader.QT).setIntText(object.TOTAL_QTY);
                newRow.cell(DefHeader.TP_PRODUCT).setText(object.TEMP3);
                newRow.cell(DefHeader.DT_TRANS).setText(object.DT_TRANS);
                newRow.cell(DefHeader.DS_TRANS).setText(object.TEMP0);
                newRow.cell(DefHeader.TEMP0).setText(object.CD_TARGET);
                newRow.cell(DefHeader.TEMP1).setText(object.TEMP1);
                newRow.cell(DefHeader.TEMP2).setText(object.TEMP2);
                newRow.cell(DefHeader.TEMP3).setText(object.DT_TARGET);
                newRow.cell(DefHeader.TEMP7).setText(object.DS_TARGET);
            }
        } else {
            JsonArray response = StaticQueryService.DFSHOP_SALE_REGIST.getTransList(startDate, endDate, online).execute();
            for (JsonElement object : response) {
                Row newRow = usListView.newRow();
                newRow.cell(DefHeader.YN_TRANS).setText(object, "YN_TRANS");
                newRow.cell(DefHeader.DT_BILL).setText(object, "DT_BILL");
                newRow.cell(DefHeader.CD_BILL).setText(object, "CD_BILL");
                // Local bills keep the sale or return type as TP_SALE, written by save as "1" or
                // "2".
                newRow.cell(DefHeader.TP_WORK).setText(object, "TP_SALE");
                String group = Rest.getString(object, "YN_GROUP");
                newRow.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(group) ? "N" : group);
                String samllGroup = Rest.getString(object, "YN_SMALL_GROUP");
                newRow.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(samllGroup) ? "N" : samllGroup);
                newRow.cell(DefHeader.QT).setText(object, "QTY");
                newRow.cell(DefHeader.TP_PRODUCT).setText(object, "DS_WORKTYPE");
                newRow.cell(DefHeader.DT_TRANS).setText(object, "DT_TRANS");
                newRow.cell(DefHeader.DS_TRANS).setText(object, "DS_TRANS");
                newRow.cell(DefHeader.TEMP0).setText(object, "CD_SERVERBILL");
                newRow.cell(DefHeader.TEMP1).setText(object, "DS_PHONE");
                newRow.cell(DefHeader.TEMP2).setText(object, "DS_NOTE");
                newRow.cell(DefHeader.TEMP3).setText(object, "DM_SAVE");
                newRow.cell(DefHeader.TEMP4).setText(object, "YN_SHIP");
                // The local YN_ONLINE flag is placed in the DS_CUSTOMER cell, which
                // onTransSendButtonClicked sends as bill.DS_CUSTOMER.
                newRow.cell(DefHeader.DS_CUSTOMER).setText(object, "YN_ONLINE");
                // The POS-send flag goes into TEMP7, which onTransSendButtonClicked turns into
                // DS_TARGET.
                newRow.cell(DefHeader.TEMP7).setText(object, "YN_POS_SEND");
            }
        }

        return true;
    }

    /**
     * Builds one Bill per selected row, posts them all in one request, and marks each row from the
     * server's per-bill result. Returns true only when the batch and every bill in it were
     * applied. Otherwise it shows a result dialog, or the error body on an HTTP failure, and
     * returns false.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rows) throws IOException {
        UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> bills = new UsList<>();

        for (Row row : rows) {
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> bill = new Bill<>(new UsList<>());
            // Only the exact text "판매" gives "1"; any other text gives "2".
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";//매출 반품 구분 (1=매출 2=반품)
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();//매출일
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();//매출번호
            bill.DS_BILL = "OFFLINE";
            bill.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText();

            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();//상품 구분 (RFID, 바코드)
            bill.TEMP0 = row.cell(DefHeader.TEMP2).getText();//비고(Remark)
            bill.TEMP1 = row.cell(DefHeader.TEMP1).getText();//수취인 전화번호(현지번호)
            bill.TEMP2 = row.cell(DefHeader.TEMP5).getText();//그룹구분 Y=그룹거래(해외면세점) N=개별거래(공항면세점)
            bill.TEMP3 = "N";//판매방식(픽업)
            bill.TEMP4 = row.cell(DefHeader.TEMP6).getText();// 소규모매장 구분 Y=소규모매장 , N=일반매장
            bill.DT_TARGET = row.cell(DefHeader.TEMP3).getText();// 수취일자
            // Only an exact "Y" is sent as "Y"; blank, null or any other text becomes "N".
            bill.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N";// poss전송 여부
            // Detail lines of the same SEQ, style, color, size and margin merge into one Sscs. For
            // example, two such lines with QTY 1 each give one entry with INFO.QTY 2 and two Uid
            // codes.
            for (JsonElement info : StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(bill.DT_BILL, bill.CD_BILL).execute()) {
                Sscs<Info_CodesWithTidQty> ss = new Sscs<>(info);
                ss.TEMP0 = DefRest.getString(info, "CD_MARGIN");//마진구분
                // An effectively final copy so the lambda below can compare against it.
                Sscs<Info_CodesWithTidQty> newSs = ss;
                Sscs<Info_CodesWithTidQty> findss = bill.INFO.get(o -> StringUtils.equals(o.SEQ, newSs.SEQ) && StringUtils.equals(o.CD_STYLE, newSs.CD_STYLE) && StringUtils.equals(o.CD_COLOR, newSs.CD_COLOR) && StringUtils.equals(o.CD_SIZE, newSs.CD_SIZE) && StringUtils.equals(o.TEMP0, newSs.TEMP0));
                if (findss == null) {
                    // Only the first line of a group gets a new Info_CodesWithTidQty; later lines
                    // add their quantity and code to the one already found.
                    ss.INFO = new Info_CodesWithTidQty();
                    bill.INFO.add(ss);
                } else ss = findss;
                ss.INFO.QTY += Rest.getInt(info, "QTY");
                Uid uid = new Uid();
                uid.CD_UID = Rest.getString(info, "CD_UID");
                uid.INFO = Rest.getString(info, "DS_TID");
                ss.INFO.CODES.add(uid);
            }
            bills.add(bill);
        }

        // All bills go out in a single request, and the per-bill results come back in result.INFO.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTransV2(bills).execute();
        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result = response.body();
            // Held in an array so the lambda can set it. It starts true when the whole batch was
            // not applied, and any bill that was not applied also sets it.
            final boolean[] flag = {!result.YN_APPLY};
            result.INFO.loop(v -> {
                // Each result is matched back to its popup row by bill date and bill number.
                Row rRow = rows.row(o -> v.DT_BILL.equals(o.cell(DefHeader.DT_BILL).getText()) && v.CD_BILL.equals(o.cell(DefHeader.CD_BILL).getText()));
                if (v.INFO.YN_APPLY) {
                    rRow.setSuccessBackgroundColor();
                    // Applied rows are unchecked and their check cell is disabled so they cannot
                    // be selected for sending again.
                    rRow.cell(DefHeader.Check).setText("F");
                    rRow.cell(DefHeader.Check).getProperties().setEnable(false);
                    rRow.cell(DefHeader.YN_TRANS).setText("Y");
                    rRow.cell(DefHeader.DT_TRANS).setText(v.DT_TRANS);
                } else {
                    rRow.setErrorBackgroundColor();
                    flag[0] = true;
                }
                rRow.cell(DefHeader.DS_TRANS).setText(v.INFO.DS_REMARK);

                String ds_remark = v.INFO.DS_REMARK;
                // When the remark contains any of these markers, only the master row is updated,
                // with a false flag. Otherwise the master is updated with true and the detail rows
                // are updated too.
                if (!StringUtils.containsAny(ds_remark, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(v.CD_TARGET, true, v.DT_TRANS, v.INFO.DS_REMARK, v.DT_BILL, v.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(v.CD_TARGET, v.DT_BILL, v.CD_BILL).execute();
                } else StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(v.CD_TARGET, false, v.DT_TRANS, v.INFO.DS_REMARK, v.DT_BILL, v.CD_BILL).execute();
            });

            // Nothing went wrong, so the dialog is skipped.
            if (!flag[0]) return true;

            // Result dialog: the top list shows one line per bill, and selecting a line fills the
            // bottom list with that bill's product-level remarks.
            UsDlgListView.build(context, (root, items) -> {
                UsListView allResultView = root.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                // Zero height with weight 1 lets the bottom list take the space left in the
                // dialog.
                allResultView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                allResultView.setAdapter((v) -> v.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));
                items.setAdapter((v) -> v.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                        .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                        .setOnRowSelctedChangeListener((previous, selected) -> {
                            allResultView.clear();
                            // The row tag is the result Bill set further down, and its INFO is the
                            // Info_TransProducts holding the product remarks.
                            for (Iterator i = ((Info_TransProducts) ((Bill) selected.getTag()).INFO).PRODUCTS.iterator(); i.hasNext(); ) {
                                Ds_Product product = (Ds_Product) i.next();
                                Row row2 = allResultView.newRow();
                                row2.cell(DefHeader.DS_REMARK).setText(((Info_Remark) product.INFO).DS_REMARK);
                                row2.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                            }
                            allResultView.notifyDataSetChanged();
                        }).isSelectRow(true));

                result.INFO.loop(v -> {
                    // TEMP1 and TEMP2 carry the applied and unapplied quantities and are parsed as
                    // integers, so non-numeric text throws NumberFormatException.
                    String rtnDtBill = "전표결과 [판매반영 수량: " + Integer.parseInt(v.TEMP1) + "/미반영 수량: " + Integer.parseInt(v.TEMP2) + "]";
                    Row row2 = items.newRow();
                    row2.cell(DefHeader.DT_BILL).setText(v.DT_BILL);
                    row2.cell(DefHeader.CD_BILL).setText(v.CD_BILL);
                    row2.cell(DefHeader.DS_TRANS).setText(v.INFO.DS_REMARK + "\n" + rtnDtBill);
                    row2.setTag(v);
                    if (v.INFO.YN_APPLY) row2.setSuccessBackgroundColor();
                    else row2.setErrorBackgroundColor();
                });
                items.notifyDataSetChanged();
            }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
            return false;
        } else {
            // The raw error body becomes the dialog message.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
            return false;
        }
    }

    /**
     * Deletes each selected bill's local rows by date and bill number, then reports success.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> deleteRows) throws IOException {
        for (Row row : deleteRows) delete(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText());

        return true;
    }

    /**
     * Posts the selected bills for cancellation. Each applied result clears its local master and
     * detail rows. If any bill was refused, a dialog lists every result and false is returned.
     */
    @Override
    @Deprecated
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException {
        UsList<Bill> bills = new UsList();

        for (Row row : rows) {
            Bill bill = new Bill();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();//매출일
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();//매출번호
            // TEMP0 holds the server bill number shown for local rows, and it is sent as
            // CD_TARGET.
            bill.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2"; //매출 반품 구분 (1=매출 2=반품)
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();//상품 구분 (RFID, 바코드)
            bills.add(bill);
        }

        Response response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(bills).execute();
        if (response.isSuccessful()) {
            boolean flag = false;
            for (Bill value : (List<Bill>) response.body()) {
                if (((Info_Apply) value.INFO).YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false, "", ((Info_Apply) value.INFO).DS_MSG, value.DT_BILL, value.CD_TARGET, value.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", value.DT_BILL, value.CD_TARGET, value.CD_BILL).execute();
                } else {
                    flag = true;
                }
            }

            if (flag) {
                UsDlgListView.build(context, (root, items) -> {
                    items.setAdapter((v) ->
                            v.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                    );

                    for (Bill object : (List<Bill>) response.body()) {
                        Row row2 = items.newRow();
                        row2.cell(DefHeader.DT_BILL).setText(object.DT_BILL);
                        // Shown as server number and local bill number joined by a dash.
                        row2.cell(DefHeader.CD_BILL).setText(object.CD_TARGET + "-" + object.CD_BILL);
                        row2.cell(DefHeader.DS_REMARK).setText(((Info_Apply) object.INFO).DS_MSG);
                        if (((Info_Apply) object.INFO).YN_APPLY) row2.setSuccessBackgroundColor();
                        else row2.setErrorBackgroundColor();
                    }
                }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
                return false;
            } else {
                return true;
            }
        } else {
            // An HTTP failure returns false without any message.
            return false;
        }
    }

    /**
     * Saves the slip only when it holds products; with an empty list it returns false and nothing
     * is stored. The lock and transfer flags are read back from the enabled states of the radio
     * group and the save button.
     */
    @Override
    protected boolean saveState(JsonObject out) {
        if (mProductList.size() > 0) {
            out.addProperty("DT_BILL", mDvBill.getDateText());
            out.addProperty("CD_BILL", mEtBill.getCDS().getCode());
            out.addProperty("DS_CUSTOMER", mEtCustomer.getText());
            out.addProperty("TP_BILL", mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2");
            out.addProperty("IS_WORK_LOCK", !mRgType.isEnabled());
            out.addProperty("IS_TRANSED_BILL", !mBtnSave.isEnabled());
            out.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;
        }
        return false;
    }

    /**
     * Reverses saveState. The list is refilled in place because the adapter built in onAfterViews
     * holds this same mProductList instance.
     */
    @Override
    protected void restoreState(JsonObject in) {
        mDvBill.setDate(DefRest.getString(in, "DT_BILL"));
        mEtBill.getCDS().setCode(DefRest.getString(in, "CD_BILL"));
        mEtCustomer.setText(DefRest.getString(in, "DS_CUSTOMER"));
        mRgType.check(DefRest.getString(in, "TP_BILL").equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
        // Restores the header lock that lockComponents applied when a bill was loaded.
        lockComponents(DefRest.getBool(in, "IS_WORK_LOCK"));
        mBtnSave.setEnabled(!DefRest.getBool(in, "IS_TRANSED_BILL"));
        ProductList<Info_UidTid> restored = ProductList.fromJsonArray(in.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_UidTid.class);
        mProductList.clear();
        for (Product<Info_UidTid> restoredProduct : restored) mProductList.add(restoredProduct);
        mListView.reDraw();
    }

    /**
     * Installs a filter that decides from the tag text which scanned tags belong to this shop's
     * department(s). With several assigned departments, characters 27 to 31 are decoded from hex,
     * trimmed, and must match one of them. For department "V", a 24-character code passes, or
     * characters 27 to 29 must decode to "V". Otherwise characters 27 to 31 must decode to
     * CD_DEPART.
     */
    @Override
    public boolean initializeScanner(boolean rfid) {
        super.initializeScanner(rfid);

        AbstScanner.Filter BARCODE_FILTER = (code) -> {
            if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1)
                return DefSetting.ASSIGNED_CUSTOMER_DEPARTS.contains(o -> StringUtils.equals(o.CD_DEPART, DefCommon.hexToString(code.substring(27, 31)).trim()));
            else {
                if (DefSetting.CD_DEPART.equals("V")) {
                    return code.length() == 24 || StringUtils.equals(DefCommon.hexToString(code.substring(27, 29)), DefSetting.CD_DEPART);
                } else {
                    return StringUtils.equals(DefCommon.hexToString(code.substring(27, 31)).trim(), DefSetting.CD_DEPART);
                }
            }
        };

        ScannerHelper.Initialize(this, getManutype().getOption(), BARCODE_FILTER);
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    /**
     * Wires the bottom buttons, manual entry, customer and bill pickers, the product list adapter
     * and the margin spinner, and then starts loading the margin codes.
     */
    @Override
    protected void onAfterViews(View view) {
        // The clear button is given a check that reports whether any product is listed.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        // Save flow: validate, confirm, then for a group sale ask whether to send to POS and pass
        // the answer to trans; otherwise trans(false).
        mBtnSave = setBottomButton(R.string.btn_trans, (v) -> {
            if (validateSave()) {
                UsDlgSimple.build(root, () -> {
                    if (onGroupSale()) onConfirmPosSend(root, posSend -> trans((Boolean) posSend));
                    else trans(false);
                }).setNegativeButton().setTitle("알림").setMsg("전송 하시겠습니까?").show();
            }
        });
        setBottomButtonToClose(mProductList);
        setScannerStatusView(mCountView);
        // Manual entries are labelled "MENUAL" as their Uid INFO. Department "V" uses the Duvetica
        // handler, which needs no product lookup.
        onSet88BarcodeSerialTextListener(root, mEtProductBarcode, mEtSerial, (code) -> {
            if (DefSetting.CD_DEPART.equals("V")) // 'V' 부서는 별도 RFID 처리
                onScannerRfidcodeDuvetica(code, "MENUAL");
            else
                onScannerRfidcode(code, "MENUAL");
            mEtProductBarcode.setText("");
            mEtSerial.setText("");
        });
        mEtCustomer.setAllCaps(true);
        // The chosen customer comes from the CD_BILL cell of the search popup's row.
        mEtCustomer.setOnButtonClickListener(v -> openCustomerSearchPopup(root, row -> mEtCustomer.setText(row.cell(DefHeader.CD_BILL).getText())));
        onSetCustIDTextListener(mEtCustomer);
        // If products are listed and the date really changed, the old date is put back until the
        // user confirms. Confirming applies the new date and resets the form, which also fetches a
        // bill number for that date. With no products, the form resets at once, even when the date
        // is unchanged.
        mDvBill.setOnDateSelectedListener((dateType, before, after) -> {
            if (!before.equals(after) && mProductList.size() > 0) {
                mDvBill.setDate(before);
                UsDlgSimple.build(root, () -> {
                    mDvBill.setDate(after);
                    onCustomerDepartChanged();
                }).setNegativeButton().setMsg("작업중인 데이터가 있습니다.\n일자 변경 시 초기화됩니다.").show();
            } else
                onCustomerDepartChanged();
        });
        // Lists the local bills of the current date; picking one loads it through settingBill and
        // closes the dialog.
        mEtBill.setOnButtonClickListener(v -> UsDlgListView.build(root, (dialog, items) -> {
            items.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))
                    .setOnRowSelctedChangeListener((previous, selected) -> {
                        settingBill(selected.cell(DefHeader.DT_BILL).getText(), selected.cell(DefHeader.CD_BILL).getText(), selected);
                        dialog.dismiss();
                    }));

            // 조회일자의 로컬 임시전표 목록
            String date = mDvBill.getDateText();
            for (JsonElement object : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(date, date, false).execute()) {
                Row newRow = items.newRow();
                newRow.cell(DefHeader.DT_BILL).setText(object, "DT_BILL");
                newRow.cell(DefHeader.CD_BILL).setText(object, "CD_BILL");
                newRow.cell(DefHeader.QT).setText(object, "QTY");
                newRow.cell(DefHeader.YN_TRANS).setText(object, "YN_TRANS");
                // settingBill reads these cells: TEMP0 is the sale type, TEMP1 the phone, TEMP2
                // the online flag, TEMP5 the small-group flag, and YN_TRANS decides whether the
                // bill is read-only.
                newRow.cell(DefHeader.TEMP0).setText(object, "TP_SALE");
                newRow.cell(DefHeader.TEMP1).setText(object, "DS_PHONE");
                newRow.cell(DefHeader.TEMP2).setText(object, "YN_ONLINE");
                newRow.cell(DefHeader.TEMP5).setText(object, "YN_SMALL_GROUP");
            }
            items.notifyDataSetChanged();
        }).setTitle("판매조회").show());
        // The adapter draws mProductList, and each row's tag is its Product. Scan handlers and the
        // margin spinner refresh rows through displayObject.
        mListView.setAdapter(new UsListAdapter(mProductList, mCountView) {
            @Override
            protected Row addrows(Row row) {
                return row.addCell(DefHeader.CD_STYLE, 2)
                        .addCell(DefHeader.CD_COLOR, 1)
                        .addCell(DefHeader.CD_SIZE, 1)
                        .addCell(DefHeader.DS_MARGIN, 4)
                        .addCell(DefHeader.QT, 1)
                        .addCell(DefHeader.QTY, 1);

            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                final Row row = mRows.get(position);
                Product product = (Product) row.getTag();
                row.cell(DefHeader.CD_STYLE).setText(product.style);
                row.cell(DefHeader.CD_COLOR).setText(product.color);
                row.cell(DefHeader.CD_SIZE).setText(product.size);
                Info_UidTid info = (Info_UidTid) product.INFO;
                // A hidden TEMP1 cell keeps the margin code so the spinner listener can compare
                // it; DS_MARGIN shows the display text. QT shows the UN_TAG value and QTY the
                // scanned count.
                row.cell(DefHeader.TEMP1).setText(info.TEMP0);
                row.cell(DefHeader.DS_MARGIN).setText(info.TEMP1);
                row.cell(DefHeader.QT).setIntText(info.QTY);
                row.cell(DefHeader.QTY).setIntText(product.qty);
                holder.itemView.setOnClickListener(v -> {
                    row.select();
                    // Tapping a row selects it and ties the count view to its QTY cell.
                    mCountView.lockCell(row.cell(DefHeader.QTY));
                });
                // After confirmation, a long press removes the product and its row. The tag is
                // cleared so a pending margin change on that row sees null and stops.
                holder.itemView.setOnLongClickListener(v -> {
                    UsDlgSimple.build(root,
                            () -> {
                                mProductList.remove(product);
                                removeRow(row);
                                row.setTag(null);
                                mCountView.removeLockedCell();
                            }
                    ).setNegativeButton().setMsg("삭제하시겠습니까?").show();
                    return true;
                });
            }
        });
        // Acts only when the selected row's margin code differs from the chosen one. If another
        // product has the same style, color and size with the new margin, the selected one is
        // merged into it and removed. Otherwise the selected product simply takes the new margin.
        mSpnTpMargin.setOnSpinnerListener((code) -> {
            Row selectedRow = mListView.getSelectedRow();
            if (selectedRow != null && !StringUtils.equals(selectedRow.cell(DefHeader.TEMP1).getText(), code.getCode())) {
                UsDlgSimple.build(root, () -> {
                    Product<Info_UidTid> tProduct = (Product<Info_UidTid>) selectedRow.getTag();
                    if (tProduct == null) return;
                    Product<Info_UidTid> selectedProduct = tProduct;
                    Product<Info_UidTid> sameMarginProduct = mProductList.find(o -> StringUtils.equals(o.style, selectedProduct.style) && StringUtils.equals(o.color, selectedProduct.color) && StringUtils.equals(o.size, selectedProduct.size) && StringUtils.equals(o.INFO.TEMP0, code.getCode()) && StringUtils.equals(o.INFO.TEMP1, code.getDisplay()));
                    if (sameMarginProduct != null) {
                        // Case of a single scanned tag: qty 1, one code, one Uid, and a
                        // 32-character code. That code and its Uid move to the target and the
                        // target's qty grows by 1.
                        if (tProduct.qty == 1 && tProduct.getCodes().size() == 1 && tProduct.INFO.uidTids.size() == 1 && ((String) tProduct.getCodes().get(0)).length() == 32) {
                            sameMarginProduct.addCode((String) tProduct.getCodes().get(0));
                            sameMarginProduct.qty++;
                            sameMarginProduct.INFO.uidTids.add(tProduct.INFO.uidTids.get(0));
                        } else {
                            // Codes and UIDs are moved only when the line has qty 1 or less, or
                            // does not hold exactly one code, and the target does not already hold
                            // all of its codes. Otherwise only the quantity is added.
                            if ((tProduct.qty <= 1 || tProduct.getCodes().size() != 1) && !sameMarginProduct.getCodes().containsAll(tProduct.getCodes())) {
                                sameMarginProduct.getCodes().addAll(tProduct.getCodes());
                                sameMarginProduct.INFO.uidTids.addAll(tProduct.INFO.uidTids);
                            }
                            sameMarginProduct.qty += tProduct.qty;
                        }

                        mProductList.remove(tProduct);
                        mListView.removeRow(selectedRow);
                        // Points at the merged product so displayObject refreshes the row that
                        // remains.
                        tProduct = sameMarginProduct;
                    } else {
                        tProduct.INFO.TEMP0 = code.getCode();
                        tProduct.INFO.TEMP1 = code.getDisplay();
                    }
                    mListView.displayObject(tProduct);
                }).setTitle("알림").setMsg("선택된 상품의 마진구분을 수정하시겠습니까?").setNegativeButton().setNegativeButton(R.string.btn_confirm_non_modify).show();
            }
        });
        // Margin codes must be loaded before a bill number is requested. If none come back, a
        // message is shown, the spinner stays empty and scanCheck refuses every scan.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return DefStaticQueryService.CMN.getCodeMstByType("MT").execute();
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                if (array != null && array.size() > 0) {

                    for (JsonElement o : array) mSpnTpMargin.add(new CDS(o, "CD_CODE", "DS_CODE"));

                    // Selects "정상" silently, so the spinner listener does not fire a margin change
                    // on the still-empty list.
                    mSpnTpMargin.setSilentlyBy(CDS.Type.DISPLAY, "정상");

                    refreshLocalBill();
                } else {
                    UsDlgSimple.build(root).removeNegativeButton().setTitle("알림").setMsg("마진구분을 불러오지 못했습니다.\n다운로드 받아주세요.").show();
                }
            }
        });
    }

    /**
     * Runs save off the UI thread. On success, confirming the dialog resets the form, which also
     * fetches the next bill number. A null or false result plays the fail sound and shows an error
     * dialog.
     */
    private void trans(boolean posSend) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return save(posSend);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    UsDlgSimple.build(root, () -> onCustomerDepartChanged()).removeNegativeButton().setMsg("저장되었습니다.").show();
                } else {
                    toastOrDlgShowWithSound(true, true, "저장중 오류가 발생 했습니다.\n처리작업의 완료여부를 확인하신 후 다시 시도해 주세요.");
                }
            }
        });

    }

    /**
     * Resets the screen to a new empty slip. The scanner buffer, list, fields, flags and header
     * lock are cleared, then a new bill number is requested. The margin returns to "정상" only if
     * the codes have loaded.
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
        if (mSpnTpMargin.size() > 0) mSpnTpMargin.setByDisplay("정상");
    }

    /**
     * When the bill date is earlier than the date given at unlock, the slip moves to that date and
     * is reset. Both values are compared as integers, so they must share the same digit format. A
     * blank value is ignored.
     */
    @Override
    public void onUnLockScreenEvent(String today) {
        if (!StringUtils.isBlank(today) && Integer.parseInt(mDvBill.getDateText()) < Integer.parseInt(today)) {
            mDvBill.setDate(today);
            onCustomerDepartChanged();
        }
    }

    // 매출전표 번호 조회
    private void refreshLocalBill() {
        // Asks the local tables for the next sequence of the current date. A non-blank CD_BILL
        // becomes the bill CDS shown as "(NEW)". Otherwise a dialog sends the user back to the
        // initial fragment, since no slip can be saved without a number.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            // Carries the number from the background step to onPostExecute.
            String bill;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                boolean flag = false;
                if (!StringUtils.isBlank(bill = DefRest.getString(StaticQueryService.SHOP_SALE_REGIST.getNewLocalSeq(mDvBill.getDateText()).execute(), "CD_BILL"))) flag = true;
                return flag;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) mEtBill.setCDS(new CDS(bill, "(NEW)"));
                else
                    UsDlgSimple.build(root, () -> root.replaceInitFragment()).removeNegativeButton().setMsg("작업번호를 불러오지 못했습니다.\n메뉴를 다시 진입해주세요.").show();
            }
        });
    }

    /**
     * Loads a saved local bill. Detail rows are grouped into products by style, color, size and
     * margin code and display. On success the list is replaced, the header is filled from the
     * picker row's cells and locked, and a transferred bill is made read-only.
     */
    final void settingBill(String dtBill, String cdBill, Row row) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            ProductList<Info_UidTid> loaded = new ProductList<>();

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                JsonArray response = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(dtBill, cdBill).execute();
                for (JsonElement o : response) {
                    Product<Info_UidTid> product;
                    String UN_TAG = Rest.getString(o, "UN_TAG");
                    String CD_UID = Rest.getString(o, "CD_UID");
                    long DM_READ = Rest.getLong(o, "DM_READ");
                    product = new Product<>(o);
                    product.INFO = new Info_UidTid();
                    // A blank UN_TAG becomes 0.
                    product.INFO.QTY = !StringUtils.isBlank(UN_TAG) ? Integer.parseInt(UN_TAG) : 0;
                    product.INFO.TEMP0 = Rest.getString(o, "CD_MARGIN");
                    product.INFO.TEMP1 = Rest.getString(o, "DS_MARGIN");
                    Product<Info_UidTid> finalProduct = product;
                    Product<Info_UidTid> findProduct = loaded.find(existing -> StringUtils.equals(existing.style, finalProduct.style) && StringUtils.equals(existing.color, finalProduct.color) && StringUtils.equals(existing.size, finalProduct.size) && StringUtils.equals(existing.INFO.TEMP0, finalProduct.INFO.TEMP0) && StringUtils.equals(existing.INFO.TEMP1, finalProduct.INFO.TEMP1));
                    if (findProduct == null) {
                        // dm_read comes from the first detail row of each group only.
                        product.dm_read = DM_READ;
                        loaded.add(product);
                    } else {
                        product = findProduct;
                    }

                    // Each distinct non-blank CD_UID adds one code, one Uid and that row's QTY.
                    // For example, rows A (QTY 1), A again and B (QTY 1) give qty 2 with codes A
                    // and B. Rows with a blank CD_UID add nothing.
                    if (!StringUtils.isBlank(CD_UID) && !product.getCodes().contains(CD_UID)) {
                        product.addCode(CD_UID);
                        product.qty += Rest.getInt(o, "QTY");
                        Uid uid = new Uid();
                        uid.CD_UID = CD_UID;
                        uid.INFO = Rest.getString(o, "DS_TID");
                        product.INFO.uidTids.add(uid);
                    }
                }
                // True only when at least one detail row was found.
                return response != null && response.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    mProductList.clear();
                    for (Product<Info_UidTid> loadedProduct : loaded) mProductList.add(loadedProduct);
                    mRgType.check(row.cell(DefHeader.TEMP0).getText().equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
                    mDvBill.setDate(dtBill);
                    mEtBill.setCDS(new CDS(cdBill, cdBill));
                    mEtCustomer.setText(row.cell(DefHeader.TEMP1).getText());
                    mEtCustomer.clearFocus();
                    mChkOnlineSale.setChecked(row.cell(DefHeader.TEMP2).getAsBool());
                    mChkSmallGroup.setChecked(row.cell(DefHeader.TEMP5).getAsBool());
                    lockComponents(true);
                    // With the save button disabled, scanCheck refuses further scans on this bill.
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
     * Locks or unlocks the header (type, date, bill number); saveState reads the radio group's
     * state as the lock flag.
     */
    private void lockComponents(boolean flag) {
        mRgType.setEnabled(!flag);
        mDvBill.setEnabled(!flag);
        mEtBill.setEnabled(!flag);
    }

    /**
     * Checks in order, and the first failure is shown with the fail sound: a bill number must
     * exist, at least one product must be listed, and for department "V" every row must be in
     * NORMAL status.
     */
    protected boolean validateSave() {
        String msg = null;
        if (mEtBill.getCDS() == null || StringUtils.isBlank(mEtBill.getText())) msg = "작업번호가 없습니다.";
        else if (mProductList.size() == 0) msg = "작업내역이 없습니다.";
        else if (DefSetting.CD_DEPART.equals("V") && mListView.rows(o -> o.getRowStatus() != Row.Status.NORMAL).size() > 0)
            msg = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";

        if (!StringUtils.isBlank(msg)) {
            toastOrDlgShowWithSound(true, true, msg);
            return false;
        }
        return true;
    }

    /**
     * Replaces the local copy of the slip: the old rows for this date and bill number are deleted,
     * then one master row and the detail rows are inserted. DM_SAVE is the current time as
     * yyyyMMddHHmmss. Reaching the end returns true.
     */
    final boolean save(boolean posSend) {
        String headerDtBill = mDvBill.getDateText();
        String headerCdBill = mEtBill.getCDS().getCode();
        String headerTpSale = mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2";
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        String dmSave = format.format(date);

        StaticQueryService.DFSHOP_SALE_REGIST.delete(headerDtBill, headerCdBill).execute();
        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster((b) ->
                b.newRow().add("DT_BILL", headerDtBill)
                        .add("CD_BILL", headerCdBill)
                        .add("TP_SALE", headerTpSale)
                        .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                        .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                        .add("DS_PHONE", mEtCustomer.getText())
                        .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                        .add("YN_POS_SEND", !onGroupSale() || !posSend ? "N" : "Y")
                        .add("DM_SAVE", dmSave)
                        .insert()).execute();

        // Writes one detail row per Uid, and NO_LINE counts from 1 across the whole slip.
        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail((b) -> {
            int seq = 1;

            for (Product<Info_UidTid> product : mProductList) {
                for (Uid uid : product.INFO.uidTids) {
                    b.newRow()
                            .add("DT_BILL", headerDtBill)
                            .add("CD_BILL", headerCdBill)
                            .add("CD_MARGIN", product.INFO.TEMP0)
                            .add("DS_MARGIN", product.INFO.TEMP1)
                            .add("UN_TAG", product.INFO.QTY)
                            .add("CD_STYLE", product.style)
                            .add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size)
                            .add("CD_UID", uid.CD_UID)
                            .add("DS_TID", uid.INFO)
                            .add("QTY", uid.CD_UID.length() >= 27 && !uid.CD_UID.startsWith("88") ? 1 : product.qty)
                            .add("NO_LINE", seq++)
                            .add("DM_READ", product.dm_read)
                            .insert();
                }
            }
        }).execute();
        return true;
    }

    private void delete(String DT_BILL, String CD_BILL) {
        StaticQueryService.DFSHOP_SALE_REGIST.delete(DT_BILL, CD_BILL).execute();
    }

    /**
     * Plays the fail sound when sound is true, then shows msg in a dialog if dlg is true,
     * otherwise as a toast.
     */
    protected void toastOrDlgShowWithSound(boolean sound, boolean dlg, String msg) {
        if (sound) ScannerHelper.playSound(SoundHelper.Type.FAIL);
        if (dlg) UsDlgSimple.build(root).setMsg(msg).removeNegativeButton().show();
        else UsToast.show(root, msg);
    }

    // 스캔체크
    private String scanCheck(String tag, ScanType type) {
        String msg = null;
        if (!mBtnSave.isEnabled()) msg = "전송완료된 판매전표는 수정할 수 없습니다.";
        else if (mSpnTpMargin.getSelectedCDS() == null)
            msg = "마진구분 정보가 없습니다.\n메뉴를 재진입하거나 다운로드 받아주세요.";

        return msg;
    }

    /**
     * Camera scans follow the same path as hardware barcode scans.
     */
    @Override
    public void onCameraBarcodeScan(String code) {
        onScannerBarcode(code);
    }

    /**
     * Barcodes that match the product spec are counted, or looked up and added. A 32-character
     * code goes to the RFID handler, or, for department "V", a code of 27, 28 or 32 characters
     * goes to the Duvetica handler. Any other code is ignored without a sound.
     */
    @Override
    public void onScannerBarcode(String barcode) {
        String msg = scanCheck(barcode, ScanType.BARCODE);
        if (!StringUtils.isBlank(msg)) {
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, msg);
            return;
        }

        // While a background task runs, the scan is refused with a message, so lookups cannot
        // overlap.
        if (UsAsync.isRunning()) toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));
        else {
            if (DefBarcodeSpec.PRODUCT.is(barcode)) {
                // Taken now, so the new product gets the margin selected at scan time even if the
                // spinner changes during the lookup.
                CDS marginCode = mSpnTpMargin.getSelectedCDS();
                // A repeat scan counts only against a product with the same code and the current
                // margin; under a different margin the barcode is looked up again as a new
                // product.
                Product<Info_UidTid> product = mProductList.find(existing -> existing.getCodes().contains(barcode)
                        && StringUtils.equals(existing.INFO.TEMP0, marginCode.getCode())
                        && StringUtils.equals(existing.INFO.TEMP1, marginCode.getDisplay()));

                if (product != null) { // 바코드에 해당하는 항목이 있는 경우 update
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    product.qty++;
                    mListView.displayObject(product);
                } else { // 바코드에 해당하는 항목이 없는 경우 insert
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                        @Override
                        public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            JsonObject object = null;
                            // With several assigned departments, the lookup searches all of their
                            // codes.
                            if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                                List<String> cdDeparts = new ArrayList<>();
                                DefSetting.ASSIGNED_CUSTOMER_DEPARTS.loop(o -> cdDeparts.add(o.CD_DEPART));
                                object = DefStaticQueryService.CMN.getProductByBarcodeMultiShop(barcode, cdDeparts).execute();
                            } else object = DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                            return object;
                        }

                        @Override
                        protected void onPostExecute(JsonObject object) {
                            // A null lookup result adds nothing and shows nothing.
                            if (object != null) {
                                if (DefRest.getBool(object, "YN_RFID")) {
                                    toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                                } else {
                                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                    Product<Info_UidTid> product = new Product<>(object);
                                    product.dm_read = System.currentTimeMillis();
                                    product.addCode(barcode);
                                    product.qty++;
                                    product.INFO = new Info_UidTid();
                                    product.INFO.TEMP0 = marginCode.getCode();
                                    product.INFO.TEMP1 = marginCode.getDisplay();
                                    product.INFO.QTY = Rest.getInt(object, "UN_TAG");
                                    Uid uid = new Uid();
                                    uid.CD_UID = barcode;
                                    // The barcode serves as both UID and TID. Repeat scans only
                                    // raise qty, so save writes one detail row carrying that qty.
                                    uid.INFO = barcode;
                                    product.INFO.uidTids.add(uid);
                                    mProductList.add(product);
                                    mListView.displayObject(product);
                                }
                            }
                        }
                    });
                }
            } else if (barcode.length() == 32 && !DefSetting.CD_DEPART.equals("V")) {
                // The result of the RFID handler picks the beep or the fail sound.
                ScannerHelper.playSound(onScannerRfidcode(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
            } else if ((barcode.length() == 27 || barcode.length() == 28 || barcode.length() == 32) && DefSetting.CD_DEPART.equals("V")) {
                ScannerHelper.playSound(onScannerRfidcodeDuvetica(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
            }
        }
    }

    @Override
    public boolean onScannerRfidcode(String tag) {
        return onScannerRfidcode(tag, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(String tag, String type) {
        String msg = scanCheck(tag, ScanType.RFID);

        if (!StringUtils.isBlank(msg)) {
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, msg);
            return false;
        } else if (tag.length() != 32 || mProductList.contains(Product.Field.CODE, tag)) return false;

        String code88 = UsCommon.convertTo88Barcode(tag);
        // A null conversion, or one that does not start with "88", ends in false.
        if (code88 != null && code88.startsWith("88")) {
            JsonObject object = ProductUtil.convertBarcode(code88);
            if (object != null) {
                CDS marginCode = mSpnTpMargin.getSelectedCDS();
                Product<Info_UidTid> product = new Product<>(object);
                Product<Info_UidTid> scannedProduct = product;
                Product<Info_UidTid> findProduct = mProductList.find(v ->
                        StringUtils.equals(v.style, scannedProduct.style) && StringUtils.equals(v.color, scannedProduct.color)
                                && StringUtils.equals(v.size, scannedProduct.size)
                                && StringUtils.equals(v.INFO.TEMP0, marginCode.getCode()) && StringUtils.equals(v.INFO.TEMP1, marginCode.getDisplay()));

                if (findProduct == null) {
                    product.INFO = new Info_UidTid();
                    product.INFO.TEMP0 = marginCode.getCode();
                    product.INFO.TEMP1 = marginCode.getDisplay();
                    product.dm_read = System.currentTimeMillis();
                    mProductList.add(product);
                } else {
                    product = findProduct;
                }
                product.qty++;
                product.addCode(tag);
                Uid uid = new Uid();
                uid.CD_UID = tag;
                uid.INFO = type;
                product.INFO.uidTids.add(uid);
                return mListView.displayObject(product);
            }
        }
        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String tag, String type) {
        String msg = scanCheck(tag, ScanType.RFID);
        if (!StringUtils.isBlank(msg)) {
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, msg);
            return false;
        }

        Product<Info_UidTid> product;
        if (!mProductList.contains(Product.Field.CODE, tag) && UsCommon.isDuveticaCodeLength(tag)) {
            CDS marginCode = mSpnTpMargin.getSelectedCDS();
            product = new Product<>(tag, "", "");
            product.qty = 1;
            product.INFO = new Info_UidTid();
            product.INFO.TEMP0 = marginCode.getCode();
            product.INFO.TEMP1 = marginCode.getDisplay();
            product.dm_read = System.currentTimeMillis();
            product.addCode(tag);
            Uid uid = new Uid();
            uid.CD_UID = tag;
            uid.INFO = type;
            product.INFO.uidTids.add(uid);
            mProductList.add(product);
            return mListView.displayObject(product);
        }
        return false;
    }

    /**
     * Passed to scanCheck to say which kind of scan is being checked.
     */
    enum ScanType {RFID, BARCODE}
}
