/*
 * Checks the music-theory model against literal note numbers: interval widths, scale sequences in
 * both directions, modes, chord qualities and inversions. Each case builds a model object from a
 * root note and type constants and compares the array it yields with a fixed array, so a changed
 * step pattern shows up as a mismatch at one position.
 */
package com.valvirex.musicology;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valvirex.musicology.model.Chord;
import com.valvirex.musicology.model.Interval;
import com.valvirex.musicology.model.Scale;

import org.junit.Test;

/** The intervals, scales and chords that ear training plays and judges (notes 12 = C). */
public class HarmonyRulesTest extends AppTest {

    @Test
    public void intervalsCountSemitonesUpward() {
        // The difference is end minus start, 21 - 14 = 7; equal notes give 0 and a falling pair
        // stays negative (12 - 17 = -5) instead of being folded into an octave.
        assertEquals(7, new Interval(14, 21).getToneDifference());
        assertEquals(0, new Interval(23, 23).getToneDifference());
        assertEquals(-5, new Interval(17, 12).getToneDifference());
    }

    @Test
    public void scaleSequencesAndModes() {
        // Major steps from 12 are 2,2,1,2,2,2,1, ending on 24, the octave; the descending array is
        // the same notes reversed.
        Scale major = new Scale(12, Scale.TYPE_MAJOR, Scale.SUBTYPE_NONE);
        assertArrayEquals(new int[]{12, 14, 16, 17, 19, 21, 23, 24}, major.getSequenceArrayAsc());
        assertArrayEquals(new int[]{24, 23, 21, 19, 17, 16, 14, 12}, major.getSequenceArrayDesc());
        // Harmonic minor keeps its raised seventh (32, three semitones above 29) in both
        // directions, so here descending is again a plain reverse.
        Scale harmonic = new Scale(21, Scale.TYPE_MINOR, Scale.SUBTYPE_MINOR_ARMONIC);
        assertArrayEquals(new int[]{21, 23, 24, 26, 28, 29, 32, 33}, harmonic.getSequenceArrayAsc());
        assertArrayEquals(new int[]{33, 32, 29, 28, 26, 24, 23, 21}, harmonic.getSequenceArrayDesc());
        // Melodic minor raises the sixth and seventh going up and lowers them coming down.
        Scale melodic = new Scale(12, Scale.TYPE_MINOR, Scale.SUBTYPE_MINOR_MELODIC);
        // Going up the sixth and seventh are 21 and 23; coming down they are 22 and 20, so these
        // two arrays are not mirror images.
        assertArrayEquals(new int[]{12, 14, 15, 17, 19, 21, 23, 24}, melodic.getSequenceArrayAsc());
        assertArrayEquals(new int[]{24, 22, 20, 19, 17, 15, 14, 12}, melodic.getSequenceArrayDesc());
        // Pentatonic sequences hold six numbers, five notes plus the octave; major from 12 leaves
        // out 17 and 23.
        assertArrayEquals(new int[]{12, 14, 16, 19, 21, 24},
                new Scale(12, Scale.TYPE_PENTATONIC, Scale.SUBTYPE_PENTATONIC_MAJOR).getSequenceArrayAsc());
        assertArrayEquals(new int[]{24, 22, 19, 17, 15, 12},
                new Scale(12, Scale.TYPE_PENTATONIC, Scale.SUBTYPE_PENTATONIC_MINOR).getSequenceArrayDesc());

        // A mode starts on its degree and keeps rising an octave up.
        major.setMode(Scale.MODE_DORIAN);
        // setMode changes the existing object in place: dorian starts on the second degree, 14,
        // and ends an octave higher at 26.
        assertArrayEquals(new int[]{14, 16, 17, 19, 21, 23, 24, 26}, major.getSequenceArrayAsc());
        assertArrayEquals(new int[]{26, 24, 23, 21, 19, 17, 16, 14}, major.getSequenceArrayDesc());
        // A fresh scale is built because major now carries the dorian mode; locrian starts on the
        // seventh degree, 23.
        Scale locrian = new Scale(12, Scale.TYPE_MAJOR, Scale.SUBTYPE_NONE);
        locrian.setMode(Scale.MODE_LOCRIAN);
        assertArrayEquals(new int[]{23, 24, 26, 28, 29, 31, 33, 35}, locrian.getSequenceArrayAsc());
        harmonic = new Scale(12, Scale.TYPE_MINOR, Scale.SUBTYPE_MINOR_ARMONIC);
        harmonic.setMode(Scale.MODE_MIXOLYDIAN);
        // Mixolydian starts on the fifth degree, 19, and keeps harmonic minor's raised seventh,
        // which shows as the three-semitone gap from 20 to 23.
        assertArrayEquals(new int[]{19, 20, 23, 24, 26, 27, 29, 31}, harmonic.getSequenceArrayAsc());
    }

    @Test
    public void chordQualitiesSeventhsAndInversions() {
        // Rows are indexed by the quality constant, so the qualities must be numbered 0 to 3 in
        // this order: major, minor, diminished, augmented.
        int[][] triads = {{12, 16, 19}, {12, 15, 19}, {12, 15, 18}, {12, 16, 20}};
        for (int quality = 0; quality < 4; quality++) {
            assertArrayEquals(triads[quality], new Chord(12, Chord.TYPE_TRIAD, quality, Chord.INVERSION_NONE).getSequenceArray());
        }
        // Index 3 is null and the loop skips the augmented quality, so QUALITY_AUGMENTED must
        // equal 3; indexes 4 and 5 are QUALITY_BASE {12,16,19,22} and QUALITY_DEMIDIMINUISHED
        // {12,15,18,22}.
        int[][] sevenths = {{12, 16, 19, 23}, {12, 15, 19, 22}, {12, 15, 18, 21}, null, {12, 16, 19, 22}, {12, 15, 18, 22}};
        for (int quality = 0; quality < 6; quality++) {
            if (quality != Chord.QUALITY_AUGMENTED) {
                assertArrayEquals(sevenths[quality], new Chord(12, Chord.TYPE_SEVENTH, quality, Chord.INVERSION_NONE).getSequenceArray());
            }
        }
        // Each inversion lifts the lowest note an octave.
        assertArrayEquals(new int[]{16, 19, 24}, new Chord(12, Chord.TYPE_TRIAD, Chord.QUALITY_MAJOR, Chord.INVERSION_FIRST).getSequenceArray());
        // Second inversion of the minor triad 12,15,19 lifts 12 to 24 and then 15 to 27, leaving
        // 19 lowest.
        assertArrayEquals(new int[]{19, 24, 27}, new Chord(12, Chord.TYPE_TRIAD, Chord.QUALITY_MINOR, Chord.INVERSION_SECOND).getSequenceArray());
        // Third inversion lifts 12, 16 and 19 by an octave, so 22 becomes the lowest note.
        assertArrayEquals(new int[]{22, 24, 28, 31}, new Chord(12, Chord.TYPE_SEVENTH, Chord.QUALITY_BASE, Chord.INVERSION_THIRD).getSequenceArray());
        // First inversion moves only the root: 12 becomes 24 above 15, 18 and 22.
        assertArrayEquals(new int[]{15, 18, 22, 24}, new Chord(12, Chord.TYPE_SEVENTH, Chord.QUALITY_DEMIDIMINUISHED, Chord.INVERSION_FIRST).getSequenceArray());
    }
}
