/*
 * Turns the checked rows of the search list into Product objects and starts the form's stock
 * download with them. Each product takes style, color and size from cells 1 to 3 and the barcode
 * from the hidden cell 4, with quantity 0. With no rows checked, the download still starts, with
 * an empty list.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.domain.Product;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ProductSelectTask extends UsAsync.OnExecuteCallback<List<Product<String>>> {

    final UsListView listView;
    final ProductSearchLayoutListener layout;

    ProductSelectTask(ProductSearchLayoutListener layout, UsListView listView) {
        this.layout = layout;
        this.listView = listView;
    }

    @Override
    public List<Product<String>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

        List<Product<String>> productList = new ArrayList<>();

        for (Row row : listView.getCheckedRow()) {
            String DS_BARCODE = row.cell(4).getText();

            Product<String> product = new Product<>();
            product.style = row.cell(1).getText();
            product.color = row.cell(2).getText();
            product.size = row.cell(3).getText();
            product.INFO = DS_BARCODE;
            product.qty = 0;

            productList.add(product);
        }
        return productList;
    }

    @Override
    protected void onPostExecute(List<Product<String>> productList) {
        // The form's inventory master is fetched again first and then passed to
        // downloadViewRfidStocks, so the download works with the master as it is now.
        layout.form.wmsInventoryMst = layout.form.getWmsInventoryMst();
        layout.form.downloadViewRfidStocks(layout.form.wmsInventoryMst, productList);
    }
}
