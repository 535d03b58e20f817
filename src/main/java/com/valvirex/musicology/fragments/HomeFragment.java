/*
 * Drives the home screen: onCreateView inflates fragment_home, caches its views, makes this
 * fragment the click listener for the lesson and menu views, and tints the four play icons.
 * onViewCreated shows the app's version label. onStart sets the section title and sets it again
 * after a delay. Each onResume reloads the aphorism of the day into the text views, the link
 * button and the Facebook share button, whose success callback grants a once-flagged coin reward.
 * onClick may show an interstitial ad first, then picks an action by which view was tapped:
 * swapping in a fragment through FragmentsManager, opening a dialog or the arena console, or
 * showing a toast. The host activity must be MainActivity, because the ad and title code cast to
 * it.
 */
package com.valvirex.musicology.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.valvirex.musicology.MusicologyApp;
import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.common.FragmentsManager;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.Aphorism;
import com.valvirex.musicology.utils.AphorismsManager;
import com.valvirex.musicology.utils.CoinsManager;

/**
 * One onClick serves every view registered in onCreateView, and it tells them apart by reference
 * equality against these cached fields.
 */
public class HomeFragment extends MusicologyFragment implements View.OnClickListener {

    /**
     * These view references are null until onCreateView runs, and the lifecycle and click methods
     * read them after that.
     */
    private TextView versionTV;
    private TextView aphorismAuthorTV;
    private TextView aphorismTextTV;
    private ImageButton aphorismLinkBTN;
    private ShareButton facebookShareBTN;
    private Button blogBTN;
    private Button statsBTN;
    private Button leaderboardsBTN;

    // Daily Aphorism
    private Aphorism aphorismOfDay;

    // Lessons overlay
    private View readOverlay;
    private View solfegeOverlay;
    private View dictationOverlay;
    private View earTrainingOverlay;

    // Lessons challenges
    private ImageButton readChallengesBTN;
    private ImageButton solfegeChallengesBTN;
    private ImageButton dictationChallengesBTN;
    private ImageButton eartrainingChallengesBTN;

    // Lessons academy challenges
    private ImageButton readAcademyBTN;
    private ImageButton solfegeAcademyBTN;

    // Lessons play challenges
    private ImageView readPlayBTN;
    private ImageView solfegePlayBTN;
    private ImageView dictationPlayBTN;
    private ImageView earTrainingPlayBTN;

