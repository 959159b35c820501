/*
 * Drives a return-box inspection screen. A box code, either scanned as a barcode or picked from a
 * date-range search, loads the box's expected products and any already-inspected tags from the
 * server. The scanner then switches to RFID, and each 32-character tag is converted, matched to a
 * product and counted. mProductList is the shared state: the scan handlers, the conversion
 * callbacks and the failed-code action all edit it, and both list adapters draw from it.
 * mWmsInspection and isConfirm hold the loaded box header and the forced-confirmation flag until
 * onCustomerDepartChanged resets the screen, and saving validates the counts before posting every
 * scanned tag.
 */
package com.ixmenex.fnf.form;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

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
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_TargetListQty;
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
import com.ixmenex.common.views.listview.OnRfidUidReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.TextProperties;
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

/**
 * Specialises the inspection layout for return boxes. It keeps one Product per style, color and
 * size, whose Info_TargetListQty holds the box's expected quantity, its registered UID list and
 * the scanned count.
 */
public class Form_Wms_ReturnInsp extends Form_Default_Inspection_Layout_Mst<Info_TargetListQty> {

    /**
     * Selects which precondition set scanCheck applies: RFID scans need a loaded box, while
     * barcode scans may trigger a reload of a different box.
     */
    enum ScanType{
        RFID, BARCODE
    }

    private Button mBtnSave;

    /**
     * Header of the last successfully searched box; it is null until a search succeeds and again
     * after each reset. Its YN_EXIST flag locks the date, the save button and row editing for a
     * box that was already inspected.
     */
    private WmsInspection mWmsInspection;

    /**
     * When true, the next save sends TEMP0 as Y. It is set only from the forced-confirmation
     * prompt in save and cleared by onCustomerDepartChanged.
     */
    private boolean isConfirm = false;

    @Override
    public void onScannerBarcode(String barcode) {
        // Codes of 27 characters or more skip scanCheck and are treated as tag data; shorter ones
        // are box codes. A code of 27 to 31 characters still ends in the invalid-QR message below,
        // because onScannerRfidcode accepts exactly 32 characters.
        String message = barcode.length() >= 27 ? null : scanCheck(ScanType.BARCODE, barcode);
        if (message != null) {
            // An empty message means scanCheck has already opened the reload confirmation, so
            // nothing more is shown.
            if(!StringUtils.isEmpty(message))
                toastOrDlgShowWithSound(true, false, message);
        } else {
            if (barcode.length() >= 27) {
                if(!onScannerRfidcode(barcode, "QR_SCAN"))
                    toastOrDlgShowWithSound(true, false, "유효하지 않는 QR코드입니다.\n" + barcode);
            } else
                searchBill(barcode);
        }
    }

    @Override
    protected void setTextReadOnly() {

    }

    @Override
    protected void setViewsVisibility() {
        // Only two header fields are used: the shop and the return box number.
        mEtThird.setVisibility(View.GONE);
    }

    @Override
    protected void setViewsTitle() {
        mDvBill.setTitle(R.string.common_dt_insp);
        mEtFirst.setTitle(R.string.common_shop);
        mEtSecond.setTitle(R.string.common_return_box_num);
    }

    @Override
    protected void enableButtons() {
        // The side button on the box field opens the date-range box search that onAfterViews sets
        // up.
        mEtSecond.useSideButton(true);
    }

    @Override
    protected void enableOtherFeatures() {
        mCountView.useDetailCount(true);
        mCountView.setInspTitle(R.string.common_insped);
        mCountView.setTargetTitle(R.string.common_return);
        mCountView.useValidateCount(false);
        setScannerStatusView(mCountView);
        mEtSecond.setTitleWeight(0.35f);
    }

