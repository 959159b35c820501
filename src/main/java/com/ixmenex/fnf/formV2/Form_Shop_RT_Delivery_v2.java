/*
 * Drives a shop screen that ships scanned goods as RT delivery bills to another shop, in one of
 * two modes picked on the spinner. In ORDER mode, server-side orders are loaded and their target
 * quantities are filled by scanning. In NORMAL mode, a receiving shop is picked and bills are
 * built from whatever is scanned. Every scan path (RFID, barcode, and the pending path for
 * department "V") adds codes to Product entries inside the RTBill objects of mSelectedOrders, and
 * the list adapter shows one row per product. The bottom buttons check stock, transmit
 * untransmitted bills, delete transmitted ones or reset everything, and server results then prune
 * or reset mSelectedOrders.
 */
package com.ixmenex.fnf.formV2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.CDSList;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.RTBill;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.form.Header;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * The annotation names the layout resource for this screen, and the ViewById fields below are
 * bound to views in it.
 */
@LayoutById(R.layout.form_shop_rt_mst)
public class Form_Shop_RT_Delivery_v2 extends AbstAnnotationSubMenuFragment{

    /**
     * The two work modes. The code is used as the spinner item code and compared with the selected
     * item by isOrder. In NORMAL mode, save writes the code into TP_ORDER, so NORMAL bills go out
     * with TP_ORDER "1".
     */
    private enum ORDERS {
        NORMAL(1, "일반")
        , ORDER(2, "지시");

        private int code;
        private String display;

        ORDERS(int code, String display) {
            this.code = code;
            this.display = display;
        }

        public int getCode() {
            return code;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * Work-mode selector. It holds ORDER first and NORMAL second, so index 0 is ORDER.
     */
    @ViewById(R.id.spn_workType)
    private UsSpinner mSpnWorkType;
    /**
     * Receiving shop, shown as "code - name". Every server call takes the part before the first
     * space as the shop code, so "S01 - name" sends "S01". An empty value counts as "no receiver
     * chosen" in the scan and save checks.
     */
    @ViewById(R.id.et_tShop)
    private UsEditText mEtToShop;
    /**
     * Work date. It is sent with retrieveData and written into each bill as DT_WORK in save, and
     * changing it reloads data.
     */
    @ViewById(R.id.dv_work)
    private UsDateView mdvWork;
    /**
     * Shows the selected order number, or a summary when several orders were loaded. In ORDER
     * mode, an empty value means no order is selected yet, and the RFID scan paths refuse input.
     */
    @ViewById(R.id.et_order)
    private UsEditText mEtOrder;
    @ViewById(R.id.chk_customerDelivery)
    private CheckBox mChkCustomerDelivery;
    /**
     * Order date. It is filled from the first loaded order and reset to today on clear.
     */
    @ViewById(R.id.dt_order)
    private UsDateView mDvOrder;
    @ViewById(R.id.et_barcode)
    private UsEditText mEtBarcode;
    @ViewById(R.id.listView)
    private UsListView mListView;
    /**
     * Shows the total number of scanned codes across all bills. It is updated in onDrawEnd and
     * also registered as the scanner status view.
     */
    @ViewById(R.id.countView)
    private UsCountView mCountView;

    /**
     * Cache of selectable receiving shops. It is loaded once by getShopList and stays null until
     * the first successful load.
     */
    private CDSList  mShopList;
    /**
     * Working set of bills, each holding products whose code lists are the scanned units. The list
     * adapter is built on this list. retrieveData clears and refills it in place, while
     * getOrderDetail and displayObjectRFID assign a new list to the field.
     */
    private UsList<RTBill<UsList<Uid<String>>>> mSelectedOrders = new UsList<>();
    /**
     * Bills holding raw codes read on the department "V" path that still await conversion. While
     * it is non-empty, stock check, transmit and row long-click are refused. getConvertUidList
     * empties it.
     */
    private UsList<RTBill<UsList<Uid<String>>>> mTempOrdersForDuvetica = new UsList<>();
    private ProductList<String> mProductList = new ProductList<>();



    /**
     * Resets the whole screen: lists, bills, pending codes, both dates back to today, the
     * checkbox, the three text fields and the scanner. It runs on Clear, on every work-mode
     * change, after a transmit where every bill applied, and after deletes that leave no bills.
     */
    @Override
    protected void onCustomerDepartChanged() {
        mProductList.clear();
        mListView.clear();
        mSelectedOrders.clear();
        mTempOrdersForDuvetica.clear();
        mdvWork.setToday();
        mDvOrder.setToday();
        mChkCustomerDelivery.setChecked(false);
        mEtToShop.setText("");
        mEtOrder.setText("");
        mEtBarcode.setText("");
        ScannerHelper.Clear();
    }

    /**
     * Configures the scanner after the base setup, with continuous reading and only-new-tag
     * reading enabled. It always reports success.
     */
    @Override
    public boolean initializeScanner(boolean n) {
        super.initializeScanner(n);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    /**
     * Registers five bottom buttons in this order: clear, stock check, transmit, delete and close.
     * Each refusal shows a toast and plays the fail sound.
     */
    private void setBottomButtons() {
        setBottomButton(R.string.btn_clear, v->{
            // Clear is refused only when there are no rows, no receiving shop and no order text.
            // If any of these is set, the user confirms and onCustomerDepartChanged runs.
            if(mListView.rows().size() == 0 && StringUtils.isEmpty(mEtToShop.getText()) && StringUtils.isEmpty(mEtOrder.getText())) {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            } else {
                UsDlgSimple.build(root, this::onCustomerDepartChanged)
                        .setMsg(R.string.msg_confirm_clear)
                        .setNegativeButton()
                        .show();
            }
        });

        setBottomButton(R.string.btn_check_stock, v->{
            // Zero means "no error". checkStock runs only when rows exist and no pending
            // unconverted codes remain.
            int errorMsg = 0;

            if(mListView.rows().size() == 0) {
                errorMsg = R.string.msg_no_work;
            } else if(mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
                errorMsg = R.string.msg_convert_first_and_continue;
            } else {
                checkStock();
            }

            if(errorMsg != 0) {
                UsToast.show(root, errorMsg);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });

        setBottomButton(R.string.btn_trans, v->{
            // Validation runs before the confirmation dialog, so save starts only when the checks
            // pass and the user then confirms.
            if(saveValidation()) {
                UsDlgSimple.build(root, ()->{
                    save();
                })
                        .setMsg(R.string.msg_confirm_trans)
                        .setNegativeButton()
                        .show();
            }
        });

        setBottomButton(R.string.btn_delete, v->{
            // Here deleteValidation runs inside the confirm callback, after the user accepts. A
            // refusal therefore appears after the dialog closes.
            if(mListView.rows().size() != 0) {
                UsDlgSimple.build(root, ()->{
                    if(deleteValidation()) {
                        delete();
                    }
                })
                        .setMsg(R.string.msg_confirm_delete)
                        .setNegativeButton()
                        .show();
            } else {
                UsToast.show(root, R.string.msg_no_work);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        });

        setBottomButton(R.string.btn_close, v->{
            // Closing asks for confirmation only when rows are on screen. Otherwise it goes
            // straight back to the initial fragment.
            if(mListView.rows().size() != 0) {
                UsDlgSimple.build(root, ()->{
                    root.replaceInitFragment();
                })
                    .setMsg(R.string.msg_confirm_close)
                    .setNegativeButton()
                    .show();
            } else {
                root.replaceInitFragment();
            }
        });
    }

    /**
     * Fills the work-mode spinner and reacts to changes. Selecting a mode enables the shop picker
     * only for NORMAL and the order picker only for ORDER, wipes all work, and opens the order
     * list when ORDER is chosen.
     */
    private void setSpinner() {
        mSpnWorkType.add(new CDS(ORDERS.ORDER.getCode(), ORDERS.ORDER.getDisplay()));
        mSpnWorkType.add(new CDS(ORDERS.NORMAL.getCode(), ORDERS.NORMAL.getDisplay()));
        mSpnWorkType.setDisplayType(1);
        mSpnWorkType.setOnSpinnerListener(item->{
            mEtToShop.setButtonEnabled(item.getIntCode() == ORDERS.NORMAL.getCode());
            mEtOrder.setButtonEnabled(item.getIntCode() == ORDERS.ORDER.getCode());

            onCustomerDepartChanged();
            openRtOrderDialog(item.getIntCode() == ORDERS.ORDER.getCode());
        });
        // Selects the first item added, ORDER, as the starting mode.
        mSpnWorkType.set(0);
    }

    /**
     * Copies the header values from the first loaded order. It needs a non-empty mSelectedOrders,
     * which getOrderDetail guarantees before calling it. With three orders whose first NO_SEQ is
     * "1001", the order field reads "1001 외 2건".
     */
    private void fillViews(){
        mDvOrder.setDate(mSelectedOrders.get(0).DT_ORDER);
        mEtToShop.setText(mSelectedOrders.get(0).CD_TSHOP);
        mEtOrder.setText(mSelectedOrders.size()==1 ? mSelectedOrders.get(0).NO_SEQ : mSelectedOrders.get(0).NO_SEQ+" 외 "+(mSelectedOrders.size()-1)+"건");
    }

    /**
     * Opens a dialog for picking an order from a date range. The flag lets the spinner listener
     * pass its mode test straight through, so a false value does nothing. The side button on the
     * date view runs the search, and confirming without a selected row is refused.
     */
    private void openRtOrderDialog(boolean isOpen) {
        if(!isOpen) return;

        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            UsDateView dv;
            @Override
            public void onLayoutInflated(UsDlgListView intance, UsListView listView) {
                dv = intance.addView( UsDateView.class );
                dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
                dv.useSideButton(true);
                dv.setOnButtonClickListener(v->search(listView));

                // YN_TRANS is hidden but must stay in the adapter, because getOrderDetail reads it
                // back from the selected row.
                listView.setAdapter(adapter->adapter
                        .addHeader( DefHeader.YN_TRANS, Properties.build().setVisible(false) )
                        .addHeader( DefHeader.DT_ORDER )
                        .addHeader( DefHeader.CD_TSHOP, Properties.build().setWidth(70) )
                        .addHeader( DefHeader.QT_TARGET )
                        .addHeader( DefHeader.QT_DELI )
                        .isSelectRow(true)
                );
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                Row selected = listView.getSelectedRow();
                if(selected == null) {
                    UsToast.show(root, R.string.msg_no_selected);
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    return;
                }
                getOrderDetail(selected);
            }

            // Loads the orders for the chosen date range into the dialog list. The list is cleared
            // first. A failed call shows the server error body and leaves the list empty with no
            // further toast, while a successful empty answer shows "no search result" and plays
            // the fail sound.
            private void search(UsListView listView) {
                UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill>>() {
                    @Override
                    protected void onPreExecute() {
                        listView.clear();
                    }

                    @Override
                    public UsList<RTBill> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        Response<UsList<RTBill>> result = Rest.USUNG_SHOP.getRTOrdersV2(dv.getFromDateText(), dv.getToDateText() ).execute();
                        if( result.isSuccessful() ) return result.body();
                        else                        UsToast.showErrorBody(root, result );
                        return null;
                    }

                    @Override
                    protected void onPostExecute(UsList<RTBill> result) {
                        if(result !=null && result.size() != 0) {
                            for(RTBill rtBill : result){
                                Row row = listView.newRow();
                                row.cell(DefHeader.YN_TRANS).setText(rtBill.YN_TRANS);
                                row.cell(DefHeader.DT_ORDER).setText(rtBill.DT_ORDER);
                                row.cell(DefHeader.CD_TSHOP).setText(rtBill.CD_TSHOP);
                                // The order's requested quantity goes into the target column and
                                // QT_RT into the delivered column.
                                row.cell(DefHeader.QT_TARGET).setIntText(rtBill.QT_REQUEST);
                                row.cell(DefHeader.QT_DELI).setIntText(rtBill.QT_RT);
                                row.setTag(rtBill);
                            }
                            listView.notifyDataSetChanged();
                        } else if(result !=null) {
                            UsToast.show(root, R.string.msg_no_search_result);
                            ScannerHelper.playSound(SoundHelper.Type.FAIL);
                        }
                    }
                });
            }
        })
                .setTitle(getString(R.string.common_list))
                .setNegativeButton()
                .show();
    }

