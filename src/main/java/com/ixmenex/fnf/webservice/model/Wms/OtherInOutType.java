/*
 * Groups code lists for three other in/out kinds, entering, return and delivery, each a UsList of
 * CDS.
 */
package com.ixmenex.fnf.webservice.model.Wms;

import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.domain.UsList;

public class OtherInOutType {
    public UsList<CDS> TP_ENTER;

    public UsList<CDS> TP_RETURN;
    public UsList<CDS> TP_DELIVERY;

    public OtherInOutType() {

    }

}
