/*
 * Lets an operator pick a supplier, load the boxes entered for it on the form's date, scan the
 * boxes that are physically present, and ask the server to delete the rest as lost. Choosing a
 * supplier in the dialog behind the first field calls getEnteredBoxesBySupplier, which replaces
 * mBill and fills the list. Each scan sets a bill's TEMP1 to "Y" and redraws its row. The delete
 * button leads through validation to delete, which sends the remaining "N" bills with mCDSupplier
 * and the form's date. Full success resets the form through onCustomerDepartChanged, while partial
 * success marks the deleted bills with TEMP0 "Y" so they are not sent again.
 */
package com.ixmenex.fnf.form;

import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.PackingBill;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

@SuppressWarnings("ConstantConditions")
public class Form_Wms_Delete_Lost_Enter_Box extends Form_Default_Inspection_Layout_Mst {

    /**
     * Supplier code of the last successful box load; it is sent by delete and reset to empty by
     * onCustomerDepartChanged.
     */
    String mCDSupplier;

    /**
     * Supplier name saved alongside mCDSupplier on a successful load and cleared together with it.
     */
    String mDsSupplier;

    /**
     * Boxes loaded for the current supplier, replaced by the server response on each successful
     * load. Per bill, INFO.CD_BILL is the box id matched against scans, INFO.TEMP1 holds the
     * "Y"/"N" scan flag and INFO.TEMP0 becomes "Y" once the server reports the box as deleted.
     */
    private UsList<ApplyBill<PackingBill<ProductList<String>>>> mBill = new UsList<>();

