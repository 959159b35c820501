/*
 * Holds no state; its only member is an empty constructor.
 */
package com.ixmenex.common.utils;

public class UsACRAReportPrimer {

    public UsACRAReportPrimer() {
    }
}
