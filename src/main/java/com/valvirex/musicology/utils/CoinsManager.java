/*
 * Keeps the coin balance and daily reward values in a private preferences file, one key per value.
 * checkCoinsLeftAndProceed spends one coin per call and then refreshes the menu fragment's coin
 * display. The two show methods both ask the application object to play a clip. Each setter
 * commits its edit synchronously before returning.
 */
package com.valvirex.musicology.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.common.FragmentsManager;

public class CoinsManager {
    private static final String FILENAME = "musicology_coins";
    private static CoinsManager instance;
    public static final int DAILY_COINS = 10;

    public static CoinsManager getInstance() {
        if (instance == null) {
            instance = new CoinsManager();
        }
        return instance;
    }

    private CoinsManager() {

    }

    /**
     * Refuses only at a balance of exactly zero; otherwise it saves the decremented value before
     * refreshing the display. Example: with fresh preferences the balance reads 10, so this stores
     * 9 and returns true.
     */
    public boolean checkCoinsLeftAndProceed(Context context) {
        int coins_left = getCoinsLeft(context);
        if (coins_left == 0) {
            return false;
        }

        setCoinsLeft(context, coins_left - 1);
        FragmentsManager.getInstance().getMenuFragment().updateCoinsLayout();
        return true;
    }

    /**
     * The context must be an Activity whose Application is a MusicologyApp, or the casts throw
     * ClassCastException; showCoinsOverMessageInActivity does exactly the same.
     */
    public void showCoinsOverMessage(Context context) {

        ((MusicologyApp)((Activity)context).getApplication()).playArenaClip(context);

    }

    public void showCoinsOverMessageInActivity(Context context) {

        ((MusicologyApp)((Activity)context).getApplication()).playArenaClip(context);

    }

    public int getCoinsLeft(Context context) {
        // Before the first write the balance is DAILY_COINS.
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getInt("coins_left", DAILY_COINS);
    }

    public void setCoinsLeft(Context context, int coins_left){
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("coins_left", coins_left);
        editor.commit();
    }


    /**
     * Both daily reward flags read false until something sets them.
     */
    public boolean isDailyRewardShareRedeemed(Context context) {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getBoolean("daily_reward_share", false);
    }

    public void setDailyRewardShareRedeemed(Context context, boolean redeemed){
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("daily_reward_share", redeemed);
        editor.commit();
    }

    public boolean iseDailyRewardAppInviteRedeemed(Context context) {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getBoolean("daily_reward_app_invite", false);
    }

    public void setDailyRewardAppInviteRedeemed(Context context, boolean redeemed){
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("daily_reward_app_invite", redeemed);
        editor.commit();
    }


    /**
     * Before the first write, three clips are reported left.
     */
    public int getDailyRewardClipsLeft(Context context) {
        return context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE).getInt("daily_reward_clips", 3);
    }

    public void setDailyRewardClipsLeft(Context context, int clipsLeft){
        SharedPreferences prefs = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("daily_reward_clips", clipsLeft);
        editor.commit();
    }

}
