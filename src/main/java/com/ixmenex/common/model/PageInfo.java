package com.ixmenex.common.model;

/**
 * One page of a paged server answer.
 */
public class PageInfo<T> {
    public T LIST;
}
