package com.ixmenex.common.model;

import com.ixmenex.common.domain.UsList;

/**
 * Login answer: the user, the customer type, the server time and the assigned departs.
 */
public class LoginResponse<T> {
    public String DS_USER;
    public String TP_CUSTOMER;
    public boolean YN_MASTER;
    public String DS_MACHINE;
    public String DM_SERVERTIME;
    public UsList<CustomerDepart> ASSIGNED_CUSTOMER_DEPARTS;
    public T INFO;
}
