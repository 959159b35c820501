package com.ixmenex.fnf.webservice;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The stock management service. Replies carry code ("00" on success), message ("SUCCESS" on
 * success) and detail (the rows, or the error text).
 */
public interface SmsService {
    @POST("sms/availStockWhList")
    Call<JsonObject> getAvailStockWhList(@Body JsonObject body);
}
