/*
 * Drives a tablet sales-registration screen. Scanned or keyed product barcodes and RFID tags are
 * grouped into products on the current work bill, bills are kept in local tables, and they are
 * posted to the server either right after saving or later from a transfer popup. Bill masters load
 * in the background into mBillList. A saved bill's detail lines load when that bill is selected
 * while its product list is still empty. Sending to the server first runs the local save, then
 * merges codes by SEQ, style, color, size and margin code before one post; the results update the
 * local tables, the bill list and any popup rows, and a dialog appears when any bill is rejected.
 */
package com.ixmenex.fnf.formV2.backup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.AbstForm_Def_Tablet_Sale_Regist;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_CodeDmRead;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.ProductBill;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefBarcodeSpec;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 그룹 수불 및 Offline 저장, Offline 전송, Online(Server)전송
 */
public class Form_Tablet_Sale_Regist_Back extends AbstForm_Def_Tablet_Sale_Regist implements ShopSaleLocalWork {

    /**
     * Popup send path. Passing only the selected rows and a null bill makes onExecuteServerTrans
     * take its offline branch, so each bill is rebuilt from its local detail rows and no work bill
     * is saved first.
     */
    public boolean onTransSendButtonClicked(Context context, RowList selectedRows) throws IOException {
        return onExecuteServerTrans(context, null, null, null, selectedRows, null, false);
    }

