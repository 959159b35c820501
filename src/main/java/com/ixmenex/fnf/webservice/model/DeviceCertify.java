/*
 * Holds a device and reader serial pair, a boolean YN_CERTIFY, a certify date string, two
 * descriptions and seventeen remark fields, with no behaviour.
 */
package com.ixmenex.fnf.webservice.model;

public class DeviceCertify {
    public String CD_DEVICE_SERIAL;
    public String CD_READER_SERIAL;
    /**
     * Primitive boolean, so it reads false until set.
     */
    public boolean YN_CERTIFY;
    public String DT_CERTIFY;
    public String DS_DEVICE;
    public String DS_READER;
    public String DS_REMARK1;
    public String DS_REMARK2;
    public String DS_REMARK3;
    public String DS_REMARK4;
    public String DS_REMARK5;
    public String DS_REMARK6;
    public String DS_REMARK7;
    public String DS_REMARK8;
    public String DS_REMARK9;
    public String DS_REMARK10;
    public String DS_REMARK11;
    public String DS_REMARK12;
    public String DS_REMARK13;
    public String DS_REMARK14;
    public String DS_REMARK15;
    public String DS_REMARK16;
    public String DS_REMARK17;
}
