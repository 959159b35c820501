/*
 * Tests SaleRecoveryService.updateErrorSaleWork on rows written directly into
 * SHOP_TEMP_SALE_REGIST_MST of the encrypted data.db. setUp fixes the DefSetting codes, builds a
 * bare activity for the dialog, points the process-wide encrypted connection at this test's
 * data.db and empties the table. sale inserts a row with every required column filled, and
 * runRecovery starts the work and polls until its callback fires. transStates then reads back each
 * bill's YN_TRANS value, and dialogTexts reads the text of every dialog shown.
 */
package com.ixmenex.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.fnf.app.UsApp;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * The recovery of unsent sales: every sale the error check finds is marked unsent again, a dialog
 * tells how many, and the caller's next step runs whether or not anything was found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsApp.class)
public class SaleRecoveryServiceTest {

    private Activity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // These are the same depart and customer codes, F and S1, that sale writes into each row.
        DefSetting.CD_DEPART = "F";
        DefSetting.CD_CUSTOMER = "S1";
        DefSetting.CD_USER = "U";
        DefSetting.EQUIP_NUM = "M";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the encrypted database is one per process: point it at this test's data.db
        EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
        EncryptedDatabase.replaceEncryptionDatabase(ProjectManager.dbHelper().findDbByDbName("data.db"));
        // The connection obtained after the replacement is the one every helper below uses for its
        // reads and writes.
        db = EncryptedDatabase.getEncryptedDb(ProjectManager.dbHelper().findDbByDbName("data.db"));
        // Emptied so that each test sees only the rows it inserts.
        db.execSQL("DELETE FROM SHOP_TEMP_SALE_REGIST_MST");
    }

    private void sale(String cdBill, String dtBill, String ynTrans, String serverBill) {
        Map<String, String> values = new LinkedHashMap<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(SHOP_TEMP_SALE_REGIST_MST)", null)) {
            while (c.moveToNext()) {
                if (c.getInt(c.getColumnIndex("notnull")) == 1 && c.isNull(c.getColumnIndex("dflt_value"))) {
                    values.put(c.getString(c.getColumnIndex("name")), "X");
                }
            }
        }
        values.put("CD_COMPANY", DefSetting.CD_COMPANY);
        values.put("CD_DEPART", "F");
        values.put("CD_CUSTOMER", "S1");
        values.put("CD_BILL", cdBill);
        values.put("DT_BILL", dtBill);
        values.put("YN_TRANS", ynTrans);
        values.put("CD_SERVERBILL", serverBill);
        // The LinkedHashMap keeps keys and values in the same order, so the column list lines up
        // with the bound arguments. For example, nine columns give nine "?" placeholders.
        db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST (" + String.join(", ", values.keySet()) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
    }

    private List<String> transStates() {
        List<String> values = new ArrayList<>();
        // Each row becomes "CD_BILL:YN_TRANS", for example "1:N". The rows are ordered by bill so
        // the expected list has a fixed order.
        try (Cursor c = db.rawQuery("SELECT CD_BILL || ':' || YN_TRANS FROM SHOP_TEMP_SALE_REGIST_MST ORDER BY CD_BILL", null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        // Collects text from every dialog shown during the test, not only the latest one.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    /**
     * A depth-first walk that collects the text of each TextView, including views nested in
     * groups.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Polls up to 100 times at 50 ms (about 5 s) and returns either once the callback has run or
     * when time is up. Each test then asserts that the callback ran.
     */
    private void runRecovery(AtomicBoolean finished) throws InterruptedException {
        SaleRecoveryService.updateErrorSaleWork(activity, () -> finished.set(true));
        for (int i = 0; i < 100 && !finished.get(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void errorSalesAreMarkedUnsentAndCountedBeforeTheNextStep() throws InterruptedException {
        // Bill 1 is marked sent with no server bill. Bill 2 is sent with a server bill, and bill 3
        // has another DT_BILL. Only bill 1 is expected to turn N, so the count shown is 1.
        sale("1", "20240503", "Y", null);
        sale("2", "20240503", "Y", "SRV-2");
        sale("3", "20240504", "Y", null);
        AtomicBoolean finished = new AtomicBoolean();

        runRecovery(finished);

        assertTrue(finished.get());
        assertEquals(List.of("1:N", "2:Y", "3:Y"), transStates());
        // The dialog text must begin with the count, here 1.
        assertTrue(dialogTexts().toString(), dialogTexts().stream().anyMatch(t -> t.startsWith("1건의 판매전표가 미처리로 업데이트")));
    }

    @Test
    public void withNothingToRecoverNoDialogShowsAndTheNextStepStillRuns() throws InterruptedException {
        // The only row has a server bill, so nothing is recovered. The callback must still run,
        // and no dialog may show the word the count message uses.
        sale("1", "20240503", "Y", "SRV-1");
        AtomicBoolean finished = new AtomicBoolean();

        runRecovery(finished);

        assertTrue(finished.get());
        assertEquals(List.of("1:Y"), transStates());
        assertTrue(dialogTexts().toString(), dialogTexts().stream().noneMatch(t -> t.contains("판매전표")));
    }
}
