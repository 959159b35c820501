/*
 * Declares Retrofit endpoints for factory workflows, grouped by document kind: pre-arrival notices
 * (ASN), invoices, finished-product transactions, takeover and delivery bills, H0 packing boxes,
 * and DDP arrival bills. Most groups follow the same shape: a date-range GET list whose DT_FROM
 * and DT_TO fill path segments, a PostTrans POST, and a DELETE that carries a body. The ASN and
 * invoice groups add download and download-success POSTs. The packing, DDP and takeover groups add
 * check endpoints that, per their comments, post candidate bills ahead of PostTrans. Responses are
 * mostly wrapped in Apply, ApplyBill or UsList, while a few list calls return an untyped JsonArray
 * for the caller to parse.
 */
package com.ixmenex.fnf.webservice;

import com.google.gson.JsonArray;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Ds_Product;
import com.ixmenex.common.model.Info_Apply;
import com.ixmenex.common.model.Info_Codes;
import com.ixmenex.common.model.Info_Remark;
import com.ixmenex.common.model.Info_TransProducts;
import com.ixmenex.common.model.Scs;
import com.ixmenex.common.model.Ssdcs;
import com.ixmenex.common.model.Uid;
import com.ixmenex.fnf.model.FactFinishPoDetailsRequest;
import com.ixmenex.fnf.model.FactFinishedPoInfo;
import com.ixmenex.fnf.webservice.model.ApplyBill;
import com.ixmenex.fnf.webservice.model.AsnDownModel;
import com.ixmenex.fnf.webservice.model.AsnDownloadResult;
import com.ixmenex.fnf.webservice.model.AsnMaster;
import com.ixmenex.fnf.webservice.model.InvoiceDownModel;
import com.ixmenex.fnf.webservice.model.InvoiceDownloadResult;
import com.ixmenex.fnf.webservice.model.Info_TransPoNum;
import com.ixmenex.fnf.webservice.model.InvoiceMaster;
import com.ixmenex.fnf.webservice.model.PackingBill;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * @Description 工厂接口.
 */
public interface UsungFactService {


    //   ---------------------------------------预到货单------------------------------------------
    /**
     * 获取预到货单
     *
     * @param dtFrom
     * @param dtTo
     * @param ynClose 关闭状态
     * @param ynDownHistory 已下载
     * @return
     */
    @GET("fact/asn/list/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<AsnDownModel>>> fact_asn_list(@Path("DT_FROM") String dtFrom,
                                                    @Path("DT_TO") String dtTo,
                                                    @Query("ynClose") String ynClose,
                                                    @Query("ynDownHistory") String ynDownHistory);
    

    /**
     * 获取抵港单交易提交结果
     *
     * @param dtFrom
     * @param dtTo
     * @param asnNo   根据详细标准筛选  1M0201,1M0202
     * @return
     */
    @GET("fact/asn/transList/{DT_FROM}/{DT_TO}")
    Call<JsonArray> fact_asn_transList(@Path("DT_FROM") String dtFrom,
                                             @Path("DT_TO") String dtTo,
                                             @Query("asnNo") String asnNo);

    /**
     * 提交预到货单
     *
     * @return
     */
    @POST("fact/asn/PostTrans")
    Call<Apply<UsList<ApplyBill<AsnMaster>>>> fact_asn_postTrans(@Body UsList<AsnMaster> asnMasters);




    
    //        -----------------------------发票-----------------------
    /**
     * 获取发票
     * @param dtFrom
     * @param dtTo
     * @param ynClose 关闭状态
     * @param ynDownHistory 已下载
     * @return
     */
    @GET("fact/invoice/list/{DT_FROM}/{DT_TO}")
    Call<Apply<UsList<InvoiceDownModel>>> fact_invoice_list(@Path("DT_FROM") String dtFrom,
                                                                 @Path("DT_TO") String dtTo,
                                                                 @Query("ynClose") String ynClose,
                                                                 @Query("ynDownHistory") String ynDownHistory);

    /**
     * 获取已下载的发票
     * @param dtFrom
     * @param dtTo
     * @param ivNo  发票NO
     * @return
     */
    @GET("fact/invoice/transList/{DT_FROM}/{DT_TO}")
    Call<JsonArray> fact_invoice_transList(@Path("DT_FROM") String dtFrom,
                                                 @Path("DT_TO") String dtTo,
                                                 @Query("ivNo") String ivNo);

    /**
     * 提交发票
     * @param masters
     * @return
     */
    @POST("fact/invoice/PostTrans")
    Call<Apply<UsList<ApplyBill<InvoiceMaster>>>> fact_invoice_postTrans(
            @Body UsList<InvoiceMaster> masters);


