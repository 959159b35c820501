/*
 * Collects scanned RFID tags into one shared product list and shows them in a single list view
 * that has two adapters: one row per product degree code with a tag count, or one row per tag
 * code. Barcodes are first resolved to an RFID code by a REST call and then go through the same
 * onReadRfid path. Both adapters delegate to the same three private methods: one chooses which
 * codes still need conversion, one merges or relabels products from the conversion result, and one
 * drops codes that failed. The radio group switches between adapters, and a detail dialog lists
 * the codes of the selected row and checks their serial range for gaps.
 */
package com.ixmenex.common.form;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstPageFragment;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Null;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.scanner.connection.AbstScanner;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.CodeOption;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.fnf.form.Header;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@Page(titleRes = R.string.common_insp_multi)
public class Form_Def_Cmn_ProductInsp_ByMulti extends AbstPageFragment<Form_Def_Cmn_ProductInsp> {

    /**
     * Shared with the list view as its status view, and passed to both adapters along with the
     * product list.
     */
    protected UsCountView mCountView;
    protected UsRadioGroup mRgTpDisplay;
    public UsListView mListView;
    /**
     * The single data source for both adapters and every conversion callback; rows are rebuilt
     * from it, so any change to it needs a reDraw to show.
     */
    public ProductList<Info_Null> mProductList = new ProductList<>();

    @Override
    public boolean onInitializeScanner(boolean isInit) {
        // Reads continuously and reports only new tags, starting from a reset scanner state with
        // the search removed.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        ScannerHelper.Clear();
        ScannerHelper.removeSearch();
        return true;
    }

    @Override
    public AbstScanner.Filter usingFilter() {
        return ProjectManager.onScannerSettingListener().getDefaultFilter();
    }

    @Override
    protected void clear() {
        // The list is emptied before reDraw so the view redraws with no rows.
        mProductList.clear();
        mListView.reDraw();
        ScannerHelper.Clear();
    }

