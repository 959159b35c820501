/*
 * Retrofit contract for checking whether products' RFID codes are authentic and for fetching one
 * UID's history.
 */
package com.ixmenex.common.webservice;

import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_RfidHistory;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface RfiduidRestService {
    /**
     * Products go in the body, and the reply lists UIDs with Info_Apply payloads.
     */
    @POST("rfiduid/rfidCodeAuthentic")
    Call<UsList<Uid<Info_Apply>>> getRfidCodeAuthentic(
            @Body UsList<Product<Uid<Info_Apply>>> ds_products
    );

    /**
     * The reply nests the history list inside Info_Remark within the Uid, wrapped by Sdcs.
     */
    @GET("rfiduid/History/{CD_UID}")
    Call<Sdcs<Uid<Info_Remark<List<Info_RfidHistory>>>>> getHistory(@Path("CD_UID") String CD_UID);
}
