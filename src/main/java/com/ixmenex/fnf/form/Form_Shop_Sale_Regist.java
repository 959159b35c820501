/*
 * Registers a shop sale or return as a local bill and sends saved bills to the server. Items come
 * from product barcodes, 32-character tag codes, or a manual barcode-plus-serial entry, and are
 * grouped in mProductList by style, color, size and margin, then shown in mListView. The transmit
 * button validates the form, writes the whole list to the local master and detail tables with
 * save, and returns to the current form. The ShopSaleLocalWork callbacks list local or server
 * bills, pack local details per bill and post them, then write the per-bill results back to the
 * local tables. onCustomerDepartChanged clears all shared state and fetches a new local bill
 * number, and the enabled state of mBtnSave doubles as the "bill already transmitted" flag that
 * blocks further scans.
 */
package com.ixmenex.fnf.form;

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
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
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
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.CustomerDepart;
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
import com.ixmenex.common.service.SaleRecoveryService;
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
import com.ixmenex.common.views.listview.AbstView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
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

import java.io.IOException;
import java.text.DateFormat;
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
 * Fragment bound to the form_shop_sale_regist layout, whose annotated views are injected before
 * onAfterViews runs. It also receives camera scans, which take the same path as hardware barcode
 * scans, and screen-unlock events, which reset the form when the day has moved on.
 */
@LayoutById(R.layout.form_shop_sale_regist)
public class Form_Shop_Sale_Regist extends AbstAnnotationSubMenuFragment implements ShopSaleLocalWork, ConfirmCloseable, MenuActivity.OnCameraBarcodeScanListener, ScreenLockListener {

    /**
     * Sale or return selector; rb_type_sale maps to type "1" and any other choice maps to "2"
     * wherever a type is stored.
     */
    @ViewById(R.id.rg_type)
    protected UsRadioGroup mRgType;
    /**
     * Stored as YN_ONLINE on the local master row.
     */
    @ViewById(R.id.chk_online)
    protected CheckBox mChkOnlineSale;
    /**
     * Stored as YN_SMALL_GROUP on the local master row and restored when a saved bill is reloaded.
     */
    @ViewById(R.id.chk_small_group)
    protected CheckBox mChkSmallGroup;
    /**
     * Its text is stored in the DS_PHONE column and forced to upper case.
     */
    @ViewById(R.id.et_customer)
    protected UsEditText mEtCustomer;

    /**
     * Bill date as yyyyMMdd text; it is the DT_BILL key of the local bill and the date used to ask
     * for a new bill number.
     */
    @ViewById(R.id.dv_bill)
    UsDateView mDvBill;
    /**
     * Holds a CDS whose code is the local CD_BILL; freshly numbered bills show "(NEW)" as their
     * display text.
     */
    @ViewById(R.id.et_bill)
    UsEditText mEtBill;
    /**
     * Serial half of the manual entry; it is cleared after each manual item is added.
     */
    @ViewById(R.id.et_serial)
    private UsEditText mEtSerial;
    /**
     * Barcode half of the manual entry; it is combined with the serial by
     * onSet88BarcodeSerialTextListener.
     */
    @ViewById(R.id.et_product_barcode)
    private UsEditText mEtProductBarcode;

    /**
     * Margin currently applied to new scans: the selected code goes to INFO.TEMP0 and its display
     * text to INFO.TEMP1, and both are part of every grouping key in this form.
     */
    @ViewById(R.id.spn_tp_margin)
    UsSpinner mSpnTpMargin;

    @ViewById(R.id.countView)
    UsCountView mCountView;
    @ViewById(R.id.listView)
    UsListView mListView;

    /**
     * Working list of the open bill. Each Product keeps its scanned codes, a qty, and uidTids with
     * one Uid per code, and save writes one detail row per Uid.
     */
    ProductList<Info_UidTid> mProductList = new ProductList<>();
    /**
     * Transmit button; a disabled button means the loaded bill was already transmitted, and
     * scanCheck then refuses every scan.
     */
    private Button mBtnSave;

    /**
     * Passed by the barcode and tag entry points when they call scanCheck.
     */
    enum ScanType {
        RFID, BARCODE
    }

