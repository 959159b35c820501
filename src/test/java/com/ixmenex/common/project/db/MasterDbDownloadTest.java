package com.ixmenex.common.project.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixmenex.common.database.DefStaticQueryService;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.domain.Product;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.fnf.utils.ProductUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The master download as login and the download form run it: master.db comes from the service
 * as a zip, replaces the local file, and then the forms' lookups read it: the margin codes the
 * sale form needs, and every RFID tag the store issued turns into its product through the 88
 * barcode of its EPC.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDbDownloadTest {
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) backend = Backend.startForApp();
    }

    @Test
    public void downloadedMasterAnswersTheFormsLookupsAndConvertsTheIssuedTags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DefSetting.CD_COMPANY = "FNF";
        DefSetting.CD_DEPART = "M";
        DefSetting.TP_CUSTOMER = "4";
        UsSQLiteHelper master = new DefaultSQLiteHelper(app, "master.db");
        UsSQLiteHelper data = new DefaultSQLiteHelper(app, "data.db");
        new ProjectManagerBuilder(app).setDbHelper(new DbHelper(app, b -> b.addHelper(master).addHelper(data))).create();
        assertFalse(RfidCodeUtils.initialize());

        master.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb());
        EncryptedDatabase.getEncryptedDb(data);
        EncryptedDatabase.replaceEncryptionDatabase(data);
        EncryptedDatabase.getEncDbObj(data).initializeAttachDatabases();

        assertTrue(RfidCodeUtils.initialize());
        // a table the download ships empty-handed is still there for the queries
        assertTrue(master.mTables.contains("SHOP_RETURN_TARGET_DET"));
        boolean normalMargin = false;
        for (JsonElement code : DefStaticQueryService.CMN.getCodeMstByType("MT").execute()) {
            normalMargin |= "정상".equals(code.getAsJsonObject().get("DS_CODE").getAsString());
        }
        assertTrue(normalMargin);

        JsonArray uids = backend.collection("uids");
        assertTrue(uids.size() > 0);
        for (JsonElement e : uids) {
            JsonObject uid = e.getAsJsonObject();
            String epc = uid.get("CD_UID").getAsString();
            assertEquals(epc, DefRest.getString(uid, "CD_STYLE", "CD_COLOR", "CD_SIZE"), RfidCodeUtils.parse(Product.Field.PRODUCT_CODE, epc));
        }
        JsonObject product = backend.collection("products").get(0).getAsJsonObject();
        assertTrue(ProductUtil.isBarcodeRFIDProduct(product.get("DS_BARCODE").getAsString()));
    }
}
