package com.ixmenex.common.webservice;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * One service of the company's backend: its interface, the base URL it is served from and the
 * hook that every request of it passes through (DefRest.onRequestBuid adds the identity headers).
 * The base URL is a setting: the system property "usung.baseUrl" (scheme, host and port), set at
 * start to the backend the run talks to (this machine's stand-in in a run or test).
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

    /**
     * Read at each request, so a backend started later (or on another port) is reached. Null when
     * the setting is missing or not a URL.
     */
    public HttpUrl getBaseUrl() {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        return baseUrl == null ? null : HttpUrl.parse(baseUrl);
    }

    public void onRequestBuild(Request.Builder builder) {
        DefRest.onRequestBuid(builder);
    }
}
