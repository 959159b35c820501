/*
 * Saves an inventory bill in a background task and reports the result on the UI thread.
 * doInBackground deletes any existing master row for the bill and inserts a new one. It then adds
 * detail rows numbered after the bill's current highest line: one row per scanned code not already
 * among the confirmed product's codes, and one quantity row or update per product with a nonzero
 * qty. It returns the master and detail insert counts. onPostExecute shows a dialog for either
 * failure, or on success resets the bill field and reloads master and details.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;

/**
 * 설명 : 재고를 저장한다.
 */
class Form_Wms_Inventory_Regist_New$9 extends UsAsyncProgress.OnExecuteCallback<int[]> {

    /**
     * Shared with the form: the save reads wmsInventoryMst, readProductList and
     * confirmProductList, and changes the qty of confirmed products.
     */
    final Form_Wms_Inventory_Regist_New form;

    final UsAsyncProgress asyncProgress;

    Form_Wms_Inventory_Regist_New$9(Form_Wms_Inventory_Regist_New form, UsAsyncProgress asyncProgress) {
        this.form = form;
        this.asyncProgress = asyncProgress;
    }

    @Override
    public int[] doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // Slot 0 holds the master insert count and slot 1 the detail insert count; both start at
        // zero, so a skipped step reads as a failure.
        int[] result = new int[]{0, 0};


        //마스터가 이미 존재하면 삭제한다.
        StaticQueryService.WMS_INVENTORY_REGIST
                .deleteMaster(form.wmsInventoryMst.DT_BILL, form.wmsInventoryMst.CD_BILL, DefSetting.CD_CUSTOMER)
                .execute();

        // The warehouse column gets DefSetting.CD_CUSTOMER, the same value the delete above used,
        // so the new row replaces the one just removed.
        result[0] = StaticQueryService.WMS_INVENTORY_REGIST
                .insertMaster(insertExecuter -> insertExecuter
                        .newRow()
                        .add("DT_BILL", form.wmsInventoryMst.DT_BILL)
                        .add("CD_BILL", form.wmsInventoryMst.CD_BILL)
                        .add("CD_WAREHOUSE", DefSetting.CD_CUSTOMER)
                        .add("TP_INVENTORY", form.wmsInventoryMst.TP_INVENTORY)
                        .add("DT_ORDER", form.wmsInventoryMst.DT_ORDER)
                        .add("CD_ORDER", form.wmsInventoryMst.CD_ORDER)
                        .add("TP_ORDER", form.wmsInventoryMst.TP_ORDER)
                        .insert())
                .execute();

        // Unless exactly one master row was inserted, details are skipped and result[1] stays 0,
        // which onPostExecute reports as a master failure.
        if ( result[0] != 1 )
            return result;

        //제일큰 라인번호를 구함
        JsonObject maxNoLine = StaticQueryService.WMS_INVENTORY_REGIST
                .getMaxNoLine(form.wmsInventoryMst.DT_BILL, form.wmsInventoryMst.CD_BILL)
                .execute();

