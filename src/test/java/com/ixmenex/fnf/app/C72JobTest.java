/*
 * Drives the C72 device path end to end under Robolectric. The fake C72Reader is plugged in with
 * an empty field before the connect screen opens, and the C72 entry is then chosen from the
 * equipment dialog by its label. After that, the product inspection form fills its list from a
 * trigger pull. Unplugging the reader afterwards must raise the disconnect toast and leave
 * ScannerHelper reporting no connection.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.DefaultActionSub;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Sub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import device.C72Reader;

/** The C72 terminal's own reader, picked in the connect screen, reads the product inspection's tags. */
@RunWith(RobolectricTestRunner.class)
public class C72JobTest {

    @Test
    public void pickedC72ReadsTheTagsInItsFieldOnTheTriggerUntilUnplugged() throws Exception {
        C72Reader.plug();
        C72Reader.emptyField();
        MenuActivity menu = AppRun.openForm(DefaultActionSub.CMN_SCANNER_CONNECT);
        AlertDialog equipments = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item index is looked up by its text rather than fixed, so the click still hits C72
        // whatever order the equipment dialog lists its entries in.
        shadowOf(equipments).clickOnItem(Arrays.asList(shadowOf(equipments).getItems()).indexOf("C72"));
        menu.replaceFragment(Sub.CMN_PRODUCT_INSP);
        AppRun.until(() -> true);
        UsListView list = AppRun.viewsIn(menu.getFragment().getView(), UsListView.class).get(0);

        C72Reader.putInField("306F4759E3A0004005F5E1012004D200", "E231DB4DD502E5153C8DAB86");
        C72Reader.putInField("306F4759E3A0008005F5E1019004D200", "E2519230650E51FD17C4FAF8");
        C72Reader.pullTrigger();
        // Two tags are in the field, so two rows are expected. Waiting on the count rather than a
        // single pass allows for reads that arrive after pullTrigger returns.
        AppRun.until(() -> list.getCount() == 2);
        assertEquals(2, list.getCount());

        C72Reader.unplug();
        AppRun.until(() -> true);
        assertEquals(menu.getString(R.string.msg_scan_disconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(ScannerHelper.IsConnected());
    }
}
