/*
 * Runs a shop stock-taking screen that gathers barcode and RFID reads, checks each read against
 * the chosen stock-taking order or a target product list, and saves the reads as a locally stored
 * bill that is later sent to the server. The header comes from the inspection-type radio group,
 * the order and type popups and the work-number field; refreshLocalBill fills in the work number,
 * and downloadViewRfidStocks and getShopInventoryDets load the reference stock and the rows
 * already saved. Scanner callbacks validate each read and add it to readProductList. The save
 * button writes, through saveMethod, only the reads that are not already in confirmProductList,
 * then reloads the saved rows into a paged RecyclerView list. The OnlineCheckableLocalWork methods
 * at the end list, send, delete, age out and reconcile the stored bills for shared transmission
 * screens.
 */
package com.ixmenex.fnf.form;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.form.Form_Def_Cmn_Trans;
import com.ixmenex.common.form.OnlineCheckableLocalWork;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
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
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.InventoryTransRequest;
import com.ixmenex.fnf.model.ShopInventoryDet;
import com.ixmenex.fnf.model.ShopInventoryMst;
import com.ixmenex.fnf.model.StockSnapShot;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockCode;
import com.ixmenex.fnf.model.ViewRfidStockOrder;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.utils.UsCommon;
import com.ixmenex.fnf.webservice.Rest;
import com.ixmenex.fnf.webservice.ShopInventoryService;
import com.ixmenex.fnf.webservice.model.ApplyBill;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Besides the stock-taking screen itself, the interface methods near the end serve shared
 * transmission and work-check screens, using the SHOP_INVENTORY_MST and SHOP_INVENTORY_DET tables
 * that onCreateTable creates and saveMethod fills.
 */
@LayoutById(R.layout.form_shop_inventory_regist_new)
public class Form_Shop_Inventory_Regist_New extends AbstAnnotationSubMenuFragment implements OnlineCheckableLocalWork, ConfirmCloseable {

    /* ************************************************************************************************ */
    /* VIEWE VARIABLE */
    /* ************************************************************************************************ */

    @ViewById(R.id.rgInspType)
    private UsRadioGroup rgInspType;

    @ViewById(R.id.dvBill)
    private UsDateView dvBill;

    @ViewById(R.id.etBill)
    private UsEditText etBill;

    @ViewById(R.id.btnSearchProduct)
    private UsButton btnSearchProduct;

    @ViewById(R.id.counterView)
    UsCountView2 counterView;

    @ViewById(R.id.rgRowFilter)
    private UsRadioGroup rgRowFilter;

    @ViewById(R.id.etOrdDate)
    private UsEditText etOrdDate;

    @ViewById(R.id.etOrdNum)
    private UsEditText etOrdNum;

    @ViewById(R.id.etInspType)
    private UsEditText etInspType;

    @ViewById(R.id.footerStyleTextView)
    private TextView footerStyleTextView;

    @ViewById(R.id.footerRealStockTextView)
    private TextView footerRealStockTextView;

    @ViewById(R.id.footerLocalStockTextView)
    private TextView footerLocalStockTextView;

    @ViewById(R.id.recyclerView)
    private RecyclerView recyclerView;

    //재고실사리스트
    private int frontStartIndex = 0;
    /**
     * Paging window over the server's detail rows: frontStartIndex is the offset of the first row
     * held in shopInventoryDetList, and lastStartIndex is the offset of the next row to fetch
     * below it. The first page is 100 rows from offset 0. Example: after one bottom fetch of 50
     * rows, front becomes 50 and last becomes 150, and the list holds rows 50 to 149.
     */
    private int lastStartIndex = 100;
    /**
     * Rows requested per scroll step. The window keeps its size because each fetch drops as many
     * rows from the other end as it receives.
     */
    private int count = 50;

    /**
     * Header values for the current bill. getShopInventoryMst rebuilds it from the screen before
     * most server and database calls, so it reflects the fields at the time of each call rather
     * than being kept in step with every edit.
     */
    ShopInventoryMst shopInventoryMst = new ShopInventoryMst();


    /**
     * recyclerview 사용 부분
     */
    private List<ShopInventoryDet> shopInventoryDetList = new ArrayList<>();
    /**
     * The adapter keeps a reference to this same list object, so the code changes
     * shopInventoryDetList in place and then notifies the adapter instead of handing it a new
     * list.
     */
    private ShopInventoryDetListAdapter adapter = new ShopInventoryDetListAdapter(shopInventoryDetList);

    /**
     * Every RFID code already handled, whether it was accepted, was already saved or failed the
     * order check. Repeated reads of such a tag return early, before any conversion or server
     * lookup.
     */
    private HashSet<String> mProcessedRfidSet = new HashSet<>();
    /**
     * Style+color+size keys that have already passed the order check, so that lookup runs once per
     * product rather than once per tag.
     */
    private HashSet<String> mValidProductSet = new HashSet<>();

    /**
     * Today's date as yyyyMMdd, fixed when the fragment is created; clearAllView resets the bill
     * date to this value.
     */
    String today = new SimpleDateFormat("yyyyMMdd", Locale.KOREA).format(new Date());
    List<String> selectedSeasonList = new ArrayList<>();
    List<String> selectedItemList = new ArrayList<>();

    //단품재고 상태값
    boolean downloadStock = false;

    /**
     * Products already saved for the current bill, keyed by the DS_BARCODE value of the detail
     * rows. RFID codes go into each product's code set and BARCODE rows add to its qty.
     * getShopInventoryDets fills it, and the scan and save paths use it to skip reads that are
     * already stored.
     */
    Map<String, Product<String>> confirmProductList = new HashMap<>();

    /**
     * Reads made since the last load, keyed by the scanned barcode or by the barcode derived from
     * an RFID code. saveMethod writes only the part of each entry that is not in
     * confirmProductList.
     */
    Map<String, Product<String>> readProductList = new HashMap<>();
    /**
     * Raw codes accepted by onScannerRfidcodeDuvetica. They become products only when saving,
     * through one server lookup per code.
     */
    UsList<String> mReadDuveticaUidList = new UsList<>();

    /**
     * Set while the code checks rgInspType itself, so the radio group's listener returns at once
     * instead of prompting or resetting.
     */
    private boolean eventStop = false;
    /**
     * True after a successful save. While it is set, each reload of the detail list sorts the rows
     * by NO_SORT.
     */
    private boolean isSaved = false;

    /**
     * Set by getStockSnapShot. For TP_CUSTOMER 9, scans are checked against the target products
     * only while this is true.
     */
    boolean isClickedTarget = false;
    /**
     * Guards the scroll loader. It is set when a page request starts and cleared 500 ms later, so
     * a burst of scroll-state events at the end of the list starts only one request.
     */
    private boolean isScrolled = false;

    /**
     * Kept as a field so clearView can show it only in rbInspTypeZ mode for TP_CUSTOMER 9.
     */
    private Button loadSnapShotButton;

    //특정상품 (스타일별 컬러+사이즈)
    HashSet<String> mColorSizeSet;
    /**
     * Products allowed for scanning: each style maps to a set of color+size strings built by
     * setTargetProduct, and null means no selection. mColorSizeSet is a scratch reference into
     * this map that every check and insert overwrites.
     */
    HashMap<String, HashSet<String>> mTargetMap;

    @Override
    public Collection getCollection() {
        // Returns the live detail list rather than a copy, so the caller sees later changes to it.
        return shopInventoryDetList;
    }

