/*
 * Sends one file as a multipart POST to common/uploadDb and returns the reply body as a String.
 */
package com.ixmenex.common.webservice;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UsungBaseService {
    @Multipart
    @POST("common/uploadDb")
    Call<String> uploadDb(@Part MultipartBody.Part file);
}
