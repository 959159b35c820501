/*
 * Central access point for the app's REST services and for reading their JSON replies. A static
 * initializer builds each Retrofit service once, when DefRest is first used, and onRequestBuid
 * fills outgoing requests with identifying headers read from DefSetting at that moment. The
 * execute family runs a call synchronously, turns update demands and HTTP failures into
 * exceptions, and unwraps the RE_RESULT array. The getter helpers read single columns leniently,
 * returning "", null, -1 or false for a missing or JSON-null column instead of throwing.
 */
package com.ixmenex.common.webservice;

import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ixmenex.common.utils.DefSetting;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

public class DefRest {
    public static UsungBaseService USUNG_BASE;
    public static DefUsungCommonService DEF_USUNG_COMMON;
    public static FactDeliveryInspRestService FACT_DELIVERY_INSP;
    public static DefUsungShopService DEF_USUNG_SHOP;
    public static RfiduidRestService RFIDUID;
    public static RfiduidPublishRestService RFIDUID_PUBLISH;
    public static FactDownloadRestService FACT_DOWNLOAD;
    public static final String RESP_TABLE = "RE_RESULT";

    /**
     * Written by sumStringUseRegex in place of null or empty values, while PARSER follows every
     * value, the last one included.
     */
    public static final String NULL = "@NL@";
    private static final String PARSER = "@!$@";
    private static final String TAG = DefRest.class.getSimpleName();

    static {
        // Each service instance is created once here; the two numeric arguments passed to
        // UsRetrofit.build differ per service and are interpreted there.
        USUNG_BASE = UsRetrofit.build(new UsungServiceSpec(UsungBaseService.class), 10, 60);
        DEF_USUNG_COMMON = UsRetrofit.build(new UsungServiceSpec(DefUsungCommonService.class), 10, 30 * 60);
        FACT_DELIVERY_INSP = UsRetrofit.build(new UsungServiceSpec(FactDeliveryInspRestService.class), 60, 30 * 60);
        DEF_USUNG_SHOP = UsRetrofit.build(new UsungServiceSpec(DefUsungShopService.class), 10, 30 * 60);
        RFIDUID = UsRetrofit.build(new UsungServiceSpec(RfiduidRestService.class), 10, 60);
        RFIDUID_PUBLISH = UsRetrofit.build(new UsungServiceSpec(RfiduidPublishRestService.class), 10, 60);
        FACT_DOWNLOAD = UsRetrofit.build(new UsungServiceSpec(FactDownloadRestService.class), 10, 30 * 60);
    }

    /**
     * Optional headers are skipped when their DefSetting value is null or empty, and the rest are
     * added every time. All values are read when the request is built, so a changed setting
     * applies to the next request.
     */
    protected static void onRequestBuid(Request.Builder builder) {
        builder.addHeader("CD_COMPANY", DefSetting.CD_COMPANY);
        builder.addHeader("CD_DEPART", DefSetting.CD_DEPART);
        if (!StringUtils.isEmpty(DefSetting.CD_USER)) {
            builder.addHeader("CD_USER", DefSetting.CD_USER);
        }
        if (!StringUtils.isEmpty(DefSetting.TP_CUSTOMER)) {
            builder.addHeader("TP_CUSTOMER", DefSetting.TP_CUSTOMER);
        }
        if (!StringUtils.isEmpty(DefSetting.CD_CUSTOMER)) {
            builder.addHeader("CD_CUSTOMER", DefSetting.CD_CUSTOMER);
        }
        builder.addHeader("TP_APP", "SHOP");
        builder.addHeader("TP_DEVICE", "MOBILE");
        builder.addHeader("DS_MACHINE", DefSetting.EQUIP_NUM);
        builder.addHeader("DS_DEVICE", Build.DEVICE);
        builder.addHeader("CD_SERIALNUM", DefSetting.MACHINE_SERIAL);
        builder.addHeader("ANDROID_ID", DefSetting.ANDROID_ID);
        if (!StringUtils.isEmpty(DefSetting.DS_PHONENUM)) {
            builder.addHeader("DS_PHONE", DefSetting.DS_PHONENUM);
        }
        builder.addHeader("CD_VERSION", String.valueOf(94));
        builder.addHeader("DS_VERSION", "1.9.0");
        // The first equalsAny always matches because "SHOP" is among its search strings, so the
        // header is "Y" only when more than one assigned customer depart exists; null or a single
        // entry gives "N".
        builder.addHeader("YN_MULTI_SHOP",
                StringUtils.equalsAny("SHOP", "SHOP", "DFSHOP") && DefSetting.ASSIGNED_CUSTOMER_DEPARTS != null
                        && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 1 ? "Y" : "N");
    }

