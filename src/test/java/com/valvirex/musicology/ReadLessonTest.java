package com.valvirex.musicology;

import static com.valvirex.musicology.SolfegeTest.playRhythm;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.common.PreferencesManager;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.views.NoteView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The read lesson; reading and rhythm judging with arcade scores; which lessons send stats.
 * A lesson runs with the Choreographer paused, so its animations follow the looper clock (step);
 * its threads wait in real time.
 */
public class ReadLessonTest extends AppTest {

    static final int TITLE = android.support.v7.appcompat.R.id.alertTitle;

    @Test
    public void readLessonFromSettingsToResultRetryAndArcade() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        PreferencesManager.setNotesCount(main, 2); // stored under the picker's 10: a short lesson
        main.findViewById(R.id.read_overlay).performClick();
        idle();
        main.findViewById(R.id.notes_velocity_tv).performClick();
        pick(60);
        main.findViewById(R.id.spaces_cb).performClick();
        main.findViewById(R.id.lines_cb).performClick(); // the last one unchecked checks the other again
        View start = main.findViewById(R.id.start_btn);
        Dialog mode = register(start);
        assertTrue(text(mode, R.id.arcade_position_tv).startsWith("Rank: 0"));
        mode.findViewById(R.id.practice_btn).performClick();
        idle();
        assertEquals(8, CoinsManager.getInstance().getCoinsLeft(main));
        assertEquals(60, PreferencesManager.getNotesVelocity(main));
        assertTrue(PreferencesManager.areSpacesEnabled(main) && !PreferencesManager.areLinesEnabled(main));
        Intent lesson = shadowOf(main).getNextStartedActivity();
        ArrayList<Note> notes = (ArrayList<Note>) lesson.getSerializableExtra("notes_array");
        assertTrue(notes.stream().allMatch(n -> n.getPosition() % 2 == 1 && n.getPosition() > 6 && n.getPosition() < 14)); // spaces

        int[] before = stats("read_standard");
        MusicStaffActivity staff = startPaused(lesson).get();
        touch(key(staff, "C")); // no note under the hit area yet: a tap error
        int[] count = {0};
        Dialog result = play(staff, n -> count[0]++ == 0 ? n.getNoteName(0) : wrong(n));
        assertEquals("Lesson over", text(result, TITLE));
        assertEquals("1", text(result, R.id.note_hits_tv));
        assertEquals("1 wrong notes", text(result, R.id.note_errors_tv));
        assertEquals("1", text(result, R.id.tap_errors_tv));
        waitFor(() -> stats("read_standard")[0] == before[0] + 1);
        assertArrayEquals(new int[]{before[0] + 1, before[1], before[2] + 1, before[3] + 2}, stats("read_standard"));

        ((AlertDialog) result).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Retry
        step(50); // the paused Choreographer holds messages behind its next frame
        assertTrue(staff.isFinishing());
        shadowOf(main).receiveResult(lesson, shadowOf(staff).getResultCode(), shadowOf(staff).getResultIntent());
        idle();
        Intent retry = shadowOf(main).getNextStartedActivity();
        assertEquals(notes.get(1).getPosition(), ((ArrayList<Note>) retry.getSerializableExtra("notes_array")).get(1).getPosition());

