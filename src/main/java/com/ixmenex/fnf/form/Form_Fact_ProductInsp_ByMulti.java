/*
 * Builds a multi-item RFID inspection screen: 32-character tags read by the scanner are converted
 * to a barcode, turned into products and grouped in mProductList, whose rows mListView displays.
 * Bottom buttons clear the list, run a background degree lookup for products whose degree is still
 * blank, or close the screen. The lookup moves each tag the server returns out of its blank-degree
 * product into a product carrying the returned degree, then lists the tags that were not moved. A
 * detail dialog shows one product's tags with their mapping errors and checks the serial range for
 * gaps.
 */
package com.ixmenex.fnf.form;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.Page;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_ProductInsp_ByMulti;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.CodeOption;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Page(titleRes = R.string.common_insp_multi)
public class Form_Fact_ProductInsp_ByMulti extends Form_Def_Cmn_ProductInsp_ByMulti {
    @Override
    public void onInitRootFragment() {
        // Clearing goes through the inherited clear(), which owns resetting the list and view.
        mRootFrag.setBottomButton(R.string.btn_clear, v -> clear());

        // A notice dialog is shown first; the guard checks and the lookup only run after the user
        // confirms it.
        mRootFrag.setBottomButton(R.string.btn_search_degree, v -> {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                String msg = "";
                // Any non-blank message skips the lookup: an empty list, no product with a blank
                // degree, or a CD_DEPART setting equal to "V" each produce a plain toast with no
                // fail sound.
                if (mProductList.size() == 0) {
                    msg = getString(R.string.msg_no_work);
                } else if (mProductList.find(item -> StringUtils.isBlank(item.degree)) == null) {
                    msg = getString(R.string.msg_all_already_viewed);
                } else if (StringUtils.equals(DefSetting.CD_DEPART, "V")) {
                    msg = getString(R.string.msg_duvetica_will_be_searched);
                }

                if (!StringUtils.isBlank(msg)) {
                    toastOrDlgShowWithSound(false, false, msg);
                } else {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                        // Holds every tag sent to the server; after the result is applied, moved
                        // tags are removed so only unmoved ones remain for the error dialog.
                        List readedCodes = new ArrayList();

                        @Override
                        protected void onPreExecute() {
                            // The scanner is stopped before the background query begins and is not
                            // restarted in this callback.
                            ScannerHelper.Stop();
                        }

                        @Override
                        public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            // Only tags of products whose degree is still blank are sent; products
                            // already given a degree are skipped.
                            for(Product item : mProductList) {
                                if(!StringUtils.isBlank(item.degree)) {
                                    continue;
                                }
                                readedCodes.addAll(item.getCodes());
                            }
                            // queryToCodes runs the FACT_DELIVERY_INSP existence check for the
                            // collected tags; each returned element carries CD_UID plus the
                            // product fields used to build dfProduct.
                            return mProductList.queryToCodes(DefStaticQueryService.FACT_DELIVERY_INSP::checkIsExistAtTarget, readedCodes);
                        }

                        @Override
                        protected void onPostExecute(JsonArray array) {
                            // A null or empty result means none of the tags were found, so a
                            // fail-sound toast is shown and nothing in the list changes before the
                            // redraw.
                            if(array != null && array.size() > 0) {
                                final UsList mismatchCodes = new UsList<>();

                                for(JsonElement el : array) {
                                    String codeRfidStr = DefRest.getString(el, "CD_UID");
                                    Product dfProduct = new Product(el);

                                    // The tag's current holder must match style, color and size
                                    // and contain the tag; if no product qualifies, the tag is
                                    // left alone and stays in readedCodes.
                                    Product codeProduct = mProductList.find(item ->
                                            StringUtils.equals(item.style, dfProduct.style) &&
                                                    StringUtils.equals(item.color, dfProduct.color) &&
                                                    StringUtils.equals(item.size, dfProduct.size) &&
                                                    item.getCodes().contains(codeRfidStr));

                                    // Moves the tag: it leaves its holder, whose qty drops by one,
                                    // and is recorded as matched. For example, a blank-degree
                                    // product with 3 tags where 2 come back drops to qty 1.
                                    if (codeProduct != null) {
                                        codeProduct.getCodes().remove(codeRfidStr);
                                        codeProduct.qty--;
                                        mismatchCodes.add(codeRfidStr);

                                        // A holder whose last tag was moved is removed, so no row
                                        // with zero tags is left behind.
                                        if (codeProduct.getCodes().size() == 0) {
                                            mProductList.remove(codeProduct);
                                        }

                                        // The destination is searched after any removal and must
                                        // also match the returned degree; the first tag of a new
                                        // degree adds dfProduct itself, and later tags of that
                                        // degree increment it.
                                        Product targetProduct = mProductList.find(item ->
                                                StringUtils.equals(item.style, dfProduct.style) &&
                                                        StringUtils.equals(item.color, dfProduct.color) &&
                                                        StringUtils.equals(item.size, dfProduct.size) &&
                                                        StringUtils.equals(item.degree, dfProduct.degree));

                                        if (targetProduct != null) {
                                            targetProduct.qty++;
                                            targetProduct.addCode(codeRfidStr);
                                        } else {
                                            dfProduct.qty++;
                                            dfProduct.addCode(codeRfidStr);
                                            mProductList.add(dfProduct);
                                        }
                                    }
                                }

                                // Whatever remains in readedCodes was either not returned by the
                                // server or had no matching holder.
                                readedCodes.removeAll(mismatchCodes);

                                // Leftover tags are listed with their product and serial on an
                                // error background, in a dialog with only a positive button.
                                if(readedCodes.size() > 0) {
                                    UsDlgListView.build(root, (dialog, listView) -> {
                                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_PROD, Properties.build().setWidth(170))
                                                .addHeader(Header.DS_SERIAL, Properties.build().setWidth(90)));
                                        for (String code : (List<String>)readedCodes) {
                                            // The product is looked up by tag, so it is whichever
                                            // product holds the tag after the moves above.
                                            Product readedProduct = mProductList.find(Product.Field.CODE, code);

                                            Row newRow = listView.newRow();
                                            newRow.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, readedProduct));
                                            newRow.cell(Header.DS_SERIAL).setText(OnRfidSerialReplaceListener.replaceSerial(code));
                                            newRow.setErrorBackgroundColor();
                                        }
                                        listView.notifyDataSetChanged();
                                    }).setTitle(R.string.msg_not_in_db).removeNegativeButton().show();
                                }
                                // The success toast is shown even when the leftover dialog is also
                                // opened.
                                toastOrDlgShowWithSound(false, false, getString(R.string.msg_success_searched));
                            } else {
                                toastOrDlgShowWithSound(true, false, getString(R.string.msg_not_in_db));
                            }
                            // Redraw happens on both branches so moved and removed products are
                            // reflected.
                            mListView.reDraw();
                        }
                    });
                }
            }).setTitle(R.string.text_notice).setMsg(R.string.msg_readed_rfid_product_degree_search).setNegativeButton().show();
        });

        mRootFrag.setBottomButton(R.string.btn_close, v -> {
            // With no rows the screen closes at once; otherwise a yes/no dialog must confirm
            // closing.
            if(mListView.rows().size() == 0) {
                root.replaceInitFragment();
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    root.replaceInitFragment();
                }).setMsg(R.string.msg_close_yn).setNegativeButton().show();
            }
        });
    }

    /**
     * 선택된 상품의 RFID 목록을 보여주고 시리얼 누락 여부를 검증
     * @param v
     */
    private void showSelectedProductDetail(View v) {
        // Without a selected row only a toast is shown and no dialog opens.
        Row selectedRow = mListView.getSelectedRow();
        if(selectedRow == null) {
            UsToast.show(root, R.string.msg_no_selected);
        } else {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                Product pd;
                @Override
                public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                    UsEditText et = dialog.addView(UsEditText.class);
                    et.setEnabled(false);
                    et.setTitle(R.string.common_product_code);

                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setReplace(new OnRfidUidReplaceListener()))
                            .addHeader(DefHeader.DS_ERROR));

                    // The row tag is matched against PRODUCT_DEGREE_CODE when the style display is
                    // checked and against CODE otherwise.
                    pd = mProductList.find((mRgTpDisplay.getCheckedId() == R.id.rb_display_style) ?
                            Product.Field.PRODUCT_DEGREE_CODE : Product.Field.CODE, (String)selectedRow.getTag());

                    if (pd != null) {
                        et.setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_DEGREE_CODE, pd));

                        // Sorts the product's own code list in place; the verify step takes its
                        // first and last entries as the ends of the serial range.
                        Collections.sort(pd.getCodes());

                        for (String code : (List<String>)pd.getCodes()) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.CD_RFIDUID).setText(code);

                            StringBuilder errorString = new StringBuilder();
                            List<CodeOption> errorList = new ArrayList<>();
                            // A tag counts as an error for each Mapping code option that cannot
                            // resolve it; the error cell lists each as name(original string)
                            // followed by ", ".
                            for (CodeOption codeOption : ProjectManager.onScannerSettingListener().getCodeOptionList()) {
                                if (codeOption instanceof CodeOption.Mapping) {
                                    if(((CodeOption.Mapping)codeOption).get(code) == null) {
                                        errorList.add(codeOption);
                                    }
                                }
                            }
                            if(errorList.size() != 0) {
                                row.setErrorBackgroundColor();
                                for (CodeOption error : errorList) {
                                    errorString.append(error.name()).append("(").append(error.getOrigrnalString(code)).append("), ");
                                }
                                row.cell(DefHeader.DS_ERROR).setText(errorString.toString());
                            }
                        }
                    }
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {
                    List<Integer> validActual = new ArrayList<>();
                    for (String code : (List<String>)pd.getCodes()) {
                        // The serial is characters 4 to 11 of each tag parsed as an int; for
                        // example a tag whose characters 4 to 11 are 00001234 yields 1234.
                        validActual.add(Integer.parseInt(code.substring(4, 12)));
                    }

                    List<Integer> validExpected = new ArrayList<>();
                    // Every number from the first to the last serial that is not present is
                    // collected; actual serials 5, 6 and 8 give the missing list [7].
                    int start = validActual.get(0), end = validActual.get(validActual.size() - 1);
                    for(int i = start; i <= end; i++) {
                        if(!validActual.contains(i)) {
                            validExpected.add(i);
                        }
                    }

                    // With no gaps a success toast is shown; otherwise a dialog shows the first
                    // and last serials and each missing one.
                    if(validExpected.size() == 0) {
                        UsToast.show(root, R.string.msg_validate_success);
                    } else {
                        UsDlgListView.build(root, (dialog, listView1) -> {
                            dialog.addView(UsEditText.class).setIntText(validActual.get(0));
                            dialog.addView(UsEditText.class).setIntText(validActual.get(validActual.size() - 1));
                            listView1.setAdapter(adapter -> adapter.addHeader(DefHeader.TEMP1, Properties.build().setTitleRes(R.string.common_serial).setWidth(100)));
                            for (int i : validExpected) {
                                Row newRow = listView1.newRow();
                                newRow.cell(DefHeader.TEMP1).setIntText(i);
                            }
                        }).removeNegativeButton().show();
                    }
                }

                @Override
                public void onShowingDailog(AlertDialog dialog, Button btnDialPosi, Button btnDialNeg) {
                    // Verify is enabled only when the product was found and holds more than two
                    // tags, so the range check never runs on a null product or a list too short to
                    // have a gap.
                    btnDialPosi.setEnabled(!(pd == null || pd.getCodes().size() <= 2));
                }
            }).setPositiveButtonListener(R.string.btn_verif).show();
        }
    }

    @Override
    public void onReadBarcode(String code) { }

    @Override
    public boolean onReadRfid(String code) {
        // A tag that is not 32 characters long gets a toast, a fail sound and a scanner stop, and
        // is rejected.
        if(code.length() != 32) {
            UsToast.show(root, R.string.msg_incorrect_code);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }

        // The tag is processed only if no product already holds it and its converted barcode is
        // non-blank and starts with "88"; otherwise the read returns false.
        String barcode = UsCommon.convertTo88Barcode(code);

        // 리스트에 같은 상품이 있으면 수량만 증가
        // 중복되지 않은 RFID이고 유효한 바코드값에 대해서만 처리
        if(mProductList.find(Product.Field.CODE, code) == null
                && !StringUtils.isBlank(barcode) && barcode.startsWith("88")) {

            // barcode유효성체크
            JsonObject jo = ProductUtil.convertBarcode(barcode);
            // A null or JSON-null conversion result rejects the tag.
            if (jo != null && !jo.isJsonNull()) {
                Product df = new Product(jo);
                // Degree is cleared so every new read groups under the blank degree and is
                // included in the next degree lookup.
                df.degree = "";
                df.dm_read = System.currentTimeMillis();

                // Reads are grouped by PRODUCT_DEGREE_CODE: an existing product with the same key
                // is reused, otherwise the new one is added.
                Product product = mProductList.find(Product.Field.PRODUCT_DEGREE_CODE, df.get(Product.Field.PRODUCT_DEGREE_CODE));
                if (product == null) {
                    df.dm_read = System.currentTimeMillis();
                    product = df;
                    mProductList.add(product);
                }
                // The contains check keeps qty equal to the number of distinct tags held.
                if(!product.getCodes().contains(code)) {
                    product.qty++;
                    product.addCode(code);
                }
                // The return value of displayObject becomes the read result.
                return mListView.displayObject(product);
            }
        }
        return false;
    }

    @Override
    public boolean onReadRfidDuvetica(String code) {
        // Each unseen tag of valid length becomes its own product built from the tag and two empty
        // strings, with qty raised by one; these tags are not grouped.
        if(mProductList.find(Product.Field.CODE, code) == null && UsCommon.isDuveticaCodeLength(code)) {
            Product product = new Product(code, "", "");
            product.dm_read = System.currentTimeMillis();
            product.addCode(code);
            product.qty++;
            mProductList.add(product);

            return mListView.displayObject(product);
        }
        return false;
    }

    /**
     * failSound adds the fail sound; dialogShow picks a dialog with only a positive button over a
     * toast.
     */
    protected final void toastOrDlgShowWithSound(boolean failSound, boolean dialogShow, String msg) {
        if(failSound) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
        if(dialogShow) {
            UsDlgSimple.build(root).setMsg(msg).removeNegativeButton().show();
        } else {
            UsToast.show(root, msg);
        }
    }
}
