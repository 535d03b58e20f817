/*
 * Feeds a ViewPager one UserStatsPagerItemFragment per statistic string and names each page from a
 * string resource chosen by the page's position.
 */
package com.valvirex.musicology.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.valvirex.musicology.fragments.UserStatsPagerItemFragment;

import java.util.ArrayList;

/**
 * Adapter of ViewPager listing all possible user statistics.
 */
public class UserStatsPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private ArrayList<String> itemsArrayList;

    public UserStatsPagerAdapter(Context context, FragmentManager fm, ArrayList<String> itemsArrayList) {
        super(fm);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public Fragment getItem(int position) {
        // The fragment receives both the list entry and its index, and the index also picks the
        // page title below.
        return UserStatsPagerItemFragment.newInstance(itemsArrayList.get(position), position);
    }

    @Override
    public int getCount() {
        return itemsArrayList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The resource name is built from the position, so page 2 looks up stats_type_2. Each
        // position up to getCount() - 1 needs a matching string, because getIdentifier returns 0
        // when none is found and getString then throws.
        int labelId = context.getResources().getIdentifier("stats_type_" + position, "string", context.getPackageName());
        return context.getString(labelId);
    }
}
