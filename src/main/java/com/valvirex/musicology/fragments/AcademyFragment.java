/*
 * Shows a two-column grid of lessons of one type, read or solfege, taken from MusicologyManager,
 * and starts an exercise in MusicStaffActivity when the user confirms one. The type and a
 * challenges flag come from the arguments that newInstance writes and onCreate reads back. In
 * lesson mode the grid is filled as soon as the view exists. In challenge mode an ArenaHandler
 * registered with BDArenaConnector waits for the achievements load that onStart requests, marks
 * finished challenges, and fills the grid whether the load succeeds or fails. The tapped lesson is
 * kept in latestLesson and saved across recreation, so onActivityResult can start the same lesson
 * again when the exercise returns a "retry" flag.
 */
package com.valvirex.musicology.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MusicStaffActivity;
import com.valvirex.musicology.adapters.AcademyRecyclerAdapter;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.utils.MusicologyManager;
import com.valvirex.recycler.HorizontalSpaceItemDecoration;
import com.valvirex.recycler.OnRecyclerItemClickListener;
import com.valvirex.recycler.VerticalSpaceItemDecoration;
import com.valvirex.utils.ScreenManager;

import java.util.ArrayList;
import java.util.List;

public class AcademyFragment extends MusicologyFragment implements OnRecyclerItemClickListener {

    /**
     * Values stored under "lesson_type"; onViewCreated compares lessonType against these two to
     * choose which list to load.
     */
    public static final int LESSON_TYPE_READ = 0;
    public static final int LESSON_TYPE_SOLFEGE = 1;

    /**
     * Used for every exercise start; onActivityResult reacts to the "retry" extra without
     * comparing the request code.
     */
    private static final int NEW_LESSON_REQUEST_CODE = 666;

    private int lessonType;
    /**
     * Stays false when the fragment comes from the one-argument newInstance, because onCreate then
     * finds no "challenges" key.
     */
    private boolean challenges = false;

    /**
     * The lesson the user last tapped; the dialog's start button and the retry path both read it,
     * and it is null until the first tap unless restored from saved state.
     */
    private Lesson latestLesson;

    /**
     * The same list backs the adapter, so onItemClick positions index it directly, and the
     * achievement callback sets completion flags on its elements.
     */
    private ArrayList<Lesson> lessonsArrayList;

    /**
     * Set only in challenge mode, and it also marks that the observer is already registered for
     * this fragment instance.
     */
    private ArenaHandler arenaHandler;

    private RecyclerView recyclerView;
    private AcademyRecyclerAdapter recyclerAdapter;
    private RecyclerView.LayoutManager layoutManager;

    private ProgressBar loader;

    public AcademyFragment(){}

