/*
 * Fills a navigation drawer with an expandable list built from a main menu's groups and reports
 * the chosen sub-menu to the host activity through NavigationDrawerCallbacks. mGroups is the one
 * list read by both click listeners and GroupAdapter, so setUp replaces its contents and notifies
 * the adapter. A group whose only sub is the group itself shows no children and is selected by a
 * group click; any other group expands to list its subs. Rows are plain TextViews made in code,
 * reused when the list offers one.
 */
package com.ixmenex.common.app;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ixmenex.common.app.menu.AbstMain;
import com.ixmenex.common.app.menu.AbstSubGroup;
import com.ixmenex.common.app.menu.BaseSub;

import java.util.ArrayList;
import java.util.List;

/**
 * 메뉴 드로어: 메인메뉴의 그룹과 서브메뉴 목록. 서브메뉴를 고르면 드로어를 닫고 Activity 에 알린다.
 * 서브메뉴가 자기 자신 하나뿐인 그룹은 그룹을 누르면 바로 선택된다.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(BaseSub menuType);
    }

    /**
     * The host activity must implement the callbacks; the cast in onAttach throws otherwise.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ExpandableListView mListView;
    /**
     * Final and shared with the adapter; only its contents change, in setUp.
     */
    private final List<AbstSubGroup> mGroups = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mListView = new ExpandableListView(getActivity());
        mListView.setBackgroundColor(Color.WHITE);
        mListView.setAdapter(new GroupAdapter());
        mListView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            AbstSubGroup group = mGroups.get(groupPosition);
            // Compared by identity: e.g. a DefSub constant lists only itself, so a click selects
            // it and returning true stops the group from expanding.
            if (group.getSubs().size() == 1 && group.getSubs().get(0) == group) {
                selectItem((BaseSub) group);
                return true;
            }
            // False lets the list expand or collapse the group as usual.
            return false;
        });
        mListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            selectItem(mGroups.get(groupPosition).getSubs().get(childPosition));
            return true;
        });
        return mListView;
    }

    /** 드로어 구성: main 의 그룹 목록 (null 이면 비어있음) */
    public void setUp(AbstMain main, int fragmentId, DrawerLayout drawerLayout) {
        // Needs onCreateView to have run, since mListView is used below; fragmentId names the
        // drawer's container view used for opening and closing.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mGroups.clear();
        // A null main leaves the drawer empty.
        if (main != null) mGroups.addAll(main.getGroups());
        ((BaseExpandableListAdapter) mListView.getExpandableListAdapter()).notifyDataSetChanged();
    }

    public void openDrawer() {
        // Requires setUp first, since mDrawerLayout and the container view are set there.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    private void selectItem(BaseSub sub) {
        // The drawer is closed before the activity is notified; both checks allow selection before
        // setUp or attach.
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(mFragmentContainerView);
        if (mCallbacks != null) mCallbacks.onNavigationDrawerItemSelected(sub);
    }

    private TextView row(View convertView, int titleRes, int iconRes, int paddingDp) {
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(getActivity());
        // Converts dp to pixels, e.g. 16dp at density 2.0 gives 32px, so a group row gets 32px
        // left and 16px on the other sides.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingDp, getResources().getDisplayMetrics());
        tv.setPadding(padding, padding / 2, padding / 2, padding / 2);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setText(titleRes);
        // Icon on the left; child rows pass 0 for no icon.
        tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        return tv;
    }

    private class GroupAdapter extends BaseExpandableListAdapter {
        @Override public int getGroupCount() { return mGroups.size(); }
        @Override public int getChildrenCount(int g) {
            List<BaseSub> subs = mGroups.get(g).getSubs();
            // Mirrors the group click rule: a group listing only itself reports 0 children so it
            // never expands.
            return subs.size() == 1 && subs.get(0) == mGroups.get(g) ? 0 : subs.size();
        }
        @Override public Object getGroup(int g) { return mGroups.get(g); }
        @Override public Object getChild(int g, int c) { return mGroups.get(g).getSubs().get(c); }
        /**
         * Ids are plain positions, matching hasStableIds returning false.
         */
        @Override public long getGroupId(int g) { return g; }
        @Override public long getChildId(int g, int c) { return c; }
        @Override public boolean hasStableIds() { return false; }
        @Override public boolean isChildSelectable(int g, int c) { return true; }

        @Override
        public View getGroupView(int g, boolean isExpanded, View convertView, ViewGroup parent) {
            AbstSubGroup group = mGroups.get(g);
            return row(convertView, group.getTitleRes(), group.getIconRes(), 16);
        }

        @Override
        public View getChildView(int g, int c, boolean isLastChild, View convertView, ViewGroup parent) {
            BaseSub sub = mGroups.get(g).getSubs().get(c);
            // Child rows use 48dp padding so they sit indented under their 16dp group rows.
            return row(convertView, sub.getTitleRes(), 0, 48);
        }
    }
}