    //        -----------------------------抵港单历史：已下载已关闭---------------------
    /**
     * 添加预到港单已下载列表
     * @return
     */
    @POST("fact/asn/download")
    Call<Apply<AsnDownloadResult>> fact_asn_download(@Body UsList<AsnDownModel> asnDownModels);

    /**
     * 预到港单下载成功通知
     * @return
     */
    @POST("fact/asn/downloadSuccess")
    Call<Apply<UsList<AsnDownModel>>> fact_asn_downloadSuccess(@Body UsList<AsnDownModel> asnDownModels);

    @HTTP(path = "/fact/asn/deleteAsnList", method = "DELETE",hasBody = true)
    Call<Apply<UsList<ApplyBill<AsnMaster>>>> fact_asn_deleteAsnList(@Body UsList<AsnMaster> asnMasters);

//        -----------------------------发票历史：已下载已关闭---------------------
        /**
        * 添加发票已下载列表
        * @return
        */
        @POST("fact/invoice/download")
        Call<Apply<InvoiceDownloadResult>> fact_invoice_download(@Body UsList<InvoiceDownModel> invoiceDownModels);

        /**
         * 发票下载成功通知
         * @return
         */
        @POST("fact/invoice/downloadSuccess")
        Call<Apply<UsList<InvoiceDownModel>>> fact_invoice_downloadSuccess(@Body UsList<InvoiceDownModel> invoiceDownModels);


//        -----------------------------发票-----------------------
    @HTTP(path = "/fact/invoice/deleteInvoiceList", method = "DELETE",hasBody = true)
    Call<Apply<UsList<ApplyBill<InvoiceMaster>>>> fact_invoice_deleteInvoiceList(@Body UsList<InvoiceMaster> invoiceMasters);

//    -----------------------------完成品---------------------
    /**
     * 提交完成品交易记录：uid_62提交
     *
     * @return
     */
    @POST("fact/finished/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> fact_finish_product_postTrans(
            @Body UsList<Bill<UsList<String>>> bills);

    /**
     * 测试：提交完成品交易记录：uid_62提交
     *
     * @return
     */
    @POST("fact/finished/PostTransTest")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> fact_finish_product_test_postTrans(
            @Body UsList<Bill<UsList<String>>> bills);

    /**
     * 获取完成品交易记录,回传交易详细信息
     *
     * @return
     */
    @GET("fact/finished/GetTransList/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill>> fact_finish_product_getTransList(@Path("DT_FROM") String dtFrom,
                                                        @Path("DT_TO") String dtTo);



//        -----------------------------出货---------------------


    /**
     * 同步交接单、派送单
     *
     * @param dtFrom
     * @param dtTo
     * @return
     */
    @GET("fact/takeover/GetTransList/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill>> fact_takeover_getTransList(@Path("DT_FROM") String dtFrom,
                                                  @Path("DT_TO") String dtTo);


    /**
     * 提交交接单、派送单
     *
     * @param bills
     * @return
     */
    @POST("fact/takeover/PostTrans")
    Call<ApplyBill<UsList<Bill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> fact_postTrans(@Body UsList<Bill<UsList<Ssdcs<Info_Codes>>>> bills);

    /**
     * 检查交接单、派送单是否已提交
     *
     * @param bills
     * @return
     */
    @POST("fact/takeover/checkTransedList")
    Call<UsList<Bill<Info_Apply>>> fact_takeover_checkTransedList(@Body UsList<Bill<Info_Apply>> bills);


    /**
     * 删除交接单、派送单
     */
    @HTTP(path = "/fact/takeover/PostDeleteBillList", method = "DELETE",hasBody = true)
    Call<List<Bill<Info_Apply>>> fact_postDeleteBillList(@Body List<Bill> deleteBills);


//        -----------------------------出货H0---------------------
    /**
     * 获取商品信息
     * @param cdPonum
     * @return
     */
    @GET("fact/finished/getPoInfomation")
    Call<Apply<UsList<FactFinishedPoInfo>>> fact_finish_product_getPoInfo(@Query("CD_PONUM") String cdPonum);

    /**
     * PO 정보 검색 (CD_PONUM, YN_COMPLETE)
     */
    @POST("fact/finished/poInformation")
    Call<UsList<FactFinishedPoInfo>> fact_finish_product_getPoInformation(@Body Info_TransPoNum info);

    /**
     * 获取日期窗信息
     * @param model
     * @return
     */
    @POST("fact/finished/poInformationDetails")
    Call<Apply<UsList<FactFinishedPoInfo>>> fact_finish_product_getPoDetails(@Body FactFinishPoDetailsRequest model);

