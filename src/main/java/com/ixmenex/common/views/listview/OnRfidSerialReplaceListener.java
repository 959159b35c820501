/*
 * Turns a scanned serial into display text: a fixed label for flagged barcodes not 32 characters
 * long, otherwise UsCommon's converted value, falling back to the serial itself.
 */
package com.ixmenex.common.views.listview;

import com.ixmenex.fnf.utils.UsCommon;

import org.apache.commons.lang3.StringUtils;

public class OnRfidSerialReplaceListener {

    public static String replaceSerial( String serial){
        if( serial.length() != 32 && UsCommon.is88Barcode(serial))
            return "구상품";

        String hex = UsCommon.convertSerial(serial);
        return !StringUtils.isBlank(hex) ? hex : serial;
    }
}
