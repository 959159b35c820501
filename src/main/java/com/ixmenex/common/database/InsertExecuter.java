/*
 * Inserts rows into the table named by a method's QueryInsert annotation, with the rows supplied
 * by a caller's callback. replaceArgs stores that callback. execute opens a transaction on the
 * shared encrypted connection and hands a Params to the callback, which creates an InsertRow per
 * row, adds column values and calls insert. The first insert compiles a statement that Params
 * caches, and later rows rebind and reuse it. Params is cleared when the transaction ends, and the
 * count of inserted rows, or an OR IGNORE result, is returned.
 */
package com.ixmenex.common.database;

import android.util.Log;

import com.ixmenex.common.database.anno.QueryInsert;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class InsertExecuter extends AbstQueryExecuter {
    private final static String TAG = InsertExecuter.class.getSimpleName();
    OnParamSetter mOnParamSetter;
    Method mMethod;
    String mTable;

    public InsertExecuter(Method method) {
        QueryInsert anno = method.getAnnotation(QueryInsert.class);
        mMethod = method;
        mTable = anno.table();
    }

    @Override
    public InsertExecuter replaceArgs(Object... args) {
        // The first argument must be the OnParamSetter; any other type makes the cast throw, and
        // no arguments at all makes the index throw.
        mOnParamSetter = (OnParamSetter) args[0];
        return this;
    }

    public int execute() {
        int rtn;
        UsSQLiteHelper dbHelper = ProjectManager.dbHelper().findDbByTableName(mTable);
        SQLiteDatabase db = EncryptedDatabase.getEncryptedDb(dbHelper);
        Params param = null;

        try {
            db.beginTransaction();

            param = new Params(mTable, db, ProjectManager.dbHelper().getDefaultParamSetter());
            mOnParamSetter.onParamSet(param);

            Log.d(TAG, (param.ignoreCnt == 0 ? param.cnt : param.ignoreCnt)  + " :: " + (param.statement == null ? "statement is null" : param.statement.toString()));

            // Returns the number of insert calls, for example 3 for three plain rows, unless an
            // ignoreUnique row left a nonzero executeInsert result in ignoreCnt.
            rtn = param.ignoreCnt == 0 ? param.cnt : param.ignoreCnt;
            // Reached only if the callback returns normally; if it throws, endTransaction rolls
            // the whole batch back.
            db.setTransactionSuccessful();
        } finally {
            // The statement is closed and the column positions are cleared, so the next execute
            // compiles a fresh statement.
            if (param != null) param.clearStatement();
            db.endTransaction();
        }

        return rtn;
    }

    public static class Params {
        String table;
        ParamSetter.Fixed defaultParamSetter;
        /**
         * Maps each column name to its zero-based position in the compiled statement; the bind
         * index is that position plus one.
         */
        Map<String, Integer> keySequenceMap = new HashMap<>();
        SQLiteStatement statement;
        SQLiteDatabase db;
        int cnt = 0;
        /**
         * Holds the executeInsert result of the most recent ignoreUnique row, overwritten on each
         * such row.
         */
        int ignoreCnt = 0;

        public Params(String table, SQLiteDatabase db, ParamSetter.Fixed defaultParamSetter) {
            this.table = table;
            this.db = db;
            this.defaultParamSetter = defaultParamSetter;
        }

        public InsertRow newRow() {
            return new InsertRow(this);
        }

        public void clearStatement() {
            if (statement != null) statement.close();
            statement = null;
            keySequenceMap.clear();
        }
    }

    public static class InsertRow {
        Map<String, Object> mParams = new HashMap<>();
        Params params;
        boolean ignoreUnique = false;

        public InsertRow(Params params) {
            this.params = params;
        }

        public InsertRow add(String colName, Object value) {
            mParams.put(colName, value);
            return this;
        }

        private String sqlSelectColumns(List<String> cols) {
            StringBuilder colStrBuilder = new StringBuilder();
            for (String s : cols) {
                colStrBuilder.append(s);
                colStrBuilder.append(", ");
            }
            // Drops the trailing ", "; an empty column list would make this substring call throw.
            return colStrBuilder.substring(0, colStrBuilder.length() - 2);
        }

        public InsertRow ignoreUnique() {
            ignoreUnique = true;
            return this;
        }

        public final void insert() {

            // The statement is compiled once from the first row and reused for the following rows
            if(params.statement == null) {
                StringBuilder cachedQuery = new StringBuilder();
                List<String> tableColumns = ProjectManager.dbHelper().getTableColumns(params.table);
                List<String> colNames = new ArrayList<>();

                // Default setter keys that are real table columns come first, without duplicates;
                // row columns not yet listed are added after them without that check. For example,
                // default key user_id plus a row with name and user_id gives (user_id, name) as
                // ?1, ?2.
                for(String colName : params.defaultParamSetter.mListener.keys()) {
                    if (!tableColumns.contains(colName)) continue;
                    if (colNames.contains(colName)) continue;

                    colNames.add(colName);
                    params.keySequenceMap.put(colName, params.keySequenceMap.size());
                }

                for(String colName : mParams.keySet()) {
                    if (!colNames.contains(colName)) {
                        colNames.add(colName);
                        params.keySequenceMap.put(colName, params.keySequenceMap.size());
                    }
                }

                // The first row's ignoreUnique decides whether the cached statement uses OR
                // IGNORE; later rows' flags only choose which counter they update.
                cachedQuery.append(" INSERT ")
                        .append(ignoreUnique ? "OR IGNORE INTO " : "INTO ")
                        .append(params.table)
                        .append(" ( ")
                        .append(sqlSelectColumns(colNames))
                        .append(" ) VALUES ( ");

                for (int i = 0; i < colNames.size(); i++) {
                    // Numbered parameters ?1..?n line up with keySequenceMap positions plus one.
                    cachedQuery.append("?").append(i + 1);
                    if (i != colNames.size() - 1) {
                        cachedQuery.append(", ");
                    }
                }

                cachedQuery.append(" ) ");

                params.statement = params.db.compileStatement(cachedQuery.toString());
            }

            // Resets every parameter to NULL, so a column this row omits does not keep the
            // previous row's value.
            params.statement.clearBindings();

            for (Map.Entry<String, String> entry : params.defaultParamSetter.entrySet()) {
                Integer seq = params.keySequenceMap.get(entry.getKey());
                if (seq == null) continue;
                // The default setter values are bound again for every row; a null value is bound
                // as an empty string.
                params.statement.bindString(seq+1, entry.getValue() == null ? "" : entry.getValue());
            }

            // Later rows may only use columns from the first row's set; an unknown column gets a
            // null position, and unboxing it throws. Values are bound as text: null as "", Boolean
            // as "Y" or "N", and others through toString.
            for(Map.Entry<String, Object> item : mParams.entrySet()) {
                params.statement.bindString(params.keySequenceMap.get(item.getKey()) + 1
                        , item.getValue() == null ? "" :
                                item.getValue() instanceof Boolean ? (boolean) item.getValue() ? "Y" : "N"
                                        : item.getValue().toString());
            }

            if(ignoreUnique) {
                params.ignoreCnt = (int)params.statement.executeInsert();
            } else {
                params.statement.executeInsert();
            }
            // Counts every insert call, including rows that OR IGNORE skipped.
            params.cnt++;
        }
    }

    /**
     * Called once per execute, inside the open transaction, to create and insert all rows.
     */
    public interface OnParamSetter {
        void onParamSet(Params params);
    }
}