    /**
     * Fetches the full bills for the picked order row, using the shop, transfer flag and order
     * date read from its cells, each trimmed. A non-empty answer replaces mSelectedOrders, refills
     * the header fields and redraws the list from those bills. An empty or failed answer keeps the
     * current work as it is.
     */
    private void getOrderDetail(Row selected) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
            @Override
            public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                String YN_TRANS = selected.cell(DefHeader.YN_TRANS).getText();
                String DT_ORDER = selected.cell(DefHeader.DT_ORDER).getText();
                String CD_TSHOP = selected.cell(DefHeader.CD_TSHOP).getText();
                Response<UsList<RTBill<UsList<Uid<String>>>>> result = Rest.USUNG_SHOP.getRTOrderDetailV2(CD_TSHOP.trim(), YN_TRANS.trim(), DT_ORDER.trim()).execute();
                if(result.isSuccessful()) return result.body();
                else                      UsToast.show(root, result.errorBody().string());
                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> result) {
                if(result != null && result.size() != 0) {
                    mSelectedOrders = result;
                    fillViews();
                    mListView.clear();
                    for(RTBill bill : mSelectedOrders) {
                        mListView.displayObject(bill);
                    }
                }
            }
        });
    }

    /**
     * Routes typed input by length. 20 or 32 characters go to the RFID handler, and anything else
     * to the barcode handler, which can still reroute by department. A 24-character entry, for
     * example, takes the barcode path.
     */
    private void getProduct(String barcode) {
        if(barcode.length() == 20 || barcode.length() == 32) {
            onScannerRfidcode(barcode);
        } else {
            onScannerBarcode(barcode);
        }
    }

    /**
     * Opens the receiving-shop picker. Confirming a row writes "code - name" into the shop field
     * and reloads data for that shop, asking first if rows are already on screen, because
     * retrieveData clears them.
     */
    private void openShopDialog() {
        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            UsEditText et;
            @Override
            public void onLayoutInflated(UsDlgListView intance, UsListView listView) {
                et = intance.addView( UsEditText.class );
                et.useSideButton(true);
                et.setOnButtonClickListener(v->displayShops(listView, et.getText()));
                et.setTitle("매장코드/매장명");
                et.setTitleWeight(.5f);
                listView.setAdapter(adapter -> adapter
                        .addHeader( DefHeader.CD_TSHOP, Properties.build().setWidth(80) )
                        .addHeader( DefHeader.DS_REMARK, Properties.build().setTitleRes(R.string.header_cd_tshop).setWidth(200) )
                        .isSelectRow(true)
                );

                // The first open fetches the shop list, which is then shown unfiltered. Later
                // opens filter the cached list with the search text, which is empty at that point,
                // so every shop is shown.
                if(mShopList == null || mShopList.size() == 0) {
                    getShopList(listView, "");
                }
                else {
                    displayShops(listView, et.getText());
                }
            }

            @Override
            public void onPositiveBtnClick(UsListView listView) {
                Row selected = listView.getSelectedRow();
                if(selected == null) {
                    UsToast.show(root, R.string.msg_no_selected);
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    return;
                }
                // This "code - name" format is what the server calls rely on when they cut the
                // text at the first space.
                mEtToShop.setText(selected.cell(DefHeader.CD_TSHOP).getText() + " - " + selected.cell(DefHeader.DS_REMARK).getText());

                if(mListView.rows().size() != 0) {
                    UsDlgSimple.build(root, ()->{
                        retrieveData();
                    })
                            .setMsg(R.string.msg_working_data_exist_confirm_search2)
                            .setNegativeButton()
                            .show();
                } else {
                    retrieveData();
                }
            }

            // Loads shops of type "SHOP" once, skipping the logged-in customer's own code so it
            // cannot be its own receiver. If the call fails, mShopList stays null, nothing is
            // displayed, and the next open tries again.
            private void getShopList(UsListView listView, String condition) {
                if (mShopList == null) {
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback() {
                        @Override
                        public Object doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            Response<List<Customer>> result = DefRest.DEF_USUNG_COMMON.getCustomers("SHOP").execute();
                            if (result.isSuccessful()) {
                                mShopList = new CDSList();
                                for(Customer cs : result.body()) {
                                    if(!StringUtils.equals(cs.CD_CUSTOMER,  DefSetting.CD_CUSTOMER )) {
                                        mShopList.add(new CDS(cs.CD_CUSTOMER, cs.DS_CUSTOMER));
                                    }
                                }
                            } else {
                                UsToast.showErrorBody(root, result);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            if (mShopList != null) {
                                displayShops(listView, condition);
                            }
                        }
                    });
                }
            }

            // Rebuilds the dialog list from the cache. A shop is kept when the condition is empty
            // or is a case-sensitive substring of its code or name, so "01" matches a code such as
            // "S01".
            private void displayShops(UsListView listView, String condition) {
                listView.clear();
                for(CDS shop : mShopList) {
                    if(StringUtils.isEmpty(condition) || StringUtils.contains(shop.getCode(), condition) || StringUtils.contains(shop.getDisplay(), condition)) {
                        Row row = listView.newRow();
                        row.cell(DefHeader.CD_TSHOP).setText(shop.getCode());
                        row.cell(DefHeader.DS_REMARK).setText(shop.getDisplay());
                    }
                }
                listView.notifyDataSetChanged();
            }
        })
                .setTitle(R.string.header_cd_tshop)
                .setNegativeButton()
                .show();
    }


    /**
     * Reloads bills for the current customer, the receiving shop code and the work date, passing
     * "Y" as the last argument. The list and mSelectedOrders are cleared before the request, so
     * the earlier work is gone even if the call fails or returns nothing.
     */
    private void retrieveData() {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<UsList<Uid<String>>>>>() {
            @Override
            protected void onPreExecute() {
                mListView.clear();
                mSelectedOrders.clear();
            }

            @Override
            public UsList<RTBill<UsList<Uid<String>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<RTBill<UsList<Uid<String>>>>> result = Rest.USUNG_SHOP.getRTDetailsV2(
                    DefSetting.CD_CUSTOMER,
                    StringUtils.substringBefore(mEtToShop.getText(), " "),
                    mdvWork.getDateText(),
                    "Y").execute();

                // A successful but empty answer returns null, so onPostExecute shows nothing and
                // gives no message.
                if(result.isSuccessful()) {
                    if(result.body().size() != 0) {
                        return result.body();
                    }
                }
                else {
                    UsToast.showErrorBody(root, result);
                }
                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<UsList<Uid<String>>>> result) {
                // On data, a beep plays, the bills are added to the cleared working set, a
                // one-button notice about deleting before rework is shown, and each bill is drawn.
                if(result != null && result.size() != 0) {
                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    mSelectedOrders.addAll(result);
                    UsDlgSimple.build(root)
                            .setMsg(R.string.msg_delete_first_if_you_want_to_rework)
                            .removeNegativeButton()
                            .show();
                    for(RTBill bill : mSelectedOrders) {
                        mListView.displayObject(bill);
                    }
                }
            }
        });
    }

    /**
     * Wires the screen once the views exist: the buttons, the spinner, the field listeners, the
     * list adapter, and finally the scanner status view.
     */
    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
        setBottomButtons();
        setSpinner();

        mEtOrder.setOnButtonClickListener(v->openRtOrderDialog(true));
        // A work-date change reloads data only when the date really changed and a receiving shop
        // is set. If rows exist, the reload waits for the user to confirm.
        mdvWork.setOnDateSelectedListener((type, oldVal, newVal)-> {
            if(!StringUtils.equals(oldVal, newVal) && !StringUtils.isEmpty(mEtToShop.getText())) {
                if (mListView.rows().size() != 0) {
                    UsDlgSimple.build(Form_Shop_RT_Delivery_v2.this.root, ()->{
                        retrieveData();
                    })
                            .setMsg(R.string.msg_working_data_exist_confirm_search2)
                            .show();
                } else {
                    retrieveData();
                }
            }
        });
        // Both the Enter key and the side button go through getProduct, so typed codes follow the
        // same length routing as scanned ones.
        mEtBarcode.setOnKeyEnterDownListener(barcode->getProduct(barcode));
        mEtBarcode.setOnButtonClickListener(v->getProduct( mEtBarcode.getText() ));
        mEtToShop.setOnButtonClickListener(v->openShopDialog());

        // The list adapter is built on mSelectedOrders. The hooks below handle code conversion,
        // long-click editing, redraw, per-product row display and the footer count.
        mListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<RTBill<UsList<Uid<String>>>>(mSelectedOrders) {
            @Override
            public UsList<String> getConvertUidList() {
                UsList<String> convertUids = new UsList<>();
                for(RTBill<UsList<Uid<String>>> rtBill : mTempOrdersForDuvetica) {
                    for(Product<UsList<Uid<String>>> product : rtBill.PRODUCTS) {
                        convertUids.addAll(product.getCodes());
                    }
                }
                mTempOrdersForDuvetica.clear();

                return convertUids;
            }

            /**
             * 변환된 듀베티카 RFID 코드를 주문 목록에 반영한다.*/
            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> result) {
                // When no untransmitted bill exists, each converted product becomes its own new
                // untransmitted RFID bill with an empty NO_SEQ and YN_DIRECT false.
                if(mSelectedOrders.findAll(x-> StringUtils.equals(x.YN_TRANS, "N")).size() == 0) {
                    for(Sdcs<UsList<String>> sdcs : result) {
                        RTBill<UsList<Uid<String>>> newbill = new RTBill<>();

                        newbill.NO_SEQ = "";
                        newbill.YN_RFID = true;
                        newbill.YN_TRANS = "N";
                        newbill.YN_DIRECT = false;

                        newbill.PRODUCTS = new ProductList<>();
                        Product<UsList<Uid<String>>> newbarcode = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
                        newbarcode.addCodes(sdcs.INFO);

                        newbill.PRODUCTS.add(newbarcode);
                        mSelectedOrders.add(newbill);
                    }
                }
                else {
                    // Otherwise each converted product is matched against bills by style + color +
                    // size concatenated. A style "AB1", color "BK" and size "95" look for the
                    // product code "AB1BK95". A matched product gains only the codes it does not
                    // hold yet. An unmatched product becomes a new bill only in NORMAL mode, and
                    // in ORDER mode it is dropped.
                    for(Sdcs<UsList<String>> sdcs : result) {
                        RTBill<UsList<Uid<String>>> bill = mSelectedOrders.find(x-> x.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE+sdcs.CD_COLOR+sdcs.CD_SIZE) != null);
                        if(bill == null) {
                            if (!isOrder()) {
                                RTBill<UsList<Uid<String>>> newbill = new RTBill<>();

                                newbill.NO_SEQ = "";
                                newbill.YN_RFID = true;
                                newbill.YN_TRANS = "N";
                                newbill.YN_DIRECT = false;

                                newbill.PRODUCTS = new ProductList<>();
                                Product<UsList<Uid<String>>> newbarcode = new Product<>(sdcs.CD_STYLE, sdcs.CD_COLOR, sdcs.CD_SIZE);
                                newbarcode.addCodes(sdcs.INFO);

                                newbill.PRODUCTS.add(newbarcode);
                                mSelectedOrders.add(newbill);
                            }
                        } else {
                            Product<UsList<Uid<String>>> barcode = bill.PRODUCTS.find(Product.Field.PRODUCT_CODE, sdcs.CD_STYLE + sdcs.CD_COLOR + sdcs.CD_SIZE);
                            for(String code : sdcs.INFO) {
                                if(!barcode.containsCode(code)) {
                                    barcode.addCode(code);
                                }
                            }
                        }
                    }
                }
            }
            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return x->{
                    for(String uid : x) {
                        RTBill<UsList<Uid<String>>> rtbill = mSelectedOrders.find(y-> y.PRODUCTS.find(Product.Field.CODE, uid) != null);

                        if(rtbill != null) {
                            Product<UsList<Uid<String>>> barcode = rtbill.PRODUCTS.find(Product.Field.CODE, uid);
                            if(barcode != null) {
                                barcode.getCodes().remove(uid);
                                if(barcode.getCodes().size() == 0) {
                                    rtbill.PRODUCTS.remove(barcode);
                                }
                            }
                        }
                    }
                    mListView.reDraw();
                };
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // Column layout for the working list. Check is hidden, but save reads it to set
                // YN_DIRECT. QT_STOCK shows the stock text written by checkStock, and YN_TRANS is
                // hidden but drives both the long-click choices and the row colors.
                adapter
                    .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(175).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.Check, Properties.build().setTitleRes(R.string.common_direct).setWidth(40).setGravity(Gravity.CENTER).setVisible(false))
                    .addHeader(DefHeader.QT_STOCK)
                    .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.header_qt_order))
                    .addHeader(DefHeader.QT_INSP)
                    .addHeader(Header.YN_RFID, Properties.build().setWidth(50).setGravity(Gravity.CENTER))
                    .addHeader(DefHeader.YN_TRANS, Properties.build().setVisible(false))
                    .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_serverbill).setGravity(Gravity.CENTER))
                .setOnRowLongClickListener(row->{
                    // Long-click is refused while unconverted codes are pending, and rows with no
                    // inspected units are ignored. The event is always consumed.
                    if(mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
                        UsToast.show(root, R.string.msg_convert_first_and_continue);
                        return true;
                    }

                    if (row.cell(DefHeader.QT_INSP).getAsInt() <= 0) return true;

                    // In ORDER mode, a transmitted row only shows a fixed message. An
                    // untransmitted RFID row can have all its codes cleared after confirmation. An
                    // untransmitted barcode row opens the quantity editor.
                    if(isOrder()) {
                        if(row.cell(Header.YN_RFID).getAsBool()) {
                            if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
                                UsDlgSimple.build(root)
                                        .setMsg("지시건 삭제는 영업MD 문의")
                                        .setNegativeButton()
                                        .show();
                            } else {
                                UsDlgSimple.build(root, ()->{
                                    ((Product<UsList<Uid<String>>>)row.getTag()).getCodes().clear();
                                    ScannerHelper.Clear();
                                    mListView.reDraw();
                                })
                                        .setMsg(R.string.msg_confirm_clear_selected_line)
                                        .setNegativeButton()
                                        .show();
                            }
                        } else {
                            if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
                                UsDlgSimple.build(root)
                                        .setMsg("지시건 삭제는 영업MD 문의")
                                        .setNegativeButton()
                                        .show();
                            } else {
                                showBarcodeModifyDlg(row);
                            }
                        }
                    } else {
                        // In NORMAL mode, a transmitted row of either kind can be deleted on the
                        // server through deleteServerData. An untransmitted RFID row removes the
                        // whole bill holding that product. An untransmitted barcode row opens the
                        // quantity editor.
                        if(row.cell(Header.YN_RFID).getAsBool()){
                            if(row.cell(DefHeader.YN_TRANS).getAsBool()){
                                UsDlgSimple.build(root, ()->{
                                    deleteServerData(row);
                                })
                                        .setMsg(R.string.msg_confim_delete_server_data)
                                        .setNegativeButton()
                                        .show();
                            } else {
                                UsDlgSimple.build(root, ()->{
                                    // The bill is found by identity with the row's tagged Product,
                                    // so only the bill holding that exact object is removed.
                                    mSelectedOrders.remove(x-> x.PRODUCTS.find(y->y == (Product<UsList<Uid<String>>>)row.getTag()) != null);

                                    mListView.reDraw();
                                })
                                        .setMsg(R.string.msg_confirm_delete_selected_line)
                                        .setNegativeButton()
                                        .show();
                            }
                        } else {
                            if(row.cell(DefHeader.YN_TRANS).getAsBool()) {
                                UsDlgSimple.build(root, ()->{
                                    deleteServerData(row);
                                })
                                        .setMsg(R.string.msg_confim_delete_server_data)
                                        .setNegativeButton()
                                        .show();
                            } else {
                                showBarcodeModifyDlg(row);
                            }
                        }
                    }
                    return true;
                })
                .isHaveFooter(true)
                .isSelectRow(true);
            }

            // Edits a barcode row by typing a new inspected quantity. OK adjusts the product's
            // code list to match, and the neutral button removes the product from its bill.
            private void showBarcodeModifyDlg(Row row) {
                UsDlgModify.build(root, new UsDlgModify.OnModifyListener() {
                    Product<UsList<Uid<String>>> pd = (Product<UsList<Uid<String>>>)row.getTag();
                    UsEditText et_qt;

                    @Override
                    public void onInitializeModifyViews(UsDlgModify dlg, Context context) {
                        dlg.newDisplayView(row, DefHeader.CD_PROD);
                        // The target quantity is shown only if the row has a QT_TARGET header.
                        for(Map.Entry entry : row.getHeaders()) {
                            if(entry.getKey() == DefHeader.QT_TARGET) {
                                dlg.newDisplayView(row, DefHeader.QT_TARGET);
                                break;
                            }
                        }
                        et_qt = dlg.addModifyView(UsEditText.class, row, DefHeader.QT_INSP);
                        // Any int is accepted here, including zero and negatives, which OK treats
                        // as "clear".
                        et_qt.setMinMaxValue(Integer.MIN_VALUE, Integer.MAX_VALUE);
                    }

                    @Override
                    public void onShowingDailog(AlertDialog instance, Button positive, Button negative) {
                        et_qt.setSelectAll();
                        et_qt.requestFocusText();
                    }

                    @Override
                    public void onOkButtonClick(UsDlgModify dlg) {

                        // A value that is not a number closes the editing with no change.
                        int qty;
                        try {
                            qty = Integer.parseInt(et_qt.getText());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Zero or less clears the product's codes in order mode. In normal mode it
                        // removes the whole bill containing the product.
                        if(qty <= 0) {
                            if(isOrder()) {
                                pd.getCodes().clear();
                            } else {
                                mSelectedOrders.remove(x-> x.PRODUCTS.find(y->y == pd) != null);
                            }
                        } else if(qty < row.cell(DefHeader.QT_INSP).getAsInt()) {
                            int count = row.cell(DefHeader.QT_INSP).getAsInt() - qty;
                            for(int i=0; i<count; i++) {
                                pd.getCodes().remove(0);
                            }
                        } else {
                            // Raising the count repeats the first code, which works because
                            // barcode products store the scanned barcode itself as each unit.
                            // Editing 3 to 5 appends the first code twice, and an unchanged value
                            // gives a count of 0, so nothing changes. A first code always exists,
                            // because the editor opens only for rows with more than zero inspected
                            // units.
                            int count = qty - row.cell(DefHeader.QT_INSP).getAsInt();

                            for(int i=0; i<count; i++) {
                                String first = pd.getCodes().get(0);
                                pd.addCode(first);
                            }
                        }
                        mListView.reDraw();
                    }

                    @Override
                    public void onNeutralButtonClick(UsDlgModify dialog) {

                        UsDlgSimple.build(root, ()->{
                            // Only the product leaves its bill, and the bill stays in
                            // mSelectedOrders even when it is left with no products.
                            mSelectedOrders.find(x-> x.PRODUCTS.contains(pd)).PRODUCTS.remove(pd);
                            mListView.reDraw();
                        })
                                .setMsg(R.string.msg_confim_delete)
                                .setNegativeButton()
                                .show();
                    }

                })
                        .setPositiveButtonTitle(R.string.common_modify)
                        .setNeutralButton(R.string.common_delete)
                        .show();

            }

            // After the base redraw, every bill in mSelectedOrders is displayed again, so redraws
            // rebuild the rows from the working set.
            @Override
            public void onReDrawAll(UsListAdapter adapter) {
                super.onReDrawAll(adapter);
                for(RTBill<UsList<Uid<String>>> rtbill : mSelectedOrders) {
                    mListView.displayObject(rtbill);
                }
            }

            // Shows one row per product, found by the Product object. A new row gets its static
            // cells (direct flag, product text, target, transfer flag, RFID flag, bill code) only
            // once. The stock text and the inspected count are refreshed on every call.
            @Override
            public void displayObject(UsListAdapter adapter, RTBill<UsList<Uid<String>>> bill) {
                for(Product<UsList<Uid<String>>> pd : bill.PRODUCTS) {
                    Row row = adapter.row(pd);
                    if(row == null) {
                        row = adapter.newRow();

                        // The direct-delivery cell is editable only for TP_ORDER "3". It is
                        // prefilled with "T" when the bill is direct.
                        row.cell(DefHeader.Check).getProperties().setEnable(StringUtils.equals(bill.TP_ORDER,"3"));
                        row.cell(DefHeader.Check).setText(bill.YN_DIRECT ? "T" : "");

                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, pd));
                        row.cell(DefHeader.QT_TARGET).setIntText(pd.qty);
                        row.cell(DefHeader.YN_TRANS).setText(bill.YN_TRANS);
                        row.cell(Header.YN_RFID).setText(bill.YN_RFID);
                        row.cell(DefHeader.CD_BILL).setText(bill.CD_RTBILL);
                        row.setTag(pd);
                    }

                    // degree carries the stock figure as text. It starts at "0" on a new scan and
                    // is replaced by checkStock.
                    row.cell(DefHeader.QT_STOCK).setText(pd.degree);
                    row.cell(DefHeader.QT_INSP).setIntText(pd.sizeCodes());

                    // Transmitted bills are colored as success. Otherwise the row is normal when
                    // target equals inspected and an error otherwise, so a target of 3 with 2
                    // inspected shows the error color.
                    if(StringUtils.equals(bill.YN_TRANS, "Y")) {
                        row.setSuccessBackgroundColor();
                    } else {
                        if(row.cell(DefHeader.QT_TARGET).getAsInt() == row.cell(DefHeader.QT_INSP).getAsInt()) {
                            row.setNormalBackgroundColor();
                        } else {
                            row.setErrorBackgroundColor();
                        }
                    }
                }
            }

            @Override
            public void onDrawEnd() {
                // The footer count is the number of codes summed over every product of every bill,
                // transmitted ones included.
                mCountView.setInsp( mSelectedOrders.sum(x->x.PRODUCTS.sum(y->y.sizeCodes()))  );
            }
        });

        setScannerStatusView(mCountView);
    }

    /**
     * True when the spinner's selected code is ORDER's code 2.
     */
    private boolean isOrder() {
        return mSpnWorkType.getSelectedCDSIntCode() == ORDERS.ORDER.getCode();
    }

    /**
     * The tag TID is not used, and both overloads share one handler.
     */
    @Override
    public boolean onScannerRfidcode(String rfidCode, String tid) {
        return onScannerRfidcode(rfidCode);
    }

    /**
     * Accepts only raw values of 20 or 32 characters. Checks run in order and the first failure
     * wins: NORMAL without a receiving shop opens the shop picker, ORDER without an order opens
     * the order picker, ORDER with only non-RFID orders is refused, and ORDER is refused when the
     * targets already equal the inspected totals. With no rows, both totals are 0, so that last
     * check also refuses the scan.
     */
    @Override
    public boolean onScannerRfidcode(String raw) {
        int errorMsg = 0;

        if(raw.length() == 32 || raw.length() == 20) {
            if(!isOrder() && StringUtils.isEmpty( mEtToShop.getText() )) {
                errorMsg = R.string.msg_plz_enter_receipient;
                ScannerHelper.Stop();
                mEtToShop.performButtonClick();
            } else if(isOrder() && StringUtils.isEmpty( mEtOrder.getText() )) {
                errorMsg = R.string.msg_select_order_first;
                ScannerHelper.Stop();
                mEtOrder.performButtonClick();
            } else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(x->x.YN_RFID).size() == 0) {
                errorMsg = R.string.msg_order_is_not_rfid;
            } else if(isOrder() && mListView.rows().sum(x->x.cell(DefHeader.QT_TARGET).getAsInt()) == mListView.rows().sum(x->x.cell(DefHeader.QT_INSP).getAsInt())) {
                errorMsg = R.string.msg_satisfy_target_quantities;
            } else {
                String rfidCode64 = null;
                String barcode = null;

                // A 20-character read is split into its first 13 characters and the remaining 7
                // before conversion. A 32-character read is used as it is.
                if (raw.length() == 20) {
                    rfidCode64 = raw;
                    barcode = UsCommon.convertRfidBarcode(rfidCode64.substring(0, 13), rfidCode64.substring(13));
                } else {
                    barcode = raw;
                }

                // decode_barcode holds the converted form of the raw read, and decode_rfidcode64
                // holds the 32-character value or the result of the 20-character conversion.
                final String decode_barcode = UsCommon.convertTo88Barcode(raw);
                final String decode_rfidcode64 = barcode;

                // A 24-character conversion result needs a server lookup to get the UID. In that
                // case this method returns true at once, and any problem is reported later from
                // onPostExecute with its own toast, sound and scanner stop.
                if (barcode.length() == 24) {
                    final String convertedRfidcode = barcode;
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<String>() {
                        @Override
                        public String doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            Response<String> result = Rest.USUNG_SHOP.getRfidUid(convertedRfidcode).execute();
                            if (result.isSuccessful()) return result.body();
                            else UsToast.showErrorBody(root, result);
                            // An empty string on failure makes the length check below fail, so it
                            // is reported as an incorrect code.
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String result) {
                            final String transBarcode = UsCommon.convertTo88Barcode(result);
                            int msg = 0;
                            // The looked-up UID must be 32 characters, and its converted form must
                            // start with "88".
                            if (transBarcode == null || result.length() != 32 || !StringUtils.startsWith(transBarcode, "88")) {
                                msg = R.string.msg_incorrect_code;
                            } else {
                                // An ORDER scan that arrives before any bills are loaded reopens
                                // the order picker instead of being placed.
                                if(mSpnWorkType.getSelectedCDS().getIntCode() == ORDERS.ORDER.getCode() && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
                                    openRtOrderDialog(true);
                                    msg = R.string.msg_select_order_first;
                                } else {
                                    msg = displayObjectRFID(result, transBarcode, mSpnWorkType.getSelectedCDS().getIntCode()==ORDERS.NORMAL.getCode() ? ORDERS.NORMAL : ORDERS.ORDER);
                                }
                            }

                            if (msg != 0) {
                                UsToast.show(root, msg);
                                ScannerHelper.playSound(SoundHelper.Type.FAIL);
                                ScannerHelper.Stop();
                            }
                        }
                    });
                } else {
                    // The direct path applies the same rule: a 32-character value whose converted
                    // form starts with "88".
                    if (decode_barcode == null || decode_rfidcode64.length() != 32 || !StringUtils.startsWith(decode_barcode, "88")) {
                        errorMsg = R.string.msg_incorrect_code;
                    } else {
                        if(mSpnWorkType.getSelectedCDS().getIntCode() == ORDERS.ORDER.getCode() && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
                            openRtOrderDialog(true);
                            errorMsg = R.string.msg_select_order_first;
                        } else {
                            errorMsg = displayObjectRFID(decode_rfidcode64, decode_barcode, mSpnWorkType.getSelectedCDS().getIntCode()==ORDERS.NORMAL.getCode() ? ORDERS.NORMAL : ORDERS.ORDER);
                        }
                    }
                }
            }
        } else {
            errorMsg = R.string.msg_incorrect_code;
        }

        if(errorMsg != 0) {
            UsToast.show(root, errorMsg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
        }

        return errorMsg == 0;
    }

    /**
     * Places one RFID unit and returns 0 or an error message id. An unparseable barcode gives the
     * invalid-barcode message. A product built from the parsed barcode serves only as the key for
     * the product code.
     */
    private int displayObjectRFID(String rfidCode64, String barcode, ORDERS orderType) {
		JsonObject json = ProductUtil.convertBarcode(barcode);
		if(json == null || json.isJsonNull()) {
			return R.string.msg_invalidate_barcode;
		}

		Product<UsList<Uid<String>>> pd = new Product<>(json);
		pd.dm_read = System.currentTimeMillis();
		pd.degree = "0";

		if(orderType == ORDERS.ORDER) {
			// ORDER mode ignores a code already held by an untransmitted bill. It also needs some
			// untransmitted RFID bill that has a product without this code.
			if(mSelectedOrders.findAll(x->StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.find(y->y.containsCode(rfidCode64)) != null).size() == 0) {
				UsList<RTBill<UsList<Uid<String>>>> temp = mSelectedOrders.findAll(x-> x.YN_RFID && StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.find(y->!y.containsCode(rfidCode64)) != null);

				if(temp != null && temp.size() != 0) {
					// Among the untransmitted bills that hold the same product code, the first one
					// whose quantity total differs from its code total receives the code on that
					// product. The check is made per bill: a bill with quantities 2 and 1 and
					// codes 2 and 0 totals 3 against 2, so it qualifies for either product. When
					// no bill qualifies, nothing is added and 0 is still returned.
					UsList<RTBill<UsList<Uid<String>>>> orders = mSelectedOrders.findAll(x-> StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.find(y->StringUtils.equals(y.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null );

					if(orders.size() != 0) {
						for(RTBill<UsList<Uid<String>>> bill : orders.findAll(x-> StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.sum(y->y.qty) != x.PRODUCTS.sum(y->y.sizeCodes()))) {
							Product<UsList<Uid<String>>> order = bill.PRODUCTS.find(x->StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
							if(!order.containsCode(rfidCode64)) {
								order.addCode(rfidCode64);
								mListView.displayObject(bill);
								return 0;
							}
						}
					}
				}
			}
		} else {
			// NORMAL mode adds the code to the first untransmitted bill holding the same product
			// code, skipping a code it already has. Otherwise it opens a new direct RFID bill with
			// the parsed product as its only line.
			if(mSelectedOrders != null && mSelectedOrders.size() != 0) {
				RTBill<UsList<Uid<String>>> bill = mSelectedOrders.find(x->StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.find(y->StringUtils.equals(y.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null);

				if(bill == null) {
					bill = new RTBill<>();
					pd.addCode(rfidCode64);
					bill.PRODUCTS.add(pd);
					bill.YN_RFID = true;
					bill.YN_TRANS = "N";
					bill.YN_DIRECT = true;
					mSelectedOrders.add(bill);
				} else {
					Product<UsList<Uid<String>>> processing = bill.PRODUCTS.find(x->StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));
					if(!processing.containsCode(rfidCode64)) {
						processing.addCode(rfidCode64);
					}
				}
				mListView.displayObject(bill);
			} else {
				// With no bills yet, a new list is assigned to the field and the first direct RFID
				// bill goes into it.
				mSelectedOrders = new UsList<RTBill<UsList<Uid<String>>>>();

				RTBill<UsList<Uid<String>>> bill = new RTBill<>();
				pd.addCode(rfidCode64);
				bill.PRODUCTS.add(pd);
				bill.YN_RFID = true;
				bill.YN_TRANS = "N";
				bill.YN_DIRECT = true;
				mSelectedOrders.add(bill);
				mListView.displayObject(bill);
			}
		}

		return 0;
	}

    /**
     * Places one barcode unit, using the scanned barcode string itself as the code, so repeated
     * scans add repeated entries. Parsing works as in the RFID case.
     */
    private int displayObjectBarcode(String barcode, ORDERS orderType) {
        JsonObject json = ProductUtil.convertBarcode(barcode);
        if(json == null || json.isJsonNull()) {
            return R.string.msg_invalidate_barcode;
        }

        Product<UsList<Uid<String>>> pd = new Product<>(json);
        pd.degree = "0";

        // ORDER mode places the unit only when some bill already holds this product code. When
        // every matching line is full, nothing is added and 0 is returned.
        if(orderType == ORDERS.ORDER) {
            if(mSelectedOrders.findAll(x->x.PRODUCTS.find(y->StringUtils.equals(y.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null).size() != 0) {
                // The first untransmitted, non-RFID bill that has this product with room left
                // receives the barcode, and the loop stops there.
                for(RTBill<UsList<Uid<String>>> bill : mSelectedOrders.findAll(x-> StringUtils.equals(x.YN_TRANS, "N")
                    && x.PRODUCTS.find(y->StringUtils.equals(y.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null)
                        .findAll(x->!x.YN_RFID)) {
                    Product<UsList<Uid<String>>> order = bill.PRODUCTS.find(x->StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));

                    // A line with a quantity of 3 and 3 codes is skipped, and one with 3 and 2
                    // takes the unit.
                    if(order != null && order.qty != order.sizeCodes()) {
                        order.addCode(barcode);
                        mListView.displayObject(bill);
                        mListView.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else {
            // NORMAL mode appends to the first untransmitted bill holding this product code, or
            // creates a direct non-RFID bill with an empty NO_SEQ.
            RTBill<UsList<Uid<String>>> bill = mSelectedOrders.find(x-> StringUtils.equals(x.YN_TRANS, "N") && x.PRODUCTS.find(y->StringUtils.equals(y.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))) != null);

            if(bill == null) {
                bill = new RTBill<>();
                bill.NO_SEQ = "";
                bill.YN_RFID = false;
                bill.YN_TRANS = "N";
                bill.YN_DIRECT = true;
                bill.PRODUCTS.add(pd);

                pd.addCode(barcode);
                mSelectedOrders.add(bill);
            } else {
                bill.PRODUCTS.find(x->StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE))).addCode(barcode);
            }

            mListView.displayObject(bill);
        }

        return 0;
    }

    /**
     * Routes scanner text. A 20 or 32 character value goes to the RFID handler unless the
     * department is "V". For department "V", values passing isDuveticaCodeLength go to the pending
     * path. Everything else is handled here as a barcode.
     */
    @Override
    public void onScannerBarcode(String barcode) {
        if((barcode.length() == 32 || barcode.length() == 20) && !StringUtils.equals(DefSetting.CD_DEPART, "V")) {
            onScannerRfidcode(barcode);
            return;
        } else if(StringUtils.equals(DefSetting.CD_DEPART, "V") && UsCommon.isDuveticaCodeLength(barcode)) {
            onScannerRfidcodeDuvetica(barcode, "");
            return;
        } else {

            int errorMsg = 0;
            // The barcode path needs a receiving shop in both modes. In ORDER mode that field is
            // filled by fillViews.
            if(StringUtils.isEmpty( mEtToShop.getText() )) {
                errorMsg = R.string.msg_plz_enter_receipient;
                mEtToShop.performButtonClick();
            }
            else {
                if(isOrder() && (mSelectedOrders == null || mSelectedOrders.size() == 0)) {
                    errorMsg = R.string.msg_select_order_first;
                    openRtOrderDialog(true);
                } else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(x->!x.YN_RFID).size() == 0) {
                    errorMsg = R.string.msg_order_is_not_barcode;
                } else {
                    if(ProductUtil.isBarcodeRFIDProduct(barcode)) {
                        errorMsg = R.string.msg_barcode_you_scanned_is_rfid_product_try_scan_QR_code_or_read_rfid;
                    } else {
                        errorMsg = displayObjectBarcode(barcode, mSpnWorkType.getSelectedCDS().getIntCode()==ORDERS.NORMAL.getCode() ? ORDERS.NORMAL : ORDERS.ORDER);
                    }
                }
            }

            if(errorMsg != 0) {
                UsToast.show(root, errorMsg);
            }
            ScannerHelper.playSound(errorMsg == 0 ? SoundHelper.Type.BEEP_BARCODE : SoundHelper.Type.FAIL);
        }
    }

    /**
     * Applies the RFID path's guards, then parks the raw code as a placeholder product in
     * mTempOrdersForDuvetica: the code is the style, and color and size are empty. A code already
     * pending is ignored. The placeholder row is drawn right away, and it blocks transmitting
     * until conversion runs.
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidCode, String tid) {
        int msg = 0;

        if(!UsCommon.isDuveticaCodeLength(rfidCode)) {
            msg = R.string.msg_incorrect_code;
        } else if(!isOrder() && StringUtils.isEmpty( mEtToShop.getText() )) {
            msg = R.string.msg_plz_enter_receipient;
            ScannerHelper.Stop();
            mEtToShop.performButtonClick();
        }
        else if(isOrder() && StringUtils.isEmpty( mEtOrder.getText() )) {
            msg = R.string.msg_select_order_first;
            ScannerHelper.Stop();
            mEtOrder.performButtonClick();
        }
        else if(isOrder() && mSelectedOrders.size() != 0 && mSelectedOrders.findAll(x->x.YN_RFID).size() == 0) {
            msg = R.string.msg_order_is_not_rfid;
        } else if(isOrder() && mListView.rows().sum(x->x.cell(DefHeader.QT_TARGET).getAsInt()) == mListView.rows().sum(x->x.cell(DefHeader.QT_INSP).getAsInt())) {
            msg = R.string.msg_satisfy_target_quantities;
        }
        else {
            RTBill<UsList<Uid<String>>> bill = mTempOrdersForDuvetica.find(x->x.PRODUCTS.find(Product.Field.CODE, rfidCode) != null);
            if(bill == null) {
                bill = new RTBill<>();
                bill.NO_SEQ = "";
                bill.YN_RFID = true;
                bill.YN_TRANS = "N";
                bill.YN_DIRECT = false;

                bill.PRODUCTS = new ProductList<>();

                Product<UsList<Uid<String>>> newbarcode = new Product<>(rfidCode, "", "");
                newbarcode.addCode(rfidCode);

                bill.PRODUCTS.add(newbarcode);

                mListView.displayObject(bill);
                mTempOrdersForDuvetica.add(bill);
            }
        }

        if(msg != 0) {
            UsToast.show(root, msg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            ScannerHelper.Stop();
        }

        return msg == 0;
    }

    /**
     * Sends every product of every bill to a stock search. For each stock entry, it finds the
     * first bill holding a product with the same style + color + size, writes QT_STOCK as text
     * into that product's degree, and redraws that bill.
     */
    private void checkStock() {
        ProductList apply = new ProductList<>();

        for(RTBill<UsList<Uid<String>>> bill : mSelectedOrders) {
            for(Product<UsList<Uid<String>>> pd : bill.PRODUCTS) {
                apply.add(pd);
            }
        }

        UsCommon.searchStock(root, apply, true, false, shops->{
            for(Shop<UsList<Scs<Apply<StockSalePrice>>>> shop : shops) {
                for(Scs<Apply<StockSalePrice>> scs : shop.INFO) {
                    RTBill<UsList<Uid<String>>> searched_order = mSelectedOrders.find(x->x.PRODUCTS.find(y->
                            StringUtils.equals(y.style+y.color+y.size, scs.CD_STYLE+scs.CD_COLOR+scs.CD_SIZE)
                    ) != null );
                    if(searched_order != null) {
                        searched_order.PRODUCTS.find(x->StringUtils.equals(x.style+x.color+x.size, scs.CD_STYLE+scs.CD_COLOR+scs.CD_SIZE)).degree = scs.INFO.INFO.QT_STOCK +"";
                        mListView.displayObject(searched_order);
                    }
                }
            }
        });
    }

    /**
     * Checks run in order and the first failure wins: rows exist, no pending codes, some code
     * scanned, a receiving shop set, and some untransmitted bill holding codes. ORDER mode also
     * rejects any row whose nonzero inspected count exceeds its target.
     */
    private boolean saveValidation() {
        int msg = 0;

        if(mListView.rows().size() == 0) {
            msg = R.string.msg_no_work;
        } else if(mListView.rows().size() != 0 && mTempOrdersForDuvetica.size() != 0) {
            msg = R.string.msg_convert_first_and_continue;
        }
        else if(mSelectedOrders.sum(x->x.PRODUCTS.sum(y->y.sizeCodes())) == 0)
            msg = R.string.msg_no_work;
        else if(StringUtils.isEmpty(mEtToShop.getText()))  {
            msg = R.string.msg_input_shop_recv;
            mEtToShop.performButtonClick();
        } else if(mSelectedOrders.findAll(x->StringUtils.equals(x.YN_TRANS, "N")).sum(y->y.PRODUCTS.sum(z->z.sizeCodes())) == 0) {
            msg = R.string.msg_no_work;
        } else if(isOrder()) {
            for(Row row : mListView.rows()) {
                // Under-filled lines are allowed and overfilled ones are not. A target of 3 with 1
                // inspected passes, and a target of 2 with 3 inspected fails.
                if(row.cell(DefHeader.QT_INSP).getAsInt() != 0 && row.cell(DefHeader.QT_TARGET).getAsInt() < row.cell(DefHeader.QT_INSP).getAsInt()) {
                    msg = R.string.msg_qty_not_match;
                    break;
                }
            }
        } else if(mSelectedOrders.findAll(x-> (x.PRODUCTS.sum(y->y.qty) == x.PRODUCTS.sum(y->y.sizeCodes()) && x.PRODUCTS.sum(y->y.sizeCodes()) > 0 || x.PRODUCTS.sum(y->y.sizeCodes()) > 0) && StringUtils.equals(x.YN_TRANS, "N")).isEmpty()) {
            msg = R.string.msg_no_work;
        }

        if(msg != 0) {
            UsToast.show(root, msg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return false;
        }
        return true;
    }

    private void save() {
        // The request holds the untransmitted bills with at least one code. The "||" branch makes
        // the quantity-equality part make no difference to the result.
        final UsList<RTBill<UsList<Uid<String>>>> request = mSelectedOrders.findAll(x-> (x.PRODUCTS.sum(y->y.qty) == x.PRODUCTS.sum(y->y.sizeCodes()) && x.PRODUCTS.sum(y->y.sizeCodes()) > 0 || x.PRODUCTS.sum(y->y.sizeCodes()) > 0) && StringUtils.equals(x.YN_TRANS, "N"));

        // The Check column of each row is copied into its bill's YN_DIRECT, matching the row's
        // tagged Product by identity. Rows of bills outside the request are skipped.
        for(Row row : mListView.rows()) {
            Product<UsList<Uid<String>>> product = (Product<UsList<Uid<String>>>)row.getTag();
            RTBill<UsList<Uid<String>>> bill = request.find(x->x.PRODUCTS.find(y->y==product) != null);

            if(bill != null) {
                bill.YN_DIRECT = StringUtils.equals(row.cell(DefHeader.Check).getText(), "T");
            }
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>() {
            @Override
            public ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Each request bill is stamped with the shop code and the work date before
                // sending. NORMAL mode also sets TP_ORDER to "1", and any bill with TP_ORDER "1"
                // takes the work date as its order date.
                for(final RTBill<UsList<Uid<String>>> i : request) {
                    i.CD_TSHOP = StringUtils.substringBefore(mEtToShop.getText(), " ");
                    i.DT_WORK = mdvWork.getDateText();

                    if(mSpnWorkType.getSelectedCDSIntCode() == ORDERS.NORMAL.getCode()) {
                        i.TP_ORDER = mSpnWorkType.getSelectedCDSIntCode()+"";
                    }

                    if(StringUtils.equals(i.TP_ORDER, "1")) {
                        i.DT_ORDER = mdvWork.getDateText();
                    }
                }

                Response<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> result = Rest.USUNG_SHOP.rtDeliverySendV2(request).execute();
                if(result.isSuccessful()) return result.body();
                else                      UsToast.showErrorBody(root, result);
                return null;
            }

            @Override
            protected void onPostExecute(final ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>> result) {
                // Shows one row per returned bill. Selecting a row lists that bill's product
                // remarks in the lower list.
                if(result != null) {
                    UsDlgListView.build(Form_Shop_RT_Delivery_v2.this.root, (dlg, listView)->{
                        UsListView detailList =  dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                        // Zero height with weight 1 lets the detail list fill the space left below
                        // the bill list.
                        detailList.setLayoutParams(new LinearLayout.LayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1) ));
                        detailList.setAdapter(adapter ->adapter
                                .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START) )
                                .addHeader(DefHeader.CD_PROD)
                        );

                        listView.setAdapter(adapter ->
                            adapter
                            .addHeader( DefHeader.DT_BILL, R.string.common_dt_work )
                            .addHeader( DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill) )
                            .addHeader( DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START) )
                            .setOnRowSelctedChangeListener((prev, current)->{
                                detailList.clear();

                                for(Ds_Product<Info_Remark> product : ((RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>)current.getTag()).INFO.PRODUCTS) {
                                    Row detail_row = detailList.newRow();
                                    detail_row.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                    detail_row.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                }
                                detailList.notifyDataSetChanged();
                            })
                            .isSelectRow(true)
                        );

                        int successNo=0;
                        for(RTBill<Info_TransProducts<Ds_Product<Info_Remark>>> resultBill : result.INFO) {
                            Row row = listView.newRow();
                            row.cell(DefHeader.DT_BILL).setText(resultBill.DT_WORK);
                            row.cell(DefHeader.CD_BILL).setText(resultBill.NO_SEQ);
                            row.cell(DefHeader.DS_TRANS).setText( resultBill.INFO.DS_REMARK.trim() );
                            row.setTag(resultBill);

                            // An applied result is removed from the working set. ORDER mode
                            // matches the bill by NO_SEQ and DT_ORDER. NORMAL mode removes every
                            // bill holding a product with the same style + color + size as any
                            // returned product. A rejected ORDER bill gets YN_DIRECT set to true.
                            if(resultBill.INFO.YN_APPLY) {
                                row.setSuccessBackgroundColor();
                                successNo++;

                                if(isOrder()) {
                                    mSelectedOrders.remove(x->StringUtils.equals(x.NO_SEQ, resultBill.NO_SEQ) && StringUtils.equals(x.DT_ORDER, resultBill.DT_ORDER));
                                } else {
                                    for(Product<Info_TransProducts<Ds_Product<Info_Remark>>> product : resultBill.PRODUCTS) {
                                        mSelectedOrders.remove(x->x.PRODUCTS.find(y->StringUtils.equals(y.style+y.color+y.size, product.style+product.color+product.size)) != null);
                                    }
                                }
                            } else {
                                row.setErrorBackgroundColor();
                                if(isOrder()) {
                                    mSelectedOrders.find(x->StringUtils.equals(x.NO_SEQ, resultBill.NO_SEQ) && StringUtils.equals(x.DT_ORDER, resultBill.DT_ORDER)).YN_DIRECT = true;
                                }
                            }
                        }

                        // The screen resets only when every returned bill applied. If 2 of 3
                        // applied, the remaining work is redrawn instead.
                        if(successNo == result.INFO.size()) {
                            onCustomerDepartChanged();
                        }

                        listView.notifyDataSetChanged();
                        mListView.reDraw();
                    })
                    .setTitle(R.string.dlg_title_trans_result)
                    .removeNegativeButton()
                    .show();
                }
            }
        });
    }

    /**
     * Delete needs at least one inspected unit on screen and at least one transmitted bill.
     */
    private boolean deleteValidation() {
        int msg = 0;

        if(mListView.rows().sum(x->x.cell(DefHeader.QT_INSP).getAsInt()) == 0) {
            msg = R.string.msg_no_work;
        }
        else if(mSelectedOrders.findAll(x->StringUtils.equals(x.YN_TRANS, "Y")).size() == 0) {
            msg = R.string.msg_bill_is_not_transed;
        }

        if(msg != 0) {
            UsToast.show(root, msg);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return false;
        }

        return true;
    }

    /**
     * ORDER mode refuses a bulk delete with a fixed message. NORMAL mode sends the transmitted
     * bills whose quantity total equals their code total, or that hold any code.
     */
    private void delete() {
        if(isOrder()) {
            UsDlgSimple.build(root)
                .setMsg("지시건 삭제는 영업MD 문의")
                .show();
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        } else {
            final UsList<RTBill<UsList<Uid<String>>>> request = mSelectedOrders.findAll(x-> (x.PRODUCTS.sum(y->y.qty) == x.PRODUCTS.sum(y->y.sizeCodes()) || x.PRODUCTS.sum(y->y.sizeCodes()) > 0) && StringUtils.equals(x.YN_TRANS, "Y"));

            UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
                @Override
                public UsList<RTBill<Uid<Info_Apply>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    Response<UsList<RTBill<Uid<Info_Apply>>>> result = Rest.USUNG_SHOP.rtDeliveryDeleteV2(request).execute();
                    if(result.isSuccessful()) return result.body();
                    else                      UsToast.showErrorBody(root, result );
                    return null;
                }

                @Override
                protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
                    openDeleteResultDlg(result);
                    // For each applied result, the bill is found by DT_WORK and CD_RTBILL. A bill
                    // with TP_ORDER "1" is dropped. Any other bill returns to untransmitted, with
                    // no bill code and every product's codes cleared.
                    if(result != null) {
                        for(RTBill<Uid<Info_Apply>> bill : result) {
                            if(bill.INFO.INFO.YN_APPLY) {
                                RTBill<UsList<Uid<String>>> order = mSelectedOrders.find(x->StringUtils.equals(x.DT_WORK, bill.DT_WORK) && StringUtils.equals(x.CD_RTBILL, bill.CD_RTBILL));
                                if(StringUtils.equals(order.TP_ORDER, "1")) {
                                    mSelectedOrders.remove(order);
                                } else {
                                    order.YN_TRANS = "N";
                                    order.CD_RTBILL = "";

                                    for(Product<UsList<Uid<String>>> product : order.PRODUCTS) {
                                        product.getCodes().clear();
                                    }
                                }
                            }
                        }

                        if(mSelectedOrders.size() == 0) {
                            onCustomerDepartChanged();
                        } else {
                            mListView.reDraw();
                        }
                    }

                }
            });
        }
    }

    //단일건 서버 데이터 삭제
    private void deleteServerData(final Row row) {
        final Product<UsList<Uid<String>>> pd = (Product<UsList<Uid<String>>>)row.getTag();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<RTBill<Uid<Info_Apply>>>>() {
            final RTBill<UsList<Uid<String>>> rtBill = mSelectedOrders.find(x->x.PRODUCTS.find(y->y == pd) != null);
            final UsList<Product<UsList<Uid<String>>>> others = rtBill.PRODUCTS.findAll(x->!StringUtils.equals(x.get(Product.Field.PRODUCT_CODE), pd.get(Product.Field.PRODUCT_CODE)));

            @Override
            protected void onPreExecute() {
                // Only the products sharing the row's product code are kept in the bill before it
                // is sent, so the request deletes just that line. The others come back if the
                // delete is not applied.
                rtBill.PRODUCTS.removeAll(others);
            }

            @Override
            public UsList<RTBill<Uid<Info_Apply>>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                UsList<RTBill<UsList<Uid<String>>>> request = new UsList<>();
                request.add(rtBill);

                Response<UsList<RTBill<Uid<Info_Apply>>>> result = Rest.USUNG_SHOP.rtDeliveryDeleteV2(request).execute();
                if(result.isSuccessful()) return result.body();
                else                      UsToast.showErrorBody(root, result);
                return null;
            }

            @Override
            protected void onPostExecute(UsList<RTBill<Uid<Info_Apply>>> result) {
                openDeleteResultDlg(result);
                // Only the first result is read, because the request holds one bill.
                if(result != null && result.get(0).INFO.INFO.YN_APPLY) {
                    // ORDER mode keeps the trimmed bill as untransmitted with its codes cleared.
                    // NORMAL mode drops it. Either way the screen resets when no bills remain.
                    if(isOrder()) {
                        mSelectedOrders.find(x-> x.PRODUCTS.find(y->y==pd) != null).YN_TRANS = "N";
                        for(Product<UsList<Uid<String>>> product : mSelectedOrders.find(x-> x.PRODUCTS.find(y->y==pd) != null).PRODUCTS) {
                            product.getCodes().clear();
                        }
                    }
                    else {
                        mSelectedOrders.remove(x->x.PRODUCTS.find(y->y == pd) != null);
                    }

                    if(mSelectedOrders.size() == 0) {
                        onCustomerDepartChanged();
                    } else {
                        mListView.reDraw();
                    }
                } else {
                    // When the delete is refused or fails, the trimmed products are added back to
                    // the bill.
                    rtBill.PRODUCTS.addAll(others);
                    mListView.reDraw();
                }
            }
        });
    }

    /**
     * Shows the outcome of each bill from a delete, with the server message in green or red. A
     * null result, from a failed call, shows no dialog.
     */
    private void openDeleteResultDlg(UsList<RTBill<Uid<Info_Apply>>> result) {
        if(result != null) {
            UsDlgListView.build(Form_Shop_RT_Delivery_v2.this.root, (dlg, listView)->{
                UsListView detailList =  dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                detailList.setLayoutParams(new LinearLayout.LayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1) ));
                detailList.setAdapter(adapter ->adapter
                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START) )
                    .addHeader(DefHeader.CD_PROD)
                );

                listView.setAdapter(adapter ->adapter
                        .addHeader( DefHeader.DT_BILL, R.string.common_dt_work )
                        .addHeader( DefHeader.CD_BILL, Properties.build().setGravity(Gravity.CENTER).setTitleRes(R.string.header_cd_orderbill) )
                        .addHeader( DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START) )
                        .isSelectRow(true)
                );


                for(RTBill<Uid<Info_Apply>> resultBill : result) {
                    Row row = listView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(resultBill.DT_WORK);
                    row.cell(DefHeader.CD_BILL).setText(resultBill.NO_SEQ);
                    row.cell(DefHeader.DS_TRANS).setText( resultBill.INFO.INFO.DS_MSG );
                    row.setTag(resultBill);

                    if(resultBill.INFO.INFO.YN_APPLY) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }

                listView.notifyDataSetChanged();
            })
            .setTitle(R.string.dlg_title_cancel_result)
            .removeNegativeButton()
            .show();
        }
    }

    /**
     * Nothing is written to outState, and restoreState below reads nothing back.
     */
    @Override
    protected boolean saveState(JsonObject outState) {
        return false;
    }

    @Override
    protected void restoreState(JsonObject savedInstanceState) {}
}
