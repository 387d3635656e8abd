/*
 * Stand-in for the ijkplayer example's video widget, which can't be had here: it hands the
 * address and the play calls to its player and draws nothing.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

public class IjkVideoView extends FrameLayout {

    public final AndroidMediaPlayer player = new AndroidMediaPlayer();
    private AndroidMediaController mediaController;
    private View hudView;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMediaController(AndroidMediaController controller) {
        mediaController = controller;
    }

    public void setHudView(View hud) {
        hudView = hud;
    }

    public void setVideoURI(Uri uri) {
        player.setDataSource(uri);
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stopPlayback() {
        player.stop();
    }
}
