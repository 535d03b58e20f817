/*
 * Runs one ear-training session in an Android screen, chosen by the discipline in the launching
 * intent: type 0 quizzes intervals, 1 scales, 2 triads and 3 seventh chords. Each round follows
 * the same path. A generateRandom method builds the hidden Interval, Scale or Chord and hides the
 * answer controls. A play method schedules notes through NotesManager with Handler delays and,
 * after the first complete playback, reveals the answer controls. Confirm goes through answer and
 * next counts a skip; both first pass canGoNextRound, then show the solution before a new question
 * replaces it. The shared flags playingAudio and audioDidPlayOnce tie these steps together, and
 * the score counters feed the on-screen totals and a stats upload when leaving.
 */
package com.valvirex.musicology.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.parent.MusicologyActivity;
import com.valvirex.musicology.audio.NotesManager;
import com.valvirex.musicology.fragments.PianoFragment;
import com.valvirex.musicology.model.Chord;
import com.valvirex.musicology.model.EarTrainingDiscipline;
import com.valvirex.musicology.model.Interval;
import com.valvirex.musicology.model.Scale;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.ws.WSManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Random;

public class EarTrainingActivity extends MusicologyActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, NotesManager.NotesManagerListener {

    /**
     * Note names for the twelve pitch classes, indexed by a pitch number modulo 12, so pitches 12,
     * 24 and 36 all print index 0. Every tone shown to the user is looked up here. The array is
     * not final because onCreate can replace it.
     */
    private static String[] TONE_VALUES = new String[]{"DO", "REb", "RE", "MIb", "MI", "FA", "FA#", "SOL", "LAb", "LA", "SIb", "SI"};

    /**
     * Selectors for playScale: ORDER_ASC plays getSequenceArrayAsc and ORDER_DESC plays
     * getSequenceArrayDesc.
     */
    private static final int ORDER_ASC = 0;
    private static final int ORDER_DESC = 1;

    /**
     * ******************************************************************
     * FIELDS
     */

    private DrawerLayout navigationDrawer;
    private ImageButton backBTN;
    /**
     * Counter views refreshed by updateScoreGUI and pulsed by animateScoreView when their count
     * changes.
     */
    private TextView correctAnswersTV;
    private TextView errorAnswersTV;
    private TextView skippedAnswersTV;
    private TextView helpsTV;
    private Button helpBTN;
    private Button playBTN;
    private Button playAltBTN;
    private Button confirmBTN;
    private Button nextBTN;
    /**
     * Covers the screen from onCreate until onSoundsDidCache dismisses it, so nothing is played
     * before the sound pool has been filled.
     */
    private ProgressDialog progressDialog;

    /**
     * Reset by each generateRandom method and set at the end of the first full playback. It makes
     * the answer controls and the confirm and next buttons appear once per round, so replaying the
     * question leaves the user's selections as they are.
     */
    private boolean audioDidPlayOnce = false;
    /**
     * Set from the first scheduled note until the step after the last one. While it is set,
     * onClick ignores every button except back, so playbacks cannot overlap and no answer can be
     * given mid-playback.
     */
    private boolean playingAudio = false;
    /**
     * Re-entrancy guard for the two skip check boxes. It lets one listener flip the other box
     * without that box's listener flipping the first one back.
     */
    private boolean switchingCBChoice = false;

    /**
     * Counts every confirm or next press that reaches canGoNextRound, refused ones included; each
     * multiple of ten triggers the coin check.
     */
    private int roundsCount = 0;
    /**
     * Per-session totals shown by updateScoreGUI. The correct, error and skip totals are also
     * passed to sendStatsToCloud when leaving.
     */
    private int correctAnswersCount = 0;
    private int errorAnswersCount = 0;
    private int skippedAnswersCount = 0;
    /**
     * Raised each time the help drawer opens. The on-screen value only changes at the next
     * updateScoreGUI call, which happens at the end of a round.
     */
    private int helpsCount = 0;

    /**
     * Owns the sound pool. It is created in onCreate, filled on a background thread and released
     * in onDestroy.
     */
    private NotesManager notesManager;

    /**
     * Read from the launching intent. Its getType value selects the layout, generator, player and
     * scoring branch in every method.
     */
    private EarTrainingDiscipline discipline;

    /**
     * INTERVALS
     */

    private ViewGroup intervalsLayout;

    /**
     * Quality choices for intervals. onValueChange shows perfect, diminished and augmented for
     * numbers 1, 4, 5 and 8, and major and minor for the others.
     */
    private RadioGroup qualityGroup;
    private RadioButton qualityPerfectBTN;
    private RadioButton qualityMajorBTN;
    private RadioButton qualityMinorBTN;
    private RadioButton qualityDiminuishedBTN;
    private RadioButton qualityAugmentedBTN;

    /**
     * Interval number with the range 1 to 8. answer maps its value to semitones, and when
     * skipAlwaysCB is checked, generateRandomInterval also builds the question from it.
     */
    private NumberPicker skipPicker;
    /**
     * skipCB and skipAlwaysCB act as a pair of mutually exclusive options kept in step by their
     * listeners. With skipAlwaysCB checked, the generated interval takes its number from the
     * picker.
     */
    private CheckBox skipCB;
    private CheckBox skipAlwaysCB;
    /**
     * Placeholder images that showAnswerLayout and hideAnswerLayout swap with the answer controls.
     */
    private ImageView intervalsAnswerThumbLeft;
    private ImageView intervalsAnswerThumbRight;

    /**
     * Current interval question. Each generateRandomInterval call replaces it, and answer,
     * playInterval and showCorrectAnswerMessage read it.
     */
    private Interval interval;

    /**
     * SCALES
     */

    private ViewGroup scalesLayout;

    /**
     * When checked, the scale type is asked. Its listener and modeCB's listener together keep at
     * least one of the two boxes checked.
     */
    private CheckBox scaleCB;

    /**
     * Type answer choices. setChoicesForScale narrows them to the family of each new scale and
     * checks a default.
     */
    private RadioGroup typeGroup;
    private RadioButton typeMajorBTN;
    private RadioButton typeMinorArmonicBTN;
    private RadioButton typeMinorMelodicBTN;
    private RadioButton typePentatonicMajorBTN;
    private RadioButton typePentatonicMinorBTN;

    /**
     * Mode answer choices inside modeSV. Their labels are rewritten for every new scale.
     */
    private RadioGroup modeGroup;
    private ScrollView modeSV;
    private RadioButton modeIonianBTN;
    private RadioButton modeDorianBTN;
    private RadioButton modePhrygianBTN;
    private RadioButton modeLidianBTN;
    private RadioButton modeMixolidyanBTN;
    private RadioButton modeAeolianBTN;
    private RadioButton modeLocrianBTN;
    /**
     * When checked, the scale's mode is asked as well. generateRandomScale then limits the type
     * draw, forces harmonic minor and picks a random mode.
     */
    private CheckBox modeCB;

    /**
     * Shown instead of the type choices when the type is not asked. toneSuggestTV inside it names
     * the tonic and major or minor, and its tag keeps the bare tonic name for the answer message.
     */
    private LinearLayout scaleSettingsLayout;
    private TextView toneSuggestTV;

    private ImageView scalesAnswerThumbLeft;
    private ImageView scalesAnswerThumbRight;

    /**
     * Current scale question, replaced by generateRandomScale.
     */
    private Scale scale;

    /**
     * CHORDS
     */

    private ViewGroup chordsLayout;

    /**
     * Quality answer choices shared by triads and sevenths. onCreate relabels them and shows or
     * hides buttons for each discipline.
     */
    private RadioGroup chordGroup;
    private RadioButton chordBaseBTN;
    private RadioButton chordMajorBTN;
    private RadioButton chordMinorBTN;
    private RadioButton chordDemidiminuishedBTN;
    private RadioButton chordDiminuishedBTN;
    private RadioButton chordAugmentedBTN;

    /**
     * Inversion answer choices, shown only when inversionCB asks for inversions.
     */
    private RadioGroup inversionGroup;
    /**
     * Visible only while inversionCB is checked. When checked, the generator always draws an
     * inverted chord and the root-position button is hidden.
     */
    private CheckBox inversionsAlwaysCB;
    private CheckBox inversionCB;
    private RadioButton inversionNoneBTN;
    private RadioButton inversionFirstBTN;
    private RadioButton inversionSecondBTN;
    private RadioButton inversionThirdBTN;
    private ImageView chordsAnswerThumbLeft;
    private ImageView chordsAnswerThumbRight;

    /**
     * Current triad or seventh question, replaced by generateRandomTriad or generateRandomSeventh.
     */
    private Chord chord;

    /**
     * ******************************************************************
     * ACTIVITY LIFECYCLE
     */

    public static Intent newInstance(Activity callingActivity, EarTrainingDiscipline discipline) {
        // The extra key here must match the one onCreate passes to getSerializableExtra.
        Intent intent = new Intent(callingActivity, EarTrainingActivity.class);
        intent.putExtra("discipline", discipline);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ear_training);

        // Keeps the display on while this window is shown, so it does not dim during a listening
        // session.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /** get the active discipline */

        discipline = (EarTrainingDiscipline) getIntent().getSerializableExtra("discipline");

		/* EN-specific */

        if (getString(R.string.lang).equals("en")) {
            // TONE_VALUES is static, so the English names stay in place for later instances in the
            // same process.
            // Set before the first question, which shows them.
            TONE_VALUES = new String[]{"C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B"};
        }

