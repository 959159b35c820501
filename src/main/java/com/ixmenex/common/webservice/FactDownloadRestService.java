package com.ixmenex.common.webservice;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface FactDownloadRestService {
    /**
     * CD_STYLES is the style codes as one JSON array string, e.g. ["A1","B2"]. The reply is the
     * zipped stylies.db with the UIDs of those styles.
     */
    @GET("fact/download/uidDbByStyles")
    @Streaming
    Call<ResponseBody> getUidDbByStyles(@Query("CD_STYLES") String cdStyles);
}
