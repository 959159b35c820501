/*
 * Runs a screen that moves RFID-tagged stock between two shop warehouses. Warehouses are fetched
 * from a REST service into two spinners that exclude each other's choice. RFID reads become
 * products grouped by style, color and size, and the result is posted as one move request. Scans
 * and sends both pass through scanCheck, which needs warehouse data, two chosen warehouses and no
 * loaded bill number. A past move bill can be picked by date and loaded for viewing, which sets
 * mCdWorkNum, locks the spinners and disables sending. mProductList is shared by both list
 * adapters, the count view and the bottom buttons, and onCustomerDepartChanged resets all of it
 * after a successful send or before another bill is loaded.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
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
import com.ixmenex.common.dialog.DefStaticDlg;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.model.AvailScs;
import com.ixmenex.fnf.model.AvailScsCode;
import com.ixmenex.fnf.model.AvailStockWh;
import com.ixmenex.fnf.model.ShopAvailStockMoveRequest;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Fields marked ViewById are bound from the layout id in their annotation; mBtnTrans has none and
 * is assigned in onAfterViews from setBottomButton.
 */
@LayoutById(R.layout.form_shop_warehouse_stockmove)
public class Form_Shop_Warehouse_StockMove extends AbstAnnotationSubMenuFragment implements ConfirmCloseable {
    @ViewById(R.id.dvWork)
    private UsDateView mDvWork;
    @ViewById(R.id.etWorkNum)
    private UsEditText mEtWorkNum;
    @ViewById(R.id.rgType)
    private UsRadioGroup mRgViewType;
    /**
     * Enabled for new work and disabled once an existing bill has been loaded successfully.
     */
    private Button mBtnTrans;
    @ViewById(R.id.spnFromCenter)
    private UsSpinner mSpnFromCenter;
    @ViewById(R.id.spnToCenter)
    private UsSpinner mSpnToCenter;
    @ViewById(R.id.etBarcode)
    private UsEditText mEtBarcode;
    @ViewById(R.id.countView)
    private UsCountView mCountView;
    @ViewById(R.id.listView)
    private UsListView mListView;

    /**
     * Bill number of a loaded move, or null for new work; any non-blank value makes scanCheck
     * refuse both scans and sends.
     */
    private String mCdWorkNum;
    /**
     * One product per style, color and size, holding its uids with TIDs in INFO.CODES; qty counts
     * added uids for scanned items but comes from the server for a loaded bill.
     */
    private ProductList<Info_CodesWithTidQty> mProductList = new ProductList<>();
    /**
     * Cleared when a fetch starts and replaced, not merged, when it succeeds; both spinners are
     * built from it.
     */
    private UsList<AvailStockWh> mAvailStockWhList = new UsList<>();

    @Override
    public Collection getCollection() {
        return mProductList;
    }

