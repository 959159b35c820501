/*
 * Pairs a product description string with an INFO value whose type T the caller chooses.
 */
package com.ixmenex.common.model;

public class Ds_Product<T> {
    public String DS_PRODUCT;
    public T INFO;
}
