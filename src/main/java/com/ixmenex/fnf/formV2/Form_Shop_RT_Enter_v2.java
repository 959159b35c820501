/*
 * Runs a shop screen that loads the RT bills for a chosen source shop, checks received items
 * against them by barcode or RFID scans, and sends the checked bills to the server. All working
 * state lives in mBills: search replaces it, the scan handlers add scanned codes to its products,
 * and both list adapters draw from it, so a search has to come before any scan. onAfterViews wires
 * the buttons, the shop spinner, the display-style radio group and both adapters. Transmit runs
 * saveValidation and then save, which drops accepted bills from mBills and redraws the list.
 */
package com.ixmenex.fnf.formV2;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixmenex.common.scanner.SoundHelper.Type;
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
import com.ixmenex.common.views.listview.UsListView.OnCollectionAdapterInitialize;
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

import static com.ixmenex.common.domain.Product.Field.PRODUCT_CODE;

@LayoutById(R.layout.form_shop_rt_enter)
public class Form_Shop_RT_Enter_v2 extends AbstAnnotationSubMenuFragment {
    @ViewById(R.id.spn_tshop) private UsSpinner mSpnFromShop;
    @ViewById(R.id.dv_work) private UsDateView mdvWork;
    @ViewById(R.id.countView) private UsCountView mCountView;
    @ViewById(R.id.listView) private UsListView mListView;
    @ViewById(R.id.et_barcode) private UsEditText mEtBarcode;
    @ViewById(R.id.rg_type) private UsRadioGroup mRgType;

    /**
     * Bills loaded by search. In each product, INFO holds the delivered UIDs and the code list
     * holds what has been scanned, so INFO size against code count is the
     * delivered-versus-inspected pair used by every check below.
     */
    private UsList<RTBill<UsList<Uid<String>>>> mBills = new UsList<>();

