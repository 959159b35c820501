/*
 * Pairs a code with its display text, optionally carrying an object of type T, so a value can be
 * shown by one string and identified by another. Gson fills the two strings from either lowercase
 * or uppercase JSON keys.
 */
package com.ixmenex.common.domain;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.ixmenex.common.webservice.DefRest;

import java.io.Serializable;

/**
 * 代码显示
 * T is the type of the object the entry carries (getObject).
 */
public class CDS<T> implements Serializable {
    @SerializedName(value = "code", alternate = "CODE")
    private String code;
    @SerializedName(value = "display", alternate = "DISPLAY")
    private String display;

    /**
     * Stored untyped; getObject casts it to T unchecked, so a mismatched type fails only where the
     * caller uses the result.
     */
    private Object mObject;

    /**
     * The display text falls back to the code itself.
     */
    public CDS(String code) {
        this.code = code;
        this.display = code;
    }

    public CDS(String code, String display) {
        this.code = code;
        this.display = display;
    }

    public CDS(int code, String display) {
        this.code = String.valueOf(code);
        this.display = display;
    }

    /**
     * Here code and display are key names looked up in je, not the values themselves.
     */
    public CDS(JsonElement je, String code, String display) {
        this.code = DefRest.getStringIfNotNull(je, code);
        this.display = DefRest.getStringIfNotNull(je, display);
    }

    public CDS(Object o, String code, String display) {
        this.mObject = o;
        this.code = code;
        this.display = display;
    }

    public String getCode() {
        return code;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric code such as "A1".
     */
    public int getIntCode(){
        return Integer.parseInt(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String get(Type type) {
        return type == Type.CODE ? getCode() : getDisplay();
    }

    public void set(Type type, String value){
        if(type == Type.CODE)
            code = value;
        else
            display = value;
    }

    public void setObject(Object o) {
        mObject = o;
    }

    @SuppressWarnings("unchecked")
    public T getObject() {
        return (T) mObject;
    }

    public enum Type {
        CODE, DISPLAY
    }

    @Override
    public String toString() {
        return "CDS{" +
                "code='" + code + '\'' +
                ", display='" + display + '\'' +
                '}';
    }
}
