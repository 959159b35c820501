/*
 * Runs the shop forms' local cleanup and barcode checks against an in-memory SQLCipher database
 * that each test gets fresh. Each cleanup test has its form create its tables, seeds bills, and
 * calls onDeleteLocalOldDatas with a cutoff date and an optional transfer state. It then reads the
 * tables and the delete log back. The check tests read each message through latestToast().
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The local side of the shop forms: the cleanup of old local bills by transfer state and date,
 * and the checks of a hand-typed 88 barcode and serial that end in a message.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopLocalWorkTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // A null name gives an in-memory database, so nothing outlives the helper closed in
        // tearDown.
        helper = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // Only the delete log is made here; the bill tables come from each form's
                // onCreateTable.
                d.execSQL("CREATE TABLE LOCAL_WORK_DELETE_LOG (DT_DATE TEXT NOT NULL, DS_TABLENAME TEXT NOT NULL, DM_REGISTER DATETIME DEFAULT CURRENT_TIMESTAMP)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        db = helper.getWritableDatabase("");
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * dtWork fills both DT_BILL and DT_WORK. The detail row's CD_UID is the bill code plus -UID,
     * so each bill's detail can be checked on its own.
     */
    private void enterBill(String cdBill, String dtWork, String ynTrans) {
        db.execSQL("INSERT INTO SHOP_ENTER_INSPECTION_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, DT_WORK, YN_TRANS)"
                + " VALUES ('C', 'F', 'S1', 'U', 'M', ?, ?, ?, ?)", new Object[]{dtWork, cdBill, dtWork, ynTrans});
        db.execSQL("INSERT INTO SHOP_ENTER_INSPECTION_DET (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID)"
                + " VALUES ('C', 'F', 'S1', 'U', 'M', ?, ?, 'ST', 'BK', '95', ?)", new Object[]{dtWork, cdBill, cdBill + "-UID"});
    }

    /**
     * Only a master row is seeded for the sale form.
     */
    private void saleBill(String cdBill, String dtBill, String ynTrans) {
        db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, TP_SALE, YN_TRANS, CD_USER)"
                + " VALUES ('C', 'F', 'S1', 'M', ?, ?, '1', ?, 'U')", new Object[]{dtBill, cdBill, ynTrans});
    }

    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void enterInspCleanupRemovesOnlyOldBillsOfTheAskedTransferState() {
        Form_Shop_Enter_Insp form = new Form_Shop_Enter_Insp();
        form.onCreateTable(db);
        enterBill("OLD_SENT", "20240105", "Y");
        enterBill("OLD_UNSENT", "20240105", "N");
        enterBill("NEW_SENT", "20240120", "Y");

        // With cutoff 20240110 and true, only OLD_SENT is both dated 20240105 and sent, so it
        // alone goes with its detail. The cutoff date itself is logged.
        form.onDeleteLocalOldDatas(context, db, "20240110", true);

        assertEquals(List.of("NEW_SENT", "OLD_UNSENT"), column("SELECT CD_BILL FROM SHOP_ENTER_INSPECTION_MST ORDER BY CD_BILL"));
        assertEquals(List.of("NEW_SENT-UID", "OLD_UNSENT-UID"), column("SELECT CD_UID FROM SHOP_ENTER_INSPECTION_DET ORDER BY CD_UID"));
        assertEquals(List.of("20240110"), column("SELECT DT_DATE FROM LOCAL_WORK_DELETE_LOG"));

        // No transfer state given: every old bill goes, sent or not.
        form.onDeleteLocalOldDatas(context, db, "20240110", null);

        // OLD_UNSENT now goes too, while NEW_SENT, dated after the cutoff, stays.
        assertEquals(List.of("NEW_SENT"), column("SELECT CD_BILL FROM SHOP_ENTER_INSPECTION_MST"));
    }

    @Test
    public void saleCleanupKeepsUnsentBillsWhenAskedForSentOnes() {
        Form_Tablet_Sale_Regist form = new Form_Tablet_Sale_Regist();
        form.onCreateTable(db);
        saleBill("1", "20240105", "Y");
        saleBill("2", "20240105", "N");
        saleBill("3", "20240120", "Y");

        // Bill 1 is old and sent, so it goes; bill 2 is old but unsent, and bill 3 is dated after
        // the cutoff.
        form.onDeleteLocalOldDatas(context, db, "20240110", true);

        assertEquals(List.of("2", "3"), column("SELECT CD_BILL FROM SHOP_TEMP_SALE_REGIST_MST ORDER BY CD_BILL"));
        // One log row names both sale tables, joined by a spaced bar.
        assertEquals(List.of("SHOP_TEMP_SALE_REGIST_MST | SHOP_TEMP_SALE_REGIST_DET"), column("SELECT DS_TABLENAME FROM LOCAL_WORK_DELETE_LOG"));
    }

    @Test
    public void handTyped88BarcodeAndSerialAreCheckedInOrderWithTheFirstFaultShown() {
        Form_Tablet_Sale_Regist form = new Form_Tablet_Sale_Regist();

        // Twelve digits fail the length check first, although the serial is a valid seven digits.
        assertFalse(form.check88BarcodeSerial(context, "880123456789", "1234567"));
        assertEquals("상품바코드 13자리를 입력해주세요.", latestToast());

        // A 13-digit code starting 77 hits the prefix check, which comes before the empty serial
        // is looked at.
        assertFalse(form.check88BarcodeSerial(context, "7701234567890", ""));
        assertEquals("상품바코드는 88로 시작해야 합니다.", latestToast());

        // The serial is checked only once the barcode passes, and six digits fail.
        assertFalse(form.check88BarcodeSerial(context, "8801234567890", "123456"));
        assertEquals("일련번호 7자리를 입력해주세요.", latestToast());

        // Thirteen digits starting 88 plus a seven-digit serial pass every check.
        assertTrue(form.check88BarcodeSerial(context, "8801234567890", "1234567"));
    }

    @Test
    public void aConvertedCodeThatIsNot24LongIsRefusedWithoutARequest() {
        Form_Tablet_Sale_Regist form = new Form_Tablet_Sale_Regist();
        List<String> handedOn = new ArrayList<>();

        // The code given is 18 characters long. The action shows the failure toast and hands
        // nothing to the consumer.
        form.getRfiduidAndExecuteAction(context, "3034257BF400B78000", handedOn::add);

        assertEquals("[변환실패]\n유효하지 않은 상품바코드 + 일련번호 입니다.", latestToast());
        assertTrue(handedOn.isEmpty());
    }

    /**
     * Idles the main looper so a toast posted there is shown before its text is read.
     */
    private static String latestToast() {
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }
}
