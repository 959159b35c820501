package com.ixmenex.common.database;

import android.util.Log;

import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.StringUtils;

public class EncryptedDatabase {
    /**
     * Must be set before EncDbHolder is first touched, because the constructor reads it to open
     * the database; the two static getters set it.
     */
    static UsSQLiteHelper helper;
    SQLiteDatabase db;

    private EncryptedDatabase() {
        db = helper.getWritableDatabase(DefSetting.SQLITE_PASSWORD);
        initializeAttachDatabases();
    }

    public void initializeAttachDatabases() {
        List<UsSQLiteHelper> helperList =  ProjectManager.dbHelper().getHelperList();
        if(helperList != null) {
            UsList<String> attachedFileNames = getAttachedFileName(db);
            for(UsSQLiteHelper helper : helperList) {
                // Paths are compared with the file column of database_list, so a second call skips
                // files that are already attached, including the main file.
                boolean isAttached = attachedFileNames.find(value -> StringUtils.equals(value, helper.getPath())) != null;
                if(isAttached)
                    continue;

                // The alias is the file name with ".db" removed, so "orders.db" is attached as
                // orders.
                String alias = helper.getName().replace(".db", "");
                String sql = "ATTACH DATABASE '" + helper.getPath() + "' AS '" + alias + "' KEY '" + DefSetting.SQLITE_PASSWORD +"'";

                db.execSQL(sql);
            }
        }
    }

    public void detachDatabases() {
        List<UsSQLiteHelper> helperList =  ProjectManager.dbHelper().getHelperList();
        if(helperList != null) {
            UsList<String> attachedFileNames = getAttachedFileName(db);

            for(UsSQLiteHelper helper : helperList) {
                boolean isAttached = attachedFileNames.find(value -> StringUtils.equals(value, helper.getPath())) != null;
                // data.db is never detached here. A failing detach is ignored, so the rest of the
                // helpers are still processed.
                if(isAttached && !StringUtils.equals("data.db", helper.getName())) {
                    try {
                        String alias = helper.getName().replace(".db", "");
                        String sql = "DETACH DATABASE '" + alias + "'";

                        db.execSQL(sql);
                    } catch(SQLiteException e) {
                    }
                }
            }
        }
    }

    private UsList<String> getAttachedFileName(SQLiteDatabase db) {
        UsList<String> list = new UsList<>();

        try {
            Cursor cursor = db.rawQuery("PRAGMA DATABASE_LIST", null);
            // Walks the rows from first to past-last and collects the file path of each attached
            // database.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String file = cursor.getString(cursor.getColumnIndex("file"));
                list.add(file);

                cursor.moveToNext();
            }
            cursor.close();
        } catch (SQLiteException e) {
            Log.d(getClass().getSimpleName(), String.format("%s :: %s", "error occurred db name", db.getPath()));
            // Logs which database failed, then rethrows, so the caller still sees the error.
            throw e;
        }

        return list;
    }

    /**
     * EncObj is built once, when the class loader first initialises EncDbHolder, which happens on
     * the first call to either getter.
     */
    private static class EncDbHolder {
        private static final EncryptedDatabase EncObj = new EncryptedDatabase();
    }

    public static SQLiteDatabase getEncryptedDb(UsSQLiteHelper helper) {
        // Only the first helper ever passed is kept; later callers get the same connection
        // whatever helper they pass.
        if(EncryptedDatabase.helper == null) EncryptedDatabase.helper = helper;
        return EncDbHolder.EncObj.db;
    }

    public static EncryptedDatabase getEncDbObj(UsSQLiteHelper helper) {
        if(EncryptedDatabase.helper == null) EncryptedDatabase.helper = helper;
        return EncDbHolder.EncObj;
    }

    public static void replaceEncryptionDatabase(UsSQLiteHelper helper) {
        if(EncDbHolder.EncObj.db != null &&  EncDbHolder.EncObj.db.isOpen())
            EncDbHolder.EncObj.db.close();

        EncryptedDatabase.helper = helper;
        // Reopens the connection through the new helper but does not run initializeAttachDatabases
        // again.
        EncDbHolder.EncObj.db = EncryptedDatabase.helper.getWritableDatabase(DefSetting.SQLITE_PASSWORD);
    }
}
