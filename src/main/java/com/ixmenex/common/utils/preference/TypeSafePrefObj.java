/*
 * Binds one SharedPreferences key to a typed value. Subclasses supply get and set for int, String,
 * Boolean, a Gson-serialised object (with CDS as a ready-made case), and a JsonObject stored as
 * text. Each call looks the file up again through DefPref.getPreference by name; every subclass
 * but JsonValue uses the default file. Writes go through apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.ixmenex.common.utils.preference;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixmenex.common.domain.CDS;

/**
 * <pre>
 * File : TypeSafePrefObj.java
 * Desc : SharedPreferences 의 한 키를 정해진 타입으로 읽고 쓴다 (DefPref 의 설정 항목)
 * </pre>
 */
public abstract class TypeSafePrefObj<T> {

    /** 이름을 정하지 않은 항목이 저장되는 SharedPreferences */
    public static final String DEFAULT_PREF_NAME = "UsPref";

    protected final String prefName;
    /**
     * Public and not final: changing it sends later reads, writes, exist and remove to the new
     * key.
     */
    public String key;
    protected final T defValue;

    protected TypeSafePrefObj(String prefName, String key, T defValue) {
        this.prefName = prefName;
        this.key = key;
        this.defValue = defValue;
    }

    protected SharedPreferences pref() {
        return DefPref.getPreference(prefName);
    }

    public T getDefValue() {
        return defValue;
    }

    /** 저장된 값, 없으면 기본값 */
    public abstract T get();

    public abstract void set(T value);

    public boolean exist() {
        // True only when the key is stored, even if the stored value equals the default.
        return pref().contains(key);
    }

    public void remove() {
        // After removal get returns the default again.
        pref().edit().remove(key).apply();
    }

    public static class IntValue extends TypeSafePrefObj<Integer> {
        public IntValue(String key) {
            this(key, 0);
        }

        public IntValue(String key, int defValue) {
            super(DEFAULT_PREF_NAME, key, defValue);
        }

        @Override
        public Integer get() {
            // The constructors only take a primitive int default, so unboxing defValue here never
            // meets null.
            return pref().getInt(key, defValue);
        }

        @Override
        public void set(Integer value) {
            pref().edit().putInt(key, value).apply();
        }
    }

    public static class StringValue extends TypeSafePrefObj<String> {
        public StringValue(String key) {
            this(key, null);
        }

        public StringValue(String key, String defValue) {
            super(DEFAULT_PREF_NAME, key, defValue);
        }

        @Override
        public String get() {
            return pref().getString(key, defValue);
        }

        @Override
        public void set(String value) {
            pref().edit().putString(key, value).apply();
        }
    }

    public static class BoolValue extends TypeSafePrefObj<Boolean> {
        public BoolValue(String key, Boolean defValue) {
            super(DEFAULT_PREF_NAME, key, defValue);
        }

        @Override
        public Boolean get() {
            return pref().getBoolean(key, defValue);
        }

        @Override
        public void set(Boolean value) {
            pref().edit().putBoolean(key, value).apply();
        }
    }

    /**
     * 객체를 JSON 문자열로 저장
     */
    public static class Json<T> extends TypeSafePrefObj<T> {
        private final Class<T> type;

        public Json(Class<T> type, String key) {
            this(type, key, null);
        }

        protected Json(Class<T> type, String key, T defValue) {
            super(DEFAULT_PREF_NAME, key, defValue);
            this.type = type;
        }

        @Override
        public T get() {
            String json = pref().getString(key, null);
            // With nothing stored the default is returned; otherwise Gson rebuilds an object of
            // the class given at construction.
            return json == null ? defValue : new Gson().fromJson(json, type);
        }

        @Override
        public void set(T value) {
            pref().edit().putString(key, new Gson().toJson(value)).apply();
        }
    }

    /**
     * 코드/표시 (CDS) 저장
     */
    public static class CdsValue extends Json<CDS> {
        public CdsValue(String key) {
            this(key, null);
        }

        public CdsValue(String key, CDS defValue) {
            // CDS is passed as the Gson target type, so get returns a CDS rebuilt from the stored
            // JSON.
            super(CDS.class, key, defValue);
        }
    }

    /**
     * JsonObject 저장 (prefName 으로 지정한 SharedPreferences 에)
     */
    public static class JsonValue extends TypeSafePrefObj<JsonObject> {
        public JsonValue(String prefName, String key, JsonObject defValue) {
            super(prefName, key, defValue);
        }

        @Override
        public JsonObject get() {
            String json = pref().getString(key, null);
            // The stored text must parse to a JSON object, because getAsJsonObject is applied to
            // the result.
            return json == null ? defValue : JsonParser.parseString(json).getAsJsonObject();
        }

        @Override
        public void set(JsonObject value) {
            // toString gives the JSON text that get parses back.
            pref().edit().putString(key, value.toString()).apply();
        }
    }
}
