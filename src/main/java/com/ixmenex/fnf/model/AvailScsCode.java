/*
 * Public-field holder for one tag's two identifier strings.
 */
package com.ixmenex.fnf.model;

public class AvailScsCode {
    public String cdRfiduid;
    public String dsRfidtid;
}
