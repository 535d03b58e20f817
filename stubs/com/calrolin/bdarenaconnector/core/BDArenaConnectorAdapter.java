// Stand-in for the Arena SDK: the events observer, with an empty body for each callback the app
// overrides. The connector calls them on the main thread.
package com.calrolin.bdarenaconnector.core;

import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;

import java.util.ArrayList;
import java.util.List;

public class BDArenaConnectorAdapter {

    // Local player

    /**
     * The local player is signed in, as a guest or, after the console, registered.
     */
    public void onLocalPlayerAuthenticated(BDArenaPlayerData playerData) {
    }

    public void onLocalPlayerAuthenticationFailed(BDArenaError error) {
    }

    // Leaderboards

    public void arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(int auid, int score, int placement, BDArenaPlayerData playerData, int leaderboardId) {
    }

    public void arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(int auid, int leaderboardId, BDArenaError error) {
    }

    // Achievements

    public void arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(List<BDArenaAchievementData> achievementsArray) {
    }

    public void arenaAchievementsLoadAchievementsDidFailWithError(BDArenaError error) {
    }

    // Chat

    public void arenaChatConnectionEstabilished() {
    }

    public void arenaChatConnectionFailedWithError(BDArenaError error) {
    }

    public void arenaChatConnectionDidClose() {
    }

    public void arenaChatRequestDidFail(BDArenaError error) {
    }

    public void arenaChatJoinRoomDidFailWithError(String roomName, BDArenaError error) {
    }

    /**
     * The administration role and restriction mask are those of the local player in the room.
     */
    public void arenaChatRoomJoined(String roomName, int numberOfPlayers, ArrayList<BDArenaPlayerData> players, int localPlayerAdministrationRole, int localPlayerRestrictionMask) {
    }

    public void arenaChatPlayerJoinedRoom(BDArenaPlayerData playerData, String roomName) {
    }

    public void arenaChatPlayerLeftRoom(BDArenaPlayerData playerData, String roomName) {
    }

    public void arenaChatNewMessageReceivedInRoomFromPlayer(String msg, String roomName, BDArenaPlayerData playerData) {
    }
}
