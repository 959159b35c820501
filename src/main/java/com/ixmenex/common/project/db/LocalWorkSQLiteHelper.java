/*
 * Keeps per-business local tables in an encrypted database in step with the LocalWork forms found
 * in the app's menus. The constructor collects one LocalWork per fragment class from every menu
 * and creates the bookkeeping tables. It then compares each work's table version with the row
 * stored in LOCAL_WORK_VERSION: works whose versions differ are migrated and recorded, and works
 * with no row get new tables and a version row. It finishes by caching table and column names
 * through initialize. The delete methods run each work's cleanup and then VACUUM, reporting
 * failure with a toast and a false result.
 */
package com.ixmenex.common.project.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.dialog.Function;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.form.LocalWork;
import com.ixmenex.common.utils.DefSetting;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.StringUtils;

public class LocalWorkSQLiteHelper extends UsSQLiteHelper {

    /**
     * Filled once by init and reused by onCreate and onDeleteOldData; entries are unique by class
     * and by non-null business name.
     */
    private UsList<LocalWork> localWorks;

    public LocalWorkSQLiteHelper(Context context, String dbName, int dbVersion, AbstMain[] mains) {
        super(context, dbName, dbVersion);

        try {
            // The SQLCipher native libraries must be loaded before any database is opened.
            SQLiteDatabase.loadLibs(context);

            init(mains);
            // SQLiteOpenHelper calls onCreate only for a new database, so for an existing file it
            // is run here explicitly; the bookkeeping tables use IF NOT EXISTS and a failing work
            // table is only logged, so repeating the call leaves existing tables in place.
            if (exist()) onCreate(getWritableDatabase(DefSetting.SQLITE_PASSWORD));
            try {
                SQLiteDatabase db = getWritableDatabase(DefSetting.SQLITE_PASSWORD);
                UsList<LocalWork> findLocalWork = new UsList<>();

                // 버전체결을 위해 LocalWork 테이블이 만들어졌으면서 getBusinessName 내용이 있어야 하며, localWork에 넣어야 함.
                for (LocalWork localWork : localWorks) {
                    if (localWork.getBusinessName() != null) {
                        findLocalWork.add(localWork);
                    }
                }

                // Quotes each business name and drops the trailing comma, so names A and B give IN
                // ('A','B').
                if (findLocalWork.size() > 0) {
                    StringBuilder sbBizTypeName = new StringBuilder();

                    for (LocalWork localWork : findLocalWork) {
                        sbBizTypeName.append("'");
                        sbBizTypeName.append(localWork.getBusinessName());
                        sbBizTypeName.append("',");
                    }

                    String query = "SELECT CD_BUSINESS, CD_VERSION FROM LOCAL_WORK_VERSION WHERE CD_BUSINESS IN ("
                            + sbBizTypeName.toString().substring(0, sbBizTypeName.length() - 1)
                    + ")";
                    try (Cursor cursor = db.rawQuery(query, null)) {
                        while (cursor.moveToNext()) {
                            // 업무유형명
                            String bizTypeName = cursor.getString(cursor.getColumnIndex("CD_BUSINESS"));
                            // 현재버전
                            int currentVersion = cursor.getInt(cursor.getColumnIndex("CD_VERSION"));

                            // The IN filter returns only names taken from findLocalWork, so each
                            // row finds its work.
                            LocalWork localWork = findLocalWork.find((Function.P1<LocalWork, Boolean>) ft -> ft.getBusinessName().equals(bizTypeName));

                            // 업무유형별 버전이 다르면
                            if (currentVersion != localWork.getTableVersion()) {

                                // The migration and the version update commit together; if either
                                // throws, endTransaction rolls both back and the exception reaches
                                // the outer catch.
                                db.beginTransaction(); // 트랜잭션 시작
                                try {

                                    if (currentVersion > localWork.getTableVersion()) {
                                        // 다운그레이드
                                        localWork.onDowngradeTable(db, currentVersion, localWork.getTableVersion());
                                    } else {
                                        // 업그레이드
                                        localWork.onUpgradeTable(db, currentVersion, localWork.getTableVersion());
                                    }

                                    // 버전 업데이트
                                    ContentValues updateValues = new ContentValues();
                                    updateValues.put("CD_VERSION", localWork.getTableVersion());
                                    db.update("LOCAL_WORK_VERSION", updateValues, "CD_BUSINESS = ?", new String[]{localWork.getBusinessName()});

                                    db.setTransactionSuccessful(); // 트랜잭션 성공 설정

                                } finally {
                                    db.endTransaction(); // 트랜잭션 종료
                                }
                            }
                            // Works still left in the list after the loop have no version row yet.
                            findLocalWork.remove(localWork);
                        }
                    }

                    // New works get their tables and a row holding their current version, so the
                    // next start compares against that version.
                    for (LocalWork localWork : findLocalWork) {
                        localWork.onCreateTable(db);

                        ContentValues insertValues = new ContentValues();
                        insertValues.put("CD_BUSINESS", localWork.getBusinessName());
                        insertValues.put("CD_VERSION", localWork.getTableVersion());
                        db.insert("LOCAL_WORK_VERSION", null, insertValues);
                    }
                }
            } catch (Exception e) {
                // Any failure during version sync is shown as a toast and swallowed; only
                // SQLiteException is logged, and initialize still runs.
                if (e instanceof SQLiteException) {
                    Log.e(getClass().getSimpleName(), "SQLiteException exception", e);
                }

                String message = "업무유형 초기화 중 오류가 발생했습니다.";
                UsToast.show(context, message);
            }
            // Rebuilds the cached table and column lists from the database after all creates and
            // migrations.
            initialize();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs only while localWorks is null; it walks every group's subs and then the quick menus of
     * each main.
     */
    private void init(AbstMain[] mains) {
        if (localWorks == null) {
            localWorks = new UsList<>();
            for (AbstMain main : mains) {
                for (AbstSubGroup group : main.getGroups()) {
                    for (BaseSub sub : group.getSubs()) {
                        add(sub);
                    }
                }

                for (BaseSub quickSub : main.getQuickMenus()) {
                    add(quickSub);
                }
            }
        }
    }

    /**
     * Only FormSub entries whose fragment class is a LocalWork are instantiated, through the
     * no-argument constructor. A work is skipped when one of the same class is already held, or,
     * when its name is non-null, one with the same business name. Instantiation errors are
     * swallowed, and only IllegalAccessException is logged.
     */
    private void add(BaseSub sub) {
        if (sub instanceof FormSub) {
            try {
                Class fragment = ((FormSub) sub).getFragmentClass();
                if (LocalWork.class.isAssignableFrom(fragment)) {
                    LocalWork localWork = (LocalWork) fragment.newInstance();

                    if (!localWorks.contains(lw -> (lw.getClass() == localWork.getClass()) || localWork.getBusinessName() != null && StringUtils.equals(lw.getBusinessName(), localWork.getBusinessName()))) {
                        localWorks.add(localWork);
                    }
                }
            } catch (Exception e) {
                if (e instanceof IllegalAccessException) {
                    Log.e(getClass().getSimpleName(), "IllegalAccessException exception", e);
                }
            }
        }
    }

    /**
     * Creates the version table keyed by business, a per-form version table and a delete log, then
     * each work's tables; a failing work is logged if it is a SQLiteException and does not stop
     * the others.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL( "CREATE TABLE  IF NOT EXISTS LOCAL_WORK_VERSION ("
                + "  CD_BUSINESS     TEXT NOT NULL"
                + ",  CD_VERSION \t\tNUMBER NOT NULL DEFAULT 0"
                + ",    CONSTRAINT LOCAL_WORK_VERSION PRIMARY KEY ( CD_BUSINESS )"
                + "\t)"
        );

        db.execSQL("CREATE TABLE  IF NOT EXISTS UPDATE_ALERTABLE_VERSION ("
                + "  CD_FORM         TEXT NOT NULL"
                + ",  CD_VERSION \t\tNUMBER NOT NULL DEFAULT 0"
                + ",    CONSTRAINT UPDATE_ALERTABLE_VERSION PRIMARY KEY ( CD_FORM )"
                + "\t)"
        );

        db.execSQL("CREATE TABLE  IF NOT EXISTS LOCAL_WORK_DELETE_LOG ("
                + "  DT_DATE         TEXT NOT NULL"
                + ",  DS_TABLENAME \tTEXT NOT NULL"
                + ",  DM_REGISTER     DATETIME DEFAULT CURRENT_TIMESTAMP"
                + "\t)"
        );

        for (LocalWork localWork : localWorks) {
            try {
                localWork.onCreateTable(db);
            } catch (Exception e) {
                if (e instanceof SQLiteException) {
                    Log.e(getClass().getSimpleName(), "SQLiteException exception", e);
                }
            }
        }
    }

    /**
     * Passes deleteDate and is월 to every work's cleanup, then VACUUM shrinks the file. Any
     * exception makes the result false and shows a toast, and works after the failing one are
     * skipped.
     */
    public boolean onDeleteOldData(Context context, String deleteDate, Boolean is월) {

        boolean flag = true;

        try {
            SQLiteDatabase db = getWritableDatabase(DefSetting.SQLITE_PASSWORD);

            for (LocalWork localWork : localWorks) {
                localWork.onDeleteLocalOldDatas(context, db, deleteDate, is월);
            }

            db.execSQL("VACUUM");
        } catch (Exception e) {
            if (e instanceof SQLiteException) {
                Log.e(getClass().getSimpleName(), "SQLiteException exception", e);
            }

            flag = false;

            String message = "알 수 없는 에러가 발생했습니다.";
            UsToast.show(context, message);
        }

        return flag;
    }

    /**
     * Only compacts the database with VACUUM; returns false and shows a toast on failure.
     */
    public boolean onDeleteSendData(Context context) {
        boolean flag = true;

        try {
            SQLiteDatabase db = getWritableDatabase(DefSetting.SQLITE_PASSWORD);

            db.execSQL("VACUUM");
        } catch (Exception e) {
            flag = false;

            String message = "알 수 없는 에러가 발생했습니다.";
            UsToast.show(context, message);
        }

        return flag;
    }
}
