/*
 * Runs form.validateSave in the background and acts on its result. On true it shows the
 * save-success toast and calls onCustomerDepartChanged, on false it only redraws the list, and on
 * null it does nothing.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

class Form_Fact_Packing_Regist$3 extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Fact_Packing_Regist form;
    Form_Fact_Packing_Regist$3(Form_Fact_Packing_Regist form) {
        this.form = form;
    }

    public Boolean doInBackground() throws UsRetrofit.ResponseException, IllegalStateException {
        return this.form.validateSave();
    }

    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess != null) {
            if (isSuccess) {
                UsToast.show(this.form.root, R.string.msg_save_success, new Object[0]);
                this.form.onCustomerDepartChanged();
            } else {
                this.form.mListView.reDraw();
            }
        }

    }
}
