package com.ixmenex.fnf.form;

/**
 * Return actions: performing a return or cancelling one.
 */
enum ProcessType {

    /**
     *  반품
     */
    RETURN,

    /**
     *  반품 취소
     */
    RETURN_CANCEL,

    ;
}
