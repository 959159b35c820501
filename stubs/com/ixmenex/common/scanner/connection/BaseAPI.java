package com.ixmenex.common.scanner.connection;

/**
 * Stand-in for the Swing reader SDK's base API (no device here): the inventory modes.
 */
public abstract class BaseAPI {
    public enum InventoryMode {
        INVENTORY_NORMAL,
        SEARCH_WILDCARD
    }
}
