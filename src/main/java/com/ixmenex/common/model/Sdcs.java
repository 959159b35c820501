/*
 * Holds a style, degree, color and size pattern with a typed INFO payload, used to decide whether
 * a Product matches. Fields come from direct assignment, a payload constructor or a JSON element.
 * isTarget checks each code against the product, and equals compares the four codes plus INFO.
 */
package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.webservice.DefRest;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class Sdcs<T> implements Model_Product {

    public String CD_STYLE;

    public String DS_DEGREE;

    public String CD_COLOR;

    public String CD_SIZE;

    public String TEMP0;
    public String TEMP1;

    public T INFO;

    public Sdcs() {}

    public Sdcs(T info) {
        this.INFO = info;
    }

    /**
     * INFO, TEMP0 and TEMP1 are left null here.
     */
    public Sdcs(JsonElement element) {
        CD_STYLE = DefRest.getString(element, "CD_STYLE");
        DS_DEGREE = DefRest.getString(element, "DS_DEGREE");
        CD_COLOR = DefRest.getString(element, "CD_COLOR");
        CD_SIZE = DefRest.getString(element, "CD_SIZE");
    }

    /**
     * A code matches when it is empty, "*" or equal to the product's value, and all four must
     * match; for example style "A1" with color "*" matches any A1 product in any color.
     */
    public boolean isTarget(Product product) {
        return  (StringUtils.isEmpty(CD_STYLE) || CD_STYLE.equals("*") || CD_STYLE.equals(product.style)) &&
                (StringUtils.isEmpty(DS_DEGREE) || DS_DEGREE.equals("*") || DS_DEGREE.equals(product.degree)) &&
                (StringUtils.isEmpty(CD_COLOR) || CD_COLOR.equals("*") || CD_COLOR.equals(product.color)) &&
                (StringUtils.isEmpty(CD_SIZE) || CD_SIZE.equals("*") || CD_SIZE.equals(product.size));
    }

    /**
     * TEMP0 and TEMP1 do not take part in the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Sdcs sdcs = (Sdcs) o;
        return Objects.equals(CD_STYLE, sdcs.CD_STYLE) &&
                Objects.equals(DS_DEGREE, sdcs.DS_DEGREE) &&
                Objects.equals(CD_COLOR, sdcs.CD_COLOR) &&
                Objects.equals(CD_SIZE, sdcs.CD_SIZE) &&
                Objects.equals(INFO, sdcs.INFO);
    }
}
