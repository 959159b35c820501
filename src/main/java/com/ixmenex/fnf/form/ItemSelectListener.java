/*
 * Fills a checkable dialog list with the item codes of type "IT", fetched from the inventory
 * service, showing each code with its display text. When the user confirms, the form's selected
 * item list is replaced by the checked codes, which ProductSearchCallback later uses as a search
 * filter, and the codes are shown in the text field joined by "/".
 */
package com.ixmenex.fnf.form;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.ShopInventoryService;

import org.apache.commons.lang3.StringUtils;

class ItemSelectListener implements UsDlgListView.OnLayoutInflateListener {

    final Form_Shop_Inventory_Regist_New form;
    final TextView etItem;

    ItemSelectListener(Form_Shop_Inventory_Regist_New form, TextView etItem) {
        this.form = form;
        this.etItem = etItem;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // Column 0 is the check box, so the code and display text end up in cells 1 and 2.
        listView.setAdapter(adapter -> adapter
                .addHeader(DefHeader.Check)
                .addHeader(Header.COL01, Properties.build(R.string.common_code, 100))
                .addHeader(Header.COL02, Properties.build(R.string.common_display, 150)));

        // The rows are loaded asynchronously after the dialog is laid out; if the service returns
        // null, the list stays empty.
        ShopInventoryService.getCodeMstByType(form.root, "IT", (array) -> {
            if (array != null) {
                for (JsonElement element : array) {
                    Row row = listView.newRow();
                    row.cell(1).setText(Rest.getString(element, "CD_CODE"));
                    row.cell(2).setText(Rest.getString(element, "DS_CODE"));
                }

                listView.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        // The earlier selection is cleared first, so confirming with nothing checked leaves the
        // list and the field empty.
        form.selectedItemList.clear();

        for (Row row : listView.getCheckedRow()) {
            form.selectedItemList.add(row.cell(1).getText());
        }

        // For example, checked codes "A" and "B" are shown as "A/B".
        etItem.setText(StringUtils.join(form.selectedItemList, "/"));
    }
}
