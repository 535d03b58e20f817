// Stand-in for the Arena SDK: the connector the app talks to. On this device alone it signs the
// local player in (see BDArenaConnectorCore), keeps the best score per leaderboard and the
// reported achievements, runs chat rooms that hold the local player only, keeps the push channels
// and plays a reward clip that ends at once. Every callback arrives on the main thread.
package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.content.Context;

import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.core.BDArenaSettings;
import com.calrolin.bdarenaconnector.data.BDArenaAchievementData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.calrolin.bdarenaconnector.utils.BDLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BDArenaConnector {

    private static final String TAG = "BDArenaConnector";

    private static BDArenaConnector instance;

    private final LeaderboardsConnector leaderboardsConnector = new LeaderboardsConnector();
    private final AchievementsConnector achievementsConnector = new AchievementsConnector();
    private final ChatConnector chatConnector = new ChatConnector();
    private final BDArenaPush pushConnector = new BDArenaPush();

    /**
     * Starts the connector afresh with the app key and signs the local player in as a guest; the
     * observers hear the result on the main thread.
     */
    public static void initializeWithAppKey(Context context, String appKey, boolean runInSandbox) {
        BDArenaSettings.setRunInSandbox(runInSandbox);
        instance = new BDArenaConnector();
        BDArenaConnectorCore.initialize(context, appKey);
    }

    public static synchronized BDArenaConnector getInstance() {
        if (instance == null) {
            instance = new BDArenaConnector();
        }
        return instance;
    }

    public boolean isLocalPlayerAuthenticated() {
        return BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated();
    }

    public boolean isLocalPlayerRegistered() {
        return BDArenaConnectorCore.getInstance().isLocalPlayerRegistered();
    }

    /**
     * Null until the local player is signed in.
     */
    public BDArenaPlayerData getLocalPlayerData() {
        return BDArenaConnectorCore.getInstance().getLocalPlayerData();
    }

    public void registerEventsObserver(BDArenaConnectorAdapter observer) {
        BDArenaConnectorCore.getInstance().registerEventsObserver(observer);
    }

    public void unregisterEventsObserver(BDArenaConnectorAdapter observer) {
        BDArenaConnectorCore.getInstance().unregisterEventsObserver(observer);
    }

    public LeaderboardsConnector getLeaderboardsConnector() {
        return leaderboardsConnector;
    }

    public AchievementsConnector getAchievementsConnector() {
        return achievementsConnector;
    }

    public ChatConnector getChatConnector() {
        return chatConnector;
    }

    public BDArenaPush getPushConnector() {
        return pushConnector;
    }

    /**
     * Plays the reward clip. No ad server exists here, so the clip ends at once, watched, and the
     * listener hears it on the main thread.
     */
    public void playRewardClip(Activity activity, BDArenaRewardClipListener listener) {
        BDLogger.d(TAG, "Reward clip played for " + activity.getClass().getSimpleName(), true);
        BDArenaConnectorCore.getInstance().runOnMainThread(() -> listener.onClipWatched());
    }

    /**
     * Leaderboards held on this device: the local player's best score on each.
     */
    public static class LeaderboardsConnector {

        private final Map<Integer, Integer> highscores = new HashMap<>();

        /**
         * Keeps the score if it beats the local player's best on that leaderboard.
         */
        public void setHighscore(int score, int leaderboardId) {
            Integer best = highscores.get(leaderboardId);
            if (best == null || score > best) {
                highscores.put(leaderboardId, score);
            }
        }

        /**
         * Answers with the best score and its placement; only the local player's scores are held,
         * so a held score places first. Fails when the player has no score on that leaderboard.
         */
        public void getScoreForPlayerWithAuid(int auid, int leaderboardId) {
            BDArenaConnectorCore core = BDArenaConnectorCore.getInstance();
            BDArenaPlayerData player = core.getLocalPlayerData();
            Integer score = highscores.get(leaderboardId);

            if (player == null || player.getAuid() != auid || score == null) {
                BDArenaError error = BDArenaConnectorCore.error(404, "No score on this leaderboard");
                core.notifyObservers(observer -> observer.arenaLeaderboardsGetScoreForPlayerWithAuidDidFailWithError(auid, leaderboardId, error));
            } else {
                core.notifyObservers(observer -> observer.arenaLeaderboardsGetScoreForPlayerWithAuidSuccessfullyCompleted(auid, score, 1, player, leaderboardId));
            }
        }
    }

    /**
     * Achievements reported on this device, with titles and points from the challenge catalog:
     * ids 178-187 are the read challenges, 188-203 the solfege ones.
     */
    public static class AchievementsConnector {

        private static final int FIRST_READ_ID = 178;
        private static final int FIRST_SOLFEGE_ID = 188;
        private static final int LAST_SOLFEGE_ID = 203;
        private static final int POINTS = 10;

        private final Map<Integer, Float> percentById = new TreeMap<>();

        /**
         * Keeps the highest percent reported for the achievement.
         */
        public void reportAchievement(int achievementId, float percentComplete) {
            Float before = percentById.get(achievementId);
            if (before == null || percentComplete > before) {
                percentById.put(achievementId, percentComplete);
            }
        }

        /**
         * Answers with the reported achievements, by id; fails while no player is signed in.
         */
        public void loadAchievements() {
            BDArenaConnectorCore core = BDArenaConnectorCore.getInstance();

            if (!core.isLocalPlayerAuthenticated()) {
                BDArenaError error = BDArenaConnectorCore.error(401, "Local player not authenticated");
                core.notifyObservers(observer -> observer.arenaAchievementsLoadAchievementsDidFailWithError(error));
                return;
            }

            ArrayList<BDArenaAchievementData> achievements = new ArrayList<>();
            for (Map.Entry<Integer, Float> entry : percentById.entrySet()) {
                int id = entry.getKey();
                achievements.add(new BDArenaAchievementData(id, titleOf(id), pointsOf(id), entry.getValue()));
            }
            core.notifyObservers(observer -> observer.arenaAchievementsLoadAchievementsSuccessfullyCompletedWithData(achievements));
        }

        /**
         * "Read challenge N" or "Solfege challenge N"; ids outside the catalog have no title.
         */
        private static String titleOf(int id) {
            if (id >= FIRST_READ_ID && id < FIRST_SOLFEGE_ID) {
                return "Read challenge " + (id - FIRST_READ_ID + 1);
            } else if (id >= FIRST_SOLFEGE_ID && id <= LAST_SOLFEGE_ID) {
                return "Solfege challenge " + (id - FIRST_SOLFEGE_ID + 1);
            }
            return "";
        }

        private static int pointsOf(int id) {
            return (id >= FIRST_READ_ID && id <= LAST_SOLFEGE_ID) ? POINTS : 0;
        }
    }

    /**
     * Chat on this device: a registered player connects and joins one room at a time, where they
     * are the only player. Sent messages reach no one else; another player's message arrives only
     * through deliverMessageInRoom.
     */
    public static class ChatConnector {

        private boolean connected;
        private String joinedRoom;

        /**
         * Connects a registered player; anyone else hears the connection fail.
         */
        public void connect() {
            BDArenaConnectorCore core = BDArenaConnectorCore.getInstance();

            if (!core.isLocalPlayerRegistered()) {
                BDArenaError error = BDArenaConnectorCore.error(401, "Local player not registered");
                core.notifyObservers(observer -> observer.arenaChatConnectionFailedWithError(error));
                return;
            }

            connected = true;
            core.notifyObservers(observer -> observer.arenaChatConnectionEstabilished());
        }

        public boolean isConnected() {
            return connected;
        }

        /**
         * Joins the room, leaving the one joined before; the room holds the local player alone.
         * Every room exists here, so createIfMissing changes nothing.
         */
        public void joinRoom(String roomName, boolean createIfMissing) {
            BDArenaConnectorCore core = BDArenaConnectorCore.getInstance();

            if (!connected) {
                BDArenaError error = BDArenaConnectorCore.error(400, "Chat not connected");
                core.notifyObservers(observer -> observer.arenaChatJoinRoomDidFailWithError(roomName, error));
                return;
            }

            leaveJoinedRoom();
            joinedRoom = roomName;
            ArrayList<BDArenaPlayerData> players = new ArrayList<>();
            players.add(core.getLocalPlayerData());
            core.notifyObservers(observer -> observer.arenaChatRoomJoined(roomName, players.size(), players, 0, 0));
        }

        /**
         * Sends to the joined room, which holds no other player to receive it. A room not joined
         * makes the request fail.
         */
        public void sendMessageInRoom(String message, String roomName) {
            if (!connected || joinedRoom == null || !joinedRoom.equalsIgnoreCase(roomName)) {
                BDArenaError error = BDArenaConnectorCore.error(400, "Room not joined");
                BDArenaConnectorCore.getInstance().notifyObservers(observer -> observer.arenaChatRequestDidFail(error));
                return;
            }
            BDLogger.d(TAG, "Message sent in room " + roomName + ": " + message, true);
        }

        /**
         * Stands for the server delivering another player's message in the room to the observers.
         */
        public void deliverMessageInRoom(String roomName, BDArenaPlayerData sender, String message) {
            BDArenaConnectorCore.getInstance().notifyObservers(observer -> observer.arenaChatNewMessageReceivedInRoomFromPlayer(message, roomName, sender));
        }

        /**
         * The local player leaves the joined room, then the connection closes.
         */
        public void disconnect() {
            if (!connected) {
                return;
            }
            leaveJoinedRoom();
            connected = false;
            BDArenaConnectorCore.getInstance().notifyObservers(observer -> observer.arenaChatConnectionDidClose());
        }

        private void leaveJoinedRoom() {
            if (joinedRoom == null) {
                return;
            }
            String roomName = joinedRoom;
            BDArenaPlayerData player = BDArenaConnectorCore.getInstance().getLocalPlayerData();
            joinedRoom = null;
            BDArenaConnectorCore.getInstance().notifyObservers(observer -> observer.arenaChatPlayerLeftRoom(player, roomName));
        }
    }
}
