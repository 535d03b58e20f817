package com.valvirex.musicology.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.musicology.R;
import com.valvirex.musicology.adapters.UserStatsPagerAdapter;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.ws.WSConfig;

import java.util.ArrayList;

/**
 * Stats section: a pager with one page per stats type. Page n shows stats_type_n, so the types
 * follow their WSConfig order.
 */
public class UserStatsFragment extends MusicologyFragment {

    private int page = 0;

    private ViewPager statsPager;
    private UserStatsPagerAdapter statsPagerAdapter;

    public UserStatsFragment(){}

    /**
     * Create an instance of this fragment.
     * @param page Page to open first.
     * @return New instance.
     */
    public static UserStatsFragment newInstance(int page) {
        UserStatsFragment fragment = new UserStatsFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            page = args.getInt("page");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_stats, container, false);

        statsPager = (ViewPager) rootView.findViewById(R.id.stats_pager);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter keeps its pages when the view comes back from the back stack, so it is built
        // once, and only then does the pager open on the requested page.
        boolean firstCreation = statsPagerAdapter == null;

        if (firstCreation) {
            ArrayList<String> statsTypes = new ArrayList<>();
            statsTypes.add(WSConfig.STATS_READ_STANDARD);
            statsTypes.add(WSConfig.STATS_SOLFEGE_STANDARD);
            statsTypes.add(WSConfig.STATS_SOLFEGE_RHYTM);
            statsTypes.add(WSConfig.STATS_DICTATION_RHYTM);
            statsTypes.add(WSConfig.STATS_EARTRAINING_SCALES);
            statsTypes.add(WSConfig.STATS_EARTRAINING_INTERVALS);
            statsTypes.add(WSConfig.STATS_EARTRAINING_CHORDS);
            statsTypes.add(WSConfig.STATS_EARTRAINING_SEVENTHS);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                statsPagerAdapter = new UserStatsPagerAdapter(getActivity(), getChildFragmentManager(), statsTypes);
            } else {
                statsPagerAdapter = new UserStatsPagerAdapter(getActivity(), getFragmentManager(), statsTypes);
            }
        }

        statsPager.setAdapter(statsPagerAdapter);
        if (firstCreation) statsPager.setCurrentItem(page);
    }

    @Override
    public void onStart() {
        setSectionTitle(getString(R.string.ab_stats));
        super.onStart();
    }

}
