package com.ixmenex.fnf.model;

import com.ixmenex.common.domain.UsList;

//SH_AVAILSTOCKMST, SH_AVAILSTOCKDET 테이블 통신용
//wms 출고등록(출고처는 보세창고+'W'로 구분)
//shop 출고수신(등록)
public class ShopAvailStockMoveRequest {
    /**
     * Per the header comment, a WMS outbound sender is the bonded warehouse code followed by 'W'.
     */
    public String cdFwarehouse;
    public String cdTwarehouse;
    public String dtMove;
    public UsList<AvailScs> scsList;
}
