/*
 * Lists a store's inbound waybills for a date range and lets the user mark the checked ones as
 * returned or cancel that return. The search button, the Enter key in the waybill field or a
 * scanned barcode runs search(). search() clears the screen, fetches rows in the background and
 * fills mBillList, and the list view draws that list through displayObject. The two return buttons
 * check the selection with commonCheck and ask for confirmation. Then returnTrans sends one entry
 * per distinct delivery date and waybill, and rewrites the status cell of the rows the server
 * accepted.
 */
package com.ixmenex.fnf.formV2;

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
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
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

/**
 * 매장 입고 조회 / 반송처리
 */
@LayoutById(R.layout.form_shop_enter_inquiry)
public class Form_Shop_Enter_Inquiry_v2 extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {

    /**
     * Date range whose from and to texts bound the server search.
     */
    @ViewById(R.id.dv_bill)
    private UsDateView mDvBill;
    /**
     * Choice between not-inspected and inspected; search sends "N" when rb_not_inspect is checked
     * and "Y" otherwise.
     */
    @ViewById(R.id.rg_enter_type)
    private UsRadioGroup mRgEnterType;
    /**
     * Optional style filter; Enter here moves focus on to the waybill field.
     */
    @ViewById(R.id.et_style)
    private UsEditText mEtStyle;
    /**
     * Waybill filter; Enter here or a scanned barcode triggers the search button.
     */
    @ViewById(R.id.et_waybill)
    private UsEditText mEtWaybill;

    /**
     * Draws mBillList; its Check, TP, DT_BILL and CD_BILL cells are what commonCheck and
     * returnTrans read back.
     */
    @ViewById(R.id.listView)
    private UsListView mListView;

    /**
     * Kept so that the Enter key and the scanner can start a search through performClick and get
     * the same network and confirmation checks.
     */
    private Button mBtnSearch;
    /**
     * Enabled only while the inspected option is checked.
     */
    private Button mBtnReturn;
    private Button mBtnReturnCancel;
    /**
     * Backing data for the list view, filled by search and emptied by onCustomerDepartChanged; a
     * non-empty list makes search ask for confirmation, and an empty one makes commonCheck refuse
     * to process.
     */
    private UsList<ShopEnterBill> mBillList = new UsList<ShopEnterBill>();

    /**
     * Returns the drawn rows rather than mBillList.
     */
    @Override
    public Collection getCollection() {
        return mListView.rows();
    }

