/*
 * Drives the stats screen through the app. A guest tapping the stats button gets a register dialog
 * whose positive button opens the Arena console. The test then plants a leaderboard score and
 * challenge progress in the Arena connector, reopens stats and checks score, placement and
 * challenge points on pages 0 and 1. Next it uploads sessions through WSManager and, after each
 * tab click, expects the four sums to equal the values read into `before` plus everything uploaded
 * since. Finally it leaves for HomeFragment and comes back to check that score and points are
 * shown again.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.HomeFragment;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.musicology.ws.WSManagerAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** The stats section: register message, then sums of the uploaded sessions, score and points. */
public class StatsTest extends AppTest {

    /**
     * The order is sessions, skips, hits, errors; index i here matches index i of `before` and of
     * the `added` values passed to tab().
     */
    private static final int[] SUMS = {R.id.sessions_tv, R.id.skips_tv, R.id.hits_tv, R.id.errors_tv};

    @Test
    public void statsPagesSumUploadsAndShowScoreAndChallengePoints() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.stats_btn).performClick(); // a guest gets the register message
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.stats_register_message), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the Arena console
        idle();
        BDArenaConnector arena = BDArenaConnector.getInstance();
        // Score 1234 on leaderboard 104; the local player holds the only score, so the placement
        // checked below is 1.
        arena.getLeaderboardsConnector().setHighscore(1234, 104);
        // Ids 178 and 179 are read challenges and 188 is a solfege one, each worth 10 points once
        // complete, so page 0 expects 20 and page 1 expects 10.
        for (int id : new int[] {178, 179, 188}) arena.getAchievementsConnector().reportAchievement(id, 100f);
        arena.getAchievementsConnector().reportAchievement(180, 50f); // not completed: no points

        main.findViewById(R.id.stats_btn).performClick();
        idle();
        View page = page(0);
        waitFor(() -> page.findViewById(R.id.stats_container).getVisibility() == View.VISIBLE);
        // Read only after the container is visible, so the sums come from the site's answer and
        // not from an empty layout.
        int[] before = new int[4]; // what the site held already
        for (int i = 0; i < 4; i++) before[i] = Integer.parseInt(text(page, SUMS[i]));
        assertEquals("1234", text(page, R.id.leaderboard_score_tv));
        assertEquals("1", text(page, R.id.leaderboard_placement_tv));
        assertEquals("20", text(page, R.id.challenges_point_tv)); // read challenges only
        assertEquals("10", text(page(1), R.id.challenges_point_tv));

        // Each tab asks the site again: the sessions uploaded in between are added.
        upload(new Stats(0, 8, 2));
        upload(new Stats(1, 0, 3));
        // The test expects each upload to add one session and its three values to add to skips,
        // hits and errors. After (0,8,2) and (1,0,3): sessions 2, skips 0+1=1, hits 8+0=8, errors
        // 2+3=5. The same running totals are expected on every tab.
        tab(page, R.id.stats_latest_month_btn, before, 2, 1, 8, 5);
        upload(new Stats(0, 5, 0));
        tab(page, R.id.stats_overall_btn, before, 3, 1, 13, 5);
        upload(new Stats(0, 1, 1));
        tab(page, R.id.stats_latest_week_btn, before, 4, 1, 14, 6);

        // The pages are looked up again with page(0) afterwards, because the old views no longer
        // belong to the shown fragments.
        FragmentsManager.getInstance().setContentFragment(main, new HomeFragment()); // away and back:
        idle(); // the pages' views anew, with score and points asked again
        main.onBackPressed();
        idle();
        assertEquals("1234", text(page(0), R.id.leaderboard_score_tv));
        assertEquals("20", text(page(0), R.id.challenges_point_tv));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Matches the child fragment whose "page_number" argument equals `number`; the -1 default
     * keeps fragments without that argument from matching page 0.
     */
    private static View page(int number) {
        for (Fragment f : FragmentsManager.getInstance().getContentFragment().getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("page_number", -1) == number) return f.getView();
        }
        throw new AssertionError("no page " + number);
    }

    /** Picks the tab and waits for the earlier sums plus the added ones. */
    private static void tab(View page, int tab, int[] before, int... added) {
        page.findViewById(tab).performClick();
        // Polls until all four sums equal before + added and the container is visible again, so a
        // click whose answer has not arrived yet keeps waiting.
        waitFor(() -> {
            for (int i = 0; i < 4; i++) {
                if (!text(page, SUMS[i]).equals(String.valueOf(before[i] + added[i]))) return false;
            }
            return page.findViewById(R.id.stats_container).getVisibility() == View.VISIBLE;
        });
    }

    /** A read session uploaded through the app's own request, as a finished lesson does. */
    private static void upload(Stats stats) {
        // A one-element array, so the anonymous callback can set the flag that waitFor reads.
        boolean[] done = {false};
        new WSManager(new WSManagerAdapter() {
            @Override
            public void onStatsUpdated(String methodName, int status, ArrayList<Stats> list) {
                done[0] = true;
            }

            @Override
            public void onWSError(String methodName, int status, String message) {
                // Any web-service error stops the test and reports the status.
                throw new AssertionError("upload failed: " + status);
            }
        }).updateStatsForPlayer("read_standard", BDArenaConnector.getInstance().getLocalPlayerData(), stats);
        waitFor(() -> done[0]);
    }
}
