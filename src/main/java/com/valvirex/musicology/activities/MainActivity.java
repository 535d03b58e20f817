package com.valvirex.musicology.activities;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorAdapter;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.exception.BDArenaError;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.parent.MusicologyActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.common.PushNotificationsManager;
import com.valvirex.musicology.common.SettingsManager;
import com.valvirex.musicology.fragments.ChatFragment;
import com.valvirex.musicology.fragments.HomeFragment;
import com.valvirex.musicology.fragments.MenuFragment;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.PushNotificationLink;
import com.valvirex.musicology.model.parent.PushNotification;
import com.valvirex.musicology.utils.AphorismsManager;
import com.valvirex.musicology.utils.CoinsManager;
import com.valvirex.musicology.ws.WSManager;

import java.util.Calendar;
import java.util.Random;

/**
 * Launcher screen: toolbar, content frame (home first), menu drawer on the start side and chat
 * drawer on the end side. It also runs the daily reset, the welcome dialog, the push notification
 * extra and the interstitial shared by the fragments.
 */
public class MainActivity extends MusicologyActivity implements View.OnClickListener {

    /**
     * Facebook share and invite results reach their callbacks through this manager, fed by
     * onActivityResult.
     */
    public static CallbackManager fbCallbackManager;
    /**
     * While true the toolbar belongs to the chat, so content fragments leave its title alone.
     */
    public static boolean isChatFrameOpened = false;
    /**
     * True from the start of the process until the Arena connector reports the local player's
     * authentication result; the menu shows "in progress" meanwhile.
     */
    public static boolean arenaAuthInProgress = true;

    private static final int DAILY_REWARD_CLIPS = 3;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View menuFrame;
    private View chatFrame;
    private View chatBTN;

    private InterstitialAd mInterstitialAd;

    private ArenaHandler arenaHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The handler must exist before any web request is sent.
        WSManager.createMainHandler(this);

        fbCallbackManager = CallbackManager.Factory.create();

        /* toolbar and drawers */

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuFrame = findViewById(R.id.menu_frame);
        chatFrame = findViewById(R.id.chat_frame);
        chatBTN = findViewById(R.id.chat_btn);
        chatBTN.setOnClickListener(this);

