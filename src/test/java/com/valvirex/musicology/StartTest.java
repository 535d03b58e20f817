/*
 * Checks what MainActivity does at launch from stored state, and the preference lookups that state
 * depends on. The tests go through the shared CoinsManager and AphorismsManager singletons and the
 * application's stored values. Each startMain call reads the coins, daily reward flags and latest
 * reset timestamp that the earlier steps left behind, so the steps of the daily-reset test must
 * run in the order written. A reset timestamp one day old makes the next launch restore the daily
 * values and draw a new aphorism id. The preference test checks the defaults and how BPM reference
 * values and clef ids map to drawables.
 */
package com.valvirex.musicology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.PreferencesManager;
import com.valvirex.musicology.common.SettingsManager;
import com.valvirex.musicology.utils.AphorismsManager;
import com.valvirex.musicology.utils.CoinsManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start (welcome dialog, daily reset) and the aphorism and preference rules it rests on. */
public class StartTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void welcomeOnceAndDailyReset() {
        Application app = RuntimeEnvironment.getApplication();
        CoinsManager coins = CoinsManager.getInstance();

        ActivityController<MainActivity> first = startMain();
        // The only dialog on a first launch is the welcome.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.welcome_message), message.getText().toString());
        assertEquals("10 coins left", text(first.get(), R.id.coins_left_tv));
        first.pause().stop().destroy();

        // Later the same day: what was spent stays, and the welcome is not shown again.
        coins.setCoinsLeft(app, 4);
        coins.setDailyRewardAppInviteRedeemed(app, true);
        ActivityController<MainActivity> second = startMain();
        // Shown dialogs add up across launches in the same test, so a count that stays at 1 means
        // this launch opened no new dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("4 coins left", text(second.get(), R.id.coins_left_tv));
        // Because the invite reward is marked redeemed, the home screen shows the already-redeemed
        // hint.
        assertEquals(app.getString(R.string.coins_app_invite_hint_already), text(second.get(), R.id.app_invite_hint_tv));
        second.pause().stop().destroy();

        // The next day: coins, reward flags, clips and the aphorism of the day start afresh.
        coins.setDailyRewardShareRedeemed(app, true);
        coins.setDailyRewardClipsLeft(app, 0);
        // Setting the id to -1 first means the range check below can only pass if the reset drew a
        // fresh id.
        AphorismsManager.getInstance().setAphorismOfDayId(app, -1);
        // Moving the last reset back 24 * 3600 * 1000 = 86,400,000 ms makes this launch count as a
        // new day.
        SettingsManager.setLatestResetTimestamp(app, System.currentTimeMillis() - 24 * 3600 * 1000L);
        MainActivity third = startMain().get();
        assertEquals("10 coins left", text(third, R.id.coins_left_tv));
        assertEquals(app.getString(R.string.coins_app_invite_hint), text(third, R.id.app_invite_hint_tv));
        assertFalse(coins.isDailyRewardShareRedeemed(app));
        // The reset raises the clips left from 0 back to 3.
        assertEquals(3, coins.getDailyRewardClipsLeft(app));
        int id = AphorismsManager.getInstance().getAphorismOfDayId(app);
        assertTrue(id >= 0 && id < AphorismsManager.APHORISMS_COUNT);
        assertEquals(AphorismsManager.getInstance().getAphorismOfDay(app).getAuthor(), text(third, R.id.aphorism_author_tv));
        // Still only the first welcome: a new day does not show it again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** No aphorism stored yet (reset already done today): home shows none and its link does nothing. */
    @Test
    public void aphorismLookup() {
        Application app = RuntimeEnvironment.getApplication();
        // A reset timestamp of now means the launch does no reset, so no aphorism id is ever
        // drawn.
        SettingsManager.setLatestResetTimestamp(app, System.currentTimeMillis());
        MainActivity main = startMain().get();
        assertNull(AphorismsManager.getInstance().getAphorismOfDay(app));
        assertEquals("", text(main, R.id.aphorism_text_tv));
        main.findViewById(R.id.aphorism_link_btn).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Every id the daily reset can draw names a complete aphorism.
        for (int i = 0; i < AphorismsManager.APHORISMS_COUNT; i++) {
            AphorismsManager.getInstance().setAphorismOfDayId(app, i);
            assertTrue(!AphorismsManager.getInstance().getAphorismOfDay(app).getLink().isEmpty());
        }
    }

    @Test
    public void preferencesDefaultsAndImages() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PreferencesManager.isGraphicGuideEnabled(app) && PreferencesManager.areSpacesEnabled(app)
                && PreferencesManager.areLinesEnabled(app));
        assertFalse(PreferencesManager.areAdditionalCutsEnabled(app) || PreferencesManager.areRestsEnabled(app)
                || PreferencesManager.areIrregularFiguresEnabled(app));
        // All seven defaults are joined into one string, so a single failure shows every value:
        // velocity 25, notes 10, BPM 32, time 4/4, beats 5 and solfege mode 1.
        assertEquals("25 10 32 4/4 5 1", PreferencesManager.getNotesVelocity(app) + " " + PreferencesManager.getNotesCount(app)
                + " " + PreferencesManager.getBPM(app) + " " + PreferencesManager.getTimeNumerator(app) + "/"
                + PreferencesManager.getTimeDenominator(app) + " " + PreferencesManager.getBeatsCount(app)
                + " " + PreferencesManager.getSolfegeMode(app));
        assertEquals(R.drawable.crotchet, PreferencesManager.getBPMReferenceNoteImageRes(app));
        assertEquals(R.drawable.note_clef_violin, PreferencesManager.getClefImageRes(app));

        // Each stored reference value must give the same image through the stored-preference
        // getter and the direct lookup. 0.3f, which is none of the other four values, gives the
        // minim, the same as 0.5f.
        float[] refs = {0.75f, 0.5f, 0.375f, 0.125f, 0.3f};
        int[] images = {R.drawable.minim_dotted, R.drawable.minim, R.drawable.crotchet_dotted, R.drawable.quaver, R.drawable.minim};
        for (int i = 0; i < refs.length; i++) {
            PreferencesManager.setBPMReferenceNote(app, refs[i]);
            assertEquals(images[i], PreferencesManager.getBPMReferenceNoteImageRes(app));
            assertEquals(images[i], PreferencesManager.getImageResForBPMReferenceNote(app, refs[i]));
        }
        PreferencesManager.setClef(app, 1);
        assertEquals(R.drawable.note_clef_bass, PreferencesManager.getClefImageRes(app));
        // Clef 2 gives the violin clef again, the same as the default before any clef was set.
        PreferencesManager.setClef(app, 2);
        assertEquals(R.drawable.note_clef_violin, PreferencesManager.getClefImageRes(app));
    }
}
