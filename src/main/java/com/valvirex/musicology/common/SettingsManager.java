/*
 * Records one-time app state in a private preferences file separate from the exercise options: the
 * time of the latest reset and whether the welcome dialog and the solfege and dictation tutorials
 * have been shown. Each getter falls back to a default for keys never written, and each setter
 * commits synchronously before returning.
 */
package com.valvirex.musicology.common;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

	private static final String FILENAME = "musicology_settings";
	
	
	public static long getLatestResetTimestamp(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		// -1 marks that no reset has been stored yet; any stored value is returned as is, with no
		// unit or range check.
		long date = settings.getLong("latest_reset_timestamp", -1);
		return date;
	}
	
	public static void setLatestResetTimestamp(Context _context, long _latestDate) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("latest_reset_timestamp", _latestDate);
		editor.commit();
	}
	
	public static boolean isWelcomeDialogShown(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		// Defaults to false, so until the setter stores true the dialog reports as not yet shown.
		boolean isEnabled = settings.getBoolean("dialog_welcome", false);
		return isEnabled;
	}
	
	public static void setWelcomeDialogShown(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("dialog_welcome", _enabled);
		editor.commit();
	}
	
	public static boolean isTutorialSolfegeShown(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		// Both tutorial flags default to false until their setters store true.
		boolean isEnabled = settings.getBoolean("tutorial_solfege", false);
		return isEnabled;
	}
	
	/**
	 * Passing false clears the flag, so the tutorial reports as not shown again.
	 */
	public static void setTutorialSolfegeShown(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("tutorial_solfege", _enabled);
		editor.commit();
	}
	
	public static boolean isTutorialDictationShown(Context _context) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		boolean isEnabled = settings.getBoolean("tutorial_dictation", false);
		return isEnabled;
	}
	
	public static void setTutorialDictationShown(Context _context, boolean _enabled) {
		SharedPreferences settings = _context.getSharedPreferences(SettingsManager.FILENAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("tutorial_dictation", _enabled);
		editor.commit();
	}

}
