/*
 * Checks that the shop product-info form's camera button starts a barcode scan for a result, and
 * that the scanner's answer comes back to that form. setUp registers a scanner activity with the
 * shadow package manager so the scan intent resolves, opens the shop menu and swaps in the
 * product-info form. pressCameraButton clicks the button and captures the request, and the test
 * answers it first with a cancelled result and then with a successful one. The main looper is
 * idled after each answer so the posted handling runs before the toast is read.
 */
package com.ixmenex.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.ixmenex.R;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.fnf.app.UsApp;
import com.ixmenex.fnf.app.menu.Main;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.form.Form_Shop_Product_Info;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera barcode: the open form's camera button asks the barcode scanner app for a scan, and
 * the code that app returns reaches the form as a barcode read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsApp.class)
public class MenuActivityCameraScanTest {

    private MenuActivity activity;

    @Before
    public void setUp() {
        // The server date is a static setting set to today in yyyyMMdd form before the activity
        // starts; being static, it stays set for later tests in the same JVM.
        DefSetting.DM_SERVERTIME = DefCommon.getTodayDate("yyyyMMdd");
        // the barcode scanner app the integration hands the scan to
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers the activity for the SCAN action with the default category, so the package
        // manager resolves the intent the integration builds and the request is recorded as
        // started.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuType.class.getName(), Main.SHOP);
        // setup() takes the activity through create, start and resume, and confirmReplace then
        // swaps the shop menu's fragment for the product-info form.
        activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        activity.confirmReplace(Sub.SHOP_PRODUCT_INFO);
        // Runs the posted fragment swap so getFragment() returns the form before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Stops the activity's timer so it does not keep running once the test ends.
        activity.cancleTimer();
    }

    /**
     * Clicks btn_barcode in the current fragment's view and takes the next activity-for-result
     * request the shadow recorded. It asserts the SCAN action and IntentIntegrator.REQUEST_CODE,
     * then returns the request so the caller can answer it with receiveResult.
     */
    private ShadowActivity.IntentForResult pressCameraButton() {
        activity.getFragment().getView().findViewById(R.id.btn_barcode).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        assertEquals(IntentIntegrator.REQUEST_CODE, request.requestCode);
        return request;
    }

    @Test
    public void theScannedCodeReachesTheOpenFormAndACancelledScanNothing() {
        assertTrue(activity.getFragment() instanceof Form_Shop_Product_Info);

        ShadowActivity.IntentForResult request = pressCameraButton();
        // A cancelled scan carries no data and must lead to no toast, so the latest toast stays
        // null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        request = pressCameraButton();
        // The extras mirror what the scanner app returns; the toast that follows only appears if
        // the code reached the form's barcode check.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "4901234567894").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
        shadowOf(Looper.getMainLooper()).idle();
        // the form's barcode check answers: only 88 product codes are taken
        assertEquals(activity.getString(R.string.msg_incorrect_code), ShadowToast.getTextOfLatestToast());
    }
}
