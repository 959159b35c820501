/*
 * Runs lookups shared by several work screens through UsAsync and applies the results when they
 * finish. getWorkTypeList reads the work-type list for a work's business name and hands it to a
 * callback. getInventoryStock picks the matching products from a list, runs the stock search for
 * them, and writes each returned stock quantity into the stock cell of the row whose tag equals
 * that product's code.
 */
package com.ixmenex.common.utils.code;

import android.content.Context;

import com.google.gson.JsonArray;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckable;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * <pre>
 * File : DefStaticAsync.java
 * Desc : 여러 업무에서 쓰는 조회 (백그라운드 실행 후 화면에 반영)
 * </pre>
 */
public class DefStaticAsync {

    /**
     * 업무의 작업유형 목록 조회 (로컬 DB), 조회 후 onLoaded 호출
     */
    public static void getWorkTypeList(Context context, OnlineCheckable work, Action.P1<JsonArray> onLoaded) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The work's business name selects which list is read.
                return DefStaticQueryService.CMN.getWorkTypeList(work.getBusinessName()).execute();
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                // A null result skips the callback entirely, so callers get no call at all in that
                // case.
                if (array != null) {
                    onLoaded.apply(array);
                }
            }
        });
    }

    /**
     * 목록의 상품 중 품번(컬러, 사이즈는 입력된 경우만)이 같은 상품의 자기 매장 재고를 조회하여 재고 컬럼에 표시
     */
    public static void getInventoryStock(MenuActivity root, UsListView listView, ProductList<Info_Qty> productList, String style, String color, String size) {
        // An empty color or size acts as a wildcard: style A1 with empty color and size 95 selects
        // every A1 product in size 95, whatever its color.
        ProductList<Info_Qty> targets = new ProductList<>(productList.findAll(p -> StringUtils.equals(p.style, style)
                && (StringUtils.isEmpty(color) || StringUtils.equals(p.color, color))
                && (StringUtils.isEmpty(size) || StringUtils.equals(p.size, size))));

        UsCommon.searchStock(root, targets, true, false, shops -> {
            for (Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shops) {
                for (Scs<Apply<StockSalePrice>> scs : shop.INFO) {
                    // Rows are matched by a tag that is style, color and size joined with no
                    // separator, e.g. A1 + BK + 95 gives A1BK95.
                    String productCode = scs.CD_STYLE + scs.CD_COLOR + scs.CD_SIZE;
                    Row row = listView.row(r -> productCode.equals(r.getTag()));
                    // Results with no matching row or no stock data leave the row as it was.
                    if (row != null && scs.INFO != null && scs.INFO.INFO != null) {
                        row.cell(DefHeader.QT_STOCK).setIntText(scs.INFO.INFO.QT_STOCK);
                    }
                }
            }
            // One refresh after all cells are written, instead of one per row.
            listView.notifyDataSetChanged();
        });
    }
}
