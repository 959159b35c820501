/*
 * Saves the return registration in the background and shows the outcome on the form.
 * doInBackground runs validateSave and then save. onPostExecute either shows the success toast and
 * clears the bill, or plays the fail sound and redraws the form's list.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_Back$4
    extends UsAsync.OnExecuteCallback<Boolean> {
    final Form_Shop_Return_Regist_Back form;

    Form_Shop_Return_Regist_Back$4(Form_Shop_Return_Regist_Back form) {
      this.form = form;
    }
    
    @Override
    public Boolean doInBackground()
      throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
    {
      // A failed validation returns false without calling save, so the user gets the same fail
      // sound and list redraw as for a failed save.
      if (this.form.validateSave()) {
        return this.form.save();
      }
      return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result)
    {
      // A null result leaves the form untouched, with no toast or sound.
      if (result != null) {
        if (result.booleanValue())
        {
          UsToast.show(this.form.root, R.string.msg_save_success, new Object[0]);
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
