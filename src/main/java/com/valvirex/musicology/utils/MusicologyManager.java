/*
 * Builds the app's fixed reading and solfege lessons, its randomised challenges and its ear
 * training discipline list, all reached through one shared instance. Fixed lessons take their
 * notes from hard-coded switch cases and load name, description and tutorial strings from Android
 * resources whose names are built from the index. Challenges call generateRandomRead or
 * generateRandomSolfege, then override order, difficulty and clef and attach the same kinds of
 * strings. The instance keeps no state between calls: every method builds new lists, and each
 * generator call creates its own Random.
 */
package com.valvirex.musicology.utils;

import android.content.Context;

import com.valvirex.musicology.model.EarTrainingDiscipline;
import com.valvirex.musicology.model.Lesson;
import com.valvirex.musicology.model.Note;

import java.util.ArrayList;
import java.util.Random;

public class MusicologyManager {

	// CONSTANTS
	
	public static final int RHYTM_POS = 9;
	
	/**
	 * Each count sets how many times the matching builder loop runs, and the loop index selects a
	 * switch case. Raising a count past the written cases yields lessons with only default
	 * settings, and for fixed lessons an empty note list. Every index from 1 up to the count also
	 * needs its resource strings.
	 */
	public static final int READ_LESSONS_COUNT = 10;
	public static final int SOLFEGE_LESSONS_COUNT = 10;
	public static final int READ_CHALLENGES_COUNT = 10;
	public static final int SOLFEGE_CHALLENGES_COUNT = 16;
	
	/**
	 * Must match the four cases in getEarTrainingDisciplines; any index past them keeps type 0 and
	 * difficulty 0.
	 */
	public static final int EAR_TRAINING_DISCIPLINE_COUNT = 4;

	// SINGLETON

	private static MusicologyManager instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call; the
	 * private constructor leaves this as the only way to obtain one.
	 */
	public static MusicologyManager getInstance() {
		if (instance == null) {
			instance = new MusicologyManager();
		}
		return instance;
	}

	private MusicologyManager() {
	}

	// READ EXERCISES
	
