/*
 * Sets up the target-search dialog for the return form. A single-date view is added, and its side
 * button runs Form_Shop_Return_Regist_Back$8$1 only when the form has a selected work type. The
 * list's columns are defined here. A long press or the positive button hands the chosen row to the
 * form's reSearchTarget.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.WorkType;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

class Form_Shop_Return_Regist_Back$8
    implements UsDlgListView.OnLayoutInflateListener {
  final Form_Shop_Return_Regist_Back form;
  /**
   * Set in onLayoutInflated and read in Form_Shop_Return_Regist_Back$8$1's doInBackground, so it
   * must exist before the side button can start a search.
   */
  UsDateView dateView;

  Form_Shop_Return_Regist_Back$8(Form_Shop_Return_Regist_Back form) {
    this.form = form;
  }

  @Override
  public void onLayoutInflated(UsDlgListView dlg, final UsListView listView) {
    this.dateView = dlg.addView(UsDateView.class);
    this.dateView.setTitle(R.string.header_dt);
    this.dateView.setTitleWeight(0.2F);
    this.dateView.useSideButton(true);
    // Checking the work type here protects the search task, which uses it without a null check.
    // With no work type, a one-button message asks the user to download work data and no query
    // runs.
    this.dateView.setOnButtonClickListener(v -> {
      WorkType work = (WorkType) this.form.mSpnWorkType.getSelectedCDS();
      if (work == null) {
        UsDlgSimple.build(this.form.root).setMsg(R.string.msg_plz_download_becuase_work_data_is_empty, new Object[0]).removeNegativeButton().show();
      } else {
        UsAsync.execute(this.form.root, new Form_Shop_Return_Regist_Back$8$1(this, listView));
      }
    });
    // SEASON and DT_TARGET are added as hidden columns, so the search task can still fill them.
    // Order name, order bill and return type get their own titles and widths of 260, 70 and 70,
    // and the last two are centered with gravity 17. Product info is 170 wide. A long press on a
    // row closes the dialog and passes the row on.
    listView.setAdapter(adapter ->
        adapter.addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.common_order_name).setWidth(260))
            .addHeader(DefHeader.DT_START)
            .addHeader(DefHeader.DT_END)
            .addHeader(DefHeader.SEASON, Properties.build().setVisible(false))
            .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
            .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.header_cd_orderbill).setWidth(70).setGravity(17))
            .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_return_type).setWidth(70).setGravity(17))
            .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(170)).setOnRowLongClickListener(row -> {
          // The dialog is dismissed before reSearchTarget runs on the row.
          dlg.dismiss();
          this.form.reSearchTarget(row);
          return true;
        }).isSelectRow(true));
  }

  @Override
  public void onPositiveBtnClick(UsListView listView) {
    // Without a selected row only a toast is shown. Otherwise the whole row, with its JSON tag,
    // goes to reSearchTarget.
    Row row = listView.getSelectedRow();
    if (row == null)
      UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
    else
      this.form.reSearchTarget(row);
  }
}