        // Rows added through insertExecuter are sent by execute(), and its count becomes
        // result[1].
        result[1] = StaticQueryService.WMS_INVENTORY_REGIST
                .insertDetail(insertExecuter -> {
                    Integer stock = 0;
                    int line = 0;
                    // With no maximum row, numbering starts from 0, so the first new row is 1; if
                    // the highest NO_LINE is 5, the first new row gets 6.
                    if ( maxNoLine != null && !maxNoLine.isJsonNull() )
                        line = Rest.getInt(maxNoLine, "NO_LINE");

                    for ( String key : form.readProductList.keySet() ){
                        // This is null when the scanned product has no confirmed entry, so every
                        // code of that product counts as new.
                        Product savedProduct = form.confirmProductList.get(key);
                        Product readProduct = form.readProductList.get(key);

                        boolean isExist  = false;
                        for ( String code : readProduct.getCodes() ){
                            // Reset for each code so a match found for an earlier code does not
                            // carry over.
                            isExist = false;
                            if ( savedProduct != null ){
                                //이미 저장된 UID 인지 확인
                                for ( String savedCode : savedProduct.getCodes() ){
                                    if ( code.equals(savedCode) ){
                                        isExist = true;
                                        break;
                                    }
                                }
                            }

                            // Only codes not already saved get a row, each with QTY 1; a repeated
                            // code still advances progress but takes no line number.
                            if ( !isExist ) {
                                line++;
                                insertExecuter.newRow()
                                        .add("DT_BILL", form.wmsInventoryMst.DT_BILL)
                                        .add("CD_BILL", form.wmsInventoryMst.CD_BILL)
                                        .add("CD_WAREHOUSE", DefSetting.CD_CUSTOMER)
                                        .add("NO_LINE", line)
                                        .add("CD_STYLE", readProduct.style)
                                        .add("CD_COLOR", readProduct.color)
                                        .add("CD_SIZE", readProduct.size)
                                        .add("CD_UID", code)
                                        .add("QT_STOCK", stock)
                                        .add("QTY", 1)
                                        .insert();

                            }

                            // Progress moves once per scanned code, whether or not a row was
                            // added.
                            asyncProgress.incrementProgress();
                        }

                        // Quantity is handled apart from the per-code rows; a product with qty 0
                        // adds no row and no progress step.
                        if ( readProduct.qty != 0 ){

                            //장바구니에 담긴 아이템을 추가한다.
                            if ( savedProduct  == null ) {
                                // The quantity row has a null CD_UID and carries the whole read
                                // qty.
                                line++;
                                insertExecuter.newRow()
                                        .add("CD_WAREHOUSE", DefSetting.CD_CUSTOMER)
                                        .add("DT_BILL", form.wmsInventoryMst.DT_BILL)
                                        .add("CD_BILL", form.wmsInventoryMst.CD_BILL)
                                        .add("NO_LINE", line)
                                        .add("CD_STYLE", readProduct.style)
                                        .add("CD_COLOR", readProduct.color)
                                        .add("CD_SIZE", readProduct.size)
                                        .add("CD_UID", null)
                                        .add("QT_STOCK", stock)
                                        .add("QTY", readProduct.qty)
                                        .insert();

                            } else {
                                // The update runs inside the callback through its own execute()
                                // and is not counted in result[1]; with saved qty 3 and read qty 2
                                // the row is set to 5.
                                StaticQueryService.WMS_INVENTORY_REGIST
                                        .updateDetail(form.wmsInventoryMst.DT_BILL, form.wmsInventoryMst.CD_BILL, readProduct.style, readProduct.color, readProduct.size, (String)readProduct.INFO, savedProduct.qty+readProduct.qty)
                                        .execute();

                                // Keeps the confirmed product in step with the database, so a
                                // later save adds to 5 rather than to 3.
                                savedProduct.qty += readProduct.qty;
                            }

                            asyncProgress.incrementProgress();
                        }
                    }
                })
                .execute();

        return result;
    }

    @Override
    protected void onPostExecute(int[] result) {
        // A null result ends without any dialog.
        if ( result == null )
            return;
        else if ( result[0] != 1 ) {
            UsDlgSimple.build(form.root)
                    .setTitle(R.string.text_notice)
                    .setMsg(R.string.msg_failed_save_master_data)
                    .removeNegativeButton()
                    .show();
        } else if ( result[1] < 1 ){
            // A detail count below 1 means execute() reported no inserted detail rows.
            UsDlgSimple.build(form.root)
                    .setTitle(R.string.text_notice)
                    .setMsg(R.string.msg_failed_save_detail_data)
                    .removeNegativeButton()
                    .show();
        } else {
            //에디트텍스트에 현재 조회되고 있는 코드를 다시 넣고, 재조회 하자
            CDS cds =  form.etBill.getCDS();

            // Setting the field again with its own code is done so the bill is looked up again;
            // with no current value the field is left alone.
            if ( cds != null ){
                //FIXME : 강제로 다른값을 넣고 재로딩 함
                form.etBill.setCDS(new CDS(cds.getCode(), cds.getCode()));
            }

            // The master is fetched again first, because the detail reload takes the new master as
            // its argument.
            form.wmsInventoryMst = form.getWmsInventoryMst();
            form.getWmsInventoryDets(form.wmsInventoryMst);
        }
    }
}
