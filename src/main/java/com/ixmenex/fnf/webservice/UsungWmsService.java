/*
 * Declares the HTTP endpoints the app calls under the "wms/" prefix, grouped by the marked
 * sections: lost boxes, cancel, delivery and sort, locations and inventory, returns, delivery
 * inspection, online returns, other in/out work, discards and the V2 inventory views. Retrofit
 * builds each request from the annotations. Path placeholders in braces are filled from the
 * matching @Path arguments, @Query arguments become query parameters, and any @Body object is
 * serialized by the configured converter. The interface holds no state, so any required order of
 * calls comes from the server workflow rather than from this code.
 */
package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TargetListQty;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.fnf.model.InventoryTransRequest;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockCode;
import com.ixmenex.fnf.model.ViewRfidStockOrder;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Overview;
import com.ixmenex.fnf.webservice.model.PackingBill;
import com.ixmenex.fnf.webservice.model.Wms.WmsInspection;
import com.ixmenex.fnf.webservice.model.Wms.WmsOrder;
import com.ixmenex.fnf.webservice.model.Wms.WmsOtherInOutMst;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every method returns a retrofit2.Call, and no request is sent until the caller runs execute() or
 * enqueue() on it. A Call can run only once, so a retry needs clone() or a fresh method call. Path
 * arguments are URL-encoded by default, so a value that contains "/" is sent as one encoded
 * segment and does not add segments.
 */
public interface UsungWmsService {
    /*****************************   Lost   ***********************************/

    /**
     * 获取该供货商下在本DC已登录的盒子列表
     */
    @GET("wms/lost/boxes/{CD_SUPPLIER}/{DT_RFIDENT}")
    Call<UsList<ApplyBill<PackingBill<ProductList<String>>>>> getEnteredBoxesBySupplier(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("DT_RFIDENT") String date
    );

    /**
     * 将盒子跟bill确认删除
     */
    @HTTP(method = "DELETE", path = "wms/lost/boxes/{CD_SUPPLIER}/{DT_RFIDENT}", hasBody = true)
    Call<ApplyBill<UsList<ApplyBill<PackingBill<ProductList<String>>>>>> deleteLostBoxes(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("DT_RFIDENT") String date
            , @Body UsList<ApplyBill<PackingBill<ProductList<String>>>> boxes
    );

    /**
     * 获取该dc供货商list
     * 供货商检索
     */
    @GET("wms/lost/boxes/suppliers/{DT_RFIDENT}")
    Call<List<Customer>> getSupplierList(@Path("DT_RFIDENT") String date);

    /***************************  Cancel  ***********************************/

    /**
     * 扫描单号时，获取该单好明细
     */
    @GET("wms/cancel/orders/{CD_SUPPLIER}/{DT_RFIDENT}")
    Call<UsList<WmsOrder<String>>> getCancelOrders(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("DT_RFIDENT") String date
    );

    /**
     * 提交方面原作业单号检品的结果
     */
    @POST("wms/cancel/boxes/{CD_SUPPLIER}/{DT_RFIDENT}")
    Call<ApplyBill<UsList<WmsOrder<String>>>> cancel(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("DT_RFIDENT") String date
            , @Body ApplyBill<UsList<WmsOrder<String>>> orders
    );

    /**
     * 获取存储在storm的BILL单
     */
    @GET("wms/cancel/box/{CD_SUPPLIER}/{CD_BILL}")
    Call<Bill<ProductList<Integer>>> getEnteredBoxInfo(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("CD_BILL") String cdBill
    );

    /**
     * 发送单据检品状况
     */
    @GET("wms/cancel/orders/{CD_SUPPLIER}/{DT_RFIDENT}/{IF_ORDER_NO}/{IF_ASN_NO}/{STATUS}")
    Call<ApplyBill<WmsOrder<ProductList<UsList<Bill<Integer>>>>>> sendStatus(
            @Path("CD_SUPPLIER") String supplierId
            , @Path("DT_RFIDENT") String date
            , @Path("IF_ORDER_NO") String orderNo
            , @Path("IF_ASN_NO") String asnNo
            , @Path("STATUS") String status
    );

