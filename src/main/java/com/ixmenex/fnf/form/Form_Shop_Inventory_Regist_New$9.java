/*
 * Background step that stores a stock query response locally and then reloads the form's inventory
 * details. doInBackground casts the response body to a list and rewrites two tables from it. It
 * first replaces this order's rows in VIEW_RFID_STOCK_SCS, then empties VIEW_IF_RFID_SA_STOCK_SHOP
 * and refills it. The progress bar advances only during the second pass. onPostExecute shows a
 * message dialog and calls getShopInventoryDets with the same master, so the reload reads the rows
 * just written.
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

class Form_Shop_Inventory_Regist_New$9 extends UsAsyncProgress.OnExecuteCallback<Boolean> {
    final Form_Shop_Inventory_Regist_New this$0;
    final UsAsyncProgress val$asyncProgress;
    final Response val$ret;

    Form_Shop_Inventory_Regist_New$9(Form_Shop_Inventory_Regist_New form_Shop_Inventory_Regist_New, Response response, UsAsyncProgress usAsyncProgress) {
        this.this$0 = form_Shop_Inventory_Regist_New;
        this.val$ret = response;
        this.val$asyncProgress = usAsyncProgress;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        final List<ViewIfRfidSaStockShop> list = (List) this.val$ret.body();
        // The delete is limited to this order's date and code, so other orders' rows stay in
        // place; the insert then adds one row per list entry.
        StaticQueryService.VIEW_RFID_STOCK_SCS.delete(this.this$0.shopInventoryMst.DT_ORDER, this.this$0.shopInventoryMst.CD_ORDER).execute();
        StaticQueryService.VIEW_RFID_STOCK_SCS.insert(executer -> {
            for (ViewIfRfidSaStockShop shopInventory : list) {
                InsertExecuter.InsertRow row = executer.newRow();
                row.add("ORDDATE", this.this$0.shopInventoryMst.DT_ORDER);
                row.add("ORDNUM", this.this$0.shopInventoryMst.CD_ORDER);
                row.add("BRAND", DefSetting.CD_DEPART);
                // Season here is the first three characters of the style code, for example
                // "ABC1234" gives "ABC", while the second table stores the entry's own SEASON
                // field.
                row.add("SEASON", shopInventory.CD_STYLE.substring(0, 3));
                row.add("CD_STYLE", shopInventory.CD_STYLE);
                row.add("CD_COLOR", shopInventory.CD_COLOR);
                row.add("CD_SIZE", shopInventory.CD_SIZE);
                row.insert();
            }
        }).execute();
        // delete() takes no key, so the whole table is replaced by this response, not just the
        // current order's share.
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.delete().execute();
        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insert(executer -> {
            for (ViewIfRfidSaStockShop shopInventory : list) {
                InsertExecuter.InsertRow row = executer.newRow();
                row.add("BRAND", DefSetting.CD_DEPART);
                row.add("CD_SHOP", DefSetting.CD_CUSTOMER);
                row.add("SEASON", shopInventory.SEASON);
                row.add("CD_STYLE", shopInventory.CD_STYLE);
                row.add("CD_COLOR", shopInventory.CD_COLOR);
                row.add("CD_SIZE", shopInventory.CD_SIZE);
                row.add("QT_STOCK", shopInventory.QT_STOCK);
                row.insert();
                // One progress step per inserted row, counted only in this second pass.
                this.val$asyncProgress.incrementProgress();
            }
        }).execute();
        // Returns true on the only path that completes; failures leave as thrown exceptions
        // instead.
        return Boolean.valueOf(true);
    }

    @Override
    protected void onPostExecute(Boolean ret) {
        UsDlgSimple.build(this.this$0.root).setMsg("특정상품의 재고가 조회 되었습니다.").show();
        this.this$0.getShopInventoryDets(this.this$0.shopInventoryMst);
    }
}
