/*
 * Settings screen for a random note-reading lesson. It loads stored preferences into its views,
 * lets the user edit them through number-picker dialogs, a clef toggle, switches and checkboxes,
 * and writes them back only when a lesson starts. Starting needs coins and then offers a practice
 * or arcade mode. The chosen mode generates a lesson, computes a score multiplier and launches
 * MusicStaffActivity for a result. An arena observer caches the player's leaderboard score and
 * placement, which are queried on every resume and shown in the mode dialog. The last lesson is
 * kept across recreation so a "retry" result can relaunch the same notes.
 */
package com.valvirex.musicology.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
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
 * One onClick implementation serves the velocity and count texts, the clef image and the start
 * button, telling them apart by reference comparison with the stored views.
 */
public class SettingsReadFragment extends MusicologyFragment implements View.OnClickListener {

    /**
     * Until saveValues parses them, the texts of these two views hold the current velocity and
     * note count, so every value they display must be an integer string.
     */
    private TextView notesVelocityTV, notesCountTV;
    private SwitchCompat additionalCutsSwitch, notesRandomIntervalsSwitch;
    private ImageView clefFigure;
    private CheckBox spacesCB, linesCB;
    private FloatingActionButton startBTN;

    /**
     * Used for both fresh starts and retries; onActivityResult does not compare it, so any
     * activity result with a "retry" extra relaunches.
     */
    private static final int NEW_LESSON_REQUEST_CODE = 777;
    /**
     * Used both to query the player's score in onResume and to tag arcade lessons so the staff
     * activity receives the same board id.
     */
    public static final int READ_LEADERBOARD_ID = 104;
    /**
     * Created and registered once in onViewCreated, unregistered in onDestroy.
     */
    private ArenaHandler arenaHandler;

    /**
     * Most recently generated lesson, reused by the retry path and stored under "latest_lesson" in
     * the instance state.
     */
    private Lesson latestLesson;
    /**
     * Recomputed by saveValues before each lesson and sent only with arcade launches; it stays 0
     * until the first lesson is started.
     */
    private float scoreDifficultyMultiplier = 0f;

