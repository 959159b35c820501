/*
 * Runs form.save_test as a background task and reacts to its Boolean result. true shows a
 * completion dialog and calls onCustomerDepartChanged, false redraws the form's list, and null
 * does nothing.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class SaveCallback extends UsAsync.OnExecuteCallback<Boolean> {
    
    final Form_Fact_Finished_Product_Inspection form;
    
    SaveCallback(Form_Fact_Finished_Product_Inspection form) {
        this.form = form;
    }
    
    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        return form.save_test();
    }
    
    @Override
    protected void onPostExecute(Boolean saveDone) {
        // Checking for null first keeps the unboxing in the next condition from throwing
        // NullPointerException.
        if (saveDone == null) return;
        if (saveDone) {
            UsDlgSimple.build(form.root).setMsg(R.string.msg_create_done).show();
            // The form's onCustomerDepartChanged hook runs after the success dialog is built.
            form.onCustomerDepartChanged();
        } else {
            // On false only the list is redrawn; no message is shown here.
            form.mListView.reDraw();
        }
    }
}
