package com.ixmenex.fnf.model;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_ListQty;
import com.ixmenex.common.model.Info_Qty;
import com.ixmenex.common.model.Sscs;
import com.ixmenex.common.model.Uid;

import java.util.List;
import java.util.Map;

//매장재고조사 마감, 단계적입출력 전송정보 모델
public class InventoryTransRequest {
    // 단계적 매장 입출고 정보
    public UsList<Bill<UsList<Sscs<Info_ListQty<Uid<Info_Qty>>>>>> requestLocalBillList;
    // 신규 매장재고조사 마감 정보
    public Map<String, List<ViewRfidStockScs>> requestLocalRfidStockScsMap;
}