    /**
     * Sets up the scanner with the menu option and the project's default filter, then turns on
     * continuous reading and the only-new-tag setting so one trigger pass can feed many reads into
     * onScannerRfidcode.
     */
    @Override
    public boolean initializeScanner(boolean ensure) {
        super.initializeScanner(ensure);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    /**
     * Resets to a new, empty move: today's date, placeholder work number, no bill number, no
     * products, both spinners refilled with every warehouse and unlocked, and sending enabled.
     * Runs after a successful send and before a bill is loaded over existing work.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mDvWork.setToday();
        mEtWorkNum.setText("(NEW)");
        mEtBarcode.setText("");
        mProductList.clear();

        mListView.clear();
        mCountView.clear();
        mCdWorkNum = null;

        // Refilling from the cached list undoes any cross-filtering that spinnerExtracted applied
        // to either spinner.
        initAvailStocks();
        lockComponents(false);

        mBtnTrans.setEnabled(true);
    }

    /**
     * True locks both warehouse spinners, false unlocks them; they are locked after the first
     * accepted scan or a bill load so items can't end up under a different warehouse pair.
     */
    private void lockComponents(boolean ensure) {
        mSpnFromCenter.setEnabled(!ensure);
        mSpnToCenter.setEnabled(!ensure);
    }

    /**
     * Gathers the uids of every product, deduplicated within each product; both adapters return
     * this from getConvertUidList.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> uidList = new UsList<>();
        for (Product<Info_CodesWithTidQty> product : mProductList) {
            uidList.addAll(product.INFO.CODES.distinct(item -> item.CD_UID));
        }

        return uidList;
    }

    /**
     * Rebuilds mProductList from a regrouped result where each Sdcs entry gives a style, color and
     * size with the uids belonging to it. Entries with a blank style are skipped, so their uids
     * drop out of the list.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> searchList) {
        // TIDs are saved by uid before the list is cleared because searchList carries only uids; a
        // uid with no saved TID gets an empty string.
        Map<String, String> tidMap = new HashMap<>();
        for (Product<Info_CodesWithTidQty> product : mProductList) {
            for (Uid<String> code : product.INFO.CODES) {
                tidMap.put(code.CD_UID, code.INFO);
            }
        }
        mProductList.clear();

        for (Sdcs<UsList<String>> sdcs : searchList) {
            if (StringUtils.isBlank(sdcs.CD_STYLE)) {
                continue;
            }

            for (String uid : sdcs.INFO) {
                // Matches on the concatenated style, color and size; for example style A1, color
                // BK, size 95 gives the key A1BK95 on both sides, so such uids share one product.
                Product<Info_CodesWithTidQty> product = mProductList.find(item -> StringUtils.equals(item.style + item.color + item.size, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE));
                if (product == null) {
                    product = new Product<>(sdcs);
                    product.INFO = new Info_CodesWithTidQty();
                    mProductList.add(product);
                }

                // A uid already held by the product is skipped, so qty rises once per distinct
                // uid.
                if (!product.INFO.CODES.contains(item -> StringUtils.equals(item.CD_UID, uid))) {
                    product.qty++;
                    product.INFO.CODES.add(new Uid(uid, StringUtils.defaultString(tidMap.get(uid))));
                }
            }
        }

        mListView.reDraw();
    }

    /**
     * Returns the action both adapters use for failed codes: each failed uid is removed from
     * whichever product holds it, that product's qty drops by one, and a product left with no uids
     * is removed. Codes not found are ignored.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return failedCodeList -> {
            for (String failedCode : failedCodeList) {
                Product<Info_CodesWithTidQty> product = mProductList.find(item -> item.INFO.CODES.contains(uid -> StringUtils.equals(uid.CD_UID, failedCode)));
                if (product != null) {
                    product.INFO.CODES.remove(uid -> StringUtils.equals(uid.CD_UID, failedCode));
                    product.qty--;

                    if (product.INFO.CODES.size() == 0) {
                        mProductList.remove(product);
                    }
                }
            }

            mListView.reDraw();
        };
    }

    /**
     * Builds the screen once views are bound: bottom buttons, the past-bill picker on the
     * work-number field, the two list layouts and the spinner cross-filters, and finally starts
     * the warehouse fetch.
     */
    @Override
    protected void onAfterViews(View v) {
        // Clear is offered only while products exist, and the send button asks for confirmation
        // before calling trans.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        mBtnTrans = setBottomButton(R.string.btn_trans, view -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) this::trans).setNegativeButton().setTitle("알림").setMsg("전송 하시겠습니까?").show());
        setBottomButtonToClose(mProductList);
        setScannerStatusView(mCountView);

        mEtWorkNum.setText("(NEW)");
        // The work-number button opens a dialog with a date field above a bill list; the date's
        // side button fetches that day's move bills, and a long press or the positive button on a
        // selected row loads one through reSearchWork.
        mEtWorkNum.setOnButtonClickListener(view -> UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            UsDateView dv;

            @Override
            public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                dv = dialog.addView(UsDateView.class);
                dv.setTitle(R.string.common_dt_move);
                dv.setTitleWeight(0.3f);
                dv.useSideButton(true);
                dv.setSelectionMode(UsDateView.SELECTION_MODE_SINGLE);
                // onPreExecute empties the list first, so a failed fetch leaves it empty; failures
                // show a message and return null, so onPostExecute adds nothing.
                dv.setOnButtonClickListener(btn -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
                    @Override
                    protected void onPreExecute() {
                        listView.clear();
                    }

                    @Override
                    public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException {
                        Response<Apply<JsonArray>> response = Rest.USUNG_SHOP.getAvailStockMoveTransList(dv.getDateText()).execute();
                        if (response.isSuccessful()) {
                            Apply<JsonArray> apply = response.body();
                            // YN_APPLY marks an accepted reply; otherwise DS_MSG carries the
                            // server's message.
                            if (apply.YN_APPLY) {
                                return apply.INFO;
                            } else {
                                UsToast.show(root, apply.DS_MSG);
                            }
                        } else {
                            UsToast.showErrorBody(root, response);
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(JsonArray result) {
                        if (result != null) {
                            for (JsonElement e : result) {
                                Row row = listView.newRow();
                                // Each JSON element becomes one row, with the server's field names
                                // mapped onto the dialog's bill columns.
                                row.cell(DefHeader.DT_BILL).setText(DefRest.getString(e, "DT_MOVE"));
                                row.cell(DefHeader.CD_BILL).setText(DefRest.getString(e, "CD_MOVEBILL"));
                                row.cell(DefHeader.CD_FSHOP).setText(DefRest.getString(e, "CD_FWAREHOUSE"));
                                row.cell(DefHeader.CD_TSHOP).setText(DefRest.getString(e, "CD_TWAREHOUSE"));
                                row.cell(DefHeader.QT).setIntText(DefRest.getInt(e, "QT_MOVE"));
                            }

                            listView.notifyDataSetChanged();
                        }
                    }
                }));

                // DT_BILL is hidden, and the reload takes its date from the dialog's date field
                // rather than from this column.
                listView.setAdapter(adapter -> adapter
                        .addHeader(DefHeader.DT_BILL, Properties.build()
                                .setVisible(false))
                        .addHeader(DefHeader.CD_BILL, Properties.build()
                                .setTitleRes(R.string.common_work_num)
                                .setWidth(120))
                        .addHeader(DefHeader.CD_FSHOP, Properties.build()
                                .setTitleRes(R.string.common_from_center)
                                .setWidth(45))
                        .addHeader(DefHeader.CD_TSHOP, Properties.build()
                                .setTitleRes(R.string.common_to_center)
                                .setWidth(45))
                        .addHeader(DefHeader.QT)
                        .setOnRowLongClickListener(row -> {
                            // A long press closes the dialog and loads that row at once, without
                            // the selected-row check the positive button makes.
                            dialog.dismiss();
                            reSearchWork(dv.getDateText(), row.cell(DefHeader.CD_BILL).getText(), row.cell(DefHeader.CD_FSHOP).getText(), row.cell(DefHeader.CD_TSHOP).getText());
                            return true;
                        })
                        .isHaveFooter(true)
                        .isSelectRow(true));
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                // With no selected row only a notice is shown and nothing loads.
                Row row = listView.getSelectedRow();
                if (row == null) {
                    UsToast.show(root, R.string.msg_no_selected);
                } else {
                    reSearchWork(dv.getDateText(), row.cell(DefHeader.CD_BILL).getText(), row.cell(DefHeader.CD_FSHOP).getText(), row.cell(DefHeader.CD_TSHOP).getText());
                }
            }
        }).setTitle("재고이동 리스트").show());

        // Radio button ids double as adapter keys, so checking a button swaps the list to the
        // adapter registered under its id.
        mRgViewType.setOnCheckedChangeListener((radioGroup, i) -> mListView.changeAdapter(i));
        // Style view: one row per product with its quantity. A long press opens edit or delete for
        // the row, treated as RFID when the product's first uid has at least 24 characters.
        mListView.setAdapter(R.id.rb_display_style, new UsListView.OnProductAdapterInitialize<Info_CodesWithTidQty>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> searchList) {
                onGetCallbackConvertAction(searchList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(155).setGravity(Gravity.START))
                        .addHeader(DefHeader.QTY)
                        .setOnRowLongClickListener(row -> {
                            // Row tags hold the product object set in displayProduct.
                            Product<Info_CodesWithTidQty> product = (Product<Info_CodesWithTidQty>) row.getTag();
                            boolean rfid = product.INFO.CODES.size() > 0 &&
                                    product.INFO.CODES.get(0).CD_UID.length() >= 24;

                            DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, rfid);
                            return true;
                        })
                        .isSelectRow(true)
                        .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_CodesWithTidQty> product) {
                // Rows are found by their tag object, so an existing product only has its qty cell
                // updated, while a new product gets a new row.
                Row product_row = adapter.row(product);
                if (product_row == null) {
                    product_row = adapter.newRow();
                    product_row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    product_row.setTag(product);
                }

                product_row.cell(DefHeader.QTY).setIntText(product.qty);
            }

            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                // Sorting by product code before the base redraw rebuilds the rows in code order.
                mProductList.sort(Product.Field.PRODUCT_CODE);
                super.onReDrawAll(adapter);

                for (Product<Info_CodesWithTidQty> item : mProductList) {
                    displayProduct(adapter, item);
                }
            }

            @Override
            public void onDrawEnd() {
                // The total is the sum of qty over all products, the same figure both views
                // report.
                mCountView.setTotal(mProductList.sum(item -> item.qty));
            }
        });

        // RFID view: one row per uid under its product code, sharing the list, the converters and
        // the failed-code action with the style view.
        mListView.addAdapter(R.id.rb_display_rfid, new UsListView.OnProductAdapterInitialize<Info_CodesWithTidQty>(mProductList, mCountView) {
            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> searchList) {
                onGetCallbackConvertAction(searchList);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // The serial column is 170 wide when DefSetting.CD_DEPART equals V and 80
                // otherwise, and its text goes through replaceSerial for display.
                adapter.addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER).setWidth(230))
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80).setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())));
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_CodesWithTidQty> product) {
                // Rows are keyed by the Uid object, so only uids not yet drawn get new rows; this
                // view has no qty column.
                for (Uid uid : product.INFO.CODES) {
                    Row rfid_row = adapter.row(uid);
                    if (rfid_row == null) {
                        rfid_row = adapter.newRow();
                        rfid_row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                        rfid_row.cell(Header.DS_SERIAL).setText(uid.CD_UID);

                        rfid_row.setTag(uid);
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                mCountView.setTotal(mProductList.sum(item -> item.qty));
            }
        });
        // Each spinner's choice filters the other, so one warehouse can't be both source and
        // target.
        mSpnFromCenter.setOnSpinnerListener(cds -> spinnerExtracted(cds, mSpnToCenter));
        mSpnToCenter.setOnSpinnerListener(cds -> spinnerExtracted(cds, mSpnFromCenter));

        // The fetch runs asynchronously, so the spinners stay empty and scanCheck refuses work
        // until it succeeds.
        initializeStockWhList();
    }

    /**
     * Rebuilds the other spinner with every warehouse except the one just chosen; with W1, W2 and
     * W3, choosing W1 as From leaves W2 and W3 in To. If the other spinner had W1 selected, it is
     * cleared first.
     */
    private void spinnerExtracted(CDS cds, UsSpinner usSpnCenter) {
        UsList<AvailStockWh> snsList = mAvailStockWhList.findAll(item -> !StringUtils.equals(item.cdShopWh, cds.getCode()));
        CDSList cdsList = new CDSList();
        for (AvailStockWh availStockWh : snsList) {
            // The label is the code followed by one of two bracketed tags chosen by twhYn equal to
            // Y, and the AvailStockWh is attached as the CDS object.
            CDS tmp = new CDS(availStockWh.cdShopWh, String.format("%s [%s]", availStockWh.cdShopWh, StringUtils.equals(availStockWh.twhYn, "Y") ? "통물" : "가용"));
            tmp.setObject(availStockWh);
            cdsList.add(tmp);
        }

        if (usSpnCenter.getSelectedCDS() != null && StringUtils.equals(cds.getCode(), usSpnCenter.getSelectedCDS().getCode())) {
            usSpnCenter.clear();
        }

        usSpnCenter.getCdsList().clear();
        usSpnCenter.addAll(cdsList);
    }

    /**
     * Posts company, depart and shop from DefSetting; on success it replaces mAvailStockWhList and
     * refills both spinners.
     */
    private void initializeStockWhList() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<AvailStockWh>>() {
            @Override
            protected void onPreExecute() {
                mAvailStockWhList.clear();
            }

            @Override
            public UsList<AvailStockWh> doInBackground() throws IOException, UsRetrofit.ResponseException {
                JsonObject body = new JsonObject();
                body.addProperty("cdCompany", DefSetting.CD_COMPANY);
                body.addProperty("cdDepart", DefSetting.CD_DEPART);
                body.addProperty("cdShop", DefSetting.CD_CUSTOMER);

                Response<JsonObject> response = Rest.SMS_SERVICE.getAvailStockWhList(body).execute();
                if (response.isSuccessful()) {
                    JsonObject return_object = response.body();
                    String code = DefRest.getString(return_object, "code");
                    String message = DefRest.getString(return_object, "message");
                    // Success needs code 00 and message SUCCESS together; otherwise the reply's
                    // detail becomes the dialog text. A missing detail array also ends in null.
                    if (StringUtils.equals(code, "00") && StringUtils.equals(message, "SUCCESS")) {
                        JsonArray info_array = DefRest.getArray(return_object, "detail");
                        if (info_array != null) {
                            // The anonymous TypeToken captures the generic list type so Gson
                            // builds a UsList of AvailStockWh.
                            return new Gson().fromJson(info_array, new TypeToken<UsList<AvailStockWh>>(){}.getType());
                        }
                    } else {
                        String detail_message = DefRest.getString(return_object, "detail");
                        UsDlgSimple.build(root).removeNegativeButton().setTitle(String.format("[SMS] - %s", message)).setMsg(detail_message).show();
                    }
                } else {
                    UsDlgSimple.build(root).removeNegativeButton().setTitle("[SMS REST API] - 통신 중 오류").setMsg(response.errorBody().string()).show();
                }

                return null;
            }

            @Override
            protected void onPostExecute(UsList<AvailStockWh> result) {
                // Null covers both failures and a missing detail array, and both end in a no-data
                // notice. The list was already cleared in onPreExecute, so scanCheck then rejects
                // work.
                if (result != null) {
                    mAvailStockWhList = result;
                    initAvailStocks();
                } else {
                    UsToast.show(root, "조회된 창고내 가용재고 항목이 없습니다.");
                }
            }
        });
    }

    /**
     * Clears both spinners before adding every cached warehouse, so repeated calls don't duplicate
     * entries.
     */
    private void initAvailStocks() {
        CDSList cdsList = new CDSList();
        for (AvailStockWh availStockWh : mAvailStockWhList) {
            CDS tmp = new CDS(availStockWh.cdShopWh, String.format("%s [%s]", availStockWh.cdShopWh, StringUtils.equals(availStockWh.twhYn, "Y") ? "통물" : "가용"));
            tmp.setObject(availStockWh);
            cdsList.add(tmp);
        }

        mSpnFromCenter.clear();
        mSpnToCenter.clear();

        mSpnFromCenter.addAll(cdsList);
        mSpnToCenter.addAll(cdsList);
    }

    /**
     * Loads a past bill. When products are present it asks first; confirming resets the form and
     * then loads, while declining changes nothing.
     */
    final void reSearchWork(String dtMove, String cdMoveBill, String cdFWare, String cdTWare) {
        if (mProductList.size() > 0) {
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                onCustomerDepartChanged();
                searchWork(dtMove, cdMoveBill, cdFWare, cdTWare);
            }).setNegativeButton().setMsg(root.getString(R.string.msg_working_data_exist_confirm_search, cdMoveBill)).show();
        } else {
            searchWork(dtMove, cdMoveBill, cdFWare, cdTWare);
        }
    }

    /**
     * Collects the bill's lines in the background into a local list and merges them into
     * mProductList only after success, so a failed load leaves the form as it was.
     */
    private void searchWork(String dtMove, String cdMoveBill, String cdfWare, String cdtWare) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            private final ProductList<Info_CodesWithTidQty> loaded = new ProductList<>();
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                Response<Apply<UsList<Scs<Info_ListQty<Uid<String>>>>>> response = Rest.USUNG_SHOP.getAvailStockMoveBill(dtMove, cdMoveBill).execute();
                if (response.isSuccessful()) {
                    Apply<UsList<Scs<Info_ListQty<Uid<String>>>>> apply = response.body();
                    if (apply.YN_APPLY) {
                        for (Scs<Info_ListQty<Uid<String>>> scs : apply.INFO) {
                            // Lines with the same style, color and size fold into one product;
                            // their uids accumulate while qty is overwritten by each line's QTY.
                            Product<Info_CodesWithTidQty> product = loaded.find(item -> StringUtils.equals(item.style, scs.CD_STYLE) && StringUtils.equals(item.color, scs.CD_COLOR) && StringUtils.equals(item.size, scs.CD_SIZE));
                            if (product == null) {
                                product = new Product<>();
                                product.style = scs.CD_STYLE;
                                product.color = scs.CD_COLOR;
                                product.size = scs.CD_SIZE;
                                product.INFO = new Info_CodesWithTidQty();
                                loaded.add(product);
                            }

                            product.qty = scs.INFO.QTY;

                            for (Uid<String> uid : scs.INFO.LIST) {
                                product.INFO.CODES.add(new Uid(uid.CD_UID, uid.INFO));
                            }
                        }

                        return true;
                    } else {
                        UsToast.show(root, apply.DS_MSG);
                    }
                } else {
                    UsToast.showErrorBody(root, response);
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null result counts as failure.
                boolean ensure = result != null && result;

                ScannerHelper.playSound(ensure ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
                // A loaded bill can't be sent again, so sending is disabled on success and left
                // enabled after a failure.
                mBtnTrans.setEnabled(!ensure);

                if (ensure) {
                    mDvWork.setDate(dtMove);
                    // Setting the bill number makes scanCheck reject further scans and sends on
                    // this bill.
                    mCdWorkNum = cdMoveBill;

                    // Spinners are set by the warehouse codes taken from the chosen bill row.
                    mSpnFromCenter.setByCode(cdfWare);
                    mSpnToCenter.setByCode(cdtWare);

                    mProductList.addAll(loaded);

                    mListView.reDraw();

                    lockComponents(true);
                }
            }
        });
    }

    /**
     * Checks in order that products exist, that the network is connected, and then scanCheck; the
     * first failure is shown with a fail sound. Otherwise it builds one request with the date,
     * both warehouse codes and, per product, style, color, size, qty and every uid with its TID.
     */
    private void trans() {
        String check_msg;
        if (mProductList.size() == 0) {
            check_msg = "작업 내용이 없습니다.";
        } else if (!DefCommon.isNetworkConnected(root)) {
            check_msg = "네트워크 연결상태를 확인해주세요.";
        } else {
            check_msg = scanCheck();
        }

        if (!StringUtils.isBlank(check_msg)) {
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            UsDlgSimple.build(root).removeNegativeButton().setTitle("기본 검증 실패").setMsg(check_msg).show();
        } else {
            ShopAvailStockMoveRequest send = new ShopAvailStockMoveRequest();
            send.dtMove = mDvWork.getDateText();
            // scanCheck has already confirmed that both selections are non-null with non-blank
            // codes.
            send.cdFwarehouse = mSpnFromCenter.getSelectedCDS().getCode();
            send.cdTwarehouse = mSpnToCenter.getSelectedCDS().getCode();
            send.scsList = new UsList<>();

            for (Product<Info_CodesWithTidQty> product : mProductList) {
                AvailScs scs = new AvailScs();
                scs.cdStyle = product.style;
                scs.cdColor = product.color;
                scs.cdSize = product.size;
                scs.qtMove = product.qty;
                scs.details = new UsList<>();

                for (Uid<String> uid : product.INFO.CODES) {
                    AvailScsCode code = new AvailScsCode();
                    code.cdRfiduid = uid.CD_UID;
                    code.dsRfidtid = uid.INFO;

                    scs.details.add(code);
                }

                send.scsList.add(scs);
            }

            // A rejected or failed reply shows its error text in a list dialog and returns false;
            // success shows a notice and resets the form for new work.
            UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    Response<Apply<ShopAvailStockMoveRequest>> response = Rest.USUNG_SHOP.postAvailStockMoveTrans(send).execute();
                    String error_message;
                    if (response.isSuccessful()) {
                        Apply<ShopAvailStockMoveRequest> apply = response.body();
                        if (apply.YN_APPLY) {
                            return true;
                        } else {
                            error_message = apply.DS_MSG;
                        }
                    } else {
                        error_message = response.errorBody().string();
                    }

                    UsDlgListView.build(root, (dlgView, listView) -> {
                        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(550)));

                        Row row = listView.newRow();
                        row.cell(DefHeader.DS_REMARK).setText(error_message);
                        row.setErrorBackgroundColor();
                        listView.notifyDataSetChanged();
                    }).setTitle("전송실패").removeNegativeButton().show();

                    return false;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        UsToast.show(root, R.string.msg_trans_success);
                        onCustomerDepartChanged();
                    }
                }
            });
        }
    }

    /**
     * Returns the first unmet condition as a message, or an empty string when work may proceed.
     * Order: warehouse data loaded, From chosen, To chosen, no loaded bill.
     */
    private String scanCheck() {
        if (mAvailStockWhList.size() == 0) {
            return "조회된 가용 창고 정보가 없습니다.";
        } else if (mSpnFromCenter.getSelectedCDS() == null || StringUtils.isBlank(mSpnFromCenter.getSelectedCDS().getCode())) {
            return "From 창고를 선택해주세요.";
        } else if (mSpnToCenter.getSelectedCDS() == null || StringUtils.isBlank(mSpnToCenter.getSelectedCDS().getCode())) {
            return "To 창고를 선택해주세요.";
        } else if (!StringUtils.isBlank(mCdWorkNum)) {
            return "이미 SMS 에 반영된 작업은 수정할 수 없습니다.";
        } else {
            return "";
        }
    }

    /**
     * Plain barcodes are always refused here with a notice and a fail sound.
     */
    @Override
    public void onScannerBarcode(String barcode) {
        UsToast.show(root, "비RFID 상품은 해당 메뉴에서 작업이 불가합니다.");
        ScannerHelper.playSound(SoundHelper.Type.FAIL);
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        return onScannerRfidcode(rfidcode, "TEST");
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode, String tidcode) {
        String scan_msg = scanCheck();
        if (!StringUtils.isBlank(scan_msg)) {
            UsToast.show(root, scan_msg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }

        int serial_length = rfidcode.length();
        switch (serial_length) {
            case 32: {
                // A uid already held by any product is ignored without a message.
                Product<Info_CodesWithTidQty> overlap_scan = mProductList.find(item -> item.INFO != null && item.INFO.CODES != null && item.INFO.CODES.contains(uid -> StringUtils.equals(uid.CD_UID, rfidcode)));
                if (overlap_scan != null) {
                    return false;
                }

                // The code must convert to a barcode starting with 88 and resolve to product data;
                // otherwise it falls through to false.
                String code_88 = UsCommon.convertTo88Barcode(rfidcode);
                if (code_88 != null && code_88.startsWith("88")) {
                    JsonObject body = ProductUtil.convertBarcode(code_88);
                    if (body != null) {
                        Product<Info_CodesWithTidQty> product = new Product<>(body);
                        Product<Info_CodesWithTidQty> scanned = product;

                        // Reuses the product with matching style, color and size, or adds the new
                        // one with an empty code list.
                        Product<Info_CodesWithTidQty> search = mProductList.find(item -> StringUtils.equals(item.style, scanned.style) && StringUtils.equals(item.color, scanned.color) && StringUtils.equals(item.size, scanned.size));
                        if (search == null) {
                            product.INFO = new Info_CodesWithTidQty();
                            product.INFO.CODES = new UsList<>();
                            mProductList.add(product);
                        } else {
                            product = search;
                        }

                        product.INFO.CODES.add(new Uid(rfidcode, tidcode));
                        product.qty++;

                        // The first accepted scan locks the warehouse pair.
                        lockComponents(true);

                        return mListView.displayObject(product);
                    }
                }

                break;
            }
        }

        return false;
    }

    /**
     * Uses the same scanCheck gate as onScannerRfidcode, then accepts only codes that pass the
     * UsCommon length check; other codes are refused with a notice and the reader is stopped.
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidcode, String tidcode) {
        String scan_msg = scanCheck();
        if (!StringUtils.isBlank(scan_msg)) {
            UsToast.show(root, scan_msg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }

        if (UsCommon.isDuveticaCodeLength(rfidcode)) {
            // The whole code becomes the style, with empty color and size. A code already in the
            // list is ignored; otherwise its uid is stored and qty is raised.
            Product<Info_CodesWithTidQty> overlap_scan = mProductList.find(item -> item.INFO != null && item.INFO.CODES != null && item.INFO.CODES.contains(uid -> StringUtils.equals(uid.CD_UID, rfidcode)));
            if (overlap_scan != null) {
                return false;
            }

            Product<Info_CodesWithTidQty> product = new Product<>(rfidcode, "", "");
            product.INFO = new Info_CodesWithTidQty();
            product.INFO.CODES = new UsList<>();
            product.INFO.CODES.add(new Uid(rfidcode, tidcode));
            product.qty++;
            mProductList.add(product);
            return mListView.displayObject(product);
        } else {
            UsToast.show(root, "듀베디카 RFID코드가 아닙니다.");
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
            return false;
        }
    }

    @Override
    protected void restoreState(JsonObject state) {

    }

    @Override
    protected boolean saveState(JsonObject state) {
        return false;
    }
}
