/*
 * Lists a shop's inbound waybills for a delivery date range, filtered by style and waybill, and
 * lets the user set checked waybills to returned or cancel that return. search() clears the
 * screen, runs the inquiry request in a background task, fills mBillList with ShopEnterBill
 * objects and redraws the list. The adapter turns each bill into one row tagged with that bill.
 * The return buttons check the selection with commonCheck and ask for confirmation; then
 * returnTrans sends one Bill per distinct date and waybill pair and writes the new status into
 * both the tagged bills and the row cells.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.AbstView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ShopEnterBill;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@LayoutById(R.layout.form_shop_enter_inquiry)
public class Form_Shop_Enter_Inquiry extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {

    @ViewById(R.id.dv_bill)
    private UsDateView mDvBill;

    @ViewById(R.id.et_style)
    private UsEditText mEtStyle;

    @ViewById(R.id.et_waybill)
    private UsEditText mEtWaybill;

    @ViewById(R.id.rg_enter_type)
    private UsRadioGroup mRgEnterType;

    @ViewById(R.id.listView)
    private UsListView mListView;


    private Button mBtnSearch;
    private Button mBtnReturn;
    private Button mBtnReturnCancel;

    /**
     * Data source bound to the list adapter and passed to the close button; commonCheck and the
     * search button use its size to decide whether work is loaded.
     */
    private UsList<ShopEnterBill> mBillList = new UsList<>();

    @Override
    public Collection getCollection() {
        // Returns the displayed rows, not mBillList.
        return mListView.rows();
    }

    @Override
    public boolean initializeScanner(boolean isPause) {
        super.initializeScanner(isPause);
        // Sets up single reads: continuous reading is off, and a tag already read is reported
        // again rather than filtered out.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(false);
        ScannerHelper.SetOnlyNewTag(false);
        return true;
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Resets both search fields, the bill list and the shown rows together, so results from an
        // earlier query or enter type never mix with new ones.
        mEtStyle.setText("");
        mEtWaybill.setText("");
        mBillList.clear();
        mListView.clear();
    }

    @Override
    protected void onAfterViews(View contentView) {
        super.onAfterViews(contentView);
        // The clear button is given a check that reports whether any row is shown.
        setBottomButtonToClear(() -> mListView.rows().size() > 0);
        mBtnSearch = setBottomButton(R.string.btn_search, view -> {
            if (DefCommon.isNetworkConnected(root)) {
                // Searching clears loaded bills, so the user must confirm when bills already
                // exist; with no network no request is made and only a toast is shown.
                if (mBillList.size() > 0) {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::search)
                            .setNegativeButton()
                            .setTitle("알림")
                            .setMsg(R.string.msg_working_data_exist_confirm_search2)
                            .show();
                } else {
                    search();
                }
            } else {
                UsToast.show(root, "인터넷 연결상태를 확인해주세요.");
            }
        });

        mBtnReturn = setBottomButton(R.string.common_tp_enter_return, view -> {
            // A blank result means the selection is valid; otherwise the failure sound and message
            // are shown and no dialog opens.
            String err = commonCheck(ProcessType.RETURN);
            if (!StringUtils.isBlank(err)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, err);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> returnTrans(ProcessType.RETURN))
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg("선택된 운송장에 대해 반송처리 하시겠습니까?")
                        .show();
            }
        });

        mBtnReturnCancel = setBottomButton(R.string.common_tp_enter_return_cancel, view -> {
            String err = commonCheck(ProcessType.RETURN_CANCEL);
            if (!StringUtils.isBlank(err)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, err);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> returnTrans(ProcessType.RETURN_CANCEL))
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg("선택된 운송장에 대해 반송취소 처리 하시겠습니까?")
                        .show();
            }
        });

        setBottomButtonToClose(mBillList);

        mEtStyle.setAllCaps(true);
        mEtStyle.setValidater(AbstView.Validater.DefaultLength);
        // Enter in the style field moves to the waybill field, and Enter there searches as the
        // search button does.
        mEtStyle.setOnKeyEnterDownListener(text -> mEtWaybill.requestFocusText());
        mEtWaybill.setAllCaps(true);
        mEtWaybill.setOnKeyEnterDownListener(text -> mBtnSearch.performClick());

        // Switching enter type discards the loaded data, and return and return-cancel are only
        // enabled for the rb_insepct option.
        mRgEnterType.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            onCustomerDepartChanged();
            mBtnReturn.setEnabled(checkedId == R.id.rb_insepct);
            mBtnReturnCancel.setEnabled(checkedId == R.id.rb_insepct);
        });
        // Runs the listener once for the current selection, so the buttons start in the state that
        // matches the initial option.
        mRgEnterType.performCurrentCheckedChange();

        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ShopEnterBill>(mBillList) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index, Properties.build().setWidth(40))
                        .addHeader(DefHeader.Check, Properties.build().setRelativeCheckBoxCheckedListener((row, isChecked) -> {
                            // Checking or unchecking one row applies the same state to every other
                            // row with the same waybill text, so a waybill split over several rows
                            // is always selected as a unit; the reference comparison of tags skips
                            // the clicked row itself.
                            if (row != null && isChecked != null) {
                                String waybill = row.cell(DefHeader.CD_BILL).getText();
                                for (Row item : mListView.rows(b -> StringUtils.equals(waybill, b.cell(DefHeader.CD_BILL).getText()) && row.getTag() != b.getTag())) {
                                    item.cell(DefHeader.Check).setText(isChecked ? "T" : "F");
                                }
                                mListView.notifyDataSetChanged();
                            }
                        }))
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.QT_DELI, Properties.build().setTitleRes(R.string.header_qt_delivery))
                        .addHeader(DefHeader.QT_INSP, Properties.build().setTitleRes(R.string.common_ok))
                        .addHeader(DefHeader.TP, Properties.build().setTitleRes(R.string.common_tp_enter_return_status).setWidth(75))
                        .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_delivery))
                        .addHeader(DefHeader.DT_WORK, Properties.build().setTitleRes(R.string.common_dt_enter_confirm).setWidth(95))
                        .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setGravity(Gravity.CENTER).setWidth(170))
                        .addHeader(DefHeader.TP_PRODUCT, Properties.build().setTitleRes(R.string.header_tp_product).setWidth(85))
                        .isHaveFooter(true);
            }

            @Override
            public void onCallbackConvertAction(UsList list) {

            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void displayObject(UsListAdapter rows, ShopEnterBill item) {
                // A row is only created for a bill that has none yet, so redrawing does not
                // duplicate rows; the tag links the row back to its bill for check propagation and
                // returnTrans.
                if (rows.row(item) == null) {
                    Row row = rows.newRow();
                    row.cell(DefHeader.CD_BILL).setText(item.NO_WAYBILL);
                    row.cell(DefHeader.QT_DELI).setIntText(item.QT_DELIVERY);
                    row.cell(DefHeader.QT_INSP).setIntText(item.QT_CHECK);
                    row.cell(DefHeader.TP).setText(item.TP_RETURN_STATUS);
                    row.cell(DefHeader.DT_BILL).setText(item.DT_DELIVERY);
                    row.cell(DefHeader.DT_WORK).setText(item.DT_ENTER); // 입고확정일자
                    row.cell(DefHeader.DS_PROD_INFO).setText(item.CD_PROD);
                    row.cell(DefHeader.TP_PRODUCT).setText(item.TP_PRODUCT);
                    row.setTag(item);
                }
            }
        });
    }

    private void search() {
        // Both texts must be read before the task starts, because onPreExecute clears the fields
        // through onCustomerDepartChanged.
        String cd_style = mEtStyle.getText();
        String no_waybill = mEtWaybill.getText();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            protected void onPreExecute() {
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The inspected flag is "N" when the not-inspected option is checked and "Y" for
                // any other selection.
                Response<JsonArray> rp = Rest.USUNG_SHOP.enter_getInquiryList(mDvBill.getFromDateText(), mDvBill.getToDateText(), mRgEnterType.getCheckedId() == R.id.rb_not_inspect ? "N" : "Y", cd_style,
                        no_waybill).execute();
                if (rp.isSuccessful()) {
                    return rp.body();
                } else {
                    UsToast.showErrorBody(root, rp);
                    // A null result makes onPostExecute do nothing, so the fields keep focus and
                    // the list stays empty.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonArray res) {
                if (res != null) {
                    // An empty array only shows a no-data message; mBillList stays empty and the
                    // list is not redrawn.
                    if (res.size() == 0) {
                        UsToast.show(root, "조회된 자료가 없습니다.");
                    } else {
                        ShopEnterBill enterBill;
                        for (JsonElement o : res) {
                            enterBill = new ShopEnterBill();
                            enterBill.DT_DELIVERY = Rest.getString(o, "DT_DELIVERY");
                            enterBill.DT_ENTER = Rest.getString(o, "DT_ENTER");
                            enterBill.NO_WAYBILL = Rest.getString(o, "NO_WAYBILL");
                            enterBill.CD_PROD = Rest.getString(o, "CD_PROD");
                            enterBill.TP_PRODUCT = Rest.getString(o, "TP_PRODUCT");
                            enterBill.TP_RETURN_STATUS = Rest.getString(o, "TP_RETURN_STATUS");
                            enterBill.QT_DELIVERY = Rest.getInt(o, "QT_DELIVERY");
                            enterBill.QT_CHECK = Rest.getInt(o, "QT_CHECK");
                            mBillList.add(enterBill);
                        }

                        // 입고확정일자가 없는 건은 같은 운송장의 RFID 건 입고확정일자로 채움
                        if (mRgEnterType.getCheckedId() == R.id.rb_insepct) {
                            UsList<ShopEnterBill> list = mBillList.findAll(p -> StringUtils.isBlank(p.DT_ENTER));
                            if (list.size() > 0) {
                                list.loop((p0) -> {
                                    // For example, if waybill W1 has an RFID bill with entry date
                                    // D and another bill with a blank date, that bill gets D; with
                                    // no RFID bill for W1 the date stays blank. This runs before
                                    // reDraw, so rows show the filled date.
                                    ShopEnterBill p1 = mBillList.find(p2 -> StringUtils.equals(p0.NO_WAYBILL, p2.NO_WAYBILL) && StringUtils.equals(p2.TP_PRODUCT, "RFID"));
                                    if (p1 != null) {
                                        p0.DT_ENTER = p1.DT_ENTER;
                                    }
                                });
                            }
                        }
                        mListView.reDraw();
                    }
                    // The keyboard is hidden for any non-null response, including an empty one.
                    mEtStyle.hideSoftInputAndClearFocus();
                    mEtWaybill.hideSoftInputAndClearFocus();
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // A scan goes through the search button, so it gets the same network check and
        // confirmation dialog as a manual search.
        mEtWaybill.setText(barcode);
        mBtnSearch.performClick();
    }

    private String commonCheck(ProcessType type) {
        String err = null;
        // With no bills the error is "no work"; with bills but no checked rows it is "no waybill
        // selected". The type checks below run only when both pass.
        if (mBillList.size() == 0) {
            err = "작업내용이 없습니다.";
        } else if (mListView.getAdapter() != null && mListView.getCheckedRow().size() == 0) {
            err = "선택된 운송장이 없습니다.";
        }

        if (StringUtils.isBlank(err)) {
            RowList checkedList = mListView.getCheckedRow();
            Row row;
            switch (type) {
                case RETURN:
                    // RETURN is refused if any checked row already has status "Y"; RETURN_CANCEL,
                    // below, is refused if any has "N". Rows with any other status text pass both
                    // checks.
                    row = checkedList.find(r -> StringUtils.equals(r.cell(DefHeader.TP).getText(), "Y"));
                    if (row != null) {
                        err = "반송처리된 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
                case RETURN_CANCEL:
                    row = checkedList.find(r -> StringUtils.equals(r.cell(DefHeader.TP).getText(), "N"));
                    if (row != null) {
                        err = "반송상태가 아닌 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
            }
        }

        return err;
    }

    private void returnTrans(ProcessType type) {
        // The checked rows are captured now, so onPostExecute updates only the rows that were
        // sent, even after setCheckedAll(false) clears the checks.
        RowList rowList = mListView.getCheckedRow();
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill>>() {
            @Override
            public UsList<Bill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Rows sharing one bill object collapse into a single entry.
                UsList<ShopEnterBill> list = rowList.distinct(row -> (ShopEnterBill) row.getTag()); // 중복 제거
                Bill bill;
                UsList<Bill> returnBillList = new UsList<>();
                for (ShopEnterBill waybill : list) {
                    // One Bill is sent per delivery date and waybill pair, with TP_BILL set to the
                    // enum name. For example, three distinct bills, two with date D and waybill W1
                    // and one with D and W2, give two Bills.
                    bill = returnBillList.find(b -> StringUtils.equals(b.DT_BILL, waybill.DT_DELIVERY) && StringUtils.equals(b.CD_BILL, waybill.NO_WAYBILL));
                    if (bill == null) {
                        bill = new Bill<>(waybill.DT_DELIVERY, waybill.NO_WAYBILL);
                        bill.TP_BILL = type.name();
                        returnBillList.add(bill);
                    }
                }
                Response<Apply<UsList<Bill>>> rp = Rest.USUNG_SHOP.enter_inquiry_returnTrans(returnBillList).execute();
                if (rp.isSuccessful()) {
                    Apply<UsList<Bill>> result = rp.body();
                    // On partial failure a dialog titled with DS_MSG lists only the bills with a
                    // non-blank TEMP0 remark; result.INFO is still returned, so the bills that
                    // succeeded are applied.
                    if (!result.YN_APPLY) {
                        UsDlgListView.build(root, (view, listView) -> {
                            listView.setAdapter(adapter -> adapter.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_REMARK)
                            );
                            for (Bill b : result.INFO) {
                                if (!StringUtils.isBlank(b.TEMP0)) {
                                    Row row = listView.newRow();
                                    row.cell(DefHeader.CD_BILL).setText(b.CD_BILL);
                                    row.cell(DefHeader.DS_REMARK).setText(b.TEMP0);
                                }
                            }
                        }).removeNegativeButton().setTitle(result.DS_MSG).show();
                    }
                    return result.INFO;
                } else {
                    UsToast.showErrorBody(root, rp);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UsList<Bill> list) {
                // All checks are cleared whatever the outcome, including when the request failed.
                mListView.setCheckedAll(false);
                int insert_cnt = 0;
                if (list != null) {
                    for (Bill b : list) {
                        // A non-blank TEMP0 marks a bill that failed, so its rows keep their
                        // status and it is not counted.
                        if (!StringUtils.isBlank(b.TEMP0)) continue;
                        // Status is written both to the tagged bill and to the TP cell, so a later
                        // commonCheck sees the new state; rows are matched by their date and
                        // waybill cells.
                        rowList.findAll(r -> StringUtils.equals(b.DT_BILL, r.cell(DefHeader.DT_BILL).getText()) && StringUtils.equals(b.CD_BILL, r.cell(DefHeader.CD_BILL).getText()))
                                .loop(row -> {
                                    ShopEnterBill busi = (ShopEnterBill) row.getTag();
                                    busi.TP_RETURN_STATUS = type == ProcessType.RETURN ? "Y" : "N";
                                    row.cell(DefHeader.TP).setText(type == ProcessType.RETURN ? "Y" : "N");
                                });
                        // Counts bills (date and waybill pairs), not rows, so one waybill shown on
                        // two rows counts once.
                        insert_cnt++;
                    }
                    mListView.notifyDataSetChanged();
                    UsToast.show(root, insert_cnt + "개의 운송장이 " + (type == ProcessType.RETURN ? "반송" : "반송취소") + " 처리 되었습니다.");
                }
            }
        });
    }

    @Override
    protected void restoreState(JsonObject workstate) {

    }

    @Override
    protected boolean saveState(JsonObject workstate) {
        // No work state is saved, and restoreState above reads nothing.
        return false;
    }
}
