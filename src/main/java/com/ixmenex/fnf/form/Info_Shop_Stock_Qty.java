/*
 * Extends Info_Qty with shop name, phone, size name and integer sale price fields.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.model.Info_Qty;

class Info_Shop_Stock_Qty extends Info_Qty {
    public String DS_SHOP;  // 매장명
    public String DS_TELL;  // 전화번호
    public String DS_SIZE;  // 사이즈명
    public int UN_SALE;     // 판매가
}
