/*
 * Runs a product master query for every pairing of the chosen season codes and item codes together
 * with the search text, then fills the result list. doInBackground builds Product objects off the
 * UI thread, and onPostExecute writes one row per product into the columns set up by
 * ProductSearchLayoutListener, with the barcode going to the hidden fourth cell.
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

class ProductSearchTask extends UsAsync.OnExecuteCallback<List<Product<String>>> {

    /**
     * Style or name text, already trimmed by the caller.
     */
    final String dsSearch;

    final UsListView listView;
    final ProductSearchLayoutListener layout;

    ProductSearchTask(ProductSearchLayoutListener layout, String dsSearch, UsListView listView) {
        this.layout = layout;
        this.dsSearch = dsSearch;
        this.listView = listView;
    }

    @Override
    public List<Product<String>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

        //시즌
        String[] brands = layout.form.selectedSeasonList.size() == 0
                ? new String[]{""}
                : layout.form.selectedSeasonList.toArray(new String[layout.form.selectedSeasonList.size() - 1]);
        //아이템
        String[] seasons = layout.form.selectedItemList.size() == 0
                ? new String[]{""}
                : layout.form.selectedItemList.toArray(new String[layout.form.selectedItemList.size() - 1]);
        //MASTER DATA 대상 조회
        List<Product<String>> productList = new ArrayList<>();

        // The brand variable walks the season codes and season walks the item codes. Two seasons
        // and three items give six queries, and their rows are appended in order with duplicates
        // kept. The first query argument is always an empty string.
        for (String brand : brands) {
            for (String season : seasons) {
                for (JsonElement element : StaticQueryService.COMMON.getProductByBrandYearSeason("", brand, season, dsSearch).execute()) {
                    Product<String> product = new Product<>(element);
                    // The barcode is kept in INFO so it can land in the hidden column; qty starts
                    // at 0.
                    product.INFO = Rest.getString(element, "DS_BARCODE");
                    product.qty = 0;
                    productList.add(product);
                }
            }
        }
        return productList;
    }

    @Override
    protected void onPostExecute(List<Product<String>> productList) {
        // Cell numbers follow the header order: 1 style, 2 color, 3 size, 4 hidden barcode.
        for (Product<String> product : productList) {
            Row row = listView.newRow();
            row.cell(1).setText(product.style);
            row.cell(2).setText(product.color);
            row.cell(3).setText(product.size);
            row.cell(4).setText(product.INFO);
        }
        listView.notifyDataSetChanged();
    }
}
