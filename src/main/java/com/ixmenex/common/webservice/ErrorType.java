package com.ixmenex.common.webservice;

/**
 * The error kind a reply names in its TP_ERR field. A reply without TP_ERR is NONE, NOT_FOUND tells
 * that the rows the request names are not on the server; a code this app does not know is UNKNOWN.
 */
public enum ErrorType {
    NONE(""),
    NOT_FOUND("NOT_FOUND"),
    UNKNOWN(null);

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public static ErrorType parse(String code) {
        if (code == null) {
            return NONE;
        }
        for (ErrorType type : values()) {
            if (type.code != null && type.code.equals(code)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
