/*
 * Concrete helper with an empty schema-creation hook; it uses version 1 when no version is given.
 */
package com.ixmenex.common.project.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public class DefaultSQLiteHelper extends UsSQLiteHelper {

    public DefaultSQLiteHelper(Context context, String dbName) {
        this(context, dbName, 1);
    }

    public DefaultSQLiteHelper(Context context, String dbName, int dbVersion) {
        super(context, dbName, dbVersion);
    }

    /**
     * Creates no tables on a new database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }
}
