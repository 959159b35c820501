/*
 * Builds the contents of a product-picking list dialog: three filter fields above a checkable
 * product table, plus the confirm handler. The season and item fields are read-only and open
 * nested list dialogs from their side buttons. The style field starts a background search on
 * button click or Enter, and the search is skipped while another async task runs. searchProduct
 * clears the table before passing the text and the table to an async callback. On confirm, the
 * checked rows go to another async callback after the outer form's target map is replaced.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.UsListView;

import java.util.HashMap;

class Form_Shop_Inventory_Regist_New$8 implements UsDlgListView.OnLayoutInflateListener {
    final Form_Shop_Inventory_Regist_New this$0;
    Form_Shop_Inventory_Regist_New$8(Form_Shop_Inventory_Regist_New form_Shop_Inventory_Regist_New) {
        this.this$0 = form_Shop_Inventory_Regist_New;
    }
    /**
     * Saved in onLayoutInflated so the style field's listeners can pass the table to
     * searchProduct; it is null until the dialog layout is inflated.
     */
    UsListView productListView;
    UsEditText etSeason;
    UsEditText etItem;
    UsEditText etStyle;

    @Override
    public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
        this.productListView = listView;
        this.etSeason = dlgListView.addView(UsEditText.class);
        this.etSeason.setAllCaps(true);
        this.etSeason.setTitle(R.string.header_season);
        this.etSeason.useSideButton(true);
        // Read-only, so a value can only come from the nested dialog opened by the side button.
        this.etSeason.setReadOnly(true);
        this.etSeason.setOnButtonClickListener(v -> UsDlgListView.build(this$0.root,
                new Form_Shop_Inventory_Regist_New$8$1(this)).setTitle(R.string.header_season).show());

        this.etItem = dlgListView.addView(UsEditText.class);
        this.etItem.setAllCaps(true);
        this.etItem.setTitle(R.string.header_item);
        this.etItem.useSideButton(true);
        this.etItem.setReadOnly(true);
        this.etItem.setOnButtonClickListener(v -> UsDlgListView.build(this$0.root,
                new Form_Shop_Inventory_Regist_New$8$2(this)).setTitle(R.string.header_item).show());

        this.etStyle = dlgListView.addView(UsEditText.class);
        this.etStyle.setAllCaps(true);
        this.etStyle.setTitle(R.string.common_style_and_name);
        this.etStyle.useSideButton(true);
        // Unlike season and item, the style field stays editable so a typed code or scanned
        // barcode can be searched.
        this.etStyle.setOnButtonClickListener(v -> {
            // While a task is running, the request is dropped, so repeated clicks cannot start
            // overlapping searches that each clear and refill the table.
            if(!UsAsync.isRunning()) {
                searchProduct(productListView, this.etStyle.getText().trim());
            }
        });
        this.etStyle.setOnKeyEnterDownListener(barcode -> {
            if(!UsAsync.isRunning()) {
                searchProduct(productListView, barcode.trim());
            }
        });

        // COL04 has width 0 and is hidden, so the barcode stays in each row's data without taking
        // screen space.
        listView.setAdapter(listAdapter -> listAdapter
                .addHeader(DefHeader.Check)
                .addHeader(Header.COL01, Properties.build(R.string.cmn_style_code, 120))
                .addHeader(Header.COL02, Properties.build(R.string.cmn_color, 80))
                .addHeader(Header.COL03, Properties.build(R.string.cmn_size, 80))
                .addHeader(Header.COL04, Properties.build(R.string.header_ds_barcode, 0).setVisible(false)));
    }

    public void searchProduct(UsListView productListView, final String barcode) {
        // Cleared first so rows from an earlier search never mix with the new results.
        productListView.clear();
        UsAsync.execute(this$0.root, new Form_Shop_Inventory_Regist_New$8$3(this, barcode, productListView));
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        final RowList items = listView.getCheckedRow();
        if(items.isEmpty()) {
            UsToast.show(this$0.root, R.string.msg_no_selected);
        } else {
            // A fresh map drops targets from any earlier confirmation, and its initial capacity
            // equals the number of checked rows.
            this$0.mTargetMap = null;
            this$0.mTargetMap = new HashMap<>(items.size());
            UsAsync.execute(this$0.root, new Form_Shop_Inventory_Regist_New$8$4(this, items));
        }
    }
}
