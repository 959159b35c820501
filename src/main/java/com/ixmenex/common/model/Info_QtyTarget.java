/*
 * Holds a target quantity and a quantity, filled directly or from a JSON element.
 */
package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

public class Info_QtyTarget implements Info {
    public int QT_TARGET;
    public int QTY;
    public String TEMP0;
    public String TEMP1;
    public Info_QtyTarget(){}
    /**
     * Only QT_TARGET and QTY are read from JSON; TEMP0 and TEMP1 stay null.
     */
    public Info_QtyTarget(JsonElement element) {
        this.QT_TARGET = DefRest.getInt(element, "QT_TARGET");
        this.QTY = DefRest.getInt(element, "QTY");
    }
}
