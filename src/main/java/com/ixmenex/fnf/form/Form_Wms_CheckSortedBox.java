/*
 * Runs the sorted-box inspection screen. Scanning a box barcode clears the current work and loads
 * that box's expected products from the WMS service into mBill. RFID reads are then turned into
 * barcodes, matched to a loaded product by style, color and size, and each distinct EPC is
 * recorded once on that product. Two list adapters show this state, one row per product with
 * sorted and inspected counts or one row per tag. Save checks that the scanned total equals the
 * sorted total, then posts the box with the chosen date.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Wms.WmsOrder;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@SuppressWarnings("FieldCanBeLocal")
public class Form_Wms_CheckSortedBox extends Form_Default_Inspection_Layout_Mst {
    /**
     * Working box; getBoxInfo replaces the whole object with the server response, and validate,
     * save and the adapters' draw callbacks read it through this field.
     */
    private WmsOrder<ProductList<String>> mBill = new WmsOrder<>(new ProductList<>());
    String arr[] = new String[]{"306F48288A00D90005F5E1014324D200", "306F48288A00D90005F5E1024324D200", "306F48288A00D90005F5E1034324D200", "306F48288A00D90005F5E1044324D200", "306F48288A00D90005F5E1054324D200", "306F48288A00D90005F5E1064324D200", "306F48288A00D90005F5E1074324D200", "306F48288A00D90005F5E1084324D200", "306F48288A00D90005F5E1094324D200", "306F48288A00D90005F5E10A4324D200", "306F48288A00D90005F5E10B4324D200", "306F48288A00D90005F5E10C4324D200", "306F48288A00D90005F5E10D4324D200", "306F48288A00D90005F5E10E4324D200", "306F48288A00D90005F5E10F4324D200", "306F48288A00D90005F5E1104324D200", "306F48288A00D90005F5E1114324D200", "306F48288A00D90005F5E1124324D200", "306F48288A00D90005F5E1134324D200", "306F48288A00D90005F5E1144324D200", "306F48288A00D90005F5E1154324D200", "306F48288A00D90005F5E1164324D200", "306F48288A00D90005F5E1174324D200", "306F48288A00D90005F5E1184324D200", "306F48288A00D90005F5E1194324D200", "306F48288A00D90005F5E11A4324D200", "306F48288A00D90005F5E11B4324D200", "306F48288A00D90005F5E11C4324D200", "306F48288A00D90005F5E11D4324D200", "306F48288A00D90005F5E11E4324D200", "306F48288A00D90005F5E11F4324D200", "306F48288A00D90005F5E1204324D200", "306F48288A00D90005F5E1214324D200", "306F48288A00D90005F5E1224324D200", "306F48288A00D90005F5E1234324D200", "306F48288A00D90005F5E1244324D200", "306F48288A00D90005F5E1254324D200", "306F48288A00D90005F5E1264324D200", "306F48288A00D90005F5E1274324D200", "306F48288A00D90005F5E1284324D200", "306F48288A00D90005F5E1294324D200", "306F48288A00D90005F5E12A4324D200", "306F48288A00D90005F5E12B4324D200", "306F48288A00D90005F5E12C4324D200", "306F48288A00D90005F5E12D4324D200", "306F48288A00D90005F5E12E4324D200", "306F48288A00D90005F5E12F4324D200", "306F48288A00D90005F5E1304324D200", "306F48288A00D90005F5E1314324D200", "306F48288A00D90005F5E1324324D200"};
    @Override
    protected void setViewsVisibility() {
        super.setViewsVisibility();
        // Shows the style/RFID view selector and keeps only the first input, which holds the box
        // number.
        mRgTpView.setVisibility(View.VISIBLE);
        mEtSecond.setVisibility(View.GONE);
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_insp);
        mEtFirst.setTitle(R.string.common_sorted_box_num);
    }

    @Override
    protected void enableButtons() {
        mEtFirst.useSideButton(false);
    }

    @Override
    protected void enableOtherFeatures() {
        setScannerStatusView(mCountView);
        // Counts are shown as details without count validation; inspected and target labels are
        // set below.
        mCountView.useValidateCount(false);

        mDvBill.setEnabled(false);
        mCountView.useDetailCount(true);
        mCountView.setInspTitle(R.string.common_insp);
        mCountView.setTargetTitle(R.string.common_sorted);
    }

    @Override
    protected void setBottomButtons() {
        setBottomButton(R.string.btn_clear, view -> {
            // Clearing asks for confirmation only when a box is loaded; with nothing loaded it
            // shows a toast and plays the fail sound instead.
            if(mBill.INFO.size() != 0) {
                UsDlgSimple.build(root, () -> onCustomerDepartChanged())
                        .setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
            } else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });
        setBottomButton(R.string.btn_save, view -> {
            // The confirm dialog appears only after validate passes, so save runs only on matching
            // totals.
            if(this.validate()) {
                UsDlgSimple.build(root, () -> this.save())
                        .setMsg(R.string.msg_confirm_trans).setNegativeButton().show();
            }
        });
        setBottomButton(R.string.btn_close, view -> {
            if(mBill.INFO.size() != 0) {
                // Leaving with a loaded box asks first, because the unsaved scans are dropped.
                UsDlgSimple.build(root, () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_close).setNegativeButton().show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    @Override
    protected void onInitializeListAdapter() {
        //스타일 바코드
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<String>(mBill.INFO, mCountView) {
            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD)
                        .addHeader(Header.QTY_SORT)
                        .addHeader(DefHeader.QT_INSP)
                        .setOnRowLongClickListener(row -> {
                            // Long-press works only when the row's inspected cell parses to more
                            // than zero; confirming removes every scanned code of that product and
                            // redraws.
                            if(Integer.parseInt(row.cell(DefHeader.QT_INSP).getText()) > 0) { //스캔한 갯수가 있는 Row만 동작함
                                UsDlgSimple.build(root, () -> {
                                    ((Product<String>) row.getTag()).getCodes().clear();
                                    mListView.reDraw();
                                }).setMsg(R.string.msg_confirm_clear_selected_line).setNegativeButton().show();
                            }
                            return true;
                        })
                        .isHaveFooter(true);
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onDrawEnd() {
                // Desired is the sum of expected quantities; inspected and total are both the
                // number of scanned EPCs. For example, products with qty 5 and 3 and 4 scanned
                // tags give desired 8 and inspected 4.
                mCountView.setDesired(mBill.INFO.sum(product -> product.qty));
                mCountView.setInsp(mBill.INFO.sum(Product::sizeCodes));
                mCountView.setTotal(mBill.INFO.sum(Product::sizeCodes));
            }

            @Override
            public void onReDrawAll(UsListAdapter listAdapter) {
                super.onReDrawAll(listAdapter);
                // Redraws one row per product by sending each product back through displayProduct.
                for(Product<String> product : mBill.INFO) {
                    mListView.displayObject(product);
                }
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> ds) {

            }

            @Override
            public void displayProduct(UsListAdapter listAdapter, Product<String> product) {
                // Rows are keyed by the product, so the code and sorted quantity are written once
                // and only the inspected count changes on later calls.
                Row row = listAdapter.row(product);
                if(row == null) {
                    row = listAdapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    row.cell(Header.QTY_SORT).setIntText(product.qty);
                }

                row.cell(DefHeader.QT_INSP).setIntText(product.sizeCodes());

                // Compares the two cells as text, so sorted "3" against inspected "3" turns the
                // row to the success color.
                if(StringUtils.equals(row.cell(Header.QTY_SORT).getText(), row.cell(DefHeader.QT_INSP).getText())) {
                    row.setSuccessBackgroundColor();
                }
                // The tag is what the long-press handler casts back to a Product to clear its
                // codes.
                row.setTag(product);
            }
        });

        //RFID Tag
        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<String>(mBill.INFO, mCountView) {
            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
                        .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setWidth(220).setReplace(new OnRfidUidReplaceListener()))
                        .isHaveFooter(true);
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> ds) {

            }

            @Override
            public void onDrawEnd() {
                mCountView.setDesired(mBill.INFO.sum(product -> product.qty));
                mCountView.setInsp(mBill.INFO.sum(Product::sizeCodes));
                mCountView.setTotal(mBill.INFO.sum(Product::sizeCodes));
            }

            @Override
            public void onReDrawAll(UsListAdapter listAdapter) {
                super.onReDrawAll(listAdapter);
                for(Product<String> product : mBill.INFO) {
                    mListView.displayObject(product);
                }
            }

            @Override
            public void displayProduct(UsListAdapter listAdapter, Product<String> _product) {
                // Ignores the product passed in and walks every product's codes, adding a row for
                // each EPC not yet shown; rows are keyed by the EPC string, so a tag appears once.
                for(Product<String> product : mBill.INFO) {
                    for(String code : product.getCodes()) {
                        Row row = listAdapter.row(code);
                        if(row == null) {
                            row = listAdapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                            row.cell(Header.DS_SERIAL).setText(code);
                            row.cell(DefHeader.CD_RFIDUID).setText(code);
                        }
                        row.setTag(code);
                    }
                }
            }
        });
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Resets the box identity, the input, the product list, the views and the scanner's
        // buffered reads before another box is loaded.
        mBill.CD_BILL = "";
        mBill.CD_CUSTOMER = "";

        mEtFirst.setText("");

        mBill.INFO.clear();
        mListView.clear();
        mCountView.clear();

        ScannerHelper.Clear();
    }

    @Override
    public boolean onScannerRfidcode(String epc) {
        String code88;
        int msgId = 0;

        // Converts the EPC to a barcode before the checks below, so code88 may be null when the
        // conversion fails.
        code88 = UsCommon.convertTo88Barcode(epc);

        // Tags are rejected until a box is loaded; after that the EPC must be 32 characters long
        // and its converted barcode must start with "88".
        if(mBill.INFO.size() == 0) {
            msgId = R.string.msg_plz_scan_box_barcode;
        } else if(epc.length() != 32 || code88 == null || !code88.startsWith("88")) {
            msgId = R.string.msg_incorrect_code;
        } else {
            JsonObject json = ProductUtil.convertBarcode(code88);
            // A barcode that cannot be parsed returns false without any message or sound.
            if(json == null) return false;

            Product<String> paramProd = new Product<>(json);
            // Matches on the concatenated style, color and size, so a tag for an item that is not
            // in the box finds nothing, is not recorded and still returns true.
            Product<String> prod = mBill.INFO.find(item -> StringUtils.equals(item.style + item.color + item.size, paramProd.style + paramProd.color + paramProd.size));

            if(prod != null) {
                // A repeated EPC returns false silently, so each tag counts once toward the
                // inspected total.
                if(!prod.containsCode(epc)) {
                    prod.addCode(epc);
                    mListView.displayObject(prod);
                } else {
                    return false;
                }
            }
        }

        // On a rejected read the user gets a toast and the fail sound, and the scanner is stopped
        // so continuous reading does not repeat the error.
        if(msgId != 0) {
            UsToast.show(root, msgId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }

        return true;
    }

    @Override
    public boolean onScannerRfidcode(String epc, String rssi) {
        return onScannerRfidcode(epc);
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // With a box number already present, scanning another barcode asks for confirmation
        // because loading replaces the current work.
        if(!StringUtils.isEmpty(mEtFirst.getText()))
            UsDlgSimple.build(root, () -> getBoxInfo(barcode))
                    .setMsg(root.getString(R.string.msg_working_data_exist_confirm_search, barcode)).setNegativeButton().show();
        else
            getBoxInfo(barcode);
    }

    private void getBoxInfo(String paramBarcode) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>() {
            @Override
            protected void onPreExecute() {
                // Clears the screen before the request, so a failed lookup leaves nothing loaded.
                onCustomerDepartChanged();
            }

            @Override
            public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<WmsOrder<ProductList<String>>> response = Rest.USUNG_WMS.getSortedBoxInfo(paramBarcode).execute();

                // Only a 200 response replaces mBill; the code is returned so onPostExecute can
                // choose the message.
                if (response.code() == 200) {
                    mBill = response.body();
                }
                return response.code();
            }

            @Override
            protected void onPostExecute(Integer responseCode) {
                int msgId = 0;
                // 200 fills the input and draws every product, 204 reports no result, and any
                // other code reports an internal error.
                switch (responseCode) {
                    case 200: // HttpStatus.OK
                        mEtFirst.setText(paramBarcode);
                        for (Product<String> product: mBill.INFO) {
                            mListView.displayObject(product);
                        }
                        break;
                    case 204: // HttpStatus.NO_CONTENT
                        msgId = R.string.msg_no_search_result;
                        break;
                    default:
                        msgId = R.string.msg_internal_error;
                        break;
                }

                if (msgId != 0) UsToast.show(root, msgId);

                // The barcode beep plays only on success; any shown message is paired with the
                // fail sound.
                ScannerHelper.playSound((msgId == 0) ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
            }
        });
    }

    private boolean validate() {
        int msgId = 0;

        // Fails when nothing is loaded or no tag has been read. Otherwise it compares totals
        // rather than per-product counts, so qty 5 and 3 passes with 8 tags even when they are
        // split 6 and 2.
        if(mBill.INFO.size() == 0 || mBill.INFO.sum(Product::sizeCodes) == 0)
            msgId = R.string.msg_no_work;
        else if(mBill.INFO.sum(product -> product.qty) != mBill.INFO.sum(product -> product.sizeCodes()))
            msgId = R.string.msg_check_sorted_qty_difference;

        if(msgId != 0) {
            UsToast.show(root, msgId);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return false;
        }

        return true;
    }

    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<WmsOrder<ProductList<String>>>>() {
            @Override
            public ApplyBill<WmsOrder<ProductList<String>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The box is wrapped in an ApplyBill request; the date from the date view and
                // TEMP0 "N" are written into mBill itself before sending.
                ApplyBill<WmsOrder<ProductList<String>>> BILL = new ApplyBill<>(new WmsOrder<>(new ProductList<>()));

                mBill.DT_BILL = mDvBill.getDateText();
                mBill.TEMP0 = "N";
                BILL.INFO = mBill;

                // The box number is taken from the first input, which getBoxInfo filled from the
                // scanned barcode.
                Response<ApplyBill<WmsOrder<ProductList<String>>>> response = Rest.USUNG_WMS.sendSortedBoxInfo(mEtFirst.getText(), BILL).execute();

                // A non-success response yields null, which onPostExecute turns into the fail
                // sound.
                if(response.isSuccessful()) return response.body();
                else {
                    UsToast.show(root, R.string.msg_internal_error);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ApplyBill<WmsOrder<ProductList<String>>> param) {
                if(param == null)
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                else {
                    // A DS_MSG of a single space means success: the success text and beep are
                    // shown and the screen is cleared; any other DS_MSG is shown as is with the
                    // fail sound, and the work stays loaded.
                    UsDlgSimple.build(root).setMsg(StringUtils.equals(param.DS_MSG, " ") ? root.getString(R.string.msg_trans_success) : param.DS_MSG).show();
                    ScannerHelper.playSound(StringUtils.equals(param.DS_MSG, " ") ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                    if (StringUtils.equals(param.DS_MSG, " "))
                        onCustomerDepartChanged();
                }
            }
        });
    }

    @Override
    protected void restoreState(JsonObject prop) { }

    @Override
    protected boolean saveState(JsonObject prop) { return false; }

    @Override
    public boolean initializeScanner(boolean isVisible) {
        super.initializeScanner(isVisible);
        // Reads run continuously and report only new tags, which together with the duplicate check
        // in onScannerRfidcode limits repeated EPCs.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }
}
