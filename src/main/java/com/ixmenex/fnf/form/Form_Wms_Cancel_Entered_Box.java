/*
 * Runs a scanner screen that cancels boxes already entered against one chosen cancel order. The
 * first field's side button opens a dialog that lists cancel orders by supplier and date. Picking
 * an order sends status "B" for it, loads its products into the main list and remembers its
 * supplier, order number and ASN value. Each scanned box barcode is looked up with the second
 * field's value; its per-product quantities are attached as bills to rows of the same degree, and
 * the box is kept in mBoxes. The cancel button validates totals and posts every kept box, the
 * delete-order button sends status "A" with the remembered values, and onCustomerDepartChanged
 * resets all of this shared state.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Wms.WmsOrder;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Reuses the inspection layout's three text fields, bill date view and product list. The first
 * field holds the loaded cancel order number, the second the value sent with scans and cancels,
 * and the third the last scanned box.
 */
public class Form_Wms_Cancel_Entered_Box extends Form_Default_Inspection_Layout_Mst {

    /**
     * Order number and ASN value (the DT_BILL cell of the picked dialog row) of the loaded cancel
     * order. Both are sent again by rollbackCancelProcess and copied into every scanned box; they
     * are emptied by onCustomerDepartChanged.
     */
    String mSelectedAsnNo, mSelectedOrderNo;
    /**
     * Code and name of the picked supplier; null until an order is loaded and again after each
     * reset.
     */
    CDS mSelectedSupplier;

    /**
     * Last response of the "B" status call; its INFO.INFO product list is what the list adapter is
     * built on, so it starts as an empty product list rather than null.
     */
    ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>> mBill = new ApplyBill<>(new WmsOrder<>(new ProductList<UsList<Bill<Integer>>>()));
    /**
     * Boxes scanned for the loaded order. It is the payload of save, it blocks a second scan of
     * the same box, and long-click clearing removes entries from it.
     */
    private UsList<WmsOrder> mBoxes = new UsList<>();

