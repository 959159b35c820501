package com.ixmenex.fnf.formV2;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

class Form_Shop_Return_Regist_v2$7 implements UsDlgListView.OnLayoutInflateListener {
    UsRadioGroup rgType;
    UsDateView dv;
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2$7(Form_Shop_Return_Regist_v2 form) {
        this.form = form;
        this.rgType = null;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        // The type group is preset to INSPECTED and clears the list when changed. It is then
        // hidden, and its value is not passed to the query.
        this.rgType = dialog.addView(UsRadioGroup.class);
        this.rgType.setPreDefine(UsRadioGroup.PreDefine.INSPECTED);
        this.rgType.setOnCheckedChangeListener((group, checkedId) -> {
            listView.clear();
        });
        // 8 is View.GONE, so the group takes no layout space.
        this.rgType.setVisibility(8);
        this.dv = dialog.addView(UsDateView.class);
        this.dv.setTitle(R.string.header_dt);
        this.dv.setTitleWeight(0.2F);
        this.dv.useSideButton(true);
        // Range mode supplies both the from and the to date that the bill query reads.
        this.dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        this.dv.setOnButtonClickListener((v) -> {
            UsAsync.execute(this.form.root, new Form_Shop_Return_Regist_v2$7$1(this, listView));
        });
        listView.setAdapter((adapter) -> {
            // A long press dismisses the dialog and loads the bill directly. Returning true
            // consumes the event.
            adapter.setOnRowLongClickListener((row) -> {
                dialog.dismiss();
                this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
                return true;
            }).isSelectRow(true);
            this.form.billPopupInitialize(this.form.root, adapter);
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        // Without a selected row the dialog only shows a message. The row's CD_BILL cell text is
        // the key passed to reSearchBill.
        Row row = listView.getSelectedRow();
        if (row == null) {
            UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
        } else {
            this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
        }

    }
}
