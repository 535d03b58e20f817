/*
 * Lets the user set up a solfege lesson, or a rhythm dictation lesson when the "is_dictation"
 * argument is set, and then launches it. Stored preferences are copied into the views when the
 * view is built, and each tap edits only the views, apart from clef and reference-note taps, which
 * write to preferences at once. When Start is pressed and coins allow, the view values are written
 * back to preferences and the difficulty multiplier is recomputed. A random lesson is then
 * generated from those preferences and handed to MusicStaffActivity. The last lesson is kept in
 * latestLesson so a "retry" result can replay it, and a leaderboard observer caches the player's
 * score and placement for the arcade dialog.
 */
package com.valvirex.musicology.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.common.PreferencesManager;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.utils.MusicologyManager;

/**
 * One click listener serves every tappable view, and onClick tells them apart by comparing the
 * view's identity with the fields below.
 */
public class SettingsSolfegeFragment extends MusicologyFragment implements View.OnClickListener {

    /**
     * The same id is used to ask for the player's score in onResume and to tag arcade lessons, so
     * the cached score always comes from the board the arcade lessons post to.
     */
    public static final int SOLFEGE_LEADERBOARD_ID = 111;
    /**
     * Every MusicStaffActivity launch uses this code, but onActivityResult never checks it and
     * reacts only to the "retry" extra.
     */
    private static final int NEW_LESSON_REQUEST_CODE = 888;

    private FloatingActionButton startBTN;

    private RadioButton modeStandardBTN;
    private RadioButton modeRhytmBTN;
    private ImageView helpBTN;

    private ImageView clefFigure;

    private TextView bpmTV;
    private ImageView bpmFigure;
    private TextView timeNumeratorTV;
    private TextView timeDenominatorTV;
    private TextView compoundTimeTV;
    private TextView beatsCountTV;

    private SwitchCompat graphicGuideSwitch;
    private SwitchCompat restsSwitch;
    private SwitchCompat dotsSwitch;
    private SwitchCompat semiquaversSwitch;
    private SwitchCompat syncopationsSwitch;
    private SwitchCompat irregularFiguresSwitch;

    /**
     * A picker index maps to a denominator: 0 is "2", 1 is "4", 2 is "8". The max-index limits in
     * createNumberPickerDialogForView depend on this order.
     */
    private final String[] DENOMINATOR_VALUES = new String[]{"2","4","8"};
    /**
     * These are the numerators offered when the reference note is 0.375: index 0 is "6" and index
     * 1 is "9".
     */
    private final String[] NUMERATOR_VALUES_COMPOUND_0 = new String[]{"6","9"};

    /**
     * Holds the lesson most recently generated or restored, and is null before the first start.
     * Retry replays exactly this note list.
     */
    private Lesson latestLesson;

    private ArenaHandler arenaHandler;
    /**
     * Both stay 0 until the leaderboard query succeeds, and they keep their last values when a
     * later query fails.
     */
    private int playerScore;
    private int playerPlacement;

    private boolean isDictation = false;
    /**
     * Recomputed on each start by saveValues. Only arcade lessons receive it.
     */
    private float scoreDifficultyMultiplier = 0f;

    /**
     * The flag goes into the arguments rather than a field so it survives when the system
     * recreates the fragment; onCreate reads it back with false as the default.
     */
    public static SettingsSolfegeFragment newInstance(boolean isDictation) {
        SettingsSolfegeFragment fragment = new SettingsSolfegeFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_dictation", isDictation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isDictation = args.getBoolean("is_dictation", false);
        }
        // A fragment recreated while a lesson runs still needs the lesson for a retry.
        if (savedInstanceState != null) {
            latestLesson = (Lesson) savedInstanceState.getSerializable("latest_lesson");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lesson is stored as a Serializable so a recreated fragment can still honour a retry
        // result.
        outState.putSerializable("latest_lesson", latestLesson);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_solfege, container, false);

