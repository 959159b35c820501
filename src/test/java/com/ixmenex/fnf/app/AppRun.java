package com.ixmenex.fnf.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ixmenex.R;
import com.ixmenex.common.app.IntroActivity;
import com.ixmenex.common.app.MenuActivity;
import com.ixmenex.common.app.menu.DefSub;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.database.EncryptedDatabase;
import com.ixmenex.common.form.DefHeader;
import com.ixmenex.common.model.Bill;
import com.ixmenex.common.project.ProjectManager;
import com.ixmenex.common.project.db.UsSQLiteHelper;
import com.ixmenex.common.utils.UsAsync;
import com.ixmenex.common.views.AbstView;
import com.ixmenex.common.views.UsDateView;
import com.ixmenex.common.views.UsEditText;
import com.ixmenex.common.views.listview.UsListView;
import com.ixmenex.fnf.webservice.Rest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

/**
 * Runs the app under Robolectric as a user does: the backend stand-in, the launcher, each screen
 * the app opens next, the login form; a PNG of each screen (and dialog) it reaches goes to
 * target/start.
 */
final class AppRun {
    private static Backend backend;
    /** where screenshots go; null: none */
    private final File dir;
    Activity screen;
    private Dialog lastDialog;
    private int shots;

    AppRun(File dir) throws IOException {
        this.dir = dir;
        if (backend == null) backend = Backend.startForApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // a device has an ANDROID_ID; the login sends it when the device has no serial number
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
    }

    /** Runs the main looper while the app's background work goes on, until cond holds (20 s at most). */
    static boolean until(BooleanSupplier cond) {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /** Opens the launcher, then the screens it leads to up to the login. */
    AppRun start() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
        return next();
    }

    /** Waits for the screen the app opens next and opens it (system screens it asks for are passed over). */
    AppRun next() throws Exception {
        Intent[] intent = new Intent[1];
        until(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && intent[0].getComponent() != null);
        assertNotNull("no next screen after " + screen.getClass().getSimpleName(), intent[0]);
        return open(intent[0]);
    }

    @SuppressWarnings("unchecked")
    private AppRun open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        until(() -> true);
        return shot();
    }

    /** Types id and password into the login screen, presses login and waits for the answer. */
    AppRun login(String id, String password) {
        ((EditText) screen.findViewById(R.id.login_et_id)).setText(id);
        ((EditText) screen.findViewById(R.id.login_et_password)).setText(password);
        screen.findViewById(R.id.login_btn_login).performClick();
        until(() -> screen.isFinishing() || !UsAsync.isRunning());
        return shot();
    }

    /** Screenshots the current screen, and a dialog that showed since the last one. */
    AppRun shot() {
        until(() -> true);
        save(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), "dialog");
        }
        lastDialog = dialog;
        return this;
    }

    /** The latest dialog, if it is showing and shows the text. */
    static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text);
    }

    static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Logs shop01 in and opens the menu entry, waiting for its start-up work. The encrypted
     * connection (a static, once a process on a device) is pointed at this run's data.db first.
     */
    static MenuActivity openForm(MenuType sub) throws Exception {
        return openForm((MenuActivity) new AppRun(null).start().login("shop01", "1234").next().screen, sub);
    }

    /** Logs the admin user in, picks the admin menu's entry of that title and opens its menu entry. */
    static MenuActivity openAdminForm(String user, int title, MenuType sub) throws Exception {
        AppRun run = new AppRun(null).start().login(user, "1234").next();
        ListView list = viewsIn(run.screen.getWindow().getDecorView(), ListView.class).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (run.screen.getString(title).equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
        }
        return openForm((MenuActivity) run.next().screen, sub);
    }

    private static MenuActivity openForm(MenuActivity menu, MenuType sub) {
        UsSQLiteHelper data = ProjectManager.dbHelper().findDbByDbName("data.db");
        EncryptedDatabase.replaceEncryptionDatabase(data);
        EncryptedDatabase.getEncDbObj(data).initializeAttachDatabases();
        menu.replaceFragment(sub);
        until(() -> !UsAsync.isRunning());
        return menu;
    }

    /** Searches the box number in the form's box dialog (its date button), loads it and returns the dialog's list. */
    static UsListView searchBox(View form, String box) {
        pressButton((UsDateView) form.findViewById(R.id.dv_bill));
        until(() -> true);
        Dialog boxes = ShadowDialog.getLatestDialog();
        UsEditText number = viewsIn(boxes, UsEditText.class).get(0);
        number.setText(box);
        pressButton(number);
        until(() -> !UsAsync.isRunning());
        UsListView list = viewsIn(boxes, UsListView.class).get(0);
        ((AlertDialog) boxes).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        return list;
    }

    /** Opens the to-shop list of the RT delivery, picks the shop and waits for its sent bills. */
    static void pickShop(UsEditText toShop, String shop) {
        pressButton(toShop);
        until(() -> !UsAsync.isRunning());
        Dialog shops = ShadowDialog.getLatestDialog();
        UsListView list = viewsIn(shops, UsListView.class).get(0);
        list.setSelectedRow(list.row(DefHeader.CD_TSHOP, shop));
        confirm(shops);
    }

    /** The duty-free sale of today that the server holds under the bill number. */
    static Bill sentSale(String cdBill) throws Exception {
        String today = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.KOREA).format(new java.util.Date());
        for (Bill bill : Rest.USUNG_DUTYFREE.dfShop_slae_getTransList(today, today).execute().body()) {
            if (cdBill.equals(bill.CD_BILL)) return bill;
        }
        throw new AssertionError("sale " + cdBill + " not on the server");
    }

    /** Opens the transmission and, in it, the popup of the work's unsent bills (its unsent count pressed). */
    static Dialog unsentWorks(MenuActivity menu, int workName) {
        menu.replaceFragment(DefSub.CMN_DATA_TRANS);
        until(() -> !UsAsync.isRunning());
        UsListView works = viewsIn(menu.getFragment().getView(), UsListView.class).get(0);
        ListView rows = viewsIn(works, ListView.class).get(0);
        View row = rows.getAdapter().getView(works.rows().indexOf(works.row(DefHeader.TP_WORK, menu.getString(workName))), null, rows);
        viewsIn(row, TextView.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick(); // the unsent count
        Dialog popup = ShadowDialog.getLatestDialog();
        until(() -> !UsAsync.isRunning());
        return popup;
    }

    /** The views of the type in the view's tree, in order. */
    static <T extends View> List<T> viewsIn(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(viewsIn(((ViewGroup) view).getChildAt(i), type));
        }
        return found;
    }

    /** The views of the type in the dialog. */
    static <T extends View> List<T> viewsIn(Dialog dialog, Class<T> type) {
        return viewsIn(dialog.getWindow().getDecorView(), type);
    }

    /** Clicks the buttons (text views) under root that show the text. */
    static void press(View root, String text) {
        for (TextView button : viewsIn(root, TextView.class)) {
            if (button.getText().toString().equals(text)) button.performClick();
        }
        until(() -> true);
    }

    /** Presses the field's side button as a user does: it must show. */
    static void pressButton(AbstView field) {
        List<ImageButton> buttons = viewsIn(field, ImageButton.class);
        ImageButton button = buttons.get(buttons.size() - 1);
        assertTrue("the side button of " + field.getTitle() + " doesn't show", button.isShown());
        button.performClick();
    }

    /** Presses OK on the dialog and waits for the work it starts. */
    static void confirm(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !UsAsync.isRunning());
    }

    private void save(View view, String name) {
        if (dir == null) return;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
