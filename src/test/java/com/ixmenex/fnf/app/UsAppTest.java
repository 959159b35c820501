/*
 * Starts the app through its application class with `AppRun` and checks what depends on the
 * logged-in user. It covers the login menu chosen by the kind of shop, failed logins, the values
 * entered from the logo, the admin menus and their departments, the idle timers and the
 * server-date check. `menuOf` logs a user in and returns the `MenuActivity` that follows. Many
 * assertions read static state such as `DefSetting` fields and the groups of `Main.WMS`, so the
 * order of logins within a test matters. The last test opens every entry of every main menu in one
 * activity and gathers all failures before asserting.
 */
package com.ixmenex.fnf.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixmenex.R;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.form.AbstForm_Def_Tablet_Sale_Regist;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.service.DefaultAdminLayoutService;
import com.ixmenex.common.utils.DefSetting;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.app.menu.Main;
import com.ixmenex.fnf.app.menu.Sub;
import com.ixmenex.fnf.app.menu.SubGroup;
import com.ixmenex.fnf.form.Form_Shop_Inventory_Regist_New;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start through UsApp (the manifest's application) against the backend stand-in: the login
 * menus, the failed logins, the logo's values, the admin menus and their departments, the idle
 * timers, the server-date check and every menu entry.
 */
@RunWith(RobolectricTestRunner.class)
public class UsAppTest {
    /**
     * The exact toast the menu shows when a move between screens fails; compared against each
     * entry's latest toast.
     */
    private static final String MOVE_FAILED = "화면 이동 중 오류가 발생했습니다.";
    /**
     * Two tags that fall on one product row; both are read in a single sale.
     */
    private static final String TAG_095_1 = "306F4759E3A0004005F5E1012004D200";
    private static final String TAG_095_2 = "306F4759E3A0004005F5E1022004D200";

    /**
     * Resolves a string resource through the running application, so messages match in whatever
     * locale it uses.
     */
    private static String text(int res) {
        return RuntimeEnvironment.getApplication().getString(res);
    }

    private static MenuActivity menuOf(String user) throws Exception {
        // Logs in with the shared password and returns the screen after `next`; the cast fails for
        // a user whose login ends anywhere but a `MenuActivity`.
        return (MenuActivity) new AppRun(null).start().login(user, "1234").next().screen;
    }

    @Test
    public void theKindOfShopPicksTheLoginMenu() throws Exception {
        // Each user's kind of shop maps to a different initial main menu.
        assertEquals(Main.SHOP, menuOf("shop01").getInitMenuType());
        assertEquals(Main.DIRECT_SHOP, menuOf("online01").getInitMenuType());
        assertEquals(Main.SHOP_PERMANENT, menuOf("perm01").getInitMenuType());
    }

    @Test
    public void aFailedLoginStaysOnTheLoginScreenAndSaysWhy() throws Exception {
        AppRun run = new AppRun(null).start();
        // An empty ID never reaches the server; a dialog asks for it.
        run.login("", "1234");
        assertTrue(AppRun.dialogShows(text(R.string.msg_req_id)));
        // A user without a brand is refused with a toast instead of a dialog.
        run.login("nobrand", "1234");
        assertEquals(text(R.string.msg_no_brand_at_login), ShadowToast.getTextOfLatestToast());
        // the stand-in answers a wrong password with HTTP 401 and its reason, which the login shows
        run.login("shop01", "wrong");
        assertTrue(AppRun.dialogShows("비밀번호가 올바르지 않습니다"));
        // After the wrong password the login activity is not finishing, so the user stays on it.
        assertFalse(run.screen.isFinishing());
    }

    private static List<AbstMain> adminMenus() {
        List<AbstMain> mains = new ArrayList<>();
        // Collects each admin layout entry's main menu in order, so lists can be compared whole.
        for (DefaultAdminLayoutService.MenuItem item : ProjectManager.adminLayoutService().getMenuItems()) mains.add(item.main);
        return mains;
    }

    @Test
    public void theAdminMenuFollowsTheCustomerType() throws Exception {
        new AppRun(null).start().login("stock01", "1234").next();
        // A stock-type customer gets only the shop stock menu.
        assertEquals(Arrays.asList(Main.SHOP_STOCK), adminMenus());
        new AppRun(null).start().login("master", "1234").next();
        // The master user gets all seven main menus, in this order.
        assertEquals(Arrays.asList(Main.LABEL, Main.FACTORY, Main.FACTORY_CHN, Main.WMS, Main.SHOP, Main.DFSHOP, Main.CS), adminMenus());
        assertFalse(Main.WMS.getGroups().contains(SubGroup.CMN_KILL_TAG));
        new AppRun(null).start().login("admin", "1234").next();
        // Logging in as admin twice must not add the kill-tag group twice to the shared WMS menu,
        // hence the frequency check of 1.
        new AppRun(null).start().login("admin", "1234").next();
        assertEquals(1, Collections.frequency(Main.WMS.getGroups(), SubGroup.CMN_KILL_TAG));
        // the shared WMS menu keeps no kill-tag group for a user the code doesn't name
        new AppRun(null).start().login("master", "1234").next();
        // The master logs in after admin, so this check proves the group added for admin is
        // removed again.
        assertFalse(Main.WMS.getGroups().contains(SubGroup.CMN_KILL_TAG));
    }

    @Test
    public void anAdminWorksInAnAssignedDepartmentOfTheMenuHePicks() throws Exception {
        // 매장 → 재고 실사 (outside-order stock taking for this customer type): a tag is read
        MenuActivity menu = AppRun.openAdminForm("stock01", R.string.menu_btn_shop, Sub.SHOP_INVENTORY_REGIST_NEW);
        Form_Shop_Inventory_Regist_New stock = (Form_Shop_Inventory_Regist_New) menu.getFragment();
        // Without a stock-taking type the read returns false and a toast names the missing type.
        assertFalse(stock.onScannerRfidcode(TAG_095_1, "")); // no stock-taking type picked yet
        assertEquals(text(R.string.msg_not_found_taking_type), ShadowToast.getTextOfLatestToast());
        // The type field's button loads the types asynchronously; the first type is picked and
        // confirmed, after which the same tag is accepted.
        AppRun.pressButton((UsEditText) stock.getView().findViewById(R.id.etInspType));
        AppRun.until(() -> !UsAsync.isRunning());
        Dialog types = ShadowDialog.getLatestDialog();
        AppRun.viewsIn(types, UsListView.class).get(0).setSelectedRow(0);
        AppRun.confirm(types);
        assertTrue(stock.onScannerRfidcode(TAG_095_1, ""));

        // 면세점 → 태블릿 판매: two tags sold and sent
        menu = AppRun.openAdminForm("master", R.string.menu_btn_dutyfreeshop, Sub.DUTYFREESHOP_SALE_REGIST);
        AbstForm_Def_Tablet_Sale_Regist sale = (AbstForm_Def_Tablet_Sale_Regist) menu.getFragment();
        // The top number is read before the send, so the sent bill can be fetched by it
        // afterwards.
        String cdBill = ((TextView) sale.getView().findViewById(R.id.top_sale_number)).getText().toString();
        // The non-short-circuit `&` makes both scans run even if the first returns false.
        assertTrue(sale.onScannerRfidcode(TAG_095_1) & sale.onScannerRfidcode(TAG_095_2));
        AppRun.press(sale.getView().getRootView(), menu.getString(R.string.btn_trans));
        AppRun.confirm(ShadowDialog.getLatestDialog());
        // Both tags count in the sent bill's total of 2.
        assertEquals(2, AppRun.sentSale(cdBill).TOTAL_QTY);
    }

    @Test
    public void aFreshLoginStartsTheIdleTimersFromTheMenusStart() throws Exception {
        MenuActivity menu = menuOf("shop01");
        // Real time passes so the timers reach their first tick, and the queued work is then run.
        Thread.sleep(200); // the timers' first tick
        AppRun.until(() -> true);
        assertFalse(AppRun.dialogShows(text(R.string.msg_dialog_auto_logout)));
        Intent next = shadowOf(menu).getNextStartedActivity();
        // No device-admin request may have been started by the idle handling.
        assertTrue(next == null || !DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(next.getAction()));
    }

    @Test
    public void theLogosValuesServeOneLoginOnly() throws Exception {
        AppRun run = new AppRun(null).start();
        ((EditText) run.screen.findViewById(R.id.login_et_id)).setText("perm01");
        ((EditText) run.screen.findViewById(R.id.login_et_password)).setText("1234");
        View logo = run.screen.findViewById(R.id.login_sub_logo);
        // A press is held on the logo for five seconds of looper time, which opens the dialog with
        // the two entry fields.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Dialog temp = ShadowDialog.getLatestDialog();
        List<UsEditText> fields = AppRun.viewsIn(temp, UsEditText.class);
        // The first field feeds `CD_DEPART` and the second `TP_CUSTOMER`, as the assertions below
        // show.
        fields.get(0).setText("X");
        fields.get(1).setText("9");
        ((AlertDialog) temp).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the login either leaves the screen or stops its async work.
        AppRun.until(() -> run.screen.isFinishing() || !UsAsync.isRunning());
        run.next();
        assertEquals("9", DefSetting.TP_CUSTOMER);
        assertEquals("X", DefSetting.CD_DEPART);

        // A fresh login of the same user brings back that user's own values, so the logo values
        // held for one login only.
        menuOf("perm01");
        assertEquals("4", DefSetting.TP_CUSTOMER);
        assertEquals("M", DefSetting.CD_DEPART);
    }

    @Test
    public void aDeviceDateOtherThanTheServerDateKeepsTheFormClosed() throws Exception {
        MenuActivity menu = menuOf("shop01");
        // While the device date matches the server date, the form opens and becomes the current
        // menu.
        menu.confirmReplace(Sub.SHOP_PRODUCT_INFO);
        AppRun.until(() -> true);
        assertEquals(Sub.SHOP_PRODUCT_INFO, MenuActivity.getCurrentMenuType());

        // A server date that differs from today's device date makes the next move refuse and
        // explain the time setting.
        DefSetting.DM_SERVERTIME = "20000101";
        menu.confirmReplace(Sub.SHOP_SALE_REGIST);
        AppRun.until(() -> true);
        // The current menu is still the product-info form, so the sale form never opened.
        assertEquals(Sub.SHOP_PRODUCT_INFO, MenuActivity.getCurrentMenuType());
        assertTrue(AppRun.dialogShows("PDA 네트워크 시간 설정이 올바르지 않습니다."));
    }

    @Test
    public void everyEntryOfEveryMenuOpensItsFormOrRunsItsAction() throws Exception {
        MenuActivity menu = menuOf("shop01");
        List<String> failed = new ArrayList<>();
        for (Main main : Main.values()) {
            // A `LinkedHashSet` lists each entry once in first-seen order, even when it is both a
            // quick menu and in a group.
            Set<BaseSub> subs = new LinkedHashSet<>(main.getQuickMenus());
            for (AbstSubGroup group : main.getGroups()) subs.addAll(group.getSubs());
            for (BaseSub sub : subs) {
                // The toast is reset so that a failure toast from an earlier entry is not counted
                // against this one.
                ShadowToast.reset();
                try {
                    menu.replaceFragment((MenuType) sub);
                    AppRun.until(() -> !UsAsync.isRunning());
                    boolean moveFailed = MOVE_FAILED.equals(ShadowToast.getTextOfLatestToast());
                    // `&&` binds tighter than `||`, so an entry that is not a form always counts
                    // as opened; a form counts only if it is current and attached.
                    boolean opened = !(sub instanceof FormSub) || MenuActivity.getCurrentMenuType() == sub && menu.getFragment().isAdded();
                    // FACT_PACKING_CANCEL has no form class: the menu says the move failed
                    if (sub == Sub.FACT_PACKING_CANCEL ? !moveFailed : moveFailed || !opened) failed.add(main + "/" + sub);
                } catch (Throwable e) {
                    // The exception and its first app frame are kept so one failing entry does not
                    // stop the loop; a frame that is not found prints as null.
                    failed.add(main + "/" + sub + ": " + e + " at " + Arrays.stream(e.getStackTrace())
                            .filter(f -> f.getClassName().startsWith("com.ixmenex")).findFirst().orElse(null));
                }
            }
        }
        // Comparing with an empty list makes a failure print every failed entry at once.
        assertEquals(new ArrayList<String>(), failed);
    }
}
