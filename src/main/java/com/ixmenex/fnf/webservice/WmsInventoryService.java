/*
 * Wraps single data fetches for the inventory screens so they run off the caller's thread. Each
 * method hands UsAsync.execute a callback: its doInBackground makes one blocking query or Retrofit
 * call, and its onPostExecute passes the result unchanged to the caller's Action.P1. Code master,
 * sequence and inventory detail reads go through StaticQueryService. Stock code, order,
 * ViewRfidStockScs and shop views come from Rest and arrive as raw Retrofit Responses. The
 * order-keyed calls turn the master's DT_ORDER and CD_ORDER into a ViewRfidStockOrder request
 * before any work is queued.
 */
package com.ixmenex.fnf.webservice;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.R;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;
import com.ixmenex.fnf.model.ViewIfRfidSaStockShop;
import com.ixmenex.fnf.model.ViewRfidStockCode;
import com.ixmenex.fnf.model.ViewRfidStockOrder;
import com.ixmenex.fnf.model.ViewRfidStockScs;
import com.ixmenex.fnf.model.WmsInventoryMst;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * Every member is static and the class has no fields, so calls share nothing beyond the services
 * they use. Any order between calls must be arranged by chaining callbacks.
 */
public class WmsInventoryService {

    /**
     * Fetches the code master rows for one code type and forwards the array to the callback as the
     * query returned it, with no filtering or null check.
     */
    public static void getCodeMstByType(Context context, final String cd_codetype,
                                        final Action.P1<JsonArray> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                // execute() blocks and returns the result directly, which is why each such call
                // sits inside doInBackground rather than in the method body.
                return StaticQueryService.COMMON.getCodeMstByType(cd_codetype).execute();
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                callbackOnPostExecute.apply(array);
            }
        });
    }

    /**
     * Saves the bill's master locally, on the caller's thread (the save runs it inside its
     * background work). False, with a message, when the master row is not written.
     */
    public static boolean saveBil(Context context, final WmsInventoryMst mst) {
        // Builds one new row from mst and inserts it. CD_WAREHOUSE is taken from the current
        // DefSetting.CD_CUSTOMER value, not from mst.
        int count = StaticQueryService.WMS_INVENTORY_REGIST
                .insertMaster(params -> params.newRow()
                        .add("DT_BILL", mst.DT_BILL)
                        .add("CD_BILL", mst.CD_BILL)
                        .add("CD_WAREHOUSE", DefSetting.CD_CUSTOMER)
                        .add("TP_INVENTORY", mst.TP_INVENTORY)
                        .add("DT_ORDER", mst.DT_ORDER)
                        .add("CD_ORDER", mst.CD_ORDER)
                        .add("TP_ORDER", mst.TP_ORDER)
                        .insert())
                .execute();
        // Any count other than exactly 1 counts as a failure, so both 0 and, say, 2 show the toast
        // and make the method return false.
        if (count != 1) UsToast.show(context, R.string.msg_failed_save_master_data);
        return count == 1;
    }

    /**
     * Asks Rest for the stock code list with no parameters. The whole Response goes to the
     * callback, which must check isSuccessful() itself, since body() is null for an error
     * response.
     */
    public static void getViewRfidStockCodes(Context context, final Action.P1<Response<List<ViewRfidStockCode>>> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<List<ViewRfidStockCode>>>() {

            @Override
            public Response<List<ViewRfidStockCode>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewRfidStockCodes().execute();
            }

            @Override
            protected void onPostExecute(Response<List<ViewRfidStockCode>> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }

    /**
     * Loads sequence rows keyed only on inventoryMst.DT_BILL. CD_BILL and the order keys are not
     * passed, so two masters with the same bill date get the same query.
     */
    public static void getLocalSeqList(Context context, final WmsInventoryMst inventoryMst, final Action.P1<JsonArray> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            public JsonArray doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return StaticQueryService.WMS_INVENTORY_REGIST.getLocalSeqList(inventoryMst.DT_BILL).execute();
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                callbackOnPostExecute.apply(array);
            }
        });
    }

    /**
     * Unfiltered order list from Rest, handed back as the raw Response like the other Rest calls
     * here.
     */
    public static void getViewRfidStockOrders(Context context, final Action.P1<Response<List<ViewRfidStockOrder>>> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<List<ViewRfidStockOrder>>>() {

            @Override
            public Response<List<ViewRfidStockOrder>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewRfidStockOrders().execute();
            }

            @Override
            protected void onPostExecute(Response<List<ViewRfidStockOrder>> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }

    /**
     * Fetches one order by its date and number. The request body is built before UsAsync.execute,
     * so a bad CD_ORDER throws on the caller's thread and no background work is queued.
     */
    public static void getViewRfidStockOrder(Context context, WmsInventoryMst inventoryMst, final Action.P1<Response<ViewRfidStockOrder>> callbackOnPostExecute) {
        final ViewRfidStockOrder postData = new ViewRfidStockOrder();
        postData.ORDDATE = inventoryMst.DT_ORDER;
        // CD_ORDER is a string but ORDNUM is an int: "0042" becomes 42, while null or "A42" throws
        // NumberFormatException.
        postData.ORDNUM = Integer.parseInt(inventoryMst.CD_ORDER);

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<ViewRfidStockOrder>>() {

            @Override
            public Response<ViewRfidStockOrder> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewRfidStockOrder(postData).execute();
            }

            @Override
            protected void onPostExecute(Response<ViewRfidStockOrder> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }


    /**
     * Reuses ViewRfidStockOrder as the request type and sends only the order date and number; the
     * reply is a list of ViewRfidStockScs.
     */
    public static void getViewRfidStockScs(Context context, WmsInventoryMst mst, final Action.P1<Response<List<ViewRfidStockScs>>> callbackOnPostExecute) {
        final ViewRfidStockOrder postData = new ViewRfidStockOrder();
        postData.ORDDATE = mst.DT_ORDER;
        // Same parse as in getViewRfidStockOrder, with the same NumberFormatException for a
        // non-numeric order code.
        postData.ORDNUM = Integer.parseInt(mst.CD_ORDER);

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<List<ViewRfidStockScs>>>() {

            @Override
            public Response<List<ViewRfidStockScs>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewRfidStockScs(postData).execute();
            }

            @Override
            protected void onPostExecute(Response<List<ViewRfidStockScs>> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }


    /**
     * Shop stock rows for the master's order, keyed exactly like getViewRfidStockScs.
     */
    public static void getViewIfRfidSaStockShops(Context context, WmsInventoryMst mst, final Action.P1<Response<List<ViewIfRfidSaStockShop>>> callbackOnPostExecute) {
        final ViewRfidStockOrder postData = new ViewRfidStockOrder();
        postData.ORDDATE = mst.DT_ORDER;
        postData.ORDNUM = Integer.parseInt(mst.CD_ORDER);

        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<List<ViewIfRfidSaStockShop>>>() {

            @Override
            public Response<List<ViewIfRfidSaStockShop>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewIfRfidSaStockShops(postData).execute();
            }

            @Override
            protected void onPostExecute(Response<List<ViewIfRfidSaStockShop>> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }

    /**
     * Variant with no order keys and no master argument, so nothing is parsed before the request
     * is queued.
     */
    public static void getViewIfRfidSaStockShopsAll(Context context, final Action.P1<Response<List<ViewIfRfidSaStockShop>>> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<Response<List<ViewIfRfidSaStockShop>>>() {

            @Override
            public Response<List<ViewIfRfidSaStockShop>> doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {
                return Rest.USUNG_WMS.getViewIfRfidSaStockShopsAll().execute();
            }

            @Override
            protected void onPostExecute(Response<List<ViewIfRfidSaStockShop>> response) {
                callbackOnPostExecute.apply(response);
            }
        });
    }


    /**
     * Gets the bill's total as one JsonElement from one of four queries. The branch rules match
     * the paged getWmsInventoryDets and must be kept in step with it, so that the totals and the
     * pages come from matching queries.
     */
    public static void getWmsInventoryDetTotal(Context context, final WmsInventoryMst inventoryMst, final Action.P1<JsonElement> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonElement>() {

            // TP_INVENTORY must be non-null here, since equals is called on it directly; YN_EQUALS
            // may be null.
            @Override
            public JsonElement doInBackground() throws UsRetrofit.ResponseException {
                // Types "2" and "Z" are also filtered by the order date and number
                if(inventoryMst.TP_INVENTORY.equals("2") || inventoryMst.TP_INVENTORY.equals("Z")) {

                    // Only an explicit "N" selects the filterd query; null, "Y" or any other value
                    // uses the plain one. For example, TP_INVENTORY "Z" with YN_EQUALS null runs
                    // totalTypeZ, and with "N" it runs filterdTotalTypeZ.
                    if(inventoryMst.YN_EQUALS == null || !inventoryMst.YN_EQUALS.equals("N")) {
                        return StaticQueryService.WMS_INVENTORY_REGIST.totalTypeZ(inventoryMst.DT_BILL, inventoryMst.CD_BILL, inventoryMst.DT_ORDER, inventoryMst.CD_ORDER).execute();
                    } else {
                        return StaticQueryService.WMS_INVENTORY_REGIST.filterdTotalTypeZ(inventoryMst.DT_BILL, inventoryMst.CD_BILL, inventoryMst.DT_ORDER, inventoryMst.CD_ORDER).execute();
                    }

                } else {

                    if(inventoryMst.YN_EQUALS == null || !inventoryMst.YN_EQUALS.equals("N")) {
                        // Other types total by bill date and code only; DT_ORDER and CD_ORDER are
                        // not passed.
                        return StaticQueryService.WMS_INVENTORY_REGIST.total(inventoryMst.DT_BILL, inventoryMst.CD_BILL).execute();
                    } else {
                        return StaticQueryService.WMS_INVENTORY_REGIST.filterdTotal(inventoryMst.DT_BILL, inventoryMst.CD_BILL).execute();
                    }
                }
            }

            @Override
            protected void onPostExecute(JsonElement element) {
                callbackOnPostExecute.apply(element);
            }
        });
    }

    /**
     * Unpaged overload that always runs selectAll by bill date and code. It does not branch on
     * TP_INVENTORY or YN_EQUALS, so its query differs from the ones used by the paged overload and
     * by the total.
     */
    public static void getWmsInventoryDets(Context context, final WmsInventoryMst inventoryMst, final Action.P1<JsonArray> callbackOnPostExecute) {
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                return StaticQueryService.WMS_INVENTORY_REGIST.selectAll(inventoryMst.DT_BILL, inventoryMst.CD_BILL).execute();
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                callbackOnPostExecute.apply(array);
            }
        });
    }

    /**
     * Paged overload. offset and count go unchanged to whichever of four queries the type and
     * YN_EQUALS select, by the same rules as getWmsInventoryDetTotal; for example, count 20 with
     * offset 40 asks for the third page of 20 rows.
     */
    public static void getWmsInventoryDets(Context context, final WmsInventoryMst inventoryMst, final int offset, final int count, final Action.P1<JsonArray> callbackOnPostExecute) {
        // Logs both paging values at info level under the tags "offset" and "count" before the
        // work is queued.
        Log.i("offset", Integer.toString(offset));
        Log.i("count", Integer.toString(count));
        UsAsync.execute(context, new UsAsync.OnExecuteCallback<JsonArray>() {

            @Override
            public JsonArray doInBackground() throws UsRetrofit.ResponseException {
                // Types "2" and "Z" are also filtered by the order date and number
                if(inventoryMst.TP_INVENTORY.equals("2") || inventoryMst.TP_INVENTORY.equals("Z")) {

                    // As in the total, only YN_EQUALS equal to "N" picks the filterd variant.
                    if(inventoryMst.YN_EQUALS == null || !inventoryMst.YN_EQUALS.equals("N")) {
                        return StaticQueryService.WMS_INVENTORY_REGIST.findByTypeZ(inventoryMst.DT_BILL, inventoryMst.CD_BILL, inventoryMst.DT_ORDER, inventoryMst.CD_ORDER, offset, count).execute();
                    } else {
                        return StaticQueryService.WMS_INVENTORY_REGIST.filterdFindByTypeZ(inventoryMst.DT_BILL, inventoryMst.CD_BILL, inventoryMst.DT_ORDER, inventoryMst.CD_ORDER, offset, count).execute();
                    }
                } else {
                    if(inventoryMst.YN_EQUALS == null || !inventoryMst.YN_EQUALS.equals("N")) {
                        // Types other than "2" and "Z" page by the bill keys alone and ignore the
                        // order date and number.
                        return StaticQueryService.WMS_INVENTORY_REGIST.findBy(inventoryMst.DT_BILL, inventoryMst.CD_BILL, offset, count).execute();
                    } else {
                        return StaticQueryService.WMS_INVENTORY_REGIST.filterdFindBy(inventoryMst.DT_BILL, inventoryMst.CD_BILL, offset, count).execute();
                    }
                }
            }

            @Override
            protected void onPostExecute(JsonArray array) {
                callbackOnPostExecute.apply(array);
            }
        });
    }
}
