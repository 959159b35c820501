/*
 * Runs the screen for inspecting returned online orders against a waybill. A short barcode loads
 * the waybill through searchBill, which fills mProductList with the expected products, their
 * return quantities and any codes already recorded, then switches the scanner to RFID. Tag reads
 * are turned into "88" barcodes and added as codes to the expected product with the same style,
 * color and size. Reads of the other format go in through onScannerRfidcodeDuvetica as
 * placeholders, which the adapters' conversion callbacks later merge, relabel or drop. Saving
 * checks the counts and posts every code. mWmsInspection and mProductList are shared by all steps,
 * and onCustomerDepartChanged resets both.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.Wms.WmsInspection;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class Form_Wms_Online_ReturnInsp extends Form_Default_Inspection_Layout_Mst<Info_Qty> {

    /**
     * Waybill header returned by searchBill. It is null until a lookup succeeds and again after a
     * reset. YN_EXIST set means the waybill was already inspected, so the screen is locked; TEMP1
     * is appended to the shop label.
     */
    private WmsInspection mWmsInspection;
    /**
     * Assigned in setBottomButtons. onCustomerDepartChanged and lockingState call setEnabled on
     * it, so it must already be set before either of them runs.
     */
    private Button mBtnSave;

    /**
     * Saves only when a waybill is loaded and there is at least one product. Returning false tells
     * the caller there is nothing to restore.
     */
    @Override
    protected boolean saveState(JsonObject objSavedInstanceState) {
        if (mWmsInspection != null && mProductList.size() > 0) {
            // Holds the whole header as a string, which restoreState parses back into a
            // WmsInspection with Gson.
            objSavedInstanceState.addProperty("CD_WORK", mWmsInspection.fromJson());
            objSavedInstanceState.addProperty("DT_BILL", mDvBill.getDateText());
            objSavedInstanceState.addProperty("CD_SHOP", mEtFirst.getCDS().getCode());
            // Only the customer name is kept here. restoreState adds "/" + TEMP1 again when it
            // rebuilds the shop label.
            objSavedInstanceState.addProperty("DS_SHOP", mWmsInspection.DS_CUSTOMER);
            objSavedInstanceState.addProperty("CD_BILL", mEtSecond.getText());
            objSavedInstanceState.add("RESTORE_PRODUCT_LIST", mProductList.toJsonArray());
            return true;
        }
        return false;
    }

    /**
     * Reads back the keys written by saveState in the same order of use. If the header parses and
     * YN_EXIST is set, the bill date is replaced by DT_RFID and the screen is locked, the same way
     * searchBill's onPostExecute handles an existing inspection.
     */
    @Override
    protected void restoreState(JsonObject objSavedInstanceState) {
        mWmsInspection = new Gson().fromJson(DefRest.getString(objSavedInstanceState, "CD_WORK"), WmsInspection.class);
        mDvBill.setDate(DefRest.getString(objSavedInstanceState, "DT_BILL"));
        mEtFirst.setCDSConlon(new CDS(DefRest.getString(objSavedInstanceState, "CD_SHOP"),
                DefRest.getString(objSavedInstanceState, "DS_SHOP") + (mWmsInspection != null ? "/" + mWmsInspection.TEMP1 : "")));
        mEtSecond.setText(DefRest.getString(objSavedInstanceState, "CD_BILL"));
        mProductList.clear();
        // Replaces rather than appends, so a restore never mixes with rows already in memory.
        mProductList.addAll(ProductList.fromJsonArray(objSavedInstanceState.getAsJsonArray("RESTORE_PRODUCT_LIST"), Info_Qty.class));
        if (mWmsInspection != null && mWmsInspection.YN_EXIST) {
            mDvBill.setDate(mWmsInspection.DT_RFID);
            lockingState(true);
        }
        // Rebuilds every row and, through onDrawEnd, the counts as well.
        mListView.reDraw();
    }

    /**
     * Puts the screen back to waiting for a waybill. It runs at startup from onAfterViews and
     * after a successful save.
     */
    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();
        // Drops any buffered reads and returns to barcode mode, so the next scan is handled by
        // onScannerBarcode as a waybill number.
        ScannerHelper.Clear();
        ScannerHelper.SetMode(MODE.BARCODE);
        mEtFirst.setText(""); mEtSecond.setText("");
        mProductList.clear();
        mListView.clear();
        mCountView.clear();
        mDvBill.setEnabled(true);
        mBtnSave.setEnabled(true);
        // Clearing the header makes validateSave reject saving and blocks row editing until a new
        // waybill is loaded.
        mWmsInspection = null;
    }

    @Override
    protected void setViewsVisibility() {
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_insp);
        mEtFirst.setTitle(R.string.common_shop);
        mEtSecond.setTitle(R.string.common_waybill_num);
    }

    @Override
    protected void enableButtons() {
        // The side button opens the waybill search dialog wired up in onAfterViews.
        mEtSecond.useSideButton(true);
    }

    @Override
    protected void enableOtherFeatures() {
        // Sets up the panel that notifyCount fills: the target column is titled as the return
        // quantity and the inspected column as inspected.
        mCountView.useDetailCount(true);
        mCountView.setInspTitle(R.string.common_insped);
        mCountView.setTargetTitle(R.string.common_return);
        mCountView.useValidateCount(false);
        setScannerStatusView(mCountView);
        mEtSecond.setTitleWeight(0.35f);
    }

    @Override
    protected void setBottomButtons() {

        // The check passed here is true only while mProductList holds at least one product.
        setBottomButtonToClear(() -> mProductList.size() > 0);

        // Asks for confirmation first. save runs only if validateSave finds no problem.
        mBtnSave = setBottomButton(R.string.btn_save, view -> {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                if (validateSave())
                    save();
            }).setNegativeButton().setMsg("저장 하시겠습니까?").show();
        });


        setBottomButtonToClose(mProductList);
    }

    // 서버에서 받은 UID 목록을 RFID 스캔으로 처리
    private void loadWorkingUids(View view) {
        // Fetches the UID list for "WMS_ONLINE_RETURN" in the background. On the UI thread it
        // feeds each UID through onScannerRfidcode, so every UID goes through the same length,
        // duplicate and matching checks as a physical read.
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<String>>() {
            @Override
            public UsList<String> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<String>> response = DefRest.DEF_USUNG_COMMON.getUids("WMS_ONLINE_RETURN").execute();

                if (response.isSuccessful()) {
                    return response.body();
                } else {
                    // Shows the server's error body and returns null, so onPostExecute adds
                    // nothing.
                    UsToast.showErrorBody(root, response);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(UsList<String> uidList) {
                if (uidList != null) {
                    for (String uid : uidList) {
                        onScannerRfidcode(uid);
                    }
                }
            }
        });
    }

    /**
     * Gathers the codes still waiting for conversion: codes that do not start with "88" and belong
     * to a product with no color and no size, as the placeholders made by
     * onScannerRfidcodeDuvetica are. The adapters hand this list out through getConvertUidList.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> uidList = new UsList<>();

        for (Product<Info_Qty> product : mProductList) {
            for (String code : product.getCodes()) {
                if (!code.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size))  // 아직 코드변환 성공하지 못한 DUVETICA 바코드
                    uidList.add(code);
            }
        }

        return uidList;
    }

    /**
     * Applies the conversion results. A result with a blank style is skipped, so its placeholder
     * stays flagged as failed. Otherwise each original code in INFO is placed. If no other product
     * has the same style, color and size, the placeholder takes those values in place. If one
     * does, the code moves into that product and the placeholder is removed. Example: expected
     * product S1/RED/M holds 2 codes and placeholder X converts to S1/RED/M; S1/RED/M ends with
     * qty 3 and code X.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> productList) {
        for (Sdcs<UsList<String>> product : productList) {
            if (StringUtils.isBlank(product.CD_STYLE))
                continue;

            for (String code : product.INFO) {
                // 코드변환실패한 DUVETICA 코드로 검색
                Product<Info_Qty> failCodeProduct = mProductList.find(Product.Field.CODE, code);
                if (failCodeProduct != null) {
                    Product<Info_Qty> searchProduct = mProductList.find(p -> StringUtils.equals(p.style, product.CD_STYLE) && StringUtils.equals(p.color, product.CD_COLOR) && StringUtils.equals(p.size, product.CD_SIZE));

                    // The match can be the placeholder itself only when it already carries the
                    // same style, color and size. In that case it is just overwritten.
                    if (searchProduct == null || searchProduct == failCodeProduct) {
                        failCodeProduct.style = product.CD_STYLE;
                        failCodeProduct.color = product.CD_COLOR;
                        failCodeProduct.size = product.CD_SIZE;
                    } else {
                        searchProduct.qty++;
                        searchProduct.addCode(code);
                        mProductList.remove(failCodeProduct);
                    }
                }
            }
        }
    }

    /**
     * Builds the action the adapters run for codes that could not be converted. Each code is taken
     * out of the product holding it, a product left with no codes is dropped, and the list is
     * redrawn once at the end.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return UidList -> {
            for (String failCode : UidList) {
                Product<Info_Qty> failCodeProduct = mProductList.find(Product.Field.CODE, failCode);
                if (failCodeProduct != null) {
                    failCodeProduct.getCodes().remove(failCode);

                    if (failCodeProduct.getCodes().size() == 0) {
                        mProductList.remove(failCodeProduct);
                    }
                }
            }
            mListView.reDraw();
        };
    }

    @Override
    protected void onInitializeListAdapter() {
        // Two adapters are registered under R.id.rb_tp_style and R.id.rb_tp_rfid. Both share
        // mProductList, mCountView and the same conversion callbacks, so conversion gives the same
        // result under either adapter. The first shows one row per product.
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> productList) {
                onGetCallbackConvertAction(productList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                listAdapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD)
                        .addHeader(DefHeader.QT_TARGET, R.string.common_qt_return)
                        .addHeader(DefHeader.QT_INSP, R.string.common_insped)
                        .setOnRowLongClickListener(row -> {
                    // Edit or delete by long press is offered only when a waybill is loaded that
                    // was not already inspected.
                    if (mWmsInspection != null && !mWmsInspection.YN_EXIST) {
                        DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, true, p -> p.INFO.QTY != 0);
                    }
                    return true;
                }).isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter findAdapter, Product<Info_Qty> product) {
                // A row is looked up by its product tag. The code and target quantity are written
                // only when the row is first created, while the inspected count is refreshed on
                // every call.
                Row row = findAdapter.row(product);
                if (row == null) {
                    row = findAdapter.newRow();
                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    row.cell(DefHeader.QT_TARGET).setIntText(product.INFO.QTY);
                    row.setTag(product);
                }

                row.cell(DefHeader.QT_INSP).setIntText(product.getCodes().size());

                // Products from searchBill carry the server's QT_TARGET. The placeholders from
                // onScannerRfidcodeDuvetica get a fresh Info_Qty instead.
                if (product.INFO.QTY == 0) {    // 전송실패
                    row.setErrorBackgroundColor();
                } else {
                    if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {  // 코드변환실패
                        row.setErrorBackgroundColor();
                    } else {
                        row.setNormalBackgroundColor();
                    }
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter findAdapter) {
                // After the base reset, every product is redrawn, so rows removed by conversion or
                // deletion do not linger.
                super.onReDrawAll(findAdapter);

                for (Product<Info_Qty> product : mProductList) {
                    displayProduct(findAdapter, product);
                }
            }

            @Override
            public void onDrawEnd() {
                // Updates the counts after every draw, so they follow each scan, merge and
                // removal.
                notifyCount();
            }
        });

        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<Info_Qty>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> productList) {
                onGetCallbackConvertAction(productList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter listAdapter) {
                // The serial column is 170 wide when CD_DEPART is "V" and 80 otherwise. Its text
                // goes through OnRfidSerialReplaceListener.replaceSerial for display.
                listAdapter.addHeader(DefHeader.Index).addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
                           .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
                           .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter findAdapter, Product<Info_Qty> product) {
                // Shows one row per code, tagged with the code string, so adding a code to a
                // product adds exactly one row. Every row of a product is coloured from that
                // product's conversion state.
                for (String code : product.getCodes()) {
                    Row row = findAdapter.row(code);
                    if (row == null) {
                        row = findAdapter.newRow();
                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                        row.cell(Header.DS_SERIAL).setText(code);
                        row.setTag(code);
                    }

                    if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {  // 코드변환실패
                        row.setErrorBackgroundColor();
                    } else {
                        row.setNormalBackgroundColor();
                    }
                }
            }

            @Override
            public void onReDrawAll(UsListAdapter findAdapter) {
                super.onReDrawAll(findAdapter);

                for (Product<Info_Qty> product : mProductList) {
                    displayProduct(findAdapter, product);
                }
            }

            @Override
            public void onDrawEnd() {
                notifyCount();
            }
        });
    }

    /**
     * Total and inspected both count codes across all products. Desired is the sum of the return
     * quantities, and error counts the codes held by products whose quantity is 0. Example:
     * expected A has QTY 2 and 2 codes, and one placeholder has 1 code; the result is total 3,
     * desired 2, inspected 3, error 1.
     */
    private void notifyCount() {
        mCountView.setTotal(mProductList.sizeOfCode());
        mCountView.setDesired(mProductList.sum(p -> p.INFO.QTY));
        mCountView.setInsp(mProductList.sizeOfCode());
        mCountView.setError(mProductList.findAll(p -> p.INFO.QTY == 0).sum(p -> p.getCodes().size()));
    }

    @Override
    protected void onAfterViews(View headerResponseView) {
        super.onAfterViews(headerResponseView);

        // The reset runs before the listener is wired, so the first screen starts empty and in
        // barcode mode.
        onCustomerDepartChanged();

        // The search dialog lists the waybills in a date range. Picking one by long press or by
        // the positive button sends its number into onScannerBarcode, so it goes through the same
        // scanCheck and searchBill path as a scanned waybill.
        mEtSecond.setOnButtonClickListener(view1 -> UsDlgListView
                .build(root, new UsDlgListView.OnLayoutInflateListener() {
                    UsDateView dv;
                    @Override
                    public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                        // 1. 조회기간
                        dv = dialog.addView(UsDateView.class);
                        // In range mode, the from and to dates are both sent in the search
                        // request.
                        dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
                        dv.setTitle(R.string.common_dt_insp);
                        dv.setTitleWeight(0.2f);
                        dv.useSideButton(true);
                        dv.setOnButtonClickListener(view -> {
                            //  2. 찾기 버튼이벤트
                            UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill<Info_QtyTarget>>>() {
                                @Override
                                protected void onPreExecute() {
                                    // Runs on the UI thread before the request, so an empty or
                                    // failed search leaves an empty list and not stale rows.
                                    listView.clear();
                                }

                                @Override
                                public UsList<Bill<Info_QtyTarget>> doInBackground() throws IOException, UsRetrofit.ResponseException {
                                    Response<UsList<Bill<Info_QtyTarget>>> response = Rest.USUNG_WMS.wms_onlineReturn_searchBoxList(dv.getFromDateText(), dv.getToDateText()).execute();

                                    if (response.isSuccessful()) {
                                        return response.body();
                                    } else {
                                        UsToast.showErrorBody(root, response);
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(UsList<Bill<Info_QtyTarget>> result) {
                                    // 3-2. 조회 리스트목록 출력
                                    if (result != null) {
                                        // Each row is tagged with its Bill and shows the date,
                                        // waybill number, shop, target and inspected quantities,
                                        // and product description.
                                        for (Bill<Info_QtyTarget> row : result) {
                                            Row findRow = listView.newRow();
                                            findRow.cell(DefHeader.DT_BILL).setText(row.DT_BILL);
                                            findRow.cell(DefHeader.CD_WAYBILL).setText(row.CD_BILL);
                                            findRow.cell(DefHeader.CD_CUSTOMER).setText(row.CD_CUSTOMER);
                                            findRow.cell(DefHeader.DS_CUSTOMER).setText(row.DS_CUSTOMER);
                                            findRow.cell(DefHeader.QT_TARGET).setIntText(row.INFO.QT_TARGET);
                                            findRow.cell(DefHeader.QTY).setIntText(row.INFO.QTY);
                                            findRow.cell(DefHeader.DS_PROD_INFO).setText(row.DS_BILL);
                                            findRow.setTag(row);
                                        }
                                        listView.notifyDataSetChanged();
                                    }
                                }
                            });
                        });

                        // 3-1. 조회초기 리스트형식 정의
                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_insp))
                                                              .addHeader(DefHeader.CD_WAYBILL, Properties.build().setTitleRes(R.string.common_waybill_num).setWidth(145).setGravity(Gravity.CENTER))
                                                              .addHeader(DefHeader.CD_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop).setWidth(65))
                                                              .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop_name))
                                                              .addHeader(DefHeader.QT_TARGET, Properties.build().setWidth(55).setTitleRes(R.string.common_receiver))
                                                              .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_insped))
                                                              .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(210).setGravity(Gravity.CENTER))
                                                              .setOnRowLongClickListener(row -> {
                                                                  // The dialog is dismissed before the lookup, so the
                                                                  // lookup's messages and the waybill prompt are not
                                                                  // hidden behind it.
                                                                  dialog.dismiss();
                                                                  onScannerBarcode(row.cell(DefHeader.CD_WAYBILL).getText());
                                                                  return true;
                                                              })
                                                              .isSelectRow(true));
                    }
                    @Override
                    public void onPositiveBtnClick(UsListView listView) {
                        // 4. 확인 버튼을 누르면 운송장번호 조회
                        Row row = listView.getSelectedRow();
                        // With no row selected, only a message is shown and the dialog's state is
                        // left unchanged.
                        if (row == null) {      //선택되지 않음
                            UsToast.show(root, R.string.msg_no_selected);
                        } else {
                            onScannerBarcode(row.cell(DefHeader.CD_WAYBILL).getText());
                        }
                    }
                })
                .setTitle(R.string.dialog_title_search_insped_items)
                .show());
    }

    /**
     * Checks run in order and the first failure sets the message. Saving needs a loaded waybill
     * and at least one code. Every product must have INFO with a nonzero quantity. The summed
     * return quantity must equal the number of codes. When CD_DEPART is "V", every row of the
     * current list view must have normal status. The quantity check compares totals: expected
     * quantities 2 and 1 against 3 codes passes.
     */
    private boolean validateSave() {
        String alert = null;

        if (mWmsInspection == null)
            alert = "운송장 정보가 없습니다. 반품운송장을 재스캔 해주세요.";
        else if (mProductList.sizeOfCode() == 0)
            alert = "검수내역이 없습니다. RFID 상품을 리딩해주세요.";
        else if (mProductList.find(p -> p.INFO == null || p.INFO.QTY == 0 ) != null)
            alert = "반품 상품이 아닌 상품이 존재합니다.";
        else if (mProductList.sum(p -> p.INFO != null ? p.INFO.QTY : 0) != mProductList.sizeOfCode())
            alert = "반품 대비 검수수량이 일치하지 않습니다.";
        else if (DefSetting.CD_DEPART.equals("V") && mListView.rows(row -> row.getRowStatus() != Row.Status.NORMAL).size() > 0)
            alert = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";

        // A failure is shown with sound. The method returns true only when no message was set.
        if (!StringUtils.isEmpty(alert)) {
            toastOrDlgShowWithSound(true, true, alert);
        }

        return StringUtils.isEmpty(alert);
    }

    private void save() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // The request carries the bill date, the waybill number and every code of every
                // product flattened into one list.
                Bill<UsList<String>> postBill = new Bill<>(new UsList<String>());
                postBill.DT_BILL = mDvBill.getDateText();
                postBill.CD_BILL = mEtSecond.getText();

                for (Product<Info_Qty> product : mProductList) {
                    postBill.INFO.addAll(product.getCodes());
                }

                Response<Bill<Info_Apply>> response = Rest.USUNG_WMS.wms_onlineReturn_postTrans(postBill).execute();
                // The body is read before the status is checked, but it is only used after
                // isSuccessful is true, because the return expression short-circuits.
                Bill<Info_Apply> apply = response.body();

                if (response.isSuccessful()) {
                    // When the server refuses the post, its reason is shown in a one-row dialog
                    // and kept in TEMP2.
                    if (!apply.INFO.YN_APPLY) {
                        UsDlgListView.build(root, (dialogView, listView) -> {
                            listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(550)));

                            Row row = listView.newRow();    // 서버 전송실패 사유를 담기위한 Row
                            row.cell(DefHeader.DS_REMARK).setText(apply.INFO.DS_MSG);
                            row.setErrorBackgroundColor();

                            listView.notifyDataSetChanged();
                        }).setTitle("전송실패").removeNegativeButton().show();

                        mWmsInspection.TEMP2 = apply.INFO.DS_MSG;   // 전송실패 메시지 보관
                    }
                } else {
                    UsToast.showErrorBody(root, response);
                }

                // True only when the HTTP call succeeded and the server applied the bill.
                return response.isSuccessful() && apply.INFO.YN_APPLY;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Only a true result resets the screen. On refusal or error the scanned data
                // stays, so the user can correct it and save again.
                if (result != null && result) {
                    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                    UsToast.show(root, R.string.msg_save_success);
                    onCustomerDepartChanged();
                }
            }
        });
    }

    /**
     * Asks before throwing away the current work. Only if the user confirms does searchBill load
     * the new waybill, replacing the list.
     */
    private void reSearchBill(final String cd_waybill) {
        // 작업중인 데이터가 있을 때 다른 운송장번호 스캔 시 재조회 여부를 묻는 다이얼로그 생성
        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchBill(cd_waybill)).setNegativeButton().setMsg(getString(R.string.msg_working_data_exist_confirm_search_waybill, cd_waybill)).show();
    }

    /**
     * Clears the list and views on the UI thread before the request, so a failed lookup leaves an
     * empty screen. On success each line becomes a product: INFO.QTY is the server's QT_TARGET,
     * the codes are those already recorded in LIST, and qty is their count. On failure the error
     * body is shown and false is returned.
     */
    private void searchBill(final String cd_waybill) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            protected void onPreExecute() {
                mProductList.clear();
                mListView.clear();
                mCountView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<WmsInspection<UsList<Scs<Info_ListQty<String>>>>> serverResponse = Rest.USUNG_WMS.wms_onlineReturn_searchBox(cd_waybill).execute();

                if (serverResponse.isSuccessful()) {
                    // The header is stored here in the background step, before onPostExecute reads
                    // YN_EXIST, DT_RFID and the customer fields from it.
                    mWmsInspection = serverResponse.body();

                    for (Scs<Info_ListQty<String>> info_listQty : serverResponse.body().INFO) {
                        Product<Info_Qty> product = new Product<>(info_listQty);
                        product.INFO = new Info_Qty();
                        product.INFO.QTY = info_listQty.INFO.QT_TARGET;
                        product.getCodes().addAll(info_listQty.INFO.LIST);
                        product.qty = product.getCodes().size();

                        mProductList.add(product);
                    }

                    return true;
                } else {
                    toastOrDlgShowWithSound(true, false, serverResponse.errorBody().string());
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result != null && result) {
                    // An already inspected waybill takes its recorded date and is locked against
                    // saving. Otherwise the save button and date field are enabled again.
                    if (mWmsInspection.YN_EXIST) {
                        mDvBill.setDate(mWmsInspection.DT_RFID);
                        lockingState(true);
                    } else {
                        lockingState(false);
                    }
                    mEtFirst.setCDSConlon(new CDS(mWmsInspection.CD_CUSTOMER, mWmsInspection.DS_CUSTOMER + "/" + mWmsInspection.TEMP1));
                    mEtSecond.setText(mWmsInspection.CD_BILL);

                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    // After a waybill loads, the scanner switches to RFID, so the following reads
                    // are treated as tags.
                    ScannerHelper.SetMode(MODE.RFID);

                    mListView.reDraw();
                }
            }
        });
    }

    enum ScanType { RFID, BARCODE }
    /**
     * Returns null to go on, "" when the scan was already handled and needs no message, or a
     * message to show. For a barcode: with no waybill yet it goes on, the same waybill gives a
     * same-box warning, and a different waybill asks through reSearchBill if products exist or
     * else goes on to a new search. For RFID, a read with no waybill resets the scanner to barcode
     * mode and asks for one, and a waybill with no products is refused.
     */
    private String scanCheck(final ScanType type, final String code) {
        String alert = null;

        switch (type) {
            case BARCODE:
                if (StringUtils.isEmpty(mEtSecond.getText())) {       // 입력된 번호 없으면
                    return null;
                } else if (mEtSecond.getText().equals(code)) {   // 이전 스캔한 번호와 동일하면
                    alert = getString(R.string.msg_same_box_scan);
                } else if (mEtSecond.getText().equals(code) == false) {   // 현재 스캔한 번호와 이전에 스캔한 번호와 다르고
                    if (mProductList.size() > 0) {                                        // 이전에 검수한 정보가 있다면 경고창 출력
                        reSearchBill(code);
                        return "";
                    }
                }
                break;

            case RFID:
                if (StringUtils.isEmpty(mEtSecond.getText())) {   // ScanType이 RFID라면 입력된 번호 없으면 안됨
                    ScannerHelper.Clear();
                    ScannerHelper.SetMode(MODE.BARCODE);
                    alert = getString(R.string.msg_input_pouch_num);
                } else if (mProductList.size() == 0) {
                    alert = getString(R.string.msg_not_exist_prod_info);
                }
                break;
        }

        return alert;
    }

    @Override
    public void onScannerBarcode(String code) {
        // Waybill numbers run only after scanCheck passes. Codes of 27 characters or more are read as QR content
        // carrying a tag. Such a code is accepted only at 32 characters, the length
        // onScannerRfidcode requires. Shorter codes are waybill numbers.
        String alert = code.length() >= 27 ? null : scanCheck(ScanType.BARCODE, code);
        // An empty alert means reSearchBill already took over, so no message is shown.
        if (alert != null) {
            if (!StringUtils.isEmpty(alert)) {
                toastOrDlgShowWithSound(true, false, alert);
            }
        } else if (code.length() >= 27) {
            // A QR code that fails the length or matching rules is reported together with its
            // text.
            if (!onScannerRfidcode(code, "QR_SCAN")) {
                toastOrDlgShowWithSound(true, false, "유효하지 않는 QR코드입니다.\n" + code);
            }
        } else {
            searchBill(code);  // 운송장정보 탐색
        }
    }

    @Override
    public boolean onScannerRfidcode(String code) {
        // Delegates to the two-argument overload with a fixed device name.
        return onScannerRfidcode(code, "TEST_STANFIELD");
    }

    @Override
    public boolean onScannerRfidcode(String code, String deviceName) {
        // Any read that is not exactly 32 characters is refused before any check or sound.
        if (code.length() != 32) {
            return false;
        }
        // A refused read stops the reader, so a burst of reads yields one message and not one per
        // tag.
        String alert = scanCheck(ScanType.RFID, code);
        if (!StringUtils.isEmpty(alert)) {
            ScannerHelper.Stop();
            toastOrDlgShowWithSound(true, false, alert);
        } else {
            // A code already held by any product is ignored, so reading the same tag again never
            // raises a count.
            if (mProductList.contains(Product.Field.CODE, code)) {     // 중복스캔 확인
                return false;
            } else {
                // Only tags that convert to an "88" barcode and resolve to product info are
                // matched. The match is by style, color and size against the products already in
                // the list, and a tag whose product is not on the waybill is dropped, returning
                // false. Example: a tag resolving to S1/RED/M joins the expected S1/RED/M product
                // and qty goes from 1 to 2.
                String barcode = UsCommon.convertTo88Barcode(code);
                if (barcode != null && barcode.startsWith("88")) {
                    JsonObject productInfo = ProductUtil.convertBarcode(barcode);
                    if (productInfo != null) {
                        Product<Info_Qty> scanProduct = new Product<>(productInfo);
                        Product<Info_Qty> findProduct = mProductList.find(p -> StringUtils.equals(p.style, scanProduct.style) && StringUtils.equals(p.color, scanProduct.color) && StringUtils.equals(p.size, scanProduct.size));

                        if (findProduct != null) {
                            findProduct.addCode(code);
                            findProduct.qty++;
                            return mListView.displayObject(findProduct);
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String deviceName) {

        // The duplicate and length checks come before scanCheck, so repeated or wrong-length reads
        // never stop the reader or show a message.
        if (!mProductList.contains(Product.Field.CODE, code) && UsCommon.isDuveticaCodeLength(code)) {   // 중복스캔 확인

            String alert = scanCheck(ScanType.RFID, code);
            if (!StringUtils.isEmpty(alert)) {
                ScannerHelper.Stop();
                toastOrDlgShowWithSound(true, false, alert);
            } else {
                // Each such read becomes its own placeholder with one code and no color or size.
                // It stays flagged until onGetCallbackConvertAction relabels it or merges it into
                // a matching product.
                Product<Info_Qty> product = new Product<>(code, "", "");
                product.INFO = new Info_Qty();
                product.addCode(code);
                product.qty++;

                mProductList.add(product);     // 코드변환 안된 식별번호로 스캔정보 추가
                return mListView.displayObject(product);
            }
        }

        return false;
    }

    /**
     * Locking disables both saving and the date field. Unlocking enables them again, as searchBill
     * does for waybills not yet inspected.
     */
    private void lockingState(boolean lock) {
        mBtnSave.setEnabled(!lock);
        mDvBill.setEnabled(!lock);
    }
}
