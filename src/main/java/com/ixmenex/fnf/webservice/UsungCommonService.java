/*
 * Declares the shared server endpoints as a Retrofit interface: login, device certification and
 * the kill tag number, converting scanned RFID codes to products, and the label request and label
 * response flows. Each method only describes an HTTP call. Rest.USUNG_COMMON holds the built
 * instance that callers use. Path parameters fill the braces in the URL, Query parameters are
 * appended to it, and Body objects go out as the request body.
 */
package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_CodesWithTidQty;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.LoginRequest;
import com.ixmenex.common.model.LoginResponse;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.DeviceCertify;
import com.ixmenex.fnf.webservice.model.Info_DegreeType;
import com.ixmenex.fnf.webservice.model.LabelReqBill;
import com.ixmenex.fnf.webservice.model.OnlineMall;
import com.ixmenex.fnf.webservice.model.SdcsQty;
import com.ixmenex.fnf.webservice.model.TargetInspectUidList;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Every method returns a Call, and no request is sent until that Call is run with execute() or
 * enqueue(). Most replies are wrapped in Apply; auth_login returns a LoginResponse and
 * cmn_responseLabel_postTrans returns an ApplyBill. auth_device_certify and auth_device_trans
 * share one path and are told apart only by GET and POST.
 */
public interface UsungCommonService {
    // 로그인
    @POST("auth/login")
    Call<LoginResponse<OnlineMall>> auth_login(@Body LoginRequest request);

    // 단말 인증 조회
    @GET("auth/device/certify")
    Call<Apply<DeviceCertify>> auth_device_certify();

    // 단말 인증 등록
    @POST("auth/device/certify")
    Call<Apply<DeviceCertify>> auth_device_trans(@Body DeviceCertify deviceCertify);

    // killTag 인증번호
    @GET("auth/device/killTagCertifyNumber")
    Call<Apply<String>> auth_device_killTagCertifyNumber();

    /**
     * TP_RETURN is "JArray" or "Sdcs". The tags come back grouped by style, degree, color and size;
     * tags that no product holds come back in a group with blank codes.
     */
    @POST("common/convertRfidToProducts/{TP_RETURN}")
    Call<Apply<UsList<Sdcs<UsList<String>>>>> convertRfidToProducts(@Path("TP_RETURN") String tpReturn,
                                                                   @Body UsList<String> codes);

    // 라벨요청
    @GET("cmn/requestLabel/{DT_FROM}/{DT_TO}")
    Call<Apply<JsonArray>> cmn_requestLabel_getTransedList(@Path("DT_FROM") String dtFrom,
                                                           @Path("DT_TO") String dtTo);

    /**
     * Both values are path parameters, so neither may be null, because Retrofit rejects a null
     * path value when the call is built.
     */
    @GET("cmn/requestLabel/detail/{DT_REQUEST}/{CD_REQUESTBILL}")
    Call<Apply<JsonArray>> cmn_requestLabel_getTransedDetails(@Path("DT_REQUEST") String dtRequest,
                                                              @Path("CD_REQUESTBILL") String cdRequestbill);

    /**
     * The request is a bill whose list holds products, each carrying codes with TID quantities.
     * The bill that comes back holds a list of Uid strings instead.
     */
    @POST("cmn/requestLabel/PostTrans")
    Call<Apply<Bill<UsList<Uid<String>>>>> cmn_requestLabel_trans(@Body Bill<UsList<Sdcs<Info_CodesWithTidQty>>> bill);

    /**
     * The body has the same type as the Bill inside the reply of cmn_requestLabel_trans, so that
     * bill can be sent back as is. The Bill in this reply has no type argument.
     */
    @POST("cmn/requestLabel/cancel")
    Call<Apply<Bill>> cmn_requestLabel_cancel(@Body Bill<UsList<Uid<String>>> bill);

    /** TP_CODE "QR" or "PRODUCT": the product of the scanned code, with its degrees, for the request type */
    @GET("cmn/requestLabel/products")
    Call<Apply<UsList<Scs<UsList<Info_DegreeType>>>>> getProductsByCode(@Query("CODE") String code,
                                                                        @Query("TP_CODE") String tpCode,
                                                                        @Query("TP_REQUEST") String tpRequest);

    // 라벨응답
    @GET("cmn/responseLabel/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>>>> cmn_responseLabel_getTransedList(
            @Path("DT_FROM") String dtFrom,
            @Path("DT_TO") String dtTo,
            @Query("DS_PRODUCT") String product);

    /**
     * The body is the same list type that cmn_responseLabel_getTransedList returns inside its
     * Apply. The reply is wrapped in ApplyBill rather than Apply, so callers must read it
     * differently from the other endpoints.
     */
    @POST("cmn/responseLabel/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> cmn_responseLabel_postTrans(
            @Body UsList<LabelReqBill<SdcsQty<TargetInspectUidList>>> bills);
}
