/*
 * Stand-in for ijkplayer's media player, which can't be had here: it keeps the address it was
 * given and its playing, paused or stopped state, and plays nothing.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;

public class AndroidMediaPlayer {

    public Uri uri = null;
    public String state = "stopped";

    public void setDataSource(Uri uri) {
        this.uri = uri;
    }

    public void start() {
        if (uri != null) state = "playing";
    }

    public void pause() {
        if (state.equals("playing")) state = "paused";
    }

    public void stop() {
        state = "stopped";
    }
}
