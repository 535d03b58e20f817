/*
 * Runs the ear-training screens from the home list. disciplines() registers the player and opens
 * the list. open() taps a row, builds EarTrainingActivity from the Intent that was sent, waits for
 * its 49 note sounds to be queued, marks each one loaded in the shadow SoundPool, and clears the
 * played record. heard() then reports the pool indexes sounded since the last call, and steps()
 * and rotated() turn those into semitone patterns that are matched against known intervals, scales
 * and chords to choose the right buttons. Tests check the answer counters, coin spending, the help
 * drawer and piano, and the stats the site receives after leaving the screen.
 */
package com.valvirex.musicology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valvirex.musicology.activities.ArenaADVActivity;
import com.valvirex.musicology.activities.ArticleActivity;
import com.valvirex.musicology.activities.EarTrainingActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.audio.NotesManager;
import com.valvirex.musicology.utils.CoinsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ear training, from the home screen's list to the answers, coins, help and stats upload. */
public class EarTrainingTest extends AppTest {

    /**
     * Indexed by note % 12, so sound index 0 names C; the interval toast is checked against these
     * names.
     */
    private static final String[] NAMES = {"C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
    /** The right skip and quality for 0..12 semitones; 6 is answered as a diminished fifth. */
    private static final int[] SKIP = {1, 2, 2, 3, 3, 4, 5, 5, 6, 6, 7, 7, 8};
    /**
     * These sit parallel to SKIP; for example, 4 semitones means skip 3 with the major button.
     */
    private static final int[] QUALITY = {R.id.quality_perfect_btn, R.id.quality_minor_btn, R.id.quality_major_btn,
            R.id.quality_minor_btn, R.id.quality_major_btn, R.id.quality_perfect_btn, R.id.quality_diminuished_btn,
            R.id.quality_perfect_btn, R.id.quality_minor_btn, R.id.quality_major_btn, R.id.quality_minor_btn,
            R.id.quality_major_btn, R.id.quality_perfect_btn};
    /**
     * These are indexed by the rotation k at which a heard scale matches its cycle; k = 0 selects
     * Ionian.
     */
    private static final int[] MODES = {R.id.mode_ionian_btn, R.id.mode_dorian_btn, R.id.mode_phrygian_btn,
            R.id.mode_lydian_btn, R.id.mode_mixolydian_btn, R.id.mode_aeolian_btn, R.id.mode_locrian_btn};
    /**
     * These are indexed the same way for chords; k = 0 is no inversion.
     */
    private static final int[] INVERSIONS = {R.id.inversion_none_btn, R.id.inversion_first_btn,
            R.id.inversion_second_btn, R.id.inversion_third_btn};

    /**
     * Moves the main looper's clock forward by ms and runs what comes due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The home screen's ear-training list, with the player registered through the menu's console. */
    private static RecyclerView disciplines(MainActivity main) {
        click(main, R.id.user_profile_layout);
        click(main, R.id.ear_training_overlay);
        return main.findViewById(R.id.recycler_view);
    }

    /** Taps a discipline and starts the screen from the intent it sends, once its sounds are loaded. */
    private static EarTrainingActivity open(MainActivity main, RecyclerView list, int row) throws Exception {
        // getChildAt counts laid-out children, which matches the adapter position while the list
        // is unscrolled.
        list.getChildAt(row).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        EarTrainingActivity screen = Robolectric.buildActivity(EarTrainingActivity.class, intent).setup().get();
        // This reaches NotesManager's list of sound ids through reflection.
        List<?> ids = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "notesManager"), "notesIdArrayList");
        waitFor(() -> ids.size() == 49); // the loads are queued on the screen's own thread
        for (int i = 0; i < 49; i++) {
            pool(screen).notifyResourceLoaded(note(screen, i), true); // as the device reports each loaded
        }
        // The loading dialog closes only once every sound has been reported.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The result is thrown away, so the first heard() after opening sees only sounds played
        // later.
        heard(screen);
        return screen;
    }

    /**
     * The raw resources run from note_0 to note_48, which gives the 49 sounds.
     */
    private static int note(Activity screen, int i) {
        return screen.getResources().getIdentifier("note_" + i, "raw", screen.getPackageName());
    }

    private static ShadowSoundPool pool(EarTrainingActivity screen) throws Exception {
        Field managerField = EarTrainingActivity.class.getDeclaredField("notesManager");
        managerField.setAccessible(true);
        Field poolField = NotesManager.class.getDeclaredField("notesSoundPool");
        poolField.setAccessible(true);
        return shadowOf((SoundPool) poolField.get(managerField.get(screen)));
    }

    /** The notes sounded since the last call, lowest first (read from the screen's sound pool). */
    private static List<Integer> heard(EarTrainingActivity screen) throws Exception {
        ShadowSoundPool pool = pool(screen);
        List<Integer> notes = new ArrayList<>();
        // Scanning 0..48 in order yields the notes lowest first; a note played twice appears once.
        for (int i = 0; i < 49; i++) {
            if (pool.wasResourcePlayed(note(screen, i))) {
                notes.add(i);
            }
        }
        pool.clearPlayed();
        return notes;
    }

    /** Steps between the notes heard, e.g. "4,3" for a major triad. */
    private static String steps(List<Integer> notes) {
        // For example, notes [0, 4, 7] give "4,3".
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < notes.size(); i++) {
            sb.append(i > 1 ? "," : "").append(notes.get(i) - notes.get(i - 1));
        }
        return sb.toString();
    }

    /** The steps of a cycle of steps (summing to 12) started at index k, first n of them. */
    private static String rotated(int[] cycle, int k, int n) {
        // For example, the major cycle {2,2,1,2,2,2,1} at k = 1 with n = 7 gives "2,1,2,2,2,1,2",
        // which selects Dorian. The chord {4,3,5} at k = 1 with n = 2 gives "3,5", a first
        // inversion of major.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i > 0 ? "," : "").append(cycle[(k + i) % cycle.length]);
        }
        return sb.toString();
    }

    private static void answerInterval(EarTrainingActivity screen, int semitones) {
        NumberPicker picker = screen.findViewById(R.id.skip_picker);
        int old = picker.getValue();
        // NumberPicker.setValue does not call the value-change listener, so the listener is
        // invoked by hand below.
        picker.setValue(SKIP[semitones]);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, SKIP[semitones]);
        idleFor(350);
        click(screen, QUALITY[semitones]);
        click(screen, R.id.confirm_btn);
    }

    @Test
    public void intervalsAnsweredSkippedAndUploaded() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView list = disciplines(main);
        String[] difficulty = {main.getString(R.string.difficulty_intermediate), main.getString(R.string.difficulty_advanced)};
        // Rows 0 to 3 use the string resources numbered 1 to 4, and only row 0 shows the
        // intermediate difficulty.
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            int name = main.getResources().getIdentifier("ear_training_discipline_name_" + (i + 1), "string", main.getPackageName());
            assertEquals(main.getString(name), ((TextView) row.findViewById(R.id.name_tv)).getText().toString());
            int description = main.getResources().getIdentifier("ear_training_discipline_description_" + (i + 1), "string", main.getPackageName());
            assertEquals(main.getString(description), ((TextView) row.findViewById(R.id.description_tv)).getText().toString());
            assertEquals(difficulty[i == 0 ? 0 : 1], ((TextView) row.findViewById(R.id.difficulty_tv)).getText().toString());
        }
        EarTrainingActivity screen = open(main, list, 0);
        // Opening the discipline spent one coin, 10 → 9.
        assertEquals(9, CoinsManager.getInstance().getCoinsLeft(main));
        // Confirm stays invisible until something has been played.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.confirm_btn).getVisibility());

        // Melodic: the second note comes 750 ms later; a confirm in between is ignored.
        click(screen, R.id.play_btn);
        idleFor(750);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.confirm_btn).getVisibility());
        click(screen, R.id.play_btn);
        // This confirm lands before the replayed second note, so both counters stay at 0 (read
        // together as "00").
        click(screen, R.id.confirm_btn);
        idleFor(750);
        assertEquals("00", text(screen, R.id.correct_answers_tv) + text(screen, R.id.error_answers_tv));
        List<Integer> notes = heard(screen);
        // The interval in semitones is the distance between the lowest and highest sounds heard.
        int low = notes.get(0), high = notes.get(notes.size() - 1);
        answerInterval(screen, high - low);
        assertEquals("1", text(screen, R.id.correct_answers_tv));
        assertEquals(NAMES[low % 12] + " - " + NAMES[high % 12], ShadowToast.getTextOfLatestToast());

        // Harmonic: both notes at once; a wrong answer.
        click(screen, R.id.play_alt_btn);
        notes = heard(screen);
        // Adding 1 mod 13 always gives a different value in 0..12; for example, 12 becomes 0. That
        // makes the answer wrong.
        answerInterval(screen, (notes.get(notes.size() - 1) - notes.get(0) + 1) % 13);
        assertEquals("1", text(screen, R.id.error_answers_tv));

        click(screen, R.id.play_alt_btn);
        // Next without an answer counts as a skip and leaves the correct count alone.
        click(screen, R.id.next_btn);
        assertEquals("1", text(screen, R.id.skipped_answers_tv));
        assertEquals("1", text(screen, R.id.correct_answers_tv));

        // Back finishes the screen, and its stats then reach the site on another thread, so the
        // query below is retried until one session appears.
        click(screen, R.id.back_btn);
        assertTrue(screen.isFinishing());
        String query = AppTest.SITE.getUrl() + "/admin/web/ws/getstatsforplayer?type=eartraining_intervals&auid=1";
        String[] body = new String[1];
        waitFor(() -> {
            try (InputStream in = new URL(query).openStream()) {
                body[0] = new String(in.readAllBytes(), "UTF-8");
            } catch (Exception e) {
                return false;
            }
            return body[0].contains("\"sessions\":1");
        });
        assertTrue(body[0], body[0].contains("\"skips\":1,\"hits\":1,\"errors\":1"));
    }

    @Test
    public void helpArticleDrawerAndPiano() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView list = disciplines(main);
        // The info button on row 1 opens the article with help URL 2.
        list.getChildAt(1).findViewById(R.id.info_btn).performClick();
        idle();
        Activity article = Robolectric.buildActivity(ArticleActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.ear_training_discipline_helpurl_2),
                shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadedUrl());

        EarTrainingActivity screen = open(main, list, 2);
        DrawerLayout drawer = screen.findViewById(R.id.navigation_drawer);
        click(screen, R.id.help_btn);
        idleFor(1000);
        // The slide runs as the drawer is drawn.
        screen.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        // A key sounds its note, once until its 200 ms lock ends.
        View key = screen.findViewById(R.id.note_5);
        // The same down event is dispatched three times.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        for (int i = 0; i < 3; i++) {
            key.dispatchTouchEvent(down);
            // i = 0 plays sound 17. i = 1 comes with no clock moved, so it is inside the 200 ms
            // lock and nothing plays. i = 2 comes after 200 ms and plays again.
            assertEquals(i == 1 ? Arrays.asList() : Arrays.asList(17), heard(screen));
            idleFor(i * 200);
        }

        // Back first closes the drawer; the help counts once the next round is scored.
        screen.onBackPressed();
        idle();
        assertFalse(screen.isFinishing());
        click(screen, R.id.play_btn);
        // The help is counted once the round is scored by Next.
        click(screen, R.id.next_btn);
        assertEquals("1", text(screen, R.id.helps_tv));
    }

    /** Scales (type, then type and mode) and triads and sevenths (quality, with inversions) over many rounds. */
    @Test
    public void scaleAndChordAnswers() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView list = disciplines(main);
        // 100 coins covers the three discipline openings below.
        CoinsManager.getInstance().setCoinsLeft(main, 100);
        // These step cycles sit parallel to types, and the chord cycles below sit parallel to
        // qualities.
        int[][] scales = {{2, 2, 1, 2, 2, 2, 1}, {2, 1, 2, 2, 1, 3, 1}, {2, 1, 2, 2, 2, 2, 1}, {2, 2, 3, 2, 3}, {3, 2, 2, 3, 2}};
        int[] types = {R.id.type_major_btn, R.id.type_minor_armonic_btn, R.id.type_minor_melodic_btn,
                R.id.type_pentatonic_major_btn, R.id.type_pentatonic_minor_btn};
        int[][] chords = {{4, 3, 5}, {3, 4, 5}, {3, 3, 6}, {4, 4, 4}, {4, 3, 3, 2}, {4, 3, 4, 1}, {3, 4, 3, 2}, {3, 3, 4, 2}, {3, 3, 3, 3}};
        int[] qualities = {R.id.chord_major_btn, R.id.chord_minor_btn, R.id.chord_diminuished_btn, R.id.chord_augmented_btn,
                R.id.chord_base_btn, R.id.chord_major_btn, R.id.chord_minor_btn, R.id.chord_demidiminuished_btn, R.id.chord_diminuished_btn};
        // Rows 1 to 3 are used; row 1 is matched against scales and the other two against chords.
        for (int discipline = 1; discipline < 4; discipline++) {
            EarTrainingActivity screen = open(main, list, discipline);
            int rounds = 0;
            for (int round = 0; round < 20; round++) {
                // From round 10 the mode or inversion box is checked, so answers also carry a mode
                // or inversion.
                if (round == 10) {
                    // Modes for scales; inversions for chords.
                    ((CheckBox) screen.findViewById(discipline == 1 ? R.id.mode_cb : R.id.inversion_cb)).performClick();
                    idle();
                }
                click(screen, R.id.play_btn);
                // A scale's notes sound one after another and need 2700 ms; chord notes need no
                // extra time.
                idleFor(discipline == 1 ? 2700 : 0);
                String heard = steps(heard(screen));
                int answer = 0, extra = 0;
                // Every rotation k of every cycle c is tried, and the first match wins. Scales
                // compare all their steps (8 notes give 7 steps), while chords compare one step
                // fewer than the cycle length, since n notes give n − 1 steps.
                for (int k = 0; k < 7; k++) {
                    for (int c = 0; c < (discipline == 1 ? 5 : 9); c++) {
                        int[] cycle = discipline == 1 ? scales[c] : chords[c];
                        if (answer == 0 && k < cycle.length
                                && heard.equals(rotated(cycle, k, cycle.length - (discipline == 1 ? 0 : 1)))) {
                            answer = discipline == 1 ? types[c] : qualities[c];
                            extra = discipline == 1 ? MODES[k] : INVERSIONS[k];
                        }
                    }
                }
                assertTrue(heard, answer != 0);
                // Rounds 4, 9, 14 and 19 are answered wrongly.
                boolean wrong = round % 5 == 4;
                assertTrue(screen.findViewById(answer).isShown());
                click(screen, answer);
                // The mode or inversion button is clicked only when it is shown and enabled.
                if (screen.findViewById(extra).isShown() && screen.findViewById(extra).isEnabled()) {
                    click(screen, extra);
                }
                if (wrong) {
                    // The wrong type turns major into harmonic minor, swaps the two pentatonics,
                    // and turns anything else into major; for chords, minor and major are swapped.
                    int other = discipline == 1 ? (answer == types[0] ? types[1] : answer == types[3] ? types[4] : answer == types[4] ? types[3] : types[0])
                            : (answer == R.id.chord_minor_btn ? R.id.chord_major_btn : R.id.chord_minor_btn);
                    click(screen, other);
                }
                click(screen, R.id.confirm_btn);
                rounds++;
                // After n rounds, n / 5 are wrong; for example, after 5 rounds there are 4 correct
                // and 1 error, and after 20 rounds 16 and 4.
                assertEquals("round " + round + " heard " + heard, (rounds - rounds / 5) + "",
                        text(screen, R.id.correct_answers_tv));
                assertEquals(rounds / 5 + "", text(screen, R.id.error_answers_tv));
            }
            // The screen is finished before the next discipline is opened.
            screen.finish();
        }
    }

    @Test
    public void aCoinEveryTenRounds() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView list = disciplines(main);
        EarTrainingActivity screen = open(main, list, 0);
        for (int round = 1; round <= 21; round++) {
            if (round == 11) {
                CoinsManager.getInstance().setCoinsLeft(main, 0);
            }
            click(screen, R.id.play_alt_btn);
            click(screen, R.id.next_btn);
            // The opening spends one coin (9); the 10th round spends one more (8); from round 11
            // the count is set to 0.
            assertEquals(round < 10 ? 9 : round < 11 ? 8 : 0, CoinsManager.getInstance().getCoinsLeft(main));
            // The 20th round finds no coin: it is refused and the reward clip is offered.
            assertEquals((round < 20 ? round : round - 1) + "", text(screen, R.id.skipped_answers_tv));
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only round 20 offers the reward clip.
            assertEquals(round == 20, next != null && next.getComponent().getClassName().equals(ArenaADVActivity.class.getName()));
        }
        // The refusal leaves the screen open.
        assertFalse(screen.isFinishing());

        // With no coin the list opens no screen and offers the clip.
        list.getChildAt(1).performClick();
        idle();
        // With no coins, the clip is the only thing started: the next call finds the queue empty.
        assertEquals(ArenaADVActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
