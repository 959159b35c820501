/*
 * Feeds canned server responses into DownloadStockCallback and runs its background step on the
 * test thread, against a real data.db registered through ProjectManager. Three downloads run in a
 * row, two of them for the same order. rows() then reads the stored RFID stock lines and the shop
 * stock snapshot back as pipe-joined strings.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsyncProgress;
import com.ixmenex.fnf.app.menu.Main;
import com.ixmenex.fnf.model.ShopInventoryMst;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockScs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * The stock-taking form's download of an order's RFID stock (Form_Shop_Inventory_Regist_New
 * downloadViewRfidStocks): the order's target lines are replaced, other orders' lines stay, and the
 * shop stock snapshot holds only the latest download, stamped with the logged-in brand and shop.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopInventoryStockDownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The stock rows set no brand or shop, so the asserted F and S100 come from these two
        // settings.
        DefSetting.CD_DEPART = "F";
        DefSetting.CD_CUSTOMER = "S100";
        new ProjectManagerBuilder(app)
                .setDbHelper(new DbHelper(app, builder -> builder.addHelper(new LocalWorkSQLiteHelper(app, "data.db", 1, Main.values()))))
                .create();
        // the executers' shared connection follows the data.db of this test
        EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
        EncryptedDatabase.replaceEncryptionDatabase(ProjectManager.dbHelper().findDbByDbName("data.db"));
    }

    /**
     * Builds just the order key, date plus number, that the downloaded lines are stored under.
     */
    private static ShopInventoryMst order(String dtOrder, String cdOrder) {
        ShopInventoryMst mst = new ShopInventoryMst();
        mst.DT_ORDER = dtOrder;
        mst.CD_ORDER = cdOrder;
        return mst;
    }

    /**
     * Lines carry no order date or number of their own; the stored ORDDATE and ORDNUM come from
     * the order passed to download().
     */
    private static ViewRfidStockScs scs(String style) {
        ViewRfidStockScs s = new ViewRfidStockScs();
        s.BRAND = "F";
        s.SEASON = "24S";
        s.CD_STYLE = style;
        s.CD_COLOR = "BK";
        s.CD_SIZE = "95";
        return s;
    }

    /**
     * A stock row for one style in BK 95 with the given quantity, which may be negative.
     */
    private static ViewIfRfidSaStockShop stock(String style, int qty) {
        ViewIfRfidSaStockShop s = new ViewIfRfidSaStockShop();
        s.SEASON = "24S";
        s.CD_STYLE = style;
        s.CD_COLOR = "BK";
        s.CD_SIZE = "95";
        s.QT_STOCK = qty;
        return s;
    }

    /**
     * Wraps both lists as successful Retrofit responses and calls doInBackground directly, so the
     * work runs synchronously. The progress is sized to the number of stock rows.
     */
    private void download(ShopInventoryMst mst, List<ViewRfidStockScs> lines, List<ViewIfRfidSaStockShop> stocks) throws Exception {
        new DownloadStockCallback(new Form_Shop_Inventory_Regist_New(), mst, Response.success(lines), Response.success(stocks),
                new UsAsyncProgress(app, "", stocks.size())).doInBackground();
    }

    /**
     * Joins each row's columns with '|'; a NULL column shows as the text null, since StringBuilder
     * appends null that way.
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = ProjectManager.dbHelper().findDbByDbName("data.db").getReadableDatabase(DefSetting.SQLITE_PASSWORD).rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
                out.add(sb.toString());
            }
        }
        return out;
    }

    @Test
    public void anOrdersDownloadReplacesItsOwnLinesAndTheShopStock() throws Exception {
        download(order("20240101", "1"), List.of(scs("A1"), scs("A2")), List.of(stock("A1", 3)));
        download(order("20240102", "2"), List.of(scs("B1")), List.of(stock("B1", 5)));
        // This second download of order 1 replaces A1 and A2 with A3 and leaves order 2's B1. Its
        // stock list replaces the whole snapshot, so A1's 3 and B1's 5 are gone and the -1 is kept
        // as sent.
        download(order("20240101", "1"), List.of(scs("A3")), List.of(stock("A3", -1), stock("B1", 2)));

        assertEquals(List.of("20240101|1|A3", "20240102|2|B1"),
                rows("SELECT ORDDATE, ORDNUM, CD_STYLE FROM VIEW_RFIDSTOCK_SCS ORDER BY ORDDATE, CD_STYLE"));
        assertEquals(List.of("F|S100|A3|-1", "F|S100|B1|2"),
                rows("SELECT BRAND, CD_SHOP, CD_STYLE, QT_STOCK FROM VIEW_IF_RFID_SA_STOCK_SHOP ORDER BY CD_STYLE"));
    }
}
