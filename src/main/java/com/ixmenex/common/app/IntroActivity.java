/*
 * Shows the app name and version, then runs the intro layout service's version check off the UI
 * thread and moves on to the login screen. A result whose first row has YN_APPLY equal to "U"
 * becomes a NeedUpdateException carrying UPDATE_URL. The exception callback hands that exception
 * to the project listener together with startLogin as the way to continue. With no intro service,
 * an unsuccessful response or a body that is not a raw ResponseBody, login starts directly.
 */
package com.ixmenex.common.app;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ixmenex.R;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 시작 화면: 인트로를 보이고 버전체크(DefaultIntroLayoutService)를 한 뒤 로그인 화면을 연다.
 * 새 버전이 필요하다는 응답(RE_RESULT 첫 행 YN_APPLY "U")은 OnProjectListener.onNeedUpdate 로 보내고,
 * 사용자가 업데이트를 취소하면 로그인 화면을 연다.
 */
public class IntroActivity extends AbstActivity {

    /**
     * Set when the update path takes over, so onPostExecute, if it still runs, does not also open
     * login.
     */
    boolean mNeedUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView intro = new TextView(this);
        intro.setGravity(Gravity.CENTER);
        intro.setText(getString(R.string.app_name) + "\nv" + DefSetting.DS_VERSION);
        setContentView(intro);

        UsAsync.execute(this, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                if (ProjectManager.introLayoutService() != null) {
                    Response response = ProjectManager.introLayoutService().getVersionCheckResponse();
                    if (response.isSuccessful() && response.body() instanceof ResponseBody) {
                        JsonElement body = JsonParser.parseString(((ResponseBody) response.body()).string());
                        // A body that is not a JSON object gives null and counts as no update;
                        // e.g. a first row with YN_APPLY "N" leads straight to login.
                        JsonArray result = body.isJsonObject() ? body.getAsJsonObject().getAsJsonArray(DefRest.RESP_TABLE) : null;
                        if (result != null && result.size() > 0 && "U".equals(DefRest.getString(result.get(0), "YN_APPLY"))) {
                            throw new UsRetrofit.NeedUpdateException(DefRest.getString(result.get(0), "UPDATE_URL"));
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onException(Context context, Exception e) {
                if (e instanceof UsRetrofit.NeedUpdateException && ProjectManager.onProjectListener() != null) {
                    mNeedUpdate = true;
                    // runOnUiThread makes the listener run on the main thread whichever thread
                    // delivers onException.
                    runOnUiThread(() -> ProjectManager.onProjectListener().onNeedUpdate(IntroActivity.this,
                            (UsRetrofit.NeedUpdateException) e, () -> startLogin()));
                    // True marks the exception handled; false, including when no project listener
                    // exists, leaves it to UsAsync's own handling.
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (!mNeedUpdate) startLogin();
            }
        });
    }

    void startLogin() {
        // Both the normal path and the update listener's continue callback end here.
        DefCommon.finishAndNextActivity(this, LoginActivity.class);
    }
}
