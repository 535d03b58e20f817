/*
 * Drives MainActivity under Robolectric and checks what the home screen shows and what its buttons
 * start. Helpers read a TextView, click a view and then idle the looper, and look up the fragment
 * in the content frame; each test starts the activity with startMain() and inspects shadow state
 * such as the next started intent, the latest dialog or toast, tracker hits and the console's
 * static settings flags. Coin tests change CoinsManager's stored counts and then pause and resume
 * the controller so the menu shows the new values.
 */
package com.valvirex.musicology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.google.android.gms.analytics.Tracker;
import com.valvirex.musicology.activities.ArenaADVActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.fragments.SettingsReadFragment;
import com.valvirex.musicology.fragments.UserStatsFragment;
import com.valvirex.musicology.model.Aphorism;
import com.valvirex.musicology.utils.AphorismsManager;
import com.valvirex.musicology.utils.CoinsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The home screen, the menu, leaderboards, coins and analytics. */
public class HomeMenuTest extends AppTest {

    /**
     * Casts the view, so an id that is not a TextView throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idling after the click lets work the click posts to the main looper run before the test
     * checks the outcome.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Uses the platform fragment manager, so only fragments added there under content_frame are
     * found.
     */
    private static Object content(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void home() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain().get();
        assertEquals("v. 1.0", text(main, R.id.version_tv));
        // The expected aphorism comes from the same manager the screen uses, so the test holds for
        // whichever aphorism is chosen for the day.
        Aphorism aphorism = AphorismsManager.getInstance().getAphorismOfDay(app);
        // The text is shown wrapped in double quotes, the author as is.
        assertEquals("\"" + aphorism.getText() + "\"", text(main, R.id.aphorism_text_tv));
        assertEquals(aphorism.getAuthor(), text(main, R.id.aphorism_author_tv));
        click(main, R.id.aphorism_link_btn);
        // The link button starts an ACTION_VIEW intent whose data is the aphorism's link.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(aphorism.getLink(), link.getDataString());

        click(main, R.id.read_overlay);
        // The read overlay swaps SettingsReadFragment into the content frame and sets the action
        // bar title; going back restores home before the next step.
        assertTrue(content(main) instanceof SettingsReadFragment);
        assertEquals(app.getString(R.string.ab_read), main.getSupportActionBar().getTitle());
        main.onBackPressed();
        idle();

        // Stats need a registered player: the guest is offered the console, which registers.
        click(main, R.id.stats_btn);
        // A guest gets the register dialog instead of the stats fragment.
        assertFalse(content(main) instanceof UserStatsFragment);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.stats_register_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button registers the guest, after which the username reads "Player" and the
        // same stats button opens UserStatsFragment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Player", text(main, R.id.username_tv));
        click(main, R.id.stats_btn);
        assertTrue(content(main) instanceof UserStatsFragment);
    }

    /** The title is set again half a second after the start, unless the user has left by then. */
    @Test
    public void titleResetAfterStart() {
        MainActivity main = startMain().get();
        main.getSupportActionBar().setTitle("");
        // Idling a full second passes the half-second delay, so the delayed reset has replaced the
        // blanked title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());

        ActivityController<MainActivity> controller = startMain();
        controller.get().onBackPressed(); // closes the app at once
        controller.pause().stop().destroy();
        // The activity is destroyed before the delay runs out; the delayed work then runs against
        // it and the test only requires it to throw nothing and leave the activity finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void analyticsScreenViews() {
        MainActivity main = startMain().get();
        click(main, R.id.ear_training_overlay);
        main.onBackPressed();
        idle();
        Tracker tracker = ((MusicologyApp) main.getApplication()).getDefaultTracker();
        List<String> screens = new ArrayList<>();
        // Hits without a screen name are skipped so only screen views are compared.
        for (Map<String, String> hit : tracker.getHits()) {
            if (hit.containsKey(Tracker.KEY_SCREEN_NAME)) {
                screens.add(hit.get(Tracker.KEY_SCREEN_NAME));
            }
        }
        // One view on start, one when the ear training settings open, and home again after going
        // back.
        assertEquals(Arrays.asList("home", "eartraining_settings", "home"), screens);
    }

