/*
 * Runs one music-staff lesson screen in four modes (note reading, two solfège rhythm variants and
 * rhythm dictation), built from the notes, tempo and time signature passed in the launching
 * Intent. onCreate binds the views, sizes the hit area and scanner from the screen width, installs
 * the touch listener for the mode, and posts a callback that places the bar dividers after layout
 * and calls startLesson. Reading mode feeds notes one beat apart from a NoteGenerator thread, each
 * sliding right to left past a fixed hit area. Rhythm modes lay out whole bars with printSheet,
 * shift them one bar per bar-length tick through SheetTranslator or DictationTranslator, and sweep
 * the hit area across a bar in scanSheet while BeepGenerator plays the metronome. Touch handlers
 * and animation callbacks update shared counters and the arcade score and streak, which
 * updateScoreGUI mirrors on screen; endLesson reports the results and shows a dialog whose buttons
 * finish the activity with a retry flag.
 */
package com.valvirex.musicology.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.parent.MusicologyActivity;
import com.valvirex.musicology.audio.DictationSoundManager;
import com.valvirex.musicology.audio.Metronome;
import com.valvirex.musicology.common.PreferencesManager;
import com.valvirex.musicology.common.SettingsManager;
import com.valvirex.musicology.model.Note;
import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.views.NoteView;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.utils.ScreenManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Random;

/**
 * Implements the dictation sound listener so DictationSoundManager can call back when its sounds
 * are cached; the callback at the end of the class ignores the result.
 */
public class MusicStaffActivity extends MusicologyActivity implements DictationSoundManager.DictationSoundManagerListener {
	/*
	 * Clef modes
	 */
	public static final int CLEF_VIOLIN = 0;
	/**
	 * clefMode is compared with these two values; CLEF_BASS swaps the clef image in onCreate, and
	 * the mode is passed to NoteView.getNoteName whenever a note's name is needed for matching or
	 * labelling.
	 */
	public static final int CLEF_BASS = 1;
	/*
	 * Lesson modes
	 */
	public static final int LESSON_MODE_READ = 0;
	/**
	 * READ drives the note-name keyboards and the one-note-at-a-time NoteGenerator; every other
	 * mode uses the rhythm tap surface or the dictation keyboard and the bar-based sheet printed
	 * by printSheet.
	 */
	public static final int LESSON_MODE_SOLFEGE_RHYTM = 1;
	public static final int LESSON_MODE_SOLFEGE_STANDARD = 2;
	public static final int LESSON_MODE_DICTATION_RHYTM = 3;	
	
	/**
	 * Set to false in onPause; background loops, animator callbacks and endLesson check it so that
	 * nothing keeps running or opens a dialog once the screen has been left.
	 */
	private boolean isForeground = true;
	/**
	 * Set by startLesson; the post-layout runnable checks it so the sheet setup and the start
	 * happen once from that path.
	 */
	private boolean lessonDidStart = false;
	/**
	 * Set by endLesson; the touch listeners then consume every tap (returning true) and the
	 * generator and translator loops stop on their next check.
	 */
	private boolean lessonOver = false;
	/**
	 * True while the dictation keyboard waits for the player's answer to a bar; it stops the
	 * DictationTranslator loop and makes the running beat counter end and clear itself.
	 */
	private boolean dictationPaused = false;
	
	/**
	 * Container of the staff rows, clef and dividers inflated from activity_music_staff.
	 */
	private RelativeLayout staffContainer;
	
	private ImageView tutorialOverlay;
	
	private ImageView clef;
	
	private FrameLayout line1, line2, line3, line4, line5, lineD1, lineD2, lineD3, lineU1, lineU2, lineU3;
	private FrameLayout space1, space2, space3, space4, spaceD1, spaceD2, spaceD3, spaceU1, spaceU2, spaceU3;
	
	/**
	 * printSheet lays out the player's dictated answer here instead of in the staff rows, and
	 * showBarForDictation compares it with the current bar.
	 */
	private FrameLayout answersLayout; //used when dictation is enabled 

	/**
	 * In reading mode a fixed window that turns green while a note overlaps it; in rhythm modes
	 * scanSheet sweeps it across one bar, and isInHitArea tests notes against its current x range.
	 */
	private View hitArea;
	/**
	 * Visual marker: in solfège modes scanSheet moves it onto the projection of the note being
	 * played and pulses its alpha once per beat.
	 */
	private View scanner;
	
	/**
	 * Bar dividers positioned in the post-layout runnable: the first at firstSegmentLengthPX and
	 * the next two one bar segment apart; printSheet and translateSheet use their edges as
	 * reference x positions.
	 */
	private View bar1Divider, bar2Divider, bar3Divider;
	
	private ImageButton semiquaverBTN, quaverBTN, crotchetBTN, minimBTN, semibreveBTN;
	private Button dotBTN, tupletBTN, tripletBTN, delBTN;
	private Button confirmBTN, repeatBTN;
	
	private ImageView bpmReferenceNoteIMG, timerIMG, touchIMG;
	private TextView bpmTV, bpmHelpTV;
	private TextView noteHitsLabel, noteErrorsLabel, noteMissesLabel, tapErrorsLabel;
	private TextView noteHitsTV, noteErrorsTV, noteMissesTV, tapErrorsTV;
	private TextView tempoNumeratorTV, tempoDenominatorTV;
	private TextView timesTV;

	private View guiTop;
	private View guiBottom;
	private View noteKeyboardLeft, noteKeyboardRight;
	private View rhytmKeyboardWrapper;
	private View dictationKeyboard;
	private RelativeLayout autocorrectionsLayout;
	private Button autocorrectionBTN;
	private TextView autocorrectionsTV; 
	
	private RelativeLayout timesLayout;
	private ViewGroup dictationsButtonsLayout;

	private Button doBTN,reBTN,miBTN,faBTN,solBTN,laBTN,siBTN,do2BTN;
	
	/**
	 * The three touch handlers share the counters below; onCreate attaches only one of them to the
	 * buttons, chosen by lessonMode.
	 */
	private View.OnTouchListener readingOnTouchListener;
	private View.OnTouchListener rhytmOnTouchListener;	
	private View.OnTouchListener dictationOnTouchListener;
	
	/**
	 * Read from the Intent in onCreate and never changed afterwards; almost every method branches
	 * on it.
	 */
	private int lessonMode = LESSON_MODE_READ;
	private int clefMode = CLEF_VIOLIN;
	/**
	 * Fixed to the initial note count; NoteGenerator stops after this many rounds, even though
	 * activeNotesArrayList shrinks as notes leave.
	 */
	private int notesCount = 0;
	private int bpm = 60;
	private int timeNumerator = 4;
	private int timeDenominator = 4;
	/**
	 * Counts notes handed to the staff by NoteGenerator, compared against notesCount.
	 */
	private int currentRound = 0;
	/**
	 * Index of the next note to place: addNextNoteToStaff reads activeNotesArrayList at this
	 * index, removeNoteFromStaff decrements it to follow the shrinking list, and printSheet reuses
	 * it as its loop cursor (reset to 0 when printing the answer).
	 */
	private int noteToPick = 0;

	/**
	 * Non-challenge lessons keep -1; endLesson and onPause use it to decide between stats upload,
	 * achievement reporting and the dialog layout.
	 */
	private int challengeId = -1; //-1 when the lesson is not a challenge
	private int leaderboardId = -1; //-1 when the lesson is not an arcade (leaderboard) lesson
	
	/**
	 * Note value that one bpm beat counts, in whole-note units (0.25 is the value printSheet's
	 * quaver grouping treats as twice 0.125). Bar time is translateAnimTimeBar / bpmReferenceNote
	 * × numerator/denominator, e.g. 60 bpm, 0.25, 4/4 gives 1000 / 0.25 × 1 = 4000 ms.
	 */
	private float bpmReferenceNote = 0.25f;
	
	private boolean isTutorial = false;
	private boolean isArcade = false;
	private boolean graphicGuideEnabled = false;
	private boolean notesRandomIntervalsEnabled = false;
	
	private boolean dotSelected = false;
	private boolean tupletSelected = false;
	private boolean tripletSelected = false; 
	
	/**
	 * Hits, wrong notes, misses and taps with no note in range; endLesson adds the last three
	 * together as the error total.
	 */
	private int noteHitsCount = 0;
	private int noteErrorsCount = 0;
	private int noteMissesCount = 0; //notes missed 
	private int tapErrorsCount = 0; //clicked but no note available
	private int autocorrections = 0; //notes corrected for autocorrection training mode
	
	/**
	 * Arcade-only score, floored at 0 after each penalty; streak is added on top of each hit's
	 * points and reset to 0 by any mistake.
	 */
	private int score = 0;
	private int streak = 0;
	/**
	 * Scales the points of each hit; shown as a percentage and colour band in arcade mode, e.g.
	 * 0.66 is shown as 66 with the orange badge (0.5 up to 0.75).
	 */
	private float scoreDifficultyMultiplier = 0.66f;
	private boolean streakForBeat = false; //used by the rhytm lessons in arcade mode
	
	/**
	 * Layout unit derived from the screen width in onCreate: the first segment before bar one is a
	 * ninth of the width and each bar segment is four times that, e.g. 1080 px gives 120 px and
	 * 480 px.
	 */
	private int barSegmentLengthPX = 0;
	private int firstSegmentLengthPX = 0;
	
	/**
	 * Width of one note view; its height is twice this. Hit area and scanner widths are derived
	 * from it too.
	 */
	private int noteSizePX = 0;
	private int hitAreaWidthPX = 0;
	
	/**
	 * Milliseconds per bpm beat, 60000 / bpm, e.g. 60 bpm gives 1000 ms and 120 bpm gives 500 ms.
	 * Set just before startLesson; every thread and animation duration is derived from it.
	 */
	private int translateAnimTimeBar = 0;
	
	/**
	 * The Notes exactly as received; only used to build the NoteViews in onCreate.
	 */
	private ArrayList<Note> startingNotesArray;
	
	/**
	 * NoteViews still in play, in lesson order. Notes are removed as they leave the staff or after
	 * their dictation bar is checked, and the lesson ends once the list is empty.
	 */
	private ArrayList<NoteView> activeNotesArrayList = new ArrayList<NoteView>();
	/**
	 * The player's dictated notes for the current bar; emptied and replaced by a new list each
	 * time the next bar starts.
	 */
	private ArrayList<NoteView> dictationAnswerArrayList = new ArrayList<NoteView>();
	private Metronome metronome;
	private DictationSoundManager dictationSoundManager;

	/**
	 * Staff rows from top (index 0) to bottom (index 20); a note's position indexes straight into
	 * it, even indices are lines and odd indices are spaces.
	 */
	private ArrayList<FrameLayout> rowsArrayList = new ArrayList<FrameLayout>();
	
	/**
	 * Number of note-sized cells in one bar segment; noteSizePX is the bar segment length divided
	 * by it.
	 */
	private float cellsInBar = 13.75f;
	
	/**
	 * Builds the launch Intent with the extras onCreate reads. Clef, tutorial, guide, challenge,
	 * leaderboard and difficulty extras are not set here, so onCreate falls back to its defaults
	 * unless the caller adds them to the returned Intent.
	 */
	public static Intent newInstance(Activity callingActivity, int lessonMode, ArrayList<Note> notesArrayList, int bpm, float bpmReferenceNote, int timeNumerator, int timeDenominator) { 	
		Intent i = new Intent(callingActivity, MusicStaffActivity.class);

		i.putExtra("lesson_mode", lessonMode);
		i.putExtra("notes_array", notesArrayList);
		i.putExtra("bpm", bpm);
		i.putExtra("bpm_reference_note", bpmReferenceNote);
		i.putExtra("time_numerator", timeNumerator);
		i.putExtra("time_denominator", timeDenominator);
	    
	    return i;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// screen always on while the music staff is displayed
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_staff);

		// The caller must supply "notes_array"; if it is absent the cast yields null and the loop
		// below throws a NullPointerException.
		startingNotesArray = (ArrayList<Note>) getIntent().getSerializableExtra("notes_array");

		// Wraps each Note in its own NoteView, keeping the received order; bar start/end flags,
		// grouping and noteToPick all depend on that order.
		for(Note note : startingNotesArray) {
			NoteView noteView = new NoteView(this,note);

			activeNotesArrayList.add(noteView);
		}

		lessonMode = getIntent().getIntExtra("lesson_mode",LESSON_MODE_READ);
		clefMode = getIntent().getIntExtra("clef_mode",CLEF_VIOLIN);

		// Taken before any note is removed, so it is the total number of notes in the lesson.
		notesCount = activeNotesArrayList.size();
		
		isTutorial = getIntent().getBooleanExtra("tutorial", false);
		graphicGuideEnabled = getIntent().getBooleanExtra("graphic_guide_enabled",false);
		bpm = getIntent().getIntExtra("bpm", 60);
		bpmReferenceNote = getIntent().getFloatExtra("bpm_reference_note", 0.25f);
		timeNumerator = getIntent().getIntExtra("time_numerator", 4);
		timeDenominator = getIntent().getIntExtra("time_denominator", 4);
		
		notesRandomIntervalsEnabled = getIntent().getBooleanExtra("notes_random_intervals_enabled",false);
		
		challengeId = getIntent().getIntExtra("challenge_id", -1);
		leaderboardId = getIntent().getIntExtra("leaderboard_id", -1);
		// Arcade mode is implied by a leaderboard id; there is no separate arcade extra.
		if(leaderboardId!=-1) isArcade = true;
		scoreDifficultyMultiplier = getIntent().getFloatExtra("score_difficulty_multiplier", 0.66f);

		staffContainer = (RelativeLayout)findViewById(R.id.staff_container);
		tutorialOverlay = (ImageView)findViewById(R.id.tutorial_overlay);
		
		clef = (ImageView)findViewById(R.id.clef);

		lineU3 = (FrameLayout)findViewById(R.id.line_u_3);
		lineU2 = (FrameLayout)findViewById(R.id.line_u_2);
		lineU1 = (FrameLayout)findViewById(R.id.line_u_1);
		line1 = (FrameLayout)findViewById(R.id.line_1);
		line2 = (FrameLayout)findViewById(R.id.line_2);
		line3 = (FrameLayout)findViewById(R.id.line_3);
		line4 = (FrameLayout)findViewById(R.id.line_4);
		line5 = (FrameLayout)findViewById(R.id.line_5);
		lineD1 = (FrameLayout)findViewById(R.id.line_d_1);
		lineD2 = (FrameLayout)findViewById(R.id.line_d_2);
		lineD3 = (FrameLayout)findViewById(R.id.line_d_3);

