package com.ixmenex.common.webservice;

/**
 * The factory delivery inspection service. DefRest builds it, and no caller sends a request through
 * it yet.
 */
public interface FactDeliveryInspRestService {
}
