/*
 * Serves as the base for encrypted SQLite helpers whose file lives by name under the app's default
 * files directory. It caches each table's name and column list, filled by initialize from
 * sqlite_master or by DbHelper.addTable. It also answers row-existence checks, returns the file
 * path, and replaces the whole file from a download. Helpers compare equal by database name;
 * subclasses supply onCreate, while onUpgrade does nothing.
 */
package com.ixmenex.common.project.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Call;
import retrofit2.Response;

public abstract class UsSQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = UsSQLiteHelper.class.getSimpleName();

    /**
     * Same-package callers read and fill these directly; initialize clears and refills them.
     */
    final List<String> mTables = new ArrayList<>();
    final Map<String, List<String>> mColumns = new HashMap<>();
    protected final Context context;
    final String mName;
    final int mVersion;

    public UsSQLiteHelper(Context context, String dbName, int dbVersion) {
        // The database path is the root directory plus the file name, the same value getPath
        // returns.
        super(context
                , getDbRootPath(context) + File.separator + dbName
                , null
                , dbVersion);
        this.context = context;
        this.mName = dbName;
        this.mVersion = dbVersion;
    }

    public void initialize() {
        mTables.clear();
        mColumns.clear();

        SQLiteDatabase db = getReadableDatabase(DefSetting.SQLITE_PASSWORD);
        try (Cursor allTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            allTable.moveToFirst();
            while (!allTable.isAfterLast()) {
                String tableName = allTable.getString(allTable.getColumnIndex("name"));
                // Each table is queried with no filter only to read its column names from the
                // cursor.
                try (Cursor columnSet = db.query(tableName, null, null, null, null, null, null)) {
                    mTables.add(tableName);
                    mColumns.put(tableName, Arrays.asList(columnSet.getColumnNames()));
                }
                allTable.moveToNext();
            }
        }
        // The database is closed after the scan, so callers reopen it for later work.
        db.close();
    }

    public boolean isTableAndDataExist(String tableName) {
        SQLiteDatabase db = getReadableDatabase(DefSetting.SQLITE_PASSWORD);
        // The table name is concatenated into the SQL as given.
        boolean flag1 = getIntByQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + tableName  + "'") > 0;
        // 테이블이 있을 때만 데이터 건수를 조회
        boolean flag2 = flag1 && getIntByQuery(db, "SELECT COUNT(*) FROM " + tableName) > 0;
        db.close();
        return flag1 && flag2;
    }

    /**
     * Returns the first column of the first row, or -1 when no row comes back.
     */
    private static int getIntByQuery(SQLiteDatabase db, String querystr) {
        try (Cursor cursor = db.rawQuery(querystr, null)) {
            if (cursor.moveToFirst()) {
                int retVal = cursor.getInt(0);
                Log.d(TAG,"getIntByQuery ->  retVal : " + retVal + " :: " + querystr);
                return retVal;
            }
            return -1;
        }
    }

    public String getPath() {
       return getDbRootPath(context) + File.separator + mName;
    }

    public String getName() {
        return mName;
    }

    public boolean exist() {
        File dbFile = new File(getPath());
        return dbFile.exists();
    }

    public static String getDbRootPath(Context context) {
        return DefCommon.getDefaultFilesDir(context).getPath();
    }

    /**
     * Two helpers with the same database name are equal, which list lookups such as contains rely
     * on.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UsSQLiteHelper)) return false;
        return mName.equals(((UsSQLiteHelper) obj).mName);
    }

    /**
     * Runs the call synchronously and throws with the server's error text on a non-success
     * response.
     */
    public void downlaod(Call<ResponseBody> downlaodCaller) throws IOException {
        Response<ResponseBody> database = downlaodCaller.execute();
        if (database.isSuccessful()) {
            String disposition = database.headers().get("Content-Disposition");
            // Takes the filename from Content-Disposition and strips quotes before checking for
            // .zip; for example, attachment; filename="db.zip" gives db.zip.
            Matcher m = Pattern.compile("filename\\*?=((['\"])[\\s\\S]*?\\2|[^;\\n]*)")
                    .matcher(disposition == null ? "" : disposition);
            if (m.find() && m.group(1).replaceAll("['\"]", "").endsWith(".zip")) {
                File targetFile = new File(getPath());
                // The first unzipped file replaces the existing database at getPath; any other
                // response is streamed straight to that path.
                File file = (File) DefCommon.unzip(database.body().byteStream(), getDbRootPath(context)).get(0);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
                file.renameTo(targetFile);
            } else {
                try (ResponseBody body = database.body(); FileOutputStream out = new FileOutputStream(getPath())) {
                    IOUtils.copy(body.byteStream(), out);
                }
            }
        } else {
            throw new IllegalStateException(database.errorBody().string());
        }
        // Refreshes the cache so it reflects the new file.
        initialize();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
