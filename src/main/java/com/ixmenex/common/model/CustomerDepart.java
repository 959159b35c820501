package com.ixmenex.common.model;

/**
 * A customer and department the user is assigned to.
 */
public class CustomerDepart {
    public String CD_CUSTOMER;
    public String DS_CUSTOMER;
    public String CD_DEPART;
    public String DS_DEPART;

    public enum Type {
        CUSTOMER, DEPART
    }
}
