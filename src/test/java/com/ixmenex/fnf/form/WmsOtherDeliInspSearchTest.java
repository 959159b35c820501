/*
 * Checks the date-range inspection lookup of the other-delivery inspection form against the local
 * Backend. Bills are seeded into the wms_other collection, and the checked radio picks which type
 * is asked for; each bill found becomes one list row. The listener's radio group, date view and
 * list are built by hand. The task then runs synchronously, and OTHER_TYPE and the row cells are
 * read back. The second run reuses the same listener, so the list must be cleared between runs.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonParser;
import com.ixmenex.R;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsRadioGroup;
import com.ixmenex.common.views.listview.UsListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Backend;

/**
 * The inspection lookup of Form_Wms_OtherDeliInsp (OtherDeliInspDateButtonTask): the checked
 * enter / delivery / return radio decides the type asked for and kept as OTHER_TYPE, and each
 * found bill shows its first style with the count of the other products.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WmsOtherDeliInspSearchTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The null check keeps one server for the whole run, since startForApp repoints the
        // usung.baseUrl property at a fresh, empty store each time it starts.
        if (backend == null) backend = Backend.startForApp();
    }

    /**
     * Each comma-separated style becomes one product with QT_TARGET 2, QTY 1 and no codes, and
     * every bill is dated 20240105 so it falls inside the January range set below.
     */
    private static void storeBill(String tpOther, String cdBill, String styles) {
        StringBuilder products = new StringBuilder();
        for (String style : styles.split(",")) {
            // The comma goes only between products, so a single style such as STYLE_D yields a
            // one-element array.
            if (products.length() > 0) products.append(',');
            products.append("{\"CD_STYLE\":\"").append(style).append("\",\"INFO\":{\"QT_TARGET\":2,\"QTY\":1,\"CODES\":[]}}");
        }
        backend.collection("wms_other").add(JsonParser.parseString("{\"TP_OTHER\":\"" + tpOther + "\",\"CD_BILL\":\"" + cdBill
                + "\",\"DT_RFID\":\"20240105\",\"INOUT_NO\":\"IO-" + cdBill + "\",\"CD_CUSTOMER\":\"C1\",\"DS_CUSTOMER\":\"거래처\","
                + "\"DET\":{\"PRODUCTS\":[" + products + "]}}"));
    }

    @Test
    public void theCheckedTypeIsAskedForAndEachBillShowsItsFirstStyleAndTheOthersCounted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two bills of type 2 and one of type 3 are seeded, so the first lookup must leave
        // B-RETURN out.
        storeBill("2", "B-DELI", "STYLE_A,STYLE_B,STYLE_C");
        storeBill("2", "B-ONE", "STYLE_D");
        storeBill("3", "B-RETURN", "STYLE_E");

        OtherDeliInspLayoutListener outer = new OtherDeliInspLayoutListener(new Form_Wms_OtherDeliInsp());
        outer.rgOrderType = new UsRadioGroup(context);
        outer.rgOrderType.setPreDefine(UsRadioGroup.PreDefine.ORDER_TYPE);
        outer.rgOrderType.check(R.id.rb_delivery);
        outer.dv = new UsDateView(context);
        outer.dv.setSelectionMode(UsDateView.SELECTION_MODE_RANGE);
        outer.dv.setDate("20240101", "20240131");
        UsListView listView = new UsListView(context);
        // These headers decide which cells row(...).cell can read back; DS_PROD_INFO and QT_TARGET
        // are checked below.
        listView.setAdapter(adapter -> adapter.addHeader(DefHeader.DT_BILL).addHeader(DefHeader.CD_BILL).addHeader(DefHeader.CD_TARGET)
                .addHeader(DefHeader.DS_TARGET).addHeader(DefHeader.CD_CUSTOMER).addHeader(DefHeader.DS_CUSTOMER)
                .addHeader(DefHeader.QT_TARGET).addHeader(DefHeader.QTY).addHeader(DefHeader.DS_PROD_INFO));

        // Calling doInBackground directly on the test thread means the request and the list
        // filling finish before the asserts run.
        assertTrue(new OtherDeliInspDateButtonTask(outer, listView).doInBackground());

        assertEquals("2", outer.form.OTHER_TYPE);
        assertEquals(2, listView.getCount());
        assertEquals("B-DELI", listView.row(0).cell(DefHeader.CD_BILL).getText());
        // B-DELI holds three styles, so it shows the first one with "외 2 건" for the other two.
        assertEquals("STYLE_A 외 2 건", listView.row(0).cell(DefHeader.DS_PROD_INFO).getText());
        // The value is 6 because each of the three products asks for QT_TARGET 2.
        assertEquals("6", listView.row(0).cell(DefHeader.QT_TARGET).getText());
        assertEquals("STYLE_D", listView.row(1).cell(DefHeader.DS_PROD_INFO).getText());

        // Any radio besides enter or delivery asks for type "3".
        outer.rgOrderType.check(R.id.rb_return);
        // Without this clear, the return bill would be appended after the two delivery rows, and
        // row(0) would still be B-DELI.
        listView.clear();
        assertTrue(new OtherDeliInspDateButtonTask(outer, listView).doInBackground());
        assertEquals("3", outer.form.OTHER_TYPE);
        assertEquals("B-RETURN", listView.row(0).cell(DefHeader.CD_BILL).getText());
    }
}
