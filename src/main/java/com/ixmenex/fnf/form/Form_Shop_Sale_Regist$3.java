/*
 * Configures the shop sale form's product list and keeps it in step with form.mProductList.
 * getConvertUidList collects codes for conversion. onCallbackConvertAction fills in a product's
 * style details, or merges the product into a matching one. The failed-code action strips codes
 * that could not be converted. displayProduct draws one row per product, onReDrawAll redraws every
 * product, and onDrawEnd sets the count view to the summed quantity. A long press opens either the
 * generic tag edit dialog or the quantity dialog.
 */
package com.ixmenex.fnf.form;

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

import org.apache.commons.lang3.StringUtils;

class Form_Shop_Sale_Regist$3 extends UsListView.OnProductAdapterInitialize<Info_UidTid> {
    
    final Form_Shop_Sale_Regist form;
    
    Form_Shop_Sale_Regist$3(Form_Shop_Sale_Regist outer, ProductList lst, UsCountView cv) {
        super(lst, cv);
        this.form = outer;
    }

    @Override
    public UsList<String> getConvertUidList() {
        UsList<String> codes = new UsList<>();
        for (Product<Info_UidTid> p : form.mProductList) {
            for (String code : p.getCodes()) {
                // A code is skipped when it starts with "88" or when its product already has a
                // colour or size. For example, a product with blank colour and size sends all its
                // codes except those starting with "88".
                if (code.startsWith("88") || !StringUtils.isBlank(p.color) || !StringUtils.isBlank(p.size)) continue;
                codes.add(code);
            }
        }
        return codes;
    }

