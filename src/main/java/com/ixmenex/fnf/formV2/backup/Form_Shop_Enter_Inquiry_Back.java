/*
 * Shop receiving inquiry screen: it fetches shipment lines for a date range, an inspected or
 * not-inspected type, a style code and a waybill number from the shop REST service, and shows them
 * in a checkable list. The user can then mark checked waybills as returned or cancel their return.
 * search() fills mBillList, which backs the list adapter; displayObject builds one row per bill
 * and keeps the bill as the row tag. commonCheck must pass before returnTrans sends one request
 * entry per distinct delivery date and waybill, then writes the new status into both the tags and
 * the cells. A scanned barcode goes into the waybill field and runs the same search as the button.
 */
package com.ixmenex.fnf.formV2.backup;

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
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Sdcs;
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

import retrofit2.Call;
import retrofit2.Response;

@LayoutById(R.layout.form_shop_enter_inquiry)
public class Form_Shop_Enter_Inquiry_Back extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {

    @ViewById(R.id.rg_enter_type)
    private UsRadioGroup mRgEnterType;
    @ViewById(R.id.dv_bill)
    private UsDateView mDvBill;
    @ViewById(R.id.et_style)
    private UsEditText mEtStyle;
    @ViewById(R.id.et_waybill)
    private UsEditText mEtWaybill;
    @ViewById(R.id.listView)
    private UsListView mListView;

    /**
     * All three are created in onAfterViews. mBtnSearch is also clicked from code, by the waybill
     * Enter key and by scanner input, so every search path goes through the same network and
     * confirm checks.
     */
    private Button mBtnSearch, mBtnReturn, mBtnReturnCancel;

    // 입고조회 리스트 객체
    private UsList<ShopEnterBill> mBillList = new UsList<>();

    /**
     * Exposes the list view's rows, not mBillList, as this screen's collection.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * 스캐너 초기 설정
     */
    @Override
    public boolean initializeScanner(final boolean p_isFirstInitialize) {

        super.initializeScanner(p_isFirstInitialize);

        // Configures single reads (not continuous) that also accept repeated tags, so the same
        // waybill label can be scanned again to repeat a search.
        ScannerHelper.Initialize(this, this.getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(false);
        ScannerHelper.SetOnlyNewTag(false);

        return true;
    }

    /**
     * 고객사 및 부서 변경시 초기화
     */
    @Override
    protected void onCustomerDepartChanged() {
        // Also used as the general reset: before each search (onPreExecute) and on every change of
        // the inquiry type, so old rows never mix with new results.
        mEtStyle.setText("");
        mEtWaybill.setText("");
        mBillList.clear();
        mListView.clear();
    }

    /**
     * 뷰 초기화
     */
    @Override
    protected void onAfterViews(View p_view) {

        // onAfterViews() 실행
        super.onAfterViews(p_view);

        // 하단 [초기화] 버튼 설정
        setBottomButtonToClear(() -> mListView.rows().size() > 0);

        // 하단 [조회] 버튼 설정
        mBtnSearch = setBottomButton(R.string.btn_search, v -> {
            // The network is checked first because every action here is a remote call.
            if (!DefCommon.isNetworkConnected(root)) {
                UsToast.show(root, "인터넷 연결상태를 확인해주세요.");
            } else if (mBillList.size() > 0) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::search)
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg(R.string.msg_working_data_exist_confirm_search2)
                        .show();
            } else {
                search();
            }
        });

