/*
 * Sets up the bill-search dialog and lets the user pick a bill to reopen. A hidden radio group and
 * a date-range view are added to the dialog. The date view's side button runs
 * Form_Shop_Return_Regist_Back$7$1, which reads dateView and refills the list. A long press or the
 * positive button passes the row's CD_BILL to the form's reSearchBill.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

class Form_Shop_Return_Regist_Back$7
    implements UsDlgListView.OnLayoutInflateListener {
  final Form_Shop_Return_Regist_Back form;
  UsRadioGroup rgType = null;
  /**
   * Set in onLayoutInflated and read by Form_Shop_Return_Regist_Back$7$1, so the search needs the
   * layout to be inflated first.
   */
  UsDateView dateView;

  Form_Shop_Return_Regist_Back$7(Form_Shop_Return_Regist_Back form) {
    this.form = form;
  }

  @Override
  public void onLayoutInflated(UsDlgListView dlg, final UsListView listView) {
    this.rgType = dlg.addView(UsRadioGroup.class);
    this.rgType.setPreDefine(UsRadioGroup.PreDefine.INSPECTED);
    // Changing the radio selection empties the list, so rows from an earlier filter are not shown.
    this.rgType.setOnCheckedChangeListener((group, checkedId) ->
        listView.clear());
    // The radio group is hidden, so its clearing listener fires only if the group is made visible.
    this.rgType.setVisibility(8);
    this.dateView = dlg.addView(UsDateView.class);
    this.dateView.setTitle(R.string.header_dt);
    this.dateView.setTitleWeight(0.2F);
    this.dateView.useSideButton(true);
    // Range mode provides the from and to dates that the search task sends to getTransList.
    this.dateView.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
    this.dateView.setOnButtonClickListener(v ->
        UsAsync.execute(this.form.root, new Form_Shop_Return_Regist_Back$7$1(this, listView)));
    listView.setAdapter(adapter -> {
      // A long press closes the dialog and reopens that bill at once, without the positive button.
      adapter.setOnRowLongClickListener(row -> {
        dlg.dismiss();
        this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
        return true;
      }).isSelectRow(true);

      // The form configures the adapter as well, after the long-press handler has been attached.
      this.form.billPopupInitialize(this.form.root, adapter);
    });
  }

  @Override
  public void onPositiveBtnClick(UsListView listView) {
    // Without a selected row only a toast is shown, and reSearchBill is not called.
    Row row = listView.getSelectedRow();
    if (row == null)
      UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
    else
      this.form.reSearchBill(row.cell(DefHeader.CD_BILL).getText());
  }
}