    @Override
    public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> list) {
        for (Sdcs<UsList<String>> s : list) {
            // Results without a style are ignored, leaving those products as they were.
            if (StringUtils.isBlank(s.CD_STYLE)) continue;
            for (String code : s.INFO) {
                Product<Info_UidTid> p = form.mProductList.find(Product.Field.CODE, code);
                if (p == null) continue;
                // A merge target is a different product with the same style, degree, colour and
                // size, and the same INFO TEMP0 and TEMP1 values. Products differing in either
                // INFO field therefore stay separate.
                Product<Info_UidTid> np = (Product<Info_UidTid>) form.mProductList.find(other ->
                        other != p &&
                        StringUtils.equals(other.style, s.CD_STYLE) &&
                        StringUtils.equals(other.degree, s.DS_DEGREE) &&
                        StringUtils.equals(other.color, s.CD_COLOR) &&
                        StringUtils.equals(other.size, s.CD_SIZE) &&
                        StringUtils.equals(((Info_UidTid) other.INFO).TEMP0, ((Info_UidTid) p.INFO).TEMP0) &&
                        StringUtils.equals(((Info_UidTid) other.INFO).TEMP1, ((Info_UidTid) p.INFO).TEMP1));
                // With no match, p takes the converted attributes itself.
                if (np == null) {
                    p.style = s.CD_STYLE;
                    p.degree = s.DS_DEGREE;
                    p.color = s.CD_COLOR;
                    p.size = s.CD_SIZE;
                } else {
                    // The merged product's quantity and codes are carried over whole.
                    np.qty += p.qty;
                    for (String c : p.getCodes()) {
                        np.addCode(c);
                    }
                    // The uidTids entries move too, so np keeps every tag of both. For example, np
                    // at qty 2 and p at qty 3 leave one product at qty 5.
                    np.INFO.uidTids.addAll(p.INFO.uidTids);
                    form.mProductList.remove(p);
                }
            }
        }
    }

    @Override
    public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        return failedList -> {
            for (String code : failedList) {
                Product<Info_UidTid> p = form.mProductList.find(Product.Field.CODE, code);
                if (p == null) continue;
                // Each failed code is removed from its product, and a product left with no codes
                // is dropped. The view is redrawn once after the loop.
                p.getCodes().remove(code);
                if (p.getCodes().size() == 0) {
                    form.mProductList.remove(p);
                }
            }
            form.mListView.reDraw();
        };
    }

    @Override
    public void onInitialize(UsListAdapter adapter) {
        adapter.addHeader(DefHeader.Index)
                .addHeader(DefHeader.CD_PROD)
                .addHeader(DefHeader.TEMP0, Properties.build().setTitleRes(R.string.common_am_tag).setWidth(80).setVisible(false).setTextReplaceListener((row, header) -> UsCommon.convertPriceWithFormatter(row.cell(DefHeader.TEMP0).getAsInt())))
                .addHeader(DefHeader.TEMP1, Properties.build().setVisible(false))
                .addHeader(DefHeader.TEMP2, Properties.build().setWidth(100).setTitleRes(R.string.common_tp_margin))
                .addHeader(DefHeader.QTY)
                .setOnRowSelctedChangeListener((row, sel) -> {
                    // Selecting a row sets mSpnTpMargin silently from the row's TEMP1 cell; a
                    // blank cell leaves the spinner unchanged.
                    if (StringUtils.isBlank(sel.cell(DefHeader.TEMP1).getText())) return;
                    form.mSpnTpMargin.setSilentlyBy(CDS.Type.CODE, sel.cell(DefHeader.TEMP1).getText());
                })
                .setOnRowLongClickListener(row -> {
                    // The long-pressed row becomes the selection before any dialog opens. A row
                    // without a product tag returns false and opens nothing.
                    form.mListView.setSelectedRow(row);
                    form.mListView.notifyDataSetChanged();
                    Product<Info_UidTid> p = (Product<Info_UidTid>) row.getTag();
                    if(p == null) return false;
                    // Rows holding a code that starts with "88" are edited through the quantity dialog
                    if(p.INFO.uidTids.find(m -> m.CD_UID.startsWith("88")) == null) {
                        DefStaticDlg.modifyOrDeleteRowProductTag(form.root, form.mListView, row, form.mProductList, true);
                    } else {
                        UsDlgModify.build(form.root, new Form_Shop_Sale_Regist$3$1(this, row, p))
                        .setPositiveButtonTitle(R.string.common_modify)
                        .setNeutralButton(R.string.common_delete)
                        .show();
                    }
                    return true;
                })
                .isSelectRow(true)
                .isHaveFooter(true);
    }

    @Override
    public void displayProduct(UsListAdapter adapter, Product<Info_UidTid> p) {
        Row row = adapter.row(p);
        // A row is created only for a product that has none. Later calls refresh only the INFO
        // cells, the quantity and the background. The hidden TEMP0 cell gets the fixed text
        // "130000" only when the row is created.
        if (row == null) {
            row = adapter.newRow();
            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p));
            row.cell(DefHeader.TEMP0).setText("130000");
            row.setTag(p);
        }
        row.cell(DefHeader.TEMP1).setText(p.INFO.TEMP0);
        row.cell(DefHeader.TEMP2).setText(p.INFO.TEMP1);
        row.cell(DefHeader.QTY).setIntText(p.qty);
        // A blank colour or size gives the row the error background, so products that conversion
        // has not filled in stand out.
        if(StringUtils.isBlank(p.color) || StringUtils.isBlank(p.size)) {
            row.setErrorBackgroundColor();
        } else {
            row.setNormalBackgroundColor();
        }
    }

    @Override
    public void onReDrawAll(UsListAdapter adapter) {
        // The parent's redraw runs first, then every product in mProductList is drawn through
        // displayProduct.
        super.onReDrawAll(adapter);
        for (Product<Info_UidTid> p : form.mProductList) {
            displayProduct(adapter, p);
        }
    }

    @Override
    public void onDrawEnd() {
        // The total is the sum of qty over all products, e.g. products at 2 and 3 give 5.
        form.mCountView.setTotal(form.mProductList.sum(i -> i.qty));
    }
}
