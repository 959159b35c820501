/*
 * Builds and drives a dialog that picks other-in/out instruction bills into the form's bill list.
 * onLayoutInflated adds a type radio group, order-type and customer spinners, a date range with a
 * search button, a search list and three action buttons, then shows the form's bills whose status
 * is "B" in the dialog's own list. The radio group sets form.OTHER_TYPE ("1", "2", or anything
 * else for the third type), which picks the spinner code lists and the search list's adapter. Each
 * spinner and radio change clears the lists, with a confirmation dialog first when form.mBillList
 * is not empty. Searches, code loading and cancellations run as UsAsync tasks that receive this
 * listener.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Info_CodesQtyTarget;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import org.apache.commons.lang3.StringUtils;

class OtherDeliInspOrderLayoutListener implements UsDlgListView.OnLayoutInflateListener {
    final Form_Wms_OtherDeliInsp form;
    UsListView searchListView;
    UsRadioGroup rgOrderType;
    UsSpinner spnOrderType;
    UsSpinner spnCustomer;
    UsDateView dv;
    /**
     * Code lists for each type; changeOrderTypeSpinnerData and changeCustomerSpinnerData copy one
     * of them into a spinner when the type changes.
     */
    UsList<CDS> CDS_ENTER_TYPE = new UsList<>();
    UsList<CDS> CDS_DELIVERY_TYPE = new UsList<>();
    UsList<CDS> CDS_RETURN_TYPE = new UsList<>();
    /**
     * Order type last taken from the spinner, compared against each new pick to decide whether the
     * search results must be dropped.
     */
    CDS CURRENT_CD_INOUTB;
    UsList<CDS> CDS_ENTER_CUST = new UsList<>();
    UsList<CDS> CDS_DELI_CUST = new UsList<>();
    CDS CURRENT_CD_CUSTOMER;
    /**
     * While true, radio changes are ignored by the checked-change listener, so no confirmation or
     * reset is triggered.
     */
    boolean changing = false;

    OtherDeliInspOrderLayoutListener(Form_Wms_OtherDeliInsp form) {
        this.form = form;
    }

    @Override
    public void onLayoutInflated(UsDlgListView root, UsListView listView) {
        rgOrderType = root.addView(UsRadioGroup.class);
        rgOrderType.setPreDefine(UsRadioGroup.PreDefine.ORDER_TYPE);
        // Restores the radio selection from the form's stored type, using the same "1"/"2"/else
        // mapping as the listener below.
        if (form.OTHER_TYPE != null) {
            rgOrderType.check(form.OTHER_TYPE.equals("1") ? R.id.rb_enter : (form.OTHER_TYPE.equals("2") ? R.id.rb_delivery : R.id.rb_return));
        }
        rgOrderType.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the stored type back to a radio id (NO_ID when none is stored), so a pick equal
            // to the current type does nothing.
            int originId = form.OTHER_TYPE == null ? View.NO_ID : (form.OTHER_TYPE.equals("1") ? R.id.rb_enter : (form.OTHER_TYPE.equals("2") ? R.id.rb_delivery : R.id.rb_return));
            // With bills already applied, the reset is deferred to a confirmation dialog; with
            // none, the type changes at once.
            if (originId != checkedId && !changing && form.mBillList.size() > 0) {
                UsDlgSimple.build(form.root, new OtherDeliInspTypeChangeListener(this, listView, checkedId, originId)).setNegativeButton().setMsg("이미 선택적용된 지시내역이 있어 입/출/반 유형 변경 시 선택된 내역은 초기화됩니다.").show();
            } else if (originId != checkedId && !changing) {
                otherTypeChange(listView, checkedId);
            }
        });

        spnOrderType = root.addView(UsSpinner.class);
        spnOrderType.setDisplayType(1);
        spnOrderType.useSideButton(false);
        spnOrderType.setSpinnerIconStyle(1);
        spnOrderType.setTitle("오더유형");
        // Each touch starts the code-loading task and returns true to consume the event, so the
        // spinner never opens its own list directly.
        spnOrderType.setOnTouchListener((v, event) -> {
            UsAsync.execute(form.root, new OtherDeliInspOrderTypeTask(this));
            return true;
        });

        spnCustomer = root.addView(UsSpinner.class);
        spnCustomer.setDisplayType(2);
        spnCustomer.useSideButton(false);
        spnCustomer.setSpinnerIconStyle(1);
        spnCustomer.setTitle("업체/매장");
        spnCustomer.setHeaderCodeTitleRes(R.string.common_supp_shop);
        spnCustomer.setHeaderDisplayTitleRes(R.string.common_supp_shop_nm);
        spnCustomer.setOnTouchListener((v, event) -> {
            UsAsync.execute(form.root, new OtherDeliInspCustomerTask(this));
            return true;
        });

        dv = root.addView(UsDateView.class);
        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        dv.setTitle(R.string.common_dt);
        dv.setTitleWeight(0.2f);
        dv.useSideButton(true);

        searchListView = root.addView(UsListView.class);
        // MATCH_PARENT width, zero height and weight 1 make the search list fill the vertical
        // space left by the other views.
        searchListView.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(-1, 0, 1)));

        LinearLayout layout = root.addView(LinearLayout.class);

        spnOrderType.setOnSpinnerListener(item -> {
            // The first pick is stored without clearing anything, since there is nothing to
            // compare it to.
            if (CURRENT_CD_INOUTB == null) {
                CURRENT_CD_INOUTB = item;
            } else if (!StringUtils.equals(CURRENT_CD_INOUTB.getCode(), item.getCode())
                    && !StringUtils.equals(CURRENT_CD_INOUTB.getDisplay(), item.getDisplay())) {
                if (form.mBillList.size() > 0) {
                    UsDlgSimple.build(form.root, new OtherDeliInspOrderTypeChangeListener(this, listView, item)).setNegativeButton().setMsg("이미 선택적용된 지시내역이 있어 오더유형 변경 시 선택된 내역은 초기화됩니다.").show();
                } else {
                    searchListView.clear();
                    CURRENT_CD_INOUTB = item;
                }
            }
        });

        // Mirrors the order-type spinner logic for the customer selection.
        spnCustomer.setOnSpinnerListener(item -> {
            if (CURRENT_CD_CUSTOMER == null) {
                CURRENT_CD_CUSTOMER = item;
            } else if (!StringUtils.equals(CURRENT_CD_CUSTOMER.getCode(), item.getCode())
                    && !StringUtils.equals(CURRENT_CD_CUSTOMER.getDisplay(), item.getDisplay())) {
                if (form.mBillList.size() > 0) {
                    UsDlgSimple.build(form.root, new OtherDeliInspCustomerChangeListener(this, listView, item)).setNegativeButton().setMsg("이미 선택적용된 지시내역이 있어 업체/매장 변경 시 선택된 내역은 초기화됩니다.").show();
                } else {
                    searchListView.clear();
                    CURRENT_CD_CUSTOMER = item;
                }
            }
        });

        dv.setOnButtonClickListener(v -> {
            // A search needs both spinners selected; the date range is read by the search task.
            if (spnOrderType.getSelectedCDS() == null) {
                UsToast.show(form.root, "오더유형을 선택해주세요.");
            } else if (spnCustomer.getSelectedCDS() == null) {
                UsToast.show(form.root, "업체/매장을 선택해주세요.");
            } else {
                UsAsync.execute(form.root, new OtherDeliInspOrderSearchTask(this));
            }
        });

        UsButton btnApply = new UsButton(form.root);
        // Zero width with weight 1 makes the three buttons share the row equally.
        btnApply.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btnApply.setOnClickListener(v -> {
            RowList selections = searchListView.getCheckedRow();
            if (selections.size() == 0) {
                UsToast.show(form.root, R.string.msg_no_selected);
            } else {
                for (Row r : selections) {
                    // Skip rows already present in the selected list
                    if (listView.rows().row(row -> row.cell(DefHeader.CD_TARGET).getText().equals(r.cell(DefHeader.CD_TARGET).getText())) == null) {
                        WmsOtherInOutMst item = r.getTag();
                        // A bill is looked up in the form's list by the INOUT_NO, REF_NO and
                        // INOUT_TCD trio.
                        WmsOtherInOutMst item2 = form.mBillList.find(src -> StringUtils.equals(src.INOUT_NO, item.INOUT_NO) &&
                                StringUtils.equals(src.REF_NO, item.REF_NO) && StringUtils.equals(src.INOUT_TCD, item.INOUT_TCD));
                        // Cases: no bill yet means it is added as "READY" with a new row; an
                        // existing bill with null status is left as is; status "A" becomes "B"
                        // with a new row; any other status is skipped.
                        if (item2 == null || item2.getRESULT_ST() == null) {
                            if (item2 == null) {
                                item.setRESULT_ST("READY");
                                listView.newRow(r);
                                form.mBillList.add(item);
                            }
                        } else if (item2.getRESULT_ST().equals("A")) {
                            // Re-apply a previously released bill
                            item2.setRESULT_ST("B");
                            listView.newRow(r);
                        }
                    }
                }
                // Search checks are cleared after applying so the same rows are not applied twice
                // by accident.
                searchListView.setCheckedAll(false);
                listView.notifyDataSetChanged();
            }
        });
        btnApply.setText("적용");

        UsButton btnCheckCancel = new UsButton(form.root);
        btnCheckCancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btnCheckCancel.setOnClickListener(v -> {
            // Works on checked rows of the dialog's applied list, not the search list.
            RowList selections = listView.getCheckedRow();
            if (selections.size() == 0) {
                UsToast.show(form.root, R.string.msg_no_selected);
            } else {
                // Empty list handed to the task, which the task can fill.
                UsList rowNotDelete = new UsList<>();
                UsAsync.execute(form.root, new OtherDeliInspCheckCancelTask(this, selections, listView, rowNotDelete));
            }
        });
        btnCheckCancel.setText("선택취소");

        UsButton btnCancel = new UsButton(form.root);
        btnCancel.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        btnCancel.setOnClickListener(v -> {
            // Instruction cancel works on rows checked in the search list, and asks for
            // confirmation before starting the task.
            RowList selections = searchListView.getCheckedRow();
            if (selections.size() == 0) {
                UsToast.show(form.root, R.string.msg_no_selected);
            } else {
                UsDlgSimple.build(form.root, (AbstListenDialog.OnListenDialogListener) () -> {
                    // Each row's tag holds the WmsOtherInOutMst bill it was built from.
                    UsList<WmsOtherInOutMst> list = selections.select(row -> row.getTag());
                    if (list.size() != 0) {
                        UsAsync.execute(form.root, new OtherDeliInspOrderCancelTask(this, list, listView));
                    } else {
                        UsToast.show(form.root, "선택된 지시정보를 찾을 수 없습니다.");
                    }
                }).setNegativeButton().setTitle("알림").setMsg("선택된 지시정보를 지시취소 하시겠습니까?").show();
            }
        });
        btnCancel.setText("지시취소");

        layout.addView(btnApply);
        layout.addView(btnCheckCancel);
        layout.addView(btnCancel);

        // One adapter per radio id with the same columns; otherTypeChange switches between them
        // with changeAdapter.
        searchListView.setAdapter(R.id.rb_enter, adapter -> {
            defaultInitializeAdapter(adapter, root);
        });
        searchListView.addAdapter(R.id.rb_delivery, adapter -> {
            defaultInitializeAdapter(adapter, root);
        });
        searchListView.addAdapter(R.id.rb_return, adapter -> {
            defaultInitializeAdapter(adapter, root);
        });
        listView.setAdapter(adapter -> {
            // Same columns as the search list, but whole-row selection is switched off after the
            // shared setup turns it on.
            defaultInitializeAdapter(adapter, root).isSelectRow(false);
        });
        // Rebuilds the applied list from the form's bills, showing only those with status "B".
        for (WmsOtherInOutMst item : form.mBillList) {
            if (item.getRESULT_ST() != null) {
                if (item.getRESULT_ST().equals("B")) {
                    Row r = listView.newRow();
                    r.cell(DefHeader.CD_CUSTOMER).setText(item.CD_CUSTOMER);
                    r.cell(DefHeader.DS_CUSTOMER).setText(item.DS_CUSTOMER);
                    r.cell(DefHeader.CD_TARGET).setText(item.INOUT_NO);
                    // Quantity is the sum of QT_TARGET over all products of the bill.
                    r.cell(DefHeader.QT_TARGET).setIntText(item.DET.PRODUCTS.sum(s -> ((Info_CodesQtyTarget) s.INFO).QT_TARGET));
                    // Shows the first product's style plus a count suffix for the rest; with three
                    // products it reads the style followed by "외 2건". The bill must have at least
                    // one product.
                    r.cell(DefHeader.DS_PROD_INFO).setText(item.DET.PRODUCTS.get(0).CD_STYLE + (item.DET.PRODUCTS.size() > 1 ? "외 " + (item.DET.PRODUCTS.size() - 1) + "건" : ""));
                    r.setTag(item);
                }
            }
        }
        listView.notifyDataSetChanged();
    }

    /**
     * Stores the new type code, reloads both spinners from the matching code lists, empties both
     * lists and switches the search list's adapter to the one registered for checkedId.
     */
    final void otherTypeChange(UsListView listView, int checkedId) {
        form.OTHER_TYPE = checkedId == R.id.rb_enter ? "1" : (checkedId == R.id.rb_delivery ? "2" : "3");
        changeOrderTypeSpinnerData();
        changeCustomerSpinnerData();
        searchListView.clear();
        searchListView.notifyDataSetChanged();
        listView.clear();
        searchListView.changeAdapter(checkedId);
        listView.notifyDataSetChanged();
    }

    final void changeOrderTypeSpinnerData() {
        spnOrderType.clear();
        if (form.OTHER_TYPE.equals("1")) {
            spnOrderType.addAll(CDS_ENTER_TYPE);
        } else if (form.OTHER_TYPE.equals("2")) {
            spnOrderType.addAll(CDS_DELIVERY_TYPE);
        } else {
            spnOrderType.addAll(CDS_RETURN_TYPE);
        }
    }

    /**
     * For the third type no list is added, so the customer spinner stays empty.
     */
    final void changeCustomerSpinnerData() {
        spnCustomer.clear();
        if (form.OTHER_TYPE.equals("1")) {
            spnCustomer.addAll(CDS_ENTER_CUST);
        } else if (form.OTHER_TYPE.equals("2")) {
            spnCustomer.addAll(CDS_DELI_CUST);
        }
    }

    @Override
    public void onPositiveBtnClick(UsListView listView) {
        // On confirm, the form reloads its data from the bill list this dialog edited.
        form.refreshDatas();
    }

    /**
     * Shared column setup: a check column, hidden customer code and name, product info, quantity
     * and bill number; returns the adapter so callers can chain further settings.
     */
    private UsListAdapter defaultInitializeAdapter(UsListAdapter adapter, UsDlgListView root) {
        return adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.CD_CUSTOMER, Properties.build().setTitleRes(R.string.common_supp_shop).setWidth(95).setVisible(false))
                .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.common_supp_shop_nm).setVisible(false))
                .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(170).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.QT_TARGET, Properties.build().setWidth(75).setTitleRes(R.string.common_qt).setGravity(Gravity.CENTER))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setWidth(120).setTitleRes(R.string.header_cd_orderbill).setGravity(Gravity.CENTER))
                .isSelectRow(true);
    }
}
