/*
 * Lets a caller handle only the responses it needs: each success callback of WSManagerListener
 * defaults to doing nothing.
 */
package com.valvirex.musicology.ws;

import com.valvirex.musicology.model.Stats;
import com.valvirex.musicology.model.WordpressPost;

import java.util.ArrayList;

public abstract class WSManagerAdapter implements WSManager.WSManagerListener {

    @Override
    public void onStatsDidLoad(String methodName, int status, ArrayList<Stats> statsArrayList) {

    }

    @Override
    public void onStatsUpdated(String methodName, int status, ArrayList<Stats> statsArrayList) {

    }

    @Override
    public void onBlogPostsDidLoad(String methodName, int status, ArrayList<WordpressPost> postsArrayList) {

    }

    @Override
    public void onBlogPostFeaturedMediaUrlDidLoad(String methodName, int status, String url) {

    }

    /**
     * This stays abstract, so every subclass must still handle errors.
     */
    @Override
    public abstract void onWSError(String methodName, int status, String message);
}
