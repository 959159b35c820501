/*
 * Turns the rows checked in the form's list into style/color/size targets. In the background step,
 * each row is registered with the form and collected into a list. On the UI thread, the form's
 * inventory master is refreshed, stocks are requested for the collected targets, and the form's
 * target-click flag is raised; ConvertRfidCallback checks that flag before filtering converted
 * tags.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class CheckedRowsCallback extends UsAsync.OnExecuteCallback<UsList<Scs>> {
    final Form_Shop_Inventory_Regist_New form;
    final RowList checkedRows;

    CheckedRowsCallback(Form_Shop_Inventory_Regist_New form, RowList checkedRows) {
        this.form = form;
        this.checkedRows = checkedRows;
    }

    @Override
    public UsList<Scs> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        UsList<Scs> targetList = new UsList<>();

        String cdStyle;
        String cdColor;
        String cdSize;
        // Cells 1, 2 and 3 of each checked row hold the style, color and size codes, in that
        // order.
        for (Row row : checkedRows) {
            cdStyle = row.cell(1).getText();
            cdColor = row.cell(2).getText();
            cdSize = row.cell(3).getText();

            // Each row is registered with the form as well as added to the returned list.
            form.setTargetProduct(cdStyle, cdColor, cdSize);

            targetList.add(new Scs(cdStyle, cdColor, cdSize));
        }

        return targetList;
    }

    @Override
    protected void onPostExecute(UsList<Scs> targetList) {
        form.shopInventoryMst = form.getShopInventoryMst();

        // If no rows were checked, the stock request is skipped, but the master is still refreshed
        // and the flag still set.
        if (targetList != null && !targetList.isEmpty()) {
            form.getSpecialProductStocks(targetList);
        }

        // Set even when the list is empty, so later conversions filter against the form's target
        // map.
        form.isClickedTarget = true;
    }
}
