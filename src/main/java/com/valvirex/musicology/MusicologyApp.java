/*
 * Sets up the app process: onCreate initializes the Arena connector and Facebook SDK, fills a
 * static map from localized screen titles to analytics screen names, and swaps in English note
 * names when the language resource is "en". Activities then call its helpers to open the Arena
 * console themed with app colors and buttons on either the me or leaderboard tab, to start a
 * reward clip screen when daily clips remain, to get one lazily created analytics tracker, and to
 * reach one shared web service handler.
 */
package com.valvirex.musicology;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.modules.BDArenaConsoleController;
import com.facebook.FacebookSdk;
import com.valvirex.musicology.activities.ArenaADVActivity;
import com.valvirex.musicology.activities.EarTrainingActivity;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.ws.WSManagerAdapter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

public class MusicologyApp extends Application {

    public static final boolean BETA = false;
    public static final boolean DEBUG = false;

    /**
     * Static and filled only in onCreate; keys are localized titles, so two equal titles would
     * keep only the later value.
     */
    public static HashMap<String, String> analyticsScreens;
    private Tracker mTracker;
    /**
     * One handler per app instance, handed out by getWsMainHandler.
     */
    private WSHandler wsMainHandler = new WSHandler();

    @Override
    public void onCreate() {
        super.onCreate();

        // Arena
        boolean runInSandbox = false;
        // The sandbox flag is passed as false, so the connector starts outside sandbox mode.
        BDArenaConnector.initializeWithAppKey(this, getString(R.string.arena_app_id), runInSandbox);
        FacebookSdk.sdkInitialize(getApplicationContext());

        // GA PAGES
        analyticsScreens = new HashMap<String, String>();
        analyticsScreens.put(getString(R.string.app_name), "home");

        //disciplines
        analyticsScreens.put(getString(R.string.ab_read), "read_settings");
        analyticsScreens.put(getString(R.string.ab_solfege), "solfege_settings");
        analyticsScreens.put(getString(R.string.ab_dictation), "dictation_settings");
        analyticsScreens.put(getString(R.string.ab_eartraining), "eartraining_settings");
        analyticsScreens.put(getString(R.string.ab_stats), "stats");
        analyticsScreens.put(getString(R.string.ab_challenges), "challenges");
        analyticsScreens.put(getString(R.string.ab_academy), "academy");

        // Training screens are keyed by title plus a suffix, so the read screen's key is its title
        // followed by "_training".
        analyticsScreens.put(getString(R.string.ab_read) + "_training", "read_training");
        analyticsScreens.put(getString(R.string.ab_solfege) + "_training_standard",
                "solfege_training_standard");
        analyticsScreens
                .put(getString(R.string.ab_solfege) + "_training_rhytm", "solfege_training_rhytm");
        analyticsScreens.put(getString(R.string.ab_dictation) + "_training_rhytm",
                "dictation_training_rhytm");

        // ear disciplines
        analyticsScreens
                .put(getString(R.string.ear_training_discipline_name_1),
                        "eartraining_training_intervals");
        analyticsScreens.put(getString(R.string.ear_training_discipline_name_2),
                "eartraining_training_scales");
        analyticsScreens.put(getString(R.string.ear_training_discipline_name_3),
                "eartraining_training_triads");
        analyticsScreens.put(getString(R.string.ear_training_discipline_name_4),
                "eartraining_training_sevenths");

        // language specific
        if (getString(R.string.lang).equals("en")) {
            Note.POSITIONS = new String[]{"E", "D", "C", "B", "A", "G", "F", "E", "D", "C", "B", "A", "G", "F", "E",
                    "D", "C", "B", "A", "G", "F"};
        }
    }

    // default arena console
    public void launchArenaConsole(Context context) {
        // Passing false opens the console on the me tab.
        launchArenaConsole(context, false);
    }

    // arena console opened on the leaderboard or on the me tab
    public void launchArenaConsole(Context context, boolean showLeaderboard) {
        BDArenaConsoleController arenaConsole = BDArenaConsoleController.getInstance();

        BDArenaUISettings.setShowMeSection(true);

        // Color settings
        BDArenaUISettings.setBackgroundResource(R.color.primary_light);
        BDArenaUISettings.setBaseColorResource(R.color.primary);
        BDArenaUISettings.setTextColorResource(R.color.primary_dark);

        // Button resources
        BDArenaUISettings.setLoginLogoutButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setEditRegisterButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setDialogConfirmButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setDialogCancelButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setAgeButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setGenderButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setPasswordEditChangeButtonResource(R.drawable.btn_primary_selector);
        BDArenaUISettings.setAvatarImageBorderColorResource(R.color.accent);

        // The two section flags are always set opposite, so the console shows exactly one of them.
        if(showLeaderboard) {
            // open on leaderboard tab
            BDArenaUISettings.setShowMeSection(false);
            BDArenaUISettings.setShowLeaderboardsSection(true);
        }else{
            // open on me tab
            BDArenaUISettings.setShowMeSection(true);
            BDArenaUISettings.setShowLeaderboardsSection(false);
        }

        // Initialize Arena Console
        arenaConsole.initArenaConsole(context);
    }

    // checks if there are daily reward clips left
    // if yes, display the arena ad
    public void playArenaClip(Context context) {
        // A player who is not authenticated gets neither the clip nor a toast.
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
            // is logged
            int dailyRewardClips = CoinsManager.getInstance().getDailyRewardClipsLeft(context);
            // With clips left the ad activity opens; with zero or fewer, the calling screen is
            // closed only when it is an EarTrainingActivity, and a hint toast is shown either way.
            if (dailyRewardClips > 0) {
                context.startActivity(new Intent(context, ArenaADVActivity.class));
            } else {
                if (context instanceof EarTrainingActivity) {
                    ((Activity) context).finish();
                }
                Toast.makeText(context, R.string.coins_left_hint_obtain_already, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create a single tracker, built lazily from the
     * global_tracker XML configuration.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public WSHandler getWsMainHandler() {
        return wsMainHandler;
    }

    /**
     * Both callbacks are empty, so errors and stats updates delivered to the shared handler have
     * no effect.
     */
    class WSHandler extends WSManagerAdapter {

        @Override
        public void onWSError(String name, int status, String errormsg) {
        }

        @Override
        public void onStatsUpdated(String name, int status, ArrayList<Stats> stats) {
        }
    }

}
