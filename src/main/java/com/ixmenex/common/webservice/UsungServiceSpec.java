package com.ixmenex.common.webservice;

import okhttp3.Request;

/**
 * One service of the company's backend: its interface, the base URL it is served from and the
 * hook that every request of it passes through (DefRest.onRequestBuid adds the identity headers).
 * The base URL is a setting: the system property "usung.baseUrl", set at start to the backend the
 * run talks to (this machine's stand-in in a run or test).
 */
public class UsungServiceSpec {
    public static final String BASE_URL_PROPERTY = "usung.baseUrl";

    private final Class<?> service;

    public UsungServiceSpec(Class<?> service) {
        this.service = service;
    }

    public Class<?> getService() {
        return service;
    }

    public String getBaseUrl() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("system property " + BASE_URL_PROPERTY + " is not set");
        }
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    public void onRequestBuild(Request.Builder builder) {
        DefRest.onRequestBuid(builder);
    }
}
