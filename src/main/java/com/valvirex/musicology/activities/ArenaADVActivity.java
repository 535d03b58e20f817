package com.valvirex.musicology.activities;

import android.os.Bundle;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaRewardClipListener;
import com.valvirex.musicology.activities.parent.MusicologyActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.MenuFragment;
import com.valvirex.musicology.utils.CoinsManager;

/**
 * Plays the Arena reward clip. A watched clip uses one of the daily reward clips and gives the
 * daily amount of coins; the screen then finishes. MusicologyApp.playArenaClip starts it only for
 * an authenticated player with clips left.
 */
public class ArenaADVActivity extends MusicologyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BDArenaConnector.getInstance().playRewardClip(this, new BDArenaRewardClipListener() {

            @Override
            public void onClipWatched() {
                int dailyRewardClips = CoinsManager.getInstance().getDailyRewardClipsLeft(ArenaADVActivity.this);
                CoinsManager.getInstance().setDailyRewardClipsLeft(ArenaADVActivity.this, dailyRewardClips - 1);

                int coinsLeft = CoinsManager.getInstance().getCoinsLeft(ArenaADVActivity.this);
                CoinsManager.getInstance().setCoinsLeft(ArenaADVActivity.this, coinsLeft + CoinsManager.DAILY_COINS);

                // The menu may be gone with its activity; it reads the coins again when it resumes.
                MenuFragment menuFragment = FragmentsManager.getInstance().getMenuFragment();
                if (menuFragment != null && menuFragment.getView() != null)
                    menuFragment.updateCoinsLayout();

                finish();
            }

        });
    }

}
