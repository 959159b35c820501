/*
 * Background task that deletes the bill whose code is typed in form.mEtBill through
 * SHOP_RETURN_REGIST.delete, then shows a deleted toast and clears the form's bill.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

class Form_Shop_Return_Regist_delete extends UsAsync.OnExecuteCallback<Boolean>
{
    final Form_Shop_Return_Regist form;

    Form_Shop_Return_Regist_delete(Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
    {
        // The response body is not inspected: reaching the next line means the call returned
        // without throwing, and the task then reports true.
        DefStaticQueryService.SHOP_RETURN_REGIST.delete(form.mEtBill.getText()).execute();
        return true;
    }


    @Override
    protected void onPostExecute(Boolean result)
    {
        // A null result leaves the form untouched.
        if (result != null)
        {
            if (result)
            {
                UsToast.show(form.root, R.string.msg_deleted);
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
