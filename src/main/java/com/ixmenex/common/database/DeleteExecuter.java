/*
 * Builds and runs SQL DELETE statements from the QueryDelete annotation on a method. The
 * constructor reads the target tables and the whereEqual column names, and it sets up the
 * parameter setters for that method. Each call's arguments go to replaceArgs first, which turns
 * the Where-annotated arguments into a per-call set of conditions. execute then writes one DELETE
 * per table, applies the setters to its ":key" placeholders and runs it on the shared encrypted
 * connection. executeBatch reuses the same conditions to insert replacement rows after the delete.
 */
package com.ixmenex.common.database;

import android.util.Log;

import com.ixmenex.common.database.anno.QueryDelete;
import com.ixmenex.common.database.anno.Where;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DeleteExecuter extends AbstQueryExecuter {
    private final static String TAG = DeleteExecuter.class.getSimpleName();
    List<String> mTables = new ArrayList<>();
    /**
     * Holds the whereEqual column names as keys; every value is null, and the map serves only as
     * the starting template for each call.
     */
    private Map<String, Object> mWheres = new HashMap<>();
    /**
     * Holds the conditions for one call: a null value means equality and a Direction value means
     * LIKE. replaceArgs rebuilds it on each call, so it must run before execute.
     */
    private Map<String, Object> mExecuteWheres = new HashMap<>();
    Method mMethod;

    public DeleteExecuter(Method method) {
        QueryDelete anno = method.getAnnotation(QueryDelete.class);
        mMethod = method;
        mTables = new ArrayList<>(Arrays.asList(anno.table()));
        for(String key : anno.whereEqual()) {
            mWheres.put(key, null);
        }

        setupParamSetter(mMethod);
    }

    @Override
    public DeleteExecuter replaceArgs(Object... args) {
        // Cleared and refilled so conditions from an earlier call do not linger; every whereEqual
        // column starts as an equality condition.
        mExecuteWheres.clear();
        for(String key : mWheres.keySet()) {
            mExecuteWheres.put(key, null);
        }

        Annotation[][] parameterAnnotations = mMethod.getParameterAnnotations();
        if(args != null) {
            for (int i = 0; i < args.length; i++) {
                if (parameterAnnotations[i] == null) continue;
                // Arguments whose parameter has no Where annotation take no part in the
                // conditions.
                Where anno = getWhereAnno(parameterAnnotations[i]);
                if(anno == null) continue;

                getParamSetter(anno.value()).setValue(args[i]);

                // The setter still receives the null, but the condition is removed, so no filter
                // is written for that column.
                if(args[i] == null) {
                    mExecuteWheres.remove(anno.value());
                } else {
                    // A Where type other than NORMAL or LIKE leaves any existing entry for that
                    // column as it was.
                    if (anno.type() == Where.Type.NORMAL) {
                        mExecuteWheres.put(anno.value(), null);
                    } else if (anno.type() == Where.Type.LIKE) {
                        mExecuteWheres.put(anno.value(), anno.direction());
                    }
                }
            }
        }
        return this;
    }

    public void execute() {
        for(String table : mTables) {
            String sql;
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE FROM ")
                    .append(table)
                    .append("\n");

            int i = 0;
            for (Map.Entry<String, Object> entry : mExecuteWheres.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                // The first condition opens with WHERE and the rest with AND; with no conditions
                // at all, no WHERE is written and every row of the table is deleted.
                sb.append(i++ == 0 ? " WHERE " : "  AND ");

                if (value == null) {
                    // Writes, for example, code = ':code', with the placeholder inside the quotes.
                    sb.append(key).append(" = '").append(":").append(key).append("'\n");
                } else if (value instanceof Direction) {
                    sb.append(key).append(" LIKE '");

                    // The wildcard goes on the side opposite the named direction: FRONT gives
                    // '%:name', BEHIND gives ':name%', and any other Direction gives '%:name%'.
                    if (value != Direction.BEHIND) sb.append("%");
                    sb.append(":").append(key).append("");
                    if (value != Direction.FRONT) sb.append("%");
                    sb.append("'\n");
                } else if (value instanceof String) {
                    sb.append(key)
                            .append(" = '")
                            .append(value)
                            .append("'\n");
                }
            }

            sql = sb.toString();

            // The method's own setters run first, then the project-wide default setter, both on
            // the same SQL text.
            for (ParamSetter setter : mParamSetters) {
                sql = setter.apply(sql);
            }

            sql = ProjectManager.dbHelper().getDefaultParamSetter().apply(sql);
            Log.d(TAG, sql);


            // The helper is looked up per table, but getEncryptedDb returns the one shared
            // connection, whose own constructor attaches the helpers' database files.
            UsSQLiteHelper dbHelper = ProjectManager.dbHelper().findDbByTableName(table);
            SQLiteDatabase db = EncryptedDatabase.getEncryptedDb(dbHelper);
            db.execSQL(sql);
        }
    }

    /**
     * Deletes, then writes the given models (public fields named like the columns) as the new
     * rows of the first table, each with the key values the delete was given.
     */
    public void executeBatch(Collection<?> models) {
        execute();
        Map<String, Object> keys = new HashMap<>();
        // Setters whose value is null add no key, so a condition dropped through a null argument
        // is not copied into the inserted rows.
        for (ParamSetter setter : mParamSetters) {
            if (setter.getValue() != null) keys.put(setter.getKey(), setter.getValue());
        }
        ModelInsertExecuter.insert(mTables.get(0), models, keys);
    }
}