    /** The home leaderboard button opens the console on its leaderboard tab, the menu profile on "me". */
    @Test
    public void leaderboards() {
        MainActivity main = startMain().get();
        click(main, R.id.leaderboards_btn);
        // The flags are static, so each click overwrites what the previous one set.
        assertTrue(BDArenaUISettings.isShowLeaderboardsSection());
        assertFalse(BDArenaUISettings.isShowMeSection());
        click(main, R.id.user_profile_layout);
        assertFalse(BDArenaUISettings.isShowLeaderboardsSection());
        assertTrue(BDArenaUISettings.isShowMeSection());
    }

    @Test
    public void menuCoins() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        assertEquals("10 coins left", text(main, R.id.coins_left_tv));
        // With coins left, clicking the coins row starts nothing.
        click(main, R.id.coins_layout);
        assertNull(shadowOf(main).getNextStartedActivity());

        CoinsManager.getInstance().setCoinsLeft(app, 0);
        // The label is reread only on resume, so the pause and resume are needed after changing
        // the stored count.
        controller.pause().resume();
        assertEquals(app.getString(R.string.coins_over), text(main, R.id.coins_left_tv));
        assertEquals(app.getString(R.string.coins_left_hint_obtain), text(main, R.id.coins_left_hint_tv));
        click(main, R.id.coins_layout);
        // At zero coins with reward clips left, the coins row opens ArenaADVActivity to watch a
        // clip.
        assertEquals(ArenaADVActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        CoinsManager.getInstance().setDailyRewardClipsLeft(app, 0);
        controller.pause().resume();
        String noClips = app.getString(R.string.coins_left_hint_obtain_already);
        // The hint shows this string lowercased, while the toast below shows it as stored.
        assertEquals(noClips.toLowerCase(), text(main, R.id.coins_left_hint_tv));
        click(main, R.id.coins_layout);
        // With no coins and no clips the click starts nothing and only shows the toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(noClips, ShadowToast.getTextOfLatestToast());
    }

    /** A read lesson start spends the last coin; the next is refused and offers the clip, which rewards. */
    @Test
    public void coinsSpendRefuseReward() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = startMain().get();
        CoinsManager coins = CoinsManager.getInstance();
        coins.setCoinsLeft(app, 1);
        click(main, R.id.read_overlay);
        // Starting the lesson takes the coin before the mode dialog is answered, so the count and
        // label are already 0 while the dialog is open.
        click(main, R.id.start_btn);
        Dialog mode = ShadowDialog.getLatestDialog();
        assertEquals(0, coins.getCoinsLeft(app));
        assertEquals(app.getString(R.string.coins_over), text(main, R.id.coins_left_tv));
        mode.findViewById(R.id.practice_btn).performClick();
        idle();
        // The practice button of the mode dialog opens MusicStaffActivity.
        assertEquals(MusicStaffActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        int shown = ShadowDialog.getShownDialogs().size();
        click(main, R.id.start_btn);
        // With no coins no new dialog appears and the count stays 0; the clip activity is started
        // instead.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertEquals(0, coins.getCoinsLeft(app));
        Intent clip = shadowOf(main).getNextStartedActivity();
        assertEquals(ArenaADVActivity.class.getName(), clip.getComponent().getClassName());

        // The clip activity is built from the intent main started; after idling it has finished
        // itself, coins are back at DAILY_COINS, the clip count reads 2, and main's label shows
        // the new count without a pause and resume.
        ArenaADVActivity adv = Robolectric.buildActivity(ArenaADVActivity.class, clip).setup().get();
        idle();
        assertTrue(adv.isFinishing());
        assertEquals(CoinsManager.DAILY_COINS, coins.getCoinsLeft(app));
        assertEquals(2, coins.getDailyRewardClipsLeft(app));
        assertEquals("10 coins left", text(main, R.id.coins_left_tv));
    }
}
