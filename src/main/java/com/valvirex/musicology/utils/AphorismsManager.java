/*
 * Loads the aphorism of the day from string resources, choosing it by an id kept in a private
 * preferences file. setAphorismOfDayId stores the id, and getAphorismOfDay reads it back and
 * builds resource names from it.
 */
package com.valvirex.musicology.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.musicology.model.Aphorism;

public class AphorismsManager {
    private static final String FILENAME = "musicology_aphorisms";
    private static AphorismsManager instance;
    public static final int APHORISMS_COUNT = 40;

    /**
     * Creates the single instance on first call; the instance holds no state, since everything
     * lives in the preferences file.
     */
    public static AphorismsManager getInstance() {
        if (instance == null) {
            instance = new AphorismsManager();
        }
        return instance;
    }

    private AphorismsManager() {

    }

    public Aphorism getAphorismOfDay(Context context) {
			int aphorism_id = getAphorismOfDayId(context);
        
        // For id 7 the names are aphorism_7_author, aphorism_7_text and aphorism_7_link;
        // getIdentifier gives 0 when no resource has that name.
        int authorId = context.getResources().getIdentifier("aphorism_" +  aphorism_id + "_author", "string", context.getPackageName());
        int textId = context.getResources().getIdentifier("aphorism_" +  aphorism_id + "_text", "string", context.getPackageName());
        int linkId = context.getResources().getIdentifier("aphorism_" +  aphorism_id + "_link", "string", context.getPackageName());

        Aphorism aphorism = new Aphorism();
        try {
            aphorism.setAuthor(context.getString(authorId));
            aphorism.setText(context.getString(textId));
            aphorism.setLink(context.getString(linkId));
        }
        catch (Exception ex) {
            // A missing string makes getString throw, so any absent part yields null rather than a
            // partly filled aphorism.
            aphorism= null;
        }

			return aphorism;
			
		}

    public int getAphorismOfDayId(Context context) {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getInt("aphorism_of_day", -1);
    }

    public void setAphorismOfDayId(Context context, int id){
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("aphorism_of_day", id);
        editor.commit();
    }

}
