/*
 * Loads recent blog posts through WSManager and pages through them in a ViewPager, with a loader
 * shown until the request answers. WSHandler receives the result and ignores any answer that
 * arrives while the fragment has no view. The pager adapter is a field that outlives the view, so
 * a recreated view reuses the loaded posts instead of requesting again.
 */
package com.valvirex.musicology.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valvirex.musicology.R;
import com.valvirex.musicology.adapters.PostsPagerAdapter;
import com.valvirex.musicology.fragments.parent.MusicologyFragment;
import com.valvirex.musicology.model.WordpressPost;
import com.valvirex.musicology.ws.WSManager;
import com.valvirex.musicology.ws.WSManagerAdapter;

import java.util.ArrayList;

public class BlogFragment extends MusicologyFragment {

    private WSHandler wsHandler;

    private ViewPager postsPager;
    private ProgressBar postsPagerLoader;
    private PostsPagerAdapter postsPagerAdapter;

    private ArrayList<WordpressPost> postsArray;

    public BlogFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blog, container, false);

        postsPager = (ViewPager) rootView.findViewById(R.id.posts_pager);
        postsPagerLoader = (ProgressBar) rootView.findViewById(R.id.posts_pager_loader);

        // A new handler is made on each view creation; every handler refers to this same fragment,
        // so it updates whichever view exists when the answer comes.
        wsHandler = new WSHandler();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Get recents posts. A view created again shows those already loaded.
        if (postsPagerAdapter == null){
            WSManager wsManager = new WSManager(wsHandler);
            wsManager.getBlogRecentsPosts();
        } else {
            postsPager.setAdapter(postsPagerAdapter);
            postsPagerLoader.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart(){
        setSectionTitle(getString(R.string.ab_blog));
        super.onStart();
    }

    private class WSHandler extends WSManagerAdapter {

        @Override
        public void onBlogPostsDidLoad(String methodName, int responseCode, ArrayList<WordpressPost> postsArrayList) {
            // An answer arriving after the view is gone is dropped without storing the posts, so
            // the next view creation requests them again.
            if (getView() != null){
                // Setup posts array.
                postsArray = postsArrayList;

                // Setup posts pager adapter.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    postsPagerAdapter = new PostsPagerAdapter(getActivity(), getChildFragmentManager(), postsArray);
                } else {
                    postsPagerAdapter = new PostsPagerAdapter(getActivity(), getFragmentManager(), postsArray);
                }

                postsPager.setAdapter(postsPagerAdapter);
                postsPagerLoader.setVisibility(View.GONE);
            }
        }

        @Override
        public void onWSError(String methodName, int resultCode, String message) {
            // The adapter stays null, so the next view creation requests again.
            if (getView() != null){
                // The pager stays empty with the loader hidden, leaving only the toast to tell the
                // user.
                postsPagerLoader.setVisibility(View.GONE);
                Toast.makeText(getActivity(), R.string.blog_load_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
