package com.ixmenex.common.model;

import com.ixmenex.common.domain.ProductList;

/**
 * A bill whose products are held as a ProductList; T is the bill's INFO, P the products' INFO.
 */
public class ProductBill<T, P> extends Bill<T> {

    /**
     * Starts as an empty list, so products can be added right after construction.
     */
    public ProductList<P> PRODUCTS = new ProductList<>();
}
