/*
 * Supplies a ViewPager with one PostPagerItemFragment per WordpressPost, using the post titles as
 * page titles.
 */
package com.valvirex.musicology.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.text.Html;

import com.valvirex.musicology.fragments.PostPagerItemFragment;
import com.valvirex.musicology.model.WordpressPost;

import java.util.ArrayList;

/**
 * Adapter of ViewPager listing posts.
 */
public class PostsPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private ArrayList<WordpressPost> itemsArrayList;

    public PostsPagerAdapter(Context context, FragmentManager fm, ArrayList<WordpressPost> itemsArrayList) {
        super(fm);

        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call. FragmentStatePagerAdapter discards off-screen
        // fragments, so this can run again for the same position.
        return PostPagerItemFragment.newInstance(itemsArrayList.get(position));
    }

    @Override
    public int getCount() {
        return itemsArrayList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are parsed as HTML, so markup and entities in a post title show as styled text
        // rather than raw tags.
        return Html.fromHtml(itemsArrayList.get(position).getTitle());
    }
}
