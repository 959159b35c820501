/*
 * Runs an error check query in the background and, for each returned row, issues an update for the
 * sale identified by that row's DT_BILL and CD_BILL. An anonymous UsAsync callback keeps the row
 * count between doInBackground and onPostExecute. onPostExecute shows a dialog with the count when
 * it is positive and then calls the given callback.
 */
package com.ixmenex.common.service;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ixmenex.common.dialog.Action;
import com.ixmenex.common.dialog.UsDlgSimple;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.utils.DefConst;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;
import com.ixmenex.fnf.database.StaticQueryService;

import java.io.IOException;

public class SaleRecoveryService {
    /** The callback of updateErrorSaleWork under the name forms give it. */
    public interface OnSaleRecoveryListener extends Action.P0 {
        void onFinish();

        @Override
        default void apply() {
            onFinish();
        }
    }

    /**
     * Marks every sale returned by the error check query as unprocessed, reports how many were
     * updated and then invokes the callback.
     */
    public static void updateErrorSaleWork(Context cx, Action.P0 callback) {
        UsAsync.execute(cx, new UsAsync.OnExecuteCallback<Boolean>() {
            // Incremented per row before that row's update runs, and read later in onPostExecute.
            int applyCount = 0;

            @Override
            protected void onPreExecute() {
                UsToast.show(cx, "24년 5월3일 미반영 판매 자료를 확인 / 업데이트 중 입니다.");
            }

            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException, DefConst.MappingListNotFoundException {


                JsonArray queryResult = StaticQueryService.DFSHOP_SALE_REGIST.getErrorTransCheck().execute();
                // A null result means no rows, so nothing is updated and no dialog appears.
                if (queryResult != null) {
                    for (JsonElement errorItem : queryResult) {
                        applyCount++;
                        // Each update runs before the next row is read, with false as the first
                        // argument for every row.
                        StaticQueryService.DFSHOP_SALE_REGIST.updateTransMstErrorSale(false,
                                DefRest.getString(errorItem, "DT_BILL"),
                                DefRest.getString(errorItem, "CD_BILL")).execute();
                    }
                }
                return true;

            }

            @Override
            protected void onPostExecute(Boolean b) {
                // Guards against a null result before unboxing.
                if (b != null && b) {
                    if (applyCount > 0) {
                        UsDlgSimple.build(cx)
                                .removeNegativeButton()
                                .setTitle("알림")
                                .setMsg(applyCount + "건의 판매전표가 미처리로 업데이트 되었습니다.\n미처리 혹은 일괄전송에서 재전송 해주세요.")
                                .show();
                    }
                }
                // Runs whether or not any row was updated.
                callback.apply();
            }
        });

    }
}
