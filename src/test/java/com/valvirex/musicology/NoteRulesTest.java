/*
 * Checks Note's duration arithmetic, position limits and names, NoteView's clef-dependent names,
 * and the lessons MusicologyManager generates or loads. The random-lesson cases loop over
 * combinations of their settings and check every note produced, while the bars helper walks a
 * lesson summing note values to prove its bar-start and bar-end flags fall exactly on bar lengths
 * of the time signature.
 */
package com.valvirex.musicology;

import static org.junit.Assert.*;

import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.utils.MusicologyManager;
import com.valvirex.musicology.views.NoteView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The note rules: values, positions and names, and the lessons MusicologyManager builds. */
public class NoteRulesTest extends AppTest {

    /**
     * The manager is a singleton, so every test here works on the same instance.
     */
    private final MusicologyManager manager = MusicologyManager.getInstance();

    @Test
    public void noteValuesAndPositions() {
        // Values are fractions of a whole note: a crotchet is 0.25, and the leading true dots it,
        // adding half to give 0.375.
        assertEquals(0.25f, new Note(9, Note.CROTCHET).getValue(), 0);
        assertEquals(0.375f, new Note(true, 9, Note.CROTCHET).getValue(), 0);
        Note dotted = new Note(true, 9, Note.MINIM, true, true);
        // A dotted minim is 0.5 + 0.25 = 0.75.
        assertEquals(0.75f, dotted.getValue(), 0);
        dotted.setDotted(true); // a second dot adds half again
        // The second dot multiplies the current value by 1.5: 0.75 × 1.5 = 1.125.
        assertEquals(1.125f, dotted.getValue(), 0);
        float triplet = 0; // three notes in the time of a crotchet, whatever their own value
        for (int i = 0; i < 3; i++) {
            Note n = new Note(9, i == 2 ? Note.QUAVER : Note.CROTCHET);
            // Only the first note is marked as the group start; the three values must total 0.25
            // even with a quaver mixed in, so group membership rather than each note's type sets
            // the value.
            n.setInChromeTripletGroup(true, i == 0);
            triplet += n.getValue();
        }
        assertEquals(0.25f, triplet, 0);
        Note tuplet = new Note(9, Note.CROTCHET);
        tuplet.setInChromeTupletGroup(true);
        // A crotchet in a tuplet group counts three quarters of its value: 0.25 × 0.75 = 0.1875.
        assertEquals(0.1875f, tuplet.getValue(), 0);
        // positions run from the top (0) down to 20, lines on even ones; English names here
        assertEquals("E", new Note(0, Note.TYPELESS).getName());
        assertEquals("B", new Note(10, Note.TYPELESS).getName()); // the staff's middle line
        assertEquals("F", new Note(20, Note.TYPELESS).getName());
        // Out-of-range positions and unknown type strings are not checked up front; they fail with
        // these exceptions from inside the constructor.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new Note(21, Note.CROTCHET));
        assertThrows(NullPointerException.class, () -> new Note(9, "breve"));
    }

    @Test
    public void bassClefNamesARowAsTrebleNamesTheRowTwoHigher() {
        String[] treble = {"E", "D", "B", "F"}, bass = {"G", "F", "D", "A"};
        int[] positions = {0, 1, 10, 20};
        for (int i = 0; i < positions.length; i++) {
            NoteView note = new NoteView(RuntimeEnvironment.getApplication(), new Note(positions[i], Note.CROTCHET));
            // Each bass name is the treble name two letters up: E to G, D to F, B to D, F to A.
            assertEquals(treble[i], note.getNoteName(MusicStaffActivity.CLEF_VIOLIN));
            assertEquals(bass[i], note.getNoteName(MusicStaffActivity.CLEF_BASS));
        }
        assertNull(new NoteView(RuntimeEnvironment.getApplication()).getProjection().getDrawable()); // as a layout makes it: no note yet
    }

    @Test
    public void randomLessonsKeepToTheirSettingsAndFixedLessonsAreWhole() {
        // Rows cycle through spaces only, lines only and both, and i > 2 repeats them with cuts
        // on.
        boolean[][] rows = {{true, false}, {false, true}, {true, true}}; // spaces, lines
        for (int i = 0; i < 6; i++) {
            boolean spaces = rows[i % 3][0], lines = rows[i % 3][1], cuts = i > 2;
            for (Note n : manager.generateRandomRead(300, 40, spaces, lines, cuts).getNotesArrayList()) {
                int p = n.getPosition();
                // Without cuts positions stay within 6 to 14, with cuts within 0 to 20; odd
                // positions are spaces and even ones lines.
                assertTrue(p >= (cuts ? 0 : 6) && p <= (cuts ? 20 : 14) && (lines || p % 2 == 1) && (spaces || p % 2 == 0));
            }
        }
        int[][] times = {{2, 2}, {3, 4}, {4, 4}, {5, 4}, {1, 4}, {6, 8}, {9, 8}, {3, 8}};
        float[] beats = {0.5f, 0.25f, 0.25f, 0.25f, 0.25f, 0.375f, 0.375f, 0.125f};
        for (int t = 0; t < times.length; t++) {
            for (int flags = 0; flags < 64; flags++) {
                // Bits 0 to 4 of flags feed five booleans, the first argument cycles 1 to 3, and
                // the last boolean is true for the first 32 values, giving 64 lessons per time
                // signature.
                Lesson lesson = manager.generateRandomSolfege(1 + flags % 3, 4, 60, beats[t], times[t][0], times[t][1],
                        (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0, (flags & 16) != 0, flags < 32);
                // Every combination must come out as exactly four whole bars.
                assertEquals(4, bars(lesson)); // whole bars whatever the settings
            }
        }
        List<Lesson> read = manager.getReadLessons(RuntimeEnvironment.getApplication());
        assertEquals(10, read.size());
        for (int i = 0; i < 10; i++) {
            assertFalse(read.get(i).getNotesArrayList().isEmpty());
            // The first seven read lessons use clef 0 and the last three clef 1.
            assertEquals(i >= 7 ? 1 : 0, read.get(i).getClef());
        }
        for (Lesson lesson : manager.getSolfegeLessons(RuntimeEnvironment.getApplication())) {
            assertTrue(bars(lesson) > 0);
        }
    }

    /** Checks that the bar flags mark whole bars of the lesson's time signature; returns the bar count. */
    private static int bars(Lesson lesson) {
        // For 6/8 the bar is 0.75; sums are compared with == against it, so note values and the
        // bar length must add up exactly in float.
        float bar = (float) lesson.getTimeNumerator() / lesson.getTimeDenominator(), sum = 0;
        int count = 0;
        for (Note n : lesson.getNotesArrayList()) {
            // A note starts a bar only when the running sum is 0, may never cross the bar line,
            // and ends a bar only when the sum meets the bar length exactly.
            assertEquals(sum == 0, n.isBarStart());
            sum += n.getValue();
            assertTrue(sum <= bar);
            assertEquals(sum == bar, n.isBarEnd());
            if (sum == bar) {
                sum = 0;
                count++;
            }
        }
        // The last note must close a bar, leaving nothing over.
        assertEquals(0, sum, 0);
        return count;
    }
}
