/*
 * Declares Retrofit endpoints for UID label data: an overview query by search text and order date,
 * sending label bills to the factory, and fetching UID data for a product.
 */
package com.ixmenex.fnf.webservice;

import com.ixmenex.common.domain.Product;
import com.ixmenex.common.domain.ProductList;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.ProductBill;
import com.ixmenex.common.model.Uid;
import com.ixmenex.fnf.webservice.model.Seq;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface UsungFNFLabelService {
    @GET("label/uidDbByStylesOverview")
    @Streaming
    Call<ProductList<String>> getUidDbByStylesOverview(@Query("DS_SEARCH") String dsSearch,
                                                       @Query("DT_ORDER") String dtOrder);

    /**
     * The request and the response share one generic shape.
     */
    @POST("label/send")
    Call<UsList<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>> labelSendToFactory(
            @Body UsList<ProductBill<Info_Apply,UsList<Seq<UsList<Uid<String>>>>>> productBill);

    @POST("label/uidDbByStyles")
    @Streaming
    Call<UsList<ProductBill<Info_Apply, UsList<Seq<UsList<Uid<String>>>>>>> getUidDbByStyles(
            @Body Product<String> product);
}