    /**
     * Creates the bottom buttons, resets the screen, then attaches listeners for the inspection
     * type, bill date, popups, row filter and paged scrolling. clearAllView has to run after
     * loadSnapShotButton exists, because clearView changes that button's visibility.
     */
    @Override
    protected void onAfterViews(View view) {
        super.onAfterViews(view);


        //region [화면구성]
        //초기화버튼
        setBottomButtonToClear(() -> !shopInventoryDetList.isEmpty());
        // Loads the stock snapshot for the chosen inspection type as the allowed product list.
        // clearView shows this button only in rbInspTypeZ mode for TP_CUSTOMER 9.
        loadSnapShotButton = setBottomButton(R.string.btn_load_stock_snap_shot, (View v) -> {
            getStockSnapShot();
        });

        // Discards unsaved reads only. confirmProductList, the detail rows and the bill fields
        // stay. The processed and validated sets are emptied, so the same tags can be read and
        // counted again.
        setBottomButton(R.string.btn_clear, (View v) -> {
            mValidProductSet.clear();
            mProcessedRfidSet.clear();
            readProductList.clear();
            counterView.setReadingCnt(0);
        });

        //저장버튼
        setBottomButton(R.string.btn_save, (v) -> {

            // Save is refused, with the same message a scan would get, while the fields
            // validationCheck requires are missing.
            Integer message = validationCheck();
            if (message != null) {
                UsDlgSimple.build(root)
                        .setMsg(message)
                        .show();
                return;
            }

            //저장할 바코드 카운팅
            int workCount = 0;

            // The progress total is one step per RFID code plus the barcode quantity of each
            // product. Example: a product with 3 tags and qty 2 adds 5 steps.
            for (String barcode : readProductList.keySet()) {

                Product product = readProductList.get(barcode);

                //스캐너_ 바코드 스캔
                workCount += product.getCodeSet().size() + product.qty;
            }

            //특수상품(RFID)
            if (DefSetting.CD_DEPART.equals("V") && !mReadDuveticaUidList.isEmpty()) {
                // For depart V each raw code also adds one step, since each one is written as its
                // own detail row.
                workCount += mReadDuveticaUidList.size();
            }

            if (workCount == 0) {
                UsDlgSimple.build(root)
                        .setMsg(R.string.msg_no_work)
                        .show();
                return;
            }

            // The header is rebuilt here so saveMethod writes the values on screen at the moment
            // of the click.
            shopInventoryMst = getShopInventoryMst();
            UsAsyncProgress progress = new UsAsyncProgress(root, getString(R.string.msg_saving), workCount);

            //특수상품일 때
            if (DefSetting.CD_DEPART.equals("V")) {

                // Filled in the background and read in onPostExecute through this captured
                // reference. doInBackground returns null, and onPostExecute does not use its
                // argument.
                UsList<Sscs> requestTransList = new UsList<>();

                // The lookup needs the server, so without a network nothing is saved and only a
                // toast is shown.
                if (!DefCommon.isNetworkConnected(root)) {
                    UsToast.show(root, "인터넷 연결 상태를 확인해주세요.");
                } else if (mReadDuveticaUidList.isEmpty() && readProductList.isEmpty()) {
                    UsToast.show(root, "변환할 RFID코드가 없습니다.");
                } else if (!mReadDuveticaUidList.isEmpty()) {//Rfid 변환 대상이 있을 때
                    // Each raw code is looked up on the server for its style, color and size.
                    // Codes with no result are dropped and are not saved.
                    UsAsync.execute(root, new UsAsync.OnExecuteCallback<UsList<Sscs>>() {
                        @Override
                        public UsList<Sscs> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            // Any exception ends the lookup loop and is passed on, so a partial
                            // list is not saved.
                            try {
                                for (String uid : mReadDuveticaUidList) {
                                    JsonObject jo = StaticQueryService.STOCK_SCS.getViewRfidStockCodeBarcodeInfo(uid).execute();
                                    if (jo != null) {
                                        Sscs sscs = new Sscs();

                                        sscs.CD_STYLE = Rest.getString(jo, "CD_STYLE");
                                        sscs.CD_COLOR = Rest.getString(jo, "CD_COLOR");
                                        sscs.CD_SIZE = Rest.getString(jo, "CD_SIZE");
                                        sscs.CD_UID = uid;
                                        sscs.QT_STOCK = 0;
                                        sscs.QTY = 1;
                                        requestTransList.add(sscs);
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new IOException(e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(UsList<Sscs> list) {
                            // When no code resolved, nothing is saved on this click, even if
                            // barcode reads exist.
                            if (requestTransList.isEmpty()) {
                                UsToast.show(root, "변환할 RFID코드가 없습니다.");
                            } else {
                                for (Sscs sscs : requestTransList) {
                                    // A resolved code is filed under the key of a saved product
                                    // with the same style, color and size when one exists, so
                                    // saveMethod compares it with that product's saved codes.
                                    // Otherwise it goes under style+color+size.
                                    String key = findConfirmKey(sscs.CD_STYLE, sscs.CD_COLOR, sscs.CD_SIZE);
                                    Product<String> p = readProductList.get(key);
                                    if (p == null) {
                                        p = new Product<>();
                                        p.style = sscs.CD_STYLE;
                                        p.color = sscs.CD_COLOR;
                                        p.size = sscs.CD_SIZE;
                                        p.INFO = key;
                                        readProductList.put(key, p);
                                    }
                                    p.addCodeSet(sscs.CD_UID);
                                }
                                saveMethod(progress);
                            }
                        }
                    });
                } else {
                    // Depart V with only barcode reads skips the lookup and saves directly.
                    saveMethod(progress);
                }
            } //특수상품이 아닐 때
            else {
                saveMethod(progress);
            }

        });

        // Asks before leaving; confirming replaces this screen with the initial fragment.
        setBottomButton(R.string.btn_close, (View v) -> {
            UsDlgSimple
                    .build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                    .setMsg(R.string.msg_confirm_close)
                    .setNegativeButton()
                    .show();
        });
        //endregion
        //region //Event Public
        //초기화
        clearAllView();
        //region //listner 영역
        //실사구분 변경
        rgInspType.setOnCheckedChangeListener((group, checkedId) -> {

            // Set by popupBills while it checks a button itself, or when a cancelled change is
            // put back, so no prompt or bill reset happens.
            if (eventStop) {
                return;
            }

            // For a new bill only clearView runs, which keeps the chosen bill date. In the other
            // branches clearAllView also resets the date to today before clearing.
            if (etBill.getText().equals("(NEW)")) {
                clearView(R.id.rgInspType);
            } else if (readProductList.isEmpty()) {
                clearAllView(R.id.rgInspType);
            } else {

                // Reads already made would be lost, so the reset waits for confirmation. Cancelling
                // puts the previous type back.
                UsDlgSimple.build(root, new AbstListenDialog.OnListenDialogListener() {
                    @Override
                    public void onPositiveBtnClick() {
                        clearAllView(R.id.rgInspType);
                    }

                    @Override
                    public void onNegativeBtnClick() {
                        eventStop = true;
                        // The group has two choices, so the one that is not checkedId is the one
                        // shown before. eventStop keeps this check from opening the prompt again.
                        rgInspType.check(checkedId == R.id.rbInspType ? R.id.rbInspTypeZ : R.id.rbInspType);
                        eventStop = false;
                    }
                })
                        .setMsg(R.string.msg_init_yn2)
                        .setNegativeButton()
                        .show();
            }
        });


        //작업번호 선택 시 날짜 변경시 최대번호 갱신
        dvBill.setOnDateSelectedListener((type, dateText, value) -> {

            // A new bill date needs a new work number, which refreshLocalBill fetches for that
            // date.
            refreshLocalBill(null);
        });

        etBill.setOnButtonClickListener((View v) -> {
            popupBills();
        });

        btnSearchProduct.setOnClickListener((View v) -> {
            popupSearchSpecialProducts();
        });

        setScannerStatusView(counterView);
        recyclerView.setAdapter(adapter);

        //endregion
        //regiion 실사 지시
        etOrdDate.setOnButtonClickListener((View v) -> {
            //작업번호 표시중에는 변경할 수 없음

            if (StringUtils.equals(etBill.getText(), "(NEW)")) {
                // Orders can be chosen only while the bill shows (NEW); an existing bill keeps the
                // order it was saved with.
                popupViewRfidStockOrders();
            } else {
                UsDlgSimple.build(root)
                        .setMsg(R.string.msg_cannot_change_indication_date)
                        .show();
            }
        });

        etInspType.setOnButtonClickListener((View v) -> {
            //작업번호 표시중에는 변경할 수 없음
            if (StringUtils.equals(etBill.getText(), "(NEW)")) {
                // Like the order date, the inspection type can be changed only on a new bill.
                popupRfidStockCodes();
            } else {
                UsDlgSimple.build(root)
                        .setMsg(R.string.msg_cannot_change_taking_type)
                        .show();
            }
        });
        //endregion
        //endregion
        //RowFilter 변경
        rgRowFilter.setOnCheckedChangeListener((group, checkedId) -> {
            // Until the saved details are loaded there is nothing to filter, so the change is
            // ignored.
            if (!downloadStock) {
                return;
            }

            // The rebuilt header carries the new filter choice in YN_EQUALS to both requests
            // below.
            shopInventoryMst = getShopInventoryMst();
            //처음 및 마지막 인덱스 초기화
            frontStartIndex = 0;
            // A filter change restarts paging at the first page of 100 rows.
            lastStartIndex = 100;


            //실사재고 정보 재조회
            ShopInventoryService.getShopInventoryDetTotal(root, shopInventoryMst, element -> {
                if (element != null) {
                    // TOTAL_QTY goes to the confirm counter, and QT_COUNT, QT_STOCK and QTY go to
                    // the three footer totals.
                    counterView.setConfirmCnt(Rest.getInt((JsonElement) element, "TOTAL_QTY"));
                    footerStyleTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QT_COUNT")));
                    footerRealStockTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QT_STOCK")));
                    footerLocalStockTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QTY")));
                }
            });

            //실사재고 상세정보 재조회
            ShopInventoryService.getShopInventoryDets(root, shopInventoryMst, 0, 100, element -> {
                if (element != null) {

                    JsonArray dets = element.getAsJsonArray();

                    // The first page replaces the whole list, which matches the window indices
                    // reset above.
                    shopInventoryDetList.clear();

                    //실사값과 재고값을 비교하기 위한 루프
                    for (JsonElement obj : dets) {
                        // NO_SORT ranks each row for sortAfterSaved: 0 when stock exceeds the
                        // count, 1 when the count exceeds stock, 2 when nothing was counted and 3
                        // when they match. QTY 0 is tested first, so a row with stock 0 and count
                        // 0 gets 2. Example: QT_STOCK 5 and QTY 3 give 0.
                        ShopInventoryDet det = new ShopInventoryDet();

                        det.CD_STYLE = Rest.getString(obj, "CD_STYLE");
                        det.CD_COLOR = Rest.getString(obj, "CD_COLOR");
                        det.CD_SIZE = Rest.getString(obj, "CD_SIZE");
                        det.QT_STOCK = Rest.getInt(obj, "QT_STOCK");
                        det.QTY = Rest.getInt(obj, "QTY");
                        det.YN_CHECK = Rest.getString(obj, "YN_CHECK");

                        //저장할 때 정렬을하기 위한 루프
                        if (det.QTY == 0) det.NO_SORT = 2;
                        else if (det.QT_STOCK > det.QTY) det.NO_SORT = 0;
                        else if (det.QT_STOCK < det.QTY) det.NO_SORT = 1;
                        else det.NO_SORT = 3;

                        //레시피뷰 쪽으로 보내주는 정보
                        shopInventoryDetList.add(det);
                    }
                    // Sorting applies only after a save in this session; otherwise the server's
                    // row order is kept.
                    if (isSaved) {
                        sortAfterSaved();
                    }

                    adapter.notifyDataSetChanged();
                }
            });
        });

        // Sliding-window paging. Reaching the top loads the rows before frontStartIndex and drops
        // as many from the end; reaching the bottom loads rows from lastStartIndex and drops as
        // many from the start.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Rebuilt on every scroll-state change, so page requests use the current filter.
                shopInventoryMst = getShopInventoryMst();

                // canScrollVertically(-1) returning false means the list is at its top. The top
                // case is tested first, so a list too short to scroll is handled as the top.
                if (!recyclerView.canScrollVertically(-1)) {
                    // 스크롤이 최 상단이면
                    if (isScrolled) return;

                    // At offset 0 there is nothing above to load.
                    if (frontStartIndex <= 0) {
                        frontStartIndex = 0;
                    } else {
                        //중복 함수 호출 제거
                        isScrolled = true;

                        // Requests at most count rows ending at frontStartIndex. Example: with
                        // front at 30 and count 50, it asks for 30 rows from offset 0.
                        ShopInventoryService.getShopInventoryDets(root, shopInventoryMst, Math.max(0, frontStartIndex - count), Math.min(count, frontStartIndex), element -> {
                            if (element == null) return;

                            JsonArray dets = element.getAsJsonArray();
                            // An empty page leaves both the indices and the list unchanged.
                            if(dets.size() == 0) return;

                            // Both ends of the window move back by the number of rows received, so
                            // the window keeps its size.
                            frontStartIndex -= dets.size();
                            lastStartIndex -= dets.size();

                            // Removes as many rows from the end of the list as were received,
                            // working from the last index down so the remaining indices stay
                            // valid.
                            int end = shopInventoryDetList.size() - dets.size();
                            for (int i = shopInventoryDetList.size() - 1; i >= end; i--) {
                                shopInventoryDetList.remove(i);
                            }

                            //실사값과 재고값을 비교하기 위한 루프
                            int i = 0;
                            for (JsonElement obj : dets) {
                                ShopInventoryDet det = new ShopInventoryDet();

                                det.CD_STYLE = Rest.getString(obj, "CD_STYLE");
                                det.CD_COLOR = Rest.getString(obj, "CD_COLOR");
                                det.CD_SIZE = Rest.getString(obj, "CD_SIZE");
                                det.QT_STOCK = Rest.getInt(obj, "QT_STOCK");
                                det.QTY = Rest.getInt(obj, "QTY");
                                det.YN_CHECK = Rest.getString(obj, "YN_CHECK");

                                //저장할 때 정렬을하기 위한 루프
                                if (det.QTY == 0) det.NO_SORT = 2;
                                else if (det.QT_STOCK > det.QTY) det.NO_SORT = 0;
                                else if (det.QT_STOCK < det.QTY) det.NO_SORT = 1;
                                else det.NO_SORT = 3;

                                // Inserting at an increasing index places the fetched page at the
                                // top in server order.
                                shopInventoryDetList.add(i, det);
                                i++;
                            }

                            if (isSaved) {
                                sortAfterSaved();
                            }
                            adapter.notifyDataSetChanged();
                        });

                        // The guard is cleared after 500 ms, whether or not the request has
                        // finished by then.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            isScrolled = false;
                        }, 500);
                    }
                } else if (!recyclerView.canScrollVertically(1)) {
                    // 스크롤이 최 하단이면
                    if (isScrolled) return;

                    // Set before the request, so further bottom events during the delay return
                    // early.
                    isScrolled = true;

                    // Fetches up to count rows starting at lastStartIndex.
                    ShopInventoryService.getShopInventoryDets(root, shopInventoryMst, lastStartIndex, count, element -> {
                        if (element == null) return;

                        JsonArray dets = element.getAsJsonArray();
                        if(dets.size() == 0) return;

                        // Both ends of the window move forward by the number of rows received.
                        lastStartIndex += dets.size();
                        frontStartIndex += dets.size();

                        // Removing index i from dets.size()-1 down to 0 deletes the first
                        // dets.size() rows. Example: with 100 rows held and 50 received, rows 0 to
                        // 49 go and the 50 new rows are added at the end.
                        for (int i = dets.size() - 1; i >= 0; i--) {
                            shopInventoryDetList.remove(i);
                        }

                        //실사값과 재고값을 비교하기 위한 루프
                        for (JsonElement obj : dets) {
                            ShopInventoryDet det = new ShopInventoryDet();

                            det.CD_STYLE = Rest.getString(obj, "CD_STYLE");
                            det.CD_COLOR = Rest.getString(obj, "CD_COLOR");
                            det.CD_SIZE = Rest.getString(obj, "CD_SIZE");
                            det.QT_STOCK = Rest.getInt(obj, "QT_STOCK");
                            det.QTY = Rest.getInt(obj, "QTY");
                            det.YN_CHECK = Rest.getString(obj, "YN_CHECK");

                            //저장할 때 정렬을하기 위한 루프
                            if (det.QTY == 0) det.NO_SORT = 2;
                            else if (det.QT_STOCK > det.QTY) det.NO_SORT = 0;
                            else if (det.QT_STOCK < det.QTY) det.NO_SORT = 1;
                            else det.NO_SORT = 3;

                            shopInventoryDetList.add(det);
                        }

                        if (isSaved) {
                            sortAfterSaved();
                        }

                        adapter.notifyDataSetChanged();
                    });

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        isScrolled = false;
                    }, 500);
                }
            }
        });
        //endregion
    }

    /**
     * 파라메터 저장
     *
     * @param asyncProgress
     */
    protected void saveMethod(UsAsyncProgress asyncProgress) {
        // Saves in the background. It deletes and reinserts the master row for DT_BILL and
        // CD_BILL, then inserts detail rows for the reads that are not stored yet. ret[0] holds
        // the master insert result and ret[1] the detail result; onPostExecute checks both and, on
        // success, reloads the saved rows.
        asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<int[]>() {
            @Override
            public int[] doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // ret[0] must be 1 for the master to count as written. If it is not, ret[1] stays
                // 0 and onPostExecute reports the master failure first.
                int[] ret = new int[]{0, 0};

                // Records that at least one BARCODE row was updated rather than inserted, since
                // updates do not count in the insertDetail result. It is an AtomicBoolean because
                // the maker lambda cannot assign a local variable.
                AtomicBoolean IsStockUpdateAnyOne = new AtomicBoolean(false);
                // The master is replaced rather than updated, so each save rewrites TP_INVENTORY
                // and the order fields from the current header.
                StaticQueryService.SHOP_INVENTORY_REGIST.deleteMaster(shopInventoryMst.DT_BILL, shopInventoryMst.CD_BILL, DefSetting.CD_CUSTOMER).execute();

                ret[0] = StaticQueryService.SHOP_INVENTORY_REGIST.insertMaster(maker -> maker
                        .newRow()
                        .add("DT_BILL", shopInventoryMst.DT_BILL)
                        .add("CD_BILL", shopInventoryMst.CD_BILL)
                        .add("CD_SHOP", DefSetting.CD_CUSTOMER)
                        .add("TP_INVENTORY", shopInventoryMst.TP_INVENTORY)
                        .add("DT_ORDER", shopInventoryMst.DT_ORDER)
                        .add("CD_ORDER", shopInventoryMst.CD_ORDER)
                        .add("TP_ORDER", shopInventoryMst.TP_ORDER)
                        .insert()
                ).execute();

                if (ret[0] != 1) {
                    return ret;
                }

                // Detail numbering continues from the highest NO_LINE stored for this bill, so new
                // rows do not repeat line numbers that are part of the detail primary key.
                JsonObject userInfo = StaticQueryService.SHOP_INVENTORY_REGIST.getMaxNoLine(shopInventoryMst.DT_BILL, shopInventoryMst.CD_BILL).execute();

                ret[1] = StaticQueryService.SHOP_INVENTORY_REGIST.insertDetail(maker -> {
                    int noLine = 0;
                    // With no stored rows noLine starts at 0, and the first new row gets 1.
                    if (userInfo != null && !userInfo.isJsonNull()) {
                        noLine = Rest.getInt(userInfo, "NO_LINE");
                    }

                    for (String key : readProductList.keySet()) {

                        Product<String> confirmProduct = confirmProductList.get(key);
                        Product readProduct = readProductList.get(key);


                        // QT_STOCK is written as 0 on every new detail row.
                        Integer qtStock = 0;

                        //Rfid로 찍은 수량
                        for (String codeSet : (HashSet<String>) readProduct.getCodeSet()) {

                            // A code already in the saved product's code set is skipped, so
                            // rereading a saved tag adds nothing. Each new code becomes its own
                            // row with QTY 1 and the code as CD_UID.
                            boolean exists = false;
                            if (confirmProduct != null) {
                                for (String confirmCodeSet : confirmProduct.getCodeSet()) {
                                    if (codeSet.equals(confirmCodeSet)) {
                                        exists = true;
                                        break;
                                    }
                                }
                            }
                            //노라인 증가
                            if (!exists) {
                                maker.newRow()
                                        .add("DT_BILL", shopInventoryMst.DT_BILL)
                                        .add("CD_BILL", shopInventoryMst.CD_BILL)
                                        .add("CD_SHOP", DefSetting.CD_CUSTOMER)
                                        .add("NO_LINE", ++noLine)
                                        .add("CD_STYLE", readProduct.style)
                                        .add("CD_COLOR", readProduct.color)
                                        .add("CD_SIZE", readProduct.size)
                                        .add("CD_UID", codeSet)
                                        .add("QT_STOCK", qtStock)
                                        .add("QTY", 1)
                                        .insert();
                            }
                            // Progress advances for every code, whether it is written or skipped,
                            // to match the total counted before saving.
                            asyncProgress.incrementProgress();
                        }

                        //Barcode로찍은 수량
                        if (readProduct.qty != 0) {
                            // Barcode reads are stored as one BARCODE row per product: inserted
                            // when none is saved yet, otherwise updated to the saved quantity plus
                            // the new one. Example: saved qty 3 and 2 new reads update the row to
                            // 5.
                            if (confirmProduct == null || confirmProduct.qty == 0) {
                                maker.newRow()
                                        .add("DT_BILL", shopInventoryMst.DT_BILL)
                                        .add("CD_BILL", shopInventoryMst.CD_BILL)
                                        .add("CD_SHOP", DefSetting.CD_CUSTOMER)
                                        .add("NO_LINE", ++noLine)
                                        .add("CD_STYLE", readProduct.style)
                                        .add("CD_COLOR", readProduct.color)
                                        .add("CD_SIZE", readProduct.size)
                                        .add("CD_UID", "BARCODE")
                                        .add("QT_STOCK", qtStock)
                                        .add("QTY", readProduct.qty)
                                        .insert();
                            } else {
                                StaticQueryService.SHOP_INVENTORY_REGIST.updateDetail(shopInventoryMst.DT_BILL, shopInventoryMst.CD_BILL, readProduct.style, readProduct.color, readProduct.size, "BARCODE", confirmProduct.qty + readProduct.qty).execute();
                                // Keeps the in-memory saved quantity in step with the updated row.
                                confirmProduct.qty += readProduct.qty;
                                IsStockUpdateAnyOne.set(true);
                            }
                            asyncProgress.incrementProgress();
                        }
                    }
                }).execute();

                // Counts the updates as success, so a save that only updated BARCODE rows is not
                // reported as a detail failure.
                if (IsStockUpdateAnyOne.get()) {
                    ret[1]++;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(int[] ret) {
                // A null result ends without any dialog.
                if (ret == null) {
                    return;
                }

                if (ret[0] != 1) {
                    UsDlgSimple.build(root)
                            .setTitle(R.string.text_notice)
                            .setMsg(R.string.msg_failed_save_master_data)
                            .removeNegativeButton()
                            .show();
                } else if (ret[1] < 1) {
                    UsDlgSimple.build(root)
                            .setTitle(R.string.text_notice)
                            .setMsg(R.string.msg_failed_save_detail_data)
                            .removeNegativeButton()
                            .show();
                } else {
                    // Only a full success sets isSaved and reloads; after a failure the reads stay
                    // in place for another attempt.
                    isSaved = true;

                    if (DefSetting.CD_DEPART.equals("V")) {
                        // The codes for depart V have now been written as detail rows, so they are
                        // dropped and not saved a second time.
                        mReadDuveticaUidList.clear();
                    }

                    // Rewrites the bill field with its code as both code and description before
                    // the header is rebuilt from it.
                    CDS cds = etBill.getCDS();
                    if (cds != null) {
                        etBill.setCDS(new CDS(cds.getCode(), cds.getCode()));
                    }

                    shopInventoryMst = getShopInventoryMst();
                    // The reload clears the read lists and rebuilds confirmProductList from the
                    // saved rows, so later reads of the same tags are recognised as saved.
                    getShopInventoryDets(shopInventoryMst);
                }
            }
        });
    }

    /**
     * A customer or department change resets the whole screen, since the work numbers and product
     * checks depend on them.
     */
    @Override
    protected void onCustomerDepartChanged() {
        clearAllView();
    }

    @Override
    public boolean initializeScanner(boolean status) {
        // After the base setup the scanner is set to continuous reading with the project's default
        // filter.
        super.initializeScanner(status);
        ScannerHelper.Initialize(this, getManutype().getOption(), ProjectManager.onScannerSettingListener().getDefaultFilter());
        ScannerHelper.SetContinousReading(true);
        return true;
    }

    /**
     * Handles one scanned value. A 32-character value goes to the RFID path. Any other value must
     * convert to a product and pass the check for the current mode, and then it adds one to the
     * read quantity for that barcode.
     */
    @Override
    public void onScannerBarcode(String barcode) {

        // Every scan is refused until the fields validationCheck requires are set.
        Integer message = validationCheck();
        if (message != null) {
            UsToast.show(root, message);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }

        // A 32-character value is treated as an RFID code and gets the RFID beep when accepted.
        if (barcode.length() == 32) {
            boolean result = onScannerRfidcode(barcode);
            if (result) {
                ScannerHelper.playSound(SoundHelper.Type.BEEP_RFID);
            } else {
                ScannerHelper.playSound(SoundHelper.Type.FAIL);
            }
            return;
        }

        JsonObject barcodeJson = ProductUtil.convertBarcode(barcode);
        if (barcodeJson == null || barcodeJson.isJsonNull()) {
            UsToast.show(root, R.string.msg_scan_only_barcode_product);
            ScannerHelper.playSound(SoundHelper.Type.FAIL);
            return;
        }

        // Rebuilt so the order check below uses the current order date and number.
        shopInventoryMst = getShopInventoryMst();

        //새로운 객체 생성
        Product<String> product = new Product(barcodeJson);

        // Customers other than TP_CUSTOMER 9 are always checked: against the chosen order's
        // products in rbInspType mode, or against the target products otherwise.
        if (!DefSetting.TP_CUSTOMER.equals("9")) {


            if (rgInspType.getCheckedId() == R.id.rbInspType) {

                //체크
                JsonObject checkViewRfidStockScs = ProductUtil.checkViewRfidStockScs(shopInventoryMst.DT_ORDER, shopInventoryMst.CD_ORDER, product.style, product.color, product.size);
                // A product missing from the order's list is outside this stock-taking and is
                // rejected.
                if (checkViewRfidStockScs == null || checkViewRfidStockScs.isJsonNull()) {
                    UsToast.show(root, R.string.msg_not_subject_stock_taking);
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    return;
                }
            } else {
                // 팝업 선택값에 따른 설정한 특정상품 리스트 검증
                if (mTargetMap == null || mTargetMap.isEmpty()) {
                    // Without a target list the scanner is stopped, so scanning stops until
                    // products are chosen.
                    UsToast.show(root, "특정상품을 선택해주세요.");
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    ScannerHelper.Stop();
                    return;
                } else {
                    // Example: style S1 with color BK and size 95 passes only if the set stored
                    // for S1 contains BK95.
                    mColorSizeSet = mTargetMap.get(product.style);
                    if (mColorSizeSet == null || !mColorSizeSet.contains(product.color + product.size)) {
                        ScannerHelper.playSound(SoundHelper.Type.FAIL);
                        return;
                    }
                }
            }
        } else {
            //특정 상품 체크
            if (mTargetMap != null && !mTargetMap.isEmpty() && isClickedTarget) { //설정한 특정상품
                // For TP_CUSTOMER 9 the target check applies only after a snapshot has been
                // loaded; with no target list every product is accepted.
                mColorSizeSet = mTargetMap.get(product.style);
                if (mColorSizeSet == null || !mColorSizeSet.contains(product.color + product.size)) {
                    UsToast.show(root, "설정한 특정상품에 존재하지 않는 상품입니다.");
                    ScannerHelper.playSound(SoundHelper.Type.FAIL);
                    return;
                }
            }
        }

        // Barcode reads are counted under the raw barcode string, while RFID reads are keyed by
        // the barcode converted from the code.
        Product readProduct = readProductList.get(barcode);

        if (readProduct != null) {
            ++readProduct.qty;
        } else {
            Product<String> p = new Product<>();
            p.style = product.style;
            p.color = product.color;
            p.size = product.size;
            p.INFO = barcode;
            p.qty = 1;
            readProductList.put(barcode, p);
        }

        ScannerHelper.playSound(SoundHelper.Type.BEEP_BARCODE);

        counterView.incrementReadingCnt(1);
    }

    /**
     * Skips tags already handled before validating, so repeated reads of one tag do not repeat the
     * validation toast.
     */
    @Override
    public boolean onScannerRfidcode(String code, String epc) {
        if (mProcessedRfidSet.contains(code)) {
            return false;
        }

        Integer message = validationCheck();
        if (message != null) {
            UsToast.show(root, message);
            return false;
        }

        return onScannerRfidcode(code);
    }

    /**
     * Accepts one RFID code. It converts the code to a barcode starting with 88, skips codes
     * already saved or read, checks the product for the current mode, then adds the code to the
     * product's code set in readProductList. Returns true only when the code is added.
     */
    @Override
    public boolean onScannerRfidcode(String code) {
        if (mProcessedRfidSet.contains(code)) {
            return false;
        }

        if (code.length() != 32) {
            UsToast.show(root, R.string.msg_incorrect_code);
            return false;
        }

        // Codes that do not convert to a barcode starting with 88 are rejected without being
        // marked processed, so they are checked again on the next read.
        String barcode = UsCommon.convertTo88Barcode(code);
        if (barcode == null || !barcode.startsWith("88")) {
            UsToast.show(root, R.string.msg_incorrect_code);
            return false;
        }

        Product<String> confirmProduct = confirmProductList.get(barcode);
        // A code already saved for this bill is marked processed and is not counted again.
        if (confirmProduct != null && confirmProduct.containsCodeSet(code)) {
            mProcessedRfidSet.add(code);
            return false;
        }

        Product<String> readProduct = readProductList.get(barcode);
        if (readProduct != null && readProduct.containsCodeSet(code)) {
            mProcessedRfidSet.add(code);
            return false;
        }

        JsonObject barcodeJson = ProductUtil.convertBarcode(barcode);
        if (barcodeJson == null || barcodeJson.isJsonNull()) {
            UsToast.show(root, R.string.msg_invalidate_barcode);
            return false;
        }

        Product<String> product = new Product<>(barcodeJson);
        // Key for mValidProductSet; for example style S1, color BK and size 95 give S1BK95.
        String key = product.style + product.color + product.size;

        // Built only when missing, unlike the barcode path, which rebuilds the header on each
        // scan.
        if (shopInventoryMst == null) {
            shopInventoryMst = getShopInventoryMst();
        }

        if (!DefSetting.TP_CUSTOMER.equals("9")) {
            if (rgInspType.getCheckedId() == R.id.rbInspType) {
                // A failed order check marks the code processed, so the lookup is not repeated for
                // that tag.
                if (!mValidProductSet.contains(key)) {
                    JsonObject checkViewRfidStockScs = ProductUtil.checkViewRfidStockScs(shopInventoryMst.DT_ORDER, shopInventoryMst.CD_ORDER, product.style, product.color, product.size);
                    if (checkViewRfidStockScs == null || checkViewRfidStockScs.isJsonNull()) {
                        UsToast.show(root, R.string.msg_not_subject_stock_taking);
                        mProcessedRfidSet.add(code);
                        return false;
                    }

                    mValidProductSet.add(key);
                }
            } else {
                // A failed target check does not mark the code processed, so the tag is checked
                // again on its next read.
                if (mTargetMap == null || mTargetMap.isEmpty()) {
                    UsToast.show(root, "특정상품을 선택해주세요.");
                    ScannerHelper.Stop();
                    return false;
                } else {
                    mColorSizeSet = mTargetMap.get(product.style);
                    if (mColorSizeSet == null || !mColorSizeSet.contains(product.color + product.size)) {
                        return false;
                    }
                }
            }
        } else {
            //특정 상품 체크
            if (mTargetMap != null && !mTargetMap.isEmpty() && isClickedTarget) { //설정한 특정상품
                mColorSizeSet = mTargetMap.get(product.style);
                if (mColorSizeSet == null || !mColorSizeSet.contains(product.color + product.size)) {
                    return false;
                }
            }
        }

        if (readProduct == null) {
            Product<String> p = new Product<>();
            p.style = product.style;
            p.color = product.color;
            p.size = product.size;
            p.INFO = barcode;
            p.addCodeSet(code);

            readProductList.put(barcode, p);
        } else {
            readProduct.addCodeSet(code);
        }
        // Marked processed only after it is stored, so any later read of the same tag returns
        // false early.
        mProcessedRfidSet.add(code);

        counterView.incrementReadingCnt(1);

        return true;
    }

    /**
     * Keeps each raw code of the accepted length once. No product check runs here; the codes are
     * resolved only when saving.
     */
    @Override
    public boolean onScannerRfidcodeDuvetica(String code, String epc) {
        if (!UsCommon.isDuveticaCodeLength(code)) {
            return false;
        }

        // contains walks the list, so each read costs a search over all codes read so far.
        if (mReadDuveticaUidList.contains(code)) {
            return false;
        }

        mReadDuveticaUidList.add(code);
        counterView.incrementReadingCnt(1);

        return true;
    }

    /* ************************************************************************************************ */
    /* LIFECYCLE ABSTRACT METHOD */
    /* ************************************************************************************************ */
    @Override
    protected boolean saveState(JsonObject json) {
        // Stores the inspection type, the bill date, the serialized bill and type CDS values, and
        // the order fields, so restoreState can rebuild the header.
        json.addProperty("rgInspType_getCheckedId", rgInspType.getCheckedId());
        json.addProperty("dvBill_getDateText", dvBill.getDateText());
        if (etBill.getCDS() != null) {
            json.addProperty("etBill_getCDS", UsCommon.getSerialize(etBill.getCDS()));
        }
        json.addProperty("etOrdDate_getText", etOrdDate.getText());
        json.addProperty("etOrdNum_getText", etOrdNum.getText());
        if (etInspType.getCDS() != null) {
            json.addProperty("etInspType_getCDS", UsCommon.getSerialize(etInspType.getCDS()));
        }
        return true;
    }

    @Override
    protected void restoreState(JsonObject json) {
        // The CDS values are restored only when their serialized text is present.
        int rgInspType_getCheckedId = DefRest.getInt(json, "rgInspType_getCheckedId");
        String dvBill_getDateText = DefRest.getString(json, "dvBill_getDateText");
        String etBill_getCDS = DefRest.getString(json, "etBill_getCDS");
        String etOrdDate_getText = DefRest.getString(json, "etOrdDate_getText");
        String etOrdNum_getText = DefRest.getString(json, "etOrdNum_getText");
        String etInspType_getCDS = DefRest.getString(json, "etInspType_getCDS");

        dvBill.setDate(dvBill_getDateText);
        if (StringUtils.isNotEmpty(etBill_getCDS)) {
            CDS cds = (CDS) UsCommon.getDeserialize(etBill_getCDS);
            etBill.setCDS(cds);
        }
        etOrdDate.setText(etOrdDate_getText);
        etOrdNum.setText(etOrdNum_getText);
        if (StringUtils.isNotEmpty(etInspType_getCDS)) {
            CDS cds = (CDS) UsCommon.getDeserialize(etInspType_getCDS);
            etInspType.setCDS(cds);
        }
        // The inspection type is checked after the fields have been set.
        rgInspType.check(rgInspType_getCheckedId);
    }

    /* ************************************************************************************************ */
    /* PRIVATE METHOD */
    /* ************************************************************************************************ */

    //실사재고내역 (재고정보)
    final ShopInventoryMst getShopInventoryMst() {
        // Builds a new header from the screen on every call; nothing is cached.
        ShopInventoryMst ret = new ShopInventoryMst();

        ret.DT_BILL = dvBill.getDateText();

        CDS etBill_getCDS = etBill.getCDS();
        if (etBill_getCDS != null) {
            ret.CD_BILL = etBill_getCDS.getCode();
        }

        //재고실사 구분
        if (DefSetting.TP_CUSTOMER.equals("9")) {
            // special client
            ret.TP_INVENTORY = "2";
        } else if (rgInspType.getCheckedId() == R.id.rbInspTypeZ) {
            // 실사대상외
            ret.TP_INVENTORY = "4";
        } else {
            //재고실사
            ret.TP_INVENTORY = "1";
        }

        //실사일자
        if (StringUtils.isEmpty(etOrdDate.getText())) {
            // Without an order date the bill date is used, and without an order number the bill
            // code, so the header always carries order values.
            ret.DT_ORDER = ret.DT_BILL;
        } else {
            // Dashes are removed, so a yyyy-MM-dd text becomes yyyyMMdd.
            ret.DT_ORDER = etOrdDate.getText().replace("-", "");
        }

        //실사번호
        if (StringUtils.isEmpty(etOrdNum.getText())) {
            ret.CD_ORDER = ret.CD_BILL;
        } else {
            ret.CD_ORDER = etOrdNum.getText();
        }

        CDS etInspType_getCDS = etInspType.getCDS();
        if (etInspType_getCDS != null) {
            ret.TP_ORDER = etInspType_getCDS.getCode();
        } else {
            //기본설정 4번
            ret.TP_ORDER = "4";
        }

        //필터 구분
        switch (rgRowFilter.getCheckedId()) {
            // YN_EQUALS is left unset when neither filter button is checked.
            case R.id.rbRowFilterAll:
                ret.YN_EQUALS = "ALL";
                break;
            case R.id.rbRowFilterNotEquals:
                ret.YN_EQUALS = "N";
                break;
        }
        return ret;
    }

    //이 함수를 사용하는 모든 케이스의 사용자 인터랙션은 입력되지 않음을 전제함 먼저 체크해야할 예외처리를 함
    private Integer validationCheck() {
        //실사번호 지정하는데 실사번호 정보값이 안들어왔을 때
        if (rgInspType.getCheckedId() == R.id.rbInspType) {
            // In rbInspType mode both order fields are required, and then the saved details must
            // have been loaded. The message of the first rule that fails is returned.
            if (StringUtils.isEmpty(etOrdDate.getText())) {
                return R.string.msg_not_found_indication_date;
            }
            if (StringUtils.isEmpty(etOrdNum.getText())) {
                return R.string.msg_not_found_indication_number;
            }
        }

        //데이터를 다운로드 받지 않았을 때
        if (!downloadStock && rgInspType.getCheckedId() == R.id.rbInspType) {
            // downloadStock becomes true only when getShopInventoryDets receives its full detail
            // list.
            return R.string.msg_empty_found;
        }

        //실사구분이 재고실사가 아닐 때
        if (DefSetting.TP_CUSTOMER.equals("9")) {
            //실사구분을 선택하지 않았을 때
            if (etInspType.getCDS() == null)
                return R.string.msg_not_found_taking_type;
        }

        // null means every rule passed; otherwise callers show the returned string resource.
        return null;
    }

    //초기화 Even
    private void clearAllView() { //All 삭제
        clearAllView(null);
    }

    /**
     * A null id means a full reset that also sets both radio groups. Any other id keeps the radio
     * groups and only resets the date and everything clearView covers.
     */
    private void clearAllView(Integer cuttenEditViewId) {
        dvBill.setDate(today);

        if (cuttenEditViewId == null) {
            // For TP_CUSTOMER 9 the type is fixed to rbInspTypeZ and the choice is hidden.
            if (DefSetting.TP_CUSTOMER.equals("9")) {//국내 설정
                rgInspType.check(R.id.rbInspTypeZ);//실사구분 정해주기
                rgInspType.setVisibility(View.GONE);
            } else {
                rgInspType.check(R.id.rbInspType);
            }
            rgRowFilter.check(R.id.rbRowFilterAll);
        }

        clearView(cuttenEditViewId);
    }

    /**
     * Sets field visibility for the checked inspection type, then clears counters, the read and
     * saved lists, flags, paging and target products. The bill and order fields are cleared and a
     * new work number fetched only for a full reset or an inspection-type change.
     */
    private void clearView(Integer cuttenEditViewId) { //EditText, Data Clear

        switch (rgInspType.getCheckedId()) {
            //구분=재고실사
            case R.id.rbInspType:
                // rbInspType mode: the bill follows the chosen order, so the bill and type buttons
                // are off and the order fields and row filter are shown.
                etBill.setTitleWeight(0.3f);
                etBill.setButtonEnabled(false);
                btnSearchProduct.setVisibility(View.GONE);
                etOrdDate.setVisibility(View.VISIBLE);
                etOrdNum.setVisibility(View.VISIBLE);
                etInspType.setVisibility(View.VISIBLE);
                etInspType.setButtonEnabled(false);
                rgRowFilter.setVisibility(View.VISIBLE);
                loadSnapShotButton.setVisibility(View.GONE);
                break;

            //구분=실사대상외( TITLE) 이름이 다르다.
            case R.id.rbInspTypeZ:
                // rbInspTypeZ mode: a saved bill can be picked and products searched. The type
                // button and the snapshot button appear only for TP_CUSTOMER 9.
                etBill.setTitleWeight(0.6f);
                etBill.setButtonEnabled(true);
                btnSearchProduct.setVisibility(View.VISIBLE);
                etOrdDate.setVisibility(View.GONE);
                etOrdNum.setVisibility(View.GONE);
                if (DefSetting.TP_CUSTOMER.equals("9")) {
                    etInspType.setVisibility(View.VISIBLE);
                    etInspType.setButtonEnabled(true);
                    rgRowFilter.setVisibility(View.INVISIBLE);
                    loadSnapShotButton.setVisibility(View.VISIBLE);
                } else {
                    etInspType.setVisibility(View.GONE);
                    etInspType.setButtonEnabled(false);
                    rgRowFilter.setVisibility(View.GONE);
                    loadSnapShotButton.setVisibility(View.GONE);
                }

                break;
        }

        //전체 초기화 또는 실사구분일 때 버튼 초기화
        if (cuttenEditViewId == null || cuttenEditViewId == R.id.rgInspType) {
            // ScannerHelper.Clear runs only in this branch, together with the field reset.
            ScannerHelper.Clear();
            etOrdDate.setText(null);
            etOrdNum.setText(null);
            etInspType.setCDS(null);
            // Runs after the order fields are cleared, so the work number is chosen without an
            // order.
            refreshLocalBill(null);
        }

        counterView.setConfirmCnt(0);
        counterView.setReadingCnt(0);

        //리스트
        downloadStock = false;
        confirmProductList.clear();
        readProductList.clear();
        mReadDuveticaUidList.clear();

        //RfidSet
        mProcessedRfidSet.clear();
        mValidProductSet.clear();
        isSaved = false;

        frontStartIndex = 0;    //처음 및 마지막 인덱스 초기화
        lastStartIndex = 100;
        shopInventoryDetList.clear();
        adapter.notifyDataSetChanged();

        footerStyleTextView.setText("0");
        footerRealStockTextView.setText("0");
        footerLocalStockTextView.setText("0");

        //특정 상품(국내) ( 헤더에 입력해야한다. shopInventory)
        if (mTargetMap != null) {
            // Target products are dropped, so a new search or snapshot is needed before target
            // checks apply again.
            mTargetMap = null;
        }

        isClickedTarget = false;
    }

    /**
     * Fetches a work number in the background and shows it in etBill. The callback runs after the
     * field has been set or the failure dialog shown.
     */
    private void refreshLocalBill(Action.P0  callbackOnPostExecute) {
        shopInventoryMst = getShopInventoryMst();

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<JsonObject>() {
            @Override
            public JsonObject doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {

                // With an order in rbInspType mode the work number comes from getMaxLocalSeq for
                // the bill date and order; otherwise it comes from getNewLocalSeq for the date
                // alone.
                if (rgInspType.getCheckedId() == R.id.rbInspType //재고실사 체크 시
                        && StringUtils.isNotEmpty(shopInventoryMst.DT_ORDER)     //Null값 처리
                        && StringUtils.isNotEmpty(shopInventoryMst.CD_ORDER)) {  //Null값 처리
                    return StaticQueryService.SHOP_INVENTORY_REGIST.getMaxLocalSeq(shopInventoryMst.DT_BILL, shopInventoryMst.DT_ORDER, shopInventoryMst.CD_ORDER).execute();
                } else {
                    return StaticQueryService.SHOP_INVENTORY_REGIST.getNewLocalSeq(shopInventoryMst.DT_BILL).execute();
                }
            }

            @Override
            protected void onPostExecute(JsonObject newLocalSeq) {
                if (newLocalSeq != null && !newLocalSeq.isJsonNull()) {
                    String maxCode = Rest.getString(newLocalSeq, "CD_BILL");
                    String maxDescription = Rest.getString(newLocalSeq, "DS_BILL");
                    etBill.setCDS(new CDS(maxCode, maxDescription));
                } else {
                    // Without a work number, confirming the dialog leaves the screen through
                    // replaceInitFragment.
                    UsDlgSimple.build(root, (AbstListenDialog.OnListenDialogListener) () -> root.replaceInitFragment())
                            .removeNegativeButton()
                            .setMsg(R.string.msg_failed_load_work_number)
                            .show();
                }

                if (callbackOnPostExecute != null) {
                    callbackOnPostExecute.apply();
                }
            }
        });
    }

    /**
     * Lists the saved bills for the current header and, on selection, loads the bill code and
     * inspection type into the fields.
     */
    private void popupBills() {

        shopInventoryMst = getShopInventoryMst();

        UsDlgListView
                .build(root, new UsDlgListView.OnLayoutInflateListener() {
                    @Override
                    public void onLayoutInflated(UsDlgListView dialog, UsListView content) {
                        // The hidden columns hold codes that are read back by index on selection:
                        // cell 1 is TP_INVENTORY and cell 5 is TP_ORDER.
                        content.setAdapter(adapter -> adapter
                                .addHeader(Header.COL01, Properties.build(R.string.text_cd_bill, 80))
                                .addHeader(Header.COL02, Properties.build(R.string.text_tp_inventory, 0).setVisible(false))
                                .addHeader(Header.COL03, Properties.build(R.string.text_tp_inventory_name, 80))
                                .addHeader(Header.COL04, Properties.build(R.string.text_dt_order, 80).setVisible(false))
                                .addHeader(Header.COL05, Properties.build(R.string.text_cd_order, 80).setVisible(false))
                                .addHeader(Header.COL06, Properties.build(R.string.text_tp_order, 0).setVisible(false))
                                .addHeader(Header.COL07, Properties.build(R.string.text_tp_order_name, 80))
                                .isHaveFooter(true)
                                .isSelectRow(true)
                        );

                        //작업번호 조회
                        ShopInventoryService.getLocalSeqList(root, shopInventoryMst, element -> {
                            // A null or empty result closes the dialog and shows an empty message;
                            // otherwise the rows are added and the dialog is shown.
                            if (element != null && !element.isJsonNull()) {
                                JsonArray array = element.getAsJsonArray();
                                if (array.size() == 0) {
                                    dialog.dismiss();
                                    UsDlgSimple
                                            .build(root)
                                            .setMsg(R.string.msg_empty_found)
                                            .show();
                                } else {

                                    for (JsonElement data : array) {

                                        Row row = content.newRow();

                                        row.cell(0).setText(Rest.getString(data, "CD_BILL"));
                                        row.cell(1).setText(Rest.getString(data, "TP_INVENTORY"));
                                        row.cell(2).setText(Rest.getString(data, "TP_INVENTORY_NAME"));
                                        row.cell(3).setText(Rest.getString(data, "DT_ORDER"));
                                        row.cell(4).setText(Rest.getString(data, "CD_ORDER"));
                                        row.cell(5).setText(Rest.getString(data, "TP_ORDER"));
                                        row.cell(6).setText(Rest.getString(data, "TP_ORDER_NAME"));
                                    }
                                    content.notifyDataSetChanged();

                                    dialog.setTitle(R.string.text_work_select);
                                    dialog.show();
                                }
                            } else {
                                dialog.dismiss();
                                UsDlgSimple
                                        .build(root)
                                        .setMsg(R.string.msg_empty_found)
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onPositiveBtnClick(UsListView content) {
                        Row row = content.getSelectedRow();

                        if (row == null) {
                            UsDlgSimple
                                    .build(root)
                                    .setMsg(R.string.msg_no_selected)
                                    .show();
                            return;
                        }

                        // eventStop keeps the type listener from prompting or resetting while the
                        // radio is set from the selected bill.
                        eventStop = true;

                        String orderType = row.cell(1).getText();

                        etBill.setCDS(new CDS(row.cell(0).getText(), row.cell(0).getText()));
                        etInspType.setCDS(new CDS(row.cell(5).getText(), row.cell(6).getText()));

                        // A TP_INVENTORY of 4, or any bill for a TP_CUSTOMER 9 customer, switches
                        // to rbInspTypeZ and refreshes the layout, which also empties the read and
                        // saved lists. Other bills leave the radio and the lists as they are.
                        if (orderType.equals("4")) {
                            rgInspType.check(R.id.rbInspTypeZ);
                            eventStop = false;
                            clearView(R.id.etInspType);
                        } else if (DefSetting.TP_CUSTOMER.equals("9")) {//국내 설정
                            rgInspType.check(R.id.rbInspTypeZ);
                            eventStop = false;
                            clearView(R.id.etInspType);
                        }
                        eventStop = false;
                    }
                });
    }

    /**
     * 재고실사지시조회 본사 실사지시
     */
    private void popupViewRfidStockOrders() {
        popupViewRfidStockOrders(null);
    }

    /**
     * With an order date and number in mst, that single order is fetched directly; otherwise a
     * list of orders is offered to pick from. Either way the order fields and type are filled, a
     * work number is fetched, and then the order's reference stock is downloaded.
     */
    private void popupViewRfidStockOrders(final ShopInventoryMst mst) {
        if (mst != null && StringUtils.isNotEmpty(mst.DT_ORDER) && StringUtils.isNotEmpty(mst.CD_ORDER)) {
            ShopInventoryService.getViewRfidStockOrder(root, mst, response -> {
                if (response.isSuccessful()) {
                    ViewRfidStockOrder viewRfidStockOrder = response.body();

                    if (viewRfidStockOrder == null) {
                        UsDlgSimple.build(root)
                                .setMsg(R.string.msg_empty_found)
                                .show();
                    } else {
                        //Info 정보 입력
                        etOrdDate.setText(viewRfidStockOrder.ORDDATE);
                        etOrdNum.setText(viewRfidStockOrder.ORDNUM.intValue(), new Object[0]);

                        //실사구분 //Description 값이 postExcute에서 문제가 되기 때문에 먼저 넣어줌
                        etInspType.setCDS(new CDS(viewRfidStockOrder.INSP_TYPE, viewRfidStockOrder.INSP_TYPE_NAME));

                        // The download waits for the work number, so the header passed to it
                        // carries the new bill code.
                        refreshLocalBill(() -> {
                            shopInventoryMst = getShopInventoryMst();
                            // 실사대상/외 service 호출
                            downloadViewRfidStocks(shopInventoryMst);
                        });
                    }
                } else {
                    UsDlgSimple.build(root)
                            .setMsg(R.string.msg_empty_found)
                            .show();
                }
            });
        } else {
            UsDlgListView
                    .build(root, new UsDlgListView.OnLayoutInflateListener() {
                        @Override
                        public void onLayoutInflated(UsDlgListView dialog, UsListView content) {
                            content.setAdapter(adapter -> adapter
                                    .addHeader(Header.COL01, Properties.build(R.string.text_orddate, 100))
                                    .addHeader(Header.COL02, Properties.build(R.string.text_ordnum, 80))
                                    .addHeader(Header.COL03, Properties.build(R.string.text_username, 100))
                                    .addHeader(Header.COL04, Properties.build(R.string.text_type_shop, 0).setVisible(false))
                                    .addHeader(Header.COL05, Properties.build(R.string.text_type_goods, 0).setVisible(false))
                                    .addHeader(Header.COL06, Properties.build(R.string.text_insp_type, 0).setVisible(false))
                                    .addHeader(Header.COL07, Properties.build(R.string.text_insp_type_name, 120))
                                    .addHeader(Header.COL08, Properties.build(R.string.text_date_from, 100))
                                    .addHeader(Header.COL09, Properties.build(R.string.text_date_to, 100))
                                    .isHaveFooter(true)
                                    .isSelectRow(true)
                            );

                            ShopInventoryService.getViewRfidStockOrders(root, response -> {
                                if (response.isSuccessful()) {
                                    List<ViewRfidStockOrder> list = response.body();

                                    if (list.isEmpty()) {
                                        dialog.dismiss();
                                        UsDlgSimple.build(root)
                                                .setMsg(R.string.msg_empty_found)
                                                .show();
                                    } else {
                                        for (ViewRfidStockOrder data : list) {
                                            Row row = content.newRow();
                                            row.cell(0).setText(data.ORDDATE);
                                            row.cell(1).setText(data.ORDNUM.toString());
                                            row.cell(2).setText(data.USERNAME);
                                            row.cell(3).setText(data.TYPE_SHOP);
                                            row.cell(4).setText(data.TYPE_GOODS);
                                            row.cell(5).setText(data.INSP_TYPE);
                                            row.cell(6).setText(data.INSP_TYPE_NAME);
                                            row.cell(7).setText(data.DATE_FROM);
                                            row.cell(8).setText(data.DATE_TO);
                                        }
                                        content.notifyDataSetChanged();

                                        dialog.setTitle(R.string.text_indication_select);
                                        dialog.show();
                                    }
                                } else {
                                    dialog.dismiss();
                                    UsDlgSimple.build(root)
                                            .setMsg(R.string.msg_empty_found)
                                            .show();
                                }
                            });
                        }

                        @Override
                        public void onPositiveBtnClick(UsListView content) {
                            Row row = content.getSelectedRow();

                            if (row == null) {
                                UsDlgSimple
                                        .build(root)
                                        .setMsg(R.string.msg_no_selected)
                                        .show();
                                return;
                            }

                            //Info 정보 입력
                            etOrdDate.setText(row.cell(0).getText());
                            etOrdNum.setText(row.cell(1).getText());

                            //실사구분
                            etInspType.setCDS(new CDS(row.cell(5).getText(), row.cell(6).getText()));

                            // clearView with etInspType refreshes the layout and empties the lists
                            // without clearing the order fields just set.
                            refreshLocalBill(() -> {
                                //실사대상/부 //finish용
                                clearView(R.id.etInspType);

                                shopInventoryMst = getShopInventoryMst();

                                //실사대상/외 service 호출
                                downloadViewRfidStocks(shopInventoryMst);
                            });
                        }
                    });
        }
    }

    /**
     * 실사구분 가져오기
     */
    private void popupRfidStockCodes() {
        // Lets the user pick an inspection-type code and name into etInspType, then refreshes the
        // layout through clearView, which also empties the read and saved lists.
        UsDlgListView
                .build(root, new UsDlgListView.OnLayoutInflateListener() {
                    @Override
                    public void onLayoutInflated(UsDlgListView dialog, UsListView content) {
                        content.setAdapter(adapter -> adapter
                                .addHeader(Header.COL01, Properties.build(R.string.text_insp_type, 100))
                                .addHeader(Header.COL02, Properties.build(R.string.text_insp_type_name, 150))
                                .isHaveFooter(true)
                                .isSelectRow(true)
                        );


                        //실사구분
                        ShopInventoryService.getViewRfidStockCodes(root, response -> {
                            if (response.isSuccessful()) {
                                List<ViewRfidStockCode> list = response.body();

                                if (list.isEmpty()) {
                                    dialog.dismiss();
                                    UsDlgSimple.build(root)
                                            .setMsg(R.string.msg_empty_found)
                                            .show();
                                } else {
                                    for (ViewRfidStockCode data : list) {
                                        Row row = content.newRow();
                                        row.cell(0).setText(data.TBLCODE);
                                        row.cell(1).setText(data.NAME_KOR);
                                    }
                                    content.notifyDataSetChanged();

                                    dialog.setTitle(R.string.text_indication_select);
                                    dialog.show();
                                }
                            } else {
                                dialog.dismiss();
                                UsDlgSimple.build(root)
                                        .setMsg(R.string.msg_empty_found)
                                        .show();
                            }
                        });
                    }

                    @Override
                    public void onPositiveBtnClick(UsListView content) {
                        Row row = content.getSelectedRow();

                        if (row == null) {
                            UsDlgSimple
                                    .build(root)
                                    .setMsg(R.string.msg_no_selected)
                                    .show();
                            return;
                        }

                        //실사구분
                        etInspType.setCDS(new CDS(row.cell(0).getText(), row.cell(1).getText()));

                        //실사대상/부 //finish용
                        clearView(R.id.etInspType);
                    }
                });
    }

    /**
     * 특정상품 검색 화면 팝업
     */
    private void popupSearchSpecialProducts() {

        // Shows a product list that also listens to the scanner. Applying the selected row loads
        // that one style, color and size as the target products.
        UsDlgListView
                .build(root, new UsDlgListView.OnLayoutInflateListener() {
                    @Override
                    public void onLayoutInflated(UsDlgListView dialog, final UsListView listView) {

                        listView.setAdapter(adapter -> adapter
                                .addHeader(Header.COL01, Properties.build(R.string.text_cd_style, 120))
                                .addHeader(Header.COL02, Properties.build(R.string.text_cd_color, 80))
                                .addHeader(Header.COL03, Properties.build(R.string.text_cd_size, 80))
                                .isHaveFooter(true)
                                .isSelectRow(true));
                    }

                    @Override
                    public void onPositiveBtnClick(UsListView listView) {
                        Row row = listView.getSelectedRow();

                        if (row == null) {
                            UsDlgSimple.build(root)
                                    .setMsg(R.string.msg_no_selected)
                                    .show();
                            return;
                        }

                        Scs scs = new Scs();
                        scs.CD_STYLE = row.cell(0).getText();
                        scs.CD_COLOR = row.cell(1).getText();
                        scs.CD_SIZE = row.cell(2).getText();

                        UsList<Scs> list = new UsList<>();
                        list.add(scs);

                        getSpecialProductStocks(list);
                    }
                })
                .setTitle(R.string.common_search_special_product)
                .listenScanner()
                .setPositiveButtonListener(R.string.common_apply)
                .show();
    }

    /**
     * 특정상품 RFID재고정보 조회
     *
     * @param list
     */
    final void getSpecialProductStocks(UsList<Scs> list) {
        // Replaces mTargetMap with the products the server returns. An empty result sets it back
        // to null and shows a message. isClickedTarget is not changed here.
        ShopInventoryService.getViewIfRfidSaStockShopsAll(root, list, response -> {
            if (response.isSuccessful()) {
                UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_downloading), response.body().size());

                asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Integer>() {
                    @Override
                    public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                        // A new map is made in the background, so earlier targets are discarded.
                        mTargetMap = new HashMap<String, HashSet<String>>();

                        for (ViewIfRfidSaStockShop viewRfid : response.body()) {
                            //실사할 특정상품 등록
                            setTargetProduct(viewRfid.CD_STYLE, viewRfid.CD_COLOR, viewRfid.CD_SIZE);

                            asyncProgress.incrementProgress();
                        }
                        return mTargetMap.size();
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        //등록된 특정상품이 없으면 초기화
                        if (result == null || result == 0) {
                            mTargetMap = null;
                            UsDlgSimple.build(root)
                                    .setMsg(R.string.msg_not_subject_stock_taking)
                                    .show();
                        }
                    }
                });

            } else {
                UsDlgSimple.build(root)
                        .setMsg(R.string.msg_failed_download)
                        .show();
            }
        });
    }

    /** 실사할 상품 셋팅 */
    private void getStockSnapShot() {

        // The snapshot is requested by the inspection-type code, so nothing is fetched until a
        // type is chosen.
        String inspCode = null;

        if (etInspType.getCDS() != null) {
            inspCode = etInspType.getCDS().getCode();
        }

        //구분선택이 안된 경우
        if (StringUtils.isBlank(inspCode)) {
            UsDlgSimple.build(root)
                    .setTitle(R.string.text_notice)
                    .setMsg("조사 구분이 선택되지 않았습니다.")
                    .removeNegativeButton()
                    .show();
        } else {
            // The snapshot rows for the inspection code become the target products.
            ShopInventoryService.getStockSnapShot(root, inspCode, response -> {
                if (response.isSuccessful()) {

                    // inquiry shopInventory ( 체크로직 추가를 위한 shopInventory 정보 바인딩)
                    shopInventoryMst = getShopInventoryMst();

                    // Earlier targets are dropped before the new map is built.
                    if(mTargetMap != null) {
                        mTargetMap = null;
                    }

                    mTargetMap = new HashMap<String, HashSet<String>>();

                    UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_downloading), response.body().size());

                    asyncProgress.execute(new UsAsyncProgress.OnExecuteCallback<Integer>() {
                        @Override
                        public Integer doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                            for (StockSnapShot stockSnapShot : response.body()) {
                                //case : 상품별 제한을 두고 특정 상품을 조사하는 그 상품코드 셋
                                setTargetProduct(stockSnapShot.CD_STYLE, stockSnapShot.CD_COLOR, stockSnapShot.CD_SIZE);
                                // Set for each row, so it is true whenever at least one row was
                                // returned.
                                isClickedTarget = true;

                                asyncProgress.incrementProgress();
                            }
                            return mTargetMap.size();
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            // No rows means no targets, so the map and the flag are both reset.
                            if (result == null || result == 0) {
                                UsToast.show(root,  "해당 실사번호로 입력된 실사 상품이 없습니다.");
                                mTargetMap = null;
                                isClickedTarget = false;
                            } else {
                                UsToast.show(root, "로컬 DB 실사 진행 중");
                            }
                        }
                    });

                } else {
                    UsDlgSimple.build(root)
                            .setMsg(R.string.msg_failed_download)
                            .show();
                }
            });
        }
    }

    /** 실사할 상품 선정 로직 */
    final void setTargetProduct(String style, String color, String size) {
        // Adds color+size to the set for the style, creating the set on first use; mTargetMap must
        // already exist. Example: S1/BK/95 then S1/WH/95 map S1 to BK95 and WH95. A repeated
        // product is absorbed by the set.
        mColorSizeSet = mTargetMap.get(style);

        if (mColorSizeSet == null) {
            mColorSizeSet = new HashSet<String>();
            mTargetMap.put(style, mColorSizeSet);
        }
        mColorSizeSet.add(color + size);
    }

    /** RFID재고 정보 조회 */
    private void downloadViewRfidStocks(ShopInventoryMst mst) {

        // Both downloads must succeed. DownloadStockCallback replaces this order's SCS rows and the
        // shop stock table, then reloads the details. Progress counts only the shop stock list.
        ShopInventoryService.getViewIfRfidSaStockShops(root, mst, response -> {
            // The second request starts only after the first one succeeds; a failure at either
            // step shows the download-failure message.
            if (response.isSuccessful()) {
                //지시서 상세정보 조회
                ShopInventoryService.getViewRfidStockScs(root, mst, response2 -> {
                    if (response2.isSuccessful()) {
                        // 다운로드 프로그레스 표시
                        UsAsyncProgress asyncProgress = new UsAsyncProgress(root, getString(R.string.msg_downloading), response.body().size());

                        asyncProgress.execute(new DownloadStockCallback(Form_Shop_Inventory_Regist_New.this, mst, response2, response, asyncProgress));
                    } else {
                        UsDlgSimple.build(root)
                                .setMsg(R.string.msg_failed_download)
                                .show();
                    }
                });
            } else {
                UsDlgSimple.build(root)
                        .setMsg(R.string.msg_failed_download)
                        .show();
            }
        });
    }


    /**
     * 실사재고내역 상세정보 조회 및 체크
     *
     * @param mst
     */
    final void getShopInventoryDets(ShopInventoryMst mst) {

        //Even 변경 시 항상 상태값 변경 (저장정보)
        downloadStock = false;
        // Clears the read and saved lists first. downloadStock stays false until the full detail
        // list arrives, so scans are refused in rbInspType mode in the meantime.
        confirmProductList.clear();
        readProductList.clear();
        mReadDuveticaUidList.clear();


        //실사재고내역 header (정산수량(TOTAL_QTY))
        ShopInventoryService.getShopInventoryDetTotal(root, mst, element -> {
            if (element != null) {
                // The reading counter returns to 0 because the reads were cleared above.
                counterView.setConfirmCnt(Rest.getInt((JsonElement) element, "TOTAL_QTY"));
                counterView.setReadingCnt(0);
                footerStyleTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QT_COUNT")));
                footerRealStockTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QT_STOCK")));
                footerLocalStockTextView.setText(DefCommon.formatDecimal(Rest.getInt((JsonElement) element, "QTY")));
            }
        });

        //실사재고내역 header 체크 로직
        ShopInventoryService.getShopInventoryDets(root, mst, element -> {
            // This request has no paging arguments and fills confirmProductList from every row;
            // the scan and save paths compare against it.
            if (element != null) {
                //다운로드 받았다는 플래그
                downloadStock = true;

                JsonArray dets = element.getAsJsonArray();

                //정산수량(QT_STOCK) 초기값 값을 product QT_STOCK에 삽입
                for (JsonElement data : dets) {

                    // Rows with the same DS_BARCODE merge into one saved product.
                    String barcode = Rest.getString(data, "DS_BARCODE");
                    String CD_UID = Rest.getString(data, "CD_UID");

                    Product<String> confirmProduct = confirmProductList.get(barcode);
                    if (confirmProduct == null) {

                        confirmProduct = new Product<>();
                        confirmProduct.style = Rest.getString(data, "CD_STYLE");
                        confirmProduct.color = Rest.getString(data, "CD_COLOR");
                        confirmProduct.size = Rest.getString(data, "CD_SIZE");
                        confirmProduct.INFO = barcode;
                        confirmProductList.put(barcode, confirmProduct);
                    }

                    // BARCODE rows add their quantity; any other CD_UID is an RFID code and goes
                    // into the code set.
                    if (StringUtils.equals(CD_UID, "BARCODE")) {
                        confirmProduct.qty += Rest.getInt(data, "QTY");
                    } else {
                        confirmProduct.addCodeSet(CD_UID);

                    }
                }
            }
        });

        //실제 RecyclerViewData 넣어주는 부분
        ShopInventoryService.getShopInventoryDets(root, mst, 0, 100, element -> {
            // The third request loads the first 100 rows for display.
            if (element != null) {

                JsonArray dets = element.getAsJsonArray();

                shopInventoryDetList.clear();

                //실사값과 재고값을 비교하기 위한 루프
                for (JsonElement obj : dets) {
                    ShopInventoryDet det = new ShopInventoryDet();

                    det.CD_STYLE = Rest.getString(obj, "CD_STYLE");
                    det.CD_COLOR = Rest.getString(obj, "CD_COLOR");
                    det.CD_SIZE = Rest.getString(obj, "CD_SIZE");
                    det.QT_STOCK = Rest.getInt(obj, "QT_STOCK");
                    det.QTY = Rest.getInt(obj, "QTY");
                    det.YN_CHECK = Rest.getString(obj, "YN_CHECK");

                    //저장할 때 정렬을하기 위한 루프
                    if (det.QTY == 0) det.NO_SORT = 2;
                    else if (det.QT_STOCK > det.QTY) det.NO_SORT = 0;
                    else if (det.QT_STOCK < det.QTY) det.NO_SORT = 1;
                    else det.NO_SORT = 3;

                    //레시피뷰 쪽으로 보내주는 정보
                    shopInventoryDetList.add(det);

                }
                if (isSaved) {
                    sortAfterSaved();
                }
                // updateItemList receives the same list the adapter already holds and then
                // notifies it.
                adapter.updateItemList(shopInventoryDetList);
            }
        });

    }

    /**
     * Searches confirmProductList for a saved product with the same style, color and size and
     * returns its barcode key, or style+color+size when none matches. Example: with no saved
     * S1/BK/95 it returns S1BK95.
     */
    private String findConfirmKey(String style, String color, String size) {
        for (Map.Entry<String, Product<String>> entry : confirmProductList.entrySet()) {
            Product<String> p = entry.getValue();
            if (StringUtils.equals(p.style, style) && StringUtils.equals(p.color, color) && StringUtils.equals(p.size, size)) {
                return entry.getKey();
            }
        }
        return style + color + size;
    }

    /** 저장된 후에 정렬을 해주는 함수 */
    public void sortAfterSaved() {
        // Orders rows by NO_SORT only: shortages, overages, uncounted rows, then matched rows.
        // Collections.sort is stable, so rows of equal rank keep their server order.
        Collections.sort(shopInventoryDetList, (a, b) -> {
            if (a.NO_SORT != b.NO_SORT) {
                return Integer.compare(a.NO_SORT, b.NO_SORT);
            } else {
                return 0;
            }
        });
    }

    /**
     * RecyclerView adapter over the detail rows. It shares the fragment's list, so in-place
     * changes followed by a notify call are enough to refresh it.
     */
    private class ShopInventoryDetListAdapter extends RecyclerView.Adapter<ShopInventoryDetListAdapter.ViewHolder> {
        private List<ShopInventoryDet> shopInventoryDetList;

        public ShopInventoryDetListAdapter(List<ShopInventoryDet> shopInventoryDetList) {
            this.shopInventoryDetList = shopInventoryDetList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_shop_inventory_regist_new_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ShopInventoryDet shopInventoryDet = shopInventoryDetList.get(position);

            // Alternates row colors by position; a checked row's color below replaces it.
            holder.itemLinearLayout.setBackgroundResource(position % 2 == 0 ? R.color.listview_row_def_decorator_even_background_color : R.color.listview_row_def_decorator_odd_background_color);
            holder.styleTextView.setText(shopInventoryDet.CD_STYLE);
            holder.colorTextView.setText(shopInventoryDet.CD_COLOR);
            holder.sizeTextView.setText(shopInventoryDet.CD_SIZE);

            Integer qTStock = shopInventoryDet.QT_STOCK;
            Integer qTY = shopInventoryDet.QTY;

            holder.realStockTextView.setText(Integer.toString(qTStock));
            holder.localStockTextView.setText(Integer.toString(qTY));

            // Checked rows are colored by comparing stock with count: equal, stock above count, or
            // stock below count.
            if (shopInventoryDet.YN_CHECK.equals("Y")) {

                // Integer.equals compares values, whereas == on boxed values compares references.
                if (qTStock.equals(qTY)) {
                    // 전산재고와 실사수량이 같을 때
                    holder.itemLinearLayout.setBackgroundResource(R.color.listview_row_success_color);
                } else if (qTStock > qTY) {
                    // 전산재고가 실사수량보다 클 때 ( 과소 )
                    holder.itemLinearLayout.setBackgroundResource(R.color.listview_row_loss_color);
                } else if (qTStock < qTY) {
                    // 전산재고가 실사수량보다 작을 때 ( 과대 )
                    holder.itemLinearLayout.setBackgroundResource(R.color.listview_row_over_color);
                }

            }


        }


        @Override
        public int getItemCount() {
            return shopInventoryDetList.size();
        }

        public void updateItemList(List<ShopInventoryDet> list) {
            this.shopInventoryDetList = list;
            notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout itemLinearLayout;
            public TextView styleTextView, colorTextView, sizeTextView, realStockTextView, localStockTextView;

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


    /* ************************************************************************************************ */
    /* INTERFACE IMPL METHOD */
    /* ************************************************************************************************ */

    @Override
    public void onUpgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions 0 and 1 are rebuilt from scratch: all four tables are dropped and recreated,
        // and their rows are lost. getTableVersion returns 2.
        if (oldVersion == 0 || oldVersion == 1) {
            db.execSQL("DROP TABLE VIEW_RFIDSTOCK_SCS");
            db.execSQL("DROP TABLE VIEW_IF_RFID_SA_STOCK_SHOP");
            db.execSQL("DROP TABLE SHOP_INVENTORY_MST");
            db.execSQL("DROP TABLE SHOP_INVENTORY_DET");
            onCreateTable(db);
        }
    }

    /**
     * Creates four tables if missing: order product lists, shop stock by product, and the bill
     * master and detail. The detail key includes NO_LINE and CD_UID, which saveMethod relies on
     * when it numbers new lines.
     */
    @Override
    public void onCreateTable(SQLiteDatabase db) {
        //재고실사 바코드용
        db.execSQL("CREATE TABLE IF NOT EXISTS VIEW_RFIDSTOCK_SCS (" +
                "   ORDDATE  TEXT NOT NULL," +
                "   ORDNUM   TEXT NOT NULL," +
                "   BRAND    TEXT NOT NULL," +
                "   SEASON   TEXT NOT NULL," +
                "   CD_STYLE TEXT NOT NULL," +
                "   CD_COLOR TEXT NOT NULL," +
                "   CD_SIZE  TEXT NOT NULL," +
                "   PRIMARY KEY (ORDDATE, ORDNUM, BRAND, SEASON, CD_STYLE, CD_COLOR, CD_SIZE)" +
                " )");

        //재고실사 RFID용
        db.execSQL("CREATE TABLE IF NOT EXISTS VIEW_IF_RFID_SA_STOCK_SHOP (" +
                "   BRAND        TEXT NOT NULL," +
                "   CD_SHOP      TEXT NOT NULL," +
                "   SEASON       TEXT NOT NULL," +
                "   CD_STYLE     TEXT NOT NULL," +
                "   CD_COLOR     TEXT NOT NULL," +
                "   CD_SIZE      TEXT NOT NULL," +
                "   QT_STOCK     NUMBER DEFAULT 0," +
                "   PRIMARY KEY (BRAND, CD_SHOP, SEASON, CD_STYLE, CD_COLOR, CD_SIZE)" +
                " )");


        //재고실사 Header (실사타입을 키로 관리)
        //재고실사 저장 테이블 및 칼럼 정보 ( 실사 문서임 )
        db.execSQL("CREATE TABLE IF NOT EXISTS SHOP_INVENTORY_MST (" +
                " CD_COMPANY \t\tTEXT, " +
                " CD_DEPART \t\tTEXT, " +
                " CD_SHOP \t\tTEXT, " +
                " DT_BILL \t\tTEXT, " +
                " CD_BILL \t\tTEXT, " +
                " CD_SERVERBILL\tTEXT, " +
                " TP_INVENTORY\tTEXT, " + //실사타입
                " DS_ZONE\t\t\tTEXT, " +
                " DT_ORDER \t\tTEXT, " + //실사일자
                " CD_ORDER \t\tTEXT, " + //실제번호
                " TP_ORDER \t\tTEXT, " + //실사구분
                " DS_REMARK\t\tTEXT, " +
                " DT_ORDERTIME\tTEXT, " +
                " YN_TRANS\t\tTEXT DEFAULT 'N', " +
                " DS_TRANS \t\tTEXT, " +
                " DT_TRANS \t\tTEXT, " +
                "  " +
                " CONSTRAINT SHOP_INVENTORY_MST PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_SHOP, DT_BILL, CD_BILL, TP_INVENTORY ))");


        //재고실사 Detail (실사타입을 키로 관리)
        //재고실사 저장 테이블 및 칼럼 정보 ( 실사 문서임 )
        db.execSQL("CREATE TABLE  IF NOT EXISTS SHOP_INVENTORY_DET (" +
                " CD_COMPANY \t\tTEXT, " +
                " CD_DEPART \t\tTEXT, " +
                " CD_SHOP \t\tTEXT, " +
                " DT_BILL \t\tTEXT, " +
                " CD_BILL \t\tTEXT, " +
                " CD_SERVERBILL\tTEXT, " +
                " TP_INVENTORY\tTEXT, " +
                " NO_LINE \t\tTEXT, " +
                " CD_STYLE \t\tTEXT, " +
                " CD_COLOR \t\tTEXT, " +
                " CD_SIZE \t\tTEXT, " + // SIZE
                " CD_UID \t\t\tTEXT, " +
                " QT_STOCK\t\tNUMERIC, " +//RFID재고 ( 본사재고 )
                " QTY\t\t\t\tNUMERIC, " + //RFID실사
                "  " +
                " CONSTRAINT SHOP_INVENTORY_DET PRIMARY KEY ( CD_COMPANY, CD_DEPART, CD_SHOP, DT_BILL, CD_BILL, NO_LINE, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID ))");

    }

    @Override
    public void onTransTypeChanged(Context context, Boolean ynTrans, UsButton btnTransDel, UsButton btnCancel) {
        // Unsent or unknown state shows the send-delete and cancel buttons, with cancel relabelled
        // as delete; sent bills show neither.
        if (ynTrans == null || !ynTrans) {
            btnTransDel.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(R.string.btn_delete);
        } else {
            btnTransDel.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTransPopupListAdapterInitialize(Context context, UsListAdapter adapter) {
        // Column layout for both list sources below. DS_BILL and the target columns are hidden,
        // but onTransSendButtonClicked reads them back when sending.
        adapter.addHeader(DefHeader.Check)
                .addHeader(DefHeader.YN_TRANS)
                .addHeader(DefHeader.DT_BILL)
                .addHeader(DefHeader.CD_BILL)
                .addHeader(DefHeader.DS_BILL, Properties.build().setVisible(false))
                .addHeader(DefHeader.TP_INVENTORY, Properties.build().setWidth(120))
                .addHeader(DefHeader.DT_TARGET, Properties.build().setVisible(false))
                .addHeader(DefHeader.CD_TARGET, Properties.build().setVisible(false))
                .addHeader(DefHeader.DS_TARGET, Properties.build().setVisible(false))
                .addHeader(DefHeader.QT, Properties.build().setWidth(80))
                .addHeader(DefHeader.DT_TRANS)
                .addHeader(DefHeader.DS_TRANS)
                .isHaveFooter(true);
    }

    @Override
    public boolean onTransPopupRequestReDraw(Context context, UsListView listView, String dateFrom, String dateTo, Boolean ynTrans) throws IOException {

        // Sent bills come from the server and unsent ones from the local tables. The DS_BILL
        // column holds the bill type and TP_INVENTORY the description, and
        // onTransSendButtonClicked reads DS_BILL as the order type.
        if (ynTrans) {
            Response<UsList<Bill<Info_DsStyleQty>>> response = Rest.USUNG_SHOP.getShopInventoryBillList(dateFrom, dateTo).execute();
            if (response.isSuccessful() == false) {
                return false;
            }
            for (Bill<Info_DsStyleQty> data : response.body()) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText("Y");
                row.cell(DefHeader.DT_BILL).setText(data.DT_BILL);
                row.cell(DefHeader.CD_BILL).setText(data.CD_BILL);
                row.cell(DefHeader.DS_BILL).setText(data.TP_BILL);
                row.cell(DefHeader.TP_INVENTORY).setText(data.DS_BILL);
                row.cell(DefHeader.DT_TARGET).setText(data.DT_TARGET);
                row.cell(DefHeader.CD_TARGET).setText(data.CD_TARGET);
                row.cell(DefHeader.DS_TARGET).setText(data.DS_TARGET);
                row.cell(DefHeader.QT).setIntText(data.INFO.QTY);
                row.cell(DefHeader.DT_TRANS).setText(data.DT_TRANS);
                row.cell(DefHeader.DS_TRANS).setText("");
            }
        } else {

            JsonArray details = StaticQueryService.SHOP_INVENTORY_REGIST.getTransList(dateFrom, dateTo, ynTrans).execute();

            for (JsonElement data : details) {
                Row row = listView.newRow();

                row.cell(DefHeader.YN_TRANS).setText(data, "YN_TRANS");
                row.cell(DefHeader.DT_BILL).setText(data, "DT_BILL");
                row.cell(DefHeader.CD_BILL).setText(data, "CD_BILL");
                row.cell(DefHeader.DS_BILL).setText(data, "TP_BILL");

                row.cell(DefHeader.TP_INVENTORY).setText(data, "DS_BILL");
                row.cell(DefHeader.DT_TARGET).setText(data, "DT_ORDER");
                row.cell(DefHeader.CD_TARGET).setText(data, "CD_ORDER");
                row.cell(DefHeader.DS_TARGET).setText(data, "DS_ORDER");

                row.cell(DefHeader.QT).setText(data, "QTY");
                row.cell(DefHeader.DT_TRANS).setText(data, "DT_TRANS");
                row.cell(DefHeader.DS_TRANS).setText(data, "DS_TRANS");
            }
        }

        return true;
    }

    @Override
    public JsonObject getTransStatus(String dateFrom, String dateTo) {
        // Local counts come from the database. The server list then adds QT_TRANS_YES from its
        // second element and QT_TRANS_CONFIRM from its first; a failed response leaves only the
        // local counts.
        JsonObject status = StaticQueryService.SHOP_INVENTORY_REGIST.getTransStatus(dateFrom, dateTo).execute();
        Response<List<Integer>> response;
        try {
            response = Rest.USUNG_SHOP.getShopInventoryConfirmStatus(dateFrom, dateTo).execute();
        } catch (IOException e) {
            // A network failure is rethrown as SQLiteException, with the fixed message and the
            // cause's message joined by a newline.
            throw new SQLiteException(String.format("%s\n%s", "재고실사 네트워크 통신 중 오류가 발생했습니다.", e.getMessage()));
        }

        if (response != null && response.isSuccessful()) {
            List<Integer> body = response.body();
            status.addProperty("QT_TRANS_YES", body.get(1));
            status.addProperty("QT_TRANS_CONFIRM", body.get(0));
        }
        return status;
    }


    @Override
    public boolean onTransSendButtonClicked(Context context, RowList selectedRows) throws IOException {

        // Builds one request for all selected bills: each bill's grouped detail rows, plus the
        // order's product list keyed by date and bill code. The server's result for each bill then
        // updates the local transmission flag, and any failure opens a result dialog.
        InventoryTransRequest request = new InventoryTransRequest();
        request.requestLocalBillList = new UsList<>();
        request.requestLocalRfidStockScsMap = new HashMap<>();

        for (Row row : selectedRows) {
            // Dates are stored without dashes, so the displayed date loses them before the
            // queries.
            String dtBill = row.cell(DefHeader.DT_BILL).getText().replace("-", "");
            String cdBill = row.cell(DefHeader.CD_BILL).getText();
            String orderType = row.cell(DefHeader.DS_BILL).getText();
            String dtOrder = row.cell(DefHeader.DT_TARGET).getText();
            String cdOrder = row.cell(DefHeader.CD_TARGET).getText();
            String orderInsp = row.cell(DefHeader.DS_TARGET).getText();

            //Sscs
            Bill<UsList<Sscs>> bill = new Bill<UsList<Sscs>>(new UsList<>());
            bill.DT_BILL = dtBill;
            bill.CD_BILL = cdBill;
            bill.TP_BILL = orderType;
            bill.DT_TARGET = dtOrder;
            bill.CD_TARGET = cdOrder;
            bill.DS_TARGET = orderInsp;


            //RFID재고 정보 가지고 오기
            List<ViewRfidStockScs> rfidStockScsList = new ArrayList<ViewRfidStockScs>();
            // The order's product list is looked up by the hidden target date and code.
            JsonArray rfidStockScss = StaticQueryService.VIEW_RFID_STOCK_SCS.getDetail(dtOrder, cdOrder).execute();
            for (JsonElement item : rfidStockScss) {
                ViewRfidStockScs rfidStockScs = new ViewRfidStockScs();
                rfidStockScs.SEASON = Rest.getString(item,"SEASON");
                rfidStockScs.CD_STYLE = Rest.getString(item,"CD_STYLE");
                rfidStockScs.CD_COLOR = Rest.getString(item,"CD_COLOR");
                rfidStockScs.CD_SIZE = Rest.getString(item,"CD_SIZE");

                rfidStockScsList.add(rfidStockScs);
            }

            // The key joins the dash-free date and the bill code with no separator.
            request.requestLocalRfidStockScsMap.put(dtBill + cdBill, rfidStockScsList);

            JsonArray details = StaticQueryService.SHOP_INVENTORY_REGIST.getDetail(dtBill, cdBill).execute();
            for (JsonElement data : details) {
                Sscs sscs = new Sscs<Info_ListQty<Uid<Info_Qty>>>(data);
                // Rows with the same SEQ, style, color and size merge into one Sscs. Example: two
                // rows for one product with UIDs A and B and QTY 1 each give one entry with QTY 2
                // and two UID entries.
                Sscs sscsFind = bill.INFO.get((Function.P1<Sscs, Boolean>) param -> StringUtils.equals(param.SEQ, sscs.SEQ) && StringUtils.equals(param.CD_STYLE, sscs.CD_STYLE) && StringUtils.equals(param.CD_COLOR, sscs.CD_COLOR) && StringUtils.equals(param.CD_SIZE, sscs.CD_SIZE));
                if (sscsFind == null) {
                    sscs.INFO = new Info_ListQty<>();
                    sscsFind = sscs;
                    bill.INFO.add(sscsFind);
                }
                ((Info_ListQty) sscsFind.INFO).QTY += DefRest.getInt(data, "QTY");
                // Any non-empty CD_UID, including the BARCODE marker, adds a UID entry.
                if (!DefRest.getString(data, "CD_UID").isEmpty()) {
                    ((Info_ListQty) sscsFind.INFO).LIST.add(new Uid<Info_Qty>(data, new Info_Qty(data)));
                }
            }

            request.requestLocalBillList.add((Bill) bill);
        }

        Response<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> response = Rest.USUNG_SHOP.postShopInventoryTrans(request).execute();
        if (response.isSuccessful()) {

            ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> applyBill = response.body();
            // An overall failure or a failure on any bill counts as an error; successful bills are
            // still marked sent.
            boolean isError = !applyBill.YN_APPLY;
            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill : applyBill.INFO) {
                if (bill.INFO.YN_APPLY) {
                    StaticQueryService.SHOP_INVENTORY_REGIST.updateTrans(true, bill.DT_TRANS, bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL, DefSetting.CD_CUSTOMER).execute();
                } else {
                    // Failed bills are marked unsent, with the server's remark stored.
                    StaticQueryService.SHOP_INVENTORY_REGIST.updateTrans(false, "", bill.INFO.DS_REMARK, bill.DT_BILL, bill.CD_BILL, DefSetting.CD_CUSTOMER).execute();
                    isError = true;
                }
            }

            // Returns true only when every bill succeeded.
            if (!isError) {
                return true;
            }

            // Result dialog: selecting a bill lists its product remarks in the lower list, and
            // each row is colored by that bill's success.
            UsDlgListView.build(context, new UsDlgListView.OnLayoutInflateListener() {
                        @Override
                        public void onLayoutInflated(UsDlgListView dialog, UsListView content) {
                            UsListView contentDetail = dialog.addView(UsDlgListView.ContentLayoutType.BOTTOM, UsListView.class);
                            contentDetail.setLayoutParams(new LinearLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)));
                            contentDetail.setAdapter(adapter -> adapter
                                    .addHeader(DefHeader.DS_REMARK, Properties.build().setGravity(Gravity.START))
                                    .addHeader(DefHeader.CD_PROD)
                            );
                            content.setAdapter(adapter -> adapter
                                    .addHeader(DefHeader.DT_BILL, R.string.form_def_shop_enter_inspection_dt_bill)
                                    .addHeader(DefHeader.CD_BILL, R.string.form_def_shop_enter_inspection_cd_bill)
                                    .addHeader(DefHeader.DS_TRANS, Properties.build().setGravity(Gravity.START))

                                    .setOnRowSelctedChangeListener((previous, selected) -> {
                                        contentDetail.clear();
                                        Bill<Info_TransProducts<Ds_Product<Info_Remark>>> bill = (Bill<Info_TransProducts<Ds_Product<Info_Remark>>>) selected.getTag();
                                        for (Ds_Product<Info_Remark> product : bill.INFO.PRODUCTS) {
                                            Row row = contentDetail.newRow();
                                            row.cell(DefHeader.DS_REMARK).setText(product.INFO.DS_REMARK);
                                            row.cell(DefHeader.CD_PROD).setText(product.DS_PRODUCT);
                                        }
                                        contentDetail.notifyDataSetChanged();
                                    })
                                    .isSelectRow(true)
                            );

                            for (Bill<Info_TransProducts<Ds_Product<Info_Remark>>> data : applyBill.INFO) {
                                Row row = content.newRow();
                                row.cell(DefHeader.DT_BILL).setText(data.DT_BILL);
                                row.cell(DefHeader.CD_BILL).setText(data.CD_BILL);
                                row.cell(DefHeader.DS_TRANS).setText(data.INFO.DS_REMARK);
                                row.setTag(data);

                                if (data.INFO.YN_APPLY) {
                                    row.setSuccessBackgroundColor();
                                } else {
                                    row.setErrorBackgroundColor();
                                }
                            }
                            content.notifyDataSetChanged();
                        }
                    })
                    .setTitle(R.string.dlg_title_trans_result)
                    .removeNegativeButton()
                    .show();
        } else {
            // For an unsuccessful HTTP response the error body text is shown.
            UsDlgSimple.build(context)
                    .setMsg(response.errorBody().string())
                    .show();
            return false;
        }

        // After the result dialog the send counts as failed.
        return false;
    }

    @Override
    public boolean onTransRequestCancelOnline(Context context, UsList<Row> selectedRows) throws IOException {
        // Sent bills cannot be cancelled from here, so this always returns false.
        return false;
    }

    @Override
    public boolean onTransRequestDeleteLocal(Context context, UsList<Row> selectedRows) throws IOException {

        // Deletes each selected bill by its dash-free date and code for this customer.
        for (Row row : selectedRows) {
            String dtBill = row.cell(DefHeader.DT_BILL).getText();
            String cdBill = row.cell(DefHeader.CD_BILL).getText();

            StaticQueryService.SHOP_INVENTORY_REGIST.delete(dtBill.replace("-", ""), cdBill, DefSetting.CD_CUSTOMER).execute();
        }
        return true;
    }

    @Override
    public void onTransPopupSearchClicked(Context context, UsList<View> customers, UsListView listView, Form_Def_Cmn_Trans.TransPopupListener popupListener, Action.P0 callbackOnPostExecute) {
        // Finds the box-number field and the date range among the supplied views by type. A blank
        // box number falls back to a normal redraw.
        final UsEditText etBoxNum = (UsEditText) customers.find(view -> view instanceof UsEditText);
        final UsDateView dvRange = (UsDateView) customers.find(view -> view instanceof UsDateView);

        if (StringUtils.isBlank(etBoxNum.getText())) {
            popupListener.requestReDraw();
        } else {
            UsAsync.execute(context, new UsAsync.OnExecuteCallback<Boolean>() {
                JsonArray details;

                @Override
                protected void onPreExecute() {
                    // The list is cleared before the query, so old rows do not remain when nothing
                    // is found.
                    listView.clear();
                }

                @Override
                public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                    String dateFrom = dvRange.getFromDateText();
                    String dateTo = dvRange.getToDateText();
                    String boxNum = etBoxNum.getText();

                    // Unsent bills come from the local tables and sent ones from the server; a
                    // failed server response leaves details null.
                    if (!popupListener.YN_TRANS) {
                        details = StaticQueryService.SHOP_INVENTORY_REGIST.getTransListByBoxNum(dateFrom, dateTo, false, boxNum).execute();
                    } else {
                        Response<JsonArray> response = Rest.USUNG_SHOP.getShopInventoryBillListByBoxNum(dateFrom, dateTo, boxNum).execute();
                        if (response.isSuccessful()) {
                            details = response.body();
                        }
                    }

                    return details != null && details.size() > 0;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null && result) {
                        for (JsonElement data : details) {
                            Row row = listView.newRow();

                            row.cell(DefHeader.YN_TRANS).setText(data, "YN_TRANS");
                            row.cell(DefHeader.DT_BILL).setText(data, "DT_BILL");
                            row.cell(DefHeader.CD_BILL).setText(data, "CD_BILL");
                            row.cell(DefHeader.DS_BILL).setText(data, "TP_BILL");

                            row.cell(DefHeader.TP_INVENTORY).setText(data, "DS_BILL");
                            row.cell(DefHeader.DT_TARGET).setText(data, "DT_ORDER");
                            row.cell(DefHeader.CD_TARGET).setText(data, "CD_ORDER");
                            row.cell(DefHeader.DS_TARGET).setText(data, "DS_ORDER");

                            row.cell(DefHeader.QT).setText(data, "QTY");
                            row.cell(DefHeader.DT_TRANS).setText(data, "DT_TRANS");
                            row.cell(DefHeader.DS_TRANS).setText(data, "DS_TRANS");
                        }
                        listView.notifyDataSetChanged();
                    } else {
                        UsToast.show(context, R.string.msg_empty_found);
                    }
                    // The callback runs after either outcome.
                    callbackOnPostExecute.apply();
                }
            });
        }
    }

    @Override
    public CheckOnlineWork onGetOnlineWorkCheckBills(Context context, String dateFrom, String dateTo) {
        // Collects every local bill, with its transmission flag stored in YN_RFID, for comparison
        // with the online list.
        CheckOnlineWork checkOnlineWork = new CheckOnlineWork(getBusinessName());
        JsonArray details = StaticQueryService.SHOP_INVENTORY_REGIST.getTransList(dateFrom, dateTo, null).execute();
        for (JsonElement data : details) {

            Bill<?> bill = new Bill<>();
            bill.DT_BILL = DefRest.getString(data, "DT_BILL").replace("-", "");
            bill.CD_BILL = DefRest.getString(data, "CD_BILL");
            bill.YN_RFID = DefRest.getBool(data, "YN_TRANS");

            checkOnlineWork.LOCAL_BILLS.add(bill);
        }
        return checkOnlineWork;
    }

    @Override
    public WorkCheckItem onApplyOnlineWorkCheck(Context context, CheckOnlineWork localWorks, WorkCheckItem workResult, CheckOnlineWork onlineWorks) {
        // Matches each local bill to the online list by date and code.
        for (Bill<?> lwBill : localWorks.LOCAL_BILLS) {
            Bill<?> owFind = onlineWorks.LOCAL_BILLS.find(param -> StringUtils.equals(param.DT_BILL, lwBill.DT_BILL) && StringUtils.equals(param.CD_BILL, lwBill.CD_BILL));

            if (owFind != null) {
                // Only bills found online with a different flag are rewritten, using the server's
                // flag. Bills missing online are left alone.
                if (lwBill.YN_RFID != owFind.YN_RFID) {//local <> server : updatable

                    // The message follows the server flag being applied.
                    String srcString = owFind.YN_RFID
                            ? context.getString(R.string.msg_update_to_transmit)
                            : context.getString(R.string.msg_update_to_unsent);

                    //전송여부 변경
                    StaticQueryService.SHOP_INVENTORY_REGIST.updateTrans(owFind.YN_RFID, DefCommon.getTodayDate("yyyyMMdd_HHmmss"), "업무전송체크 통한 업데이트", lwBill.DT_BILL, lwBill.CD_BILL, DefSetting.CD_CUSTOMER).execute();

                    // Appends one line per changed bill to the result text, separated by newlines.
                    workResult.setDsResult(new StringBuilder()
                            .append(StringUtils.isBlank(workResult.getDsResult()) ? "" : workResult.getDsResult() + "\n")
                            .append(context.getString(R.string.header_cd_bill))
                            .append(": ")
                            .append(lwBill.CD_BILL)
                            .append(" >> ")
                            .append(srcString)
                            .toString());

                } else {//local = server : no update this bill
                    continue;
                }
            }
        }
        return workResult;
    }

    //이중 delete 순서를 테이블 delete 2번 다 해줘야함
    @Override
    public void onDeleteLocalOldDatas(Context context, SQLiteDatabase db, String date, Boolean ynTrans) {

        // A null ynTrans becomes the LIKE pattern %, so sent and unsent bills up to the date are
        // both removed; otherwise only Y or N bills are.
        String clause = ynTrans == null ? "%" : ynTrans ? "Y" : "N";

        // Details are deleted first because their subquery matches DT_BILL and CD_BILL against
        // the masters deleted next.
        db.execSQL("DELETE FROM SHOP_INVENTORY_DET        " +
                "WHERE EXISTS (                           " +
                "                   SELECT 1                              " +
                "                     FROM SHOP_INVENTORY_MST M " +
                "                   WHERE M.YN_TRANS LIKE ?" +
                "                      AND M.DT_BILL <= ?" +
                "                      AND M.DT_BILL = SHOP_INVENTORY_DET.DT_BILL" +
                "                      AND M.CD_BILL = SHOP_INVENTORY_DET.CD_BILL" +
                "                 )  " +
                "          AND DT_BILL <= ? ", new Object[]{clause, date, date});
        db.execSQL("DELETE FROM SHOP_INVENTORY_MST        " +
                "WHERE YN_TRANS LIKE ?" +
                "  AND DT_BILL <= ? ", new Object[]{clause, date});

        // Logs the cutoff date and both table names in LOCAL_WORK_DELETE_LOG.
        db.execSQL("INSERT INTO LOCAL_WORK_DELETE_LOG VALUES (?, 'SHOP_INVENTORY_MST | SHOP_INVENTORY_DET', CURRENT_TIMESTAMP)", new Object[]{date});
    }

    /* ************************************************************************************************ */
    /* ABSTRACT METHOD */
    /* ************************************************************************************************ */
    @Override
    public String getBusinessName() {
        // Name used for this screen's bills in the online work check.
        return "SHOP_INVENTORY";
    }

    @Override
    public int getTableVersion() {
        // onUpgradeTable compares stored versions against this value; versions below 2 rebuild the
        // tables.
        return 2;
    }

    @Override
    public int getWorkNameRes() {
        return R.string.inventory_inquiry;
    }

}
