package com.ixmenex.common.database;

/**
 * Side of a LIKE value that takes the '%' wildcard: FRONT gives "%value", BEHIND "value%", BOTH
 * "%value%".
 */
public enum Direction {
    FRONT, BEHIND, BOTH
}
