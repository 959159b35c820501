/*
 * Replaces two local stock tables for an inventory order from two fetched responses: SCS stock
 * rows tied to the order's date and number, and shop stock rows. It works like
 * ProductStockDownloadTask, except that the SCS rows come from the server response with their own
 * brand and season rather than from picked products. Each table is deleted and then filled,
 * progress advances per shop row, and on completion a message is shown and the form reloads its
 * detail.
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
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.model.WmsInventoryMst;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

class RfidStockDownloadTask extends UsAsyncProgress.OnExecuteCallback<Boolean> {

    final Form_Wms_Inventory_Regist_New form;
    final WmsInventoryMst inventoryMst;
    final Response<List<ViewRfidStockScs>> scsResponse;
    final Response<List<ViewIfRfidSaStockShop>> shopResponse;
    final UsAsyncProgress progress;

    RfidStockDownloadTask(Form_Wms_Inventory_Regist_New form, WmsInventoryMst inventoryMst, Response<List<ViewRfidStockScs>> scsResponse, Response<List<ViewIfRfidSaStockShop>> shopResponse, UsAsyncProgress progress) {
        this.form = form;
        this.inventoryMst = inventoryMst;
        this.scsResponse = scsResponse;
        this.shopResponse = shopResponse;
        this.progress = progress;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

        //삭제
        StaticQueryService.VIEW_RFID_STOCK_SCS.delete(inventoryMst.DT_ORDER, inventoryMst.CD_ORDER).execute();
        StaticQueryService.VIEW_RFID_STOCK_SCS.insert(params -> {
            // SCS 보유재고 INSERT
            for (ViewRfidStockScs scs : scsResponse.body()) {
                InsertExecuter.InsertRow row = params.newRow();
                row.add("ORDDATE", inventoryMst.DT_ORDER);
                row.add("ORDNUM", inventoryMst.CD_ORDER);
                row.add("BRAND", scs.BRAND);
                row.add("SEASON", scs.SEASON);
                row.add("CD_STYLE", scs.CD_STYLE);
                row.add("CD_COLOR", scs.CD_COLOR);
                row.add("CD_SIZE", scs.CD_SIZE);
                row.insert();
            }
        }).execute();

        //삭제
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.delete().execute();
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insert(params -> {
            // SHOP 재고 테이블 INSERT
            for (ViewIfRfidSaStockShop shop : shopResponse.body()) {
                InsertExecuter.InsertRow row = params.newRow();
                row.add("BRAND", DefSetting.CD_DEPART);
                row.add("CD_SHOP", DefSetting.CD_CUSTOMER);
                row.add("SEASON", shop.SEASON);
                row.add("CD_STYLE", shop.CD_STYLE);
                row.add("CD_COLOR", shop.CD_COLOR);
                row.add("CD_SIZE", shop.CD_SIZE);
                row.add("QT_STOCK", shop.QT_STOCK);
                row.insert();
                // Progress moves once per shop row only, so its total reflects shop rows.
                progress.incrementProgress();
            }
        }).execute();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        UsDlgSimple.build(form.root).setMsg(R.string.msg_download_completed).show();
        // Runs only after doInBackground returns, so both tables are written before the detail
        // reload begins.
        form.getWmsInventoryDets(form.wmsInventoryMst);
    }
}
