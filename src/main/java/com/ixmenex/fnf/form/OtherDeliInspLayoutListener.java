/*
 * Fills a list dialog used to pick an inspection record. It adds an order-type radio group and a
 * date-range picker, and defines the result columns with single-row selection. The date view's
 * side button runs OtherDeliInspDateButtonTask in the background; the positive button hands the
 * selected row to OtherDeliInspPositiveTask. Both tasks receive this listener, so rgOrderType and
 * dv are only filled in after onLayoutInflated has run.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListView;

import android.view.Gravity;

class OtherDeliInspLayoutListener implements UsDlgListView.OnLayoutInflateListener {

    /**
     * Supplies root, the context used for background tasks and toasts.
     */
    final Form_Wms_OtherDeliInsp form;

    /**
     * Stays null until onLayoutInflated assigns it.
     */
    UsRadioGroup rgOrderType;
    UsDateView dv;

    OtherDeliInspLayoutListener(Form_Wms_OtherDeliInsp form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView dlg, final UsListView listView) {

        // RadioGroup for order type; changing it clears the list
        rgOrderType = dlg.addView(UsRadioGroup.class);
        rgOrderType.setPreDefine(UsRadioGroup.PreDefine.ORDER_TYPE);
        // Changing the order type empties the list, so rows fetched for the previous type are not
        // left on screen.
        rgOrderType.setOnCheckedChangeListener((group, checkedId) -> listView.clear());

        // 조회 기간
        dv = dlg.addView(UsDateView.class);
        // Range mode lets the user choose a start and an end date for the inspection period.
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        dv.setTitle(R.string.common_dt_insp); // 검수일자
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);
        // The task gets both this listener and the list view, so it can read the current order
        // type and date range and put the results into the list.
        dv.setOnButtonClickListener(v -> UsAsync.execute(form.root, new OtherDeliInspDateButtonTask(OtherDeliInspLayoutListener.this, listView)));

        // 조회 헤더 설정
        listView.setAdapter(adapter -> adapter
                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_insp)) // 검수일자
                .addHeader(DefHeader.CD_BILL, Properties.build().setWidth(190).setTitleRes(R.string.common_no_box).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setWidth(150).setTitleRes(R.string.header_cd_orderbill).setGravity(Gravity.CENTER)) // 주문번호
                .addHeader(DefHeader.DS_TARGET, Properties.build().setWidth(150).setTitleRes(R.string.common_ordertype)) // 주문 유형
                .addHeader(DefHeader.CD_CUSTOMER, Properties.build().setTitleRes(R.string.common_supp_shop).setWidth(95)) // 거래처
                .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.common_supp_shop_nm)) // 거래처명
                .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.header_qt_indc)) // 주문수량
                .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.header_qt_insp)) // 검수수량
                .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(190).setGravity(Gravity.CENTER))
                .isSelectRow(true)
        );
    }

    @Override
    public void onPositiveBtnClick(final UsListView listView) {

        final Row selectedRow = listView.getSelectedRow();
        // With no row selected, a toast is shown and no task starts.
        if (selectedRow == null) {
            UsToast.show(form.root, R.string.msg_no_selected);
            return;
        }

        // The selected Row goes to the task, which runs off the UI thread under form.root.
        UsAsync.execute(form.root, new OtherDeliInspPositiveTask(OtherDeliInspLayoutListener.this, selectedRow));
    }
}