    /**
     * Fills the transfer popup for a date range, from the server when isOnline is true and from
     * local tables otherwise. It returns false only when the server call is unsuccessful. The two
     * branches put different data into the same TEMP columns, so code that reads these rows back
     * must know which source filled them.
     */
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String dt_from, String dt_to, Boolean isOnline) throws IOException {
        // isOnline is a Boolean that is unboxed here, so a null value throws before any request is
        // made.
        if (isOnline) {
            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(dt_from, dt_to).execute();
            if (!response.isSuccessful()) {
                return false;
            }

            // Every bill listed by the server counts as already sent, hence YN_TRANS "Y". A blank
            // customer code or name is shown as "N" in TEMP5 and TEMP6.
            for (Bill bill : response.body()) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                row.cell(DefHeader.TP_WORK).setText(bill.TP_BILL);
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(bill.CD_CUSTOMER) ? "N" : bill.CD_CUSTOMER);
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(bill.DS_CUSTOMER) ? "N" : bill.DS_CUSTOMER);
                row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);
                row.cell(DefHeader.TP_PRODUCT).setText(bill.TEMP3);
                row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(bill.TEMP0);
                row.cell(DefHeader.TEMP0).setText(bill.CD_TARGET);
                row.cell(DefHeader.TEMP1).setText(bill.TEMP1);
                row.cell(DefHeader.TEMP2).setText(bill.TEMP2);
                row.cell(DefHeader.TEMP3).setText(bill.DT_TARGET);
                row.cell(DefHeader.TEMP7).setText(bill.DS_TARGET);
            }
        } else {
            // Local rows store their flags in generic columns: TEMP5 group, TEMP6 small group,
            // TEMP4 ship, TEMP3 save stamp, TEMP7 POS send and DS_CUSTOMER the online-sale flag.
            // onExecuteServerTrans reads these exact columns back when the popup sends rows, so
            // the two mappings must change together.
            JsonArray transes = StaticQueryService.DFSHOP_SALE_REGIST.getTransList(dt_from, dt_to, isOnline).execute();
            for (JsonElement trans : transes) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(trans,"YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(trans, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(trans, "CD_BILL");

                row.cell(DefHeader.TP_WORK).setText(trans, "TP_SALE");
                // A blank group or small-group flag is shown as "N" instead of an empty cell, so
                // the send step reads a flag value rather than an empty string.
                String YN_GROUP = Rest.getString(trans, "YN_GROUP");
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(YN_GROUP) ? "N" : YN_GROUP);
                String YN_SMALL_GROUP = Rest.getString(trans, "YN_SMALL_GROUP");
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(YN_SMALL_GROUP) ? "N" : YN_SMALL_GROUP);


                row.cell(DefHeader.QT).setText(trans, "QTY");
                row.cell(DefHeader.TP_PRODUCT).setText(trans, "DS_WORKTYPE");
                row.cell(DefHeader.DT_TRANS).setText(trans, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(trans, "DS_TRANS");
                row.cell(DefHeader.TEMP0).setText(trans, "CD_SERVERBILL");
                row.cell(DefHeader.TEMP1).setText(trans, "DS_PHONE");
                row.cell(DefHeader.TEMP2).setText(trans, "DS_NOTE");
                row.cell(DefHeader.TEMP3).setText(trans, "DM_SAVE");
                row.cell(DefHeader.TEMP4).setText(trans, "YN_SHIP");
                row.cell(DefHeader.DS_CUSTOMER).setText(trans, "YN_ONLINE");
                row.cell(DefHeader.TEMP7).setText(trans, "YN_POS_SEND");
            }
        }

        return true;
    }


    /**
     * Deletes the local data of each listed bill, keyed by its DT_BILL and CD_BILL cells, with one
     * delete query per row. It returns true once the loop has finished.
     */
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> list) throws IOException {
        for (Row row : list) {
            StaticQueryService.DFSHOP_SALE_REGIST.delete(
                    row.cell(DefHeader.DT_BILL).getText(),
                    row.cell(DefHeader.CD_BILL).getText()).execute();
        }

        return true;
    }

    /**
     * Asks the server to delete the selected bills, then clears the transfer fields in the local
     * master and detail rows of each bill the server accepted. Returns true only when the call
     * succeeds and every bill is applied; on any rejection it shows a per-bill result dialog and
     * returns false.
     */
    @Deprecated
    public boolean onTransRequestCancelOnline(final Context context, UsList<Row> selectedRows) throws IOException {
        UsList<Bill> bills = new UsList<>();
        for (Row row : selectedRows) {
            Bill bill = new Bill();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bill.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            // The work-type text "판매" maps to TP_BILL "1", and any other text maps to "2".
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
            bills.add(bill);
        }
        final Response<UsList<Bill<Info_Apply>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(bills).execute();

        if (response.isSuccessful()) {
            boolean isError = false;
            for (Bill<Info_Apply> bill : response.body()) {
                // Only accepted bills have their local rows reset; a rejected bill leaves the
                // local rows unchanged and only sets isError.
                if (bill.INFO.YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false, "", bill.INFO.DS_MSG, bill.DT_BILL, bill.CD_TARGET, bill.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", bill.DT_BILL, bill.CD_TARGET, bill.CD_BILL).execute();
                } else {
                    isError = true;
                }
            }

            if (isError) {
                // The dialog lists every returned bill with a success or error background. Each
                // bill is shown as CD_TARGET-CD_BILL, so target "A1" with bill "5" appears as
                // "A1-5".
                UsDlgListView.build(context, (dialog, listView) -> {
                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                    for (Bill<Info_Apply> bill : response.body()) {
                        Row r = listView.newRow();
                        r.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                        r.cell(DefHeader.CD_BILL).setText(bill.CD_TARGET + "-" + bill.CD_BILL);
                        r.cell(DefHeader.DS_REMARK).setText(bill.INFO.DS_MSG);

                        if (bill.INFO.YN_APPLY) {
                            r.setSuccessBackgroundColor();
                        } else {
                            r.setErrorBackgroundColor();
                        }
                    }
                }).setTitle(R.string.dlg_title_delete_result)
                        .removeNegativeButton().show();
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps products only for the unsent "(NEW)" bill, and only when it holds at least one
     * product, storing them as a JSON array under RESTORE_PRODUCT_LIST. The return value tells
     * whether outState was filled.
     */
    protected boolean saveState(JsonObject outState) {
        if (PREVIOUS_WORKBILL != null && PREVIOUS_WORKBILL.DS_BILL.equals("(NEW)") && PREVIOUS_WORKBILL.PRODUCTS.size() > 0) {
            outState.add("RESTORE_PRODUCT_LIST", PREVIOUS_WORKBILL.PRODUCTS.toJsonArray());

            return true;
        }

        return false;
    }

    /**
     * Replaces the product list of the current "(NEW)" bill with the array written by saveState
     * and redraws both lists. The TypeToken lets Gson rebuild the nested generic element types.
     * Saved bills are left alone.
     */
    protected void restoreState(JsonObject savedInstanceState) {
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> currentWorkBill = getCurrentWorkBill();
        if (currentWorkBill != null && currentWorkBill.DS_BILL.equals("(NEW)")) {
            currentWorkBill.PRODUCTS = new Gson().fromJson(savedInstanceState.getAsJsonArray("RESTORE_PRODUCT_LIST"), new TypeToken<ProductList<Info_Remark<UsList<Info_CodeDmRead>>>>() {
            }.getType());
            mLeftListView.displayObject(currentWorkBill);
            mRightListView.displayObject(currentWorkBill);
        }
    }

    protected void onInitializeBillInfo(final String dt_bill, final boolean isProcessed) {
        // Runs in three stages: onPreExecute locks the inputs of processed bills, doInBackground
        // loads masters into mBillList, and onPostExecute reports the outcome and refreshes the
        // screen.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            JsonArray masters;

            @Override
            protected void onPreExecute() {
                onCustomerDepartChanged();

                //전송이 끝난 전표의 경우 바코드, SERIAL, 매장 수정 불가
                mEtProductBarcode.setEditEnable(!isProcessed);
                mEtSerial.setEditEnable(!isProcessed);
                mEtSerial.setButtonEnabled(!isProcessed);
                mEtCustomer.setButtonEnabled(!isProcessed);

            }

            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // A master row with an empty DT_BILL stands for the unsent work bill. Every other
                // row becomes a saved bill entry.
                masters = StaticQueryService.DFSHOP_SALE_REGIST.getMasters(dt_bill, isProcessed).execute();

                for (JsonElement e : masters) {
                    final String DT_BILL = Rest.getString(e, "DT_BILL");
                    final String CD_BILL = Rest.getString(e, "CD_BILL");
                    final String DT_WORK = Rest.getString(e, "DT_WORK");

                    if (StringUtils.isAllEmpty(DT_BILL)) {
                        // An existing "(NEW)" bill is reused, so repeated loads do not add a
                        // second one. Its DT_BILL is taken from DT_WORK because the row has no
                        // bill date.
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = mBillList.find(bi -> bi.DS_BILL.equals("(NEW)"));

                        if (bill == null) {
                            bill = getNewBillInfoInstance();
                            mBillList.add(bill);
                        }

                        bill.DT_BILL = DT_WORK;
                        bill.CD_BILL = CD_BILL;
                        bill.DT_WORK = DT_WORK;
                    } else {
                        // A saved bill starts with an empty PRODUCTS list, which
                        // onLeftRowSelectedChange fills on selection. Its flags go into generic
                        // fields: DS_CUSTOMER holds YN_ONLINE, TEMP0 group, TEMP1 phone, TEMP2
                        // note, TEMP3 ship and TEMP4 small group, and TEMP4 becomes "N" when
                        // blank.
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = new ProductBill();
                        bill.DT_BILL = DT_BILL;
                        bill.CD_BILL = CD_BILL;
                        bill.DS_BILL = DT_BILL + "-" + CD_BILL;
                        bill.DS_CUSTOMER = Rest.getString(e, "YN_ONLINE");
                        bill.DT_WORK = DT_WORK;
                        bill.TP_BILL = Rest.getString(e, "TP_SALE");
                        bill.YN_RFID = Rest.getBool(e, "YN_RFID");
                        bill.TEMP0 = Rest.getString(e, "YN_GROUP");
                        bill.TEMP1 = Rest.getString(e, "DS_PHONE");
                        bill.TEMP2 = Rest.getString(e, "DS_NOTE");
                        bill.TEMP3 = Rest.getString(e, "YN_SHIP");
                        String YN_SMALL_GROUP = Rest.getString(e, "YN_SMALL_GROUP");
                        bill.TEMP4 = StringUtils.isBlank(YN_SMALL_GROUP) ? "N" : YN_SMALL_GROUP;
                        bill.TOTAL_QTY = Rest.getInt(e, "TOTAL_QTY");
                        bill.PRODUCTS = new ProductList<>();
                        bill.INFO = new Info_Apply();
                        // Loaded bills are marked applied, and the stored DS_TRANS text becomes
                        // their message.
                        bill.INFO.YN_APPLY = true;
                        bill.INFO.DS_MSG = Rest.getString(e, "DS_TRANS");

                        mBillList.add(bill);
                    }
                }

                // A false result makes onPostExecute show the load-failure message instead of
                // refreshing.
                return masters != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!result) {
                    toastOrDlgShowWithSound(false, false, "전표목록 조회에 실패했습니다.\n다시 시도해주세요.");
                } else {
                    // updateRecentBill runs only for unprocessed loads, before refreshData redraws
                    // the screen. The first row is then selected.
                    if (!isProcessed) {
                        updateRecentBill();
                    }

                    refreshData();
                    mLeftListView.setSelectedRow(0);
                }
            }
        });
    }

    /**
     * Sets the online-sale, ship and small-group checkboxes and the customer field from the
     * selected bill's DS_CUSTOMER, TEMP3, TEMP4 and TEMP1, reading blank values as unchecked or
     * empty. For a saved bill whose products are not loaded yet, it fetches the detail rows in the
     * background and folds them into products before showing the bill on the right list.
     */
    protected void onLeftRowSelectedChange(Row selectedRow) {
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> selectedBill = selectedRow.getTag();

        if(selectedBill != null) {
            if(!StringUtils.isBlank(selectedBill.DS_CUSTOMER)) {
                mChkOnlineSale.setChecked(selectedBill.DS_CUSTOMER.equals("Y") ? true : false);
            }else{
                mChkOnlineSale.setChecked(false);
            }

            if(!StringUtils.isBlank(selectedBill.TEMP3)) {
                mChkShip.setChecked(selectedBill.TEMP3.equals("Y") ? true : false);
            }else{
                mChkShip.setChecked(false);
            }

            if(!StringUtils.isBlank(selectedBill.TEMP4)) {
                mChkSmallGroup.setChecked(selectedBill.TEMP4.equals("Y") ? true : false);
            }else{
                mChkSmallGroup.setChecked(false);
            }

            if(!StringUtils.isBlank(selectedBill.TEMP1)) {
                mEtCustomer.setText(selectedBill.TEMP1);
            }else{
                mEtCustomer.setText("");
            }
        }

        // The size check limits the fetch to bills with no products. After a load fills PRODUCTS,
        // later selections only redraw. A saved bill with no detail rows stays empty and is
        // fetched again on each selection.
        if (selectedBill != null && !selectedBill.DS_BILL.equals("(NEW)") && selectedBill.PRODUCTS.size() == 0) {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                @Override
                public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    return StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(selectedBill.DT_BILL, selectedBill.CD_BILL).execute();
                }

                @Override
                protected void onPostExecute(JsonArray result) {
                    if (result != null && result.size() != 0) {
                        for (JsonElement json : result) {
                            String DS_REMARK = Rest.getString(json, "UN_TAG");
                            String CD_UID = Rest.getString(json, "CD_UID");
                            String CD_STYLE = Rest.getString(json, "CD_STYLE");
                            String CD_COLOR = Rest.getString(json, "CD_COLOR");
                            String CD_SIZE = Rest.getString(json, "CD_SIZE");
                            final String CD_MARGIN = DefRest.getString(json, "CD_MARGIN");
                            final String DS_MARGIN = DefRest.getString(json, "DS_MARGIN");
                            final long dm_read = Rest.getLong(json, "DM_READ");
                            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(json);
                            product.INFO = new Info_Remark<>();
                            product.INFO.INFO = new UsList<>();
                            product.INFO.TEMP0 = CD_MARGIN;
                            product.INFO.TEMP1 = DS_MARGIN;

                            // Detail rows merge into one product when style, color, size, margin
                            // code and margin display all match. For example, three rows of one
                            // style, color and size at the same margin become one product holding
                            // three codes.
                            Product<Info_Remark<UsList<Info_CodeDmRead>>> styleInfo = selectedBill.PRODUCTS.find(
                                    p -> StringUtils.equals(p.style, CD_STYLE)
                                    && StringUtils.equals(p.color, CD_COLOR)
                                            && StringUtils.equals(p.size, CD_SIZE)
                                            && StringUtils.equals(p.INFO.TEMP0, CD_MARGIN)
                                            && StringUtils.equals(p.INFO.TEMP1, DS_MARGIN)
                            );

                            if (styleInfo != null) {
                                product = styleInfo;
                            } else {
                                selectedBill.PRODUCTS.add(product);
                            }
                            // The UN_TAG value of the latest merged row overwrites the product's
                            // remark.
                            product.INFO.DS_REMARK = DS_REMARK;

                            // Each UID is counted once. A blank or repeated CD_UID adds neither a
                            // code nor quantity. For example, rows with UIDs X, X and Y, each with
                            // QTY 1, raise qty by 2 and leave the codes X and Y.
                            if (!StringUtils.isBlank(CD_UID) && !product.containsCode(CD_UID)) {
                                product.addCode(CD_UID);
                                product.INFO.INFO.add(new Info_CodeDmRead(CD_UID, dm_read));
                                product.qty += DefRest.getInt(json, "QTY");
                            }
                        }
                    }

                    // The right list is redrawn in the callback even when the fetch returns no
                    // rows.
                    mRightListView.displayObject(selectedBill);
                }
            });
        } else {
            mRightListView.displayObject(selectedBill);
        }
    }


    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
    }

    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // The top titles come from the DefSetting depart and customer names.
        mTopBrandTitle.setText(DefSetting.DS_DEPART);
        mTopStoreTitle.setText(DefSetting.DS_CUSTOMER);


        //cd_customer 대문자로
        mEtCustomer.setAllCaps(true);

        // The search popup returns a row whose CD_BILL cell carries the value written into the
        // customer field.
        mEtCustomer.setOnButtonClickListener(text -> openCustomerSearchPopup(this.root, row -> {
            mEtCustomer.setText(row.cell(DefHeader.CD_BILL).getText());
        }));

        onSetCustIDTextListener(mEtCustomer);

        // Manual barcode-plus-serial entry is passed to the reader handlers. When CD_DEPART is "V"
        // it goes to the handler at the end of this class. Otherwise it goes to the two-argument
        // onScannerRfidcode, which ignores its second argument. Both fields are cleared
        // afterwards, whatever the outcome.
        onSet88BarcodeSerialTextListener(root, mEtProductBarcode, mEtSerial, barcode -> {
            if (DefSetting.CD_DEPART.equals("V")) {
                onScannerRfidcodeDuvetica(barcode, "MENUAL");
            } else {
                onScannerRfidcode(barcode,"MENUAL");
            }
            mEtProductBarcode.setText("");
            mEtSerial.setText("");
        });

        // Send button. After confirmation, a group sale first asks whether to also send to the POS
        // and passes that answer on. Any other sale passes false, which makes both the stored and
        // the sent POS flag "N".
        mBtnTrans.setOnClickListener(v -> {
            UsDlgSimple.build(root, () -> {
                if(onGroupSale()){
                    onConfirmPosSend(this.root, (isSend) -> {
                        validateSaveOrTrans(SaveType.TRANS, isSend);
                    });
                }else{
                    validateSaveOrTrans(SaveType.TRANS, false);
                }
            }).setNegativeButton().setTitle("알림").setMsg(R.string.msg_confirm_trans).show();
        });
    }

    /**
     * Replaces the bill's local copy. Deleting first makes a re-save overwrite the rows instead of
     * duplicating them. The master records the sale type, the flags from the current checkboxes,
     * the phone field and a yyyyMMddHHmmss save stamp. YN_POS_SEND is "Y" only for a group sale
     * with isPosSend set. Afterwards the in-memory bill takes the same number, type and flags, is
     * marked applied, and the method returns true.
     */
    @Override
    protected boolean onExecuteLocalSave(final String dt_bill
            , final String cd_bill
            , final String tp_bill
            , ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill
            , final boolean isPosSend) {
        Date date = Calendar.getInstance().getTime();
        String saveTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(date);

        StaticQueryService.DFSHOP_SALE_REGIST.delete(dt_bill, cd_bill).execute();
        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster((s) -> s.newRow().add("DT_BILL", dt_bill)
                .add("CD_BILL", cd_bill)
                .add("TP_SALE", tp_bill)
                .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                .add("DS_PHONE", mEtCustomer.getText())
                .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                .add("YN_POS_SEND", (onGroupSale() && isPosSend) ? "Y" : "N")
                .add("YN_SHIP", !mChkShip.isChecked()? "N":"Y")
                .add("DM_SAVE", saveTime)
                .insert()).execute();

        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(services -> {
            // NO_LINE numbers detail rows across all products of the bill, starting at 1, rather
            // than restarting for each product.
            int lineNo = 1;
            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> p : bill.PRODUCTS) {
                // One detail row is written per code in INFO.INFO. A code starting with "88"
                // carries the product's qty minus its tag count, and every other code carries 1.
                // For example, a product with qty 5, one 88 barcode and two tags writes rows of 3,
                // 1 and 1, totalling 5.
                int tagCount = 0;
                for (Info_CodeDmRead t : p.INFO.INFO) {
                    if (!t.CODE.startsWith("88")) {
                        tagCount++;
                    }
                }
                for (Info_CodeDmRead c : p.INFO.INFO) {
                    services.newRow().add("DT_BILL", dt_bill)
                            .add("CD_BILL", cd_bill)
                            .add("CD_MARGIN", p.INFO.TEMP0)
                            .add("DS_MARGIN", p.INFO.TEMP1)
                            .add("UN_TAG", p.INFO.DS_REMARK)
                            .add("CD_STYLE", p.style)
                            .add("CD_COLOR", p.color)
                            .add("CD_SIZE", p.size)
                            .add("CD_UID", c.CODE)
                            .add("QTY", c.CODE.startsWith("88") ? p.qty - tagCount : 1) //바코드가 88일때와 아닐때
                            .add("NO_LINE", lineNo)
                            .add("DM_READ", c.DM_READ)
                            .insert();

                    lineNo++;
                }
            }
        }).execute();

        // The in-memory bill is updated to match what was just saved, so the bill list shows the
        // stored number and flags.
        bill.CD_BILL = cd_bill;
        bill.DT_BILL = dt_bill;
        bill.TP_BILL = tp_bill;
        bill.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
        bill.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
        bill.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";
        bill.INFO.DS_MSG = "저장이 완료되었습니다.";
        bill.INFO.YN_APPLY = true;

        return true;
    }

    /**
     * Builds the send list in one of two ways and posts it in a single call. With a work bill and
     * no rows, the bill is saved locally first and sent as "ONLINE" from its in-memory products.
     * With popup rows, each bill is rebuilt as "OFFLINE" from its local detail rows. When both are
     * null, the posted list is empty. Returns true only for a successful response with no error;
     * otherwise it shows a dialog and returns false.
     */
    @Override
    protected boolean onExecuteServerTrans(final Context context
            , final String dt_bill
            , final String cd_bill
            , final String tp_bill
            , RowList selectedRows
            , final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill
            , final boolean isPosSend) throws IOException {
        UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> list = new UsList<>();

        String soundMsg = "";

        // The local save runs before the post, so the master and detail rows that updateTransMst
        // and updateTransDet change later already exist.
        if (selectedRows == null && bill != null) {
            //로컬저장처리
            onExecuteLocalSave(dt_bill, cd_bill, tp_bill, bill, isPosSend);

            Bill<UsList<Sscs<Info_CodesWithTidQty>>> b = new Bill(new UsList());
            b.DT_BILL = dt_bill;
            b.CD_BILL = cd_bill;
            b.TP_BILL = tp_bill;
            b.DS_BILL = "ONLINE";
            // The generic fields carry the sale flags: DS_CUSTOMER online sale, TEMP1 phone, TEMP2
            // group, TEMP3 ship, TEMP4 small group and DS_TARGET POS send. The offline branch
            // fills the same fields from the popup columns.
            b.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
            b.TEMP1 = mEtCustomer.getText();
            b.TEMP2 = onGroupSale() ? "Y" : "N";
            b.TEMP3 = mChkShip.isChecked()? "Y":"N";
            b.TEMP4 = mChkSmallGroup.isChecked()? "Y":"N";
            b.YN_RFID = true;
            b.DS_TARGET = (onGroupSale() && isPosSend) ? "Y" : "N";

            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> p : bill.PRODUCTS) {
                Sscs<Info_CodesWithTidQty> s = new Sscs<>(p.seq, p.style, p.color, p.size);
                s.TEMP0 = p.INFO.TEMP0;
                final Sscs<Info_CodesWithTidQty> key = s;

                // Products sharing SEQ, style, color, size and margin code merge into one entry
                // whose QTY is the sum and whose CODES hold all their codes. For example,
                // quantities 2 and 1 under one key give QTY 3. Margin display is not part of this
                // key, unlike the grouping used for products.
                Sscs<Info_CodesWithTidQty> findSscs = b.INFO.get(sscs -> StringUtils.equals(sscs.SEQ, key.SEQ)
                        && StringUtils.equals(sscs.CD_STYLE, key.CD_STYLE)
                        && StringUtils.equals(sscs.CD_COLOR, key.CD_COLOR)
                        && StringUtils.equals(sscs.CD_SIZE, key.CD_SIZE)
                        && StringUtils.equals(sscs.TEMP0, key.TEMP0));

                if (findSscs == null) {
                    s.INFO = new Info_CodesWithTidQty();
                    b.INFO.add(s);
                } else {
                    s = findSscs;
                }

                s.INFO.QTY += p.qty;

                UsList<Uid> codes = new UsList<>();

                for (String code : p.getCodes()) {
                    Uid uid = new Uid();
                    uid.CD_UID = code;
                    // In-memory codes are sent with an empty INFO, while the offline branch sends
                    // each detail row's DS_TID.
                    uid.INFO = "";

                    codes.add(uid);
                }

                s.INFO.CODES.addAll(codes);
            }

            list.add(b);
        } else if (selectedRows != null) {
            for (Row row : selectedRows) {
                Bill<UsList<Sscs<Info_CodesWithTidQty>>> b = new Bill(new UsList());
                // The TP_WORK text "판매" becomes "1", and any other text becomes "2". DS_CUSTOMER,
                // TEMP5, TEMP4, TEMP6, TEMP3 and TEMP7 are the popup columns that the offline
                // redraw filled with online sale, group, ship, small group, save stamp and POS
                // send. Any POS value other than "Y" is sent as "N".
                b.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
                b.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                b.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                b.DS_BILL = "OFFLINE";
                b.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText();
                b.TEMP1 = row.cell(DefHeader.TEMP1).getText();
                b.TEMP2 = row.cell(DefHeader.TEMP5).getText();
                b.TEMP3 = row.cell(DefHeader.TEMP4).getText();
                b.TEMP4 = row.cell(DefHeader.TEMP6).getText();
                b.DT_TARGET = row.cell(DefHeader.TEMP3).getText();
                b.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
                b.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N";
                
                // Each local detail row adds its QTY and one code, using the same merge key as the
                // online branch.
                JsonArray master = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(b.DT_BILL, b.CD_BILL).execute();

                for (JsonElement js : master) {
                    //offline 인 경우
                    Sscs<Info_CodesWithTidQty> s = new Sscs(js);
                    s.TEMP0 = DefRest.getString(js, "CD_MARGIN");
                    final Sscs<Info_CodesWithTidQty> key = s;

                    Sscs<Info_CodesWithTidQty> findSscs = b.INFO.get(sscs -> StringUtils.equals(sscs.SEQ, key.SEQ)
                            && StringUtils.equals(sscs.CD_STYLE, key.CD_STYLE)
                            && StringUtils.equals(sscs.CD_COLOR, key.CD_COLOR)
                            && StringUtils.equals(sscs.CD_SIZE, key.CD_SIZE)
                            && StringUtils.equals(sscs.TEMP0, key.TEMP0));

                    if (findSscs == null) {
                        s.INFO = new Info_CodesWithTidQty();
                        b.INFO.add(s);
                    } else {
                        s = findSscs;
                    }

                    s.INFO.QTY += DefRest.getInt(js, "QTY");
                    Uid uid = new Uid();
                    uid.CD_UID = Rest.getString(js, "CD_UID");
                    uid.INFO = Rest.getString(js, "DS_TID");

                    s.INFO.CODES.add(uid);
                }

                list.add(b);
            }
        }

        // The response carries an overall YN_APPLY plus one result per bill. An overall rejection
        // counts as an error even when every bill is applied.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(list).execute();

        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> sendResult = response.body();
            boolean isError = !sendResult.YN_APPLY ? true : false;

            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> info : sendResult.INFO) {
                //전송 팝업-오프라인
                if (selectedRows != null) {
                    // Popup rows are matched to results by DT_BILL and CD_BILL. An applied row
                    // gets its check cell set to "F" and disabled, is marked sent and receives the
                    // transfer date. Every matched row shows the server remark.
                    Row row = selectedRows.row(r -> {
                                return info.DT_BILL.equals(r.cell(DefHeader.DT_BILL).getText())
                                        && info.CD_BILL.equals(r.cell(DefHeader.CD_BILL).getText());
                            }
                    );

                    if (info.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                        row.cell(DefHeader.Check).setText("F");
                        row.cell(DefHeader.Check).getProperties().setEnable(false);
                        row.cell(DefHeader.YN_TRANS).setText("Y");
                        row.cell(DefHeader.DT_TRANS).setText(info.DT_TRANS);

                    } else {
                        row.setErrorBackgroundColor();
                        isError = true;
                    }

                    row.cell(DefHeader.DS_TRANS).setText(info.INFO.DS_REMARK);

                } else {
                    if (!info.INFO.YN_APPLY) {
                        isError = true;
                    }
                }

                //전표목록
                if (selectedRows == null && bill != null) {
                    // Results whose remark contains any of the listed marker texts are handled
                    // differently. Such a bill stays in the list, updated with the current
                    // checkbox flags and a shortened remark, and its local rows are not marked
                    // sent. Any other result removes the sent bill from mBillList and ensures
                    // there is a "(NEW)" bill at index 0.
                    if (!StringUtils.containsAny(info.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> b = mBillList.find(bi -> StringUtils.equals(bi.DT_BILL, info.DT_BILL)
                                && StringUtils.equals(bi.CD_BILL, info.CD_BILL));

                        if (b != null) {
                            b.INFO.DS_MSG = info.INFO.DS_REMARK;
                            mBillList.remove(b);
                        }

                        // A new "(NEW)" bill is added only when the list is empty or its first
                        // bill is not already "(NEW)". Its number is the sent bill's CD_BILL plus
                        // one, so "7" gives "8".
                        if (mBillList.size() <= 0 || !mBillList.get(0).DS_BILL.equals("(NEW)")) {
                            b = getNewBillInfoInstance();
                            b.DT_BILL = bill.DT_BILL;
                            b.DS_BILL = "(NEW)";
                            b.CD_BILL = String.valueOf(Integer.parseInt(bill.CD_BILL) + 1);
                            mBillList.add(0, b);
                        }
                    } else {
                        //로컬 전송정보 수정
                        bill.CD_BILL = cd_bill;
                        bill.DT_BILL = dt_bill;
                        bill.TP_BILL = tp_bill;
                        bill.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
                        bill.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
                        bill.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";


                        // The message keeps at most 20 characters, so a 30-character remark is cut
                        // to its first 20.
                        bill.INFO.DS_MSG = (info.INFO.DS_REMARK.length() > 20) ? info.INFO.DS_REMARK.substring(0, 20) : info.INFO.DS_REMARK;
                        bill.INFO.YN_APPLY = true;
                    }
                }

                // The local master and detail rows are marked sent, with the server's CD_TARGET
                // and DT_TRANS, for every result without a marker text, whether or not that bill's
                // YN_APPLY is set.
                if (!StringUtils.containsAny(info.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(info.CD_TARGET, true, info.DT_TRANS, info.INFO.DS_REMARK, info.DT_BILL, info.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(info.CD_TARGET, info.DT_BILL, info.CD_BILL).execute();
                }
            }

            // The error dialog's top list has one row per returned bill, and selecting a row fills
            // the bottom list with that bill's product remarks. In popup mode each row also shows
            // the applied and unapplied counts from TEMP1 and TEMP2. In work-bill mode the title
            // shows the counts of the first result, and refreshData is posted to the UI thread.
            if (isError) {
                UsDlgListView.build(context, (dialog, listView) -> {
                    UsListView prods = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                    // The bottom list has zero height and weight 1, so it takes the remaining
                    // height of the dialog.
                    prods.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                    prods.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                            .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));

                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                            .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                            .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                                prods.clear();
                                Bill<Info_TransProducts<Ds_Product<Info_Remark>>> transBill = newRow.getTag();

                                for (Ds_Product<Info_Remark> ds_product : transBill.INFO.PRODUCTS) {
                                    Row productRow = prods.newRow();
                                    productRow.cell(DefHeader.DS_REMARK).setText(ds_product.INFO.DS_REMARK);
                                    productRow.cell(DefHeader.CD_PROD).setText(ds_product.DS_PRODUCT);
                                }

                                prods.notifyDataSetChanged();
                            })
                            .isSelectRow(true));
                    for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> info : sendResult.INFO) {
                        String result = "전표결과" + " [판매반영 수량: " + Integer.parseInt(info.TEMP1) + "/미반영 수량: " + Integer.parseInt(info.TEMP2) + "]";

                        Row r = listView.newRow();
                        r.cell(DefHeader.DT_BILL).setText(info.DT_BILL);
                        r.cell(DefHeader.CD_BILL).setText(info.CD_BILL);
                        r.cell(DefHeader.DS_TRANS).setText(info.INFO.DS_REMARK + (selectedRows == null ? "" : "\n" + result));
                        r.setTag(info);

                        if (info.INFO.YN_APPLY) {
                            r.setSuccessBackgroundColor();
                        } else {
                            r.setErrorBackgroundColor();
                        }
                    }
                    listView.notifyDataSetChanged();

                    if(selectedRows == null){
                        ((Activity) context).runOnUiThread(() -> {
                            super.refreshData();
                        });

                    }

                }).setTitle("전송결과"+ (selectedRows == null ? " ["+"판매반영 수량 : "+sendResult.INFO.get(0).TEMP1+"/미반영 수량 : "+sendResult.INFO.get(0).TEMP2+"]" : soundMsg))
                        .removeNegativeButton().show();

                // After the error dialog the method returns false, even though the applied bills
                // were already updated above.
                return false;
            } else {
                return true;
            }
        } else {
            // For an unsuccessful HTTP response the error body text is shown and the method falls
            // through to return false.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
        }

        return false;
    }

    @Override
    public void onScannerStart() {
        super.onScannerStart();
    }

    @Override
    public void onScannerStop() {
        super.onScannerStop();
    }

    /**
     * 판매전환 이 선택되있을때에 스캔방지.
     * <p>
     * 스캔, 리딩, 키인 모두에 방어로직작동
     */
    @Override
    public void onScannerBarcode(String barcode) {
        // scanCheck returns null to continue, an empty string to reject the scan silently, or a
        // message to show before rejecting it.
        String msg = scanCheck(barcode, "", ScanType.SCAN);

        if (msg != null) {
            if (!msg.equals("")) {
                toastOrDlgShowWithSound(true, false, msg);
            }
            return;
        }

        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success) {
            return;
        }

        // A scan is refused while any background task is running, so only one product lookup can
        // be pending at a time.
        if (UsAsync.isRunning()) {
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));
            return;
        }

        // A product barcode is looked up or counted. A 32-character code goes to the RFID handler.
        // Other lengths accepted by UsCommon's length check go to the handler at the end of this
        // class.
        if (DefBarcodeSpec.PRODUCT.is(barcode)) {
            final CDS selectedCds = mSpnTpMargin.getSelectedCDS();

            final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();
            // An existing product matches only when it already holds this barcode under the same
            // margin code and margin display. A match only raises qty, so one 88 code scanned
            // three times gives one product with qty 3 and a single code.
            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = bill.PRODUCTS.find(p -> p.getCodes().contains(barcode)
                    && StringUtils.equals(p.INFO.TEMP0, selectedCds.getCode())
                    && StringUtils.equals(p.INFO.TEMP1, selectedCds.getDisplay())
            );

            if (product != null) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                product.qty += 1;
                mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);
                mLeftListView.displayObject(bill);
                mRightListView.displayObject(bill);
            } else {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                    @Override
                    public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        List<String> depart = null;
                        // With more than one assigned customer depart, the lookup covers all of
                        // their CD_DEPART values. Otherwise it uses the single-shop lookup.
                        if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                            depart = new ArrayList<>();
                            for (CustomerDepart depa : DefSetting.ASSIGNED_CUSTOMER_DEPARTS) {
                                depart.add(depa.CD_DEPART);
                            }
                            return DefStaticQueryService.CMN.getProductByBarcodeMultiShop(barcode, depart).execute();
                        } else {
                            return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                        }
                    }

                    @Override
                    protected void onPostExecute(JsonObject result) {
                        if (result != null) {
                            // Products flagged YN_RFID are rejected here with a message and are
                            // not added.
                            if (DefRest.getBool(result, "YN_RFID")) {
                                toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                            } else {
                                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();

                                Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(result);

                                // The new product starts with this code and qty raised by 1, takes
                                // its margin from the spinner and its remark from UN_TAG, and
                                // records the read time both in dm_read and in its code list.
                                product.dm_read = System.currentTimeMillis();
                                product.addCode(barcode);
                                product.qty += 1;

                                product.INFO = new Info_Remark<>();
                                product.INFO.TEMP0 = selectedCds.getCode();
                                product.INFO.TEMP1 = selectedCds.getDisplay();

                                product.INFO.INFO = new UsList<>();
                                product.INFO.DS_REMARK = Rest.getString(result, "UN_TAG");
                                product.INFO.INFO.add(new Info_CodeDmRead(barcode, product.dm_read));

                                bill.PRODUCTS.add(product);

                                mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);
                                mLeftListView.displayObject(bill);
                                mRightListView.displayObject(bill);
                            }

                        }
                    }
                });
            }
        } else if (barcode.length() == 32) {
            // The fail sound plays when the RFID handler adds nothing, for example on a repeated
            // tag or a failed lookup.
            if (!onScannerRfidcode(barcode)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        } else if (UsCommon.isDuveticaCodeLength(barcode)) {
            if(!onScannerRfidcodeDuvetica(barcode, "")){
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode, String data) {
       return onScannerRfidcode(rfidcode);
    }

    /**
     * Converts an RFID tag to an 88 barcode, looks up the product and adds the tag to the current
     * bill. Returns the right-list display result on success. Returns false when the check fails,
     * the sale-success type is selected, the conversion fails, the tag is already in the bill or
     * the lookup gives nothing.
     */
    @Override
    public boolean onScannerRfidcode(String barcode) {
        String msg = scanCheck(barcode, "", ScanType.READING);

        if (msg != null) {
            if (!msg.equals("")) {
                toastOrDlgShowWithSound(true, false, msg);
            }
            return false;
        }

        //RFID 코드 너비인 경우 && 판매에서만 정상 처리
        if (barcode.length() >= 32 && mRgSaleType.getCheckedId() != R.id.rb_type_sale_success) {
            String code88 = UsCommon.convertTo88Barcode(barcode);

            if (code88 != null && code88.startsWith("88")) {
                ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();

                // The duplicate check covers every product of the bill, not only the product the
                // tag would merge into.
                if (bill.PRODUCTS.contains(p -> p.containsCode(barcode))) {
                    return false;
                }

                JsonObject result = ProductUtil.convertBarcode(code88);
                if (result != null) {
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(result);
                    product.dm_read = System.currentTimeMillis();
                    final CDS selectedCds = mSpnTpMargin.getSelectedCDS();

                    // A tag merges into an existing product with the same style, color, size and
                    // margin selection, which can be a product first created by a barcode scan.
                    // Each new tag adds 1 to qty.
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> findProduct = bill.PRODUCTS.find(p -> StringUtils.equals(p.style, product.style)
                            && StringUtils.equals(p.color, product.color)
                            && StringUtils.equals(p.size, product.size)
                            && StringUtils.equals(p.INFO.TEMP0, selectedCds.getCode())
                            && StringUtils.equals(p.INFO.TEMP1, selectedCds.getDisplay()));
                    if (findProduct == null) {
                        product.addCode(barcode);
                        product.qty += 1;

                        product.INFO = new Info_Remark<>();
                        product.INFO.TEMP0 = selectedCds.getCode();
                        product.INFO.TEMP1 = selectedCds.getDisplay();
                        product.INFO.INFO = new UsList<>();
                        product.INFO.DS_REMARK = Rest.getString(result, "UN_TAG");
                        product.INFO.INFO.add(new Info_CodeDmRead(barcode, product.dm_read));

                        bill.PRODUCTS.add(product);
                    } else {
                        if (!findProduct.getCodes().contains(barcode)) {
                            findProduct.addCode(barcode);
                            findProduct.qty += 1;
                            findProduct.INFO.INFO.add(new Info_CodeDmRead(barcode, System.currentTimeMillis()));
                        }
                    }

                    mLeftListView.displayObject(bill);
                    // The text uses the freshly looked-up product, which has the same style, color
                    // and size as any product it merged into.
                    mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);

                    return mRightListView.displayObject(bill);
                }
            }
        }

        return false;
    }

    /**
     * Key-in path. rfidcode must be 13 characters and serial 7, and convertRfidBarcode combines
     * them. Unlike the reader path, merging uses only style, color and size, and a new product
     * gets no margin fields.
     */
    @Deprecated
    protected void onKeyIn(final String rfidcode, final String serial) {
        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success) {
            return;
        }

        String msg = scanCheck(rfidcode, serial, ScanType.KEYIN);

        if (msg != null) {
            if (!msg.equals("")) {
                toastOrDlgShowWithSound(true, false, msg);
            }
            return;
        }

        if (StringUtils.isEmpty(rfidcode) || StringUtils.isEmpty(serial)
                || rfidcode.length() != 13 || serial.length() != 7) {
            toastOrDlgShowWithSound(true, false, "RFID코드 혹은 SERIAL번호를 확인해주세요.");
            return;
        }
        String barcode = UsCommon.convertRfidBarcode(rfidcode, serial);

        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();

        // A code already in the bill is ignored without a message.
        Product<Info_Remark<UsList<Info_CodeDmRead>>> findProduct = bill.PRODUCTS.find(p -> p.getCodes().contains(barcode));

        if (findProduct != null) {
            return;
        }

        JsonObject json = ProjectManager.onScannerSettingListener().onConvertBarcodeToProduct(rfidcode);
        // A product is added only when the combined code is non-empty and the lookup returns a
        // product. Otherwise the invalid-code message is shown.
        if (!barcode.isEmpty() && json != null) {
            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(json);
            product.dm_read = System.currentTimeMillis();

            Product<Info_Remark<UsList<Info_CodeDmRead>>> styleInfo = bill.PRODUCTS.find(p -> StringUtils.equals(p.style, product.style)
                    && StringUtils.equals(p.color, product.color)
                    && StringUtils.equals(p.size, product.size));

            if (styleInfo == null) {
                product.addCode(barcode);
                product.qty += 1;

                product.INFO = new Info_Remark<>();
                product.INFO.INFO = new UsList<>();
                product.INFO.DS_REMARK = Rest.getString(json, "UN_TAG");
                product.INFO.INFO.add(new Info_CodeDmRead(barcode, product.dm_read));

                bill.PRODUCTS.add(product);
            } else {
                styleInfo.addCode(barcode);
                styleInfo.qty += 1;
                styleInfo.INFO.INFO.add(new Info_CodeDmRead(barcode, System.currentTimeMillis()));
            }

            mLeftListView.displayObject(bill);
            mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);

            mRightListView.displayObject(bill);

        } else {
            toastOrDlgShowWithSound(true, false, "유효하지 않은 RFID코드 혹은 SERIAL번호 입니다.");
        }

    }

    /**
     * Each code of an accepted length becomes its own product, with the code as its style, empty
     * color and size, qty 1 and the current margin selection. Returns false when the check fails,
     * the sale-success type is selected, the length does not match or the code is already in the
     * bill. Otherwise it returns the right-list display result.
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String dm_read) {
        String msg = scanCheck(barcode, "", ScanType.READING);

        if (msg != null) {
            if (!msg.equals("")) {
                toastOrDlgShowWithSound(true, false, msg);
            }
            return false;
        }

        if (UsCommon.isDuveticaCodeLength(barcode) && mRgSaleType.getCheckedId() != R.id.rb_type_sale_success) {
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();

            // Because every product holds exactly one code here, this check is the only thing that
            // stops the same code from being counted twice.
            if (bill.PRODUCTS.contains(p -> p.containsCode(barcode))) {
                return false;
            }

            final CDS selectedCds = mSpnTpMargin.getSelectedCDS();

            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(barcode, "", "");

            product.addCode(barcode);
            product.dm_read = System.currentTimeMillis();
            product.qty = 1;

            product.INFO = new Info_Remark<>();
            product.INFO.TEMP0 = selectedCds.getCode();
            product.INFO.TEMP1 = selectedCds.getDisplay();
            product.INFO.INFO = new UsList<>();
            product.INFO.INFO.add(new Info_CodeDmRead(barcode, product.dm_read));

            bill.PRODUCTS.add(product);

            mLeftListView.displayObject(bill);

            return mRightListView.displayObject(bill);
        } else {
            return false;
        }
    }
}
