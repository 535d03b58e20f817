/*
 * Builds the menu panel: the arena profile row, the coin balance, the app-invite reward hint, and
 * contact and social icons. onCreateView caches the views and registers this fragment as listener
 * on the coin, invite and icon views. The profile row gets its listener later, from
 * updateUserProfileLayout. onViewCreated installs a ChatFragment through FragmentsManager.
 * onResume refreshes all three rows through the public update methods, which read BDArenaConnector
 * and CoinsManager state, and the invite success callback refreshes two of them again. onClick
 * picks an action by comparing the tapped view with the cached fields.
 */
package com.valvirex.musicology.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.utils.CoinsManager;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class MenuFragment extends MusicologyFragment implements View.OnClickListener {

    private ViewGroup userProfileLayout;
    private CircleImageView avatar;
    private TextView usernameTV;
    private TextView userinfoTV;

    private ViewGroup coinsLayout;
    private TextView coinsLeftTV;
    private TextView coinsLeftHintTV;

    private ViewGroup appInviteLayout;
    private TextView appInviteTV;
    private TextView appInviteHintTV;

    private ImageView mailLogo;
    private ImageView fbLogo;
    private ImageView youtubeLogo;
    private ImageView twitterLogo;
    private ImageView instagramLogo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        userProfileLayout = (ViewGroup) rootView.findViewById(R.id.user_profile_layout);
        avatar = (CircleImageView) rootView.findViewById(R.id.avatar);
        usernameTV = (TextView) rootView.findViewById(R.id.username_tv);
        userinfoTV = (TextView) rootView.findViewById(R.id.userinfo_tv);

        coinsLayout = (ViewGroup) rootView.findViewById(R.id.coins_layout);
        coinsLeftTV = (TextView) rootView.findViewById(R.id.coins_left_tv);
        coinsLeftHintTV = (TextView) rootView.findViewById(R.id.coins_left_hint_tv);

        appInviteLayout = (ViewGroup) rootView.findViewById(R.id.app_invite_layout);
        appInviteTV = (TextView) rootView.findViewById(R.id.app_invite_tv);
        appInviteHintTV = (TextView) rootView.findViewById(R.id.app_invite_hint_tv);

        mailLogo = (ImageView) rootView.findViewById(R.id.mail_logo);
        fbLogo = (ImageView) rootView.findViewById(R.id.fb_logo);
        youtubeLogo = (ImageView) rootView.findViewById(R.id.youtube_logo);
        twitterLogo = (ImageView) rootView.findViewById(R.id.twitter_logo);
        instagramLogo = (ImageView) rootView.findViewById(R.id.instagram_logo);

        coinsLayout.setOnClickListener(this);
        appInviteLayout.setOnClickListener(this);

        mailLogo.setOnClickListener(this);
        fbLogo.setOnClickListener(this);
        youtubeLogo.setOnClickListener(this);
        twitterLogo.setOnClickListener(this);
        instagramLogo.setOnClickListener(this);

        return rootView;

    }

    /**
     * This runs on each view creation, so every new view of this fragment hands FragmentsManager a
     * fresh ChatFragment.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Instantiate the chat fragment
        FragmentsManager.getInstance().setChatFragment(getActivity(), new ChatFragment());

    }

    @Override
    public void onResume() {

        super.onResume();
        updateUserProfileLayout();
        updateCoinsLayout();
        updateAppInviteLayout();

    }

    @Override
    public void onClick(View v) {

        if (v == userProfileLayout) {

            ((MusicologyApp) getActivity().getApplication()).launchArenaConsole(getActivity());

        } else if (v == appInviteLayout) {

            // When the invite dialog can't be shown, the tap does nothing.
            if (AppInviteDialog.canShow()) {

                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(getString(R.string.fb_app_url))
                        .setPreviewImageUrl("http://app-site.example/store_logo.png")
                        .build();

                AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
                appInviteDialog.registerCallback(MainActivity.fbCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {

                    @Override
                    public void onSuccess(AppInviteDialog.Result result) {

                        // The balance is read before the flag check and is used only when the
                        // reward is granted. For example, 3 coins become 13, and the flag is set
                        // so later invites add nothing while it stays set.
                        int coinsLeft = CoinsManager.getInstance().getCoinsLeft(getActivity());

                        if (!CoinsManager.getInstance().iseDailyRewardAppInviteRedeemed(getActivity())) {

                            CoinsManager.getInstance().setCoinsLeft(getActivity(), coinsLeft + 10);
                            CoinsManager.getInstance().setDailyRewardAppInviteRedeemed(getActivity(), true);

                        }

                        // Both rows are refreshed whether or not coins were granted, so they
                        // always show the stored state after an invite succeeds.
                        updateCoinsLayout();
                        updateAppInviteLayout();

                    }

                    @Override public void onCancel() {}
                    @Override public void onError(FacebookException e) {}

                });

                appInviteDialog.show(content);

            }

        } else if (v == coinsLayout) {

            // Tapping the coin row only acts at a balance of zero or less, when it asks the
            // application to play an arena clip.
            if (CoinsManager.getInstance().getCoinsLeft(getActivity()) <= 0)
                ((MusicologyApp) getActivity().getApplication()).playArenaClip(getActivity());

        } else if (v == mailLogo) {

            // ACTION_SEND with EXTRA_EMAIL fills in the recipient, and the chooser lets the user
            // pick the sending app each time.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@app-contact.example"});
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));

        } else if (v == fbLogo) {

            // The page URL comes from string resources and opens in whichever app handles
            // ACTION_VIEW for it.
            String url = getString(R.string.fb_url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);

        } else if (v == instagramLogo) {

            String url = getString(R.string.instagram_url);

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
            
        }

    }

    /**
     * The profile row's click listener is set only in the branch where no authentication is in
     * progress. Until such an update runs, tapping the row does nothing.
     */
    public void updateUserProfileLayout() {

        // While the static auth flag is set, the row shows only a progress label, and the info
        // line is hidden.
        if (MainActivity.arenaAuthInProgress) {

            usernameTV.setText(getString(R.string.auth_in_progress));

            userinfoTV.setVisibility(View.GONE);

        } else {

            BDArenaPlayerData localPlayerData = BDArenaConnector.getInstance().getLocalPlayerData();

            if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {

                String avatarThumb = localPlayerData.getAvatarImageThumb();
                // A gender of M maps to the male string, and any other value maps to the female
                // string.
                String gender = localPlayerData.getGender().equals("M") ? getString(R.string.male) : getString(R.string.female);

                // Without a thumbnail URL, the avatar keeps whatever image it showed before.
                if (avatarThumb != null && !avatarThumb.isEmpty())
                    Picasso.with(getActivity()).load(avatarThumb).into(avatar);

                usernameTV.setText(localPlayerData.getNickname());
                // The info line joins age, the years label and gender; for example, age 25 gives
                // 25, then the years text, then a comma and the gender.
                userinfoTV.setText(localPlayerData.getAge() + " " + getString(R.string.years) + ", " + gender);

            } else {

                // A player who is not both authenticated and registered sees the default avatar
                // and a login prompt.
                avatar.setImageDrawable(getResources().getDrawable(R.drawable.bdarenaconnector_profile_image_default));
                usernameTV.setText(getString(R.string.login));
                userinfoTV.setText(getString(R.string.profile_login_hint));

            }

            userinfoTV.setVisibility(View.VISIBLE);
            userProfileLayout.setOnClickListener(this);

        }

    }

    /**
     * A positive balance, such as 4, shows 4 followed by the coins-left label. Zero or less shows
     * the coins-over label, with a hint chosen by whether any daily reward clips remain.
     */
    public void updateCoinsLayout() {

        int coinsLeft = CoinsManager.getInstance().getCoinsLeft(getActivity());

        if (coinsLeft > 0) {

            coinsLeftTV.setText(coinsLeft + " " + getString(R.string.coins_left));
            coinsLeftHintTV.setText(getString(R.string.coins_left_hint));

        } else {

            coinsLeftTV.setText(getString(R.string.coins_over));

            if (CoinsManager.getInstance().getDailyRewardClipsLeft(getActivity()) > 0)
                coinsLeftHintTV.setText(getString(R.string.coins_left_hint_obtain));
            else
                coinsLeftHintTV.setText(getString(R.string.coins_left_hint_obtain_already).toLowerCase());

        }

    }

    public void updateAppInviteLayout() {

        // The hint turns dark green once the invite reward for the day has been redeemed, and back
        // to the layout's grey while it is not.
        if (CoinsManager.getInstance().iseDailyRewardAppInviteRedeemed(getActivity())) {

            appInviteHintTV.setText(getString(R.string.coins_app_invite_hint_already));
            appInviteHintTV.setTextColor(getResources().getColor(android.R.color.holo_green_dark));

        } else {

            appInviteHintTV.setText(getString(R.string.coins_app_invite_hint));
            appInviteHintTV.setTextColor(getResources().getColor(R.color.grey_black));

        }

    }

}
