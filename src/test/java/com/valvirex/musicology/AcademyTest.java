/*
 * Drives the academy lessons and the challenges end to end. open() starts MainActivity once per
 * test through the shared controller, taps a home button and returns the list it shows. start()
 * taps a row, checks the tutorial dialog, presses Start and takes the Intent that MainActivity
 * launched. play() runs MusicStaffActivity from that Intent with the main looper's clock stepped
 * by hand, answers the result dialog and feeds the result back to MainActivity. sessions() reads
 * the player's stats from the site replacement over HTTP, so a test can check that nothing was
 * uploaded. Calls go in the order open, start, play, because each one works on the activity and
 * list that the one before left.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.valvirex.musicology.activities.ArenaADVActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.adapters.AcademyRecyclerAdapter;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.AcademyFragment;
import com.valvirex.musicology.fragments.HomeFragment;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.views.NoteView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Scanner;

/** Academy lessons and challenges, from the home buttons through MusicStaffActivity and back. */
public class AcademyTest extends AppTest {

    /**
     * This is created lazily by the first open() in each test; JUnit makes a new instance per test
     * method, so every test starts its own MainActivity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * This holds the activity that is live now. It is reassigned by open() and after a recreate,
     * and start() and play() read it for strings, results and started intents.
     */
    private MainActivity main;

    @Test
    public void academyLessonStartsFromTutorialAndRetries() throws Exception {
        // Passing true launches the Arena console first, so the player is registered before the
        // list is built.
        RecyclerView list = open(R.id.read_academy_btn, true);
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(main.getString(R.string.lesson_read_description_1), text(row(list, 0), R.id.description_tv));
        // The Intent for row 1 comes from the tutorial dialog's Start button.
        Intent intent = start(list, 1, R.string.lesson_read_tutorial_2);
        assertTrue(intent.getBooleanExtra("tutorial", false));
        // In the challenge test, one paid start leaves 9 coins, so 10 is the count before anything
        // is paid for.
        assertEquals(10, CoinsManager.getInstance().getCoinsLeft(main)); // lessons are free
        // This count is taken before playing, so any upload made during play would raise it.
        int sessions = sessions();
        // Three notes with no wrong taps end on the lesson-over dialog; its positive button makes
        // MainActivity start the lesson again.
        Intent again = play(intent, 3, 0, R.string.lesson_over, DialogInterface.BUTTON_POSITIVE);
        assertTrue(again.getBooleanExtra("tutorial", false));
        assertEquals(10, notes(again).size()); // the whole lesson again, at its own tempo
        assertEquals(25, again.getIntExtra("bpm", 0));
        assertEquals(sessions, sessions()); // a tutorial sends no stats
        // recreate() returns a new activity, and main must point at it, or shadowOf(main) would
        // read the destroyed one.
        main = controller.recreate().get(); // turned while the lesson runs, then a retry
        shadowOf(main).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("retry", true));
        idle();
        // The Intent named again never went through play(), so it still holds all ten notes, and
        // the retry started from it does too.
        assertEquals(10, notes(shadowOf(main).getNextStartedActivity()).size());

