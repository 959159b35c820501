/*
 * Configures the product list of the packing form: a column for the product label, one for the
 * composition quantity and one for the inspected count. Long-pressing a row opens a choice dialog.
 * The hooks for converting codes and handling failed codes pass straight to the form.
 * displayProduct draws and colours one row per product, and onDrawEnd shows the total number of
 * codes on the count view.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;

import org.apache.commons.lang3.StringUtils;

class Form_Fact_Packing_Regist$4 extends UsListView.OnProductAdapterInitialize<UsList<Uid<String>>> {
    final Form_Fact_Packing_Regist form;

    Form_Fact_Packing_Regist$4(Form_Fact_Packing_Regist form, ProductList mProductList, UsCountView mCountView) {
        super(mProductList, mCountView);
        this.form = form;
    }

    public UsList<String> getConvertUidList() {
        return this.form.onGetConvertUidList();
    }

    public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> convertSdcsList) {
        this.form.onGetCallbackConvertAction(convertSdcsList);
    }

    public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
        return this.form.onGetFailedCodeListExceptAction();
    }

    public void onInitialize(UsListAdapter adapter) {
        adapter.addHeader(DefHeader.CD_PROD, Properties.build().setGravity(17).setWidth(230)).addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.common_composition_qty)).addHeader(DefHeader.QT_INSP).setOnRowLongClickListener((row) -> {
            UsDlgSimple.build(this.form.root).setItems(new Form_Fact_Packing_Regist$4$1(this, row)).setNegativeButton().show();
            return true;
        }).isHaveFooter(true).isSelectRow(true);
    }

    public void displayProduct(UsListAdapter adapter, Product<UsList<Uid<String>>> product) {
        // An existing row is reused. QT_TARGET and the tag are set only when the row is first
        // created, so a later change to qty does not reach a row that already exists.
        Row row = adapter.row(product);
        if (row == null) {
            row = adapter.newRow();
            row.cell(DefHeader.QT_TARGET).setIntText(Integer.valueOf(product.qty));
            row.setTag(product);
        }

        // For example, style A, color RED, size M and degree 1 give "A-RED-M-1"; with a blank
        // degree the label is "A-RED-M".
        row.cell(DefHeader.CD_PROD).setText(product.style + "-" + product.color + "-" + product.size + (StringUtils.isBlank(product.degree) ? "" : "-" + product.degree));
        // The inspected count is the number of codes on the product, not its qty.
        row.cell(DefHeader.QT_INSP).setIntText(Integer.valueOf(((UsList)product.INFO).size()));
        // Error colour is used in three cases: qty 0 unless the assortment type is "M"; a blank
        // color or size; or, under "M", a degree that is set and differs from a non-blank
        // CD_GROUPPO.
        if (product.qty == 0 && !StringUtils.equals(form.TP_ASSORT, "M")) {
            row.setErrorBackgroundColor();
        } else if (!StringUtils.isBlank(product.color) && !StringUtils.isBlank(product.size)) {
            if (StringUtils.equals(form.TP_ASSORT, "M") && !StringUtils.isBlank(product.degree) && !StringUtils.isBlank(form.CD_GROUPPO) && !StringUtils.equals(product.degree, form.CD_GROUPPO)) {
                row.setErrorBackgroundColor();
            } else {
                row.setNormalBackgroundColor();
            }
        } else {
            row.setErrorBackgroundColor();
        }

    }

    public void onDrawEnd() {
        // The total is the number of codes over all rows; for example, rows holding 3 and 2 codes
        // give 5.
        form.mCountView.setTotal(form.mProductList.sum((x) -> {
            return ((UsList)x.INFO).size();
        }));
    }

}
