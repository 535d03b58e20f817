package com.valvirex.musicology;

import static com.valvirex.musicology.ReadLessonTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.common.PreferencesManager;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.views.NoteView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Solfege, and rhythm dictation with its answer checks. */
public class SolfegeTest extends AppTest {

    @Test
    public void solfegeStandardLessonFromSettingsAndArcadeStart() throws Exception {
        MainActivity main = startMain().get();
        PreferencesManager.setBeatsCount(main, 1); // stored under the picker's 5: a one-bar lesson
        main.findViewById(R.id.solfege_overlay).performClick();
        idle();
        main.findViewById(R.id.mode_standard_btn).performClick();
        main.findViewById(R.id.graphic_guide_switch).performClick(); // a guided lesson sends no stats
        main.findViewById(R.id.bpm_tv).performClick();
        pick(120);
        main.findViewById(R.id.time_numerator_tv).performClick();
        pick(1);
        View start = main.findViewById(R.id.start_btn);
        register(start).findViewById(R.id.practice_btn).performClick();
        idle();
        assertEquals(2, PreferencesManager.getSolfegeMode(main));
        assertEquals(1, PreferencesManager.getTimeNumerator(main));
        Intent lesson = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicStaffActivity.LESSON_MODE_SOLFEGE_STANDARD, lesson.getIntExtra("lesson_mode", 0));
        assertEquals(120, lesson.getIntExtra("bpm", 0));
        int notes = ((ArrayList<Note>) lesson.getSerializableExtra("notes_array")).size();

        int[] before = stats("solfege_standard");
        MusicStaffActivity staff = startPaused(lesson).get();
        staff.findViewById(R.id.tutorial_overlay).performClick(); // the first lesson shows it first
        touch(staff.findViewById(R.id.autocorrection_btn));
        Dialog result = playRhythm(staff, n -> true);
        assertEquals("" + notes, text(result, R.id.note_hits_tv));
        assertEquals("1 self-corrections", text(result, R.id.autocorrections_tv));
        waitFor(() -> stats("solfege_standard")[2] == before[2] + notes);
        ((AlertDialog) result).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Exit
        step(50);
        assertFalse(shadowOf(staff).getResultIntent().getBooleanExtra("retry", true));