    /**
     * Resets the list, the counter, the loaded bills and the scanner together. Besides the
     * base-class hook, it is the clear button's confirm action, the first step of every search,
     * and the reset after a save that accepts every bill.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mListView.clear();
        mCountView.clear();
        mBills.clear();
        ScannerHelper.Clear();
    }

    private void setBottomButtons() {
        setBottomButton(R.string.btn_clear, view -> {
            // Confirmation is only asked when the list has rows; with an empty list, clear gives a
            // toast and a fail sound.
            if (mListView.rows().size() != 0) {
                UsDlgSimple.build(root, this::onCustomerDepartChanged).setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
            } else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(Type.FAIL);
            }
        });
        setBottomButton(R.string.btn_trans, view -> {
            // saveValidation shows its own toast on failure, so the confirm dialog only appears
            // when there is scanned work to send.
            if (saveValidation()) {
                UsDlgSimple.build(root, this::save).setMsg(R.string.msg_confirm_trans).setNegativeButton().show();
            }
        });
        setBottomButton(R.string.btn_close, view -> {
            // Close asks for confirmation only when rows exist, because closing drops the unsent
            // scans.
            if (mListView.rows().size() != 0) {
                UsDlgSimple.build(root, root::replaceInitFragment).setMsg(R.string.msg_confirm_close).setNegativeButton().show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    @Override
    public boolean initializeScanner(boolean isResume) {
        super.initializeScanner(isResume);
        // Continuous reading is on and only new tags are requested; the clearing paths below call
        // ScannerHelper.Clear alongside resetting their data.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
        setBottomButtons();
        // The checked radio id picks the adapter registered under the same id below:
        // rb_display_style for one row per product, rb_display_rfid for one row per tag.
        mRgType.setOnCheckedChangeListener((group, checkedId) -> {
            mListView.changeAdapter(checkedId);
        });
        mSpnFromShop.setOnInitializeTouchListener((parent, spn) -> {
            // The shop list is requested synchronously when the spinner is first touched; on
            // failure the error body is shown and false is returned with no items added.
            Response<List<Customer>> response = Rest.USUNG_SHOP.getRTShopList().execute();
            if (response.isSuccessful()) {
                for (Customer customer : response.body()) {
                    mSpnFromShop.add(new CDS(customer.CD_CUSTOMER, customer.DS_CUSTOMER));
                }
                return true;
            } else {
                UsToast.showErrorBody(root, response);
                return false;
            }
        });
        mSpnFromShop.setOnSpinnerListener((parent) -> {
            // A search starts by clearing everything, so when bills are already loaded the work is
            // only discarded after confirmation.
            if (mBills.size() != 0) {
                UsDlgSimple.build(root, this::search).setMsg(R.string.msg_working_data_exist_confirm_search2).setNegativeButton().show();
            } else {
                search();
            }
        });
        // Per-product view. It shares mBills with the RFID adapter, so a scan that changes a
        // product updates whichever view is active.
        mListView.setAdapter(R.id.rb_display_style, new OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mBills) {
            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> bill) {
                // Rows are keyed by product object. The first call creates the row with the fixed
                // delivered quantity and the bill flags; later calls only refresh the inspected
                // count and colour. Example: 5 UIDs in INFO and 3 codes scanned give QT_DELI 5,
                // QT_PREENT 3 and the error colour; at 5 scanned the row turns to the success
                // colour.
                for (Product<UsList<Uid<String>>> product : bill.PRODUCTS) {
                    Row row = mListView.row(product);
                    if (row == null) {
                        row = mListView.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(PRODUCT_CODE, product));
                        row.cell(DefHeader.QT_DELI).setIntText(product.INFO.size());
                        row.cell(Header.YN_RFID).setText(bill.YN_RFID);
                        row.cell(Header.YN_DIRECT).setText(bill.YN_DIRECT);
                    }
                    // The tag is rewritten on every pass so that the long-click handler and later
                    // row lookups get the current product.
                    row.setTag(product);
                    row.cell(DefHeader.QT_PREENT).setIntText(product.getCodes().size());
                    if (row.cell(DefHeader.QT_DELI).getAsInt() == row.cell(DefHeader.QT_PREENT).getAsInt()) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
            }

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
                            Product product = row.getTag();
                            // Clearing is offered only when the owning bill is not YN_DIRECT and
                            // the product has scanned codes. The owning bill is found by identity
                            // (==) on product objects, so the tag must be the same instance held
                            // in mBills.
                            if(!mBills.find(value -> value.PRODUCTS.find(s -> s == product) != null).YN_DIRECT && product.sizeCodes() != 0) {
                                UsDlgSimple.build(root, () -> {
                                    // After the codes are cleared, the bill is redrawn so
                                    // QT_PREENT falls to 0 and the row takes the error colour, and
                                    // the scanner is cleared with it.
                                    product.getCodes().clear();
                                    mListView.displayObject(mBills.find(value -> value.PRODUCTS.find(s -> s == product) != null));
                                    ScannerHelper.Clear();
                                }).setMsg(R.string.msg_confirm_clear_selected_line).setNegativeButton().show();
                            }
                            return true;
                        })
                        .isHaveFooter(true);
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // After the base redraw, every bill goes through displayObject again so the rows
                // are rebuilt from the current mBills.
                super.onReDrawAll(adapter);
                for (RTBill bill : mBills) {
                    mListView.displayObject(bill);
                }
            }

            @Override
            public void onDrawEnd() {
                // The inspected count is the total of scanned codes over all products of all
                // bills; for example, bills holding 2+1 and 4 codes show 7.
                mCountView.setInsp(mBills.sum(bill -> bill.PRODUCTS.sum(Product::sizeCodes)));
            }

            @Override
            public UsList<String> getConvertUidList() {
                // No UID conversion list is supplied and the convert callback does nothing, in
                // this adapter and in the RFID one.
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsList) {

            }
        });
        // Per-tag view: one row for each delivered UID instead of one for each product.
        mListView.addAdapter(R.id.rb_display_rfid, new OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mBills) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(150))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())));
            }

            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> obj) {
                for (Product<UsList<Uid<String>>> product : obj.PRODUCTS) {
                    for (Uid uid : product.INFO) {
                        // Rows are keyed by the Uid object and created once with product and
                        // serial. They are recoloured on every pass: normal once the UID is among
                        // the product's scanned codes, error until then.
                        Row row = adapter.row(uid);
                        if (row == null) {
                            row = adapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(PRODUCT_CODE, product));
                            row.cell(Header.DS_SERIAL).setText(uid.CD_UID);
                            row.setTag(uid);
                        }
                        if (product.getCodes().contains(uid.CD_UID)) {
                            row.setNormalBackgroundColor();
                        } else {
                            row.setErrorBackgroundColor();
                        }
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                mCountView.setInsp(mBills.sum(bill -> bill.PRODUCTS.sum(Product::sizeCodes)));
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for (RTBill bill : mBills) {
                    mListView.displayObject(bill);
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsList) {

            }
        });
        mEtBarcode.setOnKeyEnterDownListener(this::getProduct);
        mEtBarcode.setOnButtonClickListener(v -> getProduct(mEtBarcode.getText()));
        setScannerStatusView(mCountView);
    }

    private void getProduct(String code) {
        // Typed input of 32 or 20 characters goes straight to the RFID handler, skipping the
        // search-first and department "V" branches of onScannerBarcode. With no bills loaded, the
        // RFID lookup just finds no bill. The field is emptied either way.
        if (code.length() == 32 || code.length() == 20) {
            onScannerRfidcode(code);
        } else {
            onScannerBarcode(code);
        }
        mEtBarcode.setText("");
        mEtBarcode.clearFocus();
    }

    private void search() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
            @Override
            protected void onPreExecute() {
                // Clearing happens before the request, so a failed search leaves the screen empty.
                onCustomerDepartChanged();
            }

            @Override
            public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<RTBill<UsList<Uid<String>>>>> response = Rest.USUNG_SHOP.getRTDeliveryListV2(mSpnFromShop.getSelectedCDS().getCode()).execute();
                if (response.isSuccessful()) {
                    // The response replaces mBills itself. The same body is returned so that
                    // onPostExecute can tell success from failure by null.
                    mBills = response.body();
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                }
                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> object) {
                if (object != null) {
                    for (RTBill bill : mBills) {
                        mListView.displayObject(bill);
                    }
                }
                // A null result, from an error response or an empty body, plays the fail sound;
                // loaded bills play the barcode beep after being drawn.
                ScannerHelper.playSound(object == null ? Type.FAIL : Type.BEEP_BARCODE);
            }
        });
    }

    @Override
    public void onScannerBarcode(String result) {
        // resid 0 means success. Any branch that sets it ends in a toast and the fail sound at the
        // bottom.
        int resid = 0;
        if (mBills.size() == 0) {
            resid = R.string.msg_search_first;
        } else if ((result.length() == 32 || result.length() == 20) && !StringUtils.equals(DefSetting.CD_DEPART, "V")) {
            if (!onScannerRfidcode(result)) return;
        } else if (StringUtils.equals(DefSetting.CD_DEPART, "V") && UsCommon.isDuveticaCodeLength(result)) {
            onScannerRfidcodeDuvetica(result, "");
            if (mBills.find(s -> s.YN_RFID && s.PRODUCTS.find(p -> p.containsCode(result)) != null) == null) resid = R.string.msg_not_target_product;
        } else {
            JsonObject jobject = ProductUtil.convertBarcode(result);
            if (jobject == null || jobject.isJsonNull()) {
                resid = R.string.msg_invalidate_barcode;
            } else {
                // Any other code goes through ProductUtil.convertBarcode. A null or JSON-null
                // result is an invalid barcode; otherwise seq keeps the raw scan.
                Product product = new Product(jobject);
                product.seq = result;
                RTBill<UsList<Uid<String>>> bill;
                // A plain barcode only counts toward non-RFID bills. The first bill that lists the
                // same product code and still has uninspected quantity takes it.
                bill = mBills.find(value -> !value.YN_RFID
                        && value.PRODUCTS.sum(Product::sizeCodes) != value.PRODUCTS.sum(p -> p.INFO.size())
                        && value.PRODUCTS.find(s -> StringUtils.equals(s.get(PRODUCT_CODE), product.get(PRODUCT_CODE))) != null);
                if (bill == null) {
                    resid = R.string.msg_not_target_product;
                } else {
                    // only add while the bill still has uninspected quantity
                    int SumSizeCodes = bill.PRODUCTS.sum(Product::sizeCodes);
                    int SumQtDeli = bill.PRODUCTS.sum(p -> p.INFO.size());
                    if (SumSizeCodes != SumQtDeli) {
                        // The raw barcode goes to the first line in the bill with the same product
                        // code. The quantity check is per bill: with A (2 delivered, 2 scanned)
                        // and B (1 delivered, 0 scanned), an A scan is still taken and A's row
                        // shows 2 against 3.
                        bill.PRODUCTS.find(s -> StringUtils.equals(s.get(PRODUCT_CODE), product.get(PRODUCT_CODE))).addCode(result);
                        mListView.displayObject(bill);
                    }
                }
            }
        }
        // Single feedback point for every branch that does not return early.
        if (resid != 0) UsToast.show(root, resid);
        ScannerHelper.playSound(resid == 0 ? Type.BEEP_BARCODE : Type.FAIL);
    }

    @Override
    public boolean onScannerRfidcode(String barcode2D, String rfidcode) {
        // The paired 2D-barcode callback ignores the RFID value and handles barcode2D as the
        // scanned code.
        return onScannerRfidcode(barcode2D);
    }

    @Override
    public boolean onScannerRfidcode(String result) {
        // resId starts as incorrect-code. Lengths other than 32 or 20, and codes whose 88
        // conversion is null or does not start with "88", end with a toast, a scanner stop, the
        // fail sound and false.
        int resId = R.string.msg_incorrect_code;
        if (result.length() == 32 || result.length() == 20) {
            // A 20-character code is split into its first 13 and last 7 characters for
            // convertRfidBarcode; a 32-character code is used as it is. The resulting length picks
            // the path: 24 goes to a server lookup, 32 is matched locally.
            String rfidcode = result.length() == 20 ? UsCommon.convertRfidBarcode(result.substring(0, 13), result.substring(13)) : result;
            String converted = UsCommon.convertTo88Barcode(rfidcode);
            if (rfidcode.length() == 24) {
                // 24-character codes are resolved to their UID on the server first
                String finalRfidcode = rfidcode;
                // The lookup runs asynchronously and resId is set to 0 right after it starts, so
                // the caller beeps at once and any failure is reported later by onPostExecute. A
                // failed request yields "", which fails the length-32 check there.
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
                    @Override
                    public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        Response<String> response = Rest.USUNG_SHOP.getRfidUid(finalRfidcode).execute();
                        if (response.isSuccessful()) {
                            return response.body();
                        } else {
                            UsToast.showErrorBody(root, response);
                        }
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String rfidResult) {
                        String converted = UsCommon.convertTo88Barcode(rfidResult);
                        int resId = 0;
                        // The returned UID is accepted only at 32 characters with an 88 conversion
                        // starting "88", then matched the same way as the local path. A valid UID
                        // that matches no bill produces no message.
                        if (converted != null && rfidResult.length() == 32 && converted.startsWith("88")) {
                            RTBill<UsList<Uid<String>>> bill = mBills.find(s -> s.YN_RFID && s.PRODUCTS.find(p -> !p.containsCode(rfidResult) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, rfidResult)) != null) != null);
                            if (bill != null) {
                                Product product = bill.PRODUCTS.find(p -> !p.containsCode(rfidResult) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, rfidResult)) != null);
                                if (product != null) {
                                    product.addCode(rfidResult);
                                    mListView.displayObject(bill);
                                }
                            }
                        } else {
                            resId = R.string.msg_incorrect_code;
                        }
                        if (resId != 0) {
                            UsToast.show(root, resId);
                            ScannerHelper.playSound(Type.FAIL);
                            ScannerHelper.Stop();
                        }
                    }
                });
                resId = 0;
            } else if (converted != null && rfidcode.length() == 32 && converted.startsWith("88")) {
                String finalResult = rfidcode;
                // A matching bill is an RFID bill with a product whose INFO holds this UID and
                // whose codes do not yet contain it. A second read of the same tag therefore finds
                // no bill and ends on msg_exit_msg1.
                RTBill<UsList<Uid<String>>> bill = mBills.find(s -> s.YN_RFID && s.PRODUCTS.find(p -> !p.containsCode(finalResult) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, finalResult)) != null) != null);
                if (bill == null) {
                    resId = R.string.msg_exit_msg1;
                } else {
                    Product product = bill.PRODUCTS.find(p -> !p.containsCode(finalResult) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, finalResult)) != null);
                    if (product != null) {
                        bill.PRODUCTS.find(p -> !p.containsCode(finalResult) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, finalResult)) != null).addCode(finalResult);
                        mListView.displayObject(bill);
                    }
                    resId = 0;
                }
            }
        }
        // msg_exit_msg1 is silent: no toast or sound, and false is returned so onScannerBarcode
        // exits without a beep. A matched or ignored valid code returns true.
        if (resId != 0 && resId != R.string.msg_exit_msg1) {
            UsToast.show(root, resId);
            ScannerHelper.Stop();
            ScannerHelper.playSound(Type.FAIL);
            return false;
        }
        return resId != R.string.msg_exit_msg1;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String barcode, String rfidcode) {
        // Matches Duvetica codes against RFID bills directly, with no conversion. It always
        // returns false, and it only gives feedback for no bills or a wrong length;
        // onScannerBarcode decides not-target and the sound.
        int resId = 0;
        if (mBills.size() == 0) {
            resId = R.string.msg_search_first;
        } else if (!UsCommon.isDuveticaCodeLength(barcode)) {
            resId = R.string.msg_incorrect_code;
        } else {
            RTBill<UsList<Uid<String>>> bill;
            bill = mBills.find(s -> s.YN_RFID && s.PRODUCTS.find(p -> !p.containsCode(barcode) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, barcode)) != null) != null);
            if (bill != null && bill.PRODUCTS.find(p -> !p.containsCode(barcode) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, barcode)) != null) != null) {
                bill.PRODUCTS.find(p -> !p.containsCode(barcode) && p.INFO.find(x -> StringUtils.equals(x.CD_UID, barcode)) != null).addCode(barcode);
                mListView.displayObject(bill);
            }
        }
        if (resId != 0) {
            UsToast.show(root, resId);
            ScannerHelper.playSound(Type.FAIL);
        }
        return false;
    }

    private boolean saveValidation() {
        int resid = 0;
        // No work when no bills are loaded, when every bill has zero scanned codes, or when the
        // bills with YN_TRANS "N" hold zero scanned codes in total. Example: one "Y" bill with 3
        // codes and one "N" bill with 0 is rejected.
        if (mBills.size() == 0 || mBills.findAll(bill -> bill.PRODUCTS.sum(Product::sizeCodes) == 0).size() == mBills.size() || mBills.findAll(bill -> StringUtils.equals(bill.YN_TRANS, "N")).sum(bill -> bill.PRODUCTS.sum(Product::sizeCodes)) == 0) {
            resid = R.string.msg_no_work;
        }
        if (resid != 0) {
            UsToast.show(root, resid);
            ScannerHelper.playSound(Type.FAIL);
        }
        return resid == 0;
    }

    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>() {
            @Override
            public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // A bill is sent when it is fully inspected or has at least one scan; 5 delivered
                // with 0 scanned is skipped, 5 delivered with 2 scanned is sent. Each sent bill is
                // stamped with the date view's text as DT_WORK.
                UsList<RTBill<UsList<Uid<String>>>> bills = mBills.findAll(bill -> bill.PRODUCTS.sum(p -> p.INFO.size()) == bill.PRODUCTS.sum(Product::sizeCodes) || bill.PRODUCTS.sum(Product::sizeCodes) > 0);
                for (RTBill bill : bills) bill.DT_WORK = mdvWork.getDateText();
                Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.rtEnterV2(bills).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> object) {
                if (object != null) {
                    // The result dialog lists one row per returned bill. Selecting a row fills the
                    // bottom list, which takes the remaining height through weight 1, with that
                    // bill's product remarks.
                    UsDlgListView.build(root, (dialog, listView) -> {
                        UsListView listView2 = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        listView2.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)));
                        listView2.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START)).addHeader(DefHeader.CD_PROD));
                        listView.setAdapter(adapter -> {
                            adapter.addHeader(DefHeader.DT_BILL, R.string.common_dt_work)
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill))
                                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                                    .setOnRowSelctedChangeListener((prev, curr) -> {
                                        listView2.clear();
                                        for (Ds_Product<Info_Remark> p : curr.<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>getTag().INFO.PRODUCTS) {
                                            Row row = listView2.newRow();
                                            row.cell(DefHeader.DS_REMARK).setText(p.INFO.DS_REMARK);
                                            row.cell(DefHeader.CD_PROD).setText(p.DS_PRODUCT);
                                        }
                                        listView2.notifyDataSetChanged();
                                    })
                                    .isSelectRow(true);
                        });
                        int SuccessCount = 0;
                        for (RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : object.INFO) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.DT_BILL).setText(bill.DT_ORDER);
                            row.cell(DefHeader.CD_BILL).setText(bill.CD_RTBILL);
                            row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK.trim());
                            row.setTag(bill);

                            // Accepted bills are coloured and counted, then removed from mBills by
                            // matching DT_ORDER and CD_RTBILL, because the response bills are
                            // different objects of a different type. Rejected bills stay loaded so
                            // they can be sent again.
                            if (bill.INFO.YN_APPLY) {
                                row.setSuccessBackgroundColor();
                                SuccessCount++;
                                mBills.remove(bill2 -> StringUtils.equals(bill2.DT_ORDER, bill.DT_ORDER) && StringUtils.equals(bill2.CD_RTBILL, bill.CD_RTBILL));
                            } else {
                                row.setErrorBackgroundColor();
                            }
                        }
                        // When every bill was accepted the whole screen resets; otherwise the main
                        // list is redrawn from the bills that remain.
                        if (mBills.size() == 0) {
                            onCustomerDepartChanged();
                        }
                        listView.notifyDataSetChanged();
                        mListView.reDraw();
                    }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
                }
            }
        });
    }

    @Override
    protected void restoreState(JsonObject savedInstanceState) {

    }

    /**
     * Writes nothing into outState and returns false, and restoreState reads nothing back.
     */
    @Override
    protected boolean saveState(JsonObject outState) {
        return false;
    }
}
