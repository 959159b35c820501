/*
 * Builds the admin menu on a project whose setMainMenu adds two entries. The test checks that both
 * button labels are listed in order. After a click on the second entry, it checks the customer
 * type, the department and the main menu carried to MenuActivity. setUp puts the global settings,
 * preferences and project in place before the activity is built.
 */
package com.ixmenex.common.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.ixmenex.R;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.domain.UsList;
import com.ixmenex.common.model.CustomerDepart;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.preference.DefPref;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The admin menu lists what the project's setMainMenu gives it, in that order; choosing an entry
 * applies its customer type and the last used assigned department and opens MenuActivity with that main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminMenuActivityTest {

    /**
     * The two main menus share a title and differ only by constant, so the test tells them apart
     * by the serialized intent extra.
     */
    enum TestMain implements AbstMain {
        LABEL, WMS;
        @Override public int getTitleRes() { return R.string.menu_label; }
        @Override public List<AbstSubGroup> getGroups() { return new ArrayList<>(); }
        @Override public List<BaseSub> getQuickMenus() { return new ArrayList<>(); }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DefPref.init(app);
        // TP_CUSTOMER starts at "1", so the later check for "2" shows that the click changed it.
        DefSetting.TP_CUSTOMER = "1";
        // the login's assigned departments; the one last worked in is the second
        DefSetting.ASSIGNED_CUSTOMER_DEPARTS = UsList.of(depart("M"), depart("X"));
        // X is the second assigned department, so CD_DEPART ending as "X" shows that the last used
        // department was taken rather than the first.
        DefPref.LAST_LOGIN_CUSTOMER_DEPART.set(depart("X"));
        new ProjectManagerBuilder(app)
                .setDbHelper(new DbHelper(app, builder -> { }))
                .setAdminLayoutService(new DefaultAdminLayoutService() {
                    @Override
                    protected void setMainMenu(MenuInitializer initializer) {
                        // The arguments are the main menu, the button label, the customer type to
                        // apply, and a string. The adapter items are the label strings in the
                        // order they were added.
                        initializer.add(TestMain.LABEL, R.string.menu_btn_label, "4", "LABEL");
                        initializer.add(TestMain.WMS, R.string.menu_btn_wms, "2", "WMS");
                    }
                }).create();
    }

    /**
     * Both departments share customer H001 and differ only in CD_DEPART.
     */
    private static CustomerDepart depart(String cdDepart) {
        CustomerDepart depart = new CustomerDepart();
        depart.CD_CUSTOMER = "H001";
        depart.CD_DEPART = cdDepart;
        return depart;
    }

    @Test
    public void listsSetMainMenuAndOpensTheChosenMenu() throws Exception {
        AdminMenuActivity activity = Robolectric.buildActivity(AdminMenuActivity.class).setup().get();
        ListView list = (ListView) shadowOf(activity).getContentView();

        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.menu_btn_label), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.menu_btn_wms), list.getAdapter().getItem(1));

        // Index 1 is the WMS entry, whose customer type is "2".
        shadowOf(list).performItemClick(1);
        // Polls up to 50 times at 100 ms, about 5 s, and runs the main looper each time until the
        // activity is finishing. The assertions below run even if it never finishes.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("2", DefSetting.TP_CUSTOMER);
        assertEquals("X", DefSetting.CD_DEPART);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(TestMain.WMS, next.getSerializableExtra(MenuType.class.getName()));
    }
}