		spaceU3 = (FrameLayout)findViewById(R.id.space_u_3);
		spaceU2 = (FrameLayout)findViewById(R.id.space_u_2);
		spaceU1 = (FrameLayout)findViewById(R.id.space_u_1);
		space1 = (FrameLayout)findViewById(R.id.space_1);
		space2 = (FrameLayout)findViewById(R.id.space_2);
		space3 = (FrameLayout)findViewById(R.id.space_3);
		space4 = (FrameLayout)findViewById(R.id.space_4);
		spaceD1 = (FrameLayout)findViewById(R.id.space_d_1);
		spaceD2 = (FrameLayout)findViewById(R.id.space_d_2);
		spaceD3 = (FrameLayout)findViewById(R.id.space_d_3);
		
		answersLayout = (FrameLayout)findViewById(R.id.answers_layout);

		hitArea = findViewById(R.id.hit_area);
		scanner = findViewById(R.id.scanner);
		
		bar1Divider = findViewById(R.id.bar_1_divider);
		bar2Divider = findViewById(R.id.bar_2_divider);
		bar3Divider = findViewById(R.id.bar_3_divider);

		doBTN = (Button)findViewById(R.id.do_btn);
		reBTN = (Button)findViewById(R.id.re_btn);
		miBTN = (Button)findViewById(R.id.mi_btn);
		faBTN = (Button)findViewById(R.id.fa_btn);
		solBTN = (Button)findViewById(R.id.sol_btn);
		laBTN = (Button)findViewById(R.id.la_btn);
		siBTN = (Button)findViewById(R.id.si_btn);
		do2BTN = (Button)findViewById(R.id.do_2_btn);
		
		autocorrectionsLayout = (RelativeLayout)findViewById(R.id.autocorrections_layout);
		autocorrectionBTN = (Button)findViewById(R.id.autocorrection_btn);
		autocorrectionsTV = (TextView)findViewById(R.id.autocorrections_tv);
		
		bpmReferenceNoteIMG = (ImageView)findViewById(R.id.bpm_reference_note_img);
		timerIMG = (ImageView)findViewById(R.id.timer_img);
		touchIMG = (ImageView)findViewById(R.id.touch_img);
		
		bpmTV = (TextView)findViewById(R.id.bpm_tv);
		bpmHelpTV = (TextView)findViewById(R.id.bpm_help_tv);
		noteHitsLabel = (TextView)findViewById(R.id.note_hits_label);
		noteHitsTV = (TextView)findViewById(R.id.note_hits_tv);
		noteErrorsLabel = (TextView)findViewById(R.id.note_errors_label);
		noteErrorsTV = (TextView)findViewById(R.id.note_errors_tv);
		noteMissesLabel = (TextView)findViewById(R.id.note_misses_label);
		noteMissesTV = (TextView)findViewById(R.id.note_misses_tv);
		tapErrorsLabel = (TextView)findViewById(R.id.tap_errors_label);
		tapErrorsTV = (TextView)findViewById(R.id.tap_errors_tv);
		tempoNumeratorTV = (TextView)findViewById(R.id.tempo_numerator_tv);
		tempoDenominatorTV = (TextView)findViewById(R.id.tempo_denominator_tv);

		guiTop = findViewById(R.id.gui_top);
		guiBottom = findViewById(R.id.gui_bottom);
		
		noteKeyboardLeft = findViewById(R.id.note_keyboard_left);
		noteKeyboardRight = findViewById(R.id.note_keyboard_right);
		rhytmKeyboardWrapper = findViewById(R.id.rhytm_keyboard_wrapper);
		dictationKeyboard = findViewById(R.id.dictation_keyboard);
		
		timesLayout = (RelativeLayout)findViewById(R.id.times_layout);
		timesTV = (TextView)findViewById(R.id.times_tv);
		
		dictationsButtonsLayout = (ViewGroup)findViewById(R.id.dictation_buttons_layout);
		confirmBTN = (Button)findViewById(R.id.confirm_btn);
		repeatBTN = (Button)findViewById(R.id.repeat_btn);
		semiquaverBTN = (ImageButton)findViewById(R.id.semiquaver_btn);
		quaverBTN = (ImageButton)findViewById(R.id.quaver_btn);
		crotchetBTN = (ImageButton)findViewById(R.id.crotchet_btn);
		minimBTN = (ImageButton)findViewById(R.id.minim_btn);
		semibreveBTN = (ImageButton)findViewById(R.id.semibreve_btn);
		dotBTN = (Button)findViewById(R.id.dot_btn);
		tupletBTN = (Button)findViewById(R.id.tuplet_btn);
		tripletBTN = (Button)findViewById(R.id.triplet_btn);
		delBTN = (Button)findViewById(R.id.del_btn);

		//adding rows to array in order from up (0) to down (20)
		rowsArrayList.add(lineU3);
		rowsArrayList.add(spaceU3);
		rowsArrayList.add(lineU2);
		rowsArrayList.add(spaceU2);
		rowsArrayList.add(lineU1);
		rowsArrayList.add(spaceU1);
		rowsArrayList.add(line1);
		rowsArrayList.add(space1);
		rowsArrayList.add(line2);
		rowsArrayList.add(space2);
		rowsArrayList.add(line3);
		rowsArrayList.add(space3);
		rowsArrayList.add(line4);
		rowsArrayList.add(space4);
		rowsArrayList.add(line5);
		rowsArrayList.add(spaceD1);
		rowsArrayList.add(lineD1);
		rowsArrayList.add(spaceD2);
		rowsArrayList.add(lineD2);
		rowsArrayList.add(spaceD3);
		rowsArrayList.add(lineD3);

		// Colour filters used to tint the tempo and touch icons below.
		int primaryColorFilter = getResources().getColor(R.color.primary);
		int redColorFilter = getResources().getColor(android.R.color.holo_red_light);
		
		//SETTING CLEF
		if(clefMode==CLEF_BASS) {
			clef.setImageResource(R.drawable.note_clef_bass);
		}

		//SETTING BPM DATA
		bpmReferenceNoteIMG.setImageResource(PreferencesManager.getImageResForBPMReferenceNote(this, bpmReferenceNote));
		// SRC_ATOP keeps the icon's shape and replaces its colour with the filter colour.
		bpmReferenceNoteIMG.setColorFilter(primaryColorFilter,PorterDuff.Mode.SRC_ATOP);
		touchIMG.setColorFilter(redColorFilter, PorterDuff.Mode.SRC_ATOP);
		timerIMG.setColorFilter(primaryColorFilter,PorterDuff.Mode.SRC_ATOP); 
		bpmTV.setText(""+bpm);
		
		//SETTING UP ARCADE MODE IF NECESSARY
		if(isArcade) {
			// Arcade reuses the stat widgets: the hits label shows the score, the errors label
			// shows the streak (both written into the labels by updateScoreGUI), misses are hidden
			// and the tap-error field shows the difficulty percentage.
			noteHitsLabel.setText(getString(R.string.score));
			noteHitsTV.setVisibility(View.INVISIBLE);
			noteErrorsLabel.setText(getString(R.string.streak));
			noteErrorsTV.setVisibility(View.INVISIBLE);
			noteMissesLabel.setVisibility(View.INVISIBLE);
			noteMissesTV.setVisibility(View.INVISIBLE);
			tapErrorsLabel.setText(getString(R.string.difficulty));
			// Truncates the multiplier to a whole percentage, e.g. 0.66f × 100 = 66.
			tapErrorsTV.setText(""+(int)(scoreDifficultyMultiplier*100f));
			if(scoreDifficultyMultiplier<0.5f) tapErrorsTV.setBackgroundResource(R.drawable.circle_green);
			else if(scoreDifficultyMultiplier>=0.5f && scoreDifficultyMultiplier<0.75f) tapErrorsTV.setBackgroundResource(R.drawable.circle_orange);
			else if(scoreDifficultyMultiplier>=0.75f) tapErrorsTV.setBackgroundResource(R.drawable.circle_red);			
		}
		
		// Rhythm modes show the reference note and time signature and use the rhythm keyboard
		// wrapper as the tap surface; only standard solfège shows the autocorrection counter.
		if(lessonMode!=MusicStaffActivity.LESSON_MODE_READ) {
			bpmReferenceNoteIMG.setVisibility(View.VISIBLE);
			bpmHelpTV.setText("  =");
			tempoNumeratorTV.setVisibility(View.VISIBLE);
			tempoNumeratorTV.setText(""+timeNumerator);
			tempoDenominatorTV.setVisibility(View.VISIBLE);
			tempoDenominatorTV.setText(""+timeDenominator);
			
			//adding layout for rhytms
			rhytmKeyboardWrapper.setVisibility(View.VISIBLE);
			
			if(lessonMode==LESSON_MODE_SOLFEGE_STANDARD) {
				autocorrectionsLayout.setVisibility(View.VISIBLE);
			}
			timesLayout.setVisibility(View.VISIBLE);
		}
		else {
			// Reading mode shows two note keyboards, each an eighth of the screen width, and gives
			// the top and bottom panels matching side margins so they sit between the keyboards.
			noteKeyboardLeft.setVisibility(View.VISIBLE);
			noteKeyboardRight.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams keyLeftLP = (RelativeLayout.LayoutParams)noteKeyboardLeft.getLayoutParams();
			keyLeftLP.width = ScreenManager.getScreenWidth(this)/8;
			noteKeyboardLeft.setLayoutParams(keyLeftLP);
			RelativeLayout.LayoutParams keyRightLP = (RelativeLayout.LayoutParams)noteKeyboardRight.getLayoutParams();
			keyRightLP.width = ScreenManager.getScreenWidth(this)/8;
			noteKeyboardRight.setLayoutParams(keyRightLP);
			RelativeLayout.LayoutParams guiTopLP = (RelativeLayout.LayoutParams) guiTop.getLayoutParams();
			guiTopLP.rightMargin = ScreenManager.getScreenWidth(this)/8;
			guiTopLP.leftMargin = ScreenManager.getScreenWidth(this)/8;
			guiTop.setLayoutParams(guiTopLP);
			LinearLayout.LayoutParams guiBottomLP = (LinearLayout.LayoutParams) guiBottom.getLayoutParams();
			guiBottomLP.rightMargin = ScreenManager.getScreenWidth(this)/8;
			guiBottomLP.leftMargin = ScreenManager.getScreenWidth(this)/8;
			guiBottom.setLayoutParams(guiBottomLP);
		}
		
		// Example on a 1080 px screen: first segment 120 px, bar segment 480 px, noteSizePX
		// (int)(480 / 13.75) = 34 px.
		firstSegmentLengthPX = ScreenManager.getScreenWidth(this)/9;
		barSegmentLengthPX = firstSegmentLengthPX*4;
		noteSizePX = (int)(barSegmentLengthPX/cellsInBar); // a bar segment holds cellsInBar note cells
		//hit area is 2 cells long for the reading lesson, 1 cell for rhytm lessons and a thin line for dictation
		if(lessonMode!=MusicStaffActivity.LESSON_MODE_DICTATION_RHYTM) hitAreaWidthPX = lessonMode==LESSON_MODE_READ?noteSizePX*2:noteSizePX;
		else hitAreaWidthPX = ScreenManager.parseDP(2, this);
		// Hit area width: reading 2 × 34 = 68 px on the example screen, solfège 34 px, dictation a
		// 2 dp line.
		RelativeLayout.LayoutParams hitAreaLP = (RelativeLayout.LayoutParams) hitArea.getLayoutParams();
		hitAreaLP.width = hitAreaWidthPX;
		// Reading places the hit area a third of a bar plus one and a half hit widths from the
		// left, e.g. 480/3 + 68 × 1.5 = 262 px; rhythm modes start it on the first divider at 120
		// px, where scanSheet begins its sweep.
		hitAreaLP.leftMargin = lessonMode==LESSON_MODE_READ?(int)(barSegmentLengthPX/3 + hitAreaWidthPX*1.5f):firstSegmentLengthPX;			
		hitArea.setLayoutParams(hitAreaLP);
		RelativeLayout.LayoutParams scannerLP = (RelativeLayout.LayoutParams)scanner.getLayoutParams();
		scannerLP.width = lessonMode==LESSON_MODE_DICTATION_RHYTM?ScreenManager.parseDP(2, this):noteSizePX;
		// In reading mode the scanner sits one hit width before the end of the first bar segment,
		// e.g. 480 − 68 = 412 px; other modes align it with the first divider.
		scannerLP.leftMargin = lessonMode==LESSON_MODE_READ?(barSegmentLengthPX-hitAreaWidthPX):firstSegmentLengthPX;
		scanner.setLayoutParams(scannerLP);
		
