package com.ixmenex.common.database;

/**
 * A query read a table the local databases do not hold (the work data is not downloaded yet).
 */
public class NoSuchTableException extends RuntimeException {
    public NoSuchTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
