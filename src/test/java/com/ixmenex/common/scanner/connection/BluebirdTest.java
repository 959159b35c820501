/*
 * Drives ScannerHelper against the Bluebird sled and checks what reaches a recording listener.
 * setUp connects with EQUIPMENT.BLUEBIRD, and tearDown releases the helper after each test. Each
 * test works the sled through Reader's static calls, such as attaching or detaching it and putting
 * a tag or barcode in the field. It then idles the main looper, because results reach Form only
 * once the work posted there has run. Form collects tags as "EPC/TID" strings and barcodes in
 * arrival order, and counts lost-reader calls.
 */
package com.ixmenex.common.scanner.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.preference.DefPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The Bluebird sled (UsApp's default scanner): a tag in RFID mode and, after the switch to barcode
 * mode, a barcode reach the form through Bluebird and ScannerHelper; a detached sled is a lost
 * reader.
 */
@RunWith(RobolectricTestRunner.class)
public class BluebirdTest {

    /**
     * The first test only needs these values to arrive unchanged; it compares them joined as
     * "EPC/TID".
     */
    private static final String EPC = "3034257BF400B7800004CB2F46F46200";
    private static final String TID = "E2801105200074E3A8AB0000";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Form form = new Form();

    @Before
    public void setUp() {
        DefPref.init(RuntimeEnvironment.getApplication());
        DefSetting.clear(); // as the login does
        ScannerHelper.initHelper(context);
        // Reader is driven only through static calls, so its field is emptied before each test and
        // no tag a previous test left can reach this test's form.
        co.kr.bluebird.sled.Reader.emptyField();
        co.kr.bluebird.sled.Reader.attachSled();
        // connect's result is checked before idling and IsConnected only after it, since the link
        // is up only once the looper's posted work has run.
        assertTrue(ScannerHelper.connect(EQUIPMENT.BLUEBIRD, null));
        idle();
        assertTrue(ScannerHelper.IsConnected());
        ScannerHelper.Initialize(form, null, null);
    }

    @After
    public void tearDown() {
        ScannerHelper.Release(true);
    }

    @Test
    public void tagThenBarcodeAfterModeSwitch() {
        // RFID is the mode right after Initialize, with no SetMode call.
        assertEquals(MODE.RFID, ScannerHelper.getMode());
        ScannerHelper.Start();
        co.kr.bluebird.sled.Reader.putInField(EPC, TID);
        idle();
        assertEquals(List.of(EPC + "/" + TID), form.tags);

        ScannerHelper.SetMode(MODE.BARCODE);
        assertEquals(MODE.BARCODE, ScannerHelper.getMode());
        // The barcode is queued before Start, and form.barcodes must then hold exactly that one
        // value.
        co.kr.bluebird.sled.Reader.putBarcode("8801234567890");
        ScannerHelper.Start();
        idle();
        assertEquals(List.of("8801234567890"), form.barcodes);
    }

    @Test
    public void detachedSled_lostReader() {
        ScannerHelper.Start();
        // The sled detaches while reading is started; onScannerLost must fire exactly once and the
        // helper must report disconnected.
        co.kr.bluebird.sled.Reader.detachSled();
        idle();

        assertEquals(1, form.lost);
        assertFalse(ScannerHelper.IsConnected());
    }

    @Test
    public void killTagWithSledOff_noCrash() {
        co.kr.bluebird.sled.Reader.detachSled();
        idle();
        // connect still returns true with the sled detached; killTag then runs with no reader, and
        // the test passes if nothing throws and the helper stays disconnected.
        assertTrue(ScannerHelper.connect(EQUIPMENT.BLUEBIRD, null));
        idle();
        ScannerHelper.killTag("00000000", "12345678");
        assertFalse(ScannerHelper.IsConnected());
    }

    /**
     * Runs only what is already queued on the main looper; it does not wait for other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Form implements OnScannerListener {
        final List<String> tags = new ArrayList<>();
        final List<String> barcodes = new ArrayList<>();
        int lost;

        @Override public void onInitialize() {}
        @Override public void onScannerClear() {}
        @Override public void onScannerConnect(Context context, boolean connected) {}
        @Override public void onScannerStart() {}
        @Override public void onScannerStop() {}
        @Override public void onScannerLost() { lost++; }
        @Override public void onScannerWrite(boolean success, String result) {}
        @Override public void onScannerMode(MODE mode) {}
        @Override public void onScannerBarcode(String barcode) { barcodes.add(barcode); }
        @Override public boolean onScannerRfidcode(String rfidcode, String tid) { tags.add(rfidcode + "/" + tid); return true; }
    }
}