    /**
     * Each view is looked up by id in fragment_home, and each cast throws ClassCastException if
     * the layout element has another type.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        versionTV = (TextView) rootView.findViewById(R.id.version_tv);
        aphorismAuthorTV = (TextView) rootView.findViewById(R.id.aphorism_author_tv);
        aphorismTextTV = (TextView) rootView.findViewById(R.id.aphorism_text_tv);
        aphorismLinkBTN = (ImageButton) rootView.findViewById(R.id.aphorism_link_btn);

        facebookShareBTN = (ShareButton) rootView.findViewById(R.id.facebook_share_btn);

        blogBTN = (Button) rootView.findViewById(R.id.blog_btn);
        statsBTN = (Button) rootView.findViewById(R.id.stats_btn);
        leaderboardsBTN = (Button) rootView.findViewById(R.id.leaderboards_btn);

        // Lessons overlay
        readOverlay = rootView.findViewById(R.id.read_overlay);
        solfegeOverlay = rootView.findViewById(R.id.solfege_overlay);
        dictationOverlay = rootView.findViewById(R.id.dictation_overlay);
        earTrainingOverlay = rootView.findViewById(R.id.ear_training_overlay);

        // Lessons challenges
        readChallengesBTN = (ImageButton) rootView.findViewById(R.id.read_challenges_btn);
        solfegeChallengesBTN = (ImageButton) rootView.findViewById(R.id.solfege_challenges_btn);
        dictationChallengesBTN = (ImageButton) rootView.findViewById(R.id.dictation_challenges_btn);
        eartrainingChallengesBTN = (ImageButton) rootView.findViewById(R.id.ear_training_challenges_btn);

        // Lessons academy challenges
        readAcademyBTN = (ImageButton) rootView.findViewById(R.id.read_academy_btn);
        solfegeAcademyBTN = (ImageButton) rootView.findViewById(R.id.solfege_academy_btn);

        // Lessons play challenges
        readPlayBTN = (ImageView) rootView.findViewById(R.id.read_play_btn);
        solfegePlayBTN = (ImageView) rootView.findViewById(R.id.solfege_play_btn);
        dictationPlayBTN = (ImageView) rootView.findViewById(R.id.dictation_play_btn);
        earTrainingPlayBTN = (ImageView) rootView.findViewById(R.id.ear_training_play_btn);

        // These thirteen registrations match the thirteen views that onClick compares against.
        blogBTN.setOnClickListener(this);
        statsBTN.setOnClickListener(this);
        leaderboardsBTN.setOnClickListener(this);

        readOverlay.setOnClickListener(this);
        solfegeOverlay.setOnClickListener(this);
        dictationOverlay.setOnClickListener(this);
        earTrainingOverlay.setOnClickListener(this);

        readChallengesBTN.setOnClickListener(this);
        solfegeChallengesBTN.setOnClickListener(this);
        dictationChallengesBTN.setOnClickListener(this);
        eartrainingChallengesBTN.setOnClickListener(this);

        readAcademyBTN.setOnClickListener(this);
        solfegeAcademyBTN.setOnClickListener(this);

        // SRC_ATOP paints the accent color only over the icon's opaque pixels, so each play icon
        // keeps its shape but takes the accent color.
        int accentColor = getResources().getColor(R.color.accent);
        readPlayBTN.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        solfegePlayBTN.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        dictationPlayBTN.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        earTrainingPlayBTN.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // This prefix is kept even when the lookup below fails, so the label then reads just the
        // prefix.
        String version = "v. ";

        try {
            // Flags 0 asks only for basic package info, which includes versionName; for example, a
            // versionName of 2.1 yields the label v. 2.1.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}

        versionTV.setText(version);

    }

    @Override
    public void onStart() {

        setSectionTitle(getString(R.string.app_name));

        super.onStart();

        // Fix title
        new Handler().postDelayed(new Runnable() {

            // This runs 500 ms after onStart on the thread that created the Handler. It sets the
            // action bar title again after anything that changed it in between, unless the
            // fragment has left the screen meanwhile. The cast requires the host to be MainActivity.
            @Override
            public void run() {
                if (isAdded())
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            }

        }, 500);

    }

    @Override
    public void onResume() {

        super.onResume();

        // The aphorism is fetched again on every resume. A null result skips the whole block, so
        // the views, the link listener and the share content keep what an earlier resume set.
        aphorismOfDay = AphorismsManager.getInstance().getAphorismOfDay(getActivity());

        if (aphorismOfDay != null) {

            aphorismAuthorTV.setText(aphorismOfDay.getAuthor());
            // The text is wrapped in literal double quotes, so T is shown as "T".
            aphorismTextTV.setText("\"" + aphorismOfDay.getText() + "\"");

            // The link of the aphorism shown, which stays when a later resume finds none.
            final String url = aphorismOfDay.getLink();

            // A new listener replaces the old one on each resume. It opens the captured link
            // through ACTION_VIEW in whichever app handles that URI.
            aphorismLinkBTN.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);

                }

            });

            // Update Facebook share content
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setContentDescription(aphorismOfDay.getText() + " (" + aphorismOfDay.getAuthor() + ")")
                    .setContentUrl(Uri.parse(getString(R.string.facebook_page_url)))
                    .build();
            // The description joins text and author, so text T by author A becomes T (A). The
            // shared link is the app's Facebook page from resources, not the aphorism's own link.
            facebookShareBTN.setShareContent(content);
            // Share results come back through the static callback manager held by MainActivity.
            // This registration runs again on every resume that finds an aphorism.
            facebookShareBTN.registerCallback(MainActivity.fbCallbackManager, new FacebookCallback<Sharer.Result>() {

                @Override
                public void onSuccess(Sharer.Result result) {

                    // The redeemed flag gates the reward. With 12 coins and the flag clear, a
                    // successful share stores 17 and sets the flag, and any later success while
                    // the flag stays set adds nothing and shows no toast.
                    if (!CoinsManager.getInstance().isDailyRewardShareRedeemed(getActivity())) {

                        int coinsLeft = CoinsManager.getInstance().getCoinsLeft(getActivity());
                        coinsLeft += 5;
                        CoinsManager.getInstance().setCoinsLeft(getActivity(), coinsLeft);
                        // The flag is written after the new balance, so both values go through
                        // CoinsManager before the toast appears.
                        CoinsManager.getInstance().setDailyRewardShareRedeemed(getActivity(), true);
                        Toast.makeText(getActivity(), R.string.coins_share, Toast.LENGTH_SHORT).show();

                    }

                }

                // A cancelled or failed share grants no coins and shows no message.
                @Override public void onCancel() {}
                @Override public void onError(FacebookException error) {}

            });

        }

    }

    @Override
    public void onClick(View v) {

        // Every routed click first shows a loaded interstitial and then requests the next one, so
        // a later click can show an ad once that one has loaded.
        if (((MainActivity) getActivity()).getmInterstitialAd().isLoaded()) {
            ((MainActivity) getActivity()).getmInterstitialAd().show();
            ((MainActivity) getActivity()).requestNewInterstitial();
        }

        if (v == blogBTN) {
            // The language check compares the lang string resource, so only the English resource
            // set gets the notice dialog, and every other language opens the blog directly.
            if (getString(R.string.lang).equals("en")) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity(),
                        R.style.DialogTheme
                );

                // The dialog is not cancelable, so back or an outside tap won't close it, and the
                // user must pick one of its two buttons.
                alertDialogBuilder.setTitle(getString(R.string.ab_blog))
                        .setMessage("This section is only available in italian. If you want to help us translate you can send us an email with your translations proposals.")
                        .setCancelable(false)
                        .setPositiveButton("enter",new DialogInterface.OnClickListener() {

                            // The positive button replaces the content with a new BlogFragment.
                            public void onClick(DialogInterface dialog,int id) {
                                FragmentsManager.getInstance().setContentFragment(getActivity(),  new BlogFragment());
                            }

                        })
                        .setNegativeButton("exit",new DialogInterface.OnClickListener() {

                            // The empty handler leaves only the dialog's own dismissal on button
                            // press, so the user stays on the home screen.
                            public void onClick(DialogInterface dialog,int id) {
                            }

                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            else {
                FragmentsManager.getInstance().setContentFragment(getActivity(),  new BlogFragment());
            }
        }
        else if (v == statsBTN) {

            // Stats need the local arena player to be both authenticated and registered. Otherwise
            // a dialog offers to open the arena console so the player can complete that step.
            if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated() && BDArenaConnector.getInstance().isLocalPlayerRegistered()) {

                FragmentsManager.getInstance().setContentFragment(getActivity(),  UserStatsFragment.newInstance(0));

            } else {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        getActivity(),
                        R.style.DialogTheme
                );

                alertDialogBuilder.setTitle(getString(R.string.ab_challenges))
                        .setMessage(getString(R.string.stats_register_message))
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            // The OK button opens the arena console through the application
                            // object; No only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                                ((MusicologyApp) getActivity().getApplication()).launchArenaConsole(getActivity());
                            }

                        })
                        .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int id) {
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        }
        else if (v == leaderboardsBTN) {
            // Leaderboards need authentication only, not registration. They open the console with
            // the true flag, and otherwise an auth error toast appears.
            if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated())
                ((MusicologyApp) getActivity().getApplication()).launchArenaConsole(getActivity(), true);
            else
                Toast.makeText(getActivity(), R.string.auth_error, Toast.LENGTH_SHORT).show();

        }
        else if (v == readOverlay) {

            FragmentsManager.getInstance().setContentFragment(getActivity(), new SettingsReadFragment());

        } else if (v == solfegeOverlay) {

            FragmentsManager.getInstance().setContentFragment(getActivity(), new SettingsSolfegeFragment());

        } else if (v == dictationOverlay) {

            // Dictation reuses the solfege settings screen, built through newInstance(true) rather
            // than its plain constructor.
            FragmentsManager.getInstance().setContentFragment(getActivity(), SettingsSolfegeFragment.newInstance(true));

        } else if (v == earTrainingOverlay) {

            FragmentsManager.getInstance().setContentFragment(getActivity(), new SettingsEarTrainingFragment());

        } else if (
                v == readChallengesBTN
                || v == solfegeChallengesBTN
                || v == dictationChallengesBTN
                || v == eartrainingChallengesBTN)
        {

            // All four challenge buttons share this authentication check, so an unauthenticated
            // tap on any of them shows the same auth error toast.
            if (BDArenaConnector.getInstance().isLocalPlayerAuthenticated()) {

                // Read and solfege challenges open AcademyFragment with the second argument true.
                // The academy buttons below use the one-argument form for the same lesson types.
                if (v == readChallengesBTN) {

                    FragmentsManager.getInstance().setContentFragment(getActivity(), AcademyFragment.newInstance(AcademyFragment.LESSON_TYPE_READ, true));

                } else if (v == solfegeChallengesBTN) {

                    FragmentsManager.getInstance().setContentFragment(getActivity(), AcademyFragment.newInstance(AcademyFragment.LESSON_TYPE_SOLFEGE, true));

                } else {

                    // Dictation and ear training challenges reach this branch and show only a
                    // coming-soon toast.
                    Toast.makeText(getActivity(), R.string.coming_soon, Toast.LENGTH_SHORT).show();

                }

            } else {

                Toast.makeText(getActivity(), R.string.auth_error, Toast.LENGTH_SHORT).show();

            }

        } else if (v == readAcademyBTN) {

            FragmentsManager.getInstance().setContentFragment(getActivity(), AcademyFragment.newInstance(AcademyFragment.LESSON_TYPE_READ));

        } else if (v == solfegeAcademyBTN) {

            FragmentsManager.getInstance().setContentFragment(getActivity(), AcademyFragment.newInstance(AcademyFragment.LESSON_TYPE_SOLFEGE));

        }

    }

}