		// Posted to the hit area so it runs after the first layout pass, when spaceU1 and spaceD1
		// have measured heights. lessonDidStart makes sure this setup runs only until the lesson
		// has started.
		hitArea.post(new Runnable() {

			@Override
			public void run() {
				if(!lessonDidStart) {
					//adjusting sheet layout
					RelativeLayout.LayoutParams bar1DividerLP = (RelativeLayout.LayoutParams) bar1Divider.getLayoutParams();
					// Divider x positions: first segment, then one and two bar segments further,
					// e.g. 120, 600 and 1080 px on the example screen.
					bar1DividerLP.leftMargin = firstSegmentLengthPX;
					RelativeLayout.LayoutParams bar2DividerLP = (RelativeLayout.LayoutParams) bar2Divider.getLayoutParams();
					bar2DividerLP.leftMargin = firstSegmentLengthPX+barSegmentLengthPX;
					RelativeLayout.LayoutParams bar3DividerLP = (RelativeLayout.LayoutParams) bar3Divider.getLayoutParams();
					bar3DividerLP.leftMargin = firstSegmentLengthPX+barSegmentLengthPX*2;
					// In rhythm modes the hit area becomes transparent, the scanner and first
					// divider red, and the second and third dividers are shortened by three space
					// heights plus 6 dp at top and bottom.
					if(lessonMode!=LESSON_MODE_READ) {
						hitArea.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						scanner.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
						bar1Divider.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
						bar2Divider.setBackgroundColor(getResources().getColor(android.R.color.black));
						bar2DividerLP.topMargin = (spaceU1.getMeasuredHeight()*3)+ScreenManager.parseDP(6, MusicStaffActivity.this);
						bar2DividerLP.bottomMargin = (spaceD1.getMeasuredHeight()*3)+ScreenManager.parseDP(6, MusicStaffActivity.this);
						bar3DividerLP.topMargin = (spaceU1.getMeasuredHeight()*3)+ScreenManager.parseDP(6, MusicStaffActivity.this);
						bar3DividerLP.bottomMargin = (spaceD1.getMeasuredHeight()*3)+ScreenManager.parseDP(6, MusicStaffActivity.this);
					}
					else {
						// Reading mode instead moves the clef right by an eighth of the screen so
						// it clears the left keyboard.
						RelativeLayout.LayoutParams clefLP = (RelativeLayout.LayoutParams) clef.getLayoutParams();
						clefLP.leftMargin= ScreenManager.getScreenWidth(MusicStaffActivity.this)/8;
						clef.setLayoutParams(clefLP);
					}
					bar1Divider.setLayoutParams(bar1DividerLP);
					bar2Divider.setLayoutParams(bar2DividerLP);
					bar3Divider.setLayoutParams(bar3DividerLP);
					
					// Must be set before startLesson, because every generator thread and animation
					// duration is computed from it.
					translateAnimTimeBar = 60000/bpm;
					// For solfège and dictation, startLesson only starts the sheet when the mode's
					// tutorial has already been shown; otherwise the tutorial overlay's click
					// calls startLesson again later.
					startLesson();
				}
			}
		});

		// Reading-mode handler for the note-name buttons: the pressed view's tag holds the note
		// name, which is compared with the first idle note currently inside the hit area.
		readingOnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the tap once the lesson is over, so no further counting
				// happens.
				if(lessonOver) return true;

				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					boolean collision = false;
					String pressedNoteName = v.getTag().toString();
					// Only the first idle, targettable note is judged; the loop breaks after it,
					// so one tap can never score two notes.
					for(NoteView note : activeNotesArrayList) {
						if(note.getState()==NoteView.STATE_IDLE && note.isTargettable()) {
							collision = true;
							
							// Names are compared case-insensitively using the current clef's
							// naming.
							if(note.getNoteName(clefMode).equalsIgnoreCase(pressedNoteName)) {
								if(isArcade) {
									//the closer the note is to the hit area centre, the more points; the streak bonus is not scaled by difficulty
									float hitAreaCenter = hitArea.getRight()-(hitArea.getWidth()/2);
									// Points fall by one per pixel between the note centre and the
									// hit area centre, then scale by difficulty, e.g. a 20 px
									// offset at 0.66 gives (int)(80 × 0.66) = 52 points, plus the
									// current streak; beyond 100 px the points become negative.
									float noteCenter = note.getX()+(note.getWidth()/2);
									float subtraction = Math.abs(hitAreaCenter-noteCenter);
									int points = (int)( (100-(int)subtraction) * scoreDifficultyMultiplier);
									score += points+streak;
									streak++;		
								}
								noteHitsCount++;
								note.setState(NoteView.STATE_GUESS_OK);
							}
							else {
								// A wrong name marks the note KO so it cannot be judged again;
								// arcade loses 10 points, floored at 0, and the streak resets.
								if(isArcade) {
									score -= 10;
									if(score<0) score = 0;
									streak = 0;
								}
								noteErrorsCount++;
								note.setState(NoteView.STATE_GUESS_KO);
							}
							break;
						}
					}	
					
					// A tap with no idle note in the hit area counts as a tap error, with the same
					// arcade penalty.
					if(!collision) {
						if(isArcade) {
							score -= 10;
							if(score<0) score = 0;
							streak = 0;
						}
						tapErrorsCount++;
					}
					
