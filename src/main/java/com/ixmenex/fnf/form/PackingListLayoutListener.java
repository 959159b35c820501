/*
 * Builds the dialog for picking a stored packing list. A date-range view's side button runs
 * PackingListSearchTask to fill the dialog's list. The visible columns are work date, box number,
 * quantity and product. Hidden columns keep the bill code, assortment data and the three fields
 * used to build the bill key. Choosing a row, with the positive button or by long press, passes
 * that key to form.searchBill.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

import org.apache.commons.lang3.StringUtils;

class PackingListLayoutListener implements UsDlgListView.OnLayoutInflateListener {
    final Form_Fact_Packing_Regist form;

    /**
     * Assigned in onLayoutInflated and later read by PackingListSearchTask for its from and to
     * dates, so the search button works only after the layout has been inflated.
     */
    UsDateView dv;
    PackingListLayoutListener(Form_Fact_Packing_Regist form) {
        this.form = form;
    }

    public void onLayoutInflated(UsDlgListView dlgListView, UsListView listView) {
        this.dv = (UsDateView)dlgListView.addView(UsDateView.class);
        this.dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        this.dv.setTitle(R.string.common_dt_work);
        this.dv.setTitleWeight(0.2F);
        this.dv.useSideButton(true);
        this.dv.setOnButtonClickListener((view) -> {
            UsAsync.execute(this.form.root, new PackingListSearchTask(this, listView));
        });
        listView.setAdapter((adapter) -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_work)).addHeader(DefHeader.CD_BILL, Properties.build().setVisible(false)).addHeader(DefHeader.DT_TARGET, Properties.build().setTitleRes(R.string.common_incoming_plan_date).setVisible(false)).addHeader(DefHeader.TP_ASSORT, Properties.build().setVisible(false)).addHeader(DefHeader.CD_ASSORT, Properties.build().setVisible(false)).addHeader(DefHeader.DS_BILL, Properties.build().setTitleRes(R.string.common_no_box).setWidth(190)).addHeader(DefHeader.QT, R.string.header_qt_insp).addHeader(DefHeader.CD_PROD, Properties.build().setWidth(270)).addHeader(DefHeader.TEMP0, Properties.build().setVisible(false)).addHeader(DefHeader.TEMP1, Properties.build().setVisible(false)).addHeader(DefHeader.TEMP2, Properties.build().setVisible(false)).setOnRowLongClickListener((row) -> {
            // A long press closes the dialog and then acts exactly like the positive button on the
            // row just selected.
            dlgListView.dismiss();
            this.onPositiveBtnClick(listView);
            return true;
        }).isSelectRow(true));
    }

    public void onPositiveBtnClick(UsListView listView) {
        Row row = listView.getSelectedRow();
        if (row == null) {
            UsToast.show(this.form.root, R.string.msg_no_selected, new Object[0]);
        } else {
            String degree = row.cell(DefHeader.TEMP0).getText();
            String nation = row.cell(DefHeader.TEMP1).getText();
            String famSubName = row.cell(DefHeader.TEMP2).getText();
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            // If the degree (TEMP0) and the sub-name (TEMP2) are both non-blank, the bill code is
            // extended. For example, "B100" with G1, N1 and P7 becomes "B100-?-G1-N1-P7". The
            // nation is not checked, so a blank nation leaves two dashes side by side.
            if (!StringUtils.isAnyBlank(new String[]{degree, famSubName})) {
                CD_BILL = CD_BILL + "-?-" + degree + "-" + nation + "-" + famSubName;
            }

            // The assortment code from the hidden CD_ASSORT column is passed along with the bill
            // key.
            this.form.searchBill(CD_BILL, row.cell(DefHeader.CD_ASSORT).getText());
        }

    }
}