        start.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.arcade_btn).performClick();
        idle();
        Intent arcade = shadowOf(main).getNextStartedActivity();
        assertEquals(111, arcade.getIntExtra("leaderboard_id", 0));
        assertEquals(MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM, arcade.getIntExtra("lesson_mode", 0));
        assertEquals(20, ((ArrayList<Note>) arcade.getSerializableExtra("notes_array")).stream().filter(Note::isBarEnd).count());
        // 1/4 at 120 bpm: 0.1 for the quarter beat, 0.05 each from 60, 80 and 100 bpm
        assertEquals(0.25f, arcade.getFloatExtra("score_difficulty_multiplier", 0), 1e-6);
        main.findViewById(R.id.time_numerator_tv).performClick();
        pick(3);
        step(50); // the paused Choreographer holds the OK behind its next frame
        start.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.arcade_btn).performClick();
        idle();
        arcade = shadowOf(main).getNextStartedActivity();
        assertEquals(0.25f, arcade.getFloatExtra("score_difficulty_multiplier", 0), 1e-6); // 3/4 is simple too
    }

    @Test
    public void dictationBarsAnsweredAndJudged() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        main.findViewById(R.id.dictation_overlay).performClick();
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.mode_card).getVisibility());
        main.findViewById(R.id.bpm_tv).performClick();
        pick(120);
        main.findViewById(R.id.time_numerator_tv).performClick();
        pick(1);
        main.findViewById(R.id.beats_count_tv).performClick();
        pick(2);
        main.findViewById(R.id.start_btn).performClick(); // no mode dialog
        idle();
        assertEquals(5, PreferencesManager.getBeatsCount(main)); // a dictation's count is not stored
        Intent lesson = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicStaffActivity.LESSON_MODE_DICTATION_RHYTM, lesson.getIntExtra("lesson_mode", 0));
        main = controller.recreate().get(); // turned while the lesson runs, then a retry
        shadowOf(main).receiveResult(lesson, Activity.RESULT_OK, new Intent().putExtra("retry", true));
        idle();
        assertEquals(values(lesson), values(shadowOf(main).getNextStartedActivity())); // the same bars
        List<List<Float>> bars = List.of(new ArrayList<>(), new ArrayList<>());
        for (Note n : (ArrayList<Note>) lesson.getSerializableExtra("notes_array")) {
            bars.get(bars.get(0).stream().mapToDouble(v -> v).sum() < 0.25 ? 0 : 1).add(n.getValue());
        }
        MusicStaffActivity staff = startPaused(lesson).get();
        staff.findViewById(R.id.tutorial_overlay).performClick();
        View confirm = staff.findViewById(R.id.confirm_btn);
        awaitKeyboard(confirm);
        touch(staff.findViewById(R.id.minim_btn)); // longer than the 1/4 bar: left out
        touch(staff.findViewById(R.id.quaver_btn));
        touch(staff.findViewById(R.id.del_btn));
        assertEquals(0, find(staff.findViewById(R.id.answers_layout), NoteView.class).size());
        for (float value : bars.get(0)) {
            touch(staff.findViewById(value == 0.25f ? R.id.crotchet_btn : R.id.quaver_btn));
        }
        confirm.performClick();
        assertEquals("1", ((TextView) staff.findViewById(R.id.note_hits_tv)).getText().toString()); // the first bar right
        confirm.performClick(); // Next
        awaitKeyboard(confirm);
        touch(staff.findViewById(bars.get(1).size() == 1 ? R.id.quaver_btn : R.id.crotchet_btn)); // a wrong answer
        confirm.performClick();
        confirm.performClick(); // Finish
        step(50);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals("1", text(result, R.id.note_hits_tv));
        assertEquals("1", text(result, R.id.errors_tv));

        // Next, then the screen left within the bar: the bar's thread wakes to a released metronome
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ActivityController<MusicStaffActivity> again = startPaused(lesson);
        confirm = again.get().findViewById(R.id.confirm_btn);
        awaitKeyboard(confirm);
        confirm.performClick();
        confirm.performClick(); // Next
        Thread.sleep(100);
        again.pause();
        Thread.sleep(700); // past the 500 ms bar
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(List.of(), crashes);
    }

    private static List<Float> values(Intent lesson) {
        return ((ArrayList<Note>) lesson.getSerializableExtra("notes_array")).stream().map(Note::getValue).toList();
    }

    /** Steps the clock until the app's thread has played the bar and opened the answer keyboard. */
    static void awaitKeyboard(View confirm) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (confirm.getVisibility() != View.VISIBLE) {
            assertTrue("no keyboard", System.currentTimeMillis() < end);
            step(20);
            Thread.sleep(2);
        }
    }

    /**
     * Plays a rhythm lesson in step with its sheet: for each move of the sheet by the app's thread
     * (real time), the clock runs one sweep of the hit area over the first bar, tapping the notes
     * tap accepts as they meet it.
     */
    static Dialog playRhythm(MusicStaffActivity staff, Predicate<NoteView> tap) throws Exception {
        Dialog shown = ShadowDialog.getLatestDialog();
        View hit = staff.findViewById(R.id.hit_area), bar1 = staff.findViewById(R.id.bar_1_divider), bar2 = staff.findViewById(R.id.bar_2_divider);
        Intent in = staff.getIntent(); // a bar in ms, as the app counts it
        long bar = (long) (60000 / in.getIntExtra("bpm", 0) / in.getFloatExtra("bpm_reference_note", 0) * in.getIntExtra("time_numerator", 0) / in.getIntExtra("time_denominator", 0));
        long end = System.currentTimeMillis() + 20000;
        List<NoteView> notes = List.of();
        while (notes.isEmpty()) { // the sheet, printed as the app's thread starts the sweep
            assertTrue(System.currentTimeMillis() < end);
            step(20);
            notes = find(staff.findViewById(R.id.staff_container), NoteView.class);
        }
        // Robolectric lets an endless animator repeat once; the sweep runs for every bar, as on a device
        Object animations = ReflectionHelpers.callStaticMethod(Class.forName("android.animation.AnimationHandler"), "getInstance");
        for (Object a : (List<?>) ReflectionHelpers.getField(animations, "mAnimationCallbacks")) {
            if (a instanceof ObjectAnimator && ((ObjectAnimator) a).getTarget() == hit) {
                ReflectionHelpers.setField(a, "mRepeatCount", ValueAnimator.INFINITE);
            }
        }
        NoteView last = notes.stream().filter(n -> !n.isProjection).max(Comparator.comparing(View::getX)).get();
        float x0 = last.getX();
        for (int sweeps = 1; ShadowDialog.getLatestDialog() == shown; sweeps++) {
            for (long t = 0, dt; t < bar; t += dt) {
                for (NoteView n : notes) {
                    if (!n.isProjection && n.getState() == -1 && n.getX() < bar2.getX() && n.getX() + n.getWidth() >= hit.getX()
                            && n.getX() <= hit.getX() + hit.getWidth() && tap.test(n)) {
                        touch(staff.findViewById(R.id.rhytm_keyboard_wrapper));
                    }
                }
                step(dt = t + 40 > bar ? bar - t : 20); // each step holds a frame: no layout is left pending
            }
            // the app's move of the sheet for this sweep, which its thread posts in real time
            while (last.getParent() != null && Math.round((x0 - last.getX()) / (bar2.getX() - bar1.getX())) < sweeps) {
                assertTrue("lesson did not end", System.currentTimeMillis() < end);
                Thread.sleep(1);
                idle();
            }
        }
        return ShadowDialog.getLatestDialog();
    }
}
