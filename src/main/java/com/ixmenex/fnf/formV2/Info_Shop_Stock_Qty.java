/*
 * Extends Info_Qty with three string fields, DS_SHOP, DS_TELL and DS_SIZE, and an integer UN_SALE
 * count.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.common.model.Info_Qty;

class Info_Shop_Stock_Qty extends Info_Qty {
    public String DS_SHOP;
    public String DS_TELL;
    public String DS_SIZE;
    public int UN_SALE;
}