					updateScoreGUI();
				}
				// Returning false lets the button still run its normal touch handling, such as the
				// pressed state.
				return false;
			}
		};
		
		// Rhythm-mode handler: every tap on the rhythm surface is judged against the notes
		// currently overlapping the moving hit area, in sheet order.
		rhytmOnTouchListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(lessonOver) return true;
				
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					boolean collision = false;
					for(int i=0;i<activeNotesArrayList.size();i++) {
						NoteView note = activeNotesArrayList.get(i);
						boolean isTargettable = isInHitArea(note);
						if(isTargettable) {
							// A note already hit is skipped so a following note that also overlaps
							// can be judged; a note in any other non-idle state stops the search.
							if(note.getState()==NoteView.STATE_GUESS_OK) continue;
							if(note.getState()!=NoteView.STATE_IDLE) break;
							collision = true;

							// A tap on a rest is accepted only if the next note is a sound already
							// inside the hit area; Math.min keeps the index in range, so for the
							// last note afterNote is the rest itself and the tap counts as an
							// error.
							if(note.isNoteRest()) {	
								//tapping on a rest is an error unless the next note is a sound already in the hit area
								NoteView afterNote = activeNotesArrayList.get(Math.min(i+1, activeNotesArrayList.size()-1));									
								if(afterNote.isNoteRest() || !isInHitArea(afterNote)) {
									if(isArcade) {
										score -= 75;
										if(score<0) score = 0;
										streakForBeat = false;
										streak = 0;
									}
									noteErrorsCount++;
									note.setState(NoteView.STATE_GUESS_KO);
									break;
								}
								// An accepted tap on a rest moves on to the following note, which
								// is then judged as the actual hit.
								continue;
							}

							// Same distance scoring as reading mode, but the hit area centre is
							// taken from its x, since scanSheet moves it; the points also go to
							// the floating label.
							float hitAreaCenter = hitArea.getX()+(hitArea.getWidth()/2);
							float noteCenter = note.getX()+(note.getWidth()/2);
							float subtraction = Math.abs(hitAreaCenter-noteCenter);
							int points = (int)( (100-(int)subtraction) * scoreDifficultyMultiplier);
							if(isArcade) {
								score += points+streak;
								Log.i("SCORE","POINTS "+points+"   STREAK "+streak);
								// streakForBeat is set when the bar's first note is hit and
								// cleared by any mistake, so the streak grows by one per bar whose
								// end note is hit while the flag is still set.
								if(note.isNoteBarStart()) streakForBeat = true;
								if(note.isNoteBarEnd() && streakForBeat) streak++;		
							}
							noteHitsCount++;
							note.setState(NoteView.STATE_GUESS_OK);
							if(score>=(hitAreaCenter-10)) showNoteLabel(note,points);
							else showNoteLabel(note,points);
							break;
						}
					}

					// A tap with nothing in the hit area: tap error, and in arcade 25 points lost
					// and both streak values reset.
					if(!collision) {
						tapErrorsCount++;
						if(isArcade) {
							score -= 25;
							if(score<0) score = 0;
							streakForBeat = false;
							streak = 0;
						}
					}
					updateScoreGUI();
				}

				return false;
			}
		};
		
		// SETTING TOUCH LISTENERS
		// used only when lesson is not "dictation of rhytms" (which uses dictationOnTouchListener)
		if(lessonMode!=MusicStaffActivity.LESSON_MODE_DICTATION_RHYTM) {
			
			// In every mode except dictation, the chosen handler goes on all note buttons and on
			// the rhythm keyboard wrapper.
			View.OnTouchListener touchListener = lessonMode==LESSON_MODE_READ?readingOnTouchListener:rhytmOnTouchListener;
			
			doBTN.setOnTouchListener(touchListener);
			reBTN.setOnTouchListener(touchListener);
			miBTN.setOnTouchListener(touchListener);
			faBTN.setOnTouchListener(touchListener);
			solBTN.setOnTouchListener(touchListener);
			laBTN.setOnTouchListener(touchListener);
			siBTN.setOnTouchListener(touchListener);
			do2BTN.setOnTouchListener(touchListener);
			rhytmKeyboardWrapper.setOnTouchListener(touchListener);
			
			// Counts how often the player used the autocorrection button; the count appears in the
			// stats dialog for standard solfège.
			autocorrectionBTN.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						autocorrections++;
						autocorrectionsTV.setText(""+autocorrections);
					}
					return false;
				}
			});
		}
		else {
			//dictation mode
			dictationSoundManager = new DictationSoundManager(this, this);
			// Prepares the sound used for dictation beeps; onPause releases it again.
			dictationSoundManager.createSoundPool();
			
			dictationsButtonsLayout.setVisibility(View.VISIBLE);

			// Dictation only counts whole bars as hits or errors, so the misses and tap-error
			// panels are hidden.
			View noteMissesWrapper = findViewById(R.id.note_misses_wrapper);
			noteMissesWrapper.setVisibility(View.GONE);
			View tapErrorsWrapper = findViewById(R.id.tap_errors_wrapper);
			tapErrorsWrapper.setVisibility(View.GONE);
			
			// Dictation keyboard handler: note buttons append to the answer, the dot, tuplet and
			// triplet buttons arm a modifier for the next note, and delete removes the last entry
			// or cancels an armed modifier. Every tap ends by reprinting the answer.
			dictationOnTouchListener = new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(lessonOver) return true;
					
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						Note noteToAppend = null;
						Note incompleteTupletNote = null;
						Note tripletNote = null, tripletNote2 = null;
						float pendingReturnedValue = 0.0f;
						
						if(v==semiquaverBTN) {
							noteToAppend = new Note(9,"semiquaver");
						}
						else if(v==quaverBTN) {							
							// With a modifier armed, the quaver button appends a whole group: two
							// crotchet-typed notes flagged as a tuplet, or three flagged as a
							// triplet (the first of them flagged differently). The modifier is
							// cleared as it is consumed.
							if(tupletSelected) {
								tupletSelected = false;
								incompleteTupletNote = new Note(9,"crotchet");
								incompleteTupletNote.setInChromeTupletGroup(true);
								noteToAppend = new Note(9,"crotchet");
								noteToAppend.setInChromeTupletGroup(true);
							}
							else if(tripletSelected) {
								tripletSelected = false;
								tripletNote = new Note(9,"crotchet");		
								tripletNote.setInChromeTripletGroup(true,true);
								tripletNote2 = new Note(9,"crotchet");
								tripletNote2.setInChromeTripletGroup(true,false);
								noteToAppend = new Note(9,"crotchet");
								noteToAppend.setInChromeTripletGroup(true,false);
							}
							else noteToAppend = new Note(9,"quaver");
						}
						else if(v==crotchetBTN) {
							// An armed dot turns the crotchet or minim into its dotted form and is
							// cleared.
							if(!dotSelected) { noteToAppend = new Note(9,"crotchet"); }
							else {
								noteToAppend = new Note(true,9,"crotchet");
								dotSelected = false;
							}
						}
						else if(v==minimBTN) {
							if(!dotSelected) { noteToAppend = new Note(9,"minim"); }
							else {
								noteToAppend = new Note(true,9,"minim");
								dotSelected = false;
							}
						}
						else if(v==semibreveBTN) {
							noteToAppend = new Note(9,"semibreve");
						}

						else if(v==dotBTN) {
							// Arming the dot hides every button except crotchet, minim and delete,
							// which now shows "X" for cancel.
							dotBTN.setEnabled(false);
							dotSelected = true;
							delBTN.setText("X");
							tupletBTN.setVisibility(View.INVISIBLE);
							tripletBTN.setVisibility(View.INVISIBLE);

							semiquaverBTN.setVisibility(View.INVISIBLE);
							quaverBTN.setVisibility(View.INVISIBLE);
							semibreveBTN.setVisibility(View.INVISIBLE);
						}

						else if(v==tupletBTN) {
							// Arming the tuplet leaves only the quaver and delete buttons visible;
							// the triplet branch below does the same.
							tupletBTN.setEnabled(false);
							tupletSelected = true;
							delBTN.setText("X");
							dotBTN.setVisibility(View.INVISIBLE);
							tripletBTN.setVisibility(View.INVISIBLE);

							semiquaverBTN.setVisibility(View.INVISIBLE);
							crotchetBTN.setVisibility(View.INVISIBLE);
							minimBTN.setVisibility(View.INVISIBLE);
							semibreveBTN.setVisibility(View.INVISIBLE);
						}

						else if(v==tripletBTN) {
							tripletBTN.setEnabled(false);
							tripletSelected = true;
							delBTN.setText("X");
							dotBTN.setVisibility(View.INVISIBLE);
							tupletBTN.setVisibility(View.INVISIBLE);

							semiquaverBTN.setVisibility(View.INVISIBLE);
							crotchetBTN.setVisibility(View.INVISIBLE);
							minimBTN.setVisibility(View.INVISIBLE);
							semibreveBTN.setVisibility(View.INVISIBLE);
						}

						else if(v==delBTN) {
							// With no modifier armed, delete removes the last answer note, plus
							// one more if it belonged to a tuplet or two more for a triplet,
							// because each group was appended as one unit.
							if(!dotSelected && !tupletSelected && !tripletSelected) {
								if(dictationAnswerArrayList.size()>0) {
									NoteView removedNote = dictationAnswerArrayList.remove(dictationAnswerArrayList.size()-1);
									if(removedNote.isNoteInChromeTupletGroup()) dictationAnswerArrayList.remove(dictationAnswerArrayList.size()-1);
									else if(removedNote.isNoteInChromeTripletGroup()) {
										dictationAnswerArrayList.remove(dictationAnswerArrayList.size()-1);
										dictationAnswerArrayList.remove(dictationAnswerArrayList.size()-1);
									}
									// After a removal the quaver and semiquaver group flags are
									// cleared so printSheet can regroup the remaining notes from
									// scratch.
									if(dictationAnswerArrayList.size()==0) answersLayout.removeAllViews();
									else {
										//resetting group states for every note in array
										for(NoteView note: dictationAnswerArrayList) {
											if(note.isInQuaverGroup()) note.removeFromQuaverGroup();
											if(note.isInSemiquaverGroup()) note.removeFromSemiquaverGroup();
										}
									}
								}
							}
							else {
								// With a modifier armed, delete only cancels it and restores the
								// "C" label.
								dotSelected = false;
								tupletSelected = false;
								tripletSelected = false;
								delBTN.setText("C");
							}
						}

						// When no modifier is pending, every keyboard button is shown and enabled
						// again; this also undoes the hiding done when a modifier was consumed.
						if(!dotSelected && !tupletSelected && !tripletSelected) {
							delBTN.setText("C");
							dotBTN.setEnabled(true);
							tupletBTN.setEnabled(true);
							tripletBTN.setEnabled(true);
							semiquaverBTN.setVisibility(View.VISIBLE);
							quaverBTN.setVisibility(View.VISIBLE);
							crotchetBTN.setVisibility(View.VISIBLE);
							minimBTN.setVisibility(View.VISIBLE);
							semibreveBTN.setVisibility(View.VISIBLE);
							dotBTN.setVisibility(View.VISIBLE);
							tupletBTN.setVisibility(View.VISIBLE);
							tripletBTN.setVisibility(View.VISIBLE);
						}

						// The new note, together with any tuplet or triplet companions, is added
						// only if the answer still fits in one bar. For example, in 4/4 the bar is
						// worth 1.0; with 0.75 already entered, a note worth 0.5 would make 1.25
						// and is silently dropped.
						if(noteToAppend!=null) {
							//checking if the new note added to the answer array exceed the bar length -> barValue
							pendingReturnedValue += noteToAppend.getValue();
							// One bar's value in whole-note units, e.g. 3/4 gives 0.75 and 6/8
							// gives 0.75.
							float barValue = (float)timeNumerator/(float)timeDenominator;
							float totalBarLength = 0f;
							float pendingTotalBarLength = 0f;
							
							for(NoteView n: dictationAnswerArrayList) {
								totalBarLength += n.getNoteValue();
							}
							pendingTotalBarLength = totalBarLength;
							
							if(incompleteTupletNote!=null) {
								pendingReturnedValue += incompleteTupletNote.getValue();
							}
							else if(tripletNote!=null && tripletNote2!=null) {
								pendingReturnedValue += tripletNote.getValue()+tripletNote2.getValue();
							}
							
							pendingTotalBarLength += pendingReturnedValue;

							// Companion notes are appended before noteToAppend, so the note
							// appended last is the final note of the group.
							if(pendingTotalBarLength<=barValue) {
								if(incompleteTupletNote!=null) {
									dictationAnswerArrayList.add(new NoteView(MusicStaffActivity.this, incompleteTupletNote));
								}
								else if(tripletNote!=null && tripletNote2!=null) {
									dictationAnswerArrayList.add(new NoteView(MusicStaffActivity.this, tripletNote));
									dictationAnswerArrayList.add(new NoteView(MusicStaffActivity.this, tripletNote2));
								}								
								NoteView note = new NoteView(MusicStaffActivity.this,noteToAppend);
								dictationAnswerArrayList.add(note);
							}							
						}
						
						// The answer is reprinted on every tap, including modifier and delete
						// taps, so the staff always matches the list.
						printSheet(dictationAnswerArrayList, barSegmentLengthPX);
					}
					return false;
				}
			};
			
			semiquaverBTN.setOnTouchListener(dictationOnTouchListener);
			quaverBTN.setOnTouchListener(dictationOnTouchListener);
			crotchetBTN.setOnTouchListener(dictationOnTouchListener);
			minimBTN.setOnTouchListener(dictationOnTouchListener);
			semibreveBTN.setOnTouchListener(dictationOnTouchListener);
			dotBTN.setOnTouchListener(dictationOnTouchListener);
			tupletBTN.setOnTouchListener(dictationOnTouchListener);
			tripletBTN.setOnTouchListener(dictationOnTouchListener);
			delBTN.setOnTouchListener(dictationOnTouchListener);
		}

		// The solfège tutorial overlay appears until it has been dismissed once; its click stores
		// the flag and calls startLesson, which now passes the tutorial check and starts the
		// sheet.
		if(lessonMode==LESSON_MODE_SOLFEGE_STANDARD || lessonMode==LESSON_MODE_SOLFEGE_RHYTM) {
			if(SettingsManager.isTutorialSolfegeShown(this)) {
				((ViewGroup)tutorialOverlay.getParent()).removeView(tutorialOverlay);
			}
			else {				
				tutorialOverlay.setImageResource(R.drawable.tutorial_solfege);
				tutorialOverlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SettingsManager.setTutorialSolfegeShown(MusicStaffActivity.this, true);
						startLesson();
						tutorialOverlay.setVisibility(View.GONE);
					}
				});				
			}
		}
		else if(lessonMode==LESSON_MODE_DICTATION_RHYTM) {
			// The dictation tutorial works the same way with its own flag and image.
			if(SettingsManager.isTutorialDictationShown(this)) {
				((ViewGroup)tutorialOverlay.getParent()).removeView(tutorialOverlay);
			}
			else {
				tutorialOverlay.setImageResource(R.drawable.tutorial_dictation);
				tutorialOverlay.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SettingsManager.setTutorialDictationShown(MusicStaffActivity.this, true);
						startLesson();
						tutorialOverlay.setVisibility(View.GONE);
					}
				});				
			}
		}
		else {
			((ViewGroup)tutorialOverlay.getParent()).removeView(tutorialOverlay);
		}
		
		// Get tracker.
		Tracker t = ((MusicologyApp) getApplication()).getDefaultTracker();

		// Analytics screen key per mode, mapped through MusicologyApp.analyticsScreens; an unknown
		// mode leaves the empty key.
		String screenName = "";
		
		// Set screen name.
		switch(lessonMode) {
			case MusicStaffActivity.LESSON_MODE_READ: screenName = getString(R.string.ab_read)+"_training";
													break;
			case MusicStaffActivity.LESSON_MODE_SOLFEGE_STANDARD: screenName = getString(R.string.ab_solfege)+"_training_standard";
																break;
			case MusicStaffActivity.LESSON_MODE_SOLFEGE_RHYTM: screenName = getString(R.string.ab_solfege)+"_training_rhytm";
																break;
			case MusicStaffActivity.LESSON_MODE_DICTATION_RHYTM: screenName = getString(R.string.ab_dictation)+"_training_rhytm";
																break;
		}
		
		t.setScreenName(MusicologyApp.analyticsScreens.get(screenName));

		// Send the screen view.
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	/**
	 * Leaving the screen stops the metronome, releases the dictation sounds, marks the activity as
	 * backgrounded so threads and animators stop, records a skip if needed and finishes the
	 * activity; a lesson is never resumed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(metronome!=null && metronome.isPlaying()) {
			metronome.stop();
			metronome = null;
		}
		if(dictationSoundManager!=null) dictationSoundManager.releaseSoundPool();
		
		isForeground = false;
		//a lesson left before its end is stored as skipped, unless it's a tutorial, a challenge, a leaderboard or a guided lesson
		if(!lessonOver) {
			// A skipped lesson sends skips = 1, hits = 0 and the errors made so far.
			int total = noteErrorsCount+noteMissesCount+tapErrorsCount;
			if(!isTutorial && challengeId==-1 && leaderboardId==-1 && !graphicGuideEnabled) sendStatsToCloud(1, 0, total);
		}
		System.gc();
		finish();
	}
	
	/**
	 * Reading mode starts the note feed straight away; rhythm modes start the sheet and the
	 * metronome only when the mode's tutorial has been seen, so the call from the post-layout
	 * runnable does nothing on a first run and the overlay click starts the lesson instead.
	 */
	private void startLesson() {
		lessonDidStart = true;
		updateScoreGUI();

		//initialize sheet(s) generator
		if(lessonMode==LESSON_MODE_READ ) new NoteGenerator().start();
		else {
			//rhytm lessons start only once their tutorial has been shown
			boolean isTutSolfege = (lessonMode==LESSON_MODE_SOLFEGE_RHYTM || lessonMode==LESSON_MODE_SOLFEGE_STANDARD) && 
					SettingsManager.isTutorialSolfegeShown(this);
			boolean isTutDictation = lessonMode==LESSON_MODE_DICTATION_RHYTM && 
					SettingsManager.isTutorialDictationShown(this);
			if(isTutDictation || isTutSolfege) {			
				new SheetGenerator().start();
				new BeepGenerator().start();
			}
		}
			
	}
	
	/**
	 * Also reached from delayed handlers; the isForeground check keeps a lesson left in the
	 * meantime from reporting or showing a dialog.
	 */
	private void endLesson() {
		if(!isForeground) return;
		
		lessonOver = true;

		if(metronome!=null && metronome.isPlaying()) metronome.stop();
		
		int totalHits = noteHitsCount;
		// Misses and tap errors count as errors alongside wrong notes.
		int totalErrors = noteErrorsCount+noteMissesCount+tapErrorsCount;
		int totalNotes = totalHits+totalErrors;
		
		//stats stored only if is not a tutorial, a challenge, a leaderboard or a guided lesson
		if(!isTutorial && challengeId==-1 && leaderboardId==-1 && !graphicGuideEnabled) sendStatsToCloud(0, totalHits, totalErrors);
		
		//achievement reported if errors are at most 10% of the total
		if(challengeId!=-1 && totalErrors<=(totalNotes*10)/100 && BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {
			// Integer arithmetic, e.g. 20 notes allow 20 × 10 / 100 = 2 errors, while 9 notes
			// allow 0.
			BDArenaConnector.getInstance().getAchievementsConnector().reportAchievement(challengeId, 100.0f);
		}
		
		if(leaderboardId!=-1) {
			if(BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) BDArenaConnector.getInstance().getLeaderboardsConnector().setHighscore(score, leaderboardId);
		}
		
		// The dialog content and title depend on whether this was a plain lesson, a challenge or a
		// leaderboard run.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MusicStaffActivity.this,R.style.DialogTheme);
		
		String title = getString(R.string.lesson_over);		
		int dialogLayoutResource = R.layout.dialog_stats;
		
		if(challengeId !=-1) {
			//challenge shown as completed if errors are at most 5% of the total
			if(totalErrors<=(totalNotes*5)/100) {
				// Challenge completion uses a 5% bound, e.g. 20 notes allow 1 error; a failed
				// challenge keeps the stats layout with a failure title.
				title = getString(R.string.challenge_completed);
				dialogLayoutResource = R.layout.dialog_challenge_completed;
			}
			else {
				title = getString(R.string.challenge_failed);
			}
		}
		
		// A leaderboard run shows the score as its title and, below, gets no retry button.
		if(leaderboardId!=-1) title = score+" "+getString(R.string.score);
		
		LinearLayout alertDialogLayout = (LinearLayout)getLayoutInflater().inflate(dialogLayoutResource, null);
		
		// The stats layout splits errors into wrong notes and misses; standard solfège adds the
		// autocorrection count, and dictation hides the detail rows.
		if(dialogLayoutResource==R.layout.dialog_stats) {
			TextView noteHitsTV = (TextView)alertDialogLayout.findViewById(R.id.note_hits_tv);
			TextView errorsTV = (TextView)alertDialogLayout.findViewById(R.id.errors_tv);
			TextView noteErrorsTV = (TextView)alertDialogLayout.findViewById(R.id.note_errors_tv);
			TextView noteMissesTV = (TextView)alertDialogLayout.findViewById(R.id.note_misses_tv);
			TextView tapErrorsTV = (TextView)alertDialogLayout.findViewById(R.id.tap_errors_tv);
			TextView autocorrectionsTV = (TextView)alertDialogLayout.findViewById(R.id.autocorrections_tv);
			
			noteHitsTV.setText(""+noteHitsCount);
			errorsTV.setText(""+(noteErrorsCount+noteMissesCount));
			noteErrorsTV.setText(noteErrorsCount+" "+getString(R.string.note_errors));
			noteMissesTV.setText(noteMissesCount+" "+getString(R.string.note_misses));
			tapErrorsTV.setText(""+tapErrorsCount);
			if(lessonMode==LESSON_MODE_SOLFEGE_STANDARD) {
				autocorrectionsTV.setText(autocorrections+" "+getString(R.string.autocorrections));
				autocorrectionsTV.setVisibility(View.VISIBLE);
			}
			else if(lessonMode==LESSON_MODE_DICTATION_RHYTM) {
				TextView tapErrorsLabel = (TextView)alertDialogLayout.findViewById(R.id.tap_errors_label); 
				tapErrorsLabel.setVisibility(View.GONE);
				tapErrorsTV.setVisibility(View.GONE);
				noteErrorsTV.setVisibility(View.GONE);
				noteMissesTV.setVisibility(View.GONE);
			}
		}

		alertDialogBuilder.setView(alertDialogLayout);
		alertDialogBuilder.setTitle(title)
		.setCancelable(false);
		// The result Intent's "retry" flag tells the caller whether to relaunch; when the activity
		// is embedded the result is set on the parent.
		if(leaderboardId==-1) {
			alertDialogBuilder.setPositiveButton(R.string.retry,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent();
					i.putExtra("retry", true);						
					if(getParent()==null) setResult(RESULT_OK,i);
					else getParent().setResult(RESULT_OK,i);
					
					finish();
				}
			});
		}
		alertDialogBuilder.setNegativeButton(R.string.exit,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent();
				i.putExtra("retry", false);						
				if(getParent()==null) setResult(RESULT_OK,i);
				else getParent().setResult(RESULT_OK,i);
				
				finish();
			}
		});

		alertDialogBuilder.create().show();
	}
	
	/**
	 * Uploads one lesson's skips, hits and errors only for an authenticated and registered player;
	 * the stats key is chosen by lessonMode.
	 */
	private void sendStatsToCloud(int skips, int hits, int errors) {
		if(BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {
			//fetch user id (PlayerData)
			BDArenaPlayerData playerData = BDArenaConnector.getInstance().getLocalPlayerData();
			if(playerData!=null) {
				Stats stats = new Stats(skips, hits, errors);
				// Any exception thrown while sending is caught and ignored, so the caller carries
				// on.
				try {
				if(lessonMode==LESSON_MODE_READ) {
					new WSManager((((MusicologyApp)getApplication()).getWsMainHandler())).updateStatsForPlayer("read_standard", playerData, stats);
				}
				else if(lessonMode==LESSON_MODE_SOLFEGE_STANDARD) {
					new WSManager(((MusicologyApp)getApplication()).getWsMainHandler()).updateStatsForPlayer("solfege_standard", playerData, stats);
				}
				else if(lessonMode==LESSON_MODE_SOLFEGE_RHYTM) {
					new WSManager(((MusicologyApp)getApplication()).getWsMainHandler()).updateStatsForPlayer("solfege_rhytm", playerData, stats);
				}
				else if(lessonMode==LESSON_MODE_DICTATION_RHYTM) {
					new WSManager(((MusicologyApp)getApplication()).getWsMainHandler()).updateStatsForPlayer("dictation_rhytm", playerData, stats);
				}
				} catch(Exception e) {}
			}
		}
	}
	
	/**
	 * Stops between dictation bars: shows the answer keyboard, wires confirm to check the answer
	 * and repeat to replay the bar.
	 */
	private void pauseDictation() {
		dictationPaused = true;
		guiTop.setVisibility(View.GONE);
		dictationKeyboard.setVisibility(View.VISIBLE);
		confirmBTN.setText(getString(R.string.confirm));
		confirmBTN.setVisibility(View.VISIBLE);
		confirmBTN.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBarForDictation();
			}
		});
		repeatBTN.setVisibility(View.VISIBLE);
		repeatBTN.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clears the targettable flag on the current bar's notes, up to its bar-end note,
				// so the replayed scan beeps for each of them again.
				for(NoteView note: activeNotesArrayList) {
					note.setTargettable(false);
					if(note.isNoteBarEnd()) break;
				}
				confirmBTN.setVisibility(View.INVISIBLE);
				repeatBTN.setVisibility(View.INVISIBLE);
				dictationKeyboard.setVisibility(View.GONE);
				guiTop.setVisibility(View.VISIBLE);
				repeatScanForDictation();
			}
		});
	}
	
	/**
	 * Checks the answer for the current bar: each note up to the first bar-end note is revealed
	 * and compared by value with the answer note at the same index. The whole bar counts as one
	 * hit or one error.
	 */
	private void showBarForDictation() {
		ArrayList<NoteView> notesToRemove = new ArrayList<NoteView>();
		int comparationIndex = 0;
		boolean guessed = true; //for stats
		for(NoteView note : activeNotesArrayList) {
			note.getProjection().setVisibility(View.VISIBLE);
			if(note.getLinkLine()!=null) note.getLinkLine().setAlpha(1);
			notesToRemove.add(note);
			try {
				// If the answer is shorter, get throws; the catch marks that note KO and the bar
				// as wrong. Answer notes beyond the bar's length are not compared.
				if(note.getNoteValue() != dictationAnswerArrayList.get(comparationIndex).getNoteValue()) {
					guessed = false;
					note.setState(NoteView.STATE_GUESS_KO);			
				}
				else note.setState(NoteView.STATE_GUESS_OK);
			} catch(Exception e) {
				guessed = false;
				note.setState(NoteView.STATE_GUESS_KO);	
			}
			if(note.isNoteBarEnd()) break;
			comparationIndex++;
		}
		if(guessed) noteHitsCount++;
		else noteErrorsCount++;

		updateScoreGUI();
		
		// If the checked bar used up every remaining note, confirm becomes "finish" and ends the
		// lesson; otherwise it becomes "next".
		if(activeNotesArrayList.size()==notesToRemove.size()) {
			confirmBTN.setText(getString(R.string.finish));
			confirmBTN.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmBTN.setVisibility(View.INVISIBLE);
					endLesson();
				}
			});
		}
		else {
			confirmBTN.setText(getString(R.string.next_2));
			confirmBTN.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// "Next" removes the checked bar's notes and their beams, ledger lines and
					// projections, clears the answer, restarts the metronome and starts an
					// immediate translator that brings the next bar under the scan.
					for(NoteView note: notesToRemove) {
						note.removeLinkLine();
						note.removeCuts();
						note.removeProjection();
						activeNotesArrayList.remove(note);
						((ViewGroup)note.getParent()).removeView(note);
					}	
					for(NoteView note: dictationAnswerArrayList) {
						note.removeLinkLine();
						note.removeCuts();
						note.removeProjection();
						((ViewGroup)note.getParent()).removeView(note);
					}					
					dictationAnswerArrayList = new ArrayList<NoteView>();
					confirmBTN.setVisibility(View.INVISIBLE);
					dictationPaused = false;
					new BeepGenerator().start();
					// TRANSLATE_IMMEDIATLY makes the translator shift once after one bar of
					// metronome, replay the scan, then pause for the next answer.
					new DictationTranslator(DictationTranslator.TRANSLATE_IMMEDIATLY).start();
				}
			});
		}
		
		dictationKeyboard.setVisibility(View.GONE);
		guiTop.setVisibility(View.VISIBLE);
		repeatBTN.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Arcade writes score and streak into the label views; other modes write the counters. Misses
	 * are written in both cases.
	 */
	private void updateScoreGUI() {
		if(isArcade) {
			noteHitsLabel.setText(Html.fromHtml(getString(R.string.score)+" | <b>"+score+"</b>"));
			noteErrorsLabel.setText(Html.fromHtml(getString(R.string.streak)+" | <b>"+streak+"</b>"));			
		}
		else {
			noteHitsTV.setText(""+noteHitsCount);
			noteErrorsTV.setText(""+noteErrorsCount);
			tapErrorsTV.setText(""+tapErrorsCount);				
		}
		noteMissesTV.setText(""+noteMissesCount);
	}
	
	/**
	 * Reading mode: places the next note just off the right edge of its row and slides it to x 0
	 * over four beats. The update listener tracks when it enters and leaves the hit area and
	 * counts it as missed if it leaves still unanswered.
	 */
	private void addNextNoteToStaff() {
		currentRound++;

		NoteView note = activeNotesArrayList.get(noteToPick);
		// noteToPick moves forward here and back in removeNoteFromStaff, so it stays the index of
		// the next note not yet on the staff.
		noteToPick++;

		FrameLayout row = rowsArrayList.get(note.getNotePosition());

		int noteWidthPX = noteSizePX;
		int noteHeightPX = noteSizePX*2;
		
		FrameLayout.LayoutParams noteLP = new FrameLayout.LayoutParams(noteWidthPX,noteHeightPX);
		// Odd rows are spaces and even rows are lines; each gets its own vertical offset so the
		// note head sits on or between the lines.
		if(note.getNotePosition()%2!=0) noteLP.topMargin = -noteHeightPX/2 - ScreenManager.parseDP(9, this);
		else noteLP.topMargin = -noteHeightPX + ScreenManager.parseDP(7.5f, this);
		note.setLayoutParams(noteLP);
		note.setX(ScreenManager.getScreenWidth(this));
		note.getProjection().setLayoutParams(noteLP);
		note.getProjection().setX(ScreenManager.getScreenWidth(this));

		// Ledger lines start just past the screen edge and get the same four-beat slide as the
		// note.
		computeCuts(note,ScreenManager.getScreenWidth(this)+12);

		//translating cuts
		for(View cut : note.getCutsArray()) {
			ObjectAnimator cutTranslateAnim = ObjectAnimator.ofFloat(cut, "x", 0).setDuration(translateAnimTimeBar*4);
			cutTranslateAnim.setInterpolator(new LinearInterpolator());
			cutTranslateAnim.start();
		}

		row.addView(note);
		row.addView(note.getProjection());

		ObjectAnimator projectionTranslateAnim = ObjectAnimator.ofFloat(note.getProjection(), "x", 0).setDuration(translateAnimTimeBar*4);
		projectionTranslateAnim.setInterpolator(new LinearInterpolator());
		projectionTranslateAnim.start();

		// The note, its projection and its ledger lines use separate animators with the same
		// duration and linear interpolation, so they move together.
		ObjectAnimator translateAnim = ObjectAnimator.ofFloat(note, "x",0).setDuration(translateAnimTimeBar*4);

		translateAnim.setInterpolator(new LinearInterpolator());
		translateAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Cancels the slide once the screen has been left.
				if(!isForeground) animation.cancel();
				
				// While the note overlaps the hit area it is targettable and the hit area shows
				// green for the reading listener.
				boolean isTargettable = isInHitArea(note);				
				if(isTargettable) {
					note.setTargettable(true);
					hitArea.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
				}
				else if(note.isTargettable()) {
					// The first frame after leaving the hit area clears the flag, turns the area
					// red, counts a miss (10 arcade points) if the note was never answered, and
					// removes the note.
					note.setTargettable(false);
					hitArea.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));

					if(note.getState() == NoteView.STATE_IDLE) {
						noteMissesCount++;
						if(isArcade) {
							score -= 10;
							if(score<0) score = 0;
							streakForBeat = false;
							streak = 0;
						}
						updateScoreGUI();
					}
					removeNoteFromStaff(note);
				}
			}
		});
		translateAnim.start();
	}
	
	/**
	 * Removes a note that has left the hit area, fades it out over a quarter beat and detaches it;
	 * if it was the last note, the lesson ends one second later.
	 */
	private void removeNoteFromStaff(NoteView note) {
		activeNotesArrayList.remove(note);
		// Removing an earlier list element shifts the later ones left, so the cursor moves back
		// too, e.g. with [A,B,C] and noteToPick 2, removing A leaves [B,C] with noteToPick 1,
		// still pointing at C.
		noteToPick--;

		for(View cut : note.getCutsArray()) {
			cut.animate().alpha(0).setDuration(translateAnimTimeBar/4);
		}
		
		note.getProjection().animate().alpha(0).setDuration(translateAnimTimeBar/4);
		note.animate().alpha(0).setDuration(translateAnimTimeBar/4).withEndAction(new Runnable() {
			
			@Override
			public void run() {
				note.clearAnimation();
				note.removeCuts();
				ViewGroup parent = (ViewGroup)note.getParent(); 
				parent.removeView(note);
				
				if(activeNotesArrayList.size()==0) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							endLesson();
						}
					}, 1000);
				}
			}
		});
	}
	
	/**
	 * Horizontal overlap test with touching edges counting as inside, e.g. a view spanning 100–134
	 * px overlaps a hit area that starts at 134.
	 */
	private boolean isInHitArea(View collider) {
		return !(collider.getX() + collider.getMeasuredWidth() < hitArea.getX() || 
				collider.getX() > hitArea.getX() + hitArea.getMeasuredWidth());
	}
	
	/**
	 * Lays out notes from noteToPick onwards. Each NoteView's x follows musical time (a bar
	 * segment per bar) and is what hit tests use, while its projection is spaced evenly and
	 * centred in its bar. Beams, tuplet and triplet brackets, and ledger lines are added as the
	 * loop goes.
	 */
	private void printSheet(ArrayList<NoteView> notesList, float barSegmentLength) {
		//lays out the notes from noteToPick on; the dictation answer goes to answersLayout, every other sheet to the staff rows
		boolean answering = false;
		// The answer is recognised by list identity and always reprinted from its first note into
		// a cleared layout.
		if(notesList==dictationAnswerArrayList) {
			answering = true;
			noteToPick = 0;
			answersLayout.removeAllViews();
			if(dictationAnswerArrayList.size()>0) {
				// The answer is always treated as one bar: its first note opens it and its last
				// closes it. The bar-end flag on every earlier note is cleared, so only the
				// newest note ends the bar, also when a triplet or tuplet adds several at once.
				dictationAnswerArrayList.get(0).setNoteBarStart(true);
				dictationAnswerArrayList.get(dictationAnswerArrayList.size()-1).setNoteBarEnd(true);				
			}
			for(int i=0; i<dictationAnswerArrayList.size()-1; i++) dictationAnswerArrayList.get(i).setNoteBarEnd(false);
		}

		// Bar and beat values in whole-note units, e.g. 4/4 gives 1.0 and 0.25 and 6/8 gives 0.75
		// and 0.125; beaming closes a group when a beat is full.
		float barValue = (float)timeNumerator/(float)timeDenominator;
		float currentBarValue = 0f;
		float timeValue = barValue/timeNumerator;
		float currentTimeValue = 0f;
		float notePositionOffset;
		float noteOffset = 0f;
		
		// The lesson sheet starts after the third divider and is moved left a bar at a time by
		// translateSheet; the answer starts right after the second divider.
		if(!answering) noteOffset = bar3Divider.getRight();
		else noteOffset = bar2Divider.getRight();
		
		// Gap between consecutive projections: 1.35 note widths.
		float notePositionXMargin = noteSizePX*1.35f;
		
		// The first projection of a bar starts from the bar segment's middle, half a note width to
		// the left; bar starts then shift it left to centre the whole bar.
		notePositionOffset = ( ((barSegmentLengthPX/2)+noteOffset) -noteSizePX/2 );
		
		//quaver holding data
		NoteView quaverGroupStartNote = null;
		NoteView semiquaverGroupStartNote = null;
		ArrayList<NoteView> quaverGroupArrayList = new ArrayList<NoteView>();
		ArrayList<NoteView> semiquaverGroupArrayList = new ArrayList<NoteView>();
		ArrayList<NoteView> tripletGroupArrayList = new ArrayList<NoteView>();
		ArrayList<NoteView> tupletGroupArrayList = new ArrayList<NoteView>();
		int linklineRowPos = -1;
		int quaverGroupCurrentSize = 0;
		int semiquaverGroupCurrentSize = 0;
		// Largest quaver beam: reference value divided by 0.125, e.g. 0.25 gives 2. Compound times
		// such as 6/8 divide it by three, e.g. a 0.375 reference gives 3 / 3 = 1; semiquaver beams
		// may be twice as long.
		int quaverGroupMaxSize = (int) (bpmReferenceNote / 0.125f); 
		if(timeNumerator%3==0 && timeDenominator%2==0 && timeNumerator!=3 && timeDenominator!=2) quaverGroupMaxSize /= 3; //for compound times (like 6/8)
		int semiquaverGroupMaxSize = quaverGroupMaxSize*2;
		//MAIN SHEET PRINTING CYCLE
		while(noteToPick<notesList.size()) {
			NoteView note = notesList.get(noteToPick);
			// The lesson's projections stay hidden in dictation until the bar is checked; the
			// answer's projections are tinted with the accent colour.
			if(lessonMode==LESSON_MODE_DICTATION_RHYTM && !answering) note.getProjection().setVisibility(View.INVISIBLE);
			else if(lessonMode==LESSON_MODE_DICTATION_RHYTM && answering) note.getProjection().setColorFilter(getResources().getColor(R.color.accent));
			//by default the rows are positionated on the notePosition var
			//but dictation is printed on the answersLayout
			FrameLayout row;
			if(!answering) row = rowsArrayList.get(note.getNotePosition());
			else row = answersLayout;

			int noteWidthPX = noteSizePX;
			int noteHeightPX = noteSizePX*2;
			
			FrameLayout.LayoutParams noteLP = new FrameLayout.LayoutParams(noteWidthPX,noteHeightPX);
			if(note.getNotePosition()%2!=0) noteLP.topMargin = -noteHeightPX/2 - ScreenManager.parseDP(9, this);
			else noteLP.topMargin = -noteHeightPX + ScreenManager.parseDP(7.5f, this);
			note.setLayoutParams(noteLP);
			note.setX(noteOffset);
			note.getProjection().setLayoutParams(noteLP);
			
			//checking notes in measure - position projections
			if(note.isNoteBarStart()) {
				//projections of a bar are centered between the dividers
				int notesInCurrentBarCount = 0;
				// Counts the notes from here up to the bar-end flag (or the list end) so the bar's
				// projections can be centred, e.g. 4 notes with a 46 px gap shift the start left
				// by 23 × 3 = 69 px.
				for(int i=noteToPick;i<notesList.size();i++) {
					NoteView n = notesList.get(i);
					notesInCurrentBarCount++;
					if(n.isNoteBarEnd()) break;
				}
				notePositionOffset -= (notePositionXMargin/2f)*(notesInCurrentBarCount-1);
			}
			// Each projection, including every one after the first, is placed at the running
			// offset, which grows by one gap per note.
			note.getProjection().setX(notePositionOffset);

			row.addView(note);			
			row.addView(note.getProjection());
			
			//QUAVER GROUP LINKLINING
			if(note.getNoteValue()==0.125f && !note.isNoteRest()) {
				// A non-rest quaver joins a beam with the previous quaver unless that one ends a
				// bar, and with the next unless that one starts a bar; the group start also sets
				// the top row used to place the beam.
				boolean endGroupOn = false;
				if(noteToPick>0) { //not first note
					NoteView beforeNote = notesList.get(noteToPick-1);
					if(beforeNote.getNoteValue()==0.125f && !beforeNote.isNoteRest() && !beforeNote.isNoteBarEnd()) {
						note.setInQuaverGroup();
						if(quaverGroupStartNote==null) {
							quaverGroupStartNote = note;
							linklineRowPos = quaverGroupStartNote.getNotePosition();
						}
					}
					else {
						quaverGroupStartNote = note;
						linklineRowPos = quaverGroupStartNote.getNotePosition();
					}
				}
				else { //first note
					quaverGroupStartNote = note;
					linklineRowPos = quaverGroupStartNote.getNotePosition();
				}
				if(noteToPick<notesList.size()-1) {
					NoteView afterNote = notesList.get(noteToPick+1);
					if(afterNote.getNoteValue()==0.125f && !afterNote.isNoteRest() && !afterNote.isNoteBarStart()) note.setInQuaverGroup();
					else endGroupOn = true;
				}
				if(note.isInQuaverGroup()) {
					quaverGroupCurrentSize++;
					quaverGroupArrayList.add(note);
				}
				//endgroup if: the group has reached the max size -or- the beat is complete
				if(quaverGroupCurrentSize>=quaverGroupMaxSize || (note.getNoteValue()+currentTimeValue)>=timeValue) endGroupOn = true;
				if(note.getNotePosition()<linklineRowPos) linklineRowPos = note.getNotePosition();
				if(note.isNoteBarEnd() && answering) endGroupOn = true;
				if(quaverGroupStartNote!=null && note.isInQuaverGroup() && endGroupOn) {
					// A closing group with more than one note gets a beam from its first to its
					// last projection; a single note is taken out of the group so it is drawn
					// alone.
					if(quaverGroupStartNote!=note) {
						int[] notePos = new int[2];
						int[] quaverGroupStartNotePos = new int[2];
						note.getProjection().getLocationInWindow(notePos);
						quaverGroupStartNote.getProjection().getLocationInWindow(quaverGroupStartNotePos);

						FrameLayout linkline = new FrameLayout(this);
						linkline.setBackgroundColor(getResources().getColor(android.R.color.black));
						linkline.setX(quaverGroupStartNotePos[0]+noteSizePX/2+ScreenManager.parseDP(4.25f, this));
						linkline.setClipChildren(false);
						// Beam width is the window-x distance between first and last projection
						// plus a small overlap.
						int linklineWidth = (notePos[0]-quaverGroupStartNotePos[0])+ScreenManager.parseDP(1.7f, this); 
						FrameLayout.LayoutParams linklineLP = new FrameLayout.LayoutParams(linklineWidth,ScreenManager.parseDP(6, this));					
						linklineLP.topMargin = -noteHeightPX + ScreenManager.parseDP(6, this);
						// The beam goes into the highest row touched by the group, or into the
						// answer layout.
						if(!answering) rowsArrayList.get(linklineRowPos).addView(linkline,linklineLP);
						else answersLayout.addView(linkline,linklineLP);
						quaverGroupStartNote.setLinkLine(linkline);
						
						for(NoteView n: quaverGroupArrayList) {
							int[] notePosInArrayList = new int[2];
							n.getProjection().getLocationInWindow(notePosInArrayList);
							// Stem height grows 10 dp per row below the beam's row, e.g. a note
							// two rows lower gets a 30 dp stem.
							int vlinkHeightDP = 10+(n.getNotePosition()-linklineRowPos)*10;
							View vlink = new View(this);
							vlink.setBackgroundColor(getResources().getColor(android.R.color.black));
							FrameLayout.LayoutParams vlinkLP = new FrameLayout.LayoutParams(ScreenManager.parseDP(1.75f, this),ScreenManager.parseDP(vlinkHeightDP, this));
							// Stems are offset from the beam's left end by the projection's
							// distance from the group start.
							if(!n.isNoteBarStart()) vlinkLP.leftMargin = (quaverGroupStartNotePos[0]-notePosInArrayList[0])*-1;
							linkline.addView(vlink,vlinkLP);				
						}
						
						// In the dictation lesson the beam is drawn transparent;
						// showBarForDictation sets its alpha to 1 when the bar is checked.
						if(lessonMode==LESSON_MODE_DICTATION_RHYTM && !answering) quaverGroupStartNote.getLinkLine().setAlpha(0);
					}
					else note.removeFromQuaverGroup();
					// Group state is reset so the next quaver starts a fresh group.
					quaverGroupStartNote = null;
					quaverGroupCurrentSize = 0;
					quaverGroupArrayList = new ArrayList<NoteView>();
				}
			}
			//SEMIQUAVER GROUP LINKLINING
			else if(note.getNoteValue()==0.0625f && !note.isNoteRest()) {
				// Semiquavers follow the same grouping rules as quavers, with a doubled maximum
				// size and a thinner beam.
				boolean endGroupOn = false;
				if(noteToPick>0) { //not first note
					NoteView beforeNote = notesList.get(noteToPick-1);
					if(beforeNote.getNoteValue()==0.0625f && !beforeNote.isNoteRest() && !beforeNote.isNoteBarEnd()) {
						note.setInSemiquaverGroup();
						if(semiquaverGroupStartNote==null) {
							semiquaverGroupStartNote = note;
							linklineRowPos = semiquaverGroupStartNote.getNotePosition();
						}
					}
					else {
						semiquaverGroupStartNote = note;
						linklineRowPos = semiquaverGroupStartNote.getNotePosition();
					}
				}
				else { //first note
					semiquaverGroupStartNote = note;
					linklineRowPos = semiquaverGroupStartNote.getNotePosition();
				}
				if(noteToPick<notesList.size()-1) {
					NoteView afterNote = notesList.get(noteToPick+1);
					if(afterNote.getNoteValue()==0.0625f && !afterNote.isNoteRest() && !afterNote.isNoteBarStart()) note.setInSemiquaverGroup();
					else endGroupOn = true;
				}
				if(note.isInSemiquaverGroup()) {
					semiquaverGroupCurrentSize++;
					semiquaverGroupArrayList.add(note);
				}
				//endgroup if: the group has reached the max size -or- the beat is complete
				if(semiquaverGroupCurrentSize>=semiquaverGroupMaxSize || (note.getNoteValue()+currentTimeValue)>=timeValue) endGroupOn = true;
				if(note.getNotePosition()<linklineRowPos) linklineRowPos = note.getNotePosition();
				if(note.isNoteBarEnd() && answering) endGroupOn = true;
				if(semiquaverGroupStartNote!=null && note.isInSemiquaverGroup() && endGroupOn) {
					if(semiquaverGroupStartNote!=note) {
						int[] notePos = new int[2];
						int[] semiquaverGroupStartNotePos = new int[2];
						note.getProjection().getLocationInWindow(notePos);
						semiquaverGroupStartNote.getProjection().getLocationInWindow(semiquaverGroupStartNotePos);

						FrameLayout linkline = new FrameLayout(this);
						linkline.setBackgroundColor(getResources().getColor(android.R.color.black));
						linkline.setX(semiquaverGroupStartNotePos[0]+noteSizePX/2+ScreenManager.parseDP(4.25f, this));
						linkline.setClipChildren(false);
						int linklineWidth = (notePos[0]-semiquaverGroupStartNotePos[0])+ScreenManager.parseDP(1.7f, this); 
						FrameLayout.LayoutParams linklineLP = new FrameLayout.LayoutParams(linklineWidth,ScreenManager.parseDP(5, this));					
						linklineLP.topMargin = -noteHeightPX + ScreenManager.parseDP(6, this);
						if(!answering) rowsArrayList.get(linklineRowPos).addView(linkline,linklineLP);
						else answersLayout.addView(linkline,linklineLP);
						semiquaverGroupStartNote.setLinkLine(linkline);
						
						for(NoteView n: semiquaverGroupArrayList) {
							int[] notePosInArrayList = new int[2];
							n.getProjection().getLocationInWindow(notePosInArrayList);
							int vlinkHeightDP = 10+(n.getNotePosition()-linklineRowPos)*10;
							View vlink = new View(this);
							vlink.setBackgroundColor(getResources().getColor(android.R.color.black));
							FrameLayout.LayoutParams vlinkLP = new FrameLayout.LayoutParams(ScreenManager.parseDP(1.75f, this),ScreenManager.parseDP(vlinkHeightDP, this));
							if(!n.isNoteBarStart()) vlinkLP.leftMargin = (semiquaverGroupStartNotePos[0]-notePosInArrayList[0])*-1;
							linkline.addView(vlink,vlinkLP);				
						}
						
						//second horizontal line below the linkline
						View extraHorizontalLine = new View(this);
						// A second bar 8 dp below the first marks the group as semiquavers.
						extraHorizontalLine.setBackgroundColor(getResources().getColor(android.R.color.black));
						FrameLayout.LayoutParams extraHorizontalLineLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,ScreenManager.parseDP(5, this));
						extraHorizontalLineLP.topMargin = ScreenManager.parseDP(8, this);
						linkline.addView(extraHorizontalLine,extraHorizontalLineLP);
						
						if(lessonMode==LESSON_MODE_DICTATION_RHYTM && !answering) semiquaverGroupStartNote.getLinkLine().setAlpha(0);
					}
					else note.removeFromSemiquaverGroup();
					semiquaverGroupStartNote = null;
					semiquaverGroupCurrentSize = 0;
					semiquaverGroupArrayList = new ArrayList<NoteView>();
				}
			}

			//TRIPLET GROUP LINKLINING
			if(note.isNoteInChromeTripletGroup()) {
				// Triplet members are collected in order; the first member, or any
				// lower-positioned one, sets the bracket's row.
				tripletGroupArrayList.add(note);
				if(tripletGroupArrayList.size()==1 || note.getNotePosition()<linklineRowPos) linklineRowPos = note.getNotePosition();
				// Near the end of the list the bracket is only drawn once three members are
				// collected; elsewhere it is also drawn when the next note is not a triplet member
				// or starts a bar.
				if(noteToPick<notesList.size()-2 || (tripletGroupArrayList.size()==3) ) {
					NoteView afterNote = null;
					try { afterNote = notesList.get(noteToPick+1); }
					catch(Exception e) {}
					if( (afterNote!=null && (!afterNote.isNoteInChromeTripletGroup() || afterNote.isNoteBarStart())) || tripletGroupArrayList.size()==3) {
						int[] notePos = new int[2];
						int[] firstNotePos = new int[2];						
						note.getProjection().getLocationInWindow(notePos);						
						tripletGroupArrayList.get(0).getProjection().getLocationInWindow(firstNotePos);

						FrameLayout linkline = new FrameLayout(this);
						linkline.setBackgroundColor(getResources().getColor(android.R.color.black));
						linkline.setX(firstNotePos[0]+noteSizePX/2+ScreenManager.parseDP(4.25f, this));
						linkline.setClipChildren(false);
						float linklineWidth = ScreenManager.parseDP(1.7f, this)+(notePos[0]-firstNotePos[0]); 
						FrameLayout.LayoutParams linklineLP = new FrameLayout.LayoutParams((int)linklineWidth,ScreenManager.parseDP(5, this));					
						linklineLP.topMargin = (-noteHeightPX) + ScreenManager.parseDP(6, this);
						if(!answering) rowsArrayList.get(linklineRowPos).addView(linkline,linklineLP);
						else answersLayout.addView(linkline,linklineLP);
						tripletGroupArrayList.get(0).setLinkLine(linkline);
						
						for(NoteView n: tripletGroupArrayList) {
							int[] notePosInArrayList = new int[2];
							n.getProjection().getLocationInWindow(notePosInArrayList);
							int vlinkHeightDP = 10+(n.getNotePosition()-linklineRowPos)*10;
							View vlink = new View(this);
							vlink.setBackgroundColor(getResources().getColor(android.R.color.black));
							FrameLayout.LayoutParams vlinkLP = new FrameLayout.LayoutParams(ScreenManager.parseDP(1.75f, this),ScreenManager.parseDP(vlinkHeightDP, this));
							if(!n.isNoteBarStart()) vlinkLP.leftMargin = (firstNotePos[0]-notePosInArrayList[0])*-1;
							linkline.addView(vlink,vlinkLP);				
						}
						
						// The bracket carries a "3" label centred above it, spanning the beam
						// width.
						TextView tripletNumberTV = new TextView(this);
						tripletNumberTV.setTextColor(getResources().getColor(R.color.text_accent));
						tripletNumberTV.setTextAppearance(this, R.style.boldText);
						tripletNumberTV.setText("3");						
						tripletNumberTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						FrameLayout.LayoutParams tripletNumberLP = new FrameLayout.LayoutParams((int)linklineWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
						tripletNumberLP.topMargin = ScreenManager.parseDP(20, this)*-1;
						linkline.addView(tripletNumberTV,tripletNumberLP);
						
						if(lessonMode==LESSON_MODE_DICTATION_RHYTM && !answering && tripletGroupArrayList.size()>0) tripletGroupArrayList.get(0).getLinkLine().setAlpha(0);
						
						// The group list is replaced so the next triplet starts empty.
						tripletGroupArrayList = new ArrayList<NoteView>();
					}
				}
			}
			
			//TUPLET GROUP LINKLINING
			if(note.isNoteInChromeTupletGroup()) {
				// Tuplets follow the triplet logic with two members and a "2" label.
				tupletGroupArrayList.add(note);
				if(tupletGroupArrayList.size()==1 || note.getNotePosition()<linklineRowPos) linklineRowPos = note.getNotePosition();
				if(noteToPick<notesList.size()-2 || (tupletGroupArrayList.size()==2) ) {
					NoteView afterNote = null;
					try { afterNote = notesList.get(noteToPick+1); }
					catch(Exception e) {}
					if( (afterNote!=null && (!afterNote.isNoteInChromeTupletGroup() || afterNote.isNoteBarStart())) || tupletGroupArrayList.size()==2) {
						int[] notePos = new int[2];
						int[] firstNotePos = new int[2];						
						note.getProjection().getLocationInWindow(notePos);						
						tupletGroupArrayList.get(0).getProjection().getLocationInWindow(firstNotePos);

						FrameLayout linkline = new FrameLayout(this);
						linkline.setBackgroundColor(getResources().getColor(android.R.color.black));
						linkline.setX(firstNotePos[0]+noteSizePX/2+ScreenManager.parseDP(4.25f, this));
						linkline.setClipChildren(false);
						float linklineWidth = ScreenManager.parseDP(1.7f, this)+(notePos[0]-firstNotePos[0]); 
						FrameLayout.LayoutParams linklineLP = new FrameLayout.LayoutParams((int)linklineWidth,ScreenManager.parseDP(5, this));					
						linklineLP.topMargin = (-noteHeightPX) + ScreenManager.parseDP(6, this);
						if(!answering) rowsArrayList.get(linklineRowPos).addView(linkline,linklineLP);
						else answersLayout.addView(linkline,linklineLP);
						tupletGroupArrayList.get(0).setLinkLine(linkline);
						
						for(NoteView n: tupletGroupArrayList) {
							int[] notePosInArrayList = new int[2];
							n.getProjection().getLocationInWindow(notePosInArrayList);
							int vlinkHeightDP = 10+(n.getNotePosition()-linklineRowPos)*10;
							View vlink = new View(this);
							vlink.setBackgroundColor(getResources().getColor(android.R.color.black));
							FrameLayout.LayoutParams vlinkLP = new FrameLayout.LayoutParams(ScreenManager.parseDP(1.75f, this),ScreenManager.parseDP(vlinkHeightDP, this));
							if(!n.isNoteBarStart()) vlinkLP.leftMargin = (firstNotePos[0]-notePosInArrayList[0])*-1;
							linkline.addView(vlink,vlinkLP);				
						}
											
						TextView tupletNumberTV = new TextView(this);
						tupletNumberTV.setTextColor(getResources().getColor(R.color.text_accent));
						tupletNumberTV.setTextAppearance(this, R.style.boldText);
						tupletNumberTV.setText("2");						
						tupletNumberTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
						FrameLayout.LayoutParams tupletNumberLP = new FrameLayout.LayoutParams((int)linklineWidth,FrameLayout.LayoutParams.WRAP_CONTENT);
						tupletNumberLP.topMargin = ScreenManager.parseDP(20, this)*-1;
						linkline.addView(tupletNumberTV,tupletNumberLP);
						
						if(lessonMode==LESSON_MODE_DICTATION_RHYTM && !answering && tupletGroupArrayList.size()>0) tupletGroupArrayList.get(0).getLinkLine().setAlpha(0);
						
						tupletGroupArrayList = new ArrayList<NoteView>();
						
					}
				}
			}
			
			// Ledger lines are drawn at the projection's x, not at the time-based note x.
			computeCuts(note,notePositionOffset);
			
			// Time-based advance: the note's value as a share of a bar times the bar segment, e.g.
			// 0.25 in 4/4 with 480 px moves 120 px.
			noteOffset += (note.getNoteValue()*barSegmentLength/( (float)timeNumerator/(float)timeDenominator));
			currentBarValue += note.getNoteValue();
			// currentTimeValue is kept within the current beat so the beaming checks above measure
			// against the beat.
			currentTimeValue += note.getNoteValue();
			while(currentTimeValue>=timeValue) currentTimeValue -= timeValue;
			
			//increase the x margin between projections except the last one
			if(currentBarValue<barValue) notePositionOffset += notePositionXMargin;
			else { 
				// When a bar fills, the projection spacing restarts at the middle of the next bar
				// segment.
				currentBarValue = 0f;
				notePositionOffset = ( ((barSegmentLengthPX/2)+noteOffset) -noteSizePX/2 );
			}
			// noteToPick ends equal to the list size, so a later print starts from the list end
			// unless it is reset, as it is for the answer.
			noteToPick++;
		}
	}
	
	/**
	 * Draws ledger lines for notes outside the staff: for rows above it, every line row from row 4
	 * up to the note, e.g. position 1 gets rows 4 and 2; for rows below it, every line row from 16
	 * down to the note. Notes on the staff keep their existing cuts list.
	 */
	private void computeCuts(NoteView note, float notePositionOffset) {
		ArrayList<View> cutsArray = new ArrayList<View>();
		int notePosition = note.getNotePosition();
		if(notePosition<5) {
			//ledger lines above the staff
			for(int i=4;i>=notePosition;i-=2) {
				View cut = drawCutInRow(i,note,notePositionOffset);
				cutsArray.add(cut);
			}
			note.setCutsArray(cutsArray);
		}
		else if(notePosition>15) {
			//ledger lines below the staff
			for(int i=16;i<=notePosition;i+=2) {
				View cut = drawCutInRow(i,note,notePositionOffset);
				cutsArray.add(cut);
			}
			note.setCutsArray(cutsArray);
		}
	}
	
	/**
	 * Adds one ledger line to a row at the given x; inserting at child index 0 draws it under the
	 * notes already in that row.
	 */
	private View drawCutInRow(int rowNumber, NoteView note, float notePositionOffset) {
		FrameLayout row = rowsArrayList.get(rowNumber);
		View cut = new View(MusicStaffActivity.this);
		cut.setBackgroundColor(getResources().getColor(R.color.grey_black));
		cut.setX(notePositionOffset);
		FrameLayout.LayoutParams cutLP = new FrameLayout.LayoutParams(noteSizePX-10, ScreenManager.parseDP(2, MusicStaffActivity.this));
		// The line's offset depends on the note's value and whether it is beamed; only these
		// branches decide the left margin.
		if(note.getNoteValue()==1.0f || note.getNoteValue() == 0.5f || note.getNoteValue() == 0.25f || note.isNoteInChromeTupletGroup() || note.isNoteInChromeTripletGroup()) 
			cutLP.leftMargin = ScreenManager.parseDP(2, MusicStaffActivity.this);
		else if(note.getNoteValue() == 0.125f) {
			if(note.isInQuaverGroup()) cutLP.leftMargin = ScreenManager.parseDP(2, MusicStaffActivity.this);
			else cutLP.leftMargin = ScreenManager.parseDP(3, MusicStaffActivity.this)*-1;
		}
		else if(note.getNoteValue() == 0.0625f) {
			if(note.isInSemiquaverGroup()) cutLP.leftMargin = ScreenManager.parseDP(2, MusicStaffActivity.this);
			else cutLP.leftMargin = ScreenManager.parseDP(3, MusicStaffActivity.this)*-1;
		}
		else cutLP.leftMargin = ScreenManager.parseDP(2, MusicStaffActivity.this)*-1;		
		row.addView(cut,0,cutLP);
		return cut;
	}
	
	/**
	 * Shifts every active note, projection, beam and ledger line one bar to the left at once (zero
	 * duration). Outside dictation, a note that passes the first divider is settled and removed;
	 * the last removal fades the hit area and ends the lesson one second later.
	 */
	private void translateSheet(float barSegmentLength) {		
		for(NoteView note : activeNotesArrayList) {
			for(View cut : note.getCutsArray()) {
				ObjectAnimator cutTranslateAnim = ObjectAnimator.ofFloat(cut, "x", cut.getX()-barSegmentLength).setDuration(0);
				cutTranslateAnim.setInterpolator(new LinearInterpolator());
				cutTranslateAnim.start();
			}
			if(note.getLinkLine()!=null) {
				ObjectAnimator lineTranslateAnim = ObjectAnimator.ofFloat(note.getLinkLine(), "x", note.getLinkLine().getX()-barSegmentLength).setDuration(0);
				lineTranslateAnim.setInterpolator(new LinearInterpolator());
				lineTranslateAnim.start();
			}
			if(note.getProjection()!=null) {
				ObjectAnimator projectionTranslateAnim = ObjectAnimator.ofFloat(note.getProjection(), "x", note.getProjection().getX()-barSegmentLength).setDuration(0);
				projectionTranslateAnim.setInterpolator(new LinearInterpolator());
				projectionTranslateAnim.start();
			}

			ObjectAnimator translateAnim = ObjectAnimator.ofFloat(note, "x", note.getX()-barSegmentLength).setDuration(0);
			translateAnim.addListener(new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					if(lessonMode!=LESSON_MODE_DICTATION_RHYTM && note.getX() < bar1Divider.getLeft()) {						
						if(note.getState()==NoteView.STATE_IDLE) {
							// An unanswered sound note counts as missed (75 arcade points lost);
							// an unanswered rest counts as a hit, e.g. 75 × 0.66 = 49 points plus
							// the streak, and the streak grows on the bar-end rest.
							if(!note.isNoteRest()) {
								//mark as skipped only if is not rest
								note.setState(NoteView.STATE_GUESS_KO);
								noteMissesCount++;
								if(isArcade) {
									score -= 75;
									if(score<0) score = 0;
									streakForBeat = false;
									streak = 0;
								}
							}
							else {
								//mark as hit if is rest
								note.setState(NoteView.STATE_GUESS_OK);
								noteHitsCount++;
								if(isArcade) {
									score = score + (int)(75*scoreDifficultyMultiplier) + streak;
									if(note.isNoteBarEnd()) streak++;		
								}
							}
							updateScoreGUI();
						}

						// Removes the note's extra views and the note itself from the active list
						// and its row.
						note.removeLinkLine();
						note.removeCuts();
						note.removeProjection();
						activeNotesArrayList.remove(note);
						((ViewGroup)note.getParent()).removeView(note);

						if(activeNotesArrayList.size()==0) {
							hitArea.clearAnimation();
							hitArea.animate().alpha(0).setDuration(500).start();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									endLesson();
								}
							}, 1000);
						}
					}
				}
			});
			translateAnim.setInterpolator(new LinearInterpolator());
			translateAnim.start();
		}
	}
	
	private void scanSheet() {
		//one bar scan time
		long barAnimTime = (long) ( (translateAnimTimeBar/bpmReferenceNote) * ( (float)timeNumerator/(float)timeDenominator ) );

		// Dictation sweeps exactly one bar; the other rhythm modes widen the window by half a hit
		// area on each side and repeat forever.
		int errorMarginPX = 0;
		int repeatCount = 2;

		if(lessonMode!=LESSON_MODE_DICTATION_RHYTM) {
			errorMarginPX = hitAreaWidthPX/2;
			repeatCount = ValueAnimator.INFINITE;
		}

		// Pulling the start back by the margin centres the hit area on the first divider; the
		// sweep ends the same margin before the second divider, so each pass covers one bar in one
		// bar time.
		hitArea.setX(hitArea.getX()-errorMarginPX);
		ObjectAnimator hitScanAnim = ObjectAnimator.ofFloat(hitArea, "x", bar2Divider.getLeft()-errorMarginPX).setDuration(barAnimTime);
		hitScanAnim.setInterpolator(new LinearInterpolator());
		// In dictation a repeat count of 2 gives three passes in total.
		hitScanAnim.setRepeatCount(repeatCount);
		hitScanAnim.setRepeatMode(ValueAnimator.RESTART);
		hitScanAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if(!isForeground) animation.cancel();

				for(NoteView n : activeNotesArrayList) {
					
					// Dictation beeps once for each note the hit area reaches; the targettable
					// flag keeps a note from beeping twice.
					if(lessonMode==LESSON_MODE_DICTATION_RHYTM) {
						//dictation: play a beep for every note reached by the hit area
						boolean isTargettable = isInHitArea(n);				
						if(isTargettable && !n.isTargettable()) {
							n.setTargettable(true);
							dictationSoundManager.playSoundFromPool(0);
							break;
						}						
					}
					else if(lessonMode==LESSON_MODE_SOLFEGE_RHYTM || lessonMode==LESSON_MODE_SOLFEGE_STANDARD) {
						// Solfège modes move the scanner onto the projection of the first note in
						// the hit area, as long as it lies in the first bar.
						if(isInHitArea(n)) {
							if(n.getProjection().getX() < bar2Divider.getX()) scanner.setX(n.getProjection().getX());
							break;//check one at time
						}
					}
				}
			}
		});

		hitScanAnim.start();
		
		// Beat counter period: one bar divided by the beats, e.g. 4000 ms / 4 = 1000 ms; compound
		// times count groups of three, e.g. 6/8 gives 2 beats of 2000 ms.
		long timesFadeOutTime = barAnimTime / timeNumerator;
		int timesAnimRepeatLimit = timeNumerator;
		if(timeNumerator%3==0 && timeDenominator%2==0 && timeNumerator!=3 && timeDenominator!=2) {
			timesAnimRepeatLimit = timeNumerator/3;
			timesFadeOutTime = barAnimTime/timesAnimRepeatLimit;
		}
		final int computedTimesAnimRepeatLimit = timesAnimRepeatLimit;
		// The scanner pulses three bars' worth of beats, e.g. 4 × 3 − 1 = 11 repeats for 4/4, or
		// practically forever with the guide or in a tutorial.
		int pulseScannerRepeatCount = (graphicGuideEnabled || isTutorial)?99999:(timesAnimRepeatLimit*3)-1;

		ObjectAnimator pulseScannerAnim = ObjectAnimator.ofFloat(scanner, "alpha", 0.25f).setDuration( timesFadeOutTime );
		pulseScannerAnim.setInterpolator(new LinearInterpolator());
		pulseScannerAnim.setRepeatCount(pulseScannerRepeatCount);
		pulseScannerAnim.setRepeatMode(ValueAnimator.RESTART);
		pulseScannerAnim.addListener(new AnimatorListenerAdapter() {
			int repeatCount = 0;
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				if(!isForeground) animation.cancel();
				
				//in dictation mode the metronome stops once two bars have been counted
				if(repeatCount==computedTimesAnimRepeatLimit*2-1) {
					// In dictation the metronome stops at repeat number limit × 2 − 1, e.g. the
					// seventh repeat in 4/4, which counts two bars.
					if(lessonMode==LESSON_MODE_DICTATION_RHYTM && metronome!=null && metronome.isPlaying()) {
						metronome.stop();
					}
				}
				
				repeatCount++;
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				// After the last pulse the scanner fades out.
				scanner.animate().alpha(0).setDuration(750);
			}
		});
		pulseScannerAnim.start();

		// Shows 1, 2, … up to the beat count and wraps, e.g. 1–4 in 4/4; the counter ends and
		// clears itself when the lesson ends or dictation pauses.
		ObjectAnimator beatCounterAnim = ObjectAnimator.ofFloat(timesTV, "alpha", 0f).setDuration( timesFadeOutTime );
		beatCounterAnim.setRepeatCount(ObjectAnimator.INFINITE);
		beatCounterAnim.setRepeatMode(ValueAnimator.RESTART);
		beatCounterAnim.addListener(new AnimatorListenerAdapter() {
			int t = 1;
			@Override
			public void onAnimationRepeat(Animator animation) {
				if(!isForeground) animation.cancel();
				
				if(lessonOver || dictationPaused) {
					animation.end();
					timesTV.setText("");
				}
				else {
					t++;
					t = (t==computedTimesAnimRepeatLimit+1)?1:t; 
					timesTV.setText(""+t);											
				}
			}
		});
		beatCounterAnim.start();
	}
	
	/**
	 * Replays the current dictation bar once: the hit area sweeps from the first divider to the
	 * second, beeping at each note, and the answer keyboard comes back when the sweep ends.
	 */
	private void repeatScanForDictation() {		
		//one bar scan time
		long barAnimTime = (long) ( (translateAnimTimeBar/bpmReferenceNote) * ( (float)timeNumerator/(float)timeDenominator ) );
		
		hitArea.setX(bar1Divider.getRight());
		
		// The end is the second divider minus the hit area's width, so the thin line stops inside
		// the bar.
		ObjectAnimator hitScanAnim = ObjectAnimator.ofFloat(hitArea, "x", bar2Divider.getLeft()-hitArea.getMeasuredWidth()).setDuration(barAnimTime);
		hitScanAnim.setInterpolator(new LinearInterpolator());
		hitScanAnim.setRepeatCount(0);
		hitScanAnim.setRepeatMode(ValueAnimator.RESTART);
		if(lessonMode==LESSON_MODE_DICTATION_RHYTM) {
			hitScanAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					if(!isForeground) animation.cancel();

					for(NoteView n : activeNotesArrayList) {					
						boolean isTargettable = isInHitArea(n);				
						if(isTargettable && !n.isTargettable()) {
							n.setTargettable(true);
							dictationSoundManager.playSoundFromPool(0);
							break;
						}						
					}
				}
			});
			hitScanAnim.addListener(new AnimatorListenerAdapter() {			
				@Override
				public void onAnimationEnd(Animator animation) {
					pauseDictation();
				}
			});
		}
		hitScanAnim.start();
		
		long timesFadeOutTime = barAnimTime / timeNumerator;
		int timesAnimRepeatLimit = timeNumerator;
		if(timeNumerator%3==0 && timeDenominator%2==0 && timeNumerator!=3 && timeDenominator!=2) {
			timesAnimRepeatLimit = timeNumerator/3;
			timesFadeOutTime = barAnimTime/timesAnimRepeatLimit;
		}
		final int computedTimesAnimRepeatLimit = timesAnimRepeatLimit;

		timesTV.setAlpha(1);
		ObjectAnimator beatCounterAnim = ObjectAnimator.ofFloat(timesTV, "alpha", 0f).setDuration( timesFadeOutTime );
		// The counter shows "1" at start and each later beat up to the limit, then blanks after
		// the last beat.
		beatCounterAnim.setRepeatCount(computedTimesAnimRepeatLimit);
		beatCounterAnim.setRepeatMode(ValueAnimator.RESTART);
		beatCounterAnim.addListener(new AnimatorListenerAdapter() {
			int t = 1;
			
			@Override
			public void onAnimationStart(Animator animation) {
				timesTV.setText("1");
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
				if(!isForeground) animation.cancel();
				
				if(lessonOver) return;

				t++;
				if(t > computedTimesAnimRepeatLimit) timesTV.setText("");
				else timesTV.setText(""+t);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				timesTV.setText("");
			}
		});
		beatCounterAnim.start();
	}
	
	/**
	 * Shorthand for a label without points.
	 */
	private void showNoteLabel(NoteView note) {
		showNoteLabel(note,0);
	}

	/**
	 * Pops a small round label over a note's projection: the note name in standard solfège, the
	 * points in arcade, otherwise "OK"; it grows, then floats up 100 dp while fading, and removes
	 * itself.
	 */
	private void showNoteLabel(NoteView note, int points) {
		final TextView noteLabel = new TextView(this);
		noteLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		noteLabel.setTextColor(getResources().getColor(R.color.text_light));
		if(isArcade) {
			noteLabel.setBackground(getResources().getDrawable(R.drawable.circle_accent));
			noteLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 7.0f);
		}
		else {
			noteLabel.setBackground(getResources().getDrawable(R.drawable.circle_accent));
			noteLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8.0f);
		}
		
		noteLabel.setX(note.getProjection().getX());
		noteLabel.setY(note.getProjection().getY());
		if(lessonMode==LESSON_MODE_SOLFEGE_STANDARD) {
			noteLabel.setText(note.getNoteName(clefMode));
		}
		else if(isArcade) noteLabel.setText(""+points);
		else noteLabel.setText(getString(android.R.string.ok));
		// A label beyond the second divider is moved next to the first divider so it stays on
		// screen.
		if(noteLabel.getX()>bar2Divider.getLeft()) noteLabel.setX(bar1Divider.getX()+noteSizePX/2);
		
		FrameLayout.LayoutParams noteLabelLP = new FrameLayout.LayoutParams(noteSizePX,noteSizePX);
		
		((ViewGroup)note.getParent()).addView(noteLabel,noteLabelLP);
		
		// Zero-duration calls reset the label to scale 0 and alpha 0.85 before the overshoot grows
		// it to 1.5×.
		noteLabel.animate().scaleX(0).setDuration(0);
		noteLabel.animate().scaleY(0).setDuration(0);
		noteLabel.animate().alpha(0.85f).setDuration(0);
		noteLabel.animate().scaleX(1.5f).setDuration(350).setInterpolator(new OvershootInterpolator());
		noteLabel.animate().scaleY(1.5f).setDuration(350).setInterpolator(new OvershootInterpolator()).withEndAction(new Runnable() {
			
			@Override
			public void run() {
				noteLabel.animate().alpha(0).setDuration(2150);
				noteLabel.animate().y(noteLabel.getY() - ScreenManager.parseDP(100,MusicStaffActivity.this)).setDuration(2150).withEndAction(new Runnable() {
					
					@Override
					public void run() {
						((ViewGroup)noteLabel.getParent()).removeView(noteLabel);
					}
				});
			}
		});
		
	}
	
	/*
	 * Threads
	 */

	class DictationTranslator extends Thread {
		/**
		 * Shifts the dictation sheet one bar per bar time while repeatCount is under repeatLimit,
		 * then pauses for an answer. -1 shifts once right away, replays the bar and pauses.
		 */
		public static final int TRANSLATE_IMMEDIATLY = -1; 
		int repeatCount = 0;
		int repeatLimit = 0;
		
		public DictationTranslator(int repeatLimit) {
			super();
			this.repeatLimit = repeatLimit;
		}
		
		@Override
		public void run() {
			// One bar in milliseconds, the same formula as scanSheet, e.g. 4000 ms for 60 bpm,
			// 0.25, 4/4.
			float sleepTime = (translateAnimTimeBar/bpmReferenceNote) * ( (float)timeNumerator/(float)timeDenominator );
			
			// The loop ends once dictation pauses, so a new translator is started for every
			// following bar.
			while(isForeground && !lessonOver && !dictationPaused) {
				try {
					Thread.sleep((int)sleepTime);
				} catch (InterruptedException e) {}
				
				// With the limit of 2 set by SheetGenerator, the first two ticks move the first
				// bar from after the third divider (first + 2 bars) to after the first divider,
				// where the scan sweeps; the third tick pauses for the answer.
				if(lessonMode==LESSON_MODE_DICTATION_RHYTM && (repeatCount<repeatLimit || repeatLimit==TRANSLATE_IMMEDIATLY)) {
					repeatCount++;
					// metronome is assigned by the BeepGenerator started together with this
					// thread, and onPause clears it when the screen is left.
					Metronome barMetronome = metronome;
					// Only the first tick of an immediate run stops the metronome started
					// alongside this thread.
					if(repeatCount==1 && repeatLimit==TRANSLATE_IMMEDIATLY && barMetronome!=null) barMetronome.stop();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							translateSheet(barSegmentLengthPX);
							// After the replay is started the limit becomes 0, so the next tick
							// takes the pause branch.
							if(repeatLimit==TRANSLATE_IMMEDIATLY) {
								repeatScanForDictation();
								repeatLimit = 0;
							}
						}
					});
				}
				else {					
					// pauseDictation is posted only if the scan's end has not paused already.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if(!dictationPaused) pauseDictation();							
						}
					});
				}
			}
		}		
	}
	
	/**
	 * Solfège: shifts the sheet one bar to the left every bar time until the lesson ends or the
	 * screen is left.
	 */
	class SheetTranslator extends Thread {
		@Override
		public void run() {
			float sleepTime = (translateAnimTimeBar/bpmReferenceNote) * ( (float)timeNumerator/(float)timeDenominator );
			while(isForeground && !lessonOver) {
				try {
					Thread.sleep((int)sleepTime);
				} catch (InterruptedException e) {}
				if(lessonMode!=LESSON_MODE_DICTATION_RHYTM) {
					runOnUiThread(new Runnable() { //views are moved on the ui thread
						@Override
						public void run() {
							translateSheet(barSegmentLengthPX);
							//notes beyond the first bar are not targettable for half a bar
							float barValue = (float)timeNumerator/(float)timeDenominator;
							float currentBarValue = 0f;						
							// After each shift, notes past the first bar's worth of value lose
							// their targettable flag for half a bar, e.g. 4/4 values 0.5, 0.5,
							// 0.25 give totals 0.5, 1.0, 1.25, so only the third is held back.
							for(NoteView note : activeNotesArrayList) {
								currentBarValue += note.getNoteValue();
								if(currentBarValue>barValue) {
									final NoteView noteToInvalidate = note;
									noteToInvalidate.setTargettable(false);
									new Handler().postDelayed(new Runnable() {							
										@Override
										public void run() {
											noteToInvalidate.setTargettable(true);
										}
									}, (int)(sleepTime/2));
								}
							}		
							
						}
					});
				}
			}				
		}
	}
	
	/**
	 * Runs the sheet setup on the UI thread: print, start the scan, then start the translator for
	 * the mode.
	 */
	class SheetGenerator extends Thread {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					// Called while already on the UI thread, so printSheet runs right away, before
					// scanSheet.
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							printSheet(activeNotesArrayList,barSegmentLengthPX);
						}
					});
					scanSheet();
					if(lessonMode!=LESSON_MODE_DICTATION_RHYTM) new SheetTranslator().start();
					else {
						// Two shifts bring the first bar into place before the first pause, as
						// traced in DictationTranslator.
						new DictationTranslator(2).start();
					}
				}
			});
		}
	}
	
	/**
	 * Starts the metronome for the lesson; the instance is stored in the shared field so onPause,
	 * endLesson, scanSheet and DictationTranslator can stop it.
	 */
	class BeepGenerator extends Thread {
		@Override
		public void run() {
			float sleepTime = (translateAnimTimeBar/bpmReferenceNote) * ( (float)timeNumerator/(float)timeDenominator );
			// Beats per bar minus one, e.g. 4/4 with a 0.25 reference gives 4 − 1 = 3, and the
			// first argument becomes 4000 / 4 = 1000 ms per beat.
			int beats = (int) (timeNumerator/(bpmReferenceNote*timeDenominator)-1);
			metronome = new Metronome(sleepTime/(beats+1), beats, 880, 523.25);
			metronome.play();
		}
	}
	
	/**
	 * Reading mode: adds one note to the staff per beat until every note has been handed out, the
	 * screen is left or the lesson ends.
	 */
	class NoteGenerator extends Thread {
		@Override
		public void run() {			
			final Random generator = new Random();
			while(currentRound<notesCount && isForeground && !lessonOver) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again on the UI thread, because the lesson may have ended
						// between posting and running.
						if(isForeground && !lessonOver) addNextNoteToStaff();
					}
				});				
				float sleepTime = translateAnimTimeBar;

				if(notesRandomIntervalsEnabled) {
					// With random intervals the wait is shortened by up to two thirds, e.g. 1000
					// ms becomes anything from about 334 to 1000 ms.
					float rand = generator.nextFloat() * (sleepTime/1.5f - 0f) + 0f;
					sleepTime -= rand;
				}
				try {
					Thread.sleep((int)sleepTime);
				} catch (InterruptedException e) {}
			}
		}
	}

	/**
	 * The cache result is not used; dictation plays its beeps without waiting for it.
	 */
	@Override
	public void onSoundsDidCache(boolean success) {}
}
