package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
import com.ixmenex.common.model.Factory.JobResponse;
import com.ixmenex.common.model.Factory.JobStatusResponse;
import com.ixmenex.common.model.YearAndSeason;
import com.ixmenex.fnf.model.FactDownloadSearchRequest;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public interface UsungLabelAndFactDownloadService {
    /**
     * Return with year and season to show in PopUpWindow to let user select
     * 年季节筛选
     */
    @GET("labelAndFact/download/YearAndSeason")
    Call<YearAndSeason> getYearAndSeason();


    /**
     * Search style by sign and style
     * 搜索
     */
    @POST("labelAndFact/download/searchStyle")
    Call<JsonArray> getSearchStyle(@Body FactDownloadSearchRequest model);

    /**<p>根据库下载前检查状态</p>
     * ResultStatus:
     * UNDONE, PROCESSING, DONE, DONE_WITH_FAILS, STUCK
     **/
    @GET("labelAndFact/download/check-stylesDb-status/{jobId}")
    Call<JobStatusResponse> fact_download_checkStyleDbStatus(@Path("jobId") String jobId);
    /**
     * 请求后台下载库
     * @param styleIds
     * @return
     */
    @POST("labelAndFact/download/request-stylesDb")
    Call<JobResponse> fact_download_request_styleDb(@Body List<String> styleIds);

    /**
     * 客户端开始下载时：取消刚刚创建的下载
     * @param jobId
     */
    @POST("labelAndFact/download/cancel-download/{jobId}")
    Call<String> fact_download_cancelDownload(@Path("jobId") String jobId);


    /**
     * Download api to call from Frontend
     * 根据下载前检查后,返回JobId，此api下载库
     */
    @GET("labelAndFact/download/stylesDb/{jobId}")
    @Streaming
    Call<ResponseBody> fact_download_stylesDb(@Path("jobId") String jobId);


    /**
     * Search UID by ids from frontend.
     */
    @POST("labelAndFact/download/uidDbByStyles")
    @Streaming
    Call<ResponseBody> getUidDbByStyles(@Body List<String> styleIds);


}
