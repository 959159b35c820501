/*
 * A screen that collects RFID tags by continuous scanning, lists them in a table and asks the
 * RFIDUID REST service whether each one is authentic. Scanner callbacks turn each new tag into a
 * Product in mProductList and display it; the list adapter draws rows from those products, fills
 * in missing style data through the convert callbacks, drops codes that fail conversion, and opens
 * a history dialog when a row's authentic cell is tapped. The verify button sends the whole list
 * in a background task, writes each returned result into the matching product, redraws and updates
 * the authentic and fake counters. onCustomerDepartChanged resets all of this state and is also
 * run once when the views are ready.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_RfidHistory;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_cmn_authentic)
public class Form_Cmn_Authentic_Verification extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {

    @ViewById(R.id.countView)
    private UsCountView mCountView;

    @ViewById(R.id.etAuthentic)
    private UsEditText mEtAuthentic;

    @ViewById(R.id.etFake)
    private UsEditText mEtFake;

    @ViewById(R.id.listView)
    private UsListView mListView;

    /**
     * Every lookup in this class matches on a product's first code, which is the scanned RFID
     * code; INFO.CD_UID holds the tid, and INFO.INFO holds the verification result and stays null
     * until the service has answered for that product.
     */
    private ProductList<Uid<Info_Apply>> mProductList = new ProductList<>();


    @Override
    public final boolean initializeScanner(boolean first) {
        // Continuous reading with only-new-tag filtering lets the operator sweep many tags in one
        // pass; duplicates are still rejected again in the scan callbacks.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);

        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Everything scanned or verified so far is discarded: scanner buffer, both counters, the
        // count view, the table and the product list.
        ScannerHelper.Clear();
        mEtAuthentic.setIntText(0);
        mEtFake.setIntText(0);
        mCountView.clear();
        mListView.clear();
        mProductList.clear();
        // A scanner left in barcode mode is stopped and switched back to RFID, because this screen
        // takes its input through the RFID callbacks.
        if (ScannerHelper.getMode() == MODE.BARCODE) {
            ScannerHelper.Stop();
            ScannerHelper.SetMode(MODE.RFID);
        }
    }

    @Override
    public Collection getCollection() {
        return mProductList;
    }

    @Override
    protected void onAfterViews(View view) {
        setScannerStatusView(mCountView);
        setBottomButtonToClear(() -> {
            // The lambda reports whether any product has been scanned, for the clear button's use.
            return mProductList.size() > 0;
        });
        setBottomButton(R.string.cmn_authentic_verification, v -> {
            // With nothing scanned a "no work" toast is shown and no request is sent.
            if (mProductList.size() == 0) {
                UsToast.show(root, R.string.msg_no_work);
            } else {
                authenticVerification();
            }
        });
        setBottomButtonToClose(mProductList);

        // The adapter hooks tie into the convert flow: getConvertUidList picks codes that still
        // need style data, onCallbackConvertAction fills them in, and the failed-code action
        // removes codes that could not be converted.
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Uid<Info_Apply>>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsList) {
                onGetCallbackConvertAction(sdcsList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // The serial column is 170 wide when DefSetting.CD_DEPART is "V" and 80 otherwise,
                // and its text goes through replaceSerial for display; the TEMP0 column shows the
                // authentic flag and opening history is bound to tapping it.
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(165))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
                        .addHeader(DefHeader.TEMP0, Properties.build().setTitleRes(R.string.common_authentic).setWidth(30).setCellClickListener((header, row, cell) -> {
                            // The row's tag is the Product set in displayProduct; looking the code
                            // up again in mProductList means no history is requested for a product
                            // that has since been removed from the list.
                            String code = ((Product)row.getTag()).getCodes().get(0).toString();
                            Product product = mProductList.find(e -> e.getCodes().get(0).equals(code));
                            if (product != null) {
                                searchHistory((String) product.getCodes().get(0));
                            }
                        }))
                        .isHaveFooter(false);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Uid<Info_Apply>> product) {
                // Rows are keyed by the first code, so a row is built once and later redraws only
                // refresh the result cell and colour; of the two setTag calls, the second leaves
                // the row tagged with the Product object.
                Row row = adapter.row(product.getCodes().get(0));
                if (row == null) {
                    row = adapter.newRow();
                    row.setTag(product.getCodes().get(0));
                    row.cell(DefHeader.CD_PROD).setText(product.style + "-" + product.color + "-" + product.size);
                    row.cell(Header.DS_SERIAL).setText(product.getCodes().get(0));
                    row.setTag(product);
                }
                // Colour rules: not yet verified shows "-" on a normal background; verified with
                // an empty DS_MSG stays normal whatever YN_APPLY says; verified with a message is
                // success when YN_APPLY is true and error otherwise, so YN_APPLY false with DS_MSG
                // "x" gives the error colour.
                if (product.INFO.INFO != null) {
                    row.cell(DefHeader.TEMP0).setText(product.INFO.INFO.YN_APPLY);
                    if (product.INFO.INFO.DS_MSG == null || product.INFO.INFO.DS_MSG.isEmpty()) {
                        row.setNormalBackgroundColor();
                    } else {

                        if (product.INFO.INFO.YN_APPLY) {
                            row.setSuccessBackgroundColor();
                        } else {
                            row.setErrorBackgroundColor();
                        }
                    }
                } else {
                    row.cell(DefHeader.TEMP0).setText("-");
                    row.setNormalBackgroundColor();
                }
            }

            @Override
            public void onDrawEnd() {
                mCountView.setTotal(mProductList.size());
            }
        });
        onCustomerDepartChanged();
    }

    /**
     * A product is sent for conversion only when its CD_UID does not start with "88" and both its
     * colour and size are blank.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> list = new UsList<>();
        for (Product<Uid<Info_Apply>> product : mProductList) {
            if (!product.INFO.CD_UID.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size)) {
                list.add(product.getCodes().get(0));
            }
        }
        return list;
    }

    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcsList) {
        for (Sdcs<UsList<String>> sdcs : sdcsList) {
            // Results with a blank style are skipped, so those products keep their current
            // descriptive fields.
            if (StringUtils.isBlank(sdcs.CD_STYLE)) continue;

            for (String code : sdcs.INFO) {
                Product<Uid<Info_Apply>> product = mProductList.find(e -> e.getCodes().get(0).equals(code));
                if (product != null) {
                    product.style = sdcs.CD_STYLE;
                    product.degree = sdcs.DS_DEGREE;
                    product.color = sdcs.CD_COLOR;
                    product.size = sdcs.CD_SIZE;
                }
            }
            // The table is redrawn once per result entry that carries a style, after that entry's
            // codes have been updated.
            mListView.reDraw();
        }
    }

    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        // Each failed code whose product is found is dropped from mProductList, and the table is
        // redrawn once after the whole batch.
        return codes -> {
            for (String code : codes) {
                Product<Uid<Info_Apply>> product = mProductList.find(e -> e.getCodes().get(0).equals(code));
                if (product != null) {
                    mProductList.remove(product);
                }
            }
            mListView.reDraw();
        };
    }

    private void authenticVerification() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Uid<Info_Apply>>>() {

            @Override
            public UsList<Uid<Info_Apply>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                // The entire product list is posted in one request; a non-success response shows
                // the error body and yields null, so onPostExecute skips the update.
                Response<UsList<Uid<Info_Apply>>> response = DefRest.RFIDUID.getRfidCodeAuthentic(mProductList).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UsList<Uid<Info_Apply>> result) {
                if (result != null && result.size() > 0) {
                    for (Uid<Info_Apply> item : result) {
                        // Results are matched by CD_UID against each product's first code, the
                        // scanned RFID code, not against the tid stored in the product's own
                        // CD_UID.
                        Product<Uid<Info_Apply>> product = mProductList.find(e -> e.getCodes().get(0).equals(item.CD_UID));
                        if (product != null) {
                            // A fresh Info_Apply replaces any earlier result, so verifying again
                            // overwrites the flag and message from the previous run.
                            product.INFO.INFO = new Info_Apply();
                            product.INFO.INFO.YN_APPLY = item.INFO.YN_APPLY;
                            product.INFO.INFO.DS_MSG = item.INFO.DS_MSG;
                        }
                    }
                    mListView.reDraw();
                    // The counters split the list by YN_APPLY; for example three products returned
                    // true and one false give 3 authentic and 1 fake.
                    mEtAuthentic.setIntText(mProductList.findAll(e -> e.INFO.INFO.YN_APPLY).size());
                    mEtFake.setIntText(mProductList.findAll(e -> !e.INFO.INFO.YN_APPLY).size());
                }
                // This hint dialog is shown after every request, including failed or empty ones.
                UsDlgSimple.build(root).setMsg(R.string.msg_check_history_by_click_cell).removeNegativeButton().show();
            }
        });
    }

    private void searchHistory(String rfidCode) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>>>() {

            @Override
            protected void onPreExecute() {
                // The fragment's clear() runs on the UI thread before the history request starts.
                Form_Cmn_Authentic_Verification.this.clear();
            }

            @Override
            public Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                // A non-success response shows the error body and returns null, which
                // onPostExecute treats as a failure.
                Response<Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>>> response = DefRest.RFIDUID.getHistory(rfidCode).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>> result) {

                // A barcode beep confirms that a history body came back; otherwise the fail sound
                // plays and no dialog opens.
                ScannerHelper.playSound(result != null ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                if (result != null) {
                    UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                                UsEditText etProduct, etSerial;

                                @Override
                                public void onLayoutInflated(UsDlgListView dlg, UsListView listView) {

                                    etProduct = dlg.addView(UsEditText.class);
                                    etProduct.setTitle(R.string.common_product_code);
                                    etProduct.useSideButton(false);
                                    etProduct.setAllCaps(true);
                                    etProduct.setReadOnly(true);
                                    // The product code comes from the remark's TEMP0 and the
                                    // serial from the response's CD_UID, shown through the same
                                    // replaceSerial formatting used in the main table.
                                    etProduct.setText(result.INFO.INFO.TEMP0);

                                    etSerial = dlg.addView(UsEditText.class);
                                    etSerial.setTitle(R.string.common_serial);
                                    etSerial.useSideButton(false);
                                    etSerial.setAllCaps(true);
                                    etSerial.setReadOnly(true);
                                    etSerial.setText(OnRfidSerialReplaceListener.replaceSerial(result.INFO.CD_UID));

                                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.TEMP0, R.string.form_def_cmn_rfiduid_history_inquiry_ds_history, 70)
                                            .addHeader(DefHeader.DT_BILL, R.string.form_def_cmn_rfiduid_history_inquiry_dt_bill)
                                            .addHeader(DefHeader.CD_BILL, R.string.form_def_cmn_rfiduid_history_inquiry_cd_bill, 140)
                                            .addHeader(DefHeader.DS_CUSTOMER, R.string.form_def_cmn_rfiduid_history_inquiry_ds_customer)
                                            .addHeader(DefHeader.TEMP9, R.string.form_def_cmn_rfiduid_history_inquiry_dm_regist, 160));


                                    // Each history entry becomes one row: description, bill date,
                                    // bill code, customer and registration time.
                                    for (Info_RfidHistory e : result.INFO.INFO.INFO) {
                                        Row row = listView.newRow();
                                        row.cell(DefHeader.TEMP0).setText(e.DS_HISTORY);
                                        row.cell(DefHeader.DT_BILL).setText(e.DT_BILL);
                                        row.cell(DefHeader.CD_BILL).setText(e.CD_BILL);
                                        row.cell(DefHeader.DS_CUSTOMER).setText(e.DS_CUSTOMER);
                                        row.cell(DefHeader.TEMP9).setText(e.DM_REGISTER);
                                    }

                                    listView.notifyDataSetChanged();
                                }
                            })
                            .setTitle(R.string.common_history_inquiry)
                            .show();
                }
            }
        });
    }

    @Override
    protected void restoreState(JsonObject savedJson) {
    }

    @Override
    protected boolean saveState(JsonObject outState) {
        // Nothing is written to outState, and restoreState does nothing, so a scanned list is not
        // carried across a restore.
        return false;
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode) {
        // Scans without a tid are routed to the two-argument version with the literal "TEST" as
        // tid, so those products carry "TEST" as their CD_UID.
        return onScannerRfidcode(rfidCode, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode, String tid) {
        // Once the table holds 200 rows or more, every new tag is rejected and the scanner is
        // stopped, capping one verification run at 200 tags.
        if (mListView.rows().size() >= 200) {

            UsToast.show(root, R.string.msg_verification_possible_200);
            ScannerHelper.Stop();

            return false;
        }

        // A tag already in the list is ignored silently, with no sound or toast.
        if (mProductList.find(Product.Field.CODE, rfidCode) != null) return false;

        String code = UsCommon.convertTo88Barcode(rfidCode);

        // The tag is accepted only when the raw code has exactly 32 characters and its conversion
        // starts with "88"; a 24-character code, for instance, is rejected whatever it converts
        // to, with a toast, the fail sound and the scanner stopped.
        if (rfidCode.length() == 32 && code != null && code.startsWith("88")) {

            JsonObject display = ProductUtil.convertBarcode(code);
            // A barcode that yields no product data is dropped silently, without stopping the
            // scanner.
            if (display == null || display.isJsonNull()) return false;

            Product<Uid<Info_Apply>> product = new Product<>(display);

            // The raw RFID code becomes the product's first code, the key every lookup uses, while
            // the tid is kept in INFO.CD_UID; INFO.INFO stays null until verification.
            product.addCode(rfidCode);
            product.INFO = new Uid<>();
            product.INFO.CD_UID = tid;
            mProductList.add(product);

            return mListView.displayObject(product);
        } else {
            UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidCode, String tid) {
        if (mListView.rows().size() >= 200) {

            UsToast.show(root, R.string.msg_verification_possible_200);
            ScannerHelper.Stop();

            return false;
        }

        // A code of the wrong Duvetica length is ignored silently, before the duplicate check;
        // there is no barcode conversion on this path.
        if (!UsCommon.isDuveticaCodeLength(rfidCode)) return false;
        if (mProductList.find(Product.Field.CODE, rfidCode) != null) return false;

        // The product is built straight from the raw code with two empty strings for its other
        // constructor arguments.
        Product<Uid<Info_Apply>> product = new Product<>(rfidCode, "", "");
        product.addCode(rfidCode);
        product.INFO = new Uid<>();
        product.INFO.CD_UID = tid;
        mProductList.add(product);

        return mListView.displayObject(product);
    }
}