    /**
     * Exposes the list view rows as the form's current collection.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Fills the transmission popup with bills in the date range. When show_complete is true, the
     * rows come from the server's transmitted-bill list; otherwise they come from the local sale
     * master table. The two branches put different data into the same generic columns: TEMP5 and
     * TEMP6 hold customer code and name for server rows, but the group and small-group flags for
     * local rows. onTransSendButtonClicked reads the columns with their local meanings.
     */
    @Override
    public boolean onTransPopupRequestReDraw(final Context context, final UsListView uslvList, String journlaDateStart, String journlaDateEnd, Boolean show_complete) throws IOException {
        if (show_complete) { //일반
            Response<UsList<Bill>> response = Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(journlaDateStart, journlaDateEnd).execute();
            // A non-2xx response returns false before any row is added.
            if (!response.isSuccessful()) return false;
            for (Bill bill : response.body()) {
                Row row = uslvList.newRow();
                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                row.cell(DefHeader.TP_WORK).setText(bill.TP_BILL);
                // Blank customer fields are shown as "N" so the column is never empty.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(bill.CD_CUSTOMER) ? "N" : bill.CD_CUSTOMER);
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(bill.DS_CUSTOMER) ? "N" : bill.DS_CUSTOMER);
                row.cell(DefHeader.QT).setIntText(bill.TOTAL_QTY);
                row.cell(DefHeader.TP_PRODUCT).setText(bill.TEMP3);
                row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText(bill.TEMP0);

                row.cell(DefHeader.TEMP0).setText(bill.CD_TARGET); //작업번호
                row.cell(DefHeader.TEMP1).setText(bill.TEMP1); //전화번호
                row.cell(DefHeader.TEMP2).setText(bill.TEMP2); //비고
                row.cell(DefHeader.TEMP3).setText(bill.DT_TARGET);
                row.cell(DefHeader.TEMP7).setText(bill.DS_TARGET);
            }
        } else { //원터치
            // Local branch; show_complete is false here and is passed through to the query.
            JsonArray array = StaticQueryService.DFSHOP_SALE_REGIST.getTransList(journlaDateStart, journlaDateEnd, show_complete).execute();
            for (JsonElement e : array) {
                Row row = uslvList.newRow();
                row.cell(DefHeader.YN_TRANS).setText(e, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(e, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(e, "CD_BILL");
                row.cell(DefHeader.TP_WORK).setText(e, "TP_SALE");
                // Blank flags become "N" so that sending always carries an explicit Y or N for the
                // group and small-group flags.
                row.cell(DefHeader.TEMP5).setText(StringUtils.isBlank(Rest.getString(e, "YN_GROUP")) ? "N" : Rest.getString(e, "YN_GROUP")); //일반/원터치 구분
                row.cell(DefHeader.TEMP6).setText(StringUtils.isBlank(Rest.getString(e, "YN_SMALL_GROUP")) ? "N" : Rest.getString(e, "YN_SMALL_GROUP")); //소그룹 여부
                row.cell(DefHeader.QT).setText(e, "QTY");
                row.cell(DefHeader.TP_PRODUCT).setText(e, "DS_WORKTYPE"); //RFID용 사용
                row.cell(DefHeader.DT_TRANS).setText(e, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(e, "DS_TRANS");

                row.cell(DefHeader.TEMP0).setText(e, "CD_SERVERBILL"); //작업번호
                row.cell(DefHeader.TEMP1).setText(e, "DS_PHONE"); //전화번호
                row.cell(DefHeader.TEMP2).setText(e, "DS_NOTE"); //비고
                row.cell(DefHeader.TEMP3).setText(e, "DM_SAVE"); //저장일시
                // YN_ONLINE is parked in the DS_CUSTOMER cell and YN_POS_SEND in TEMP7; the send
                // method reads them back from those same cells.
                row.cell(DefHeader.TEMP4).setText(e, "YN_SHIP");
                row.cell(DefHeader.DS_CUSTOMER).setText(e, "YN_ONLINE");
                row.cell(DefHeader.TEMP7).setText(e, "YN_POS_SEND");

            }
        }

        return true;
    }

    /**
     * Packs each selected local row into a Bill, posts all of them in one request, and applies the
     * per-bill result to both the row and the local tables. It returns true only when the server
     * applied everything. On any failure it shows a master/detail result dialog and returns false,
     * and a non-2xx response shows the raw error body.
     */
    @Override
    public boolean onTransSendButtonClicked(Context context, RowList sendList) throws IOException {
        final UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> psSscs = new UsList<>();
        for (Row row : sendList) {
            Bill<UsList<Sscs<Info_CodesWithTidQty>>> sendBill = new Bill<>(new UsList<Sscs<Info_CodesWithTidQty>>());
            // Only the exact text 판매 gives type "1"; any other text, including an empty cell,
            // gives "2".
            sendBill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            sendBill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            sendBill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            sendBill.DS_BILL = "OFFLINE"; //사용하지 않음. 고정값사용
            // The DS_CUSTOMER cell carries the local YN_ONLINE flag that onTransPopupRequestReDraw
            // placed there.
            sendBill.DS_CUSTOMER = row.cell(DefHeader.DS_CUSTOMER).getText(); //온라인판매여부 사용
            // TP_PRODUCT holds the local DS_WORKTYPE value, which is read as a boolean for
            // YN_RFID.
            sendBill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool(); //RFID사용

            // Column mapping from the local row: TEMP2 note becomes TEMP0, TEMP1 phone stays
            // TEMP1, TEMP5 group flag becomes TEMP2, TEMP6 small-group flag becomes TEMP4, and
            // TEMP3 is always "N".
            sendBill.TEMP0 = row.cell(DefHeader.TEMP2).getText();
            sendBill.TEMP1 = row.cell(DefHeader.TEMP1).getText();
            sendBill.TEMP2 = row.cell(DefHeader.TEMP5).getText();
            sendBill.TEMP3 = "N";
            sendBill.TEMP4 = row.cell(DefHeader.TEMP6).getText();

            // DT_TARGET carries the local DM_SAVE timestamp, and DS_TARGET is "Y" only when the
            // stored POS-send flag is exactly "Y".
            sendBill.DT_TARGET = row.cell(DefHeader.TEMP3).getText();
            sendBill.DS_TARGET = StringUtils.equals(row.cell(DefHeader.TEMP7).getText(), "Y") ? "Y" : "N";

            // Detail lines are read from the local table for this bill's date and number.
            JsonArray details = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(sendBill.DT_BILL, sendBill.CD_BILL).execute();
            for (JsonElement e : details) {
                final Sscs<Info_CodesWithTidQty> sscs = new Sscs<Info_CodesWithTidQty>(e);
                // The margin is copied into TEMP0 so that it becomes part of the merge key below.
                sscs.TEMP0 = DefRest.getString(e, "CD_MARGIN");
                // Looks for an entry with the same SEQ, style, color, size and margin. For
                // example, two detail lines that match on all five with QTY 1 each end up as one
                // entry with QTY 2 and two Uids.
                Sscs<Info_CodesWithTidQty> temp = sendBill.INFO.get(new Function.P1<Sscs<Info_CodesWithTidQty>, Boolean>() {
                    @Override
                    public Boolean apply(Sscs<Info_CodesWithTidQty> item) {
                        return StringUtils.equals(item.SEQ, sscs.SEQ) && StringUtils.equals(item.CD_STYLE, sscs.CD_STYLE) &&
                                StringUtils.equals(item.CD_COLOR, sscs.CD_COLOR) && StringUtils.equals(item.CD_SIZE, sscs.CD_SIZE)
                                && StringUtils.equals(item.TEMP0, sscs.TEMP0);
                    }
                });
                // The first line for a key creates the entry with an empty Info_CodesWithTidQty
                // that later lines add to.
                if (temp == null) {
                    sscs.INFO = new Info_CodesWithTidQty();
                    sendBill.INFO.add(sscs);
                    temp = sscs;
                }
                // QTY accumulates over every detail line of the key, and each line contributes its
                // own Uid built from CD_UID and DS_TID.
                temp.INFO.QTY += Rest.getInt(e, "QTY");
                Uid uid = new Uid();
                uid.CD_UID = Rest.getString(e, "CD_UID");
                uid.INFO = Rest.getString(e, "DS_TID");
                temp.INFO.CODES.add(uid);
            }
            psSscs.add(sendBill);
        }

        // All selected bills go out in one request, so each bill's result has to be matched back
        // to its row afterwards.
        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_DUTYFREE.dfShop_sale_postTrans(psSscs).execute();
        if (response.isSuccessful()) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> body = response.body();
            // isFail starts from the overall apply flag and is also set by any single bill the
            // server did not apply.
            boolean isFail = !body.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : body.INFO) {
                final Bill<Info_TransProducts<Ds_Product<Info_Remark>>> rBill = bill;
                // Finds the sent row by DT_BILL plus CD_BILL, the same key the local tables use.
                Row row = sendList.row(new Function.P1<Row, Boolean>() {
                    @Override
                    public Boolean apply(Row item) {
                        return rBill.DT_BILL.equals(item.cell(DefHeader.DT_BILL).getText()) && rBill.CD_BILL.equals(item.cell(DefHeader.CD_BILL).getText());
                    }
                });
                // An applied bill's row is coloured as a success and its check box is cleared and
                // disabled, so the row cannot be selected again, and it is marked transmitted with
                // the server's transmit time.
                if (bill.INFO.YN_APPLY) {
                    row.setSuccessBackgroundColor();
                    row.cell(DefHeader.Check).setText("F");
                    row.cell(DefHeader.Check).getProperties().setEnable(false);
                    row.cell(DefHeader.YN_TRANS).setText("Y");
                    row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);
                } else {
                    row.setErrorBackgroundColor();
                    isFail = true;
                }
                row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
                // The branch depends only on the remark text. A remark containing any of these
                // markers updates the local master with a false flag and leaves the details alone.
                // Every other remark marks the master true and also updates the detail rows.
                if (StringUtils.containsAny(bill.INFO.DS_REMARK, "ERP 반영 중", "ORA-", "PROD_CHECK", "EAI")) { //전송실패
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(bill.CD_TARGET
                            , false, bill.DT_TRANS, bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL).execute();
                } else {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(bill.CD_TARGET
                            , true, bill.DT_TRANS, bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet(bill.CD_TARGET, bill.DT_BILL, bill.CD_BILL).execute();
                }
            }

            // On any failure the server results are shown in a dialog and false is returned, so
            // the caller does not treat the batch as fully sent.
            if (isFail) {
                final ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = body;
                UsDlgListView.build(context, new UsDlgListView.OnContentViewRequestListener() {
                    @Override
                    public void onContentViewNeed(UsDlgListView usDlgListView, final UsListView masterList) {
                        // The detail list is added under the master list; a height of 0 with
                        // weight 1 makes it fill the remaining space.
                        final UsListView detailList = usDlgListView.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                        detailList.setLayoutParams(layoutParams);

                        detailList.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200)));

                        masterList.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                .addHeader(DefHeader.CD_BILL, TextProperties.build().setTitleRes(R.string.common_sale_bill).setGravity(Gravity.CENTER))
                                .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START).setGravity(Gravity.CENTER))
                                .setOnRowSelctedChangeListener(new UsListView.OnRowSelctedChangeListener() {
                                    @Override
                                    public void onRowSelctedChange(Row preRow, Row curRow) {
                                        detailList.clear();
                                        Bill<Info_TransProducts<Ds_Product<Info_Remark>>> info = (Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) curRow.getTag();
                                        for (Ds_Product<Info_Remark> info2 : info.INFO.PRODUCTS) {
                                            Row erow = detailList.newRow();
                                            erow.cell(DefHeader.DS_REMARK).setText(info2.INFO.DS_REMARK);
                                            erow.cell(DefHeader.CD_PROD).setText(info2.DS_PRODUCT);
                                        }
                                        detailList.notifyDataSetChanged();
                                    }
                                }).isSelectRow(true));

