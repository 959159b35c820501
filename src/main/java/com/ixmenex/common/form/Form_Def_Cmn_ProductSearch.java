/*
 * Runs a product-finding screen for a handheld reader. The user picks a search scope (style, style
 * and color, style, color and size, or a single tag), sets a target from a popup search, a scanned
 * barcode or a first RFID read, and then runs the reader to find matching tags while a gauge shows
 * each reading. The target input fields and mProductList are shared state:
 * popupSearchProduct/setSearch, setTargetBy88Code and the no-target branch of onScannerRfidcode
 * fill them, and onScannerFind and onScannerRfidcode test later reads against them. Changing the
 * radio selection resets all of it, and the scanner start and stop callbacks switch the bottom
 * buttons.
 */
package com.ixmenex.common.form;

import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.DefaultForm;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.DefStaticAsync;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.usLibrary.views.UsProgressView;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class Form_Def_Cmn_ProductSearch extends AbstSubMenuFragment implements DefaultForm<Form_Def_Cmn_ProductSearch.FormListener>, MenuActivity.OnReplaceFragmentListener {
    /**
     * useRemoveSearch() returns this flag, so it reads true only while the radio listener's
     * removeSearch() call runs; the removeSearch() calls in onReplace and onReplaceInitMenuType
     * happen with it false.
     */
    boolean isRemoveSearch = false;
    /**
     * Set from the progress view's toggle subscription and returned by
     * onScannerUseLocatingInventory, so locating mode follows whether the gauge components are
     * shown; it starts true.
     */
    boolean isLOC = true;
    UsRadioGroup mRgTpSearch;
    UsEditText mEtSearch;
    UsEditText mEtTargetStyle, mEtTargetColor, mEtTargetSize, mEtTargetTag;
    UsListView mListView;
    UsProgressView mProgressView;
    /**
     * Holds the products of the current search target, one entry per barcode with seq set from
     * DS_BARCODE; the list adapter draws rows from it and the scan callbacks count reads into each
     * entry's qty and code list.
     */
    ProductList<Info_Qty> mProductList = new ProductList();
    /**
     * Last array returned by the popup search query, kept so onExecute can build products from it
     * and hand it back to the dialog.
     */
    JsonArray mArray;

    /**
     * Hooks the host form supplies: canOnlyTagSearch forces tag mode and hides the scope radio
     * group, and useStockInquiry decides whether the stock button and stock column appear.
     */
    public interface FormListener extends DefaultFormListener {
        boolean canOnlyTagSearch();

        default boolean useStockInquiry() {
            return false;
        }

        /**
         * Every Product.Field value falls through to default, so this default returns an empty
         * array for any field.
         */
        default JsonArray onPopupSearchProductExcute(Product.Field tp, String barcode) {
            switch (tp) {
                case PRODUCT_CODE:
                case STYLE:
                case STYLE_COLOR:
                default:
                    return new JsonArray();
            }
        }
    }

    @Override
    public FormListener getDefaultInstatnt() {
        // Fallback listener with canOnlyTagSearch false and the interface defaults, so every
        // search scope is offered and stock inquiry stays off.
        return new FormListener() {
            @Override
            public boolean canOnlyTagSearch() {
                return false;
            }
        };
    }

    @Override
    public Class<FormListener> getDefaultFormListenerClass() {
        return FormListener.class;
    }

    /***************************************************************************************************************************************************
     * 초기값 설정 관련

     ***************************************************************************************************************************************************/
    @Override
    public void onReplace(MenuType previous) {
        // Clears the scanner helper's search state whenever this fragment is replaced, whether by
        // another menu or, below, by the initial menu.
        ScannerHelper.removeSearch();
    }

    @Override
    public void onReplaceInitMenuType() {
        ScannerHelper.removeSearch();
    }

    @Override
    public boolean initializeScanner(boolean isDebug) {
        super.initializeScanner(isDebug);

        // Reading is continuous and SetOnlyNewTag(false) lets a tag be reported again after its
        // first read, so repeated reads of the same target keep reaching the find callbacks and
        // the gauge.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(false);

        return true;
    }

    @Override
    public View getContentView(LayoutInflater infla) {
        View v = infla.inflate(R.layout.form_def_cmn_product_search, null, false);

        mProgressView = v.findViewById(R.id.us_progressView);
        // Keeps isLOC equal to the gauge components' visibility each time the view toggles them.
        mProgressView.subscribeToggleStatus(visible -> isLOC = visible);

        // 하단 버튼들
        setBtnTitle(R.id.submenu_btn1, R.string.btn_clear, view -> {
            // With nothing listed the reset runs at once; with rows present the user confirms
            // first, and the confirm button runs the same reset.
            if (mListView.rows().size() == 0) {
                onCustomerDepartChanged();
            } else {
                UsDlgSimple.build(root, this::onCustomerDepartChanged)
                        .setMsg(R.string.msg_init_yn2)
                        .setNegativeButton()
                        .show();
            }
        });
        // The stock button is only wired when the host enables stock inquiry; otherwise
        // submenu_btn2 keeps whatever the layout gives it.
        if (onDefault().useStockInquiry()) {        // 재고조회 사용 시 활성화
            setBtnTitle(R.id.submenu_btn2, R.string.btn_check_stock, view -> {
                // 성공 시 재고 조회
                if (mEtTargetStyle.getText().equals("")) {
                    // 조회버튼 클릭 시 품번이 없을 때
                    UsToast.show(root, R.string.msg_plz_scan_product);
                } else {
                    // In style mode the color and size fields still hold the common_all label text
                    // written by clearTargets, and that text is what gets passed here.
                    searchInventory(mEtTargetStyle.getText(), mEtTargetColor.getText(), mEtTargetSize.getText());
                }
            });
        }

        // Width 0 with weight 0.90 makes the three right-hand buttons share the row by weight; the
        // height is 45dp in pixels, e.g. 90 px on a display with density 2.0.
        setBtnTitle(R.id.submenu_btn3, R.string.btn_start, view -> ScannerHelper.Start())
                .setLayoutParams(new LinearLayout.LayoutParams(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()), 0.90f));

        setBtnTitle(R.id.submenu_btn4, R.string.btn_stop, view -> ScannerHelper.Stop())
                .setLayoutParams(new LinearLayout.LayoutParams(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()), 0.90f));

        setBtnTitle(R.id.submenu_btn5, R.string.btn_close, view -> {
            if (mListView.rows().size() == 0) {
                // Same pattern as the clear button: an empty list closes straight away, otherwise
                // a confirmation dialog does it.
                root.replaceInitFragment();
            } else {
                UsDlgSimple.build(root, () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_close_yn)
                        .setNegativeButton()
                        .show();
            }
        })
                .setLayoutParams(new LinearLayout.LayoutParams(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics()), 0.90f));


        // 검색구분
        mRgTpSearch = (UsRadioGroup) v.findViewById(R.id.rg_type_search);
        // Any scope change resets the whole screen: the target fields are reshaped for the new
        // mode, the search text, product list and rows are emptied, the scanner search is removed,
        // and Start and Stop are disabled until a new target exists.
        mRgTpSearch.setOnCheckedChangeListener((group, checkedId) -> {
            clearTargets(checkedId);
            mEtSearch.clear();
            mProductList.clear();
            mListView.clear();
            // The flag is raised only around this call so that useRemoveSearch() answers true
            // while the mode change removes the search.
            isRemoveSearch = true;
            ScannerHelper.removeSearch();
            isRemoveSearch = false;
            findBottomBtn(R.id.submenu_btn1).setEnabled(true);
            // Start stays off here; setSearch and onScannerStop are the places in this class that
            // turn it back on.
            findBottomBtn(R.id.submenu_btn3).setEnabled(false);
            findBottomBtn(R.id.submenu_btn4).setEnabled(false);
            findBottomBtn(R.id.submenu_btn5).setEnabled(true);
            // Tag mode never uses stock inquiry, so its button is disabled there and enabled in
            // every product mode when the feature is on.
            if (checkedId == R.id.rb_search_tag && onDefault().useStockInquiry()) {
                findBottomBtn(R.id.submenu_btn2).setEnabled(false);
            } else if (onDefault().useStockInquiry()) {
                // 재고 담당자가 바코드, 색상, 사이즈로 검색하면 무조건 활성화
                findBottomBtn(R.id.submenu_btn2).setEnabled(true);
            }
            // Averaging on the gauge is turned on for every mode except tag search.
            mProgressView.setAverageCalculate(checkedId != R.id.rb_search_tag);
        });

        // 검색어
        mEtSearch = v.findViewById(R.id.et_search);
        mEtSearch.setAllCaps(true);
        // Enter is routed through the button click so both paths share the popup handler below.
        mEtSearch.setOnKeyEnterDownListener(result -> {
            mEtSearch.performButtonClick();
        });
        mEtSearch.setOnButtonClickListener(view -> {
            // The text is read and then cleared before the popup opens, so the field is empty
            // while the dialog is showing.
            String barcode = mEtSearch.getText();
            mEtSearch.setText("");
            popupSearchProduct(barcode);
        });
        // Losing focus also hides the keyboard and drops focus from the control.
        mEtSearch.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                mEtSearch.hideSoftInputAndClearFocus();
            }

            // 포커스가 들어오면 그래프를 화면에서 가린다
            if (hasFocus && mProgressView.getComponentsVisibilityState()) {
                mProgressView.changeComponentsVisibility(false);
            } else {
                mProgressView.changeComponentsVisibility(!hasFocus);
            }
        });

        // 검색 대상을 표시하는 입력란
        mEtTargetStyle = (UsEditText) v.findViewById(R.id.et_search_style);
        mEtTargetColor = (UsEditText) v.findViewById(R.id.et_search_color);
        mEtTargetSize = (UsEditText) v.findViewById(R.id.et_search_size);
        mEtTargetTag = (UsEditText) v.findViewById(R.id.et_search_uid);

        // 조회된 품번 리스트
        mListView = (UsListView) v.findViewById(R.id.us_listView);        // 목록
        // The adapter does no UID conversion (null list and an empty callback); its columns are
        // index, left-aligned product code, stock (shown only with stock inquiry) and inspected
        // count, plus a footer.
        mListView.setAdapter(R.id.rb_search_style, new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList) {
            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcs) {
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.START))
                        .addHeader(DefHeader.QT_STOCK, Properties.build().setVisible(onDefault().useStockInquiry()))
                        .addHeader(DefHeader.QT_INSP)
                        .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Qty> product) {
                // The product argument is not used: every call walks all of mProductList and skips
                // entries with qty 0. A row is keyed by product code and created on its first
                // nonzero count with the stock cell set to sizeCodes(); later calls only update
                // the count. For example, after two reads of one product, one row shows 2, and a
                // third read changes that same row to 3.
                for (Product<Info_Qty> pID : mProductList) {
                    if (pID.qty != 0) {
                        String barcode = pID.get(Product.Field.PRODUCT_CODE);
                        Row row = adapter.row(barcode);
                        if (row == null) {
                            row = adapter.newRow();
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, pID));
                            row.cell(DefHeader.QT_STOCK).setIntText(pID.sizeCodes());
                            row.setTag(barcode);
                        }
                        row.cell(DefHeader.QT_INSP).setIntText(pID.qty);
                    }
                }
            }
        });
        // Tag-only hosts get the tag button checked and the group hidden; otherwise the listener
        // runs for the preselected button so the first display goes through the same reset as a
        // user change.
        if (onDefault().canOnlyTagSearch()) {
            mRgTpSearch.check(R.id.rb_search_tag);
            mRgTpSearch.setVisibility(View.GONE);
        } else {
            mRgTpSearch.performCurrentCheckedChange();
        }
        // On devices whose Build.MODEL equals either listed value, the tag search button is
        // hidden.
        if (StringUtils.equalsAny(Build.MODEL, "C72", "CK-C72")) {
            mRgTpSearch.findViewById(R.id.rb_search_tag).setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * 재고를 출력한다
     */
    private void searchInventory(String style, String color, String size) {
        // Hands the three target values along with the list view and mProductList to the shared
        // stock lookup.
        DefStaticAsync.getInventoryStock(root, mListView, mProductList, style, color, size);
    }


    /**
     * 초기값으로 버튼과 리스트를 초기화한다.
     */
    @Override
    protected void onCustomerDepartChanged() {
        // Rerunning the radio listener for the current selection clears the fields, list and
        // buttons the same way a scope change does; the gauge is then reset as well.
        mRgTpSearch.performCurrentCheckedChange();
        mProgressView.clearProgress();
    }

    /**
     * 검색구분에 맞게 검색 대상 입력란을 표시하고 초기화한다.
     * 태그 검색일 때는 태그 입력란만 표시한다.
     */
    private void clearTargets(int checkedId) {
        // Per mode: tag shows only the tag field, emptied. Style sets color and size to the "all"
        // label. Color leaves color empty and size "all". Size leaves both empty. The empty fields
        // are the ones filled from the first product once a target is found.
        if (checkedId == R.id.rb_search_tag) {
            mEtTargetStyle.setVisibility(View.INVISIBLE);
            mEtTargetColor.setVisibility(View.INVISIBLE);
            mEtTargetSize.setVisibility(View.INVISIBLE);
            mEtTargetTag.setText("");
            mEtTargetTag.setVisibility(View.VISIBLE);
            mEtSearch.setHint(R.string.msg_input_tag);
        } else {
            mEtTargetStyle.setVisibility(View.VISIBLE);
            mEtTargetColor.setVisibility(View.VISIBLE);
            mEtTargetSize.setVisibility(View.VISIBLE);
            mEtTargetColor.setText(checkedId == R.id.rb_search_style ? getString(R.string.common_all) : "");
            mEtTargetSize.setText(checkedId == R.id.rb_search_size ? "" : getString(R.string.common_all));
            mEtTargetStyle.setText("");
            mEtTargetTag.setVisibility(View.INVISIBLE);
            mEtSearch.setHint(R.string.msg_input_barcode_or_tag);
        }
        // Emptying the list here also covers the confirm-and-rescan path in onScannerBarcode,
        // which does not pass through the radio listener.
        mProductList.clear();
    }

    /**
     * 스캔이 시작되면 정지 버튼만 활성화한다.
     * 검색어 입력과 초기화, 시작, 닫기 버튼을 비활성화한다.
     */
    @Override
    public void onScannerStart() {
        // While reading, only Stop is usable, so the target and list cannot change under an active
        // scan.
        mEtSearch.setEnabled(false);
        findBottomBtn(R.id.submenu_btn1).setEnabled(false);
        findBottomBtn(R.id.submenu_btn3).setEnabled(false);
        findBottomBtn(R.id.submenu_btn4).setEnabled(true);
        findBottomBtn(R.id.submenu_btn5).setEnabled(false);
    }

    /**
     * 스캔이 종료되면
     * 검색어 입력과 초기화, 시작, 닫기 버튼을 활성화하고 진행 표시를 초기화한다.
     */
    @Override
    public void onScannerStop() {
        mEtSearch.setEnabled(true);
        findBottomBtn(R.id.submenu_btn1).setEnabled(true);
        findBottomBtn(R.id.submenu_btn3).setEnabled(true);
        findBottomBtn(R.id.submenu_btn4).setEnabled(false);
        findBottomBtn(R.id.submenu_btn5).setEnabled(true);
        // The gauge is reset on every stop so the next scan starts from an empty reading.
        mProgressView.clearProgress();
    }

    /**
     * 바코드를 읽으면 88형식의 바코드로 변환하고 검색
     */
    @Override
    public void onScannerBarcode(String barcode) {
        // msgResID stays set unless a lookup is started, and zero means success. Codes starting
        // with 88 are used as they are; 32-character codes are converted first; anything else
        // fails. For example, a 13-character code starting with 12 gets the invalid-barcode toast
        // and the fail sound.
        int msgResID = R.string.msg_invalidate_barcode;
        if (barcode.startsWith("88") || (barcode.length() == 32)) {

            if (!barcode.startsWith("88")) {
                barcode = UsCommon.convertTo88Barcode(barcode);
            }

            if (barcode != null && barcode.startsWith("88")) {
                // With a target already set the user must confirm replacing it; the confirm button
                // stops the reader, resets the fields for the current mode and then looks up the
                // new code. The final copy is needed because barcode is reassigned above and the
                // lambda captures it.
                if (!StringUtils.isEmpty(mEtTargetStyle.getText())) {
                    final String code = barcode;
                    UsDlgSimple.build(root, () -> {
                                ScannerHelper.Stop();
                                clearTargets(mRgTpSearch.getCheckedId());
                                setTargetBy88Code(code);
                            })
                            .setMsg(R.string.msg_clear_data_search)
                            .setNegativeButton()
                            .show();
                } else {
                    ScannerHelper.Stop();
                    setTargetBy88Code(barcode);
                }
                msgResID = 0;
            }

        }

        if (msgResID != 0) {
            UsToast.show(root, msgResID);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidcode, String cmd) {
        // Codes of exactly 24 characters are rejected with a toast, the fail sound and a reader
        // stop; any other length goes through the normal RFID handler with an empty cmd.
        if (rfidcode.length() == 24) {
            UsToast.show(root, "리딩된 상품은 상품찾기가 불가능 합니다. 자리수 : 24자리");
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        } else {
            return onScannerRfidcode(rfidcode, "");
        }
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        return onScannerRfidcode(rfidcode, "");
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode, String cmd) {
        // Only 32-character reads whose conversion starts with 88 are acted on; every other read
        // falls through to the final return false.
        String barcode = UsCommon.convertTo88Barcode(rfidcode);

        if (rfidcode.length() == 32 && (barcode != null && barcode.startsWith("88"))) {
            if (mRgTpSearch.getCheckedId() == R.id.rb_search_tag) {
                // In tag mode the first read fixes the target tag as the first 24 characters and
                // stops scanning. After that, a read of the target is accepted (the reader moves
                // the gauge and plays TAG_FOUND), and any other tag returns false.
                if (StringUtils.isEmpty(mEtTargetTag.getText())) {
                    ScannerHelper.Stop();
                    mEtTargetTag.setText(rfidcode.substring(0, 24));
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                }
                if (StringUtils.equals(rfidcode.substring(0, 24), mEtTargetTag.getText())) {
                    return true;
                } else {
                    return false;
                }
            } else if (mProductList.size() != 0 && !StringUtils.isEmpty(mEtTargetStyle.getText())) {
                for (Product<Info_Qty> product : mProductList) {
                    if (StringUtils.equals(product.seq, barcode)) {
                        ScannerHelper.playSound(SoundHelper.Type.TAG_FOUND);
                        if (!product.getCodes().contains(rfidcode)) {
                            product.addCode(rfidcode);
                            product.qty++;
                        }
                        mListView.displayObject(product);
                        return true;
                    }
                }
            } else {
                // With no target yet, this read defines one: the reader stops and the barcode is
                // looked up in the background; if another UsAsync task is running, the read is
                // dropped.
                ScannerHelper.Stop();
                if (!UsAsync.isRunning()) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<Void>() {
                        @Override
                        public Void doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            JsonArray array = DefStaticQueryService.CMN.getScsByConvertedBarcode(barcode).execute();
                            if (array != null && !array.isJsonNull()) {
                                for (JsonElement element : array) {
                                    Product<Info_Qty> product = new Product<>(element);
                                    product.seq = DefRest.getStringIfNotNull(element, "DS_BARCODE");
                                    mProductList.add(product);
                                }
                            }
                            // The first returned product takes this read as its first counted
                            // code. Color mode then drops products whose color differs from the
                            // first; size mode also drops other sizes. For example, from
                            // (A,red,S), (A,blue,M) and (A,red,M), size mode keeps only (A,red,S).
                            // The first entry always matches itself, so get(0) stays stable across
                            // the removals.
                            if (mProductList.size() != 0) {
                                mProductList.get(0).addCode(rfidcode);
                                mProductList.get(0).qty++;
                                if (mRgTpSearch.getCheckedId() == R.id.rb_search_color) {
                                    mProductList.removeAll(pd -> !StringUtils.equals(pd.color, mProductList.get(0).color));
                                } else if (mRgTpSearch.getCheckedId() == R.id.rb_search_size) {
                                    mProductList.removeAll(pd -> !StringUtils.equals(pd.color, mProductList.get(0).color));
                                    mProductList.removeAll(pd -> !StringUtils.equals(pd.size, mProductList.get(0).size));
                                }
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Runs after the background query and copies the first product's
                            // style, plus color and size as the mode needs, into the target
                            // fields; an empty result shows the failure toast instead.
                            if (mProductList.size() != 0) {
                                mEtTargetStyle.setText(mProductList.get(0).style);
                                if (mRgTpSearch.getCheckedId() == R.id.rb_search_color) {
                                    mEtTargetColor.setText(mProductList.get(0).color);
                                } else if (mRgTpSearch.getCheckedId() == R.id.rb_search_size) {
                                    mEtTargetColor.setText(mProductList.get(0).color);
                                    mEtTargetSize.setText(mProductList.get(0).size);
                                }

                                if (mProductList.size() != 0) {
                                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                                }
                            } else {
                                UsToast.show(root, R.string.msg_fail_set_search);
                            }

                            // The search field is emptied whether or not a target was found.
                            mEtSearch.setText("");
                        }
                    });
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScannerFind(String rfidcode) {
        // Tag mode compares the first 24 characters of the read with the target tag. Product modes
        // parse style, then color (except in style mode) and size (size mode only) from the code
        // and compare them with the fields. For example, a color-mode target A/red accepts tag
        // A/red/L whatever its size.
        if (mRgTpSearch.getCheckedId() == R.id.rb_search_tag) {
            if (!StringUtils.equals(rfidcode.substring(0, 24), mEtTargetTag.getText())) {
                return false;
            }
        } else {
            if (!StringUtils.equals(RfidCodeUtils.parse(Product.Field.STYLE, rfidcode), mEtTargetStyle.getText())) {
                return false;
            } else if (mRgTpSearch.getCheckedId() != R.id.rb_search_style && !StringUtils.equals(RfidCodeUtils.parse(Product.Field.COLOR, rfidcode), mEtTargetColor.getText())) {
                return false;
            } else if (mRgTpSearch.getCheckedId() == R.id.rb_search_size && !StringUtils.equals(RfidCodeUtils.parse(Product.Field.SIZE, rfidcode), mEtTargetSize.getText())) {
                return false;
            }
        }

        // An accepted read is added to mProductList as an RFID product-code entry and drawn
        // through displayProduct, so the list counts found tags.
        mListView.displayObject(mProductList.add(Product.Type.RFID, Product.Field.PRODUCT_CODE, rfidcode));
        return true;
    }

    @Override
    public boolean useRemoveSearch() {
        // True only during the removeSearch() call made inside the scope-change listener.
        return isRemoveSearch;
    }

    /***************************************************************************************************************************************************
     * 주요 기능 관련
     * 팝업 버튼을 누르면 팝업이 활성화되며 팝업에서 선택하면 상품을 추가하고
     * 상품 검색 버튼을 누르면 재고를 조회하고
     * 시작 버튼을 누르면 시작하고, 버튼들을 활성/비활성화한다.
     ***************************************************************************************************************************************************/

    /**
     * 팝업에서 검색한 barcode를 기준으로 product list에 추가하고, 검색 대상을 설정한다.
     */
    private void popupSearchProduct(String search) {
        // The dialog search field follows the scope: style maps to STYLE, color to STYLE_COLOR,
        // and size and tag both map to PRODUCT_CODE through default.
        Product.Field tp;
        final int checkedId = mRgTpSearch.getCheckedId();
        switch (checkedId) {
            case R.id.rb_search_style:
                tp = Product.Field.STYLE;
                break;
            case R.id.rb_search_color:
                tp = Product.Field.STYLE_COLOR;
                break;
            default:
                tp = Product.Field.PRODUCT_CODE;
                break;
        }
        // Built fresh for each popup and cleared and refilled on every onExecute call.
        ProductList productList = new ProductList<>();
        DefStaticDlg.searchProduct(root, search, tp, new DefStaticDlg.OnSearchListener() {
            /**
             * 다이얼로그 초기화 이벤트 consumer
             * 오버라이딩 선택.
             */
            @Override
            public void onInitialize(UsDlgListView listView, UsListAdapter adapter) {
            }

            /**
             * 검색조건 결과 값에 대한 이벤트 consumer
             */
            @Override
            public JsonArray onExecute(Product.Field tp, String barcode) {
                if (productList.size() != 0) {
                    productList.clear();
                }

                mArray = DefStaticQueryService.CMN.getScsByStyle(barcode).execute();
                // The query follows the scope captured when the popup opened; in tag mode no case
                // matches, so the style query result from the line above is what remains in
                // mArray.
                switch (checkedId) {
                    case R.id.rb_search_style:
                        mArray = DefStaticQueryService.CMN.getScsByStyle(barcode).execute();
                        break;
                    case R.id.rb_search_color:
                        mArray = DefStaticQueryService.CMN.getScsByStyleColor(barcode).execute();
                        break;
                    case R.id.rb_search_size:
                        mArray = DefStaticQueryService.CMN.getScsByStyleColorSize(barcode).execute();
                        break;
                }

                // Each result element becomes a product keyed by its DS_BARCODE value, and the raw
                // array is returned for the dialog to list.
                for (JsonElement element : mArray) {
                    Product product = new Product(element);
                    product.seq = DefRest.getStringIfNotNull(element, "DS_BARCODE");
                    productList.add(product);
                }

                return mArray;
            }

            /**
             * row에 대한 이벤트를 구현할때 사용
             * 오버라이딩 선택
             */
            @Override
            public void onDrawRow(Row row, JsonObject json) {
            }

            /**
             * 선택한 상품의 코드 목록을 조회해 product list에 추가한다.
             */
            @Override
            public void onClick(JsonObject json) {
                // The chosen row's style, color and size are sent with empty strings for the parts
                // the current scope ignores. In tag mode no case matches, jArray stays null and
                // mProductList keeps its earlier contents.
                JsonArray jArray = null;
                int checkedId = mRgTpSearch.getCheckedId();
                Product selectedProduct = new Product(json);
                switch (checkedId) {
                    case R.id.rb_search_style:
                        jArray = DefStaticQueryService.CMN.getScsByProductCode(selectedProduct.style, "", "").execute();
                        break;
                    case R.id.rb_search_color:
                        jArray = DefStaticQueryService.CMN.getScsByProductCode(selectedProduct.style, selectedProduct.color, "").execute();
                        break;
                    case R.id.rb_search_size:
                        jArray = DefStaticQueryService.CMN.getScsByProductCode(selectedProduct.style, selectedProduct.color, selectedProduct.size).execute();
                        break;
                }
                if (jArray != null) {
                    // The list is replaced only when the query returned something, so a null
                    // result leaves the previous target's products in place.
                    mProductList.clear();
                    for (JsonElement element : jArray) {
                        Product product = new Product(element);
                        product.seq = DefRest.getStringIfNotNull(element, "DS_BARCODE");
                        mProductList.add(product);
                    }

                }
                // Fills the target fields from the new first product and enables the scan buttons.
                setSearch();

            }
        });
    }

    /**
     * Copies the first product into the target fields for the current mode and enables Start, and
     * also stock inquiry when the feature is on. An empty list makes get(0) throw, so any failure
     * lands in the catch and shows the base-initialisation failure dialog; only
     * MappingListNotFoundException is also logged.
     */
    private void setSearch() {
        final int checkedId = mRgTpSearch.getCheckedId();
        try {
            mEtTargetStyle.setText(mProductList.get(0).style);
            if (checkedId != R.id.rb_search_style) {
                mEtTargetColor.setText(mProductList.get(0).color);
            }
            if (checkedId == R.id.rb_search_size) {
                mEtTargetSize.setText(mProductList.get(0).size);
            }
            // 재고 조회 활성화 성공시
            if (onDefault().useStockInquiry()) {
                findBottomBtn(R.id.submenu_btn2).setEnabled(true);
            }
            findBottomBtn(R.id.submenu_btn3).setEnabled(true);

        } catch (Exception e) {
            if (e instanceof DefConst.MappingListNotFoundException) {
                Log.e("ProductSearch.class", "ProductSearch MappingListNotFoundException exception", e);
            }
            UsDlgSimple.build(root)
                    .setMsg(R.string.msg_base_init_is_fail)
                    .show();
        }
    }

    /**
     * 88코드로 상품을 조회하여 검색 대상을 설정한다.
     */
    private void setTargetBy88Code(String code) {
        // Does the same background lookup as the first-read branch of onScannerRfidcode, except
        // the scanned 88 code itself is stored as the first product's counted code; while another
        // UsAsync task runs, the request is ignored.
        if (!UsAsync.isRunning()) {
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Void>() {
                @Override
                public Void doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    JsonArray array = DefStaticQueryService.CMN.getScsByConvertedBarcode(code).execute();
                    if (!array.isJsonNull()) {
                        for (JsonElement element : array) {
                            Product product = new Product<>(element);
                            product.seq = DefRest.getStringIfNotNull(element, "DS_BARCODE");
                            mProductList.add(product);
                        }
                    }
                    if (mProductList.size() != 0) {
                        mProductList.get(0).addCode(code);
                        mProductList.get(0).qty++;
                        if (mRgTpSearch.getCheckedId() == R.id.rb_search_color) {
                            mProductList.removeAll(pd -> !StringUtils.equals(pd.color, mProductList.get(0).color));
                        } else if (mRgTpSearch.getCheckedId() == R.id.rb_search_size) {
                            mProductList.removeAll(pd -> !StringUtils.equals(pd.color, mProductList.get(0).color));
                            mProductList.removeAll(pd -> !StringUtils.equals(pd.size, mProductList.get(0).size));
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Fills the fields on completion like the RFID path, so a barcode scan and a
                    // first tag read leave the screen in the same state.
                    if (mProductList.size() != 0) {
                        mEtTargetStyle.setText(mProductList.get(0).style);
                        if (mRgTpSearch.getCheckedId() == R.id.rb_search_color) {
                            mEtTargetColor.setText(mProductList.get(0).color);
                        } else if (mRgTpSearch.getCheckedId() == R.id.rb_search_size) {
                            mEtTargetColor.setText(mProductList.get(0).color);
                            mEtTargetSize.setText(mProductList.get(0).size);
                        }

                        if (mProductList.size() != 0) {
                            ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                        }
                    } else {
                        UsToast.show(root, R.string.msg_fail_set_search);
                    }
                    mEtSearch.setText("");
                }
            });
        }
    }

    @Override
    public void onRssiOrLocCalculate(double calculatedRssi) {
        // Each calculated RSSI or location value from the reader moves the gauge directly.
        mProgressView.updateProgress(calculatedRssi);
    }

    @Override
    public boolean onScannerUseLocatingInventory() {
        // Locating mode follows the gauge visibility tracked in isLOC.
        return isLOC;
    }

    @Override
    public boolean onScannerUseRssiOrLoc() {
        // This screen always asks the reader for RSSI or location values, which feed
        // onRssiOrLocCalculate.
        return true;
    }
}
