/*
 * Replaces two local stock tables for an inventory order: SCS rows are built from the products
 * picked in the search dialog, and shop rows from a fetched shop-stock response. Each table is
 * deleted before it is filled, so a rerun does not duplicate rows, and progress advances once per
 * shop row only. When both inserts finish, a completion message appears and the form reloads the
 * inventory detail for its current master.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.database.InsertExecuter;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.WmsInventoryMst;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

class ProductStockDownloadTask extends UsAsyncProgress.OnExecuteCallback<Boolean> {

    final Form_Wms_Inventory_Regist_New form;
    final WmsInventoryMst inventoryMst;
    /**
     * Raw List taken from the constructor; each element is used as a Product whose style, color
     * and size must be non-null.
     */
    final List<Product> productList;
    final Response<List<ViewIfRfidSaStockShop>> shopResponse;
    final UsAsyncProgress progress;

    ProductStockDownloadTask(Form_Wms_Inventory_Regist_New form, WmsInventoryMst inventoryMst, List productList, Response<List<ViewIfRfidSaStockShop>> shopResponse, UsAsyncProgress progress) {
        this.form = form;
        this.inventoryMst = inventoryMst;
        this.productList = productList;
        this.shopResponse = shopResponse;
        this.progress = progress;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

        //삭제
        StaticQueryService.VIEW_RFID_STOCK_SCS.delete(inventoryMst.DT_ORDER, inventoryMst.CD_ORDER).execute();
        StaticQueryService.VIEW_RFID_STOCK_SCS.insert(params -> {
            // SCS 보유재고 INSERT
            for (Product product : productList) {
                InsertExecuter.InsertRow row = params.newRow();
                row.add("ORDDATE", inventoryMst.DT_ORDER);
                row.add("ORDNUM", inventoryMst.CD_ORDER);
                // The brand comes from the device setting, not from the product.
                row.add("BRAND", DefSetting.CD_DEPART);
                // The first three characters of the style code become SEASON, so a style shorter
                // than three characters throws StringIndexOutOfBoundsException and ends the task.
                row.add("SEASON", product.style.substring(0, 3));
                row.add("CD_STYLE", product.style);
                row.add("CD_COLOR", product.color);
                row.add("CD_SIZE", product.size);
                row.insert();
            }
        }).execute();

        // Unlike the SCS delete, this one takes no order key; the shop rows are written with
        // setting values for brand and shop instead of order fields.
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
                // One step per shop row; the SCS insert above does not move the progress.
                progress.incrementProgress();
            }
        }).execute();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        UsDlgSimple.build(form.root).setMsg(R.string.msg_download_completed).show();
        form.getWmsInventoryDets(form.wmsInventoryMst);
    }
}
