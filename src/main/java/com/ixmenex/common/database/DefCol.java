package com.ixmenex.common.database;

/**
 * Base of the column name constants (fnf Col adds its own).
 */
public class DefCol {
}
