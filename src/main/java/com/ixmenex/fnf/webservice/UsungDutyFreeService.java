/*
 * Declares Retrofit endpoints for duty-free shop sales: a customer check, transaction lists by
 * date range and sale type, bill posting in two versions, bill deletion and member lookup. Each
 * method only builds a Call, which sends nothing until it is executed or enqueued. Response bodies
 * are mapped to the declared types by the Retrofit instance's converter.
 */
package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberData;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberRequest;
import com.ixmenex.fnf.webservice.model.Eai.EaiMemberResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface UsungDutyFreeService {
    /**
     * The response uses the raw Apply type, so its type parameter goes unchecked here.
     */
    @Deprecated
    @GET("shop/checkCustID/{CID}")
    Call<Apply> shop_sale_checkCustID(@Path("CID") String custId);

    /**
     * The dates are path segments, and Retrofit rejects a null path value when it builds the
     * request.
     */
    @GET("shop/GetTransList/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill>> dfShop_slae_getTransList(@Path("DT_FROM") String dtFrom,
            @Path("DT_TO") String dtTo);

    /*
    * 获取交易信息
    * @param dtFrom
    * @param dtTo
    * @param tpSale
    * */
    @GET("shop/GetTransListWithSaleType/{DT_FROM}/{DT_TO}/{TP_SALE}")
    Call<JsonArray> dfShop_sale_getTransListWithSaleType(@Path("DT_FROM") String dtFrom,
                                                              @Path("DT_TO") String dtTo,
                                                              @Path("TP_SALE") String tpSale,
                                                              @Query("CD_BILL") String cdBill);

    /**
     * PostTransV2 below takes and returns exactly these types and differs only in its path.
     */
    @POST("shop/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> dfShop_sale_postTrans(
            @Body UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> postBill);

    /*
    * 提交交易
    * @param postBill
    * */
    @POST("shop/PostTransV2")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> dfShop_sale_postTransV2(
            @Body UsList<Bill<UsList<Sscs<Info_CodesWithTidQty>>>> postBill);

    @HTTP(method = "DELETE", path = "/shop/PostDeleteBillList", hasBody = true)
    Call<UsList<Bill<Info_Apply>>> dfShop_sale_postDeleteBillList(@Body List deleteBills);

    //-----------------------------EAI-----------------------------------------------------------
    /*
    * 获取会员等级，名称等信息
    * @return
    * */
    @POST("shop/customerMember")
    Call<EaiMemberResponse<UsList<EaiMemberData>>> getCustomerMember(@Body EaiMemberRequest request);
    //-------------------------------------------------------------------------------------------
}
