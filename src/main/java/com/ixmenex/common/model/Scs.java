/*
 * Product row keyed by style, color and size; it can be built empty, with INFO only, with the
 * three codes, or from a JSON row.
 */
package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

/**
 * Style, color and size of a product with extra data INFO.
 */
public class Scs<T> implements Model_Product {
    public String CD_STYLE;
    public String CD_COLOR;
    public String CD_SIZE;

    public T INFO;

    public Scs() {
    }

    public Scs(T info) {
        this.INFO = info;
    }

    public Scs(String cdStyle, String cdColor, String cdSize) {
        this.CD_STYLE = cdStyle;
        this.CD_COLOR = cdColor;
        this.CD_SIZE = cdSize;
    }

    /**
     * Each code is read by its own key name through DefRest.getString, and INFO stays null.
     */
    public Scs(JsonElement element) {
        CD_STYLE = DefRest.getString(element, "CD_STYLE");
        CD_COLOR = DefRest.getString(element, "CD_COLOR");
        CD_SIZE = DefRest.getString(element, "CD_SIZE");
    }
}
