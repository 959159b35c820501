package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

/**
 * Seq, style, color and size of a product line with extra data INFO.
 */
public class Sscs<T> implements Model_Product {
    public String SEQ;
    public String CD_STYLE;
    public String CD_COLOR;
    public String CD_SIZE;

    public String CD_UID;
    public int QTY;
    public Integer QT_STOCK;
    public String TEMP0;

    public T INFO;

    public Sscs() {
    }

    public Sscs(T info) {
        this.INFO = info;
    }

    public Sscs(String seq, String cdStyle, String cdColor, String cdSize) {
        this.SEQ = seq;
        this.CD_STYLE = cdStyle;
        this.CD_COLOR = cdColor;
        this.CD_SIZE = cdSize;
    }

    /**
     * SEQ comes from the row's NO_LINE; INFO stays null.
     */
    public Sscs(JsonElement element) {
        SEQ = DefRest.getString(element, "NO_LINE");
        CD_STYLE = DefRest.getString(element, "CD_STYLE");
        CD_COLOR = DefRest.getString(element, "CD_COLOR");
        CD_SIZE = DefRest.getString(element, "CD_SIZE");
    }
}
