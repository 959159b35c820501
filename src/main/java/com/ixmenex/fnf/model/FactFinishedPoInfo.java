package com.ixmenex.fnf.model;

//공장완제품 정보 모델
public class FactFinishedPoInfo {
    /**
     * Every field is a String, NO_BILL_SEQ and NO_RFIDSEQ included, so they compare as text: "10"
     * sorts before "9".
     */
    public String CD_COMPANY;
    public String CD_AGENCY;
    public String CD_SUPPLIER;
    public String CD_DEPART;
    public String CD_PONUM;
    public String CD_SIZE;
    public String CD_STYLE;
    public String CD_COLOR;
    public String DS_DEGREE;
    public String YN_COMPLETE;
    public String NO_BILL_SEQ;
    public String NO_RFIDSEQ;
    public String DS_SUPPLIER;
    // shown in the PO download popup: customer, product and size texts
    public String DS_CUSTOM;
    public String DS_PRODUCT;
    public String DS_SIZE;
}
