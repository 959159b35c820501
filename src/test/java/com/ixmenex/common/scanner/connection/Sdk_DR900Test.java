/*
 * Runs ScannerHelper against the DR900 on a UsbDevice that is built through Robolectric and
 * attached to the UsbManager. The device package's module controls are registered under the same
 * vendor and product ids as that device. Each test plugs a device and calls connect(), which waits
 * for the link and only then registers Form as the listener. The test then drives the module
 * through its static calls. Because the module answers on its own threads, waitFor polls the main
 * looper for up to 1.5 s instead of idling once. tearDown releases the helper after every test.
 */
package com.ixmenex.common.scanner.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.MODE;
import com.ixmenex.common.scanner.OnScannerListener;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.preference.DefPref;

import device.UsbIdroModule;
import device.UsbRfidModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The DR900 reader: tags reach the form through the reader module on its USB serial port,
 * Sdk_DR900 and ScannerHelper, from the PHY module (RCP) and the IDRO module (SerProtocol); a
 * detached module or a dropped link is reported as a lost reader.
 */
@RunWith(RobolectricTestRunner.class)
public class Sdk_DR900Test {

    /**
     * The two EPCs are distinct, so the order check in the first test can tell them apart.
     */
    private static final String EPC_A = "3034257BF400B7800004CB2F46F46200";
    private static final String EPC_B = "3034257BF400B7800004CB2F46F58200";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final Form form = new Form();
    /**
     * Kept so that detachedModule_lostReader can remove this same device from the UsbManager.
     */
    private UsbDevice module;

    @Before
    public void setUp() {
        DefPref.init(RuntimeEnvironment.getApplication());
        DefSetting.clear(); // as the login does
        ScannerHelper.initHelper(context);
    }

    /** A USB device of these ids is attached. */
    private void plug(int vendorId, int productId) {
        // Shadow.newInstanceOf builds the device without its constructor, so its name, ids and an
        // empty configuration list are set by reflection. The ids must match the ones the caller
        // registers for the module.
        module = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(module, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(module, "mVendorId", vendorId);
        ReflectionHelpers.setField(module, "mProductId", productId);
        ReflectionHelpers.setField(module, "mConfigurations", new UsbConfiguration[0]);
        // The second argument grants USB permission for the device, so connecting needs no
        // permission prompt.
        shadowOf(usbManager).addOrUpdateUsbDevice(module, true);
    }

    @After
    public void tearDown() {
        ScannerHelper.Release(true);
    }

    /** The PHY module: a CP210x bridge (vendor 4292, product 60000). */
    private void connectPhyModule() {
        plug(4292, 60000);
        // The module answers only for the ids the device was plugged with.
        UsbRfidModule.register(4292, 60000);
        connect();
    }

    private void connect() {
        assertTrue(ScannerHelper.connect(EQUIPMENT.DR900, null));
        // waitFor returns silently when its 1.5 s run out, so the assert that follows is what
        // fails a connection that never came up.
        waitFor(() -> form.connected > 0 || ScannerHelper.IsConnected());
        assertTrue(ScannerHelper.IsConnected());
        ScannerHelper.Initialize(form, null, null);
    }

    @Test
    public void tagsInFieldReachForm_onlyNewOnce() {
        connectPhyModule();
        // Continuous reading and only-new-tag are both set before Start.
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.SetOnlyNewTag(true);
        ScannerHelper.Start();
        UsbRfidModule.putInField(EPC_A, EPC_B);
        // waitFor stops as soon as two tags have arrived; the exact list check then catches
        // duplicates and a wrong order.
        waitFor(() -> form.tags.size() >= 2);

        assertEquals(List.of(EPC_A, EPC_B), form.tags);

        // a new inventory reports the field again; only-new-tag keeps them out
        ScannerHelper.Stop();
        ScannerHelper.Start();
        UsbRfidModule.putInField(EPC_A);
        // The condition never holds, so this always waits the full 1.5 s, giving a late duplicate
        // time to arrive before the list is checked again.
        waitFor(() -> false);
        assertEquals(List.of(EPC_A, EPC_B), form.tags);
    }

    @Test
    public void detachedModule_lostReader() {
        connectPhyModule();
        ScannerHelper.Start();
        // Detaching takes three steps: the module stops answering, the device leaves the
        // UsbManager, and the detach broadcast is sent.
        UsbRfidModule.unplug();
        shadowOf(usbManager).removeUsbDevice(module);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        waitFor(() -> form.lost > 0);

        assertEquals(1, form.lost);
        assertFalse(ScannerHelper.IsConnected());
    }

    @Test
    public void idroModule_tagReachesForm_lostLinkReported() {
        // any other USB device is the IDRO module
        plug(0x0483, 0x5740);
        // The IDRO module is registered under the ids just plugged, which differ from the PHY
        // module's.
        UsbIdroModule.register(0x0483, 0x5740);
        connect();
        ScannerHelper.SetContinousReading(true);
        ScannerHelper.Start();
        UsbIdroModule.putInField(EPC_A);
        waitFor(() -> !form.tags.isEmpty());
        assertEquals(List.of(EPC_A), form.tags);

        // Only the module is unplugged, with no device removal or broadcast, so the lost report
        // must come from the dropped link alone.
        UsbIdroModule.unplug();
        waitFor(() -> form.lost > 0);
        assertEquals(1, form.lost);
        assertFalse(ScannerHelper.IsConnected());
    }

    /** Runs the main looper until the condition holds (the module answers on its own threads). */
    private static void waitFor(BooleanSupplier condition) {
        // The deadline is 1.5 s with 20 ms sleeps between polls. Because the loop is do-while, the
        // looper is idled and the condition checked at least once. An interrupt ends the wait
        // early and leaves the caller's assert to decide.
        long end = System.currentTimeMillis() + 1500;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Unlike BluebirdTest's Form, this listener counts only connect calls that report true, and it
     * takes tags through the single-argument onScannerRfidcode.
     */
    static class Form implements OnScannerListener {
        final List<String> tags = new ArrayList<>();
        int connected;
        int lost;

        @Override public void onInitialize() {}
        @Override public void onScannerClear() {}
        @Override public void onScannerConnect(Context context, boolean connected) { if (connected) this.connected++; }
        @Override public void onScannerStart() {}
        @Override public void onScannerStop() {}
        @Override public void onScannerLost() { lost++; }
        @Override public void onScannerWrite(boolean success, String result) {}
        @Override public void onScannerMode(MODE mode) {}
        @Override public void onScannerBarcode(String barcode) {}
        @Override public boolean onScannerRfidcode(String rfidcode) { tags.add(rfidcode); return true; }
    }
}
