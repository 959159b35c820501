/*
 * Repeats the form's save in the background with the POS-send flag given at construction; a true
 * result shows the saved message and calls onCustomerDepartChanged, false shows the failure
 * message and redraws the list, and null does nothing.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class SaleRegistSendRetryCallback extends UsAsync.OnExecuteCallback<Boolean> {
    final boolean isPosSend;
    final SaleRegistSendCallback parent;

    /**
     * z is the POS-send flag later passed to save.
     */
    SaleRegistSendRetryCallback(SaleRegistSendCallback parent, boolean z) {
        this.parent = parent;
        this.isPosSend = z;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return parent.form.save(isPosSend);
    }

    @Override
    protected void onPostExecute(Boolean arg) {
        if (arg != null) {
            if (arg) {
                parent.form.toastOrDlgShowWithSound(false, false, "저장 됐습니다.");
                parent.form.onCustomerDepartChanged();
            } else {
                parent.form.toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                parent.form.mListView.reDraw();
            }
        }
    }
}
