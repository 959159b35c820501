/*
 * Lists the admin layout service's menu items by title. When one is tapped, it applies that item's
 * customer type, picks a customer and department, prepares the local databases off the UI thread
 * and then opens the item's main menu. With no admin layout service the list stays empty. Settings
 * are written into the static DefSetting fields before the background work starts, so everything
 * opened afterwards sees them.
 */
package com.ixmenex.common.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.utils.DefCommon;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.utils.code.RfidCodeUtils;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.webservice.DefRest;
import com.ixmenex.common.webservice.UsRetrofit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 관리자 메뉴: 관리자 메뉴 서비스(setMainMenu)가 준 메인메뉴 목록. 하나를 고르면 그 고객사 구분과 부서를 적용하고
 * 기준 데이터베이스를 준비한 뒤 그 메뉴로 MenuActivity 를 연다.
 */
public class AdminMenuActivity extends AbstActivity {

    /**
     * Starts empty so the list and click handler work when no admin layout service is configured.
     */
    List<DefaultAdminLayoutService.MenuItem> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ProjectManager.adminLayoutService() != null) {
            mItems = ProjectManager.adminLayoutService().getMenuItems();
        }
        List<String> titles = new ArrayList<>();
        for (DefaultAdminLayoutService.MenuItem item : mItems) {
            titles.add(getString(item.titleRes));
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The position indexes mItems directly because titles were built from it in the same
        // order.
        listView.setOnItemClickListener((parent, view, position, id) -> onMenuSelected(mItems.get(position)));
        setContentView(listView);
    }

    void onMenuSelected(final DefaultAdminLayoutService.MenuItem item) {
        DefSetting.TP_CUSTOMER = item.tpCustomer;
        // 부서/고객사: 로그인과 같이 최근 접근한 할당 부서, 없으면 처음 내려온 부서
        final CustomerDepart cdl = DefPref.LAST_LOGIN_CUSTOMER_DEPART.exist() ? DefPref.LAST_LOGIN_CUSTOMER_DEPART.get() : null;
        // The remembered login pair is used only if it still matches an assigned entry on both
        // customer and department codes.
        CustomerDepart depart = cdl == null ? null : DefSetting.ASSIGNED_CUSTOMER_DEPARTS
                .get(cdp -> cdp.CD_CUSTOMER.equals(cdl.CD_CUSTOMER) && cdp.CD_DEPART.equals(cdl.CD_DEPART));
        // Falls back to the first assigned entry and stores it as the last login pair; with
        // nothing assigned, the DefSetting department and customer fields keep their previous
        // values.
        if (depart == null && DefSetting.ASSIGNED_CUSTOMER_DEPARTS.size() > 0) {
            depart = DefSetting.ASSIGNED_CUSTOMER_DEPARTS.get(0);
            DefPref.LAST_LOGIN_CUSTOMER_DEPART.set(depart);
        }
        if (depart != null) {
            DefSetting.CD_DEPART = depart.CD_DEPART;
            DefSetting.DS_DEPART = depart.DS_DEPART;
            DefSetting.CD_CUSTOMER = depart.CD_CUSTOMER;
            DefSetting.DS_CUSTOMER = depart.DS_CUSTOMER;
        }
        UsAsync.execute(this, new UsAsync.OnExecuteCallback<Boolean>() {
            @Override
            public Boolean doInBackground() throws IOException, UsRetrofit.ResponseException {
                // Each named database is skipped if unknown, downloaded if its file is missing,
                // otherwise initialised; RfidCodeUtils.initialize follows the master database in
                // both cases.
                UsSQLiteHelper master = ProjectManager.dbHelper().findDbByDbName("master.db");
                if (master != null) {
                    if (!master.exist()) master.downlaod(DefRest.DEF_USUNG_COMMON.getMasterDb());
                    else master.initialize();
                    RfidCodeUtils.initialize();
                }
                UsSQLiteHelper info = ProjectManager.dbHelper().findDbByDbName("info.db");
                if (info != null) {
                    if (!info.exist()) info.downlaod(DefRest.DEF_USUNG_COMMON.getInfoDb());
                    else info.initialize();
                }
                UsSQLiteHelper stylies = ProjectManager.dbHelper().findDbByDbName("stylies.db");
                // stylies.db is only initialised when present; it is never downloaded here.
                if (stylies != null && stylies.exist()) stylies.initialize();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Opens the selected item's main menu once the database work has returned.
                DefCommon.finishAndNextMainMenuActivity(AdminMenuActivity.this, item.main);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Closes the screen only when twoCountExit returns true.
        if (MenuActivity.twoCountExit(this)) finish();
    }
}
