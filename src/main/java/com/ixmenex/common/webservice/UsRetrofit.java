package com.ixmenex.common.webservice;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.ixmenex.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the company's backend. Every request goes to the spec's base URL
 * setting and through its request hook; redirects are not followed: a redirect (a captive portal of a public Wi-Fi) becomes
 * RedirectionException, a 504 becomes GatewayTimeoutException.
 */
public class UsRetrofit {
    private static final String TAG = UsRetrofit.class.getSimpleName();

    @SuppressWarnings("unchecked")
    public static <T> T build(final UsungServiceSpec spec, long connectTimeout, long readTimeout) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .addInterceptor(chain -> {
                    HttpUrl baseUrl = spec.getBaseUrl();
                    if (baseUrl == null) {
                        throw new IOException("usung.baseUrl is not set");
                    }
                    Request.Builder builder = chain.request().newBuilder()
                            .url(chain.request().url().newBuilder()
                                    .scheme(baseUrl.scheme()).host(baseUrl.host()).port(baseUrl.port()).build());
                    spec.onRequestBuild(builder);
                    okhttp3.Response response = chain.proceed(builder.build());
                    if (response.isRedirect()) {
                        response.close();
                        throw new RedirectionException(response.header("Location"));
                    }
                    if (response.code() == 504) {
                        response.close();
                        throw new GatewayTimeoutException(R.string.web_msg_gateway_timeout);
                    }
                    return response;
                })
                .build();

        return (T) new Retrofit.Builder()
                // The host is put in by the interceptor at each request, from the spec's setting.
                .baseUrl(HttpUrl.get("http://localhost/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build()
                .create(spec.getService());
    }

    /**
     * Records an exception met while talking to the backend or reading its data.
     */
    public static void handleException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /**
     * A reply that was not successful. The response is kept for its code and error body.
     */
    public static class ResponseException extends IOException {
        private final Response<?> response;

        public ResponseException(Response<?> response) {
            super(response == null ? null : "HTTP " + response.code() + " " + response.message());
            this.response = response;
        }

        protected ResponseException(String message) {
            super(message);
            this.response = null;
        }

        public Response<?> getResponse() {
            return response;
        }
    }

    /**
     * The backend tells that this app version is too old; the new version is at the update URL.
     */
    public static class NeedUpdateException extends ResponseException {
        private final String updateUrl;

        public NeedUpdateException(String updateUrl) {
            super("update needed: " + updateUrl);
            this.updateUrl = updateUrl;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }
    }

    /**
     * A failed reply with a message of its own for the user.
     */
    public static class CustomResponseException extends ResponseException {
        private final String customErrMsg;

        public CustomResponseException(String customErrMsg) {
            super(customErrMsg);
            this.customErrMsg = customErrMsg;
        }

        public String getCustomErrMsg() {
            return customErrMsg;
        }
    }

    /**
     * The request was redirected to another place, e.g. the login page of a public Wi-Fi.
     */
    public static class RedirectionException extends ResponseException {
        private final String locationUrl;

        public RedirectionException(String locationUrl) {
            super("redirected to " + locationUrl);
            this.locationUrl = locationUrl;
        }

        public String getLocationUrl() {
            return locationUrl;
        }
    }

    /**
     * A gateway gave up waiting for the backend. The message for the user is a string resource.
     */
    public static class GatewayTimeoutException extends ResponseException {
        private final Integer timeoutMessageRes;

        public GatewayTimeoutException(Integer timeoutMessageRes) {
            super("gateway timeout");
            this.timeoutMessageRes = timeoutMessageRes;
        }

        public Integer getTimeoutMessageRes() {
            return timeoutMessageRes;
        }
    }
}