        // 하단 [반송처리] 버튼 설정
        mBtnReturn = setBottomButton(R.string.common_tp_enter_return, v -> {
            // commonCheck returns null when the selection is valid, so a blank message means go
            // ahead.
            String errorMessage = commonCheck(ProcessType.RETURN);
            if (!StringUtils.isBlank(errorMessage)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, errorMessage);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> returnTrans(ProcessType.RETURN))
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg("선택된 운송장에 대해 반송처리 하시겠습니까?")
                        .show();
            }
        });

        // 하단 [반송취소 처리] 버튼 설정
        mBtnReturnCancel = setBottomButton(R.string.common_tp_enter_return_cancel, v -> {
            String errorMessage = commonCheck(ProcessType.RETURN_CANCEL);
            if (!StringUtils.isBlank(errorMessage)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, errorMessage);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> returnTrans(ProcessType.RETURN_CANCEL))
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg("선택된 운송장에 대해 반송취소 처리 하시겠습니까?")
                        .show();
            }
        });

        // 하단 [닫기] 버튼 설정
        setBottomButtonToClose(mBillList);

        // 스타일코드
        mEtStyle.setAllCaps(true);
        // The style field only moves focus to the waybill field on Enter; it does not search by
        // itself.
        mEtStyle.setValidater(AbstView.Validater.DefaultLength);
        mEtStyle.setOnKeyEnterDownListener(v -> mEtWaybill.requestFocusText());

        // 운송장번호
        mEtWaybill.setAllCaps(true);
        // Enter on the waybill field searches as the search button does.
        mEtWaybill.setOnKeyEnterDownListener(v -> mBtnSearch.performClick());

        // 조회유형
        mRgEnterType.setOnCheckedChangeListener((group, checkedId) -> {
            // Changing the type clears inputs and results, and only the inspected option enables
            // the return and return-cancel buttons.
            onCustomerDepartChanged();
            mBtnReturn.setEnabled(checkedId == R.id.rb_insepct);
            mBtnReturnCancel.setEnabled(checkedId == R.id.rb_insepct);
        });
        // Fires the listener for the initial selection so the button states match the starting
        // type.
        mRgEnterType.performCurrentCheckedChange();

        // 데이터 리스트뷰
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ShopEnterBill>(mBillList) {

            /**
             * 어댑터 컬럼정보 설정
             */
            @Override
            public void onInitialize(UsListAdapter p_adapter) {

                p_adapter
                        .addHeader(DefHeader.Index, Properties.build().setWidth(40))
                        .addHeader(
                                DefHeader.Check,
                                Properties.build().setRelativeCheckBoxCheckedListener((row, isChecked) -> {
                                    // Checking one row sets every other row with the same waybill
                                    // text to "T" or "F". Tags are compared by reference to skip
                                    // the clicked row. Example: three rows of waybill W1 for
                                    // different products; ticking one ticks the other two, so a
                                    // waybill is always handled whole.
                                    if (row != null && isChecked != null) {
                                        // 같은 운송장번호의 다른 행도 함께 체크/해제
                                        String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
                                        for (Row sameRow : mListView.rows(p -> StringUtils.equals(CD_BILL, p.cell(DefHeader.CD_BILL).getText()) && row.getTag() != p.getTag())) {
                                            sameRow.cell(DefHeader.Check).setText(isChecked ? "T" : "F");
                                        }
                                        mListView.notifyDataSetChanged();
                                    }
                                }
                                )
                        )
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.QT_DELI, Properties.build().setTitleRes(R.string.header_qt_delivery))
                        .addHeader(DefHeader.QT_INSP, Properties.build().setTitleRes(R.string.common_ok))
                        .addHeader(DefHeader.TP, Properties.build().setTitleRes(R.string.common_tp_enter_return_status).setWidth(75))
                        .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_delivery))
                        .addHeader(DefHeader.DT_WORK, Properties.build().setTitleRes(R.string.common_dt_enter_confirm).setWidth(95))
                        .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setGravity(Gravity.CENTER).setWidth(170))
                        .addHeader(DefHeader.TP_PRODUCT, Properties.build().setTitleRes(R.string.header_tp_product).setWidth(85))
                        .isHaveFooter(true)
                ;
            }

            /**
             * Row 객체 생성 및 데이터 Binding
             */
            @Override
            public void displayObject(UsListAdapter adapter, ShopEnterBill item) {
                // Rows are matched to items, so a later reDraw does not duplicate rows for bills
                // already shown.
                if (adapter.row(item) == null) {
                    Row row = adapter.newRow();
                    row.cell(DefHeader.CD_BILL).setText(item.NO_WAYBILL);
                    row.cell(DefHeader.QT_DELI).setIntText(item.QT_DELIVERY);
                    row.cell(DefHeader.QT_INSP).setIntText(item.QT_CHECK);
                    row.cell(DefHeader.TP).setText(item.TP_RETURN_STATUS);
                    row.cell(DefHeader.DT_BILL).setText(item.DT_DELIVERY);
                    row.cell(DefHeader.DT_WORK).setText(item.DT_ENTER);
                    row.cell(DefHeader.DS_PROD_INFO).setText(item.CD_PROD);
                    row.cell(DefHeader.TP_PRODUCT).setText(item.TP_PRODUCT);
                    row.setTag(item);
                }
            }

            @Override
            public UsList<String> getConvertUidList() {
                // This screen converts no UIDs, so the convert callback below has nothing to do.
                return null;
            }

            @Override
            public void onCallbackConvertAction(final UsList<Sdcs<UsList<String>>> p_convertCodeList) {

            }
        });

    }

    /**
     * 입고내역 조회
     */
    private void search() {

        // 조회유형
        final String TYPE = mRgEnterType.getCheckedId() == R.id.rb_not_inspect ? "N" : "Y";
        // 스타일코드
        final String CD_STYLE = mEtStyle.getText();
        // 운송장번호
        final String NO_WAYBILL = mEtWaybill.getText();

        // TYPE is "N" for the not-inspected option and "Y" otherwise. All inputs are read on the
        // UI thread before the background call.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            protected void onPreExecute() {
                // 입력내용 초기화
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // The date range comes from the date view's from and to text, passed as it stands.
                Call<JsonArray> callBillList = Rest.USUNG_SHOP.enter_getInquiryList(
                        mDvBill.getFromDateText(),
                        mDvBill.getToDateText(),
                        TYPE,
                        CD_STYLE,
                        NO_WAYBILL
                );

                Response<JsonArray> response = callBillList.execute();
                // On an HTTP error the body is shown and null is returned, so onPostExecute leaves
                // the already-cleared list empty.
                if (!response.isSuccessful()) {
                    UsToast.showErrorBody(root, response);
                } else {
                    return response.body();
                }

                return null;
            }

            @Override
            protected void onPostExecute(JsonArray items) {
                // A null result means the call failed, so nothing is filled in.
                if (items != null) {

                    if (items.size() == 0) {
                        UsToast.show(root, "조회된 자료가 없습니다.");
                    } else {
                        for (JsonElement item : items) {

                            ShopEnterBill enterBill = new ShopEnterBill();

                            enterBill.DT_DELIVERY = Rest.getString(item, "DT_DELIVERY");
                            enterBill.DT_ENTER = Rest.getString(item, "DT_ENTER");
                            enterBill.NO_WAYBILL = Rest.getString(item, "NO_WAYBILL");
                            enterBill.CD_PROD = Rest.getString(item, "CD_PROD");
                            enterBill.TP_PRODUCT = Rest.getString(item, "TP_PRODUCT");
                            enterBill.TP_RETURN_STATUS = Rest.getString(item, "TP_RETURN_STATUS");
                            enterBill.QT_DELIVERY = Rest.getInt(item, "QT_DELIVERY");
                            enterBill.QT_CHECK = Rest.getInt(item, "QT_CHECK");

                            mBillList.add(enterBill);
                        }

                        // 입고일자가 없는 항목은 같은 운송장의 RFID 항목 입고일자로 채움
                        if (mRgEnterType.getCheckedId() == R.id.rb_insepct) {
                            // In inspected mode, lines with a blank entry date take the entry date
                            // of the "RFID" line of the same waybill. Example: W1 has an RFID line
                            // entered on a given date and a non-RFID line with none; the second
                            // line shows the RFID date. If no RFID line exists, the date stays
                            // blank.
                            UsList<ShopEnterBill> list = mBillList.findAll(p -> StringUtils.isBlank(p.DT_ENTER));
                            if (list.size() > 0) {
                                list.loop((Action.P1<ShopEnterBill>) itemBill -> {
                                    ShopEnterBill findBill = mBillList.find(p -> StringUtils.equals(itemBill.NO_WAYBILL, p.NO_WAYBILL) && StringUtils.equals(p.TP_PRODUCT, "RFID"));
                                    if (findBill != null) {
                                        itemBill.DT_ENTER = findBill.DT_ENTER;
                                    }
                                });
                            }
                        }

                        // reDraw runs displayObject for each bill, so the filled dates must be set
                        // before this call.
                        mListView.reDraw();
                    }

                    // The keyboard is hidden only after a successful call, even when no rows came
                    // back.
                    mEtStyle.hideSoftInputAndClearFocus();
                    mEtWaybill.hideSoftInputAndClearFocus();
                }
            }
        });
    }

    /**
     * 공통 예외 오류 처리
     */
    private String commonCheck(ProcessType p_processType) {

        String errorMessage = null;

        // An empty result list is rejected first. The checked-row test only runs once an adapter
        // is set.
        if (mBillList.size() == 0) {
            errorMessage = "작업내용이 없습니다.";
        } else if (mListView.getAdapter() != null && mListView.getCheckedRow().size() == 0) {
            errorMessage = "선택된 운송장이 없습니다.";
        }

        if (StringUtils.isBlank(errorMessage)) {
            RowList checkedRows = mListView.getCheckedRow();
            switch (p_processType) {
                case RETURN:
                    // Return rejects any checked row already marked "Y". Return-cancel rejects
                    // rows marked "N". Rows with any other status text pass both checks.
                    if (checkedRows.find(p -> StringUtils.equals(p.cell(DefHeader.TP).getText(), "Y")) != null) {
                        errorMessage = "반송처리된 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
                case RETURN_CANCEL:
                    if (checkedRows.find(p -> StringUtils.equals(p.cell(DefHeader.TP).getText(), "N")) != null) {
                        errorMessage = "반송상태가 아닌 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
            }
        }

        return errorMessage;
    }

    /**
     * 반송처리 / 반송 취소
     */
    private void returnTrans(final ProcessType p_processType) {

        // The checked rows are captured now because onPostExecute updates these same rows after
        // the list has been unchecked.
        final RowList rowList = mListView.getCheckedRow();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill>>() {

            @Override
            public UsList<Bill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // Rows are reduced to distinct bills, then to one Bill per delivery date and
                // waybill pair. TP_BILL carries the enum name, "RETURN" or "RETURN_CANCEL", as the
                // requested action. Example: five checked rows over two waybills send two Bills.
                UsList<ShopEnterBill> billList = rowList.distinct(p -> (ShopEnterBill) p.getTag());
                UsList<Bill> bills = new UsList<>();
                for (ShopEnterBill itemBill : billList) {
                    if (!bills.contains((Function.P1<Bill, Boolean>) p -> StringUtils.equals(p.DT_BILL, itemBill.DT_DELIVERY) && StringUtils.equals(p.CD_BILL, itemBill.NO_WAYBILL))) {
                        Bill bill = new Bill(itemBill.DT_DELIVERY, itemBill.NO_WAYBILL);
                        bill.TP_BILL = p_processType.name();
                        bills.add(bill);
                    }
                }

                // The request is executed synchronously inside doInBackground.
                Call<Apply<UsList<Bill>>> callEnterList = Rest.USUNG_SHOP.enter_inquiry_returnTrans(bills);

                Response<Apply<UsList<Bill>>> response = callEnterList.execute();
                if (!response.isSuccessful()) {
                    UsToast.showErrorBody(root, response);
                } else {

                    Apply<UsList<Bill>> apply = response.body();

                    // 처리 실패한 운송장과 사유 표시
                    if (!apply.YN_APPLY) {
                        // When the server reports the batch was not fully applied, a dialog titled
                        // with DS_MSG lists each waybill whose TEMP0 holds a failure reason.
                        UsDlgListView.build(root, (dialog, listView) -> {
                            listView.setAdapter(adapter -> adapter
                                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER))
                                    .addHeader(DefHeader.DS_REMARK)
                            );
                            for (Bill info : apply.INFO) {
                                if (StringUtils.isBlank(info.TEMP0)) {
                                    continue;
                                }
                                Row row = listView.newRow();
                                row.cell(DefHeader.CD_BILL).setText(info.CD_BILL);
                                row.cell(DefHeader.DS_REMARK).setText(info.TEMP0);
                            }
                        }).removeNegativeButton().setTitle(apply.DS_MSG).show();
                    }

                    // INFO is returned even on partial failure, so waybills without a reason still
                    // get their status updated.
                    return apply.INFO;
                }
                return null;
            }

            @Override
            protected void onPostExecute(UsList<Bill> bills) {
                // All checks are cleared whether the call succeeded or not.
                mListView.setCheckedAll(false);
                if (bills != null) {
                    int count = 0;
                    for (Bill bill : bills) {
                        // A blank TEMP0 marks a waybill the server processed; entries with a
                        // reason are skipped and keep their old status.
                        if (!StringUtils.isBlank(bill.TEMP0)) {
                            continue;
                        }
                        // Rows are matched on both the delivery date and the waybill cell text.
                        // Both the tagged bill and the status cell change, so later commonCheck
                        // calls see the new status.
                        rowList.findAll(p -> StringUtils.equals(bill.DT_BILL, p.cell(DefHeader.DT_BILL).getText()) && StringUtils.equals(bill.CD_BILL, p.cell(DefHeader.CD_BILL).getText()))
                                .loop(p -> {
                                    ((ShopEnterBill) p.getTag()).TP_RETURN_STATUS = (p_processType == ProcessType.RETURN ? "Y" : "N");
                                    p.cell(DefHeader.TP).setText(p_processType == ProcessType.RETURN ? "Y" : "N");
                                });
                        // The count is per waybill, not per row. Example: two waybills covering
                        // five rows report "2".
                        count++;
                    }
                    mListView.notifyDataSetChanged();

                    UsToast.show(root,
                            count + "개의 운송장이 "
                                    + (p_processType == ProcessType.RETURN ? "반송" : "반송취소")
                                    + " 처리 되었습니다."
                    );
                }
            }
        });
    }

    /**
     * 스캐너 바코드 (운송장) 데이터 처리
     */
    @Override
    public void onScannerBarcode(final String p_barcode) {
        // A scan replaces the waybill text and runs a full search through the button's checks.
        mEtWaybill.setText(p_barcode);
        mBtnSearch.performClick();
    }

    /**
     * Nothing is restored; the screen starts empty after recreation.
     */
    @Override
    protected void restoreState(JsonObject state) {

    }

    /**
     * No state is saved, matching the empty restoreState.
     */
    @Override
    protected boolean saveState(JsonObject addTo) {
        return false;
    }
}