    public static ErrorType getErrorType(JsonElement jsonElement) {
        return ErrorType.parse(DefRest.getString(jsonElement, "TP_ERR"));
    }

    public static boolean getYN_APPLY(JsonObject jsonObject) {
        return getBool(jsonObject, "YN_APPLY");
    }

    public static boolean getYN_APPLY(JsonElement element) {
        return getYN_APPLY(element.getAsJsonObject());
    }

    /**
     * A boolean primitive is used as is; any other primitive is uppercased and compared to "Y", so
     * "y" gives true while "N", 1 or "true" give false. A missing or JSON-null column gives false,
     * and an object or array value makes getAsJsonPrimitive throw.
     */
    public static boolean getBool(JsonObject jsonObject, String column) {
        final JsonElement element = jsonObject.get(column);
        final JsonPrimitive asJsonPrimitive = element != null && !element.isJsonNull() ? element.getAsJsonPrimitive() : null;
        return asJsonPrimitive != null && !asJsonPrimitive.isJsonNull() ?
                (asJsonPrimitive.isBoolean() ? asJsonPrimitive.getAsBoolean() : asJsonPrimitive.getAsString().toUpperCase().equals("Y")) : false;
    }

    @SuppressWarnings("all")
    public static boolean getBool(JsonElement jsonElement, String column) {
        return getBool(jsonElement.getAsJsonObject(), column);
    }

    /**
     * Numbers come back in text form, e.g. 12 becomes "12"; a missing or JSON-null column yields
     * "" rather than null.
     */
    public static String getString(JsonObject jsonObject, String column) {
        JsonElement element = jsonObject.get(column);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    public static String getString(JsonElement jsonElement, String column, String... columns) {
        if (columns.length == 0) {
            return getString(jsonElement.getAsJsonObject(), column);
        } else {
            // Values are joined with no separator, and missing columns add nothing: CD_STYLE "A1"
            // and CD_COLOR "BK" give "A1BK".
            StringBuilder sb = new StringBuilder();
            sb.append(getString(jsonElement.getAsJsonObject(), column));
            for (String col : columns) {
                sb.append(getString(jsonElement.getAsJsonObject(), col));
            }
            return sb.toString();
        }
    }

    /**
     * Unlike getString, a missing or JSON-null column gives null, which lets callers tell absence
     * from an empty value.
     */
    public static String getStringIfNotNull(JsonObject jsonObject, String column) {
        JsonElement element = jsonObject.get(column);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    /**
     * Returns the value of column, or the values of column and columns appended one after another.
     */
    public static String getStringIfNotNull(JsonElement jsonElement, String column, String... columns) {
        if (columns.length == 0) {
            return getStringIfNotNull(jsonElement.getAsJsonObject(), column);
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(StringUtils.defaultString(getStringIfNotNull(jsonElement.getAsJsonObject(), column)));
            for (String col : columns) {
                sb.append(StringUtils.defaultString(getStringIfNotNull(jsonElement.getAsJsonObject(), col)));
            }
            // Missing parts count as empty, so null comes back only when every part is missing or
            // empty; one non-empty part is enough for a non-null result.
            return sb.length() == 0 ? null : sb.toString();
        }
    }

    public static JsonArray getArray(JsonElement jsonElement, String column) {
        // Returns null when the column is absent; a JSON-null value is not a JsonArray and fails
        // the cast.
        return jsonElement.getAsJsonObject().getAsJsonArray(column);
    }

    /**
     * 데이터가 없을 경우 -1를 반환
     */
    public static long getLong(JsonElement jsonElement, String column) {
        long result = -1;
        final JsonElement jsonElement1 = jsonElement.getAsJsonObject().get(column);
        if (jsonElement1 != null && !jsonElement1.isJsonNull()) {
            if (jsonElement1.getAsJsonPrimitive().isNumber()) {
                result = jsonElement1.getAsLong();
            } else {
                // Numeric strings are parsed: an empty string gives -1 and a non-numeric one such
                // as "12a" throws NumberFormatException, so a real -1 in the data looks the same
                // as a missing column.
                result = jsonElement1.getAsString().isEmpty() ? -1 : Long.parseLong(jsonElement1.getAsString());
            }
        }
        return result;
    }

    /**
     * 데이터가 없을 경우 -1를 반환
     */
    public static int getInt(JsonObject jsonObject, String column) {
        int result = -1;
        final JsonElement jsonElement = jsonObject.get(column);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            if (jsonElement.getAsJsonPrimitive().isNumber()) {
                result = jsonElement.getAsInt();
            } else {
                // Same rules as getLong, except that a numeric string outside the int range throws
                // NumberFormatException.
                result = jsonElement.getAsString().isEmpty() ? -1 : Integer.parseInt(jsonElement.getAsString());
            }
        }
        return result;
    }

    /**
     * 데이터가 없을 경우 -1를 반환
     */
    public static int getInt(JsonElement jsonElement, String column) {
        return getInt(jsonElement.getAsJsonObject(), column);
    }

    public static String sumStringUseRegex(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append((values[i] == null || values[i].toString().isEmpty()) ? NULL :
                    values[i]);
            sb.append(PARSER);
        }
        return sb.toString();
    }

