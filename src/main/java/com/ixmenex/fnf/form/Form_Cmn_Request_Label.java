/*
 * Builds a bill of label requests of three kinds (lost, bad, export) and sends it, or loads a sent
 * bill so it can be cancelled. Lost entries come from a product picked in the search popup or read
 * from a product barcode, plus a degree, a quantity and a label type. Bad and export entries come
 * from QR scans through searchProducts and addWithValidateByQR, and export entries also come from
 * 32-character RFID reads. All entries are merged into mProductList, keyed by style, degree, color
 * and size (the scan paths also match on the request kind in INFO.TEMP0), and the list view draws
 * from that list. trans() turns the list into a bill, while showSearchTransedListPopup and
 * searchTransedDetail load a sent bill, fill the TRANSED_ fields and lock the screen so only
 * cancel() applies; onCustomerDepartChanged is the shared reset back to an empty, editable screen.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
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
import com.ixmenex.common.dialog.AbstDialog;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefBarcodeSpec;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsImageButton;
import com.ixmenex.common.views.UsRadioButton;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Info_DegreeType;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_cmn_request_label)
public class Form_Cmn_Request_Label extends AbstAnnotationSubMenuFragment
        implements MenuActivity.OnCameraBarcodeScanListener, ConfirmCloseable {

    @ViewById(R.id.listView)                private UsListView mListView;
    @ViewById(R.id.countView)               private UsCountView mCountView;
    @ViewById(R.id.dv_bill)                 private UsDateView mDvBill;
    @ViewById(R.id.rg_request_type)         private UsRadioGroup mRgRequestType;
    @ViewById(R.id.rb_request_type_export)  private UsRadioButton mRbExport;

    @ViewById(R.id.btn_lost_apply)          private UsButton mBtnLostApply;
    @ViewById(R.id.spnLabelType)            private UsSpinner mSpnLabelType;
    /**
     * Quantity for a lost request. The text listener in onAfterViews caps it at three characters,
     * so values run from 0 to 999, and the apply handler reads a blank field as 0.
     */
    @ViewById(R.id.et_qt)                   UsEditText mEtQt;        // 분실신청 수량
    @ViewById(R.id.et_product_input)        private UsEditText mEtProductInput;
    @ViewById(R.id.et_product_info)         private UsEditText mEtProductInfo;
    @ViewById(R.id.btn_barcode)             private UsImageButton mBtnBarcode;

    /**
     * Holds the degrees of the product currently shown, filled by searchProducts. Each item
     * carries its Info_DegreeType as the CDS object, which the apply handler and
     * showProductProperties read back.
     */
    @ViewById(R.id.spn_degree)              UsSpinner mSpnDegree;

    /**
     * Created by setBottomButton in onAfterViews. It is disabled while a sent bill is loaded, so a
     * loaded bill cannot be sent again.
     */
    private Button mBtnTrans;
    private Button mBtnCancel;
    /**
     * Date and bill code of the bill loaded by searchTransedDetail. Null in both means a new bill
     * is being built; validateCancel requires both to be non-blank, and cancel() sends exactly
     * these two values.
     */
    private String TRANSED_DT_REQUEST;
    private String TRANSED_CD_REQUESTBILL;
    /**
     * Last degree the user confirmed in the degree dialog. The apply handler resets it to null, so
     * the next degree pick asks for confirmation again.
     */
    CDS CURRENT_DEGREE;

    // 리스트목록의 데이터들
    private ProductList<Info_UidTid> mProductList = new ProductList<>();
    /**
     * Label types loaded from the code master and sorted numerically by code. prodInfoClear resets
     * the label spinner only when this list is not empty.
     */
    private CDSList mLabelTypes = new CDSList();
    // 제품별 차수 정보
    private Map<String, CDSList> mProductDegreeMap = new HashMap<>();

    /**
     * Exposes the list view's rows, not mProductList, as this screen's collection.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Runs the base setup first, then turns on continuous reading and new-tag-only mode on top of
     * it; always returns true.
     */
    @Override
    public boolean initializeScanner(boolean isStart) {
        super.initializeScanner(isStart);
        // Continuous Scan 켜기
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    /**
     * Full reset, used on department change, after a successful trans or cancel, and before a sent
     * bill is loaded. It drops scanned data and the degree map, returns the bill date to today and
     * makes it editable, re-enables Trans and the request type, disables Cancel, and clears the
     * loaded-bill markers.
     */
    @Override
    protected void onCustomerDepartChanged() {
        ScannerHelper.Clear();
        mProductList.clear();
        mListView.clear();
        mCountView.clear();
        prodInfoClear();

        mDvBill.setEnabled(true);
        mDvBill.setToday();
        mBtnCancel.setEnabled(false);
        mBtnTrans.setEnabled(true);
        lockComponents(false);
        TRANSED_DT_REQUEST = null;
        TRANSED_CD_REQUESTBILL = null;

        mProductDegreeMap.clear();
    }

    /**
     * Clears the product entry area, including the Scs tag that the apply handler reads and the
     * degree spinner. The label type returns to code "01" only when types are loaded and some type
     * is already selected.
     */
    private void prodInfoClear() {
        mEtProductInput.setText("");
        mEtProductInfo.setText("");
        mEtProductInfo.setTag(null);
        mEtQt.setText("");
        mSpnDegree.clear();

        if (mLabelTypes.size() != 0) {
            if (mSpnLabelType.getSelectedCDS() != null)
                mSpnLabelType.setByCode("01");
        }
    }

    /**
     * Enables or disables the controls that only lost requests use. The radio listener passes true
     * exactly when the lost button is checked.
     */
    private void useableComponents(boolean useable) {
        mSpnDegree.setEnabled(useable);
        mEtQt.setEnabled(useable);
        mBtnLostApply.setEnabled(useable);
        mEtProductInput.setButtonEnabled(useable);
    }

    /**
     * Only the request type radio is affected. It is locked once a product is taken or a bill is
     * loaded, so the kind that trans() reads for TP_BILL cannot change under entries that depend
     * on it.
     */
    private void lockComponents(boolean isLock) {
        mRgRequestType.setEnabled(!isLock);
    }

    /**
     * Wires the bottom buttons, the input listeners and the list adapter, then starts loading the
     * label types in the background.
     */
    @Override
    protected void onAfterViews(View view) {
        // The clear button receives a check of whether any product is gathered.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        setBottomButton(R.string.btn_search, v-> showSearchTransedListPopup());
        // Trans flow: a confirm dialog, then validateTrans, then trans() in the background. Only a
        // true result shows the success toast and resets the screen; false or null keeps the
        // gathered list so the user can retry.
        mBtnTrans = setBottomButton(R.string.btn_trans, v-> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
            if(validateTrans()) {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        return trans();
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if(result != null && result) {
                            UsToast.show(root, R.string.msg_trans_success);
                            onCustomerDepartChanged();
                        }
                    }
                });
            }
        }).setNegativeButton().setTitle(R.string.text_notice).setMsg(R.string.msg_confirm_trans).show());
        // The confirm message is built at click time and names the loaded bill code, or "ERR" when
        // no bill is loaded.
        mBtnCancel = setBottomButton(R.string.btn_request_cancel,
                v-> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    if(validateCancel()) {
                        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                            @Override
                            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                return cancel();
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                if(result != null && result) {
                                    UsToast.show(root, R.string.msg_trans_canceled);
                                    onCustomerDepartChanged();
                                }
                            }
                        });
                    }
                }).setNegativeButton().setTitle(R.string.text_notice)
                        .setMsg(getString(R.string.msg_confirm_request_bill_delete) + "\n"
                                + "[" + getString(R.string.common_cd_requestBill) + ": " + (StringUtils.isBlank(TRANSED_CD_REQUESTBILL) ? "ERR" : TRANSED_CD_REQUESTBILL) + "]").show());
        setBottomButtonToClose(mProductList);

        // The camera scan result comes back through onCameraBarcodeScan, which routes it like a
        // hardware barcode.
        mBtnBarcode.setOnClickListener(v-> root.requestBarcodeCameraScan());   // 카메라 스캔

        // The export button is hidden from the user, but searchTransedDetail still checks it when
        // a loaded bill maps to EXPORT.
        mRbExport.setVisibility(View.GONE);

        setScannerStatusView(mCountView);
        mEtProductInput.setOnButtonClickListener(v-> showSearchProductPopup());    // 제품검색 Dialog 띄우기
        // Lost mode enables degree, quantity, apply and the product search button. Any other kind
        // disables them, leaving scanning as the only input.
        mRgRequestType.setOnCheckedChangeListener((group, checkedId) -> {
            useableComponents(checkedId == R.id.rb_request_type_lost);
        });

        // Adds a lost request from the product shown, the chosen degree, the quantity and the
        // label type.
        mBtnLostApply.setOnClickListener(v-> {      // 제품 분실
            String errMsg = null;
            // Clearing CURRENT_DEGREE here makes the next degree pick raise the confirm dialog
            // again, even for the same degree.
            mEtQt.hideSoftInputAndClearFocus(); CURRENT_DEGREE = null;
            Scs product = (Scs) mEtProductInfo.getTag();
            // A blank field parses as 0, for example "" gives 0 and "12" gives 12. The
            // three-character cap keeps the value within int range.
            int qty = Integer.parseInt(StringUtils.isBlank(mEtQt.getText()) ? "0" : mEtQt.getText());
            CDS cds = mSpnDegree.getSelectedCDS();

            // The first failing check sets the message, in this order: product text, product tag,
            // degree, quantity, label type, then availability of the chosen degree.
            if (StringUtils.isBlank(mEtProductInfo.getText())) {
                errMsg = getString(R.string.msg_scan_qr_or_select_product_apply);
            } else if (product == null) {
                errMsg = getString(R.string.msg_no_propdct_information_set);
            } else if (cds == null) {
                errMsg = getString(R.string.msg_no_individual_po_information_selected);
            } else if (qty == 0) {
                errMsg = getString(R.string.msg_plz_input_qty);
            } else if (mSpnLabelType.getSelectedCDS() == null || StringUtils.isBlank(mSpnLabelType.getSelectedCDS().getCode())) {
                errMsg = getString(R.string.msg_request_label_type_has_not_been_selected);
            } else {
                Info_DegreeType grid = (Info_DegreeType) cds.getObject();

                if (grid == null || !grid.YN_REQUEST_AVAILABLE) {
                    // When the degree has no Info_DegreeType, the missing-information message is
                    // shown. Otherwise the first branch of the literal comparison applies, so
                    // msg_only_individual_do_not_start_c is shown.
                    errMsg = getString(grid == null ? R.string.msg_no_individual_information
                        : StringUtils.equals("SHOP", "SHOP") ? R.string.msg_only_individual_do_not_start_c
                        : R.string.msg_individual_po_cannot_applied);
                }
            }

            if (!StringUtils.isBlank(errMsg)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, errMsg);
            } else if(product != null && cds != null) {
                // until validate on cds get Info_DegreeType
                Info_DegreeType grid = (Info_DegreeType) cds.getObject();
                // Entries merge on style, degree (CD_GROUPPO), color and size. The request kind is
                // not compared here, since only lost mode reaches this handler.
                Product<Info_UidTid> equalProdInfo = mProductList.find(p -> StringUtils.equals(p.style, product.CD_STYLE)
                        && StringUtils.equals(p.degree, grid.CD_GROUPPO)
                        && StringUtils.equals(p.color, product.CD_COLOR)
                        && StringUtils.equals(p.size, product.CD_SIZE));

                // A new line takes its seq from DS_INDIVIDUALPO, or "" when that is blank. Marking
                // TEMP0 as "LOST" makes displayProduct draw it as one row and allows its degree to
                // be changed later.
                if (equalProdInfo == null) {
                    equalProdInfo = new Product<>(product);
                    equalProdInfo.degree = grid.CD_GROUPPO;
                    equalProdInfo.seq = StringUtils.isBlank(grid.DS_INDIVIDUALPO) ? "" : grid.DS_INDIVIDUALPO ;

                    equalProdInfo.INFO = new Info_UidTid();
                    ((Info_UidTid) equalProdInfo.INFO).TEMP0 = "LOST";
                    mProductList.add(equalProdInfo);
                }

                ((Info_UidTid) equalProdInfo.INFO).TEMP1 = mSpnLabelType.getSelectedCDS().getCode();
                // Quantities add up: applying 5 and then 3 to the same key gives qty 8. The label
                // type set just above is overwritten by each apply, so the latest pick wins for
                // the whole line.
                equalProdInfo.qty += qty;
                ((Info_UidTid) equalProdInfo.INFO).QTY += qty;

                // Inputs are cleared only when the list shows the entry, so a failed display
                // leaves the fields for correction.
                if(mListView.displayObject(equalProdInfo)) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    prodInfoClear();
                    mEtQt.hideSoftInputAndClearFocus();
                }
            }
        });

        // Keeps only the first three characters, so typing "1234" leaves "123", and moves the
        // cursor to the end.
        mEtQt.addTextChangedListener(new UsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() > 3) {
                    mEtQt.setText(mEtQt.getText().substring(0, 3));
                    mEtQt.setSelectLast();
                }
            }
        });

        // A pick that differs from CURRENT_DEGREE opens a confirm dialog showing the individual
        // PO. Yes clears the quantity and records the pick. No puts the spinner back on
        // CURRENT_DEGREE, or empties its temporary selection when none was confirmed.
        mSpnDegree.setOnSpinnerListener(cds -> {
            if(StringUtils.equals("SHOP", "SHOP") && CURRENT_DEGREE != cds) {
                UsDlgSimple.build(root, new AbstDialog.OnDialogListener() {
                    @Override public void onPositiveBtnClick() {
                        mEtQt.setText("");
                        CURRENT_DEGREE = cds;
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        if(CURRENT_DEGREE == null)
                            mSpnDegree.setTempCds(null);
                        else
                            mSpnDegree.setByCode(CURRENT_DEGREE.getCode());
                    }
                }).setMsg("개별PO " + cds.getDisplay() + "로 신청하시겠습니까?").setNegativeButton().show();
            } else {
                // Re-picking the confirmed degree only clears the quantity.
                mEtQt.setText("");
            }
        });
        // Opening the degree list is refused with a toast while no product is shown.
        mSpnDegree.setOnSpinnerBeforeOpenListener(() -> {
            if (StringUtils.isBlank(mEtProductInfo.getText())
                    || (!StringUtils.equals("SHOP", "SHOP")
                    && mSpnDegree.getSelectedCDS() == null)) {
                UsToast.show(root, R.string.msg_scan_qr_or_select_product_inquiry);
                return false;
            }
            return true;
        });

        // The adapter draws mProductList and keeps mCountView in step with it.
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<Info_UidTid>(mProductList, mCountView) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                // Three columns: product, quantity and serial. The serial text is passed through
                // replaceSerial, and a long press selects the row and opens the degree change
                // dialog.
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(200))
                    .addHeader(DefHeader.QTY)
                    .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80)
                            .setTextReplaceListener((r, h) -> OnRfidSerialReplaceListener.replaceSerial(r.cell(Header.DS_SERIAL).getText())))
                    .setOnRowLongClickListener(row -> {
                        mListView.setSelectedRow(row);
                        mListView.notifyDataSetChanged();

                        showProductProperties(row);
                        return true;
                    }).isSelectRow(true).isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_UidTid> product) {
                // Lost products get one row each, tagged with the Product itself, so redrawing
                // finds the same row and refreshes the summed quantity.
                if(product.INFO.TEMP0.equals("LOST")) {
                    Row r = adapter.row(product);
                    if (r == null) {
                        r = adapter.newRow();
                        r.setTag(product);
                    }
                    r.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, product));
                    r.cell(DefHeader.QTY).setIntText(product.qty);
                } else {
                    // Other kinds get one row per code, tagged with the code string, with quantity
                    // 1. Rows that already exist are skipped, so a product with three codes shows
                    // three rows and a new scan only appends its row.
                    for(String rfidData : product.getCodes()) {
                        Row r = adapter.row(rfidData);
                        if (r == null) {
                            r = adapter.newRow();
                            r.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, product));
                            r.cell(DefHeader.QTY).setIntText(1);
                            r.cell(Header.DS_SERIAL).setText(rfidData);
                            r.setTag(rfidData);
                        }
                    }
                }
            }
            @Override
            public void onDrawEnd() {
                // The footer total sums qty over all products; for example, a lost line of 5 plus
                // a line of two QR codes gives 7.
                mCountView.setTotal(mProductList.sum(p -> p.qty));
            }

            @Override
            public UsList<String> getConvertUidList() { return null; }
            @Override
            public void onCallbackConvertAction(UsList deconvertedUids) {}
        });

        // Starting state: inputs are empty, and Cancel stays disabled until a bill is loaded.
        prodInfoClear();
        mBtnCancel.setEnabled(false);

        // 라벨 구분 콤보 전체 조회
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return DefStaticQueryService.CMN.getCodeMstByType("LBTP").execute();
            }

            @Override
            protected void onPostExecute(JsonArray json) {
                // When no types come back, a notice asks the user to download the data, and the
                // spinner stays empty.
                if(json == null || json.size() == 0) {
                    UsDlgSimple.build(root)
                            .setTitle(R.string.text_notice).setMsg(getString(R.string.msg_no_label_type_data) + "\n" + getString(R.string.msg_plz_download)).show();
                } else {
                    String code;
                    String display;

                    for(JsonElement e : json) {
                        code = DefRest.getString(e, "CD_CODE");
                        display = DefRest.getString(e, "DS_CODE");
                        // When TP_CUSTOMER is "C", codes "02" and "03" get display names from
                        // local string resources instead of DS_CODE.
                        if(StringUtils.equals(DefSetting.TP_CUSTOMER, "C")) {
                            if(StringUtils.equals(code, "02"))
                                display = root.getString(R.string.common_request_label_price_tag);
                            else if(StringUtils.equals(code, "03"))
                                display = root.getString(R.string.common_request_label_inbox_sticker);
                        }
                        mLabelTypes.add(new CDS(code, display));
                    }
                    // Sorts by the numeric value of the code, so "10", "2", "01" become "01", "2",
                    // "10". A code that is not numeric makes parseInt throw.
                    Collections.sort(mLabelTypes, (a,b)-> Integer.compare(Integer.parseInt(a.getCode()), Integer.parseInt(b.getCode())));
                    mSpnLabelType.addAll(mLabelTypes);
                    // Code "01" is the default selection, matching the reset in prodInfoClear.
                    mSpnLabelType.setByCode("01");
                }
            }
        });
        // Fallback when the spinner is touched and the background load left mLabelTypes empty. It
        // queries synchronously and fills the spinner directly. mLabelTypes itself stays empty, so
        // this repeats on each touch, and returning false keeps the list closed when nothing is
        // found.
        mSpnLabelType.setOnInitializeTouchListener((c, s)-> {
            if(mLabelTypes.size() == 0) {
                JsonArray json = DefStaticQueryService.CMN.getCodeMstByType("LBTP").execute();

                if(json.size() == 0) {
                    UsDlgSimple.build(c)
                            .setTitle(R.string.text_notice).setMsg(getString(R.string.msg_no_label_type_data) + "\n" + getString(R.string.msg_plz_download)).show();
                    return false;
                }

                String code;
                String display;
                for(JsonElement e : json) {
                    code = DefRest.getString(e, "CD_CODE");
                    display = DefRest.getString(e, "DS_CODE");
                    if(StringUtils.equals(DefSetting.TP_CUSTOMER, "C")) {
                        if(StringUtils.equals(code, "02"))
                            display = c.getString(R.string.common_request_label_price_tag);
                        else if(StringUtils.equals(code, "03"))
                            display = c.getString(R.string.common_request_label_inbox_sticker);

                    }
                    s.add(new CDS(code, display));
                }
            }
            return true;
        });
    }

    /**
     * Lets the user move a lost line to another degree of the same product.
     */
    private void showProductProperties(Row row) {
        // Only lost rows are tagged with a Product; rows tagged with a code string get the
        // lost-only message.
        if(!(row.getTag() instanceof Product)) {
            UsToast.show(root, R.string.msg_only_lost_cases_can_change_degree);
            return;
        }
        Product product = (Product) row.getTag();
        // The key from displayProduct(PRODUCT_CODE) must equal the style-color-size key that
        // searchProducts stores. When it finds no list, or the list is empty, the method returns
        // without a message.
        CDSList pCdsList = mProductDegreeMap.get(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));

        if(product == null || StringUtils.isAnyBlank(product.style, product.color, product.size) || pCdsList == null || pCdsList.size() == 0) return;
        // Degree changes are limited to lost lines, whose quantity is not tied to individual
        // codes.
        if(!((Info_UidTid)product.INFO).TEMP0.equals("LOST")) {
            UsToast.show(root, R.string.msg_only_lost_cases_can_change_degree);
            return;
        }

        // A standalone spinner inside the dialog, filled with the product's saved degree list.
        LinearLayout layout = new LinearLayout(root);
        layout.setOrientation(LinearLayout.VERTICAL);
        UsSpinner spnDegree = new UsSpinner(root);
        spnDegree.setDisplayType(1);
        spnDegree.setListViewHeight(UsDlgListView.ListViewHeight.WRAP_CONTENT);
        spnDegree.setHeaderDisplayTitleRes(R.string.common_degree_po);
        spnDegree.setTitle(R.string.common_degree_po);
        spnDegree.setTitleWeight(0.4f);
        spnDegree.addAll(pCdsList);
        spnDegree.setSpinnerIconStyle(1);
        layout.addView(spnDegree);

        UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
            // The entry matching the line's current degree; it is null when that degree is not in
            // the saved list.
            CDS originSelectedCds = pCdsList.get(CDS.Type.CODE, product.degree);

            @Override
            public void onPositiveBtnClick() {
                CDS cds = spnDegree.getSelectedCDS();

                if(cds == null || StringUtils.isBlank(cds.getCode()))
                    UsToast.show(root, R.string.msg_no_selected);
                else if(StringUtils.equals(originSelectedCds.getCode(), cds.getCode()))
                    UsToast.show(root, R.string.msg_same_as_previously_selected);
                else {
                    Info_DegreeType grid = (Info_DegreeType) cds.getObject();

                    if(grid != null && grid.YN_REQUEST_AVAILABLE) {
                        product.degree = grid.CD_GROUPPO;
                        product.seq = StringUtils.isBlank(grid.DS_INDIVIDUALPO) ? "" : grid.DS_INDIVIDUALPO ;

                        mListView.displayObject(product);
                    } else
                        UsToast.show(root, grid == null ? getString(R.string.msg_no_individual_information) :
                                StringUtils.equals("SHOP", "SHOP") ? getString(R.string.msg_only_individual_do_not_start_c) :
                                        getString(R.string.msg_individual_po_cannot_applied));
                }
            }

            @Override
            public void onShowingDailog(AlertDialog dlg, Button positive, Button nagative) {
                if (originSelectedCds == null || StringUtils.isBlank(originSelectedCds.getCode())) {
                    UsToast.show(root, R.string.msg_existing_selected_order_order);
                    dlg.dismiss();
                } else {
                    spnDegree.setByCode(originSelectedCds.getCode());
                }
            }
        }).setTitle(String.format("%s [%s]", root.getString(R.string.msg_change_order_degree), row.cell(DefHeader.CD_PROD).getText()))
                .setUnRegistAutoCloseDialog(true).setView(layout).setNegativeButton().show();
    }

    /**
     * 요청처리된 요청단위 목록 조회 화면 표시
     */
    private void showSearchTransedListPopup() {
        // Popup that lists sent bills for a confirm-date range and loads the chosen one.
        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            UsDateView dateView;
            @Override
            public void onLayoutInflated(UsDlgListView dlg, UsListView list) {
                // 요청서 조회 리스트 설정
                list.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_confirm))    // 확정일
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_cd_requestBill).setGravity(Gravity.CENTER))    // 요청서번호
                        .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_tp_request).setWidth(70).setGravity(Gravity.CENTER))     // 요청구분
                        .addHeader(DefHeader.QT, Properties.build().setGravity(Gravity.CENTER))       // 수량
                        .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(180).setGravity(Gravity.CENTER))
                        .isHaveFooter(true).isSelectRow(true));

                // 날짜 범위 설정하는 날짜 컨트롤 설정
                dateView = dlg.addView(new UsDateView(getActivity()));
                dateView.setTitle(R.string.common_dt_confirm);
                dateView.setTitleWeight(0.4f);
                dateView.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
                dateView.useSideButton(true);
                // The side button queries the range. The list is emptied in onPreExecute, so stale
                // results vanish even when the query fails.
                dateView.setOnButtonClickListener(v-> UsAsync.execute(root,
                        new UsAsync.OnExecuteCallback<JsonArray>() {
                            @Override
                            protected void onPreExecute() {
                                list.clear();
                            }

                            @Override
                            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // A false YN_APPLY shows DS_MSG but still returns INFO. An HTTP
                                // failure shows the error body and returns null, which leaves the
                                // list empty.
                                Response<Apply<JsonArray>> response = Rest.USUNG_COMMON.cmn_requestLabel_getTransedList(dateView.getFromDateText(), dateView.getToDateText()).execute();
                                if(response.isSuccessful()) {
                                    Apply<JsonArray> apply = response.body();
                                    if (!apply.YN_APPLY)
                                        UsToast.show(root, apply.DS_MSG);

                                    return response.body().INFO;
                                }

                                UsToast.show(root, response.errorBody().string());
                                return null;
                            }

                            @Override
                            protected void onPostExecute(JsonArray results) {
                                // Each row keeps the raw JSON as its tag and shows the request
                                // date, bill code, request type, quantity and product text.
                                if(results != null) {
                                    for (JsonElement e : results) {
                                        Row r = list.newRow();
                                        r.cell(DefHeader.DT_BILL).setText(e, "DT_REQUEST");
                                        r.cell(DefHeader.CD_BILL).setText(e, "CD_REQUESTBILL");
                                        r.cell(DefHeader.TP_WORK).setText(e, "TP_REQUEST");
                                        r.cell(DefHeader.QT).setText(e, "QTY");
                                        r.cell(DefHeader.DS_PROD_INFO).setText(e, "DS_PRODUCT");
                                        r.setTag(e);
                                    }
                                    list.notifyDataSetChanged();
                                }
                            }
                        }));
            }

            @Override
            public void onPositiveBtnClick(UsListView list) {
                // The row's display texts are passed on. The type text is mapped to a kind later
                // in searchTransedDetail.
                Row row = list.getSelectedRow();

                if(row == null) UsToast.show(root, R.string.msg_no_selected);
                else
                    confirmSearchTransedBill(
                        row.cell(DefHeader.DT_BILL).getText(),
                        row.cell(DefHeader.CD_BILL).getText(),
                        row.cell(DefHeader.TP_WORK).getText());

            }
        }).setTitle(getString(R.string.shop_label_request) + " " + getString(R.string.common_list)).show();
    }

    /**
     * 제품 검색 View 띄우기 및 실행(조회) 결과
     */
    private void showSearchProductPopup() {
        // Product-code search popup; a chosen result is looked up again through searchProducts.
        DefStaticDlg.searchProduct(root, "", Product.Field.PRODUCT_CODE, new DefStaticDlg.OnSearchListener() {
            @Override
            public JsonArray onExecute(Product.Field fld, String value) {
                return DefStaticQueryService.CMN.searchProductCode(value).execute();
            }

            @Override
            public void onClick(JsonObject json) {
                // Style, color and size are joined with no separator; for example "A", "B", "C"
                // give "ABC". This is the same key form that the product barcode path builds.
                String key = DefRest.getString(json, "CD_STYLE")
                    + DefRest.getString(json, "CD_COLOR")
                    + DefRest.getString(json, "CD_SIZE");

                searchProducts(CodeType.PRODUCT, key);
            }
        });
    }

    /**
     * 리스트쪽에 기존 데이터가 없으면 바로 아래 searchTransedDetail() 로직을 실행하고
     * 기존 데이터가 있으면 confirm Dialog 로 체크 후 진행
     *
     * @param dtPosting         확정일
     * @param cdRequestbill     요청서번호
     * @param tpRequest         요청구분
     */
    final void confirmSearchTransedBill(String dtPosting, String cdRequestbill, String tpRequest) {
        // Loading a bill resets the screen, so unsent entries are confirmed before they are
        // discarded.
        if(mProductList.size() > 0)
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchTransedDetail(dtPosting, cdRequestbill, tpRequest)).setNegativeButton().setTitle(R.string.text_notice)
                .setMsg(getString(R.string.msg_have_data_working_on) + "\n" + getString(R.string.msg_re_query_after_initialization)).show();
        else
            searchTransedDetail(dtPosting, cdRequestbill, tpRequest);
    }

    /**
     * 선택된 요청서의 세부내역 조회
     */
    private void searchTransedDetail(String dtRequest, String cdRequestbill, String tp) {
        // Maps the type text to a kind: "분실" or "LOST" gives LOST, "불량", "ERROR" or "BAD" give
        // BAD, and anything else gives EXPORT.
        String tpRequest = (StringUtils.equalsAnyIgnoreCase(tp, "분실", "LOST")) ? "LOST" :
                (StringUtils.equalsAnyIgnoreCase(tp, "불량", "ERROR", "BAD")) ? "BAD" : "EXPORT";

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            protected void onPreExecute() {
                // The reset runs before the request, so current entries are dropped even if the
                // load then fails.
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Same response handling as the list query: INFO is returned even when YN_APPLY is
                // false, and null is returned on HTTP failure.
                Response<Apply<JsonArray>> response = Rest.USUNG_COMMON.cmn_requestLabel_getTransedDetails(dtRequest, cdRequestbill).execute();
                if(response.isSuccessful()) {
                    Apply<JsonArray> apply = response.body();
                    if (!apply.YN_APPLY)
                        UsToast.show(root, apply.DS_MSG);

                    return response.body().INFO;
                }

                UsToast.show(root, response.errorBody().string());
                return null;
            }

            @Override
            protected void onPostExecute(JsonArray jsonArray) {
                // A null or empty result plays the fail sound; anything else plays the beep.
                ScannerHelper.playSound(jsonArray == null || jsonArray.size() <= 0 ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);

                if(jsonArray != null) {
                    Product<Info_UidTid> product;
                    // The bill is remembered as soon as any array arrives, even an empty one,
                    // which enables cancel for it.
                    TRANSED_DT_REQUEST = dtRequest;
                    TRANSED_CD_REQUESTBILL = cdRequestbill;

                    for(JsonElement json : jsonArray) {
                        Sdcs<JsonObject> grid = new Sdcs<>(json);

                        // Rows of the same style, degree, color, size and kind merge into one
                        // Product.
                        product = mProductList.find(p -> StringUtils.equals(p.style, grid.CD_STYLE)
                                && StringUtils.equals(p.degree, grid.DS_DEGREE)
                                && StringUtils.equals(p.color, grid.CD_COLOR)
                                && StringUtils.equals(p.size, grid.CD_SIZE)
                                && StringUtils.equals(((Info_UidTid) p.INFO).TEMP0, tpRequest));

                        if(product == null) {
                            product = new Product<>(grid);
                            product.INFO = new Info_UidTid();
                            ((Info_UidTid) product.INFO).TEMP0 = tpRequest;
                            mProductList.add(product);
                        }

                        // qty adds QT_REQUEST. Only a 32-character CD_RFIDUID becomes a code with
                        // its TID pair; other rows add quantity only. For example, two rows of one
                        // product, each with quantity 1 and a distinct 32-character UID, give qty
                        // 2 and two codes.
                        product.qty += Rest.getInt(json, "QT_REQUEST");
                        String uid = Rest.getString(json, "CD_RFIDUID");
                        if(uid.length() == 32) {
                            product.addCode(uid);
                            Uid<String> u = new Uid<>();
                            u.CD_UID = uid;
                            u.INFO = Rest.getString(json, "DS_RFIDTID");
                            ((Info_UidTid)product.INFO).uidTids.add(u);
                        }

                    }

                    // Shows the bill's kind, locks it, swaps Trans for Cancel, fixes the date to
                    // the bill date, then redraws.
                    mRgRequestType.check(tpRequest.equals("LOST") ? R.id.rb_request_type_lost :
                            tpRequest.equals("BAD") ? R.id.rb_request_type_bad : R.id.rb_request_type_export);
                    lockComponents(true);
                    mBtnTrans.setEnabled(false);
                    mBtnCancel.setEnabled(true);
                    mDvBill.setDate(dtRequest);
                    mDvBill.setEnabled(false);

                    mListView.reDraw();
                }
            }
        });
    }

    /**
     * Passes only when entries exist and a sent bill is loaded. On failure it plays the fail sound
     * and shows the message; it returns true when no message was set.
     */
    private boolean validateCancel() {
        String errMsg = null;

        if(mProductList.size() == 0)
            errMsg = getString(R.string.msg_no_work);
        else if(StringUtils.isBlank(TRANSED_DT_REQUEST) || StringUtils.isBlank(TRANSED_CD_REQUESTBILL))
            errMsg = getString(R.string.msg_currently_no_searched_request_bill);

        if(!StringUtils.isBlank(errMsg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root).removeNegativeButton().setTitle(R.string.text_notice).setMsg(errMsg).show();
        }
        return StringUtils.isBlank(errMsg);
    }

    /**
     * 기존에 처리된 요쳥단위를 취소처리
     *
     * @return    처리 성공여부
     */
    final boolean cancel() throws IOException {
        // Only the loaded bill's date and code are sent. A false YN_APPLY that carries a message
        // shows it in a dialog; an HTTP failure shows the error body and returns false.
        Bill<UsList<Uid<String>>> bill = new Bill<>();
        bill.DT_BILL = TRANSED_DT_REQUEST;
        bill.CD_BILL = TRANSED_CD_REQUESTBILL;

        Response<Apply<Bill>> response = Rest.USUNG_COMMON.cmn_requestLabel_cancel(bill).execute();
        if(response.isSuccessful()) {
            Apply<Bill> apply = response.body();
            if(!apply.YN_APPLY && !StringUtils.isBlank(apply.DS_MSG))
                UsDlgSimple.build(root).removeNegativeButton().setTitle(R.string.msg_cancel_failed).setMsg(apply.DS_MSG).show();
            return apply.YN_APPLY;
        }

        UsToast.showErrorBody(root, response);
        return false;
    }

    /**
     * 작업한 요청서 동록 전 체크
     */
    private boolean validateTrans() {
        String errMsg = null;

        if(mProductList.size() == 0)
            errMsg = getString(R.string.msg_no_work);

        if(!StringUtils.isBlank(errMsg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root).removeNegativeButton().setTitle(R.string.text_notice).setMsg(errMsg).show();
        }
        return StringUtils.isBlank(errMsg);
    }

    /**
     * 작업한 요청서 등록
     */
    final boolean trans() throws IOException {
        // TP_BILL comes from the radio: lost gives "A", bad gives "B", and anything else gives
        // "C".
        Bill<UsList<Sdcs<Info_CodesWithTidQty>>> bill = new Bill<>();
        bill.DT_BILL = mDvBill.getDateText();
        bill.TP_BILL = mRgRequestType.getCheckedId() == R.id.rb_request_type_lost ? "A" :
                mRgRequestType.getCheckedId() == R.id.rb_request_type_bad ? "B" : "C";
        bill.INFO = new UsList<>();

        Sdcs<Info_CodesWithTidQty> doc;


        // One Sdcs line per product. TEMP0 carries the individual PO seq, TEMP1 the label type,
        // and INFO.QTY the summed quantity.
        for(Product<Info_UidTid> product : mProductList) {
            doc = new Sdcs<>(new Info_CodesWithTidQty());
            doc.CD_STYLE = product.style;
            doc.DS_DEGREE = product.degree;
            doc.CD_COLOR = product.color;
            doc.CD_SIZE = product.size;
            doc.TEMP0 = product.seq;  // 개별PO
            doc.TEMP1 = product.INFO.TEMP1;

            doc.INFO.QTY = product.qty;
            Uid<String> uid;

            // Copies each UID with its TID or source tag. Lost entries added through the apply
            // handler never add pairs, so their lines carry quantity only.
            for(Uid<String> u : product.INFO.uidTids) {
                uid = new Uid<>();
                uid.CD_UID = u.CD_UID;
                uid.INFO = u.INFO;
                doc.INFO.CODES.add(uid);
            }

            bill.INFO.add(doc);
        }

        Response<Apply<Bill<UsList<Uid<String>>>>> response = Rest.USUNG_COMMON.cmn_requestLabel_trans(bill).execute();
        if(response.isSuccessful()) {
            Apply<Bill<UsList<Uid<String>>>> apply = response.body();

            // On rejection, a result with no INFO shows DS_MSG. Otherwise each returned UID is
            // listed with its remark on an error background.
            if(!apply.YN_APPLY) {
                if(apply.INFO == null)
                    UsDlgSimple.build(root).removeNegativeButton().setTitle(R.string.msg_trans_failed).setMsg(apply.DS_MSG).show();
                else {
                    UsDlgListView.build(root, (dlg, list)-> {
                        list.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(210))
                                .addHeader(DefHeader.DS_REMARK));

                        Row row;

                        for(Uid<String> uid : apply.INFO.INFO) {
                            row = list.newRow();
                            row.cell(DefHeader.CD_PROD).setText(uid.CD_UID);
                            row.cell(DefHeader.DS_REMARK).setText((String) uid.INFO);
                            row.setTag(uid);
                            row.setErrorBackgroundColor();
                        }
                        list.notifyDataSetChanged();
                    }).setTitle(R.string.msg_trans_failed).removeNegativeButton().show();
                }
            }
            // The caller resets the screen only when YN_APPLY is true.
            return apply.YN_APPLY;
        }

        UsToast.showErrorBody(root, response);
        return false;
    }

    /**
     * Nothing is saved or restored; saveState returns false.
     */
    @Override
    protected void restoreState(JsonObject json) {}

    @Override
    protected boolean saveState(JsonObject json) { return false; }

    /**
     * Decides whether searchProducts sends "QR" or "PRODUCT" as the search type.
     */
    enum CodeType { PRODUCT, QR }

    /**
     * 코드(QR 또는 제품코드)로 제품 정보 조회
     */
    private void searchProducts(CodeType type, String code) {
        // Outside lost mode, a code already in the list is ignored before any query. In lost mode
        // the same product key may be searched again to add more quantity.
        if(mRgRequestType.getCheckedId() != R.id.rb_request_type_lost && mProductList.contains(Product.Field.CODE, code)) return; // 분실신청이 아니면 이미 추가된 코드는 무시

        // The kind is fixed at call time and sent with the query.
        final String tpRequest = mRgRequestType.getCheckedId() == R.id.rb_request_type_lost ? "LOST" :
                mRgRequestType.getCheckedId() == R.id.rb_request_type_bad ? "BAD" : "EXPORT";


        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Scs<UsList<Info_DegreeType>>>>() {
            // Captured when the callback object is built, ahead of prodInfoClear in onPreExecute,
            // which resets the spinner to code "01".
            final String selectedLabelType = mSpnLabelType.getSelectedCDS() == null ? null : mSpnLabelType.getSelectedCDS().getCode();
            @Override
            protected void onPreExecute() {
                prodInfoClear();
            }

            @Override
            public UsList<Scs<UsList<Info_DegreeType>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // INFO is returned even when YN_APPLY is false, after DS_MSG is shown; an HTTP
                // failure gives null.
                Response<Apply<UsList<Scs<UsList<Info_DegreeType>>>>> response = Rest.USUNG_COMMON
                        .getProductsByCode(code, type == CodeType.QR ? "QR" : "PRODUCT", tpRequest).execute();

                if(response.isSuccessful()) {
                    Apply<UsList<Scs<UsList<Info_DegreeType>>>> apply = response.body();
                    if (!apply.YN_APPLY)
                        UsToast.show(root, apply.DS_MSG);

                    return apply.INFO;
                }

                UsToast.show(root, response.errorBody().string());
                return null;
            }

            @Override
            protected void onPostExecute(UsList<Scs<UsList<Info_DegreeType>>> result) {
                // No result, or an empty one, plays the fail sound and leaves the inputs cleared.
                ScannerHelper.playSound(result == null || result.size() <= 0 ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);

                if(result != null && result.size() > 0) {
                    Scs<UsList<Info_DegreeType>> product = result.get(0);

                    // Only the first product is used. Each degree displays as CD_GROUPPO, with
                    // DS_INDIVIDUALPO in parentheses when set; for example group "7" with PO "12"
                    // shows "7(12)".
                    for(Info_DegreeType grid : product.INFO)
                        mSpnDegree.add(new CDS(grid, grid.CD_GROUPPO, StringUtils.isBlank(grid.DS_INDIVIDUALPO) ? grid.CD_GROUPPO : grid.CD_GROUPPO + "(" + grid.DS_INDIVIDUALPO + ")"));
                    // A separate copy is stored under "style-color-size", so later spinner clears
                    // do not empty the entry that showProductProperties reads.
                    CDSList pCdsList = new CDSList();
                    pCdsList.addAll(mSpnDegree.getCdsList());
                    mProductDegreeMap.put(product.CD_STYLE + "-" + product.CD_COLOR + "-" + product.CD_SIZE, pCdsList);


                    if(!StringUtils.equals("SHOP", "SHOP")) {
                        mSpnDegree.set(0);
                    }
                    // The Scs tag is what the apply handler reads; taking a product also locks the
                    // request type.
                    mEtProductInfo.setText(product.CD_STYLE + "-" + product.CD_COLOR + "-" + product.CD_SIZE);
                    mEtProductInfo.setTag(product);
                    lockComponents(true);

                    // For bad and export the scanned code is added at once, while lost waits for
                    // the apply button.
                    if(!tpRequest.equals("LOST"))
                        addWithValidateByQR(code, product, tpRequest, selectedLabelType);
                }
            }
        });
    }

    /**
     * Adds one QR-scanned unit of the product under the given kind.
     */
    private void addWithValidateByQR(String qrCode, Scs<UsList<Info_DegreeType>> product, String tpRequest, String labelType) {
        String errMsg = null;

        // Checks run in order: product identity, degree details, then label type. Availability is
        // checked only when all of these pass.
        if(StringUtils.isAnyBlank(product.CD_STYLE, product.CD_COLOR, product.CD_SIZE))     // 제품 정보 없는 경우
            errMsg = getString(R.string.msg_no_results_product_information);
        else if(product.INFO == null || product.INFO.size() == 0) {       // 제품관련 상세등록 정보가 없는 경우
            errMsg = getString(R.string.msg_no_detailed_information_aboud_product);
        } else if(mSpnLabelType.getSelectedCDS() == null || StringUtils.isBlank(mSpnLabelType.getSelectedCDS().getCode())) {
            errMsg = getString(R.string.msg_request_label_type_has_not_been_selected);     // 라벨 구분이 선택되지 않은 경우
        }

        // Only the first degree entry decides availability; a blocked product gets
        // msg_only_individual_do_not_start_c.
        if(StringUtils.isBlank(errMsg) && !product.INFO.get(0).YN_REQUEST_AVAILABLE) { // 해당 제품은 라벨 신청등록할 수 없음
            errMsg = getString(StringUtils.equals("SHOP", "SHOP") ?
                    R.string.msg_only_individual_do_not_start_c : R.string.msg_individual_po_cannot_applied);
        }

        if(!StringUtils.isBlank(errMsg))
            UsToast.show(root, errMsg);
        else {
            // The first entry's CD_GROUPPO becomes the degree, and the merge also matches the
            // kind.
            String qrKey = product.INFO.get(0).CD_GROUPPO;
            Product<Info_UidTid> equalProdInfo = mProductList.find(p -> StringUtils.equals(p.style, product.CD_STYLE)
                    && StringUtils.equals(p.degree, qrKey) && StringUtils.equals(p.color, product.CD_COLOR)
                    && StringUtils.equals(p.size, product.CD_SIZE) && StringUtils.equals(((Info_UidTid)p.INFO).TEMP0, tpRequest));

            if(equalProdInfo == null) {
                equalProdInfo = new Product<>(product);
                equalProdInfo.degree = qrKey;
                equalProdInfo.INFO = new Info_UidTid();
                ((Info_UidTid) equalProdInfo.INFO).TEMP0 = tpRequest;
                mProductList.add(equalProdInfo);
            }

            ((Info_UidTid) equalProdInfo.INFO).TEMP1 = labelType;
            // Each QR adds 1 to qty and records the code, with "QR" as the pair's info. The label
            // type set above follows the latest scan.
            equalProdInfo.qty++;
            equalProdInfo.addCode(qrCode);
            Uid<String> u = new Uid<>();
            u.CD_UID = qrCode;
            u.INFO = "QR";
            ((Info_UidTid)equalProdInfo.INFO).uidTids.add(u);

            // The inputs are cleared only when the list shows the entry.
            if(mListView.displayObject(equalProdInfo)) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                prodInfoClear();
            }
        }
    }

    /**
     * Camera results are routed exactly like hardware scanner barcodes.
     */
    @Override
    public void onCameraBarcodeScan(String barcode) {
       onScannerBarcode(barcode);
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // Tells product barcodes apart from every other code, which is treated as QR.
        boolean isProductBarcode = DefBarcodeSpec.PRODUCT.is(barcode);

        // While any background task is running, scans are refused so lookups do not overlap.
        if(UsAsync.isRunning()) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, getString(R.string.msg_searching));
        } else if (!isProductBarcode) {
            searchProducts(CodeType.QR, barcode);
        } else {
            // Product barcodes are accepted only in lost mode.
            if(mRgRequestType.getCheckedId() != R.id.rb_request_type_lost) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, R.string.msg_product_barcode_scan_only_available_lost_request);
                return;
            }
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
                @Override
                public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    return DefStaticQueryService.CMN.getProductByBarcode(barcode).execute();
                }

                @Override
                protected void onPostExecute(JsonObject json) {
                    ScannerHelper.playSound(json == null ? SoundHelper.Type.FAIL : SoundHelper.Type.BEEP_BARCODE);
                    if(json != null) {
                        Product product = new Product<>(json);
                        // The barcode is resolved to the same style+color+size key that the search
                        // popup builds.
                        searchProducts(CodeType.PRODUCT, product.style + product.color + product.size);
                    }
                }
            });
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        // A plain RFID read stores "QR_CODE" as the tag text in its UID pair.
        return onScannerRfidcode(rfidcode, "QR_CODE");
    }

    @Override
    public boolean onScannerRfidcode(final String rfidcode, final String tag) {
        // RFID is accepted only in export mode. Otherwise the scanner is stopped and the toast
        // names the current kind.
        if(mRgRequestType.getCheckedId() != R.id.rb_request_type_export) {
            String str = getString(mRgRequestType.getCheckedId() == R.id.rb_request_type_lost ? R.string.common_lost : R.string.common_bad);

            ScannerHelper.Stop();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, str + getString(R.string.msg_cannot_read_rfid_products_request));
            return false;
        }

        // Ignored without a message: a length other than 32, a code already listed, or CD_DEPART
        // equal to "V".
        if(rfidcode.length() != 32 || mProductList.contains(Product.Field.CODE, rfidcode) || DefSetting.CD_DEPART.equals("V")) return false;

        // The read must convert to a barcode starting with "88" that ProductUtil can resolve;
        // otherwise it is dropped.
        String _88Barcode = UsCommon.convertTo88Barcode(rfidcode);
        if(_88Barcode == null || !_88Barcode.startsWith("88")) return false;

        JsonObject json = ProductUtil.convertBarcode(_88Barcode);
        if(json == null) return false;

        Product<Info_UidTid> product;
        // bProduct is an alias because product is reassigned below, and a lambda can only capture
        // effectively final locals.
        Product<Info_UidTid> bProduct = product = new Product<>(json);
        Product<Info_UidTid> equalProdInfo = mProductList.find(p -> StringUtils.equals(p.style, bProduct.style)
                && StringUtils.equals(p.degree, bProduct.degree) && StringUtils.equals(p.color, bProduct.color)
                && StringUtils.equals(p.size, bProduct.size) && StringUtils.equals(((Info_UidTid)p.INFO).TEMP0, "EXPORT"));
        Uid u = new Uid();
        u.CD_UID = rfidcode;
        u.INFO = tag;

        // Either a new export product is created or the read merges into the matching one.
        if(equalProdInfo == null) {
            product.INFO = new Info_UidTid();
            ((Info_UidTid) product.INFO).TEMP0 = "EXPORT";
            mProductList.add(product);
        } else product = equalProdInfo;

        // Each read adds 1 to both qty and INFO.QTY and stores the code with its tag pair.
        product.qty++;
        product.addCode(rfidcode);
        ((Info_UidTid)product.INFO).QTY++;
        ((Info_UidTid)product.INFO).uidTids.add(u);
        // Locks the request type once the first export read is taken.
        lockComponents(true);

        // Returns whether the list view displayed the product.
        return mListView.displayObject(product);
    }
}
