/*
 * Builds a tabbed sub-menu screen: a vertical layout with a TabLayout above a UsViewPager that
 * fills the remaining height, with pages added by the subclass in settingPages. The page currently
 * shown by the pager is the only receiver of scanner input, clear requests and bottom-button
 * setup. Each of these calls goes through getCurrentPage, which returns null before the view
 * exists or when the index is out of range, and the call is then dropped. A page change clears all
 * bottom buttons, lets the new page rebuild them and re-initialises the scanner with that page's
 * filter.
 */
package com.ixmenex.common.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixmenex.common.scanner.ScannerHelper;
import com.ixmenex.common.views.UsViewPager;

import java.util.List;

/**
 * 탭으로 페이지(AbstPageFragment)를 바꾸는 서브메뉴 화면. 선택된 페이지가 하단 버튼을 구성하고
 * 스캔 입력(바코드, RFID)을 받는다.
 */
public abstract class AbstPagingableSubMenuFragment extends AbstSubMenuFragment {

    /**
     * Null until getContentView runs; both are created there and read by every routing method.
     */
    protected TabLayout mTabLayout;
    protected UsViewPager mViewPager;

    /** 탭과 페이지 구성: container.add(page) */
    protected abstract void settingPages(TabLayout tabLayout, UsViewPager container);

    @Override
    public View getContentView(LayoutInflater inflater) {
        LinearLayout layout = new LinearLayout(root);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTabLayout = new TabLayout(root);
        mViewPager = new UsViewPager(root);
        // The pager is created in code rather than inflated, so it gets a unique runtime id here.
        mViewPager.setId(View.generateViewId());
        layout.addView(mTabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the pager take all the height left under the tabs.
        layout.addView(mViewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Pages must be added before setupWithViewPager so the tabs are created from them.
        settingPages(mTabLayout, mViewPager);

        mTabLayout.setupWithViewPager(mViewPager);
        List<AbstPageFragment> pages = mViewPager.getPages();
        // Bounded by both counts so neither list is indexed past its end, e.g. 3 pages and 2 tabs
        // titles only the first two; a page without @Page keeps the tab's existing text.
        for (int i = 0; i < pages.size() && i < mTabLayout.getTabCount(); i++) {
            // @Page is @Inherited, so a subclass of an annotated page gets the same title.
            Page page = pages.get(i).getClass().getAnnotation(Page.class);
            if (page != null) mTabLayout.getTabAt(i).setText(page.titleRes());
        }
        // Fires only on later changes; the page shown first is set up in onCreateView instead.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }
        });
        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // getCurrentPage guards against a pager that was never built; this gives the initial page
        // its bottom buttons, since onPageSelected does not fire for it.
        if (getCurrentPage() != null) getCurrentPage().onInitRootFragment();
        return view;
    }

    /** 선택된 페이지로 하단 버튼과 스캐너를 다시 구성한다. */
    private void onPageChanged() {
        // Buttons of the previous page are removed first so they do not remain beside the new
        // page's buttons.
        clearBottomBtnAll();
        AbstPageFragment page = getCurrentPage();
        if (page != null) {
            page.onInitRootFragment();
            // Passes the current connection state so the page can decide whether to reconnect.
            initializeScanner(ScannerHelper.IsConnected());
        }
    }

    public AbstPageFragment getCurrentPage() {
        if (mViewPager == null) return null;
        List<AbstPageFragment> pages = mViewPager.getPages();
        int position = mViewPager.getCurrentItem();
        // Out-of-range positions give null, e.g. current item 3 with 3 pages.
        return position >= 0 && position < pages.size() ? pages.get(position) : null;
    }

    /** 페이지 클래스의 탭 사용 여부 */
    public void setEnableTab(Class<? extends AbstPageFragment> pageClass, boolean enable) {
        // Call only after getContentView, since mViewPager is read without a null check; every
        // page matching the class, subclasses included, has its tab's enabled and clickable flags
        // changed together.
        List<AbstPageFragment> pages = mViewPager.getPages();
        for (int i = 0; i < pages.size(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (pageClass.isInstance(pages.get(i)) && tab != null) {
                tab.view.setEnabled(enable);
                tab.view.setClickable(enable);
            }
        }
    }

    @Override
    public boolean initializeScanner(boolean isConnectedScanner) {
        AbstPageFragment page = getCurrentPage();
        if (page == null) return false;
        // The option comes from this screen's menu type while the EPC filter comes from the
        // current page.
        ScannerHelper.Initialize(this, getManutype().getOption(), page.usingFilter());
        return page.onInitializeScanner(isConnectedScanner);
    }

    @Override
    protected void onCustomerDepartChanged() {
        // A customer/department change clears only the currently shown page.
        clear();
    }

    @Override
    protected void clear() {
        AbstPageFragment page = getCurrentPage();
        if (page != null) page.clear();
    }

    @Override
    public void onScannerBarcode(String barcode) {
        AbstPageFragment page = getCurrentPage();
        if (page != null) page.onReadBarcode(barcode);
    }

    @Override
    public boolean onScannerRfidcode(String rfidcode) {
        AbstPageFragment page = getCurrentPage();
        // False means unhandled, including when no page is shown.
        return page != null && page.onReadRfid(rfidcode);
    }

    @Override
    public boolean onScannerRfidcodeDuvetica(String rfidcode, String tid) {
        AbstPageFragment page = getCurrentPage();
        // Only the RFID code is forwarded; tid is not passed to the page.
        return page != null && page.onReadRfidDuvetica(rfidcode);
    }
}
