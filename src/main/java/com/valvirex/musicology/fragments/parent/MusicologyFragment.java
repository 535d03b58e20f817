/*
 * Base fragment that, when it starts, puts its section title in the host activity's action bar
 * unless the chat frame is open. It then sends a screen-view hit to the app's analytics tracker,
 * using the screen name that MusicologyApp.analyticsScreens maps to that title.
 */
package com.valvirex.musicology.fragments.parent;

import android.app.Fragment;

import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.activities.MainActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MusicologyFragment extends Fragment
{
	/**
	 * Set this through setSectionTitle before onStart runs. It is both the toolbar title and the
	 * analytics lookup key.
	 */
	private String sectionTitle;
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if(!MainActivity.isChatFrameOpened)
			customizeToolbar();
		
		Tracker mTracker = ((MusicologyApp) this.getActivity().getApplication()).getDefaultTracker();
		mTracker.setScreenName(MusicologyApp.analyticsScreens.get(sectionTitle));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * The cast requires the host activity to be a MainActivity.
	 */
	private void customizeToolbar()
	{
		((MainActivity) getActivity()).getSupportActionBar().setTitle(sectionTitle);
	}

	public String getSectionTitle()
	{
		return sectionTitle;
	}

	public void setSectionTitle(String sectionTitle)
	{
		this.sectionTitle = sectionTitle;
	}
}
