// Stand-in for the Arena SDK: hears the end of the reward clip that
// BDArenaConnector.playRewardClip plays.
package com.calrolin.bdarenaconnector;

public interface BDArenaRewardClipListener {

    /**
     * The clip was watched to the end; called on the main thread.
     */
    void onClipWatched();
}
