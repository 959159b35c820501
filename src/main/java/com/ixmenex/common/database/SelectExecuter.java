package com.ixmenex.common.database;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.ixmenex.common.database.anno.Limit;
import com.ixmenex.common.database.anno.Offset;
import com.ixmenex.common.database.anno.QString;
import com.ixmenex.common.database.anno.Where;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.DbHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Runs the select query of a @QString method. The query text names its values as ":KEY"; each is
 * bound as a parameter from the method's @Where/@Offset/@Limit arguments or, for the session keys
 * (CD_COMPANY, CD_DEPART, ...), from the default param setter (one not set as ""). A null argument
 * becomes NULL, an IN list one parameter per element. A missing table ends in NoSuchTableException.
 */
public abstract class SelectExecuter<T> extends AbstQueryExecuter {
    private final static String TAG = SelectExecuter.class.getSimpleName();
    Method mMethod;
    final Map<String, Object> mValues = new HashMap<>();

    public SelectExecuter(Method method) {
        mMethod = method;
    }

    @Override
    public SelectExecuter<T> replaceArgs(Object... args) {
        mValues.clear();
        Annotation[][] parameterAnnotations = mMethod.getParameterAnnotations();
        if (args == null) return this;
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Where) {
                    Where where = (Where) annotation;
                    Object value = args[i];
                    if (value != null && where.type() == Where.Type.LIKE) value = likeValue(value, where.direction());
                    mValues.put(where.value(), value);
                } else if (annotation instanceof Offset) {
                    mValues.put(((Offset) annotation).value(), args[i]);
                } else if (annotation instanceof Limit) {
                    mValues.put(((Limit) annotation).value(), args[i]);
                }
            }
        }
        return this;
    }

    public abstract T execute();

    /**
     * The query text: the string resource the @QString value names, or with no value the one
     * named query_[interface]_[method] (overloads: query_[interface]_[method]_[number of
     * parameters], where that one is defined).
     */
    String getQueryText(Context context) {
        int id = mMethod.getAnnotation(QString.class).value();
        if (id == 0) {
            String name = "query_" + mMethod.getDeclaringClass().getSimpleName() + "_" + mMethod.getName();
            id = context.getResources().getIdentifier(name + "_" + mMethod.getParameterCount(), "string", context.getPackageName());
            if (id == 0) id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id == 0) throw new IllegalStateException("query text not found: " + name);
        }
        return context.getString(id);
    }

    protected Cursor query() {
        DbHelper dbHelper = ProjectManager.dbHelper();
        String text = getQueryText(dbHelper.getContext());
        List<String> args = new ArrayList<>();
        String sql = bind(text, dbHelper.getDefaultParamSetter(), args);
        Log.d(TAG, sql + " :: " + args);

        SQLiteDatabase db = EncryptedDatabase.getEncryptedDb(dbHelper.findDbByDbName("data.db"));
        try {
            return db.rawQuery(sql, args.toArray(new String[0]));
        } catch (SQLiteException e) {
            if (e.getMessage() != null && e.getMessage().contains("no such table")) {
                throw new NoSuchTableException(e.getMessage(), e);
            }
            throw e;
        }
    }

    /**
     * Puts a "?" (or NULL, or a number) in place of each :KEY outside quoted text and adds the
     * bound values to args in order.
     */
    String bind(String text, ParamSetter.Fixed defaults, List<String> args) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == ':' && i + 1 < text.length() && isKeyChar(text.charAt(i + 1))) {
                int end = i + 1;
                while (end < text.length() && isKeyChar(text.charAt(end))) end++;
                String key = text.substring(i + 1, end);
                // a session value not set is "", as InsertExecuter writes it
                Object value = mValues.containsKey(key) ? mValues.get(key)
                        : defaults != null && defaults.has(key) ? (defaults.value(key) == null ? "" : defaults.value(key)) : null;
                appendValue(sb, value, args);
                i = end;
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static boolean isKeyChar(char c) {
        return c == '_' || Character.isLetterOrDigit(c);
    }

    private static void appendValue(StringBuilder sb, Object value, List<String> args) {
        if (value == null) {
            sb.append("NULL");
        } else if (value instanceof Collection) {
            Collection<?> list = (Collection<?>) value;
            if (list.isEmpty()) sb.append("NULL");
            int n = 0;
            for (Object o : list) {
                if (n++ > 0) sb.append(", ");
                appendValue(sb, o, args);
            }
        } else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            sb.append(value);
        } else if (value instanceof Number) {
            sb.append(((Number) value).longValue());
        } else {
            sb.append("?");
            args.add(value instanceof Boolean ? ((Boolean) value ? "Y" : "N") : value.toString());
        }
    }

    static JsonObject toJson(Cursor cursor) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    object.add(name, JsonNull.INSTANCE);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    object.addProperty(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    object.addProperty(name, cursor.getDouble(i));
                    break;
                default:
                    object.addProperty(name, cursor.getString(i));
            }
        }
        return object;
    }

    /**
     * Every row, each as a JsonObject of column name and value.
     */
    public static class RetArray extends SelectExecuter<JsonArray> {
        public RetArray(Method method) {
            super(method);
        }

        @Override
        public JsonArray execute() {
            JsonArray array = new JsonArray();
            try (Cursor cursor = query()) {
                while (cursor.moveToNext()) {
                    array.add(toJson(cursor));
                }
            }
            return array;
        }
    }

    /**
     * The first row, or null when there is none.
     */
    public static class RetObject extends SelectExecuter<JsonObject> {
        public RetObject(Method method) {
            super(method);
        }

        @Override
        public JsonObject execute() {
            try (Cursor cursor = query()) {
                return cursor.moveToFirst() ? toJson(cursor) : null;
            }
        }
    }

    /**
     * True when the query gives a row.
     */
    public static class RetBoolean extends SelectExecuter<Boolean> {
        public RetBoolean(Method method) {
            super(method);
        }

        @Override
        public Boolean execute() {
            try (Cursor cursor = query()) {
                return cursor.moveToFirst();
            }
        }
    }

    /**
     * The first column of the first row as text, or null when there is no row.
     */
    public static class RetString extends SelectExecuter<String> {
        public RetString(Method method) {
            super(method);
        }

        @Override
        public String execute() {
            try (Cursor cursor = query()) {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }
    }
}
