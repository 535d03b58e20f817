// Stand-in for the Arena SDK console. It has no screen here: opening it signs the local player
// in with a registered local profile (nickname, age, gender, no avatar), which the observers hear
// as an authentication.
package com.calrolin.bdarenaconnector.modules;

import android.content.Context;

import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.utils.BDLogger;

public class BDArenaConsoleController {

    private static final String TAG = "BDArenaConsoleController";

    private static BDArenaConsoleController instance;

    public static synchronized BDArenaConsoleController getInstance() {
        if (instance == null) {
            instance = new BDArenaConsoleController();
        }
        return instance;
    }

    /**
     * Opens the console on the section that BDArenaUISettings asks for; a player not yet
     * registered is registered.
     */
    public void initArenaConsole(Context context) {
        String section = BDArenaUISettings.isShowLeaderboardsSection() ? "leaderboards" : "me";
        BDLogger.d(TAG, "Console opened on the " + section + " section", true);
        BDArenaConnectorCore.getInstance().registerLocalPlayer("Player", 25, "M");
    }
}