		/* prepare progress dialog */

        progressDialog = new ProgressDialog(this);
        // Back and outside taps cannot dismiss the dialog; only onSoundsDidCache does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle(getString(R.string.wait_title));
        progressDialog.setMessage(getString(R.string.wait_message_sounds));
        progressDialog.show();

		/* init notes manager */

        notesManager = new NotesManager(this, this);
        // Sound loading runs off the main thread so the dialog can appear. The activity itself was
        // passed to NotesManager as its listener, so loading ends in onSoundsDidCache.
        new Thread() {
            @Override
            public void run() {
                notesManager.createSoundPool();
            }
        }.start();

		/* init UI */

        navigationDrawer = (DrawerLayout)findViewById(R.id.navigation_drawer);

        // Back is routed through onBackPressed, so stats are sent the same way as with the system
        // back key.
        backBTN = (ImageButton)findViewById(R.id.back_btn);
        backBTN.setOnClickListener(this);

        correctAnswersTV = (TextView)findViewById(R.id.correct_answers_tv);
        errorAnswersTV = (TextView)findViewById(R.id.error_answers_tv);
        skippedAnswersTV = (TextView)findViewById(R.id.skipped_answers_tv);
        helpsTV = (TextView)findViewById(R.id.helps_tv);

        helpBTN = (Button)findViewById(R.id.help_btn);
        playBTN = (Button)findViewById(R.id.play_btn);
        playAltBTN = (Button)findViewById(R.id.play_alt_btn);
        confirmBTN = (Button)findViewById(R.id.confirm_btn);
        nextBTN = (Button)findViewById(R.id.next_btn);

        // intervals

        intervalsLayout = (ViewGroup)findViewById(R.id.intervals_layout);

        qualityGroup = (RadioGroup)findViewById(R.id.quality_group);
        qualityPerfectBTN = (RadioButton)findViewById(R.id.quality_perfect_btn);
        qualityMajorBTN = (RadioButton)findViewById(R.id.quality_major_btn);
        qualityMinorBTN = (RadioButton)findViewById(R.id.quality_minor_btn);
        qualityDiminuishedBTN = (RadioButton)findViewById(R.id.quality_diminuished_btn);
        qualityAugmentedBTN = (RadioButton)findViewById(R.id.quality_augmented_btn);

        skipPicker = (NumberPicker)findViewById(R.id.skip_picker);
        skipCB = (CheckBox)findViewById(R.id.skip_cb);
        skipAlwaysCB = (CheckBox)findViewById(R.id.skip_always_cb);
        intervalsAnswerThumbLeft = (ImageView)findViewById(R.id.intervals_answer_thumb_left);
        intervalsAnswerThumbRight = (ImageView)findViewById(R.id.intervals_answer_thumb_right);

        // scales

        scalesLayout = (ViewGroup)findViewById(R.id.scales_layout);

        scaleCB = (CheckBox)findViewById(R.id.scale_cb);

        typeGroup = (RadioGroup)findViewById(R.id.type_group);
        typeMajorBTN = (RadioButton)findViewById(R.id.type_major_btn);
        typeMinorArmonicBTN = (RadioButton)findViewById(R.id.type_minor_armonic_btn);
        typeMinorMelodicBTN = (RadioButton)findViewById(R.id.type_minor_melodic_btn);
        typePentatonicMajorBTN = (RadioButton)findViewById(R.id.type_pentatonic_major_btn);
        typePentatonicMinorBTN = (RadioButton)findViewById(R.id.type_pentatonic_minor_btn);

        modeGroup = (RadioGroup)findViewById(R.id.mode_group);
        modeSV = (ScrollView)findViewById(R.id.mode_sv);
        modeIonianBTN = (RadioButton)findViewById(R.id.mode_ionian_btn);
        modeDorianBTN = (RadioButton)findViewById(R.id.mode_dorian_btn);
        modePhrygianBTN = (RadioButton)findViewById(R.id.mode_phrygian_btn);
        modeLidianBTN = (RadioButton)findViewById(R.id.mode_lydian_btn);
        modeMixolidyanBTN = (RadioButton)findViewById(R.id.mode_mixolydian_btn);
        modeAeolianBTN = (RadioButton)findViewById(R.id.mode_aeolian_btn);
        modeLocrianBTN = (RadioButton)findViewById(R.id.mode_locrian_btn);
        modeCB = (CheckBox)findViewById(R.id.mode_cb);

        scaleSettingsLayout = (LinearLayout)findViewById(R.id.scale_settings_layout);
        toneSuggestTV = (TextView)findViewById(R.id.tone_suggest_tv);
        scalesAnswerThumbLeft = (ImageView)findViewById(R.id.scales_answer_thumb_left);
        scalesAnswerThumbRight = (ImageView)findViewById(R.id.scales_answer_thumb_right);

        // chords

        chordsLayout = (ViewGroup)findViewById(R.id.triads_layout);

        chordGroup = (RadioGroup)findViewById(R.id.chord_group);
        chordBaseBTN = (RadioButton)findViewById(R.id.chord_base_btn);
        chordMajorBTN = (RadioButton)findViewById(R.id.chord_major_btn);
        chordMinorBTN = (RadioButton)findViewById(R.id.chord_minor_btn);
        chordDemidiminuishedBTN = (RadioButton)findViewById(R.id.chord_demidiminuished_btn);
        chordDiminuishedBTN = (RadioButton)findViewById(R.id.chord_diminuished_btn);
        chordAugmentedBTN = (RadioButton)findViewById(R.id.chord_augmented_btn);

        inversionGroup = (RadioGroup)findViewById(R.id.inversion_group);
        inversionsAlwaysCB = (CheckBox)findViewById(R.id.inversions_always_cb);
        inversionCB = (CheckBox)findViewById(R.id.inversion_cb);
        inversionNoneBTN = (RadioButton)findViewById(R.id.inversion_none_btn);
        inversionFirstBTN = (RadioButton)findViewById(R.id.inversion_first_btn);
        inversionSecondBTN = (RadioButton)findViewById(R.id.inversion_second_btn);
        inversionThirdBTN = (RadioButton)findViewById(R.id.inversion_third_btn);
        chordsAnswerThumbLeft = (ImageView)findViewById(R.id.chords_answer_thumb_left);
        chordsAnswerThumbRight = (ImageView)findViewById(R.id.chords_answer_thumb_right);

        /** check and count # of help opens */

        navigationDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            // Only onDrawerOpened does anything. Every opening, whether from helpBTN or from a
            // swipe, counts towards helpsCount.
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                helpsCount++;
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        /** coloring all faded icons */

