/*
 * Keeps a registry of SQLite helpers that can be looked up by database name or by table name, plus
 * a default fixed parameter setter. The constructor creates a Builder and hands it to the OnCreate
 * callback, which registers helpers and may replace the setter. It then copies the builder's list
 * and setter, so all registration must happen inside that callback. Lookups scan the helper list
 * in order and return the first match, and column lists come from each helper's cached table map.
 */
package com.ixmenex.common.project.db;

import android.content.Context;

import com.ixmenex.common.database.ParamSetter;
import com.ixmenex.common.utils.DefSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DbHelper {

    public interface OnCreate {
        public void onCreate(Builder builder);
    }

    public static class Builder {
        List<UsSQLiteHelper> mHelperList;
        ParamSetter.Fixed mDefaultParamSetter;
        Context context;

        protected Builder(Context context) {
            this.mHelperList = new ArrayList<>();
            // The default setter serves the seven listed keys, each read from DefSetting at the
            // moment value is called; any other key yields null.
            this.mDefaultParamSetter = new ParamSetter.Fixed(new ParamSetter.Fixed.OnApplyListener() {

                List<String> keys = new ArrayList<String>() {
                    {
                        add("CD_COMPANY");
                        add("CD_DEPART");
                        add("CD_CUSTOMER");
                        add("CD_SHOP");
                        add("CD_SUPPLIER");
                        add("CD_USER");
                        add("DS_MACHINE");
                    }
                };

                @Override
                public String value(String key) {
                    switch (key) {
                        case "CD_COMPANY":
                            return DefSetting.CD_COMPANY;
                        case "CD_DEPART":
                            return DefSetting.CD_DEPART;
                        case "CD_CUSTOMER":
                            return DefSetting.CD_CUSTOMER;
                        case "CD_SHOP":
                            return DefSetting.CD_CUSTOMER;
                        case "CD_SUPPLIER":
                            return DefSetting.CD_CUSTOMER;
                        case "CD_USER":
                            return DefSetting.CD_USER;
                        case "DS_MACHINE":
                            return DefSetting.EQUIP_NUM;
                        default:
                            return null;
                    }
                }

                @Override
                public List<String> keys() {
                    return keys;
                }
            });
            this.context = context;
        }

        /**
         * Reuses the helper already registered under dbName, or registers a new one whose create
         * and upgrade hooks do nothing; dbVersion only applies to a new helper. Each row holds the
         * table name first and its columns after it, so {"T","A","B"} records table T with columns
         * [A, B]. A repeated table name is listed once, but its columns are replaced by the last
         * row. An empty row array makes strings[0] throw.
         */
        @Deprecated
        public DbHelper.Builder addTable(String dbName, int dbVersion, String[]... row) {
            UsSQLiteHelper helperByDbName = null;
            for (UsSQLiteHelper helper : mHelperList) {
                if (helper.mName.equals(dbName)) {
                    helperByDbName = helper;
                    break;
                }
            }
            if (helperByDbName == null) {
                helperByDbName = new UsSQLiteHelper(context, dbName, dbVersion){
                    @Override
                    public void onCreate(SQLiteDatabase db) {

                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                    }
                };
                mHelperList.add(helperByDbName);
            }
            for (String[] strings : row) {
                String tableName = strings[0];
                if (!helperByDbName.mTables.contains(tableName)) {
                    helperByDbName.mTables.add(tableName);
                }
                helperByDbName.mColumns.put(tableName, Arrays.asList((String[])Arrays.copyOfRange(strings, 1, strings.length)));
            }
            return this;
        }

        /**
         * Replaces the default setter; the last call wins.
         */
        public DbHelper.Builder setDefaultParamSetter(ParamSetter.Fixed paramSetter) {
            this.mDefaultParamSetter = paramSetter;
            return this;
        }

        public DbHelper.Builder addHelper(UsSQLiteHelper helper) {
            this.mHelperList.add(helper);
            return this;
        }
    }

    Context context;
    List<UsSQLiteHelper> mHelperList;
    ParamSetter.Fixed mDefaultParamSetter;

    /**
     * The callback runs before the builder's fields are read, so every helper and setter it
     * registers ends up here; the helper list is taken by reference, not copied.
     */
    public DbHelper(Context context, DbHelper.OnCreate onCreate) {
        DbHelper.Builder builder = new DbHelper.Builder(context);
        onCreate.onCreate(builder);
        mHelperList = builder.mHelperList;
        mDefaultParamSetter = builder.mDefaultParamSetter;
        this.context = context;
    }

    /**
     * Returns null when no helper holds the table, or when that helper's column map has no entry
     * for it.
     */
    public List<String> getTableColumns(String tableName) {
        UsSQLiteHelper helper = findDbByTableName(tableName);
        return helper != null ? helper.mColumns.get(tableName) : null;
    }

    /**
     * Returns the live list, so changes made by callers affect every later lookup.
     */
    public List<UsSQLiteHelper> getHelperList() {
        return mHelperList;
    }

    public UsSQLiteHelper findDbByDbName(String dbName) {
        for (UsSQLiteHelper helper : mHelperList) {
            if (helper.mName.equals(dbName)) {
                return helper;
            }
        }
        return null;
    }

    /**
     * When several helpers list the same table, the one registered first wins.
     */
    public UsSQLiteHelper findDbByTableName(String tableName) {
        for (UsSQLiteHelper helper : mHelperList) {
            if (helper.mTables.contains(tableName)) {
                return helper;
            }
        }
        return null;
    }

    /**
     * Returns false for an unregistered table; otherwise the owning helper opens its database and
     * counts rows.
     */
    public boolean isTableAndDataExist(String tableName) {
        UsSQLiteHelper helper = findDbByTableName(tableName);
        return helper != null && helper.isTableAndDataExist(tableName);
    }

    public String getDbPathByDbName(String dbName) {
        UsSQLiteHelper helper = findDbByDbName(dbName);
        return helper != null ? helper.getPath() : null;
    }

    public ParamSetter.Fixed getDefaultParamSetter() {
        return mDefaultParamSetter;
    }

    /**
     * The application context; select queries read their text from its string resources.
     */
    public Context getContext() {
        return context;
    }
}
