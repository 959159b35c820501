package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.model.WmsInventoryDet;
import com.ixmenex.fnf.model.WmsInventoryMst;
import com.ixmenex.fnf.utils.ProductUtil;
import com.ixmenex.fnf.webservice.WmsInventoryService;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The local side of the WMS inventory (Form_Wms_Inventory_Regist_New): a stock download replaces
 * the order's product list that every scan is checked against; a new bill's master is found
 * again by its order, so a later save reuses its number; a detail line saved twice is refused
 * (the save then rolls back). One test: the encrypted database is opened once per run.
 */
@RunWith(RobolectricTestRunner.class)
public class WmsInventoryLocalTest {

    private static ViewRfidStockScs scs(String style, String color, String size) {
        ViewRfidStockScs scs = new ViewRfidStockScs();
        scs.BRAND = "X";
        scs.SEASON = style.substring(0, 3);
        scs.CD_STYLE = style;
        scs.CD_COLOR = color;
        scs.CD_SIZE = size;
        return scs;
    }

    private static WmsInventoryDet line(String noLine, String uid) {
        WmsInventoryDet det = new WmsInventoryDet();
        det.CD_COMPANY = "W1";
        det.CD_WAREHOUSE = "W1";
        det.DT_BILL = "20240105";
        det.CD_BILL = "1";
        det.NO_LINE = noLine;
        det.CD_STYLE = "X24TS0001";
        det.CD_COLOR = "BK";
        det.CD_SIZE = "95";
        det.CD_UID = uid;
        det.QT_STOCK = 3;
        det.QTY = 1;
        return det;
    }

    @Test
    public void stockDownloadAndBillSaveKeepTheLocalTablesInStep() {
        Application app = RuntimeEnvironment.getApplication();
        DefSetting.CD_DEPART = "X";
        DefSetting.CD_CUSTOMER = "W1";
        UsSQLiteHelper helper = new UsSQLiteHelper(app, "data.db", 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                new Form_Wms_Inventory_Regist_New().onCreateTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        helper.initialize();
        new ProjectManagerBuilder(app).setDbHelper(new DbHelper(app, builder -> builder.addHelper(helper))).create();

        // The download rows carry no order: they take the order the delete was given.
        StaticQueryService.VIEW_RFID_STOCK_SCS.deleteWmsStockScs("20240101", "7", null, null)
                .executeBatch(List.of(scs("X24TS0001", "BK", "95"), scs("X24TS0002", "WH", "100")));
        assertNotNull(ProductUtil.checkViewRfidStockScs("20240101", "7", "X24TS0001", "BK", "95"));
        assertNull(ProductUtil.checkViewRfidStockScs("20240101", "8", "X24TS0001", "BK", "95"));

        // A second download of the order replaces its list: the product left out no longer counts.
        StaticQueryService.VIEW_RFID_STOCK_SCS.deleteWmsStockScs("20240101", "7", null, null)
                .executeBatch(List.of(scs("X24TS0002", "WH", "100")));
        assertNull(ProductUtil.checkViewRfidStockScs("20240101", "7", "X24TS0001", "BK", "95"));
        assertNotNull(ProductUtil.checkViewRfidStockScs("20240101", "7", "X24TS0002", "WH", "100"));

        WmsInventoryMst mst = new WmsInventoryMst();
        mst.DT_BILL = "20240105";
        mst.CD_BILL = StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill("20240105").execute();
        mst.TP_INVENTORY = "3";
        mst.DT_ORDER = "20240101";
        mst.CD_ORDER = "7";
        assertNull(StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill("20240105", "20240101", "7").execute());
        assertTrue(WmsInventoryService.saveBil(app, mst));
        assertEquals(mst.CD_BILL, StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill("20240105", "20240101", "7").execute());
        assertNull(StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill("20240105", "20240101", "8").execute());
        assertEquals(String.valueOf(Integer.parseInt(mst.CD_BILL) + 1), StaticQueryService.WMS_INVENTORY_REGIST.getLocalBill("20240105").execute());

        assertTrue(StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(line("000", "")).execute());
        assertTrue(StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(line("001", "UID1")).execute());
        assertFalse(StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(line("001", "UID1")).execute());

        // Saving the bill again first removes its lines, so the same lines go in again.
        StaticQueryService.WMS_INVENTORY_REGIST.deleteWmsInventoryDets("20240105", "1", "W1").execute();
        assertTrue(StaticQueryService.WMS_INVENTORY_REGIST.insertWmsInventoryDet(line("001", "UID1")).execute());
        assertEquals(1, count(helper));
    }

    private static int count(UsSQLiteHelper helper) {
        try (net.sqlcipher.Cursor c = helper.getReadableDatabase(DefSetting.SQLITE_PASSWORD).rawQuery("SELECT COUNT(*) FROM WMS_INVENTORY_DET", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