    /********************************Delivery*****************************************/

    /**
     * 扫描单号时，获取该单好明细
     */
    @GET("wms/delivery/boxes/{CD_BILL}")
    Call<Bill<String>> getBoxInfo(@Path("CD_BILL") String cdBill);

    /**
     * 发送扫描结果
     */
    @POST("wms/sort/boxes/{CD_BILL}")
    Call<ApplyBill<WmsOrder<ProductList<String>>>> sendSortedBoxInfo(
            @Path("CD_BILL") String cdBill
            , @Body ApplyBill<WmsOrder<ProductList<String>>> body
    );

    /**
     * 获取存储在storm的BILL单
     */
    @GET("wms/sort/boxes/{CD_BILL}")
    Call<WmsOrder<ProductList<String>>> getSortedBoxInfo(
            @Path("CD_BILL") String cdBill
    );

    /*****************************  SC  ********************************/
    /**
     * 查询盘点单
     */
    @POST("wms/inventory/{CD_LOCATION}")
    Call<ApplyBill<Bill<ProductList<String>>>> sendInventoryInquiry(
            @Path("CD_LOCATION") String cd_location
            , @Body ApplyBill<Bill<ProductList<String>>> body
    );

    /**
     * 库位内累积登陆
     */
    @POST("wms/enter/{BOX_ID}")
    Call<ApplyBill<PackingBill<ProductList<List<String>>>>> transBox(
            @Path("BOX_ID") String boxId
            , @Body ApplyBill<PackingBill<ProductList<List<String>>>> body
    );

    /**
     * 查询剩余盒子
     */
    @GET("wms/enter/{BOX_ID}")
    Call<ApplyBill<PackingBill<ProductList<List<String>>>>> getBox(
            @Path("BOX_ID") String boxId
    );

    /**
     * 盒子从库位移除
     */
    @HTTP(method = "DELETE", path = "wms/enter/{BOX_ID}", hasBody = true)
    Call<ApplyBill<PackingBill<ProductList<List<String>>>>> deleteBox(
            @Path("BOX_ID") String boxId
            , @Body ApplyBill<PackingBill<ProductList<List<String>>>> body
    );

    /**
     * get按原规则动态检索箱号(Sc登入扫描多重箱号用)
     */
    @GET("wms/enter/multi")
    Call<List<Overview>> getEnterBoxOverview(
            @Query("BOX_ID") String boxId
            , @Query("DT_BILL") String date
    );

    /****************************  WMS盘点管理   *********************************/

