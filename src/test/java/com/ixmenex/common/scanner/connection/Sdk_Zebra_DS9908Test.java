/*
 * Checks that pressing OK in the option dialog writes the level chosen on its volume slider to a
 * DS9908. SDKHandler is given a scanner under id 7, and the helper then connects with
 * BluebirdTest's recording Form as its listener. The test opens the option dialog, moves the
 * slider and confirms, then reads an attribute back through a new SDKHandler. idle keeps the main
 * looper running while UsAsync work goes on, so the dialog is built and the write is done before
 * each next step.
 */
package com.ixmenex.common.scanner.connection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ContextThemeWrapper;

import com.google.android.material.slider.Slider;
import com.ixmenex.R;
import com.ixmenex.common.scanner.EQUIPMENT;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.scanner.option.Volume;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.preference.DefPref;
import com.zebra.scannercontrol.DCSSDKDefs;
import com.zebra.scannercontrol.DCSScannerInfo;
import com.zebra.scannercontrol.SDKHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The DS9908 on its USB cable: the option dialog writes the chosen beeper volume to the scanner. */
@RunWith(RobolectricTestRunner.class)
public class Sdk_Zebra_DS9908Test {

    @After
    public void tearDown() {
        ScannerHelper.Release(true);
    }

    @Test
    public void theOptionsWriteTheVolumeOfTheSlider() throws Exception {
        DefPref.init(RuntimeEnvironment.getApplication());
        DefSetting.clear();
        // Material views such as the Slider check their context's theme when inflated, so the
        // helper gets a themed context instead of the bare application.
        ScannerHelper.initHelper(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));   // the menu's theme
        // Id 7 must match both the scannerID in the read-back XML and the id passed with it.
        DCSScannerInfo scanner = SDKHandler.plugIn(7, "DS9908", "S9908");
        ScannerHelper.connect(EQUIPMENT.ZEBRA_DS9908, null);
        ScannerHelper.Initialize(new BluebirdTest.Form(), null, null);
        idle();
        assertTrue(ScannerHelper.IsConnected());

        ScannerHelper.ShowScannerOption(null, null);
        idle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ((Slider) options.findViewById(R.id.sliderVolume)).setValue(Volume.MIDDLE.ordinal());
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        StringBuilder out = new StringBuilder();
        // A separate SDKHandler reads attribute 140 by scanner id, apart from the handler the
        // helper used. The XML reply is written into out.
        new SDKHandler(RuntimeEnvironment.getApplication()).dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET,
                "<inArgs><scannerID>7</scannerID><cmdArgs><arg-xml><attrib_list>140</attrib_list></arg-xml></cmdArgs></inArgs>", out, scanner.getScannerID());
        // The failure message is the whole reply, so a mismatch shows what was actually returned.
        assertTrue(out.toString(), out.toString().contains("<id>140</id><value>1</value>"));   // 1: middle
    }

    private static void idle() throws InterruptedException {
        // The loop makes at least two passes, then continues while UsAsync work runs, up to 200
        // passes of 25 ms (about 5 s). The final idle runs whatever the last pass posted.
        for (int i = 0; i < 200 && (i < 2 || UsAsync.isRunning()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
