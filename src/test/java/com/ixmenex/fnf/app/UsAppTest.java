package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.fnf.app.menu.Main;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.app.menu.SubGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start through UsApp (the manifest's application) against the backend stand-in: the login
 * menus, the failed logins, the admin menus, the server-date check and every menu entry.
 */
@RunWith(RobolectricTestRunner.class)
public class UsAppTest {
    private static final String MOVE_FAILED = "화면 이동 중 오류가 발생했습니다.";

    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static MenuActivity menuOf(String user) throws Exception {
        return (MenuActivity) new AppRun(null).start().login(user, "1234").next().screen;
    }

    @Test
    public void theKindOfShopPicksTheLoginMenu() throws Exception {
        assertEquals(Main.SHOP, menuOf("shop01").getInitMenuType());
        assertEquals(Main.DIRECT_SHOP, menuOf("online01").getInitMenuType());
        assertEquals(Main.SHOP_PERMANENT, menuOf("perm01").getInitMenuType());
    }

    @Test
    public void aFailedLoginStaysOnTheLoginScreenAndSaysWhy() throws Exception {
        AppRun run = new AppRun(null).start();
        run.login("", "1234");
        assertTrue(AppRun.dialogShows(text(R.string.msg_req_id)));
        run.login("nobrand", "1234");
        assertEquals(text(R.string.msg_no_brand_at_login), ShadowToast.getTextOfLatestToast());
        // the stand-in answers a wrong password with HTTP 401 and its reason, which the login shows
        run.login("shop01", "wrong");
        assertTrue(AppRun.dialogShows("비밀번호가 올바르지 않습니다"));
        assertFalse(run.screen.isFinishing());
    }

    private static List<AbstMain> adminMenus() {
        List<AbstMain> mains = new ArrayList<>();
        for (DefaultAdminLayoutService.MenuItem item : ProjectManager.adminLayoutService().getMenuItems()) mains.add(item.main);
        return mains;
    }

    @Test
    public void theAdminMenuFollowsTheCustomerType() throws Exception {
        new AppRun(null).start().login("stock01", "1234").next();
        assertEquals(Arrays.asList(Main.SHOP_STOCK), adminMenus());
        new AppRun(null).start().login("master", "1234").next();
        assertEquals(Arrays.asList(Main.LABEL, Main.FACTORY, Main.FACTORY_CHN, Main.WMS, Main.SHOP, Main.DFSHOP, Main.CS), adminMenus());
        assertFalse(Main.WMS.getGroups().contains(SubGroup.CMN_KILL_TAG));
        new AppRun(null).start().login("admin", "1234").next();
        assertTrue(Main.WMS.getGroups().contains(SubGroup.CMN_KILL_TAG));
    }

    @Test
    public void aDeviceDateOtherThanTheServerDateKeepsTheFormClosed() throws Exception {
        MenuActivity menu = menuOf("shop01");
        menu.confirmReplace(Sub.SHOP_PRODUCT_INFO);
        AppRun.until(() -> true);
        assertEquals(Sub.SHOP_PRODUCT_INFO, MenuActivity.getCurrentMenuType());

        DefSetting.DM_SERVERTIME = "20000101";
        menu.confirmReplace(Sub.SHOP_SALE_REGIST);
        AppRun.until(() -> true);
        assertEquals(Sub.SHOP_PRODUCT_INFO, MenuActivity.getCurrentMenuType());
        assertTrue(AppRun.dialogShows("PDA 네트워크 시간 설정이 올바르지 않습니다."));
    }

    @Test
    public void everyEntryOfEveryMenuOpensItsFormOrRunsItsAction() throws Exception {
        MenuActivity menu = menuOf("shop01");
        List<String> failed = new ArrayList<>();
        for (Main main : Main.values()) {
            Set<BaseSub> subs = new LinkedHashSet<>(main.getQuickMenus());
            for (AbstSubGroup group : main.getGroups()) subs.addAll(group.getSubs());
            for (BaseSub sub : subs) {
                ShadowToast.reset();
                try {
                    menu.replaceFragment((MenuType) sub);
                    AppRun.until(() -> !UsAsync.isRunning());
                    boolean moveFailed = MOVE_FAILED.equals(ShadowToast.getTextOfLatestToast());
                    boolean opened = !(sub instanceof FormSub) || MenuActivity.getCurrentMenuType() == sub && menu.getFragment().isAdded();
                    // FACT_PACKING_CANCEL has no form class: the menu says the move failed
                    if (sub == Sub.FACT_PACKING_CANCEL ? !moveFailed : moveFailed || !opened) failed.add(main + "/" + sub);
                } catch (Throwable e) {
                    failed.add(main + "/" + sub + ": " + e + " at " + Arrays.stream(e.getStackTrace())
                            .filter(f -> f.getClassName().startsWith("com.ixmenex")).findFirst().orElse(null));
                }
            }
        }
        assertEquals(new ArrayList<String>(), failed);
    }
}
