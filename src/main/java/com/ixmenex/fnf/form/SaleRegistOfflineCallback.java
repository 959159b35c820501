/*
 * Runs the form's save in the background with the POS-send flag fixed at construction, then on the
 * UI thread shows a saved or a failed message from the result; a null result shows nothing and
 * leaves the form as it is.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class SaleRegistOfflineCallback extends UsAsync.OnExecuteCallback<Boolean> {
    
    final SaleRegistSendCallback parent;
    
    final boolean isPosSend;
    
    SaleRegistOfflineCallback(SaleRegistSendCallback outer, boolean posSend) {
        super();
        this.parent = outer;
        this.isPosSend = posSend;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return parent.form.save(isPosSend);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result != null) {
            if (result) {
                parent.form.toastOrDlgShowWithSound(false, false, "저장 됐습니다.");
                parent.form.onCustomerDepartChanged();
            } else {
                parent.form.toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                // On failure only the list is redrawn; onCustomerDepartChanged runs only after a
                // true result.
                parent.form.mListView.reDraw();
            }
        }
    }
}
