package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

/**
 * Seq, style, degree, color and size of a product line with extra data INFO.
 */
public class Ssdcs<T> implements Model_Product {
    public String SEQ;
    public String CD_STYLE;
    public String DS_DEGREE;
    public String CD_COLOR;
    public String CD_SIZE;

    public T INFO;

    public Ssdcs() {
    }

    public Ssdcs(T info) {
        this.INFO = info;
    }

    /**
     * SEQ comes from the row's NO_LINE; INFO stays null.
     */
    public Ssdcs(JsonElement element) {
        SEQ = DefRest.getString(element, "NO_LINE");
        CD_STYLE = DefRest.getString(element, "CD_STYLE");
        DS_DEGREE = DefRest.getString(element, "DS_DEGREE");
        CD_COLOR = DefRest.getString(element, "CD_COLOR");
        CD_SIZE = DefRest.getString(element, "CD_SIZE");
    }
}
