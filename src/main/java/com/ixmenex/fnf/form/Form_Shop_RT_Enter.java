/*
 * Lets the user pick a source shop, download that shop's pending RT delivery bills, check scanned
 * barcodes and RFID codes off against each bill's expected items, and post the scanned bills to
 * the server. Choosing a shop in the spinner runs search(), which fills mBills. Scans go through
 * getProduct, onScannerBarcode or onScannerRfidcode, which add codes to the matching Product and
 * redraw that bill through whichever of the two list adapters the radio group has selected. The
 * transmit button runs saveValidation and then save, which drops the bills the server applied.
 * mBills is the state all of these share, and onCustomerDepartChanged resets it together with the
 * list, the counter and the scanner.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.Function;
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
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_shop_rt_enter)
public class Form_Shop_RT_Enter extends AbstAnnotationSubMenuFragment {
    /**
     * The checked button id picks the list adapter: rb_display_style shows one row per product,
     * rb_display_rfid one row per expected UID.
     */
    @ViewById(R.id.rg_type)
    private UsRadioGroup mRgType;
    /**
     * Filled from the server on first touch; each selection reloads the bills for the chosen shop.
     */
    @ViewById(R.id.spn_tshop)
    private UsSpinner mSpnFromShop;
    /**
     * Its date text is written into DT_WORK of every bill sent by save().
     */
    @ViewById(R.id.dv_work)
    private UsDateView mdvWork;
    @ViewById(R.id.et_barcode)
    private UsEditText mEtBarcode;
    @ViewById(R.id.listView)
    private UsListView mListView;
    /**
     * Shows the total of scanned codes across all bills, refreshed in each adapter's onDrawEnd,
     * and also serves as the scanner status view.
     */
    @ViewById(R.id.countView)
    private UsCountView mCountView;

    /**
     * Bills of the selected shop: each Product's INFO holds the expected Uids and getCodes() holds
     * the codes scanned so far. search() replaces the whole list, and save() removes the bills the
     * server applied.
     */
    private UsList<RTBill<UsList<Uid<String>>>> mBills = new UsList<>();

    /**
     * Shared reset used by the clear button, by search() before loading, and by save() once every
     * bill has been applied.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mListView.clear();
        mCountView.clear();
        mBills.clear();
        ScannerHelper.Clear();
    }

    private void setBottomButtons() {
        // The clear button asks for confirmation only when rows exist; with an empty list it gives
        // a no-work toast and a fail sound instead.
        setBottomButton(R.string.btn_clear, v -> {
            if (mListView.rows().size() != 0)
                UsDlgSimple.build(root, this::onCustomerDepartChanged)
                        .setMsg(R.string.msg_confirm_clear)
                        .setNegativeButton()
                        .show();
            else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });

        // The transmit button checks the scanned data first, so the confirmation dialog appears
        // only when there is something to send.
        setBottomButton(R.string.btn_trans, v -> {
            if (saveValidation()) {
                UsDlgSimple.build(root, this::save)
                        .setMsg(R.string.msg_confirm_trans)
                        .setNegativeButton()
                        .show();
            }
        });
        // The close button confirms only when rows are on screen; an empty screen closes at once.
        setBottomButton(R.string.btn_close, v -> {
            if (mListView.rows().size() != 0)
                UsDlgSimple.build(root, () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_close)
                        .setNegativeButton()
                        .show();
            else
                root.replaceInitFragment();
        });
    }

    @Override
    public boolean initializeScanner(boolean isClickInsp) {
        super.initializeScanner(isClickInsp);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        // Continuous reading with only-new-tag filtering, so a tag kept in range is not reported
        // again and again.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);

        return true;
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        setBottomButtons();

        mRgType.setOnCheckedChangeListener((group, id) -> {
            // The radio button id is also the key under which each adapter is registered below, so
            // checking a button switches the list layout.
            mListView.changeAdapter(id);
        });

        mSpnFromShop.setOnInitializeTouchListener((context, spinner) -> {
            // execute() is synchronous: the listener waits for the shop list, adds one CDS (code,
            // name) per customer, and returns false with an error toast if the response failed.
            Response<List<Customer>> response = Rest.USUNG_SHOP.getRTShopList().execute();

            if (response.isSuccessful()) {
                for (Customer item : response.body()) {
                    mSpnFromShop.add(new CDS(item.CD_CUSTOMER, item.DS_CUSTOMER));
                }
            }
            else {
                UsToast.showErrorBody(root, response);
                return false;
            }

            return true;
        });

        mSpnFromShop.setOnSpinnerListener(cds -> {
            // search() clears all loaded bills and scans before loading, so a change of shop asks
            // for confirmation while bills exist.
            if (mBills.size() != 0)
                UsDlgSimple.build(root, this::search)
                        .setMsg(R.string.msg_working_data_exist_confirm_search2)
                        .setNegativeButton()
                        .show();
            else
                search();
        });

        // Product view: one row per Product of every bill, comparing the delivered count with the
        // scanned count.
        mListView.setAdapter(R.id.rb_display_style, new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mBills) {
            @Override
            public void onInitialize(UsListAdapter adapter) {

                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD)
                        .addHeader(DefHeader.QT_DELI)
                        .addHeader(DefHeader.QT_PREENT, Properties.build().setTitleRes(R.string.common_insped))
                        .addHeader(Header.YN_RFID, Properties.build().setWidth(40))
                        .addHeader(Header.YN_DIRECT)
                        .isSelectRow(true)
                        .setOnRowLongClickListener(row -> {
                            // The row tag is the Product itself; the owning bill is found by
                            // identity (==), not by code.
                            Product tag = (Product) row.getTag();

                            // Only lines of non-direct bills that already have scanned codes can
                            // be cleared; a long click on any other row does nothing but consume
                            // the event.
                            if (!mBills.find(f -> f.PRODUCTS.find(item -> item == tag) != null).YN_DIRECT && tag.sizeCodes() != 0) {
                                UsDlgSimple.build(root, () -> {
                                    // Drops every scanned code of this product, redraws its bill
                                    // and resets the scanner helper, so that line can be scanned
                                    // again from zero.
                                    tag.getCodes().clear();
                                    mListView.displayObject(mBills.find(f -> f.PRODUCTS.find(item -> item == tag) != null));
                                    ScannerHelper.Clear();
                                })
                                        .setMsg(R.string.msg_confirm_clear_selected_line)
                                        .setNegativeButton()
                                        .show();
                            }

                            return true;
                        })
                        .isHaveFooter(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> item) {
                for (Product<UsList<Uid<String>>> pro : item.PRODUCTS) {
                    // Rows are looked up by their Product tag, so calling displayObject again for
                    // the same bill updates the counts instead of adding rows; the fixed cells are
                    // filled only when a row is created.
                    Row row = mListView.row(pro);

                    if (row == null) {
                        row = mListView.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, pro));
                        row.cell(DefHeader.QT_DELI).setIntText(pro.INFO.size());
                        row.cell(Header.YN_RFID).setText(item.YN_RFID);
                        row.cell(Header.YN_DIRECT).setText(item.YN_DIRECT);
                    }
                    row.setTag(pro);

                    row.cell(DefHeader.QT_PREENT).setIntText(pro.getCodes().size());
                    // Green only when all expected items are scanned: e.g. INFO has 3 Uids and 2
                    // codes are scanned, so 3 vs 2 gives red; the third scan makes it green.
                    if (row.cell(DefHeader.QT_DELI).getAsInt() == row.cell(DefHeader.QT_PREENT).getAsInt())
                        row.setSuccessBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                // Iterates the current mBills field, so after search() replaces the list, a full
                // redraw uses the new bills.
                for (RTBill item : mBills) {
                    mListView.displayObject(item);
                }
            }

            @Override
            public void onDrawEnd() {
                // Sums sizeCodes over all products of all bills, e.g. bills with 3 and 1 scanned
                // codes show 4.
                mCountView.setInsp(mBills.sum(sum -> sum.PRODUCTS.sum(p -> p.sizeCodes())));
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> items) {

            }
        });

        // RFID view: one row per expected Uid, listing serials still missing.
        mListView.addAdapter(R.id.rb_display_rfid, new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mBills) {
            @Override
            public void onInitialize(UsListAdapter adapter) {

                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL).setWidth(150))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())));
            }

            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> item) {
                for (Product<UsList<Uid<String>>> product : item.PRODUCTS) {
                    for (Uid uid : product.INFO) {
                        // Rows are keyed by the Uid object, so redrawing a bill only recolours
                        // rows that already exist.
                        Row row = adapter.row(uid);

                        if (row == null) {
                            row = adapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                            row.cell(Header.DS_SERIAL).setText(uid.CD_UID);
                            row.setTag(uid);
                        }

                        // A row turns normal once its UID is in the product's scanned codes and
                        // stays in the error colour until then.
                        if (product.getCodes().contains(uid.CD_UID))
                            row.setNormalBackgroundColor();
                        else
                            row.setErrorBackgroundColor();
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                mCountView.setInsp(mBills.sum(sum -> sum.PRODUCTS.sum(p -> p.sizeCodes())));
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for (RTBill item : mBills) {
                    mListView.displayObject(item);
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> items) {

            }
        });

        mEtBarcode.setOnKeyEnterDownListener(barcode -> {
            // Typed input takes the same path as the Enter key and the button.
            getProduct(barcode);
        });
        mEtBarcode.setOnButtonClickListener(v -> {
            getProduct(mEtBarcode.getText());
        });

        setScannerStatusView(mCountView);
    }

    private void getProduct(String barcode) {
        // 32- or 20-character input goes straight to the RFID handler and skips onScannerBarcode's
        // empty-bill and department checks; with no bills loaded it finds no match and gives no
        // message.
        if (barcode.length() == 32 || barcode.length() == 20){
            // RFID 인식
            onScannerRfidcode(barcode);
        }
        else
            onScannerBarcode(barcode);

        // The field is emptied after every entry, matched or not.
        mEtBarcode.setText("");
        mEtBarcode.clearFocus();
    }

    private void search() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
            @Override
            protected void onPreExecute() {
                // Runs before the request, so old rows, codes and scanner state never mix with the
                // new shop's bills.
                onCustomerDepartChanged();
            }

            @Override
            public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Requests the delivery bills for the code of the shop now selected in the
                // spinner.
                Response<UsList<RTBill<UsList<Uid<String>>>>> response = Rest.USUNG_SHOP.getRTDeliveryList(mSpnFromShop.getSelectedCDS().getCode()).execute();

                if (response.isSuccessful()) {
                    // Reassigns the field itself, so every lambda that reads mBills afterwards
                    // works on the downloaded list.
                    mBills = response.body();
                    return response.body();
                }
                else {
                    // An error response shows its body and yields null, which onPostExecute treats
                    // as a failure.
                    UsToast.showErrorBody(root, response);
                }

                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> bills) {

                // On success every bill is drawn; on failure the selected shop entry is removed
                // from the spinner.
                if (bills != null) {
                    for (RTBill item : mBills) {
                        mListView.displayObject(item);
                    }
                }
                else
                    mSpnFromShop.removeCurrentCds();

                ScannerHelper.playSound(bills == null ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // msgId 0 means success: a barcode beep and no toast; any other value is shown as a toast
        // with a fail sound.
        int msgId = 0;
        if (mBills.size() == 0)
            msgId = R.string.msg_search_first;
        else if ((barcode.length() == 32 || barcode.length() == 20) && !StringUtils.equals(DefSetting.CD_DEPART, "V")) {
            // A false return means the RFID handler has already given its own feedback, or found
            // no bill and stayed silent, so this method adds no sound; true falls through to the
            // success beep.
            if (!onScannerRfidcode(barcode)) return;
        }
        else if (StringUtils.equals(DefSetting.CD_DEPART, "V") && UsCommon.isDuveticaCodeLength(barcode)) {
            // The Duvetica handler always returns false, so its outcome is checked again here: any
            // RFID bill product that now holds the code counts as found, which also makes a repeat
            // of an already scanned code beep as success.
            onScannerRfidcodeDuvetica(barcode, "");
            if (mBills.find(item -> item.YN_RFID && item.PRODUCTS.find(f -> f.containsCode(barcode)) != null) == null)
                msgId = R.string.msg_not_target_product;
        }
        else {
            // Plain barcodes are turned into product fields; a null or JSON-null result means the
            // barcode is not recognised.
            JsonObject jObject = ProductUtil.convertBarcode(barcode);
            if (jObject == null || jObject.isJsonNull()){
                msgId = R.string.msg_invalidate_barcode;
            }
            else {
                Product product = new Product(jObject);
                // The Product built here is used only to compare product codes and is never added
                // to a bill.
                product.seq = barcode;
                // Plain barcodes match only non-RFID bills, by product code, taking the first such
                // bill still short of its delivered count. The code is then added to the first
                // product in it with that code.
                RTBill bill = mBills.find(item -> !item.YN_RFID && item.PRODUCTS.sum(p -> p.sizeCodes()) != item.PRODUCTS.sum(p -> p.INFO.size()) && item.PRODUCTS.find(it -> StringUtils.equals(it.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE))) != null);
                if (bill == null)
                    msgId = R.string.msg_not_target_product;
                else {
                    // A barcode is recorded only while the bill's total scanned count differs from
                    // its total delivered count.
                    if (bill.PRODUCTS.sum((Function.P1<Product, Integer>) Product::sizeCodes) != bill.PRODUCTS.sum((Function.P1<Product, Integer>) p -> ((UsList) p.INFO).size())) {
                        ((Product) bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> StringUtils.equals(f.get(Product.Field.PRODUCT_CODE), product.get(Product.Field.PRODUCT_CODE)))).addCode(barcode);
                        // Redraws only the bill that changed.
                        mListView.displayObject(bill);
                    }
                    msgId = 0;
                }
            }
        }

        if (msgId != 0)
            UsToast.show(root, msgId);

        ScannerHelper.playSound(msgId == 0 ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
    }

    @Override
    public boolean onScannerRfidcode(String code, String epc) {
        // The EPC argument is ignored; both RFID entry points share one handler.
        return onScannerRfidcode(code);
    }

    @Override
    public boolean onScannerRfidcode(String code) {
        boolean isContinousStop = false;
        // Stays at incorrect-code unless the code is 32 or 20 characters long and passes the
        // checks below.
        int msgId = R.string.msg_incorrect_code;

        if (code.length() == 32 || code.length() == 20) {
            // code88 comes from the code as received, before any 20-character conversion, and is
            // what the 32-character path checks.
            String code88 = UsCommon.convertTo88Barcode(code);

            if (code.length() == 20)
                code = UsCommon.convertRfidBarcode(code.substring(0, 13), code.substring(13));

            // A 24-character result needs a server lookup for its UID; the lookup runs
            // asynchronously and this method returns true at once, before the result is known.
            if (code.length() == 24) {
                String codeEpc = code;
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
                    @Override
                    public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // Returns the UID string, or "" after an error response, which then fails
                        // the 32-character check below.
                        Response<String> response = Rest.USUNG_SHOP.getRfidUid(codeEpc).execute();

                        if (response.isSuccessful()) {
                            return response.body();
                        }
                        else {
                            UsToast.showErrorBody(root, response);
                        }

                        return "";
                    }

                    @Override
                    protected void onPostExecute(String code) {
                        int msgId = 0;

                        String tmp88Code = UsCommon.convertTo88Barcode(code);
                        // The looked-up UID must be 32 characters and its 88-form must start with
                        // "88".
                        if (tmp88Code == null ||  code.length() != 32 || !tmp88Code.startsWith("88"))
                            msgId = R.string.msg_incorrect_code;
                        else {
                            // Matches an RFID bill whose product expects this UID and has not
                            // scanned it yet; in this async path an unmatched or repeated UID
                            // produces no message or sound.
                            RTBill bill = mBills.find(item -> item.YN_RFID && item.PRODUCTS.find(f -> !f.containsCode(code) && f.INFO.find(info -> StringUtils.equals(info.CD_UID, code)) != null) != null);
                            if (bill != null) {
                                Product product = (Product) bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> !f.containsCode(code) && ((UsList) f.INFO).find((Function.P1<Uid, Boolean>) info -> StringUtils.equals(info.CD_UID, code)) != null);
                                if (product != null) {
                                    product.addCode(code);
                                    mListView.displayObject(bill);
                                }
                            }
                        }

                        // A malformed lookup result also stops the scanner, as on the synchronous
                        // error path.
                        if (msgId != 0) {
                            UsToast.show(root, msgId);
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                            ScannerHelper.Stop();
                        }
                    }
                });
                msgId = 0;
            }
            else if (code88 == null || code.length() != 32 || !code88.startsWith("88"))
                msgId = R.string.msg_incorrect_code;
            else {
                String codeUid = code;
                // Same match as the async path: an RFID bill with a product that expects this UID
                // and has not scanned it yet, so an already scanned UID finds no bill.
                RTBill bill = mBills.find(item -> item.YN_RFID && item.PRODUCTS.find(f -> !f.containsCode(codeUid) && f.INFO.find(info -> StringUtils.equals(info.CD_UID, codeUid)) != null) != null);
                if (bill == null)
                    msgId = R.string.msg_exit_msg1;
                else {
                    // The product inside the found bill is picked again with the same condition
                    // before the code is added.
                    if (bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> !f.containsCode(codeUid) && ((UsList) f.INFO).find((Function.P1<Uid, Boolean>) info -> StringUtils.equals(info.CD_UID, codeUid)) != null) != null) {
                        ((Product) bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> !f.containsCode(codeUid) && ((UsList) f.INFO).find((Function.P1<Uid, Boolean>) info -> StringUtils.equals(info.CD_UID, codeUid)) != null)).addCode(code);
                        mListView.displayObject(bill);
                    }
                    msgId = 0;
                }
            }
        }

        // Only malformed codes toast, stop continuous reading and play the fail sound; the
        // no-match case stays silent.
        if (msgId != 0 && msgId != R.string.msg_exit_msg1) {
            UsToast.show(root, msgId);
            ScannerHelper.Stop();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            isContinousStop = true;
        }

        // True for a match or a dispatched lookup; false for a malformed code or when no bill
        // matched.
        return msgId != R.string.msg_exit_msg1 && !isContinousStop;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String ds_rssi) {
        int msgId = 0;
        // Without loaded bills the user is told to search first; a code of the wrong length is
        // rejected.
        if (mBills.size() == 0)
            msgId = R.string.msg_search_first;
        else if (!UsCommon.isDuveticaCodeLength(code))
            msgId = R.string.msg_incorrect_code;
        else {
            RTBill bill = mBills.find(item -> item.YN_RFID && item.PRODUCTS.find(f -> !f.containsCode(code) && f.INFO.find(info -> StringUtils.equals(info.CD_UID, code)) != null) != null);
            if (bill != null && bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> !f.containsCode(code) && ((UsList) f.INFO).find((Function.P1<Uid, Boolean>) info -> StringUtils.equals(info.CD_UID, code)) != null) != null) {
                ((Product) bill.PRODUCTS.find((Function.P1<Product, Boolean>) f -> !f.containsCode(code) && ((UsList) f.INFO).find((Function.P1<Uid, Boolean>) info -> StringUtils.equals(info.CD_UID, code)) != null)).addCode(code);
                mListView.displayObject(bill);
            }
            msgId = 0;
        }

        if (msgId != 0) {
            UsToast.show(root, msgId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }

        // Returns false in every case, so callers cannot tell a match from a miss by the result.
        return false;
    }

    private boolean saveValidation() {
        int msgId = 0;
        // No work when nothing is loaded, when every bill has zero scans, or when bills with
        // YN_TRANS "N" have no scans together; e.g. a "Y" bill with 3 scans plus an "N" bill with
        // 0 still counts as no work.
        if (mBills.size() == 0 || mBills.findAll(item -> item.PRODUCTS.sum(p -> p.sizeCodes()) == 0).size() == mBills.size() || mBills.findAll(item -> StringUtils.equals(item.YN_TRANS, "N")).sum(sum -> sum.PRODUCTS.sum(p -> p.sizeCodes())) == 0)
            msgId = R.string.msg_no_work;

        if (msgId != 0) {
            UsToast.show(root, msgId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }

        // Failure feedback is given here, so callers only need the boolean.
        return msgId == 0;
    }

    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>() {
            @Override
            public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Sends bills that are complete or have at least one scan; e.g. 5 expected with 0
                // scanned is left out, 5 with 2 is sent, and a bill expecting 0 with 0 scanned is
                // sent because 0 equals 0.
                UsList<RTBill<UsList<Uid<String>>>> list = mBills.findAll(item -> item.PRODUCTS.sum(p -> p.INFO.size()) == item.PRODUCTS.sum(p -> p.sizeCodes()) || item.PRODUCTS.sum(p -> p.sizeCodes()) > 0);
                for (RTBill bill : list) {
                    // DT_WORK is written into the bill objects held in mBills, not into copies
                    // built here.
                    bill.DT_WORK = mdvWork.getDateText();
                }

                // The response carries one result bill per submitted bill, with an apply flag and
                // remarks in its INFO.
                Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.rtEnter(list).execute();

                if (response.isSuccessful())
                    return response.body();
                else
                    UsToast.showErrorBody(root, response);

                return null;
            }

            @Override
            protected void onPostExecute(ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> res) {
                if (res != null) {
                    // The result dialog lists the bills at the top and the selected bill's product
                    // remarks in a list added at the bottom.
                    UsDlgListView.build(root, (content, dialog) -> {
                        UsListView mListView_DLG_Product = content.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        mListView_DLG_Product.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)));

                        mListView_DLG_Product.setAdapter(adapter -> {
                            adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD);
                        });

                        dialog.setAdapter(adapter -> {
                            adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL).setTitleRes(R.string.header_cd_movebill))
                                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                    .setOnRowSelctedChangeListener((oldRow, newRow) -> {
                                        // Selecting a result bill refills the bottom list with
                                        // that bill's products and their remarks.
                                        mListView_DLG_Product.clear();
                                        for (Ds_Product product : ((Info_TransProducts<Ds_Product<Info_Remark>>) ((RTBill) newRow.getTag()).INFO).PRODUCTS) {
                                            Row row = mListView_DLG_Product.newRow();
                                            row.cell(DefHeader.DS_REMARK).setText(((Info_Remark) product.INFO).DS_REMARK);
                                            row.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                        }
                                        mListView_DLG_Product.notifyDataSetChanged();
                                    })
                                    .isSelectRow(true);
                        });

                        int cnt = 0;
                        for (RTBill bill : res.INFO) {
                            Row row = dialog.newRow();
                            row.cell(DefHeader.DT_BILL).setText(bill.DT_ORDER);
                            row.cell(DefHeader.CD_BILL).setText(bill.CD_RTBILL);
                            row.cell(DefHeader.DS_TRANS).setText(((Info_TransProducts) bill.INFO).DS_REMARK.trim());
                            row.setTag(bill);

                            // Applied bills turn green and are removed from mBills by matching
                            // DT_ORDER and CD_RTBILL; rejected ones stay loaded in red so they can
                            // be fixed and sent again.
                            if (((Info_TransProducts) bill.INFO).YN_APPLY) {
                                row.setSuccessBackgroundColor();

                                cnt++;
                                mBills.remove(f -> StringUtils.equals(f.DT_ORDER, bill.DT_ORDER) && StringUtils.equals(f.CD_RTBILL, bill.CD_RTBILL));
                            }
                            else
                                row.setErrorBackgroundColor();
                        }

                        // A full reset happens only when at least one bill was applied and none
                        // remain; otherwise the remaining bills stay loaded.
                        if (cnt > 0 && mBills.size() == 0) {
                            onCustomerDepartChanged();
                        }

                        dialog.notifyDataSetChanged();
                        // Redraws the main list so it reflects the bills removed above.
                        mListView.reDraw();
                    })
                            .setTitle(R.string.dlg_title_trans_result)
                            .removeNegativeButton()
                            .show();
                }

            }
        });
    }

    @Override
    protected void restoreState(JsonObject savedState) {

    }

    @Override
    protected boolean saveState(JsonObject outState) {
        // Nothing is written to outState, and the method returns false.
        return false;
    }
}
