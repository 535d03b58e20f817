// Stand-in for the Arena SDK: a player's profile and device, as the connector hands it out.
package com.calrolin.bdarenaconnector.data;

import android.os.Build;

public class BDArenaPlayerData {

    private final int auid;
    private final String nickname;
    private final String email;
    private final int age;
    private final String gender;

    /**
     * Gender is "M" or "F"; the avatar stays empty and the chat role is 0 (no administrator).
     */
    public BDArenaPlayerData(int auid, String nickname, String email, int age, String gender) {
        this.auid = auid;
        this.nickname = nickname;
        this.email = email;
        this.age = age;
        this.gender = gender;
    }

    public int getAuid() {
        return auid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    /**
     * Null: no avatar.
     */
    public String getAvatarImageThumb() {
        return null;
    }

    /**
     * 1 for a chat administrator.
     */
    public int getChatAdministrationRoleStatus() {
        return 0;
    }

    public String getDeviceSystemName() {
        return "Android";
    }

    public String getDeviceSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }
}
