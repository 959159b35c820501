/*
 * Groups a masters list and a downloadInfo list; neither is initialised, so both can be null.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.domain.UsList;

public class InvoiceDownloadResult {
    public UsList<InvoiceMaster> masters;
    public UsList<InvoiceDownModel> downloadInfo;
}
