/*
 * Pairs an UN_SALE string with a list of Scs entries carrying Info_Shop_Stock_Qty quantities.
 */
package com.ixmenex.fnf.formV2;

import com.ixmenex.common.model.Scs;

import java.util.List;

class Un_Sale {
    public String UN_SALE;
    public List<Scs<Info_Shop_Stock_Qty>> PRODUCTS;
}
