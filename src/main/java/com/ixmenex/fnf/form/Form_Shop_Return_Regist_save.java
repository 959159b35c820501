/*
 * Background task that saves the form's return bill. form.validateSave runs first and form.save
 * runs only when it passes. The outcome then gives either a success toast and a bill clear, or a
 * fail sound and a list redraw.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_save extends UsAsync.OnExecuteCallback<Boolean>
{
    final Form_Shop_Return_Regist form;


    Form_Shop_Return_Regist_save(Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
    {
        // Validation and save both run off the UI thread; a failed validation returns false, so
        // the fail sound plays and nothing is saved.
        if (form.validateSave()) return form.save();
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (result != null)
        {
            if (result)
            {
                UsToast.show(form.root, R.string.msg_save_success);
                form.billClear();
            }
            else
            {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                form.mListView.reDraw();
            }
        }
    }
}
