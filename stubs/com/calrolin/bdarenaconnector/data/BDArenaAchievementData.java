// Stand-in for the Arena SDK: an achievement with its title, points and the percent reported.
package com.calrolin.bdarenaconnector.data;

public class BDArenaAchievementData {

    private final int achievementId;
    private final String achievementTitle;
    private final int points;
    private final float percentComplete;

    public BDArenaAchievementData(int achievementId, String achievementTitle, int points, float percentComplete) {
        this.achievementId = achievementId;
        this.achievementTitle = achievementTitle;
        this.points = points;
        this.percentComplete = percentComplete;
    }

    public int getAchievementId() {
        return achievementId;
    }

    public String getAchievementTitle() {
        return achievementTitle;
    }

    public int getPoints() {
        return points;
    }

    /**
     * 0 to 100.
     */
    public float getPercentComplete() {
        return percentComplete;
    }
}
