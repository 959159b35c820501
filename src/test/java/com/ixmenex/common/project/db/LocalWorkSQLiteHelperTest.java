package com.ixmenex.common.project.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.fnf.app.UsApp;
import com.ixmenex.fnf.app.menu.Main;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The local work of every menu in data.db across a restart: an unsent sale saved by an older
 * version of the sale form is still there, unsent, after the next start has brought the sale
 * tables up to the form's table version.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsApp.class)
public class LocalWorkSQLiteHelperTest {

    private static List<String> column(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void anUnsentSaleOfTheFormerTableVersionIsKeptUnsentByTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        // data.db as version 3 of the sale form left it: no YN_POS_SEND yet, one unsent sale
        SQLiteDatabase db = ProjectManager.dbHelper().findDbByDbName("data.db").getWritableDatabase(DefSetting.SQLITE_PASSWORD);
        db.execSQL("DROP TABLE SHOP_TEMP_SALE_REGIST_MST");
        db.execSQL("CREATE TABLE SHOP_TEMP_SALE_REGIST_MST (CD_COMPANY TEXT NOT NULL, CD_DEPART TEXT NOT NULL, CD_CUSTOMER TEXT NOT NULL,"
                + " DS_MACHINE TEXT NOT NULL, DT_BILL TEXT NOT NULL, CD_BILL TEXT NOT NULL, CD_SERVERBILL TEXT, TP_SALE TEXT NOT NULL,"
                + " DS_PHONE TEXT, DS_NOTE TEXT, YN_ONLINE TEXT NOT NULL DEFAULT 'N', YN_SHIP TEXT NOT NULL DEFAULT 'N',"
                + " YN_RFID TEXT NOT NULL DEFAULT 'Y', YN_TRANS TEXT NOT NULL DEFAULT 'N', DM_SAVE TEXT, DT_TRANS TEXT, DS_TRANS TEXT,"
                + " CD_USER TEXT NOT NULL)");
        db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, TP_SALE, YN_TRANS, CD_USER)"
                + " VALUES ('C', 'F', 'S1', 'M', '20240503', '7', '1', 'N', 'U')");
        db.execSQL("UPDATE LOCAL_WORK_VERSION SET CD_VERSION = 3 WHERE CD_BUSINESS = 'SHOP_SALE_REGIST'");
        db.close();

        // the next start builds data.db's helper as UsApp does
        SQLiteDatabase restarted = new LocalWorkSQLiteHelper(app, "data.db", 1, Main.values()).getWritableDatabase(DefSetting.SQLITE_PASSWORD);

        assertEquals(List.of("7:N:N"), column(restarted, "SELECT CD_BILL || ':' || YN_TRANS || ':' || YN_POS_SEND FROM SHOP_TEMP_SALE_REGIST_MST"));
        assertEquals(List.of("4"), column(restarted, "SELECT CD_VERSION FROM LOCAL_WORK_VERSION WHERE CD_BUSINESS = 'SHOP_SALE_REGIST'"));
        assertEquals(List.of(), column(restarted, "SELECT name FROM sqlite_master WHERE name = 'EX_SHOP_TEMP_SALE_REGIST_MST'"));
    }
}