    @Override
    protected void setBottomButtons() {
        // The clear button is given a condition that is true only while products are loaded.
        setBottomButtonToClear(() -> mProductList.size() > 0);
        mBtnSave = setBottomButton(R.string.btn_save, view -> {
            // Confirmation comes first and validation runs only after the user accepts, so any
            // validation message appears after the prompt, not in place of it.
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                if (validateSave())
                    save();
            }).setNegativeButton().setMsg("저장 하시겠습니까?").show();
        });

        setBottomButtonToClose(mProductList);
    }

    /**
     * Loads the registered return UIDs and scans each of them.
     */
    private void loadReturnUids(View view) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<String>>() {
            @Override
            public UsList<String> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<UsList<String>> response = DefRest.DEF_USUNG_COMMON.getUids("WMS_RETURN").execute();
                if (response.isSuccessful())
                    return response.body();
                UsToast.showErrorBody(root, response);
                return null;
            }

            @Override
            protected void onPostExecute(UsList<String> uidList) {
                if (uidList != null) {
                    for (String uid : uidList)
                        onScannerRfidcode(uid);
                }
            }
        });
    }

    @Override
    protected void onInitializeListAdapter() {

        // Two adapters draw the same mProductList: this style view shows one row per product, and
        // the RFID view added next shows one row per scanned tag. Both route conversion of
        // unresolved tags through the same three helpers, so a change there affects either view.
        mListView.setAdapter(R.id.rb_tp_style, new UsListView.OnProductAdapterInitialize<Info_TargetListQty>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> response) {
                onGetCallbackConvertAction(response);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index)
                    .addHeader(DefHeader.CD_PROD)
                    .addHeader(DefHeader.QT_TARGET, R.string.common_return)
                    .addHeader(DefHeader.QT_INSP, R.string.common_insped)
                    .setOnRowLongClickListener(row -> {
                        // Rows can be edited or deleted only once a box is loaded and that box was
                        // not already inspected. Otherwise the long press is consumed and nothing
                        // happens. The predicate passed along holds for products whose registered
                        // list is non-empty.
                        if(mWmsInspection != null && !mWmsInspection.YN_EXIST) {
                            DefStaticDlg.modifyOrDeleteRowProductTag(root, mListView, row, mProductList, true, product -> product.INFO.LIST.size() != 0);
                        }

                        return true;
                    }).isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_TargetListQty> product) {
                Row row = adapter.row(product);

                // Rows are reused per product, so code, target and tag are written only once. The
                // inspected count and the background are refreshed on every draw.
                if (row == null) {
                    row = adapter.newRow();

                    row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                    row.cell(DefHeader.QT_TARGET).setIntText(product.INFO.QT_TARGET);
                    row.setTag(product);
                }

                row.cell(DefHeader.QT_INSP).setIntText(product.getCodes().size());

                // A row is marked as an error when its scanned tag count differs from the box's
                // registered UID list, for example 3 registered and 2 scanned. It is also marked
                // when color or size is still unknown.
                if(product.INFO.LIST.size() != product.getCodes().size())
                    row.setErrorBackgroundColor();
                else {
                    if (!StringUtils.isBlank(product.color) && !StringUtils.isBlank(product.size))
                        row.setNormalBackgroundColor();
                    else
                        row.setErrorBackgroundColor();
                }
            }

            @Override
            public void onDrawEnd() {
                notifyCount();
            }
        });

        mListView.addAdapter(R.id.rb_tp_rfid, new UsListView.OnProductAdapterInitialize<Info_TargetListQty>(mProductList, mCountView) {

            @Override
            public UsList<String> getConvertUidList() {
                return onGetConvertUidList();
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> response) {
                onGetCallbackConvertAction(response);
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                return onGetFailedCodeListExceptAction();
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // The serial column is wider when the department setting is V. Both the serial and
                // UID columns display the stored tag code, each through its own replace listener.
                adapter.addHeader(DefHeader.Index)
                    .addHeader(DefHeader.CD_PROD, Properties.build().setWidth(190))
                    .addHeader(Header.DS_SERIAL, Properties.build().setWidth(DefSetting.CD_DEPART.equals("V") ? 170 : 80)
                            .setTextReplaceListener((row, header) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
                    .addHeader(DefHeader.CD_RFIDUID, TextProperties.build().setWidth(220).setReplace(new OnRfidUidReplaceListener()))
                    .isHaveFooter(true);
            }

            @Override
            public void displayProduct(UsListAdapter adapter, Product<Info_TargetListQty> product) {
                // Each scanned code gets its own row keyed by that code, so a product with four
                // tags yields four rows sharing one product code.
                for (String code : product.getCodes()) {
                    Row row = adapter.row(code);
                    if (row == null) {
                        row = adapter.newRow();

                        row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                        row.cell(Header.DS_SERIAL).setText(code);
                        row.cell(DefHeader.CD_RFIDUID).setText(code);
                        row.setTag(code);
                    }

                    // Tag rows ignore target counts and flag only products whose color or size is
                    // still blank, such as tags that have not been converted yet.
                    if (!StringUtils.isBlank(product.color) && !StringUtils.isBlank(product.size))
                        row.setNormalBackgroundColor();
                    else
                        row.setErrorBackgroundColor();

                }
            }

            @Override
            public void onDrawEnd() {
                notifyCount();
            }
        });
    }

    /**
     * Total and inspected both count every scanned tag, desired sums the expected quantities, and
     * error counts the tags on products with no expected quantity. Example: with products targeted
     * 5 and 0 holding 4 and 2 tags, total and inspected are 6, desired is 5 and error is 2.
     */
    private void notifyCount() {
        mCountView.setTotal(mProductList.sizeOfCode());
        mCountView.setDesired(mProductList.sum(p -> p.INFO.QT_TARGET));
        mCountView.setInsp(mProductList.sizeOfCode());
        mCountView.setError(mProductList.findAll(pt -> pt.INFO.QT_TARGET == 0).sum(p -> p.getCodes().size()));
    }

    /**
     * Collects the tags that still need conversion: those of products with blank color and size
     * whose code does not start with 88. Placeholder products created by the length-checked
     * alternate handler at the end of the class match this filter.
     */
    private UsList<String> onGetConvertUidList() {
        UsList<String> convert_uid_list = new UsList<>();

        for (Product<Info_TargetListQty> product : mProductList) {
            for (String code : product.getCodes()) {
                if (!code.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size))
                    convert_uid_list.add(code);
            }
        }
        return convert_uid_list;
    }

    /**
     * Applies conversion results, each carrying a style, a color, a size and the tags that
     * resolved to them. Entries without a style are skipped, and tags no longer found in
     * mProductList are ignored.
     */
    private void onGetCallbackConvertAction(UsList<Sdcs<UsList<String>>> response) {
        for (Sdcs<UsList<String>> sdcs : response) {
            if (StringUtils.isBlank(sdcs.CD_STYLE))
                continue;

            for (String uid : sdcs.INFO) {
                Product<Info_TargetListQty> p = mProductList.find(Product.Field.CODE, uid);
                if (p != null) {
                    Product<Info_TargetListQty> target = mProductList.find(tp -> StringUtils.equals(tp.style, sdcs.CD_STYLE) && StringUtils.equals(tp.color, sdcs.CD_COLOR) && StringUtils.equals(tp.size, sdcs.CD_SIZE));
                    // If no other product already has the resolved style, color and size, the
                    // placeholder product is relabelled in place and keeps its tags.
                    if (target == null || target == p) {
                        p.style = sdcs.CD_STYLE;
                        p.color = sdcs.CD_COLOR;
                        p.size = sdcs.CD_SIZE;

                        continue;
                    }

                    // Otherwise the tag moves to the existing product, which gains one quantity,
                    // and the placeholder product is removed from mProductList.
                    target.qty++;
                    target.addCode(uid);
                    mProductList.remove(p);
                }
            }
        }
    }

    /**
     * Builds the action run for tags whose conversion failed. Each such tag is taken off its
     * product, a product left with no tags is dropped, and the list is redrawn once after all
     * removals.
     */
    private Action.P1<UsList<String>> onGetFailedCodeListExceptAction() {
        return codeList -> {
            Product<Info_TargetListQty> tp;
            for (String code : codeList) {
                if ((tp = mProductList.find(Product.Field.CODE, code)) != null) {
                    tp.getCodes().remove(code);
                    if (tp.getCodes().size() == 0)
                        mProductList.remove(tp);
                }
            }
            mListView.reDraw();
        };
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        // Starts from the same cleared state as after a successful save: barcode mode, empty and
        // enabled fields, and no loaded box.
        onCustomerDepartChanged();

        mEtSecond.setOnKeyEnterDownListener(text -> {
            // Blank input is ignored. When products are already loaded, the user must confirm
            // before a new search discards them.
            if(!StringUtils.isEmpty(text.trim())) {
                if (mProductList.size() > 0)
                    reSearchBill(text);
                else
                    searchBill(text);
            }
        });

        mEtSecond.setOnButtonClickListener(buttonView -> {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                UsDateView dv;
                @Override
                public void onLayoutInflated(UsDlgListView dialog, UsListView listView) {
                    dv = dialog.addView(UsDateView.class);
                    dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
                    dv.setTitle(R.string.common_dt_insp);
                    dv.setTitleWeight(0.2f);
                    dv.useSideButton(true);
                    // The date button queries the boxes inspected within the selected range. The
                    // list is cleared first so that results from an earlier query do not mix in.
                    dv.setOnButtonClickListener(dateButtonView ->
                            UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Bill<Info_QtyTarget>>>() {
                                @Override
                                protected void onPreExecute() {
                                    listView.clear();
                                }

                                @Override
                                public UsList<Bill<Info_QtyTarget>> doInBackground() throws IOException, UsRetrofit.ResponseException {

                                    // Runs off the main thread. A failed response shows its error
                                    // body and leaves the list empty.
                                    Response<UsList<Bill<Info_QtyTarget>>> response = Rest.USUNG_WMS.wms_return_searchBoxList(dv.getFromDateText(), dv.getToDateText()).execute();
                                    if (response.isSuccessful())
                                        return response.body();
                                    UsToast.showErrorBody(root, response);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(UsList<Bill<Info_QtyTarget>> usList) {
                                    if(usList != null) {
                                        for (Bill<Info_QtyTarget> bill : usList) {
                                            Row row = listView.newRow();
                                            row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                                            row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                                            row.cell(DefHeader.CD_CUSTOMER).setText(bill.CD_CUSTOMER);
                                            row.cell(DefHeader.DS_CUSTOMER).setText(bill.DS_CUSTOMER);
                                            row.cell(DefHeader.QT_TARGET).setIntText(bill.INFO.QT_TARGET);
                                            row.cell(DefHeader.QTY).setIntText(bill.INFO.QTY);//검수수량
                                            row.cell(DefHeader.DS_PROD_INFO).setText(bill.DS_BILL);                              //적요
                                            row.setTag(bill);
                                        }

                                        listView.notifyDataSetChanged();
                                    }
                                }
                        }));
                    listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL, Properties.build().setTitleRes(R.string.common_dt_insp))
                            .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_return_box_num).setWidth(145).setGravity(Gravity.CENTER))
                            .addHeader(DefHeader.CD_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop).setWidth(65))
                            .addHeader(DefHeader.DS_CUSTOMER, Properties.build().setTitleRes(R.string.common_shop_name))
                            .addHeader(DefHeader.QT_TARGET, Properties.build().setTitleRes(R.string.common_return))
                            .addHeader(DefHeader.QTY, Properties.build().setTitleRes(R.string.common_insped))
                            .addHeader(DefHeader.DS_PROD_INFO, Properties.build().setWidth(210).setGravity(Gravity.CENTER))
                            .setOnRowLongClickListener(row -> {
                                // A long press closes the dialog and replays the box code through
                                // onScannerBarcode. This gives the same reload confirmation and
                                // length routing as a scanned barcode.
                                dialog.dismiss();
                                onScannerBarcode(row.cell(DefHeader.CD_BILL).getText());
                                return true;
                            }).isSelectRow(true));
                }

                @Override
                public void onPositiveBtnClick(UsListView listView) {
                    // The positive button does the same with the selected row, and only warns when
                    // no row is selected.
                    Row row = listView.getSelectedRow();
                    if (row != null) {
                        onScannerBarcode(row.cell(DefHeader.CD_BILL).getText());
                    } else {
                        UsToast.show(root, R.string.msg_no_selected);
                    }
                }
            }).setTitle(R.string.dialog_title_search_insped_items)
                    .show();
        });
    }

    /**
     * Resets the screen to its waiting-for-box state. It runs when the view is set up and after
     * every successful save. Clearing isConfirm and mWmsInspection here keeps a forced
     * confirmation or an old box header from carrying over to the next box.
     */
    @Override
    protected void onCustomerDepartChanged() {
        super.onCustomerDepartChanged();

        // Clearing the scanner and returning to barcode mode makes the next scan count as a box
        // code.
        ScannerHelper.Clear();
        ScannerHelper.SetMode(MODE.BARCODE);

        mEtFirst.setText("");
        mEtSecond.setText("");

        mEtFirst.setEnabled(true);
        mEtSecond.setEnabled(true);
        mProductList.clear();
        mListView.clear();

        mCountView.clear();

        mDvBill.setEnabled(true);
        mBtnSave.setEnabled(true);

        mWmsInspection = null;

        isConfirm = false;
    }

    /**
     * Asks before replacing the loaded work with box cd_box. Declining leaves the current products
     * untouched.
     */
    private void reSearchBill(String cd_box){
        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> searchBill(cd_box))
                .setNegativeButton()
                .setMsg(getString(R.string.msg_working_data_exist_confirm_search, cd_box)).show();
    }

    private void searchBill(final String cd_box){
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            protected void onPreExecute() {
                // Everything is cleared before the request, so a failed search leaves an empty
                // list rather than the previous box's products.
                mProductList.clear();
                mListView.clear();
                mCountView.clear();
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                Response<WmsInspection<UsList<Scs<Info_TargetListQty>>>> response = Rest.USUNG_WMS.wms_return_searchBox(cd_box).execute();

                if (response.isSuccessful()){
                    // mWmsInspection is set on the background thread and read in onPostExecute,
                    // which runs only after this method returns.
                    mWmsInspection = response.body();

                    for(Scs<Info_TargetListQty>  scs : response.body().INFO) {
                        Product<Info_TargetListQty> product = new Product<>(scs);
                        // Each Scs is copied into a fresh Info_TargetListQty carrying the
                        // registered UID list, the already-inspected list, the expected quantity
                        // and the inspected quantity.
                        product.INFO = new Info_TargetListQty();
                        product.INFO.INSP_LIST.addAll(scs.INFO.INSP_LIST);
                        product.INFO.LIST.addAll(scs.INFO.LIST);
                        product.INFO.QT_TARGET = scs.INFO.QT_TARGET;
                        product.INFO.QTY = scs.INFO.QTY;

                        // Tags inspected earlier are preloaded as scanned codes and added to qty.
                        // For example, reopening a box with 3 inspected tags starts that product
                        // at 3 scanned.
                        if (product.INFO.INSP_LIST.size() > 0) {
                            product.getCodes().addAll(product.INFO.INSP_LIST);
                            product.qty = product.qty + product.getCodes().size();
                        }

                        mProductList.add(product);
                    }
                    return true;
                }
                else {
                    // The raw error body text is shown as the message; reading it can throw
                    // IOException, which doInBackground declares.
                    toastOrDlgShowWithSound(true, false, response.errorBody().string());
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(aBoolean != null && aBoolean){
                    // A box that was already inspected is shown read-only: its stored date is
                    // displayed, and both the date view and saving are disabled.
                    if(mWmsInspection.YN_EXIST) {
                        mDvBill.setDate(mWmsInspection.DT_RFID);
                        mDvBill.setEnabled(false);
                        mBtnSave.setEnabled(false);
                    } else {
                        mDvBill.setEnabled(true);
                        mBtnSave.setEnabled(true);
                    }

                    mEtFirst.setCDSConlon(new CDS(mWmsInspection.CD_CUSTOMER, mWmsInspection.DS_CUSTOMER));
                    mEtSecond.setText(mWmsInspection.CD_BILL);

                    // Header fields are locked once a box is loaded; only onCustomerDepartChanged
                    // enables them again.
                    mEtFirst.setEnabled(false);
                    mEtSecond.setEnabled(false);

                    ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                    // After a box loads, the scanner switches to RFID, so later reads are tags
                    // counted against that box.
                    ScannerHelper.SetMode(MODE.RFID);

                    mListView.reDraw();
                }
            }
        });
    }

    /**
     * Checks run in order and the first failing one supplies the message. They fail when no box is
     * loaded, no tags are scanned, a product has no expected quantity, or a product's inspected
     * quantity exceeds its expected quantity. For department V only, any row not in normal status
     * also fails. Returns true only when no message was set.
     */
    private boolean validateSave(){
        String message = null;
        if(mWmsInspection == null)
            message = "출고예정 정보가 없습니다. 박스를 재스캔 해주세요.";
        else if (mProductList.sizeOfCode() == 0)
            message = "검수내역이 없습니다. RFID 상품을 리딩해주세요.";
        else if(mProductList.find(p -> p.INFO == null || p.INFO.QT_TARGET == 0) != null)
            message = "반품 대상 상품이 아닌 상품이 존재합니다.";
        else if(mProductList.find(p -> p.INFO != null && p.INFO.QTY > p.INFO.QT_TARGET) != null)
            message = "과입 상품이 존재합니다.";
        else if(DefSetting.CD_DEPART.equals("V") && mListView.rows(p-> p.getRowStatus() != Row.Status.NORMAL).size() > 0)
            message = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";

        if(!StringUtils.isEmpty(message))
            toastOrDlgShowWithSound(true, true, message);
        return StringUtils.isEmpty(message);
    }

    private void save(){
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Builds the request from the date view, the box field and every scanned tag of
                // every product. TEMP0 carries the forced-confirmation flag.
                Bill<UsList<String>> bill = new Bill<>(new UsList<>());
                bill.DT_BILL = mDvBill.getDateText();
                bill.CD_BILL = mEtSecond.getText();
                bill.TEMP0 = isConfirm ? "Y" : "N";

                for(Product<Info_TargetListQty> prod : mProductList)
                    bill.INFO.addAll(prod.getCodes());

                Response<Bill<Info_Apply>> response = Rest.USUNG_WMS.wms_return_postTrans(bill).execute();
                Bill<Info_Apply> resultBill = response.body();

                if(response.isSuccessful()) {
                    // A rejected transfer shows the server message in a dialog, and the method
                    // returns false, so the screen keeps its data.
                    if(!resultBill.INFO.YN_APPLY)
                        UsDlgListView.build(root, (dialog, listView) -> {
                            listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DS_REMARK, Properties.build().setWidth(550)));
                            Row row = listView.newRow();
                            row.cell(DefHeader.DS_REMARK).setText(resultBill.INFO.DS_MSG);
                            row.setErrorBackgroundColor();

                            listView.notifyDataSetChanged();
                        }).setTitle("전송실패").removeNegativeButton().show();
                    else {
                        // An applied result whose message is Y asks for a forced confirmation.
                        // Accepting sets isConfirm and calls save again, which resends with TEMP0
                        // set to Y. Returning false here keeps the screen from resetting while the
                        // prompt is open.
                        if(resultBill.INFO.DS_MSG.equals("Y")) {
                            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                                isConfirm = true;
                                save();
                            }).setNegativeButton().setMsg("반품수량과 검수수량이 다릅니다.\n강제확정 하시겠습니까?").show();
                            return false;
                        }
                    }
                } else
                    UsToast.showErrorBody(root, response);

                // True only for a successful, applied response that did not ask for confirmation.
                return response.isSuccessful() && resultBill.INFO.YN_APPLY;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if(aBoolean != null && aBoolean) {
                    ScannerHelper.playSound(SoundHelper.Type.SUCCESS);
                    UsToast.show(root, R.string.msg_save_success);

                    // A successful save resets the whole screen for the next box.
                    onCustomerDepartChanged();
                }
            }
        });
    }

    /**
     * 스캔 검사
     * @param type rfid, barcode
     * @param scanData scanned code
     * @return null - success, empty - handled, other message - failed
     */
    private String scanCheck(ScanType type, String scanData){
        // For RFID, a missing box code first drops the scanner back to barcode mode and then asks
        // for the box. A loaded box with no products is reported separately. For a barcode with
        // work already loaded, the reload confirmation opens here.
        switch (type){
            case RFID:
                if (StringUtils.isEmpty(mEtSecond.getText())) {
                    ScannerHelper.Clear();
                    ScannerHelper.SetMode(MODE.BARCODE);
                    return getString(R.string.msg_plz_scan_box_barcode);
                } else if (mProductList.size() == 0) {
                    return getString(R.string.msg_not_exist_prod_info);
                }
                break;
            case BARCODE:
                if (!StringUtils.isEmpty(mEtSecond.getText()) && mProductList.size() > 0) {
                    reSearchBill(scanData);
                    return "";
                }
                break;
        }

        return null;
    }

    @Override
    protected void restoreState(JsonObject savedInstanceState) {

    }

    @Override
    protected boolean saveState(JsonObject outState) {

        return false;
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        // Only 32-character reads are accepted; anything else returns false without feedback. The
        // call is then delegated with a fixed type tag.
        if (rfidcode.length() != 32)
            return false;

        return onScannerRfidcode(rfidcode, "TEST_STANFIELD");
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode, String type) {
        if (rfidcode.length() != 32)
            return false;

        // A precondition failure stops the scanner, shows the message and then falls through to
        // return false.
        String message = scanCheck(ScanType.RFID, rfidcode);
        if (!StringUtils.isEmpty(message)) {
            ScannerHelper.Stop();
            toastOrDlgShowWithSound(true, false, message);
        } else {
            // A tag that is already scanned is ignored and reports false, so repeated reads of the
            // same tag do not raise the counts.
            if (mProductList.contains(Product.Field.CODE, rfidcode))
                return false;

            // Only tags that convert to a code starting with 88 and then parse into a product are
            // counted. All others fall through to false without a message.
            String code = UsCommon.convertTo88Barcode(rfidcode);
            if (code != null && code.startsWith("88")) {
                JsonObject json = ProductUtil.convertBarcode(code);
                if (json != null) {
                    Product<Info_TargetListQty> p = new Product<>(json);

                    // The first choice is the product with the same style, color and size whose
                    // registered UID list contains this exact tag. That way a tag expected in the
                    // box counts against its own line.
                    Product<Info_TargetListQty> tp = mProductList.find(tmpProd -> StringUtils.equals(tmpProd.style, p.style) &&
                            StringUtils.equals(tmpProd.color, p.color) &&
                            StringUtils.equals(tmpProd.size, p.size) &&
                            tmpProd.INFO.LIST.contains(tmpUid -> tmpUid.equals(rfidcode)));

                    if (tp != null){
                        tp.addCode(rfidcode);
                        tp.INFO.QTY++;
                        tp.qty++;

                        return mListView.displayObject(tp);
                    }

                    // Otherwise any product with the same style, color and size takes the tag. If
                    // there is none, a new product with a fresh INFO is added.
                    tp = mProductList.find(tpt -> StringUtils.equals(tpt.style, p.style) && StringUtils.equals(tpt.color, p.color) && StringUtils.equals(tpt.size, p.size));

                    if (tp == null) {
                        p.INFO = new Info_TargetListQty();

                        mProductList.add(p);
                        tp = p;
                    }

                    // qty and INFO.QTY both rise by one. INFO.QTY is the value validateSave
                    // compares with QT_TARGET to detect excess items.
                    tp.addCode(rfidcode);
                    tp.qty++;
                    tp.INFO.QTY++;

                    return mListView.displayObject(tp);
                }
            }


        }

        return false;
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidCode, String type) {
        // Alternate tag handler with its own length check. A new tag that passes scanCheck becomes
        // a placeholder product named by the tag, with blank color and size. That product draws
        // with an error background and is picked up by onGetConvertUidList for conversion unless
        // its code starts with 88.
        if(!mProductList.contains(Product.Field.CODE, rfidCode) && UsCommon.isDuveticaCodeLength(rfidCode)) {
            String message = scanCheck(ScanType.RFID, rfidCode);
            if (!StringUtils.isEmpty(message)) {
                ScannerHelper.Stop();
                toastOrDlgShowWithSound(true, false, message);
                return false;
            } else {
                Product product = new Product<>(rfidCode, "", "");
                product.qty++;
                product.addCode(rfidCode);
                product.INFO = new Info_TargetListQty();
                mProductList.add(product);
                return mListView.displayObject(product);
            }
        }
        return false;
    }
}