    /**
     * 删除H0
     */
    @HTTP(path = "/fact/finished/PostDeleteBillList", method = "DELETE",hasBody = true)
    Call<UsList<Bill<Info_Apply>>> fact_finish_product_postDeleteBillList(@Body List<Bill> deleteBills);

//        -----------------------------出货H0---------------------
    /**
     * 获取H0数据集成
     * @param dtFrom
     * @param dtTo
     * @return
     */
    @GET("fact/packing/GetTransList/{DT_FROM}/{DT_TO}")
    Call<UsList<PackingBill<Bill>>> fact_packing_getTransList(@Path("DT_FROM") String dtFrom,
                                                            @Path("DT_TO") String dtTo);


    /**
     * 回传号码下面的具体信息
     * @param boxNumber
     * @return
     */
    @GET("fact/packing/details/{boxNumber}")
    Call<UsList<Uid<String>>> fact_packing_details(@Path("boxNumber") String boxNumber);


    /**
     * 扫描完成之后上传H0的所有信息
     * @param boxNumber
     * @param uids
     * @return
     */
    @POST("fact/packing/encodeUpdateTid/{boxNumber}")
    Call<Apply<String>> fact_packing_encodeUpdateTid(@Path("boxNumber") String boxNumber,
                                                     @Body UsList<Uid<String>> uids);

    /**
     * 删除H0
     */
    @HTTP(path = "/fact/packing/PostDeleteBillList", method = "DELETE",hasBody = true)
    Call<UsList<PackingBill<Info_Apply>>> fact_packing_postDeleteBillList(@Body List<PackingBill> deleteBills);


    /**
     * 提交:H0产品和SS<br />
     * 集成在一起，无处理，直接从DB拿取处理,和提交到服务器
     * @param packingBills
     * @return
     */
    @POST("fact/packing/PostTrans")
    Call<ApplyBill<UsList<PackingBill<Info_TransProducts<Ds_Product<Info_Remark>>>>>> fact_packing_postTrans(
            @Body UsList<PackingBill<UsList<Scs<UsList<Uid<String>>>>>> packingBills);

    /**
     * 提交前检查H0是否需要提交
     * @param packingBills
     * @return
     */
    @POST("fact/packing/CheckTrans")
    Call<UsList<PackingBill>> fact_packing_trans_check(@Body UsList<PackingBill> packingBills);

    /**
     * 通过barcode前10位，style code,数量来扫描
     * @param dtFrom
     * @param dtTo
     * @param assort
     * @param styleCode
     * @param boxBarcode
     * @return
     */
    @GET("fact/packing/GetTransListWithStyleCodeBoxBarcode/{DT_FROM}/{DT_TO}/{TP_ASSORT}/{DS_BOX}")
    Call<JsonArray> fact_packing_getTransListWithStyleCodeBoxBarcode(@Path("DT_FROM") String dtFrom,
                                                                     @Path("DT_TO") String dtTo,
                                                                     @Path("TP_ASSORT") String assort,
                                                                     @Query("CD_STYLE") String styleCode,
                                                                     @Path("DS_BOX") String boxBarcode);

    //        -----------------------------抵港单---------------------
    /**
     * 获取抵港单交易详细，用于提交异常信息
     *
     * @param dtFrom
     * @param dtTo
     * @param detailsStandard 根据详细标准筛选  1M0201,1M0202
     * @return
     */
    @GET("fact/ddp/transList/{DT_FROM}/{DT_TO}")
    Call<UsList<Bill<String>>> fact_ddp_getTransList(@Path("DT_FROM") String dtFrom,
                                                           @Path("DT_TO") String dtTo,
                                                           @Query("cdBill") String detailsStandard);

    /**
     * 提交前检查，是否需要提交
     *
     * @return
     */
    @POST("fact/ddp/CheckTrans")
    Call<UsList<Bill<String>>> fact_ddp_trans_check(@Body UsList<Bill<String>> bills);

    /**
     * 提交抵港单
     *
     * @return
     */
    @POST("fact/ddp/PostTrans")
    Call<Apply<UsList<ApplyBill<Bill<String>>>>> fact_ddp_postTrans(@Body UsList<Bill<String>> bills);

    /**
     * 删除抵港单
     *
     * @return
     */
    @HTTP(path = "/fact/ddp/deleteList", method = "DELETE",hasBody = true)
    Call<Apply<UsList<ApplyBill<Bill<String>>>>> fact_ddp_deleteList(@Body UsList<Bill<String>> bills);
}
