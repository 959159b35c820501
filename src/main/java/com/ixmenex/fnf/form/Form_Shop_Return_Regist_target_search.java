package com.ixmenex.fnf.form;

import android.view.Gravity;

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

class Form_Shop_Return_Regist_target_search implements UsDlgListView.OnLayoutInflateListener
{
    final Form_Shop_Return_Regist form;
    UsDateView dv;

    Form_Shop_Return_Regist_target_search(final Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(final UsDlgListView dialog, final UsListView listView)
    {
        // No selection mode is set here, unlike the bill dialog, so the loader reads a single
        // date.
        dv = dialog.addView(UsDateView.class);
        dv.setTitle(R.string.header_dt);
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);
        dv.setOnButtonClickListener(button ->
          {
              // No work types downloaded yet: ask the user to download them first
              if ((WorkType) form.mSpnWorkType.getSelectedCDS() == null)
              {
                  // The message has no negative button, and no search starts until work types
                  // exist.
                  UsDlgSimple.build(form.root)
                             .setMsg(R.string.msg_plz_download_becuase_work_data_is_empty)
                             .removeNegativeButton()
                             .show();
              }
              else
              {
                  // Reached only when a work type is selected, which the loader relies on when it
                  // calls getCode.
                  UsAsync.execute(form.root, new TargetListLoader(this, listView));
              }
          });

        listView.setAdapter(adapter ->
                            {
                                // The DS_BILL key is reused for the season column, filled from
                                // CD_SEASON.
                                adapter.addHeader(DefHeader.DS_BILL, Properties.build().setTitleRes(R.string.common_return_product_season)
                                                                            .setWidth(80))
                                       .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_return_type)
                                                                            .setWidth(70)
                                                                            .setGravity(Gravity.CENTER))
                                       .addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.header_cd_orderbill)
                                                                              .setWidth(70)
                                                                              .setGravity(Gravity.CENTER))
                                       .addHeader(DefHeader.DT_START)
                                       .addHeader(DefHeader.DT_END)
                                       .addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.common_order_name)
                                                                              .setWidth(260))
                                       .addHeader(DefHeader.SEASON, Properties.build().setVisible(false))
                                       .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
                                       .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(170))
                                       .setOnRowLongClickListener(row ->
                                                                  {
                                                                      // A long press closes the dialog and loads the
                                                                      // target from the whole row, including its JSON tag.
                                                                      dialog.dismiss();
                                                                      form.reSearchTarget(row);
                                                                      return true;
                                                                  })
                                       .isSelectRow(true);
                            });
    }

    @Override
    public void onPositiveBtnClick(final UsListView listView)
    {
        final Row row = listView.getSelectedRow();
        // If no row is selected, only a toast is shown and no target is loaded.
        if (row == null)
        {
            UsToast.show(form.root, R.string.msg_no_selected);
        }
        else
        {
            form.reSearchTarget(row);
        }
    }
}
