/*
 * Runs the forms' local queries against real SQLite files. setUp sets the company, depart,
 * customer, user and equipment settings, creates helpers for master.db and data.db, and builds the
 * project manager with a DbHelper holding both. attach opens data.db encrypted and attaches the
 * other databases, and every test calls it before querying. loadMaster fills master.db from a SQL
 * resource plus a few rows, then attaches. The sale tests write bills through insertMaster and
 * insertDetail and read them back through the list and detail queries.
 */
package com.ixmenex.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.DefaultSQLiteHelper;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.fnf.database.StaticQueryService;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The forms' local queries against real SQLite files: master data read through
 * DefStaticQueryService, a sale bill saved, listed, marked sent and deleted through
 * StaticQueryService, and the missing-table path.
 */
@RunWith(RobolectricTestRunner.class)
public class StaticQueryTest {
    UsSQLiteHelper master;
    UsSQLiteHelper data;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // These settings scope the queries: the expected results leave out the CODE_MST row of
        // company XYZ and the BARCODE row of depart X.
        DefSetting.CD_COMPANY = "FNF";
        DefSetting.CD_DEPART = "M";
        DefSetting.CD_CUSTOMER = "S001";
        DefSetting.CD_USER = "U1";
        DefSetting.EQUIP_NUM = "PDA1";
        master = new DefaultSQLiteHelper(app, "master.db");
        data = new DefaultSQLiteHelper(app, "data.db");
        DbHelper dbHelper = new DbHelper(app, builder -> builder.addHelper(master).addHelper(data));
        // The query services in the tests reach these two helpers through the project manager
        // created here.
        new ProjectManagerBuilder(app).setDbHelper(dbHelper).create();
    }

    /**
     * As at the menu's start and after a download: the data db is opened and the others attached.
     */
    private void attach() {
        EncryptedDatabase.getEncryptedDb(data);
        EncryptedDatabase.replaceEncryptionDatabase(data);
        EncryptedDatabase.getEncDbObj(data).initializeAttachDatabases();
    }

    private void loadMaster() throws Exception {
        SQLiteDatabase db = master.getWritableDatabase(DefSetting.SQLITE_PASSWORD);
        try (InputStream in = getClass().getResourceAsStream("/db/master.sql")) {
            // The \A delimiter makes the whole stream a single token, so next() returns the full
            // script.
            String sql = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // Strips -- line comments first so a comment cannot add or split statements, and skips
            // blank pieces such as the one after the final semicolon.
            for (String statement : sql.replaceAll("--[^\n]*", "").split(";")) {
                if (!statement.trim().isEmpty()) db.execSQL(statement);
            }
        }
        // Two MT rows belong to FNF and one to XYZ, so getCodeMstByType("MT") is expected to
        // return two rows, with 행사 second.
        db.execSQL("INSERT INTO CODE_MST VALUES ('FNF', 'MT', '01', '정상', 1), ('FNF', 'MT', '02', '행사', 2),"
                + " ('FNF', 'SN', '01', '봄', 1), ('XYZ', 'MT', '09', '타사', 1)");
        db.execSQL("INSERT INTO STYLE (CD_COMPANY, CD_DEPART, CD_STYLE, CD_COLOR, CD_SIZE, DS_STYLE, CD_SEASON, UN_TAG, YN_RFID)"
                + " VALUES ('FNF', 'M', 'ST100', 'BK', 'M', '티셔츠', '24S', 39000, 'Y')");
        // 8801 is depart M, the shop's own; 8802 is depart X and must not be found.
        db.execSQL("INSERT INTO BARCODE VALUES ('FNF', 'M', '8801', 'ST100', '1', 'BK', 'M'),"
                + " ('FNF', 'X', '8802', 'ST100', '1', 'WH', 'L')");
        // Attaching comes after the master tables are filled, as after a download; the last test
        // attaches without them.
        attach();
    }

    @Test
    public void masterQueriesReadTheRowsOfTheGivenValueAndCompany() throws Exception {
        loadMaster();

        JsonArray codes = DefStaticQueryService.CMN.getCodeMstByType("MT").execute();
        assertEquals(2, codes.size());
        assertEquals("행사", codes.get(1).getAsJsonObject().get("DS_CODE").getAsString());

        JsonObject product = DefStaticQueryService.CMN.getProductByBarcode("8801").execute();
        assertEquals("ST100", product.get("CD_STYLE").getAsString());
        assertEquals("BK", product.get("CD_COLOR").getAsString());
        assertEquals(39000, product.get("UN_TAG").getAsInt());
        // a barcode of another depart is not this shop's product
        assertNull(DefStaticQueryService.CMN.getProductByBarcode("8802").execute());
    }

    @Test
    public void saleBillIsSavedListedMarkedSentAndDeleted() {
        // UsApp.init() has already made the sale tables in data.db through the form's own LocalWork.
        data.initialize();
        attach();

        // Each of the two bills gets two lines, quantity 2 of BK/M and quantity 1 of WH/L.
        for (String bill : new String[]{"1", "2"}) {
            StaticQueryService.DFSHOP_SALE_REGIST.insertMaster(p -> p.newRow().add("DT_BILL", "20261217")
                    .add("CD_BILL", bill).add("TP_SALE", "N").insert()).execute();
            StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(p -> {
                p.newRow().add("DT_BILL", "20261217").add("CD_BILL", bill).add("CD_MARGIN", "01").add("DS_MARGIN", "정상")
                        .add("CD_STYLE", "ST100").add("CD_COLOR", "BK").add("CD_SIZE", "M").add("QTY", 2).add("NO_LINE", "1").insert();
                p.newRow().add("DT_BILL", "20261217").add("CD_BILL", bill).add("CD_MARGIN", "01").add("DS_MARGIN", "정상")
                        .add("CD_STYLE", "ST100").add("CD_COLOR", "WH").add("CD_SIZE", "L").add("QTY", 1).add("NO_LINE", "2").insert();
            }).execute();
        }
        // With bills 1 and 2 saved for the date, the next local bill number is 3.
        assertEquals("3", StaticQueryService.SHOP_SALE_REGIST.getNewLocalSeq("20261217").execute().get("CD_BILL").getAsString());

        JsonArray unsent = StaticQueryService.DFSHOP_SALE_REGIST.getTransList("20261217", "20261217", false).execute();
        assertEquals(2, unsent.size());
        // The list row sums its bill's line quantities: 2 + 1 = 3.
        assertEquals(3, unsent.get(0).getAsJsonObject().get("QTY").getAsInt());
        assertEquals(2, StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber("20261217", "2").execute().size());

        // Marks bill 1 as sent with server bill SB1, so the unsent list (false) keeps only bill 2,
        // while null lists both.
        StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst("SB1", true, "20261217", "전송완료", "20261217", "1").execute();
        JsonArray stillUnsent = StaticQueryService.DFSHOP_SALE_REGIST.getTransList("20261217", "20261217", false).execute();
        assertEquals(1, stillUnsent.size());
        assertEquals("2", stillUnsent.get(0).getAsJsonObject().get("CD_BILL").getAsString());
        JsonArray all = StaticQueryService.DFSHOP_SALE_REGIST.getTransList("20261217", "20261217", null).execute();
        assertEquals("SB1", all.get(0).getAsJsonObject().get("CD_SERVERBILL").getAsString());

        // The delete removes bill 2's master row and its detail lines, as the two counts check.
        StaticQueryService.DFSHOP_SALE_REGIST.delete("20261217", "2").execute();
        assertEquals(1, StaticQueryService.DFSHOP_SALE_REGIST.getTransList("20261217", "20261217", null).execute().size());
        assertEquals(0, StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber("20261217", "2").execute().size());
    }

    @Test
    public void aSentBillDeletedOnTheServerLosesItsServerBillInItsDetailsToo() {
        data.initialize();
        attach();
        StaticQueryService.DFSHOP_SALE_REGIST.insertMaster(p -> p.newRow().add("DT_BILL", "20261217")
                .add("CD_BILL", "1").add("TP_SALE", "N").insert()).execute();
        StaticQueryService.DFSHOP_SALE_REGIST.insertDetail(p -> p.newRow().add("DT_BILL", "20261217").add("CD_BILL", "1")
                .add("CD_MARGIN", "01").add("DS_MARGIN", "정상").add("CD_STYLE", "ST100").add("CD_COLOR", "BK")
                .add("CD_SIZE", "M").add("QTY", 2).add("NO_LINE", "1").insert()).execute();
        // Bill 1 is first marked sent, on both the master and its details, with server bill SB1.
        StaticQueryService.DFSHOP_SALE_REGIST.updateTransMst("SB1", true, "20261217", "전송완료", "20261217", "1").execute();
        StaticQueryService.DFSHOP_SALE_REGIST.updateTransDet("SB1", "20261217", "1").execute();

        // as the sale list does for a bill the server applied the deletion of
        StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteMst("", false, "", "삭제", "20261217", "1", "SB1").execute();
        StaticQueryService.DFSHOP_SALE_REGIST.updateDeleteDet("", "20261217", "1", "SB1").execute();

        // The detail line's server bill is now the empty string, not SB1.
        assertEquals("", StaticQueryService.DFSHOP_SALE_REGIST.getDetailsOfBillNumber("20261217", "1").execute()
                .get(0).getAsJsonObject().get("CD_SERVERBILL").getAsString());
    }

    @Test
    public void queryBeforeTheMasterDownloadEndsInNoSuchTable() {
        // Only data.db is opened and attached here, without loadMaster, so the master table query
        // throws NoSuchTableException.
        attach();
        assertThrows(NoSuchTableException.class, () -> DefStaticQueryService.CMN.getCodeMstByType("MT").execute());
    }
}
