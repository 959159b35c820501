/*
 * Base screen for registering tablet sales. The left list shows the bills in mBillList, including
 * one unsaved bill marked "(NEW)", and the right list shows one row per read code of the selected
 * bill. Scans pass through scanCheck, which refuses saved bills and records the bill that work
 * started on. Subclasses load bills, react to left-row selection and perform the server transfer
 * or local save. The transfer button validates the selected bill and sends it in the background,
 * saving locally when offline or when the socket fails; refreshData then numbers the saved "(NEW)"
 * bill and adds a fresh one.
 */
package com.ixmenex.common.form;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.ConfirmCloseable;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgModify;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_CodeDmRead;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.ProductBill;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.listener.ScreenLockListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.service.SaleRecoveryService;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.Order;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsCountTextView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.UsSpinner;
import com.ixmenex.common.views.listview.Cell;
import com.ixmenex.common.views.listview.OnRfidSerialReplaceListener;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.form.Header;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Satisfies ConfirmCloseable through getCollection and ScreenLockListener through
 * onUnLockScreenEvent; the loading, selection, transfer and save work is left to the abstract
 * hooks near the end of the class.
 */
@LayoutById(R.layout.form_def_tablet_sale_regist)
public abstract class AbstForm_Def_Tablet_Sale_Regist extends AbstAnnotationSubMenuFragment
        implements MenuActivity.OnReplaceFragmentListener, ConfirmCloseable, ScreenLockListener {

    /**
     * Registered as the scanner status view; the right list's onDrawEnd sets its total, and a
     * right-row selection writes the selected product code into it.
     */
    @ViewById(R.id.countTextView)
    protected UsCountTextView mCountTextView;
    /**
     * The checked button sets the sign of an unsaved bill's quantity and the tp_sale value ("1" or
     * "2") sent by saveOrTrans.
     */
    @ViewById(R.id.rg_sale_return)
    protected UsRadioGroup mRgSaleReturn;
    @ViewById(R.id.rg_type)
    protected UsRadioGroup mRgSaleType;

    /**
     * Bill that was selected when scanning started. lockOnWorkStart sets it, clearWorkStart resets
     * it to null, and scanCheck compares its CD_BILL with the current bill to detect a switch in
     * the middle of work.
     */
    protected ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> PREVIOUS_WORKBILL;
    /**
     * Created in onAfterViews rather than injected; the sale type listener enables it only while
     * the "yet processed" type is checked.
     */
    protected Button mBtnTrans;

    /**
     * Direction used by the next click on the product sort icon. It starts at DESC and flips after
     * each sort, so the first click sorts in descending order.
     */
    Order order = Order.DESC;

    /**
     * Filled from the code master in onAfterViews; the selected entry supplies the TEMP0 code and
     * TEMP1 display name that give a product its margin type.
     */
    @ViewById(R.id.spn_tp_margin)
    protected UsSpinner mSpnTpMargin;

    @ViewById(R.id.et_serial)
    protected UsEditText mEtSerial;

    @ViewById(R.id.top_store_title)
    protected TextView mTopStoreTitle;

    @ViewById(R.id.top_brand_title)
    protected TextView mTopBrandTitle;

    /**
     * Data source shared by both list adapters. It holds the saved bills plus one bill whose
     * DS_BILL is "(NEW)", and refreshData inserts each new "(NEW)" bill at index 0.
     */
    protected UsList<ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>> mBillList;

    @ViewById(R.id.dv_bill)
    protected UsDateView mDvBill;
    @ViewById(R.id.top_sale_number)
    protected TextView mTopSaleNumber;

    @ViewById(R.id.left_listView)
    protected UsListView mLeftListView;

    @ViewById(R.id.right_listView)
    protected UsListView mRightListView;

    @ViewById(R.id.et_customer)
    protected UsEditText mEtCustomer;

    @ViewById(R.id.chk_small_group)
    protected CheckBox mChkSmallGroup;
    @ViewById(R.id.chk_ship)
    protected CheckBox mChkShip;

    @ViewById(R.id.chk_online)
    protected CheckBox mChkOnlineSale;

    @ViewById(R.id.tv_left_summry)
    protected TextView mTvLeftSummary;

    @ViewById(R.id.tv_right_summry)
    protected TextView mTvRightSummary;
    @ViewById(R.id.et_product_barcode)
    protected UsEditText mEtProductBarcode;
    /**
     * Given to the UsList constructor; when run on a list, it adds a fresh "(NEW)" bill from
     * getNewBillInfoInstance.
     */
    Action.P1<UsList<ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>>> initializeAction = p -> p.add(getNewBillInfoInstance());
    /**
     * Kept as a field so that onUnLockScreenEvent can call the same date-change logic directly,
     * without a user tap.
     */
    private UsDateView.OnDateSelectedListener dateSelectedListener;
    //최초 입력 작업인지 여부를 파악한다. 잠금 기능에 필요
    private boolean isFirstWorkStart;
    //작업이 시작한 상태인지 여부를 파악한다. 잠금 기능에 필요
    private boolean isStartWork;
    //작업 후 로우가 수정되었는지 확인한다. 잠금 기능에 필요
    private boolean isModifiedWorkRow = false;

    public AbstForm_Def_Tablet_Sale_Regist() {
        // The bill list must exist before onAfterViews runs, because both adapters are built on it
        // there.
        mBillList = new UsList<>(initializeAction);
    }

    @Override
    public Collection getCollection() {
        // The right list's rows are the collection handed to ConfirmCloseable.
        return mRightListView.rows();
    }

    @Override
    public boolean initializeScanner(boolean visibleInvisible) {
        super.initializeScanner(visibleInvisible);
        // Reads the filter and manufacturer-type option from the project settings, so the scanner
        // setup depends on the current menu's configuration.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        // Continuous reading combined with only-new-tag reporting; other methods call
        // ScannerHelper.Clear after clearing rows or changing department.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        return true;
    }

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);
        // The transfer button only opens a confirmation dialog; confirming runs
        // validateSaveOrTrans with TRANS and isComplete false.
        mBtnTrans = setBottomButton(R.string.btn_trans, p -> UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> validateSaveOrTrans(SaveType.TRANS, false))
                .setNegativeButton().setTitle("알림").setMsg(R.string.msg_confirm_trans).show());
        // Ignores a selection of the same date. Otherwise it clears the products of the "(NEW)"
        // bill, so codes read for the old date are not carried over, then reloads the bills for
        // the new date.
        dateSelectedListener = (type, currDate, newDate) -> {
            if (currDate.equals(newDate))
                return;

            mDvBill.setDate(newDate);
            ProductBill billInfo = mBillList.find(p -> p.DS_BILL.equals("(NEW)"));
            if (billInfo != null)
                billInfo.PRODUCTS.clear();
            // The second argument is true only while the "sale success" type is checked, so the
            // subclass loads completed bills in that mode.
            onInitializeBillInfo(mDvBill.getDateText(), mRgSaleType.getCheckedId() == R.id.rb_type_sale_success);
        };
        mDvBill.setOnDateSelectedListener(dateSelectedListener);
        // Switching the sale type enables transfer only for the "yet processed" view and reloads
        // bills, passing true for the completed view.
        mRgSaleType.setOnCheckedChangeListener((checkedId, checkId) -> {
            boolean visibileType = checkId == R.id.rb_type_yetProcessed;
            mBtnTrans.setEnabled(visibileType);
            onInitializeBillInfo(mDvBill.getDateText(), !visibileType);
        });

        mRgSaleReturn.setOnCheckedChangeListener((r, i) -> {
            // Only a bill with a blank TP_BILL (the unsaved bill) follows the return radio, so
            // saved bills ignore this change.
            if (!StringUtils.isBlank(getCurrentWorkBill().TP_BILL))
                return;
            // Redrawing the bill that work started on refreshes its left-row quantity, whose sign
            // depends on the radio just changed.
            if (PREVIOUS_WORKBILL != null)
                mLeftListView.displayObject(PREVIOUS_WORKBILL);

        });


        setScannerStatusView(mCountTextView);
        // Left list: one row per bill in mBillList, and selecting a row loads that bill into the
        // right list.
        mLeftListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>>(mBillList) {

            @Override
            public void onInitialize(UsListAdapter adapter) {
                adapter.addHeader(DefHeader.Index, Properties.build().setWidth(35))
                        .addHeader(DefHeader.CD_BILL, Properties.build().setTitleRes(R.string.common_sale_bill).setWidth(100).setGravity(Gravity.CENTER))
                        .addHeader(DefHeader.TP_WORK, Properties.build().setTitleRes(R.string.common_type).setWidth(50).setGravity(Gravity.CENTER)
                                .setTextReplaceListener((row, headerModel) -> {
                                    // A blank type shows an empty cell, "1" shows the sale label,
                                    // and any other non-blank value shows the return label.
                                    String text = row.cell(DefHeader.TP_WORK).getText();
                                    if (StringUtils.isBlank(text))
                                        return "";
                                    return text.equals("1") ? "판매" : "반품";
                                }))
                        .addHeader(DefHeader.QTY, R.string.common_qt)
                        .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START).setTitleRes(R.string.header_ds_remark))
                        .setOnRowSelctedChangeListener((beforeRow, selectedRow) -> {
                            // The right list is cleared before the subclass loads the newly
                            // selected bill, so rows from the previous bill do not remain.
                            // isModifiedWorkRow is then set so scanCheck can notice that another
                            // bill was chosen during work.
                            mRightListView.clear();
                            onLeftRowSelectedChange(selectedRow);
                            isModifiedWorkRow = true;
                            mRightListView.notifyDataSetChanged();
                            updateRecentBill();
                            // The return radio follows the selected row: a non-blank type other
                            // than "1" checks return, and blank or "1" checks sale. This runs
                            // after updateRecentBill, so the selected row's type overrides the
                            // radio it set.
                            String tpWork = selectedRow.cell(DefHeader.TP_WORK).getText();
                            mRgSaleReturn.check(!StringUtils.isBlank(tpWork) && !tpWork.equals("1") ? R.id.rb_type_sale_return : R.id.rb_type_sale);
                        })
                        .isSelectRow(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill) {
                // In completed mode the unsaved "(NEW)" bill gets no row.
                if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success && bill.DS_BILL.equals("(NEW)"))
                    return;
                // Rows are found by their bill object. The bill number and type are written only
                // when the row is first created; later calls refresh only the quantity and remark.
                Row row = adapter.row(bill);
                if (row == null) {
                    row = adapter.newRow();
                    row.setTag(bill);
                    row.cell(DefHeader.CD_BILL).setText(bill.DS_BILL);
                    row.cell(DefHeader.TP_WORK).setText(bill.TP_BILL);
                }
                boolean isSaleReturn = mRgSaleReturn.getCheckedId() == R.id.rb_type_sale_return;

                Cell cell = row.cell(DefHeader.QTY);

                // Saved bills are negated when TP_BILL is "2", and only the unsaved bill (blank
                // TP_BILL) follows the return radio. For example, 3 units on a return show as -3.
                // With no products loaded, the stored TOTAL_QTY is used instead.
                cell.setIntText(
                        (bill.PRODUCTS.sizeOfQty() == 0) ? bill.TOTAL_QTY *
                                (!StringUtils.isBlank(bill.TP_BILL) && bill.TP_BILL.equals("2") ||
                                        StringUtils.isBlank(bill.TP_BILL) && isSaleReturn ? -1 : 1)
                                : bill.PRODUCTS.sizeOfQty() *
                                (!StringUtils.isBlank(bill.TP_BILL) && bill.TP_BILL.equals("2") ||
                                        StringUtils.isBlank(bill.TP_BILL) && isSaleReturn ? -1 : 1));

                //비고
                row.cell(DefHeader.DS_REMARK).setText(bill.INFO.DS_MSG);
            }

            @Override
            public void onDrawEnd() {
                // The left summary is the signed sum over every bill, computed as in the QTY cell.
                AbstForm_Def_Tablet_Sale_Regist.this.setIntSummaryText(mTvLeftSummary, getSummaryTotalQty(SummaryType.LEFT, null));
            }

            @Override
            public UsList<String> getConvertUidList() {
                // The left list converts no codes, so it returns null and its callback does
                // nothing.
                return null;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> uidStyList) {

            }
        });

        mRightListView.setAdapter(new UsListView.OnCollectionAdapterInitialize<ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>>>(mBillList) {

            // Bill last drawn by displayObject, kept so onDrawEnd can total the quantity of that
            // same bill.
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> drawingBill;

            @Override
            public UsList<String> getConvertUidList() {
                // Collects codes for conversion: every code of a product whose color and size are
                // both blank, except codes starting with "88".
                UsList<String> parameter = new UsList<>();

                for (Product<Info_Remark<UsList<Info_CodeDmRead>>> product : getCurrentWorkBill().PRODUCTS) {
                    for (String code : product.getCodes()) {
                        if (!code.startsWith("88") && StringUtils.isBlank(product.color) && StringUtils.isBlank(product.size))
                            parameter.add(code);
                    }
                }

                return parameter;
            }

            @Override
            public void onCallbackConvertAction(UsList<Sdcs<UsList<String>>> uidStyList) {
                // Applies the conversion results to the current bill. A code's product gets the
                // returned style, degree, color and size, unless another product already has those
                // values and the same TEMP0/TEMP1. In that case the code is merged into that
                // product. For example, unresolved codes A and B that resolve to the same item and
                // margin: A's product is filled in, then B's product is merged into it, leaving
                // one product with qty 2.
                ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();

                for (Sdcs<UsList<String>> sdcs : uidStyList) {
                    // A blank style means the code could not be resolved, so its product is left
                    // unchanged and keeps its error background.
                    if (StringUtils.isBlank(sdcs.CD_STYLE))
                        continue;
                    for (String code : sdcs.INFO) {
                        Product<Info_Remark<UsList<Info_CodeDmRead>>> product = workBill.PRODUCTS.find(Product.Field.CODE, code);
                        if (product == null)
                            continue;

                        Product<Info_Remark<UsList<Info_CodeDmRead>>> find = workBill.PRODUCTS
                                .find(p -> StringUtils.equals(p.style, sdcs.CD_STYLE) &&
                                        StringUtils.equals(p.degree, sdcs.DS_DEGREE) &&
                                        StringUtils.equals(p.color, sdcs.CD_COLOR) && StringUtils.equals(p.size, sdcs.CD_SIZE) &&
                                        StringUtils.equals(p.INFO.TEMP0, product.INFO.TEMP0) && StringUtils.equals(p.INFO.TEMP1, product.INFO.TEMP1));
                        if (find == null) {
                            product.style = sdcs.CD_STYLE;
                            product.degree = sdcs.DS_DEGREE;
                            product.color = sdcs.CD_COLOR;
                            product.size = sdcs.CD_SIZE;
                        } else {
                            find.qty++;
                            find.addCode(code);
                            // Only the first read entry of the merged product is carried over,
                            // along with one code and one unit of quantity.
                            find.INFO.INFO.add(product.INFO.INFO.get(0));
                            workBill.PRODUCTS.remove(product);
                        }
                    }
                }
            }

            @Override
            public Action.P1<UsList<String>> onFailedCodeListExceptAction() {
                // For each code that failed to convert: remove it from the product holding it,
                // lower that product's qty by one, drop its read entry, and delete the product
                // once it has no codes. Both lists are then redrawn from the bill.
                return p -> {
                    ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();
                    for (String uid : p) {
                        Product<Info_Remark<UsList<Info_CodeDmRead>>> product = workBill.PRODUCTS.find(Product.Field.CODE, uid);
                        if (product != null) {
                            product.getCodes().remove(uid);
                            product.qty--;
                            product.INFO.INFO.remove(c -> c.CODE.equals(uid));
                            if (product.getCodes().size() == 0)
                                workBill.PRODUCTS.remove(product);
                        }
                    }
                    mLeftListView.displayObject(workBill);
                    mRightListView.reDraw();
                };
            }

            @Override
            public void onInitialize(UsListAdapter adapter) {
                // Right list: the product column has a sort icon, TEMP0 holds the hidden margin
                // code and TEMP1 shows the margin name.
                adapter.addHeader(DefHeader.Index)
                        .addHeader(DefHeader.CD_PROD, Properties.build().setGravity(Gravity.CENTER)
                                .setWidth(200).setRightHeaderIconClickListener(R.drawable.vector_sort, (view, header) -> {
                                    ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();
                                    // Sorts by style, then color, then size; products equal on all
                                    // three compare as 0.
                                    Collections.sort(workBill.PRODUCTS, (o1, o2) -> {
                                        int compare = 0;
                                        if (!o1.style.equals(o2.style))
                                            compare = o1.style.compareTo(o2.style);
                                        else if (!o1.color.equals(o2.color))
                                            compare = o1.color.compareTo(o2.color);
                                        else if (!o1.size.equals(o2.size))
                                            compare = o1.size.compareTo(o2.size);

                                        return (order == Order.ASC ? compare : (compare * -1));
                                    });
                                    // The flip happens after sorting, so each click reverses the
                                    // previous order.
                                    order = order == Order.DESC ? Order.ASC : Order.DESC;
                                    mRightListView.displayObject(workBill);
                                    mRightListView.notifyDataSetChanged();
                                }))
                        .addHeader(DefHeader.QTY, R.string.common_qt)
                        .addHeader(Header.DS_SERIAL, Properties.build().setWidth(80)
                                .setTextReplaceListener((row, headerModel) -> OnRfidSerialReplaceListener.replaceSerial(row.cell(Header.DS_SERIAL).getText())))
                        .addHeader(DefHeader.TEMP0, Properties.build().setVisible(false))
                        .addHeader(DefHeader.TEMP1, Properties.build().setWidth(100).setTitleRes(R.string.common_tp_margin))
                        .setOnRowSelctedChangeListener((beforeSelected, selectedRow) -> {
                            // Rows without a margin code do nothing. Otherwise the product code is
                            // shown with spaced dashes and the margin spinner moves to the row's
                            // margin code.
                            if (StringUtils.isBlank(selectedRow.cell(DefHeader.TEMP0).getText()))
                                return;
                            mCountTextView.setAnyText(selectedRow.cell(DefHeader.CD_PROD).getText().replaceAll("-", " - "));
                            mSpnTpMargin.setSilentlyBy(CDS.Type.CODE, selectedRow.cell(DefHeader.TEMP0).getText());
                        })

                        .setOnRowLongClickListener(row -> {
                            // In completed mode a long press is not consumed and no edit dialog
                            // opens.
                            if (mRgSaleType.getCheckedId() == R.id.rb_type_sale_success)
                                return false;
                            mRightListView.setSelectedRow(row);
                            mRightListView.notifyDataSetChanged();
                            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();
                            // The product is matched by its displayed product code and its margin
                            // code, because the same item can appear once for each margin type.
                            Product<Info_Remark<UsList<Info_CodeDmRead>>> product = workBill.PRODUCTS
                                    .find(p -> StringUtils.equals(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, p), row.cell(DefHeader.CD_PROD).getText())
                                            && StringUtils.equals(p.INFO.TEMP0, row.cell(DefHeader.TEMP0).getText()));
                            // A product that holds a read entry whose code starts with "88" gets
                            // the quantity edit dialog; any other product gets the clear dialog.
                            Info_CodeDmRead codeDm = product.INFO.INFO.find(p -> p.CODE.startsWith("88"));

                            if (codeDm == null) {
                                UsDlgSimple.build(root).setItems(new UsDlgSimple.OnItemClickListener() {
                                    @Override
                                    protected int[] res() {
                                        return new int[]{R.string.common_clear_it, R.string.common_clear_all};
                                    }

                                    @Override
                                    protected Object[] getTitleResArgs(int titleRes) {
                                        // Only the "clear it" item takes an argument: the product
                                        // code followed by the serial in parentheses.
                                        if (titleRes == R.string.common_clear_it)
                                            return new Object[]{row.cell(DefHeader.CD_PROD).getText() + "(" + OnRfidSerialReplaceListener
                                                    .replaceSerial(row.cell(Header.DS_SERIAL).getText()) + ")"};
                                        return null;
                                    }

                                    @Override
                                    protected void onItemClick(int titleRes, String title) {
                                        switch (titleRes) {
                                            case R.string.common_clear_all:
                                                // Clearing all empties the whole bill, not just this
                                                // product.
                                                workBill.PRODUCTS.clear();
                                                mRightListView.clear();
                                                break;
                                            case R.string.common_clear_it:
                                                if (product != null) {
                                                    // Row tags are "code@TEMP0", so the part before "@"
                                                    // is the code of this row. One code and one unit are
                                                    // removed, and the product is dropped once no codes
                                                    // remain.
                                                    String code = ((String) row.getTag()).split("@")[0];
                                                    product.getCodes().remove(code);
                                                    product.qty--;

                                                    product.INFO.INFO.remove(p -> p.CODE.equals(code));
                                                    if (product.getCodes().size() == 0)
                                                        workBill.PRODUCTS.remove(product);

                                                    mRightListView.removeRow(row);
                                                }
                                                break;
                                        }
                                        // After either choice the scanner state is cleared and
                                        // both lists are redrawn from the bill.
                                        ScannerHelper.Clear();
                                        mLeftListView.displayObject(workBill);
                                        mRightListView.displayObject(workBill);
                                    }
                                }).setNegativeButton().show();
                            } else {
                                UsDlgModify.build(root, new UsDlgModify.OnModifyListener() {

                                    UsEditText et_qt;

                                    @Override
                                    public void onInitializeModifyViews(UsDlgModify build, Context dialog) {
                                        build.newDisplayView(row, DefHeader.CD_PROD);
                                        // The target quantity is shown read-only only when this
                                        // row has a QT_TARGET header.
                                        for (Map.Entry ent : row.getHeaders()) {
                                            if (ent.getKey() == DefHeader.QT_TARGET) {
                                                build.newDisplayView(row, DefHeader.QT_TARGET);
                                                break;
                                            }
                                        }
                                        et_qt = build.addModifyView(UsEditText.class, row, DefHeader.QTY);
                                        // The quantity field accepts the whole int range, negative
                                        // values included.
                                        et_qt.setMinMaxValue(Integer.MIN_VALUE, Integer.MAX_VALUE);
                                    }

                                    @Override
                                    public void onShowingDailog(AlertDialog show, Button posiButton, Button naviButton) {
                                        et_qt.setSelectAll();
                                        et_qt.requestFocusText();
                                    }

                                    @Override
                                    public void onOkButtonClick(UsDlgModify materialDialogs) {
                                        // A blank entry counts as 0, and 0 opens the delete
                                        // confirmation instead of storing a zero quantity.
                                        int qty = Integer.parseInt(StringUtils.isBlank(et_qt.getText()) ? "0" : et_qt.getText());
                                        if (qty == 0) {
                                            onNeutralButtonClick(materialDialogs);
                                            return;
                                        }
                                        product.qty = qty;
                                        // The read time is stamped only when the product has none,
                                        // so editing does not overwrite an earlier stamp.
                                        if (product.dm_read <= 0)
                                            product.dm_read = System.currentTimeMillis();
                                        mLeftListView.displayObject(workBill);
                                        mRightListView.displayObject(workBill);
                                    }

                                    @Override
                                    public void onNeutralButtonClick(UsDlgModify materialDialogs) {
                                        // Deletion removes the whole product with all its codes,
                                        // after a confirmation.
                                        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                                            workBill.PRODUCTS.remove(product);
                                            mRightListView.removeRow(row);
                                            mLeftListView.displayObject(workBill);
                                            mRightListView.displayObject(workBill);
                                        }).setMsg(R.string.msg_confim_delete).setNegativeButton().show();
                                    }
                                }).setPositiveButtonTitle(R.string.common_modify).setNeutralButton(R.string.common_delete).show();
                            }
                            return true;
                        })
                        .isSelectRow(true);
            }

            @Override
            public void displayObject(UsListAdapter adapter, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill) {
                drawingBill = bill;
                for (Product<Info_Remark<UsList<Info_CodeDmRead>>> product : bill.PRODUCTS) {
                    for (Info_CodeDmRead codeDm : product.INFO.INFO) {
                        // One row per read entry, keyed "CODE@TEMP0". For example, code X with
                        // margin M gets the tag "X@M", and a new row is inserted at index 0 and
                        // selected, so the newest read shows first and is the target of margin
                        // changes.
                        Row row = adapter.row(codeDm.CODE + "@" + product.INFO.TEMP0);
                        if (row == null) {
                            row = adapter.newRow(0);
                            row.setTag(codeDm.CODE + "@" + product.INFO.TEMP0);
                            row.cell(DefHeader.CD_PROD).setText(ProjectManager.onScannerSettingListener().displayProduct(Product.Field.PRODUCT_CODE, product));
                            row.cell(Header.DS_SERIAL).setText(codeDm.CODE);
                            mRightListView.setSelectedRow(row);
                        }

                        // Margin and quantity are rewritten on every draw, so edits to an existing
                        // product show up without rebuilding the row.
                        row.cell(DefHeader.TEMP0).setText(product.INFO.TEMP0);
                        row.cell(DefHeader.TEMP1).setText(product.INFO.TEMP1);
                        // A 32-character code counts as 1 per row; any other code shows the
                        // product's whole qty. For example, a product holding a code starting with
                        // "88" with qty 5 shows 5 on its row.
                        row.cell(DefHeader.QTY).setIntText((codeDm.CODE.length() == 32 ? 1 : product.qty));

                        // A product lacking color or size is drawn with the error background, and
                        // the NORMAL-status check in validateSaveOrTrans looks at these rows.
                        if (StringUtils.isBlank(product.color) || StringUtils.isBlank(product.size)) {
                            row.setErrorBackgroundColor();
                            continue;
                        }
                        row.setNormalBackgroundColor();
                    }
                }
            }


            @Override
            public void onDrawEnd() {
                // The right total is the quantity of the bill just drawn, and it goes to both the
                // count view and the right summary.
                int total = getSummaryTotalQty(SummaryType.RIGHT, drawingBill);
                mCountTextView.setTotal(total);
                AbstForm_Def_Tablet_Sale_Regist.this.setIntSummaryText(mTvRightSummary, total);

            }
        });

        // 마진구분 변경 시 선택된 상품의 마진구분을 수정한다.
        mSpnTpMargin.setOnSpinnerListener(p -> {
            // Needs a selected right row and does nothing when that row already has the chosen
            // margin code; any real change asks for confirmation first.
            Row selectedRow = mRightListView.getSelectedRow();
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();
            if (selectedRow == null || workBill == null)
                return;
            if (StringUtils.equals(selectedRow.cell(DefHeader.TEMP0).getText(), p.getCode()))
                return;
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                // The selected row's tag gives the code and its current margin; product is the
                // entry holding that code under that margin.
                String[] value = ((String) selectedRow.getTag()).split("@");
                String code = value[0];
                String temp0 = value[1];
                Product<Info_Remark<UsList<Info_CodeDmRead>>> product = workBill.PRODUCTS.find(t -> t.containsCode(code) && t.INFO.TEMP0.equals(temp0));
                if (product == null)
                    return;
                // findProduct is an existing product of the same style, color and size that
                // already carries the new margin code and name.
                Product<Info_Remark<UsList<Info_CodeDmRead>>> findProduct = workBill.PRODUCTS.find(t -> StringUtils.equals(t.style, product.style) &&
                        StringUtils.equals(t.color, product.color) && StringUtils.equals(t.size, product.size) &&
                        StringUtils.equals(t.INFO.TEMP0, p.getCode()) && StringUtils.equals(t.INFO.TEMP1, p.getDisplay()));

                if (findProduct != null) {
                    // With such a product present, a code starting with "88" or not 32 characters
                    // long moves the whole quantity. For example, a source with qty 3 and a target
                    // with qty 2 leave one product with qty 5, and the source is removed.
                    if (code.startsWith("88") || code.length() != 32) {
                        findProduct.qty += product.qty;
                        workBill.PRODUCTS.remove(product);
                    } else if (product.qty == 1 && product.INFO.INFO.size() == 1) {
                        findProduct.addCode(code);
                        findProduct.qty++;
                        findProduct.INFO.INFO.add(product.INFO.INFO.get(0));
                        workBill.PRODUCTS.remove(product);
                    } else {
                        // Otherwise only this code is split off into a new product with the new
                        // margin, stamped with the current time, and the source keeps the rest.
                        product.getCodes().remove(code);
                        product.INFO.INFO.remove(product1 -> product1.CODE.equals(code));
                        product.qty--;
                        Product<Info_Remark<UsList<Info_CodeDmRead>>> newProduct = new Product<>(product.style, product.color, product.size, product.degree);
                        newProduct.addCode(code);
                        newProduct.qty++;
                        newProduct.INFO = new Info_Remark<>();
                        newProduct.INFO.TEMP0 = p.getCode();
                        newProduct.INFO.TEMP1 = p.getDisplay();
                        newProduct.INFO.INFO = new UsList<>();
                        newProduct.INFO.INFO.add(new Info_CodeDmRead(code, System.currentTimeMillis()));
                        workBill.PRODUCTS.add(newProduct);
                    }
                    // The old row's tag carries the old margin, so it is removed; the redraw below
                    // creates a row under the new key.
                    mRightListView.removeRow(selectedRow);
                } else if (product.qty > 1 && product.getCodes().size() > 1) {
                    product.getCodes().remove(code);
                    product.INFO.INFO.remove(p1 -> p1.CODE.equals(code));
                    product.qty--;
                    Product<Info_Remark<UsList<Info_CodeDmRead>>> newProduct = new Product<>(product.style, product.color, product.size, product.degree);
                    newProduct.addCode(code);
                    newProduct.qty++;
                    newProduct.INFO = new Info_Remark<>();
                    newProduct.INFO.TEMP0 = p.getCode();
                    newProduct.INFO.TEMP1 = p.getDisplay();
                    newProduct.INFO.INFO = new UsList<>();
                    newProduct.INFO.INFO.add(new Info_CodeDmRead(code, System.currentTimeMillis()));
                    workBill.PRODUCTS.add(newProduct);
                    mRightListView.removeRow(selectedRow);
                } else {
                    // A product holding a single code is simply relabelled with the new margin.
                    product.INFO.TEMP0 = p.getCode();
                    product.INFO.TEMP1 = p.getDisplay();
                    mRightListView.removeRow(selectedRow);
                }
                mRightListView.displayObject(workBill);
            }).setTitle("알림").setMsg("선택된 상품의 마진구분을 수정하시겠습니까?")
                    .setNegativeButton().setNegativeButton(R.string.btn_confirm_non_modify).show();
        });

        // Runs after SaleRecoveryService.updateErrorSaleWork calls back: the margin types (code
        // master type "MT") are fetched in the background, and the bills are loaded only after the
        // spinner is filled.
        SaleRecoveryService.updateErrorSaleWork(root, () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonArray>() {
            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return DefStaticQueryService.CMN.getCodeMstByType("MT").execute();
            }

            @Override
            protected void onPostExecute(JsonArray result) {
                if (result != null && result.size() > 0) {
                    for (JsonElement element : result)
                        mSpnTpMargin.add(new CDS(element, "CD_CODE", "DS_CODE"));

                    // The spinner defaults to the "정상" entry before the first bill load, so new
                    // scans start with that margin.
                    mSpnTpMargin.setSilentlyBy(CDS.Type.DISPLAY, "정상");
                    AbstForm_Def_Tablet_Sale_Regist.this.onInitializeBillInfo(mDvBill.getDateText(), mRgSaleType.getCheckedId() == R.id.rb_type_sale_success);

                } else {
                    // With no margin codes returned, the bills are not loaded and the user is
                    // asked to download them.
                    UsDlgSimple.build(root).removeNegativeButton().setTitle("알림")
                            .setMsg("마진구분을 불러오지 못했습니다.\n다운로드 받아주세요.").show();
                }

            }
        }));
    }

    /**
     * A bill marked "(NEW)" with an empty product list, a new Info_Apply and zero total. CD_BILL
     * is not set here; refreshData gives the next number to each bill it creates this way.
     */
    protected final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> getNewBillInfoInstance() {
        ProductBill nBillInfo = new ProductBill();
        nBillInfo.DS_BILL = "(NEW)";
        nBillInfo.PRODUCTS = new ProductList<>(); //임시저장 Product
        nBillInfo.INFO = new Info_Apply();
        nBillInfo.TOTAL_QTY = 0;
        return nBillInfo;
    }

    protected final void updateRecentBill() {
        // Shows the number of the "(NEW)" bill at the top and checks return when its TP_BILL is
        // set and not "1"; a null type checks sale.
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> billInfo = mBillList.get(p -> p.DS_BILL.equals("(NEW)"));
        mTopSaleNumber.setText(billInfo.CD_BILL);
        mRgSaleReturn.check(billInfo.TP_BILL != null && !billInfo.TP_BILL.equals("1") ? R.id.rb_type_sale_return : R.id.rb_type_sale);
    }

    public final void refreshData() {
        // In completed mode, a list with no saved bill shows a "no completed sales found" message
        // in the count view.
        if (mBillList.find(p -> !p.DS_BILL.equals("(NEW)")) == null
                && mRgSaleType.getCheckedId() == R.id.rb_type_sale_success) {
            mCountTextView.setAnyText("조회된 판매완료 자료가 없습니다.");
        }

        // A "(NEW)" bill with quantity and YN_APPLY set is treated as just saved. It is renamed
        // "DT_BILL-CD_BILL", and a new "(NEW)" bill numbered one higher goes to the top. For
        // example, CD_BILL "7" becomes "<DT_BILL>-7" and the new bill gets "8".
        ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = mBillList.find(p -> p.DS_BILL.equals("(NEW)") &&
                p.PRODUCTS.sizeOfQty() != 0 && p.INFO.YN_APPLY);
        if (workBill != null) {
            workBill.DS_BILL = workBill.DT_BILL + "-" + workBill.CD_BILL;
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> newBillInfo = getNewBillInfoInstance();
            newBillInfo.CD_BILL = String.valueOf(Integer.parseInt(workBill.CD_BILL) + 1);
            mBillList.add(0, newBillInfo);
        }
        // With nothing renamed and an empty list, the bills are reloaded from the subclass and the
        // rest is skipped.
        if (workBill == null && mBillList.size() == 0) {
            onInitializeBillInfo(mDvBill.getDateText(), mRgSaleType.getCheckedId() == R.id.rb_type_sale_success);
            return;
        }
        // The work lock, counter, top number and left list are reset, so the next scan starts a
        // new lock.
        clearWorkStart();
        mCountTextView.clear();
        updateRecentBill();
        mLeftListView.reDraw();
    }

    /**
     * @설명 : 판매 전 작업 여부를 판단하는 상태 값을 초기화한다.
     */
    private void clearWorkStart() {
        // Resets all three lock flags and the start bill, and clears the order checkboxes and the
        // customer field, so every bill starts from the same blank options.
        isFirstWorkStart = isStartWork = isModifiedWorkRow = false;
        PREVIOUS_WORKBILL = null;
        mChkOnlineSale.setChecked(false);
        mChkShip.setChecked(false);
        mChkSmallGroup.setChecked(false);
        mEtCustomer.setText("");
    }

    @Override
    protected void onCustomerDepartChanged() {
        clearWorkStart();

        // Saved bills belong to the old department and are dropped; only the "(NEW)" bill stays.
        mBillList.removeAll(p -> !p.DS_BILL.equals("(NEW)"));
        mLeftListView.clear();

        mRightListView.clear();
        mCountTextView.clear();
        setIntSummaryText(mTvLeftSummary, 0);
        setIntSummaryText(mTvRightSummary, 0);
        ScannerHelper.Clear();

        // The margin spinner goes back to "정상" only if margin codes were already loaded.
        if (mSpnTpMargin.size() > 0)
            mSpnTpMargin.setByDisplay("정상");
    }

    //화면 잠금 해제 시 전달된 판매일자가 현재 일자보다 이후이면 해당 일자로 변경한다.
    @Override
    public void onUnLockScreenEvent(String saleDate) {
        if (StringUtils.isBlank(saleDate))
            return;
        // Both dates are parsed as integers, so the later date must give the larger number; the
        // date moves only forward, through the same listener a user selection would use.
        if (Integer.parseInt(mDvBill.getDateText()) < Integer.parseInt(saleDate) && dateSelectedListener != null)
            dateSelectedListener.onDataSelected(null, mDvBill.getDateText(), saleDate);
    }

    /**
     * Sends the bill to the server; saveOrTrans passes null rows and the date, number and
     * sale/return type it captured.
     */
    protected abstract boolean onExecuteServerTrans(Context context, String dtBill, String cdBill, String tpSale, RowList rows, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill, boolean isComplete) throws IOException;

    /**
     * Saves the bill on the tablet and reports success, which drives the toasts in saveOrTrans.
     */
    protected abstract boolean onExecuteLocalSave(String dtBill, String cdBill, String tpSale, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> bill, boolean isComplete);

    /**
     * Loads the bills for the date; isPosTrans is true when the completed view is checked.
     */
    protected abstract void onInitializeBillInfo(String dateText, boolean isPosTrans);

    protected abstract void onLeftRowSelectedChange(Row selectedRow);

    /**
     * Extra check run after the built-in ones: a non-null return blocks the save and is shown as
     * the message.
     */
    protected String validateSave() {
        return null;
    }

    /**
     * Still called by scanCheck to replay a keyed-in code after a bill switch is confirmed.
     */
    @Deprecated
    protected abstract void onKeyIn(String barcode, String code);

    /**
     * LEFT sums each bill's product quantity, or its TOTAL_QTY when no products are loaded, with
     * the same sign as the left QTY cell. For example, a saved sale bill of 4, a return bill ("2")
     * of 3 and an empty "(NEW)" bill give 4 - 3 + 0 = 1. RIGHT is the unsigned quantity of the
     * drawn bill, or 0 without one.
     */
    protected int getSummaryTotalQty(SummaryType type, ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> drawingBill) {
        int result = 0;
        switch (type) {
            case LEFT:
                result = mBillList.sum(p -> {
                    boolean isSaleReturn = mRgSaleReturn.getCheckedId() == R.id.rb_type_sale_return;
                    return (p.PRODUCTS.sizeOfQty() == 0) ? p.TOTAL_QTY * (!StringUtils.isBlank(p.TP_BILL) && p.TP_BILL.equals("2") ||
                            StringUtils.isBlank(p.TP_BILL) && isSaleReturn ? -1 : 1) :
                            p.PRODUCTS.sizeOfQty() * (!StringUtils.isBlank(p.TP_BILL) && p.TP_BILL.equals("2") ||
                                    StringUtils.isBlank(p.TP_BILL) && isSaleReturn ? -1 : 1);
                });
                break;
            case RIGHT:
                if (drawingBill != null)
                    result = drawingBill.PRODUCTS.sizeOfQty();
                break;
        }
        return result;
    }

    protected ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> getCurrentWorkBill() {
        try {
            // With no left row selected the NullPointerException is caught and a new "(NEW)" bill
            // is returned. That bill is not added to mBillList, so edits made to it are not kept
            // in the list.
            return (ProductBill) mLeftListView.getSelectedRow().getTag();
        } catch (NullPointerException e) {
            return getNewBillInfoInstance();
        }
    }

    final void setIntSummaryText(TextView tv, int value) {
        tv.setText(String.valueOf(value));
    }

    /**
     * Can play the fail sound, then shows the message as a dialog without a cancel button or as a
     * toast.
     */
    protected final void toastOrDlgShowWithSound(boolean isSound, boolean isDlg, String defMsg) {
        if (isSound)
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        if (isDlg)
            UsDlgSimple.build(root).setMsg(defMsg).removeNegativeButton().show();
        else
            UsToast.show(root, defMsg);
    }

    protected void validateSaveOrTrans(final SaveType type, final boolean isComplete) {
        try {
            ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill = getCurrentWorkBill();
            String msg = null;

            // Checks run in order and only the first failing one sets the message: no bills, no
            // products, a product without a margin, then the department check.
            if (mBillList.size() == 0)
                msg = "작업내용이 없습니다.";
            else if (workBill.PRODUCTS.size() == 0)
                msg = "리딩한 상품내역이 없습니다.";
            else if (workBill.PRODUCTS.find(p -> StringUtils.isBlank(p.INFO.TEMP0) || StringUtils.isBlank(p.INFO.TEMP1)) != null)
                msg = "마진구분이 등록되지 않은 상품이 있습니다.";
            else if (DefSetting.CD_DEPART.equals("V") && mRightListView.rows(p -> p.getRowStatus() != Row.Status.NORMAL).size() > 0)
                msg = "변환되지 않았거나 변환할 수 없는 상품이 존재합니다.";
            if (StringUtils.isBlank(msg))
                msg = validateSave();
            if (msg != null) {
                // Validation messages are toasts with the fail sound, while a NullPointerException
                // during checking or saving shows an error dialog instead.
                toastOrDlgShowWithSound(true, false, msg);
                return;
            }
            saveOrTrans(workBill, type, isComplete);
        } catch (NullPointerException e) {
            toastOrDlgShowWithSound(true, true, "검증 및 처리 도중 에러가 발생했습니다.\n<<ERR-400>>");
        }
    }

    final void saveOrTrans(final ProductBill<Info_Apply, Info_Remark<UsList<Info_CodeDmRead>>> workBill, final SaveType type, final boolean isPosSend) {
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
            // Date, bill number and sale/return type are captured when the task is created, so
            // later screen changes do not alter what is sent.
            String dt_bill = mDvBill.getDateText();
            String cd_bill = workBill.CD_BILL;
            // "1" 판매, "2" 반품
            String tp_sale = mRgSaleReturn.getCheckedId() == R.id.rb_type_sale ? "1" : "2";

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // Online, the bill goes straight to the server and the result reaches
                // onPostExecute below.
                if (DefCommon.isNetworkConnected(root))
                    return onExecuteServerTrans(root, dt_bill, cd_bill, tp_sale, null, workBill, isPosSend);

                // 오프라인이면 확인 후 로컬에 저장한다.
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> UsAsync.execute(root, new UsAsync.OnExecuteCallback<Boolean>() {
                    @Override
                    public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        return onExecuteLocalSave(dt_bill, cd_bill, tp_sale, workBill, isPosSend);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (result == null)
                            return;
                        if (result) {
                            toastOrDlgShowWithSound(false, false, "저장 됐습니다.");
                            refreshData();
                        } else {
                            toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                        }
                    }
                })).setTitle("알림")
                        .setMsg("현재 오프라인 상태로 테블릿에 저장합니다.\n미처리 판매전표 선택 후 전송해주세요.")
                        .setNegativeButton().show();
                // Returning false means the outer onPostExecute shows nothing; any local save
                // happens through the dialog above.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null or false result shows nothing here; failures are reported by the subclass
                // or by onException.
                if (result != null && result) {
                    toastOrDlgShowWithSound(false, false, getString(R.string.msg_trans_success));
                    refreshData();
                }
            }

            @Override
            public boolean onException(Context context, Exception e) {
                // Only socket errors and timeouts are handled here; any other exception returns
                // false and is not handled by this method.
                if (!(e instanceof SocketException) && !(e instanceof SocketTimeoutException))
                    return false;
                // 서버 연결이 끊긴 경우 로컬에 저장한다.
                if (onExecuteLocalSave(dt_bill, cd_bill, tp_sale, workBill, isPosSend)) {
                    toastOrDlgShowWithSound(false, false, "서버와 연결이 끊어졌습니다.\n 테블릿에 저장 됐습니다.");
                    refreshData();
                } else {
                    toastOrDlgShowWithSound(false, false, "저장에 실패했습니다.\n다시 시도해주세요.");
                }
                // Returns true even if the local save failed. In that case the failure message
                // above is shown.
                return true;
            }
        });
    }

    /**
     * Tells scanCheck which handler to replay the scan through after a bill switch is confirmed.
     */
    public enum ScanType {READING, SCAN, KEYIN}

    /**
     * Picks which list's total getSummaryTotalQty computes.
     */
    enum SummaryType {
        LEFT, RIGHT
    }

    /**
     * 판매등록서 저장시 저장 또는 전송 구분
     */
    public enum SaveType {SAVE, TRANS}


    ///----------------------------------------------------------------Scanner-------------------------------------------------------------------

    private void lockOnWorkStart() {
        // Called on the first scan of a work session; saving the current bill lets scanCheck
        // detect a later switch to another bill.
        isFirstWorkStart = true;
        isStartWork = true;
        PREVIOUS_WORKBILL = getCurrentWorkBill();
    }

    /**
     * @return : 오류 메시지, 확인 대화상자를 띄운 경우 빈 문자열, 작업을 계속할 수 있으면 null
     * @설명 : 최초 작업 시 잠금을 시작하며, 작업 중 다른 전표가 선택된 경우 해당 전표로 전환할지 확인한다.
     */

    protected final String scanCheck(final String scan, final String manuType, final ScanType type) {
        // Only the "(NEW)" bill can be changed; scanning on a saved bill returns a message asking
        // to select "(NEW)".
        if (!getCurrentWorkBill().DS_BILL.equals("(NEW)"))
            return "저장된 판매전표에는 수정을 할 수 없습니다.\n(NEW)를 선택하여 작업해주세요.";

        // The first scan takes the else branch and locks onto the current bill. Later scans
        // require a selected margin type and check whether the bill changed.
        if (isFirstWorkStart || isStartWork) {
            if (mSpnTpMargin.getSelectedCDS() == null) {
                return "선택된 마진구분이 없습니다. 다운로드 받아주세요.";
            }
            // A switch counts only if a start bill exists, a left row was selected since the lock,
            // and the bill numbers differ. Confirming clears the lock flags and replays the scan,
            // so the next scanCheck locks onto the new bill.
            if (PREVIOUS_WORKBILL != null && isModifiedWorkRow && !PREVIOUS_WORKBILL.CD_BILL.equals(getCurrentWorkBill().CD_BILL)) {
                String msg = "현재 판매번호 : " + PREVIOUS_WORKBILL.CD_BILL + "번에서 작업 중이었습니다.\n" +
                        "판매번호 : " + getCurrentWorkBill().CD_BILL + "번으로 작업 하시겠습니까?";
                UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> {
                    isFirstWorkStart = false;
                    isStartWork = false;
                    if (type == ScanType.READING)
                        onScannerRfidcode(scan);
                    else if (type == ScanType.KEYIN)
                        onKeyIn(scan, manuType);
                    else
                        onScannerBarcode(scan);

                }).setMsg(msg).setNegativeButton().show();
                return "";
            }
        } else {
            lockOnWorkStart();
        }
        return null;
    }

}
