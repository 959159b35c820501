/*
 * Drives the edit dialog for one product row. It shows the product code, the target quantity when
 * the row has that column, and an editable quantity field. OK stores a nonzero quantity on the
 * product and redisplays it. A zero or blank quantity falls through to the delete confirmation,
 * which removes the product from both mProductList and the list view.
 */
package com.ixmenex.fnf.form;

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

class Form_Shop_Sale_Regist$3$1 implements UsDlgModify.OnModifyListener {
    
    final Form_Shop_Sale_Regist$3 parent;
    
    final Row row;
    
    final Product product;
    
    UsEditText et_qt;
    
    Form_Shop_Sale_Regist$3$1(Form_Shop_Sale_Regist$3 outer, Row row, Product product) {
        super();
        this.parent = outer;
        this.row = row;
        this.product = product;
    }

    @Override
    public void onInitializeModifyViews(UsDlgModify dlg, Context context) {
        dlg.newDisplayView(row, DefHeader.CD_PROD);
        // The target-quantity display is added only when the row's headers include QT_TARGET.
        for (Map.Entry e : row.getHeaders()) {
            if (e.getKey() == DefHeader.QT_TARGET) {
                dlg.newDisplayView(row, DefHeader.QT_TARGET);
                break;
            }
        }
        et_qt = dlg.addModifyView(UsEditText.class, row, DefHeader.QTY);
        // The full int range is allowed, so negative quantities are accepted.
        et_qt.setMinMaxValue(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void onShowingDailog(AlertDialog dlg, Button btn_ok, Button btn_neutral) {
        // Selecting the current text lets typing replace it outright.
        et_qt.setSelectAll();
        et_qt.requestFocusText();
    }

    @Override
    public void onOkButtonClick(UsDlgModify dlg) {
        int qt = Integer.parseInt(StringUtils.isBlank(et_qt.getText()) ? "0" : et_qt.getText());
        if(qt == 0) {
            onNeutralButtonClick(dlg);
        } else {
            product.qty = qt;
            // dm_read gets the current time only while it is zero or negative; a positive value is
            // kept.
            if(product.dm_read <= 0) {
                product.dm_read = System.currentTimeMillis();
            }
            parent.form.mListView.displayObject(product);
        }
    }

    @Override
    public void onNeutralButtonClick(UsDlgModify dlg) {
        UsDlgSimple.build(parent.form.root, (AbstListenDialog.OnListenDialogListener) () -> {
            parent.form.mProductList.remove(product);
            parent.form.mListView.removeRow(row);
            parent.form.mListView.reDraw();
        })
                .setMsg(R.string.msg_confim_delete)
                .setNegativeButton()  // 취소 버튼 사용
                .show();
    }
}
