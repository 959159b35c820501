/*
 * Retrofit contract for shop-side bill workflows. Three flows, under shop/enter, shop/rtEnter and
 * shop/rtDelivery, share one shape: list bills in a date range, check bills before transfer,
 * transfer bills with their scanned UID detail, and delete bills. shop/enterInquiry only reads
 * bills and their product lines. The nested generic types fix the JSON the converter writes and
 * reads.
 */
package com.ixmenex.common.webservice;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_DsStyleQty;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_QtyTarget;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DefUsungShopService {
    // 매장입고
    @GET("shop/enter/billList/{DT_FROM}/{DT_TO}")
    Call<List<Bill<Info_DsStyleQty>>> enter_getBillList(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate
    );

    /**
     * Takes and returns plain Bill lists, with no nested detail type.
     */
    @POST("shop/enter/transCheck")
    Call<List<Bill>> transCheck(
            @Body List<Bill> bills
    );

    /**
     * The request nests each bill's products down to per-UID quantity targets, and the reply nests
     * Ds_Product entries with Info_Remark inside Info_TransProducts for each bill.
     */
    @POST("shop/enter/trans")
    Call<List<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> enter_postTrans(
            @Body List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> bills
    );

    /**
     * Each returned bill carries an Info_Apply payload.
     */
    @POST("shop/enter/deleteBillList")
    Call<List<Bill<Info_Apply>>> enter_postDeleteBillList(
            @Body List<Bill> bills
    );

    // 일반입고조회
    @GET("shop/enterInquiry/billList/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<Info_QtyTarget>>> enterInquiry_getBillList(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate,
            @Query("CD_BILL") String cdBill
    );

    /**
     * Bill date and bill code are both path segments, so neither may be null.
     */
    @GET("shop/enterInquiry/detail/{DT_BILL}/{CD_BILL}")
    Call<List<Ds_Product<Info_QtyTarget>>> enterInquiry_getDetail(
            @Path("DT_BILL") String dtBill,
            @Path("CD_BILL") String cdBill
    );

    //매장반품입고
    @GET("shop/rtEnter/billList/{DT_FROM}/{DT_TO}")
    Call<List<Bill<Info_DsStyleQty>>> rtEnter_getBillList(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate
    );

    @POST("shop/rtEnter/transCheck")
    Call<List<Bill>> rtEnter_transCheck(
            @Body List<Bill> bills
    );

    @POST("shop/rtEnter/trans")
    Call<List<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> rtEnter_postTrans(
            @Body List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> bills
    );

    @POST("shop/rtEnter/deleteBillList")
    Call<List<Bill<Info_Apply>>> rtEnter_postDeleteBillList(
            @Body List<Bill> bills
    );

    //매장반출입고
    @GET("shop/rtDelivery/billList/{DT_FROM}/{DT_TO}")
    Call<List<Bill<Info_DsStyleQty>>> rtDelivery_getBillList(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate
    );

    /**
     * Unlike its siblings, this path starts with "/", so Retrofit resolves it from the host root
     * and drops any path part of the base URL.
     */
    @POST("/shop/rtDelivery/transCheck")
    Call<List<Bill>> rtDelivery_transCheck(
            @Body List<Bill> bills
    );

    /**
     * Same request and reply shapes as enter_postTrans and rtEnter_postTrans.
     */
    @POST("shop/rtDelivery/trans")
    Call<List<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>> rtDelivery_postTrans(
            @Body List<Bill<UsList<Sscs<Info_ListQty<Uid<Info_QtyTarget>>>>>> bills
    );

    @POST("shop/rtDelivery/deleteBillList")
    Call<List<Bill<Info_Apply>>> rtDelivery_postDeleteBillList(
            @Body List<Bill> bills
    );
}