    /**
     * WMS盘点
     */
    @GET("wms/inventoryNew/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_DsStyleQty>>> getWmsInventoryBillList(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    @POST("wms/inventoryNew/PostDeleteBillList")
    Call<UsList<Bill<Info_Apply>>> postDeleteWmsInventoryBillList(
            @Body UsList<Bill> bills
    );

    /**
     * Posts one InventoryTransRequest and gets back an ApplyBill that wraps the affected bills,
     * each listing its transferred products with remarks. postWmsInventoryConfirm returns the same
     * nested shape, so one response handler can serve both calls.
     */
    @POST("wms/inventoryNew/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postWmsInventoryTrans(
            @Body InventoryTransRequest request
    );

    /***********************************************************************/

    /**
     * 确认盘点
     */
    @GET("wms/inventoryNew/GetConfirmList/{DT_FROM}/{DT_TO}/{YN_CONFIRM}")
    Call<UsList<Bill<Info_DsStyleQty>>> getWmsInventoryConfirmList(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
            , @Path("YN_CONFIRM") String ynConfirm
    );

    /**
     * Confirms the given bills. The confirmation list request above takes YN_CONFIRM as a plain
     * path string, so the caller chooses which confirmation state to list.
     */
    @POST("wms/inventoryNew/PostConfirm")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postWmsInventoryConfirm(
            @Body UsList<Bill> bills
    );

    /**
     * 未确认确认单号合计
     */
    @GET("wms/inventoryNew/GetConfirmStatus/{DT_FROM}/{DT_TO}")
    Call<List<Integer>> getWmsInventoryConfirmStatus(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**************************** 退换货 ****************************************/

    @GET("wms/return/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_QtyTarget>>> wms_return_searchBoxList(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Shares the "wms/return/" prefix with the date-range search above but has one trailing
     * segment instead of two. For example, "wms/return/X" reaches this box lookup, while
     * "wms/return/A/B" reaches the list. The server tells the two routes apart only by this
     * segment count.
     */
    @GET("wms/return/{DS_BOX}")
    Call<WmsInspection<UsList<Scs<Info_TargetListQty>>>> wms_return_searchBox(
            @Path("DS_BOX") String dsBox
    );

    /**
     * Submits the box identifiers as a UsList<String> wrapped in a Bill. The single
     * Bill<Info_Apply> reply carries the outcome for the whole batch, not one result per box.
     */
    @POST("wms/return/PostTrans")
    Call<Bill<Info_Apply>> wms_return_postTrans(
            @Body Bill<UsList<String>> dsBoxList
    );

    /**************************** 출고검수 ****************************************/

    @GET("wms/deliveryInsp/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_QtyTarget>>> wms_delivery_searchBoxList(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Follows the same one-segment versus two-segment split as the return routes. A single CD_BILL
     * segment fetches one bill's inspection, and each Scs entry carries an Info_ListQty<String>
     * instead of the Info_TargetListQty used for returns.
     */
    @GET("wms/deliveryInsp/{CD_BILL}")
    Call<WmsInspection<UsList<Scs<Info_ListQty<String>>>>> wms_delivery_searchBox(
            @Path("CD_BILL") String cdBill
    );

    /**
     * Posts the scanned codes as a string list inside a Bill. It has the same request and reply
     * shape as the return and online-return PostTrans calls, so those submissions can share the
     * same building and handling code.
     */
    @POST("wms/deliveryInsp/PostTrans")
    Call<Bill<Info_Apply>> wms_delivery_postTrans(
            @Body Bill<UsList<String>> codeList
    );

    /*************************************** 在线退换货 ********************************************/

    @GET("wms/onlineReturn/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_QtyTarget>>> wms_onlineReturn_searchBoxList(
            @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Looks up a single inspection by NO_WAYBILL. The single segment keeps it apart from the
     * two-segment date search at "wms/onlineReturn/{DT_FROM}/{DT_TO}".
     */
    @GET("wms/onlineReturn/{NO_WAYBILL}")
    Call<WmsInspection<UsList<Scs<Info_ListQty<String>>>>> wms_onlineReturn_searchBox(
            @Path("NO_WAYBILL") String noWaybill
    );

    /**
     * Submits the scanned online-return items in the same Bill<UsList<String>> form used by the
     * other PostTrans endpoints and receives a single Info_Apply result.
     */
    @POST("wms/onlineReturn/PostTrans")
    Call<Bill<Info_Apply>> wms_onlineReturn_postTrans(
            @Body Bill<UsList<String>> dsBoxList
    );

    /****************************** I/O 作业 ***************************************/

    @GET("wms/otherInOut/{TP_OTHER}/{CD_INOUTB}/{CD_CUSTOMER}/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<WmsOtherInOutMst>>> wms_otherInOut_getOrderList(
            @Path("TP_OTHER") String tpOther
            , @Path("CD_INOUTB") String cdInoutb
            , @Path("CD_CUSTOMER") String cdCustomer
            , @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Uses three segments after "wms/otherInOut/", while the order-list route above uses five. The
     * server distinguishes the two only by segment count, so blank path values must not be passed,
     * because empty segments can change the count.
     */
    @GET("wms/otherInOut/{TP_OTHER}/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<WmsOtherInOutMst>>> wms_otherInOut_getInspectionList(
            @Path("TP_OTHER") String tpOther
            , @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Posts a WmsOtherInOutMst, typically one picked from the two list calls above, and receives
     * it back wrapped in an Apply with its inspection detail.
     */
    @POST("wms/otherInOut")
    Call<Apply<WmsOtherInOutMst>> wms_otherInOut_getInspectionDetail(
            @Body WmsOtherInOutMst wmsOtherInOutMst
    );

    /**
     * Returns the customer choices as CDS entries for a TP_INOUT and a date range. A CDS code
     * chosen here can then be passed as CD_CUSTOMER to wms_otherInOut_getOrderList.
     */
    @GET("wms/otherInOut/getCustomer/{TP_INOUT}/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<CDS>>> wms_otherInOut_getCustomer(
            @Path("TP_INOUT") String tpInout
            , @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Calls the "getOrderType" route and returns CDS entries in the same shape as the customer
     * list, filtered by the same TP_INOUT and date range.
     */
    @GET("wms/otherInOut/getOrderType/{TP_INOUT}/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<CDS>>> wms_otherInOut_getOtherType(
            @Path("TP_INOUT") String tpInout
            , @Path("DT_FROM") String dateFrom
            , @Path("DT_TO") String dateTo
    );

    /**
     * Takes no arguments, so any per-user or per-site filtering of the returned WmsOtherInOutMst
     * list happens on the server side.
     */
    @GET("wms/otherInOut/previousWork")
    Call<Apply<UsList<WmsOtherInOutMst>>> wms_otherInOut_previousWorkLoad(
    );

    /**
     * Sends a whole list of masters in one request and receives the resulting list, wrapped in an
     * Apply, in return.
     */
    @POST("wms/otherInOut/updateStatus")
    Call<Apply<UsList<WmsOtherInOutMst>>> wms_otherInOut_updateStatus(
            @Body UsList<WmsOtherInOutMst> wmsOtherInOutMsts
    );

    /**
     * Posts the scanned QR codes as a string list inside a Bill, following the same PostTrans
     * pattern as the return and inspection sections.
     */
    @POST("wms/otherInOut/PostTrans")
    Call<Bill<Info_Apply>> wms_otherInOut_postTrans(
            @Body Bill<UsList<String>> qrCode
    );

    /****************************** 次品处理 *******************************/

    /**
     * 今日已处理的bill单的detail信息
     */
    @GET("wms/prodDiscard/{DT_DISCARD}/{CD_DISCARDBILL}")
    Call<Apply<JsonArray>> wms_prodDiscard_getTransedDetails(
            @Path("DT_DISCARD") String dateToday
            , @Path("CD_DISCARDBILL") String cdDiscardBill
    );

    /**
     * 今日已处理的bill单list
     */
    @GET("wms/prodDiscard/{DT_DISCARD}")
    Call<Apply<JsonArray>> wms_prodDiscard_getTransedList(
            @Path("DT_DISCARD") String dateToday
    );

    /**
     * 提交记录
     */
    @POST("wms/prodDiscard/PostTrans")
    Call<Apply<Bill<UsList<Uid<String>>>>> wms_prodDiscard_postTrans(
            @Body Bill<UsList<Uid<String>>> billProductList
    );

    /****************************** V2 wms ******************************************/

    /**
     * 订单检索
     */
    @POST("wms/inventoryNew/GetViewRfidStockOrders")
    Call<List<ViewRfidStockOrder>> getViewRfidStockOrders();

    /**
     * 盘点单sku汇总检索
     */
    @POST("wms/inventoryNew/GetViewRfidStockOrder")
    Call<ViewRfidStockOrder> getViewRfidStockOrder(@Body ViewRfidStockOrder order);

    /**
     * SKU检索（Order页面）
     */
    @POST("wms/inventoryNew/GetViewRfidStockScs")
    Call<List<ViewRfidStockScs>> getViewRfidStockScs(@Body ViewRfidStockOrder order);

    /**
     * 根据sku获取详细信息
     */
    @POST("wms/inventoryNew/GetViewRfidStockCodes")
    Call<List<ViewRfidStockCode>> getViewRfidStockCodes();

    /**
     * 全量入库
     */
    @POST("wms/inventoryNew/GetViewIfRfidSaStockShopsAll")
    Call<List<ViewIfRfidSaStockShop>> getViewIfRfidSaStockShopsAll();

    /**
     * 部分入库
     */
    @POST("wms/inventoryNew/GetViewIfRfidSaStockShops")
    Call<List<ViewIfRfidSaStockShop>> getViewIfRfidSaStockShops(@Body ViewRfidStockOrder order);
}
