/*
 * Handles the long-press menu of a packing row, which offers to clear that row or every row.
 * Clearing empties the codes and blanks the degree. Rows whose qty is 0 are then removed from
 * mProductList, and rows with a target quantity stay. Either way the scanner buffer is cleared and
 * the list redrawn.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.views.listview.Row;

class PackingClearItemListener extends UsDlgSimple.OnItemClickListener {

    final Row row;
    final Form_Fact_Packing_Regist form;
    PackingClearItemListener(Form_Fact_Packing_Regist form, Row row) {

        this.form = form;
        this.row = row;
    }

    protected int[] res() {
        return new int[]{R.string.common_clear_it, R.string.common_clear_all};
    }

    protected Object[] getTitleResArgs(int resId) {
        // Only "clear it" takes a title argument, the row's product label; "clear all" gets null.
        return resId == R.string.common_clear_it ? new Object[]{row.cell(DefHeader.CD_PROD).getText()} : null;
    }

    protected void onItemClick(int resId, String item) {
        if (resId == R.string.common_clear_all) {
            form.mProductList.forEachIterator((iterator, x) -> {
                x.degree = "";
                ((UsList)x.INFO).clear();
                if (x.qty == 0) {
                    iterator.remove();
                }

            });
        } else if (resId == R.string.common_clear_it) {
            // The tag is the Product set on the row by displayProduct; if it is missing, the item
            // does nothing beyond the clear and redraw below.
            Product p = (Product)this.row.getTag();
            if (p != null) {
                ((UsList)p.INFO).clear();
                p.degree = "";
                if (p.qty == 0) {
                    form.mProductList.remove(p);
                }
            }
        }

        ScannerHelper.Clear();
        form.mListView.reDraw();
    }
}
