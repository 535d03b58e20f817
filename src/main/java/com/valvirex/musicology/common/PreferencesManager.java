/*
 * Stores and reads the user's exercise options as typed values under fixed keys in one private
 * SharedPreferences file, each getter supplying its own default when the key was never written.
 * Every setter commits synchronously, so the value is on disk when the call returns. Two helpers
 * map a reference-note value, stored or given, to a drawable, and a third maps the stored clef
 * number to a drawable.
 */
package com.valvirex.musicology.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.musicology.R;

public class PreferencesManager {

	/**
	 * Every key below lives in this one file; renaming it makes each option fall back to its
	 * default.
	 */
	private static final String FILENAME = "musicology_preferences";
	
	public static boolean isGraphicGuideEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to true, so the graphic guide is on until a setter stores false.
		boolean isEnabled = settings.getBoolean("graphic_guide", true);
		return isEnabled;
	}
	
	public static void setGraphicGuideEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("graphic_guide", _enabled);
		// commit blocks until the write finishes, unlike apply, which returns before the disk
		// write.
		editor.commit();
	}
	
	public static int getNotesVelocity(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to 25 when never set; no range is enforced on either read or write.
		int velocity = settings.getInt("notes_velocity", 25);
		return velocity;
	}
	
	public static void setNotesVelocity(Context _context, int _notesVelocity) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notes_velocity", _notesVelocity);
		editor.commit();
	}
	
	public static boolean areSpacesEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Spaces and lines both default to true, unlike the other boolean options here.
		boolean isEnabled = settings.getBoolean("spaces", true);
		return isEnabled;
	}
	
	public static void setSpacesEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("spaces", _enabled);
		editor.commit();
	}
	
	public static boolean areLinesEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("lines", true);
		return isEnabled;
	}
	
	public static void setLinesEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("lines", _enabled);
		editor.commit();
	}
	
	public static boolean areAdditionalCutsEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to false, so additional cuts stay off until enabled.
		boolean isEnabled = settings.getBoolean("additional_cuts", false);
		return isEnabled;
	}
	
	public static void setAdditionalCutsEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("additional_cuts", _enabled);
		editor.commit();
	}
	
	public static boolean areNotesRandomIntervalsEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to false, so random intervals stay off until enabled.
		boolean isEnabled = settings.getBoolean("notes_intervals_random", false);
		return isEnabled;
	}
	
	public static void setNotesRandomIntervalsEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("notes_intervals_random", _enabled);
		editor.commit();
	}
	
	public static int getNotesCount(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to 10 when never set.
		int count = settings.getInt("notes_count", 10);
		return count;
	}
	
	/**
	 * Stores any int, including zero or negative, and getNotesCount returns it unchanged.
	 */
	public static void setNotesCount(Context _context, int _notesCount) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("notes_count", _notesCount);
		editor.commit();
	}
	
	public static int getSolfegeMode(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to mode 1; the meaning of each number is left to callers.
		int mode = settings.getInt("solfege_mode", 1);
		return mode;
	}
	
	public static void setSolfegeMode(Context _context, int _solfegeMode) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("solfege_mode", _solfegeMode);
		editor.commit();
	}
	
	public static int getBPM(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to 32 when never set.
		int bpm = settings.getInt("bpm", 32);
		return bpm;
	}
	
	public static void setBPM(Context _context, int _bpm) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("bpm", _bpm);
		editor.commit();
	}
	
	public static float getBPMReferenceNote(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Default 0.25 maps to the crotchet drawable in the image helpers below.
		float ref = settings.getFloat("bpm_reference_note", 0.25f);
		return ref;
	}
	
	/**
	 * Any float is stored; values outside the five the helpers test for still save, but display
	 * the minim image.
	 */
	public static void setBPMReferenceNote(Context _context, float _ref) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putFloat("bpm_reference_note", _ref);
		editor.commit();
	}
	
	/**
	 * Same table as getImageResForBPMReferenceNote, applied to the stored value.
	 */
	public static int getBPMReferenceNoteImageRes(Context _context) {
		float ref = PreferencesManager.getBPMReferenceNote(_context);
		
		// Starts as minim so any value outside the five tested ones, e.g. 1.0f or 0.2f, yields the
		// minim image.
		int toRet = R.drawable.minim;
		
		// Exact float equality matches here because all five constants are sums of powers of two
		// and are held exactly; a value produced with rounding, such as 1f / 3, falls through to
		// minim.
		if(ref == 0.75f) {
			toRet = R.drawable.minim_dotted;
		}
		else if(ref == 0.5f) {
			toRet = R.drawable.minim;
		}
		else if(ref == 0.375f) {
			toRet = R.drawable.crotchet_dotted;
		}
		else if(ref == 0.25f) {
			toRet = R.drawable.crotchet;
		}
		else if(ref == 0.125f) {
			toRet = R.drawable.quaver;
		}
		
		return toRet;
	}
	
	/**
	 * Same mapping for a caller-supplied value, without reading preferences.
	 */
	public static int getImageResForBPMReferenceNote(Context _context, float _noteRef) {
		
		int toRet = R.drawable.minim;
		
		if(_noteRef == 0.75f) {
			toRet = R.drawable.minim_dotted;
		}
		else if(_noteRef == 0.5f) {
			toRet = R.drawable.minim;
		}
		else if(_noteRef == 0.375f) {
			toRet = R.drawable.crotchet_dotted;
		}
		else if(_noteRef == 0.25f) {
			toRet = R.drawable.crotchet;
		}
		else if(_noteRef == 0.125f) {
			toRet = R.drawable.quaver;
		}
		
		return toRet;
	}
	
	public static int getTimeNumerator(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Numerator and denominator both default to 4 when never set.
		int timeNumerator = settings.getInt("time_numerator", 4);
		return timeNumerator;
	}
	
	public static void setTimeNumerator(Context _context, int _timeNumerator) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("time_numerator", _timeNumerator);
		editor.commit();
	}
	
	public static int getTimeDenominator(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		int timeDenominator = settings.getInt("time_denominator", 4);
		return timeDenominator;
	}
	
	public static void setTimeDenominator(Context _context, int _timeDenominator) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("time_denominator", _timeDenominator);
		editor.commit();
	}
	
	public static int getBeatsCount(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to 5 when never set.
		int count = settings.getInt("beats_count", 5);
		return count;
	}
	
	public static void setBeatsCount(Context _context, int _count) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("beats_count", _count);
		editor.commit();
	}
	
	public static boolean areRestsEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Rests, dots, semiquavers, syncopations and irregular figures all default to false, so
		// each is off until its setter stores true.
		boolean isEnabled = settings.getBoolean("rests", false);
		return isEnabled;
	}
	
	public static void setRestsEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rests", _enabled);
		editor.commit();
	}
	
	public static boolean areDotsEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("dots", false);
		return isEnabled;
	}
	
	public static void setDotsEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dots", _enabled);
		editor.commit();
	}
	
	public static boolean areSemiquaversEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("semiquavers", false);
		return isEnabled;
	}
	
	public static void setSemiquaversEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("semiquavers", _enabled);
		editor.commit();
	}
	
	public static boolean areSyncopationsEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("syncopations", false);
		return isEnabled;
	}
	
	public static void setSyncopationsEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("syncopations", _enabled);
		editor.commit();
	}
	
	public static boolean areIrregularFiguresEnabled(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("irregular_figures", false);
		return isEnabled;
	}
	
	public static void setIrregularFiguresEnabled(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("irregular_figures", _enabled);
		editor.commit();
	}
	
	public static int getClef(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to 0; getClefImageRes treats 1 as bass and every other value as violin.
		int clef = settings.getInt("clef", 0);
		return clef;
	}
	
	public static void setClef(Context _context, int _clef) {
		SharedPreferences settings = _context.getSharedPreferences(PreferencesManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("clef", _clef);
		editor.commit();
	}
	
	public static int getClefImageRes(Context _context) {
		int clef = PreferencesManager.getClef(_context);
		
		int toRet = R.drawable.note_clef_violin;
		
		// Only 1 selects the bass drawable; 0, 2 or -1 all give the violin drawable.
		if(clef == 1) {
			toRet = R.drawable.note_clef_bass;
		}
		else {
			toRet = R.drawable.note_clef_violin;
		}
		
		return toRet;
		
	}
}
