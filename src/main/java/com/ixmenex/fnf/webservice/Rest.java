/*
 * Builds one client per service interface when the class is first loaded and keeps each in a
 * public static field, so callers reach a service as Rest.USUNG_SHOP and so on.
 */
package com.ixmenex.fnf.webservice;

import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.common.webservice.UsungServiceSpec;

/**
 * The services of this app, beside the shared ones of DefRest.
 */
public class Rest extends DefRest {
    /**
     * These fields are not final, so any code can replace a client after the static block has set
     * it.
     */
    public static UsungCommonService USUNG_COMMON;
    public static UsungShopService USUNG_SHOP;
    public static UsungWmsService USUNG_WMS;
    public static UsungFactService USUNG_FACT;
    public static UsungDutyFreeService USUNG_DUTYFREE;
    public static UsungLabelAndFactDownloadService USUNG_LABEL_AND_FACT;
    public static UsungFNFLabelService USUNG_FNF_LABEL;
    public static SmsService SMS_SERVICE;

    static {
        // Seven clients are built with the same arguments, 10 and 30 * 60, which is 1800.
        USUNG_COMMON = UsRetrofit.build(new UsungServiceSpec(UsungCommonService.class), 10, 30 * 60);
        USUNG_SHOP = UsRetrofit.build(new UsungServiceSpec(UsungShopService.class), 10, 30 * 60);
        USUNG_WMS = UsRetrofit.build(new UsungServiceSpec(UsungWmsService.class), 10, 30 * 60);
        USUNG_FACT = UsRetrofit.build(new UsungServiceSpec(UsungFactService.class), 10, 30 * 60);
        USUNG_DUTYFREE = UsRetrofit.build(new UsungServiceSpec(UsungDutyFreeService.class), 10, 30 * 60);
        USUNG_LABEL_AND_FACT = UsRetrofit.build(new UsungServiceSpec(UsungLabelAndFactDownloadService.class), 10, 30 * 60);
        USUNG_FNF_LABEL = UsRetrofit.build(new UsungServiceSpec(UsungFNFLabelService.class), 10, 30 * 60);
        // The SMS client is the one exception: its last argument is 60 instead of 1800.
        SMS_SERVICE = UsRetrofit.build(new UsungServiceSpec(SmsService.class), 10, 60);
    }
}