    @Override protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // The dialog is built afresh on every side-button press, so its spinner, date and result
        // rows start empty each time.
        mEtFirst.setOnButtonClickListener((v) -> {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                // Kept as fields of the listener so the search callback and onPositiveBtnClick
                // read the same spinner and date the user set.
                UsDateView dv;
                UsSpinner spinner;
                @Override public void onLayoutInflated(UsDlgListView dlg, UsListView view) {
                    spinner = dlg.addView(UsSpinner.class);
                    dv = dlg.addView(UsDateView.class);

                    spinner.setTitle(R.string.common_fact);
                    // The "all" entry sits at index 0 and is selected, so a search run before the
                    // supplier list arrives is sent with the code "all".
                    spinner.add(new CDS("all", root.getString(R.string.common_all)));
                    spinner.setDisplayType(1);
                    spinner.useSideButton(false);
                    spinner.setSpinnerIconStyle(1);
                    spinner.set(0);

                    dv.setTitleWeight(0.2f);
                    dv.setTitle(R.string.common_dt);
                    dv.useSideButton(true);
                    dv.setSelectionMode(UsDateView.SELECTION_MODE_SINGLE);
                    // The date view's side button runs the search; the spinner code and date text
                    // are the only filters sent.
                    dv.setOnButtonClickListener((vv) -> {
                        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<WmsOrder<String>>>() {
                            @Override protected void onPreExecute() {
                                // Clearing first means each search shows only that search's orders
                                // instead of adding to the previous ones.
                                view.clear();
                            }

                            @Override public UsList<WmsOrder<String>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                Response<UsList<WmsOrder<String>>> resp = Rest.USUNG_WMS.getCancelOrders(spinner.getSelectedBy(CDS.Type.CODE), dv.getDateText()).execute();
                                if (resp.isSuccessful()) {
                                    return resp.body();
                                }
                                return null;
                            }

                            @Override protected void onPostExecute(UsList<WmsOrder<String>> orders) {
                                // A null body (failed call) and an empty list both produce the
                                // same no-result toast and fail sound.
                                if (orders == null || orders.size() == 0) {
                                    UsToast.show(root, R.string.msg_no_search_result);
                                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                                } else {
                                    for (WmsOrder<String> order : orders) {
                                        // Reuses a row already bound to this order object. Its
                                        // cells are then left as they are and only the tag is set
                                        // again.
                                        Row row = view.row(order);
                                        if (row == null) {
                                            row = view.newRow();
                                            row.cell(DefHeader.CD_SUPPLIER).setText(order.TEMP0);
                                            row.cell(DefHeader.DS_SUPPLIER).setText(order.TEMP1);
                                            row.cell(DefHeader.CD_ORDERBILL).setText(order.CD_BILL);
                                            row.cell(DefHeader.DT_ORDER).setText(order.DT_BILL);
                                            // The DT_BILL column holds the order's CD_TARGET and
                                            // is titled as the ASN; later code reads this cell as
                                            // the ASN value.
                                            row.cell(DefHeader.DT_BILL).setText(order.CD_TARGET);
                                            row.cell(Header.QT_SENT).setIntText(order.QT_TOTAL);
                                        }
                                        row.setTag(order);
                                    }
                                }
                                // One redraw after the whole loop, run on both the empty and the
                                // filled branch.
                                view.notifyDataSetChanged();
                            }
                        });
                    });


                    // Fills the spinner in the background. Suppliers are appended after the "all"
                    // entry and do not change the current selection.
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<List<Customer>>() {
                        @Override public List<Customer> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            Response<List<Customer>> resp = DefRest.DEF_USUNG_COMMON.getCustomers("FACT").execute();
                            if (resp.isSuccessful()) {
                                return resp.body();
                            }
                            return null;
                        }

                        @Override protected void onPostExecute(List<Customer> customers) {
                            if (customers == null || customers.size() == 0) {
                                UsToast.show(root, R.string.msg_no_supplier_list);
                            } else {
                                for (Customer customer : customers) {
                                    spinner.add(new CDS(customer.CD_CUSTOMER, customer.DS_CUSTOMER));
                                }
                            }
                        }
                    });


                    // Column order here must match the cells filled in the search callback;
                    // isSelectRow makes getSelectedRow in onPositiveBtnClick return the tapped
                    // row.
                    view.setAdapter((adapter) -> {
                        adapter.addHeader(DefHeader.CD_SUPPLIER)
                                .addHeader(DefHeader.DS_SUPPLIER)
                                .addHeader(DefHeader.CD_ORDERBILL)
                                .addHeader(DefHeader.DT_ORDER)
                                .addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.header_ds_asn).setWidth(150))
                                .addHeader(Header.QT_SENT, Properties.build().setTitleRes(R.string.common_qt_total).setWidth(80))
                                .isSelectRow(true)
                        ;
                    });
                }

                // Loading a picked order takes three steps: reset the form, call sendStatus with
                // "B" in the background, and fill the form on the main thread if the server
                // applied it.
                @Override public void onPositiveBtnClick(UsListView listView) {
                    Row row = listView.getSelectedRow();
                    if (row == null) {
                        UsToast.show(root, R.string.msg_no_selected);
                    } else {
                        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>>() {
                            @Override protected void onPreExecute() {
                                // Runs on the main thread before the request, so the previous
                                // order's rows, boxes and fields are gone even if the new load
                                // fails.
                                onCustomerDepartChanged();
                            }

                            @Override public ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                                // Both branches send the same sendStatus request built from the
                                // picked row's supplier, order and ASN cells plus the dialog date.
                                if (!StringUtils.isEmpty(mEtFirst.getText())) {
                                    Response<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>> resp = Rest.USUNG_WMS
                                            .sendStatus(row.cell(DefHeader.CD_SUPPLIER).getText()
                                                    , dv.getDateText()
                                                    , row.cell(DefHeader.CD_ORDERBILL).getText()
                                                    , row.cell(DefHeader.DT_BILL).getText()
                                                    , "B").execute();
                                    if (resp.isSuccessful()) {
                                        // mBill is replaced here before onPostExecute runs; it
                                        // holds the raw response even when YN_APPLY is false.
                                        return mBill = resp.body();
                                    } else {
                                        // An error response shows its body as a toast and falls
                                        // through to return null, which makes onPostExecute do
                                        // nothing.
                                        UsToast.showErrorBody(root, resp);
                                    }
                                } else {
                                    Response<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>> resp = Rest.USUNG_WMS
                                            .sendStatus(row.cell(DefHeader.CD_SUPPLIER).getText()
                                                    , dv.getDateText()
                                                    , row.cell(DefHeader.CD_ORDERBILL).getText()
                                                    , row.cell(DefHeader.DT_BILL).getText()
                                                    , "B").execute();
                                    if (resp.isSuccessful()) {
                                        return mBill = resp.body();
                                    } else {
                                        UsToast.showErrorBody(root, resp);
                                    }
                                }
                                return null;
                            }

                            @Override protected void onPostExecute(ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>> bill) {
                                if (bill != null) {
                                    // YN_APPLY false carries the server's reason in DS_MSG; none
                                    // of the form state is filled in that case.
                                    if (bill.YN_APPLY) {
                                        // Each product gets its own row through displayProduct,
                                        // which starts it with no scanned boxes and so red.
                                        for (Product<UsList<Bill<Integer>>> orderBill : bill.INFO.INFO) {
                                            mListView.displayObject(orderBill);
                                        }
                                        mEtFirst.setText(bill.INFO.CD_BILL);
                                        mEtSecond.setText(bill.INFO.TEMP1);
                                        // Uses the dialog's date, not the form date, so later
                                        // scans and cancels send the same date the order was found
                                        // with.
                                        mDvBill.setDate(dv.getDateText());

                                        // These are taken from the row only after success, so
                                        // rollbackCancelProcess always sends the values of the
                                        // order that was actually loaded.
                                        mSelectedSupplier = new CDS(row.cell(DefHeader.CD_SUPPLIER).getText(), row.cell(DefHeader.DS_SUPPLIER).getText());
                                        mSelectedAsnNo = row.cell(DefHeader.DT_BILL).getText();
                                        mSelectedOrderNo = row.cell(DefHeader.CD_ORDERBILL).getText();
                                    } else {
                                        UsToast.show(root, bill.DS_MSG);
                                        ScannerHelper.playSound(SoundHelper.Type.FAIL);
                                    }
                                }
                            }
                        });
                    }
                }

                // Cancelling the dialog leaves the form as it was.
                @Override public void onNegativeBtnClick() {
                }
            }).setTitle(root.getString(R.string.msg_choose_orderbill, root.getString(R.string.wms_cancel_entered_box)))
                    .setNegativeButton()
                    .show();
        });

    }

    @Override protected void onInitializeListAdapter() {
        // The adapter is built over mBill.INFO.INFO as it exists when this method runs.
        mListView.setAdapter(new UsListView.OnProductAdapterInitialize<UsList<Bill<Integer>>>(mBill.INFO.INFO) {
            // Called for each displayObject. A row is created once per product and its count cells
            // and colour are recomputed on every call.
            @Override public void displayProduct(UsListAdapter adapter, Product<UsList<Bill<Integer>>> product) {
                Row row = adapter.row(product);
                if (row == null) {
                    row = adapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    // The order quantity for the product, shown under the total-order title.
                    row.cell(Header.QTY_PER_BOX).setIntText(product.qty);
                    row.setTag(product);
                }

                // QT_SENT counts the attached bills, one per scanned box, and QTY_ORDER sums their
                // quantities. Example: boxes of 12 and 8 give 2 and 20.
                row.cell(Header.QT_SENT).setIntText(product.INFO == null ? 0 : product.INFO.size());
                row.cell(Header.QTY_ORDER).setIntText(product.INFO == null ? 0 : product.INFO.sum(bill -> bill.INFO));

                // Green only when bills exist and the scanned sum equals the order quantity. With
                // qty 20, 12 + 8 is green, while 12 alone or no bills is red. A cleared (empty,
                // non-null) list on a product with qty 0 is green.
                if (product.INFO != null && row.cell(Header.QTY_PER_BOX).getAsInt() == row.cell(Header.QTY_ORDER).getAsInt()) {
                    if (row.cell(Header.QTY_PER_BOX).getAsInt() == row.cell(Header.QTY_ORDER).getAsInt()) {
                        row.setSuccessBackgroundColor();
                    }
                } else {
                    row.setErrorBackgroundColor();
                }
            }

            @Override public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
            }

            @Override public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index, Properties.build().setWidth(40))
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190).setGravity(Gravity.START))
                        .addHeader(Header.QT_SENT, Properties.build().setWidth(50).setTitleRes(R.string.qty_box))
                        .addHeader(Header.QTY_PER_BOX, Properties.build().setWidth(70).setTitleRes(R.string.qty_tot_order))
                        .addHeader(Header.QTY_ORDER, Properties.build().setWidth(70).setTitleRes(R.string.qty_tot_scan).setGravity(Gravity.CENTER))

                        .isSelectRow(true)
                        .setOnRowLongClickListener((row) -> {
                            // Long press does nothing on a row with nothing scanned; it always
                            // returns true so the long click counts as consumed.
                            if (row.cell(Header.QTY_ORDER).getAsInt() != 0) {
                                UsDlgSimple.build(root, () -> {
                                    Product product = (Product) row.getTag();
                                    // Every box that fed this row is dropped from mBoxes by its
                                    // CD_BILL, so save no longer sends it.
                                    for (Bill bill : (UsList<Bill>) product.INFO) {
                                        mBoxes.remove(order -> StringUtils.equals(order.CD_BILL, bill.CD_BILL));
                                    }
                                    // The row's INFO is emptied rather than nulled, so
                                    // displayProduct shows 0 and 0 and colours it by the null-safe
                                    // branch.
                                    product.seq = "";
                                    ((UsList) product.INFO).clear();
                                    mListView.displayObject(product);
                                }).setMsg(R.string.msg_confirm_clear_selected_line).setNegativeButton().show();
                            }
                            return true;
                        })
                ;

                // A footer row is shown under the product list.
                adapter.isHaveFooter(true);

            }

            // Returning null means no uid list is provided for conversion, and the conversion
            // callback below does nothing.
            @Override public UsList<String> getConvertUidList() {
                return null;
            }

            @Override public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> sdcs) {

            }
        });

    }


    /**
     * Shared reset used after loading starts, Clear, a successful cancel or delete-order. It
     * empties the fields, rows, selections and boxes, sets the date to today and swaps mBill for a
     * fresh empty bill.
     */
    @Override protected void onCustomerDepartChanged() {
        mEtFirst.setText("");
        mEtSecond.setText("");//입고지
        mEtThird.setText("");//BOX NO

        mListView.clear();
        mDvBill.setToday();

        mSelectedAsnNo = "";
        mSelectedOrderNo = "";
        mSelectedSupplier = null;

        mBoxes.clear();
        clearBill();
    }

    /**
     * Builds the same empty nested bill as the field initializer so mBill.INFO.INFO is never null.
     */
    private void clearBill() {
        mBill = new ApplyBill<>(new WmsOrder<>(new ProductList<UsList<Bill<Integer>>>()));
    }

    /**
     * Scans are dropped while any async task runs, so a scan cannot overlap an order load or
     * another scan.
     */
    @Override public void onScannerBarcode(String barcode) {
        if (UsAsync.isRunning()) {
            return;
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Bill<ProductList<Integer>>>() {
            @Override public Bill<ProductList<Integer>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The box is looked up with the second field's text, which is filled only when an
                // order is loaded.
                Response<Bill<ProductList<Integer>>> response = Rest.USUNG_WMS.getEnteredBoxInfo(mEtSecond.getText(), barcode).execute();
                if (response.isSuccessful()) {
                    return response.body();
                }
                // An error response shows its body and returns null, which leads to the fail sound
                // in onPostExecute.
                UsToast.showErrorBody(root, response);
                return null;
            }

            @Override protected void onPostExecute(Bill<ProductList<Integer>> result) {
                if (result != null) {
                    // Describes the box as it will be sent by save: its bill code, the form date,
                    // both field values, and the remembered ASN and order number.
                    final WmsOrder order = new WmsOrder();
                    order.CD_BILL = result.CD_BILL;
                    order.DT_BILL = mDvBill.getDateText();
                    order.TEMP0 = mEtSecond.getText();
                    order.TEMP1 = mEtFirst.getText();
                    order.TEMP2 = mSelectedAsnNo;
                    order.TEMP3 = mSelectedOrderNo;

                    // The third field shows the scanned barcode even when the box is then rejected
                    // as a duplicate.
                    mEtThird.setText(barcode);

                    // Duplicate check joins CD_BILL and DT_BILL. Since DT_BILL is always the form
                    // date, this means the same box code was scanned before.
                    if (mBoxes.find((cur) -> StringUtils.equals(cur.CD_BILL + cur.DT_BILL, order.CD_BILL + order.DT_BILL)) != null) {
                        UsToast.show(root, getString(R.string.msg_already_added_box_it, barcode));
                        ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    } else {
                        // Each product in the box is matched to list rows by degree. A bill with
                        // the box's code and that product's quantity is added to each matching row
                        // at most once.
                        for (Product product2 : result.INFO) {
                            for (Row row : mListView.rows()) {
                                Product product1 = (Product) row.getTag();
                                if (StringUtils.equals(product1.degree, product2.degree)) {
                                    Product<UsList<Bill<Integer>>> product = (Product) row.getTag();
                                    Bill bill = new Bill<>();
                                    bill.CD_BILL = result.CD_BILL;
                                    bill.INFO = product2.INFO;

                                    // A row with no bills yet gets a new list; otherwise the find
                                    // skips adding a second bill for the same box.
                                    if (product.INFO == null) {
                                        product.INFO = new UsList<>();
                                        product.INFO.add(bill);
                                    } else if (product.INFO.find((cur) -> StringUtils.equals(cur.CD_BILL, bill.CD_BILL)) == null) {
                                        product.INFO.add(bill);
                                    }

                                    mListView.displayObject(product);
                                    // The identity check adds the box once even when several of
                                    // its products match. A box whose products match no row is
                                    // never recorded, though the success beep still plays.
                                    if (mBoxes.find((cur) -> cur == order) == null) {
                                        mBoxes.add(order);
                                    }
                                }
                            }
                        }
                        mListView.notifyDataSetChanged();
                        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    }

                } else {
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                }
            }
        });

    }

    /**
     * Nothing is restored: the form's order and box state is lost when the fragment is recreated.
     */
    @Override protected void restoreState(JsonObject jsonObject) {

    }

    /**
     * Writes nothing to the JSON object and returns false.
     */
    @Override protected boolean saveState(JsonObject jsonObject) {
        return false;
    }

    /**
     * The type radio group keeps its space but is hidden; the count view is removed from the
     * layout.
     */
    @Override protected void setViewsVisibility() {
        mRgTpView.setVisibility(View.INVISIBLE);
        mCountView.setVisibility(View.GONE);
    }

    @Override protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_enter);

        mEtFirst.setTitle(R.string.enter_cancel_order);
        mEtSecond.setTitle(R.string.common_fact);
        mEtThird.setTitle(R.string.entered_box_id);
    }

    /**
     * The side button on the first field is the only way to open the order dialog.
     */
    @Override protected void enableButtons() {
        mEtFirst.useSideButton(true);
    }

    /**
     * The date cannot be edited by hand; only order loading or the reset changes it.
     */
    @Override protected void enableOtherFeatures() {
        mDvBill.setEnabled(false);
    }

    @Override protected void setBottomButtons() {

        //Clear
        setBottomButton(R.string.btn_clear, (v) -> {
            // With no order loaded there is nothing to clear. Clearing is local only and sends no
            // status to the server.
            if (StringUtils.isEmpty(mEtFirst.getText())) {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, () -> onCustomerDepartChanged()).setMsg(R.string.msg_confirm_clear)
                        .setNegativeButton()
                        .show();
            }
        });

        //취소처리
        setBottomButton(R.string.wms_cancel_entered_box, (v) -> {

            // saveValidate returns 0 when saving may go ahead and a message id otherwise.
            final int messageId = saveValidate();
            if (messageId != 0) {
                UsToast.show(root, messageId);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, () -> save())
                        .setMsg(R.string.msg_confirm_cancel)
                        .setNegativeButton()
                        .show();
            }
        });

        //발주삭제
        setBottomButton(R.string.btn_delete_order, (v) -> {

            // Stays blocked only when both the order field and the list are empty; otherwise the
            // user confirms and status "A" is sent.
            if (StringUtils.isEmpty(mEtFirst.getText()) && mListView.rows().size() == 0) {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, () -> rollbackCancelProcess(R.string.btn_delete_order))
                        .setMsg(R.string.msg_confirm_delete_order)
                        .setNegativeButton()
                        .show();
            }
        });

        //Close
        setBottomButton(R.string.btn_close, (v) -> {
            // Leaves at once when no order is loaded and asks for confirmation otherwise.
            if (StringUtils.isEmpty(mEtFirst.getText())) {
                root.replaceInitFragment();
            } else {
                UsDlgSimple.build(root, () -> root.replaceInitFragment())
                        .setMsg(R.string.msg_confirm_close)
                        .setNegativeButton()
                        .show();
            }
        });
    }

    /**
     * Sends status "A" for the remembered supplier, form date, order number and ASN value. btnId
     * picks what happens after the server applies it.
     */
    private void rollbackCancelProcess(final int btnId) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>>() {
            @Override public ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Uses the values saved when the order loaded, not the current dialog row.
                Response<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>> response = Rest.USUNG_WMS.sendStatus(mSelectedSupplier.getCode()
                        , mDvBill.getDateText()
                        , mSelectedOrderNo
                        , mSelectedAsnNo
                        , "A").execute();
                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    UsToast.showErrorBody(root, response);
                }
                return null;
            }

            @Override protected void onPostExecute(ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>> result) {
                if (result == null) {
                    return;
                }
                // YN_APPLY false shows the server's DS_MSG in a dialog and keeps the form as it
                // is.
                if (result.YN_APPLY) {
                    // Clear and delete-order reset the form; any other id leaves the screen.
                    switch (btnId) {
                        case R.string.btn_clear: case R.string.btn_delete_order: {
                            onCustomerDepartChanged();
                        }
                        break;
                        default:
                            root.replaceInitFragment();
                    }
                } else {
                    UsDlgSimple.build(root).setMsg(result.DS_MSG).show();
                }
            }
        });
    }

    /**
     * Checks in order: some box was kept, an order is loaded, at least one box count is nonzero,
     * then totals match.
     */
    private int saveValidate() {
        if (mBoxes.size() == 0) {
            return R.string.msg_no_work;
        } else if (StringUtils.isEmpty(mEtFirst.getText())) {
            return R.string.msg_no_work;
        } else {
            RowList rows = mListView.rows();

            // Sums QT_SENT (boxes per row) over all rows; zero means no row has a scanned box.
            if (rows.sum((row) -> row.cell(Header.QT_SENT).getAsInt()) == 0) {
                return R.string.msg_no_work;
            } else if (rows.sum((row) -> row.cell(Header.QTY_PER_BOX).getAsInt()) != rows.sum((row) -> row.cell(Header.QTY_ORDER).getAsInt())) {
                // Compares totals across all rows, not row by row. Example: rows of 10 and 10
                // ordered with 12 and 8 scanned give 20 = 20 and pass.
                return R.string.msg_qty_not_match;
            } else {
                return 0;
            }
        }
    }

    /**
     * Posts every kept box to cancel with the second field's value and the form date, then reports
     * the outcome.
     */
    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<WmsOrder<String>>>>() {
            @Override public ApplyBill<UsList<WmsOrder<String>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // Copies mBoxes into a fresh ApplyBill so the request carries the boxes as its
                // INFO list.
                ApplyBill<UsList<WmsOrder<String>>> rs = new ApplyBill<>(new UsList<>());
                for (WmsOrder box : mBoxes) {
                    rs.INFO.add(box);
                }

                final Response<ApplyBill<UsList<WmsOrder<String>>>> response = Rest.USUNG_WMS.cancel(mEtSecond.getText()
                        , mDvBill.getDateText()
                        , rs).execute();

                // An error response shows its body and returns null; onPostExecute then shows no
                // dialog and only plays the fail sound.
                if (response.isSuccessful()) {
                    return response.body();
                }
                UsToast.showErrorBody(root, response);
                return null;
            }

            @Override protected void onPostExecute(ApplyBill<UsList<WmsOrder<String>>> result) {
                if (result != null) {
                    // Only an applied cancel resets the form; a refused one keeps the rows and
                    // boxes so the user can retry.
                    if (result.YN_APPLY) {
                        onCustomerDepartChanged();
                    }

                    // A DS_MSG of exactly one space is shown as the standard success text; any
                    // other message is shown as sent.
                    UsDlgSimple.build(root).setMsg(StringUtils.equals(result.DS_MSG, " ") ? getString(R.string.msg_trans_success) : result.DS_MSG).show();
                }

                // Beep only when a response came back with YN_APPLY true; a null result or a
                // refusal plays the fail sound.
                ScannerHelper.playSound(result != null && result.YN_APPLY ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
            }
        });
    }
}
