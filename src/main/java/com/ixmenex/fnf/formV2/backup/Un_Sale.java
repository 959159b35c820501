/*
 * Holds an UN_SALE string with its product list, each product carrying shop stock quantities.
 */
package com.ixmenex.fnf.formV2.backup;

import com.ixmenex.common.model.Scs;

import java.util.List;

class Un_Sale {
    public String UN_SALE;
    public List<Scs<Info_Shop_Stock_Qty>> PRODUCTS;
}
