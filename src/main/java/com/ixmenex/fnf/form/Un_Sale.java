/*
 * Holds a sale-price string and a list of Scs product entries holding shop stock quantities.
 */
package com.ixmenex.fnf.form;

import com.ixmenex.common.model.Scs;

import java.util.List;

class Un_Sale {
    public String UN_SALE;
    public List<Scs<Info_Shop_Stock_Qty>> PRODUCTS;
}
