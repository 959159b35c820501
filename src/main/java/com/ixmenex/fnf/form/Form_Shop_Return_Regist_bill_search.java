package com.ixmenex.fnf.form;

import android.view.View;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

class Form_Shop_Return_Regist_bill_search implements UsDlgListView.OnLayoutInflateListener
{
    final Form_Shop_Return_Regist form;
    UsRadioGroup rgType = null;
    UsDateView dv;

    Form_Shop_Return_Regist_bill_search(final Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(final UsDlgListView dialog, final UsListView listView)
    {
        // The radio group is added but hidden. Any change of selection clears the list, so no rows
        // stay up that were loaded under another type.
        rgType = dialog.addView(UsRadioGroup.class);
        rgType.setPreDefine(UsRadioGroup.PreDefine.INSPECTED);
        rgType.setOnCheckedChangeListener((group, checkedId) -> listView.clear());
        rgType.setVisibility(View.GONE);

        dv = dialog.addView(UsDateView.class);
        dv.setTitle(R.string.header_dt);
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);
        // Range mode is needed because the loader reads both a from-date and a to-date.
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        // The side button runs the search. The loader reads this listener's date view, so dv must
        // be set before it runs.
        dv.setOnButtonClickListener(button -> UsAsync.execute(form.root, new BillListLoader(this, listView)));

        listView.setAdapter(adapter ->
                            {
                                // A long press closes the dialog and reloads the form with that
                                // row's bill code.
                                adapter.setOnRowLongClickListener(row ->
                                                                  {
                                                                      dialog.dismiss();
                                                                      form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
                                                                      return true;
                                                                  })
                                       .isSelectRow(true);
                                // The form sets up the columns. The loader fills cells by the same
                                // DefHeader keys, so both must stay in step.
                                form.billPopupInitialize(form.root, adapter);
                            });
    }

    @Override
    public void onPositiveBtnClick(final UsListView listView)
    {
        final Row row = listView.getSelectedRow();
        // If no row is selected, only a toast is shown and no bill is loaded.
        if (row == null)
        {
            UsToast.show(form.root, R.string.msg_no_selected);
        }
        else
        {
            form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
        }
    }
}