    /**
     * Sets the scanner up with the form's option and the default filter, and turns off continuous
     * reading and new-tag-only reading.
     */
    @Override
    public boolean initializeScanner(boolean isResume) {
        super.initializeScanner(isResume);
        final AbstFormScannerOption scannerOption = getManutype().getOption();
        ScannerHelper.Initialize(this, scannerOption, ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(false);
        ScannerHelper.SetOnlyNewTag(false);
        return true;
    }

    /**
     * Nothing is saved, and restoreState below restores nothing.
     */
    @Override
    protected boolean saveState(final JsonObject out_saveData) {
        return false;
    }

    @Override
    protected void restoreState(final JsonObject in_restoreData) {
        return;
    }

    /**
     * Clears both filters, the backing list and the drawn rows; the radio listener and search's
     * onPreExecute also call it, so each search starts from an empty screen.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mEtStyle.setText("");
        mEtWaybill.setText("");
        mBillList.clear();
        mListView.clear();
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // The clear button only applies while at least one row is drawn.
        setBottomButtonToClear(() -> mListView.rows().size() > 0);
        // A new search wipes loaded rows, so with data already present it asks first; with no
        // network it only shows a toast.
        mBtnSearch = setBottomButton(R.string.btn_search, ignore -> {
            if (!DefCommon.isNetworkConnected(root)) {
                UsToast.show(root, "인터넷 연결상태를 확인해주세요.");
            } else if (mBillList.size() > 0) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> search())
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg(R.string.msg_working_data_exist_confirm_search2)
                        .show();
            } else {
                search();
            }
        });
        mBtnReturn = setBottomButton(R.string.common_tp_enter_return, ignore -> {
            // A blank message means the checked rows pass validation for a return.
            String msg = commonCheck(ProcessType.RETURN);
            if (!StringUtils.isBlank(msg)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, msg);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> returnTrans(ProcessType.RETURN))
                        .setNegativeButton()
                        .setTitle("알림")
                        .setMsg("선택된 운송장에 대해 반송처리 하시겠습니까?")
                        .show();
            }
        });
        mBtnReturnCancel = setBottomButton(R.string.common_tp_enter_return_cancel, ignore -> {
            // Same flow as the return button, but it validates and sends RETURN_CANCEL.
            String msg = commonCheck(ProcessType.RETURN_CANCEL);
            if (!StringUtils.isBlank(msg)) {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                UsToast.show(root, msg);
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
        mEtStyle.setOnKeyEnterDownListener(text -> mEtWaybill.requestFocusText());

        mEtWaybill.setAllCaps(true);
        mEtWaybill.setOnKeyEnterDownListener(text -> mBtnSearch.performClick());

        // Switching inspection state wipes the loaded rows, and only the inspected state enables
        // return and return cancel.
        mRgEnterType.setOnCheckedChangeListener((group, checkedId) -> {
            onCustomerDepartChanged();
            mBtnReturn.setEnabled(checkedId == R.id.rb_insepct);
            mBtnReturnCancel.setEnabled(checkedId == R.id.rb_insepct);
        });
        // Fires the listener once for the current choice, so the button states are right before
        // the user touches the radio group.
        mRgEnterType.performCurrentCheckedChange();

        // The adapter draws from mBillList; the convert hooks return null and do nothing.
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ShopEnterBill>(mBillList) {
            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList convertList) {

            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter
                        .addHeader(DefHeader.Index, Properties.build().setWidth(40))

                        // checking a row also checks the other rows of the same waybill
                        .addHeader(DefHeader.Check, Properties.build().setRelativeCheckBoxCheckedListener((currentRow, isChecked) -> {
                            if ((currentRow != null && isChecked != null)) {
                                String CD_BILL = currentRow.cell(DefHeader.CD_BILL).getText();
                                // Matches other rows with the same waybill text and skips the
                                // clicked row by comparing tags by reference. For example, if
                                // waybill W1 has an RFID row and another product row, checking one
                                // sets "T" on the other.
                                for (Row findrow : mListView.rows(row -> StringUtils.equals(CD_BILL, row.cell(DefHeader.CD_BILL).getText()) && currentRow.getTag() != row.getTag())) {
                                    findrow.cell(DefHeader.Check).setText(isChecked ? "T" : "F");
                                }
                                mListView.notifyDataSetChanged();
                            }
                        }))

                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL))
                        .addHeader(DefHeader.QT_DELI, Properties.build().setTitleRes(R.string.header_qt_delivery))
                        .addHeader(DefHeader.QT_INSP, Properties.build().setTitleRes(R.string.common_ok))
                        .addHeader(DefHeader.TP, Properties.build().setTitleRes(R.string.common_tp_enter_return_status).setWidth(75))
                        .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_delivery))
                        .addHeader(DefHeader.DT_WORK, Properties.build().setTitleRes(R.string.common_dt_enter_confirm).setWidth(95))
                        .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL).setWidth(170))
                        .addHeader(DefHeader.TP_PRODUCT, Properties.build().setTitleRes(R.string.header_tp_product).setWidth(85))
                        .isHaveFooter(true);
            }

            // A row is only created when the adapter has none for the object, so a redraw never
            // duplicates rows and never refreshes existing cells. That is why returnTrans writes
            // the TP cell itself; the tag links the row back to its ShopEnterBill.
            @Override
            public void displayObject(UsListAdapter adapter, ShopEnterBill object) {
                Row row = adapter.row(object);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_BILL).setText(object.NO_WAYBILL);
                    row.cell(DefHeader.QT_DELI).setIntText(object.QT_DELIVERY);
                    row.cell(DefHeader.QT_INSP).setIntText(object.QT_CHECK);
                    row.cell(DefHeader.TP).setText(object.TP_RETURN_STATUS);
                    row.cell(DefHeader.DT_BILL).setText(object.DT_DELIVERY);
                    row.cell(DefHeader.DT_WORK).setText(object.DT_ENTER);
                    row.cell(DefHeader.DS_PROD_INFO).setText(object.CD_PROD);
                    row.cell(DefHeader.TP_PRODUCT).setText(object.TP_PRODUCT);
                    row.setTag(object);
                }
            }
        });
    }

    private void search() {
        // Filter texts are read here, before the background call starts.
        final String cd_style = mEtStyle.getText();
        final String no_waybill = mEtWaybill.getText();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            protected void onPreExecute() {
                // Clears the screen before the request, so results replace old rows instead of
                // adding to them.
                onCustomerDepartChanged();
            }

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Call<JsonArray> call = Rest.USUNG_SHOP.enter_getInquiryList(
                        mDvBill.getFromDateText(),
                        mDvBill.getToDateText(),
                        mRgEnterType.getCheckedId() == R.id.rb_not_inspect ? "N" : "Y",
                        cd_style,
                        no_waybill);

                // On an unsuccessful response the error body is shown and null is returned, so
                // onPostExecute skips everything, including hiding the keyboard.
                Response<JsonArray> r = call.execute();
                if (r.isSuccessful()) {
                    return r.body();
                } else {
                    UsToast.showErrorBody(root, r);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonArray data) {
                if (data != null) {
                    // An empty array only shows a message; any non-null response still hides the
                    // keyboards below.
                    if (data.size() == 0) {
                        UsToast.show(root, "조회된 자료가 없습니다.");
                    } else {
                        for (JsonElement el : data) {
                            ShopEnterBill obj = new ShopEnterBill();
                            obj.DT_DELIVERY = Rest.getString(el, "DT_DELIVERY");
                            obj.DT_ENTER = Rest.getString(el, "DT_ENTER");
                            obj.NO_WAYBILL = Rest.getString(el, "NO_WAYBILL");
                            obj.CD_PROD = Rest.getString(el, "CD_PROD");
                            obj.TP_PRODUCT = Rest.getString(el, "TP_PRODUCT");
                            obj.TP_RETURN_STATUS = Rest.getString(el, "TP_RETURN_STATUS");
                            obj.QT_DELIVERY = Rest.getInt(el, "QT_DELIVERY");
                            obj.QT_CHECK = Rest.getInt(el, "QT_CHECK");
                            mBillList.add(obj);
                        }

                        // fill missing enter dates from the RFID entry of the same waybill
                        if (mRgEnterType.getCheckedId() == R.id.rb_insepct) {
                            // Takes each row with a blank enter date and copies the date from the
                            // RFID row of the same waybill. For example, W1 has an RFID row with
                            // an enter date and a blank non-RFID row, so the blank row gets that
                            // date. A waybill with no RFID row keeps the blank.
                            UsList<ShopEnterBill> usList = mBillList.findAll(object -> StringUtils.isBlank(object.DT_ENTER));
                            if (usList.size() > 0) {
                                usList.loop(object -> {
                                    ShopEnterBill findObject = mBillList.find(findObj -> StringUtils.equals(object.NO_WAYBILL, findObj.NO_WAYBILL)
                                            && StringUtils.equals(findObj.TP_PRODUCT, "RFID"));

                                    if (findObject != null)
                                        object.DT_ENTER = findObject.DT_ENTER;
                                });
                            }
                        }
                        // Drawn only after every object is added and dated, so displayObject sees
                        // the final values.
                        mListView.reDraw();
                    }

                    mEtStyle.hideSoftInputAndClearFocus();
                    mEtWaybill.hideSoftInputAndClearFocus();
                }
            }
        });
    }

    /**
     * Returns the first problem found, or null if the rows pass. It checks an empty list first,
     * then no checked rows (tested only when an adapter exists), then the status of the checked
     * rows for the given type.
     */
    private String commonCheck(final ProcessType type) {
        String msg = mBillList.size() == 0 ? "작업내용이 없습니다."
                : (mListView.getAdapter() != null && mListView.getCheckedRow().size() == 0 ? "선택된 운송장이 없습니다." : null);
        if (StringUtils.isBlank(msg)) {
            RowList checkedRow = mListView.getCheckedRow();
            switch (type) {
                case RETURN:
                    // A return is refused if any checked row already shows TP "Y"; a status other
                    // than "Y" or "N" passes both checks.
                    if (checkedRow.find(row -> StringUtils.equals(row.cell(DefHeader.TP).getText(), "Y")) != null) {
                        msg = "반송처리된 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
                case RETURN_CANCEL:
                    if (checkedRow.find(row -> StringUtils.equals(row.cell(DefHeader.TP).getText(), "N")) != null) {
                        msg = "반송상태가 아닌 운송장이 선택되었습니다. 체크해제 해주세요.";
                    }
                    break;
            }
        }
        return msg;
    }

    private void returnTrans(final ProcessType type) {
        // Checked rows are captured before the background call, so later changes to the checkboxes
        // don't change what is sent or updated.
        final RowList rowList = mListView.getCheckedRow();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill>>() {
            @Override
            public UsList<Bill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Removes rows that share the same tag object, so each ShopEnterBill is looked at
                // once.
                UsList<ShopEnterBill> List = rowList.distinct(row -> (ShopEnterBill) row.getTag());
                UsList<Bill> param = new UsList<Bill>();
                for (ShopEnterBill vo : List) {
                    // One entry per delivery date and waybill pair, so a waybill with several
                    // product rows is sent once. For example, W1/RFID and W1/other with the same
                    // delivery date produce a single Bill. TP_BILL carries the enum name, RETURN
                    // or RETURN_CANCEL.
                    if (param.contains(object -> StringUtils.equals(object.DT_BILL, vo.DT_DELIVERY) && StringUtils.equals(object.CD_BILL, vo.NO_WAYBILL)))
                        continue;
                    Bill obj = new Bill(vo.DT_DELIVERY, vo.NO_WAYBILL);
                    obj.TP_BILL = type.name();
                    param.add(obj);
                }

                Call<Apply<UsList<Bill>>> call = Rest.USUNG_SHOP.enter_inquiry_returnTransV2(param);
                Response<Apply<UsList<Bill>>> r = call.execute();
                if (r.isSuccessful()) {
                    Apply<UsList<Bill>> apply = r.body();
                    // When YN_APPLY is false, a dialog titled DS_MSG lists only the waybills whose
                    // TEMP0 holds a remark. INFO is still returned, so entries without a remark
                    // are applied below.
                    if (!apply.YN_APPLY) {
                        UsDlgListView.build(root, (dlg, listView) -> {
                            listView.setAdapter(adapter -> {
                                adapter.addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.header_ds_waybill).setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL))
                                        .addHeader(DefHeader.DS_REMARK);
                            });
                            for (Bill obj : apply.INFO) {
                                if (StringUtils.isBlank(obj.TEMP0)) continue;
                                Row row = listView.newRow();
                                row.cell(DefHeader.CD_BILL).setText(obj.CD_BILL);
                                row.cell(DefHeader.DS_REMARK).setText(obj.TEMP0);
                            }
                        }).removeNegativeButton().setTitle(apply.DS_MSG).show();
                    }
                    return apply.INFO;
                } else {
                    UsToast.showErrorBody(root, r);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UsList<Bill> result) {
                // Unchecks every row whether or not the call succeeded.
                mListView.setCheckedAll(false);
                if (result != null) {
                    int rowCnt = 0;
                    for (Bill satus : result) {
                        // cell>>DT_BILL ,CD_BILL
                        if (!StringUtils.isBlank(satus.TEMP0)) continue;
                        rowList.findAll(row -> StringUtils.equals(satus.DT_BILL, row.cell(DefHeader.DT_BILL).getText()) && StringUtils.equals(satus.CD_BILL, row.cell(DefHeader.CD_BILL).getText()))
                                .loop(f -> {
                                    ShopEnterBill bill = (ShopEnterBill) f.getTag();
                                    bill.TP_RETURN_STATUS = type == ProcessType.RETURN ? "Y" : "N";
                                    f.cell(DefHeader.TP).setText(type == ProcessType.RETURN ? "Y" : "N");
                                });
                        // Counts accepted entries, that is waybills, not rows, and the count is
                        // shown in the toast below.
                        ++rowCnt;
                    }
                    mListView.notifyDataSetChanged();
                    UsToast.show(root, rowCnt + "개의 운송장이 " + (type == ProcessType.RETURN ? "반송" : "반송취소") + " 처리 되었습니다.");
                }
            }
        });
    }

    @Override
    public void onScannerBarcode(String barcode) {
        // Puts the scanned barcode in the waybill field and searches as if the search button had
        // been pressed.
        mEtWaybill.setText(barcode);
        mBtnSearch.performClick();
    }

}
