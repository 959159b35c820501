/*
 * Runs a tablet sale-registration screen: it builds sale bills from scanned product barcodes and
 * RFID codes, saves them to a local database and posts them to a server. Scans pass through
 * scanCheck, are grouped into products of the current work bill (style, color, size and margin),
 * and are redrawn in the left and right list views. The bill list mBillList holds saved bills and
 * at most one "(NEW)" bill, whose products are loaded lazily when a bill is selected. Transmission
 * saves locally first, then posts, then marks local rows as transmitted from the server's answer.
 * A transmission popup lists, resends or deletes stored bills.
 */
package com.ixmenex.fnf.form;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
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
 * 판매등록
 */
public class Form_Tablet_Sale_Regist extends AbstForm_Def_Tablet_Sale_Regist implements ShopSaleLocalWork {
    /**
     * Fills the transmission popup list for a date range, from the server when fromServer is true
     * and from the local database otherwise. It returns false only when the server call fails; the
     * local branch always returns true.
     */
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String startDt, String endDt, Boolean fromServer) throws IOException {
        // The two sources map different fields into the same columns; for example TEMP0 holds
        // CD_TARGET from the server but CD_SERVERBILL locally. Code that reads these cells must
        // know which source filled the list.
        if (fromServer) {
            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(startDt, endDt).execute();
            if (response.isSuccessful()) {
                for (Bill<?> order : response.body()) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_BILL).setText(order.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(order.CD_BILL);
                    row.cell(DefHeader.TP_WORK).setText(order.TP_BILL);
                    row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(order.CD_CUSTOMER) ? "N" : order.CD_CUSTOMER);
                    row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(order.DS_CUSTOMER) ? "N" : order.DS_CUSTOMER);
                    row.cell(DefHeader.QT).setIntText(order.TOTAL_QTY);
                    row.cell(DefHeader.TP_PRODUCT).setText(order.TEMP3);
                    row.cell(DefHeader.DT_TRANS).setText(order.DT_TRANS);
                    row.cell(DefHeader.DS_TRANS).setText(order.TEMP0);
                    row.cell(DefHeader.TEMP0).setText(order.CD_TARGET);
                    row.cell(DefHeader.TEMP1).setText(order.TEMP1);
                    row.cell(DefHeader.TEMP2).setText(order.TEMP2);
                    row.cell(DefHeader.TEMP3).setText(order.DT_TARGET);
                    row.cell(DefHeader.TEMP7).setText(order.DS_TARGET);
                }
            } else {
                // Rows added before this point stay in the list; no rows are added here, because
                // the loop runs only on success.
                return false;
            }
        } else {
            // Local rows fill more columns than server rows; for example TEMP4 (YN_SHIP) and
            // DS_CUSTOMER (YN_ONLINE) are read again by onExecuteServerTrans when these rows are
            // resent.
            for (JsonElement element : StaticQueryService.DFSHOP_SALE_REGIST.getTransList(startDt, endDt, fromServer).execute()) {
                Row row = listView.newRow();
                row.cell(DefHeader.YN_TRANS).setText(element, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(element, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(element, "CD_BILL");
                row.cell(DefHeader.TP_WORK).setText(element, "TP_SALE");
                // A blank group flag becomes "N", so onExecuteServerTrans always forwards a Y/N
                // value in TEMP2 for local rows.
                String ynGroup = Rest.getString(element, "YN_GROUP");
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(ynGroup) ? "N" : ynGroup);
                String ynSmallGroup = Rest.getString(element, "YN_SMALL_GROUP");
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(ynSmallGroup) ? "N" : ynSmallGroup);
                row.cell(DefHeader.QT).setText(element, "QTY");
                row.cell(DefHeader.TP_PRODUCT).setText(element, "DS_WORKTYPE");
                row.cell(DefHeader.DT_TRANS).setText(element, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(element, "DS_TRANS");
                row.cell(DefHeader.TEMP0).setText(element, "CD_SERVERBILL");
                row.cell(DefHeader.TEMP1).setText(element, "DS_PHONE");
                row.cell(DefHeader.TEMP2).setText(element, "DS_NOTE");
                row.cell(DefHeader.TEMP3).setText(element, "DM_SAVE");
                row.cell(DefHeader.TEMP4).setText(element, "YN_SHIP");
                row.cell(DefHeader.DS_CUSTOMER).setText(element, "YN_ONLINE");
                row.cell(DefHeader.TEMP7).setText(element, "YN_POS_SEND");
            }
        }
        // Rows are only added to the view here; the caller owns any refresh of the list.
        return true;
    }

    /**
     * 팝업의 전송버튼을 클릭시 트랜잭션 처리
     *
     * @param context
     * @param selectedRows
     * @throws java.io.IOException
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList selectedRows) throws IOException {
        // Passing null for the bill fields and modelInfo selects the "resend selected rows" path
        // of onExecuteServerTrans, which reads each bill's details back from the local database.
        return onExecuteServerTrans(context, null, null, null, selectedRows, null, false);
    }

    /**
     * 팝업의 삭제버튼을 클릭시 로컬데이터 삭제 트랜잭션 처리
     *
     * @param context
     * @param selectedRows
     * @throws java.io.IOException
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> selectedRows) throws IOException {
        // Each selected row is deleted by its DT_BILL and CD_BILL pair; no server call is made,
        // and the method returns true even when the list is empty.
        for (Row selectedRow : selectedRows) {
            StaticQueryService.DFSHOP_SALE_REGIST.delete(
                    selectedRow.cell(DefHeader.DT_BILL).getText(),
                    selectedRow.cell(DefHeader.CD_BILL).getText()
            ).execute();
        }
        // Local deletes raise no per-row result, so success is reported unconditionally.
        return true;
    }

    /**
     * 팝업의 삭제버튼을 클릭시 온라인삭제 트랜잭션 처리 사용안함
     *
     * @param context
     * @param selectedRows
     * @throws java.io.IOException
     */
    @Override
    @Deprecated
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> selectedRows) throws IOException {
        // Builds one delete request per selected row from the popup cells, posts them in one call,
        // then updates local rows only for the bills the server accepted.
        UsList<Bill> param = new UsList<>();
        for (Row selectedRow : selectedRows) {
            Bill<?> info = new Bill<>();
            info.DT_BILL = selectedRow.cell(DefHeader.DT_BILL).getText();
            info.CD_BILL = selectedRow.cell(DefHeader.CD_BILL).getText();
            info.CD_TARGET = selectedRow.cell(DefHeader.TEMP0).getText();
            // The sale type comes from the visible label: exactly "판매" maps to "1", and any other
            // text, including an empty cell, maps to "2".
            info.TP_BILL = selectedRow.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            info.YN_RFID = selectedRow.cell(DefHeader.TP_PRODUCT).getAsBool();
            param.add(info);
        }
        // A failed HTTP response skips all local updates and falls through to return false.
        Response<UsList<Bill<Info_Apply>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(param).execute();
        if (response.isSuccessful()) {
            boolean hasError = false;
            for (Bill<Info_Apply> modelInfo : response.body()) {
                // Only accepted bills get their master and detail rows updated locally; rejected
                // ones are left as they were and flip hasError.
                if (modelInfo.INFO.YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false, "", modelInfo.INFO.DS_MSG, modelInfo.DT_BILL, modelInfo.CD_TARGET, modelInfo.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", modelInfo.DT_BILL, modelInfo.CD_TARGET, modelInfo.CD_BILL).execute();
                } else {
                    hasError = true;
                }
            }
            // When any bill was rejected, the whole server reply, accepted and rejected rows
            // alike, is shown in a dialog, colored green or red per bill.
            if (hasError) {
                final Response<UsList<Bill<Info_Apply>>> finalResponse = response;
                UsDlgListView.build(context, (taskInfo, table) -> {
                            table.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                            );
                            for (Bill<Info_Apply> deleted : finalResponse.body()) {
                                Row newRow = table.newRow();
                                newRow.cell(DefHeader.DT_BILL).setText(deleted.DT_BILL);
                                newRow.cell(DefHeader.CD_BILL).setText(deleted.CD_TARGET + "-" + deleted.CD_BILL);
                                newRow.cell(DefHeader.DS_REMARK).setText(deleted.INFO.DS_MSG);
                                if (deleted.INFO.YN_APPLY)
                                    newRow.setSuccessBackgroundColor();
                                else
                                    newRow.setErrorBackgroundColor();
                            }
                        })
                        .setTitle(R.string.dlg_title_delete_result)
                        .removeNegativeButton()
                        .show();
                // A partial failure is reported as false even though the accepted bills were
                // already updated locally.
                return false;
            } else
                return true;
        }
        return false;
    }

    /**
     * Saves only an unsaved "(NEW)" bill that has at least one product, as a JSON array under
     * RESTORE_PRODUCT_LIST. Saved bills are not stored, because their products can be reloaded
     * from the database.
     */
    @Override
    protected boolean saveState(JsonObject bundle) {
        // For a null work bill, a saved bill or an empty product list the method returns false and
        // adds nothing to the bundle.
        if (PREVIOUS_WORKBILL != null && PREVIOUS_WORKBILL.DS_BILL.equals("(NEW)") && PREVIOUS_WORKBILL.PRODUCTS.size() > 0) {
            bundle.add("RESTORE_PRODUCT_LIST", PREVIOUS_WORKBILL.PRODUCTS.toJsonArray());
            return true;
        }
        return false;
    }

    /**
     * Puts the saved product list back into the current work bill and redraws both lists. It needs
     * the RESTORE_PRODUCT_LIST entry that saveState writes.
     */
    @Override
    protected void restoreState(JsonObject bundle) {
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> info = getCurrentWorkBill();
        if (info != null) {
            // The restore happens only when the current bill is still the "(NEW)" one, so saved
            // products are never put into a stored bill.
            if (info.DS_BILL.equals("(NEW)")) {
                // The TypeToken keeps the nested generic types, so each product's INFO comes back
                // as an Info_Remark holding a list of Info_CodeDmRead entries, as the scan and
                // save code expects.
                info.PRODUCTS = new Gson().fromJson(
                        bundle.getAsJsonArray("RESTORE_PRODUCT_LIST")
                        , new TypeToken<ProductList<Info_Remark<UsList<Info_CodeDmRead>>>>() {
                        }.getType());
                mLeftListView.displayObject(info);
                mRightListView.displayObject(info);
            }
        }
    }

    /**
     * 사용가능한 전표목록을 조회합니다.
     */
    @Override
    protected void onInitializeBillInfo(String billDate, boolean onlineTransedOnly) {
        // Loads the bill masters for a date in the background and turns each one into an entry in
        // mBillList. On success it refreshes the views and selects the first row.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {

            // Holds the query result between doInBackground and the callback.
            JsonArray MASTERS;

            @Override
            protected void onPreExecute() {
                onCustomerDepartChanged();
                // When only online-transmitted bills are listed, barcode, serial and customer
                // input are disabled, so no scan can be added to a read-only list.
                mEtProductBarcode.setEditEnable(!onlineTransedOnly);
                mEtSerial.setEditEnable(!onlineTransedOnly);
                mEtSerial.setButtonEnabled(!onlineTransedOnly);
                mEtCustomer.setButtonEnabled(!onlineTransedOnly);
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // A null result means the query failed; it is reported as false, which makes
                // onPostExecute show the failure message.
                MASTERS = StaticQueryService.DFSHOP_SALE_REGIST.getMasters(billDate, onlineTransedOnly).execute();
                if (MASTERS == null)
                    return false;
                for (JsonElement element : MASTERS) {
                    String strDtBill = Rest.getString(element, "DT_BILL");
                    String strCdBill = Rest.getString(element, "CD_BILL");
                    String strDtWork = Rest.getString(element, "DT_WORK");
                    // A master without DT_BILL stands for the next new bill number and is merged
                    // into the single "(NEW)" entry instead of being added as a bill.
                    if (StringUtils.isAllEmpty(strDtBill)) {
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                                info = mBillList.find(c -> c.DS_BILL.equals("(NEW)"));
                        if (info == null) {
                            info = getNewBillInfoInstance();
                            mBillList.add(info);
                        }
                        // The new bill takes the work date as its bill date, since the master has
                        // no DT_BILL.
                        info.DT_BILL = strDtWork;
                        info.CD_BILL = strCdBill;
                        info.DT_WORK = strDtWork;
                    } else {
                        // Saved bills start with an empty PRODUCTS list; onLeftRowSelectedChange
                        // treats size 0 as "not loaded yet" and fetches the details.
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                                info = new ProductBill<>();
                        info.DT_BILL = strDtBill;
                        info.CD_BILL = strCdBill;
                        // Display key in the form date-code, for example DT_BILL "20240101" and
                        // CD_BILL "3" give "20240101-3".
                        info.DS_BILL = strDtBill + "-" + strCdBill;
                        info.DS_CUSTOMER = Rest.getString(element, "YN_ONLINE");
                        info.DT_WORK = strDtWork;
                        info.TP_BILL = Rest.getString(element, "TP_SALE");
                        info.YN_RFID = Rest.getBool(element, "YN_RFID");
                        info.TEMP0 = Rest.getString(element, "YN_GROUP");
                        info.TEMP1 = Rest.getString(element, "DS_PHONE");
                        info.TEMP2 = Rest.getString(element, "DS_NOTE");
                        info.TEMP3 = Rest.getString(element, "YN_SHIP");
                        // A blank small-group flag is stored as "N" so the checkbox logic always
                        // sees Y or N.
                        String small_group = Rest.getString(element, "YN_SMALL_GROUP");
                        if (StringUtils.isBlank(small_group)) small_group = "N";
                        info.TEMP4 = small_group;
                        info.TOTAL_QTY = Rest.getInt(element, "TOTAL_QTY");
                        info.PRODUCTS = new ProductList<>();
                        info.INFO = new Info_Apply();
                        info.INFO.YN_APPLY = true;
                        info.INFO.DS_MSG = Rest.getString(element, "DS_TRANS");
                        mBillList.add(info);
                    }
                }
                // MASTERS was already checked for null above, so this returns true whenever the
                // loop is reached.
                return MASTERS != null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // The message reads "loading the bill list failed, please try again".
                if (!result) {
                    toastOrDlgShowWithSound(false, false, "전표목록 조회에 실패했습니다.\n다시 시도해주세요.");
                } else {
                    // updateRecentBill runs only when new input is allowed, matching the editing
                    // state set in onPreExecute.
                    if (!onlineTransedOnly)
                        Form_Tablet_Sale_Regist.this.updateRecentBill();
                    refreshData();
                    // Selecting row 0 fires onLeftRowSelectedChange, which loads the details of
                    // that bill.
                    mLeftListView.setSelectedRow(0);
                }
            }
        });
    }

    /**
     * 리스팅중인 왼쪽 뷰에서 선택한 행이 바꼈을때 이벤트
     *
     * @param newSelectedRow
     */
    @Override
    protected void onLeftRowSelectedChange(Row newSelectedRow) {

        // Fills the checkboxes and the customer field from the selected bill, then shows its
        // products, loading them from the database first when a saved bill has none yet.
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                currentProductBill = (ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>) newSelectedRow.getTag();
        if (currentProductBill != null) {
            // Field reuse: DS_CUSTOMER holds the online flag, TEMP3 the ship flag, TEMP4 the
            // small-group flag and TEMP1 the phone text. Blank values clear the checkbox or the
            // field.
            if (!StringUtils.isBlank(currentProductBill.DS_CUSTOMER)) {
                mChkOnlineSale.setChecked(currentProductBill.DS_CUSTOMER.equals("Y"));
            } else {
                mChkOnlineSale.setChecked(false);
            }

            if (!StringUtils.isBlank(currentProductBill.TEMP3)) {
                mChkShip.setChecked(currentProductBill.TEMP3.equals("Y"));
            } else {
                mChkShip.setChecked(false);
            }

            if (!StringUtils.isBlank(currentProductBill.TEMP4)) {
                mChkSmallGroup.setChecked(currentProductBill.TEMP4.equals("Y"));
            } else {
                mChkSmallGroup.setChecked(false);
            }

            if (!StringUtils.isBlank(currentProductBill.TEMP1)) {
                mEtCustomer.setText(currentProductBill.TEMP1);
            } else {
                mEtCustomer.setText("");
            }
        }

        // Only saved bills with no products trigger a load, so a bill is read once per list build.
        // A "(NEW)" bill or an already loaded bill is shown at once.
        if (currentProductBill != null && !currentProductBill.DS_BILL.equals("(NEW)") && currentProductBill.PRODUCTS.size() == 0) {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                @Override
                public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    // Reads the stored detail rows of the bill; each row is one code (CD_UID) with
                    // its own quantity.
                    JsonArray list = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(currentProductBill.DT_BILL, currentProductBill.CD_BILL).execute();
                    return list;
                }

                @Override
                protected void onPostExecute(JsonArray billDets) {
                    // Rows are merged into products by style, color, size, margin code and margin
                    // name, which reverses the one-row-per-code layout written by
                    // onExecuteLocalSave.
                    if (billDets != null && billDets.size() != 0) {
                        for (JsonElement billDet : billDets) {
                            String un_tag = Rest.getString(billDet, "UN_TAG");
                            String cd_uid = Rest.getString(billDet, "CD_UID");
                            String cd_style = Rest.getString(billDet, "CD_STYLE");
                            String cd_color = Rest.getString(billDet, "CD_COLOR");
                            String cd_size = Rest.getString(billDet, "CD_SIZE");
                            String cd_margin = DefRest.getString(billDet, "CD_MARGIN");
                            String ds_margin = DefRest.getString(billDet, "DS_MARGIN");
                            long dm_read = Rest.getLong(billDet, "DM_READ");

                            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(billDet);
                            product.INFO = new Info_Remark<>();
                            product.INFO.INFO = new UsList<>();
                            product.INFO.TEMP0 = cd_margin;
                            product.INFO.TEMP1 = ds_margin;
                            // The lookup uses the same five keys as the RFID scan path, so loaded
                            // and newly scanned codes land in the same product.
                            final Product<Info_Remark<UsList<Info_CodeDmRead>>> find_prod = currentProductBill.PRODUCTS.find(p ->
                                    StringUtils.equals(p.style, cd_style)
                                            && StringUtils.equals(p.color, cd_color)
                                            && StringUtils.equals(p.size, cd_size)
                                            && StringUtils.equals(p.INFO.TEMP0, cd_margin)
                                            && StringUtils.equals(p.INFO.TEMP1, ds_margin));
                            // When a match exists, the new Product built above is dropped and the
                            // existing one is updated.
                            if (find_prod != null)
                                product = find_prod;
                            else
                                currentProductBill.PRODUCTS.add(product);
                            // The last row's UN_TAG wins for a merged product.
                            product.INFO.DS_REMARK = un_tag;
                            // A code is added once per product; a repeated CD_UID adds neither the
                            // code nor its quantity, so duplicates cannot inflate qty.
                            if (!StringUtils.isBlank(cd_uid) && !product.containsCode(cd_uid)) {
                                product.addCode(cd_uid);
                                product.INFO.INFO.add(new Info_CodeDmRead(cd_uid, dm_read));
                                // Summing the stored QTY rebuilds qty: RFID rows hold 1 each and a
                                // barcode row holds the rest. For example, rows of 1, 1 and 3 give
                                // qty 5.
                                product.qty += DefRest.getInt(billDet, "QTY");
                            }
                        }
                    }
                    mRightListView.displayObject(currentProductBill);
                }
            });
        } else {
            // A null tag also reaches this branch and is passed straight to displayObject.
            mRightListView.displayObject(currentProductBill);
        }
    }

    /**
     * Adds nothing to the parent behaviour; it is called from onInitializeBillInfo before the list
     * loads.
     */
    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
        // The header titles come from the department and customer names held in DefSetting.
        mTopBrandTitle.setText(DefSetting.DS_DEPART);
        mTopStoreTitle.setText(DefSetting.DS_CUSTOMER);
        mEtCustomer.setAllCaps(true);
        // The customer search popup writes the chosen row's CD_BILL cell into the customer field.
        mEtCustomer.setOnButtonClickListener(c -> openCustomerSearchPopup(root, ss -> {
            mEtCustomer.setText(ss.cell(DefHeader.CD_BILL).getText());
        }));
        onSetCustIDTextListener(mEtCustomer);

        // Barcode and serial typed by hand are turned into a code and passed to the same handlers
        // as scans, with "MENUAL" as the second argument; both fields are then cleared for the
        // next entry.
        onSet88BarcodeSerialTextListener(root, mEtProductBarcode, mEtSerial, barcode -> {
            // Department "V" sends manual codes to the onScannerRfidcodeDuvetica path; every other
            // department uses the RFID path.
            if (DefSetting.CD_DEPART.equals("V"))
                onScannerRfidcodeDuvetica(barcode, "MENUAL");
            else
                onScannerRfidcode(barcode, "MENUAL");
            mEtProductBarcode.setText("");
            mEtSerial.setText("");
        });
        // Transmit asks for confirmation first. For a group sale it also asks whether to send to
        // POS and passes that choice on; otherwise POS sending is false.
        mBtnTrans.setOnClickListener(v -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
            if (onGroupSale()) {
                onConfirmPosSend(root, isPOSSend -> {
                    validateSaveOrTrans(SaveType.TRANS, isPOSSend);
                });
            } else {
                validateSaveOrTrans(SaveType.TRANS, false);
            }
        }).setNegativeButton()
                .setTitle("알림")
                .setMsg(R.string.msg_confirm_trans)
                .show());
    }

    /**
     * Writes the bill to the local database as one master row plus one detail row per code, then
     * copies the new bill number and flags into modelInfo. It always returns true.
     */
    @Override
    protected boolean onExecuteLocalSave(String strNewDtBill, String strNewCdBill, String strNewTpBill,
                                         ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> modelInfo, boolean isPOSSend) {
        Date NOW = Calendar.getInstance().getTime();
        // DM_SAVE is a 14-digit timestamp, for example 20240131154502 for 15:45:02 on 31 Jan 2024.
        String DM_SAVE = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(NOW);
        // Deleting any rows with the same DT_BILL and CD_BILL first means saving a bill again
        // overwrites it instead of duplicating it.
        StaticQueryService.DFSHOP_SALE_REGIST.delete(strNewDtBill, strNewCdBill).execute();
        // The master row records the screen state at save time: group, small-group, online and
        // ship flags, phone text and POS flag. YN_POS_SEND can be "Y" only for a group sale.
        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster(pd -> {
            pd.newRow()
                    .add("DT_BILL", strNewDtBill)
                    .add("CD_BILL", strNewCdBill)
                    .add("TP_SALE", strNewTpBill)
                    .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                    .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                    .add("DS_PHONE", mEtCustomer.getText())
                    .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                    .add("YN_POS_SEND", onGroupSale() && isPOSSend ? "Y" : "N")
                    .add("YN_SHIP", !mChkShip.isChecked() ? "N" : "Y")
                    .add("DM_SAVE", DM_SAVE)
                    .insert();
        }).execute();
        // Detail rows are written per code, not per product, so a product with three codes yields
        // three rows.
        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(pd -> {
            // NO_LINE numbers all detail rows of the bill from 1 upward, across products, without
            // restarting.
            int NO_LINE = 1;
            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> product : modelInfo.PRODUCTS) {
                // Counts the codes that do not start with "88"; each of these is written with QTY
                // 1.
                int rfidQty = 0;
                // For example, a product with codes R1, R2 and an "88" barcode has rfidQty 2.
                for (Info_CodeDmRead read : product.INFO.INFO) {
                    if (!read.CODE.startsWith("88"))
                        rfidQty++;
                }
                // With qty 5 in that example, R1 and R2 get QTY 1 and the "88" row gets 5 - 2 = 3,
                // so the rows add up to the product quantity that onLeftRowSelectedChange later
                // rebuilds.
                for (Info_CodeDmRead info : product.INFO.INFO) {
                    pd.newRow()
                            .add("DT_BILL", strNewDtBill)
                            .add("CD_BILL", strNewCdBill)
                            .add("CD_MARGIN", product.INFO.TEMP0)
                            .add("DS_MARGIN", product.INFO.TEMP1)
                            .add("UN_TAG", product.INFO.DS_REMARK)
                            .add("CD_STYLE", product.style)
                            .add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size)
                            .add("CD_UID", info.CODE)
                            .add("QTY", info.CODE.startsWith("88") ? product.qty - rfidQty : 1)
                            .add("NO_LINE", NO_LINE++)
                            .add("DM_READ", info.DM_READ)
                            .insert();
                }
            }
        }).execute();
        // Copying the number onto modelInfo ties the in-memory bill to the saved rows for the
        // later transmission and status updates.
        modelInfo.CD_BILL = strNewCdBill;
        modelInfo.DT_BILL = strNewDtBill;
        modelInfo.TP_BILL = strNewTpBill;
        modelInfo.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
        modelInfo.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
        modelInfo.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";
        // The message reads "save completed".
        modelInfo.INFO.DS_MSG = "저장이 완료되었습니다.";
        modelInfo.INFO.YN_APPLY = true;
        return true;
    }

    /**
     * 로컬판매저장/개별전송/전체전송 작업시 1개이상의 전표건을 POST 푸쉬를 합니다.
     *
     * @param context
     * @param newDtBill
     * @param newCdBill
     * @param newTpBill
     * @param selectedRows
     * @param modelInfo
     * @throws java.io.IOException
     */
    @Override
    protected boolean onExecuteServerTrans(Context context, String newDtBill, String newCdBill, String newTpBill,
                                           RowList selectedRows, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> modelInfo, boolean isPOSSend) throws IOException {
        // Sends one or more bills to the server. With modelInfo and no rows it saves and sends the
        // current bill; with selected popup rows it rebuilds each bill from the local database. It
        // returns true only when every bill is accepted.
        UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> transBillList = new UsList<>();
        String resultText = "";
        // In the current-bill mode the local save runs first, so the bill exists locally before
        // the reply marks it transmitted.
        if (selectedRows == null && modelInfo != null) {
            // The return value of the local save is ignored; it always returns true.
            onExecuteLocalSave(newDtBill, newCdBill, newTpBill, modelInfo, isPOSSend);
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> transBill = new Bill<>(new UsList());
            transBill.DT_BILL = newDtBill;
            transBill.CD_BILL = newCdBill;
            transBill.TP_BILL = newTpBill;
            // DS_BILL tells the server the source: "ONLINE" for the bill being edited, "OFFLINE"
            // for bills resent from the local list.
            transBill.DS_BILL = "ONLINE";
            transBill.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
            transBill.TEMP1 = mEtCustomer.getText(); // DS_PHONE
            transBill.TEMP2 = onGroupSale() ? "Y" : "N"; // YN_GROUP
            transBill.TEMP3 = mChkShip.isChecked() ? "Y" : "N"; // YN_SHIP
            transBill.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N"; // YN_SMALL_GROUP
            transBill.YN_RFID = true;
            // The POS flag is "Y" only for a group sale where the user chose POS sending, the same
            // rule as YN_POS_SEND in the local save.
            transBill.DS_TARGET = onGroupSale() && isPOSSend ? "Y" : "N"; // POS반영여부
            for (Product<Info_Remark<UsList<Info_CodeDmRead>>> product : modelInfo.PRODUCTS) {
                // Products are grouped by SEQ, style, color, size and margin code, but not margin
                // name, so two products differing only in margin name merge here.
                final Sscs<Info_CodesWithTidQty> newSscs = new Sscs<>(product.seq, product.style, product.color, product.size);
                newSscs.TEMP0 = product.INFO.TEMP0;
                // A linear search over the bill's groups so far; a new group is created and added
                // when nothing matches.
                Sscs<Info_CodesWithTidQty> sscs = transBill.INFO.get(c -> StringUtils.equals(c.SEQ, newSscs.SEQ) &&
                        StringUtils.equals(c.CD_STYLE, newSscs.CD_STYLE) &&
                        StringUtils.equals(c.CD_COLOR, newSscs.CD_COLOR) &&
                        StringUtils.equals(c.CD_SIZE, newSscs.CD_SIZE) &&
                        StringUtils.equals(c.TEMP0, newSscs.TEMP0)
                );
                if (sscs == null) {
                    sscs = newSscs;
                    sscs.INFO = new Info_CodesWithTidQty();
                    transBill.INFO.add(sscs);
                }
                // The group quantity is the sum of product.qty, counting scanned barcode units and
                // RFID codes alike.
                sscs.INFO.QTY += product.qty;
                // Codes are sent with an empty INFO string in this mode; the resend mode fills
                // INFO from DS_TID.
                UsList<Uid<String>> codes = new UsList<>();
                for (String code : product.getCodes()) {
                    Uid<String> uid = new Uid<>();
                    uid.CD_UID = code;
                    uid.INFO = "";
                    codes.add(uid);
                }
                sscs.INFO.CODES.addAll(codes);
            }
            transBillList.add(transBill);
        } else if (selectedRows != null) {
            // Each selected popup row becomes its own bill; the column mapping mirrors the local
            // branch of onTransPopupRequestReDraw.
            for (Row row : selectedRows) {
                Bill<UsList<Sscs<Info_CodesWithTidQty>>> transBill = new Bill<>(new UsList());
                // Same label rule as the online cancel: "판매" gives "1", anything else "2".
                transBill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
                transBill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
                transBill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                // Flags are taken from the stored row cells, not from the current checkboxes, so a
                // resent bill keeps the values it was saved with.
                transBill.DS_BILL = "OFFLINE";
                transBill.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText(); // YN_ONLINE
                transBill.TEMP1 = row.cell(DefHeader.TEMP1).getText(); // DS_PHONE
                transBill.TEMP2 = row.cell(DefHeader.TEMP5).getText(); // YN_GROUP
                transBill.TEMP3 = row.cell(DefHeader.TEMP4).getText();  // YN_SHIP
                transBill.TEMP4 = row.cell(DefHeader.TEMP6).getText();  // YN_SMALL_GROUP
                transBill.DT_TARGET = row.cell(DefHeader.TEMP3).getText();
                transBill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool();
                transBill.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N"; // POS반영여부
                // Details are read again from the local database, so only bills still stored
                // locally can be resent.
                JsonArray d = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(transBill.DT_BILL, transBill.CD_BILL).execute();
                for (JsonElement item : d) {
                    // Each detail row is one code; rows of the same SEQ, style, color, size and
                    // margin code join one group.
                    final Sscs<Info_CodesWithTidQty> newSscs = new Sscs<>(item);
                    newSscs.TEMP0 = DefRest.getString(item, "CD_MARGIN");
                    Sscs<Info_CodesWithTidQty> sscs = transBill.INFO.get(c -> StringUtils.equals(c.SEQ, newSscs.SEQ) &&
                            StringUtils.equals(c.CD_STYLE, newSscs.CD_STYLE) &&
                            StringUtils.equals(c.CD_COLOR, newSscs.CD_COLOR) &&
                            StringUtils.equals(c.CD_SIZE, newSscs.CD_SIZE) &&
                            StringUtils.equals(c.TEMP0, newSscs.TEMP0)
                    );
                    if (sscs == null) {
                        sscs = newSscs;
                        sscs.INFO = new Info_CodesWithTidQty();
                        transBill.INFO.add(sscs);
                    }
                    // Group quantity is the sum of the stored QTY values, for example 1 + 1 + 3 =
                    // 5 for two RFID codes and one barcode row.
                    sscs.INFO.QTY += DefRest.getInt(item, "QTY");
                    Uid<String> uid = new Uid<>();
                    uid.CD_UID = Rest.getString(item, "CD_UID");
                    // DS_TID is sent with each code in this mode.
                    uid.INFO = Rest.getString(item, "DS_TID");
                    sscs.INFO.CODES.add(uid);
                }
                transBillList.add(transBill);
            }
        }
        // All bills go in one request; the reply carries an overall YN_APPLY and one result per
        // bill.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(transBillList).execute();
        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBills = response.body();
            // An overall rejection counts as an error even if every bill's own result is accepted.
            boolean hasError = !applyBills.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> modelInfo2 : applyBills.INFO) {
                // region 오프라인 전표 전송
                if (selectedRows != null) {
                    // Finds the popup row of each result by DT_BILL and CD_BILL; the loop assumes
                    // every returned bill was among the selected rows.
                    Row row = selectedRows.row(r ->
                            modelInfo2.DT_BILL.equals(r.cell(DefHeader.DT_BILL).getText())
                                    &&
                                    modelInfo2.CD_BILL.equals(r.cell(DefHeader.CD_BILL).getText())
                    );
                    // Accepted rows turn green, lose their checkbox and show the transfer date, so
                    // they cannot be selected and resent again.
                    if (modelInfo2.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                        row.cell(DefHeader.Check).setText("F");
                        row.cell(DefHeader.Check).getProperties().setEnable(false);
                        row.cell(DefHeader.YN_TRANS).setText("Y");
                        row.cell(DefHeader.DT_TRANS).setText(modelInfo2.DT_TRANS);
                    } else {
                        row.setErrorBackgroundColor();
                        hasError = true;
                    }
                    row.cell(DefHeader.DS_TRANS).setText(modelInfo2.INFO.DS_REMARK);
                }
                // endregion
                else if (!modelInfo2.INFO.YN_APPLY)
                    hasError = true;
                // region 작업중인 1개 전표 온라인 전송
                if (selectedRows == null && modelInfo != null) {
                    // When the remark contains none of the listed markers, the bill is treated as
                    // finished: it leaves mBillList and a fresh "(NEW)" bill is kept at the top.
                    if (!StringUtils.containsAny(modelInfo2.INFO.DS_REMARK, new CharSequence[]{"ERP 반영 중", "ORA-", "PROD_CHECK", "EAI"})) {
                        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                                find_model = mBillList.find(c -> StringUtils.equals(c.DT_BILL, modelInfo2.DT_BILL)
                                && StringUtils.equals(c.CD_BILL, modelInfo2.CD_BILL));
                        // The reply's remark is kept on the finished bill's INFO before it leaves
                        // the list.
                        if (find_model != null) {
                            find_model.INFO.DS_MSG = modelInfo2.INFO.DS_REMARK;
                            mBillList.remove(find_model);
                        }
                        // An existing "(NEW)" bill at index 0 is kept as is; otherwise one is
                        // created.
                        if (mBillList.size() > 0 && mBillList.get(0).DS_BILL.equals("(NEW)")) {

                        } else {
                            // The new bill reuses the sent bill's date and takes the next number.
                            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                                    newBill = getNewBillInfoInstance();
                            newBill.DT_BILL = modelInfo.DT_BILL;
                            newBill.DS_BILL = "(NEW)";
                            // CD_BILL must be numeric text, or parseInt throws; for example "7"
                            // gives the next number "8".
                            newBill.CD_BILL = String.valueOf(Integer.parseInt(modelInfo.CD_BILL) + 1);
                            mBillList.add(0, newBill);
                        }
                    } else {
                        // When a marker is present, the bill stays in the list as saved, with the
                        // current checkbox flags and a reply remark cut to 20 characters for
                        // display.
                        modelInfo.CD_BILL = newCdBill;
                        modelInfo.DT_BILL = newDtBill;
                        modelInfo.TP_BILL = newTpBill;
                        modelInfo.DS_CUSTOMER = mChkOnlineSale.isChecked() ? "Y" : "N";
                        modelInfo.TEMP3 = mChkShip.isChecked() ? "Y" : "N";
                        modelInfo.TEMP4 = mChkSmallGroup.isChecked() ? "Y" : "N";
                        // A remark of 35 characters keeps only its first 20; shorter remarks are
                        // kept whole.
                        modelInfo.INFO.DS_MSG = modelInfo2.INFO.DS_REMARK.length() > 20 ? modelInfo2.INFO.DS_REMARK.substring(0, 20) : modelInfo2.INFO.DS_REMARK;
                        modelInfo.INFO.YN_APPLY = true;
                    }
                }
                // endregion
                if (!StringUtils.containsAny(modelInfo2.INFO.DS_REMARK, new CharSequence[]{"ERP 반영 중", "ORA-", "PROD_CHECK", "EAI"})) {
                    // The local master and detail rows are marked transmitted only when the remark
                    // has none of the markers, so marked bills still appear as not sent and can be
                    // resent from the popup.
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(modelInfo2.CD_TARGET,
                            true,
                            modelInfo2.DT_TRANS,
                            modelInfo2.INFO.DS_REMARK,
                            modelInfo2.DT_BILL,
                            modelInfo2.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(modelInfo2.CD_TARGET, modelInfo2.DT_BILL, modelInfo2.CD_BILL).execute();
                }
            }
            // Any error opens a two-part dialog: bill results on top and, for the selected bill,
            // per-product remarks in a table added below.
            if (hasError) {
                Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> finalResponse = response;
                UsDlgListView.build(context, (dialog, table) -> {
                            // Weight 1.0 with height 0 lets the bottom table take the space left
                            // under the bill list.
                            UsListView mTable = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                            mTable.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                            mTable.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200))
                            );
                            // Selecting a bill row clears the bottom table and refills it from the
                            // bill result stored in the row tag.
                            table.setAdapter(adapter -> adapter
                                            .addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                            .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                                            .setOnRowSelctedChangeListener((oldSelectedRow, newSelectedRow) -> {
                                                mTable.clear();
                                                // The tag is set on each row below, so every
                                                // selectable row carries its result.
                                                Bill<Info_TransProducts<Ds_Product<Info_Remark>>> modelInfo2 = (Bill) newSelectedRow.getTag();
                                                for (Ds_Product<Info_Remark> prod : modelInfo2.INFO.PRODUCTS) {
                                                    Row row = mTable.newRow();
                                                    row.cell(DefHeader.DS_REMARK).setText(prod.INFO.DS_REMARK);
                                                    row.cell(DefHeader.CD_PROD).setText(prod.DS_PRODUCT);
                                                }
                                                mTable.notifyDataSetChanged();
                                            })
                                            .isSelectRow(true)
                            );
                            // TEMP1 and TEMP2 of each result are parsed as integers, so they must
                            // be numeric text for the summary line to be built.
                            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> modelInfo2 : finalResponse.body().INFO) {
                                // The summary reads "bill result [sold quantity: x / not applied
                                // quantity: y]", for example 4 and 1.
                                String sss2 = "전표결과 [판매반영 수량: " + Integer.parseInt(modelInfo2.TEMP1) + "/미반영 수량: " + Integer.parseInt(modelInfo2.TEMP2) + "]";
                                Row row = table.newRow();
                                row.cell(DefHeader.DT_BILL).setText(modelInfo2.DT_BILL);
                                row.cell(DefHeader.CD_BILL).setText(modelInfo2.CD_BILL);
                                // The per-bill summary is appended only in resend mode; in
                                // current-bill mode the dialog title holds the counts of the first
                                // result.
                                row.cell(DefHeader.DS_TRANS).setText(modelInfo2.INFO.DS_REMARK + (selectedRows != null ? "\n" + sss2 : ""));
                                row.setTag(modelInfo2);
                                if (modelInfo2.INFO.YN_APPLY)
                                    row.setSuccessBackgroundColor();
                                else
                                    row.setErrorBackgroundColor();
                            }
                            table.notifyDataSetChanged();
                            // Only the current-bill mode refreshes the screen, because it changed
                            // mBillList; the refresh is posted to the UI thread through the
                            // Activity.
                            if (selectedRows == null)
                                ((Activity) context).runOnUiThread(() -> {
                                    super.refreshData();
                                });
                        }
                ).setTitle("전송결과" + (selectedRows == null ? " [판매반영 수량 : " + finalResponse.body().INFO.get(0).TEMP1 + "/미반영 수량 : " + finalResponse.body().INFO.get(0).TEMP2 + "]" : resultText))
                        .removeNegativeButton()
                        .show();
                return false;
            } else
                return true;
        } else {
            // An HTTP failure shows the raw error body; no local rows are updated and the method
            // returns false.
            UsDlgSimple.build(context)
                    .setMsg(response.errorBody().string())
                    .show();
            return false;
        }
    }

    /**
     * Adds nothing to the parent's scanner start.
     */
    @Override
    public void onScannerStart() {
        super.onScannerStart();
    }

    @Override
    public void onScannerStop() {
        super.onScannerStop();
    }

    /**
     * Sends one scanned value down one of three paths: product barcode, a 32-character code, or a
     * code matching UsCommon.isDuveticaCodeLength. Values matching none of these are ignored
     * without sound.
     */
    @Override
    public void onScannerBarcode(final String barcode) {
        // scanCheck returns null to let the scan through; an empty string rejects it silently and
        // any other text is shown as the reason.
        String message = scanCheck(barcode, "", ScanType.SCAN);
        if (message != null) {
            if (!message.equals(""))
                toastOrDlgShowWithSound(true, false, message);
            return;
        }

        // Scans are ignored when the sale-type radio group has rb_type_sale_success checked.
        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success)
            return;
        // While a background task runs, barcode scans are refused with a "searching" message
        // instead of being queued.
        if (UsAsync.isRunning())
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));
        else if (DefBarcodeSpec.PRODUCT.is(barcode)) {
            // The margin is read once, so a scan is recorded with the margin selected at scan time
            // even if the lookup finishes later.
            final CDS marginCds = mSpnTpMargin.getSelectedCDS();
            final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                    bill = getCurrentWorkBill();
            // An existing product matches only by the same barcode and the same margin code and
            // name; the same barcode under another margin becomes a separate product.
            Product<Info_Remark<UsList<Info_CodeDmRead>>>
                    product = bill.PRODUCTS.find(x -> {
                return x.getCodes().contains(barcode)
                        && StringUtils.equals(x.INFO.TEMP0, marginCds.getCode())
                        && StringUtils.equals(x.INFO.TEMP1, marginCds.getDisplay());
            });
            // A repeat barcode only raises qty; no new code or read entry is added, so one code
            // can stand for several units.
            if (product != null) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                product.qty++;
                mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);
                mLeftListView.displayObject(bill);
                mRightListView.displayObject(bill);
            } else {
                // Unknown barcodes are looked up on the server; a null result adds nothing and
                // gives no message.
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                    @Override
                    public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // With more than one assigned customer department, the lookup searches all
                        // of their department codes; otherwise only the default search runs.
                        if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                            List<String> cd_departs = new ArrayList<>();
                            DefSetting.ASSIGNED_CUSTOMER_DEPARTS.loop(p -> cd_departs.add(p.CD_DEPART));
                            return DefStaticQueryService.CMN.getProductByBarcodeMultiShop(barcode, cd_departs).execute();
                        } else
                            return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                    }

                    @Override
                    protected void onPostExecute(JsonObject result) {
                        if (result != null) {

                            // Products flagged YN_RFID are refused here, so they can only be added
                            // by reading their RFID code.
                            if (DefRest.getBool(result, "YN_RFID")) {
                                toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                            } else {
                                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                                        bill = getCurrentWorkBill();
                                // The bill is fetched again after the lookup, so the product goes
                                // into whichever bill is current when the reply arrives.
                                Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(result);
                                // dm_read records the read time in milliseconds and is stored as
                                // DM_READ with the code.
                                product.dm_read = System.currentTimeMillis();
                                product.addCode(barcode);
                                product.qty++;
                                product.INFO = new Info_Remark<>();
                                product.INFO.TEMP0 = marginCds.getCode();
                                product.INFO.TEMP1 = marginCds.getDisplay();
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
            // A failed RFID add plays the fail sound; success plays no sound on this path.
            if (!onScannerRfidcode(barcode))
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
        } else if (UsCommon.isDuveticaCodeLength(barcode)) {
            // The empty second argument marks a scanned, not typed, code.
            if (!onScannerRfidcodeDuvetica(barcode, ""))
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
    }

    /**
     * The second argument is ignored; both overloads behave the same.
     */
    @Override
    public boolean onScannerRfidcode(String code, String s) {
        return onScannerRfidcode(code);
    }

    /**
     * Adds one RFID code to the current bill by turning it into a barcode and grouping it by
     * style, color, size and margin. It returns true only when the right list redraw reports
     * success.
     */
    @Override
    public boolean onScannerRfidcode(final String rfid) {
        // Same scanCheck rule as for barcodes: null lets the code through, empty rejects it
        // silently.
        String message = scanCheck(rfid, "", ScanType.READING);
        if (message != null) {
            if (!message.equals(""))
                toastOrDlgShowWithSound(true, false, message);
            return false;
        }
        // Codes shorter than 32 characters, or any code while rb_type_sale_success is checked, are
        // rejected with false.
        if (rfid.length() >= 32 && mRgSaleType.getCheckedId() != R.id.rb_type_sale_success) {
            // The code is accepted only if its conversion gives a value starting with "88"; a null
            // or other result adds nothing.
            String thisBarcode = UsCommon.convertTo88Barcode(rfid);
            if (thisBarcode != null && thisBarcode.startsWith("88")) {
                final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                        bill = getCurrentWorkBill();
                // A code already present in any product of the bill is refused, so one tag counts
                // once.
                if (bill.PRODUCTS.contains(p -> p.containsCode(rfid))) {
                    return false;
                }
                // The product data comes from a local conversion of the barcode with no server
                // call; a null result rejects the code.
                JsonObject item = ProductUtil.convertBarcode(thisBarcode);
                if (item != null) {
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> product = new Product<>(item);
                    product.dm_read = System.currentTimeMillis();
                    CDS marginCds = mSpnTpMargin.getSelectedCDS();
                    // Matching uses the product keys plus the current margin code and name, the
                    // same five keys used when loading details.
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> find_product =
                            bill.PRODUCTS.find(p -> StringUtils.equals(p.style, product.style)
                                    && StringUtils.equals(p.color, product.color)
                                    && StringUtils.equals(p.size, product.size)
                                    && StringUtils.equals(p.INFO.TEMP0, marginCds.getCode())
                                    && StringUtils.equals(p.INFO.TEMP1, marginCds.getDisplay()));
                    // A new product starts with this code and qty 1; otherwise the code is added
                    // to the matching product with a fresh timestamp.
                    if (find_product == null) {
                        product.addCode(rfid);
                        product.qty++;
                        product.INFO = new Info_Remark<>();
                        product.INFO.TEMP0 = marginCds.getCode();
                        product.INFO.TEMP1 = marginCds.getDisplay();
                        product.INFO.INFO = new UsList<>();
                        product.INFO.DS_REMARK = Rest.getString(item, "UN_TAG");
                        product.INFO.INFO.add(new Info_CodeDmRead(rfid, product.dm_read));
                        bill.PRODUCTS.add(product);
                    } else {
                        // This repeats the earlier duplicate check; when the code is already
                        // there, nothing changes and the views still redraw.
                        if (!find_product.getCodes().contains(rfid)) {
                            find_product.addCode(rfid);
                            find_product.qty++;
                            find_product.INFO.INFO.add(new Info_CodeDmRead(rfid, System.currentTimeMillis()));
                        }
                    }
                    mLeftListView.displayObject(bill);
                    // The status text uses the converted product's keys, which equal the matched
                    // product's keys.
                    mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);
                    return mRightListView.displayObject(bill);
                }
            }
        }
        // Reached for short codes, blocked sale type, a failed conversion or a missing product.
        return false;
    }

    /**
     * 수기입력사용 안함
     *
     * @param rfid_round4
     * @param barcode
     */
    @Override
    @Deprecated
    protected void onKeyIn(final String rfid_round4, String barcode) {
        // Typed input is ignored entirely when rb_type_sale_success is checked.
        if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success) {
            return;
        } else {
            String message = scanCheck(rfid_round4, barcode, ScanType.KEYIN);
            if (message != null) {
                if (!message.equals(""))
                    toastOrDlgShowWithSound(true, false, message);
            } else {
                // Both parts must be present with exact lengths: 13 characters for rfid_round4 and
                // 7 for barcode.
                if (StringUtils.isEmpty(rfid_round4) || StringUtils.isEmpty(barcode) || rfid_round4.length() != 13 || barcode.length() != 7) {
                    toastOrDlgShowWithSound(true, false, "RFID코드 혹은 SERIAL번호를 확인해주세요.");
                } else {
                    // The combined code is used for duplicate checks and stored as the product
                    // code.
                    String code = UsCommon.convertRfidBarcode(rfid_round4, barcode);
                    final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                            bill = getCurrentWorkBill();
                    // A code already in the bill is dropped without a message.
                    if (bill.PRODUCTS.find(product -> product.getCodes().contains(code)) != null) {
                        return;
                    }
                    // The product is resolved from rfid_round4 alone through the project's scanner
                    // settings.
                    JsonObject item = ProjectManager.onScannerSettingListener().onConvertBarcodeToProduct(rfid_round4);
                    if (!code.isEmpty() && item != null) {
                        Product<Info_Remark<UsList<Info_CodeDmRead>>>
                                product = new Product<>(item);
                        product.dm_read = System.currentTimeMillis();
                        // Unlike the scan paths, this grouping ignores the margin, so the code
                        // joins any product with the same style, color and size.
                        Product<Info_Remark<UsList<Info_CodeDmRead>>>
                                find_product = bill.PRODUCTS.find(x -> StringUtils.equals(x.style, product.style)
                                && StringUtils.equals(x.color, product.color)
                                && StringUtils.equals(x.size, product.size));
                        // New products here get no margin values in INFO.TEMP0 or TEMP1, which the
                        // save and send paths read as the margin code and name.
                        if (find_product == null) {
                            product.addCode(code);
                            product.qty++;
                            product.INFO = new Info_Remark<>();
                            product.INFO.INFO = new UsList<>();
                            product.INFO.DS_REMARK = Rest.getString(item, "UN_TAG");
                            product.INFO.INFO.add(new Info_CodeDmRead(code, product.dm_read));
                            bill.PRODUCTS.add(product);
                        } else {
                            find_product.addCode(code);
                            find_product.qty++;
                            find_product.INFO.INFO.add(new Info_CodeDmRead(code, System.currentTimeMillis()));
                        }
                        mLeftListView.displayObject(bill);
                        mCountTextView.setAnyText(product.style + " - " + product.color + " - " + product.size);
                        mRightListView.displayObject(bill);
                    } else {
                        toastOrDlgShowWithSound(true, false, "유효하지 않은 RFID코드 혹은 SERIAL번호 입니다.");
                    }
                }
            }
        }
    }

    /**
     * 듀베티카 코드를 작업중인 전표에 추가합니다.
     *
     * @param barcode
     * @param s
     * @return
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String s) {
        // Adds a code as a product of its own, built directly from the code with no lookup or
        // conversion.
        String message = scanCheck(barcode, "", ScanType.READING);
        if (message != null) {
            if (!message.equals(""))
                toastOrDlgShowWithSound(true, false, message);
            return false;
        }
        // The length check is repeated because manual entry from onAfterViews reaches this method
        // without the scanner's length test.
        if (!UsCommon.isDuveticaCodeLength(barcode) || mRgSaleType.getCheckedId() == R.id.rb_type_sale_success)
            return false;
        else {
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>
                    bill = getCurrentWorkBill();
            // A code already in the bill is refused, so each code is added once.
            if (bill.PRODUCTS.contains(p -> p.containsCode(barcode)))
                return false;

            CDS marginCds = mSpnTpMargin.getSelectedCDS();
            // The product is built from the code and two empty strings, so these products never
            // merge with others by style.
            Product<Info_Remark<UsList<Info_CodeDmRead>>>
                    product = new Product<>(barcode, "", "");
            product.addCode(barcode);
            product.dm_read = System.currentTimeMillis();
            // qty is fixed at 1 because each code is one unit and no product holds two such codes.
            product.qty = 1;
            product.INFO = new Info_Remark<>();
            product.INFO.TEMP0 = marginCds.getCode();
            product.INFO.TEMP1 = marginCds.getDisplay();
            product.INFO.INFO = new UsList<>();
            product.INFO.INFO.add(new Info_CodeDmRead(barcode, product.dm_read));
            bill.PRODUCTS.add(product);
            mLeftListView.displayObject(bill);
            return mRightListView.displayObject(bill);
        }
    }
}
