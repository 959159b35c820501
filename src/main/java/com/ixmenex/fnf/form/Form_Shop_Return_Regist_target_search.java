/*
 * Fills a dialog that lists return targets for one date and the form's selected work type, and
 * hands the picked row to Form_Shop_Return_Regist.reSearchTarget. onLayoutInflated adds a
 * single-date view and defines the list's columns. The date button either warns that no work types
 * exist or runs TargetListLoader. The loader clears the list, queries
 * SHOP_RETURN_REGIST.getTargetList with the date, the work type's code and its TP_WORK name, and
 * adds one row per JSON element, tagging each row with that element. A long click, or the positive
 * button with a row selected, passes the whole row to the form.
 */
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import java.io.IOException;

class Form_Shop_Return_Regist_target_search implements UsDlgListView.OnLayoutInflateListener
{
    final Form_Shop_Return_Regist form;
    /**
     * Single-date picker, with no range selection mode set; TargetListLoader reads getDateText
     * from it.
     */
    UsDateView dv;

    Form_Shop_Return_Regist_target_search(final Form_Shop_Return_Regist form)
    {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(final UsDlgListView dialog, final UsListView listView)
    {
        dv = dialog.addView(UsDateView.class);
        dv.setTitle(R.string.header_dt);
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);
        dv.setOnButtonClickListener(button ->
          {
              // No work types downloaded yet: ask the user to download them first
              if ((WorkType) form.mSpnWorkType.getSelectedCDS() == null)
              {
                  UsDlgSimple.build(form.root)
                             .setMsg(R.string.msg_plz_download_becuase_work_data_is_empty)
                             .removeNegativeButton()
                             .show();
              }
              else
              {
                  // The loader reads the selected work type again itself instead of receiving it,
                  // so it depends on the non-null check just made.
                  UsAsync.execute(form.root, new TargetListLoader(this, listView));
              }
          });

        listView.setAdapter(adapter ->
                            {
                                // DS_BILL shows the season code under a return-season title, and
                                // TP_WORK and CD_TARGET are centred. SEASON and DT_TARGET are
                                // hidden columns that the loader still fills, so their values
                                // travel with the row handed to reSearchTarget.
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
                                                                      // Dismisses the dialog before re-searching and
                                                                      // returns true to consume the long click, like the
                                                                      // positive-button path but without needing a
                                                                      // selection.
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
        // Null unless a row has been tapped, since isSelectRow(true) enables selection; in that
        // case the toast is the only effect.
        final Row row = listView.getSelectedRow();
        if (row == null)
        {
            UsToast.show(form.root, R.string.msg_no_selected);
        }
        else
        {
            form.reSearchTarget(row);
        }
    }

    static class TargetListLoader extends UsAsync.OnExecuteCallback<JsonArray>
    {
        final Form_Shop_Return_Regist_target_search owner;
        final UsListView listView;

        TargetListLoader(Form_Shop_Return_Regist_target_search owner, UsListView listView)
        {
            this.owner = owner;
            this.listView = listView;
        }

        @Override
        protected void onPreExecute()
        {
            // Clearing first means a null result leaves an empty list instead of rows from the
            // previous date.
            listView.clear();
        }

        @Override
        public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException
        {
            // Read again on the background thread; the button handler starts this loader only
            // while this selection is non-null.
            WorkType type = (WorkType) owner.form.mSpnWorkType.getSelectedCDS();
            // Sends the date text, the work type's code and the name of its TP_WORK enum constant.
            return DefStaticQueryService.SHOP_RETURN_REGIST.getTargetList(owner.dv.getDateText(), type.getCode(), type.TP_WORK.name())
                                                           .execute();
        }

        @Override
        protected void onPostExecute(JsonArray result)
        {
            if (result != null)
            {
                Row row;
                int qt;
                String ds_bill;
                for (JsonElement json : result)
                {
                    row = listView.newRow();
                    // The whole JSON element is kept as the row tag, along with the fields copied
                    // into cells.
                    row.setTag(json);
                    qt = DefRest.getInt(json, "QT_TARGET");
                    ds_bill = DefRest.getString(json, "DS_TARGET");
                    // The DS_BILL column shows CD_SEASON, the same value as the hidden SEASON
                    // column.
                    row.cell(DefHeader.DS_BILL).setText(json, "CD_SEASON");
                    // QT_TARGET counts the further targets. With qt 0 only DS_TARGET is shown;
                    // DS_TARGET "A" with qt 3 shows "A 외 3 건".
                    row.cell(DefHeader.DS_TARGET).setText(qt == 0 ? ds_bill : ds_bill + " 외 " + qt + " 건");
                    row.cell(DefHeader.DT_START).setText(json, "DT_START");
                    row.cell(DefHeader.DT_END).setText(json, "DT_END");
                    row.cell(DefHeader.SEASON).setText(json, "CD_SEASON");
                    row.cell(DefHeader.DT_TARGET).setText(json, "DT_TARGET");
                    row.cell(DefHeader.CD_TARGET).setText(json, "CD_TARGET");
                    row.cell(DefHeader.TP_WORK).setText(json, "TP_WORK");
                    row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(json);
                }
                // The adapter is refreshed once, after all rows have been added.
                listView.notifyDataSetChanged();
            }
        }
    }
}
