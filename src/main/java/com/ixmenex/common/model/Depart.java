package com.ixmenex.common.model;

public class Depart {
    public String CD_DEPART;
    public String DS_DEPART;
}
