/*
 * Holds one quantity, either set directly or read from the QTY member of a JSON element.
 */
package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

public class Info_Qty implements Info {
    public int QTY;
    public Info_Qty() {
    }

    public Info_Qty(JsonElement element) {
        this.QTY = DefRest.getInt(element, "QTY");
    }
}
