/*
 * Runs the return-slip save for Form_Shop_Return_Regist_v2 as a UsAsync callback. Validation and
 * saving happen in doInBackground, and onPostExecute either shows a success toast and clears the
 * slip, or plays the fail sound and redraws the list.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_v2$4 extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2$4(Form_Shop_Return_Regist_v2 form) {
        super();
        this.form = form;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The form saves only after validateSave passes; failed validation returns false.
        if (this.form.validateSave()) {
            return this.form.save();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result gives no feedback.
        if (result != null) {
            if (result) {
                UsToast.show(this.form.root, R.string.msg_save_success, new Object[0]);
                this.form.billClear();
            } else {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                this.form.mListView.reDraw();
            }
        }

    }
}