        start.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.arcade_btn).performClick();
        idle();
        Intent arcade = shadowOf(main).getNextStartedActivity();
        assertEquals(104, arcade.getIntExtra("leaderboard_id", 0));
        assertEquals(60, ((ArrayList<Note>) arcade.getSerializableExtra("notes_array")).size());
        assertEquals(0.65f, arcade.getFloatExtra("score_difficulty_multiplier", 0), 1e-6); // 60 / 100 + spaces 0.05

        ShadowChoreographer.setPaused(false); // frames again without the clock, and the one pending
        step(50);
        main = controller.recreate().get(); // turned while the lesson runs, then a retry
        shadowOf(main).receiveResult(arcade, Activity.RESULT_OK, new Intent().putExtra("retry", true));
        idle();
        assertEquals(60, ((ArrayList<Note>) shadowOf(main).getNextStartedActivity().getSerializableExtra("notes_array")).size());
    }

    @Test
    public void readingAndRhythmJudgingWithArcadeScores() throws Exception {
        MainActivity main = startMain().get();
        ArrayList<Note> notes = new ArrayList<>(List.of(new Note(9, Note.TYPELESS), new Note(11, Note.TYPELESS), new Note(13, Note.TYPELESS)));
        Intent lesson = MusicStaffActivity.newInstance(main, MusicStaffActivity.LESSON_MODE_READ, notes, 240, 1f, 4, 4);
        MusicStaffActivity staff = startPaused(lesson.putExtra("leaderboard_id", 104).putExtra("score_difficulty_multiplier", 0.5f)).get();
        View hit = staff.findViewById(R.id.hit_area);
        touch(key(staff, "C")); // no note: -10, but the score stays at 0
        int[] expected = {0, 0}; // score, streak
        Dialog result = play(staff, n -> {
            if (n.getNotePosition() == 13) { // a wrong key: -10, and the streak is lost
                expected[0] -= 10;
                return wrong(n);
            }
            float distance = Math.abs(hit.getRight() - hit.getWidth() / 2 - (n.getX() + n.getWidth() / 2));
            expected[0] += (int) ((100 - (int) distance) * 0.5f) + expected[1]++;
            return n.getNoteName(0);
        });
        assertTrue(expected[0] > 0);
        assertEquals(expected[0] + " Score", text(result, TITLE));
        assertEquals(View.GONE, ((AlertDialog) result).getButton(DialogInterface.BUTTON_POSITIVE).getVisibility()); // no retry
        assertEquals(expected[0], best(104));

        // one-beat bars: a rest tapped, a sound missed, a sound tapped, a rest left silent, a sound
        // tapped and, last, a rest tapped; positions 0 to 5 tell them apart
        notes.clear();
        for (int i = 0; i < 6; i++) {
            notes.add(new Note(i, Note.CROTCHET, i % 3 == 0 || i == 5, true, true));
        }
        lesson = MusicStaffActivity.newInstance(main, MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM, notes, 240, 0.25f, 1, 4);
        staff = startPaused(lesson.putExtra("leaderboard_id", 111).putExtra("score_difficulty_multiplier", 0.5f)).get();
        staff.findViewById(R.id.tutorial_overlay).performClick();
        touch(staff.findViewById(R.id.rhytm_keyboard_wrapper)); // nothing under the hit area: -25, floored at 0
        View sweep = staff.findViewById(R.id.hit_area);
        expected[0] = 0;
        result = playRhythm(staff, n -> {
            int i = n.getNotePosition();
            float distance = Math.abs(sweep.getX() + sweep.getWidth() / 2 - (n.getX() + n.getWidth() / 2));
            if (i == 2 || i == 4) { // the streak: 0, then 2 (bars 2 and 3 ended well), and the silent rest
                expected[0] += (int) ((100 - (int) distance) * 0.5f) + (i == 2 ? 0 : 2 + 37 + 1);
            }
            return i != 1 && i != 3;
        });
        expected[0] = Math.max(0, expected[0] - 75); // the last rest tapped
        assertEquals(expected[0] + " Score", text(result, TITLE));
        assertEquals("3", text(result, R.id.note_hits_tv));
        assertEquals("3", text(result, R.id.errors_tv)); // 2 rests tapped, 1 sound missed
        assertEquals("1", text(result, R.id.tap_errors_tv));
        assertEquals(expected[0], best(111));
    }

    @Test
    public void onlyPlainLessonsSendStatsAndLeavingCountsASkip() throws Exception {
        MainActivity main = startMain().get();
        ((MusicologyApp) main.getApplication()).launchArenaConsole(main); // registers the player
        idle();
        String[] types = {"read_standard", "solfege_rhytm", "solfege_standard", "dictation_rhytm"};
        int[][] before = {stats(types[0]), stats(types[1]), stats(types[2]), stats(types[3])};
        // each lesson is left at once: a plain one counts a skip; a guided, arcade, challenge or
        // tutorial one, nothing
        int[] modes = {0, 1, 2, 2, 2, 2, 3};
        String[] extras = {"", "", "graphic_guide_enabled", "leaderboard_id", "challenge_id", "tutorial", ""};
        for (int i = 0; i < modes.length; i++) {
            Intent lesson = MusicStaffActivity.newInstance(main, modes[i], new ArrayList<>(List.of(new Note(9, Note.CROTCHET))), 60, 0.25f, 4, 4);
            ActivityController<MusicStaffActivity> staff = startPaused(extras[i].endsWith("_id") ? lesson.putExtra(extras[i], 1) : lesson.putExtra(extras[i], true));
            if (i == 0) {
                touch(key(staff.get(), "C")); // a tap error, counted with the skip
            }
            staff.pause();
        }
        waitFor(() -> stats(types[0])[0] > before[0][0] && stats(types[1])[0] > before[1][0] && stats(types[3])[0] > before[3][0]);
        assertArrayEquals(new int[]{before[0][0] + 1, before[0][1] + 1, before[0][2], before[0][3] + 1}, stats(types[0]));
        assertEquals(before[1][1] + 1, stats(types[1])[1]);
        assertEquals(before[3][1] + 1, stats(types[3])[1]);
        assertArrayEquals(before[2], stats(types[2]));
    }

    // helpers, also used by SolfegeTest

    /** Sets the number picker of the dialog just opened, and presses OK. */
    static void pick(int value) {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        find(d.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(value);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the mode dialog, registers through its leaderboard link and opens the dialog again. */
    static Dialog register(View start) {
        start.performClick();
        idle();
        TextView link = ShadowDialog.getLatestDialog().findViewById(R.id.arcade_position_tv);
        assertEquals("Log in to enter the leaderboard", link.getText().toString());
        link.performClick();
        idle();
        start.performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static ActivityController<MusicStaffActivity> startPaused(Intent lesson) {
        ShadowChoreographer.setPaused(true);
        ActivityController<MusicStaffActivity> staff = Robolectric.buildActivity(MusicStaffActivity.class, lesson).setup();
        step(50); // the first layout, which starts the lesson
        return staff;
    }

    static void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Steps the clock until a dialog shows, answering each note the hit area arms with keyFor's key. */
    static Dialog play(MusicStaffActivity staff, Function<NoteView, String> keyFor) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 20000;
        while (ShadowDialog.getLatestDialog() == shown) {
            assertTrue("lesson did not end", System.currentTimeMillis() < end);
            step(20);
            for (NoteView n : find(staff.findViewById(R.id.staff_container), NoteView.class)) {
                if (!n.isProjection && n.isTargettable() && n.getState() == -1) {
                    touch(key(staff, keyFor.apply(n)));
                }
            }
            Thread.sleep(1);
        }
        return ShadowDialog.getLatestDialog();
    }

    static String wrong(NoteView n) {
        return n.getNoteName(0).equals("C") ? "D" : "C";
    }

    /** The note key whose tag is the name. */
    static View key(Activity staff, String name) {
        return find(staff.findViewById(R.id.note_keyboard_left).getRootView(), View.class).stream()
                .filter(k -> name.equals(k.getTag())).findFirst().get();
    }

    static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) {
            found.add(type.cast(v));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return found;
    }

    /** Sessions, skips, hits and errors the site holds for the local player (auid 1). */
    static int[] stats(String type) {
        int[] sum = new int[4];
        try {
            URL url = new URL(SITE.getUrl() + "/admin/web/ws/getstatsforplayer?type=" + type + "&auid=1");
            JSONArray days = new org.json.JSONObject(new String(url.openStream().readAllBytes(), "UTF-8"))
                    .getJSONObject("data").getJSONArray("stats");
            for (int i = 0; i < days.length(); i++) {
                String[] keys = {"sessions", "skips", "hits", "errors"};
                for (int k = 0; k < 4; k++) {
                    sum[k] += days.getJSONObject(i).getInt(keys[k]);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sum;
    }

    /** The local player's best score on the leaderboard, as the Arena stand-in answers it. */
    static int best(int leaderboard) {
        int[] best = {-1};
        BDArenaConnector.getInstance().registerEventsObserver(new BDArenaConnectorAdapter() {
            @Override
            public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int place, BDArenaPlayerData player, int board) {
                best[0] = score;
            }
        });
        BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForPlayerWithAuid(1, leaderboard);
        step(50);
        return best[0];
    }
}
