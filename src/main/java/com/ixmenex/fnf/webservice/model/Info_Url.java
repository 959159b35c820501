/*
 * Holds a URL string, an int UN_TAG and string DS_SELLING, DS_STYLE and UN_SALE fields.
 */
package com.ixmenex.fnf.webservice.model;

public class Info_Url {
    public String DS_URL;
    public int UN_TAG;
    public String DS_SELLING;
    public String DS_STYLE;
    public String UN_SALE;
}