        // Back returns home; open() then reuses the running controller because it is no longer
        // null.
        main.onBackPressed();
        list = open(R.id.solfege_academy_btn, false);
        assertEquals(main.getString(R.string.lesson_solfege_description_1), text(row(list, 0), R.id.description_tv));
    }

    /** A challenge costs a coin; at most 10% errors report the achievement, 5% complete it; no stats. */
    @Test
    public void challengeCostsCoinReportsAchievementAndShowsCompleted() throws Exception {
        // The achievement is reported before the list opens, so row 1 shows its stamp while row 0,
        // whose challenge is played below, does not.
        BDArenaConnector.getInstance().getAchievementsConnector().reportAchievement(179, 100f);
        RecyclerView list = open(R.id.read_challenges_btn, true);
        assertEquals(View.GONE, stamp(list, 0));
        assertEquals(View.VISIBLE, stamp(list, 1));
        // Starting a challenge spends one coin, 10 → 9.
        Intent intent = start(list, 0, R.string.challenge_read_tutorial_1);
        assertEquals(9, CoinsManager.getInstance().getCoinsLeft(main));
        assertEquals(178, intent.getIntExtra("challenge_id", -1));
        int sessions = sessions();

        // Ten notes plus two wrong taps make 12 judgments with 2 errors, about 16.7%: that is over
        // 10%, so nothing is reported and the stamp stays hidden.
        Intent again = play(intent, 10, 2, R.string.challenge_failed, DialogInterface.BUTTON_POSITIVE); // 2 of 12
        assertEquals(View.GONE, stamp(list, 0));
        assertEquals(178, again.getIntExtra("challenge_id", -1)); // retry: no coin, no tutorial
        assertFalse(again.hasExtra("tutorial"));
        // One error in 11 judgments is about 9.1%. That is at most 10%, so the achievement is
        // reported and the stamp appears, but it is over 5%, so the challenge still fails.
        again = play(again, 10, 1, R.string.challenge_failed, DialogInterface.BUTTON_POSITIVE); // 1 of 11
        assertEquals(View.VISIBLE, stamp(list, 0));
        // Three clean notes give 0% errors, which completes the challenge; the negative button
        // starts nothing, so play() returns null.
        assertNull(play(again, 3, 0, R.string.challenge_completed, DialogInterface.BUTTON_NEGATIVE));
        // Both retries were free, so the count is still the 9 left after the first start.
        assertEquals(9, CoinsManager.getInstance().getCoinsLeft(main));
        assertEquals(sessions, sessions());

        CoinsManager.getInstance().setCoinsLeft(main, 0); // out of coins: the reward clip instead
        // With no coins, the Start button leads to ArenaADVActivity instead of the staff.
        assertEquals(ArenaADVActivity.class.getName(), start(list, 2, R.string.challenge_read_tutorial_3).getComponent().getClassName());
        // getNextStartedActivity pops the queue, so a null here means that nothing besides the
        // clip was started.
        assertNull(shadowOf(main).getNextStartedActivity());

        FragmentsManager.getInstance().setContentFragment(main, new HomeFragment()); // away and back:
        idle(); // a new view, same fragment
        main.onBackPressed();
        idle();
        // The rebuilt view still shows row 1's stamp, so the completed state outlives the
        // fragment's view.
        assertEquals(View.VISIBLE, stamp(main.findViewById(R.id.recycler_view), 1));
        main.onBackPressed(); // home: the challenges' fragment ends, and its Arena observer with it
        idle();
        // The count lives in a one-element array so that the lambda below can change it.
        int[] observers = {0};
        // Only observers whose class is nested in AcademyFragment are counted; any other observer
        // adds 0.
        BDArenaConnectorCore.getInstance().notifyObservers(o -> observers[0] += o.getClass().getEnclosingClass() == AcademyFragment.class ? 1 : 0);
        idle();
        assertEquals(0, observers[0]);
    }

    /** A label filled with its difficulty's colour stays readable, also in a view used before. */
    @Test
    public void filledDifficultyLabelsAreReadable() {
        // Registration is not needed here, because only the adapter's binding is checked.
        RecyclerView list = open(R.id.read_academy_btn, false);
        ArrayList<Lesson> lessons = new ArrayList<>();
        for (int difficulty : new int[] {0, 0, 1, 2}) {
            Lesson lesson = new Lesson();
            lesson.setDifficulty(difficulty);
            // Leaderboard id 0 marks the plain label; 104 is used for the filled ones.
            lesson.setLeaderboardId(lessons.isEmpty() ? 0 : 104); // the first one plain
            lessons.add(lesson);
        }
        AcademyRecyclerAdapter adapter = new AcademyRecyclerAdapter(lessons);
        // A single holder is bound to every lesson in turn, so each bind after the first works on
        // a view that already carries the previous lesson's colours.
        AcademyRecyclerAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
        for (int i = 0; i < lessons.size(); i++) {
            adapter.bindViewHolder(holder, i);
            TextView label = holder.difficultyTV;
            // Position 0 is the plain label, so it is skipped, and the ColorDrawable cast runs
            // only on filled labels.
            if (i > 0) assertNotEquals(((ColorDrawable) label.getBackground()).getColor(), label.getCurrentTextColor());
        }
    }

    // ---- helpers

    /** Starts the app if needed, registers the player if asked, opens a home section's list. */
    private RecyclerView open(int homeButton, boolean register) {
        // The controller is created only once per test, so a second open() in the same test reuses
        // the running app.
        if (controller == null) controller = startMain();
        main = controller.get();
        if (register) ((MusicologyApp) main.getApplication()).launchArenaConsole(main);
        idle();
        // Each click is followed by idle() so that the fragment transaction and the list's layout
        // finish before the list is read.
        main.findViewById(homeButton).performClick();
        idle();
        return main.findViewById(R.id.recycler_view);
    }

    /**
     * The row must already be laid out; otherwise the adapter position has no holder and the
     * .itemView call throws.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int stamp(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.completed_stamp).getVisibility();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * This is the decor view of whatever dialog was shown last, which after start() is the
     * tutorial dialog.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * The click handler posts work of its own, and idle() lets it run before the caller reads the
     * result.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Note> notes(Intent intent) {
        return (ArrayList<Note>) intent.getSerializableExtra("notes_array");
    }

    /** Taps a row, checks the tutorial dialog's text and presses Start. */
    private Intent start(RecyclerView list, int position, int tutorial) {
        // The tap only posts the dialog, so idle() is needed before the message can be read.
        row(list, position).performClick();
        idle();
        assertEquals(main.getString(tutorial), text(dialog(), android.R.id.message));
        button(DialogInterface.BUTTON_POSITIVE);
        // This returns null if MainActivity started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Read sessions of the local player (auid 1) on the site replacement. */
    private static int sessions() throws Exception {
        // The query asks for the read_standard stats of auid 1.
        try (InputStream in = new URL(SITE.getUrl() + "/admin/web/ws/getstatsforplayer?auid=1&type=read_standard").openStream()) {
            int sum = 0;
            // The delimiter \A makes the scanner return the whole body as one token. Splitting on
            // "sessions": leaves each count at the start of a part, and the regex cuts everything
            // from the first non-digit onward. For example, {"sessions":3,"hits":5} gives the part
            // 3,"hits":5}, which reduces to 3.
            for (String part : new Scanner(in).useDelimiter("\\A").next().split("\"sessions\":")) {
                if (Character.isDigit(part.charAt(0))) sum += Integer.parseInt(part.replaceAll("\\D.*", ""));
            }
            return sum;
        }
    }

    /**
     * Plays the intent's first notes at 300 bpm: wrong keys first, then the right key for each
     * note in the hit area (frames move only with the clock). Checks the result's title, presses
     * its button, hands the result to MainActivity and returns what that starts next.
     */
    private Intent play(Intent intent, int count, int wrongTaps, int title, int button) throws Exception {
        // Main is paused and stopped, as it would be while the staff covers it; restart() and
        // resume() below undo this.
        controller.pause().stop();
        // The caller's Intent is changed in place. The same Intent is later passed to
        // receiveResult, so it must be the one that MainActivity started.
        intent.putExtra("notes_array", new ArrayList<>(notes(intent).subList(0, count)));
        intent.putExtra("bpm", 300);
        // With the choreographer paused, animation frames advance only when the clock is moved
        // below.
        ShadowChoreographer.setPaused(true);
        MusicStaffActivity staff = Robolectric.buildActivity(MusicStaffActivity.class, intent).setup().get();
        // The loop below ends as soon as a dialog other than this one has been shown.
        Object before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < wrongTaps; i++) tap(staff.findViewById(R.id.do_btn));
        // This is a 20-second wall-clock limit on the whole loop.
        long end = System.currentTimeMillis() + 20000;
        int tapped = 0;
        while (ShadowDialog.getLatestDialog() == before) {
            assertTrue("lesson never ended", System.currentTimeMillis() < end);
            Thread.sleep(2);
            // The clock moves 10 ms per step while notes are still untapped, then 100 ms per step
            // until the result dialog appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tapped < count ? 10 : 100));
            NoteView next = null; // a tap judges the oldest note in the hit area
            for (NoteView n : noteViews(staff.findViewById(R.id.staff_container), new ArrayList<>())) {
                // A note qualifies when it is targettable and its state is still -1; of those, the
                // one with the smallest x wins.
                if (n.isTargettable() && n.getState() == -1 && (next == null || n.getX() < next.getX())) next = n;
            }
            if (next != null) {
                // The key is found through its tag, which equals the note's name for the Intent's
                // clef_mode (0 if absent).
                tap(staff.getWindow().getDecorView().findViewWithTag(next.getNoteName(intent.getIntExtra("clef_mode", 0))));
                tapped++;
            }
        }
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the frame the dialog waits for
        assertEquals(main.getString(title), text(dialog(), R.id.alertTitle));
        button(button);
        // Main is restarted before the result is delivered and resumed after it, in the order the
        // system uses when an activity returns.
        controller.restart();
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(staff).getResultIntent());
        controller.resume();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Collects every NoteView depth-first, parents before their children.
     */
    private static ArrayList<NoteView> noteViews(View v, ArrayList<NoteView> out) {
        if (v instanceof NoteView) out.add((NoteView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            noteViews(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Sends a down and an up at the same instant and at (1, 1), which the key handles as one tap.
     */
    private static void tap(View key) {
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
