/*
 * Checks that DefPref values survive a simulated restart and that defaults apply until a value is
 * set. restartApp empties DefPref's static preferencesMap by reflection and then calls
 * DefPref.init, so later reads must come from the app's SharedPreferences and not from cached
 * objects. The second test drives the stored download record from DefSetting's static codes.
 */
package com.ixmenex.common.utils.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.ixmenex.common.domain.CDS;
import com.ixmenex.common.utils.DefSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Settings written through DefPref live in the app's SharedPreferences, so a restarted app reads
 * them back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefPrefTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        restartApp();
    }

    /** A new process starts with empty statics; UsApp then calls DefPref.init again. */
    private void restartApp() throws Exception {
        // The name must match DefPref's private field; if it is renamed there, this lookup throws
        // NoSuchFieldException.
        Field cache = DefPref.class.getDeclaredField("preferencesMap");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // init runs after the clear, the same order a fresh process follows.
        DefPref.init(app);
    }

    @Test
    public void savedLoginSettingsAreKeptAcrossRestartAndDefaultsApplyUntilSet() throws Exception {
        // Defaults expected before anything is written: false, 7, and a printer whose display is
        // "9100".
        assertFalse(DefPref.CHECK_SAVE_ID.get());
        assertEquals(Integer.valueOf(7), DefPref.LAST_INQUIRY_BASE_WEEK.get());
        assertEquals("9100", DefPref.LAST_CONNECTED_PRINTER.get().getDisplay());

        DefPref.CHECK_SAVE_ID.set(true);
        DefPref.LAST_LOGIN_ID.set("user01");
        // A CDS is stored as a whole value; after the restart its display text must read back
        // unchanged.
        DefPref.LAST_SELECTED_DEPART.set(new CDS("V", "매장"));

        restartApp();

        assertEquals("user01", DefPref.LAST_LOGIN_ID.get());
        assertTrue(DefPref.CHECK_SAVE_ID.get());
        assertEquals("매장", DefPref.LAST_SELECTED_DEPART.get().getDisplay());
    }

    @Test
    public void lastDownloadUserIsComparedWithTheLoggedInUser() {
        DefSetting.CD_DEPART = "V";
        DefSetting.CD_CUSTOMER = "C01";
        DefSetting.CD_USER = "user01";
        // setDownload records the current depart, customer and user, and isLastDownloadUserSame
        // compares the stored user with DefSetting.CD_USER, so changing only the user turns it
        // false.
        DefPref.setDownload();
        assertTrue(DefPref.isLastDownloadUserSame());

        DefSetting.CD_USER = "user02";
        assertFalse(DefPref.isLastDownloadUserSame());

        // removeDownload clears the stored record, so the user key then reads as null.
        DefPref.removeDownload();
        assertNull(DefPref.LAST_DOWNLOAD_CD_USER.get());
    }
}
