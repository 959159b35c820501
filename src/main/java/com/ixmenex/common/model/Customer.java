/*
 * Plain holder for a customer's code and its name, both as strings.
 */
package com.ixmenex.common.model;

public class Customer {
    public String CD_CUSTOMER;
    public String DS_CUSTOMER;
}