    /**
     * Create an instance of this fragment.
     * @return New instance.
     */
    public static AcademyFragment newInstance(int lessonType) {
        // Without a "challenges" argument the fragment shows plain lessons, each opened with the
        // tutorial flag.
        AcademyFragment fragment = new AcademyFragment();
        Bundle args = new Bundle();
        args.putInt("lesson_type", lessonType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create an instance of this fragment.
     * @return New instance.
     */
    public static AcademyFragment newInstance(int lessonType, boolean challenges) {
        // With challenges true, the grid waits for achievements and each start is checked against
        // the user's coins.
        AcademyFragment fragment = new AcademyFragment();
        Bundle args = new Bundle();
        args.putInt("lesson_type", lessonType);
        args.putBoolean("challenges", challenges);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Fields are rebuilt from the arguments on every creation, so type and mode survive the
        // system recreating the fragment.
        Bundle args = getArguments();
        if (args != null) {
            lessonType = args.getInt("lesson_type");
            challenges = args.getBoolean("challenges", false);
        }
        // A fragment recreated while an exercise runs still needs the lesson for a retry.
        if (savedInstanceState != null) {
            latestLesson = (Lesson) savedInstanceState.getSerializable("latest_lesson");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lesson is stored as a Serializable; when nothing has been tapped yet, null is stored and
        // restored.
        outState.putSerializable("latest_lesson", latestLesson);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_academy, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        loader = (ProgressBar) rootView.findViewById(R.id.loader);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(ScreenManager.parseDP(15, getActivity())));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(ScreenManager.parseDP(15, getActivity())));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        if(lessonType == LESSON_TYPE_READ){
            if(!challenges){
                lessonsArrayList = MusicologyManager.getInstance().getReadLessons(getActivity());
            } else {
                lessonsArrayList = MusicologyManager.getInstance().getReadChallenges(getActivity());;
            }
        } else if(lessonType == LESSON_TYPE_SOLFEGE){
            if(!challenges){
                lessonsArrayList = MusicologyManager.getInstance().getSolfegeLessons(getActivity());
            } else {
                lessonsArrayList = MusicologyManager.getInstance().getSolfegeChallenges(getActivity());
            }
        }

        // Challenge mode leaves the grid without an adapter here; the ArenaHandler callbacks
        // attach one once achievements arrive.
        if(!challenges){
            recyclerAdapter = new AcademyRecyclerAdapter(lessonsArrayList);
            recyclerAdapter.setOnClickListener(this);
            recyclerView.setAdapter(recyclerAdapter);
        } else if (arenaHandler == null) {
            arenaHandler = new ArenaHandler();
            // One observer for the fragment's life, also when its view is created again; it is
            // removed in onDestroy.
            BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        }
    }

    @Override
    public void onStart(){
        if(!challenges){
            setSectionTitle(getString(R.string.ab_academy));
        } else {
            setSectionTitle(getString(R.string.ab_challenges));
        }
        super.onStart();

        // Each start in challenge mode hides the grid and reloads achievements, so marks are
        // refreshed after returning from an exercise.
        if(challenges && arenaHandler != null){
            recyclerView.setVisibility(View.GONE);
            loader.setVisibility(View.VISIBLE);
            BDArenaConnector.getInstance().getAchievementsConnector().loadAchievements();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Unregistered here rather than in onDestroyView because registration happens once per
        // fragment, not once per view.
        if(arenaHandler != null){
            BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Rebuilds the exercise from latestLesson with the same extras that the start button uses,
        // so a retry behaves like a fresh start of that lesson.
        if(data != null && data.getBooleanExtra("retry", false)){
            Intent intent = MusicStaffActivity
                    .newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(),
                            latestLesson.getBpm(), latestLesson.getBpmReferenceNote(),
                            latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());

            if(!challenges){
                intent.putExtra("tutorial", true);
            } else {
                intent.putExtra("challenge_id", latestLesson.getChallengeId());
            }

            intent.putExtra("clef_mode", latestLesson.getClef());

            startActivityForResult(intent, NEW_LESSON_REQUEST_CODE);
            // Turning off the transition animation makes the retry look like an immediate restart.
            getActivity().overridePendingTransition(0,0);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        latestLesson = lessonsArrayList.get(position);
        showTutorial(latestLesson);
    }

    private void showTutorial(final Lesson lesson){
        // The dialog cannot be cancelled, so only Start or Cancel closes it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        // Setup title and message.
        alertDialogBuilder
                .setTitle(lesson.getDescription())
                .setMessage(lesson.getTutorial())
                .setCancelable(false)
                .setPositiveButton(R.string.start, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Lesson mode always proceeds; challenge mode lets CoinsManager decide.
                        boolean proceedToExercitation = true;
                        Intent intent = MusicStaffActivity.newInstance(getActivity(), latestLesson.getType(), latestLesson.getNotesArrayList(),
                                latestLesson.getBpm(),latestLesson.getBpmReferenceNote(),
                                latestLesson.getTimeNumerator(), latestLesson.getTimeDenominator());

                        if(!challenges){
                            intent.putExtra("tutorial", true);
                        } else {
                            // The coin check runs before the activity starts; when it returns
                            // false, only the out-of-coins message is shown.
                            proceedToExercitation = CoinsManager.getInstance().checkCoinsLeftAndProceed(getActivity());
                            intent.putExtra("challenge_id", latestLesson.getChallengeId());
                        }

                        intent.putExtra("clef_mode", lesson.getClef());

                        if(proceedToExercitation){
                            startActivityForResult(intent, NEW_LESSON_REQUEST_CODE);
                        } else {
                            CoinsManager.getInstance().showCoinsOverMessage(getActivity());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Nothing...
                    }
                });

        // Create alert dialog.
        AlertDialog alertDialog = alertDialogBuilder.create();

        // Show dialog.
        alertDialog.show();
    }

    private class ArenaHandler extends BDArenaConnectorAdapter {

        @Override
        public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievementsArray) {
            // Compares each achievement with each lesson; for example, achievement 5 at 100
            // percent marks the lesson whose challenge id is 5, while 99 percent leaves it
            // unmarked, and a flag that is already set is never cleared here.
            for(BDArenaAchievementData data : achievementsArray){
                for(Lesson lesson : lessonsArrayList){
                    if(lesson.getChallengeId() == data.getAchievementId() && data.getPercentComplete() == 100){
                        lesson.setChallengeCompleted(true);
                    }
                }
            }

            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter is built on each load so the grid redraws with the updated completion
            // flags.
            recyclerAdapter = new AcademyRecyclerAdapter(lessonsArrayList);
            recyclerAdapter.setOnClickListener(AcademyFragment.this);
            recyclerView.setAdapter(recyclerAdapter);
        }

        @Override
        public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
            // On failure the grid is still shown, only without completion marks from this load.
            Toast.makeText(getActivity(), R.string.challenges_load_error, Toast.LENGTH_SHORT).show();
            loader.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerAdapter = new AcademyRecyclerAdapter(lessonsArrayList);
            recyclerAdapter.setOnClickListener(AcademyFragment.this);
            recyclerView.setAdapter(recyclerAdapter);
        }
    }
}
