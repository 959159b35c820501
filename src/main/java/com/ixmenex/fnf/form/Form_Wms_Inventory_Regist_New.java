/*
 * Runs a handheld stock-taking screen. The user picks a bill date and then either a stock-taking
 * instruction (order date and number) or an inspection type. The matching stock is downloaded into
 * local tables, and barcode or RFID scans are counted against it before being saved as a local
 * inventory bill and later sent to the server. Shared state links the steps: downloadStock gates
 * scanning and saving, confirmProductList holds lines already saved for the bill, readProductList
 * holds new scans, and wmsInventoryDetList backs a paged grid of saved lines. getWmsInventoryMst
 * rebuilds the master key from the views before each query, so the fields must be set before any
 * download, scan or save.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.AbstAnnotationSubMenuFragment;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgListView;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.SoundHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.common.views.UsButton;
import com.ixmenex.common.views.UsCountView2;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.Properties;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.common.views.listview.UsListAdapter;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.InventoryTransRequest;
import com.ixmenex.fnf.model.ViewRfidStockCode;
import com.ixmenex.fnf.model.ViewRfidStockOrder;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.model.ViewRfidStockShop;
import com.ixmenex.fnf.model.ViewRfidStockShopAll;
import com.ixmenex.fnf.model.WmsInventoryDet;
import com.ixmenex.fnf.model.WmsInventoryMst;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.WmsInventoryService;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Views are bound from the annotated layout and ids. The class also answers the local-work
 * callbacks used by the shared transfer popup and by local table creation and upgrade.
 */
@LayoutById(R.layout.form_wms_inventory_regist_new)
public class Form_Wms_Inventory_Regist_New extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork {
    /**
     * Selects the mode. rbInspType works from an instruction (order date and number) and
     * rbInspTypeZ from an inspection type. getWmsInventoryMst turns the choice into TP_INVENTORY.
     */
    @ViewById(R.id.rgInspType)
    private UsRadioGroup rgInspType;
    /**
     * Becomes DT_BILL in every master. Changing it reloads the bill number through
     * refreshLocalBill.
     */
    @ViewById(R.id.dvBill)
    private UsDateView dvBill;
    /**
     * Holds the bill number as a CDS. When its text is exactly "(NEW)" the listeners treat the
     * screen as a new bill; any other text is handled as a bill loaded from the local list.
     */
    @ViewById(R.id.etBill)
    UsEditText etBill;
    @ViewById(R.id.etOrdDate)
    private UsEditText etOrdDate;
    @ViewById(R.id.etOrdNum)
    private UsEditText etOrdNum;
    @ViewById(R.id.etInspType)
    private UsEditText etInspType;
    /**
     * Chooses which grid rows the server returns. All rows map to YN_EQUALS "ALL" and mismatched
     * rows to "N".
     */
    @ViewById(R.id.rgRowFilter)
    private UsRadioGroup rgRowFilter;
    /**
     * Shows the confirmed total from the server totals query and a reading count that rises by one
     * for each accepted scan.
     */
    @ViewById(R.id.counterView)
    private UsCountView2 counterView;
    @ViewById(R.id.recyclerView)
    private RecyclerView recyclerView;
    @ViewById(R.id.btnSearchProduct)
    private UsButton btnSearchProduct;
    @ViewById(R.id.footerStyleTextView)
    private TextView footerStyleTextView;
    @ViewById(R.id.footerRealStockTextView)
    private TextView footerRealStockTextView;
    @ViewById(R.id.footerLocalStockTextView)
    private TextView footerLocalStockTextView;

    // 재고조사 리스트 Start, End Index
    private int frontStartIndex = 0;
    /**
     * Server offset just past the last grid row. Together with frontStartIndex it describes a
     * window that starts as offsets 0 to 100, matching the first page fetched with offset 0 and
     * size 100.
     */
    private int lastStartIndex = 100;
    /**
     * Page size for scroll loads. Each load shifts both bounds by the number of rows actually
     * returned, e.g. a full page at the bottom moves the window 0..100 to 50..150.
     */
    private int count = 50;

    /**
     * Rebuilt from the views by getWmsInventoryMst before most queries. The background save also
     * writes CD_BILL and CD_SERVERBILL into it.
     */
    WmsInventoryMst wmsInventoryMst = new WmsInventoryMst();
    private List<WmsInventoryDet> wmsInventoryDetList = new ArrayList<>();
    /**
     * The adapter keeps this same list instance, so the code below always mutates the list in
     * place and calls notifyDataSetChanged rather than replacing it.
     */
    private WmsInventoryDetListAdapter adapter = new WmsInventoryDetListAdapter(wmsInventoryDetList);

    /**
     * Today's date as yyyyMMdd, fixed when the fragment is created. clearAllView resets the bill
     * date to this value.
     */
    String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    List<String> selectedSeasonList = new ArrayList<>(); //팝업에서 선택된 계절 리스트
    List<String> selectedItemList = new ArrayList<>(); //팝업에서 선택된 아이템 리스트

    // 재고 관련 처리
    boolean downloadStock = false;
    /**
     * Lines already saved for the bill, keyed by product barcode (DS_BARCODE). Barcode rows add to
     * qty and RFID rows add their tag to codes. Only getWmsInventoryDets fills it, and an RFID
     * scan whose tag is found here is refused.
     */
    Map<String, Product<String>> confirmProductList = new HashMap<>(); // 재고 리스트 (DownLoad)
    /**
     * New scans not yet saved, keyed by a barcode string: the scanned code for barcode scans, the
     * converted 88 code for RFID scans. The save button writes exactly these entries.
     */
    Map<String, Product<String>> readProductList = new HashMap<>(); // 조사 리스트