        modeStandardBTN = (RadioButton)rootView.findViewById(R.id.mode_standard_btn);
        modeRhytmBTN = (RadioButton)rootView.findViewById(R.id.mode_rhytm_btn);
        helpBTN = (ImageView)rootView.findViewById(R.id.help_btn);

        clefFigure = (ImageView)rootView.findViewById(R.id.clef_figure);

        bpmTV = (TextView)rootView.findViewById(R.id.bpm_tv);
        bpmFigure = (ImageView)rootView.findViewById(R.id.bpm_figure);
        timeNumeratorTV = (TextView)rootView.findViewById(R.id.time_numerator_tv);
        timeDenominatorTV = (TextView)rootView.findViewById(R.id.time_denominator_tv);
        compoundTimeTV = (TextView)rootView.findViewById(R.id.compound_time_tv);
        beatsCountTV = (TextView)rootView.findViewById(R.id.beats_count_tv);

        graphicGuideSwitch = (SwitchCompat)rootView.findViewById(R.id.graphic_guide_switch);
        restsSwitch = (SwitchCompat)rootView.findViewById(R.id.rests_switch);
        dotsSwitch = (SwitchCompat)rootView.findViewById(R.id.dots_switch);
        semiquaversSwitch = (SwitchCompat)rootView.findViewById(R.id.semiquavers_switch);
        syncopationsSwitch = (SwitchCompat)rootView.findViewById(R.id.syncopations_switch);
        irregularFiguresSwitch = (SwitchCompat)rootView.findViewById(R.id.irregular_figures_switch);

        startBTN = (FloatingActionButton)rootView.findViewById(R.id.start_btn);

        // This must run after every findViewById above, since it writes into all of those views.
        // It must also run before the dictation block below, so that block's forced-off rests
        // switch overrides the stored value.
        fillFromPreferences();

        helpBTN.setOnClickListener(this);
        beatsCountTV.setOnClickListener(this);
        clefFigure.setOnClickListener(this);
        bpmTV.setOnClickListener(this);
        timeNumeratorTV.setOnClickListener(this);
        timeDenominatorTV.setOnClickListener(this);
        bpmFigure.setOnClickListener(this);
        startBTN.setOnClickListener(this);

        helpBTN.setColorFilter(getResources().getColor(R.color.accent));

