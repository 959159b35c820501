package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

/**
 * Runs save on a background thread and reports the result on completion.
 */
class Form_Shop_Sale_Regist_Back_SaveCallback extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Sale_Regist_Back_SaveAction owner;
    final boolean isPosSend;

    Form_Shop_Sale_Regist_Back_SaveCallback(Form_Shop_Sale_Regist_Back_SaveAction owner, boolean isPosSend) {
        this.owner = owner;
        this.isPosSend = isPosSend;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return owner.back.save(isPosSend);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null result shows nothing. Success reloads through onCustomerDepartChanged; failure
        // keeps the products and redraws the list.
        if (success != null) {
            if (success) {
                owner.back.toastOrDlgShowWithSound(false, false, "저장 됐습니다.");
                owner.back.onCustomerDepartChanged();
            } else {
                owner.back.toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                owner.back.mListView.reDraw();
            }
        }
    }
}
