// Stand-in for the Arena SDK: the console's look and its opening section, kept in statics for
// BDArenaConsoleController.
package com.calrolin.bdarenaconnector;

public class BDArenaUISettings {

    private static boolean showMeSection = true;
    private static boolean showLeaderboardsSection;

    private static int backgroundResource;
    private static int baseColorResource;
    private static int textColorResource;
    private static int loginLogoutButtonResource;
    private static int editRegisterButtonResource;
    private static int dialogConfirmButtonResource;
    private static int dialogCancelButtonResource;
    private static int ageButtonResource;
    private static int genderButtonResource;
    private static int passwordEditChangeButtonResource;
    private static int avatarImageBorderColorResource;

    public static boolean isShowMeSection() {
        return showMeSection;
    }

    public static void setShowMeSection(boolean show) {
        showMeSection = show;
    }

    public static boolean isShowLeaderboardsSection() {
        return showLeaderboardsSection;
    }

    public static void setShowLeaderboardsSection(boolean show) {
        showLeaderboardsSection = show;
    }

    public static void setBackgroundResource(int resId) {
        backgroundResource = resId;
    }

    public static void setBaseColorResource(int resId) {
        baseColorResource = resId;
    }

    public static void setTextColorResource(int resId) {
        textColorResource = resId;
    }

    public static void setLoginLogoutButtonResource(int resId) {
        loginLogoutButtonResource = resId;
    }

    public static void setEditRegisterButtonResource(int resId) {
        editRegisterButtonResource = resId;
    }

    public static void setDialogConfirmButtonResource(int resId) {
        dialogConfirmButtonResource = resId;
    }

    public static void setDialogCancelButtonResource(int resId) {
        dialogCancelButtonResource = resId;
    }

    public static void setAgeButtonResource(int resId) {
        ageButtonResource = resId;
    }

    public static void setGenderButtonResource(int resId) {
        genderButtonResource = resId;
    }

    public static void setPasswordEditChangeButtonResource(int resId) {
        passwordEditChangeButtonResource = resId;
    }

    public static void setAvatarImageBorderColorResource(int resId) {
        avatarImageBorderColorResource = resId;
    }
}
