/*
 * Runs the shop enter inspection's trans-delete on a real data.db registered through
 * ProjectManager, with bills seeded straight into its master and detail tables. Each bill() call
 * inserts one master and one detail row and returns the popup Row for it. Only the Rows added to
 * the RowList count as selected. The assertions read both tables back to see which bills the
 * delete removed.
 */
package com.ixmenex.fnf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;

import com.ixmenex.common.domain.RowList;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.db.LocalWorkSQLiteHelper;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.views.listview.Row;
import com.ixmenex.fnf.app.menu.Main;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The delete button of the trans popup on the shop enter inspection: unsent bills are deleted on
 * the device, while sent ones can't be cancelled online, so they stay and the delete reports a
 * failure.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopEnterInspTransDeleteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // These static settings are set to the F and S100 that every seeded row carries.
        DefSetting.CD_DEPART = "F";
        DefSetting.CD_CUSTOMER = "S100";
        // Registers data.db, built by LocalWorkSQLiteHelper with Main.values(), as the database
        // the project's helpers find by name.
        new ProjectManagerBuilder(app)
                .setDbHelper(new DbHelper(app, builder -> builder.addHelper(new LocalWorkSQLiteHelper(app, "data.db", 1, Main.values()))))
                .create();
        // the executers' shared connection follows the data.db of this test
        EncryptedDatabase.getEncDbObj(ProjectManager.dbHelper().findDbByDbName("data.db"));
        EncryptedDatabase.replaceEncryptionDatabase(ProjectManager.dbHelper().findDbByDbName("data.db"));
        // The test's own connection, opened with the shared password, seeds the rows and reads
        // them back.
        db = ProjectManager.dbHelper().findDbByDbName("data.db").getWritableDatabase(DefSetting.SQLITE_PASSWORD);
    }

    /**
     * Inserts one master row and one detail row whose CD_UID is the bill code plus -UID. Then
     * returns a Row with the same date, code and transfer flag, as the popup list would hold them.
     */
    private Row bill(String cdBill, String ynTrans) {
        db.execSQL("INSERT INTO SHOP_ENTER_INSPECTION_MST (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, DT_WORK, YN_TRANS)"
                + " VALUES (?, 'F', 'S100', 'U', 'M', '20240105', ?, '20240105', ?)", new Object[]{DefSetting.CD_COMPANY, cdBill, ynTrans});
        db.execSQL("INSERT INTO SHOP_ENTER_INSPECTION_DET (CD_COMPANY, CD_DEPART, CD_CUSTOMER, CD_USER, DS_MACHINE, DT_BILL, CD_BILL, CD_STYLE, CD_COLOR, CD_SIZE, CD_UID)"
                + " VALUES (?, 'F', 'S100', 'U', 'M', '20240105', ?, 'ST', 'BK', '95', ?)", new Object[]{DefSetting.CD_COMPANY, cdBill, cdBill + "-UID"});
        Row row = new Row(app, new LinkedHashMap<>());
        row.cell(DefHeader.DT_BILL).setText("20240105");
        row.cell(DefHeader.CD_BILL).setText(cdBill);
        row.cell(DefHeader.YN_TRANS).setText(ynTrans);
        return row;
    }

    /**
     * Collects the first column of every row the query returns, in cursor order.
     */
    private List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    @Test
    public void unsentBillsAreDeletedLocallyAndSentOnesStay() throws Exception {
        RowList selected = new RowList();
        selected.add(bill("BOX1", "N"));
        selected.add(bill("BOX2", "Y"));
        // BOX3 is unsent but not selected, so it must survive.
        bill("BOX3", "N");

        // The call reports failure because BOX2 was sent, yet BOX1 is still deleted on the device.
        assertFalse(new Form_Shop_Enter_Insp().onTransDeleteButtonClicked(app, selected));

        assertEquals(List.of("BOX2", "BOX3"), column("SELECT CD_BILL FROM SHOP_ENTER_INSPECTION_MST ORDER BY CD_BILL"));
        // The detail rows follow their masters: BOX1-UID is gone with BOX1, and BOX2-UID stays
        // with BOX2.
        assertEquals(List.of("BOX2-UID", "BOX3-UID"), column("SELECT CD_UID FROM SHOP_ENTER_INSPECTION_DET ORDER BY CD_UID"));
    }
}