	public ArrayList<Lesson> getReadLessons(Context context) {
		// Builds READ_LESSONS_COUNT reading lessons with order numbers starting at 1. Inside its
		// case each lesson gets difficulty, bpm, a semibreve reference note of 1.0 and 4/4 time.
		// Type and note list are set after the switch. Every note is created with the value
		// "typeless", so within a lesson only the positions differ.
		ArrayList<Lesson> lessonsArrayList = new ArrayList<Lesson>();

		for (int i=0 ; i<READ_LESSONS_COUNT ; i++) {
			Lesson lesson = new Lesson();
			lesson.setOrder(i+1);
			// Names are built from the one-based index, so i = 0 looks up lesson_name_1. If a name
			// is missing, getIdentifier returns 0 and getString then throws
			// Resources.NotFoundException, which aborts the whole list. The name prefix is shared
			// with getSolfegeLessons, while the description and tutorial prefixes are
			// read-specific.
			int resourceId = context.getResources().getIdentifier("lesson_name_" + (i+1), "string", context.getPackageName());
			String name = context.getString(resourceId);
			lesson.setName(name);
			resourceId = context.getResources().getIdentifier("lesson_read_description_" + (i+1), "string", context.getPackageName());
			String description = context.getString(resourceId);
			lesson.setDescription(description);
			resourceId = context.getResources().getIdentifier("lesson_read_tutorial_" + (i+1), "string", context.getPackageName());
			String tutorial = context.getString(resourceId);
			lesson.setTutorial(tutorial);

			ArrayList<Note> notesArrayList = new ArrayList<Note>();
			
			// Positions use the scale that generateRandomRead describes: 6 to 14 spans the staff
			// from its first line to its last, even numbers sit on lines and odd numbers in
			// spaces, and 0 to 5 and 15 to 20 lie beyond the staff.
			switch(i) {
				case 0:
					// Every staff position from 14 down to 6, one step at a time: nine notes at
					// bpm 20.
					notesArrayList.add(new Note(14, "typeless")); 
					notesArrayList.add(new Note(13, "typeless"));
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(20);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 1:
					// Lines only: the even positions from 14 down to 6 and back up again, with 6
					// repeated at the turn.
					notesArrayList.add(new Note(14, "typeless")); 
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(14, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(25);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 2:
					// Spaces only: the odd positions from 13 down to 7 and back up again, with 7
					// repeated at the turn.
					notesArrayList.add(new Note(13, "typeless")); 
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(13, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(25);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 3:
					// All five lines descending, then all four spaces descending, at bpm 30.
					notesArrayList.add(new Note(14, "typeless")); 
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(13, "typeless")); 
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(30);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 4:
					// Positions 5 down to 0, all below the staff range 6 to 14.
					notesArrayList.add(new Note(5, "typeless")); 
					notesArrayList.add(new Note(4, "typeless"));
					notesArrayList.add(new Note(3, "typeless"));
					notesArrayList.add(new Note(2, "typeless"));
					notesArrayList.add(new Note(1, "typeless"));
					notesArrayList.add(new Note(0, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(25);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 5:
					// Positions 20 down to 15, all above the staff range.
					notesArrayList.add(new Note(20, "typeless")); 
					notesArrayList.add(new Note(19, "typeless"));
					notesArrayList.add(new Note(18, "typeless"));
					notesArrayList.add(new Note(17, "typeless"));
					notesArrayList.add(new Note(16, "typeless"));
					notesArrayList.add(new Note(15, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(25);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 6:				
					// All 21 positions from 0 to 20: the even ones descending from 20, then the
					// odd ones descending from 19.
					notesArrayList.add(new Note(20, "typeless")); 
					notesArrayList.add(new Note(18, "typeless"));
					notesArrayList.add(new Note(16, "typeless"));
					notesArrayList.add(new Note(14, "typeless"));
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(4, "typeless"));
					notesArrayList.add(new Note(2, "typeless"));
					notesArrayList.add(new Note(0, "typeless"));
					notesArrayList.add(new Note(19, "typeless")); 
					notesArrayList.add(new Note(17, "typeless"));
					notesArrayList.add(new Note(15, "typeless"));
					notesArrayList.add(new Note(13, "typeless"));
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(5, "typeless"));
					notesArrayList.add(new Note(3, "typeless"));
					notesArrayList.add(new Note(1, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setBpm(30);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 7:
					// Cases 7, 8 and 9 repeat the note sequences of cases 0, 3 and 6 under
					// setClef(1). All three run at bpm 30, so case 7 is faster than case 0, which
					// runs at bpm 20.
					notesArrayList.add(new Note(14, "typeless")); 
					notesArrayList.add(new Note(13, "typeless"));
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setClef(1);
					lesson.setBpm(30);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 8:
					// Same sequence as case 3, lines and then spaces, under clef 1.
					notesArrayList.add(new Note(14, "typeless")); 
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(13, "typeless")); 
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setClef(1);
					lesson.setBpm(30);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
				case 9:				
					// Same 21-note sequence as case 6, under clef 1.
					notesArrayList.add(new Note(20, "typeless")); 
					notesArrayList.add(new Note(18, "typeless"));
					notesArrayList.add(new Note(16, "typeless"));
					notesArrayList.add(new Note(14, "typeless"));
					notesArrayList.add(new Note(12, "typeless"));
					notesArrayList.add(new Note(10, "typeless"));
					notesArrayList.add(new Note(8, "typeless"));
					notesArrayList.add(new Note(6, "typeless"));
					notesArrayList.add(new Note(4, "typeless"));
					notesArrayList.add(new Note(2, "typeless"));
					notesArrayList.add(new Note(0, "typeless"));
					notesArrayList.add(new Note(19, "typeless")); 
					notesArrayList.add(new Note(17, "typeless"));
					notesArrayList.add(new Note(15, "typeless"));
					notesArrayList.add(new Note(13, "typeless"));
					notesArrayList.add(new Note(11, "typeless"));
					notesArrayList.add(new Note(9, "typeless"));
					notesArrayList.add(new Note(7, "typeless"));
					notesArrayList.add(new Note(5, "typeless"));
					notesArrayList.add(new Note(3, "typeless"));
					notesArrayList.add(new Note(1, "typeless"));
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setClef(1);
					lesson.setBpm(30);
					lesson.setBpmReferenceNote(1.0f); // Semibreve
					lesson.setTimeNumerator(4);
					lesson.setTimeDenominator(4);
					break;
			}

			// Runs after the switch, so every reading lesson ends with type 0 and a non-null note
			// list, including an index that no case matches.
			lesson.setType(0);
			lesson.setNotesArrayList(notesArrayList);
			lessonsArrayList.add(lesson);
		}

		return lessonsArrayList;
	}

	// SOLFEGE EXERCISES
	
	public ArrayList<Lesson> getSolfegeLessons(Context context) {
		// Builds SOLFEGE_LESSONS_COUNT rhythm lessons. Unlike the reading lessons, each case sets
		// its own type and time signature, and every note carries an explicit value such as minim
		// or quaver. Cases 0 to 3 and 6 to 8 keep most notes at position 9. Every case uses bpm 60
		// with the reference note 0.25, marked crotchet.
		ArrayList<Lesson> lessonsArrayList = new ArrayList<Lesson>();

		for (int i=0 ; i<SOLFEGE_LESSONS_COUNT ; i++) {
			Lesson lesson = new Lesson();
			lesson.setOrder(i+1);
			// Uses the same lesson_name_ strings as the reading lessons at the same index.
			// Description and tutorial come from the solfege prefixes, and a missing name throws
			// the same exception.
			int resourceId = context.getResources().getIdentifier("lesson_name_" + (i+1), "string", context.getPackageName());
			String name = context.getString(resourceId);
			lesson.setName(name);
			resourceId = context.getResources().getIdentifier("lesson_solfege_description_" + (i+1), "string", context.getPackageName());
			String description = context.getString(resourceId);
			lesson.setDescription(description);
			resourceId = context.getResources().getIdentifier("lesson_solfege_tutorial_" + (i+1), "string", context.getPackageName());
			String tutorial = context.getString(resourceId);
			lesson.setTutorial(tutorial);
			
			ArrayList<Note> notesArrayList = new ArrayList<Note>();
			
			// Cases 0, 4 and 9 set type 2; the others set type 1.
			switch(i) {
			case 0:				
				// Six semibreves at position 9, each of which fills a 4/4 bar on its own, each
				// created with both booleans true.
				notesArrayList.add(new Note(9, "semibreve", true, true)); 
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				lesson.setType(2);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 1:				
				// The two booleans line up with the 4/4 bars. A pair of minims opens with (true,
				// false) and closes with (false, true), and each semibreve that fills a bar alone
				// carries (true, true).
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 2:				
				// Four crotchets alternate with a semibreve, and the lesson ends on a crotchet
				// group: four rounds of five notes plus four more make 24 notes.
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 3:				
				// Quaver, quaver, crotchet, quaver, quaver, crotchet add up to
				// 0.125+0.125+0.25+0.125+0.125+0.25 = 1, a full 4/4 bar, and these groups
				// alternate with semibreves.
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 4:				
				// The first case in which pitch changes. Positions walk from 14 down to 6 and back
				// up to 14 while the rhythm moves through minims, crotchets and quavers and ends
				// on a semibreve.
				notesArrayList.add(new Note(14, "minim", true, false)); 
				notesArrayList.add(new Note(13, "minim", false, true));
				notesArrayList.add(new Note(12, "crotchet", true, false)); 
				notesArrayList.add(new Note(11, "crotchet"));
				notesArrayList.add(new Note(10, "minim", false, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(8, "quaver"));
				notesArrayList.add(new Note(7, "crotchet"));
				notesArrayList.add(new Note(6, "quaver"));
				notesArrayList.add(new Note(7, "quaver"));
				notesArrayList.add(new Note(8, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(10, "crotchet"));
				notesArrayList.add(new Note(11, "crotchet", false, true));
				notesArrayList.add(new Note(12, "minim", true, false)); 
				notesArrayList.add(new Note(13, "minim", false, true));
				notesArrayList.add(new Note(14, "semibreve", true, true));
				lesson.setType(2);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 5:			
				// Pairs each note at position 9 with one at position 10 or 11 built through the
				// three- and five-argument constructors. The groups run semibreves, minims,
				// crotchets, quavers, then crotchets, minims and semibreves again, mirroring the
				// opening.
				notesArrayList.add(new Note(9, "semibreve", true, true)); 
				notesArrayList.add(new Note(10, "semibreve", true, true, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(10, "minim", true, false, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(11, "crotchet", true));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(11, "crotchet", true, false, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(11, "quaver", true));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(11, "quaver", true));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(11, "quaver", true));
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(11, "quaver", true, false, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(11, "crotchet", true));
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(11, "crotchet", true, false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(10, "minim", true, false, true));
				notesArrayList.add(new Note(9, "semibreve", true, true));
				notesArrayList.add(new Note(10, "semibreve", true, true, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(4);
				lesson.setTimeDenominator(4);
				break;
			case 6:				
				// 2/4 time. A minim fills a bar alone, and the other bars hold two crotchets or
				// quaver, quaver, crotchet; the three-bar pattern repeats three times.
				notesArrayList.add(new Note(9, "minim", true, true)); 
				notesArrayList.add(new Note(9, "crotchet", true, false));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, true)); 
				notesArrayList.add(new Note(9, "crotchet", true, false));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, true)); 
				notesArrayList.add(new Note(9, "crotchet", true, false));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(2);
				lesson.setTimeDenominator(4);
				break;
			case 7:				
				// 3/4 time. Most notes stay at position 9, with some at 10 and 11 built through
				// the longer constructors.
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(11, "crotchet", true, false, true));		
				notesArrayList.add(new Note(9, "crotchet", true, false));
				notesArrayList.add(new Note(10, "minim", true, false, true));	
				notesArrayList.add(new Note(9, "quaver", true, false)); 
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(11, "crotchet", true));	
				notesArrayList.add(new Note(9, "quaver"));
				notesArrayList.add(new Note(9, "quaver", false, true));
				notesArrayList.add(new Note(9, "crotchet", true, false)); 
				notesArrayList.add(new Note(9, "crotchet"));
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(11, "crotchet", true, false, true));		
				notesArrayList.add(new Note(9, "crotchet", true, false));
				notesArrayList.add(new Note(10, "minim", true, false, true));		
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(3);
				lesson.setTimeDenominator(4);
				break;
			case 8:				
				// 3/4 time. Minim-plus-crotchet groups at position 9 alternate with notes built by
				// the constructor that takes a leading boolean.
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(true, 9, "minim", true, true)); 
				notesArrayList.add(new Note(true, 9, "crotchet", true, false));
				notesArrayList.add(new Note(true, 9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(true, 9, "minim", true, true)); 
				notesArrayList.add(new Note(true, 9, "crotchet", true, false));
				notesArrayList.add(new Note(true, 9, "crotchet", false, true));
				notesArrayList.add(new Note(9, "minim", true, false)); 
				notesArrayList.add(new Note(9, "crotchet", false, true));
				notesArrayList.add(new Note(true, 9, "minim", true, true)); 
				notesArrayList.add(new Note(true, 9, "crotchet", true, false));
				notesArrayList.add(new Note(true, 9, "crotchet", false, true));
				lesson.setType(1);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(3);
				lesson.setTimeDenominator(4);
				break;
			case 9:
				// 3/4 time with type 2. Positions range from 0 to 19, and the notes mix all three
				// constructor forms.
				notesArrayList.add(new Note(true, 16, "minim", true, true)); 
				notesArrayList.add(new Note(14, "crotchet", true, false));
				notesArrayList.add(new Note(12, "minim", false, true)); 
				notesArrayList.add(new Note(11, "crotchet", true, true, false));
				notesArrayList.add(new Note(8, "minim", false, true)); 
				notesArrayList.add(new Note(true, 6, "crotchet", true, false));
				notesArrayList.add(new Note(true, 4, "crotchet", false, true));
				notesArrayList.add(new Note(15, "crotchet", true, false)); 
				notesArrayList.add(new Note(13, "minim", false, true));
				notesArrayList.add(new Note(11, "crotchet", true, true, false)); 
				notesArrayList.add(new Note(9, "minim", false, true));
				notesArrayList.add(new Note(true, 7, "crotchet", true, false)); 
				notesArrayList.add(new Note(true, 5, "crotchet", false, true));
				notesArrayList.add(new Note(true, 0, "crotchet", true, false));
				notesArrayList.add(new Note(11, "crotchet", true)); 
				notesArrayList.add(new Note(4, "quaver", false, true));
				notesArrayList.add(new Note(true, 19, "crotchet", true, false));
				notesArrayList.add(new Note(11, "crotchet", true)); 
				notesArrayList.add(new Note(15, "quaver", false, true));
				lesson.setType(2);
				lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
				lesson.setBpm(60); 
				lesson.setBpmReferenceNote(0.25f); // Crotchet
				lesson.setTimeNumerator(3);
				lesson.setTimeDenominator(4);
				break;
			}
			
			// Set after the switch, so each lesson receives the list built in its own iteration.
			lesson.setNotesArrayList(notesArrayList);
			lessonsArrayList.add(lesson);
		}

		return lessonsArrayList;
	}

	// READ CHALLENGES
	
	public ArrayList<Lesson> getReadChallenges(Context context) {
		// Builds READ_CHALLENGES_COUNT random reading challenges. Each case chooses a note count
		// and bpm, whether spaces, lines or both may appear, and whether positions may leave the
		// staff, then sets difficulty and a fixed challenge id. Each odd case repeats the previous
		// case's generator settings with setClef(1).
		ArrayList<Lesson> lessonsArrayList = new ArrayList<Lesson>();

		for (int i=0 ; i<READ_CHALLENGES_COUNT ; i++) {
			Lesson lesson = new Lesson();

			switch (i) {
				case 0:
					// 25 notes at bpm 35, spaces only and staying on the staff, so every position
					// is 7, 9, 11 or 13.
					lesson = generateRandomRead(25, 35, true, false, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(178);
					break;
				case 1:
					lesson = generateRandomRead(25, 35, true, false, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setClef(1);
					lesson.setChallengeId(179);
					break;
				case 2:
					// Lines only and staying on the staff, so every position is 6, 8, 10, 12 or
					// 14.
					lesson = generateRandomRead(25, 35, false, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(180);
					break;
				case 3:
					lesson = generateRandomRead(25, 35, false, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setClef(1);
					lesson.setChallengeId(181);
					break;
				case 4:
					// Spaces and lines both enabled, so the drawn positions from 6 to 14 are kept
					// unchanged.
					lesson = generateRandomRead(35, 50, true, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(182);
					break;
				case 5:
					lesson = generateRandomRead(35, 50, true, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setClef(1);
					lesson.setChallengeId(183);
					break;
				case 6:
					// Positions beyond the staff are enabled, so notes range over 0 to 20 with no
					// parity change.
					lesson = generateRandomRead(30, 45, true, true, true);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(184);
					break;
				case 7:
					lesson = generateRandomRead(30, 45, true, true, true);
					lesson.setClef(1);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(185);
					break;
				case 8:
					// Same draw rules as cases 6 and 7, with 35 notes at bpm 60.
					lesson = generateRandomRead(35, 60, true, true, true);
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(186);
					break;
				case 9:
					lesson = generateRandomRead(35, 60, true, true, true);
					lesson.setClef(1);
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(187);
					break;
			}

			// Replaces the order 0 that the generator set, so the first challenge gets 3. The
			// challenge_name_ strings are shared with the solfege challenges at the same index,
			// and a missing one throws as in the lesson builders.
			lesson.setOrder(i+3);
			int resourceId = context.getResources().getIdentifier("challenge_name_" + (i+1), "string", context.getPackageName());
			String name = context.getString(resourceId);
			lesson.setName(name);
			resourceId = context.getResources().getIdentifier("challenge_read_description_" + (i+1), "string", context.getPackageName());
			String description = context.getString(resourceId);
			lesson.setDescription(description);
			resourceId = context.getResources().getIdentifier("challenge_read_tutorial_" + (i+1), "string", context.getPackageName());
			String tutorial = context.getString(resourceId);
			lesson.setTutorial(tutorial);

			lessonsArrayList.add(lesson);
		}

		return lessonsArrayList;
	}

	// SOLFEGE CHALLENGES
	
	public ArrayList<Lesson> getSolfegeChallenges(Context context) {
		// Builds SOLFEGE_CHALLENGES_COUNT random rhythm challenges. Every case passes mode 1, so
		// generateRandomSolfege keeps notes at position 9 and only rests move, to fixed positions
		// that depend on their value. The arguments are mode, bar count, bpm, reference note,
		// numerator and denominator, then the flags for rests, dots, semiquavers, syncopations and
		// irregular figures. The shorter overload keeps semibreves enabled.
		ArrayList<Lesson> lessonsArrayList = new ArrayList<Lesson>();

		for (int i=0 ; i<SOLFEGE_CHALLENGES_COUNT ; i++) {
			Lesson lesson = new Lesson();

			switch(i) {
				case 0:
					// 12 bars of 2/4 at bpm 60 with no semiquavers, syncopations or irregular
					// figures. Cases 1 and 2 change only the numerator, to 3 and 4, and cases 3 to
					// 5 repeat those three settings with semiquavers.
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 2, 4, true, true, false, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(188);
					break;
				case 1:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 3, 4, true, true, false, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(189);
					break;
				case 2:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 4, 4, true, true, false, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(190);
					break;
				case 3:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 2, 4, true, true, true, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(191);
					break;
				case 4:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 3, 4, true, true, true, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(192);
					break;
				case 5:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 4, 4, true, true, true, false, false); 
					lesson.setDifficulty(Lesson.DIFFICULTY_BASE);
					lesson.setChallengeId(193);
					break;
				case 6:
					// 2/2 with reference 0.5, so barValue is 1 and each beat is 0.5; syncopations
					// are enabled.
					lesson = generateRandomSolfege(1, 10, 40, 0.5f, 2, 2, true, true, false, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(194);
					break;
				case 7:
					lesson = generateRandomSolfege(1, 10, 60, 0.25f, 4, 4, true, true, true, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(195);
					break;
				case 8:
					// Irregular figures in 3/4. The time is simple, with a numerator of 3 and no
					// /8, so triplets may start here.
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 3, 4, true, true, true, false, true);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(196);
					break;
				case 9:
					lesson = generateRandomSolfege(1, 12, 60, 0.25f, 4, 4, true, true, true, false, true);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(197);
					break;
				case 10:
					// 6/8 counts as compound, so each beat is 0.375 long. Case 14 keeps this time
					// and enables irregular figures, which opens the tuplet branch.
					lesson = generateRandomSolfege(1, 12, 50, 0.375f, 6, 8, true, true, true, false, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(198);
					break;
				case 11:
					// 9/8 is compound with 0.375 beats. Its barValue of 1.125 keeps all five
					// rolls, so a semibreve may open a bar.
					lesson = generateRandomSolfege(1, 12, 50, 0.375f, 9, 8, true, true, true, false, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_INTERMEDIATE);
					lesson.setChallengeId(199);
					break;
				case 12:
					// Every rhythm option is enabled, at bpm 80.
					lesson = generateRandomSolfege(1, 15, 80, 0.25f, 3, 4, true, true, true, true, true); 
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(200);
					break;
				case 13:
					lesson = generateRandomSolfege(1, 15, 80, 0.25f, 4, 4, true, true, true, true, true); 
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(201);
					break;
				case 14:
					lesson = generateRandomSolfege(1, 15, 50, 0.375f, 6, 8, true, true, true, false, true);
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(202);
					break;
				case 15:
					lesson = generateRandomSolfege(1, 15, 50, 0.375f, 6, 8, true, true, true, true, false);
					lesson.setDifficulty(Lesson.DIFFICULTY_ADVANCED);
					lesson.setChallengeId(203);
					break;
			}
			
			// Same order offset as the reading challenges. The description and tutorial use the
			// solfege prefixes, and the name strings are shared by index.
			lesson.setOrder(i+3);
			int resourceId = context.getResources().getIdentifier("challenge_name_" + (i+1), "string", context.getPackageName());
			String name = context.getString(resourceId);
			lesson.setName(name);
			resourceId = context.getResources().getIdentifier("challenge_solfege_description_" + (i+1), "string", context.getPackageName());
			String description = context.getString(resourceId);
			lesson.setDescription(description);
			resourceId = context.getResources().getIdentifier("challenge_solfege_tutorial_" + (i+1), "string", context.getPackageName());
			String tutorial = context.getString(resourceId);
			lesson.setTutorial(tutorial);
			
			lessonsArrayList.add(lesson);
		}

		return lessonsArrayList;
	}

	// RANDOM NOTES
	
	public Lesson generateRandomRead(int notesCount, int bpmVelocity, boolean spacesEnabled, boolean linesEnabled, boolean additionalCutsEnabled) {
		// Returns a reading lesson of notesCount "typeless" notes at random positions, with order
		// 0, type 0, 4/4 time and a 1.0 reference note at the given bpm; callers add names,
		// difficulty and clef. A notesCount of zero or below gives an empty list. When both flags
		// or neither flag is set, positions stay exactly as drawn.
		Lesson lesson = new Lesson();
		lesson.setOrder(0);
		lesson.setType(0);
		lesson.setBpm(bpmVelocity);
		lesson.setBpmReferenceNote(1.0f); // Semibreve
		lesson.setTimeNumerator(4);
		lesson.setTimeDenominator(4);
		
		ArrayList<Note> notesArrayList = new ArrayList<Note>();
		
		// Each call creates its own Random with the default seed, so repeated calls produce
		// different sequences.
		Random generator = new Random();
		for (int i=0 ; i<notesCount ; i++) {
			int rand;
			// With positions beyond the staff allowed, nextInt(21) yields 0 to 20; otherwise
			// nextInt(9) plus 6 yields 6 to 14.
			if (additionalCutsEnabled) {
				// Any position from 0 to 20, including ledger lines
				rand = generator.nextInt(21-1+1);
			}
			else {
				// From first line of the staff to last line
				rand = generator.nextInt((14-6)+1);
				rand = rand + 6;
			}
			
			// An even draw drops by one to become odd. Only the lowest even value can leave the
			// range: with positions beyond the staff, 0 becomes -1 and is set to 1; on the staff,
			// 6 becomes 5 and is set to 7.
			if (spacesEnabled && !linesEnabled && (rand % 2 == 0)) {
				// Turn it into an odd number (space) 
				rand--; 
				if (additionalCutsEnabled) {
					// Keep it inside the lowest position
					if (rand < 0) {
						rand = 1;
					}
				}
				else {
					// Keep it inside the staff
					if (rand < 6) {
						rand = 7;
					}
				}
			}
			else if (!spacesEnabled && linesEnabled && (rand % 2 != 0)) {
				// Turn it into an even number (line) 
				rand++; 
				// An odd draw rises by one to become even: 7 becomes 8 on the staff, and 19
				// becomes 20 beyond it.
				if (!additionalCutsEnabled) {
					// Keep it inside the staff
					if (rand > 14) {
						rand = 13;
					}
				}
			}

			// Each note is created with only a position and the value "typeless", matching the
			// fixed reading lessons.
			notesArrayList.add(new Note(rand, "typeless"));
		}
		lesson.setNotesArrayList(notesArrayList);
		
		return lesson;
	}

	/**
	 * Delegates to the full overload with semibreveEnabled set to true.
	 */
	public Lesson generateRandomSolfege(int mode, int barsCount, int bpm, float bpmReferenceNote, int timeNumerator, int timeDenominator, boolean restsEnabled, boolean dotsEnabled, boolean semiquaversEnabled, boolean syncopationsEnabled, boolean irregularFiguresEnabled) {
		return generateRandomSolfege(mode, barsCount, bpm, bpmReferenceNote, timeNumerator, timeDenominator, restsEnabled, dotsEnabled, semiquaversEnabled, syncopationsEnabled, irregularFiguresEnabled, true);
	}

	/**
	 * Fills barsCount bars with notes whose values, as fractions of a semibreve, add up to
	 * barValue = timeNumerator/timeDenominator in each bar. Each note is rolled, shaped by rules
	 * for rests, triplets, tuplets, quavers and semiquavers, and accepted only if it fits the bar
	 * and, without syncopations, its beat; otherwise it is rolled again. mode becomes the lesson
	 * type, and only mode 2 moves pitch.
	 */
	public Lesson generateRandomSolfege(int mode, int barsCount, int bpm, float bpmReferenceNote, int timeNumerator, int timeDenominator, boolean restsEnabled, boolean dotsEnabled, boolean semiquaversEnabled, boolean syncopationsEnabled, boolean irregularFiguresEnabled, boolean semibreveEnabled) {
		Lesson lesson = new Lesson();
		lesson.setOrder(0);
		lesson.setType(mode);
		lesson.setBpm(bpm);
		lesson.setBpmReferenceNote(bpmReferenceNote);
		lesson.setTimeNumerator(timeNumerator);
		lesson.setTimeDenominator(timeDenominator);

		// Calculate the value a bar must reach 
		float barValue = (float)timeNumerator/timeDenominator;
		// Calculate the value a time (beat) must reach
		float timeValue = barValue / timeNumerator;
		
		// Only manage possible rolls without dotting
		int tempoValidRolls = 5; // All rolls allowed by default
		// barValue limits which durations can ever appear in a bar. 4/4 (1.0) and 9/8 (1.125) keep
		// all five rolls, while 3/4, 6/8 (0.75) and 2/4 (0.5) drop the semibreve and keep four. A
		// 1/8 bar (0.125) would keep only two. The rolls go from short to long, so trimming from
		// the top removes the longest values first.
		if (barValue < 1) {
			tempoValidRolls--; // Don't allow a semibreve
		}
		if (barValue < 0.5f) {
			tempoValidRolls--; // Don't allow a minim
		}
		if (barValue < 0.25f) {
			tempoValidRolls--; // Don't allow a crotchet
		}
		if (barValue < 0.125f) {
			tempoValidRolls--; // Don't allow a quaver
		}
		
		// A numerator divisible by 3 other than 3, over an even denominator other than 2, counts
		// as compound, and timeValue triples. For 6/8 that gives 0.75/6*3 = 0.375, and 9/8 also
		// gives 0.375. 3/4 and 3/8 stay simple, with beats of 0.25 and 0.125.
		boolean isCompositeTime = false;
		// Compound time signatures group three beats into one
		if (timeNumerator%3 == 0 && timeDenominator%2 == 0 && timeNumerator != 3 && timeDenominator != 2) {
			isCompositeTime = true;
			timeValue = timeValue * 3;
		}
		
		// These caps change from bar to bar and limit how many quavers and semiquavers one bar may
		// hold. The counters checked against them are created inside the bar loop, so they start
		// at zero in each bar.
		int maxQuaversForBeat = 0;
		int maxSemiquaversForBeat = 0;
		
		// These values carry across notes and bars: the last accepted position seeds the pitch
		// walk in mode 2, and the two sequence counters use -1 for no figure and 0 to 2 for the
		// note reached inside a triplet or tuplet.
		int latestNotePosition = 9;
		int inChromeTripletSequence = -1;
		int inChromeTupletSequence = -1;
		boolean tupletAtBarEnd = false;
		
		Random generator = new Random();
		ArrayList<Note> notesArrayList = new ArrayList<Note>();
		// Each pass fills one bar, so the lesson holds barsCount bars; zero or a negative value
		// gives an empty note list.
		for (int i=0 ; i<barsCount ; i++) {
			float currentBarValue = 0;
			float currentTimeValue = 0;
			int quaversCount = 0;
			int semiquaversCount = 0;
			boolean isLatestNoteQuaver = false;
			boolean isLatestNoteSemiquaver = false;

			// Vary the quaver and semiquaver limits from bar to bar
			if (timeDenominator == 8 && !isCompositeTime) {
				// For /8 in simple time, quavers are effectively unlimited and the semiquaver cap
				// cycles 2, 4, 0 over successive bars.
				maxQuaversForBeat = 9999;
				maxSemiquaversForBeat = maxSemiquaversForBeat + 2;
				if (maxSemiquaversForBeat == 6) {
					maxSemiquaversForBeat = 0;
				}
			}
			else {
				// Otherwise the quaver cap cycles 2, 4, 0 and the semiquaver cap cycles 2, 0. Bar
				// 1 therefore allows 2 quavers and 2 semiquavers, bar 2 allows 4 and 0, bar 3
				// allows 0 and 2, and bar 4 starts the quaver cycle again.
				maxQuaversForBeat = maxQuaversForBeat + 2;
				if (maxQuaversForBeat == 6) {
					maxQuaversForBeat = 0;
				}
				maxSemiquaversForBeat = maxSemiquaversForBeat + 2;
				if (maxSemiquaversForBeat == 4) {
					maxSemiquaversForBeat = 0;
				}
			}

			// Notes are added until the bar total reaches barValue. The fit check below never
			// accepts a note that would pass it, so each bar closes exactly on barValue.
			while (currentBarValue < barValue) {
				Note note = null;
				String noteValue = "";
				boolean isRest = false;
				int notePosition = 9;
				
				// Mode 2 moves 0 to 8 positions up or down from the last accepted note. A result
				// above 20 is replaced by 16 to 20 and one below 0 by 0 to 4; from 18, for
				// example, a step of +6 gives 24, which becomes 20 minus 0..4. This is drawn once
				// per note, before the retry loop.
				if (mode == 2) {
					// Coherent pitch
					int randNotePositionSign = generator.nextInt(1-0+1);
					if (randNotePositionSign == 0) {
						// Add steps
						notePosition = latestNotePosition + generator.nextInt(9);
					}
					else {
						// Subtract steps
						notePosition = latestNotePosition - generator.nextInt(9);
					}
					// Top and bottom limits check 
					if (notePosition > 20) {
						notePosition = 20 - generator.nextInt(0+5);
					}
					else if (notePosition < 0) {
						notePosition = 0 + generator.nextInt(0+5);
					}
				}
				
				// Trims the rolls further against a 1.0 total: once anything is placed the
				// semibreve goes, past 0.5 the minim goes, past 0.75 the crotchet, past 0.875 the
				// quaver. In 4/4 at 0.625, for example, validRolls drops from 5 to 3, leaving
				// semiquaver, crotchet and triplet. For shorter bars, the fit check below does the
				// rest.
				int validRolls = tempoValidRolls;
				// Check if the note can contain a semibreve even if is not a full bar
				if (tempoValidRolls > 4) {
					if (1 + currentBarValue > 1) {
						validRolls--; // Don't allow a semibreve at the end
					}
				}
				if (tempoValidRolls > 3) {
					if (0.5f + currentBarValue > 1) {
						validRolls--; // Don't allow a minim at the end
					}
				}
				if (tempoValidRolls > 2) {
					if (0.25f + currentBarValue > 1) {
						validRolls--; // Don't allow a crotchet at the end
					}
				}
				if (tempoValidRolls > 1) {
					if (0.125f + currentBarValue > 1) {
						validRolls--; // Don't allow a quaver at the end
					}
				}
				
				// Retry until generated a valid note
				boolean noteOK = false;
				// Rolls and tests until one note fits. isRest and notePosition are declared
				// outside this loop, so a value set on a rejected try carries into the next try
				// unless a later step overwrites it.
				while (!noteOK) {
					// Enable/disable semiquavers have priority over the rest
					int rand = 0;
					if (semiquaversEnabled) {
						// Get a random valid roll
						rand = generator.nextInt(validRolls);
					}
					else {
						// Decrement minimum roll value by 1 (semiquaver)
						validRolls--;
						// Without semiquavers, roll 0 is skipped by adding 1 to a range made one
						// smaller. validRolls drops on every retry, so repeated rejections narrow
						// the choice: starting from 5, the range is 1..4, then 1..3, then 1..2,
						// and then only 1, where it stays.
						if ((validRolls-1) < 1) {
							validRolls = 1;
						}
						// Get a random valid roll
						rand = generator.nextInt(validRolls)+1;
					}
					
					// If the rest flag is enabled, sometimes generate a rest
					if (restsEnabled) {
						// Roughly one try in six becomes a rest, but only once the list holds at
						// least two notes and the last note is not a rest, so two rests never
						// follow each other.
						int randForRest = generator.nextInt(5-0+1);
						if (randForRest == 1 && notesArrayList.size() > 1) {
							if (!notesArrayList.get(notesArrayList.size()-1).isRest()) {
								isRest = true; 
							}
						}
					}
					
					// In chrono triplet random sequence forces to have a clean complete triplet
					if (inChromeTripletSequence != -1) {
						isRest = false;
						rand = 2;
					}
					// In chrono tuplet random sequence forces to have a clean complete tuplet
					if (inChromeTupletSequence != -1) {
						isRest = false;
						rand = 3;
					}

					// Applied after the triplet and tuplet forcing, so it takes precedence over
					// both: while the bar's semiquaver cap allows, a semiquaver is followed by
					// another.
					if (isLatestNoteSemiquaver && semiquaversCount < maxSemiquaversForBeat) {
						// Semiquavers are always generated in pairs 
						rand = 0;
					}
					
					// Without syncopations no rest starts a beat
					if (!syncopationsEnabled && currentTimeValue == 0) {
						isRest = false;
					}
					
					// The roll chooses a value class; cases 0 and 1 fall back to crotchet or
					// quaver depending on the quaver cap and the beat.
					switch(rand) {
						// Semiquaver
						case 0:
							// When exactly a semiquaver is left in the bar, the count is lowered
							// so that the cap cannot block the note that closes the bar.
							if ((barValue-currentBarValue) == 0.0625f) {
								semiquaversCount--;
							}
							if (semiquaversCount < maxSemiquaversForBeat) {
								noteValue = "semiquaver";
								semiquaversCount++;
								// Coherent pitch
								if (isLatestNoteSemiquaver && mode == 2) {
									// After a semiquaver, mode 2 replaces the wide step with one
									// of 0 to 2 from the last position, clamped to 18..20 above
									// the top and 0..2 below the bottom.
									int randNotePositionSign = generator.nextInt(1-0+1);
									if (randNotePositionSign == 0) {
										// Add steps
										notePosition = latestNotePosition + generator.nextInt(3);
									}
									else {
										// Subtract steps
										notePosition = latestNotePosition - generator.nextInt(3);
									}
									// Top and bottom limits check 
									if (notePosition > 20) {
										notePosition = 20 - generator.nextInt(0+3);
									}
									else if (notePosition < 0) {
										notePosition = 0 + generator.nextInt(0+3);
									}
								}
								if (isRest) {
									notePosition = 12;
								}
							}
							else {
								// Crotchet
								if ((barValue-currentBarValue) == 0.125f) {
									// When exactly a quaver is left in the bar, lowering the count
									// makes a quaver, which fits, the likely choice.
									quaversCount--;
								}
								// A crotchet is used once the bar has reached its quaver cap,
								// except that without syncopations a quaver is still used when
								// exactly 0.125 remains in the beat. Below the cap a quaver is
								// used, so with a cap of 2 the first two such rolls in a bar
								// become quavers.
								if (quaversCount >= maxQuaversForBeat && (syncopationsEnabled || (timeValue-currentTimeValue) != 0.125f)) {
									noteValue = "crotchet";
									if (isRest) {
										notePosition = 11;
									}
								}
								else {
									// Quaver
									noteValue = "quaver";
									quaversCount++;
									// Coherent pitch
									if (isLatestNoteQuaver && mode == 2) {
										int randNotePositionSign = generator.nextInt(1-0+1);
										if (randNotePositionSign == 0) {
											// Add steps
											notePosition = latestNotePosition + generator.nextInt(3);
										}
										else {
											// Subtract steps
											notePosition = latestNotePosition - generator.nextInt(3);
										}
										// Top and bottom limits check 
										if (notePosition > 20) {
											notePosition = 20 - generator.nextInt(0+3);
										}
										else if (notePosition < 0) {
											notePosition = 0 + generator.nextInt(0+3);
										}
									}
									if (isRest) {
										notePosition = 11;
									}
								}
							}
							break;
						// Crotchet
						case 1:
							if ((barValue-currentBarValue) == 0.125f) {
								quaversCount--;
							}
							// Same crotchet-or-quaver choice as the fallback in case 0, including
							// the small pitch step after a quaver in mode 2.
							if (quaversCount >= maxQuaversForBeat && (syncopationsEnabled || (timeValue-currentTimeValue) != 0.125f)) {
								noteValue = "crotchet";
								if (isRest) {
									notePosition = 11;
								}
							}
							else {
								// Quaver
								noteValue = "quaver";
								quaversCount++;
								// Coherent pitch
								if (isLatestNoteQuaver && mode == 2) {
									int randNotePositionSign = generator.nextInt(1-0+1);
									if (randNotePositionSign == 0) {
										// Add steps
										notePosition = latestNotePosition + generator.nextInt(3);
									}
									else {
										// Subtract steps
										notePosition = latestNotePosition - generator.nextInt(3);
									}
									// Top and bottom limits check 
									if (notePosition > 20) {
										notePosition = 20 - generator.nextInt(0+3);
									}
									else if (notePosition < 0) {
										notePosition = 0 + generator.nextInt(0+3);
									}
								}
								if (isRest) {
									notePosition = 11;
								}
							}
							break;
						// Chromatic triplet
						case 2:
							// If we are not forcing a triplet 
							if (inChromeTripletSequence == -1) {
								// Outside a triplet, roll 2 gives a plain crotchet, or a crotchet
								// rest at position 11.
								noteValue = "crotchet";
								if (isRest) {
									notePosition = 11;
								}
								
								// A triplet may start only when irregular figures are on in simple
								// time with a denominator other than 8, on a note that is not a
								// rest, at the bar start or with exactly a crotchet left, and on a
								// 1 in 2 draw. Starting one sets the counter to 0.
								if (irregularFiguresEnabled && timeDenominator != 8 && !isCompositeTime) {
									// Start a triplet only at the bar start or on its last beat
									if (!isRest && (currentBarValue == 0 || (0.25f+currentBarValue) == barValue) && generator.nextInt(2-0) == 0) {
										// Triplet is always crotchet
										noteValue = "crotchet";
										inChromeTripletSequence = 0;
									}
								}
							}
							// We're forcing a triplet 
							else {
								// Coherent pitch
								if (mode == 2) {
									int randNotePositionSign = generator.nextInt(1-0+1);
									if (randNotePositionSign == 0) {
										// Add steps
										notePosition = latestNotePosition + generator.nextInt(3);
									}
									else {
										// Subtract steps
										notePosition = latestNotePosition - generator.nextInt(3);
									}
									// Top and bottom limits check 
									if (notePosition > 20) {
										notePosition = 20 - generator.nextInt(0+3);
									}
									else if (notePosition < 0) {
										notePosition = 0 + generator.nextInt(0+3);
									}
								}
								// Continue triplet 
								noteValue = "crotchet";
								// The second and third notes of a triplet are crotchets, step at
								// most 2 positions in mode 2, and move the counter to 1 and then
								// 2.
								inChromeTripletSequence++;
							}
							break;
						// Chromatic tuplet
						case 3:
							// If we are not forcing a tuplet 
							if (inChromeTupletSequence == -1) {
								// Outside a tuplet, roll 3 gives a minim, or a minim rest at
								// position 10.
								noteValue = "minim";
								if (isRest) {
									notePosition = 10;
								}
								
								// A tuplet needs irregular figures, compound time with a
								// denominator other than 4, a note that is not a rest, and either
								// the bar start or exactly 0.5 left. From the bar start it
								// produces crotchet, crotchet, quaver with the first two flagged;
								// with 0.5 left it produces quaver, crotchet, crotchet with the
								// last two flagged.
								if (irregularFiguresEnabled && isCompositeTime && timeDenominator != 4) {
									if (!isRest && (currentBarValue == 0 || (0.5f+currentBarValue) == barValue) && generator.nextInt(1) == 0) {
										if ((0.5f+currentBarValue) == barValue) {
											tupletAtBarEnd = true;
											noteValue = "quaver";
										}
										else {
											tupletAtBarEnd = false;
											noteValue = "crotchet";
										}
										inChromeTupletSequence = 0;
									}
								}
							}
							// We're forcing a tuplet 
							else {
								// Continue tuplet
								if (inChromeTupletSequence == 1) {
									if (!tupletAtBarEnd) {
										noteValue = "quaver";
									}
									else {
										noteValue = "crotchet";
									}
								}
								else {
									// Continue tuplet
									noteValue = "crotchet";
								}
								// Tuplet ongoing
								inChromeTupletSequence++;
							}
							break;
						// Semibreve
						case 4:
							// Roll 4 can only come up when all five rolls are valid, meaning
							// barValue is at least 1 and nothing is in the bar yet; with
							// semibreves disabled it yields a crotchet.
							if (semibreveEnabled) {
								noteValue = "semibreve";
								if (isRest) {
									notePosition = 10;
								}
							}
							else {
								noteValue = "crotchet";
								if (isRest) {
									notePosition = 11;
								}
							}
							break;
					}

					// Create the note
					note = new Note(notePosition, noteValue);

					// The triplet's first note is flagged (true, true) and the next two (true,
					// false); after the third note the counter returns to -1, so the next roll is
					// free again.
					if (inChromeTripletSequence == 0) {
						note.setInChromeTripletGroup(true, true);
					}
					else if (inChromeTripletSequence > 0) {
						note.setInChromeTripletGroup(true, false);
						// Last triplet note? 
						if (inChromeTripletSequence == 2) {
							// Triplet no longer sequenced
							inChromeTripletSequence = -1;
						}
					}
					// Flags follow the placement traced at the tuplet branch. Clearing
					// tupletAtBarEnd together with the counter keeps the next tuplet from
					// inheriting this one's placement.
					if (inChromeTupletSequence == 0) {
						if (!tupletAtBarEnd) {
							note.setInChromeTupletGroup(true);
						}
					}
					else if (inChromeTupletSequence == 1) {
						note.setInChromeTupletGroup(true);
					}
					else if (inChromeTupletSequence == 2) {
						if (tupletAtBarEnd) {
							note.setInChromeTupletGroup(true);
						}
						inChromeTupletSequence = -1;
						tupletAtBarEnd = false;
					}

					// Rests take fixed positions chosen in the switch: 12 for semiquavers, 11 for
					// quavers and crotchets, 10 for minims and semibreves.
					note.setRest(isRest);
					
					// If the dot flag is enabled, generate dotted notes (non chromatic ones)
					if (!note.isRest() && !note.isInChromeTripletGroup() && !note.isInChromeTupletGroup()) {
						// Only crotchets and minims can be dotted, each with a 1 in 2 chance, and
						// never rests or notes inside a triplet or tuplet.
						if (dotsEnabled && noteValue != "semibreve" && noteValue != "quaver" && noteValue != "semiquaver") {
							int randForDot = generator.nextInt(1-0+1);
							if (randForDot == 1) {
								// If random generates a dot flag, set it
								note.setDotted(true);
							}
						}
					}

					// A note opens a bar exactly when nothing has been added to the current bar
					// yet.
					note.setBarStart(false);
					if (currentBarValue == 0) {
						note.setBarStart(true);
					}
					
					// Generated note fits in the bar
					if ((note.getValue()+currentBarValue) <= barValue) {
						// Bar check OK, let's check beat position
						boolean validateNote = true;
						
						// Without syncopations, a note starting after a beat must not cross into the next beat
						if (!syncopationsEnabled && !note.isInChromeTripletGroup() && !note.isInChromeTupletGroup()) {
							// Without syncopations, a note that starts partway through a beat may
							// not run past that beat. In 4/4, after a quaver the beat offset is
							// 0.125, and a crotchet would reach 0.375 > 0.25, so it is rejected
							// and rolled again. Triplet and tuplet notes skip this check.
							if (currentTimeValue != 0 && (note.getValue()+currentTimeValue) > timeValue) {
								validateNote = false;
							}
						}
						if (validateNote) {
							// These flags decide whether the next note pairs semiquavers and
							// whether mode 2 uses the small pitch step.
							if (noteValue == "quaver") {
								isLatestNoteQuaver = true;
							}
							else {
								isLatestNoteQuaver = false;
							}
							if (noteValue == "semiquaver") {
								isLatestNoteSemiquaver = true;
							}
							else {
								isLatestNoteSemiquaver = false;
							}
							latestNotePosition = note.getPosition();
							// Only an accepted note updates the last position, so a rejected try
							// never shifts the pitch walk.
							noteOK = true;
						}
					}
				}

				// Add the note
				notesArrayList.add(note);
				// Bar count up
				currentBarValue = currentBarValue + note.getValue();
				// Bar side check
				note.setBarEnd(false);
				// The bar end is marked when the running total equals barValue exactly, which the
				// fit check allows but never exceeds.
				if (currentBarValue == barValue) {
					// This note is a bar end
					note.setBarEnd(true);
				}
				// Beat count up
				currentTimeValue = currentTimeValue + note.getValue();
				// Beat rotation
				while (currentTimeValue > timeValue) {
					// Keeps the beat offset within one beat. In 4/4, a minim from offset 0 gives
					// 0.5, which is reduced to 0.25; the modulo test then sets it to 0, so the
					// next note starts a beat.
					currentTimeValue = currentTimeValue - timeValue;
				}
				if ((currentTimeValue % timeValue) == 0) {
					// This note is a time end
					currentTimeValue = 0;
				}
			}
		}

		// The returned lesson has order 0; callers set difficulty, challenge id, names and order.
		lesson.setNotesArrayList(notesArrayList);

		return lesson;
	}
	
	// EAR TRAINING DISCIPLINES

	public ArrayList<EarTrainingDiscipline> getEarTrainingDisciplines(Context context) {
		// Builds EAR_TRAINING_DISCIPLINE_COUNT disciplines from name, description and help-url
		// strings looked up by their one-based index.
		ArrayList<EarTrainingDiscipline> disciplinesArrayList = new ArrayList<EarTrainingDiscipline>();
		
		for (int i=0 ; i<EAR_TRAINING_DISCIPLINE_COUNT ; i++) {
			// A missing resource name makes getIdentifier return 0, and the getString call in the
			// constructor arguments below then throws.
			int nameResId = context.getResources().getIdentifier("ear_training_discipline_name_" + (i+1), "string", context.getPackageName());
			int descriptionResId = context.getResources().getIdentifier("ear_training_discipline_description_" + (i+1), "string", context.getPackageName());
			int helpUrlResId = context.getResources().getIdentifier("ear_training_discipline_helpurl_" + (i+1), "string", context.getPackageName());
			// The type equals the index, and difficulty is 1 for the first discipline and 2 for
			// the rest.
			int type = 0;
			int difficulty = 0;
			
			switch(i) {
			case 0:
				type = 0;
				difficulty = 1;
				break;
			case 1:
				type = 1;
				difficulty = 2;
				break;
			case 2:
				type = 2;
				difficulty = 2;
				break;
			case 3:
				type = 3;
				difficulty = 2;
				break;
			}
			
			EarTrainingDiscipline discipline = new EarTrainingDiscipline(context.getString(nameResId), context.getString(descriptionResId), context.getString(helpUrlResId), type, difficulty);
			disciplinesArrayList.add(discipline);
		}
		
		return disciplinesArrayList;
	}
}