                        for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : applyBill.INFO) {
                            // TEMP1 and TEMP2 must be numeric strings, because Integer.parseInt
                            // throws on anything else; they become the applied and not-applied
                            // counts shown under the remark.
                            String str = "전표결과 [판매반영 수량: " +  Integer.parseInt(bill.TEMP1) + "/미반영 수량: " +  Integer.parseInt(bill.TEMP2) + "]";
                            Row row = masterList.newRow();
                            row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                            row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                            row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK + "\n" + str);
                            // The tag is the link used by the selection listener above to find the
                            // products of this bill.
                            row.setTag(bill);
                            if (bill.INFO.YN_APPLY) {
                                row.setSuccessBackgroundColor();
                            } else {
                                row.setErrorBackgroundColor();
                            }
                        }
                        masterList.notifyDataSetChanged();
                    }
                }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
                return false;
            } else {
                return true;
            }
        } else {
            // The raw error body text is shown to the user as it is.
            UsDlgSimple.build(context).setMsg(response.errorBody().string()).show();
            return false;
        }
    }

    /**
     * Removes each given bill from the local tables by date and number; it always reports success.
     */
    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> removeRow) throws IOException {
        for (Row row : removeRow) {
            delete(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText());
        }
        return true;
    }

    @Override
    @Deprecated
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> removeRow) throws IOException {
        // Builds one Bill per row carrying date, number, server work number from TEMP0, type and
        // the work-type flag, and posts them as a single delete request.
        UsList<Bill> psSscs = new UsList<Bill>();
        for (Row row : removeRow) {
            Bill bill = new Bill();
            bill.DT_BILL = row.cell(DefHeader.DT_BILL).getText();
            bill.CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            bill.CD_TARGET = row.cell(DefHeader.TEMP0).getText();
            bill.TP_BILL = row.cell(DefHeader.TP_WORK).getText().equals("판매") ? "1" : "2";
            bill.YN_RFID = row.cell(DefHeader.TP_PRODUCT).getAsBool(); //RFID사용
            psSscs.add(bill);
        }
        Response response = Rest.USUNG_DUTYFREE.dfShop_sale_postDeleteBillList(psSscs).execute();
        if (response.isSuccessful()) {
            boolean isFail = false;
            // For every result the server applied, the local master and detail rows keyed by date,
            // work number and bill number are updated with empty values and a false flag; any
            // result that was not applied marks the batch as failed.
            for (Bill bill : (List<Bill>) response.body()) {
                if (((Info_Apply) bill.INFO).YN_APPLY) {
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst(""
                            , false, "", ((Info_Apply) bill.INFO).DS_MSG, bill.DT_BILL, bill.CD_TARGET, bill.CD_BILL).execute();
                    StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet(""
                            , bill.DT_BILL, bill.CD_TARGET, bill.CD_BILL).execute();
                } else {
                    isFail = true;
                }
            }

            if (isFail) {
                final Response<List<Bill>> lresponse = response;
                UsDlgListView.build(context, new UsDlgListView.OnContentViewRequestListener() {
                    @Override
                    public void onContentViewNeed(UsDlgListView usDlgListView, UsListView uslvList) {
                        uslvList.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                                .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                                .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)));

                        for (Bill bill : lresponse.body()) {
                            Row row = uslvList.newRow();
                            row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                            // The bill column shows the server work number and the local bill
                            // number joined by a hyphen.
                            row.cell(DefHeader.CD_BILL).setText(bill.CD_TARGET + "-" + bill.CD_BILL);
                            row.cell(DefHeader.DS_REMARK).setText(((Info_Apply) bill.INFO).DS_MSG);
                            if (((Info_Apply) bill.INFO).YN_APPLY) {
                                row.setSuccessBackgroundColor();
                            } else {
                                row.setErrorBackgroundColor();
                            }
                        }
                    }
                }).setTitle(R.string.dlg_title_delete_result).removeNegativeButton().show();
                return false;
            } else {
                return true;
            }
        }
        // A non-2xx response returns false without showing any dialog.
        return false;
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String pOne, String pTwo) {
        // Gathers every local bill in the range (a null flag is passed to the list query) for
        // comparison with the server. The local YN_TRANS value is carried in the YN_RFID field,
        // which onApplyOnlineWorkCheck then treats as the transmitted flag.
        CheckOnlineWork body = new CheckOnlineWork(getBusinessName());
        JsonArray bills = StaticQueryService.DFSHOP_SALE_REGIST.getTransList(pOne, pTwo, null).execute();
        for (JsonElement e : bills) {
            Bill bill = new Bill();
            bill.CD_TARGET = DefRest.getString(e, "CD_SERVERBILL");
            bill.DT_BILL = DefRest.getString(e, "DT_BILL");
            bill.CD_BILL = DefRest.getString(e, "CD_BILL");
            bill.YN_RFID = DefRest.getBool(e, "YN_TRANS");
            body.LOCAL_BILLS.add(bill);
        }
        return body;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, final CheckOnlineWork local, WorkCheckItem item, CheckOnlineWork server) {
        for (final Bill lBill : local.LOCAL_BILLS) {
            Bill serverBill = server.LOCAL_BILLS.find(new UsList.IfMatched<Bill>() {
                @Override
                public boolean isMatched(Bill item) {
                    return StringUtils.equals(item.DT_BILL, lBill.DT_BILL) && StringUtils.equals(item.CD_BILL, lBill.CD_BILL);
                }
            });
            if (serverBill == null) continue;
            if (lBill.YN_RFID != serverBill.YN_RFID) {
                //update
                String msg;
                // The message is chosen from the local flag alone: local true gives
                // msg_update_to_transmit, and local false gives msg_update_to_unsent.
                if (lBill.YN_RFID) {
                    msg = context.getString(R.string.msg_update_to_transmit);
                } else {
                    msg = context.getString(R.string.msg_update_to_unsent);
                }
                StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst(lBill.CD_TARGET, false, DefCommon.getTodayDate("yyyyMMdd_HHmmss"),
                        "업무전송체크 통한 업데이트", lBill.DT_BILL, lBill.CD_BILL).execute();
                //notify
                item.setDsResult(StringUtils.defaultString(item.getDsResult()) + (StringUtils.isBlank(item.getDsResult()) ? "" : "\n") + context.getString(R.string.header_cd_bill) + ": " + lBill.CD_BILL + " >> " + msg);
            }
        }
        return item;
    }

    @Override
    protected boolean saveState(JsonObject json) {
        if (mProductList.size() > 0) {
            json.addProperty("DT_BILL", mDvBill.getDateText());
            json.addProperty("CD_BILL", mEtBill.getCDS().getCode());
            json.addProperty("DS_CUSTOMER", mEtCustomer.getText());
            json.addProperty("TP_BILL", mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2");
            // Lock and transmitted states are not stored directly; they are read from the enabled
            // state of the type selector and of the save button.
            json.addProperty("IS_WORK_LOCK", !mRgType.isEnabled());
            json.addProperty("IS_TRANSED_BILL", !mBtnSave.isEnabled());
            // The whole product list is stored as JSON so restoreState can rebuild it with the
            // same grouping.
            json.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;
        }
        return false;
    }

    @Override
    protected void restoreState(JsonObject json) {
        // Reverses saveState: any TP_BILL other than "1" restores the return option, and the lock
        // and save-button states are applied from the stored flags.
        mDvBill.setDate(DefRest.getString(json, "DT_BILL"));
        mEtBill.getCDS().setCode(DefRest.getString(json, "CD_BILL"));
        mEtCustomer.setText(DefRest.getString(json, "DS_CUSTOMER"));
        mRgType.check(DefRest.getString(json, "TP_BILL").equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
        lockComponents(DefRest.getBool(json, "IS_WORK_LOCK"));
        mBtnSave.setEnabled(!DefRest.getBool(json, "IS_TRANSED_BILL"));
        // The list is cleared before adding so a restore replaces the working list instead of
        // appending to it.
        mProductList.clear();
        mProductList.addAll(ProductList.fromJsonArray(json.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_UidTid.class));
        mListView.reDraw();
    }

    @Override
    public boolean initializeScanner(boolean forceInitialize) {
        super.initializeScanner(forceInitialize);
        final AbstScanner.Filter scannerFilter = new AbstScanner.Filter() {
            @Override
            public boolean doFilter(String barcode) {
                if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                    return DefSetting.ASSIGNED_CUSTOMER_DEPARTS.contains(new UsList.IfMatched<CustomerDepart>() {
                        @Override
                        public boolean isMatched(CustomerDepart item) {
                            return StringUtils.equals(item.CD_DEPART, DefCommon.hexToString(barcode.substring(27, 31)).trim());
                        }
                    });
                }

                if (DefSetting.CD_DEPART.equals("V")) {
                    return barcode.length() == 24 || StringUtils.equals(DefCommon.hexToString(barcode.substring(27, 29)), DefSetting.CD_DEPART);
                }

                return StringUtils.equals(DefCommon.hexToString(barcode.substring(27, 31)).trim(), DefSetting.CD_DEPART);
            }
        };
        // Reading is continuous and reports only tags not already read; onCustomerDepartChanged
        // clears that memory with ScannerHelper.Clear.
        ScannerHelper.Initialize(this, getManutype().getOption(), scannerFilter);
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onAfterViews(View rootView) {
        // The clear button's condition reports whether there is work in progress, meaning a
        // non-empty product list.
        setBottomButtonToClear(new Function.P0<Boolean>() {
            @Override
            public Boolean apply() {
                return mProductList.size() > 0;
            }
        });

        // Transmit flow: validate first, then confirm. For a group sale, onConfirmPosSend asks
        // whether to also send to the POS and passes that choice to trans; otherwise trans gets
        // false.
        mBtnSave = setBottomButton(R.string.btn_trans, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateSave()) return;

                final Context context = Form_Shop_Sale_Regist.this.root;

                UsDlgSimple.build(context, new AbstListenDialog.OnListenDialogListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        if (onGroupSale()) {
                            onConfirmPosSend(root, new Action.P1<Boolean>() {
                                @Override
                                public void apply(Boolean param) {
                                    trans(param);
                                }
                            });
                        } else {
                            trans(false);
                        }
                    }
                }).setNegativeButton().setTitle("알림").setMsg("전송 하시겠습니까?").show();
            }
        });

        setBottomButtonToClose(mProductList);
        setScannerStatusView(mCountView);
        // Manual entry produces a serial-based code that takes the same path as a scanned tag with
        // flag MENUAL: the V handler for department V and the 32-character handler for everyone
        // else. Both fields are then cleared, whether or not the item was added.
        onSet88BarcodeSerialTextListener(root, mEtProductBarcode, mEtSerial, serial -> {
            if (DefSetting.CD_DEPART.equals("V")) {
                onScannerRfidcodeDuvetica(serial, "MENUAL");
            } else {
                onScannerRfidcode(serial, "MENUAL");
            }
            mEtProductBarcode.setText("");
            mEtSerial.setText("");
        });

        mEtCustomer.setAllCaps(true);
        // The customer popup returns a row whose CD_BILL column holds the value copied into the
        // customer field.
        mEtCustomer.setOnButtonClickListener(v -> openCustomerSearchPopup(root, new Action.P1<Row>() {
            @Override
            public void apply(Row selectedRow) {
                mEtCustomer.setText(selectedRow.cell(DefHeader.CD_BILL).getText());
            }
        }));
        onSetCustIDTextListener(mEtCustomer);
        // Changing the date while products exist asks first. Confirming resets the form, which
        // also fetches a bill number for the new date, and declining puts the previous date back.
        // An unchanged date or an empty list resets straight away.
        mDvBill.setOnDateSelectedListener((type, preDate, curDate) -> {
            if (!preDate.equals(curDate) && mProductList.size() > 0) {
                UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        onCustomerDepartChanged();
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        mDvBill.setDate(preDate);
                    }
                }).setNegativeButton().setMsg("작업중인 데이터가 있습니다.\n일자 변경 시 초기화됩니다.").show();
            } else {
                onCustomerDepartChanged();
            }
        });
        // The bill lookup dialog lists local bills for today's date, not for the date in mDvBill,
        // and loads the selected one through settingBill.
        mEtBill.setOnButtonClickListener(v -> UsDlgListView.build(root, new UsDlgListView.OnContentViewRequestListener() {
            @Override
            public void onContentViewNeed(final UsDlgListView usDlgListView, final UsListView uslvList) {
                uslvList.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_sale)
                        .addHeader(DefHeader.CD_BILL, Properties.build().setWidth(150).setTitleRes(R.string.common_sale_num_bill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.TEMP0, Properties.build().setWidth(80).setTitleRes(R.string.common_sale_work_type).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.QT, Properties.build().setTitleRes(R.string.common_count)).isSelectRow(true));

                JsonArray array = StaticQueryService.SHOP_SALE_REGIST.getLocalList(DefCommon.getTodayDate("yyyyMMdd")).execute();
                for (JsonElement e : array) {
                    Row row = uslvList.newRow();
                    row.cell(DefHeader.DT_BILL).setText(e, "DT_BILL");
                    row.cell(DefHeader.CD_BILL).setText(e, "CD_BILL");
                    row.cell(DefHeader.TEMP0).setText(e, "TP_SALE");
                    row.cell(DefHeader.QT).setText(e, "QTY");
                    // These hidden cells carry what settingBill copies into the header: TEMP0
                    // type, TEMP1 phone, TEMP2 online flag, TEMP5 small-group flag and YN_TRANS.
                    row.cell(DefHeader.TEMP1).setText(e, "DS_PHONE");
                    row.cell(DefHeader.TEMP2).setText(e, "YN_ONLINE");
                    row.cell(DefHeader.TP).setText(e, "YN_GROUP");
                    row.cell(DefHeader.TEMP5).setText(e, "YN_SMALL_GROUP"); //소그룹 여부
                    row.cell(DefHeader.YN_TRANS).setText(e, "YN_TRANS");
                }
            }

            @Override
            public void onPositiveBtnClick(UsListView uslvList) {
                Row row = uslvList.getSelectedRow();
                if (row == null) {
                    UsToast.show(root, R.string.msg_no_selected);
                } else {
                    settingBill(row.cell(DefHeader.DT_BILL).getText(), row.cell(DefHeader.CD_BILL).getText(), row);
                }
            }
        }).setTitle("판매조회").show());

        // The list adapter is backed by mProductList and feeds mCountView; each row's tag is its
        // Product, and onRowDrawing reads the Product from that tag.
        mListView.setAdapter(new UsListAdapter(mProductList, mCountView) {
            @Override
            protected void onViewAdapting(Adapter adapter) {
                adapter.addHeader(DefHeader.CD_PROD_OPTION, R.string.common_product)
                        .addHeader(DefHeader.TEMP0, Properties.build().setTitleRes(R.string.common_description).setEnable(false))
                        .addHeader(DefHeader.CD_MARGIN, R.string.common_margin)
                        .addHeader(DefHeader.QT, R.string.common_count)
                        .setDefaultLongClickListener(true);
            }

            @Override
            public void onRowDrawing(AbstView.Holder holder, Row row) {
                Product pInfo = (Product) row.getTag();
                row.cell(DefHeader.CD_PROD_OPTION).setText(pInfo.style, pInfo.color, pInfo.size);
                // TEMP0 in the view shows the margin display text (INFO.TEMP1), and CD_MARGIN
                // shows the margin code (INFO.TEMP0).
                row.cell(DefHeader.TEMP0).setText(((Info_UidTid) pInfo.INFO).TEMP1);
                row.cell(DefHeader.CD_MARGIN).setText(((Info_UidTid) pInfo.INFO).TEMP0);
                row.cell(DefHeader.QT).setIntText(pInfo.qty);
            }

            @Override
            public Row onRowCreated(Row row) {
                row.cell(DefHeader.CD_PROD_OPTION).getProperties().setAdaptWidth(true);
                row.cell(DefHeader.QT).getProperties().setAdaptWidth(true);
                return row;
            }
        });
        // Picking a margin while a row is selected changes that row's margin after a confirmation.
        // If a product with the same style, color and size already carries the new margin, the
        // selected product is merged into it and removed; otherwise the selected product is
        // relabelled in place.
        mSpnTpMargin.setOnSpinnerListener(cds -> {
            final Row selectedRow = mListView.getSelectedRow();
            if (selectedRow == null) return;

            // Nothing happens when the chosen code equals the row's current margin code.
            if (!StringUtils.equals(selectedRow.cell(DefHeader.CD_MARGIN).getText(), cds.getCode())) { //선택한 값과 이전 값의 비교를 위함
                UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        final Product<Info_UidTid> sProduct = (Product<Info_UidTid>) selectedRow.getTag();
                        if (sProduct == null) return;
                        Product<Info_UidTid> temp = mProductList.find(new UsList.IfMatched<Product<Info_UidTid>>() {
                            @Override
                            public boolean isMatched(Product<Info_UidTid> item) {
                                return StringUtils.equals(item.style, sProduct.style) && StringUtils.equals(item.color, sProduct.color)
                                        && StringUtils.equals(item.size, sProduct.size) && StringUtils.equals(item.INFO.TEMP0, cds.getCode())
                                        && StringUtils.equals(item.INFO.TEMP1, cds.getDisplay());
                            }
                        });
                        if (temp != null) {
                            //조건1 : 기존 갯수가 1개이면서 sProduct 가 QR 스캔인 경우
                            if (sProduct.qty == 1 && sProduct.getCodes().size() == 1 && sProduct.INFO.uidTids.size() == 1 && sProduct.getCodes().get(0).length() == 32) {
                                temp.addCode(sProduct.getCodes().get(0));
                                temp.qty++;
                                temp.INFO.uidTids.add(sProduct.INFO.uidTids.get(0));
                            } else {
                                //하나의 바코드에 여러 수량이 등록된 경우 수량만 합산한다.
                                if (!(sProduct.qty > 1 && sProduct.getCodes().size() == 1)) {
                                    temp.getCodes().addAll(sProduct.getCodes());
                                    temp.INFO.uidTids.addAll(sProduct.INFO.uidTids);
                                }
                                temp.qty += sProduct.qty;
                            }

                            // The merged source has to leave both the backing list and the view,
                            // or it would be drawn and saved twice.
                            mProductList.remove(sProduct);
                            mListView.removeRow(selectedRow);
                        } else {
                            sProduct.INFO.TEMP0 = cds.getCode();
                            sProduct.INFO.TEMP1 = cds.getDisplay();
                        }
                        mListView.displayObject(temp != null ? temp : sProduct);
                    }
                }).setTitle("알림").setMsg("선택된 상품의 마진구분을 수정하시겠습니까?").setNegativeButton().setNegativeButton(R.string.btn_confirm_non_modify).show();
            }
        });

        // Pending recovery of failed sale work runs before the margin codes are loaded.
        SaleRecoveryService.updateErrorSaleWork(root, new SaleRecoveryService.OnSaleRecoveryListener() {
            @Override
            public void onFinish() {
                // The margin spinner is filled from the "MT" codes; scans need a margin.
                UsAsync.execute(root, new Form_Shop_Sale_Regist_margin_load(Form_Shop_Sale_Regist.this));
            }
        });
    }

    /**
     * Saves in the background and then calls MenuActivity.switchToCurrentForm; save returns true
     * after its local writes, so the switch follows every save that completes without throwing.
     */
    private void trans(final boolean isSaveAndPosSend) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Object>() {
            @Override
            public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                if (save(isSaveAndPosSend)) {
                    MenuActivity.switchToCurrentForm(root);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
            }
        });
    }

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
        if (mSpnTpMargin.size() > 0) {
            mSpnTpMargin.setByDisplay("정상");
        }
    }

    @Override
    public void onUnLockScreenEvent(String currentDate) {
        // A blank date from the lock screen is ignored.
        if (StringUtils.isBlank(currentDate)) return;

        //기준일자가 변경된 경우
        if (Integer.parseInt(mDvBill.getDateText()) < Integer.parseInt(currentDate)) {
            mDvBill.setDate(currentDate);
            onCustomerDepartChanged();
        }
    }

    /**
     * Asks the local database for the next bill number for the bill date. A blank answer shows a
     * dialog whose confirm button calls replaceInitFragment, because the form cannot save without
     * a number. Otherwise the number is shown with "(NEW)".
     */
    final void refreshLocalBill() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            String bill;

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                JsonObject object = StaticQueryService.SHOP_SALE_REGIST.getNewLocalSeq(mDvBill.getDateText()).execute();
                bill = DefRest.getString(object, "CD_BILL");
                return !StringUtils.isBlank(bill);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result == null || !result) {
                    UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                        @Override
                        public void onPositiveBtnClick() {
                            root.replaceInitFragment();
                        }
                    }).removeNegativeButton().setMsg("작업번호를 불러오지 못했습니다.\n메뉴를 다시 진입해주세요.").show();
                } else {
                    mEtBill.setCDS(new CDS(bill, "(NEW)"));
                }
            }
        });
    }

    /**
     * Loads a saved local bill and rebuilds the working list from its detail lines, grouping them
     * the same way scanning does: by style, color, size and margin.
     */
    final void settingBill(final String journlaDate, final String billNumber, final Row row) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            final ProductList<Info_UidTid> loaded = new ProductList<>();

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                JsonArray details = StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber(journlaDate, billNumber).execute();
                for (JsonElement e : details) {
                    String unTag = Rest.getString(e, "UN_TAG");
                    String cdUid = Rest.getString(e, "CD_UID");
                    long dmRead = Rest.getLong(e, "DM_READ");
                    final Product<Info_UidTid> product = new Product<>(e);
                    product.INFO = new Info_UidTid();
                    // A blank UN_TAG becomes 0 instead of reaching parseInt.
                    product.INFO.QTY = !StringUtils.isBlank(unTag) ? Integer.parseInt(unTag) : 0;
                    product.INFO.TEMP0 = Rest.getString(e, "CD_MARGIN"); //마진코드
                    product.INFO.TEMP1 = Rest.getString(e, "DS_MARGIN"); //마진명

                    Product<Info_UidTid> temp = loaded.find(new UsList.IfMatched<Product<Info_UidTid>>() {
                        @Override
                        public boolean isMatched(Product<Info_UidTid> item) {
                            return StringUtils.equals(item.style, product.style) && StringUtils.equals(item.color, product.color)
                                    && StringUtils.equals(item.size, product.size) && StringUtils.equals(item.INFO.TEMP0, product.INFO.TEMP0)
                                    && StringUtils.equals(item.INFO.TEMP1, product.INFO.TEMP1);
                        }
                    });
                    if (temp == null) {
                        // Each group keeps the read time of its first detail line.
                        product.dm_read = dmRead;
                        loaded.add(product);
                        temp = product;
                    }
                    //아직 등록되지 않은 코드인 경우
                    if (!StringUtils.isBlank(cdUid) && !temp.getCodes().contains(cdUid)) {
                        temp.addCode(cdUid);
                        temp.qty += Rest.getInt(e, "QTY");
                        Uid uid = new Uid();
                        uid.CD_UID = cdUid;
                        uid.INFO = Rest.getString(e, "DS_TID");
                        temp.INFO.uidTids.add(uid);
                    }
                }
                // The result is true when at least one detail line was returned.
                return details != null && details.size() > 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result == null || !result) {
                    toastOrDlgShowWithSound(true, false, "조회된 임시판매 자료가 없습니다.");
                } else {
                    mProductList.clear();
                    mProductList.addAll(loaded);
                    // The header is filled from the lookup row and then locked. If the bill was
                    // already transmitted, the save button is disabled, which also blocks scans
                    // through scanCheck.
                    mRgType.check(row.cell(DefHeader.TEMP0).getText().equals("1") ? R.id.rb_type_sale : R.id.rb_type_return);
                    mDvBill.setDate(journlaDate);
                    mEtBill.setCDS(new CDS(billNumber, billNumber));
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
                }
            }
        });

    }

    /**
     * A true argument disables the type, date and bill fields, and false enables them again.
     */
    private void lockComponents(boolean isEnable) {
        mRgType.setEnabled(!isEnable);
        mDvBill.setEnabled(!isEnable);
        mEtBill.setEnabled(!isEnable);
    }

    protected boolean validateSave() {
        // Checks in order and reports only the first failure, with the fail sound and a dialog: a
        // bill number, at least one product, no abnormal rows for department V, and for sales a
        // date no older than one month.
        CDS bill = mEtBill.getCDS();
        String error = null;
        if (bill == null || StringUtils.isBlank(mEtBill.getText())) {
            error = "작업번호가 없습니다.";
        }
        if (StringUtils.isBlank(error)) {
            if (mProductList.size() == 0) {
                error = "작업내역이 없습니다.";
            }
        }
        if (StringUtils.isBlank(error)) {
            if (DefSetting.CD_DEPART.equals("V")) {
                UsList<Row> list = mListView.rows(new RowList.OnSearchListener() {

                    @Override
                    public boolean isMatched(Row item) {
                        return item.getRowStatus() != Row.Status.NORMAL; //정상이 아닌 상품
                    }
                });

                if (list.size() > 0) {
                    error = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";
                }
            }
        }

        if (StringUtils.isBlank(error)) {
            if (mRgType.getCheckedId() == R.id.rb_type_sale) {
                try {
                    // The one-month limit is strict. Today minus one calendar month is still
                    // accepted; one more day back is rejected. Returns skip this check.
                    final DateFormat dfm = new SimpleDateFormat("yyyyMMdd");
                    final Date today = dfm.parse(DefCommon.getTodayDate("yyyyMMdd"));
                    final Date bDate = dfm.parse(mDvBill.getDateText());

                    final Calendar caToday = Calendar.getInstance();
                    caToday.setTime(today);
                    caToday.add(Calendar.MONTH, -1);

                    if (bDate.before(caToday.getTime())) {
                        error = "현재일로부터 한달 전 판패건은 전송할 수 없습니다.";
                    }
                } catch (Exception e) { //일자 변환 관련 오류
                    error = "판매일자 검증중 오류가 발생하였습니다.";
                }
            }
        }

        if (!StringUtils.isBlank(error)) {
            toastOrDlgShowWithSound(true, true, error);
            return false;
        }
        return true;
    }

    /**
     * Rewrites the whole bill: the existing master and detail rows for this date and number are
     * deleted first, so saving again replaces the bill instead of duplicating it. One master row
     * is inserted, then one detail row per Uid.
     */
    final boolean save(boolean isSaveAndPosSend) {
        //base information
        String journlaDate = mDvBill.getDateText();
        String billNumber = mEtBill.getCDS().getCode();
        String ndType = mRgType.getCheckedId() == R.id.rb_type_sale ? "1" : "2";

        Calendar cal = Calendar.getInstance();
        Date curDate = cal.getTime();
        // The save timestamp uses yyyyMMddHHmmss in the KOREA locale and is stored as DM_SAVE.
        String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(curDate);

        StaticQueryService.DFSHOP_SALE_REGIST.delete(journlaDate, billNumber).execute();
        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster(insert -> {
            insert.newRow()
                    .add("DT_BILL", journlaDate)
                    .add("CD_BILL", billNumber)
                    .add("TP_SALE", ndType)
                    .add("YN_GROUP", onGroupSale() ? "Y" : "N")
                    .add("YN_SMALL_GROUP", mChkSmallGroup.isChecked() ? "Y" : "N")
                    .add("DS_PHONE", mEtCustomer.getText())
                    .add("YN_ONLINE", mChkOnlineSale.isChecked() ? "Y" : "N")
                    .add("YN_POS_SEND", onGroupSale() && isSaveAndPosSend ? "Y" : "N")
                    .add("DM_SAVE", format)
                    .insert();
        }).execute();

        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(insert -> {
            // NO_LINE numbers the detail rows from 1 across all products in list order.
            int noLine = 1;
            for (Product product : mProductList) {
                for (Uid uid : ((Info_UidTid) product.INFO).uidTids) {
                    insert.newRow()
                            .add("DT_BILL", journlaDate)
                            .add("CD_BILL", billNumber)
                            .add("CD_MARGIN", ((Info_UidTid) product.INFO).TEMP0)
                            .add("DS_MARGIN", ((Info_UidTid) product.INFO).TEMP1)
                            .add("UN_TAG", ((Info_UidTid) product.INFO).QTY)
                            .add("CD_STYLE", product.style)
                            .add("CD_COLOR", product.color)
                            .add("CD_SIZE", product.size)
                            .add("CD_UID", uid.CD_UID)
                            .add("DS_TID", uid.INFO)
                            .add("QTY", (uid.CD_UID.length() >= 27 && !uid.CD_UID.startsWith("88")) ? 1 : product.qty)
                            .add("NO_LINE", noLine)
                            .add("DM_READ", product.dm_read).insert();
                    noLine++;
                }
            }
        }).execute();
        return true;
    }

    private void delete(String dtbill, String cdbill) {
        StaticQueryService.DFSHOP_SALE_REGIST.delete(dtbill, cdbill).execute();
    }

    //###############################################
    //판매,반품공통
    //###############################################

    protected void toastOrDlgShowWithSound(boolean withSound, boolean isDlg, String string) {
        // The fail sound plays first when requested; isDlg then chooses between a blocking dialog
        // and a toast.
        if (withSound) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        if (isDlg) {
            UsDlgSimple.build(root)
                    .setMsg(string).removeNegativeButton().show();
        } else {
            UsToast.show(root, string);
        }
    }

    /**
     * Returns null when a scan may proceed, and an error text when the bill is already transmitted
     * or no margin is selected.
     */
    private String scanCheck(String barcode, ScanType scanType) {
        String errorStr = null;
        if (!mBtnSave.isEnabled()) {
            errorStr = "전송완료된 판매전표는 수정할 수 없습니다.";
        } else if (mSpnTpMargin.getSelectedCDS() == null) {
            errorStr = "마진구분 정보가 없습니다.\n메뉴를 재진입하거나 다운로드 받아주세요.";
        }

        return errorStr;
    }

    @Override
    public void onCameraBarcodeScan(String code) {
        onScannerBarcode(code);
    }

    /**
     * Routes a scanned code in this order: rejection by scanCheck, a busy background task, a
     * product barcode, then tag codes by length and department. Any other code is ignored without
     * sound.
     */
    @Override
    public void onScannerBarcode(final String barcode) {
        String checkstr = scanCheck(barcode, ScanType.BARCODE);
        if (!StringUtils.isBlank(checkstr)) {
            // Rejected scans clear the reader's tag memory so the same tags can be read again
            // later.
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, checkstr);
            return;
        } else if (UsAsync.isRunning()) {
            toastOrDlgShowWithSound(true, false, getString(R.string.msg_searching));
            return;
        } else if (DefBarcodeSpec.PRODUCT.is(barcode)) {
            final CDS marginCds = mSpnTpMargin.getSelectedCDS();
            // The match needs both the same code and the same margin, so one barcode under two
            // margins gives two products.
            final Product product = mProductList.find(new UsList.IfMatched<Product<Info_UidTid>>() {
                @Override
                public boolean isMatched(Product<Info_UidTid> item) {
                    return item.getCodes().contains(barcode) && StringUtils.equals(item.INFO.TEMP0, marginCds.getCode()) && StringUtils.equals(item.INFO.TEMP1, marginCds.getDisplay());
                }
            });
            if (product != null) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                // A known barcode only raises qty and adds no Uid; save then writes that single
                // Uid row with the total qty.
                product.qty++;
                mListView.displayObject(product);
            } else {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                    @Override
                    public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                        JsonObject jpData = null;

                        // With several assigned departments, the lookup covers all of them at
                        // once.
                        if (DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1) {
                            List<String> departs = new ArrayList<>();
                            DefSetting.ASSIGNED_CUSTOMER_DEPARTS.loop(new UsList.Loop<CustomerDepart>() {
                                @Override
                                public void run(CustomerDepart item) {
                                    departs.add(item.CD_DEPART);
                                }
                            });
                            jpData = DefStaticQueryService.CMN.getProductByBarcodeMultiShop(barcode, departs).execute();
                        } else {
                            jpData = DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                        }

                        return jpData;
                    }

                    @Override
                    protected void onPostExecute(JsonObject result) {
                        // An empty lookup result is dropped silently.
                        if (result == null) return;
                        // Products flagged YN_RFID are refused here, so they can only be entered
                        // through their tags.
                        if (DefRest.getBool(result, "YN_RFID")) {
                            toastOrDlgShowWithSound(true, true, "RFID상품은 상품바코드로 등록 할 수 없습니다.");
                        } else {
                            ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                            Product<Info_UidTid> product = new Product<>(result);
                            product.dm_read = System.currentTimeMillis();
                            product.addCode(barcode);
                            product.qty++;
                            product.INFO = new Info_UidTid();
                            product.INFO.TEMP0 = marginCds.getCode();
                            product.INFO.TEMP1 = marginCds.getDisplay();
                            // The server's UN_TAG value is kept as INFO.QTY and saved back as
                            // UN_TAG.
                            product.INFO.QTY = Rest.getInt(result, "UN_TAG");

                            Uid uid = new Uid();
                            uid.CD_UID = barcode;
                            // For barcode items the code is stored as both the UID and its TID.
                            uid.INFO = barcode;
                            product.INFO.uidTids.add(uid);
                            mProductList.add(product);
                            mListView.displayObject(product);
                        }
                    }
                });
            }
        } else if (barcode.length() == 32 && !DefSetting.CD_DEPART.equals("V")) {
            ScannerHelper.playSound(onScannerRfidcode(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
        } else if ((barcode.length() == 27 || barcode.length() == 28 || barcode.length() == 32) && DefSetting.CD_DEPART.equals("V")) {
            ScannerHelper.playSound(onScannerRfidcodeDuvetica(barcode, "QR_SCAN") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode) {
        // Scanner-delivered tags are tagged with the flag TEST.
        return onScannerRfidcode(rfidCode, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode, final String flag) {
        // Adds one tag code: it converts the code to a barcode, looks the product up, and counts
        // it in the entry with the same style, color, size and margin, creating that entry if
        // needed. For example, a second tag for an existing item raises that entry's qty from 1 to
        // 2 and adds a Uid whose INFO is the flag. It returns whatever displayObject returns.
        String checkstr = scanCheck(rfidCode, ScanType.RFID);
        if (!StringUtils.isBlank(checkstr)) {
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, checkstr);
            return false;
        }

        // Codes that are not 32 characters long or are already in the list return false with no
        // message.
        if (rfidCode.length() != 32 || mProductList.contains(Product.Field.CODE, rfidCode)) return false;

        //최종 변환된 바코드가 88로 시작하지 않는 경우 그냥 리턴한다.
        String s_barcode6 = UsCommon.convertTo88Barcode(rfidCode);
        // Codes whose converted barcode is null or does not start with "88" are rejected.
        if (s_barcode6 == null || !s_barcode6.startsWith("88")) return false;

        JsonObject object = ProductUtil.convertBarcode(s_barcode6);
        if (object == null) return false;

        final CDS cds = mSpnTpMargin.getSelectedCDS();

        Product<Info_UidTid> host = new Product<>(object);
        final Product<Info_UidTid> scanned = host;

        Product<Info_UidTid> temp = mProductList.find(new UsList.IfMatched<Product<Info_UidTid>>() {
            @Override
            public boolean isMatched(Product<Info_UidTid> item) {
                return StringUtils.equals(item.style, scanned.style) && StringUtils.equals(item.color, scanned.color)
                        && StringUtils.equals(item.size, scanned.size) && StringUtils.equals(item.INFO.TEMP0, cds.getCode())
                        && StringUtils.equals(item.INFO.TEMP1, cds.getDisplay());
            }
        });

        // A new entry takes its margin from the spinner and its read time from now, and is added
        // to the list before being counted below.
        if (temp == null) {
            host.INFO = new Info_UidTid();
            host.INFO.TEMP0 = cds.getCode();
            host.INFO.TEMP1 = cds.getDisplay();
            host.dm_read = System.currentTimeMillis();

            mProductList.add(host);
        } else {
            host = temp;
        }

        Uid uid = new Uid();
        host.qty++;
        uid.CD_UID = rfidCode;
        uid.INFO = flag;
        host.addCode(rfidCode);
        host.INFO.uidTids.add(uid);

        return mListView.displayObject(host);
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String pRfidcode, final String flag) {
        String checkstr = scanCheck(pRfidcode, ScanType.RFID);
        if (!StringUtils.isBlank(checkstr)) {
            ScannerHelper.Clear();
            toastOrDlgShowWithSound(true, false, checkstr);
            return false;
        }

        if (mProductList.contains(Product.Field.CODE, pRfidcode) || !UsCommon.isDuveticaCodeLength(pRfidcode)) {
            return false;
        }

        final CDS cds = mSpnTpMargin.getSelectedCDS();

        Product<Info_UidTid> product = new Product(pRfidcode, "", "");
        product.qty = 1;
        product.INFO = new Info_UidTid();
        product.INFO.TEMP0 = cds.getCode();
        product.INFO.TEMP1 = cds.getDisplay();
        product.dm_read = System.currentTimeMillis();
        product.addCode(pRfidcode);

        Uid uid = new Uid();
        uid.CD_UID = pRfidcode;
        uid.INFO = flag;
        product.INFO.uidTids.add(uid);
        mProductList.add(product);

        return mListView.displayObject(product);
    }
}
