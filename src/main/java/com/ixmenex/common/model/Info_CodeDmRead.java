package com.ixmenex.common.model;

/**
 * A code with the time it was read.
 */
public class Info_CodeDmRead implements Info {
    public String CODE;
    public long DM_READ;

    public Info_CodeDmRead() {
    }

    public Info_CodeDmRead(String code, long dmRead) {
        this.CODE = code;
        this.DM_READ = dmRead;
    }
}
