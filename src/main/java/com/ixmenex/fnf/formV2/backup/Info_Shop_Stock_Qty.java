/*
 * Quantity record extending Info_Qty with an UN_SALE count and DS_TELL, DS_SIZE and DS_SHOP
 * strings.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.common.model.Info_Qty;

class Info_Shop_Stock_Qty extends Info_Qty {
    public int UN_SALE;
    public String DS_TELL;

    public String DS_SIZE;

    public String DS_SHOP;
}
