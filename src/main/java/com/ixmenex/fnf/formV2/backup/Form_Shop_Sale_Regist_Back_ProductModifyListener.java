/*
 * Backs the quantity dialog opened by a long press on a product that holds an "88"-prefixed UID.
 * It shows the product code, adds the target quantity only when the row has that column, and edits
 * QTY. Saving a nonzero value updates the product and repaints its row. Saving zero, or pressing
 * the neutral button, asks for confirmation before the product and its row are deleted.
 */
package com.ixmenex.fnf.formV2.backup;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.Row;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class Form_Shop_Sale_Regist_Back_ProductModifyListener implements UsDlgModify.OnModifyListener {
    final Form_Shop_Sale_Regist_Back_ProductAdapterInit owner;
    final Row row;
    final Product rowPd;
    UsEditText et_qt;

    Form_Shop_Sale_Regist_Back_ProductModifyListener(Form_Shop_Sale_Regist_Back_ProductAdapterInit owner, Row row, Product rowPd) {
        this.owner = owner;
        this.row = row;
        this.rowPd = rowPd;
    }

    @Override
    public void onInitializeModifyViews(UsDlgModify dialog, Context context) {//수정화면 UI 생성하는 부분
        dialog.newDisplayView(row, DefHeader.CD_PROD);
        // The search stops at the first QT_TARGET header, so that display view is added at most
        // once.
        for (Map.Entry e : row.getHeaders()) {
            if (e.getKey() == DefHeader.QT_TARGET) {
                dialog.newDisplayView(row, DefHeader.QT_TARGET);
                break;
            }
        }
        et_qt = dialog.addModifyView(UsEditText.class, row, DefHeader.QTY);
        // The full int range is allowed, so negative quantities pass the editor.
        et_qt.setMinMaxValue(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void onShowingDailog(AlertDialog alert, Button btnPositive, Button btnNeutral) {
        et_qt.setSelectAll();
        et_qt.requestFocusText();
    }

    @Override
    public void onOkButtonClick(UsDlgModify dialog) {
        // A blank field counts as 0, and a quantity of 0 is treated as a delete request.
        int qty = Integer.parseInt(StringUtils.isBlank(et_qt.getText()) ? "0" : et_qt.getText());
        if (qty == 0) {
            onNeutralButtonClick(dialog);
        } else {
            rowPd.qty = qty;
            // The read time is stamped only when none is set yet (0 or less), so an earlier read
            // time is kept.
            if (rowPd.dm_read <= 0) {
                rowPd.dm_read = System.currentTimeMillis();
            }
            owner.back.mListView.displayObject(rowPd);
        }
    }

    @Override
    public void onNeutralButtonClick(UsDlgModify dialog) {
        // Nothing is removed until the confirmation's positive button is pressed; then the product
        // leaves the shared list, its row is removed, and the list is redrawn.
        UsDlgSimple.build(owner.back.root, (AbstListenDialog.OnListenDialogListener) () -> {
            owner.back.mProductList.remove(rowPd);
            owner.back.mListView.removeRow(row);
            owner.back.mListView.reDraw();
        }).setMsg(R.string.msg_confim_delete).setNegativeButton().show();
    }
}
