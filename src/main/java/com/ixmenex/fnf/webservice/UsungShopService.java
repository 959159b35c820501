/*
 * Declares the Retrofit HTTP endpoints a shop client calls for receiving bills (enter), returns,
 * product stock and price lookup, inventory counts and confirmation, shop-to-shop delivery and
 * entry (rtDelivery, rtEnter) and available stock moves. Retrofit builds the implementation, and
 * each method returns a Call that sends nothing until it is executed or enqueued. A Call can run
 * once, so a retry needs clone(). Several date-range or detail GETs return Bill or RTBill shapes
 * that match the bodies taken by the matching POST methods. Many routes come in plain, V2 and Back
 * forms whose signatures differ only in URL or in the Uid type argument.
 */
package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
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
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.RTBill;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Shop;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.fnf.model.InventoryTransRequest;
import com.ixmenex.fnf.model.ShopAvailStockMoveRequest;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockCode;
import com.ixmenex.fnf.model.ViewRfidStockOrder;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Info_Url;
import com.ixmenex.fnf.webservice.model.StockSalePrice;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Relative paths here resolve against the Retrofit base URL. The two DELETE routes below start
 * with a slash and so resolve from the host root instead.
 */
public interface UsungShopService {

    @GET("shop/enter/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_DsStyleQty>>> enter_getBillList(@Path("DT_FROM") String DT_FROM, @Path("DT_TO") String DT_TO);

    /**
     * Both the body and the reply use raw Bill, so no typed info payload is declared in either
     * direction.
     */
    @POST("shop/enter/CheckTrans")
    Call<UsList<Bill>> enter_checkTrans(@Body UsList<Bill> rtBills);

    /**
     * The body nests each bill's Sscs lines with list quantities and UID targets. The reply wraps
     * per-bill transfer products with remarks in ApplyBill. PostTransV2 below has the identical
     * shape and differs only in route.
     */
    @POST("shop/enter/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> enter_postTrans(@Body UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> rtBills);

    @POST("shop/enter/PostTransV2")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>>
    enter_postTransV2(@Body UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> rtBills);

    /**
     * Deletion is sent as a POST whose body is the bill list. Each returned Bill carries an
     * Info_Apply payload.
     */
    @POST("shop/enter/deleteBillList")
    Call<UsList<Bill<Info_Apply>>> enter_postDeleteBillList(@Body UsList<Bill> rtBills);


    //    shop/enter/byBoxNum/{DT_FROM}/{DT_TO}
    @GET("shop/enter/byBoxNum/{DT_FROM}/{DT_TO}")
    Call<JsonArray> enter_getBillListByBoxNum(@Path("DT_FROM") String DT_FROM,
                                              @Path("DT_TO") String DT_TO,
                                              @Query("CD_BILL") String cdBill);

    /**
     * getProductPriceV2 takes the same five path values in the same order and returns the same
     * Info_Url type, so moving a caller only changes the method name.
     */
    @Deprecated
    @GET("shop/product/image/{CD_SEASON}/{CD_STYLE}/{CD_COLOR}/{CD_SIZE}/{DS_DEGREE}")
    Call<Info_Url> getProductPrice(@Path("CD_SEASON") String CD_SEASON,
                                   @Path("CD_STYLE") String CD_STYLE,
                                   @Path("CD_COLOR") String CD_COLOR,
                                   @Path("CD_SIZE") String CD_SIZE,
                                   @Path("DS_DEGREE") String DS_DEGREE);

    //    shop/product/imageV2/{CD_SEASON}/{CD_STYLE}/{CD_COLOR}/{CD_SIZE}/{DS_DEGREE}
    @GET("shop/product/imageV2/{CD_SEASON}/{CD_STYLE}/{CD_COLOR}/{CD_SIZE}/{DS_DEGREE}")
    Call<Info_Url> getProductPriceV2(@Path("CD_SEASON") String CD_SEASON,
                                     @Path("CD_STYLE") String CD_STYLE,
                                     @Path("CD_COLOR") String CD_COLOR,
                                     @Path("CD_SIZE") String CD_SIZE,
                                     @Path("DS_DEGREE") String DS_DEGREE);

    /**
     * The two flags fill path segments ahead of a POST body of Scs keys. The reply groups results
     * by Shop, then by Scs, and each Scs holds an Apply wrapping StockSalePrice. getProductInfo
     * below has the same shape.
     */
    @POST("shop/product/stockV2/{ynOwn}/{ynPrice}")
    Call<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> getProductInfoV2(@Path("ynOwn") String ynOwn, @Path("ynPrice") String ynPrice, @Body UsList<Scs> rtBills);

    @POST("shop/product/stock/{ynOwn}/{ynPrice}")
    Call<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> getProductInfo(@Path("ynOwn") String ynOwn, @Path("ynPrice") String ynPrice, @Body UsList<Scs> rtBills);

    /**
     * This older route carries a single flag segment and has no price flag.
     */
    @Deprecated
    @POST("shop/product/stockBack/{YN_OWN}")
    Call<UsList<Shop<UsList<Scs<Apply<StockSalePrice>>>>>> getProductInfoBack(@Path("YN_OWN") String YN_OWN, @Body UsList<Scs> rtBills);

    //shop/product/uid
    @POST("shop/product/uid")
    Call<String> getRfidUid(@Body String rtBill);


    /**
     * The two dates and YN_INSPECT are path segments, while CD_STYLE and NO_WAYBILL are query
     * parameters that Retrofit omits when null. For example, CD_STYLE null with NO_WAYBILL "X"
     * appends only "?NO_WAYBILL=X". The reply is a raw JsonArray that the caller must parse
     * itself.
     */
    @GET("shop/enter/inquiry/{DT_FROM}/{DT_TO}/{YN_INSPECT}")
    Call<JsonArray> enter_getInquiryList(@Path("DT_FROM") String DT_FROM,
                                         @Path("DT_TO") String DT_TO,
                                         @Path("YN_INSPECT") String YN_INSPECT,
                                         @Query("CD_STYLE") String CD_STYLE,
                                         @Query("NO_WAYBILL") String NO_WAYBILL);

    /**
     * The reply is an Apply wrapping the bill list, unlike the enter transmits, which reply with
     * ApplyBill.
     */
    @POST("shop/enter/inquiry/returnV2")
    Call<Apply<UsList<Bill>>> enter_inquiry_returnTransV2(@Body UsList<Bill> UsList);

    @POST("shop/enter/inquiry/return")
    Call<Apply<UsList<Bill>>> enter_inquiry_returnTrans(@Body UsList<Bill> UsList);

    /**
     * Return lists decode into a plain java.util.List, not UsList, so callers cannot use UsList
     * members on this result.
     */
    @GET("shop/return/{DT_FROM}/{DT_TO}")
    Call<List<Bill<Info_DsStyleQty>>> return_getBillList(@Path("DT_FROM") String DT_FROM, @Path("DT_TO") String DT_TO);

    @HTTP(method = "DELETE", path = "/shop/return/deleteBillList", hasBody = true)
    Call<UsList<Bill<Info_Apply>>> return_postDeleteBillList(@Body List rtBills);

    /**
     * This route has the same method, root-relative path and raw body as the route above.
     */
    @HTTP(method = "DELETE", path = "/shop/return/deleteBillListV2", hasBody = true)
    Call<UsList<Bill<Info_Apply>>> return_postDeleteBillListV2(@Body List rtBills);


    /**
     * Return transmits take a plain List of bills where the enter transmits take UsList. The
     * nested line and UID shape is the same.
     */
    @POST("shop/return/PostTransV2")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> return_postTrans_v2(@Body List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> rtBills);

    @POST("shop/return/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> return_postTrans(@Body List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> rtBills);

    /**
     * The check takes and returns plain List<Bill>.
     */
    @POST("shop/return/transCheck")
    Call<List<Bill>> return_transCheck(@Body List<Bill> rtBills);

    /**
     * CD_BILL is an optional query parameter that is dropped when null. The reply is an unparsed
     * JsonArray.
     */
    @GET("shop/return/byBoxNum/{DT_FROM}/{DT_TO}")
    Call<JsonArray> return_getBillListByBoxNum(@Path("DT_FROM") String DT_FROM,
                                               @Path("DT_TO") String DT_TO,
                                               @Query("CD_BILL") String cdBill);


    //获取店铺库存列表
    @POST("shop/inventoryNew/stockSnapShot/{inspType}")
    Call<List<ViewIfRfidSaStockShop>> getStockSnapShot(@Path("inspType") String inspType);


    /**
     * This POST has no parameters, so Retrofit sends it with an empty request body.
     * getViewRfidStockOrders below works the same way.
     */
    @POST("shop/inventoryNew/GetViewRfidStockCodes")
    Call<List<ViewRfidStockCode>> getViewRfidStockCodes();

    /**
     * One ViewRfidStockOrder is sent and one is returned. The same type also serves as the request
     * body for the Scs and shop-stock queries below.
     */
    @POST("shop/inventoryNew/GetViewRfidStockOrder")
    Call<ViewRfidStockOrder> getViewRfidStockOrder(@Body ViewRfidStockOrder viewRfidStockOrder);

    @POST("shop/inventoryNew/GetViewRfidStockOrders")
    Call<List<ViewRfidStockOrder>> getViewRfidStockOrders();

    @POST("shop/inventoryNew/GetViewRfidStockScs")
    Call<List<ViewRfidStockScs>> getViewRfidStockScs(@Body ViewRfidStockOrder viewRfidStockOrder);


    /**
     * The shop stock rows come back for the order given in the body.
     */
    @POST("shop/inventoryNew/GetViewIfRfidSaStockShops")
    Call<List<ViewIfRfidSaStockShop>> getViewIfRfidSaStockShops(@Body ViewRfidStockOrder viewRfidStockOrder);

     /**
      * The selection body here is a UsList of Scs keys instead of a ViewRfidStockOrder.
      */
     @POST("shop/inventoryNew/GetViewIfRfidSaStockShopsAll")
    Call<List<ViewIfRfidSaStockShop>> getViewIfRfidSaStockShopsAll(@Body UsList<Scs> viewRfidStockOrders);



    /**
     * The reply is decoded as bare integers with no wrapping model.
     */
    @GET("shop/inventoryNew/GetConfirmStatus/{DT_FROM}/{DT_TO}")
    Call<List<Integer>> getShopInventoryConfirmStatus(@Path("DT_FROM") String DT_FROM, @Path("DT_TO") String DT_TO);

    /**
     * Bills are removed by a POST carrying the bill list. Each returned Bill carries an
     * Info_Apply.
     */
    @POST("shop/inventoryNew/PostDeleteBillList")
    Call<UsList<Bill<Info_Apply>>> postDeleteShopInventoryBillList(@Body UsList<Bill> rtBill);
    @GET("shop/inventoryNew/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_DsStyleQty>>> getShopInventoryBillList(@Path("DT_FROM") String DT_FROM,
                                                                  @Path("DT_TO") String DT_TO);

    /**
     * YN_CONFIRM is a third path segment and is passed through exactly as given.
     */
    @GET("shop/inventoryNew/GetConfirmList/{DT_FROM}/{DT_TO}/{YN_CONFIRM}")
    Call<UsList<Bill<Info_DsStyleQty>>> getShopInventoryConfirmList(@Path("DT_FROM") String DT_FROM,
                                                                         @Path("DT_TO") String DT_TO,
                                                                         @Path("YN_CONFIRM") String YN_CONFIRM);
    /**
     * ynMiddleSummary is a path flag. The body is plain bills, and the reply has the same
     * ApplyBill shape as the transmit endpoints.
     */
    @POST("shop/inventoryNew/PostConfirm/{ynMiddleSummary}")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postShopInventoryConfirm(@Path("ynMiddleSummary") String ynMiddleSummary,
                                                                                                             @Body UsList<Bill> rtBills);

    @POST("shop/inventoryNew/PostConfirmV2/{ynMiddleSummary}")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postShopInventoryConfirmV2(@Path("ynMiddleSummary") String ynMiddleSummary,
                                                                                                             @Body UsList<Bill> rtBills);

    @POST("shop/inventoryNew/PostConfirmBack")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postShopInventoryConfirmBack(@Body UsList<Bill> rtBills);

    /**
     * This is the only inventory transmit whose body is a dedicated request object rather than a
     * bill list.
     */
    @POST("shop/inventoryNew/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> postShopInventoryTrans(@Body InventoryTransRequest transRequest);

    @GET("shop/rtDelivery/orders/{DT_FROM}/{DT_TO}")
    Call<UsList<RTBill>> getRTOrders(@Path("DT_FROM") String fromDate, @Path("DT_TO") String toDate);
    @GET("shop/rtDelivery/ordersV2/{DT_FROM}/{DT_TO}")
    Call<UsList<RTBill>> getRTOrdersV2(@Path("DT_FROM") String fromDate, @Path("DT_TO") String toDate);
    /**
     * This route shares the "shop/rtDelivery/orders/" prefix with getRTOrders and getRTDetails.
     * The three differ only in segment count: two, three and four.
     */
    @GET("shop/rtDelivery/orders/{CD_TSHOP}/{YN_TRANS}/{DT_ORDER}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTOrderDetail(@Path("CD_TSHOP") String cdtshop, @Path("YN_TRANS") String ynTrans, @Path("DT_ORDER") String date);

    @GET("shop/rtDelivery/ordersV2/{CD_TSHOP}/{YN_TRANS}/{DT_ORDER}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTOrderDetailV2(@Path("CD_TSHOP") String cdtshop, @Path("YN_TRANS") String ynTrans, @Path("DT_ORDER") String date);
    /**
     * Back variants carry Uid<Integer> where plain and V2 carry Uid<String>. Their UID values
     * therefore decode and encode as numbers.
     */
    @GET("shop/rtDelivery/ordersBack/{CD_TSHOP}/{YN_TRANS}/{DT_ORDER}")
    Call<UsList<RTBill<UsList<Uid<Integer>>>>> getRTOrderDetailBack(@Path("CD_TSHOP") String cdTshop, @Path("YN_TRANS") String ynTrans, @Path("DT_ORDER") String date);


    /**
     * The body type matches what getRTOrderDetail and getRTDetails return, so a fetched detail
     * list fits this parameter directly.
     */
    @POST("shop/rtDelivery/PostTrans")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtDeliverySend(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtDelivery/PostTransV2")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtDeliverySendV2(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtDelivery/PostTransBack")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtDeliverySendBack(@Body UsList<RTBill<UsList<Uid<Integer>>>> rtBill);

    /**
     * The delete reply nests a single Uid<Info_Apply> under each RTBill instead of a list of UIDs.
     */
    @POST("shop/rtDelivery/PostDelete")
    Call<UsList<RTBill<Uid<Info_Apply>>>> rtDeliveryDelete(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtDelivery/PostDeleteV2")
    Call<UsList<RTBill<Uid<Info_Apply>>>> rtDeliveryDeleteV2(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtDelivery/PostDeleteBack")
    Call<UsList<RTBill<Uid<Info_Apply>>>> rtDeliveryDeleteBack(@Body UsList<RTBill<UsList<Uid<Integer>>>> rtBill);
    @GET("shop/rtDelivery/orders/{CD_TSHOP}/{CD_FSHOP}/{DT_WORK}/{YN_TRANS}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTDetails(@Path("CD_FSHOP") String CD_FSHOP, @Path("CD_TSHOP") String CD_TSHOP,
                                                              @Path("DT_WORK") String DT_WORK, @Path("YN_TRANS") String YN_TRANS);

    @GET("shop/rtDelivery/ordersV2/{CD_TSHOP}/{CD_FSHOP}/{DT_WORK}/{YN_TRANS}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTDetailsV2(@Path("CD_FSHOP") String CD_FSHOP, @Path("CD_TSHOP") String CD_TSHOP,
                                                           @Path("DT_WORK") String DT_WORK, @Path("YN_TRANS") String YN_TRANS);
    @GET("shop/rtDelivery/ordersBack/{CD_TSHOP}/{CD_FSHOP}/{DT_WORK}/{YN_TRANS}")
    Call<UsList<RTBill<UsList<Uid<Integer>>>>> getRTDetailsBack(@Path("CD_FSHOP") String CD_FSHOP, @Path("CD_TSHOP") String CD_TSHOP,
                                                              @Path("DT_WORK") String DT_WORK, @Path("YN_TRANS") String YN_TRANS);

    /**
     * The shop list decodes into Customer objects, not Shop.
     */
    @GET("shop/rtEnter/shops")
    Call<List<Customer>> getRTShopList();

    @GET("shop/rtEnter/listBack/{CD_FSHOP}")
    Call<UsList<RTBill<UsList<Uid<Integer>>>>> getRTDeliveryListBack(@Path("CD_FSHOP") String CD_FSHOP);
    /**
     * The pending entry list is fetched by source shop code. Its RTBill shape matches the body
     * that rtEnter takes.
     */
    @GET("shop/rtEnter/list/{CD_FSHOP}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTDeliveryList(@Path("CD_FSHOP") String CD_FSHOP);

    @GET("shop/rtEnter/listV2/{CD_FSHOP}")
    Call<UsList<RTBill<UsList<Uid<String>>>>> getRTDeliveryListV2(@Path("CD_FSHOP") String CD_FSHOP);

    /**
     * The reply uses the same ApplyBill transfer shape as rtDeliverySend.
     */
    @POST("shop/rtEnter/PostTrans")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtEnter(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtEnter/PostTransV2")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtEnterV2(@Body UsList<RTBill<UsList<Uid<String>>>> rtBill);
    @POST("shop/rtEnter/PostTransBack")
    Call<ApplyBill<UsList<RTBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> rtEnterBack(@Body UsList<RTBill<UsList<Uid<Integer>>>> rtBill);

    /**
     * The optional CD_BILL query is omitted when null, and rows return as an unparsed JsonArray.
     */
    @GET("shop/inventoryNew/byBoxNum/{DT_FROM}/{DT_TO}")
    Call<JsonArray> getShopInventoryBillListByBoxNum(@Path("DT_FROM") String DT_FROM,
                                                       @Path("DT_TO") String DT_TO,
                                                       @Query("CD_BILL") String cdBill);


    //查询可用调拨的列表信息
    @GET("shop/availStockMove/{dtMove}")
    Call<Apply<JsonArray>> getAvailStockMoveTransList(@Path("dtMove") String dtMove);

    //查询指定可用调拨单的商品信息
    @GET("shop/availStockMove/{dtMove}/{cdMovebill}")
    Call<Apply<UsList<Scs<Info_ListQty<Uid<String>>>>>> getAvailStockMoveBill(@Path("dtMove") String dtMove,
                                                                              @Path("cdMovebill") String cdMovebill);

    /**
     * The reply decodes into the same ShopAvailStockMoveRequest class that was sent, wrapped in
     * Apply.
     */
    @POST("shop/availStockMove/trans")
    Call<Apply<ShopAvailStockMoveRequest>> postAvailStockMoveTrans(@Body ShopAvailStockMoveRequest shopAvailStockMoveRequest);

}
