/*
 * Runs the menu's system actions through MenuActivity.confirmReplace, as a menu pick does, against
 * a Backend started once for the class. It checks their effects on local tables, backend
 * collections, dialogs and static settings. Each test answers dialogs with press, in the order the
 * action shows them, and waits for background work with waitUntil. The static DefSetting fields
 * written in setUp and in the tests keep their values between tests, so each test resets the ones
 * it reads. tearDown cancels the activity's timer and releases the scanner.
 */
package com.ixmenex.common.app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.dialog.AbstListenDialog;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.fnf.app.UsApp;
import com.ixmenex.fnf.app.menu.Main;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * The system actions of the menu, run from MenuActivity as a menu pick runs them, against the
 * backend stand-in: deleting old local work, uploading the databases, certifying the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsApp.class)
public class DefaultActionSubTest {

    /**
     * Static so one Backend serves every test of the class; its collections keep entries between
     * tests.
     */
    private static Backend backend;
    private MenuActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The null check starts the backend only if no instance is held yet.
        if (backend == null) backend = Backend.startForApp();
    }

    @Before
    public void setUp() {
        // U01 is also the CD_USER of the bills inserted below and the user expected on the
        // uploaded record.
        DefSetting.CD_USER = "U01";
        DefSetting.DM_SERVERTIME = DefCommon.getTodayDate("yyyyMMdd");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuType.class.getName(), Main.SHOP);
        activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        activity.cancleTimer();
        ScannerHelper.Release(true);
    }

    /**
     * Polls up to 200 times, 25 ms apart, which is about 5 seconds, and idles the main looper each
     * round so callbacks posted by background work run. It returns quietly on timeout, so every
     * caller asserts the condition again afterwards.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clicks a button of the most recently shown AlertDialog, then idles the looper. A dialog
     * opened by that click therefore becomes the latest one for the next press.
     */
    private static void press(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog may be another one, so this searches all shown dialogs for a showing one
     * with the number field. get() throws NoSuchElementException if none matches.
     */
    private static AlertDialog killTagNumberDialog() {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.et_number_one) != null).findFirst().get();
    }

    /** One digit in each of the six fields. */
    private static void enterNumber(AlertDialog numberDialog, String number) {
        int[] fields = {R.id.et_number_one, R.id.et_number_two, R.id.et_number_three, R.id.et_number_four, R.id.et_number_five, R.id.et_number_six};
        // The number needs at least six characters, or substring throws; with "123456" the first
        // field gets "1" and the sixth "6".
        for (int i = 0; i < 6; i++) ((EditText) numberDialog.findViewById(fields[i])).setText(number.substring(i, i + 1));
    }

    private static String latestToast() {
        // String.valueOf turns a missing toast into the text "null", so the equals and startsWith
        // calls in wait conditions never get null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOldDataRemovesOnlyOldSentWorkAfterBothConfirms() throws Exception {
        // the helper of this start's data.db (the shared encrypted handle may still be a former test's)
        SQLiteDatabase db = ProjectManager.dbHelper().findDbByDbName("data.db").getWritableDatabase(DefSetting.SQLITE_PASSWORD);
        // Starts from an empty table. Bill 1 is old and sent, bill 2 is old and not sent, and bill
        // 3 is today's and sent.
        db.execSQL("DELETE FROM SHOP_TEMP_SALE_REGIST_MST");
        String today = DefCommon.getTodayDate("yyyyMMdd");
        for (String[] bill : new String[][]{{"1", "20000101", "Y"}, {"2", "20000101", "N"}, {"3", today, "Y"}}) {
            db.execSQL("INSERT INTO SHOP_TEMP_SALE_REGIST_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, DS_MACHINE, DT_BILL, CD_BILL, TP_SALE, YN_TRANS, CD_USER)"
                    + " VALUES ('C', 'F', 'S1', 'M', ?, ?, '1', ?, 'U01')", new Object[]{bill[1], bill[0], bill[2]});
        }

        activity.confirmReplace(DefaultActionSub.CMN_DELETE_OLD_DATA);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);   // transferred only, seven days back
        press(DialogInterface.BUTTON_POSITIVE);   // the confirmation naming them
        // The deletion finishes off the main thread, so the test waits for the msg_deleted toast.
        waitUntil(() -> activity.getString(R.string.msg_deleted).equals(latestToast()));

        assertEquals(activity.getString(R.string.msg_deleted), latestToast());
        List<String> left = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT CD_BILL FROM SHOP_TEMP_SALE_REGIST_MST ORDER BY CD_BILL", null)) {
            while (c.moveToNext()) left.add(c.getString(0));
        }
        // Only bill 1 is both old and sent (YN_TRANS 'Y'), so bills 2 and 3 remain.
        assertEquals(List.of("2", "3"), left);
    }

    @Test
    public void uploadDbPostsTheZippedDatabasesAndDropsTheZip() throws Exception {
        // The collection is shared with earlier tests, so the count taken before the action is the
        // baseline.
        JsonArray uploads = backend.collection("uploads");
        int before = uploads.size();

        activity.confirmReplace(DefaultActionSub.CMN_UploadDb);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // Waits for both the new upload record and the completion toast, since either may come
        // first.
        waitUntil(() -> uploads.size() > before && latestToast().startsWith("업로드 완료"));

        assertEquals(before + 1, uploads.size());
        assertEquals("U01", uploads.get(before).getAsJsonObject().get("CD_USER").getAsString());
        assertTrue(uploads.get(before).getAsJsonObject().get("QT_BYTES").getAsInt() > 0);
        assertTrue(latestToast(), latestToast().startsWith("업로드 완료"));
        // After the upload, no .zip file may be left in the database root folder.
        File[] zips = new File(UsSQLiteHelper.getDbRootPath(activity)).listFiles((d, n) -> n.endsWith(".zip"));
        assertEquals(0, zips.length);
    }

    @Test
    public void killTagOpensThePasswordsOnlyForTheServersCertificationNumber() throws Exception {
        activity.confirmReplace(DefaultActionSub.CMN_KILL_TAG);
        // Waits until the certification number has been fetched into the setting and UsAsync
        // reports no running task, so the number dialog has been built.
        waitUntil(() -> DefSetting.KILL_TAG_CERT_NUMBER != null && !UsAsync.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog numberDialog = killTagNumberDialog();
        enterNumber(numberDialog, "123456");
        press(DialogInterface.BUTTON_NEGATIVE);   // the confirm slot of this dialog
        // A wrong number shows the mismatch toast and leaves the dialog open for another try.
        assertEquals("인증번호가 일치하지 않습니다.", latestToast());
        assertTrue(numberDialog.isShowing());

        // the number the backend stand-in holds for the kill-tag certification
        enterNumber(numberDialog, "551204");
        press(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(numberDialog.isShowing());
        AlertDialog passwords = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog that follows is identified by its neutral button, which carries the kill-tag
        // submenu title.
        assertEquals(activity.getString(R.string.submenu_title_cmn_kill_tag), passwords.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void killTagTakesNoNumberWhenTheServerGivesNone() throws Exception {
        JsonArray settings = backend.collection("settings");
        // A deep copy is kept because the loop below empties the live collection, and finally
        // restores it for later tests that use the same backend.
        JsonArray kept = settings.deepCopy();
        while (settings.size() > 0) settings.remove(0);
        try {
            activity.confirmReplace(DefaultActionSub.CMN_KILL_TAG);
            // No number setting exists here, so the wait is only for the fetch task to end.
            waitUntil(() -> !UsAsync.isRunning());
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog numberDialog = killTagNumberDialog();
            enterNumber(numberDialog, "208829");
            press(DialogInterface.BUTTON_NEGATIVE);
            // With no number from the server, any entered number is refused and the dialog stays
            // open.
            assertEquals("인증번호가 일치하지 않습니다.", latestToast());
            assertTrue(numberDialog.isShowing());
        } finally {
            settings.addAll(kept);
        }
    }

    @Test
    public void deviceCertificationStoresTheAnswerOfTheServer() throws Exception {
        // The model and serial set here are the values expected in DS_DEVICE and CD_DEVICE_SERIAL
        // of the stored answer.
        ShadowBuild.setModel("EF501");
        // Clears the certification state first, so the asserts below can only pass through this
        // run.
        DefSetting.IS_DEVICE_CERTIFICATION = false;
        DefSetting.DEVICE_CERTIFY_INFO = null;
        DefSetting.MACHINE_SERIAL = "SN-4711";
        // Attaches a sled reader so ScannerHelper.connect with BLUEBIRD succeeds, as the next line
        // asserts.
        co.kr.bluebird.sled.Reader.attachSled();
        assertTrue(ScannerHelper.connect(EQUIPMENT.BLUEBIRD, null));
        shadowOf(Looper.getMainLooper()).idle();

        activity.confirmReplace(DefaultActionSub.DEVICE_CERTIFICATION);
        shadowOf(Looper.getMainLooper()).idle();
        // a barcode read while the dialog is open fills the first empty remark
        assertTrue(AbstListenDialog.dispatchBarcode("RMK-1"));
        press(DialogInterface.BUTTON_POSITIVE);   // send
        press(DialogInterface.BUTTON_POSITIVE);   // "장비인증 정보를 전송하시겠습니까?"
        // The certification flag is set from the server's answer in background work, so the test
        // waits for it.
        waitUntil(() -> DefSetting.IS_DEVICE_CERTIFICATION);

        assertTrue(DefSetting.IS_DEVICE_CERTIFICATION);
        assertEquals("SN-4711", DefSetting.DEVICE_CERTIFY_INFO.CD_DEVICE_SERIAL);
        assertEquals("EF501", DefSetting.DEVICE_CERTIFY_INFO.DS_DEVICE);
        assertTrue(DefSetting.DEVICE_CERTIFY_INFO.YN_CERTIFY);
        assertEquals("RMK-1", DefSetting.DEVICE_CERTIFY_INFO.DS_REMARK1);
        // The toast may come after the flag is set, so the test waits separately for it.
        waitUntil(() -> "장비인증 되었습니다.".equals(latestToast()));
        assertEquals("장비인증 되었습니다.", latestToast());
    }
}