        intervalsAnswerThumbLeft.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);
        // Tints the placeholder images grey over their own pixels, so they read as inactive until
        // the answer controls replace them.
        intervalsAnswerThumbRight.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);

        scalesAnswerThumbLeft.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);
        scalesAnswerThumbRight.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);

        chordsAnswerThumbLeft.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);
        chordsAnswerThumbRight.setColorFilter(getResources().getColor(R.color.grey_light), PorterDuff.Mode.SRC_ATOP);

        /** click listeners */

        helpBTN.setOnClickListener(this);

        // All four buttons share onClick, which tells them apart by reference.
        playBTN.setOnClickListener(this);
        playAltBTN.setOnClickListener(this);
        confirmBTN.setOnClickListener(this);
        nextBTN.setOnClickListener(this);

        /** DISCIPLINES */

        if (discipline.getType() == 0) {

			/* show intervals layout with elements in default state */

            intervalsLayout.setVisibility(View.VISIBLE);

			/* setup UI */

            playAltBTN.setVisibility(View.VISIBLE);

            // For intervals, the two play buttons play the notes one after another (melodic) or
            // together (harmonic); playInterval receives which one was pressed.
            playBTN.setText(getString(R.string.melodic));
            playAltBTN.setText(getString(R.string.armonic));

            skipPicker.setMinValue(1); // unison
            skipPicker.setMaxValue(8); // octave

            // Changing the interval number adjusts the quality choices in onValueChange.
            skipPicker.setOnValueChangedListener(this);

            // The two boxes work as exclusive options. When the user toggles skipCB,
            // switchingCBChoice is false, so it is set and skipAlwaysCB is set to the opposite
            // value. That box's listener then runs at once, sees the flag and clears it instead of
            // flipping skipCB back. The same happens in reverse for skipAlwaysCB.
            skipCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    /** workaround to switch check boxes state */

                    if (!switchingCBChoice) {
                        switchingCBChoice = true;
                        skipAlwaysCB.setChecked(isChecked ? false : true);
                    } else {
                        switchingCBChoice = false;
                    }

                    // The checked option is drawn at the regular size in bold, and the unchecked
                    // one small and normal.
                    if (isChecked) {
                        skipCB.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_regular));
                        skipCB.setTextAppearance(EarTrainingActivity.this, R.style.boldText);
                    } else {
                        skipCB.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
                        skipCB.setTextAppearance(EarTrainingActivity.this, R.style.normalText);
                    }
                }
            });

            skipAlwaysCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    /** workaround to switch check boxes state */

                    if (!switchingCBChoice) {
                        switchingCBChoice = true;
                        skipCB.setChecked(isChecked ? false : true);
                    } else {
                        switchingCBChoice = false;
                    }

                    // Fixing the interval number shows the picker in place of the left
                    // placeholder, so the number can be chosen before the question is played.
                    if (isChecked) {
                        skipAlwaysCB.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_regular));
                        skipAlwaysCB.setTextAppearance(EarTrainingActivity.this, R.style.boldText);
                        intervalsAnswerThumbLeft.setVisibility(View.GONE);
                        skipPicker.setVisibility(View.VISIBLE);
                    } else {
                        skipAlwaysCB.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
                        skipAlwaysCB.setTextAppearance(EarTrainingActivity.this, R.style.normalText);
                        skipPicker.setVisibility(View.GONE);
                        intervalsAnswerThumbLeft.setVisibility(View.VISIBLE);
                    }
                }
            });

			/* generate a random interval */

            generateRandomInterval();
        } else if (discipline.getType() == 1) {

			/* show scales layout with elements in default state */

            scalesLayout.setVisibility(View.VISIBLE);

            // For scales, the two buttons play the scale ascending and descending.
            playAltBTN.setVisibility(View.VISIBLE);

            playBTN.setText(getString(R.string.asc));
            playAltBTN.setText(getString(R.string.desc));

            // Toggling the mode question changes what generateRandomScale may produce, so a new
            // scale is drawn at once. Unchecking it also forces scaleCB on, so no round asks
            // nothing.
            modeCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        scalesAnswerThumbLeft.setImageResource(R.drawable.ic_help_big);
                        generateRandomScale();
                    } else {
                        scalesAnswerThumbLeft.setImageResource(R.drawable.ic_unselected_big);
                        if (!scaleCB.isChecked()) {
                            scaleCB.setChecked(true);
                        }
                        generateRandomScale();
                    }
                }
            });

            // Unchecking the type question forces the mode question on. setChecked on modeCB then
            // fires modeCB's listener, which draws a new scale. Checking the box only changes the
            // placeholder image.
            scaleCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        scalesAnswerThumbRight.setImageResource(R.drawable.ic_unselected_big);
                        if (!modeCB.isChecked()) {
                            modeCB.setChecked(true);
                        }
                    } else {
                        scalesAnswerThumbRight.setImageResource(R.drawable.ic_help_big);
                    }
                }
            });

			/* generate a random scale */

            generateRandomScale();
        } else if (discipline.getType() == 2 || discipline.getType() == 3) {

			/* show chords layout with elements in default state */

            chordsLayout.setVisibility(View.VISIBLE);

            // For chords, the buttons play all notes together or as an arpeggio with notes 333 ms
            // apart.
            playAltBTN.setVisibility(View.VISIBLE);

            playBTN.setText(getString(R.string.play));
            playAltBTN.setText(getString(R.string.play_harp));

            // Turning the inversion question on shows inversionsAlwaysCB, and turning it off
            // clears and hides it. Either way a new chord of the current discipline is drawn,
            // because the generators read both boxes.
            inversionCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        chordsAnswerThumbLeft.setImageResource(R.drawable.ic_help_big);
                        inversionsAlwaysCB.setVisibility(View.VISIBLE);
                        // Checking base through the radio group unchecks the diminished button.
                        // That button's listener then runs with false and enables the four
                        // inversion buttons again.
                        if (discipline.getType() == 3) {
                            if (chordDiminuishedBTN.isChecked()) {
                                // move the selection off the diminished seventh
                                chordBaseBTN.setChecked(true);
                            }
                        }
                    } else {
                        chordsAnswerThumbLeft.setImageResource(R.drawable.ic_unselected_big);
                        // If the box was checked, clearing it fires its own listener, which
                        // restores the root-position choice and also draws a new chord.
                        inversionsAlwaysCB.setChecked(false);
                        inversionsAlwaysCB.setVisibility(View.GONE);
                    }
                    if (discipline.getType() == 2) {
                        generateRandomTriad();
                    } else {
                        generateRandomSeventh();
                    }
                }
            });

            // Asking for an inversion every time removes the root-position answer: the none button
            // is hidden and first inversion is selected. Unchecking brings none back and selects
            // it. The generators read this box, so a new chord follows.
            inversionsAlwaysCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        inversionNoneBTN.setVisibility(View.GONE);
                        inversionFirstBTN.setChecked(true);
                    } else {
                        inversionNoneBTN.setVisibility(View.VISIBLE);
                        inversionNoneBTN.setChecked(true);
                    }
                    if (discipline.getType() == 2) {
                        generateRandomTriad();
                    } else {
                        generateRandomSeventh();
                    }
                }
            });

            // Sevenths reuse the triad layout. They add the base-quality button, the
            // half-diminished button and a third inversion, drop augmented, and relabel the
            // remaining quality buttons.
            if (discipline.getType() == 3) {

                inversionThirdBTN.setVisibility(View.VISIBLE);
                chordBaseBTN.setVisibility(View.VISIBLE);
                chordDemidiminuishedBTN.setVisibility(View.VISIBLE);
                chordAugmentedBTN.setVisibility(View.GONE);

                chordMajorBTN.setText(getString(R.string.quality_seventh_maj));
                chordMinorBTN.setText(getString(R.string.quality_seventh_min));
                chordDemidiminuishedBTN.setText(getString(R.string.quality_seventh_demidim));
                chordDiminuishedBTN.setText(getString(R.string.quality_seventh_dim));

                // check the base quality by default
                chordBaseBTN.setChecked(true);

                // answer scores a diminished seventh without its inversion. So while that quality
                // is selected and inversions are asked, the inversion buttons are disabled; any
                // other selection enables them again.
                chordDiminuishedBTN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (inversionCB.isChecked()) {
                                inversionNoneBTN.setEnabled(false);
                                inversionFirstBTN.setEnabled(false);
                                inversionSecondBTN.setEnabled(false);
                                inversionThirdBTN.setEnabled(false);
                            }
                        } else {
                            inversionNoneBTN.setEnabled(true);
                            inversionFirstBTN.setEnabled(true);
                            inversionSecondBTN.setEnabled(true);
                            inversionThirdBTN.setEnabled(true);
                        }
                    }
                });

                generateRandomSeventh();
            } else {

                // For triads, an augmented selection hides the none, first and second inversion
                // buttons. This matches answer, which skips the inversion check for augmented
                // chords.
                chordAugmentedBTN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            inversionNoneBTN.setVisibility(View.GONE);
                            inversionFirstBTN.setVisibility(View.GONE);
                            inversionSecondBTN.setVisibility(View.GONE);
                        } else {
                            inversionNoneBTN.setVisibility(View.VISIBLE);
                            inversionFirstBTN.setVisibility(View.VISIBLE);
                            inversionSecondBTN.setVisibility(View.VISIBLE);
                        }
                    }
                });

                generateRandomTriad();
            }
        }

		/* update score */

        updateScoreGUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the sound pool that was loaded at creation.
        notesManager.releaseSoundPool();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help drawer. Only a back press with the drawer closed sends the
        // session totals and leaves.
        if (navigationDrawer.isDrawerOpen(Gravity.LEFT)) {
            navigationDrawer.closeDrawer(Gravity.LEFT);
        } else {

            /** send collected stats to CLOUD */

            sendStatsToCloud(skippedAnswersCount, correctAnswersCount, errorAnswersCount);

            super.onBackPressed();
        }
    }

    /**
     * ** END ACTIVITY LIFECYCLE
     * ********************************************************************/

    @Override
    public void onClick(View v) {

		/* handle back press */

        if (v == backBTN) {
            // Back is handled before the playingAudio check, so leaving works during playback.
            onBackPressed();
            return;
        }

		/* if audio is still playing, return */

        if (playingAudio) {
            // Every other button, help included, is ignored while notes are still scheduled.
            return;
        }

		/* get current discipline, to handle button press properly */

        int disciplineType = discipline.getType();

		/* help */

        if (v == helpBTN) {
            navigationDrawer.openDrawer(Gravity.LEFT);
        }

		/* play */

        else if (v == playBTN) {
            // Types 2 and 3 share playChord; the notes come from the current chord, whichever kind
            // it is.
            if (disciplineType == 0) {
                playInterval(false);
            } else if (disciplineType == 1) {
                playScale(0, ORDER_ASC);
            } else if (disciplineType == 2) {
                playChord(0, false);
            } else if (disciplineType == 3) {
                playChord(0, false);
            }
        }

		/* play alt */

        else if (v == playAltBTN) {
            // The alternate button plays the interval harmonically, the scale descending, or the
            // chord as an arpeggio.
            if (disciplineType == 0) {
                playInterval(true);
            } else if (disciplineType == 1) {
                playScale(0, ORDER_DESC);
            } else if (disciplineType == 2) {
                playChord(0, true);
            } else if (disciplineType == 3) {
                playChord(0, true);
            }
        }

		/* confirm */

        else if (v == confirmBTN) {
            // canGoNextRound counts the press and may refuse it when coins run out. A refused
            // press leaves the question and the scores unchanged.
            if (canGoNextRound()) {
                answer(disciplineType);
            }
        }

		/* next */

        else if (v == nextBTN) {
            if (canGoNextRound()) {
                // A skip counts the round and shows the solution while the current question still
                // exists, then draws a new question.
                skippedAnswersCount++;
                showCorrectAnswerMessage();
                animateScoreView(skippedAnswersTV);
                updateScoreGUI();
                if (disciplineType == 0) {
                    generateRandomInterval();
                } else if (disciplineType == 1) {
                    generateRandomScale();
                } else if (disciplineType == 2) {
                    generateRandomTriad();
                } else if (disciplineType == 3) {
                    generateRandomSeventh();
                }
            }
        }
    }

    /**
     * Keeps the quality choices in line with the chosen interval number: 1, 4, 5 and 8 get
     * perfect, diminished and augmented, the others major and minor. Buttons are hidden at once
     * and shown after 350 ms. Each delayed runnable repeats the hiding and sets a default
     * selection, so after quick changes the runnable that runs last decides what is visible.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, final int newVal) {

		/* if skip always is checked */

        if (skipAlwaysCB.isChecked()) {
            // The generator depends on the picker value, so a new interval is drawn for the new
            // number.
            generateRandomInterval();
        }

		/* qualities */

        if (newVal != 1 && newVal != 4 && newVal != 5 && newVal != 8) {

			/* disable perfect, diminuished, and augmented */

            qualityPerfectBTN.setVisibility(View.GONE);
            qualityDiminuishedBTN.setVisibility(View.GONE);
            qualityAugmentedBTN.setVisibility(View.GONE);

			/* animate major and minor, show them, and select major */

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    qualityPerfectBTN.setVisibility(View.GONE);
                    qualityDiminuishedBTN.setVisibility(View.GONE);
                    qualityAugmentedBTN.setVisibility(View.GONE);
                    qualityMajorBTN.setVisibility(View.VISIBLE);
                    qualityMinorBTN.setVisibility(View.VISIBLE);
                    qualityMajorBTN.setChecked(true);
                    // Restores the augmented label, which the unison case may have renamed.
                    qualityAugmentedBTN.setText(getString(R.string.quality_augmented));
                }
            }, 350);

        } else {

			/* disable major and minor */

            qualityMajorBTN.setVisibility(View.GONE);
            qualityMinorBTN.setVisibility(View.GONE);

			/* animate perfect, diminuished, and augmented, show them, and select perfect */

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    qualityMajorBTN.setVisibility(View.GONE);
                    qualityMinorBTN.setVisibility(View.GONE);
                    qualityPerfectBTN.setVisibility(View.VISIBLE);
                    qualityAugmentedBTN.setVisibility(View.VISIBLE);

                    qualityPerfectBTN.setChecked(true);

					/* if unisone, rename augmented to chromaticism */

                    if (newVal == 1) {
                        // A unison gets no diminished option here. Its perfect and augmented
                        // buttons are renamed to unison and chromaticism, and the else branch
                        // restores the regular names.
                        qualityDiminuishedBTN.setVisibility(View.GONE);
                        qualityPerfectBTN.setText(getString(R.string.quality_unisone));
                        qualityAugmentedBTN.setText(getString(R.string.chromaticism));
                    } else {
                        qualityDiminuishedBTN.setVisibility(View.VISIBLE);
                        qualityPerfectBTN.setText(getString(R.string.quality_perfect));
                        qualityAugmentedBTN.setText(getString(R.string.quality_augmented));
                    }

                }
            }, 350);
        }
    }

    /**
     * Scores the selection against the current question for the given discipline, raises the
     * correct or error counter with an animation, shows the solution and draws the next question.
     * showCorrectAnswerMessage runs before the generate call because it reads the question that
     * the generate call replaces.
     */
    private void answer(int disciplineType) {

		/* intervals */

        if (disciplineType == 0) {

            int selectedSkip = skipPicker.getValue();
            int selectedQualityView = qualityGroup.getCheckedRadioButtonId();

            int match = 0;

			/* normalize skip */

            switch (selectedSkip) {
                // Maps the interval number to the semitone count of its major or perfect form:
                // 1→0, 2→2, 3→4, 4→5, 5→7, 6→9, 7→11 and 8→12. The picker range of 1 to 8 means
                // one case always matches.
                case 1:
                    match = 0;
                    break;
                case 2:
                    match = 2;
                    break;
                case 3:
                    match = 4;
                    break;
                case 4:
                    match = 5;
                    break;
                case 5:
                    match = 7;
                    break;
                case 6:
                    match = 9;
                    break;
                case 7:
                    match = 11;
                    break;
                case 8:
                    match = 12;
                    break;
            }

			/* quality */

            if (selectedQualityView == R.id.quality_major_btn || selectedQualityView == R.id.quality_perfect_btn) {
                // The quality then shifts that count. Minor lowers it by one and augmented raises
                // it by one. Diminished lowers it by one from a perfect form and by two from a
                // major one. For example, number 6 minor gives 9 − 1 = 8, number 5 augmented gives
                // 7 + 1 = 8, and number 1 augmented (shown as chromaticism) gives 1.
                match += 0;
            } else if (selectedQualityView == R.id.quality_minor_btn) {
                match--;
            } else if (selectedQualityView == R.id.quality_diminuished_btn) {

				/* 1th, 4th, 5th, 8th */

                if (selectedSkip == 1 || selectedSkip == 4 || selectedSkip == 5 || selectedSkip == 8) {
                    match--;
                } else {
                    match -= 2;
                }

            } else if (selectedQualityView == R.id.quality_augmented_btn) {
                match++;
            }

			/* answer and animate */

            if (match == interval.getToneDifference()) {
                // The shifted count must equal the interval's tone difference exactly for the
                // answer to score as correct.
                animateScoreView(correctAnswersTV);
                correctAnswersCount++;
            } else {
                animateScoreView(errorAnswersTV);
                errorAnswersCount++;
            }

            showCorrectAnswerMessage();
            updateScoreGUI();
            generateRandomInterval();
        }

		/* scales */

        else if (disciplineType == 1) {

            // Each part starts out correct and is only checked, and possibly failed, when its
            // question is asked, so a part that was not asked never fails the round.
            boolean scaleAnswerCorrect = true;
            boolean modeAnswerCorrect = true;

            if (scaleCB.isChecked()) {

                scaleAnswerCorrect = false;

                // Converts the checked type button into the Scale type and subtype pair. If no
                // listed button matches, the major defaults stay.
                int selectedTypeView = typeGroup.getCheckedRadioButtonId();

                int selectedScaleType = Scale.TYPE_MAJOR;
                int selectedScaleSubtype = Scale.SUBTYPE_NONE;

                if (selectedTypeView == R.id.type_major_btn) {
                    selectedScaleType = Scale.TYPE_MAJOR;
                    selectedScaleSubtype = Scale.SUBTYPE_NONE;
                } else if (selectedTypeView == R.id.type_minor_armonic_btn) {
                    selectedScaleType = Scale.TYPE_MINOR;
                    selectedScaleSubtype = Scale.SUBTYPE_MINOR_ARMONIC;
                } else if (selectedTypeView == R.id.type_minor_melodic_btn) {
                    selectedScaleType = Scale.TYPE_MINOR;
                    selectedScaleSubtype = Scale.SUBTYPE_MINOR_MELODIC;
                } else if (selectedTypeView == R.id.type_pentatonic_major_btn) {
                    selectedScaleType = Scale.TYPE_PENTATONIC;
                    selectedScaleSubtype = Scale.SUBTYPE_PENTATONIC_MAJOR;
                } else if (selectedTypeView == R.id.type_pentatonic_minor_btn) {
                    selectedScaleType = Scale.TYPE_PENTATONIC;
                    selectedScaleSubtype = Scale.SUBTYPE_PENTATONIC_MINOR;
                }

                // Type and subtype must both match, so harmonic and melodic minor are separate
                // answers.
                if (selectedScaleType == scale.getType() && selectedScaleSubtype == scale.getSubtype()) {
                    scaleAnswerCorrect = true;
                }
            }

            if (modeCB.isChecked()) {

                modeAnswerCorrect = false;

                // The mode defaults to Ionian, so a checked Ionian button, which has no branch of
                // its own, is scored as Ionian.
                int selectedModeView = modeGroup.getCheckedRadioButtonId();
                int selectedScaleMode = Scale.MODE_IONIAN;

                if (selectedModeView == R.id.mode_dorian_btn) {
                    selectedScaleMode = Scale.MODE_DORIAN;
                } else if (selectedModeView == R.id.mode_dorian_btn) {
                    selectedScaleMode = Scale.MODE_DORIAN;
                } else if (selectedModeView == R.id.mode_phrygian_btn) {
                    selectedScaleMode = Scale.MODE_PHRYGIAN;
                } else if (selectedModeView == R.id.mode_lydian_btn) {
                    selectedScaleMode = Scale.MODE_LYDIAN;
                } else if (selectedModeView == R.id.mode_mixolydian_btn) {
                    selectedScaleMode = Scale.MODE_MIXOLYDIAN;
                } else if (selectedModeView == R.id.mode_aeolian_btn) {
                    selectedScaleMode = Scale.MODE_AEOLIAN;
                } else if (selectedModeView == R.id.mode_locrian_btn) {
                    selectedScaleMode = Scale.MODE_LOCRIAN;
                }

                if (scale.getMode() == selectedScaleMode) {
                    modeAnswerCorrect = true;
                }
            }

            // The round counts as correct only when every part that was asked is right.
            if (scaleAnswerCorrect && modeAnswerCorrect) {
                animateScoreView(correctAnswersTV);
                correctAnswersCount++;
            } else {
                animateScoreView(errorAnswersTV);
                errorAnswersCount++;
            }

            showCorrectAnswerMessage();
            updateScoreGUI();
            generateRandomScale();
        }

		/* chords triads */

        else if (disciplineType == 2) {

            // For triads the quality must match first. The inversion is then checked only when
            // inversions are asked and the chord is not augmented.
            int selectedChordTriad = chordGroup.getCheckedRadioButtonId();
            boolean triadAnswerCorrect = false;

			/* quality */

            if (selectedChordTriad == R.id.chord_major_btn && chord.getQuality() == Chord.QUALITY_MAJOR) {
                triadAnswerCorrect = true;
            } else if (selectedChordTriad == R.id.chord_minor_btn && chord.getQuality() == Chord.QUALITY_MINOR) {
                triadAnswerCorrect = true;
            } else if (selectedChordTriad == R.id.chord_diminuished_btn && chord.getQuality() == Chord.QUALITY_DIMINUISHED) {
                triadAnswerCorrect = true;
            } else if (selectedChordTriad == R.id.chord_augmented_btn && chord.getQuality() == Chord.QUALITY_AUGMENTED) {
                triadAnswerCorrect = true;
            }

            // Augmented triads skip the inversion check, in line with the augmented listener
            // hiding those inversion buttons.
            if (triadAnswerCorrect && inversionCB.isChecked() && chord.getQuality() != Chord.QUALITY_AUGMENTED) {

                int selectedInversion = inversionGroup.getCheckedRadioButtonId();
                triadAnswerCorrect = false;

				/* inversion */

                if (selectedInversion == R.id.inversion_none_btn && chord.getInversion() == Chord.INVERSION_NONE) {
                    triadAnswerCorrect = true;
                } else if (selectedInversion == R.id.inversion_first_btn && chord.getInversion() == Chord.INVERSION_FIRST) {
                    triadAnswerCorrect = true;
                } else if (selectedInversion == R.id.inversion_second_btn && chord.getInversion() == Chord.INVERSION_SECOND) {
                    triadAnswerCorrect = true;
                }
            }

            if (triadAnswerCorrect) {
                animateScoreView(correctAnswersTV);
                correctAnswersCount++;
            } else {
                animateScoreView(errorAnswersTV);
                errorAnswersCount++;
            }

            showCorrectAnswerMessage();
            generateRandomTriad();
            updateScoreGUI();

        }

		/* chords seventh */

        else if (disciplineType == 3) {

            // Sevenths add the base quality and a third inversion to the triad checks.
            int selectedChordSeventh = chordGroup.getCheckedRadioButtonId();
            boolean seventhAnswerCorrect = false;
            boolean skipInversionCheck = false;

			/* quality */

            if (selectedChordSeventh == R.id.chord_base_btn && chord.getQuality() == Chord.QUALITY_BASE) {
                seventhAnswerCorrect = true;
            } else if (selectedChordSeventh == R.id.chord_major_btn && chord.getQuality() == Chord.QUALITY_MAJOR) {
                seventhAnswerCorrect = true;
            } else if (selectedChordSeventh == R.id.chord_minor_btn && chord.getQuality() == Chord.QUALITY_MINOR) {
                seventhAnswerCorrect = true;
            } else if (selectedChordSeventh == R.id.chord_demidiminuished_btn && chord.getQuality() == Chord.QUALITY_DEMIDIMINUISHED) {
                seventhAnswerCorrect = true;
            } else if (selectedChordSeventh == R.id.chord_diminuished_btn && chord.getQuality() == Chord.QUALITY_DIMINUISHED) {
                seventhAnswerCorrect = true;
                // A correct diminished seventh skips the inversion check, matching the inversion
                // buttons disabled for that quality.
                skipInversionCheck = true;
            }

            if (seventhAnswerCorrect && inversionCB.isChecked() && !skipInversionCheck) {

                int selectedInversion = inversionGroup.getCheckedRadioButtonId();
                seventhAnswerCorrect = false;

				/* inversion */

                if (selectedInversion == R.id.inversion_none_btn && chord.getInversion() == Chord.INVERSION_NONE) {
                    seventhAnswerCorrect = true;
                } else if (selectedInversion == R.id.inversion_first_btn && chord.getInversion() == Chord.INVERSION_FIRST) {
                    seventhAnswerCorrect = true;
                } else if (selectedInversion == R.id.inversion_second_btn && chord.getInversion() == Chord.INVERSION_SECOND) {
                    seventhAnswerCorrect = true;
                } else if (selectedInversion == R.id.inversion_third_btn && chord.getInversion() == Chord.INVERSION_THIRD) {
                    seventhAnswerCorrect = true;
                }

            }

            if (seventhAnswerCorrect) {
                animateScoreView(correctAnswersTV);
                correctAnswersCount++;
            } else {
                animateScoreView(errorAnswersTV);
                errorAnswersCount++;
            }

            showCorrectAnswerMessage();
            generateRandomSeventh();
            updateScoreGUI();

        }
    }

    /**
     * ********************************************************************
     * ROUNDS MANAGEMENT
     */

    private boolean canGoNextRound() {

        // Decides whether a confirm or next press may go on, charging one coin every tenth round.
        // For example, presses 1 to 9 pass freely. Press 10 reads the coins left: with 3 left it
        // stores 2 and passes, and with 0 left it shows the coins-over message and returns false.
        // The counter is raised before the check, so refused presses are counted too. Every tenth
        // press also sends an analytics screen view.
        boolean canGo = true;

		/* increase rounds count */

        roundsCount++;

		/* check if we have to display Coins Over message: every 10 rounds */

        if (roundsCount % 10 == 0) {

            // The pre-decrement below stores one coin fewer than was read.
            int coinsLeft = CoinsManager.getInstance().getCoinsLeft(this);

            if (coinsLeft <= 0) {

				/* block the round */

                canGo = false;

				/* show Coins Over message */

                CoinsManager.getInstance().showCoinsOverMessageInActivity(this);
            } else {

				/* update coins count */

                CoinsManager.getInstance().setCoinsLeft(this, --coinsLeft);
            }

			/* send Tracker */

            Tracker mTracker = ((MusicologyApp) getApplication()).getDefaultTracker();
            mTracker.setScreenName(MusicologyApp.analyticsScreens.get(discipline.getName()));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        return canGo;
    }

    /**
     * END ROUNDS MANAGEMENT
     * ********************************************************************
     */

    private void sendStatsToCloud(int totalSkips, int totalHits, int totalErrors) {

		/* check if the local player is authenticated and registered */

        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {

			/* get player instance */

            BDArenaPlayerData playerData = BDArenaConnector.getInstance().getLocalPlayerData();
            // Stats are sent only for an authenticated, registered player whose data is available;
            // otherwise the session totals are not sent.
            if (playerData != null) {

				/* get stats */

                Stats stats = new Stats(totalSkips, totalHits, totalErrors);

				/* update stats */

                try {
                    // Each discipline type writes to its own stats key through a new WSManager
                    // bound to the application's handler. Exceptions are caught and ignored, so
                    // one thrown while starting the upload does not stop the screen from closing.
                    if (discipline.getType() == 0) {
                        new WSManager(((MusicologyApp) getApplication()).getWsMainHandler()).updateStatsForPlayer("eartraining_intervals", playerData, stats);
                    } else if (discipline.getType() == 1) {
                        new WSManager(((MusicologyApp) getApplication()).getWsMainHandler()).updateStatsForPlayer("eartraining_scales", playerData, stats);
                    } else if (discipline.getType() == 2) {
                        new WSManager(((MusicologyApp) getApplication()).getWsMainHandler()).updateStatsForPlayer("eartraining_chords", playerData, stats);
                    } else if (discipline.getType() == 3) {
                        new WSManager(((MusicologyApp) getApplication()).getWsMainHandler()).updateStatsForPlayer("eartraining_sevenths", playerData, stats);
                    }
                } catch (Exception e) {
                    // ignore failures
                }
            }
        }
    }

    private void updateScoreGUI() {
        // Concatenating with an empty string turns each count into text. Passing an int straight
        // to setText would be read as a string resource id.
        correctAnswersTV.setText(correctAnswersCount + "");
        errorAnswersTV.setText(errorAnswersCount + "");
        skippedAnswersTV.setText(skippedAnswersCount + "");
        helpsTV.setText(helpsCount + "");
    }

    private void animateScoreView(final View view) {

		/* animate */

        view.animate().scaleX(1.33f).setDuration(750);
        // view.animate() returns the view's single animator, so the X and Y calls join into one
        // 750 ms grow to 1.33 times the size with an overshoot. The end action then shrinks the
        // view back to its normal size.
        view.animate().scaleY(1.33f).setDuration(750).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The shrink reuses the duration and interpolator left on the animator from the
                // grow.
                view.animate().scaleX(1);
                view.animate().scaleY(1);
            }
        });
    }

    /**
     * Shows a short toast with the solution of the question currently held, so callers must invoke
     * it before generating the next question.
     */
    private void showCorrectAnswerMessage() {

		/* intervals */

        if (discipline.getType() == 0) {
            int toneDifference = interval.getToneDifference();
            // With the number fixed, the toast names only the quality, found from the picker's
            // number and the tone difference. The pairs match what generateRandomInterval can
            // produce. For example, number 4 gives 4, 5 or 6 semitones, read as diminished,
            // perfect or augmented, and number 1 gives 0 (unison) or 1 (chromaticism).
            if (skipAlwaysCB.isChecked()) {
                String qualityText = "";
                switch (skipPicker.getValue()) {
                    case 1:
                        if (toneDifference == 0) {
                            qualityText = getString(R.string.quality_unisone);
                        } else {
                            qualityText = getString(R.string.chromaticism);
                        }
                        break;
                    case 2:
                        if (toneDifference == 1) {
                            qualityText = getString(R.string.quality_minor);
                        } else if (toneDifference == 2) {
                            qualityText = getString(R.string.type_major);
                        }
                        break;
                    case 3:
                        if (toneDifference == 3) {
                            qualityText = getString(R.string.quality_minor);
                        } else if (toneDifference == 4) {
                            qualityText = getString(R.string.type_major);
                        }
                        break;
                    case 4:
                        if (toneDifference == 4) {
                            qualityText = getString(R.string.quality_diminuished);
                        } else if (toneDifference == 5) {
                            qualityText = getString(R.string.quality_perfect);
                        } else if (toneDifference == 6) {
                            qualityText = getString(R.string.quality_augmented);
                        }
                        break;
                    case 5:
                        if (toneDifference == 6) {
                            qualityText = getString(R.string.quality_diminuished);
                        } else if (toneDifference == 7) {
                            qualityText = getString(R.string.quality_perfect);
                        } else if (toneDifference == 8) {
                            qualityText = getString(R.string.quality_augmented);
                        }
                        break;
                    case 6:
                        if (toneDifference == 8) {
                            qualityText = getString(R.string.quality_minor);
                        } else if (toneDifference == 9) {
                            qualityText = getString(R.string.type_major);
                        }
                        break;
                    case 7:
                        if (toneDifference == 10) {
                            qualityText = getString(R.string.quality_minor);
                        } else if (toneDifference == 11) {
                            qualityText = getString(R.string.type_major);
                        }
                        break;
                    case 8:
                        if (toneDifference == 11) {
                            qualityText = getString(R.string.quality_diminuished);
                        } else if (toneDifference == 12) {
                            qualityText = getString(R.string.quality_perfect);
                        } else if (toneDifference == 13) {
                            qualityText = getString(R.string.quality_augmented);
                        }
                        break;
                }
                Toast.makeText(this, qualityText, Toast.LENGTH_SHORT).show();
            } else {
                // Otherwise the toast names both notes. Taking the pitch modulo the array length
                // folds pitches from 12 up to 36 onto the twelve names; for example, start 14 and
                // end 21 print TONE_VALUES[2] and TONE_VALUES[9].
                Toast.makeText(this, TONE_VALUES[interval.getStartingTone() % TONE_VALUES.length] + " - " + TONE_VALUES[interval.getEndingTone() % TONE_VALUES.length], Toast.LENGTH_SHORT).show();
            }
        }

		/* scales */

        else if (discipline.getType() == 1) {

            // Builds the type label. A minor subtype other than harmonic prints as melodic minor,
            // and a pentatonic subtype other than major prints as minor pentatonic.
            String scaleTypeText = "";

            if (scale.getType() == Scale.TYPE_MAJOR) {
                scaleTypeText += getString(R.string.type_major);
            } else if (scale.getType() == Scale.TYPE_MINOR) {
                if (scale.getSubtype() == Scale.SUBTYPE_MINOR_ARMONIC) {
                    scaleTypeText += getString(R.string.type_minor_armonic);
                } else {
                    scaleTypeText += getString(R.string.type_minor_melodic);
                }
            } else if (scale.getType() == Scale.TYPE_PENTATONIC) {
                if (scale.getSubtype() == Scale.SUBTYPE_PENTATONIC_MAJOR) {
                    scaleTypeText += getString(R.string.type_pentatonic_major);
                } else {
                    scaleTypeText += getString(R.string.type_pentatonic_minor);
                }
            }

            // When the mode was asked, the toast adds the mode name, taken from the major-mode
            // strings whatever the scale type, and uses the tonic kept in toneSuggestTV's tag.
            // Otherwise the tonic is the first note of the ascending sequence.
            if (modeCB.isChecked()) {

                String scaleMode = getString(R.string.mode_major_ionian);

                switch (scale.getMode()) {
                    case Scale.MODE_DORIAN:
                        scaleMode = getString(R.string.mode_major_dorian);
                        break;
                    case Scale.MODE_PHRYGIAN:
                        scaleMode = getString(R.string.mode_major_phrygian);
                        break;
                    case Scale.MODE_LYDIAN:
                        scaleMode = getString(R.string.mode_major_lydian);
                        break;
                    case Scale.MODE_MIXOLYDIAN:
                        scaleMode = getString(R.string.mode_major_mixolydian);
                        break;
                    case Scale.MODE_AEOLIAN:
                        scaleMode = getString(R.string.mode_major_aeolian);
                        break;
                    case Scale.MODE_LOCRIAN:
                        scaleMode = getString(R.string.mode_major_locrian);
                        break;
                }

                Toast.makeText(this, scaleMode + "\n" + toneSuggestTV.getTag().toString() + " - " + scaleTypeText, Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(this, TONE_VALUES[scale.getSequenceArrayAsc()[0] % 12] + " - " + scaleTypeText, Toast.LENGTH_SHORT).show();
            }

        }

		/* chords triads */

        else if (discipline.getType() == 2) {
            // The printed note is the chord root. It is read from index 0 in root position, index
            // 2 for the first inversion and index 1 for the second, so it depends on where Chord
            // places the root in each inverted sequence.
            String tone = TONE_VALUES[chord.getSequenceArray()[0] % 12];
            if (chord.getInversion() == Chord.INVERSION_FIRST) {
                tone = TONE_VALUES[chord.getSequenceArray()[2] % 12];
            } else if (chord.getInversion() == Chord.INVERSION_SECOND) {
                tone = TONE_VALUES[chord.getSequenceArray()[1] % 12];
            }

            // The label defaults to major, so any quality not matched below keeps it.
            String quality = getString(R.string.quality_major);
            if (chord.getQuality() == Chord.QUALITY_MINOR) {
                quality = getString(R.string.quality_minor);
            } else if (chord.getQuality() == Chord.QUALITY_DIMINUISHED) {
                quality = getString(R.string.quality_diminuished);
            } else if (chord.getQuality() == Chord.QUALITY_AUGMENTED) {
                quality = getString(R.string.quality_augmented);
            }

            String inversion = "";
            if (chord.getInversion() != Chord.INVERSION_NONE) {
                if (chord.getInversion() == Chord.INVERSION_FIRST) {
                    inversion = "\n" + getString(R.string.chord_inversion_first) + " " + getString(R.string.inversion);
                } else if (chord.getInversion() == Chord.INVERSION_SECOND) {
                    inversion = "\n" + getString(R.string.chord_inversion_second) + " " + getString(R.string.inversion);
                }
            }

            Toast.makeText(this, tone + " " + quality + inversion, Toast.LENGTH_SHORT).show();
        }

		/* sevenths */

        else if (discipline.getType() == 3) {
            // Sevenths read the root from index 3, 2 or 1 for the first, second and third
            // inversion.
            String tone = TONE_VALUES[chord.getSequenceArray()[0] % 12];
            if (chord.getInversion() == Chord.INVERSION_FIRST) {
                tone = TONE_VALUES[chord.getSequenceArray()[3] % 12];
            } else if (chord.getInversion() == Chord.INVERSION_SECOND) {
                tone = TONE_VALUES[chord.getSequenceArray()[2] % 12];
            } else if (chord.getInversion() == Chord.INVERSION_THIRD) {
                tone = TONE_VALUES[chord.getSequenceArray()[1] % 12];
            }

            String quality = "";
            if (chord.getQuality() == Chord.QUALITY_MAJOR) {
                quality = getString(R.string.quality_seventh_maj);
            } else if (chord.getQuality() == Chord.QUALITY_MINOR) {
                quality = getString(R.string.quality_seventh_min);
            } else if (chord.getQuality() == Chord.QUALITY_DEMIDIMINUISHED) {
                quality = getString(R.string.quality_seventh_demidim);
            } else if (chord.getQuality() == Chord.QUALITY_DIMINUISHED) {
                quality = getString(R.string.quality_seventh_dim);
            } else {
                // Any quality not listed above, such as the base seventh, gets the plain seventh
                // label.
                quality += getString(R.string.quality_seventh);
            }

            String inversion = "";
            // A diminished seventh gets no inversion line, just as answer ignores its inversion.
            if (chord.getQuality() != Chord.QUALITY_DIMINUISHED && chord.getInversion() != Chord.INVERSION_NONE) {
                if (chord.getInversion() == Chord.INVERSION_FIRST) {
                    inversion = "\n" + getString(R.string.chord_inversion_first) + " " + getString(R.string.inversion);
                } else if (chord.getInversion() == Chord.INVERSION_SECOND) {
                    inversion = "\n" + getString(R.string.chord_inversion_second) + " " + getString(R.string.inversion);
                } else if (chord.getInversion() == Chord.INVERSION_THIRD) {
                    inversion = "\n" + getString(R.string.chord_inversion_third) + " " + getString(R.string.inversion);
                }
            }

            Toast.makeText(this, tone + " " + quality + inversion, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the placeholders with the answer controls after the first playback; which controls
     * appear depends on the boxes that choose what is asked.
     */
    private void showAnswerLayout() {

		/* intervals */

        if (discipline.getType() == 0) {
            intervalsAnswerThumbRight.setVisibility(View.GONE);
            intervalsAnswerThumbLeft.setVisibility(View.GONE);
            skipPicker.setVisibility(View.VISIBLE);
            qualityGroup.setVisibility(View.VISIBLE);
        }

		/* scales */

        else if (discipline.getType() == 1) {

            if (modeCB.isChecked()) {
                scalesAnswerThumbLeft.setVisibility(View.GONE);
                modeSV.setVisibility(View.VISIBLE);
            }

            scalesAnswerThumbRight.setVisibility(View.GONE);

            // Without the type question, the tone-suggestion layout appears in its place, giving
            // the tonic and major or minor as a hint.
            if (scaleCB.isChecked()) {
                typeGroup.setVisibility(View.VISIBLE);
            } else {
                scaleSettingsLayout.setVisibility(View.VISIBLE);
            }
        }

		/* chords */

        else if (discipline.getType() == 2 || discipline.getType() == 3) {
            chordsAnswerThumbRight.setVisibility(View.GONE);
            if (inversionCB.isChecked()) {
                chordsAnswerThumbLeft.setVisibility(View.GONE);
                inversionGroup.setVisibility(View.VISIBLE);
            }
            chordGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showAnswerLayout at the start of each round. For intervals with the number fixed,
     * the picker stays visible so the number can be chosen before playing.
     */
    private void hideAnswerLayout() {

		/* intervals */

        if (discipline.getType() == 0) {
            qualityGroup.setVisibility(View.GONE);
            if (!skipAlwaysCB.isChecked()) {
                skipPicker.setVisibility(View.GONE);
                intervalsAnswerThumbLeft.setVisibility(View.VISIBLE);
            } else {
                intervalsAnswerThumbLeft.setVisibility(View.GONE);
                skipPicker.setVisibility(View.VISIBLE);
            }
            intervalsAnswerThumbRight.setVisibility(View.VISIBLE);
        }

		/* scales */

        else if (discipline.getType() == 1) {

            if (modeCB.isChecked()) {
                modeSV.setVisibility(View.GONE);
                scalesAnswerThumbLeft.setVisibility(View.VISIBLE);
            }

            typeGroup.setVisibility(View.GONE);
            scaleSettingsLayout.setVisibility(View.GONE);
            scalesAnswerThumbRight.setVisibility(View.VISIBLE);
        }

		/* chords */

        else if (discipline.getType() == 2 || discipline.getType() == 3) {
            if (inversionCB.isChecked()) {
                inversionGroup.setVisibility(View.GONE);
            }
            chordGroup.setVisibility(View.GONE);
            chordsAnswerThumbLeft.setVisibility(View.VISIBLE);
            chordsAnswerThumbRight.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ********************************************************************
     * INTERVALS
     */

    private void generateRandomInterval() {

        // Starts a new interval round: the skip controls are unlocked, and the answer controls
        // stay hidden until the new question is played.
        audioDidPlayOnce = false;

		/* enable skip pickers */

        skipCB.setEnabled(true);
        skipAlwaysCB.setEnabled(true);
        skipPicker.setEnabled(true);

		/* hide answer layout */

        hideAnswerLayout();
        // INVISIBLE keeps the buttons' space in the layout while they cannot be used.
        confirmBTN.setVisibility(View.INVISIBLE);
        nextBTN.setVisibility(View.INVISIBLE);

		/* generate starting tone and step */

        Random generator = new Random();
        // The start is a pitch from 12 to 23, one for each of the twelve note names.
        int intervalStart = generator.nextInt(12) + 12;
        int intervalStep = 0;

        // everything is allowed
        if (!skipAlwaysCB.isChecked()) {

            // allows for all numbers: 0 to 12
            intervalStep = generator.nextInt(13);

        } else {

            // With the number fixed, the step starts at (number − 1) × 2 and is adjusted to one of
            // the semitone counts valid for that number: 1 gives 0 or 1, 2 gives 1 or 2, 3 gives 3
            // or 4, 4 gives 4, 5 or 6, 5 gives 6, 7 or 8, 6 gives 8 or 9, 7 gives 10 or 11, and 8
            // gives 11, 12 or 13.
            int fake = 0;

			/* normalize skip */

            int skipValue = skipPicker.getValue();
            intervalStep = (skipValue - 1) * 2;

            // Number 1 starts at 0, and fake adds 1 half the time, giving a unison or one
            // semitone.
            if (skipValue == 1) {

                fake = 0;

                int randStep = generator.nextInt(2);
                if (randStep == 0) {
                    fake = 1;
                }

            } else if (skipValue == 4 || skipValue == 5 || skipValue == 8) {

                // Numbers 4 and 5 step back one (6 → 5, 8 → 7) and number 8 steps back two (14 →
                // 12), landing on the perfect size. The draw of three then keeps that size or
                // moves it one up or down, for augmented or diminished.
                intervalStep--;

                if (skipValue == 8) {
                    intervalStep--;
                }

				/* determine +1, -1 or unchanged */

                int randStep = generator.nextInt(3);
                switch (randStep) {
                    case 1:
                        intervalStep++;
                        break;
                    case 2:
                        intervalStep--;
                        break;
                    default:
                        break;
                }

            } else {

                // Numbers 2 and 3 already sit on their major size (2 and 4), while 6 and 7 step
                // back one (10 → 9, 12 → 11). The coin toss then keeps the major size or lowers it
                // by one to minor.
                if (skipValue == 6 || skipValue == 7) {
                    intervalStep--;
                }

                // determine -1 or unchanged
                int randStep = generator.nextInt(2);
                if (randStep == 0) {
                    intervalStep--;
                }
            }

            intervalStep += fake;
        }

        // The step is never negative, so every interval is played upward from its start, or as a
        // unison.
        int intervalEnd = intervalStart + intervalStep;

		/* create interval */

        interval = new Interval(intervalStart, intervalEnd);
    }

    /**
     * Plays the start note at once and the end note 750 ms later for melodic, or with no delay for
     * harmonic. The posted runnable then clears playingAudio and, on the first playback of the
     * round, reveals the answer controls and buttons.
     */
    private void playInterval(boolean armonic) {

        playingAudio = true;

		/* disable skip pickers */

        skipCB.setEnabled(false);
        // Once the question has been heard, the skip boxes are locked, and generateRandomInterval
        // unlocks them. The picker is locked only when it fixes the number; otherwise it is part
        // of the answer.
        skipAlwaysCB.setEnabled(false);
        if (skipAlwaysCB.isChecked()) {
            skipPicker.setEnabled(false);
        }

		/* play 1st note */

        notesManager.playSoundFromPool(interval.getStartingTone());

		/* play 2nd note */

        int delay = 750;
        if (armonic) {
            delay = 0;
        }

        // Even with zero delay the second note goes through the handler, so it plays after this
        // method returns, and playingAudio stays set until then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                notesManager.playSoundFromPool(interval.getEndingTone());

				/* audio finished */

                playingAudio = false;

				/* unblock controls on first play */

                if (!audioDidPlayOnce) {
                    audioDidPlayOnce = true;
                    showAnswerLayout();
                    // unblock buttons
                    confirmBTN.setVisibility(View.VISIBLE);
                    nextBTN.setVisibility(View.VISIBLE);
                }
            }
        }, delay);
    }

    /**
     * END INTERVALS
     * ********************************************************************
     */

    /**
     * ********************************************************************
     * SCALES
     */

    private void setChoicesForScale(int scaleType) {

        // Shows only the type buttons of the generated scale's family and checks the first of
        // them. Melodic minor is hidden when the mode is asked, because generateRandomScale then
        // forces harmonic minor.
        if (scaleType != Scale.TYPE_PENTATONIC) {
            typePentatonicMajorBTN.setVisibility(View.GONE);
            typePentatonicMinorBTN.setVisibility(View.GONE);
            typeMajorBTN.setVisibility(View.VISIBLE);
            typeMinorArmonicBTN.setVisibility(View.VISIBLE);
            if (!modeCB.isChecked()) {
                typeMinorMelodicBTN.setVisibility(View.VISIBLE);
            } else {
                typeMinorMelodicBTN.setVisibility(View.GONE);
            }
            typeMajorBTN.setChecked(true);
        } else {
            typeMajorBTN.setVisibility(View.GONE);
            typeMinorArmonicBTN.setVisibility(View.GONE);
            typeMinorMelodicBTN.setVisibility(View.GONE);
            typePentatonicMajorBTN.setVisibility(View.VISIBLE);
            typePentatonicMinorBTN.setVisibility(View.VISIBLE);
            typePentatonicMajorBTN.setChecked(true);
        }
    }

    private void generateRandomScale() {

        audioDidPlayOnce = false;

		/* enable mode cb */

        modeCB.setEnabled(true);
        // Starts a new scale round: the question boxes are unlocked, and the answer controls stay
        // hidden until the new scale is played.
        scaleCB.setEnabled(true);

		/* hide answer layout */

        hideAnswerLayout();
        confirmBTN.setVisibility(View.INVISIBLE);
        nextBTN.setVisibility(View.INVISIBLE);

		/* initial config */

        Random generator = new Random();

        // The tonic is a pitch from 12 to 23.
        int startingTone = generator.nextInt(12) + 12;
        int scaleType;

		/* determine type */

        if (modeCB.isChecked()) {
            // With the mode asked, the type is drawn from 0 and 1 only, instead of 0, 1 and 2.
            scaleType = generator.nextInt(2);
        } else {
            scaleType = generator.nextInt(3);
        }

        if (scaleType == Scale.TYPE_MAJOR) {

            // The mode labels follow the family of the generated scale; they are replaced with
            // generic names further down when the type is asked too.
            scale = new Scale(startingTone, scaleType, Scale.SUBTYPE_NONE);

			/* change modes labels */

            modeIonianBTN.setText(getString(R.string.mode_major_ionian));
            modeDorianBTN.setText(getString(R.string.mode_major_dorian));
            modePhrygianBTN.setText(getString(R.string.mode_major_phrygian));
            modeLidianBTN.setText(getString(R.string.mode_major_lydian));
            modeMixolidyanBTN.setText(getString(R.string.mode_major_mixolydian));
            modeAeolianBTN.setText(getString(R.string.mode_major_aeolian));
            modeLocrianBTN.setText(getString(R.string.mode_major_locrian));
        } else if (scaleType == Scale.TYPE_MINOR) {

            int scaleSubtype;

            // Mode questions on minor scales always use harmonic minor. Otherwise the subtype is
            // drawn as 0 or 1.
            if (modeCB.isChecked()) {
                scaleSubtype = Scale.SUBTYPE_MINOR_ARMONIC;
            } else {
                scaleSubtype = generator.nextInt(2);
            }

			/* change modes labels */

            modeIonianBTN.setText(getString(R.string.mode_minor_armonic_ionian));
            modeDorianBTN.setText(getString(R.string.mode_minor_armonic_dorian));
            modePhrygianBTN.setText(getString(R.string.mode_minor_armonic_phrygian));
            modeLidianBTN.setText(getString(R.string.mode_minor_armonic_lydian));
            modeMixolidyanBTN.setText(getString(R.string.mode_minor_armonic_mixolydian));
            modeAeolianBTN.setText(getString(R.string.mode_minor_armonic_aeolian));
            modeLocrianBTN.setText(getString(R.string.mode_minor_armonic_locrian));

            scale = new Scale(startingTone, scaleType, scaleSubtype);
        } else if (scaleType == Scale.TYPE_PENTATONIC) {

            // The pentatonic subtype is drawn as 2 or 3.
            int scaleSubtype = generator.nextInt(2) + 2;
            scale = new Scale(startingTone, scaleType, scaleSubtype);
        }

		/* if the scale type is asked too, show generic modes names */

        if (scaleCB.isChecked()) {

			/* change modes labels */

            modeIonianBTN.setText(getString(R.string.mode_generic_ionian));
            modeDorianBTN.setText(getString(R.string.mode_generic_dorian));
            modePhrygianBTN.setText(getString(R.string.mode_generic_phrygian));
            modeLidianBTN.setText(getString(R.string.mode_generic_lydian));
            modeMixolidyanBTN.setText(getString(R.string.mode_generic_mixolydian));
            modeAeolianBTN.setText(getString(R.string.mode_generic_aeolian));
            modeLocrianBTN.setText(getString(R.string.mode_generic_locrian));
        }

		/* tone suggestion */

        String scaleTypeText = getString(R.string.quality_major);

        // The suggestion says minor for any minor scale and major for everything else, pentatonic
        // scales included.
        if (scale.getType() == Scale.TYPE_MINOR) {
            scaleTypeText = getString(R.string.quality_minor);
        }

        // The tag keeps the bare tonic name for showCorrectAnswerMessage. The tag and the text are
        // both set before setMode, so they describe the scale as constructed.
        toneSuggestTV.setTag(TONE_VALUES[scale.getSequenceArrayAsc()[0] % 12]);
        toneSuggestTV.setText(TONE_VALUES[scale.getSequenceArrayAsc()[0] % 12] + " " + scaleTypeText);

		/* if mode is checked, determine mode */

        if (modeCB.isChecked()) {
            // One of seven mode values, 0 to 6, each equally likely.
            int mode = generator.nextInt(7);
            scale.setMode(mode);
        }

        // This runs last, so the type buttons match this round's scale and the current state of
        // modeCB.
        setChoicesForScale(scaleType);
    }

    /**
     * Plays the scale one note at a time by posting itself again every 333 ms with the next
     * position. Position 0 starts the playback, and the call past the last note ends it. A
     * sequence of n notes therefore ends n × 333 ms after the first; for example, 8 notes end
     * about 2.66 s later. The sequence is read again from scale at every step, which is why the
     * question boxes are disabled and onClick ignores buttons during playback.
     */
    private void playScale(final int position, final int order) {

		/* get sequence asc */

        int[] sequence = scale.getSequenceArrayAsc();

		/* use desc */

        if (order == ORDER_DESC) {
            sequence = scale.getSequenceArrayDesc();
        }

		/* disable mode cb */

        if (position == 0) {
            // The question boxes stay disabled for the rest of the round; only generateRandomScale
            // enables them again.
            modeCB.setEnabled(false);
            scaleCB.setEnabled(false);
            playingAudio = true;
        }

		/* play next item */

        if (position < sequence.length) {

            notesManager.playSoundFromPool(sequence[position]);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playScale(position + 1, order);
                }
            }, 333);

        } else {
            // Reached one step after the last note, 333 ms after that note started.
            playingAudio = false;

            if (!audioDidPlayOnce) {
                audioDidPlayOnce = true;
                showAnswerLayout();
                confirmBTN.setVisibility(View.VISIBLE);
                nextBTN.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * END SCALES
     * ********************************************************************
     */

    /**
     * ********************************************************************
     * CHORDS
     */

    private void generateRandomTriad() {

        audioDidPlayOnce = false;

		/* enable inversions cb */

        inversionCB.setEnabled(true);
        // Starts a new triad round: the inversion boxes are unlocked, and the answer controls stay
        // hidden until the chord is played.
        inversionsAlwaysCB.setEnabled(true);

		/* hide answer layout */

        hideAnswerLayout();
        confirmBTN.setVisibility(View.INVISIBLE);
        nextBTN.setVisibility(View.INVISIBLE);

		/* initial config */

        Random generator = new Random();

        // The root is a pitch from 12 to 23, and the quality one of four values, 0 to 3.
        int rootSound = generator.nextInt(12) + 12;
        int quality = generator.nextInt(4);

		/* determine inversion */

        int inversion = Chord.INVERSION_NONE;

        // With inversions asked, the draw is −1, 0 or 1. When inversions are always asked, that
        // draw is replaced by 0 or 1. Otherwise the chord keeps Chord.INVERSION_NONE.
        if (inversionCB.isChecked()) {
            inversion = generator.nextInt(3) - 1;
        }

        if (inversionsAlwaysCB.isChecked()) {
            inversion = generator.nextInt(2);
        }

		/* create */

        chord = new Chord(rootSound, Chord.TYPE_TRIAD, quality, inversion);
    }

    private void generateRandomSeventh() {

        audioDidPlayOnce = false;

		/* enable inversions cb */

        inversionCB.setEnabled(true);
        // Round setup is the same as in generateRandomTriad, with five quality values and one more
        // inversion value.
        inversionsAlwaysCB.setEnabled(true);

		/* hide answer layout */

        hideAnswerLayout();
        confirmBTN.setVisibility(View.INVISIBLE);
        nextBTN.setVisibility(View.INVISIBLE);

		/* initial config */

        Random generator = new Random();

        int rootSound = generator.nextInt(12) + 12;
        int quality = generator.nextInt(5); // augmented unavailable for sevenths

		/* determine inversion */

        int inversion = Chord.INVERSION_NONE;

        // With inversions asked, the draw is −1 to 2. When inversions are always asked, it is
        // replaced by 0, 1 or 2.
        if (inversionCB.isChecked()) {
            inversion = generator.nextInt(4) - 1;
        }

        if (inversionsAlwaysCB.isChecked()) {
            inversion = generator.nextInt(3);
        }

        // Folding the augmented value into half-diminished keeps the quality within the buttons
        // shown for sevenths.
        if (quality == Chord.QUALITY_AUGMENTED) {
            quality = Chord.QUALITY_DEMIDIMINUISHED;
        }

		/* create */

        chord = new Chord(rootSound, Chord.TYPE_SEVENTH, quality, inversion);
    }

    /**
     * Plays the chord notes by posting itself again with the next position, with no gap for a
     * block chord or 333 ms between notes for an arpeggio. The step past the last note clears
     * playingAudio and, on the first playback of the round, reveals the answer controls.
     */
    private void playChord(final int position, final boolean harp) {

        int[] sequence = chord.getSequenceArray();

		/* disable cb */

        if (position == 0) {
            // The inversion boxes stay disabled until the next generate call.
            inversionCB.setEnabled(false);
            inversionsAlwaysCB.setEnabled(false);
            playingAudio = true;
        }

        if (position < sequence.length) {

            notesManager.playSoundFromPool(sequence[position]);

            int delay = 0;
            if (harp) {
                delay = 333;
            }

            // A zero delay still hands each note to a later pass of the main message loop, so
            // block-chord notes start in quick succession, not at the same instant.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    playChord(position + 1, harp);
                }
            }, delay);

        } else {
            playingAudio = false;

			/* show answer layout */

            if (!audioDidPlayOnce) {
                audioDidPlayOnce = true;
                showAnswerLayout();
                // unblock buttons
                confirmBTN.setVisibility(View.VISIBLE);
                nextBTN.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * ** END CHORDS
     * ********************************************************************/

    @Override
    public void onSoundsDidCache(boolean success) {
        // NotesManager calls this once caching ends. It hands the same manager to the piano
        // fragment, plays a test sound and removes the loading dialog.
        PianoFragment pianoFragment = (PianoFragment) getFragmentManager().findFragmentById(R.id.piano_fragment);
        pianoFragment.setNotesManager(notesManager);
        notesManager.playTestSoundFromPool();
        progressDialog.dismiss();
    }

}
