/*
 * Runs the shop return's trans-delete against a real data.db and a backend started once for the
 * class. The tests seed and check the backend's shop_return collection. box() seeds a master row
 * and returns the popup Row for it. Each test seeds the server side directly, calls the delete,
 * and reads CD_BILL, YN_TRANS and DS_TRANS back as pipe-joined strings.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.google.gson.JsonParser;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.fnf.app.menu.Main;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import backend.Backend;

/**
 * The delete button of the trans popup on the shop return: a sent return box is cancelled on the
 * server and, once the server took it back, marked unsent on the device with the server's message;
 * an unsent box is deleted on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopReturnRegistTransDeleteTest {
    /**
     * Static and started only when null, so every test in the class shares one backend and its
     * collections.
     */
    private static Backend backend;

    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) backend = Backend.startForApp();
    }

    @Before
    public void setUp() {
        // These settings match the F and S100 in the seeded rows.
        DefSetting.CD_DEPART = "F";
        DefSetting.CD_CUSTOMER = "S100";
        new ProjectManagerBuilder(app)
                .setDbHelper(new DbHelper(app, builder -> builder.addHelper(new LocalWorkSQLiteHelper(app, "data.db", 1, Main.values()))))
                .create();
        // the executers' shared connection follows the data.db of this test
        EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
        EncryptedDatabase.replaceEncryptionDatabase(ProjectManager.dbHelper().findDbByDbName("data.db"));
        db = ProjectManager.dbHelper().findDbByDbName("data.db").getWritableDatabase(DefSetting.SQLITE_PASSWORD);
    }

    /**
     * Seeds only a master row, with no detail and fixed type, normal and RFID flags. Returns a Row
     * holding the date, code and transfer flag.
     */
    private Row box(String cdBill, String ynTrans) {
        db.execSQL("INSERT INTO SHOP_RETURN_REGIST_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, TP_BILL, TP_NORMAL, YN_RFID, YN_TRANS)"
                + " VALUES (?, 'F', 'S100', 'U', 'M', '20240105', ?, '1', '1', 'Y', ?)", new Object[]{DefSetting.CD_COMPANY, cdBill, ynTrans});
        Row row = new Row(app, new LinkedHashMap<>());
        row.cell(DefHeader.DT_BILL).setText("20240105");
        row.cell(DefHeader.CD_BILL).setText(cdBill);
        row.cell(DefHeader.YN_TRANS).setText(ynTrans);
        return row;
    }

    /**
     * Reads the first three columns of each row joined by '|'; string concatenation turns a NULL
     * into the text null.
     */
    private List<String> rows(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return values;
    }

    @Test
    public void aSentBoxTheServerTookBackIsUnsentAgainAndAnUnsentBoxIsDeleted() throws Exception {
        // The server holds RB1 as sent, so its cancel can succeed.
        backend.collection("shop_return").add(JsonParser.parseString("{\"DT_BILL\":\"20240105\",\"CD_BILL\":\"RB1\",\"YN_TRANS\":\"Y\"}"));
        RowList selected = new RowList();
        selected.add(box("RB1", "Y"));
        selected.add(box("RB2", "N"));

        // RB1 is cancelled on the server and RB2, never sent, is deleted locally, so the delete
        // reports success.
        assertTrue(new Form_Shop_Return_Regist().onTransDeleteButtonClicked(app, selected));

        // RB1 stays as a row but is unsent again, with the server's message in DS_TRANS; RB2 is
        // gone.
        assertEquals(List.of("RB1|N|삭제되었습니다."), rows("SELECT CD_BILL, YN_TRANS, DS_TRANS FROM SHOP_RETURN_REGIST_MST ORDER BY CD_BILL"));
        // The cancel removed RB1 from the server's collection.
        assertTrue(backend.collection("shop_return").isEmpty());
    }

    @Test
    public void aSentBoxTheServerDoesNotKnowStaysSentAndTheDeleteFails() throws Exception {
        RowList selected = new RowList();
        selected.add(box("RB9", "Y"));

        // With no RB9 on the server, the cancel fails and the delete returns false.
        assertFalse(new Form_Shop_Return_Regist().onTransDeleteButtonClicked(app, selected));

        // The row is untouched: still sent, with no message.
        assertEquals(List.of("RB9|Y|null"), rows("SELECT CD_BILL, YN_TRANS, DS_TRANS FROM SHOP_RETURN_REGIST_MST"));
    }
}
