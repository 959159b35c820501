/*
 * Checks the local database side of four factory forms against a fresh in-memory SQLCipher
 * database. Each cleanup test creates the form's tables with onCreateTable and inserts rows dated
 * before and after the cut-off 20240110, with sent flags. It then calls onDeleteLocalOldDatas with
 * that date and a state flag and reads back which masters, linked details and log entries remain.
 * The upgrade tests build a table in an older shape and check that onUpgradeTable keeps its rows
 * and adds CD_GROUPPO as null.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local side of the factory forms: the cleanup of old local work by transfer state and date
 * (masters with their details, targets and downloaded POs) and the table upgrade that keeps the
 * saved packing boxes.
 */
@RunWith(RobolectricTestRunner.class)
public class FactLocalWorkTest {

    /**
     * The Robolectric application context, passed to each cleanup call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // With a null name the helper opens an in-memory database, so each test starts empty.
        // Version 1 is never raised, so onUpgrade has nothing to do.
        db = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // The delete log the cleanups write to: each cleanup tested here leaves one row,
                // with the cut-off date and the cleaned table names.
                d.execSQL("CREATE TABLE LOCAL_WORK_DELETE_LOG (DT_DATE TEXT NOT NULL, DS_TABLENAME TEXT NOT NULL, DM_REGISTER DATETIME DEFAULT CURRENT_TIMESTAMP)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase("");
    }

    /** Inserts a row with the given values; other NOT NULL columns without a default get "X". */
    private void insert(String table, String... keyValues) {
        // The map first takes every NOT NULL column without a default, filled with "X", so a row
        // can be inserted giving only the columns under test.
        Map<String, String> values = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("notnull")) == 1 && c.isNull(c.getColumnIndex("dflt_value"))) {
                    values.put(c.getString(c.getColumnIndex("name")), "X");
                }
            }
        }
        // Arguments are read as name, value pairs. A given value overwrites its "X" filler and
        // keeps that column's position. An odd count runs past the array end.
        for (int i = 0; i < keyValues.length; i += 2) values.put(keyValues[i], keyValues[i + 1]);
        // Values are bound as parameters, while the table and column names are joined into the SQL
        // text.
        db.execSQL("INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
    }

    /**
     * Returns the first column of each result row as text, in the query's order.
     */
    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private void invoice(String ivNo, String ivDate, String ynTrans) {
        // Master and detail share the invoice number and date. The detail's box code is the number
        // plus "-BOX", so the surviving details show which master they belonged to.
        insert("FACT_INVOICE_MST", "IV_NO", ivNo, "IV_DATE", ivDate, "YN_TRANS", ynTrans);
        insert("FACT_INVOICE_DET", "IV_NO", ivNo, "IV_DATE", ivDate, "CD_PREENTBILL", ivNo + "-BOX");
    }

    @Test
    public void invoiceCleanupRemovesOldInvoicesOfTheAskedStateWithTheirBoxes() {
        // With flag false and cut-off 20240110, only OLD_UNSENT and its box are removed. OLD_SENT
        // has the other state, and NEW_UNSENT is dated after the cut-off.
        Form_Fact_Invoice_Delivery form = new Form_Fact_Invoice_Delivery();
        form.onCreateTable(db);
        invoice("OLD_SENT", "20240105", "Y");
        invoice("OLD_UNSENT", "20240105", "N");
        invoice("NEW_UNSENT", "20240120", "N");

        form.onDeleteLocalOldDatas(context, db, "20240110", false);

        assertEquals(List.of("NEW_UNSENT", "OLD_SENT"), column("SELECT IV_NO FROM FACT_INVOICE_MST ORDER BY IV_NO"));
        assertEquals(List.of("NEW_UNSENT-BOX", "OLD_SENT-BOX"), column("SELECT CD_PREENTBILL FROM FACT_INVOICE_DET ORDER BY CD_PREENTBILL"));
        // One log row carries the cut-off date.
        assertEquals(List.of("20240110"), column("SELECT DT_DATE FROM LOCAL_WORK_DELETE_LOG"));
    }

    @Test
    public void packingCleanupOfEveryStateTakesDetailsAndTargetsOfTheOldBoxesOnly() {
        // A null flag cleans every state, so both boxes dated before the cut-off go, along with
        // their inspection details and target lines, which are matched by CD_BILL alone.
        Form_Fact_Packing_Regist form = new Form_Fact_Packing_Regist();
        form.onCreateTable(db);
        for (String[] box : new String[][]{{"OLD_SENT", "20240105", "Y"}, {"OLD_UNSENT", "20240106", "N"}, {"NEW", "20240120", "N"}}) {
            insert("FACT_DELIVERY_INSP_MST", "CD_BILL", box[0], "DT_BILL", box[1], "YN_TRANS", box[2]);
            insert("FACT_DELIVERY_INSP_DET", "CD_BILL", box[0], "DT_BILL", box[1], "CD_UID", box[0] + "-UID");
            insert("FACT_DELIVERY_TARGET_DET", "CD_BILL", box[0], "CD_STYLE", box[0] + "-ST");
        }

        form.onDeleteLocalOldDatas(context, db, "20240110", null);

        assertEquals(List.of("NEW"), column("SELECT CD_BILL FROM FACT_DELIVERY_INSP_MST"));
        assertEquals(List.of("NEW-UID"), column("SELECT CD_UID FROM FACT_DELIVERY_INSP_DET"));
        assertEquals(List.of("NEW-ST"), column("SELECT CD_STYLE FROM FACT_DELIVERY_TARGET_DET"));
        // The single log row names all three cleaned tables in one text joined by " | ".
        assertEquals(List.of("FACT_DELIVERY_INSP_MST | FACT_DELIVERY_INSP_DET | FACT_DELIVERY_TARGET_DET"),
                column("SELECT DS_TABLENAME FROM LOCAL_WORK_DELETE_LOG"));
    }

    @Test
    public void finishedInspectionCleanupDropsTheDownloadedLinesOfTheRemovedPos() {
        // Flag true removes the sent bill 0001 dated before the cut-off, and every downloaded line
        // of its PO-OLD whatever the agency. PO-NEW of the newer bill stays.
        Form_Fact_Finished_Product_Inspection form = new Form_Fact_Finished_Product_Inspection();
        form.onCreateTable(db);
        insert("FACT_FINISHED_INSP_MST", "CD_BILL", "0001", "DT_BILL", "20240105", "CD_PONUM", "PO-OLD", "YN_TRANS", "Y");
        insert("FACT_FINISHED_INSP_MST", "CD_BILL", "0002", "DT_BILL", "20240120", "CD_PONUM", "PO-NEW", "YN_TRANS", "Y");
        insert("FACT_FINISHED_PO", "CD_AGENCY", "A1", "CD_PONUM", "PO-OLD");
        insert("FACT_FINISHED_PO", "CD_AGENCY", "A2", "CD_PONUM", "PO-OLD");
        insert("FACT_FINISHED_PO", "CD_AGENCY", "A1", "CD_PONUM", "PO-NEW");

        form.onDeleteLocalOldDatas(context, db, "20240110", true);

        assertEquals(List.of("0002"), column("SELECT CD_BILL FROM FACT_FINISHED_INSP_MST"));
        assertEquals(List.of("PO-NEW"), column("SELECT DISTINCT CD_PONUM FROM FACT_FINISHED_PO"));
    }

    @Test
    public void packingUpgradeFromVersion2KeepsTheSavedBoxesWithEmptyQrColumns() {
        Form_Fact_Packing_Regist form = new Form_Fact_Packing_Regist();
        // The table is built without CD_GROUPPO. The insert fills the other NOT NULL columns with
        // "X", and YN_TRANS is given even though it has a default.
        db.execSQL("CREATE TABLE FACT_DELIVERY_INSP_MST (CD_COMPANY TEXT NOT NULL, CD_DEPART TEXT NOT NULL, CD_CUSTOMER TEXT NOT NULL,"
                + " CD_USER TEXT NOT NULL, DS_MACHINE TEXT NOT NULL, DT_BILL TEXT NOT NULL, CD_BILL TEXT NOT NULL, CD_WAREHOUSE TEXT NOT NULL,"
                + " DT_ENTER TEXT NOT NULL, NO_ASN TEXT NOT NULL, TP_ASSORT TEXT NOT NULL, CD_ASSORT TEXT NOT NULL, CD_STYLEDEGREE TEXT NOT NULL,"
                + " DT_TRANS TEXT, YN_TRANS TEXT NOT NULL DEFAULT 'N', DS_TRANS TEXT)");
        insert("FACT_DELIVERY_INSP_MST", "CD_BILL", "B1", "YN_TRANS", "Y");

        form.onUpgradeTable(db, 2, 3);

        // The row keeps its bill and sent flag, and the new CD_GROUPPO is null, shown through
        // IFNULL as "null".
        assertEquals(List.of("B1|Y|null"), column("SELECT CD_BILL || '|' || YN_TRANS || '|' || IFNULL(CD_GROUPPO, 'null') FROM FACT_DELIVERY_INSP_MST"));
        // No EX_ copy of the table is left after the upgrade.
        assertEquals(List.of(), column("SELECT name FROM sqlite_master WHERE name = 'EX_FACT_DELIVERY_INSP_MST'"));
    }

    @Test
    public void asnCleanupOfSentGroupsKeepsTheBoxesOfAnUnsentGroupOfTheSameAsn() {
        // Both groups share ASN1 and the old date. Flag true removes only the sent group 1 and its
        // box, keeping BOX2 of the unsent group 2.
        Form_Fact_Asn_Delivery form = new Form_Fact_Asn_Delivery();
        form.onCreateTable(db);
        for (String[] group : new String[][]{{"1", "Y"}, {"2", "N"}}) {
            insert("FACT_ASN_MST", "ASN_NO", "ASN1", "ASN_DATE", "20240105", "CD_ASN_GROUPNO", group[0], "YN_TRANS", group[1]);
            insert("FACT_ASN_DET", "ASN_NO", "ASN1", "ASN_DATE", "20240105", "CD_ASN_GROUPNO", group[0], "CD_PREENTBILL", "BOX" + group[0]);
        }

        form.onDeleteLocalOldDatas(context, db, "20240110", true);

        assertEquals(List.of("2"), column("SELECT CD_ASN_GROUPNO FROM FACT_ASN_MST"));
        assertEquals(List.of("BOX2"), column("SELECT CD_PREENTBILL FROM FACT_ASN_DET"));
    }

    @Test
    public void packingUpgradeFromVersion1AlsoRunsTheVersion2StepForTheQrColumns() {
        Form_Fact_Packing_Regist form = new Form_Fact_Packing_Regist();
        // Here the columns have no types or constraints, and the row is written with all 16 values
        // in column order.
        db.execSQL("CREATE TABLE FACT_DELIVERY_INSP_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL,"
                + " CD_WAREHOUSE, DT_ENTER, NO_ASN, TP_ASSORT, CD_ASSORT, CD_STYLEDEGREE, DT_TRANS, YN_TRANS, DS_TRANS)");
        db.execSQL("INSERT INTO FACT_DELIVERY_INSP_MST VALUES ('C', 'D', 'C', 'U', 'M', '20240105', 'B1', 'W', '20240105', 'N', 'A', 'A', 'S', NULL, 'Y', NULL)");
        db.execSQL("CREATE TABLE FACT_DELIVERY_TARGET_DET (CD_BILL)");

        // Upgrading from 1 to 3 must still add CD_GROUPPO while leaving the row's bill and flag as
        // they were.
        form.onUpgradeTable(db, 1, 3);

        assertEquals(List.of("B1|Y|null"), column("SELECT CD_BILL || '|' || YN_TRANS || '|' || IFNULL(CD_GROUPPO, 'null') FROM FACT_DELIVERY_INSP_MST"));
    }
}