    @Override
    protected void setViewsVisibility() {
        // INVISIBLE keeps the radio group's space in the layout, while the third field is removed
        // with GONE.
        mRgTpView.setVisibility(View.INVISIBLE);
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_enter);
        mEtFirst.setTitle(R.string.common_fact);
        mEtSecond.setTitle(R.string.entered_box_id);
        mCountView.setTargetTitle(R.string.common_scan);
        mCountView.setInspTitle(R.string.common_error);
    }

    @Override
    protected void enableButtons() {
        // The count view shows the total from the loaded boxes and the number already scanned, not
        // a validated count.
        mCountView.useValidateCount(false);
        mCountView.useDetailCount(true);
        mEtFirst.useSideButton(true);
        mEtSecond.useSideButton(false);
    }

    @Override
    protected void setBottomButtons() {

        // Clearing only asks for confirmation when boxes are loaded; on confirm,
        // onCustomerDepartChanged wipes the fields, list, counts and supplier.
        setBottomButton(R.string.btn_clear, view -> {
            if (mBill == null || mBill.size() == 0) {
                UsDlgSimple.build(root).setMsg(R.string.msg_no_work).setNegativeButton().show();
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) Form_Wms_Delete_Lost_Enter_Box.this::onCustomerDepartChanged)
                        .setMsg(R.string.msg_confirm_clear).setNegativeButton().show();
            }
        });

        // Deleting is refused with a fail sound when nothing is loaded; otherwise the confirm
        // dialog runs validation, which picks the boxes to send.
        setBottomButton(R.string.btn_delete, view -> {
            if (mBill == null || mBill.size() == 0) {
                UsDlgSimple.build(root).setMsg(R.string.msg_no_work).setNegativeButton().show();
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) Form_Wms_Delete_Lost_Enter_Box.this::validation)
                        .setMsg(R.string.msg_confirm_delete_emphasis).setTitle("주의!!!!!").setNegativeButton().show();
            }
        });

        // Closing asks first only when loaded boxes would be discarded; with none loaded it
        // returns to the initial fragment at once.
        setBottomButton(R.string.btn_close, view -> {
            if (mBill != null && mBill.size() != 0) {
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_close).setNegativeButton().show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    /**
     * Resets every piece of per-supplier state, so after it the form behaves as if no supplier had
     * been chosen and scans are refused.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mEtSecond.setText(StringUtils.EMPTY);
        mEtFirst.setText(StringUtils.EMPTY);
        mListView.clear();
        mBill.clear();
        mCountView.clear();
        mCDSupplier = StringUtils.EMPTY;
        mDsSupplier = StringUtils.EMPTY;
    }

    @Override
    protected void onInitializeListAdapter() {
        mEtSecond.setTitleWeight(0.4f);

        // The adapter is bound to mBill, and displayObject below builds or refreshes one row per
        // bill.
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ApplyBill<PackingBill<ProductList<String>>>>(mBill) {
            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter
                        .addHeader(DefHeader.Index, Properties.build().setWidth(30))
                        .addHeader(Header.ENTERED_BOXID)
                        .addHeader(DefHeader.QT_PREENT, Properties.build().setWidth(20))
                        .addHeader(DefHeader.YN_TRANS, Properties.build().setWidth(10).setVisible(false))
                        .isHaveFooter(true);
            }

            @Override
            public UsList<String> getConvertUidList() {
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> uidList) {

            }

            @Override
            public void displayObject(UsListAdapter adapter, ApplyBill<PackingBill<ProductList<String>>> bill) {

                // A bill's row is created only on its first display, so the box id and quantity
                // are set once. Later calls from scans or deletes only refresh YN_TRANS, the
                // colour and the order.
                Row row = adapter.row(bill);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(Header.ENTERED_BOXID).setText(bill.INFO.CD_BILL);
                    // The quantity is the sum of sizeCodes() over the bill's products; for
                    // example, products with 2 and 3 codes show 5.
                    row.cell(DefHeader.QT_PREENT).setIntText(bill.INFO.INFO.sum((Function.P1<Product, Integer>) Product::sizeCodes));
                    row.setTag(bill);
                }
                row.cell(DefHeader.YN_TRANS).setText(bill.INFO.TEMP1);

                // "Y" (scanned) rows use the normal colour and "N" rows the error colour. Any
                // other value leaves the row's colour as it was.
                if (StringUtils.equals(row.cell(DefHeader.YN_TRANS).getText(), "Y")) {
                    row.setNormalBackgroundColor();
                } else if (StringUtils.equals(row.cell(DefHeader.YN_TRANS).getText(), "N")) {
                    row.setErrorBackgroundColor();
                }

                // Rows are sorted by YN_TRANS and then by box id, so "N" rows come before "Y"
                // rows. For example, (Y,B2),(N,B9),(N,B1) becomes (N,B1),(N,B9),(Y,B2), which
                // keeps unscanned boxes at the top.
                Collections.sort(adapter.rows(), (row1, row2) -> {
                    int compare = row1.cell(DefHeader.YN_TRANS).getText().compareTo(row2.cell(DefHeader.YN_TRANS).getText());
                    return compare == 0 ? row1.cell(Header.ENTERED_BOXID).getText().compareTo(row2.cell(Header.ENTERED_BOXID).getText()) : compare;
                });
            }
        });

    }

    @Override
    protected void onAfterViews(View rootView) {
        super.onAfterViews(rootView);

        // The date cannot be edited, so the supplier list, the box load and the delete request all
        // use the same date text.
        mDvBill.setDateEnabled(false);

        // The first field's side button opens the supplier picker. The supplier list is fetched
        // each time the dialog opens, for the form's date.
        mEtFirst.setOnButtonClickListener(view -> UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {

            // Filled with a CDS for each customer returned; nothing else in this dialog reads it.
            CDSList cdsList = new CDSList();

            @Override
            public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                listView.setAdapter(adapter -> {
                    adapter
                            .addHeader(DefHeader.CD_SUPPLIER, Properties.build().setWidth(60))
                            .addHeader(DefHeader.DS_SUPPLIER, Properties.build().setWidth(100))
                            .isSelectRow(true);
                });

                UsAsync.execute(root, new UsAsync.OnExecuteCallback<List<Customer>>() {

                    @Override
                    protected void onPreExecute() { listView.clear(); }

                    @Override
                    public List<Customer> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // On an unsuccessful response the error body is shown as a toast and null
                        // is returned, so onPostExecute adds no rows.
                        Response<List<Customer>> response = Rest.USUNG_WMS.getSupplierList(
                                mDvBill.getDateText()
                        ).execute();
                        if (response.isSuccessful()) {
                            return response.body();
                        } else {
                            UsToast.showErrorBody(root, response);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(List<Customer> result) {
                        if (result != null) {
                            if (result.size() == 0) {
                                UsToast.show(root, R.string.msg_empty_found);
                            } else {
                                // Suppliers are listed in ascending CD_CUSTOMER order.
                                Collections.sort(result, (left, right) -> left.CD_CUSTOMER.compareTo(right.CD_CUSTOMER));
                                for (Customer con : result) {
                                    cdsList.add(new CDS(con.CD_CUSTOMER, con.DS_CUSTOMER));

                                    Row r = listView.newRow();
                                    r.cell(DefHeader.CD_SUPPLIER).setText(con.CD_CUSTOMER);
                                    r.cell(DefHeader.DS_SUPPLIER).setText(con.DS_CUSTOMER);
                                }

                                listView.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                Row row = listView.getSelectedRow();
                if (row != null) {

                    // The choice is stored once its boxes have loaded, and
                    // deleteLostBoxes later sends this code.
                    String cdSupplier = row.cell(DefHeader.CD_SUPPLIER).getText();
                    String dsSupplier = row.cell(DefHeader.DS_SUPPLIER).getText();

                    // When no supplier is loaded yet, boxes are fetched straight away; otherwise
                    // the user must confirm that the current work will be replaced.
                    if (StringUtils.isEmpty(mEtFirst.getText())) {
                        getEnteredBoxesBySupplier(row.cell(DefHeader.DS_SUPPLIER).getText(), row.cell(DefHeader.CD_SUPPLIER).getText());
                    } else {
                        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> getEnteredBoxesBySupplier(dsSupplier, cdSupplier))
                                .setMsg(root.getString(R.string.msg_working_data_exist_confirm_search2))
                                .setNegativeButton().show();
                    }
                } else {
                    UsToast.show(root, R.string.msg_no_selected);
                }
            }
        }).setTitle(R.string.common_supplier_company_list).show());

    }

    @Override
    public void onScannerBarcode(String code) {
        //입고 작업 된 상자만 조회 가능
        if (mBill == null || mBill.size() == 0) {
            // Without loaded boxes there is nothing to match a scan against, so the scan is
            // refused with a fail sound.
            UsToast.show(root, R.string.msg_no_supplier_boxes);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }

        // A scan matches a bill only by exact equality with INFO.CD_BILL.
        ApplyBill<PackingBill<ProductList<String>>> bill = mBill.find(o -> StringUtils.equals(o.INFO.CD_BILL, code));
        if (bill != null) {
            // The first scan of a box flips TEMP1 to "Y", redraws and re-sorts its row, and sets
            // the desired count to the number of "Y" bills. For example, 3 scanned out of 10
            // loaded shows 3 against a total of 10. A repeat scan changes nothing and only shows a
            // notice.
            if (!StringUtils.equals(bill.INFO.TEMP1, "Y")) {
                bill.INFO.TEMP1 = "Y";
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                mListView.displayObject(bill);
                mEtSecond.setText(code);
                mCountView.setDesired(mBill.findAll(o -> StringUtils.equals(o.INFO.TEMP1, "Y")).size());
            } else {
                UsToast.show(root, R.string.msg_already_scanned_box);
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
            }
        } else {
            // An unknown box id triggers the first field's side button, whose listener set in
            // onAfterViews opens the supplier list.
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsToast.show(root, R.string.msg_no_box_found);
            mEtFirst.performButtonClick();
        }

    }

    /**
     * Loads the boxes entered for cd_supplier on the form's date. The list view is cleared before
     * the request, and mBill is replaced only when the response is successful. ds_supplier is used
     * only for display and for mDsSupplier.
     */
    final void getEnteredBoxesBySupplier(String ds_supplier, String cd_supplier) {

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Integer>() {

            @Override
            protected void onPreExecute() {
                mListView.clear();
            }

            @Override
            public Integer doInBackground() throws IOException, UsRetrofit.ResponseException,
                    DefConst.MappingListNotFoundException {
                Response<UsList<ApplyBill<PackingBill<ProductList<String>>>>> response = Rest.USUNG_WMS.getEnteredBoxesBySupplier(
                        cd_supplier,
                        mDvBill.getDateText()
                ).execute();

                if (response.isSuccessful()) {
                    // mBill is assigned on the background thread, while the rows are drawn in
                    // onPostExecute.
                    mBill = response.body();
                }
                // The raw HTTP status is returned so onPostExecute can tell 200 (boxes found), 204
                // (none found) and any other code apart.
                return response.code();
            }

            @Override
            protected void onPostExecute(Integer code) {
                switch (code) {
                    case HttpURLConnection.HTTP_OK:

                        // The supplier becomes current only on 200, which is what lets later scans
                        // and delete use these boxes and this code.
                        mEtFirst.setText(ds_supplier);
                        mCDSupplier = cd_supplier;
                        mDsSupplier = ds_supplier;

                        for (ApplyBill<PackingBill<ProductList<String>>> bill : mBill) {
                            mListView.displayObject(bill);
                        }

                        // The total is set to the number of loaded boxes; the scanned count is
                        // raised later by onScannerBarcode.
                        mCountView.setTotal(mBill.size());
                        break;
                    case HttpURLConnection.HTTP_NO_CONTENT:
                        mEtFirst.setText(StringUtils.EMPTY);
                        UsToast.show(root, R.string.msg_no_search_result);
                        break;
                    default:
                        mEtFirst.setText(StringUtils.EMPTY);
                        UsToast.show(root, R.string.msg_internal_error);
                        break;
                }
                // Only 200 plays the success beep; 204 and errors play the fail sound.
                ScannerHelper.playSound(code == HttpURLConnection.HTTP_OK ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
            }
        });
    }

    /**
     * Entry point of the delete confirm dialog. It stops with a notice when no box qualifies and
     * otherwise hands the qualifying boxes to delete.
     */
    private void validation() {
        // Only bills whose TEMP1 is exactly "N" count as lost. Scanned boxes ("Y"), any other
        // value and boxes already deleted (TEMP0 "Y") are never sent for deletion.
        List<ApplyBill<PackingBill<ProductList<String>>>> delete = mBill.findAll(o -> StringUtils.equals(o.INFO.TEMP1, "N") && !StringUtils.equals(o.INFO.TEMP0, "Y"));

        if (delete.size() == 0) {
            UsDlgSimple.build(root).setMsg(R.string.msg_no_lost_boxes).show();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        } else {
            delete(mBill.findAll(o -> StringUtils.equals(o.INFO.TEMP1, "N") && !StringUtils.equals(o.INFO.TEMP0, "Y")));
        }
    }

    /**
     * Sends the given bills with mCDSupplier and the form's date to deleteLostBoxes. The result
     * carries an overall YN_APPLY plus one ApplyBill per box with its own YN_APPLY and DS_MSG.
     */
    private void delete(UsList<ApplyBill<PackingBill<ProductList<String>>>> bills) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<ApplyBill<PackingBill<ProductList<String>>>>>>() {
            @Override
            public ApplyBill<UsList<ApplyBill<PackingBill<ProductList<String>>>>> doInBackground() throws IOException,
                    UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<ApplyBill<UsList<ApplyBill<PackingBill<ProductList<String>>>>>> response = Rest.USUNG_WMS.deleteLostBoxes(
                        mCDSupplier,
                        mDvBill.getDateText(),
                        bills
                ).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                // Any unsuccessful HTTP response arrives in onPostExecute as null and is shown as
                // an internal error.
                return null;
            }

            @Override
            protected void onPostExecute(ApplyBill<UsList<ApplyBill<PackingBill<ProductList<String>>>>> result) {

                if (result == null) {
                    UsDlgSimple.build(root).setMsg(R.string.msg_internal_error).show();
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                } else {
                    // When the whole request applied, the form is reset, so the operator starts
                    // again by picking a supplier.
                    if (result.YN_APPLY) {
                        UsDlgSimple.build(root).setMsg(R.string.msg_deleted).show();
                        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                        onCustomerDepartChanged();
                    } else {
                        // When only part of the request applied, a dialog lists each returned box
                        // with the server's message. Successful rows are green and failed rows use
                        // the error colour.
                        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                            @Override
                            public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                                listView.setAdapter(adapter -> {
                                    adapter
                                            .addHeader(DefHeader.CD_BILL, Properties.build().setWidth(200).setTitleRes(R.string.entered_box_id))
                                            .addHeader(DefHeader.DS_REMARK, Properties.build().setTitleRes(R.string.msg_trans_result));
                                });

                                for (ApplyBill<PackingBill<ProductList<String>>> bill : result.INFO) {
                                    Row row = listView.newRow();
                                    row.cell(DefHeader.CD_BILL).setText(bill.INFO.CD_BILL);
                                    row.cell(DefHeader.DS_REMARK).setText(bill.DS_MSG);

                                    if (bill.YN_APPLY) {
                                        row.setSuccessBackgroundColor();
                                        // Each box the server reports as deleted gets TEMP0 "Y" in
                                        // mBill, so a second delete press leaves it out.
                                        ApplyBill<PackingBill<ProductList<String>>> find = mBill.find(o -> StringUtils.equals(o.INFO.CD_BILL, bill.INFO.CD_BILL));
                                        if (find != null) {
                                            find.INFO.TEMP0 = "Y";
                                            mListView.displayObject(find);
                                        }
                                    } else {
                                        row.setErrorBackgroundColor();
                                    }
                                }
                                listView.notifyDataSetChanged();
                            }
                        }).setTitle(R.string.msg_trans_result).show();
                        // The fail sound plays whenever the request is not fully applied, even if
                        // some boxes were deleted.
                        ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    }
                }
            }
        });
    }

    @Override
    public boolean onScannerRfidcode(String tagID) {
        return false;
    }

    @Override
    public boolean onScannerRfidcode(String tagId, String userdata) {
        return false;
    }

    @Override
    protected boolean saveState(JsonObject outState) {
        return false;
    }

    @Override
    protected void restoreState(JsonObject ins) {

    }
}
