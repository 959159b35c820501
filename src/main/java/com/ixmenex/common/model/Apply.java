package com.ixmenex.common.model;

/**
 * Server answer: whether the request was applied, its message and the data it returns.
 */
public class Apply<T> {
    public boolean YN_APPLY;
    public String DS_MSG;
    public T INFO;
}
