package com.ixmenex.common.model;

import com.google.gson.JsonElement;
import com.ixmenex.common.webservice.DefRest;

/**
 * One RFID unit id with extra data INFO.
 */
public class Uid<T> {
    public String CD_UID;
    public T INFO;

    public Uid() {
    }

    public Uid(String cdUid, T info) {
        this.CD_UID = cdUid;
        this.INFO = info;
    }

    /**
     * CD_UID is read from the JSON row; INFO is the given value.
     */
    public Uid(JsonElement element, T info) {
        this.CD_UID = DefRest.getString(element, "CD_UID");
        this.INFO = info;
    }
}
