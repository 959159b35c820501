package com.ixmenex.common.model;

/**
 * A shop with its name, phone and extra data INFO.
 */
public class Shop<T> {
    public String DS_SHOP;
    public String DS_TELL;
    public T INFO;
}
