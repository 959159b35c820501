package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

/**
 * The local bills of one business, sent to the server to compare their transmission state.
 */
public class CheckOnlineWork {
    public String CD_BUSINESS;
    public UsList<Bill> LOCAL_BILLS = new UsList<>();

    public CheckOnlineWork(String cdBusiness) {
        this.CD_BUSINESS = cdBusiness;
    }
}
