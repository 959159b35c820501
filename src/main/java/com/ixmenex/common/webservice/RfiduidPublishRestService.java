/*
 * Retrofit contract for issuing RFID UIDs: looking up a product by RFID code, requesting a batch
 * of new UIDs for a style, color and size, reporting encode results and history, and discarding
 * UIDs.
 */
package com.ixmenex.common.webservice;

import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Sdcs;
import com.ixmenex.common.model.Uid;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RfiduidPublishRestService {
    @GET("rfiduidPublish/RfidcodeByBarcode/{CD_RFIDUID}")
    Call<Ds_Product<Uid>> getRfidcodeByBarcode(
            @Path("CD_RFIDUID") String rfidCode
    );

    /**
     * QT_ENCODE sets how many UIDs to request and goes in the path; the product attributes are
     * query parameters.
     */
    @GET("rfiduidPublish/NewEncodeUidCreate/{QT_ENCODE}")
    Call<List<Uid>> getNewEncodeUidCreate(
            @Path("QT_ENCODE") int QT_ENCODE,
            @Query("CD_STYLE") String CD_STYLE,
            @Query("DS_DEGREE") String DS_DEGREE,
            @Query("CD_COLOR") String CD_COLOR,
            @Query("CD_SIZE") String CD_SIZE
    );

    @POST("rfiduidPublish/NewEncodeSuccess")
    Call<String> postNewEncodeSuccess(
            @Body Sdcs<Uid> rfiduid
    );

    /**
     * Both values travel in the path with no body, and Call<Void> discards any reply body.
     */
    @POST("rfiduidPublish/ExistEncodeHistory/{CD_UID}/{DS_TID}")
    Call<Void> postExistEncodeHistory(
            @Path(value = "CD_UID") String CD_UID,
            @Path(value = "DS_TID") String DS_TID
    );

    @POST("rfiduidPublish/Discard")
    Call<List<Uid<Info_Apply>>> postDiscard (
            @Body List<String> CD_UIDs
    );
}