        // Dictation hides the mode and clef choices and forces rests off. saveValues reads the
        // switch, so starting a dictation also stores rests as disabled.
        if (isDictation) {
            CardView modeCard = (CardView)rootView.findViewById(R.id.mode_card);
            CardView clefCard = (CardView)rootView.findViewById(R.id.clef_card);
            modeCard.setVisibility(View.GONE);
            clefCard.setVisibility(View.GONE);
            restsSwitch.setEnabled(false);
            restsSwitch.setChecked(false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observer is registered here, only for the first view, and removed in onDestroy, so
        // one handler serves the whole fragment lifetime.
        if (arenaHandler == null) {
            arenaHandler = new ArenaHandler();
            BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        }
    }

    @Override
    public void onStart() {
        // The title depends on the mode and is set on each start, before the superclass call.
        if (isDictation) {
            setSectionTitle(getString(R.string.ab_dictation));
        } else {
            setSectionTitle(getString(R.string.ab_solfege));
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The query is asynchronous, and ArenaHandler stores the reply. If the arcade dialog opens
        // before the reply arrives, it shows the previous or zero values.
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForPlayerWithAuid(BDArenaConnector.getInstance().getLocalPlayerData().getAuid(), SOLFEGE_LEADERBOARD_ID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result whose intent carries "retry" = true does anything. It relaunches
        // latestLesson with the same notes, tempo and time signature, so the user repeats the
        // identical exercise.
        if (data != null && data.getBooleanExtra("retry", false)) {
            Intent i = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(), latestLesson.getBpm(), latestLesson.getBpmReferenceNote(), latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());
            // Solfege takes the stored clef and guide setting. Dictation always uses the violin
            // clef and sends no guide flag, which matches a first dictation launch.
            if (!isDictation) {
                i.putExtra("clef_mode", PreferencesManager.getClef(getActivity()));
                i.putExtra("graphic_guide_enabled", PreferencesManager.isGraphicGuideEnabled(getActivity()));
            } else {
                i.putExtra("clef_mode", MusicStaffActivity.CLEF_VIOLIN);
            }
            startActivityForResult(i, NEW_LESSON_REQUEST_CODE);
            // Passing 0 for both animations makes the relaunch appear without a transition.
            getActivity().overridePendingTransition(0,0);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == startBTN) {
            // A lesson starts only if the coin check passes. Otherwise the out-of-coins message is
            // shown and nothing is saved.
            if (CoinsManager.getInstance().checkCoinsLeftAndProceed(getActivity())) {
                // Saving first is required because the generator below reads its settings from
                // preferences, not from the views. It also refreshes scoreDifficultyMultiplier for
                // arcade launches.
                saveValues();
                if (!isDictation) {
                    // Solfege asks whether to practise or play arcade. Dictation skips this dialog
                    // and starts at once in the else branch.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    String dialogTitle = getString(R.string.select_mode);
                    final LinearLayout alertDialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_lesson_mode, null);
                    Button practiceBTN = (Button) alertDialogLayout.findViewById(R.id.practice_btn);
                    Button arcadeBTN = (Button) alertDialogLayout.findViewById(R.id.arcade_btn);
                    TextView arcadePositionTV = (TextView) alertDialogLayout.findViewById(R.id.arcade_position_tv);

                    alertDialogBuilder.setView(alertDialogLayout);
                    alertDialogBuilder.setTitle(dialogTitle)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    // The placement and score line appears only for a player who is both
                    // authenticated and registered. Otherwise the text becomes a link that closes
                    // the dialog and opens the arena console.
                    if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
                        arcadePositionTV.setText(Html.fromHtml(getString(R.string.placement) + ":" + " <b>" + playerPlacement + "</b>" + " &nbsp;&nbsp;&nbsp; <b>" + playerScore + "</b> " + getString(R.string.score)));
                    } else {
                        arcadePositionTV.setText(Html.fromHtml("<u>" + getString(R.string.profile_register_for_leaderboard) + "</u>"));
                        arcadePositionTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                                ((MusicologyApp)getActivity().getApplication()).launchArenaConsole(getActivity());
                            }
                        });
                    }
                    View.OnClickListener startLessonListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Practice uses the stored beat count with the last generator flag
                            // true. Arcade fixes 20 beats, passes false, and stores the rhythm
                            // mode permanently, so the mode radio shows rhythm the next time the
                            // view is built.
                            int beatsCount = PreferencesManager.getBeatsCount(getActivity());
                            boolean semiquaverEnabled = true;
                            if (v == arcadeBTN) {
                                beatsCount = 20;
                                semiquaverEnabled = false;
                                PreferencesManager.setSolfegeMode(getActivity(), MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM);
                            }
                            // The mode is read after the arcade branch may have changed it, so an
                            // arcade lesson is always generated in rhythm mode.
                            latestLesson = MusicologyManager.getInstance().generateRandomSolfege(PreferencesManager.getSolfegeMode(getActivity()),
                                    beatsCount,
                                    PreferencesManager.getBPM(getActivity()),
                                    PreferencesManager.getBPMReferenceNote(getActivity()),
                                    PreferencesManager.getTimeNumerator(getActivity()),
                                    PreferencesManager.getTimeDenominator(getActivity()),
                                    PreferencesManager.areRestsEnabled(getActivity()),
                                    PreferencesManager.areDotsEnabled(getActivity()),
                                    PreferencesManager.areSemiquaversEnabled(getActivity()),
                                    PreferencesManager.areSyncopationsEnabled(getActivity()),
                                    PreferencesManager.areIrregularFiguresEnabled(getActivity()),
                                    semiquaverEnabled);
                            Intent i = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(), latestLesson.getBpm(), latestLesson.getBpmReferenceNote(), latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());
                            i.putExtra("clef_mode", PreferencesManager.getClef(getActivity()));
                            // Only arcade lessons are marked with the leaderboard id and carry the
                            // multiplier. Only practice lessons carry the graphic-guide flag.
                            if (v == arcadeBTN) {
                                latestLesson.setArcade(true);
                                latestLesson.setLeaderboardId(SOLFEGE_LEADERBOARD_ID);
                                i.putExtra("leaderboard_id", latestLesson.getLeaderboardId());
                                i.putExtra("score_difficulty_multiplier", scoreDifficultyMultiplier);
                            } else {
                                i.putExtra("graphic_guide_enabled", PreferencesManager.isGraphicGuideEnabled(getActivity()));
                            }
                            alertDialog.dismiss();
                            startActivityForResult(i, NEW_LESSON_REQUEST_CODE);
                        }
                    };
                    practiceBTN.setOnClickListener(startLessonListener);
                    arcadeBTN.setOnClickListener(startLessonListener);
                    alertDialog.show();
                } else {
                    // Dictation uses the overload without the final flag and the fixed
                    // dictation-rhythm mode. The beat count comes from the text view (1 to 10)
                    // because dictation never stores its beat count.
                    latestLesson = MusicologyManager.getInstance().generateRandomSolfege(
                            MusicStaffActivity.LESSON_MODE_DICTATION_RHYTM,
                            Integer.parseInt(beatsCountTV.getText().toString()),
                            PreferencesManager.getBPM(getActivity()),
                            PreferencesManager.getBPMReferenceNote(getActivity()),
                            PreferencesManager.getTimeNumerator(getActivity()),
                            PreferencesManager.getTimeDenominator(getActivity()),
                            PreferencesManager.areRestsEnabled(getActivity()),
                            PreferencesManager.areDotsEnabled(getActivity()),
                            PreferencesManager.areSemiquaversEnabled(getActivity()),
                            PreferencesManager.areSyncopationsEnabled(getActivity()),
                            PreferencesManager.areIrregularFiguresEnabled(getActivity()));
                    Intent i = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(), latestLesson.getBpm(), latestLesson.getBpmReferenceNote(), latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());
                    i.putExtra("clef_mode", MusicStaffActivity.CLEF_VIOLIN);
                    startActivityForResult(i, NEW_LESSON_REQUEST_CODE);
                }
            } else {
                CoinsManager.getInstance().showCoinsOverMessage(getActivity());
            }
        } else if (v == helpBTN) {
            // The OK button's empty listener is enough, since an AlertDialog button dismisses the
            // dialog after its click.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),R.style.DialogTheme);
            alertDialogBuilder.setTitle(getString(R.string.ab_solfege))
                    .setMessage(getString(R.string.solfege_help))
                    .setCancelable(false)
                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else if (v == clefFigure) {
            // The clef toggles between the two values. Any stored value other than violin becomes
            // violin, and the image is redrawn from the new preference.
            if (PreferencesManager.getClef(getActivity()) == MusicStaffActivity.CLEF_VIOLIN) {
                PreferencesManager.setClef(getActivity(), MusicStaffActivity.CLEF_BASS);
            } else {
                PreferencesManager.setClef(getActivity(), MusicStaffActivity.CLEF_VIOLIN);
            }
            clefFigure.setImageResource(PreferencesManager.getClefImageRes(getActivity()));
        } else if (v == bpmTV || v == timeNumeratorTV || v == timeDenominatorTV || v == beatsCountTV) {
            createNumberPickerDialogForView(v);
        } else if (v == bpmFigure) {
            // cycle through the reference notes, resetting the time signature to match
            float bpmReferenceNote = PreferencesManager.getBPMReferenceNote(getActivity());
            // The cycle runs 0.75 (6/4) → 0.5 (2/2) → 0.375 (6/8) → 0.25 (4/4) → 0.125 (8/8) →
            // 0.75. Each of these fractions is exact in binary, so == comparison works. A stored
            // value outside the five changes nothing. The time signature goes only to the views
            // until the next start saves it.
            if (bpmReferenceNote == 0.75f) {
                PreferencesManager.setBPMReferenceNote(getActivity(), 0.5f);
                timeNumeratorTV.setText("2");
                timeDenominatorTV.setText("2");
                compoundTimeTV.setVisibility(View.GONE);
            } else if (bpmReferenceNote == 0.5f) {
                PreferencesManager.setBPMReferenceNote(getActivity(), 0.375f);
                timeNumeratorTV.setText("6");
                timeDenominatorTV.setText("8");
                compoundTimeTV.setVisibility(View.VISIBLE);
            } else if (bpmReferenceNote == 0.375f) {
                PreferencesManager.setBPMReferenceNote(getActivity(), 0.25f);
                timeNumeratorTV.setText("4");
                timeDenominatorTV.setText("4");
                compoundTimeTV.setVisibility(View.GONE);
            } else if (bpmReferenceNote == 0.25f) {
                PreferencesManager.setBPMReferenceNote(getActivity(), 0.125f);
                timeNumeratorTV.setText("8");
                timeDenominatorTV.setText("8");
                compoundTimeTV.setVisibility(View.GONE);
            } else if (bpmReferenceNote == 0.125f) {
                PreferencesManager.setBPMReferenceNote(getActivity(), 0.75f);
                timeNumeratorTV.setText("6");
                timeDenominatorTV.setText("4");
                compoundTimeTV.setVisibility(View.VISIBLE);
            }
            bpmFigure.setImageResource(PreferencesManager.getBPMReferenceNoteImageRes(getActivity()));
        }
    }

    /**
     * Reads the current values from the text views, which must hold plain integers or parseInt
     * throws. Pressing OK writes only the tapped view, and preferences are untouched until
     * saveValues runs on Start.
     */
    private void createNumberPickerDialogForView(final View v) {
        final NumberPicker picker = new NumberPicker(getActivity());
        picker.setWrapSelectorWheel(true);

        final float bpmReferenceNote = PreferencesManager.getBPMReferenceNote(getActivity());
        int bpm = Integer.parseInt(bpmTV.getText().toString());
        final int timeNumerator = Integer.parseInt(timeNumeratorTV.getText().toString());
        final int timeDenominator = Integer.parseInt(timeDenominatorTV.getText().toString());
        int beatsCount = Integer.parseInt(beatsCountTV.getText().toString());

        if (v == bpmTV) {
            // The tempo picker offers 30 to 120 bpm.
            picker.setMinValue(30);
            picker.setMaxValue(120);
            picker.setValue(bpm);
        } else if (v == timeNumeratorTV) {
            // With the 0.375 reference, the picker shows "6"/"9" by index, and any current
            // numerator other than 6 preselects "9".
            if (bpmReferenceNote == 0.375f) {
                picker.setDisplayedValues(NUMERATOR_VALUES_COMPOUND_0);
                picker.setMinValue(0);
                picker.setMaxValue(1);
                if (timeNumerator == 6) {
                    picker.setValue(0);
                } else {
                    picker.setValue(1);
                }
            } else {
                // Otherwise the numerator ranges from 1 up to the denominator, plus one unless the
                // denominator is 8. For example, /4 gives 1..5, /2 gives 1..3 and /8 gives 1..8.
                // The 0.75 reference pins the picker to 6.
                picker.setMinValue(1);
                picker.setMaxValue(timeDenominator);
                if (timeDenominator != 8) {
                    picker.setMaxValue(timeDenominator + 1);
                }
                if (bpmReferenceNote == 0.75f) {
                    picker.setMinValue(6);
                    picker.setMaxValue(6);
                }
                picker.setValue(timeNumerator);
            }
        } else if (v == timeDenominatorTV) {
            // Both compound references fix the denominator, so tapping it opens no dialog.
            if (bpmReferenceNote == 0.75f || bpmReferenceNote == 0.375f) {
                return;
            }
            // The reference note limits the reachable indices. 0.5 allows only "2", 0.25 allows
            // "2" or "4", and 0.125 allows all three.
            picker.setDisplayedValues(DENOMINATOR_VALUES);
            picker.setMinValue(0);
            if (bpmReferenceNote == 0.5f) {
               picker.setMaxValue(0);
            } else if (bpmReferenceNote == 0.25f) {
                picker.setMaxValue(1);
            } else {
                picker.setMaxValue(DENOMINATOR_VALUES.length - 1);
            }

            // Preselects the index of the current denominator. A value outside 2, 4 and 8 leaves
            // the picker at its default.
            if (timeDenominator == 2) {
                picker.setValue(0);
            } else if (timeDenominator == 4) {
                picker.setValue(1);
            } else if (timeDenominator == 8) {
                picker.setValue(2);
            }
        } else if (v == beatsCountTV) {
            // Dictation takes 1 to 10 beats and solfege takes 5 to 99.
            if (isDictation) {
                picker.setMinValue(1);
                picker.setMaxValue(10);
            } else {
                picker.setMinValue(5);
                picker.setMaxValue(99);
            }
            picker.setValue(beatsCount);
        }

        // The picker sits centred in a wrapper layout that becomes the dialog's custom view.
        RelativeLayout.LayoutParams pickerLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pickerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout alertDialogLayout = new RelativeLayout(getActivity());
        alertDialogLayout.addView(picker, pickerLP);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        alertDialogBuilder.setView(alertDialogLayout);
        alertDialogBuilder.setTitle(getString(R.string.select_number))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // A denominator choice writes the string at the chosen index and then
                        // re-checks the reference note and numerator. A compound numerator writes
                        // its displayed string rather than the index. Other pickers write their
                        // raw value. timeNumerator was captured when the dialog opened, and it
                        // cannot change while this non-cancelable dialog is up.
                        if (v == timeDenominatorTV) {
                            ((TextView)v).setText(DENOMINATOR_VALUES[picker.getValue()]);
                            validateTimeDenominator(timeNumerator, Integer.parseInt(DENOMINATOR_VALUES[picker.getValue()]));
                        } else if (v == timeNumeratorTV && bpmReferenceNote == 0.375f) {
                            ((TextView)v).setText(NUMERATOR_VALUES_COMPOUND_0[picker.getValue()]);
                        } else {
                            ((TextView) v).setText("" + picker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Copies stored preferences into the views. An unknown solfege mode leaves both radio buttons
     * as inflated. A dictation beat count always starts at 1 instead of the stored solfege count.
     * The compound label is made visible for the 0.75 and 0.375 references and is never hidden
     * here.
     */
    private void fillFromPreferences() {
        switch (PreferencesManager.getSolfegeMode(getActivity())) {
            case MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM:
                modeRhytmBTN.setChecked(true);
                break;
            case MusicStaffActivity.LESSON_MODE_SOLFEGE_STANDARD:
                modeStandardBTN.setChecked(true);
                break;
        }

        clefFigure.setImageResource(PreferencesManager.getClefImageRes(getActivity()));

        bpmTV.setText(""+PreferencesManager.getBPM(getActivity()));
        bpmFigure.setImageResource(PreferencesManager.getBPMReferenceNoteImageRes(getActivity()));
        timeNumeratorTV.setText(""+PreferencesManager.getTimeNumerator(getActivity()));
        timeDenominatorTV.setText(""+PreferencesManager.getTimeDenominator(getActivity()));

        graphicGuideSwitch.setChecked(PreferencesManager.isGraphicGuideEnabled(getActivity()));
        restsSwitch.setChecked(PreferencesManager.areRestsEnabled(getActivity()));
        dotsSwitch.setChecked(PreferencesManager.areDotsEnabled(getActivity()));
        semiquaversSwitch.setChecked(PreferencesManager.areSemiquaversEnabled(getActivity()));
        syncopationsSwitch.setChecked(PreferencesManager.areSyncopationsEnabled(getActivity()));
        irregularFiguresSwitch.setChecked(PreferencesManager.areIrregularFiguresEnabled(getActivity()));

        if (!isDictation) {
            beatsCountTV.setText("" + PreferencesManager.getBeatsCount(getActivity()));
        } else {
            beatsCountTV.setText("1");
        }

        float bpmReferenceNote = PreferencesManager.getBPMReferenceNote(getActivity());
        if (bpmReferenceNote == 0.75f || bpmReferenceNote == 0.375f) {
            compoundTimeTV.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes the views back to preferences. The reference note is not written here because the
     * bpmFigure and denominator handlers store it directly.
     */
    private void saveValues() {
        if (modeRhytmBTN.isChecked()) {
            PreferencesManager.setSolfegeMode(getActivity(), MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM);
        } else {
            PreferencesManager.setSolfegeMode(getActivity(), MusicStaffActivity.LESSON_MODE_SOLFEGE_STANDARD);
        }

        int bpm = Integer.parseInt(bpmTV.getText().toString());
        int timeNumerator = Integer.parseInt(timeNumeratorTV.getText().toString());
        int timeDenominator = Integer.parseInt(timeDenominatorTV.getText().toString());
        int beatsCount = Integer.parseInt(beatsCountTV.getText().toString());

        PreferencesManager.setBPM(getActivity(), bpm);
        PreferencesManager.setTimeNumerator(getActivity(), timeNumerator);
        PreferencesManager.setTimeDenominator(getActivity(), timeDenominator);

        PreferencesManager.setGraphicGuideEnabled(getActivity(), graphicGuideSwitch.isChecked());
        PreferencesManager.setRestsEnabled(getActivity(), restsSwitch.isChecked());
        PreferencesManager.setDotsEnabled(getActivity(), dotsSwitch.isChecked());
        PreferencesManager.setSemiquaversEnabled(getActivity(), semiquaversSwitch.isChecked());
        PreferencesManager.setSyncopationsEnabled(getActivity(), syncopationsSwitch.isChecked());
        PreferencesManager.setIrregularFiguresEnabled(getActivity(), irregularFiguresSwitch.isChecked());

        // A dictation beat count (1 to 10) is kept out of preferences so it cannot overwrite the
        // solfege count, whose range is 5 to 99.
        if (!isDictation) {
            PreferencesManager.setBeatsCount(getActivity(), beatsCount);
        }

        setScoreDifficultyMultiplier();
    }

    /**
     * Sums a feature part and a meter-and-tempo part. Rests and dots add 0.05 each, semiquavers
     * 0.1, syncopations 0.2 and irregular figures 0.1, so the features reach at most 0.5.
     */
    private void setScoreDifficultyMultiplier() {
        scoreDifficultyMultiplier = 0f;
        if (restsSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.05f;
        }
        if (dotsSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.05f;
        }
        if (semiquaversSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.1f;
        }
        if (syncopationsSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.2f;
        }
        if (irregularFiguresSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.1f;
        }

        int timeDenominator = Integer.parseInt(timeDenominatorTV.getText().toString());
        int timeNumerator = Integer.parseInt(timeNumeratorTV.getText().toString());
        // saveValues has just stored bpmTV, so this equals the on-screen tempo.
        int bpm = PreferencesManager.getBPM(getActivity());

        // compound
        if (timeNumerator%3 == 0 && timeDenominator%2 == 0
                && timeNumerator != 3 && timeDenominator != 2) {
            // A meter counts as compound when the numerator is a multiple of 3 other than 3 and
            // the denominator is even and not 2. 6/8 and 9/4 qualify, while 3/4 falls to the /4
            // branch and 6/2 to the /2 branch. Compound earns 0.3 plus tempo steps at 40, 60, 80
            // and 100 bpm. At 85 bpm that adds 0.05 + 0.05 + 0.1, for 0.5 in all.
            scoreDifficultyMultiplier += 0.3f;

            if (bpm >= 40) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 60) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 80) {
                scoreDifficultyMultiplier += 0.1f;
            }

            if (bpm >= 100) {
                scoreDifficultyMultiplier += 0.1f;
            }

        // simple
        } else if (timeDenominator == 2) {
            // A /2 meter earns 0.2 plus 0.05 for each of the 40, 60, 80 and 100 bpm steps reached,
            // so at most 0.4.
            scoreDifficultyMultiplier += 0.2f;

            if (bpm >= 40) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 60) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 80) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 100) {
                scoreDifficultyMultiplier += 0.05f;
            }
        } else if (timeDenominator == 4) {
            // A /4 meter earns 0.1 plus 0.05 at 60, 80 and 100 bpm.
            scoreDifficultyMultiplier += 0.1f;

            if (bpm >= 60) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 80) {
                scoreDifficultyMultiplier += 0.05f;
            }

            if (bpm >= 100) {
                scoreDifficultyMultiplier += 0.05f;
            }

        } else if (timeDenominator == 8) {
            // A /8 meter earns 0.05, with a further 0.05 only at 120 bpm, the picker's maximum.
            scoreDifficultyMultiplier += 0.05f;

            if (bpm >= 120) {
                scoreDifficultyMultiplier += 0.05f;
            }
        }

        // Rounding to two decimals removes float summation drift. For example, rests plus
        // syncopations in 6/8 at 60 bpm sums 0.05 + 0.2 + 0.3 + 0.05 + 0.05 to exactly 0.65.
        scoreDifficultyMultiplier = (float)(Math.round(scoreDifficultyMultiplier * 100.0) / 100.0);
    }

    /**
     * Moves the reference note to suit the new denominator: /8 with 0.5 or 0.25 becomes 0.125, and
     * /4 with 0.5 becomes 0.25. The note is stored at once and the icon redrawn. The numerator is
     * then clamped to denominator + 1, so 5/4 changed to /2 becomes 3/2.
     */
    private void validateTimeDenominator(int timeNumerator, int timeDenominator) {
        float bpmReferenceNote = PreferencesManager.getBPMReferenceNote(getActivity());
        if (timeDenominator == 8 && (bpmReferenceNote == 0.5f || bpmReferenceNote == 0.25f)) {
            PreferencesManager.setBPMReferenceNote(getActivity(), 0.125f);
        } else if (timeDenominator == 4 && bpmReferenceNote == 0.5f) {
            PreferencesManager.setBPMReferenceNote(getActivity(), 0.25f);
        }
        bpmFigure.setImageResource(PreferencesManager.getBPMReferenceNoteImageRes(getActivity()));
        if (timeNumerator > timeDenominator + 1) {
            timeNumeratorTV.setText(""+(timeDenominator+1));
        }
    }

    /**
     * The adapter lets this class handle just the two score callbacks. Success copies the values
     * into the outer fields read by the arcade dialog. Failure is ignored, so earlier values
     * remain, and neither callback checks which leaderboard replied.
     */
    private class ArenaHandler extends BDArenaConnectorAdapter {

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int placement, BDArenaPlayerData playerData, int leaderboardId) {
            playerScore = score;
            playerPlacement = placement;
        }

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int auid, int leaderboardId, BDArenaError error) {
        }
    }
}
