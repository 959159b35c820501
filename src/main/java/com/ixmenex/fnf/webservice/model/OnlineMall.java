/*
 * Holds a main and sub shop code pair with three boolean flags, all false by default, and can be
 * passed wherever an Info is expected.
 */
package com.ixmenex.fnf.webservice.model;

import com.ixmenex.common.model.Info;

public class OnlineMall implements Info {
    public String CD_MAINSHOP;
    public String CD_SUBSHOP;
    public boolean YN_PERMANENT;
    public boolean YN_ONLINESHOP;
    public boolean YN_MAINSHOP;
}
