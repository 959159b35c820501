/*
 * Drives the return target search dialog: a single date view whose side button, when the form has
 * a work type selected, runs TargetListLoader for that date and work type. The loader clears the
 * list, fetches the targets and fills one row per element, keeping the raw element as the row tag.
 * A long press, or the positive button with a row selected, passes the Row itself to the form's
 * reSearchTarget, and a long press also closes the dialog.
 */
package com.ixmenex.fnf.formV2;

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
import java.util.Iterator;

class Form_Shop_Return_Regist_v2_target_search implements UsDlgListView.OnLayoutInflateListener {
    UsDateView dv;
    final Form_Shop_Return_Regist_v2 form;

    Form_Shop_Return_Regist_v2_target_search(Form_Shop_Return_Regist_v2 form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
        this.dv = dialog.addView(UsDateView.class);
        this.dv.setTitle(R.string.header_dt);
        this.dv.setTitleWeight(0.2F);
        this.dv.useSideButton(true);
        this.dv.setOnButtonClickListener((v) -> {
            WorkType mCdsp = (WorkType)this.form.mSpnWorkType.getSelectedCDS();
            // With no work type selected a one-button message dialog appears and no request
            // starts.
            if (mCdsp == null) {
                UsDlgSimple.build(this.form.root).setMsg(R.string.msg_plz_download_becuase_work_data_is_empty).removeNegativeButton().show();
            } else {
                // The work type is read again in doInBackground, not passed to the loader here.
                UsAsync.execute(this.form.root, new TargetListLoader(this, listView));
            }
        });
        listView.setAdapter((adapter) -> {
            // SEASON and DT_TARGET are hidden but still filled for every row. DT_START and DT_END
            // use the default header properties.
            adapter.addHeader(DefHeader.DS_BILL, Properties.build().setTitleRes(R.string.common_return_product_season).setWidth(80)).addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_return_type).setWidth(70).setGravity(Gravity.CENTER)).addHeader(DefHeader.CD_TARGET, Properties.build().setTitleRes(R.string.header_cd_orderbill).setWidth(70).setGravity(Gravity.CENTER)).addHeader(DefHeader.DT_START).addHeader(DefHeader.DT_END).addHeader(DefHeader.DS_TARGET, Properties.build().setTitleRes(R.string.common_order_name).setWidth(260)).addHeader(DefHeader.SEASON, Properties.build().setVisible(false)).addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false)).addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(170)).setOnRowLongClickListener((row) -> {
                // The whole row goes to reSearchTarget rather than one code, so the tag set in
                // onPostExecute travels with it.
                dialog.dismiss();
                this.form.reSearchTarget(row);
                return true;
            }).isSelectRow(true);
        });
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        if (row == null) {
            UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
        } else {
            this.form.reSearchTarget(row);
        }

    }

    static class TargetListLoader extends UsAsync.OnExecuteCallback<JsonArray> {
        final Form_Shop_Return_Regist_v2_target_search owner;
        final UsListView listView;

        TargetListLoader(Form_Shop_Return_Regist_v2_target_search owner, UsListView listView) {
            super();
            this.owner = owner;
            this.listView = listView;
        }

        @Override
        protected void onPreExecute() {
            // Cleared before the request so a new date or work type replaces the old rows instead
            // of adding to them.
            this.listView.clear();
        }

        @Override
        public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
            // The work type supplies both the code and the TP_WORK name sent with the date.
            WorkType mCdsp = (WorkType)this.owner.form.mSpnWorkType.getSelectedCDS();
            // getDateText gives the single date sent; no range mode is set on this view.
            return DefStaticQueryService.SHOP_RETURN_REGIST.getTargetListV2(this.owner.dv.getDateText(), mCdsp.getCode(), mCdsp.TP_WORK.name()).execute();
        }

        @Override
        protected void onPostExecute(JsonArray data) {
            // A null reply leaves the cleared list empty.
            if (data != null) {
                Iterator<JsonElement> iterator = data.iterator();

                while(iterator.hasNext()) {
                    JsonElement js = iterator.next();
                    Row row = this.listView.newRow();
                    // The raw JSON element is kept as the row tag so fields without a cell stay
                    // reachable from the row.
                    row.setTag(js);
                    int qtTarget = DefRest.getInt(js, "QT_TARGET");
                    String dsTarget = DefRest.getString(js, "DS_TARGET");
                    // The season code fills DS_BILL, whose header carries the return product
                    // season title, and also the hidden SEASON cell.
                    row.cell(DefHeader.DS_BILL).setText(js, "CD_SEASON");
                    // QT_TARGET 0 shows the name alone; for DS_TARGET "Spring order" and QT_TARGET
                    // 3 the cell reads "Spring order 외 3 건", the name plus three more.
                    row.cell(DefHeader.DS_TARGET).setText(qtTarget != 0 ? dsTarget + " 외 " + qtTarget + " 건" : dsTarget);
                    row.cell(DefHeader.DT_START).setText(js, "DT_START");
                    row.cell(DefHeader.DT_END).setText(js, "DT_END");
                    row.cell(DefHeader.SEASON).setText(js, "CD_SEASON");
                    row.cell(DefHeader.DT_TARGET).setText(js, "DT_TARGET");
                    row.cell(DefHeader.CD_TARGET).setText(js, "CD_TARGET");
                    row.cell(DefHeader.TP_WORK).setText(js, "TP_WORK");
                    row.cell(DefHeader.DS_PROD_INFO).setTextOfStyleInfo(js);
                }

                // Redraws once after every row is added.
                this.listView.notifyDataSetChanged();
            }

        }
    }
}
