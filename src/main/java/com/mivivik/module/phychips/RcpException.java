package com.mivivik.module.phychips;

/**
 * A malformed RCP packet or a failed RCP transfer, with its error code (3 format, 4 CRC).
 */
public class RcpException extends Exception {
    private final byte code;

    public RcpException(String message, byte code) {
        super(message);
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
