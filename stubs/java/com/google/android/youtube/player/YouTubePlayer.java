// Stand-in for the YouTube Android Player API's player, under the short method names the app calls.
// It plays no video: it keeps the position, the duration and the playing state, and tells its
// playback listener when it plays or pauses.
package com.google.android.youtube.player;

public class YouTubePlayer {

    public interface Provider {
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean restored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    public interface PlayerStateChangeListener {
        void a();

        void b();

        void c();

        void onError(ErrorReason reason);

        void onLoaded(String videoId);

        void f();
    }

    public interface PlaybackEventListener {
        void onPlaying();

        void onBuffering(boolean buffering);

        void onSeekTo(int millis);

        void onPaused();

        void onStopped();
    }

    public enum ErrorReason {
        NOT_PLAYABLE, NETWORK_ERROR, UNKNOWN
    }

    private final int durationMillis;
    private int positionMillis;
    private boolean playing;
    private PlayerStateChangeListener stateListener;
    private PlaybackEventListener playbackListener;

    public YouTubePlayer(int durationMillis) {
        this.durationMillis = durationMillis;
    }

    /** Current position in milliseconds. */
    public int h() {
        return positionMillis;
    }

    /** Duration in milliseconds. */
    public int i() {
        return durationMillis;
    }

    /** Seeks to a position, kept within the video. */
    public void j(int millis) {
        positionMillis = Math.max(0, Math.min(millis, durationMillis));
        if (playbackListener != null) playbackListener.onSeekTo(positionMillis);
    }

    /** Seeks by an offset from the current position. */
    public void a(int offsetMillis) {
        j(positionMillis + offsetMillis);
    }

    /** Whether it is playing. */
    public boolean b() {
        return playing;
    }

    /** Full-screen control shown or not; the stand-in has none to show. */
    public void c(boolean show) {
    }

    /** Loads a video and starts it from the beginning. */
    public void f(String id) {
        positionMillis = 0;
        if (stateListener != null) stateListener.onLoaded(id);
        play();
    }

    public void play() {
        playing = true;
        if (playbackListener != null) playbackListener.onPlaying();
    }

    public void pause() {
        playing = false;
        if (playbackListener != null) playbackListener.onPaused();
    }

    public void release() {
        playing = false;
        stateListener = null;
        playbackListener = null;
    }

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        stateListener = listener;
    }

    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackListener = listener;
    }
}
