/*
 * Refreshes the local stock tables from two server responses that have already been fetched. The
 * SCS rows for the given order's date and number are deleted and rewritten from the first
 * response. The shop stock table is cleared completely and rewritten from the second, with the
 * brand and shop taken from the current settings. When done, a completion dialog is shown and the
 * form reloads its inventory details, so the order matters: tables first, then the reload.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.ShopInventoryMst;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockScs;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

// VIEW_RFID_STOCK_SCS 테이블과 VIEW_IF_RFID_SA_STOCK_SHOP 테이블 저장
class DownloadStockCallback extends UsAsyncProgress.OnExecuteCallback<Boolean> {

    final Form_Shop_Inventory_Regist_New form;
    final ShopInventoryMst paramShopInventoryMst;
    /**
     * Both responses are expected to hold successful bodies; they are cast to their row lists
     * without a check.
     */
    final Response scsResponse;
    final Response shopResponse;
    final UsAsyncProgress asyncProgress;

    DownloadStockCallback(Form_Shop_Inventory_Regist_New form, ShopInventoryMst paramShopInventoryMst, Response scsResponse, Response shopResponse, UsAsyncProgress asyncProgress) {
        this.form = form;
        this.paramShopInventoryMst = paramShopInventoryMst;
        this.scsResponse = scsResponse;
        this.shopResponse = shopResponse;
        this.asyncProgress = asyncProgress;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The delete is limited to this order's date and number, so SCS rows of other orders stay
        // in the table.
        StaticQueryService.VIEW_RFID_STOCK_SCS
                .delete(paramShopInventoryMst.DT_ORDER, paramShopInventoryMst.CD_ORDER)
                .execute();

        List<ViewRfidStockScs> scsProductList = (List<ViewRfidStockScs>) scsResponse.body();
        StaticQueryService.VIEW_RFID_STOCK_SCS.insert(param -> {
            InsertExecuter.InsertRow row;
            for (ViewRfidStockScs product : scsProductList) {
                row = param.newRow();
                // Order date and number come from the parameter master, not from the server rows,
                // so every inserted row belongs to that order.
                row.add("ORDDATE", paramShopInventoryMst.DT_ORDER);
                row.add("ORDNUM", paramShopInventoryMst.CD_ORDER);
                row.add("BRAND", product.BRAND);
                row.add("SEASON", product.SEASON);
                row.add("CD_STYLE", product.CD_STYLE);
                row.add("CD_COLOR", product.CD_COLOR);
                row.add("CD_SIZE", product.CD_SIZE);
                row.insert();
            }
        }).execute();

        List<ViewIfRfidSaStockShop> shopProductList = (List<ViewIfRfidSaStockShop>) shopResponse.body();

        // Unlike the SCS table, this table is emptied completely and holds only the latest
        // download.
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP
                .delete()
                .execute();

        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insert(param -> {
            InsertExecuter.InsertRow row;
            for (ViewIfRfidSaStockShop product : shopProductList) {
                row = param.newRow();
                // Brand and shop come from the device settings rather than from the server rows.
                row.add("BRAND", DefSetting.CD_DEPART);
                row.add("CD_SHOP", DefSetting.CD_CUSTOMER);
                row.add("SEASON", product.SEASON);
                row.add("CD_STYLE", product.CD_STYLE);
                row.add("CD_COLOR", product.CD_COLOR);
                row.add("CD_SIZE", product.CD_SIZE);
                row.add("QT_STOCK", product.QT_STOCK);
                row.insert();

                // Progress moves once per shop row only; the SCS insert does not advance it.
                asyncProgress.incrementProgress();
            }
        }).execute();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // 로컬 SqliteDB에 SCS, 재고 정보가 추가되었으니 getShopInventoryDets를 실행하여 DB 재연결
        UsDlgSimple.build(form.root)
                .setMsg(R.string.msg_download_completed)
                .show();

        // The reload uses the form's current master, not the parameter master used for the SCS
        // rows.
        form.getShopInventoryDets(form.shopInventoryMst);
    }
}
