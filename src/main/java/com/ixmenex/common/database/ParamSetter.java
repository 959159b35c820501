package com.ixmenex.common.database;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the value of one query key and writes it in place of ":KEY" in a query text that quotes
 * the key (KEY = ':KEY'). Single quotes in the value are doubled.
 */
public class ParamSetter {
    private final String mKey;
    private Object mValue;

    public ParamSetter(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public Object getValue() {
        return mValue;
    }

    public void setValue(Object value) {
        mValue = value;
    }

    public String apply(String sql) {
        return replace(sql, mKey, toText(mValue));
    }

    /**
     * Booleans are stored as "Y"/"N", like InsertExecuter writes them; null as "".
     */
    static String toText(Object value) {
        if (value == null) return "";
        if (value instanceof Boolean) return (Boolean) value ? "Y" : "N";
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value) {
                if (sb.length() > 0) sb.append("','");
                sb.append(toText(o));
            }
            return sb.toString();
        }
        return value.toString().replace("'", "''");
    }

    static String replace(String sql, String key, String text) {
        Matcher m = Pattern.compile(":" + Pattern.quote(key) + "(?![A-Za-z0-9_])").matcher(sql);
        return m.replaceAll(Matcher.quoteReplacement(text));
    }

    /**
     * The session values (company, depart, customer, ...) every query may read; the listener
     * names the keys and gives their current values.
     */
    public static class Fixed {
        final OnApplyListener mListener;

        public Fixed(OnApplyListener listener) {
            mListener = listener;
        }

        public java.util.Set<Map.Entry<String, String>> entrySet() {
            Map<String, String> map = new LinkedHashMap<>();
            for (String key : mListener.keys()) {
                map.put(key, mListener.value(key));
            }
            return map.entrySet();
        }

        public boolean has(String key) {
            return mListener.keys().contains(key);
        }

        public String value(String key) {
            return mListener.value(key);
        }

        public String apply(String sql) {
            for (Map.Entry<String, String> entry : entrySet()) {
                sql = replace(sql, entry.getKey(), toText(entry.getValue()));
            }
            return sql;
        }

        public interface OnApplyListener {
            String value(String key);

            List<String> keys();
        }
    }
}
