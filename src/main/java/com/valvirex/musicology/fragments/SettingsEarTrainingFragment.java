/*
 * Lists the ear-training disciplines in a two-column grid and, when one is tapped, opens its
 * training activity if the coin check passes, then records an analytics screen view. onCreateView
 * sets up the RecyclerView, and onViewCreated fills it from MusicologyManager. onItemClick reads
 * the same list the adapter shows, so a tapped position maps straight to its discipline.
 */
package com.valvirex.musicology.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.EarTrainingActivity;
import com.valvirex.musicology.adapters.EarTrainingRecyclerAdapter;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.EarTrainingDiscipline;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.utils.MusicologyManager;
import com.valvirex.recycler.HorizontalSpaceItemDecoration;
import com.valvirex.recycler.OnRecyclerItemClickListener;
import com.valvirex.recycler.VerticalSpaceItemDecoration;
import com.valvirex.utils.ScreenManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class SettingsEarTrainingFragment extends MusicologyFragment implements OnRecyclerItemClickListener
{
    private RecyclerView recyclerView;
    private EarTrainingRecyclerAdapter recyclerAdapter;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<EarTrainingDiscipline> disciplinesArrayList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_settings_ear_training, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        // Two columns, with items spaced 15 dp apart both horizontally and vertically, converted
        // to pixels by ScreenManager.parseDP.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // setHasFixedSize lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(ScreenManager.parseDP(15, getActivity())));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(ScreenManager.parseDP(15, getActivity())));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The adapter gets this same list, so positions reported to onItemClick index it directly.
        disciplinesArrayList = MusicologyManager.getInstance().getEarTrainingDisciplines(getActivity());
        recyclerAdapter = new EarTrainingRecyclerAdapter(disciplinesArrayList);
        // Taps on grid items come back to onItemClick.
        recyclerAdapter.setOnClickListener(this);
        recyclerView.setAdapter(recyclerAdapter);
    }

    @Override
    public void onStart()
    {
        // Sets the section title each time the fragment starts, so it is restored when the user
        // returns to this screen.
        setSectionTitle(getString(R.string.ab_eartraining));
        super.onStart();
    }

    @Override
    public void onItemClick(View view, int pos)
    {
        // The discipline opens only when the coins manager's check returns true; otherwise the
        // out-of-coins message is shown instead.
        if(CoinsManager.getInstance().checkCoinsLeftAndProceed(getActivity()))
        {
            EarTrainingDiscipline discipline = disciplinesArrayList.get(pos);
            startActivity(EarTrainingActivity.newInstance(getActivity(),discipline));

            // The screen name is looked up in MusicologyApp.analyticsScreens by the discipline's
            // name, and the screen view is sent after the activity has been started.
            Tracker mTracker = ((MusicologyApp) getActivity().getApplication()).getDefaultTracker();
            // set screen name
            mTracker.setScreenName(MusicologyApp.analyticsScreens.get(discipline.getName()));
            // send a screen view
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        else
            CoinsManager.getInstance().showCoinsOverMessage(getActivity());
    }
}
