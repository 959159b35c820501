/*
 * Loads the margin-type codes (code master type "MT") in the background into form.mSpnTpMargin. It
 * then selects the entry displayed as "정상" and refreshes the form's local bill. If no codes
 * arrive, it only shows a notice asking the user to download.
 */
package com.ixmenex.fnf.form;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Sale_Regist_margin_load extends UsAsync.OnExecuteCallback<JsonArray> {
    
    final Form_Shop_Sale_Regist form;
    
    Form_Shop_Sale_Regist_margin_load(Form_Shop_Sale_Regist outer) {
        super();
        this.form = outer;
    }

    @Override
    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return DefStaticQueryService.CMN.getCodeMstByType("MT").execute();
    }

    @Override
    protected void onPostExecute(JsonArray result) {
        // Null and empty results are treated alike; refreshLocalBill is not called in that case.
        if (result == null || result.size() <= 0) {
            UsDlgSimple.build(form.root)
                    .removeNegativeButton()  // 취소 버튼 제거
                    .setTitle("알림").setMsg("마진구분을 불러오지 못했습니다.\n다운로드 받아주세요.").show();
        } else {
            for (JsonElement element : result) {
                // Each element becomes a CDS built from its CD_CODE and DS_CODE fields.
                form.mSpnTpMargin.add(new CDS(element, "CD_CODE", "DS_CODE"));
            }
            // Picks the entry by its display text through the silent setter, and only then
            // refreshes the bill.
            form.mSpnTpMargin.setSilentlyBy(CDS.Type.DISPLAY, "정상");
            form.refreshLocalBill();
        }
    }
}
