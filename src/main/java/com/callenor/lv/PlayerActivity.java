/*
 * Plays one live stream and joins its chat. The stream alias comes from the "streamAlias" intent
 * extra. `Lv.player` fetches the stream's data; its callback sets the title, the owner's avatar
 * and the avatar click handler, then starts the video view on the stream's URI. The chat is
 * created at once on the shared websocket, without waiting for that request. The fields
 * `streamAlias`, `rtmpUrl`, `chat` and `self` come from the parent class. On pause the chat is
 * left and the video paused; on destroy playback stops and the chat is left.
 */
package com.callenor.lv;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import org.json.JSONObject;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.AndroidMediaPlayer;

import utils.UrlImageParser;

public class PlayerActivity extends StreamChatActivity {
    private static final String TAG = "Player";
    private AndroidMediaController mMediaController;
    private IjkVideoView mVideoView;
    private TableLayout mHudView;
    private ImageView imageOwnerAvatar = null;
    private AndroidMediaPlayer player;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        onSetContentView();
        setToolbar();

        streamAlias = getIntent().getStringExtra("streamAlias");

        imageOwnerAvatar = (ImageView) findViewById(R.id.ownerAvatar);

        // The controller and HUD are attached before a URI is set, so they are ready when playback
        // starts.
        mMediaController = new AndroidMediaController(this, false);
        mVideoView = (IjkVideoView) findViewById(R.id.video_view);
        mVideoView.setMediaController(mMediaController);

        mHudView = (TableLayout) findViewById(R.id.hud_view);
        mVideoView.setHudView(mHudView);

        Lv.player(streamAlias, new Lv.OnRequestJson() {
           @Override
            public void success(JSONObject data) {

               // The address is read from data.rtmp.uri and kept in the inherited rtmpUrl field.
               rtmpUrl = data.optJSONObject("rtmp").optString("uri");
               final JSONObject owner = data.optJSONObject("owner");

               Uri uri = Uri.parse(rtmpUrl);

               self.getSupportActionBar().setTitle(data.optString("name"));

               if (owner != null) {
                   // isNull is true both for a missing avatar key and for an explicit JSON null;
                   // either skips the image load.
                   if (!owner.isNull("avatar")) {
                       UrlImageParser imageInstaller = new UrlImageParser(imageOwnerAvatar, self);
                       imageInstaller.LoadImage(owner.optString("avatar"));
                   }

                   imageOwnerAvatar.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(View v) {
                           // Tapping the avatar opens a dialog with a WebView on the owner's
                           // "link" value.
                           dialogWww("Информация о трансляции", owner.optString("link"));
                       }
                   });
               }


               // Playback starts only once the stream data has arrived, since the URI comes from
               // it.
               mVideoView.setVideoURI(uri);
               mVideoView.start();
           }

            @Override
            public void error(String message) {
                Lv.alert(message);
            }
        });

        // The chat is joined right away on the shared websocket.
        chat = new Chat(Lv.getWs(), streamAlias);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVideoView.stopPlayback();
        chat.leave();

    }


    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, when the URI may not be set yet; the start call
        // in the request callback covers that first run.
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        chat.leave();
        mVideoView.pause();
    }

}
