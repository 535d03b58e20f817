/*
 * Shows one page of a user's practice statistics, with totals for a chosen date range, the
 * player's leaderboard placement and score, and the points earned from completed achievements, and
 * lets the shown totals be shared to Facebook as a screenshot. newInstance stores the stats type
 * and page number as arguments, and onCreate reads them back. onCreateView binds the views and
 * resolves the page's string resources. onViewCreated starts the week stats request and the arena
 * requests. Web service results arrive in WSHandler, which caches the list and calls showStats.
 * Arena results arrive in ArenaHandler, which writes the leaderboard and challenge views directly.
 */
package com.valvirex.musicology.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareButton;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.musicology.ws.WSManagerAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserStatsPagerItemFragment extends Fragment {
    private RadioGroup statsDatesGroup;
    private RadioButton statsLatestWeekBTN;
    private RadioButton statsLatestMonthBTN;
    private RadioButton statsOverallBTN;
    private ViewGroup statsContainer;
    private ViewGroup screenshotsContainer;
    private ProgressBar statsLoader;
    private TextView sessionsTV;
    private TextView skipsTV;
    private TextView hitsTV;
    private TextView errorsTV;
    private TextView lessonModeTV;
    private TextView statsDatesTV;
    private ImageView leaderboardIMG;
    private TextView leaderboardPlacementTV;
    private TextView leaderboardScoreTV;
    private ImageView challengesIMG;
    private TextView challengesPointTV;
    private ShareButton facebookShareBTN;

    /**
     * Page index chosen by newInstance; it picks the string resources resolved in onCreateView and
     * which leaderboard is queried in onViewCreated.
     */
    private int pageNumber = 0;
    /**
     * Passed unchanged to every WSManager stats request as the kind of stats to fetch.
     */
    private String statsType;

    /**
     * Resource ids resolved in onCreateView; they stay -1 until then and are used by the fetchers
     * and ArenaHandler.
     */
    private int statsTypeId = -1;
    private int statsChallengeId = -1;

    // Data variables.
    private ArrayList<Stats> itemsArrayList;

    // Handler variables.
    private WSHandler wsHandler;
    /**
     * Created at most once per fragment instance, so view recreation does not register a second
     * observer with the shared connector.
     */
    private ArenaHandler arenaHandler;

    ///////////////////////////////////////////////////////////////
    // ------------------ Constructor methods ------------------ //
    ///////////////////////////////////////////////////////////////

    public static UserStatsPagerItemFragment newInstance(String statsType, int pageNumber) {
        // Values go through setArguments rather than fields because the framework keeps a
        // fragment's arguments when it recreates the fragment, which plain fields would not
        // survive.
        UserStatsPagerItemFragment fragment = new UserStatsPagerItemFragment();

        Bundle args = new Bundle();
        args.putString("stats_type", statsType);
        args.putInt("page_number", pageNumber);

        fragment.setArguments(args);
        return fragment;
    }


    //////////////////////////////////////////////////
    // ------------------ LifeCycle ------------------ //
    //////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the parameters sent to the fragment upon its creation.
        Bundle args = getArguments();
        // getArguments is assumed non-null here, which holds when the fragment is built through
        // newInstance.
        statsType = args.getString("stats_type");
        pageNumber = args.getInt("page_number");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager_item_user_stats, container, false);

        // Initialize variables.
        statsDatesGroup = (RadioGroup) rootView.findViewById(R.id.stats_dates_group);
        statsLatestWeekBTN = (RadioButton) rootView.findViewById(R.id.stats_latest_week_btn);
        statsLatestMonthBTN = (RadioButton) rootView.findViewById(R.id.stats_latest_month_btn);
        statsOverallBTN = (RadioButton) rootView.findViewById(R.id.stats_overall_btn);
        statsContainer = (ViewGroup) rootView.findViewById(R.id.stats_container);
        screenshotsContainer = (ViewGroup) rootView.findViewById(R.id.screenshots_container);
        statsLoader = (ProgressBar) rootView.findViewById(R.id.stats_loader);
        sessionsTV = (TextView) rootView.findViewById(R.id.sessions_tv);
        skipsTV = (TextView) rootView.findViewById(R.id.skips_tv);
        hitsTV = (TextView) rootView.findViewById(R.id.hits_tv);
        errorsTV = (TextView) rootView.findViewById(R.id.errors_tv);
        lessonModeTV = (TextView) rootView.findViewById(R.id.lesson_mode_tv);
        statsDatesTV = (TextView) rootView.findViewById(R.id.stats_dates_tv);
        leaderboardIMG = (ImageView) rootView.findViewById(R.id.leaderboard_img);
        leaderboardPlacementTV = (TextView) rootView.findViewById(R.id.leaderboard_placement_tv);
        leaderboardScoreTV = (TextView) rootView.findViewById(R.id.leaderboard_score_tv);
        challengesIMG = (ImageView) rootView.findViewById(R.id.challenges_img);
        challengesPointTV = (TextView) rootView.findViewById(R.id.challenges_point_tv);
        facebookShareBTN = (ShareButton) rootView.findViewById(R.id.facebook_share_btn);

        // Initialize images.
        leaderboardIMG.setColorFilter(getResources().getColor(R.color.accent));
        challengesIMG.setColorFilter(getResources().getColor(R.color.accent));

        // Get lesson mode stats id.
        statsTypeId = getActivity().getResources().getIdentifier("stats_type_" + pageNumber, "string", getActivity().getPackageName());
        statsChallengeId = getActivity().getResources().getIdentifier("stats_challenge_" + pageNumber, "string", getActivity().getPackageName());

        // Initial label before any request completes; the fetchers later replace it with the type
        // name alone and move the range text into statsDatesTV.
        lessonModeTV.setText(getString(statsTypeId) + "\n" + getString(R.string.stats_latest_week));

        // Radio buttons click listener.
        statsDatesGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Hiding first shows the loader and disables the three buttons, so no second range
                // can be picked while a request is in flight; showStats or onWSError re-enables
                // them.
                hideStats();

                switch (checkedId) {
                    case R.id.stats_latest_week_btn:
                        getLatestWeekStats();
                        break;

                    case R.id.stats_latest_month_btn:
                        getLatestMonthStats();
                        break;

                    case R.id.stats_overall_btn:
                        getOverallStats();
                        break;
                }

            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize variables.
        wsHandler = new WSHandler();

        // Get the latest week stats if the stats items array list is null, else show loaded stats.
        if (itemsArrayList == null) {
            getLatestWeekStats();
        } else {
            showStats();
        }

        // The handler survives view recreation, so the guard means it is registered only once per
        // fragment instance. onDestroy unregisters it. Achievements and the score are requested
        // for every new view.
        if (arenaHandler == null) {
            arenaHandler = new ArenaHandler();
            BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        }
        BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();

        int leaderboardId = -1;

        // Only pages 0 and 1 have a leaderboard; any other page keeps -1 and sends no score
        // request, leaving the leaderboard views as the layout defines them.
        if (pageNumber == 0) {
            leaderboardId = SettingsReadFragment.READ_LEADERBOARD_ID;
        } else if (pageNumber == 1) {
            leaderboardId = SettingsSolfegeFragment.SOLFEGE_LEADERBOARD_ID;
        }

        if (leaderboardId != -1) BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForPlayerWithAuid(BDArenaConnector.getInstance().getLocalPlayerData().getAuid(), leaderboardId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering in onDestroy rather than onDestroyView matches the registration guard,
        // which keeps one observer for the whole fragment lifetime.
        BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
    }

    ///////////////////////////////////////////////////////////
    // ------------------ UI related methods ------------------ //
    ///////////////////////////////////////////////////////////

    private void showStats() {
        // Totals over every Stats item returned for the range; items with sessions 3 and 4 give 7
        // sessions. An empty list shows zeros for all four values.
        int sessions = 0;
        int skips = 0;
        int hits = 0;
        int errors = 0;

        // Get total items.
        for (Stats stats : itemsArrayList) {
            sessions += stats.getSessions();
            skips += stats.getSkips();
            hits += stats.getHits();
            errors += stats.getErrors();
        }

        // Set stats values.
        sessionsTV.setText(sessions + "");
        skipsTV.setText(skips + "");
        hitsTV.setText(hits + "");
        errorsTV.setText(errors + "");

        // Toggle date choices.
        toggleDateChoices(true);

        // Modify views visibility.
        statsLoader.setVisibility(View.GONE);
        statsContainer.setVisibility(View.VISIBLE);

        // Initialize Facebook.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && getView() != null) {
                    facebookShareBTN.setShareContent(takeScoreScreenshot());
                    facebookShareBTN.registerCallback(MainActivity.fbCallbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            // The reward is granted only while the daily share flag is unset: the
                            // first successful share adds 5 coins, for example 20 becomes 25, and
                            // sets the flag so later shares add nothing until it is cleared
                            // elsewhere.
                            if (!CoinsManager.getInstance().isDailyRewardShareRedeemed(getActivity())) {
                                int coins = CoinsManager.getInstance().getCoinsLeft(getActivity());
                                CoinsManager.getInstance().setCoinsLeft(getActivity(), coins + 5);
                                CoinsManager.getInstance().setDailyRewardShareRedeemed(getActivity(), true);
                                Toast.makeText(getActivity(), R.string.coins_share, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(FacebookException e) {

                        }
                    });
                }
            }
        }, 750);
    }

    /**
     * Counterpart of showStats, called before every range request from the radio listener.
     */
    private void hideStats() {
        statsContainer.setVisibility(View.GONE);
        statsLoader.setVisibility(View.VISIBLE);

        toggleDateChoices(false);
    }

    private void toggleDateChoices(boolean enable) {
        statsLatestWeekBTN.setEnabled(enable);
        statsLatestMonthBTN.setEnabled(enable);
        statsOverallBTN.setEnabled(enable);
    }

    private void getLatestWeekStats() {
        // A request goes out only for an authenticated and registered local player; otherwise no
        // request is made and neither handler callback follows.
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
            BDArenaPlayerData bdArenaPlayerData = BDArenaConnector.getInstance().getLocalPlayerData();
            // Start of the range is seven days before now, formatted by getDateForDayAgo; the end
            // label is today.
            String fromDate = getDateForDayAgo(7);

            statsDatesTV.setText(getString(R.string.stats_latest_week).toLowerCase() + "\n" + getString(R.string.to) + " " + getTodayDate());
            lessonModeTV.setText(getString(statsTypeId));

            new WSManager(wsHandler).getStatsForPlayer(statsType, bdArenaPlayerData, fromDate);
        }
    }

    private void getLatestMonthStats() {
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
            BDArenaPlayerData bdArenaPlayerData = BDArenaConnector.getInstance().getLocalPlayerData();
            // Same flow as the week request with a 30-day lower bound.
            String fromDate = getDateForDayAgo(30);

            statsDatesTV.setText(getString(R.string.stats_latest_month).toLowerCase() + "\n" + getString(R.string.to) + " " + getTodayDate());
            lessonModeTV.setText(getString(statsTypeId));

            new WSManager(wsHandler).getStatsForPlayer(statsType, bdArenaPlayerData, fromDate);
        }
    }

    private void getOverallStats() {
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
            BDArenaPlayerData bdArenaPlayerData = BDArenaConnector.getInstance().getLocalPlayerData();

            statsDatesTV.setText(getString(R.string.overall).toLowerCase() + "\n" + getString(R.string.to) + " " + getTodayDate());
            lessonModeTV.setText(getString(statsTypeId));

            // Passes null instead of a start date, unlike the week and month variants; the label
            // still ends at today.
            new WSManager(wsHandler).getStatsForPlayer(statsType, bdArenaPlayerData, null);
        }
    }

    /**
     * Formats the current moment as yyyy-MM-dd in the device's default time zone; used only for
     * the "to" part of the range labels.
     */
    public String getTodayDate() {
        String dateString;
        Date today = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateString = dateFormat.format(today);

        return dateString;
    }

    public String getDateForDayAgo(int daysAgo) {
        String dateString;
        // A day is 86,400,000 ms, which still fits in an int. Multiplying by daysAgo promotes to
        // long, so 30 days gives 2,592,000,000 ms without int overflow.
        long dayInMS = 1000 * 60 * 60 * 24;

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();

        // Whole 24-hour blocks are subtracted from the current moment and only the date part is
        // formatted, so 7 gives the calendar date seven days back at the same clock time.
        Date toRet = new Date(today.getTime() - (daysAgo * dayInMS));

        dateString = dateFormat.format(toRet);

        return dateString;
    }

    public SharePhotoContent takeScoreScreenshot() {
        // Only screenshotsContainer is captured, so the shared image holds whatever that container
        // shows, not the whole page.
        View v = screenshotsContainer;
        // The drawing cache is enabled just long enough to read it; createBitmap copies it, so the
        // photo stays valid after the cache is disabled and cleared on the next line.
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false); // clear drawing cache

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bmp)
                .build();

        // One photo per share; the result is set on the share button by the delayed runnable in
        // showStats.
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        return content;
    }

    //////////////////////////////////////////////////
    // ------------------ Inner classes ------------------ //
    //////////////////////////////////////////////////

    private class WSHandler extends WSManagerAdapter {
        @Override
        public void onStatsDidLoad(String methodName, int status, ArrayList<Stats> items) {
            // Results can arrive after the view is gone; with no view, the result is dropped and
            // itemsArrayList is not updated.
            if (getView() != null) {
                itemsArrayList = items;

                // Show loaded stats.
                showStats();
            }
        }

        @Override
        public void onWSError(String methodName, int status, String error) {
            if (getView() != null) {
                // Only the date buttons are re-enabled so another range can be tried; the loader
                // stays visible and the stats container stays hidden as hideStats left them.
                toggleDateChoices(true);
            }
        }
    }

    private class ArenaHandler extends BDArenaConnectorAdapter {
        @Override
        public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievementsArray) {
            // Sums points of achievements that are fully complete and whose title contains this
            // page's challenge string; two matching achievements worth 10 and 20 give 30, and
            // partly complete ones add nothing.
            int points = 0;

            for (BDArenaAchievementData data : achievementsArray) {
                // The match is a plain substring test against the resolved string, so the
                // challenge string must appear in the titles exactly as written.
                if (data.getPercentComplete() == 100f && data.getAchievementTitle().contains(getString(statsChallengeId))) {
                    points += data.getPoints();
                }
            }

            challengesPointTV.setText("" + points);
        }

        @Override
        public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {

        }

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int placement, BDArenaPlayerData playerData, int leaderBoardId) {
            // The page check keeps a score for another page's leaderboard from overwriting this
            // page's views; page 0 accepts only the read leaderboard and page 1 only the solfege
            // one.
            if (leaderBoardId == SettingsReadFragment.READ_LEADERBOARD_ID && pageNumber == 0) {
                leaderboardPlacementTV.setText(placement + "");
                leaderboardScoreTV.setText(score + "");
            }

            if (leaderBoardId == SettingsSolfegeFragment.SOLFEGE_LEADERBOARD_ID && pageNumber == 1) {
                leaderboardPlacementTV.setText(placement + "");
                leaderboardScoreTV.setText(score + "");
            }

        }

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int auid, int leaderBoardId, BDArenaError error) {

        }
    }
}
