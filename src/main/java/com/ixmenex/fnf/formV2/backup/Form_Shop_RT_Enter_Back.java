/*
 * Runs a shop screen that receives returned goods. Choosing a source shop loads its return slips
 * into mBills, and each slip lists products with their expected item ids in INFO. Barcode, RFID
 * and Duvetica-length scans are matched against those slips and stored as scanned codes on the
 * matching Product. Two list adapters draw the same mBills, one row per product or one row per
 * expected serial. A search must come first, because scans are rejected while mBills is empty.
 * Transmit sends slips that have scanned codes and removes the slips the server applied.
 */
package com.ixmenex.fnf.formV2.backup;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.RTBill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.form.Header;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 매장 반품 입고
 *
 */

@LayoutById(R.layout.form_shop_rt_enter)
public class Form_Shop_RT_Enter_Back extends AbstAnnotationSubMenuFragment {

    @ViewById(R.id.dv_work) private UsDateView mdvWork;
    @ViewById(R.id.spn_tshop) private UsSpinner mSpnFromShop;
    @ViewById(R.id.et_barcode) private UsEditText mEtBarcode;
    @ViewById(R.id.listView) private UsListView mListView;
    @ViewById(R.id.countView) private UsCountView mCountView;
    @ViewById(R.id.rg_type) private UsRadioGroup mRgType;
    /**
     * Return slips for the selected shop; a product's expected items are its INFO list and its
     * scanned items are its codes. Each successful search replaces this reference with the
     * response body, and a successful transmit removes applied slips from it.
     */
    private UsList<RTBill<UsList<Uid<Integer>>>> mBills = new UsList<>();

    @Override
    protected void restoreState(JsonObject extras) {
    }

    /**
     * Writes nothing into extras and returns false.
     */
    @Override
    protected boolean saveState(JsonObject extras) {
        return false;
    }

