package com.ixmenex.common.dialog;

/**
 * Callbacks that return a value of type R, by the number of their parameters.
 */
public interface Function {

    interface P0<R> {
        R apply();
    }

    interface P1<A, R> {
        R apply(A a);
    }

    interface P2<A, B, R> {
        R apply(A a, B b);
    }
}