    /**
     * True even when the member holds JSON null; isNotNull excludes that case.
     */
    public static boolean contains(JsonElement jsonElement, String memberName) {
        return jsonElement.getAsJsonObject().has(memberName);
    }


    public static boolean isNotNull(JsonElement jsonElement, String memberName) {
        return jsonElement.getAsJsonObject().has(memberName) &&
                !jsonElement.getAsJsonObject().get(memberName).isJsonNull();
    }

    /**
     * memberName에 모두 Null이 아닐 경우만 true가 됨.
     */
    public static boolean isNoneNull(JsonElement jsonElement, String memberName, String... memberNames) {
        // Checking stops at the first missing or JSON-null member, so later members are not
        // examined.
        if (memberNames.length == 0) {
            return isNotNull(jsonElement, memberName);
        } else {
            if (!isNotNull(jsonElement, memberName)) {
                return false;
            }
            for (String column : memberNames) {
                if (!isNotNull(jsonElement, column)) {
                    return false;
                }
            }
            return true;
        }
    }

    public static JsonObject execute(Call<JsonObject> call) throws IOException, UsRetrofit.ResponseException {
        // Runs on the calling thread and blocks until the reply arrives or an IOException is
        // thrown.
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful()) {
            JsonArray responseAry = response.body().getAsJsonArray(RESP_TABLE);
            // Only the first RE_RESULT row is checked: YN_APPLY "U" aborts with
            // NeedUpdateException carrying UPDATE_URL before the body is returned, while a missing
            // or empty array passes through unchanged.
            if (responseAry != null && responseAry.size() > 0 &&
                    DefRest.getString(responseAry.get(0), "YN_APPLY").equals("U") ) {
                throw new UsRetrofit.NeedUpdateException(getString(responseAry.get(0), "UPDATE_URL"));
            }

            return response.body();
        } else {
            final HttpUrl httpUrl = response.raw().request().url();
            // Failed replies from HTTPS hosts whose names contain either fixed substring become
            // CustomResponseException with a fixed message and the status code; any other failure
            // wraps the raw Response in ResponseException.
            if (httpUrl.isHttps() &&
                    (httpUrl.host().contains("shoplink") || httpUrl.host().contains("rfidapi")))
                throw new UsRetrofit.CustomResponseException("[ 샵링크 데이터 처리 오류 - " + response.code() + " ]");
            else
                throw new UsRetrofit.ResponseException(response);
        }
    }

    public static JsonArray executeRespAry(Call<JsonObject> call) throws IOException, UsRetrofit.ResponseException {
        return execute(call).getAsJsonArray(RESP_TABLE);
    }

    public static JsonObject executeRespObj(Call<JsonObject> call) throws IOException, UsRetrofit.ResponseException {
        // Takes the first row: an empty RE_RESULT array makes get(0) throw, and a missing one
        // fails with a NullPointerException.
        return executeRespAry(call).get(0).getAsJsonObject();
    }

    public static JsonObject parseToJson(ResponseBody respBody) {
        // Reads the whole body through its character stream; a top-level value that is not an
        // object makes getAsJsonObject throw.
        return new JsonParser().parse(respBody.charStream()).getAsJsonObject();
    }
}
