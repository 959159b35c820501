/*
 * Lets the user build sale bills on a tablet by scanning product barcodes and RFID tags, save each
 * bill to a local database, and send bills to a server. Bills live in the inherited mBillList. An
 * unsaved bill is marked by DS_BILL "(NEW)", and a saved bill loads its product lines from local
 * detail rows the first time it is selected in the left list. Product lines are merged by style,
 * color, size and margin. Each line keeps its scanned codes with read times, plus a margin code
 * and text. Sending always saves the current bill locally first, then posts one request and marks
 * transmitted bills in the local tables. A separate transmit popup lists local or server bills,
 * and its selected rows can be resent, deleted or cancelled.
 */
package com.ixmenex.fnf.formV2;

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
import com.ixmenex.common.dialog.AbstListenDialog;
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
 * Implements the base sale form's hooks and the ShopSaleLocalWork callbacks. The views and state
 * it uses, such as mBillList, mLeftListView, mRightListView, the checkboxes and root, are not
 * declared here, so they are inherited from AbstForm_Def_Tablet_Sale_Regist.
 */
public class Form_Tablet_Sale_Regist_v2 extends AbstForm_Def_Tablet_Sale_Regist implements ShopSaleLocalWork {


    //송신목록 새로고침
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String DT_FROM, String DT_TO, Boolean isOnlineTrans) throws IOException {

        // Fills the transmit popup with one row per bill in DT_FROM..DT_TO. The online branch
        // shows bills the server already holds, so every row is marked YN_TRANS "Y". The offline
        // branch reads the local master table. The TEMP columns mean different things in each
        // branch: TEMP0 is the server's CD_TARGET or the local CD_SERVERBILL, and TEMP3 is
        // DT_TARGET or the local DM_SAVE. Only an unsuccessful HTTP response returns false.
        if (isOnlineTrans) {
            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(DT_FROM, DT_TO).execute();
            if (response.isSuccessful()) {
                for (Bill bill : response.body()) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                    row.cell(DefHeader.TP_WORK).setText(bill.TP_BILL);
                    //null일경우 처리 해줘야함.
                    row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(bill.CD_CUSTOMER) ? "N" : bill.CD_CUSTOMER);
                    // Blank customer fields become "N", so these cells always hold a flag-like
                    // value instead of an empty string.
                    row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(bill.DS_CUSTOMER) ? "N" : bill.DS_CUSTOMER);
                    // TOTAL_QTY is an int on the server bill, so it is written with setIntText.
                    // The local branch writes the raw QTY text instead.
                    row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);
                    row.cell(DefHeader.TP_PRODUCT).setText(bill.TEMP3);
                    row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                    // The DS_TRANS column takes the server bill's TEMP0, not a field named
                    // DS_TRANS.
                    row.cell(DefHeader.DS_TRANS).setText(bill.TEMP0);
                    row.cell(DefHeader.TEMP0).setText(bill.CD_TARGET);
                    row.cell(DefHeader.TEMP1).setText(bill.TEMP1);
                    row.cell(DefHeader.TEMP2).setText(bill.TEMP2);
                    row.cell(DefHeader.TEMP3).setText(bill.DT_TARGET);
                    row.cell(DefHeader.TEMP7).setText(bill.DS_TARGET);
                }
            } else {
                return false;
            }
        } else {
            // Reached only when isOnlineTrans is false, so the local query always receives false
            // here.
            JsonArray array = StaticQueryService.DFSHOP_SALE_REGIST.getTransList(DT_FROM, DT_TO, isOnlineTrans).execute();
            for (JsonElement e : array) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(e, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(e, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(e, "CD_BILL");
                row.cell(DefHeader.TP_WORK).setText(e, "TP_SALE");
                //null일경우 처리 해줘야함.
                String temp5 = Rest.getString(e,"YN_GROUP");
                // Blank group and small-group flags default to "N". onExecuteServerTrans later
                // forwards TEMP5 and TEMP6 as the request bill's TEMP2 and TEMP4.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(temp5) ? "N" : temp5);
                String temp6 = Rest.getString(e,"YN_SMALL_GROUP");
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(temp6) ? "N" : temp6);
                row.cell(DefHeader.QT).setText(e, "QTY");
                row.cell(DefHeader.TP_PRODUCT).setText(e, "DS_WORKTYPE");
                row.cell(DefHeader.DT_TRANS).setText(e, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(e, "DS_TRANS");
                // TEMP0 holds the server bill number. The cancel path reads it back as CD_TARGET.
                row.cell(DefHeader.TEMP0).setText(e, "CD_SERVERBILL");
                row.cell(DefHeader.TEMP1).setText(e, "DS_PHONE");
                row.cell(DefHeader.TEMP2).setText(e, "DS_NOTE");
                // TEMP3 holds the yyyyMMddHHmmss save stamp written by onExecuteLocalSave.
                // Row-mode sending passes it on as DT_TARGET.
                row.cell(DefHeader.TEMP3).setText(e, "DM_SAVE");
                row.cell(DefHeader.TEMP4).setText(e, "YN_SHIP");
                // In the local branch the DS_CUSTOMER column carries the online-sale flag, not a
                // customer name. Sending copies it into the bill's DS_CUSTOMER.
                row.cell(DefHeader.DS_CUSTOMER).setText(e, "YN_ONLINE");
                // TEMP7 carries the local POS-send flag. onExecuteServerTrans treats only an exact
                // "Y" as yes.
                row.cell(DefHeader.TEMP7).setText(e, "YN_POS_SEND");
            }
        }
        return true;
    }

    //서버 전송
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList selectedRows) throws IOException {
        // Passing rows with a null bill selects the row mode of onExecuteServerTrans. In that mode
        // each selected bill is rebuilt from its local detail rows instead of from memory.
        return onExecuteServerTrans(context, null, null, null, selectedRows, null, false);
    }

    /**
     * Deletes the local master and detail data of each selected bill, keyed by DT_BILL and
     * CD_BILL. It always returns true, even for an empty selection, which deletes nothing.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> selectedRows) throws IOException {
        for (Row row : selectedRows) {
            StaticQueryService.DFSHOP_SALE_REGIST.delete(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText()).execute();
        }
        return true;
    }

    //송신취소
    @Override
    @Deprecated
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> selectedRows) throws IOException {
        // Builds one delete request per selected popup row, using the columns filled by
        // onTransPopupRequestReDraw.
        UsList<Bill> deleteList = new UsList<>();
        for (Row row : selectedRows) {
            Bill bill = new Bill<>();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bill.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            // A work type equal to the Korean sale label maps to TP_BILL "1"; anything else maps
            // to "2". The row-mode send uses the same mapping.
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            // The TP_PRODUCT cell is read as a boolean for YN_RFID.
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
            deleteList.add(bill);
        }


        // The server answers with one result per bill. For each applied bill, the local master and
        // detail transmit fields are overwritten with blank values and a false flag, while the
        // master keeps the returned DS_MSG. A bill that is not applied stays untouched locally and
        // sets isError.
        Response<UsList<Bill<Info_Apply>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(deleteList).execute();
        if (response.isSuccessful()) {
            boolean isError = false;
            for (Bill<Info_Apply> bill : response.body()) {
                if (bill.INFO.YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false ,"",bill.INFO.DS_MSG, bill.DT_BILL,bill.CD_TARGET, bill.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", bill.DT_BILL,bill.CD_TARGET, bill.CD_BILL).execute();
                } else {
                    isError = true;
                }
            }

            // When any bill failed, a dialog lists every returned bill colored by result, and the
            // method returns false. When all bills were applied, no dialog appears and the method
            // returns true.
            if (isError) {
                UsDlgListView.build(context, (dialogView, listView) -> {
                    listView.setAdapter(adapter -> adapter
                            .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                    for (Bill<Info_Apply> bill : response.body()) {
                        Row row = listView.newRow();
                        row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                        // The bill column joins target and bill numbers with a dash; for example,
                        // target "A1" and bill "12" display as "A1-12".
                        row.cell(DefHeader.CD_BILL).setText(bill.CD_TARGET+"-"+bill.CD_BILL);
                        row.cell(DefHeader.DS_REMARK).setText(bill.INFO.DS_MSG);
                        if (bill.INFO.YN_APPLY)
                            row.setSuccessBackgroundColor();
                        else
                            row.setErrorBackgroundColor();
                    }
                })
                        .setTitle(R.string.dlg_title_delete_result)
                        .removeNegativeButton()
                        .show();
                return false;
            }
        } else {
            // An unsuccessful HTTP response returns false without showing any dialog.
            return false;
        }

        return true;
    }

    /**
     * Stores products only for an unsaved "(NEW)" work bill that has at least one product. It
     * returns false in every other case, so nothing is written to out_state.
     */
    @Override
    protected boolean saveState(JsonObject out_state) {

        if (PREVIOUS_WORKBILL == null || !PREVIOUS_WORKBILL.DS_BILL.equals("(NEW)") || PREVIOUS_WORKBILL.PRODUCTS.size() <= 0)
            return false;

        // The key must match the one restoreState reads.
        out_state.add("RESTORE_PRODUCT_LIST", PREVIOUS_WORKBILL.PRODUCTS.toJsonArray());
        return true;
    }


    /**
     * Restores products only into a current bill that is still "(NEW)". The TypeToken keeps the
     * full generic type, so Gson rebuilds each entry as a Product with Info_Remark info, which the
     * scan and save code expect. Both lists are then redrawn from the bill.
     */
    @Override
    protected void restoreState(JsonObject in_state) {
        ProductBill bill = getCurrentWorkBill();
        if (bill != null && bill.DS_BILL.equals("(NEW)")) {
            bill.PRODUCTS = new Gson().fromJson(in_state.getAsJsonArray("RESTORE_PRODUCT_LIST"), new TypeToken<ProductList<Info_Remark<UsList<Info_CodeDmRead>>>>() {}.getType());
            mLeftListView.displayObject(bill);
            mRightListView.displayObject(bill);
        }
    }

    //미판매 모두 가져오기
    @Override
    protected void onInitializeBillInfo(String DT_TRANS_DATA, boolean byProcess) {
        // Loads bill masters in the background and merges them into mBillList. byProcess disables
        // manual barcode, serial and customer input for the duration and skips updateRecentBill
        // afterwards.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            // The master rows are kept on the callback object, so doInBackground can report
            // whether the query produced an array.
            JsonArray MASTERS;

            @Override
            protected void onPreExecute() {
                // The input fields are enabled exactly when byProcess is false, so an automatic
                // load locks them and a manual load unlocks them.
                onCustomerDepartChanged();
                mEtProductBarcode.setEditEnable(!byProcess);
                mEtSerial.setEditEnable(!byProcess);
                mEtSerial.setButtonEnabled(!byProcess);
                mEtCustomer.setButtonEnabled(!byProcess);
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> productBill;

                // A master row with an empty or null DT_BILL describes the next unsaved slot, and
                // only its CD_BILL and DT_WORK are used. Every other row becomes a saved bill
                // appended to mBillList.
                MASTERS = StaticQueryService.DFSHOP_SALE_REGIST.getMasters(DT_TRANS_DATA, byProcess).execute();
                for (JsonElement e : MASTERS) {
                    String DT_BILL = Rest.getString(e, "DT_BILL");
                    String CD_BILL = Rest.getString(e, "CD_BILL");
                    String DT_WORK = Rest.getString(e, "DT_WORK");

                    if (StringUtils.isAllEmpty(DT_BILL)) {
                        // Reuses the existing "(NEW)" bill if there is one, so repeated loads
                        // never add a second unsaved slot.
                        productBill = mBillList.find(o -> o.DS_BILL.equals("(NEW)"));
                        if (productBill == null) {
                            productBill = getNewBillInfoInstance(); //빈 필드 생성
                            mBillList.add(productBill);
                        }
                        // The unsaved bill's DT_BILL is set to the work date because it has no
                        // bill date of its own yet.
                        productBill.DT_BILL = DT_WORK;
                        productBill.CD_BILL = CD_BILL;
                        productBill.DT_WORK = DT_WORK;
                    } else {
                        // DS_BILL is built as DT_BILL-CD_BILL; for example, "D" and "7" give
                        // "D-7". Only unsaved bills keep "(NEW)".
                        productBill = new ProductBill<>();
                        productBill.DT_BILL = DT_BILL;
                        productBill.CD_BILL = CD_BILL;
                        productBill.DS_BILL = DT_BILL + "-" + CD_BILL;
                        // The model fields are reused as flags: DS_CUSTOMER is the online flag,
                        // TEMP0 the group flag, TEMP1 the phone, TEMP2 the note, TEMP3 the ship
                        // flag and TEMP4 the small-group flag. onLeftRowSelectedChange copies
                        // these into the form controls.
                        productBill.DS_CUSTOMER = Rest.getString(e, "YN_ONLINE");
                        productBill.DT_WORK = DT_WORK;
                        productBill.TP_BILL = Rest.getString(e, "TP_SALE");
                        productBill.YN_RFID = Rest.getBool(e, "YN_RFID");
                        productBill.TEMP0 = Rest.getString(e, "YN_GROUP");
                        productBill.TEMP1 = Rest.getString(e, "DS_PHONE");
                        productBill.TEMP2 = Rest.getString(e, "DS_NOTE");
                        productBill.TEMP3 = Rest.getString(e, "YN_SHIP");
                        String temp4 = Rest.getString(e, "YN_SMALL_GROUP");
                        // A blank small-group flag defaults to "N", matching the transmit popup.
                        productBill.TEMP4 = StringUtils.isBlank(temp4) ? "N" : temp4;
                        productBill.TOTAL_QTY = Rest.getInt(e, "TOTAL_QTY");
                        // The product list starts empty so that onLeftRowSelectedChange fetches
                        // the details on first selection.
                        productBill.PRODUCTS = new ProductList<>();
                        // Loaded bills count as applied, and their last transmit message is shown
                        // as DS_MSG.
                        productBill.INFO = new Info_Apply(); // 서버전송 결과
                        productBill.INFO.YN_APPLY = true;
                        productBill.INFO.DS_MSG = Rest.getString(e, "DS_TRANS");
                        mBillList.add(productBill);
                    }
                }
                return MASTERS != null;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                // On failure a Korean error message asks the user to retry. On success the lists
                // refresh and the first left row is selected.
                if (!isSuccess) {
                    toastOrDlgShowWithSound(false, false, "전표목록 조회에 실패했습니다.\n다시 시도해주세요.");
                } else {
                    if (!byProcess)
                        updateRecentBill();

                    refreshData();

                    mLeftListView.setSelectedRow(0);
                }
            }
        });
    }


    @Override
    protected void onLeftRowSelectedChange(Row row) {
        // The left row's tag is the ProductBill it displays. Its flag fields set the online, ship
        // and small-group checkboxes and the customer field. A blank flag unchecks its box, a
        // blank phone clears the field, and a null tag leaves the controls as they are.
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = (ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>) row.getTag();



        if (bill != null) {
            if (!StringUtils.isBlank(bill.DS_CUSTOMER)) {
                mChkOnlineSale.setChecked(bill.DS_CUSTOMER.equals("Y"));
            }else {
                mChkOnlineSale.setChecked(false);
            }

            if (!StringUtils.isBlank(bill.TEMP3)){
                mChkShip.setChecked(bill.TEMP3.equals("Y"));
            }else {
                mChkShip.setChecked(false);
            }

            if (!StringUtils.isBlank(bill.TEMP4)) {
                mChkSmallGroup.setChecked(bill.TEMP4.equals("Y"));
            } else {
                mChkSmallGroup.setChecked(false);
            }
            if (!StringUtils.isBlank(bill.TEMP1)) {
                mEtCustomer.setText(bill.TEMP1);
            } else {
                mEtCustomer.setText("");
            }
        }

        // Details are fetched from the local database only for saved bills whose product list is
        // still empty. A bill whose query returns no rows stays empty and is queried again on the
        // next selection.
        if (bill != null && !bill.DS_BILL.equals("(NEW)") && bill.PRODUCTS.size() == 0) {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                @Override
                public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    return StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(bill.DT_BILL, bill.CD_BILL).execute();
                }

                @Override
                protected void onPostExecute(JsonArray detailList) {
                    // Detail rows are folded into product lines keyed by style, color, size,
                    // margin code and margin text. For example, two rows with the same key, UIDs
                    // U1 and U2 and QTY 1 each become one product with qty 2 and both codes.
                    if (detailList != null && detailList.size() != 0) {
                        for (JsonElement e : detailList) {
                            String DS_MARK = Rest.getString(e, "UN_TAG");
                            String CD_UID = Rest.getString(e, "CD_UID");
                            String CD_STYLE = Rest.getString(e, "CD_STYLE");
                            String CD_COLOR = Rest.getString(e, "CD_COLOR");
                            String CD_SIZE = Rest.getString(e, "CD_SIZE");
                            String CD_MARGIN = DefRest.getString(e, "CD_MARGIN");
                            String DS_MARGIN = DefRest.getString(e, "DS_MARGIN");
                            long DM_READ = Rest.getLong(e, "DM_READ");

                            // Each row first becomes a candidate product with an empty code list.
                            // It is kept only when no line with the same key exists yet.
                            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(e);

                            product.INFO = new Info_Remark<>(); //INFO : 태깅시 임의로 주입될 DS_REMARK
                            product.INFO.INFO = new UsList<>();

                            product.INFO.TEMP0 = CD_MARGIN;
                            product.INFO.TEMP1 = DS_MARGIN;

                            // The margin code and text sit in INFO.TEMP0 and INFO.TEMP1, so both
                            // must match for a row to merge into an existing line.
                            Product<Info_Remark<UsList<Info_CodeDmRead>>> innerProd = bill.PRODUCTS.find((item) -> StringUtils.equals(item.style, CD_STYLE)
                                    && StringUtils.equals(item.color, CD_COLOR)
                                    && StringUtils.equals(item.size, CD_SIZE)
                                    && StringUtils.equals(item.INFO.TEMP0, CD_MARGIN)
                                    && StringUtils.equals(item.INFO.TEMP1, DS_MARGIN));

                            if (innerProd != null)
                                product = innerProd;
                            else
                                bill.PRODUCTS.add(product);
                            
                            // The remark is overwritten by every row of the line, so the last
                            // row's UN_TAG wins.
                            product.INFO.DS_REMARK = DS_MARK;

                            // A row with a blank UID, or a UID already on the line, adds neither a
                            // code nor its QTY. Only the first row per UID counts.
                            if (!StringUtils.isBlank(CD_UID) && !product.containsCode(CD_UID)) {
                                product.addCode(CD_UID);
                                product.INFO.INFO.add(new Info_CodeDmRead(CD_UID, DM_READ));
                                product.qty += DefRest.getInt(e, "QTY");
                            }
                        }
                    }
                    // The right list is redrawn even when no detail rows came back.
                    mRightListView.displayObject(bill);
                }
            });
        } else {
            // Bills that are unsaved or already loaded are shown directly without a query. A null
            // bill is passed through as is.
            mRightListView.displayObject(bill);
        }
    }

    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
        // The header titles come from the globally configured depart and customer names.
        mTopBrandTitle.setText(DefSetting.DS_DEPART);
        mTopStoreTitle.setText(DefSetting.DS_CUSTOMER);

        mEtCustomer.setAllCaps(true); //대문자 설정

        // The customer search popup returns a row whose CD_BILL cell holds the chosen customer
        // value.
        mEtCustomer.setOnButtonClickListener(v -> openCustomerSearchPopup(root, row -> {
            mEtCustomer.setText(row.cell(DefHeader.CD_BILL).getText());
        }));
        onSetCustIDTextListener(mEtCustomer);

        // Manual barcode-plus-serial entry goes to the alternate code handler when CD_DEPART is
        // "V", and to the standard RFID handler otherwise. Both handlers ignore the "MENUAL"
        // source. The two fields are cleared afterwards whatever the result.
        onSet88BarcodeSerialTextListener(root, mEtProductBarcode, mEtSerial,
                (barcode) -> {
                    if (DefSetting.CD_DEPART.equals("V")) {
                        onScannerRfidcodeDuvetica(barcode, "MENUAL");
                    } else {
                        onScannerRfidcode(barcode, "MENUAL");
                    }
                    mEtProductBarcode.setText("");
                    mEtSerial.setText("");
                });

        // After the user confirms, a group sale first asks whether to send to POS and passes that
        // answer on; a non-group sale always passes false. validateSaveOrTrans then runs the TRANS
        // flow.
        mBtnTrans.setOnClickListener(v -> {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener)() -> {
                if (onGroupSale()) {
                    onConfirmPosSend(root, isPosSend -> validateSaveOrTrans(AbstForm_Def_Tablet_Sale_Regist.SaveType.TRANS , isPosSend));
                } else {
                    validateSaveOrTrans(AbstForm_Def_Tablet_Sale_Regist.SaveType.TRANS , false);
                }
            })
                    .setNegativeButton()
                    .setTitle("알림")
                    .setMsg(R.string.msg_confirm_trans)
                    .show();
        });
    }


    @Override
    protected boolean onExecuteLocalSave(String DT_BILL, String CD_BILL, String TP_BILL, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill, boolean isPosSend) {
        // Saves by replacing: the bill's existing local master and detail rows are deleted first,
        // so saving the same DT_BILL and CD_BILL twice leaves a single copy. Then one master row
        // and one detail row per scanned code are inserted.
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        // The save stamp has the form yyyyMMddHHmmss, so a save at 14:05:09 ends in "140509". The
        // popup later shows it as TEMP3.
        String DM_SAVE = inputFormat.format(date);

        StaticQueryService.DFSHOP_SALE_REGIST.delete(DT_BILL, CD_BILL).execute();

        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster((rows) ->
                rows.newRow()
                        .add("DT_BILL", DT_BILL)
                        .add("CD_BILL", CD_BILL)
                        .add("TP_SALE", TP_BILL)
                        .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                        .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                        .add("DS_PHONE", mEtCustomer.getText())
                        .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                        .add("YN_POS_SEND", onGroupSale() && isPosSend ? "Y" : "N")
                        .add("YN_SHIP", mChkShip.isChecked() ? "Y" : "N")
                        .add("DM_SAVE", DM_SAVE)
                        .insert())
                .execute();

        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail((addDetail) -> {
            // NO_LINE counts from 1 across all products of the bill, not per product, so each
            // detail row of a bill gets a distinct number.
            int lineNumber = 1;

            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> product : bill.PRODUCTS) {
                // Codes not starting with "88" are counted as RFID reads, each worth one unit.
                // Codes starting with "88" are product barcodes scanned possibly several times.
                int rfidQty = 0;
                for (Info_CodeDmRead read : product.INFO.INFO) {
                    if (!read.CODE.startsWith("88"))
                        rfidQty++;
                }
                // Each RFID code row carries QTY 1, and a barcode row carries the line quantity
                // left after the RFID reads. For example, qty 5 with two RFID codes and one 88
                // barcode gives rows of 1, 1 and 3.
                for (Info_CodeDmRead codedm : product.INFO.INFO) {
                    addDetail.newRow()
                            .add("DT_BILL", DT_BILL)
                            .add("CD_BILL", CD_BILL)
                            .add("CD_MARGIN", product.INFO.TEMP0)
                            .add("DS_MARGIN", product.INFO.TEMP1)
                            .add("UN_TAG", product.INFO.DS_REMARK)
                            .add("CD_STYLE", product.style)
                            .add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size)
                            .add("CD_UID", codedm.CODE)
                            .add("QTY", codedm.CODE.startsWith("88") ? product.qty - rfidQty : 1)
                            .add("NO_LINE", lineNumber++)
                            .add("DM_READ", codedm.DM_READ)
                            .insert();
                }
            }
        }).execute();

        // The in-memory bill is updated to match what was stored, so the left list shows the saved
        // numbers and flags.
        bill.CD_BILL = CD_BILL;
        bill.DT_BILL = DT_BILL;
        bill.TP_BILL = TP_BILL;
        bill.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
        bill.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
        bill.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";

        // Marks the bill applied with a Korean "save completed" message.
        bill.INFO.DS_MSG = "저장이 완료되었습니다.";
        bill.INFO.YN_APPLY = true;

        return true;
    }

    @Override
    protected boolean onExecuteServerTrans(Context context, String DT_BILL, String CD_BILL, String TP_BILL, RowList rows, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill, boolean isPosSend) throws IOException {
        // Works in two modes. With a bill and null rows, the bill is saved locally and sent as
        // "ONLINE" from memory. With rows, each selected popup bill is rebuilt from local detail
        // rows and sent as "OFFLINE". All bills go in one request, and the method returns true
        // only when the response is successful and no bill failed.
        boolean isError;

        UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> billList = new UsList<>();
        Bill<UsList<Sscs<Info_CodesWithTidQty>>> billV2;
        String message = "";
        if (rows == null && bill != null) {
            // Saving first guarantees that the local master and detail rows exist, so
            // updateTransMst and updateTransDet below have rows to mark.
            onExecuteLocalSave(DT_BILL, CD_BILL, TP_BILL, bill, isPosSend);

            billV2 = new Bill<>(new UsList<>());
            billV2.DT_BILL = DT_BILL;
            billV2.CD_BILL = CD_BILL;
            billV2.TP_BILL = TP_BILL;
            billV2.DS_BILL = "ONLINE";
            // Request field mapping: DS_CUSTOMER is the online flag, TEMP1 the phone, TEMP2 the
            // group flag, TEMP3 the ship flag, TEMP4 the small-group flag, and DS_TARGET the
            // POS-send flag ("Y" only for a group sale with POS send).
            billV2.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
            billV2.TEMP1 = mEtCustomer.getText();
            billV2.TEMP2 = onGroupSale() ? "Y" : "N";
            billV2.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
            billV2.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";
            // Bills sent from memory always claim RFID. Row mode reads the flag from the popup row
            // instead.
            billV2.YN_RFID = true;
            billV2.DS_TARGET = onGroupSale() && isPosSend ? "Y" : "N";

            // Products are folded into Sscs lines keyed by seq, style, color, size and margin
            // code. The margin text is not part of this key, unlike the keys used when scanning.
            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> produt_1 : bill.PRODUCTS) {
                Sscs<Info_CodesWithTidQty> sscs = new Sscs<>(produt_1.seq, produt_1.style, produt_1.color, produt_1.size);
                sscs.TEMP0 = produt_1.INFO.TEMP0; // 마진코드 적용
                Sscs<Info_CodesWithTidQty> newSscs = sscs;

                // 품목 중복되는거 없는지 찾음
                Sscs<Info_CodesWithTidQty> sscsInner = billV2.INFO.get(o -> StringUtils.equals(o.SEQ, newSscs.SEQ)
                        && StringUtils.equals(o.CD_STYLE, newSscs.CD_STYLE)
                        && StringUtils.equals(o.CD_COLOR, newSscs.CD_COLOR)
                        && StringUtils.equals(o.CD_SIZE, newSscs.CD_SIZE)
                        && StringUtils.equals(o.TEMP0, newSscs.TEMP0));

                // 없으면 리스트에 행 추가
                if (sscsInner == null) {
                    sscs.INFO = new Info_CodesWithTidQty();
                    billV2.INFO.add(sscs);
                } else {
                    sscs = sscsInner;
                }

                // Quantities of merged products add up; for example, products with qty 2 and 3
                // under one key give QTY 5. Every code is appended with an empty INFO.
                sscs.INFO.QTY += produt_1.qty;

                UsList<Uid<String>> itemTagList = new UsList<>();
                for (String code : produt_1.getCodes()) {
                    Uid<String> item = new Uid<>();
                    item.CD_UID = code;
                    item.INFO = "";

                    itemTagList.add(item);
                }
                sscs.INFO.CODES.addAll(itemTagList);
            }

            billList.add(billV2);
        } else if (rows != null) {
            for (Row row : rows) {
                billV2 = new Bill<>(new UsList<>());
                // The row fields come from the local layout written by onTransPopupRequestReDraw's
                // offline branch, so the two column mappings must stay in step.
                billV2.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
                billV2.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                billV2.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                billV2.DS_BILL = "OFFLINE";
                billV2.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText();
                billV2.TEMP1 = row.cell(DefHeader.TEMP1).getText();
                billV2.TEMP2 = row.cell(DefHeader.TEMP5).getText();
                billV2.TEMP3 = row.cell(DefHeader.TEMP4).getText();
                billV2.TEMP4 = row.cell(DefHeader.TEMP6).getText();
                // DT_TARGET receives the local save stamp stored in TEMP3.
                billV2.DT_TARGET= row.cell(DefHeader.TEMP3).getText();
                billV2.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
                // Only an exact "Y" counts as a POS send; blank or any other value sends "N".
                billV2.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N";

                // Details are reread from the local table. Each code's INFO carries the row's
                // DS_TID, whereas in bill mode INFO is empty.
                JsonArray detailList = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(billV2.DT_BILL, billV2.CD_BILL).execute();

                for (JsonElement e : detailList) {
                    Sscs<Info_CodesWithTidQty> sscs = new Sscs<>(e);
                    sscs.TEMP0 = DefRest.getString(e, "CD_MARGIN");// 마진코드 적용
                    Sscs<Info_CodesWithTidQty> newSscs = sscs;
                    // 품목 중복되는거 없는지 찾음
                    Sscs<Info_CodesWithTidQty> sscsInner = billV2.INFO.get(o -> StringUtils.equals(o.SEQ, newSscs.SEQ)
                            && StringUtils.equals(o.CD_STYLE, newSscs.CD_STYLE)
                            && StringUtils.equals(o.CD_COLOR, newSscs.CD_COLOR)
                            && StringUtils.equals(o.CD_SIZE, newSscs.CD_SIZE)
                            && StringUtils.equals(o.TEMP0, newSscs.TEMP0));// 마진코드 적용

                    // 없으면 리스트에 행 추가
                    if (sscsInner == null) {
                        sscs.INFO = new Info_CodesWithTidQty();
                        billV2.INFO.add(sscs);
                    } else {
                        sscs = sscsInner;
                    }

                    // Summing each detail row's QTY restores the line total, because barcode rows
                    // hold the remainder computed in onExecuteLocalSave.
                    sscs.INFO.QTY += DefRest.getInt(e, "QTY");

                    Uid<String> itemTag = new Uid<>();
                    itemTag.CD_UID = Rest.getString(e, "CD_UID");
                    itemTag.INFO = Rest.getString(e, "DS_TID");

                    sscs.INFO.CODES.add(itemTag);
                }

                billList.add(billV2);
            }
        }

        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTransV2(billList).execute();

        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> responseBody = response.body();
            // isError starts from the overall YN_APPLY, and any failed bill sets it as well.
            isError = !responseBody.YN_APPLY;

            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill_1 : responseBody.INFO) {
                if (rows != null) {
                    // In row mode the popup row is found by DT_BILL and CD_BILL. A successful bill
                    // gets its check cell set to "F" and disabled so it cannot be selected again,
                    // and it is marked transmitted with its date. DS_TRANS shows the remark either
                    // way.
                    Row row = rows.row(o2 -> bill_1.DT_BILL.equals(o2.cell(DefHeader.DT_BILL).getText()) && bill_1.CD_BILL.equals(o2.cell(DefHeader.CD_BILL).getText()));

                    if (bill_1.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                        row.cell(DefHeader.Check).setText("F");
                        row.cell(DefHeader.Check).getProperties().setEnable(false);
                        row.cell(DefHeader.YN_TRANS).setText("Y");
                        row.cell(DefHeader.DT_TRANS).setText(bill_1.DT_TRANS);
                    } else {
                        row.setErrorBackgroundColor();
                        isError = true;
                    }
                    row.cell(DefHeader.DS_TRANS).setText(bill_1.INFO.DS_REMARK);
                } else {
                    if (!bill_1.INFO.YN_APPLY)
                        isError = true;
                }

                // In bill mode a remark containing any of the four listed markers keeps the bill
                // in place with refreshed fields and a message cut to 20 characters. Any other
                // result removes the bill from mBillList and makes sure an unsaved slot exists.
                if (rows == null && bill != null) {
                    // 판매전송 성공시 기등록된 데이터 삭제합니다.
                    if (!StringUtils.containsAny(bill_1.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> productBill = mBillList.find(bi -> StringUtils.equals(bi.DT_BILL, bill_1.DT_BILL) && StringUtils.equals(bi.CD_BILL, bill_1.CD_BILL));
                        if (productBill != null) {
                            productBill.INFO.DS_MSG = bill_1.INFO.DS_REMARK;
                            mBillList.remove(productBill);
                        }

                        // Only index 0 is checked for an existing "(NEW)" bill. The new slot takes
                        // the next number; for example, CD_BILL "41" gives "42", so CD_BILL must
                        // parse as an int.
                        if (mBillList.size() <= 0 || !mBillList.get(0).DS_BILL.equals("(NEW)")) {
                            ProductBill newBill = getNewBillInfoInstance(); //신규 등록
                            newBill.DT_BILL = bill.DT_BILL;
                            newBill.DS_BILL = "(NEW)";
                            newBill.CD_BILL = String.valueOf(Integer.parseInt(bill.CD_BILL) + 1);
                            mBillList.add(0, newBill);
                        }
                    }else {
                        bill.CD_BILL=CD_BILL;
                        bill.DT_BILL=DT_BILL;
                        bill.TP_BILL=TP_BILL;
                        bill.DS_CUSTOMER=mChkOnlineSale.isChecked()?"Y":"N";
                        bill.TEMP3=mChkShip.isChecked()?"Y":"N";
                        bill.TEMP4=mChkSmallGroup.isChecked()?"Y":"N";
                        // Remarks longer than 20 characters are cut; for example, a 25-character
                        // remark keeps its first 20.
                        bill.INFO.DS_MSG = bill_1.INFO.DS_REMARK.length()>20?bill_1.INFO.DS_REMARK.substring(0,20):bill_1.INFO.DS_REMARK;
                        bill.INFO.YN_APPLY = true;
                    }
                }

                //전송시 오류가 안나면 업데이트
                if (!StringUtils.containsAny(bill_1.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(bill_1.CD_TARGET, true, bill_1.DT_TRANS, bill_1.INFO.DS_REMARK, bill_1.DT_BILL, bill_1.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(bill_1.CD_TARGET, bill_1.DT_BILL, bill_1.CD_BILL).execute();
                }
            }

            // A fully successful send returns true without showing a dialog.
            if (!isError)
                return true;

            // The result dialog has a bill list on top and a detail list below. Selecting a bill
            // fills the detail list from the result object stored as the row tag, showing each
            // product's remark.
            UsDlgListView.build(context, (dialogView, listView) -> {
                UsListView detailView = dialogView.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                // A zero height with weight 1 lets the detail list take the dialog's remaining
                // vertical space.
                detailView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)));
                detailView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));

                listView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                        .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                        .setOnRowSelctedChangeListener((prev, cur) -> {
                            detailView.clear();
                            for (Ds_Product<Info_Remark> product : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) cur.getTag()).INFO.PRODUCTS) {
                                Row dRow = detailView.newRow();
                                dRow.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                dRow.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                            }
                            detailView.notifyDataSetChanged();
                        })
                        .isSelectRow(true));

                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> result : responseBody.INFO) {
                    // TEMP1 and TEMP2 of each result are parsed as applied and unapplied counts,
                    // so they must be numeric strings. The text is appended only in row mode.
                    String resultMsgDetails = "전표결과 [판매반영 수량: " + Integer.parseInt(result.TEMP1) + "/미반영 수량: " + Integer.parseInt(result.TEMP2) + "]";
                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(result.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(result.CD_BILL);
                    row.cell(DefHeader.DS_TRANS).setText(result.INFO.DS_REMARK + ((rows != null) ? "\n" + resultMsgDetails : ""));
                    row.setTag(result);
                    if (result.INFO.YN_APPLY)
                        row.setSuccessBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
                listView.notifyDataSetChanged();
                // In bill mode the form data is refreshed on the UI thread once the dialog
                // contents are built.
                if (rows == null) {
                    ((Activity) context).runOnUiThread(() -> {
                        super.refreshData();
                    });
                }
            })
                    .setTitle("전송결과" + (rows == null ? " [판매반영 수량 : " + responseBody.INFO.get(0).TEMP1 + "/미반영 수량 : " + responseBody.INFO.get(0).TEMP2 + "]" : message))
                    .removeNegativeButton()
                    .show();

            // Any failure returns false after the dialog. In bill mode the title shows the first
            // result's counts; in row mode it appends message, which is always empty here.
            return false;

        } else {
            // An unsuccessful HTTP response shows the raw error body text, and the method returns
            // false.
            UsDlgSimple.build(context)
                    .setMsg(response.errorBody().string())
                    .show();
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

    @Override
    public void onScannerBarcode(String code) {

        // scanCheck returning null means the scan may proceed. An empty string rejects it
        // silently, and any other text is shown with a sound. The other scan handlers follow the
        // same convention.
        String checkMsg = scanCheck(code, "", ScanType.SCAN);
        if (checkMsg != null) {
            if (!checkMsg.equals(""))
                toastOrDlgShowWithSound(true, false, checkMsg);

            return;
        }

        // Scans are ignored while the completed-sale type is selected.
        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success)
            return;

        // Scans are refused while any UsAsync task is running, and a searching message is shown.
        if (UsAsync.isRunning()) {
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));
            return;
        }



        // A product barcode whose code is already on a line with the selected margin code and text
        // just adds one to that line. Otherwise the product is looked up in the background and
        // added as a new line.
        if (DefBarcodeSpec.PRODUCT.is(code)) {
            CDS margin = mSpnTpMargin.getSelectedCDS();

            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();
            Product<Info_Remark<UsList<Info_CodeDmRead>>> exist = bill.PRODUCTS.find(product -> product.getCodes().contains(code)
                    && StringUtils.equals(product.INFO.TEMP0, margin.getCode())
                    && StringUtils.equals(product.INFO.TEMP1, margin.getDisplay()));

            if (exist != null) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                exist.qty++;

                mCountTextView.setAnyText(exist.style + " - " + exist.color + " - " + exist.size);

                mLeftListView.displayObject(bill);
                mRightListView.displayObject(bill);
            } else {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {

                    @Override
                    public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // With more than one assigned customer depart, the lookup searches all
                        // their CD_DEPART values; otherwise it uses the single-shop query.
                        if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                            List<String> cdDeparts = new ArrayList<>();
                            DefSetting.ASSIGNED_CUSTOMER_DEPARTS.loop(o -> cdDeparts.add(o.CD_DEPART));
                            return DefStaticQueryService.CMN.getProductByBarcodeMultiShop(code, cdDeparts).execute();
                        } else{
                            return DefStaticQueryService.CMN.getProductByBarcode(code).execute();
                        }
                    }

                    @Override
                    protected void onPostExecute(JsonObject in) {
                        if (in != null) {
                            // Products flagged as RFID are rejected, because they must be
                            // registered by tag rather than by barcode.
                            if (DefRest.getBool(in, "YN_RFID")) {
                                toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                            } else {
                                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                ProductBill bill = getCurrentWorkBill();

                                Product<Info_Remark<UsList<Info_CodeDmRead>>> item = new Product<>(in);

                                // The new line records its code with the read time, increments
                                // qty, and stores the selected margin and the product's UN_TAG
                                // remark.
                                item.dm_read = System.currentTimeMillis();
                                item.addCode(code);


                                item.qty++;

                                item.INFO = new Info_Remark<>();
                                item.INFO.TEMP0 = margin.getCode();
                                item.INFO.TEMP1 = margin.getDisplay();
                                item.INFO.INFO = new UsList<>();
                                item.INFO.DS_REMARK= Rest.getString(in, "UN_TAG");

                                item.INFO.INFO.add(new Info_CodeDmRead(code, item.dm_read));

                                bill.PRODUCTS.add(item);

                                mCountTextView.setAnyText(item.style + " - " + item.color + " - " + item.size);

                                mLeftListView.displayObject(bill);
                                mRightListView.displayObject(bill);
                            }
                        }
                    }
                });
            }
        } else if (code.length() == 32) {
            if (!(onScannerRfidcode(code))) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        } else if(UsCommon.isDuveticaCodeLength(code)){ //듀베티카
            if (!(onScannerRfidcodeDuvetica(code, ""))) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode, String source) {
        // The source argument is ignored.
        return onScannerRfidcode(rfidCode);
    }

    @Override
    public boolean onScannerRfidcode(String code) {
        boolean result = false;
        // Converts the tag to an 88 barcode, resolves the product with ProductUtil, and merges the
        // tag into the line with the same style, color, size and margin, or starts a new line. It
        // returns the right list's displayObject result, and false when the scan is rejected,
        // duplicated or unresolved.
        String checkMsg = scanCheck(code, "", ScanType.READING);
        if (checkMsg != null) {
            if (!checkMsg.equals(""))
                toastOrDlgShowWithSound(true, false, checkMsg);

        } else {
            // This handler accepts codes of 32 or more characters, while onScannerBarcode forwards
            // only exactly 32. The manual path can pass other lengths.
            if (code.length() >= 32 && mRgSaleType.getCheckedId() != R.id.rb_type_sale_success) {

                String barcode = UsCommon.convertTo88Barcode(code);
                if (barcode != null && barcode.startsWith("88")) {
                    ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();
                    // A tag already in the bill returns false, so the scanner path plays the fail
                    // sound.
                    if (bill.PRODUCTS.contains(product -> product.containsCode(code))) {
                        return false;
                    }

                    JsonObject json = ProductUtil.convertBarcode(barcode);
                    if (json != null) {
                        Product<Info_Remark<UsList<Info_CodeDmRead>>> item = new Product<>(json);
                        item.dm_read = System.currentTimeMillis();

                        CDS margin = mSpnTpMargin.getSelectedCDS();

                        Product<Info_Remark<UsList<Info_CodeDmRead>>> innerProd = bill.PRODUCTS.find((d) ->
                                StringUtils.equals(d.style, item.style) &&
                                        StringUtils.equals(d.color, item.color) &&
                                        StringUtils.equals(d.size, item.size) &&
                                        StringUtils.equals(d.INFO.TEMP0, margin.getCode()) &&
                                        StringUtils.equals(d.INFO.TEMP1, margin.getDisplay()));

                        if (innerProd == null) {
                            item.addCode(code);
                            item.qty++;
                            item.INFO = new Info_Remark<>();
                            item.INFO.TEMP0 = margin.getCode();
                            item.INFO.TEMP1 = margin.getDisplay();
                            item.INFO.INFO = new UsList<>();
                            item.INFO.DS_REMARK=Rest.getString(json, "UN_TAG");
                            item.INFO.INFO.add(new Info_CodeDmRead(code, item.dm_read));

                            bill.PRODUCTS.add(item);
                        } else if (!innerProd.getCodes().contains(code)) {
                            innerProd.addCode(code);
                            innerProd.qty++;
                            innerProd.INFO.INFO.add(new Info_CodeDmRead(code, System.currentTimeMillis()));
                        }
                        mLeftListView.displayObject(bill);
                        // The count text uses the freshly built item. Its style, color and size
                        // equal the matched line's because they were part of the match.
                        mCountTextView.setAnyText(item.style + " - " + item.color + " - " + item.size);
                        result = mRightListView.displayObject(bill);
                    }
                }
            }
        }
        return result;
    }

    @Override
    @Deprecated
    protected void onKeyIn(String rfid, String serial) {
        // Key-in needs a 13-character RFID and a 7-character serial, which are combined into one
        // barcode. Its merge key ignores margin, and new lines get no margin fields.
        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success)
            return;

        String checkMsg = scanCheck(rfid, serial, ScanType.KEYIN);
        if (checkMsg != null) {
            if (!checkMsg.equals(""))
                toastOrDlgShowWithSound(true, false, checkMsg);

        } else {
            if (!StringUtils.isEmpty(rfid) && !StringUtils.isEmpty(serial) && rfid.length() == 13 && serial.length() == 7) {
                String barcode = UsCommon.convertRfidBarcode(rfid, serial);

                ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();
                // A barcode already on the bill is dropped silently, with no message or sound.
                if (bill.PRODUCTS.find(product -> product.getCodes().contains(barcode)) != null)
                    return;

                JsonObject json = ProjectManager.onScannerSettingListener().onConvertBarcodeToProduct(rfid);
                // An empty combined barcode or an unresolved product shows an invalid-input
                // message.
                if (!barcode.isEmpty() && json != null) {
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> item = new Product<>(json);
                    item.dm_read = System.currentTimeMillis();
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> innerProd = bill.PRODUCTS.find((d) ->
                            StringUtils.equals(d.style, item.style) &&
                                    StringUtils.equals(d.color, item.color) &&
                                    StringUtils.equals(d.size, item.size));

                    if (innerProd == null) {
                        item.addCode(barcode);
                        item.qty++;

                        item.INFO = new Info_Remark<>();
                        item.INFO.INFO = new UsList<>();
                        item.INFO.DS_REMARK=Rest.getString(json, "UN_TAG");
                        item.INFO.INFO.add(new Info_CodeDmRead(barcode, item.dm_read));

                        bill.PRODUCTS.add(item);
                    } else {
                        innerProd.addCode(barcode);
                        innerProd.qty++;
                        innerProd.INFO.INFO.add(new Info_CodeDmRead(barcode, System.currentTimeMillis()));
                    }
                    mLeftListView.displayObject(bill);
                    mCountTextView.setAnyText(item.style + " - " + item.color + " - " + item.size);
                    mRightListView.displayObject(bill);
                } else {
                    toastOrDlgShowWithSound(true, false, "유효하지 않은 RFID코드 혹은 SERIAL번호 입니다.");
                }
            } else {
                toastOrDlgShowWithSound(true, false, "RFID코드 혹은 SERIAL번호를 확인해주세요.");
            }
        }
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String source) {
        // Each accepted code becomes its own line with qty 1. The code itself is used as the
        // style, color and size are empty, and no product lookup is made. A code already in the
        // bill returns false, which plays the fail sound on the scanner path.
        boolean result = false;
        String checkMsg = scanCheck(barcode, "", ScanType.READING);
        if (checkMsg != null) {
            if (!checkMsg.equals(""))
                toastOrDlgShowWithSound(true, false, checkMsg);

        } else {
            if (UsCommon.isDuveticaCodeLength(barcode) && mRgSaleType.getCheckedId() != R.id.rb_type_sale_success) {

                    ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill = getCurrentWorkBill();
                    if (bill.PRODUCTS.contains(product -> product.containsCode(barcode))) {
                        return false;
                    }

                    // The currently selected margin is stored on the line, so it is saved and sent
                    // with the bill.
                    CDS margin = mSpnTpMargin.getSelectedCDS();

                    Product<Info_Remark<UsList<Info_CodeDmRead>>> item = new Product<>(barcode, "", "");

                    item.addCode(barcode);
                    item.dm_read = System.currentTimeMillis();
                    item.qty = 1 ;
                    item.INFO = new Info_Remark<>();
                    item.INFO.TEMP0 = margin.getCode();
                    item.INFO.TEMP1 = margin.getDisplay();
                    item.INFO.INFO = new UsList<>();
                    item.INFO.INFO.add(new Info_CodeDmRead(barcode, item.dm_read));

                    bill.PRODUCTS.add(item);


                    mLeftListView.displayObject(bill);
                    result = mRightListView.displayObject(bill);

            }
        }
        return result;
    }
}
