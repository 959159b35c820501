/*
 * Detail part of an other in/out document: a product list that WmsOtherInOutMst holds in its DET
 * field.
 */
package com.ixmenex.fnf.webservice.model.Wms;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Info_CodesQtyTarget;
import com.ixmenex.common.model.Scs;

public class WmsOtherInOutDet {

    public UsList<Scs<Info_CodesQtyTarget>> PRODUCTS;

    public WmsOtherInOutDet() {
        // Starting with an empty list means PRODUCTS is not null right after construction, so
        // callers can add without a check.
        PRODUCTS = new UsList<Scs<Info_CodesQtyTarget>>();

    }
}
