/*
 * Opens MenuActivity with an intent whose extra names a test sub menu, then inspects the fragment
 * shown. Its two @ViewById fields must hold the very views found in its view. The bottom bar must
 * hold the two buttons set in onAfterViews, in order, and the top title must show the sub menu's
 * title. setUp only initialises preferences and a project with an empty database helper.
 */
package com.ixmenex.common.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.ixmenex.R;
import com.ixmenex.common.app.annotation.LayoutById;
import com.ixmenex.common.app.annotation.ViewById;
import com.ixmenex.common.app.menu.FormSub;
import com.ixmenex.common.app.menu.MenuState;
import com.ixmenex.common.app.menu.MenuType;
import com.ixmenex.common.project.ProjectManagerBuilder;
import com.ixmenex.common.project.db.DbHelper;
import com.ixmenex.common.scanner.option.AbstFormScannerOption;
import com.ixmenex.common.utils.preference.DefPref;
import com.ixmenex.common.views.UsEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * A form declared with @LayoutById/@ViewById opens in MenuActivity from its menu: its layout is
 * inflated into the sub menu frame, its fields are bound to the views of that layout, and the
 * bottom buttons it sets in onAfterViews are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityAnnotationFormTest {

    /**
     * et_barcode and urlImage are looked up again in the form's view, and the bound fields must be
     * those same objects.
     */
    @LayoutById(R.layout.form_shop_product_info)
    public static class AnnotatedForm extends AbstAnnotationSubMenuFragment {
        @ViewById(R.id.et_barcode) UsEditText mEtBarcode;
        @ViewById(R.id.urlImage) ImageView mUrlImage;

        /**
         * Buttons appear in call order, so the test expects clear at index 0 and close at index 1.
         */
        @Override
        protected void onAfterViews(View view) {
            // Clear runs the empty onCustomerDepartChanged, and close calls
            // root.replaceInitFragment.
            setBottomButton(R.string.btn_clear, v -> onCustomerDepartChanged());
            setBottomButton(R.string.btn_close, v -> root.replaceInitFragment());
        }

        /**
         * The state hooks do nothing, so the test covers only view binding, buttons and title.
         */
        @Override protected boolean saveState(JsonObject saveStateObject) { return false; }
        @Override protected void restoreState(JsonObject savedState) { }
        @Override protected void onCustomerDepartChanged() { }
    }

    /**
     * Passed as the MenuType extra. getFragmentClass and getTitleRes give what the test checks:
     * the type of the fragment shown and the text of top_title.
     */
    enum TestSub implements FormSub {
        ANNOTATED;
        @Override public Class getFragmentClass() { return AnnotatedForm.class; }
        /**
         * No scanner option is given for this form.
         */
        @Override public AbstFormScannerOption getOption() { return null; }
        @Override public String getSubmenu() { return name(); }
        @Override public MenuState state() { return MenuState.RELEASE; }
        @Override public int getTitleRes() { return R.string.shop_product_info; }
        @Override public int getIconRes() { return R.drawable.sel_menu_down; }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        DefPref.init(app);
        new ProjectManagerBuilder(app).setDbHelper(new DbHelper(app, builder -> { })).create();
    }

    @Test
    public void annotatedFormOpensWithBoundViewsAndBottomButtons() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class)
                .putExtra(MenuType.class.getName(), TestSub.ANNOTATED);
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // Runs work still queued on the main looper before the fragment is inspected.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getFragment() instanceof AnnotatedForm);
        AnnotatedForm form = (AnnotatedForm) activity.getFragment();
        View content = form.getView();
        // assertNotNull fails plainly when binding left the field unset, before assertSame
        // compares identity.
        assertNotNull(form.mEtBarcode);
        assertSame(content.findViewById(R.id.et_barcode), form.mEtBarcode);
        assertSame(content.findViewById(R.id.urlImage), form.mUrlImage);

        LinearLayout bottom = content.findViewById(R.id.submenu_bottom_btn_layout);
        // Exactly two children are expected: the buttons from onAfterViews and nothing else.
        assertEquals(2, bottom.getChildCount());
        assertEquals(activity.getString(R.string.btn_clear), ((Button) bottom.getChildAt(0)).getText().toString());
        assertEquals(activity.getString(R.string.btn_close), ((Button) bottom.getChildAt(1)).getText().toString());
        assertEquals(activity.getString(R.string.shop_product_info), ((android.widget.TextView) activity.findViewById(R.id.top_title)).getText().toString());
    }
}