    // 작업 선택 중 조사유형 변경 이벤트 무시
    private boolean eventStop = false;

    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);

        //초기화
        clearAllView();

        // Attached after clearAllView, so the initial radio check made there does not reach this
        // listener. The layout switch runs even while eventStop is set, so a programmatic check
        // from popupBills still updates visibility; only the clearing further down is skipped.
        rgInspType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbInspType: // 지시자 조회
                        // Same layout as the matching case in clearView, except the bill button
                        // state is left as it is here.
                        etBill.setTitleWeight(.3f);
                        btnSearchProduct.setVisibility(View.GONE);
                        etOrdDate.setVisibility(View.VISIBLE);
                        etOrdNum.setVisibility(View.VISIBLE);
                        etInspType.setVisibility(View.VISIBLE);
                        etInspType.setButtonEnabled(false);
                        break;
                    case R.id.rbInspTypeZ: // 조사유형 조회
                        etBill.setTitleWeight(.6f);
                        btnSearchProduct.setVisibility(View.VISIBLE);
                        etOrdDate.setVisibility(View.GONE);
                        etOrdNum.setVisibility(View.GONE);
                        // Customer type "9" always works by inspection type and must choose one,
                        // so the picker stays visible and enabled for it.
                        if (DefSetting.TP_CUSTOMER.equals("9")) {
                            etInspType.setVisibility(View.VISIBLE);
                            etInspType.setButtonEnabled(true);
                        } else {
                            etInspType.setVisibility(View.GONE);
                            etInspType.setButtonEnabled(false);
                        }
                        break;
                }

                if (eventStop) {
                    return;
                }

                // On a new bill, switching mode only clears the mode-dependent fields. On a loaded
                // bill, unsaved scans would be lost, so the user must confirm first whenever
                // readProductList is not empty.
                if (etBill.getText().equals("(NEW)")) { // 신규화면
                    clearView(R.id.rgInspType);
                } else { // 조회화면
                    if (readProductList.size() == 0) { // 조사 제품이 없는 경우
                        clearAllView(R.id.rgInspType);
                    } else {
                        // On confirm, clearAllView keeps the radio choices but resets the bill
                        // date to today and clears fields, scans, counters and grid.
                        UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> clearAllView(R.id.rgInspType))
                                .setMsg(R.string.msg_init_yn2).setNegativeButton().show();
                    }
                }
            }
        });

        dvBill.setOnDateSelectedListener(new UsDateView.OnDateSelectedListener() {
            @Override
            public void onDataSelected(UsDateView.Type type, String dateFrom, String dateTo) {
                // Called with no callback, so only the bill number is reloaded for the new date
                // and nothing is downloaded.
                refreshLocalBill(null);
            }
        });

        etBill.setOnButtonClickListener(new View.OnClickListener() { //주문 내역에서 선택
            @Override
            public void onClick(View v) {
                // Opens the list of local bills for the current date, from which an earlier bill
                // can be reopened.
                popupBills();
            }
        });

        btnSearchProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the multi-select product picker shown in inspection-type mode.
                popupSearchSpecialProducts(); // 특정상품 조회
            }
        });

        // Lets the shared scanner status display use this counter view.
        setScannerStatusView(this.counterView);

        // 재고조사 관련
        recyclerView.setAdapter(adapter);
        etOrdDate.setOnButtonClickListener(new View.OnClickListener() { // 지시서내역에서 선택
            @Override
            public void onClick(View v) {
                // An instruction can only be chosen on a new bill; a loaded bill keeps the order
                // date it was saved with.
                if ( etBill.getText().equals("(NEW)") ) { // 신규화면
                    popupViewRfidStockOrders();
                } else { // 조회화면
                    UsDlgSimple.build(root).setMsg(R.string.msg_cannot_change_indication_date).show();
                }
            }
        });
        etInspType.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inspection type is likewise fixed once a bill has been loaded.
                if ( etBill.getText().equals("(NEW)") ) { // 신규화면
                    popupRfidStockCodes();
                } else { // 조회화면
                    UsDlgSimple.build(root).setMsg(R.string.msg_cannot_change_taking_type).show();
                }
            }
        });
        rgRowFilter.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Before the stock is downloaded there is nothing on the server to filter, so the
                // change is ignored.
                if ( downloadStock == false ) return; // 다운로드 받지 않은 경우

                // A filter change restarts paging at the first 100 rows, and totals and grid are
                // fetched again with the new YN_EQUALS.
                wmsInventoryMst = getWmsInventoryMst();
                frontStartIndex = 0;
                lastStartIndex = 100;

                // 전체 List Count
                WmsInventoryService.getWmsInventoryDetTotal(Form_Wms_Inventory_Regist_New.this.root,wmsInventoryMst, jsonElement -> {
                    if (jsonElement != null) {
                        counterView.setConfirmCnt(Rest.getInt(jsonElement, "TOTAL_QTY"));
                        footerStyleTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QT_COUNT"))); // 제품수
                        footerRealStockTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QT_STOCK"))); // 실재고 총수량
                        footerLocalStockTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QTY"))); // 입력 총수량
                    }
                });

                // 그리드
                WmsInventoryService.getWmsInventoryDets(Form_Wms_Inventory_Regist_New.this.root, wmsInventoryMst, 0, 100, jsonArray -> {
                    if (jsonArray != null) {
                        JsonArray rows = jsonArray.getAsJsonArray();
                        // The grid is replaced, not appended to, so earlier pages from the old
                        // filter disappear.
                        wmsInventoryDetList.clear();
                        for (JsonElement je : rows) {
                            WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                            wmsInventoryDet.CD_STYLE = Rest.getString(je, "CD_STYLE");
                            wmsInventoryDet.CD_COLOR = Rest.getString(je, "CD_COLOR");
                            wmsInventoryDet.CD_SIZE = Rest.getString(je, "CD_SIZE");
                            wmsInventoryDet.QT_STOCK = Rest.getInt(je, "QT_STOCK");
                            wmsInventoryDet.QTY = Rest.getInt(je, "QTY");
                            wmsInventoryDet.YN_CHECK = Rest.getString(je, "YN_CHECK");

                            wmsInventoryDetList.add(wmsInventoryDet);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging runs only once scrolling stops. The grid holds a sliding window of rows
                // rather than the whole list.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return;

                wmsInventoryMst = getWmsInventoryMst();
                // At the top edge, the page before the window is loaded and the same number of
                // rows is dropped from the bottom.
                if (!recyclerView.canScrollVertically(-1)) { // Up
                    // Already at offset 0, so there is nothing earlier to load.
                    if (frontStartIndex <= 0) {
                        frontStartIndex = 0;
                        return;
                    }
                    // 그리드
                    WmsInventoryService.getWmsInventoryDets(Form_Wms_Inventory_Regist_New.this.root, wmsInventoryMst, frontStartIndex - count, count, jsonArray -> {
                        if (jsonArray != null) {
                            JsonArray rows = jsonArray.getAsJsonArray();
                            if (rows.size() == 0) {
                                return;
                            }
                            // Both bounds move back by the rows actually returned, e.g. 50 rows
                            // turn window 50..150 into 0..100.
                            frontStartIndex = frontStartIndex - rows.size();
                            lastStartIndex = lastStartIndex - rows.size();
                            // Rows are dropped from the tail first, so the list keeps its length
                            // once the new rows are inserted at the top.
                            int end = wmsInventoryDetList.size() - rows.size();
                            for (int i = wmsInventoryDetList.size() - 1; i >= end; i--) {
                                wmsInventoryDetList.remove(i);
                            }
                            // Inserting at a rising index keeps the new rows at the top in the
                            // server's order.
                            int position = 0;
                            for (JsonElement je : rows) {
                                WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                                wmsInventoryDet.CD_STYLE = Rest.getString(je, "CD_STYLE");
                                wmsInventoryDet.CD_COLOR = Rest.getString(je, "CD_COLOR");
                                wmsInventoryDet.CD_SIZE = Rest.getString(je, "CD_SIZE");
                                wmsInventoryDet.QT_STOCK = Rest.getInt(je, "QT_STOCK");
                                wmsInventoryDet.QTY = Rest.getInt(je, "QTY");
                                wmsInventoryDet.YN_CHECK = Rest.getString(je, "YN_CHECK");
                                wmsInventoryDetList.add(position, wmsInventoryDet);
                                position++;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else if (!recyclerView.canScrollVertically(1)) { // Down
                    // 그리드
                    WmsInventoryService.getWmsInventoryDets(Form_Wms_Inventory_Regist_New.this.root, wmsInventoryMst, lastStartIndex, count, jsonArray -> {
                        if (jsonArray != null) {
                            JsonArray rows = jsonArray.getAsJsonArray();

                            // An empty page means the server has no more rows, so the window stays
                            // where it is.
                            if (rows.size() == 0) {
                                return;
                            }
                            // E.g. window 0..100 with 50 rows returned becomes 50..150.
                            lastStartIndex = lastStartIndex + rows.size();
                            frontStartIndex = frontStartIndex + rows.size();
                            // Removing indexes rows.size()-1 down to 0 drops the first rows.size()
                            // entries. Going downward keeps every remaining index valid while
                            // items are removed.
                            for (int i = rows.size() - 1; i >= 0; i--) {
                                wmsInventoryDetList.remove(i);
                            }
                            for (JsonElement je : rows) {
                                WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                                wmsInventoryDet.CD_STYLE = Rest.getString(je, "CD_STYLE");
                                wmsInventoryDet.CD_COLOR = Rest.getString(je, "CD_COLOR");
                                wmsInventoryDet.CD_SIZE = Rest.getString(je, "CD_SIZE");
                                wmsInventoryDet.QT_STOCK = Rest.getInt(je, "QT_STOCK");
                                wmsInventoryDet.QTY = Rest.getInt(je, "QTY");
                                wmsInventoryDet.YN_CHECK = Rest.getString(je, "YN_CHECK");
                                wmsInventoryDetList.add(wmsInventoryDet);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        });

        setBottomButtonToClear(()->{return true;});
        setBottomButton(R.string.btn_save, button -> {
            // Save applies the same rules as scanning: instruction fields, downloaded stock and,
            // for customer type "9", a chosen inspection type.
            Integer errorMsgRes = validationCheck();
            if (errorMsgRes != null) {
                UsDlgSimple.build(root).setMsg(errorMsgRes).show();
                return;
            }

            // The work count is RFID tags plus barcode quantities, e.g. a product with 2 tags and
            // qty 3 adds 5. It also sets the size of the progress dialog.
            int totalCount = 0;
            for (String key : readProductList.keySet()) {
                Product<String> product = readProductList.get(key);
                totalCount += (product.getCodes().size() + product.qty);
            }
            // Nothing scanned since the last load means there is nothing to write.
            if (totalCount == 0) {
                UsDlgSimple.build(root).setMsg(R.string.msg_no_work).show();
                return;
            }

            // The master is captured from the views on the UI thread before the background task
            // reads it.
            wmsInventoryMst = getWmsInventoryMst();
            UsAsyncProgress progress = new UsAsyncProgress(root, getString(R.string.msg_saving), totalCount);
            progress.execute(new UsAsyncProgress.OnAsyncProgressCallback() {
                @Override
                public void doInBackground() throws IOException, UsRetrofit.ResponseException {
                    // 기존 저장된 유아이 제거 한번 저장이 된다면 기저장된 자료는 전부 업데이트 처리 해야 한다.
                    boolean deleteWmsInventoryDets = false;
                    // 기존 저장된 리스트 제거
                    String localBill = StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill(wmsInventoryMst.DT_BILL, wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER).execute();
                    // A local bill already exists for this bill date and order. Its number is
                    // reused and the new detail rows follow its saved ones.
                    if(StringUtils.isNotEmpty(localBill)) {
                        wmsInventoryMst.CD_BILL = localBill; // 로컬 전표번호 생성
                        deleteWmsInventoryDets = true;
                    }
                    else {
                        // No bill exists yet for this date and order, so a fresh local number is
                        // taken for the bill date alone.
                        wmsInventoryMst.CD_BILL = StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill(wmsInventoryMst.DT_BILL).execute();
                    }
                    // 저장된 전표가 없는 경우 마스터 저장
                    if ( !deleteWmsInventoryDets ) {
                        // A new bill writes its master row first. If that fails, rollback() and
                        // wait.postRun() are called and no detail row is written.
                        if (!WmsInventoryService.saveBil(root, wmsInventoryMst)) {
                            rollback();
                            wait.postRun();
                            return;
                        }
                        deleteWmsInventoryDets = false;
                    }

                    // 조사상품 적재: the saved rows stay (a tag among them is refused at the scan),
                    // and the new rows take the line numbers after the highest saved one.
                    int noLine = 0;
                    // E.g. a saved maximum NO_LINE of 4 makes new rows start at 5, while a new
                    // bill starts at 0.
                    if ( deleteWmsInventoryDets ) {
                        noLine = Rest.getInt(StaticQueryService.WMS_INVENTORY_REGIST.getMaxNoLine(wmsInventoryMst.DT_BILL, wmsInventoryMst.CD_BILL).execute(), "NO_LINE") + 1;
                    }
                    // Detail rows are written with an empty server bill number.
                    wmsInventoryMst.CD_SERVERBILL = "";
                    for (String key : readProductList.keySet()) {
                        Product<String> product = readProductList.get(key);
                        // The product's SCS row in the downloaded instruction. Its style, color
                        // and size key the QT_STOCK lookup for every row written for this product.
                        JsonObject viewRfidStockScs = ProductUtil.checkViewRfidStockScs(wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER, product.style, product.color, product.size);

                        if ( product.qty != 0 ) {
                            WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                            wmsInventoryDet.CD_COMPANY = DefSetting.CD_COMPANY;
                            wmsInventoryDet.CD_DEPART = DefSetting.getDepartment();
                            wmsInventoryDet.CD_WAREHOUSE = wmsInventoryMst.CD_WAREHOUSE;
                            wmsInventoryDet.DT_BILL = wmsInventoryMst.DT_BILL;
                            wmsInventoryDet.CD_BILL = wmsInventoryMst.CD_BILL;
                            wmsInventoryDet.CD_SERVERBILL = wmsInventoryMst.CD_SERVERBILL;
                            wmsInventoryDet.TP_INVENTORY = wmsInventoryMst.TP_INVENTORY;
                            wmsInventoryDet.NO_LINE = DefCommon.formatDecimalStr(noLine, 3);
                            wmsInventoryDet.CD_STYLE = product.style;
                            wmsInventoryDet.CD_COLOR = product.color;
                            wmsInventoryDet.CD_SIZE = product.size;
                            wmsInventoryDet.CD_UID = "";

                            // When the local SCS view has no stock row for the product, the line
                            // is written with QT_STOCK 0.
                            JsonElement jsonElement = StaticQueryService.VIEW_RFID_STOCK_SCS.getQtStock(wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER, Rest.getString(viewRfidStockScs, "CD_STYLE"), Rest.getString(viewRfidStockScs, "CD_COLOR"), Rest.getString(viewRfidStockScs, "CD_SIZE")).execute();
                            if ( jsonElement != null ) {
                                int qtStock = Rest.getInt(jsonElement, "QT_STOCK");
                                wmsInventoryDet.QT_STOCK = qtStock;
                            }else {
                                wmsInventoryDet.QT_STOCK = 0;
                            }
                            wmsInventoryDet.QTY = product.qty;
                            // A failed insert stops the loop through rollback() and
                            // wait.postRun(), so donePostRun is not reached.
                            if (!StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(wmsInventoryDet).execute()) {
                                rollback();
                                wait.postRun();
                                return;
                            }
                            // Every inserted row takes the next line number, so NO_LINE stays
                            // distinct within the bill even when several rows share a product.
                            noLine++;
                        }
                        List<String> codes = product.getCodes();
                        for (String code : codes) {
                            WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                            wmsInventoryDet.CD_COMPANY = DefSetting.CD_COMPANY;
                            wmsInventoryDet.CD_DEPART = DefSetting.getDepartment();
                            wmsInventoryDet.CD_WAREHOUSE = wmsInventoryMst.CD_WAREHOUSE;
                            wmsInventoryDet.DT_BILL = wmsInventoryMst.DT_BILL;
                            wmsInventoryDet.CD_BILL = wmsInventoryMst.CD_BILL;
                            wmsInventoryDet.CD_SERVERBILL = wmsInventoryMst.CD_SERVERBILL;
                            wmsInventoryDet.TP_INVENTORY = wmsInventoryMst.TP_INVENTORY;
                            wmsInventoryDet.NO_LINE = DefCommon.formatDecimalStr(noLine, 3);
                            wmsInventoryDet.CD_STYLE = product.style;
                            wmsInventoryDet.CD_COLOR = product.color;
                            wmsInventoryDet.CD_SIZE = product.size;
                            // The tag itself goes into CD_UID, which is what later marks this row
                            // as an RFID row.
                            wmsInventoryDet.CD_UID = code;

                            JsonElement jsonElement = StaticQueryService.VIEW_RFID_STOCK_SCS.getQtStock(wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER, Rest.getString(viewRfidStockScs, "CD_STYLE"), Rest.getString(viewRfidStockScs, "CD_COLOR"), Rest.getString(viewRfidStockScs, "CD_SIZE")).execute();
                            if ( jsonElement != null ) {
                                int qtStock = Rest.getInt(jsonElement, "QT_STOCK");
                                wmsInventoryDet.QT_STOCK = qtStock;
                            }else {
                                wmsInventoryDet.QT_STOCK = 0;
                            }
                            // One row per tag, so each tag row carries QTY 1.
                            wmsInventoryDet.QTY = 1;
                            if (!StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(wmsInventoryDet).execute()) {
                                rollback();
                                wait.postRun();
                                return;
                            }
                            noLine++;
                        }
                    }
                    // Reached only after every row has been inserted.
                    donePostRun();
                }
            });
        });
        setBottomButton(R.string.btn_close, button -> {
            // Returns to the initial fragment only after the user confirms.
            UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                    .setMsg(R.string.msg_confirm_close).setNegativeButton().show();
        });
    }

    @Override
    protected void onCustomerDepartChanged() {        //사업장 작업그룹 변경시 호출
        // A change of workplace group resets the screen as on first entry.
        clearAllView();
    }

    @Override
    public boolean initializeScanner(boolean isSetWakeupValues) {
        super.initializeScanner(isSetWakeupValues);

        // The scanner is set up with this menu's option and the project's default filter, and
        // reading is set to continuous.
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        return true;
    }

    @Override
    public void onScannerBarcode(String code) {
        // Scans are refused until validationCheck passes, which includes having downloaded the
        // stock.
        Integer errorMsgRes = validationCheck();
        if ( errorMsgRes != null ) {
            UsToast.show(root, errorMsgRes);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }
        // A 32-character code is handled as an RFID tag even when it arrives through the barcode
        // callback.
        if (code.length() == 32) { // RFID Code 유형으로 들어온 경우
            if ( onScannerRfidcode(code) ) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_RFID);
            }
            else {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
            return;
        }
        // A null or JSON-null result means the code is not a product barcode.
        JsonObject barcode = ProductUtil.convertBarcode(code);
        if (barcode != null && !barcode.isJsonNull()) {
            wmsInventoryMst = getWmsInventoryMst();
            Product<String> product = new Product<>(barcode);

            // Only products found in the downloaded instruction's SCS list can be counted.
            JsonObject json = ProductUtil.checkViewRfidStockScs(wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER, product.style, product.color, product.size);
            if ( json != null && !json.isJsonNull() ) {
                // 등록된 제품 정보 확인
                Product<String> prod = readProductList.get(code);
                if (prod == null) {
                    prod = new Product<>();
                    prod.style = product.style;
                    prod.color = product.color;
                    prod.size = product.size;
                    prod.INFO = code;
                    prod.qty = 1;
                    readProductList.put(code, prod);
                } else {
                    // Repeated barcode scans are allowed, and each one adds one to qty.
                    prod.qty++;
                }
                ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);
                counterView.incrementReadingCnt(1);
            }
            else { // 재고 데이타에 없는 경우
                UsToast.show(root, R.string.msg_not_subject_stock_taking);
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
        }
        else { // 바코드가 아닌 경우
            UsToast.show(root, R.string.msg_scan_only_barcode_product);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
        }
    }

    @Override
    public boolean onScannerRfidcode(String code, String epc) {
        // The epc argument is not used; only the code is checked and counted.
        Integer errorMsgRes = validationCheck();
        if ( errorMsgRes != null ) {
            UsToast.show(root, errorMsgRes);
            return false; // 입력불가
        }
        return onScannerRfidcode(code);
    }

    @Override
    public boolean onScannerRfidcode(String rfidCode) {
        String code = UsCommon.convertTo88Barcode(rfidCode); // 88코드로 변환

        // An accepted tag is exactly 32 characters and converts to a code starting with "88";
        // anything else is reported as an incorrect code.
        if (rfidCode.length() != 32 || code == null || !code.startsWith("88")) {
            UsToast.show(root, R.string.msg_incorrect_code);
            return false;
        }

        JsonObject barcode = ProductUtil.convertBarcode(code);
        if (barcode != null && !barcode.isJsonNull()) {
            wmsInventoryMst = getWmsInventoryMst();
            Product<String> product = new Product<>(barcode);

            JsonObject json = ProductUtil.checkViewRfidStockScs(wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER, product.style, product.color, product.size);
            if ( json != null && !json.isJsonNull() ) {
                // A tag already saved on this bill is refused without a toast by returning false,
                // which the barcode path sounds as a failure.
                Product<String> prod = confirmProductList.get(code);
                if (prod != null) { // 기입력된 RFID 인경우
                    if (prod.containsCode(rfidCode)) {
                        return false;
                    }
                }

                // A tag read twice in this session is refused, so each physical tag is counted
                // once.
                prod = readProductList.get(code);
                if (prod == null) {
                    prod = new Product<>();
                    prod.style = product.style;
                    prod.color = product.color;
                    prod.size = product.size;
                    prod.INFO = code;
                    prod.addCode(rfidCode);
                    readProductList.put(code, prod);
                } else {
                    if (prod.containsCode(rfidCode)) {
                        return false;
                    } else {
                        prod.addCode(rfidCode);
                    }
                }
                // The reading count rises by one per new tag, matching the one row per tag written
                // at save.
                counterView.incrementReadingCnt(1);
                return true;
            }
            else { // 재고 데이타에 없는 경우
                UsToast.show(root, R.string.msg_not_subject_stock_taking);
            }
        }
        else { // 바코드가 아닌 경우
            UsToast.show(root, R.string.msg_invalidate_barcode);
        }
        return false;
    }

    @Override
    protected boolean saveState(JsonObject outState) {
        // These keys pair with restoreState. CDS values are serialized through UsCommon and stored
        // only when present.
        outState.addProperty("rgInspType_getCheckedId", rgInspType.getCheckedId());
        outState.addProperty("dvBill_getDateText", dvBill.getDateText());
        if (etBill.getCDS() != null) {
            outState.addProperty("etBill_getCDS", UsCommon.getSerialize(etBill.getCDS()));
        }
        outState.addProperty("etOrdDate_getText", etOrdDate.getText());
        outState.addProperty("etOrdNum_getText", etOrdNum.getText());
        if (etInspType.getCDS() != null) {
            outState.addProperty("etInspType_getCDS", UsCommon.getSerialize(etInspType.getCDS()));
        }
        return true;
    }

    @Override
    protected void restoreState(JsonObject savedInstanceState) {
        int rgInspTypeCheckedId = DefRest.getInt(savedInstanceState, "rgInspType_getCheckedId");
        String dvBillText = DefRest.getString(savedInstanceState, "dvBill_getDateText");
        String etBillCDS = DefRest.getString(savedInstanceState, "etBill_getCDS");
        String etOrdDateText = DefRest.getString(savedInstanceState, "etOrdDate_getText");
        String etOrdNumText = DefRest.getString(savedInstanceState, "etOrdNum_getText");
        String etInspTypeCDS = DefRest.getString(savedInstanceState, "etInspType_getCDS");

        // The date is restored before the bill so that later reads of dvBill and etBill agree.
        dvBill.setDate(dvBillText);
        if (StringUtils.isNotEmpty(etBillCDS)) {
            CDS cds = (CDS) UsCommon.getDeserialize(etBillCDS);
            etBill.setCDS(cds);
        }
        etOrdDate.setText(etOrdDateText);
        etOrdNum.setText(etOrdNumText);
        if (StringUtils.isNotEmpty(etInspTypeCDS)) {
            CDS cds = (CDS) UsCommon.getDeserialize(etInspTypeCDS);
            etInspType.setCDS(cds);
        }

        // The radio is checked after the fields are restored, so any change listener fired by the
        // check sees the restored bill and order values.
        rgInspType.check(rgInspTypeCheckedId);
    }

    /**
     * Builds a fresh master from the views on every call; nothing is cached between calls except
     * through the wmsInventoryMst assignments.
     */
    final WmsInventoryMst getWmsInventoryMst() {
        WmsInventoryMst master = new WmsInventoryMst();

        // The current customer code is used as the warehouse.
        master.CD_WAREHOUSE = DefSetting.CD_CUSTOMER;
        master.DT_BILL = dvBill.getDateText();
        CDS cds = etBill.getCDS();
        if (cds != null) {
            master.CD_BILL = cds.getCode();
        }
        // TP_INVENTORY is always "2" for customer type "9"; otherwise it is "Z" in inspection-type
        // mode and "3" in instruction mode.
        if (DefSetting.TP_CUSTOMER.equals("9")) {
            master.TP_INVENTORY = "2";
        } else {
            if (rgInspType.getCheckedId() == R.id.rbInspTypeZ) {
                master.TP_INVENTORY = "Z";
            }
            else {
                master.TP_INVENTORY = "3";
            }
        }

        // Without an instruction the order keys fall back to the bill keys: DT_ORDER takes DT_BILL
        // and CD_ORDER takes CD_BILL. A displayed date such as yyyy-MM-dd loses its dashes to
        // become yyyyMMdd.
        if (StringUtils.isEmpty(etOrdDate.getText())) {
            master.DT_ORDER = master.DT_BILL;
        } else {
            master.DT_ORDER = etOrdDate.getText().replace("-", "");
        }
        if (StringUtils.isEmpty(etOrdNum.getText())) {
            master.CD_ORDER = master.CD_BILL;
        } else {
            master.CD_ORDER = etOrdNum.getText();
        }

        cds = etInspType.getCDS();
        if (cds != null) {
            master.TP_ORDER = cds.getCode();
        }

        // 재고조사
        switch (rgRowFilter.getCheckedId()) {
            case R.id.rbRowFilterAll:
                master.YN_EQUALS = "ALL";
                break;
            case R.id.rbRowFilterNotEquals:
                master.YN_EQUALS = "N";
                break;
        }

        return master;
    }

    /**
     * Returns the message resource of the first rule that fails, or null when all pass, so the
     * order of the checks decides which message is shown.
     */
    private Integer validationCheck() {
        if (rgInspType.getCheckedId() == R.id.rbInspType) {
            if ( StringUtils.isEmpty(etOrdDate.getText()) ) {
                return R.string.msg_not_found_indication_date;
            }
            else if ( StringUtils.isEmpty(etOrdNum.getText()) ) {
                return R.string.msg_not_found_indication_number;
            }
        }
        if ( downloadStock == false ) { //스톡을 다운로드 받지 않았다면 스캔하여 재고로 만들 수 없다.
            return R.string.msg_empty_found;
        }
        // Customer type "9" has no instruction, so an inspection type is required instead.
        if (DefSetting.TP_CUSTOMER.equals("9")) {
            if (etInspType.getCDS() == null) {
                return R.string.msg_not_found_taking_type;
            }
        }
        return null;
    }

    private void clearAllView() {
        // Full reset, used on first entry and after a workplace change.
        clearAllView(null);
    }

    /**
     * With null, defaults are reapplied to the mode radio and the row filter. Given a view id,
     * only the bill date is reset before clearView runs.
     */
    private void clearAllView(Integer targetViewId) {
        dvBill.setDate(today);
        if (targetViewId == null) {
            if (DefSetting.TP_CUSTOMER.equals("9")) {
                // Customer type "9" cannot use instruction mode, so the mode radio is fixed on
                // inspection type and hidden.
                rgInspType.check(R.id.rbInspTypeZ);
                rgInspType.setVisibility(View.GONE);
            } else {
                rgInspType.check(R.id.rbInspType);
            }
            rgRowFilter.check(R.id.rbRowFilterAll);
        }
        clearView(targetViewId);
    }

    /**
     * targetViewId decides how much is kept. Null or rgInspType also clears the scanner, order
     * fields and inspection type and reloads the bill number; any other id, such as etInspType,
     * keeps them. In every case counters, downloaded state, scan maps, paging window, grid and
     * footers are reset.
     */
    private void clearView(Integer targetViewId) {
        switch (rgInspType.getCheckedId()) {
            case R.id.rbInspType: // 지시자 조회
                etBill.setTitleWeight(.3f);
                etBill.setButtonEnabled(false);
                btnSearchProduct.setVisibility(View.GONE);
                etOrdDate.setVisibility(View.VISIBLE);
                etOrdNum.setVisibility(View.VISIBLE);
                etInspType.setVisibility(View.VISIBLE);
                etInspType.setButtonEnabled(false);
                break;
            case R.id.rbInspTypeZ: // 조사유형 조회
                etBill.setTitleWeight(.6f);
                etBill.setButtonEnabled(true);
                btnSearchProduct.setVisibility(View.VISIBLE);
                etOrdDate.setVisibility(View.GONE);
                etOrdNum.setVisibility(View.GONE);
                if (DefSetting.TP_CUSTOMER.equals("9")) {
                    etInspType.setVisibility(View.VISIBLE);
                    etInspType.setButtonEnabled(true);
                } else {
                    etInspType.setVisibility(View.GONE);
                    etInspType.setButtonEnabled(false);
                }
                break;
        }

        // The field reset also reaches refreshLocalBill, which reads the just-cleared order fields
        // to choose its query.
        if (targetViewId == null || targetViewId == R.id.rgInspType) {
            ScannerHelper.Clear();
            etOrdDate.setText(null);
            etOrdNum.setText(null);
            etInspType.setCDS(null);
            refreshLocalBill(null);
        }

        // 재고
        counterView.setConfirmCnt(0);
        counterView.setReadingCnt(0);

        // 재고조사
        downloadStock = false;
        // Dropping both maps means scans not yet saved are lost, which is why the radio listener
        // asks before clearing.
        confirmProductList.clear();
        readProductList.clear();
        frontStartIndex = 0;
        lastStartIndex = 100;
        wmsInventoryDetList.clear();
        adapter.notifyDataSetChanged();

        footerStyleTextView.setText("0");
        footerRealStockTextView.setText("0");
        footerLocalStockTextView.setText("0");
    }

    /**
     * Fetches the bill number off the UI thread and writes it into etBill. The optional callback
     * runs afterwards even when the lookup fails, so a chained download always starts after etBill
     * is set.
     */
    private void refreshLocalBill(Action.P0 callbackOnPostExecute) {
        wmsInventoryMst = getWmsInventoryMst();
        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
            @Override
            public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // In instruction mode with both order fields set, getMaxLocalSeq is asked for this
                // bill date and order, so a worked instruction reopens its bill. Otherwise
                // getNewLocalSeq is asked for the bill date alone.
                if (rgInspType.getCheckedId() == R.id.rbInspType && StringUtils.isNotEmpty(wmsInventoryMst.DT_ORDER) && StringUtils.isNotEmpty(wmsInventoryMst.CD_ORDER) ) {
                    return StaticQueryService.WMS_INVENTORY_REGIST.getMaxLocalSeq(wmsInventoryMst.DT_BILL, wmsInventoryMst.DT_ORDER, wmsInventoryMst.CD_ORDER).execute();
                } else {
                    return StaticQueryService.WMS_INVENTORY_REGIST.getNewLocalSeq(wmsInventoryMst.DT_BILL).execute();
                }
            }

            @Override
            protected void onPostExecute(JsonObject result) {
                // Without a bill number the screen cannot work, so after the message the user is
                // sent back to the initial fragment.
                if (result == null || result.isJsonNull()) {
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                            .removeNegativeButton().setMsg(R.string.msg_failed_load_work_number).show();
                } else {
                    CDS cds = new CDS(Rest.getString(result, "CD_BILL"), Rest.getString(result, "DS_BILL")); // 전표번호
                    etBill.setCDS(cds);
                }
                if (callbackOnPostExecute != null) {
                    callbackOnPostExecute.apply();
                }
            }
        });
    }

    // region Popup Views
    private void popupBills() {
        // The master is captured before the dialog, and the list query uses it.
        wmsInventoryMst = getWmsInventoryMst();

        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            @Override
            public void onLayoutInflated(UsDlgListView dlg, UsListView targetListView) {
                targetListView.setAdapter((adapter)->{
                    // This column order fixes the cell indexes read below: 0 bill, 1 bill type, 2
                    // type name, 3 order date, 4 order number, 5 inspection type, 6 its name.
                    adapter.addHeader(Header.COL01, Properties.build(R.string.text_cd_bill, 80))                       // 전표번호
                            .addHeader(Header.COL02, Properties.build(R.string.text_tp_inventory, 0).setVisible(false))            // 전표유형
                            .addHeader(Header.COL03, Properties.build(R.string.text_tp_inventory_name, 80))            // 전표유형명
                            .addHeader(Header.COL04, Properties.build(R.string.text_dt_order, 80).setVisible(false))    // 지시일자
                            .addHeader(Header.COL05, Properties.build(R.string.text_cd_order, 80).setVisible(false))    // 지시번호
                            .addHeader(Header.COL06, Properties.build(R.string.text_tp_order, 0).setVisible(false))                 // 조사유형
                            .addHeader(Header.COL07, Properties.build(R.string.text_tp_order_name, 80))                 // 조사유형명
                            .isHaveFooter(true)
                            .isSelectRow(true);
                });

                WmsInventoryService.getLocalSeqList(root, wmsInventoryMst, jsonElement -> {
                    // A missing or empty result closes the dialog before it is shown and reports
                    // that nothing was found.
                    if ( jsonElement == null || jsonElement.isJsonNull() ) {
                        dlg.dismiss();
                        UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                    } else {
                        JsonArray rows = jsonElement.getAsJsonArray();
                        if ( rows.size() == 0) {
                            dlg.dismiss();
                            UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                        } else {
                            for (JsonElement je : rows) {
                                Row row = targetListView.newRow();

                                row.cell(0).setText(Rest.getString(je, "CD_BILL")); // 전표번호
                                row.cell(1).setText(Rest.getString(je, "TP_INVENTORY")); // 전표유형
                                row.cell(2).setText(Rest.getString(je, "TP_INVENTORY_NAME")); // 전표유형명
                                row.cell(3).setText(Rest.getString(je, "DT_ORDER")); // 지시일자
                                row.cell(4).setText(Rest.getString(je, "CD_ORDER")); // 지시번호
                                row.cell(5).setText(Rest.getString(je, "TP_ORDER")); // 조사유형
                                row.cell(6).setText(Rest.getString(je, "TP_ORDER_NAME")); // 조사유형명
                            }
                            targetListView.notifyDataSetChanged();
                            // The dialog is shown only once rows exist.
                            dlg.setTitle(R.string.text_work_select).show();
                        }
                    }
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView targetListView) {
                Row row = targetListView.getSelectedRow();
                if (row == null) {
                    UsDlgSimple.build(root)
                            .setMsg(R.string.msg_no_selected)
                            .show();
                } else {
                    // eventStop keeps the radio listener from clearing the fields being filled
                    // while the mode is set in code.
                    eventStop = true;
                    String TP_INVENTORY = row.cell(1).getText(); // 전표유형
                    // The bill CDS uses the number as both code and name.
                    CDS cds = new CDS(row.cell(0).getText(), row.cell(0).getText()); // 전표번호
                    etBill.setCDS(cds);
                    cds = new CDS(row.cell(5).getText(), row.cell(6).getText()); // 조사유형
                    etInspType.setCDS(cds);
                    // Bills of type "Z", and every bill of customer type "9", reopen in
                    // inspection-type mode without a download. Other bills reopen in instruction
                    // mode, refill the order fields and download that instruction's stock.
                    if ( TP_INVENTORY.equals("Z") ) {
                        rgInspType.check(R.id.rbInspTypeZ);
                        eventStop = false;
                        clearView(R.id.etInspType);
                    } else if ( DefSetting.TP_CUSTOMER.equals("9") ) {
                        rgInspType.check(R.id.rbInspTypeZ);
                        eventStop = false;
                        clearView(R.id.etInspType);
                    } else {
                        rgInspType.check(R.id.rbInspType);
                        eventStop = false;
                        etOrdDate.setText(row.cell(3).getText()); // 지시일자
                        etOrdNum.setText(row.cell(4).getText()); // 지시번호
                        clearView(R.id.etInspType);
                        // The master is rebuilt after the order fields are set so the instruction
                        // lookup uses them.
                        popupViewRfidStockOrders(wmsInventoryMst = getWmsInventoryMst());
                    }
                }
            }
        });
    }

    private void popupViewRfidStockOrders() {
        popupViewRfidStockOrders(null);
    }

    private void popupViewRfidStockOrders(WmsInventoryMst master) {
        // A master with both order fields looks up that one instruction directly; otherwise the
        // user picks an instruction from a list.
        if (master != null && StringUtils.isNotEmpty(master.DT_ORDER) && StringUtils.isNotEmpty(master.CD_ORDER)) {
            WmsInventoryService.getViewRfidStockOrder(root, master, response -> {
                if(response.isSuccessful()) {
                    ViewRfidStockOrder data = response.body();
                    if ( data == null ) {
                        UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                    }
                    else {
                        etOrdDate.setText(data.ORDDATE);
                        etOrdNum.setText(data.ORDNUM.intValue());
                        etInspType.setCDS(new CDS(data.INSP_TYPE, data.INSP_TYPE_NAME));
                        // The bill number is refreshed first, and the download builds its master
                        // only afterwards, so it uses the reopened or new bill number.
                        refreshLocalBill(() -> {
                            downloadViewRfidStocks(wmsInventoryMst = getWmsInventoryMst());
                        });
                    }
                }
                else {
                    UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                }
            });
        }
        else {
            UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
                @Override
                public void onLayoutInflated(UsDlgListView dlg, UsListView targetListView) {
                    targetListView.setAdapter((adapter)->{
                        // Cells read back are 0 order date, 1 order number, 5 inspection type and
                        // 6 its name; the others are for display only.
                        adapter.addHeader(Header.COL01, Properties.build(R.string.text_orddate, 100))              // 지시일자
                                .addHeader(Header.COL02, Properties.build(R.string.text_ordnum, 80))               // 지시번호
                                .addHeader(Header.COL03, Properties.build(R.string.text_username, 100))           // 사용자
                                .addHeader(Header.COL04, Properties.build(R.string.text_type_shop, 0).setVisible(false))          // 매장구분
                                .addHeader(Header.COL05, Properties.build(R.string.text_type_goods, 0).setVisible(false))        // 상품구분
                                .addHeader(Header.COL06, Properties.build(R.string.text_insp_type, 0).setVisible(false))   // 조사유형
                                .addHeader(Header.COL07, Properties.build(R.string.text_insp_type_name, 120))            // 조사명
                                .addHeader(Header.COL08, Properties.build(R.string.text_date_from, 100))    // 조사기간 시작일
                                .addHeader(Header.COL09, Properties.build(R.string.text_date_to, 100))     // 조사기간 종료일
                                .isHaveFooter(true)
                                .isSelectRow(true);
                    });

                    WmsInventoryService.getViewRfidStockOrders(root, response -> {
                        if (response.isSuccessful()) {
                            List<ViewRfidStockOrder> list = response.body();

                            // An empty list closes the dialog before it is shown.
                            if (list.size() == 0) {
                                dlg.dismiss();
                                UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                            } else {
                                for (ViewRfidStockOrder data : list) {
                                    Row row = targetListView.newRow();

                                    row.cell(0).setText(data.ORDDATE);             // 지시일자
                                    row.cell(1).setText(data.ORDNUM.toString());   // 지시번호
                                    row.cell(2).setText(data.USERNAME);         // 사용자
                                    row.cell(3).setText(data.TYPE_SHOP);        // 매장구분
                                    row.cell(4).setText(data.TYPE_GOODS);       // 상품구분
                                    row.cell(5).setText(data.INSP_TYPE);        // 조사유형
                                    row.cell(6).setText(data.INSP_TYPE_NAME);   // 조사명
                                    row.cell(7).setText(data.DATE_FROM);        // 조사기간 시작일
                                    row.cell(8).setText(data.DATE_TO);          // 조사기간 종료일
                                }
                                targetListView.notifyDataSetChanged();
                                dlg.setTitle(R.string.text_indication_select).show();
                            }
                        } else {
                            dlg.dismiss();
                            UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                        }
                    });
                }

                @Override
                public void onPositiveBtnClick(UsListView targetListView) {
                    Row row = targetListView.getSelectedRow();
                    if (row == null) {
                        UsDlgSimple.build(root)
                                .setMsg(R.string.msg_no_selected)
                                .show();
                    } else {
                        etOrdDate.setText(row.cell(0).getText()); // 지시일자
                        etOrdNum.setText(row.cell(1).getText()); // 지시번호
                        CDS cds = new CDS(row.cell(5).getText(), row.cell(6).getText()); // 조사유형
                        etInspType.setCDS(cds);

                        // The order fields are set before refreshLocalBill so it can find an
                        // existing bill for this instruction. clearView with etInspType then keeps
                        // those fields while dropping old scans and grid rows before the download
                        // starts.
                        refreshLocalBill(() -> {
                            clearView(R.id.etInspType);

                            wmsInventoryMst = getWmsInventoryMst();
                            downloadViewRfidStocks(wmsInventoryMst); // 재고 다운로드
                        });
                    }
                }
            });
        }
    }

    /**
     * Inspection-type picker, reachable on a new bill when the inspection-type field's button is
     * enabled.
     */
    private void popupRfidStockCodes() {
        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            @Override
            public void onLayoutInflated(UsDlgListView dlg, UsListView targetListView) {
                targetListView.setAdapter((adapter)->{
                    adapter.addHeader(Header.COL01, Properties.build(R.string.text_insp_type, 100))            // 조사유형
                            .addHeader(Header.COL02, Properties.build(R.string.text_insp_type_name, 150))      // 조사명
                            .isHaveFooter(true)
                            .isSelectRow(true);
                });

                // Each row carries the type code in cell 0 and its name in cell 1, which the
                // positive button reads back.
                WmsInventoryService.getViewRfidStockCodes(root, response -> {
                    if (response.isSuccessful()) {
                        List<ViewRfidStockCode> list = response.body();

                        if (list.size() == 0) {
                            dlg.dismiss();
                            UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                        } else {
                            for (ViewRfidStockCode data : list) {
                                Row row = targetListView.newRow();
                                row.cell(0).setText(data.TBLCODE);     // 조사유형
                                row.cell(1).setText(data.NAME_KOR);    // 조사명
                            }
                            targetListView.notifyDataSetChanged();
                            dlg.setTitle(R.string.text_indication_select).show();
                        }
                    } else {
                        dlg.dismiss();
                        UsDlgSimple.build(root).setMsg(R.string.msg_empty_found).show();
                    }
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView targetListView) {
                Row row = targetListView.getSelectedRow();
                if (row == null) {
                    UsDlgSimple.build(root)
                            .setMsg(R.string.msg_no_selected)
                            .show();
                } else {
                    CDS cds = new CDS(row.cell(0).getText(), row.cell(1).getText()); // 조사유형
                    etInspType.setCDS(cds);

                    // Choosing a type keeps the bill and other fields but drops scans and grid,
                    // leaving downloadStock false.
                    clearView(R.id.etInspType);
                }
            }
        });
    }

    /**
     * Multi-select product picker with season, class, item, style and color columns. No query
     * fills its rows here.
     */
    private void popupSearchSpecialProducts() {
        UsDlgListView.build(root, new UsDlgListView.OnLayoutInflateListener() {
            @Override
            public void onLayoutInflated(UsDlgListView dlg, UsListView targetListView) {
                targetListView.setAdapter((adapter)->{
                    adapter.addHeader(DefHeader.SEASONAME, Properties.build(R.string.common_season).setType(InputType.TYPE_CLASS_TEXT).setWidth(100).setVisible(true))                             // 시즌
                            .addHeader(DefHeader.CLASS, Properties.build(R.string.common_clazz).setType(InputType.TYPE_CLASS_TEXT).setWidth(80).setVisible(true))                                // 대분류
                            .addHeader(DefHeader.SCLASS, Properties.build(R.string.common_small).setType(InputType.TYPE_CLASS_TEXT).setWidth(80).setVisible(true))                               // 중분류
                            .addHeader(DefHeader.CLRNAME, Properties.build(R.string.common_item).setType(InputType.TYPE_CLASS_TEXT).setWidth(200).setVisible(true))                                // 아이템
                            .addHeader(DefHeader.DSSTYLE, Properties.build(R.string.common_product_style).setType(InputType.TYPE_CLASS_TEXT).setWidth(100).setVisible(true))                            // 스타일
                            .addHeader(DefHeader.DSCOLOR, Properties.build(R.string.common_product_color).setType(InputType.TYPE_CLASS_TEXT).setWidth(100).setVisible(true))                                // 컬러
                            .addHeader(DefHeader.DS_SPEC, Properties.build(R.string.common_product_color_name).setType(InputType.TYPE_CLASS_TEXT).setWidth(100).setVisible(true))                // 컬러명

                            .isHaveFooter(true)
                            .isSelectRow(true)
                            .isMultipleSelection(true);
                });
            }

            @Override
            public void onPositiveBtnClick(UsListView targetListView) {
                List<Row> rowList = targetListView.getSelectedRows();
                if (rowList.isEmpty()) {
                    UsToast.show(root.getBaseContext(), R.string.msg_no_selected);
                    return;
                }

                // The season and color of each selected row are stored at that row's position in
                // the selection list.
                for (int i = 0; rowList.size() > i; i++) {
                    Row row = rowList.get(i);
                    String rowSeason = row.cell(DefHeader.SEASONAME).getText();
                    selectedSeasonList.add(i, rowSeason);

                    String rowItem = row.cell(DefHeader.DSCOLOR).getText();
                    selectedItemList.add(i, rowItem);
                }
            }
        }).setTitle(R.string.common_search_special_product).listenScanner()
                .setPositiveButtonListener(R.string.common_apply).show();
    }

    // 재고불러오기
    private void downloadViewRfidStocks(WmsInventoryMst master) {
            // Shop stock and SCS product info are fetched one after the other, and the local
            // tables are written only when both calls succeed.
            WmsInventoryService.getViewIfRfidSaStockShops(root, master, response -> { // 매장별 재고
                if(response.isSuccessful()) {
                    WmsInventoryService.getViewRfidStockScs(root, master, response2 -> { // SCS 상품정보
                        if(response2.isSuccessful()) {
                            // The progress size is the number of shop stock rows, advanced once
                            // per inserted row.
                            UsAsyncProgress progress = new UsAsyncProgress(root, getString(R.string.msg_downloading), response.body().size());
                            progress.execute(new UsAsyncProgress.OnAsyncProgressCallback() {
                                @Override
                                public void doInBackground() throws IOException, UsRetrofit.ResponseException  {
                                    // The stored shop stock for the master's company and
                                    // department is deleted before the new rows are inserted.
                                    StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.deleteWmsStockShop(master.CD_COMPANY, master.CD_DEPART).execute();
                                    // The SCS rows for this instruction are run as one batch with
                                    // the downloaded list.
                                    StaticQueryService.VIEW_RFID_STOCK_SCS.deleteWmsStockScs(master.DT_ORDER, master.CD_ORDER, master.CD_COMPANY, master.CD_DEPART).executeBatch(response2.body());

                                    for (ViewRfidStockShop info : response.body()) {
                                        StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insertStockshop(info, DefSetting.CD_CUSTOMER, DefSetting.getDepartment()).execute();
                                        progress.next();
                                    }
                                    wait.postRun();
                                    // Saved lines are reloaded on the UI thread after the local
                                    // tables are written. That reload sets downloadStock and fills
                                    // the maps and the grid.
                                    root.runOnUiThread(() -> getWmsInventoryDets(master)); // 저장된 조사내역 조회
                                }
                            });
                        }
                        else {
                            UsDlgSimple.build(root).setMsg(R.string.msg_failed_download).show();
                        }
                    });
                }
                else {
                    UsDlgSimple.build(root).setMsg(R.string.msg_failed_download).show();
                }
            });
    }

    // 재고불러오기
    final void downloadViewRfidStocks(WmsInventoryMst master, List<Product<String>> products) {
        // Inserts every all-shop stock row into the local shop stock table under the current
        // customer and department.
        WmsInventoryService.getViewIfRfidSaStockShopsAll(root, response -> {
            if(response.isSuccessful()) {
                UsAsyncProgress progress = new UsAsyncProgress(root, getString(R.string.msg_downloading), response.body().size());
                progress.execute(new UsAsyncProgress.OnAsyncProgressCallback() {
                    @Override
                    public void doInBackground() throws IOException, UsRetrofit.ResponseException  {
                        for (ViewRfidStockShopAll data : response.body()) {
                            StaticQueryService.VIEW_IF_RFID_SA_STOCK_SHOP.insertStockshopAll(data, DefSetting.CD_CUSTOMER, DefSetting.getDepartment()).execute();
                            progress.next();
                        }

                        wait.postRun();
                    }
                });
            }
            else {
                UsDlgSimple.build(root).setMsg(R.string.msg_failed_download).show();
            }
        });
    }

    /**
     * Resets scan state and fires three independent requests: totals, the full saved detail list
     * and the first grid page. downloadStock turns true only when the full list arrives, so scans
     * are refused until then.
     */
    final void getWmsInventoryDets(WmsInventoryMst master) {
        downloadStock = false;
        confirmProductList.clear();
        readProductList.clear();

        // 전체 List Count
        WmsInventoryService.getWmsInventoryDetTotal(root, master, jsonElement -> {
            if (jsonElement != null) {
                counterView.setConfirmCnt(Rest.getInt(jsonElement, "TOTAL_QTY"));
                counterView.setReadingCnt(0);
                footerStyleTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QT_COUNT"))); // 제품수
                footerRealStockTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QT_STOCK"))); // 실재고 총수량
                footerLocalStockTextView.setText(DefCommon.formatDecimal(Rest.getInt(jsonElement, "QTY"))); // 입력 총수량
            }
        });

        // 조사 리스트
        WmsInventoryService.getWmsInventoryDets(root, master, jsonArray -> {
            if (jsonArray != null) {
                // A null list leaves downloadStock false, which keeps scanning and saving blocked.
                downloadStock = true;
                // 재고리스트 및 조사리스트 분리
                for (JsonElement je : jsonArray.getAsJsonArray()) {
                    String DS_BARCODE = Rest.getString(je, "DS_BARCODE");
                    String CD_UID = Rest.getString(je, "CD_UID");
                    // 재고
                    Product<String> prod = confirmProductList.get(DS_BARCODE);
                    if (prod == null) {
                        prod = new Product<>();
                        prod.style = Rest.getString(je, "CD_STYLE");
                        prod.color = Rest.getString(je, "CD_COLOR");
                        prod.size = Rest.getString(je, "CD_SIZE");
                        prod.INFO = DS_BARCODE;
                        confirmProductList.put(DS_BARCODE, prod);
                    }
                    // A row whose CD_UID equals DS_BARCODE counts as barcode quantity. Any other
                    // CD_UID is taken as an RFID tag and later blocks the same tag at scan time.
                    if ( DS_BARCODE.equals(CD_UID) ) {
                        prod.qty += Rest.getInt(je, "QTY");
                    } else {
                        prod.addCode(CD_UID);
                    }
                }
            }
        });
        // 그리드
        WmsInventoryService.getWmsInventoryDets(root, master, 0, 100, jsonArray -> {
            if (jsonArray != null) {
                JsonArray rows = jsonArray.getAsJsonArray();
                wmsInventoryDetList.clear();
                for (JsonElement je : rows) {
                    WmsInventoryDet wmsInventoryDet = new WmsInventoryDet();
                    wmsInventoryDet.CD_STYLE =  Rest.getString(je, "CD_STYLE");
                    wmsInventoryDet.CD_COLOR =  Rest.getString(je, "CD_COLOR");
                    wmsInventoryDet.CD_SIZE =  Rest.getString(je, "CD_SIZE");
                    wmsInventoryDet.QT_STOCK =  Rest.getInt(je, "QT_STOCK");
                    wmsInventoryDet.QTY =  Rest.getInt(je, "QTY");
                    wmsInventoryDet.YN_CHECK =  Rest.getString(je, "YN_CHECK");

                    wmsInventoryDetList.add(wmsInventoryDet);
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    private List<String> getBarcodeList(){
        return new ArrayList<>(Arrays.asList(new String[0]));
    }
    private List<String> getRfidList() {
        return new ArrayList<>(Arrays.asList(new String[0]));
    }
    // endregion

    // region Local DB Management
    @Override
    public void onUpgradeTable(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables from versions 0 and 1 are dropped and rebuilt, discarding their local rows.
        // getTableVersion reports 2.
        if ( oldVersion == 0 || oldVersion == 1 ) {
            db.execSQL("DROP TABLE VIEW_RFIDSTOCK_SCS");
            db.execSQL("DROP TABLE VIEW_IF_RFID_SA_STOCK_SHOP");
            db.execSQL("DROP TABLE WMS_INVENTORY_MST");
            db.execSQL("DROP TABLE WMS_INVENTORY_DET");

            onCreateTable(db);
        }
    }

    @Override
    public void onCreateTable(net.sqlcipher.database.SQLiteDatabase db) {
        // Local copy of the instruction's products: one row per order date, order number, brand,
        // season and style, color and size.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS VIEW_RFIDSTOCK_SCS" +
                        " (" +
                        "   ORDDATE  TEXT NOT NULL," +
                        "   ORDNUM   TEXT NOT NULL," +
                        "   BRAND    TEXT NOT NULL," +
                        "   SEASON   TEXT NOT NULL," +
                        "   CD_STYLE TEXT NOT NULL," +
                        "   CD_COLOR TEXT NOT NULL," +
                        "   CD_SIZE  TEXT NOT NULL," +
                        "   PRIMARY KEY (ORDDATE, ORDNUM, BRAND, SEASON, CD_STYLE, CD_COLOR, CD_SIZE)" +
                        " )"
        );
        // Shop stock per brand, shop, season and product, with QT_STOCK defaulting to 0.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS VIEW_IF_RFID_SA_STOCK_SHOP" +
                        " (" +
                        "   BRAND        TEXT NOT NULL," +
                        "   CD_SHOP      TEXT NOT NULL," +
                        "   SEASON       TEXT NOT NULL," +
                        "   CD_STYLE     TEXT NOT NULL," +
                        "   CD_COLOR     TEXT NOT NULL," +
                        "   CD_SIZE      TEXT NOT NULL," +
                        "   QT_STOCK     NUMBER DEFAULT 0," +
                        "   PRIMARY KEY (BRAND, CD_SHOP, SEASON, CD_STYLE, CD_COLOR, CD_SIZE)" +
                        " )"
        );
        // YN_TRANS defaults to 'N' for bills saved locally; a later send updates it through
        // updateTrans.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS WMS_INVENTORY_MST (" +
                        " CD_COMPANY \t\tTEXT, " + // 회사코드
                        " CD_DEPART \t\tTEXT, " + // 사업장코드
                        " CD_WAREHOUSE\tTEXT, " + // 창고코드
                        " DT_BILL \t\tTEXT, " + // 작업일자
                        " CD_BILL \t\tTEXT, " + // 전표번호
                        " CD_SERVERBILL\tTEXT, " + // 서버 전표번호
                        " TP_INVENTORY\tTEXT, " + // 조사유형
                        " DS_ZONE\t\t\tTEXT, " + // 해당 존
                        " DT_ORDER \t\tTEXT, " + // 지시일자
                        " CD_ORDER \t\tTEXT, " + // 지시번호
                        " TP_ORDER \t\tTEXT, " + // 조사유형
                        " DS_REMARK\t\tTEXT, " + // 비고사항
                        " DT_ORDERTIME\tTEXT, " +
                        " YN_TRANS\t\tTEXT DEFAULT 'N', " +
                        " DS_TRANS \t\tTEXT, " +
                        " DT_TRANS \t\tTEXT, " +
                        "   CONSTRAINT WMS_INVENTORY_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_WAREHOUSE, DT_BILL, CD_BILL, TP_INVENTORY )" +
                        ")"
        );
        // Barcode rows have an empty CD_UID, so NO_LINE in the key keeps each saved row distinct.
        db.execSQL(
                "CREATE TABLE  IF NOT EXISTS WMS_INVENTORY_DET (" +
                        " CD_COMPANY \t\tTEXT, " + // 회사코드
                        " CD_DEPART \t\tTEXT, " + // 사업장코드
                        " CD_WAREHOUSE\tTEXT, " + // 창고코드
                        " DT_BILL \t\tTEXT, " + // 작업일자
                        " CD_BILL \t\tTEXT, " + // 전표번호
                        " CD_SERVERBILL\tTEXT, " + // 서버 전표번호
                        " TP_INVENTORY\tTEXT, " + // 조사유형
                        " NO_LINE \t\tTEXT, " + // 라인번호
                        " CD_STYLE \t\tTEXT, " + // 스타일 코드
                        " CD_COLOR \t\tTEXT, " + // 컬러 코드
                        " CD_SIZE \t\tTEXT, " + // 사이즈 코드
                        " CD_UID \t\t\tTEXT, " + // UUID
                        " QT_STOCK\t\tNUMERIC, " + // 재고수량
                        " QTY\t\t\t\tNUMERIC, " + // 재고 조사 수량
                        "   CONSTRAINT WMS_INVENTORY_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_WAREHOUSE, DT_BILL, CD_BILL, NO_LINE, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID )" +
                        ")"
        );
    
    }
    // endregion

    @Override
    public void onTransTypeChanged(Context context, Boolean isTransOnline, final UsButton positiveButton, final UsButton negativeButton) {
        // Local mode, meaning null or false, shows both buttons with the negative one labelled
        // delete; online mode hides both.
        if (isTransOnline == null || isTransOnline == false) {
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(R.string.btn_delete);
        } else {
            positiveButton.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getWorkNameRes() {
        return R.string.inventory_inquiry;
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        adapter
        .addHeader(DefHeader.Check)
        .addHeader(DefHeader.YN_TRANS)
        .addHeader(DefHeader.DT_BILL)
        .addHeader(DefHeader.CD_BILL)
        .addHeader(DefHeader.DS_BILL, Properties.build().setVisible(false))
        .addHeader(DefHeader.TP_INVENTORY,Properties.build().setWidth(120))
        .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
        .addHeader(DefHeader.CD_TARGET,Properties.build().setVisible(false))
        .addHeader(DefHeader.DS_TARGET,Properties.build().setVisible(false))
        .addHeader(DefHeader.QT, Properties.build().setWidth(80))  // 재고 조사수량
        .addHeader(DefHeader.DT_TRANS)
        .addHeader(DefHeader.DS_TRANS)
        .isHaveFooter(true);
    }
    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView targetListView, String fromDate, String toDate, Boolean isTransOnline) throws IOException {
        // Online lists come from the server and are always marked as sent. Local lists come from
        // the local tables with their own flag.
        if (isTransOnline) { // 온라인
            Response<UsList<Bill<Info_DsStyleQty>>> result = Rest.USUNG_WMS.getWmsInventoryBillList(fromDate, toDate).execute();
            if (!result.isSuccessful()) {
                return false;
            }
            for (Bill<Info_DsStyleQty> bill : result.body()) {
                Row row = targetListView.newRow();

                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                // onTransSendButtonClicked reads the DS_BILL column back and sends it as TP_BILL.
                row.cell(DefHeader.DS_BILL).setText(bill.TP_BILL);          //전표유형
                row.cell(DefHeader.TP_INVENTORY).setText(bill.DS_BILL);     //전표유형명
                row.cell(DefHeader.DT_TARGET).setText(bill.DT_TARGET);
                row.cell(DefHeader.CD_TARGET).setText(bill.CD_TARGET);
                row.cell(DefHeader.DS_TARGET).setText(bill.DS_TARGET);

                row.cell(DefHeader.QT).setIntText(bill.INFO.QTY);
                row.cell(DefHeader.DT_TRANS).setText(bill.DT_TRANS);

                row.cell(DefHeader.DS_TRANS).setText("");
            }
        } else { // 로컬
            for (JsonElement je : StaticQueryService.WMS_INVENTORY_REGIST.getTransList(fromDate, toDate, isTransOnline).execute()) {
                Row row = targetListView.newRow();

                row.cell(DefHeader.YN_TRANS).setText(je, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(je, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(je, "CD_BILL");
                row.cell(DefHeader.DS_BILL).setText(je, "TP_BILL");
                row.cell(DefHeader.TP_INVENTORY).setText(je, "DS_BILL");
                row.cell(DefHeader.DT_TARGET).setText(je, "DT_ORDER");
                row.cell(DefHeader.CD_TARGET).setText(je, "CD_ORDER");
                row.cell(DefHeader.DS_TARGET).setText(je, "DS_ORDER");
                row.cell(DefHeader.QT).setText(je, "QTY");
                row.cell(DefHeader.DT_TRANS).setText(je, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(je, "DS_TRANS");
            }
        }
        return true;
    }

    @Override
    public JsonObject getTransStatus(String fromDate, String toDate) {
        // When the server call fails, the local counts are returned unchanged; otherwise two
        // server counts are added.
        JsonObject res = StaticQueryService.WMS_INVENTORY_REGIST.getTransStatus(fromDate, toDate).execute();
        Response<List<Integer>> result = null;
        try {
            result = Rest.USUNG_WMS.getWmsInventoryConfirmStatus(fromDate, toDate).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if ( result != null && result.isSuccessful() ) {
            List<Integer> status = result.body();
            // Index 1 of the server list is stored as sent and index 0 as confirmed.
            res.addProperty("QT_TRANS_YES", status.get(1)); // 전송완료
            res.addProperty("QT_TRANS_CONFIRM", status.get(0));
        }
        return res;
    }


    @Override
    public boolean onTransSendButtonClicked(Context context, RowList rows) throws IOException {
        // One request carries every selected bill with its grouped details. Each bill's
        // instruction SCS list is stored under the key DT_BILL followed directly by CD_BILL.
        InventoryTransRequest request = new InventoryTransRequest();
        request.requestLocalBillList = new UsList<>();
        request.requestLocalRfidStockScsMap = new HashMap<>();

        for (Row row : rows) {
            // The displayed date loses its dashes to match the local key.
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText().replace("-", "");
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();
            String DS_BILL = row.cell(DefHeader.DS_BILL).getText();
            String DT_TARGET = row.cell(DefHeader.DT_TARGET).getText();
            String CD_TARGET = row.cell(DefHeader.CD_TARGET).getText();
            String DS_TARGET = row.cell(DefHeader.DS_TARGET).getText();

            Bill<UsList<Sscs<Info_ListQty<Uid>>>> bill = new Bill<>(new UsList<>());
            bill.DT_BILL = DT_BILL;
            bill.CD_BILL = CD_BILL;
            bill.TP_BILL = DS_BILL;
            bill.DT_TARGET = DT_TARGET;
            bill.CD_TARGET = CD_TARGET;
            bill.DS_TARGET = DS_TARGET;

            List<ViewRfidStockScs> scsList = new ArrayList<>();
            // The instruction comes from the target columns, which hold DT_ORDER and CD_ORDER for
            // local rows.
            for (JsonElement je : StaticQueryService.VIEW_RFID_STOCK_SCS.getDetail(DT_TARGET, CD_TARGET).execute()) {
                ViewRfidStockScs viewRfidStockScs = new ViewRfidStockScs();
                viewRfidStockScs.SEASON = Rest.getString(je, "SEASON");
                viewRfidStockScs.CD_STYLE = Rest.getString(je, "CD_STYLE");
                viewRfidStockScs.CD_COLOR = Rest.getString(je, "CD_COLOR");
                viewRfidStockScs.CD_SIZE = Rest.getString(je, "CD_SIZE");
                scsList.add(viewRfidStockScs);
            }
            request.requestLocalRfidStockScsMap.put(DT_BILL+CD_BILL, scsList);

            for (JsonElement je : StaticQueryService.WMS_INVENTORY_REGIST.getDetail(DT_BILL, CD_BILL).execute()) {
                Sscs<Info_ListQty<Uid>> sscs = new Sscs<>(je);
                Sscs<Info_ListQty<Uid>> finalSscs = sscs;
                // Detail rows are grouped by SEQ, style, color and size, and the first row of a
                // group becomes its entry with a new quantity holder. E.g. a barcode row with QTY
                // 3 and two tag rows of the same product give QTY 5 and a uid list of 2.
                Sscs<Info_ListQty<Uid>> sscs4 = bill.INFO.get(sscsApply-> StringUtils.equals(sscsApply.SEQ, finalSscs.SEQ) && StringUtils.equals(sscsApply.CD_STYLE, finalSscs.CD_STYLE) && StringUtils.equals(sscsApply.CD_COLOR, finalSscs.CD_COLOR) && StringUtils.equals(sscsApply.CD_SIZE, finalSscs.CD_SIZE));
                if ( sscs4 == null ) {
                    sscs4 = sscs;
                    sscs4.INFO = new Info_ListQty<>();
                    bill.INFO.add(sscs4);
                }
                sscs4.INFO.QTY += DefRest.getInt(je, "QTY");

                String CD_UID = DefRest.getString(je, "CD_UID");
                // Only tag rows carry a uid; barcode rows add quantity only.
                if (!CD_UID.isEmpty()) {
                    sscs4.INFO.LIST.add(new Uid(je, new Info_Qty(je)));
                }
            }

            request.requestLocalBillList.add((Bill) bill);
        }

        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> result = Rest.USUNG_WMS.postWmsInventoryTrans(request).execute();
        if ( result.isSuccessful() ) {
            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> res = result.body();
            // errorExist starts from the overall flag and is also set by any bill that was not
            // applied. Every bill's local transfer flag and remark are updated either way.
            boolean errorExist = !res.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : res.INFO) {
                if ( bill.INFO.YN_APPLY ) { // 전송완료
                    StaticQueryService.WMS_INVENTORY_REGIST.updateTrans(true, bill.DT_TRANS, bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL, DefSetting.CD_CUSTOMER).execute();
                } else { // 에러
                    errorExist = true;
                    StaticQueryService.WMS_INVENTORY_REGIST.updateTrans(false, "", bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL, DefSetting.CD_CUSTOMER).execute();
                }
            }
            // Returns true only when everything was applied; otherwise the result dialog below is
            // shown and false is returned.
            if ( errorExist == false ) {
                return true;
            }

            // 에러상세 팝업노출
            UsDlgListView.build(context, (dlg, targetListView) -> {
                // The lower list shows the products of whichever bill is selected in the upper
                // list.
                UsListView listView2 = dlg.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                listView2.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)));
                listView2.setAdapter((adapter2)->{
                    adapter2.addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                            .addHeader(DefHeader.CD_PROD)
                            ;
                });
                targetListView.setAdapter((adapter)->{
                    adapter.addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                            .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_cd_bill)
                            .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))
                            .setOnRowSelctedChangeListener((oldRow, selectedRow) -> {
                                listView2.clear();
                                for (Ds_Product<Info_Remark> product : ((Bill<Info_TransProducts<Ds_Product<Info_Remark>>>)selectedRow.getTag()).INFO.PRODUCTS) {
                                    Row r = listView2.newRow();
                                    r.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                    r.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                }
                                listView2.notifyDataSetChanged();
                            })
                            .isSelectRow(true)
                            ;
                });
                for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : res.INFO) {
                    Row row = targetListView.newRow();
                    row.cell(DefHeader.DT_BILL).setText(bill.DT_BILL);
                    row.cell(DefHeader.CD_BILL).setText(bill.CD_BILL);
                    row.cell(DefHeader.DS_TRANS).setText(bill.INFO.DS_REMARK);
                    // The tag lets the selection listener read this bill's products.
                    row.setTag(bill);

                    if ( bill.INFO.YN_APPLY ) {
                        row.setSuccessBackgroundColor();
                    } else {
                        row.setErrorBackgroundColor();
                    }
                }
                targetListView.notifyDataSetChanged();
            }).setTitle(R.string.dlg_title_trans_result).removeNegativeButton().show();
        } else {
            // On a failed response the raw error body text is shown and false is returned.
            UsDlgSimple.build(context).setMsg(result.errorBody().string()).show();
        }
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> rows) throws IOException {
        // Each bill is deleted under the current customer, with the displayed date stripped of
        // dashes to match the stored key.
        for (Row row : rows) {
            String DT_BILL = row.cell(DefHeader.DT_BILL).getText().replace("-", "");
            String CD_BILL = row.cell(DefHeader.CD_BILL).getText();

            StaticQueryService.WMS_INVENTORY_REGIST.delete(DT_BILL, CD_BILL, DefSetting.CD_CUSTOMER).execute();
        }

        return true;
    }

    @Override
    public String getBusinessName() {
        return "WMS_INVENTORY";
    }

    @Override
    public int getTableVersion() {
        return 2;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> rows) throws IOException {
        // Online cancel is not handled here and always reports false.
        return false;
    }

    // 재고조사내역 Adapter
    private class WmsInventoryDetListAdapter  extends RecyclerView.Adapter<WmsInventoryDetListAdapter.ViewHolder> {

        /**
         * The same list instance as the fragment's wmsInventoryDetList, so changes made there
         * appear after notifyDataSetChanged.
         */
        private List<WmsInventoryDet> wmsInventoryDetList;

        public WmsInventoryDetListAdapter(List<WmsInventoryDet> wmsInventoryDetList) {
            this.wmsInventoryDetList = wmsInventoryDetList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_wms_inventory_regist_new_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            WmsInventoryDet model = wmsInventoryDetList.get(position);
            // Rows alternate even and odd colors; checked rows override the color below.
            holder.itemLinearLayout.setBackgroundResource(position % 2 == 0 ? R.color.listview_row_def_decorator_even_background_color : R.color.listview_row_def_decorator_odd_background_color);
            holder.styleTextView.setText(model.CD_STYLE);
            holder.colorTextView.setText(model.CD_COLOR);
            holder.sizeTextView.setText(model.CD_SIZE);
            Integer qtStock = model.QT_STOCK;
            Integer qty = model.QTY;
            holder.realStockTextView.setText(Integer.toString(qtStock));
            holder.localStockTextView.setText(Integer.toString(qty));
            // A row with YN_CHECK "Y" gets the success color when QT_STOCK equals QTY and the
            // error color otherwise. Integer.equals compares values, so 120 and 120 match even
            // outside the small cached range.
            if (model.YN_CHECK.equals("Y")) {
                if (qtStock.equals(qty)) {
                    holder.itemLinearLayout.setBackgroundResource(R.color.listview_row_success_color);
                }
                else {
                    holder.itemLinearLayout.setBackgroundResource(R.color.listview_row_error_color);
                }
            }
        }

        @Override
        public int getItemCount() {
            return wmsInventoryDetList.size();
        }

        public class ViewHolder  extends RecyclerView.ViewHolder {

            /**
             * Each holder looks up its six views once in the constructor and reuses them across
             * binds.
             */
            public LinearLayout itemLinearLayout;
            public TextView styleTextView;
            public TextView colorTextView;
            public TextView sizeTextView;
            public TextView realStockTextView;
            public TextView localStockTextView;

            public ViewHolder(View itemView) {
                super(itemView);
                itemLinearLayout = itemView.findViewById(R.id.itemLinearLayout);
                styleTextView = itemView.findViewById(R.id.styleTextView);
                colorTextView = itemView.findViewById(R.id.colorTextView);
                sizeTextView = itemView.findViewById(R.id.sizeTextView);
                realStockTextView = itemView.findViewById(R.id.realStockTextView);
                localStockTextView = itemView.findViewById(R.id.localStockTextView);
            }
        }
    }

}
