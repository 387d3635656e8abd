/*
 * Drives the chat and broadcast screens end to end against the local site. Other users go live or
 * join over HTTP and Peer sockets, while the app signs in and opens player or broadcast screens.
 * The viewers and messages helpers wait on what the screen shows, the viewer count button and the
 * chat list's child count, so assertions run only after socket frames have been drawn.
 */
package com.callenor.lv;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.ossrs.yasea.SrsEncoder;
import net.ossrs.yasea.SrsFlvMuxer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import utils.UrlImageParser;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    private void viewers(final StreamChatActivity screen, final String count) throws Exception {
        waitFor(count + " viewers", new Cond() {
            boolean ok() {
                return ((Button) screen.findViewById(R.id.viewer_count)).getText().toString().equals(count);
            }
        });
    }

    private void messages(final StreamChatActivity screen, final int count) throws Exception {
        waitFor(count + " messages", new Cond() {
            boolean ok() {
                return screen.layoutChat.getChildCount() == count;
            }
        });
    }

    @Test
    public void playerShowsStreamOwnerAndOwnersPage() throws Exception {
        // The owner goes live outside the app, so only the viewer's side runs through the app
        // under test.
        JSONObject stream = goLive("anna");
        signIn("boris");
        final PlayerActivity player = player("anna");
        final IjkVideoView video = (IjkVideoView) player.findViewById(R.id.video_view);
        final ImageView avatar = (ImageView) player.findViewById(R.id.ownerAvatar);
        waitFor("playback and avatar", new Cond() {
            boolean ok() {
                // Compared by identity: the avatar must show the very drawable cached under the
                // owner's image address.
                return video.player.state.equals("playing")
                        && avatar.getDrawable() == UrlImageParser.mDrawableCache.get(site.base + "/img/anna.png");
            }
        });
        assertEquals(stream.getJSONObject("rtmp").getString("uri"), video.player.uri.toString());
        assertEquals(stream.getString("name"), player.getSupportActionBar().getTitle());

        avatar.performClick();
        WebView page = (WebView) dialog().findViewById(R.id.wwwholder);
        assertEquals(site.base + "/user/anna", shadowOf(page).getLastLoadedUrl());

        // An alias with no live stream ends in an alert rather than playback.
        player("nobody");
        assertEquals("Трансляция не найдена", alert());
    }

    @Test
    public void chatDrawsSendsAndHandlesMessages() throws Exception {
        goLive("anna");
        signIn("boris");
        PlayerActivity player = player("anna");
        // The app's own connection counts as the first viewer.
        viewers(player, "1");
        Peer vera = new Peer(session("vera").getString("session"));
        // The join is sent only after the server's authorized frame, so it goes out on an
        // authorized connection.
        vera.await("authorized");
        vera.send("join", new JSONObject().put("room", "anna"));
        viewers(player, "2");

        // The ':)' shows as a single ImageSpan, while the text still starts with the words.
        vera.send("chat", new JSONObject().put("room", "anna").put("text", "привет :)"));
        vera.await("message");
        messages(player, 1);
        View item = player.layoutChat.getChildAt(0);
        assertEquals("Вера", ((TextView) item.findViewWithTag("nickname")).getText().toString());
        Spanned text = (Spanned) ((TextView) item.findViewWithTag("mess")).getText();
        assertTrue(text.toString().startsWith("привет"));
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);

        player.imageChatInputOpen.performClick();
        assertEquals(View.VISIBLE, player.layoutChatContainer.getVisibility());
        player.txtMessageInput.setText("раз");
        // Sending with the button also closes the input container; sending from the keyboard's
        // Done action is checked next.
        player.btnMessageSend.performClick();
        assertEquals("раз", vera.await("message").getString("text"));
        assertEquals(View.GONE, player.layoutChatContainer.getVisibility());
        player.txtMessageInput.setText("два");
        player.txtMessageInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("два", vera.await("message").getString("text"));
        player.imageChatInputOpen.performClick();
        player.iBtnchatInputClose.performClick();
        assertEquals(View.GONE, player.layoutChatContainer.getVisibility());

        player.messagesShow.performClick();
        assertEquals(View.GONE, player.layoutChat.getVisibility());
        player.messagesShow.performClick();
        assertEquals(View.VISIBLE, player.layoutChat.getVisibility());

        // more than 4: the oldest fades, the last 4 stay
        vera.send("chat", new JSONObject().put("room", "anna").put("text", "три"));
        vera.send("chat", new JSONObject().put("room", "anna").put("text", "четыре"));
        // With five drawn, the pool keeps four. The first child is still the first message but is
        // animating out, and the list sits at the bottom: scrollY equals content height minus
        // viewport height.
        messages(player, 5);
        assertEquals(4, player.poolMessages.size());
        assertTrue(player.layoutChat.getChildAt(0).getAnimation() != null);
        assertEquals(item.getId(), player.layoutChat.getChildAt(0).getId());
        assertEquals(player.layoutChat.getHeight() - player.scrollViewChat.getHeight(), player.scrollViewChat.getScrollY());

        // a swipe removes one
        View last = player.layoutChat.getChildAt(4);
        // The swipe starts at the right edge, moves left 20 px per step down to x - 60, and lifts
        // at x - 80. One child and one pool entry go: 5 to 4 and 4 to 3.
        int x = last.getWidth() - 1;
        long t = SystemClock.uptimeMillis();
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        for (int i = 0; i < 4; i++) last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - i * 20, 1, 0));
        last.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 80, 1, 0));
        assertEquals(4, player.layoutChat.getChildCount());
        assertEquals(3, player.poolMessages.size());

        // An unknown mess type goes straight to the handler, and the test carries on, so it must
        // not throw.
        player.chat.onMessage(new JSONObject().put("mess", "somethingNew"));
        // A message of only whitespace is refused with an alert instead of being sent.
        player.txtMessageInput.setText(" ");
        player.btnMessageSend.performClick();
        assertEquals("Пустое сообщение", alert());

        // a name that only the owner's info holds
        int count = player.layoutChat.getChildCount();
        // Built here with no top-level name, only owner.info, yet it must still show that nickname
        // and an avatar.
        player.chat.onMessage(new JSONObject().put("mess", "message").put("response", new JSONObject().put("text", "гость")
                .put("owner", new JSONObject().put("info", new JSONObject().put("uid", "vera").put("nickname", "Вера")))));
        messages(player, count + 1);
        View guest = player.layoutChat.getChildAt(count);
        assertEquals("Вера", ((TextView) guest.findViewWithTag("nickname")).getText().toString());
        assertEquals(View.VISIBLE, guest.findViewWithTag("avatar").getVisibility());

        // a screen opened again holds none of the first one's messages
        assertTrue(player("anna").poolMessages.isEmpty());

        // Closing the peer brings the count back to the app's one connection.
        vera.close();
        viewers(player, "1");
    }

    @Test
    public void chatPingsAndReconnectsWithOneTimer() throws Exception {
        goLive("anna");
        signIn("boris");
        final PlayerActivity player = player("anna");
        viewers(player, "1");
        // The player's chat socket; its private ping timer is read by reflection so it can be
        // compared after the reconnect.
        final Ws ws = player.chat.ws;
        final Timer first = (Timer) field(ws, "timerPing");
        ((TimerTask) field(ws, "timerTaskPing")).run();
        // The ping task is run directly instead of waiting for its schedule. The site counts both
        // the app's ping and the app's answer to its own ping.
        waitFor("the app's ping and its answer to the server's", new Cond() {
            boolean ok() {
                return site.pings > 0 && site.pongs > 0;
            }
        });

        ((Button) player.findViewById(R.id.viewer_count)).setText("");
        // The count is blanked first, so seeing 1 again shows the reconnected socket rejoined.
        site.dropSockets();
        waitFor("reconnect", new Cond() {
            boolean ok() throws Exception {
                // Advancing the looper 200 ms per round lets delayed reconnect callbacks fire.
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return ((Button) player.findViewById(R.id.viewer_count)).getText().toString().equals("1");
            }
        });
        assertTrue(field(ws, "timerPing") != first);
        try {
            // Timer.schedule throws IllegalStateException once a timer is cancelled, so this shows
            // the old timer was stopped, not just replaced.
            first.schedule(new TimerTask() {
                public void run() { }
            }, 1000);
            fail("the first ping timer still runs");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void ownerBansFromTheUserPopup() throws Exception {
        goLive("anna");
        signIn("boris");
        PlayerActivity viewer = player("anna");
        viewers(viewer, "1");
        // Signing in again switches the app's global user to the owner, while the first player
        // stays open as the viewer's.
        signIn("anna");
        PlayerActivity owner = player("anna");
        viewers(owner, "2");

        viewer.txtMessageInput.setText("привет");
        viewer.btnMessageSend.performClick();
        messages(owner, 1);
        // The avatar on the viewer's message opens the user popup, an alert dialog that holds the
        // card.
        owner.layoutChat.getChildAt(0).findViewWithTag("avatar").performClick();
        Dialog popup = dialog();
        View card = popup.getWindow().getDecorView();
        assertEquals("Борис", ((TextView) card.findViewWithTag("nickname")).getText().toString());
        // Banning shows an alert and drops the viewer from the room, leaving the owner alone.
        card.findViewWithTag("ban").performClick();
        assertEquals("Вы забанены", alert());
        viewers(owner, "1");
    }

    @Test
    public void broadcastPublishesCameraAndMicrophoneAndJoinsItsRoom() throws Exception {
        signIn("anna");
        // Permissions are granted up front, so onCreate starts the stream at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity main = open(MainActivity.class);
        main.startMyStream.performClick();
        // Built from the intent that MainActivity started.
        ActivityController<StreamActivity> controller = Robolectric.buildActivity(StreamActivity.class, started()).setup();
        final StreamActivity screen = controller.get();
        // The broadcaster's own chat connection counts as the one viewer, and the alias equals the
        // signed-in login.
        viewers(screen, "1");
        assertEquals(Lv.stream.getString("name"), screen.getSupportActionBar().getTitle());
        assertEquals("anna", screen.streamAlias);

        final SrsFlvMuxer muxer = screen.flvMuxer;
        SrsEncoder encoder = screen.mEncoder;
        Camera camera = screen.mCamera;
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(Lv.stream.getJSONObject("rtmp").getString("uri"), muxer.url);
        // bandwidthFull is unset, so half the preview size is expected; this holds only when those
        // halves are already multiples of 16.
        assertEquals(size.width / 2, muxer.width);
        assertEquals(size.height / 2, muxer.height);
        assertTrue(shadowOf(camera).isPreviewing());
        // A frame of width * height * 3 / 2 bytes, the size of one YUV 4:2:0 preview frame, yields
        // exactly one video frame.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertEquals(1, muxer.videoFrames);
        waitFor("microphone", new Cond() {
            boolean ok() {
                return muxer.audioFrames > 0;
            }
        });

        Ws ws = screen.chat.ws;
        // The encoder, muxer, camera and socket were taken beforehand, because pausing runs
        // stopAll and clears the screen's fields.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(screen.mCamera);
        assertNull(screen.mic);
        assertFalse(encoder.running || muxer.publishing || ws.opened);

        // With the setting at "1", the full preview width is sent. The wait covers the
        // asynchronous stream request that comes before startCamera.
        Lv.putSetting("bandwidthFull", "1");
        final StreamActivity full = open(StreamActivity.class);
        waitFor("full size stream", new Cond() {
            boolean ok() {
                return full.flvMuxer != null;
            }
        });
        assertEquals(size.width, full.flvMuxer.width);

        // Only the camera is denied, and the result is fed in by hand with one denial to reach the
        // alert path.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        StreamActivity refused = open(StreamActivity.class);
        refused.onRequestPermissionsResult(refused.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(alert().startsWith("Нет доступа к камере и микрофону"));
        assertNull(refused.mCamera);
    }
}
