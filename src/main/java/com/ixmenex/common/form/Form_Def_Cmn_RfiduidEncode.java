/*
 * Hosts the RFID UID encode pages as a paged sub-menu with its tab strip hidden, and adds the
 * Exist page as its only page. FormListener flags decide whether the Exist and Discard tabs stay
 * enabled, and the default listener leaves both enabled.
 */
package com.ixmenex.common.form;

import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.ixmenex.common.app.AbstPagingableSubMenuFragment;
import com.ixmenex.common.app.DefaultForm;
import com.ixmenex.common.views.UsViewPager;

public class Form_Def_Cmn_RfiduidEncode extends AbstPagingableSubMenuFragment implements DefaultForm<Form_Def_Cmn_RfiduidEncode.FormListener> {

    @Override
    public FormListener getDefaultInstatnt() {
        // An empty anonymous listener keeps every default, so useExist and useDiscard both return
        // true.
        return new FormListener() {};
    }

    @Override
    public Class<FormListener> getDefaultFormListenerClass() {
        return FormListener.class;
    }

    @Override
    protected void onAfterViews(View fragmentContainersView) {
        // A tab is disabled only when its flag returns false.
        if (!onDefault().useExist()) {
            setEnableTab(Form_Def_Cmn_RfiduidEncode_Exist.class, false);
        }
        if (!onDefault().useDiscard()) {
            setEnableTab(Form_Def_Cmn_RfiduidEncode_Discard.class, false);
        }
    }

    @Override
    protected void settingPages(TabLayout tabment, UsViewPager container) {
        tabment.setVisibility(View.GONE);
        container.add(new Form_Def_Cmn_RfiduidEncode_Exist().setRootFrag(this));
    }

    public interface FormListener extends DefaultFormListener {

        default boolean useExist() { return true;}

        default boolean useDiscard() { return true;}
    }
}
