/*
 * Rebuilds both local stock tables from a single shop-stock response for the form's current order.
 * The SCS table is rewritten only for that order's date and number, with the season taken from the
 * style code, and the shop stock table is cleared and rewritten in full. Each stock row is also
 * registered as a target product on the form, and the form reloads its inventory details once the
 * tables are written.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

//VIEW_RFID_STOCK_SCS, VIEW_IF_RFID_SA_STOCK_SHOP 테이블로 저장
class SaveStockViewCallback extends UsAsyncProgress.OnExecuteCallback<Boolean> {

    final Form_Shop_Inventory_Regist_New form;
    final Response response;
    final UsAsyncProgress asyncProgress;

    SaveStockViewCallback(Form_Shop_Inventory_Regist_New form, Response response, UsAsyncProgress asyncProgress) {
        this.form = form;
        this.response = response;
        this.asyncProgress = asyncProgress;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The same list feeds both inserts, so both tables get one row per stock record.
        List<ViewIfRfidSaStockShop> shopStocks = (List<ViewIfRfidSaStockShop>) response.body();

        // Only the current order's SCS rows are deleted before the insert.
        StaticQueryService.VIEW_RFID_STOCK_SCS
                .delete(form.shopInventoryMst.DT_ORDER, form.shopInventoryMst.CD_ORDER)
                .execute();

        StaticQueryService.VIEW_RFID_STOCK_SCS.insert(param -> {
            InsertExecuter.InsertRow row;
            for (ViewIfRfidSaStockShop product : shopStocks) {
                row = param.newRow();
                row.add("ORDDATE", form.shopInventoryMst.DT_ORDER);
                row.add("ORDNUM", form.shopInventoryMst.CD_ORDER);
                row.add("BRAND", DefSetting.CD_DEPART);
                // The season is the first three characters of the style, e.g. "ABC123" gives
                // "ABC"; a style shorter than three characters throws and stops the rest of the
                // insert.
                row.add("SEASON", product.CD_STYLE.substring(0, 3));
                row.add("CD_STYLE", product.CD_STYLE);
                row.add("CD_COLOR", product.CD_COLOR);
                row.add("CD_SIZE", product.CD_SIZE);
                row.insert();
            }
        }).execute();

        // The shop stock table is cleared completely, so it holds only this response.
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP
                .delete()
                .execute();

        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insert(param -> {
            InsertExecuter.InsertRow row;
            for (ViewIfRfidSaStockShop product : shopStocks) {
                row = param.newRow();
                row.add("BRAND", DefSetting.CD_DEPART);
                row.add("CD_SHOP", DefSetting.CD_CUSTOMER);
                row.add("SEASON", product.SEASON);
                row.add("CD_STYLE", product.CD_STYLE);
                row.add("CD_COLOR", product.CD_COLOR);
                row.add("CD_SIZE", product.CD_SIZE);
                row.add("QT_STOCK", product.QT_STOCK);
                row.insert();

                // Every stock row is registered as a target, so the form's targets grow with the
                // size of the response.
                form.setTargetProduct(product.CD_STYLE, product.CD_COLOR, product.CD_SIZE);

                // Progress moves once per shop stock row.
                asyncProgress.incrementProgress();
            }
        }).execute();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // 로컬 SqlLite DB에 SCS 재고 정보가 추가되었으니 getShopInventoryDets를 실행하여 DB 연결
        UsDlgSimple.build(form.root)
                .setMsg("매장 재고 정보가 조회 되었습니다.")
                .show();

        // The reload runs after both tables are written, so it reads the refreshed data.
        form.getShopInventoryDets(form.shopInventoryMst);
    }
}
