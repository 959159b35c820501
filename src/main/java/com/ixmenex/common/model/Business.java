package com.ixmenex.common.model;

/**
 * A business (work kind) with extra data INFO, e.g. its transmitted count.
 */
public class Business<T> {
    public String CD_BUSINESS;
    public T INFO;
}
