/*
 * Shows one blog post as a pager page: the title and excerpt rendered from HTML, plus a thumbnail
 * that opens the post's article when tapped. The post travels in the fragment's arguments from
 * newInstance to onCreate, so it survives the framework recreating the fragment. If the post has
 * no image URL yet but has a request URL, onViewCreated asks the web service for it. WSHandler
 * then loads the result and stores it on the post. Taps first show the host's interstitial ad when
 * one is loaded and open the article after the ad closes.
 */
package com.valvirex.musicology.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.musicology.R;
import com.valvirex.musicology.activities.ArticleActivity;
import com.valvirex.musicology.activities.MainActivity;
import com.valvirex.musicology.model.WordpressPost;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.musicology.ws.WSManagerAdapter;
import com.google.android.gms.ads.AdListener;
import com.squareup.picasso.Picasso;

public class PostPagerItemFragment extends Fragment implements View.OnClickListener
{
    private WordpressPost post;
    private ImageView thumb;
    private TextView titleTV, excerptTV;
    private WSHandler wsHandler;

    /**
     * Use this rather than the constructor, because onCreate reads the post back under the same
     * "post" key and onCreateView needs it.
     */
    public static PostPagerItemFragment newInstance(WordpressPost post)
    {
        PostPagerItemFragment pagerItemFragment = new PostPagerItemFragment();

        Bundle args = new Bundle();
        args.putSerializable("post", post);
        pagerItemFragment.setArguments(args);

        return pagerItemFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            post = (WordpressPost) bundle.getSerializable("post");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_pager_item_post, container, false);

        thumb = (ImageView)rootView.findViewById(R.id.thumb);
        titleTV = (TextView)rootView.findViewById(R.id.title_tv);
        excerptTV = (TextView)rootView.findViewById(R.id.excerpt_tv);

        // Html.fromHtml turns the tags and entities in the post text into styled text.
        titleTV.setText(Html.fromHtml(post.getTitle()));
        excerptTV.setText(Html.fromHtml(post.getExcerpt()));

        thumb.setOnClickListener(this);
        titleTV.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Handler receives the web service callbacks
        wsHandler = new WSHandler();

        // The image URL is fetched only when it is unknown and a request URL exists. Every other
        // case hands getImgUrl() straight to Picasso.
        if (post.getImgUrl() == null && post.getImgRequestUrl() != null)
            new WSManager(wsHandler).getBlogPostFeaturedMediaUrl(post.getImgRequestUrl());
        else
            Picasso.with(getActivity()).load(post.getImgUrl()).into(thumb);
    }

    @Override
    public void onClick(View v)
    {
        if (v == thumb || v == titleTV)
        {
            // Assumes the host is MainActivity. After the ad is shown, the article opens from
            // onAdClosed, and a new interstitial is requested for the next tap.
            if (((MainActivity)getActivity()).getmInterstitialAd().isLoaded())
            {
                ((MainActivity)getActivity()).getmInterstitialAd().show();
                ((MainActivity)getActivity()).getmInterstitialAd().setAdListener(new AdListener()
                {
                    @Override
                    public void onAdClosed()
                    {
                        startActivity(ArticleActivity.newInstance(getActivity(), post.getLink()));
                    }
                });
                ((MainActivity)getActivity()).requestNewInterstitial();
            }

            else
                startActivity(ArticleActivity.newInstance(getActivity(), post.getLink()));
        }
    }

    private class WSHandler extends WSManagerAdapter
    {
        @Override
        public void onWSError(String method, int status, String error_message)
        {
            // Errors leave the thumbnail unloaded; nothing else is done with them.
            if (getView() == null)
                return;
        }

        @Override
        public void onBlogPostFeaturedMediaUrlDidLoad(String method, int status, String url)
        {
            // The reply can arrive after the view is destroyed. getView() is null then, and the
            // result is dropped.
            if (getView() != null)
            {
                // Storing the URL on the post makes later onViewCreated calls for this fragment
                // take the Picasso branch instead of requesting it again.
                post.setImgUrl(url);
                Picasso.with(getActivity()).load(url).into(thumb);
            }
        }
    }
}
