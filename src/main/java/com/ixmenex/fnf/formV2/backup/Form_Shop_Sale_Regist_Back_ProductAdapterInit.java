/*
 * Drives the product list of the sale form, from tag conversion through display and editing.
 * getConvertUidList gathers codes whose products have no colour or size yet. The conversion result
 * comes back through onCallbackConvertAction, which fills in those attributes or merges
 * duplicates. Failed codes are stripped out through onFailedCodeListExceptAction. Both this class
 * and the modify dialog it opens work directly on the form's shared mProductList and mListView.
 * Each redraw repaints every product and then pushes the summed quantity to the count view.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info_UidTid;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.utils.UsCommon;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

class Form_Shop_Sale_Regist_Back_ProductAdapterInit extends UsListView.OnProductAdapterInitialize<Info_UidTid> {
    final Form_Shop_Sale_Regist_Back back;

    Form_Shop_Sale_Regist_Back_ProductAdapterInit(Form_Shop_Sale_Regist_Back back, ProductList pdList, UsCountView countView) {
        super(pdList, countView);
        this.back = back;
    }

    @Override
    public UsList<String> getConvertUidList() {
        // A code is sent for conversion only when it lacks the "88" prefix and its product has
        // both colour and size blank.
        UsList<String> uids = new UsList<>();
        for (Product pd : back.mProductList) {
            for (String uid : (List<String>) pd.getCodes()) {
                if (!uid.startsWith("88") && StringUtils.isBlank(pd.color) && StringUtils.isBlank(pd.size)) {
                    uids.add(uid);
                }
            }
        }
        return uids;
    }

    @Override
    public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> allTags) {
        for (Sdcs<UsList<String>> sdcs : allTags) {
            // Results without a style code carry nothing to apply and are skipped.
            if (StringUtils.isBlank(sdcs.CD_STYLE)) {
                continue;
            }

            for (String uid : sdcs.INFO) {
                Product p = back.mProductList.find(Product.Field.CODE, uid);
                if (p != null) {
                    // A match is a different product with identical style, degree, colour and size
                    // and the same two INFO keys, so products of one item with different margin
                    // values stay separate.
                    Product eq = (Product) back.mProductList.find(o -> o != p && StringUtils.equals(o.style, sdcs.CD_STYLE) && StringUtils.equals(o.degree, sdcs.DS_DEGREE)
                            && StringUtils.equals(o.color, sdcs.CD_COLOR) && StringUtils.equals(o.size, sdcs.CD_SIZE)
                            && StringUtils.equals(((Info_UidTid) o.INFO).TEMP0, ((Info_UidTid) p.INFO).TEMP0)
                            && StringUtils.equals(((Info_UidTid) o.INFO).TEMP1, ((Info_UidTid) p.INFO).TEMP1));
                    // With no match, the converted attributes are written onto p, which then stops
                    // being sent for conversion and is no longer drawn as an error.
                    if (eq == null) {
                        p.style = sdcs.CD_STYLE;
                        p.degree = sdcs.DS_DEGREE;
                        p.color = sdcs.CD_COLOR;
                        p.size = sdcs.CD_SIZE;
                    } else {
                        // Match: qty rises by p.qty, eq takes all of p's codes and uidTids, and
                        // p is removed.
                        eq.qty += p.qty;
                        for (String code : (List<String>) p.getCodes()) {
                            eq.addCode(code);
                        }
                        ((Info_UidTid) eq.INFO).uidTids.addAll(((Info_UidTid) p.INFO).uidTids);
                        back.mProductList.remove(p);
                    }
                }
            }
        }
    }

    @Override
    public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        return failUidList -> {
            for (String uid : failUidList) {
                Product p = back.mProductList.find(Product.Field.CODE, uid);
                if (p != null) {
                    // Only the failed code is dropped; a product keeps the rest of its codes and
                    // disappears only once it has none.
                    p.getCodes().remove(uid);
                    if (p.getCodes().size() == 0) {
                        back.mProductList.remove(p);
                    }
                }
            }
            back.mListView.reDraw();
        };
    }

    @Override
    public void onInitialize(UsListAdapter adapter) {
        adapter.addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_PROD)
                .addHeader(DefHeader.TEMP0, Properties.build().setTitleRes(R.string.common_am_tag).setWidth(80).setVisible(false).setTextReplaceListener((row, p) -> UsCommon.convertPriceWithFormatter(row.cell(DefHeader.TEMP0).getAsInt())))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setWidth(100).setTitleRes(R.string.common_tp_margin))
                .addHeader(DefHeader.QTY)
                //선택 행이 변경될 때
               .setOnRowSelctedChangeListener((beforeRow, row) -> {
                    // Rows with no margin code leave the spinner as it is; otherwise the spinner
                    // is moved silently to the row's code.
                    if(StringUtils.isBlank(row.cell(DefHeader.TEMP1).getText())) {
                        return;
                    }
                    back.mSpnTpMargin.setSilentlyBy(CDS.Type.CODE, row.cell(DefHeader.TEMP1).getText());
                })
                .setOnRowLongClickListener(row -> {
                    // The long-pressed row is selected first, so the dialog edits the row the user
                    // sees highlighted.
                    back.mListView.setSelectedRow(row);
                    back.mListView.notifyDataSetChanged();

                    Product pd = (Product) row.getTag();
                    if (pd == null) {
                        // Returning false leaves the long press unhandled when the row has no
                        // product tag.
                        return false;
                    }
                    //수정화면 표시
                    if (((Info_UidTid) pd.INFO).uidTids.find(uid -> uid.CD_UID.startsWith("88")) != null) {
                        UsDlgModify.build(back.root, new Form_Shop_Sale_Regist_Back_ProductModifyListener(this,row, pd))
                                .setPositiveButtonTitle(R.string.common_modify)
                                .setNeutralButton(R.string.common_delete)
                                .show();
                    } else {
                        DefStaticDlg.modifyOrDeleteRowProductTag(back.root, back.mListView, row, back.mProductList, true);
                    }
                    return true;
                })
                .isSelectRow(true)
                .isHaveFooter(true);
    }

    @Override
    public void displayProduct(UsListAdapter adapter, final Product<Info_UidTid> p) {
        Row row = adapter.row(p);
        // A row is created only the first time a product is shown; later calls update that same
        // row in place.
        if (row == null) {
            row = adapter.newRow();
            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
            // This fixed TEMP0 value is written only when the row is created, so later redraws
            // leave it unchanged.
            row.cell(DefHeader.TEMP0).setText("130000");

            row.setTag(p);
        }
        // The two INFO values are refreshed on every call, so edits to the product appear on the
        // next display.
        row.cell(DefHeader.TEMP1).setText(p.INFO.TEMP0);
        row.cell(DefHeader.TEMP2).setText(p.INFO.TEMP1);
        row.cell(DefHeader.QTY).setIntText(p.qty);

        // A row is painted as an error while either colour or size is missing.
        if (StringUtils.isBlank(p.color) || StringUtils.isBlank(p.size)) {
            row.setErrorBackgroundColor();
        } else {
            row.setNormalBackgroundColor();
        }
    }

    @Override
    public void onReDrawAll(UsListAdapter adapter) {
        // The superclass runs first, and then each product in the list is repainted through
        // displayProduct.
        super.onReDrawAll(adapter);
        for (Product<Info_UidTid> p : back.mProductList) {
            displayProduct(adapter, p);
        }
    }

    @Override
    public void onDrawEnd() {
        // The total is the sum of quantities across products, not the number of rows.
        back.mCountView.setTotal(back.mProductList.sum(p -> p.qty));
    }
}
