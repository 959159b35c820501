/*
 * Wraps an INFO payload with a message and a Boolean apply flag, both null until set.
 */
package com.ixmenex.fnf.webservice.model;

public class ApplyBill<T> {
    public T INFO;
    public String DS_MSG;
    public Boolean YN_APPLY;

    public ApplyBill(T INFO) {
        this.INFO = INFO;
    }

}
