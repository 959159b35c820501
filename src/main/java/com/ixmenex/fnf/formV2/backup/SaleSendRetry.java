/*
 * Runs the form's save again in the background using the POS-send flag fixed at construction; on
 * true it shows the saved message and calls onCustomerDepartChanged, on false it shows the failure
 * message and redraws the list, and on null it shows nothing.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class SaleSendRetry extends UsAsync.OnExecuteCallback<Boolean> {
    /**
     * Only owner.form is used, for the save, the messages and the list.
     */
    final SaleSendCallback owner;
    final boolean isPosSend;

    SaleSendRetry(SaleSendCallback owner, boolean isPosSend) {
        this.owner = owner;
        this.isPosSend = isPosSend;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return owner.form.save(isPosSend);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success != null) {
            if (success) {
                owner.form.toastOrDlgShowWithSound(false, false, "저장 됐습니다.");
                owner.form.onCustomerDepartChanged();
            } else {
                owner.form.toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                owner.form.mListView.reDraw();
            }
        }
    }
}
