/*
 * Deletes the bill whose code is in the form's mEtBill field through SHOP_RETURN_REGIST.delete in
 * the background. On success it shows the deleted toast and clears the bill via billClear.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_Back$5
    extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Return_Regist_Back form;

    Form_Shop_Return_Regist_Back$5(Form_Shop_Return_Regist_Back form) {
      this.form = form;
    }
    
    @Override
    public Boolean doInBackground()
      throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
    {
      DefStaticQueryService.SHOP_RETURN_REGIST.delete(this.form.mEtBill.getText()).execute();
      // The delete response is not inspected. Reaching this line counts as success, and an
      // exception from execute skips it entirely.
      return Boolean.valueOf(true);
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
      if (result != null) {
        if (result.booleanValue())
        {
          UsToast.show(this.form.root, R.string.msg_deleted, new Object[0]);
          // billClear resets the form once the bill is gone, so the deleted bill's data is not
          // left on screen.
          this.form.billClear();
        }
        else
        {
          ScannerHelper.playSound(SoundHelper.Type.FAIL);
          this.form.mListView.reDraw();
        }
      }
    }
}