    /**
     * Resets the whole working state: both list views, the count, the loaded slips and the scanner
     * buffer. search runs it before loading, the clear button runs it after confirming, and save
     * runs it once every slip has been applied.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mListView.clear();
        mCountView.clear();
        mBills.clear();
        ScannerHelper.Clear();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        setBottomButtons();

        // The checked radio id is passed straight to changeAdapter, so it selects between the
        // adapters registered below under rb_display_style and rb_display_rfid.
        mRgType.setOnCheckedChangeListener((group, checkedId) -> {
            mListView.changeAdapter(checkedId);
        });

        // Fills the shop spinner from getRTShopList with a blocking execute(); a failed response
        // shows the error body and returns false, leaving the spinner unfilled.
        mSpnFromShop.setOnInitializeTouchListener((context, view1) -> {
            Response<List<Customer>> response = Rest.USUNG_SHOP.getRTShopList().execute();
            if (!response.isSuccessful()) {
                UsToast.showErrorBody(root, response);
                return false;
            }

            for(Customer shop : response.body()){
                mSpnFromShop.add(new CDS(shop.CD_CUSTOMER, shop.DS_CUSTOMER));
            }

            return true;
        });

        mSpnFromShop.setOnSpinnerListener((data) -> {
            // If slips are already loaded, the new search would discard them and any scans, so the
            // user must confirm first.
            if (mBills.size() != 0)
                UsDlgSimple.build(root, this::search).setMsg(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
            else
                this.search();
        });

        /* ListView */
        mListView.setAdapter(R.id.rb_display_style, new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<Integer>>>>(mBills) {

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // Product view: QT_DELI is the expected quantity and QT_PREENT, titled as
                // inspected, is the scanned count, with one row per product of every slip.
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD)
                        .addHeader(DefHeader.QT_DELI)
                        .addHeader(DefHeader.QT_PREENT, Properties.build().setTitleRes(R.string.common_insped))
                        .addHeader(Header.YN_RFID, Properties.build().setWidth(40))
                        .addHeader(Header.YN_DIRECT)
                        .isSelectRow(true)
                        .setOnRowLongClickListener(row -> {
                            // The row tag is the Product set in displayObject, and the slip is
                            // found by reference identity of that product.
                            Product<UsList<Uid<Integer>>> p = (Product<UsList<Uid<Integer>>>) row.getTag();
                            RTBill<UsList<Uid<Integer>>> slip = mBills.find(x -> x.PRODUCTS.find(y -> y == p) != null);
                            // Lines of direct slips, and lines with nothing scanned, cannot be
                            // cleared; returning true still consumes the long click.
                            if (slip.YN_DIRECT || p.sizeCodes() == 0)
                                return true;
                            UsDlgSimple.build(root, () -> {
                                // Clearing only the scanned codes keeps the expected INFO, so the
                                // line returns to its full shortfall and turns red.
                                p.getCodes().clear();
                                mListView.displayObject(mBills.find(x -> x.PRODUCTS.find(y -> y == p) != null));
                                ScannerHelper.Clear();
                            }).setMsg(R.string.msg_confirm_clear_selected_line).setNegativeButton().show();

                            return true;
                        })
                        .isHaveFooter(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<Integer>>> slip) {
                for (Product<UsList<Uid<Integer>>> p : slip.PRODUCTS) {
                    // Rows are keyed by the Product object, so the static cells are written only
                    // when the row is first created and later redraws update only the scanned
                    // count and colour.
                    Row row = mListView.row(p);
                    if (row == null) {
                        row = mListView.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
                        row.cell(DefHeader.QT_DELI).setIntText(p.INFO.size());
                        row.cell(Header.YN_RFID).setText(slip.YN_RFID);
                        row.cell(Header.YN_DIRECT).setText(slip.YN_DIRECT);
                    }

                    row.setTag(p);
                    row.cell(DefHeader.QT_PREENT).setIntText(p.getCodes().size());

                    // Green only when scanned equals expected; for example, 3 expected and 2
                    // scanned is red, while 3 and 3 is green, and 4 scanned (possible because the
                    // barcode limit is per slip) is red.
                    if (row.cell(DefHeader.QT_DELI).getAsInt() == row.cell(DefHeader.QT_PREENT).getAsInt())
                        row.setSuccessBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // After the base redraw, every slip is drawn again through displayObject.
                super.onReDrawAll(adapter);
                for (RTBill<UsList<Uid<Integer>>> slip : mBills) {
                    mListView.displayObject(slip);
                }
            }

            @Override
            public void onDrawEnd() {
                // Inspected count is the total of scanned codes across all slips and products,
                // recomputed after each draw.
                mCountView.setInsp(mBills.sum(x -> x.PRODUCTS.sum(y -> y.sizeCodes())));
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> response) {

            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }
        });

