/*
 * Builds one parameterised UPDATE from the method's annotations and the arguments stored by
 * replaceArgs, then runs it on the encrypted database that holds the table. The text is built only
 * in execute, so replaceArgs must run first, as StaticQuery's proxy does; the table and whereEqual
 * columns are fixed in the constructor. Bound values sit in lists whose order mirrors the
 * placeholders in the text: every SET value, then the whereEqual values, then the @Where values.
 */
package com.ixmenex.common.database;

import android.util.Log;

import com.ixmenex.common.database.anno.QueryUpdate;
import com.ixmenex.common.database.anno.Set;
import com.ixmenex.common.database.anno.Where;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Runs a @QueryUpdate method: UPDATE table SET (each @Set column) WHERE (each whereEqual column
 * equals its default param value) AND (each non-null @Where argument), every value bound as a
 * parameter. Booleans are written "Y"/"N"; a null @Where argument drops its condition, as in
 * DeleteExecuter.
 */
public class UpdateExecuter extends AbstQueryExecuter {
    private final static String TAG = UpdateExecuter.class.getSimpleName();
    Method mMethod;
    String mTable;
    String[] mWhereEqual;
    /**
     * Arguments of the last replaceArgs call, indexed like the method's parameters so that
     * parameterAnnotations[i] describes mArgs[i]; null when the method took no arguments.
     */
    Object[] mArgs;

    public UpdateExecuter(Method method) {
        QueryUpdate anno = method.getAnnotation(QueryUpdate.class);
        mMethod = method;
        mTable = anno.table();
        mWhereEqual = anno.whereEqual();
    }

    @Override
    public UpdateExecuter replaceArgs(Object... args) {
        mArgs = args;
        return this;
    }

    /**
     * Returns the number of rows changed, as executeUpdateDelete reports it.
     */
    public int execute() {
        StringBuilder sets = new StringBuilder();
        StringBuilder wheres = new StringBuilder();
        List<Object> setValues = new ArrayList<>();
        List<Object> whereValues = new ArrayList<>();

        ParamSetter.Fixed defaults = ProjectManager.dbHelper().getDefaultParamSetter();
        // whereEqual conditions open the WHERE clause and their values enter whereValues before
        // any @Where value, so the placeholders and the values stay in the same order.
        for (String key : mWhereEqual) {
            wheres.append(wheres.length() == 0 ? " WHERE " : " AND ").append(key).append(" = ?");
            // a session value not set is "", as InsertExecuter writes it
            whereValues.add(defaults.value(key) == null ? "" : defaults.value(key));
        }

        Annotation[][] parameterAnnotations = mMethod.getParameterAnnotations();
        // A parameter may carry both @Set and @Where, and each annotation adds its own clause; a
        // null @Set argument still adds its column and is bound as NULL below.
        for (int i = 0; mArgs != null && i < mArgs.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Set) {
                    sets.append(sets.length() == 0 ? " SET " : ", ").append(((Set) annotation).value()).append(" = ?");
                    setValues.add(mArgs[i]);
                } else if (annotation instanceof Where && mArgs[i] != null) {
                    Where where = (Where) annotation;
                    wheres.append(wheres.length() == 0 ? " WHERE " : " AND ").append(where.value());
                    // Each collection element gets its own placeholder, e.g. [A, B] gives "col IN
                    // (?, ?)"; an empty collection gives IN (NULL), which no row matches because a
                    // comparison with NULL is never true.
                    if (where.type() == Where.Type.IN) {
                        wheres.append(" IN (");
                        int n = 0;
                        for (Object o : (Collection<?>) mArgs[i]) {
                            wheres.append(n++ == 0 ? "?" : ", ?");
                            whereValues.add(o);
                        }
                        wheres.append(n == 0 ? "NULL)" : ")");
                    } else if (where.type() == Where.Type.LIKE) {
                        wheres.append(" LIKE ?");
                        whereValues.add(likeValue(mArgs[i], where.direction()));
                    } else {
                        wheres.append(" = ?");
                        whereValues.add(mArgs[i]);
                    }
                }
            }
        }

        // Example: table T, whereEqual {CD_COMPANY}, @Set("QTY") 5, @Where("CD_ITEM") "A1" gives
        // "UPDATE T SET QTY = ? WHERE CD_COMPANY = ? AND CD_ITEM = ?" bound as 5, the session
        // company, "A1".
        String sql = "UPDATE " + mTable + sets + wheres;
        // SET placeholders come before WHERE ones in the text, so the set values must be bound
        // first.
        List<Object> values = new ArrayList<>(setValues);
        values.addAll(whereValues);
        Log.d(TAG, sql + " :: " + values);

        // The database is chosen by the table name, whereas select queries always read data.db.
        UsSQLiteHelper dbHelper = ProjectManager.dbHelper().findDbByTableName(mTable);
        SQLiteDatabase db = EncryptedDatabase.getEncryptedDb(dbHelper);
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            // SQLite parameter indexes start at 1; numbers are bound as text as well, so the
            // column's affinity decides how they are stored.
            for (int i = 0; i < values.size(); i++) {
                Object value = values.get(i);
                if (value == null) statement.bindNull(i + 1);
                else statement.bindString(i + 1, value instanceof Boolean ? ((Boolean) value ? "Y" : "N") : value.toString());
            }
            return statement.executeUpdateDelete();
        } finally {
            // Closed even when binding or execution throws.
            statement.close();
        }
    }
}
