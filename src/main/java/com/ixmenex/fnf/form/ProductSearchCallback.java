/*
 * Searches the local product table for every combination of the form's selected seasons and items,
 * with the user's search text and an empty brand. It turns each result into a product whose INFO
 * holds the barcode and whose quantity starts at 0, and shows them in a four-column list: style,
 * color, size and barcode. The season and item lists are filled by SeasonSelectListener and
 * ItemSelectListener.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonElement;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ProductSearchCallback extends UsAsync.OnExecuteCallback<List<Product<String>>> {

    final Form_Shop_Inventory_Regist_New form;
    final String dsSearch;
    final UsListView listView;

    ProductSearchCallback(Form_Shop_Inventory_Regist_New form, String dsSearch, UsListView listView) {
        this.form = form;
        this.dsSearch = dsSearch;
        this.listView = listView;
    }

    @Override
    public List<Product<String>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        List<Product<String>> productList = new ArrayList<>();
        // An empty selection becomes a single empty string, so the loops still run once and pass
        // "" as that filter.
        String[] seasonList = form.selectedSeasonList.isEmpty() ? new String[]{""} : form.selectedSeasonList.toArray(new String[form.selectedSeasonList.size() - 1]);
        String[] itemList = form.selectedItemList.isEmpty() ? new String[]{""} : form.selectedItemList.toArray(new String[form.selectedItemList.size() - 1]);

        Product<String> product;
        // One query runs per season/item pair: 2 seasons and 3 items give 6 queries, and the
        // results are concatenated without removing duplicates.
        for (String season : seasonList) {
            for (String item : itemList) {
                for (JsonElement element : StaticQueryService.COMMON.getProductByBrandYearSeason("", season, item, dsSearch).execute()) {
                    product = new Product<>(element);
                    product.INFO = Rest.getString(element, "DS_BARCODE");
                    // Quantity starts at 0 for every search result.
                    product.qty = 0;

                    productList.add(product);
                }
            }
        }

        return productList;
    }

    @Override
    protected void onPostExecute(List<Product<String>> productList) {
        // Rows are added to whatever the list already shows; it is not cleared here.
        Row row;
        for (Product<String> product : productList) {
            row = listView.newRow();
            row.cell(1).setText(product.style);
            row.cell(2).setText(product.color);
            row.cell(3).setText(product.size);
            row.cell(4).setText(product.INFO);
        }

        listView.notifyDataSetChanged();
    }
}
