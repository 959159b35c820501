/*
 * Deletes the return slip whose number is in the form's bill field, as a UsAsync callback. The
 * delete request runs in doInBackground. onPostExecute then shows the deleted toast and clears the
 * slip through billClear.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_v2$5 extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2$5(Form_Shop_Return_Regist_v2 form) {
        super();
        this.form = form;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
        // The response from execute is not read. The method returns true whenever the call
        // finishes without throwing.
        DefStaticQueryService.SHOP_RETURN_REGIST.delete(this.form.mEtBill.getText()).execute();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result skips the toast, the sound and the redraw.
        if (result != null) {
            if (result) {
                UsToast.show(this.form.root, R.string.msg_deleted, new Object[0]);
                this.form.billClear();
            } else {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                this.form.mListView.reDraw();
            }
        }

    }
}