        /* RFID 시리얼 전용 ListView*/
        mListView.addAdapter(R.id.rb_display_rfid, new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<Integer>>>>(mBills){

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // RFID view: one row per expected item id (Uid), showing its product and serial,
                // with the serial text passed through replaceSerial for display.
                adapter
                        .addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(150))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80)
                                .setTextReplaceListener((row, cell) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText()))
                        );
            }

            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<Integer>>> slip) {

                for(Product<UsList<Uid<Integer>>> p : slip.PRODUCTS) {
                    for(Uid<Integer> uid : p.INFO) {
                        // Rows are keyed by the Uid object, so each expected serial gets exactly
                        // one row that is recoloured on every draw.
                        Row row = adapter.row(uid);
                        if (row == null) {
                            row = adapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
                            row.cell(Header.DS_SERIAL).setText(uid.CD_UID);
                            row.setTag(uid);
                        }

                        // A serial turns normal once its CD_UID is among the product's scanned
                        // codes and stays red until then.
                        if (p.getCodes().contains(uid.CD_UID))
                            row.setNormalBackgroundColor();
                        else
                            row.setErrorBackgroundColor();
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                mCountView.setInsp(mBills.sum(x -> x.PRODUCTS.sum(y -> y.sizeCodes())));
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for(RTBill<UsList<Uid<Integer>>> slip : mBills) {
                    mListView.displayObject(slip);
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> response) {

            }
        });

        // Typed input from the Enter key or the field's button takes the same route as getProduct
        // below.
        mEtBarcode.setOnKeyEnterDownListener(code -> getProduct(code));
        mEtBarcode.setOnButtonClickListener(btn -> getProduct(mEtBarcode.getText()));
        setScannerStatusView(mCountView);
    }

    private void getProduct(String code){
        // Lengths 32 and 20 go straight to the RFID handler and everything else to the barcode
        // handler; the field is emptied and unfocused afterwards in both cases.
        if (code.length() == 32 || code.length() == 20) {
            onScannerRfidcode(code);
        }
        else {
            this.onScannerBarcode(code);
        }

        mEtBarcode.setText("");
        mEtBarcode.clearFocus();
    }

    /**
     * Loads the return slips for the selected shop on a background task; onPreExecute clears the
     * old state first, so a failed request leaves the screen empty.
     */
    private void search() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<Integer>>>>>(){

            @Override
            protected void onPreExecute() {
                Form_Shop_RT_Enter_Back.this.onCustomerDepartChanged();
            }

            @Override
            public UsList<RTBill<UsList<Uid<Integer>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<RTBill<UsList<Uid<Integer>>>>> response = Rest.USUNG_SHOP.getRTDeliveryListBack(mSpnFromShop.getSelectedCDS().getCode()).execute();
                if (response.isSuccessful()) {
                    // The response list becomes the new mBills before the draw in onPostExecute.
                    mBills =  response.body();
                    return response.body();
                }

                UsToast.showErrorBody(root, response);
                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<UsList<Uid<Integer>>>> data) {

                if (data != null) {
                    for (RTBill<UsList<Uid<Integer>>> slip : mBills) {
                        mListView.displayObject(slip);
                    }
                }

                // A beep for a loaded list and a fail sound when the request failed, which returns
                // null after showing the error body.
                ScannerHelper.playSound(data == null ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
            }
        });
    }

    private void setBottomButtons(){
        // Clear asks for confirmation only when the list shows rows; with nothing shown it reports
        // no work and plays the fail sound.
        setBottomButton(R.string.btn_clear, view -> {
            if (mListView.rows().size() != 0)
                UsDlgSimple.build(root, () -> this.onCustomerDepartChanged()).setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
            else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });

        setBottomButton(R.string.btn_trans, view -> {
            // Transmit runs saveValidation first and asks for confirmation only if it passes.
            if (saveValidation())
                UsDlgSimple.build(root, () -> this.save()).setMsg(R.string.msg_confirm_trans).setNegativeButton().show();

        });

        setBottomButton(R.string.btn_close, view -> {
            // Close confirms only when rows are shown, then returns to the initial fragment.
            if (mListView.rows().size() != 0)
                UsDlgSimple.build(root, () -> root.replaceInitFragment()).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
            else
                root.replaceInitFragment();
        });
    }

    @Override
    public boolean initializeScanner(boolean back) {
        super.initializeScanner(back);
        // Sets up the scanner with this screen's option and the project's default filter, then
        // enables continuous reading and only-new-tag mode.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    public void onScannerBarcode(String barcode) {
        int resId = 0;
        // resId stays 0 on success; any non-zero value becomes a toast and the fail sound at the
        // end. The branches are checked in order, so an empty slip list wins over every code
        // format.
        if (this.mBills.size() == 0) resId = R.string.msg_search_first;
        else if ((barcode.length() == 32 || barcode.length() == 20) && !(StringUtils.equals(DefSetting.CD_DEPART, "V"))) {
            // RFID-length codes outside depart V go to the RFID handler, which shows its own
            // errors; on false this returns without any sound, and on true it falls through to the
            // success beep.
            if (!onScannerRfidcode(barcode)) return;
        }
        else if (StringUtils.equals(DefSetting.CD_DEPART, "V") && UsCommon.isDuveticaCodeLength(barcode)) {
            // For depart V the Duvetica handler records the code, and the check below then reports
            // not-target when no RFID slip holds this code as scanned.
            onScannerRfidcodeDuvetica(barcode, "");
            if (this.mBills.find(s -> s.YN_RFID && s.PRODUCTS.find(x -> x.containsCode(barcode)) != null) == null)
                resId = R.string.msg_not_target_product;
        }
        else {
            // Ordinary barcodes are converted to a product JSON model, and a null or JSON-null
            // model means the barcode is not valid.
            JsonObject model = ProductUtil.convertBarcode(barcode);
            if (model == null || model.isJsonNull())
                resId = R.string.msg_invalidate_barcode;
            else {
                // This temporary product is used only for its product code when matching below;
                // the stored code is the raw barcode.
                Product<UsList<Uid<Integer>>> p = new Product<>(model);
                p.seq = barcode;

                // A barcode matches only slips that are not RFID slips, and the first slip
                // containing that product code and still short of its total receives it.
                RTBill<UsList<Uid<Integer>>> slip = this.mBills.find(s ->
                        !s.YN_RFID &&
                        s.PRODUCTS.sum(x -> x.sizeCodes()) != s.PRODUCTS.sum(x -> x.INFO.size()) &&
                        s.PRODUCTS.find(x -> StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), p.get(Product.Field.PRODUCT_CODE))) != null);

                if (slip == null)
                    resId = R.string.msg_not_target_product;
                else {
                    // The limit is counted over the whole slip, not per product. Below that total,
                    // one product can go past its own quantity while another stays short.
                    int pSum = slip.PRODUCTS.sum(s -> s.sizeCodes());
                    // Example: products A (2 expected) and B (1 expected) with A scanned twice
                    // give pSum 2 and iSum 3, so a third A is added. A later B scan then finds
                    // pSum 3 equal to iSum 3, the slip fails the filter above, and B is reported
                    // as not a target.
                    int iSum = slip.PRODUCTS.sum(s -> s.INFO.size());
                    if (pSum != iSum) {
                        // The scan goes to the first product in the slip with the same product
                        // code, and only that slip is redrawn.
                        slip.PRODUCTS.find(s -> StringUtils.equals(s.get(Product.Field.PRODUCT_CODE), p.get(Product.Field.PRODUCT_CODE))).addCode(barcode);
                        this.mListView.displayObject(slip);
                    }
                }
            }
        }

        if (resId != 0) UsToast.show(root, resId);

        ScannerHelper.playSound(resId == 0 ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
    }

    /**
     * The epc argument is ignored.
     */
    @Override
    public boolean onScannerRfidcode(String rfid, String epc) {
        return this.onScannerRfidcode(rfid);
    }

    @Override
    public boolean onScannerRfidcode(String rfid) {

        // Starts as an incorrect-code result, so any length other than 32 or 20, or a conversion
        // that fits neither branch, ends with that toast and a stopped scanner.
        int resId = R.string.msg_incorrect_code;
        if (rfid.length() == 32 || rfid.length() == 20) {

            String convertedRfidcode = rfid;
            // A 20-character input is split into its first 13 and its remaining 7 characters for
            // conversion; a 32-character input is used as it is.
            if (rfid.length() == 20)
                convertedRfidcode = UsCommon.convertRfidBarcode(rfid.substring(0, 13), rfid.substring(13));

            String convertedBarcode88 = UsCommon.convertTo88Barcode(rfid);

            // A 24-character converted code needs a server lookup to get its uid. This method sets
            // resId to 0 and returns true right away, so the match and any error happen later in
            // onPostExecute.
            if (convertedRfidcode.length() == 24) { // RFID TAG 24자리 일 경우
                String targetRfidcode = convertedRfidcode;
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
                    @Override
                    public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        Response<String> response = Rest.USUNG_SHOP.getRfidUid(targetRfidcode).execute();
                        if (response.isSuccessful())
                            return response.body();

                        UsToast.showErrorBody(root, response);
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String cdUid) {

                        int messageCode = 0;

                        // The uid returned by the server must be 32 characters and its 88-barcode
                        // form must start with "88"; a failed request returns an empty string and
                        // ends up here as an incorrect code.
                        String barCode88 = UsCommon.convertTo88Barcode(cdUid);

                        if (barCode88 != null && cdUid.length() == 32 && barCode88.startsWith("88")) {

                            // The uid must be listed in a product's INFO of an RFID slip and not
                            // yet scanned on that product. When none qualifies, the scan is
                            // ignored with no message.
                            RTBill<UsList<Uid<Integer>>> slip = mBills.find(s ->
                                    s.YN_RFID
                                            && s.PRODUCTS.find(x
                                            -> !x.containsCode(cdUid)
                                            && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, cdUid)) != null
                                    ) != null);

                            if (slip != null) {
                                Product<UsList<Uid<Integer>>> target = slip.PRODUCTS.
                                        find(x
                                                -> !x.containsCode(cdUid)
                                                && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, cdUid)) != null)
                                        ;

                                if (target != null) {
                                    target.addCode(cdUid);
                                    mListView.displayObject(slip);
                                }

                            }

                        } else
                            messageCode = R.string.msg_incorrect_code;

                        // Only the incorrect-code case reports here: a toast, the fail sound and a
                        // scanner stop.
                        if (messageCode != 0) {
                            UsToast.show(root, messageCode);
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            ScannerHelper.Stop();
                        }
                    }
                });
                resId = 0;

            } else if (convertedBarcode88 != null && convertedRfidcode.length() == 32 && convertedBarcode88.startsWith("88")) {
                String rfid1 = convertedRfidcode;

                RTBill<UsList<Uid<Integer>>> slip = this.mBills.find(s ->
                        s.YN_RFID
                                && s.PRODUCTS.find(x
                                -> !x.containsCode(rfid1)
                                && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, rfid1)) != null
                        ) != null);

                // No RFID slip expects this uid, or it has already been scanned: msg_exit_msg1
                // marks that case, which skips the toast and stop below and makes the method
                // return false.
                if (slip == null)
                    resId = R.string.msg_exit_msg1;
                else {
                    Product<UsList<Uid<Integer>>> target = slip.PRODUCTS.
                            find(x
                                    -> !x.containsCode(rfid1)
                                    && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, rfid1)) != null)
                            ;

                    if (target != null) {
                        // The same product is looked up again before adding the code; it is the
                        // target just found, so the uid is recorded once.
                        slip.PRODUCTS.
                                find(x
                                        -> !x.containsCode(rfid1)
                                        && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, rfid1)) != null)
                                .addCode(rfid1);
                        mListView.displayObject(slip);
                    }
                    resId = 0;
                }
            }
        }
        // Returns false with a toast, a stop and the fail sound for an incorrect code, false
        // quietly for an unmatched uid, and true for a match or a pending server lookup.
        if (resId != 0 && resId != R.string.msg_exit_msg1){
            UsToast.show(root, resId);
            ScannerHelper.Stop();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return false;
        }

        return resId != R.string.msg_exit_msg1;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String cdUid) {
        // Every path returns false; only an empty slip list or a wrong Duvetica length is reported
        // here.
        int resId = 0;
        boolean stop = false;
        if (this.mBills.size() == 0) resId = R.string.msg_search_first;
        else if (!UsCommon.isDuveticaCodeLength(code)) resId = R.string.msg_incorrect_code;
        else {
            // The code itself is compared with CD_UID of RFID slips' expected items and is skipped
            // if the product already holds it. An unmatched code is left for onScannerBarcode to
            // report.
            RTBill<UsList<Uid<Integer>>> slip = this.mBills.find(s ->
                    s.YN_RFID
                            && s.PRODUCTS.find(
                                            x -> !x.containsCode(code)
                                                    && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, code)) != null) != null);

            if (slip != null) {
                Product<UsList<Uid<Integer>>> target = slip.PRODUCTS.
                        find(
                                x -> !x.containsCode(code)
                                && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, code)) != null)
                        ;

                if (target != null) {
                    slip.PRODUCTS.
                            find(
                                    x -> !x.containsCode(code)
                                    && x.INFO.find(uid -> StringUtils.equals(uid.CD_UID, code)) != null)
                            .addCode(code);
                    mListView.displayObject(slip);
                }
            }
        }

        if (resId != 0){
            UsToast.show(root, resId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }

        return stop;
    }

    private boolean saveValidation(){
        int resId = 0;

        // Rejects when no slips are loaded, when every slip has zero scanned codes, or when the
        // slips with YN_TRANS "N" have no scanned codes between them. For example, one "Y" slip
        // with 5 scanned and one "N" slip with 0 is rejected.
        if (mBills.size() == 0)
            resId = R.string.msg_no_work;
        else if (
            mBills.findAll(x -> x.PRODUCTS.sum(y->y.sizeCodes()) == 0).size() == mBills.size()
             || mBills.findAll(x -> StringUtils.equals(x.YN_TRANS, "N")).sum(x -> x.PRODUCTS.sum(y -> y.sizeCodes())) == 0
        )
            resId = R.string.msg_no_work;

        if (resId != 0){
            UsToast.show(root, resId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }

        return resId == 0;
    }

    private void save(){
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>(){
            @Override
            public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Sends slips whose scanned total equals the expected total or is above zero, so a
                // partly scanned slip is sent and a slip with nothing scanned out of a non-zero
                // total is not.
                UsList<RTBill<UsList<Uid<Integer>>>> list = mBills.findAll(b ->
                        b.PRODUCTS.sum(p -> p.INFO.size()) == b.PRODUCTS.sum(s -> s.sizeCodes())
                                || b.PRODUCTS.sum(s -> s.sizeCodes()) > 0
                );

                // Each sent slip is stamped with the work date shown in the date view.
                for (RTBill b : list)
                    b.DT_WORK = mdvWork.getDateText();

                Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.rtEnterBack(list).execute();
                if (response.isSuccessful())
                    return response.body();

                UsToast.showErrorBody(root, response);
                return null;
            }

            @Override
            protected void onPostExecute(ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> data) {
                // Null means the request failed and its error body has already been shown.
                if (data == null) return;
                UsDlgListView.build(root, (dialogView, listView) -> {
                    UsListView rows = dialogView.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                    // Zero height with weight 1 makes the remark list fill the space left in the
                    // dialog's LinearLayout.
                    rows.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                    rows.setAdapter((adapter) -> {
                        adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                .addHeader(DefHeader.CD_PROD);
                    });
                    listView.setAdapter((adapter) -> {
                        adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
                                .addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
                                .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                .setOnRowSelctedChangeListener((r1, r2) -> {
                                    rows.clear();
                                    RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> data2 = (RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>) r2.getTag();
                                    for (Ds_Product<Info_Remark> p : data2.INFO.PRODUCTS) {
                                        Row instance = rows.newRow();
                                        instance.cell(DefHeader.DS_REMARK).setText(p.INFO.DS_REMARK);
                                        instance.cell(DefHeader.CD_PROD).setText(p.DS_PRODUCT);
                                    }
                                    rows.notifyDataSetChanged();
                                }).isSelectRow(true)
                        ;
                    });

                    int trans = 0;
                    // One row per returned bill; the bill object is the row tag read by the
                    // selection listener above.
                    for (RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> instance : data.INFO) {
                        Row sdcs = listView.newRow();
                        sdcs.cell(DefHeader.DT_BILL).setText(instance.DT_ORDER);
                        sdcs.cell(DefHeader.CD_BILL).setText(instance.CD_RTBILL);
                        sdcs.cell(DefHeader.DS_TRANS).setText(instance.INFO.DS_REMARK.trim());
                        sdcs.setTag(instance);

                        // Applied bills are counted and removed from mBills by matching DT_ORDER
                        // and CD_RTBILL, while rejected bills stay loaded for another attempt.
                        if (instance.INFO.YN_APPLY) {
                            sdcs.setSuccessBackgroundColor();
                            trans++;

                            mBills.remove(x -> StringUtils.equals(x.DT_ORDER, instance.DT_ORDER) && StringUtils.equals(x.CD_RTBILL, instance.CD_RTBILL));
                        } else {
                            sdcs.setErrorBackgroundColor();
                        }
                    }

                    // When at least one bill was applied and none remain, the whole screen is
                    // reset; the main list is then redrawn in every case.
                    if (trans > 0 && mBills.size() == 0)
                        Form_Shop_RT_Enter_Back.this.onCustomerDepartChanged();

                    listView.notifyDataSetChanged();
                    mListView.reDraw();
                })
                        .setTitle(R.string.dlg_title_trans_result)
                        .removeNegativeButton().show()
                ;
            }

        });
    }

}
