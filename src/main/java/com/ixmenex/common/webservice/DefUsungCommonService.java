/*
 * Retrofit contract for shared endpoints: reference lists, database downloads, stock queries,
 * online-work checks and RFID UID history. Paths are relative to the base URL this service is
 * built with in DefRest, and each {name} segment is filled from its @Path argument, URL-encoded.
 * Nothing is sent until a caller executes or enqueues the returned Call.
 */
package com.ixmenex.common.webservice;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Business;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.model.Customer;
import com.ixmenex.common.model.Depart;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Info_Reader;
import com.ixmenex.common.model.Info_RfidStatus;
import com.ixmenex.common.model.PageInfo;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Uid;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface DefUsungCommonService {
    @GET("common/GetUids/{CD_WORK}")
    Call<UsList<String>> getUids(
            @Path("CD_WORK") String CD_WORK
    );

    @GET("common/getRfidcodeByBarcode/{DS_BARCODE}")
    Call<String> getRfidcodeByBarcode(
            @Path("DS_BARCODE") String productBarcode
    );

    @GET("common/version")
    Call<ResponseBody> common_version();

    @POST("common/PostReaderConnectionFailInfo")
    Call<String> postReaderConnectionFailInfo(
            @Body Info_Reader reader
    );

    @GET("common/Customers/{customerType}")
    Call<List<Customer>> getCustomers(
            @Path("customerType") String customerType);

    @GET("common/Departs")
    Call<List<Depart>> getDeparts();

    @GET("common/masterdb")
    @Streaming
    Call<ResponseBody> getMasterDb();

    @GET("common/infodb")
    @Streaming
    Call<ResponseBody> getInfoDb();

    /**
     * Same endpoint family as getInfoDb with an int gap segment appended, e.g. gap 7 requests
     * common/infodb/7.
     */
    @GET("common/infodb/{gap}")
    @Streaming
    Call<ResponseBody> getInfoDb(
            @Path("gap") int gap);

    @GET("common/infodb2/{gap}")
    @Streaming
    Call<ResponseBody> getInfoDb2(
            @Path("gap") int gap);

    @GET("common/transedBusinessesCount/{DT_FROM}/{DT_TO}")
    @Streaming
    Call<List<Business<Info_Qty>>> getTransedBusinessesCount(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate,
            @Query("businessNames") String businessNames
    );

    /**
     * The date range goes in the path, while the works to check travel as the JSON request body.
     */
    @POST("common/checkOnlineWorks/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<CheckOnlineWork>>> checkOnlineWorks(
            @Path("DT_FROM") String fromDate,
            @Path("DT_TO") String toDate,
            @Body UsList<CheckOnlineWork> works);

    @POST("common/stockQty")
    Call<List<Scs<Integer>>> postStockQty(
            @Body List<Scs> stockScs
    );

    @POST("common/stockQtyByProductSearch")
    Call<List<Scs<Integer>>> stockQtyByProductSearch(
            @Body List<Scs> searchScs
    );

    /**
     * This path lies under fact/deliveryInsp, yet it is resolved against this service's base URL.
     */
    @GET("fact/deliveryInsp/getBoxData/{CD_PREENTBILL}")
    Call<String> getBoxData(
            @Path("CD_PREENTBILL") String cdPreEntbill
    );

    /**
     * The page number is a path segment and each filter is a query parameter; Retrofit leaves out
     * any query whose value is null, so callers pass null for unused filters.
     */
    @GET("common/uidsHistory/{page}")
    Call<PageInfo<List<Uid<Info_RfidStatus>>>> getUidsHistory(
            @Path("page") int page,
            @Query("CD_SUPPLIER") String cd_supplier,
            @Query("CD_UID") String cd_uid,
            @Query("CD_STYLE") String cd_style,
            @Query("CD_COLOR") String cd_color,
            @Query("CD_SIZE") String cd_size,
            @Query("TP_HISTORY") String tp_history,
            @Query("TP_STATUS") String tp_status
    );
}