    @Override
    public void onInitRootFragment() {
        mRootFrag.setBtnTitle(R.id.submenu_btn1, R.string.btn_clear, v -> clear());
        mRootFrag.setBtnTitle(R.id.submenu_btn3, R.string.btn_close, v -> {
            // Closing asks for confirmation only when rows are shown; an empty list closes
            // straight away.
            if (mListView.rows().size() == 0) {
                root.replaceInitFragment();
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_close_yn)
                        .setNegativeButton()
                        .show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.form_def_cmn_product_insp, null, false);
        mCountView = (UsCountView) view.findViewById(R.id.countview);
        mRootFrag.setScannerStatusView(mCountView);

        mRgTpDisplay = (UsRadioGroup) view.findViewById(R.id.rg_type_display);
        mRgTpDisplay.setOnCheckedChangeListener((group, checkedId) -> {
            // The checked radio id is also the adapter key, since the adapters are registered
            // under rb_display_style and rb_display_rfid below.
            mListView.changeAdapter(checkedId);
        });

        this.mListView = (UsListView) view.findViewById(R.id.us_listView);
        // Grouped adapter: rows are keyed by PRODUCT_DEGREE_CODE, and the quantity column shows
        // the number of codes in that product.
        this.mListView.setAdapter(R.id.rb_display_style, new UsListView.OnProductAdapterInitialize<Info_Null>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {
                onGetCallbackConvertAction(result);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.START).setWidth(210))
                        .addHeader(DefHeader.QT_INSP)
                        .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Null> addProduct) {
                String key = addProduct.get(Product.Field.PRODUCT_DEGREE_CODE);
                // Reuses the existing row for the key, so two tags with the same degree code give
                // one row with quantity 2 rather than two rows.
                Row row = adapter.row(key);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, addProduct));
                    row.setTag(key);
                }
                row.cell(DefHeader.QT_INSP).setIntText(addProduct.sizeCodes());

                // A blank color or size means the product is not yet resolved by conversion, so
                // the row is marked as an error; it turns normal once onGetCallbackConvertAction
                // fills them in.
                if (StringUtils.isBlank(addProduct.color) || StringUtils.isBlank(addProduct.size)) {
                    row.setErrorBackgroundColor();
                } else {
                    row.setNormalBackgroundColor();
                }
            }
        });
        // Per-tag adapter: one row per code, with that code as the row tag.
        this.mListView.addAdapter(R.id.rb_display_rfid, new UsListView.OnProductAdapterInitialize<Info_Null>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {
                onGetCallbackConvertAction(result);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index, Properties.build().setWidth(35))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> {
                            return OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText());
                        }))
                        .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setWidth(190).setReplace(new OnRfidUidReplaceListener()));
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_Null> addProduct) {
                // A row is created only for codes not yet shown; existing rows keep their text,
                // but their background is checked again on each call, so a resolved product turns
                // its rows normal.
                for (String code : addProduct.getCodes()) {
                    Row row = adapter.row(code);
                    if (row == null) {
                        row = adapter.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, addProduct));
                        row.cell(Header.DS_SERIAL).setText(code);
                        row.cell(DefHeader.CD_RFIDUID).setText(code);
                        row.setTag(code);
                    }

                    if (StringUtils.isBlank(addProduct.color) || StringUtils.isBlank(addProduct.size)) {
                        row.setErrorBackgroundColor();
                    } else {
                        row.setNormalBackgroundColor();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Shows the codes of the selected product and lets the serial range be verified for gaps.
     */
    private void showProductDetail(View v) {
        // The selected row's tag is the lookup key used below.
        Row row = mListView.getSelectedRow();

        if (row == null) {
            UsToast.show(root, R.string.msg_no_selected);
        } else {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {

                Product pd;

                @Override
                public void onLayoutInflated(UsDlgListView dlg, UsListView list) {
                    UsEditText et_pd_code = dlg.addView(UsEditText.class);
                    et_pd_code.setEnabled(false);
                    et_pd_code.setTitle(R.string.common_product_code);
                    list.setAdapter(adp -> adp.addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setReplace(new OnRfidUidReplaceListener()))
                            .addHeader(DefHeader.DS_ERROR));

                    int checkedId = mRgTpDisplay.getCheckedId();
                    // Row tags hold the degree code in the grouped view and the tag code in the
                    // per-tag view, so the lookup field follows whichever radio button is checked.
                    pd = mProductList.find(checkedId == R.id.rb_display_style ? Product.Field.PRODUCT_DEGREE_CODE : Product.Field.CODE, (String) row.getTag());
                    if (pd != null) {
                        et_pd_code.setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, pd));

                        // Sorts the product's code list, which puts the dialog rows in order and
                        // is what the verify step relies on when it treats the first and last
                        // serials as the range bounds.
                        Collections.sort(pd.getCodes());

                        for (String code : (List<String>) pd.getCodes()) {
                            Row iRow = list.newRow();
                            iRow.cell(DefHeader.CD_RFIDUID).setText(code);
                            StringBuilder error = new StringBuilder();
                            List<CodeOption> codeOptions = new ArrayList<>();
                            // Each code is checked against every Mapping code option; an option
                            // whose get(code) returns null is reported for that code.
                            for (CodeOption option : ProjectManager.onScannerSettingListener().getCodeOptionList()) {
                                if (option instanceof CodeOption.Mapping && ((CodeOption.Mapping) option).get(code) == null) {
                                    codeOptions.add(option);
                                }
                            }
                            // Codes that failed one or more mappings get a red row and an error
                            // text such as "name(original), name(original), ".
                            if (codeOptions.size() != 0) {
                                iRow.setErrorBackgroundColor();
                                for (CodeOption option : codeOptions) {
                                    error.append(option.name());
                                    error.append("(");
                                    error.append(option.getOrigrnalString(code));
                                    error.append("), ");
                                }
                                iRow.cell(DefHeader.DS_ERROR).setText(error.toString());
                            }
                        }
                    }
                }

                @Override
                public void onPositiveBtnClick(UsListView list) {
                    // Characters at indices 4 to 11 of each code are parsed as its serial; for
                    // example, a code with "00000105" there gives 105, and a code that is shorter
                    // or has non-digits there makes parseInt or substring throw.
                    List<Integer> codeSerials = new ArrayList<>();
                    for (String code : (List<String>) pd.getCodes()) {
                        codeSerials.add(Integer.parseInt(code.substring(4, 12)));
                    }

                    List<Integer> insertSerials = new ArrayList<>();
                    // Walks every value from the first to the last serial; with serials 101, 102
                    // and 105 it collects 103 and 104 as missing.
                    for (int j = codeSerials.get(0); j <= codeSerials.get(codeSerials.size() - 1); j++) {
                        if (!codeSerials.contains(j)) {
                            insertSerials.add(j);
                        }
                    }

                    // No missing serials means the codes form an unbroken run.
                    if (insertSerials.size() == 0) {
                        UsToast.show(root, R.string.msg_validate_success);
                    } else {
                        // Shows the range bounds and one row per missing serial, in a dialog that
                        // has no negative button.
                        UsDlgListView.build(root, (d, l) -> {
                            UsEditText et_min = d.addView(UsEditText.class);
                            et_min.setIntText(codeSerials.get(0));
                            UsEditText et_max = d.addView(UsEditText.class);
                            et_max.setIntText(codeSerials.get(codeSerials.size() - 1));

                            l.setAdapter(adp -> adp.addHeader(DefHeader.TEMP1, Properties.build().setTitleRes(R.string.common_serial).setWidth(100)));
                            for (Integer code : insertSerials) {
                                Row iRow = l.newRow();
                                iRow.cell(DefHeader.TEMP1).setIntText(code);
                            }
                        }).removeNegativeButton().show();
                    }
                }

                @Override
                public void onShowingDailog(AlertDialog dlg, Button positive, Button negative) {
                    // Verification is allowed only when a product was found and it has more than
                    // two codes, which also guarantees the serial list is not empty.
                    positive.setEnabled(pd != null && pd.getCodes().size() > 2);
                }
            }).setPositiveButtonListener(R.string.btn_verif).show();
        }
    }

    /**
     * Collects every code that does not start with "88" and belongs to a product whose color and
     * size are both blank; these are the codes the adapters send for conversion.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> codes = new UsList<>();

        for (Product<Info_Null> productItem : mProductList) {
            for (String code : productItem.getCodes()) {
                if (!code.startsWith("88") && StringUtils.isBlank(productItem.color) && StringUtils.isBlank(productItem.size)) {
                    codes.add(code);
                }
            }
        }
        return codes;
    }

    /**
     * Applies each conversion result that has a style to the codes it lists. If no product yet
     * matches all four of the result's style, degree, color and size fields, the product holding
     * the code is relabeled in place. If another product already matches, the code moves there:
     * that product's qty goes up by one, and the old product loses the code and is removed once it
     * is empty. For example, if unresolved product A holds c1 and c2, a result for c1 relabels A,
     * and a later result for c2 with the same fields finds A itself and changes nothing.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {
        for (Sdcs<UsList<String>> sdcs : result) {
            if (StringUtils.isBlank(sdcs.CD_STYLE)) continue;

            for (String code : sdcs.INFO) {
                Product<Info_Null> findProductItem = mProductList.find(Product.Field.CODE, code);

                if (findProductItem != null) {
                    Product<Info_Null> targetProductItem = mProductList.find(product -> {
                        return StringUtils.equals(product.style, sdcs.CD_STYLE)
                                && StringUtils.equals(product.degree, sdcs.DS_DEGREE)
                                && StringUtils.equals(product.color, sdcs.CD_COLOR)
                                && StringUtils.equals(product.size, sdcs.CD_SIZE);
                    });

                    if (targetProductItem == null) {
                        findProductItem.style = sdcs.CD_STYLE;
                        findProductItem.degree = sdcs.DS_DEGREE;
                        findProductItem.color = sdcs.CD_COLOR;
                        findProductItem.size = sdcs.CD_SIZE;
                    } else if (targetProductItem != findProductItem) {
                        targetProductItem.qty++;
                        targetProductItem.addCode(code);
                        findProductItem.getCodes().remove(code);
                        if (findProductItem.getCodes().size() == 0) {
                            mProductList.remove(findProductItem);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an action rather than running now, so the adapter decides when failed codes are
     * dropped; each failed code is removed from its product, empty products are removed, and the
     * view is redrawn once at the end.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return (failedCodeList) -> {
            for (String code : failedCodeList) {
                Product<Info_Null> productItem = mProductList.find(Product.Field.CODE, code);

                if (productItem != null) {
                    productItem.getCodes().remove(code);
                    if (productItem.getCodes().size() == 0) {
                        mProductList.remove(productItem);
                    }
                }
            }
            mListView.reDraw();
        };
    }

    @Override
    public void onReadBarcode(String barcode) {
        // The REST call runs in doInBackground, and the result is handled in onPostExecute; an
        // unsuccessful response shows its error body and yields null, which plays the fail sound.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {

            @Override
            public String doInBackground() throws IOException {
                Response<String> response = DefRest.DEF_USUNG_COMMON.getRfidcodeByBarcode(barcode).execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String rfid) {
                if (rfid != null) {
                    // Success routes the resolved code through the same path as a scanned tag.
                    Form_Def_Cmn_ProductInsp_ByMulti.this.onReadRfid(rfid);
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                } else {
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                }
            }
        });
    }

    @Override
    public boolean onReadRfid(String rfid) {
        // Groups the tag into the shared list by degree code; the return value is true only when
        // add returns a product.
        Product<Info_Null> addProduct = this.mProductList.add(Product.Type.RFID, Product.Field.PRODUCT_DEGREE_CODE, rfid);
        mListView.displayObject(addProduct); // 제품을 그리드로 그린다.
        return addProduct != null;
    }
}
