// Stand-in for the YouTube Android Player API: the view that hosts a player. It draws nothing of a
// video; initialize() hands its listener a new stand-in player at once.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /** The length the stand-in gives every video, since it plays none. */
    public static final int VIDEO_LENGTH_MILLIS = 300000;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer(VIDEO_LENGTH_MILLIS), false);
    }
}
