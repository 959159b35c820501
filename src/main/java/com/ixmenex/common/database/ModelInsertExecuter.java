package com.ixmenex.common.database;

import android.database.SQLException;
import android.util.Log;

import com.ixmenex.common.database.anno.QueryInsert;
import com.ixmenex.common.database.anno.Set;
import com.ixmenex.common.project.ProjectManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Inserts a model object as one row of the @QueryInsert table: its public fields are named like
 * the table's columns; the method's further @Set arguments add their columns. Only the table's
 * own columns are written; the session keys (CD_COMPANY, ...) fill the columns the row leaves
 * out, as with InsertExecuter. execute() tells whether the row went in.
 */
public class ModelInsertExecuter extends AbstQueryExecuter {
    private final static String TAG = ModelInsertExecuter.class.getSimpleName();
    private final Method mMethod;
    private final String mTable;
    private Object mModel;
    private final Map<String, Object> mSets = new LinkedHashMap<>();

    public ModelInsertExecuter(Method method) {
        mMethod = method;
        mTable = method.getAnnotation(QueryInsert.class).table();
    }

    @Override
    public ModelInsertExecuter replaceArgs(Object... args) {
        mModel = args[0];
        mSets.clear();
        Annotation[][] parameterAnnotations = mMethod.getParameterAnnotations();
        for (int i = 1; i < args.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Set) mSets.put(((Set) annotation).value(), args[i]);
            }
        }
        return this;
    }

    public boolean execute() {
        try {
            return insert(mTable, Collections.singletonList(mModel), mSets) == 1;
        } catch (SQLException e) {
            Log.e(TAG, mTable, e);
            return false;
        }
    }

    /**
     * Writes each model of the list as a row of the table in one transaction; the values of
     * fixed (column, value) pairs are written into every row. Returns the number of rows written.
     */
    static int insert(String table, Collection<?> models, Map<String, Object> fixed) {
        SQLiteDatabase db = EncryptedDatabase.getEncryptedDb(ProjectManager.dbHelper().findDbByTableName(table));
        List<String> columns = ProjectManager.dbHelper().getTableColumns(table);
        InsertExecuter.Params params = new InsertExecuter.Params(table, db, ProjectManager.dbHelper().getDefaultParamSetter());
        db.beginTransaction();
        try {
            for (Object model : models) {
                Map<String, Object> values = fields(model);
                values.putAll(fixed);
                InsertExecuter.InsertRow row = params.newRow();
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    if (columns.contains(entry.getKey())) row.add(entry.getKey(), entry.getValue());
                }
                row.insert();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return params.cnt;
    }

    /** the public instance fields of the model by name (inherited ones too) */
    static Map<String, Object> fields(Object model) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Field field : model.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                values.put(field.getName(), field.get(model));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }
}
