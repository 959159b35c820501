/*
 * Inspection record with customer, bill code and RFID string fields plus a generic INFO payload;
 * fromJson turns the whole object into JSON.
 */
package com.ixmenex.fnf.webservice.model.Wms;

import com.google.gson.Gson;

public class WmsInspection<T> {


    public T INFO;

    // 고객코드
    public String CD_CUSTOMER;
    // 고객명
    public String DS_CUSTOMER;

    // 고정 코드
    public String CD_BILL;

    public boolean YN_EXIST;

    // RFID 문자열
    public String DT_RFID;
    public String TEMP1;
    public String TEMP2;

    public WmsInspection() {
    }


    /**
     * Builds a new Gson on every call and returns this object serialized as a JSON string.
     */
    public String fromJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


}