    /**
     * Written asynchronously by ArenaHandler; both remain 0 until a score query succeeds.
     */
    private int playerScore;
    private int playerPlacement;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings_read, container, false);

        // View references
        notesVelocityTV = (TextView) rootView.findViewById(R.id.notes_velocity_tv);
        notesCountTV = (TextView) rootView.findViewById(R.id.notes_count_tv);
        additionalCutsSwitch = (SwitchCompat) rootView.findViewById(R.id.additional_cuts_switch);
        notesRandomIntervalsSwitch = (SwitchCompat) rootView.findViewById(R.id.notes_random_intervals_switch);
        clefFigure = (ImageView) rootView.findViewById(R.id.clef_figure);
        spacesCB = (CheckBox) rootView.findViewById(R.id.spaces_cb);
        linesCB = (CheckBox) rootView.findViewById(R.id.lines_cb);
        startBTN = (FloatingActionButton) rootView.findViewById(R.id.start_btn);

        // Initialization
        fillFromPreferences();

        // Listeners
        notesVelocityTV.setOnClickListener(this);
        notesCountTV.setOnClickListener(this);
        clefFigure.setOnClickListener(this);
        startBTN.setOnClickListener(this);

        // These two listeners keep at least one of spaces or lines checked. For example, with
        // spaces on and lines off, unchecking spaces leaves both off, so lines is checked. That
        // setChecked fires the lines listener, but one box is already on, so the chain stops.
        spacesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!spacesCB.isChecked() && !linesCB.isChecked()) {
                    linesCB.setChecked(true);
                }
            }
        });
        linesCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!spacesCB.isChecked() && !linesCB.isChecked()) {
                    spacesCB.setChecked(true);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The observer registered here, once for the fragment's life, is removed in onDestroy.
        if (arenaHandler == null) {
            arenaHandler = new ArenaHandler();
            BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        }
        // A fragment recreated while a lesson runs still needs the lesson for a retry.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState, and the stored object
            // must be a Lesson for this cast to succeed.
            latestLesson = (Lesson) savedInstanceState.getSerializable("latest_lesson");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("latest_lesson", latestLesson);
    }

    @Override
    public void onStart() {
        // The section title is set before calling the superclass onStart.
        setSectionTitle(getString(R.string.ab_read));
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The query is asynchronous; its result arrives in ArenaHandler. Running it on every
        // resume refreshes score and placement after returning from an arcade round.
        if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
            BDArenaConnector.getInstance().getLeaderboardsConnector().getScoreForPlayerWithAuid(BDArenaConnector.getInstance().getLocalPlayerData().getAuid(), READ_LEADERBOARD_ID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the single registration in onViewCreated so the connector stops calling back
        // into a destroyed fragment.
        BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result carrying retry=true acts; a null intent or any other result does nothing.
        // The relaunch rebuilds the intent from latestLesson's notes and timing, while the
        // random-interval flag and clef are read from preferences at this moment.
        if (data != null && data.getBooleanExtra("retry", false)) {
            // Start the same level
            Intent intent = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(), latestLesson.getBpm(), latestLesson.getBpmReferenceNote(), latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());
            // additional info
            intent.putExtra("notes_random_intervals_enabled", PreferencesManager.areNotesRandomIntervalsEnabled(getActivity()));
            intent.putExtra("clef_mode", PreferencesManager.getClef(getActivity()));
            startActivityForResult(intent, NEW_LESSON_REQUEST_CODE);
            getActivity().overridePendingTransition(0, 0); // disable the default transition animation
        }
    }

    @Override
    public void onClick(View v) {
        if (v == startBTN) {
            // The coin check gates the whole mode dialog; when it fails, only the coins-over
            // message is shown.
            if (CoinsManager.getInstance().checkCoinsLeftAndProceed(getActivity())) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

                String dialogTitle = getString(R.string.select_mode);

                LinearLayout alertDialogLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dialog_lesson_mode, null);
                final Button practiceBTN = (Button) alertDialogLayout.findViewById(R.id.practice_btn);
                final Button arcadeBTN = (Button) alertDialogLayout.findViewById(R.id.arcade_btn);
                final TextView arcadePositionTV = (TextView) alertDialogLayout.findViewById(R.id.arcade_position_tv);

                alertDialogBuilder.setView(alertDialogLayout);

                // Not cancelable, so the dialog closes only through Cancel, a mode button, or the
                // registration link.
                alertDialogBuilder.setTitle(dialogTitle)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                final AlertDialog alertDialog = alertDialogBuilder.create();

                // A single listener serves both mode buttons and branches on which one was tapped.
                OnClickListener startLessonListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs first so the generator reads the values currently shown in the
                        // views and scoreDifficultyMultiplier matches them.
                        saveValues();
                        int notesCount = PreferencesManager.getNotesCount(getActivity());

                        if (v == arcadeBTN) {
                            notesCount = 60; // override with 60 notes per round for arcade
                        }

                        // Generate a new random read lesson
                        latestLesson = MusicologyManager.getInstance().generateRandomRead(notesCount,
                                PreferencesManager.getNotesVelocity(getActivity()),
                                PreferencesManager.areSpacesEnabled(getActivity()),
                                PreferencesManager.areLinesEnabled(getActivity()),
                                PreferencesManager.areAdditionalCutsEnabled(getActivity()));

                        // Adapt the lesson data
                        Intent intent = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(), latestLesson.getBpm(), latestLesson.getBpmReferenceNote(), latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());
                        // additional info
                        intent.putExtra("notes_random_intervals_enabled", PreferencesManager.areNotesRandomIntervalsEnabled(getActivity()));
                        intent.putExtra("clef_mode", PreferencesManager.getClef(getActivity()));
                        // Only arcade marks the lesson, sets its leaderboard id and adds the board
                        // id and multiplier extras; practice launches carry none of these.
                        if (v == arcadeBTN) {
                            // more arcade stuff
                            latestLesson.setArcade(true);
                            latestLesson.setLeaderboardId(READ_LEADERBOARD_ID);
                            intent.putExtra("leaderboard_id", latestLesson.getLeaderboardId());
                            intent.putExtra("score_difficulty_multiplier", scoreDifficultyMultiplier);
                        }
                        // Dismissing before the activity starts keeps the dialog from remaining on
                        // screen behind the lesson.
                        alertDialog.dismiss();
                        startActivityForResult(intent, NEW_LESSON_REQUEST_CODE);
                    }
                };

                practiceBTN.setOnClickListener(startLessonListener);
                arcadeBTN.setOnClickListener(startLessonListener);

                // With an authenticated and registered player, the cached placement and score are
                // shown. Otherwise an underlined link closes the dialog and opens the arena
                // console instead.
                if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
                    arcadePositionTV.setText(Html.fromHtml(getString(R.string.placement) + ": <b>" + playerPlacement + "</b> &nbsp;&nbsp;&nbsp; <b>" + playerScore + "</b> " + getString(R.string.score)));
                } else {
                    arcadePositionTV.setText(Html.fromHtml("<u>" + getString(R.string.profile_register_for_leaderboard) + "</u>"));
                    arcadePositionTV.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Open the console
                            alertDialog.dismiss();
                            ((MusicologyApp) getActivity().getApplication()).launchArenaConsole(getActivity());
                        }
                    });
                }

                // show it
                alertDialog.show();
            }
            else {
                CoinsManager.getInstance().showCoinsOverMessage(getActivity());
            }
        }
        else if (v == notesVelocityTV || v == notesCountTV) {
            // Dialog with a scroller
            createNumberPickerDialogForView(v);
        }
        else if (v == clefFigure) {
            // Toggle clef
            int clef = PreferencesManager.getClef(getActivity());
            // Any stored clef other than violin toggles to violin. Unlike the other settings, the
            // clef is written to preferences immediately, and the image is refreshed from that
            // stored value.
            if (clef == MusicStaffActivity.CLEF_VIOLIN) {
                PreferencesManager.setClef(getActivity(), MusicStaffActivity.CLEF_BASS);
            }
            else {
                PreferencesManager.setClef(getActivity(), MusicStaffActivity.CLEF_VIOLIN);
            }
            clefFigure.setImageResource(PreferencesManager.getClefImageRes(getActivity()));
        }
    }

    /**
     * Shows a picker for whichever text was tapped: velocity ranges from 10 to 60 and note count
     * from 10 to 999. OK writes the picked value back into that text view only; persistence waits
     * for saveValues.
     */
    private void createNumberPickerDialogForView(View v) {
        int notesVelocity, notesCount;
        final NumberPicker picker = new NumberPicker(getActivity());
        // With wrapping on, scrolling past the maximum continues at the minimum, for example 60 to
        // 10 for velocity.
        picker.setWrapSelectorWheel(true); // loop

        // Both texts are parsed even though only the tapped one is used.
        notesVelocity = Integer.parseInt(notesVelocityTV.getText().toString());
        notesCount = Integer.parseInt(notesCountTV.getText().toString());

        if (v == notesVelocityTV) {
            picker.setMinValue(10);
            picker.setMaxValue(60);
            picker.setValue(notesVelocity);
        }
        else if (v == notesCountTV) {
            picker.setMinValue(10);
            picker.setMaxValue(999);
            picker.setValue(notesCount);
        }

        RelativeLayout.LayoutParams pickerLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pickerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout alertDialogLayout = new RelativeLayout(getActivity());
        alertDialogLayout.addView(picker, pickerLP);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        alertDialogBuilder.setView(alertDialogLayout);

        // set dialog title and buttons
        alertDialogBuilder.setTitle(getString(R.string.select_number))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Writes only the view's text; saveValues later parses it back.
                            public void onClick(DialogInterface dialog,int id) {
                                ((TextView) v).setText("" + picker.getValue());
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Copies each stored setting into its view; the clef is shown as its stored image resource.
     */
    private void fillFromPreferences() {
        notesVelocityTV.setText("" + PreferencesManager.getNotesVelocity(getActivity()));
        notesCountTV.setText("" + PreferencesManager.getNotesCount(getActivity()));
        additionalCutsSwitch.setChecked(PreferencesManager.areAdditionalCutsEnabled(getActivity()));
        notesRandomIntervalsSwitch.setChecked(PreferencesManager.areNotesRandomIntervalsEnabled(getActivity()));
        clefFigure.setImageResource(PreferencesManager.getClefImageRes(getActivity()));
        spacesCB.setChecked(PreferencesManager.areSpacesEnabled(getActivity()));
        linesCB.setChecked(PreferencesManager.areLinesEnabled(getActivity()));
    }

    /**
     * Parses the two texts, stores every setting, then derives the multiplier from the parsed
     * velocity and the current checkbox and switch states.
     */
    private void saveValues() {
        int notesVelocity = Integer.parseInt(notesVelocityTV.getText().toString());
        int notesCount = Integer.parseInt(notesCountTV.getText().toString());

        PreferencesManager.setNotesVelocity(getActivity(), notesVelocity);
        PreferencesManager.setNotesCount(getActivity(), notesCount);
        PreferencesManager.setAdditionalCutsEnabled(getActivity(), additionalCutsSwitch.isChecked());
        PreferencesManager.setNotesRandomIntervalsEnabled(getActivity(), notesRandomIntervalsSwitch.isChecked());
        PreferencesManager.setSpacesEnabled(getActivity(), spacesCB.isChecked());
        PreferencesManager.setLinesEnabled(getActivity(), linesCB.isChecked());

        setScoreDifficultyMultiplier(notesVelocity);
    }

    /**
     * The multiplier is velocity/100 plus fixed bonuses. For example, velocity 40 gives 0.40;
     * spaces and lines add 0.05 each for 0.50; additional cuts add 0.1 for 0.60; random intervals
     * add 0.15 for 0.75; bass clef adds 0.05 for 0.80. Within the picker range of 10 to 60, with
     * at least one of spaces or lines, the result runs from 0.15 to 1.0.
     */
    private void setScoreDifficultyMultiplier(int notesVelocity) {
        scoreDifficultyMultiplier = notesVelocity / 100f;
        if (spacesCB.isChecked()) {
            scoreDifficultyMultiplier += 0.05f;
        }
        if (linesCB.isChecked()) {
            scoreDifficultyMultiplier += 0.05f;
        }
        if (additionalCutsSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.1f;
        }
        if (notesRandomIntervalsSwitch.isChecked()) {
            scoreDifficultyMultiplier += 0.15f;
        }
        // Read from preferences because the clef has no view state of its own; the toggle stores
        // it right away.
        if (PreferencesManager.getClef(getActivity()) == MusicStaffActivity.CLEF_BASS) {
            scoreDifficultyMultiplier += 0.05f;
        }
        // round to 2 digits
        scoreDifficultyMultiplier = (float) (Math.round(scoreDifficultyMultiplier * 100d) / 100d);
    }

    /**
     * Extends the adapter so only the two score-query callbacks are overridden. A success stores
     * score and placement for the mode dialog's next display.
     */
    private class ArenaHandler extends BDArenaConnectorAdapter {

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int playerAuid, int score, int positionOnLeaderboard, BDArenaPlayerData playerData, int leaderboardId) {
            playerScore = score;
            playerPlacement = positionOnLeaderboard;
        }

        @Override
        public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int playerAuid, int leaderboardId, BDArenaError error) {
        }
    }
}
