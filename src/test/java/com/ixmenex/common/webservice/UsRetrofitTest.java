/*
 * Runs DefRest and UsRetrofit calls against a local Backend that is started once, and whose seeded
 * data the assertions expect: two bills dated today and an app_version row. Probe supplies extra
 * endpoints: the version check, a path the server does not serve, and a bulk bill delete.
 * DefRest.execute turns an HTTP error into ResponseException and a newer server version into
 * NeedUpdateException. Each row of a bulk answer carries its own error type and YN_APPLY flag.
 */
package com.ixmenex.common.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.model.Info_DsStyleQty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The client against the running backend stand-in: searches, saves, and the replies that
 * UsRetrofit and DefRest turn into exceptions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsRetrofitTest {
    /**
     * Endpoints used only by these tests; probe() builds them into a client.
     */
    interface Probe {
        @GET("common/version")
        Call<JsonObject> version();

        @GET("no/such/service")
        Call<JsonObject> missing();

        @POST("shop/enter/deleteBillList")
        Call<JsonArray> deleteBills(@Body JsonArray bills);
    }

    private static Backend backend;
    /**
     * Formatted with the default locale in the yyyyMMdd form that bill dates use.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

    @BeforeClass
    public static void startBackend() throws Exception {
        // The null check on the static field starts the backend only on the first setup.
        if (backend == null) backend = Backend.startForApp();
    }

    private static Probe probe() {
        return UsRetrofit.build(new UsungServiceSpec(Probe.class), 10, 10);
    }

    @Test
    public void searchReturnsTheStoredBillsOfTheDateRange() throws Exception {
        List<Bill<Info_DsStyleQty>> today = DefRest.DEF_USUNG_SHOP.enter_getBillList(TODAY, TODAY).execute().body();
        List<Bill<Info_DsStyleQty>> before = DefRest.DEF_USUNG_SHOP.enter_getBillList("20000101", "20000102").execute().body();

        // The backend holds two bills dated today, the first E0101 with a quantity of 3, and none
        // in the 2000 range.
        assertEquals(2, today.size());
        assertEquals("E0101", today.get(0).CD_BILL);
        assertEquals(3, today.get(0).INFO.QTY);
        assertEquals(0, before.size());
    }

    @Test
    public void aSentBillShowsAsTransmittedInALaterCheck() throws Exception {
        Bill bill = new Bill();
        bill.DT_BILL = TODAY;
        bill.CD_BILL = "E0102";
        List<Bill> bills = new ArrayList<>();
        bills.add(bill);

        // TEMP0 is the transmitted flag: "N" before enter_postTrans and "Y" after it, when
        // DT_TRANS also begins with today's yyyyMMdd.
        assertEquals("N", DefRest.DEF_USUNG_SHOP.transCheck(bills).execute().body().get(0).TEMP0);
        DefRest.DEF_USUNG_SHOP.enter_postTrans((List) bills).execute();

        Bill checked = DefRest.DEF_USUNG_SHOP.transCheck(bills).execute().body().get(0);
        assertEquals("Y", checked.TEMP0);
        assertEquals(TODAY, checked.DT_TRANS.substring(0, 8));
    }

    @Test
    public void anHttpErrorBecomesResponseException() throws Exception {
        try {
            // The server answers 404 for this path, so execute throws instead of returning a body.
            DefRest.execute(probe().missing());
            fail();
        } catch (UsRetrofit.ResponseException e) {
            assertEquals(404, e.getResponse().code());
        }
    }

    @Test
    public void aNewerServerVersionBecomesNeedUpdateException() throws Exception {
        JsonObject latest = backend.collection("app_version").get(0).getAsJsonObject();
        // With the seeded version the server reports YN_APPLY "Y" and the call goes through.
        assertEquals("Y", DefRest.getString(DefRest.executeRespObj(probe().version()), "YN_APPLY"));
        // Raising the stored CD_VERSION to 95 makes the next version call report a newer server
        // version.
        latest.addProperty("CD_VERSION", 95);
        try {
            DefRest.execute(probe().version());
            fail();
        } catch (UsRetrofit.NeedUpdateException e) {
            // The expected URL is the backend's base URL followed by the row's relative
            // UPDATE_URL.
            assertEquals(backend.baseUrl() + DefRest.getString(latest, "UPDATE_URL"), e.getUpdateUrl()); // on the server itself
        } finally {
            // Set back to 94 so later tests see the seeded version again.
            latest.addProperty("CD_VERSION", 94);
        }
    }

    @Test
    public void aRowTheServerDoesNotHoldComesBackWithItsErrorType() throws Exception {
        JsonObject unknown = new JsonObject();
        unknown.addProperty("DT_BILL", TODAY);
        unknown.addProperty("CD_BILL", "NO-SUCH-BILL");
        JsonArray bills = new JsonArray();
        bills.add(unknown);

        // Sent through the probe without DefRest.execute, so the per-row answer can be read
        // directly.
        JsonArray answer = probe().deleteBills(bills).execute().body();

        // A row the server does not hold comes back as NOT_FOUND with YN_APPLY false, and the call
        // as a whole does not fail.
        assertEquals(ErrorType.NOT_FOUND, DefRest.getErrorType(answer.get(0)));
        assertEquals(false, DefRest.getYN_APPLY(answer.get(0)));
    }
}