        // The toggle's navigation button opens the menu drawer; the chat drawer only changes the
        // chat flag and the title, never the navigation icon.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                if (drawerView == chatFrame) {
                    isChatFrameOpened = true;
                    // It titles the bar with the chat room.
                    ChatFragment chatFragment = FragmentsManager.getInstance().getChatFragment();
                    if (chatFragment != null && chatFragment.getView() != null)
                        chatFragment.checkChatConnectionStatus();
                } else {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (drawerView == chatFrame) {
                    isChatFrameOpened = false;
                    // The content fragment's section title comes back.
                    Fragment contentFragment = getFragmentManager().findFragmentById(R.id.content_frame);
                    if (contentFragment instanceof MusicologyFragment)
                        getSupportActionBar().setTitle(((MusicologyFragment) contentFragment).getSectionTitle());
                } else {
                    super.onDrawerClosed(drawerView);
                }
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (drawerView == menuFrame)
                    super.onDrawerSlide(drawerView, slideOffset);
            }

        };
        drawerLayout.addDrawerListener(drawerToggle);

        /* fragments */

        // The menu (which puts the chat in its frame) is set on every creation, so FragmentsManager
        // always holds this activity's menu. After a recreation the fragment manager restores the
        // content and its back stack itself.
        FragmentsManager.getInstance().setMenuFragment(this, new MenuFragment());
        if (savedInstanceState == null)
            FragmentsManager.getInstance().setContentFragment(this, new HomeFragment(), false, FragmentsManager.FT_NO_ANIMATION);

        /* arena */

        arenaHandler = new ArenaHandler();
        BDArenaConnector.getInstance().registerEventsObserver(arenaHandler);
        // The sign-in started by MusicologyApp may have ended before this observer was registered.
        if (arenaAuthInProgress && BDArenaConnector.getInstance().isLocalPlayerAuthenticated())
            onArenaAuthenticationDone();

        /* interstitial */

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        requestNewInterstitial();

        /* welcome dialog */

        if (!SettingsManager.isWelcomeDialogShown(this)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.DialogTheme);
            alertDialogBuilder.setTitle(getString(R.string.welcome_title))
                    .setMessage(getString(R.string.welcome_message))
                    .setPositiveButton(android.R.string.ok, null);
            alertDialogBuilder.create().show();
            SettingsManager.setWelcomeDialogShown(this, true);
        }

        /* push notification */

        // A recreated activity keeps its intent, so the push is handled only on the first start.
        if (savedInstanceState == null)
            handlePushNotification(getIntent());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePushNotification(intent);
    }

    @Override
    protected void onResume() {
        // Runs before the fragments resume, so home and menu read the reset values.
        checkDailyReset();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BDArenaConnector.getInstance().unregisterEventsObserver(arenaHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END);
        } else if (FragmentsManager.getInstance().getBackStackEntryCount(this) > 0) {
            FragmentsManager.getInstance().goBack(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == chatBTN) {
            if (drawerLayout.isDrawerOpen(GravityCompat.END))
                drawerLayout.closeDrawer(GravityCompat.END);
            else
                drawerLayout.openDrawer(GravityCompat.END);
        }
    }

    /**
     * Once a calendar day: coins back to the daily amount, share and invite rewards available
     * again, three reward clips and a new aphorism of the day.
     */
    private void checkDailyReset() {
        long latestResetTimestamp = SettingsManager.getLatestResetTimestamp(this);
        Calendar now = Calendar.getInstance();

        if (latestResetTimestamp != -1) {
            Calendar latestReset = Calendar.getInstance();
            latestReset.setTimeInMillis(latestResetTimestamp);
            if (latestReset.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && latestReset.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                return;
        }

        CoinsManager.getInstance().setCoinsLeft(this, CoinsManager.DAILY_COINS);
        CoinsManager.getInstance().setDailyRewardShareRedeemed(this, false);
        CoinsManager.getInstance().setDailyRewardAppInviteRedeemed(this, false);
        CoinsManager.getInstance().setDailyRewardClipsLeft(this, DAILY_REWARD_CLIPS);
        AphorismsManager.getInstance().setAphorismOfDayId(this, new Random().nextInt(AphorismsManager.APHORISMS_COUNT));

        SettingsManager.setLatestResetTimestamp(this, now.getTimeInMillis());
    }

    /**
     * "link" opens its url in ArticleActivity, "update" opens the app's store page.
     */
    private void handlePushNotification(Intent intent) {
        PushNotification pushNotification = (PushNotification) intent.getSerializableExtra("push_notification");
        if (pushNotification == null)
            return;

        if ("link".equals(pushNotification.getType())) {
            startActivity(ArticleActivity.newInstance(this, ((PushNotificationLink) pushNotification).getUrl()));
        } else if ("update".equals(pushNotification.getType())) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {}
        }
    }

    public InterstitialAd getmInterstitialAd() {
        return mInterstitialAd;
    }

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Ends the authentication wait on either result: the menu shows the profile or the login,
     * and the stored push channels are subscribed.
     */
    private void onArenaAuthenticationDone() {
        arenaAuthInProgress = false;

        MenuFragment menuFragment = FragmentsManager.getInstance().getMenuFragment();
        if (menuFragment != null && menuFragment.getView() != null)
            menuFragment.updateUserProfileLayout();

        PushNotificationsManager.toggleChannels(this);
    }

    private class ArenaHandler extends BDArenaConnectorAdapter {

        @Override
        public void onLocalPlayerAuthenticated(BDArenaPlayerData player) {
            onArenaAuthenticationDone();
        }

        @Override
        public void onLocalPlayerAuthenticationFailed(BDArenaError error) {
            onArenaAuthenticationDone();
        }
    }

}
