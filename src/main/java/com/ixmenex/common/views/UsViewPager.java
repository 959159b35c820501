/*
 * Holds the page fragments in a list that also backs the pager's adapter, in insertion order. The
 * adapter is made lazily on the first add, from the Activity's fragment manager, so the view's
 * context must be an Activity; later adds only tell the adapter that the count changed.
 */
package com.ixmenex.common.views;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;

import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixmenex.common.app.AbstPageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a paging form, one fragment each, in the order they are added.
 */
public class UsViewPager extends ViewPager {

    private final List<AbstPageFragment> mPages = new ArrayList<>();
    private FragmentPagerAdapter mAdapter;

    public UsViewPager(Context context) {
        super(context);
    }

    public UsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(AbstPageFragment page) {
        mPages.add(page);
        if (mAdapter == null) {
            // The adapter reads mPages on every call, so pages added later are seen after
            // notifyDataSetChanged.
            mAdapter = new FragmentPagerAdapter(((Activity) getContext()).getFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return mPages.get(position);
                }

                @Override
                public int getCount() {
                    return mPages.size();
                }
            };
            setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    public List<AbstPageFragment> getPages() {
        // The live list the adapter reads, not a copy.
        return mPages;
    }
}
