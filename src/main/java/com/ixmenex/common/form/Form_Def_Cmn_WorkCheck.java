/*
 * Gathers the checkable works of the current main menu and sends each one's local bills for the
 * period to the server in a single request. It then shows one line per work below the period. The
 * search button starts the check, and the close button returns to the initial screen. Each work is
 * a fresh instance made from its menu entry's fragment class and is used only for its
 * OnlineCheckable calls.
 */
package com.ixmenex.common.form;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmenex.R;
import com.ixmenex.common.app.AbstSubMenuFragment;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.dialog.UsToast;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.Apply;
import com.ixmenex.common.model.CheckOnlineWork;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.recycler.model.WorkCheckItem;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * 업무전송체크: 현재 메인메뉴의 OnlineCheckable 작업마다 최근 7일의 로컬 전표를 서버와 비교하여
 * 로컬 전송 상태를 맞추고(onApplyOnlineWorkCheck) 작업별 결과를 보인다.
 */
public class Form_Def_Cmn_WorkCheck extends AbstSubMenuFragment {

    /**
     * Result lines go below mTvPeriod. Every reset removes all views and re-adds mTvPeriod, so the
     * period always stays on top.
     */
    LinearLayout mResultLayout;
    TextView mTvPeriod;
    /**
     * Set only in getContentView, both in yyyyMMdd form; the same two strings go to each work and
     * to the server.
     */
    String DT_FROM, DT_TO;

    @Override
    public View getContentView(LayoutInflater inflater) {
        setBottomButton(R.string.btn_search, v -> checkWorks());
        setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());

        DT_FROM = DefCommon.getTodayMinusGapDate("yyyyMMdd", 7);
        DT_TO = DefCommon.getTodayDate("yyyyMMdd");

        mResultLayout = new LinearLayout(root);
        mResultLayout.setOrientation(LinearLayout.VERTICAL);
        mTvPeriod = new TextView(root);
        mTvPeriod.setText(DT_FROM + " ~ " + DT_TO);
        mResultLayout.addView(mTvPeriod);
        return mResultLayout;
    }

    /** 현재 메인메뉴(퀵메뉴와 그룹)의 OnlineCheckable 작업, 업무명별 하나 */
    List<OnlineCheckable> findWorks() {
        List<OnlineCheckable> works = new ArrayList<>();
        if (MenuActivity.getLastMainMenu() == null) return works;
        // Quick menus come first, then any group subs not already listed, so a sub that appears in
        // both places is checked once.
        List<BaseSub> subs = new ArrayList<>(MenuActivity.getLastMainMenu().getQuickMenus());
        for (AbstSubGroup group : MenuActivity.getLastMainMenu().getGroups()) {
            for (BaseSub sub : group.getSubs()) {
                if (!subs.contains(sub)) subs.add(sub);
            }
        }
        // The label lets a duplicate business name, found in the inner loop, skip straight to the
        // next sub.
        _loop:
        for (BaseSub sub : subs) {
            if (sub instanceof FormSub && OnlineCheckable.class.isAssignableFrom(((FormSub) sub).getFragmentClass())) {
                try {
                    // newInstance needs a public no-argument constructor. On failure, a toast is
                    // shown for that sub and the scan goes on.
                    OnlineCheckable work = (OnlineCheckable) ((FormSub) sub).getFragmentClass().newInstance();
                    // Works that opt out are dropped before the duplicate test, so they never
                    // block another work with the same business name.
                    if (!work.onVisibleWorkCheck()) continue;
                    for (OnlineCheckable found : works) {
                        // Only the first work for each business name is kept, in menu order.
                        if (StringUtils.equals(found.getBusinessName(), work.getBusinessName())) continue _loop;
                    }
                    works.add(work);
                } catch (IllegalAccessException | java.lang.InstantiationException e) {
                    UsToast.show(root, "작업 유형을 찾는 중 오류가 발생했습니다.");
                }
            }
        }
        return works;
    }

    void checkWorks() {
        final List<OnlineCheckable> works = findWorks();
        // With no works, a toast is shown and no request is sent.
        if (works.size() == 0) {
            UsToast.show(root, R.string.msg_no_founds_available_work_type);
            return;
        }

        UsAsync.execute(root, new UsAsync.OnExecuteCallback<List<WorkCheckItem>>() {
            @Override
            public List<WorkCheckItem> doInBackground() throws IOException, UsRetrofit.ResponseException {
                // LinkedHashMap keeps menu order, so result lines appear in the same order as the
                // works.
                Map<OnlineCheckable, CheckOnlineWork> locals = new LinkedHashMap<>();
                UsList<CheckOnlineWork> body = new UsList<>();
                for (OnlineCheckable work : works) {
                    CheckOnlineWork local = work.onGetOnlineWorkCheckBills(root, DT_FROM, DT_TO);
                    // A work that returns null sends nothing and gets no result line.
                    if (local != null) {
                        locals.put(work, local);
                        body.add(local);
                    }
                }

                // Retrofit's execute is a blocking call, which is why it runs inside
                // doInBackground; all works' bills go in one body.
                Response<Apply<UsList<CheckOnlineWork>>> response = DefRest.DEF_USUNG_COMMON.checkOnlineWorks(DT_FROM, DT_TO, body).execute();
                if (!response.isSuccessful()) {
                    // On a failed response, the error is shown and null is returned, which
                    // onPostExecute takes as leaving the screen unchanged.
                    UsToast.showErrorBody(root, response);
                    return null;
                }

                List<WorkCheckItem> results = new ArrayList<>();
                for (Map.Entry<OnlineCheckable, CheckOnlineWork> local : locals.entrySet()) {
                    CheckOnlineWork online = null;
                    if (response.body().INFO != null) {
                        for (CheckOnlineWork work : response.body().INFO) {
                            // There is no break, so if the answer holds several entries with the
                            // same CD_BUSINESS, the last one wins.
                            if (StringUtils.equals(work.CD_BUSINESS, local.getValue().CD_BUSINESS)) online = work;
                        }
                    }
                    WorkCheckItem item = new WorkCheckItem(root.getString(local.getKey().getWorkNameRes()));
                    // A work with no matching server entry keeps the default item, and
                    // onApplyOnlineWorkCheck is not called for it.
                    if (online != null) {
                        // The work may return a different item; the returned one is what gets
                        // shown.
                        item = local.getKey().onApplyOnlineWorkCheck(root, local.getValue(), item, online);
                    }
                    results.add(item);
                }
                return results;
            }

            @Override
            protected void onPostExecute(List<WorkCheckItem> results) {
                if (results == null) return;
                mResultLayout.removeAllViews();
                mResultLayout.addView(mTvPeriod);
                for (WorkCheckItem result : results) {
                    TextView tv = new TextView(root);
                    tv.setText(result.getWorkName() + "\n"
                            + (StringUtils.isBlank(result.getDsResult()) ? getString(R.string.shell_msg_work_check_ok) : result.getDsResult()));
                    mResultLayout.addView(tv);
                }
            }
        });
    }

    @Override
    protected void onCustomerDepartChanged() {
        // Clears the results from the previous customer or department but keeps the period line.
        mResultLayout.removeAllViews();
        mResultLayout.addView(mTvPeriod);
    }
}
