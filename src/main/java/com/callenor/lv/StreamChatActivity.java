/*
 * Builds a live-stream screen that shows chat messages and tears down the capture and streaming
 * pipeline. onSetContentView wires the chat widgets. Incoming messages go through drawChatMess,
 * which appends a row and tracks it in poolMessages. hideLastMess and messRemove then fade out the
 * oldest rows so that at most four stay live, and MyAnimationListener detaches each faded row. A
 * swipe on a row removes it at once. The stop* methods release the microphone, encoder, camera and
 * muxers, and stopAll also leaves the chat.
 */
package com.callenor.lv;

import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ossrs.yasea.SrsEncoder;
import net.ossrs.yasea.SrsFlvMuxer;
import net.ossrs.yasea.SrsMp4Muxer;

import org.json.JSONObject;

import utils.UrlImageParser;

public class StreamChatActivity extends LvActivity {
    LinearLayout.LayoutParams lpInner;
    LayoutInflater ltInflater;
    LinearLayout messItemInner;
    ScrollView scrollViewChat = null;
    LinearLayout layoutChat = null;

    Boolean isOwner = false;
    Boolean isStreamer = false;

    /**
     * Rows that are fading out, keyed by the view id that drawChatMess generated;
     * MyAnimationListener removes each entry when its fade ends.
     */
    public final Map<Integer, View> poolToRemoveMessages = new HashMap<>();
    /**
     * Live chat rows in arrival order, oldest at index 0, which is the row messRemove takes.
     */
    public final ArrayList<View> poolMessages = new ArrayList<>(0);

    protected Chat chat = null;

    protected String permCamera = "android.permission.CAMERA";
    protected String permAudio = "android.permission.RECORD_AUDIO";

    protected int REQUEST_CAMERA = 1;

    // video
    protected int rtmpOutputWidth = 0;
    protected int rtmpOutputHeight = 0;
    protected String rtmpUrl = "rtmp://stream.example:1936/live-dev/stream?session_id=SESSION_ID&server_id=stream.example";

    String streamAlias = "";

    protected Button btnMessageSend = null;
    protected EditText txtMessageInput = null;
    protected ImageView imageChatInputOpen = null;
    protected ToggleButton messagesShow = null;
    protected ImageView imageProgressRotate = null;
    protected RelativeLayout layoutChatContainer = null;

    protected ImageButton iBtnchatInputClose = null;

    /**
     * Counts how many messages drawChatMess has drawn.
     */
    private Integer messIndex = 0;

    /*-----------------  start Video record ----------*/

    // Yasea
    protected SrsFlvMuxer flvMuxer = null; // Rtmp muxer
    protected SrsMp4Muxer mp4Muxer = null; // Mp4 muxer
    protected SrsEncoder mEncoder = null; // Encoder object


    protected Camera mCamera = null;

    protected boolean aloop = false;
    protected Thread aworker = null;
    protected AudioRecord mic = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the subclass has set a layout containing these ids; only messagesShow is
     * null-checked, so a missing view among the others fails at setOnClickListener.
     */
    protected void onSetContentView() {

        scrollViewChat = (ScrollView)findViewById(R.id.scrollViewChat);
        layoutChat = (LinearLayout)findViewById(R.id.scrollViewChatInner);
        btnMessageSend = (Button)findViewById(R.id.messageSend);
        txtMessageInput = (EditText)findViewById(R.id.messageInput);
        imageChatInputOpen = (ImageView)findViewById(R.id.chatInputOpen);
        messagesShow = (ToggleButton)findViewById(R.id.messagesShow);
        layoutChatContainer = (RelativeLayout)findViewById(R.id.chatContainer);
        iBtnchatInputClose = (ImageButton)findViewById(R.id.chatInputClose);

        btnMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatSend();
            }
        });

        txtMessageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action_id, KeyEvent event) {
                // Returning true below consumes every editor action, but only the Done action
                // sends.
                if (EditorInfo.IME_ACTION_DONE == action_id) {
                    chatSend();
                }

                return true;
            }
        });

        imageChatInputOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layoutChatContainer.setVisibility(View.VISIBLE);
                txtMessageInput.requestFocus();
                keyboardOpen(txtMessageInput);
            }
        });

        if (messagesShow != null) {
            messagesShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the toggle is checked the message list is hidden, and when it is
                    // unchecked the list is shown.
                    if (messagesShow.isChecked()) {
                        layoutChat.setVisibility(View.GONE);
                    } else {
                        layoutChat.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        iBtnchatInputClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatClose();
            }
        });
    }

    /**
     * Does nothing but log an error when layoutChat was never found. The body is the message's
     * textWithSmiles, or its text when that is empty or missing, rendered as HTML with
     * UrlImageParser loading any images.
     */
    public void drawChatMess(JSONObject mess) {

        if (layoutChat != null) {
            LinearLayout messItem = new LinearLayout(this);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 10, 0, 10);

            // The generated id is the key that the swipe handler and poolToRemoveMessages use to
            // find this row again.
            int viewId = View.generateViewId();
            messItem.setId(viewId);
            Lv.log("Draw id: " + viewId);
            //mess Item
            ltInflater = getLayoutInflater();
            // ltInflater is kept in a field because openUser reuses it to inflate the popup.
            messItemInner = (LinearLayout) ltInflater.inflate(R.layout.block_chat_item, null, false);
            lpInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            ImageView avatar = (ImageView) messItemInner.findViewWithTag("avatar");
            TextView nicknameView = (TextView) messItemInner.findViewWithTag("nickname");
            TextView text = (TextView) messItemInner.findViewWithTag("mess");

            String messText = mess.optString("textWithSmiles");

            if (messText == null || messText.isEmpty()) {
                messText = mess.optString("text");
            }

            Spanned spanned = Html.fromHtml(messText, new UrlImageParser(text, this), null);
            text.setText(spanned);

            //Start mess owner info
            JSONObject ownerJs = mess.optJSONObject("owner");
            // When there is no owner object the row keeps the layout's default name and avatar and
            // gets no avatar click handler.
            if (ownerJs != null) {
                JSONObject ownerInfo = ownerJs.optJSONObject("info");

                if (ownerInfo != null && !ownerInfo.isNull("avatar")) {
                    new UrlImageParser(avatar, this).LoadImage(ownerInfo.optString("avatar"));
                }

                String nickname = null;
                if (ownerInfo != null) {
                    nickname = ownerInfo.optString("nickname");
                }
                // An empty or missing nickname falls back to a fixed name, and the avatar is
                // hidden.
                if (nickname == null || nickname.length() == 0) {
                    nickname = "Валера";
                    avatar.setVisibility(View.GONE);
                }
                nicknameView.setText(nickname);

                /*------- Events --------------*/
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openUser(mess);
                    }
                });
            }
            //end mess owner info
            messItem.addView(messItemInner);
            layoutChat.addView(messItem, layoutParams);
            poolMessages.add(messItem);
            // The scroll is posted so that it runs after the new row has been laid out.
            scrollChat();

            messItem.setOnTouchListener(new View.OnTouchListener() {
                private int countMove = 0;
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // Counts ACTION_MOVE events between down and up to tell a swipe from a tap.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            countMove = 0; // reset
                            break;
                        case MotionEvent.ACTION_MOVE:
                            countMove++; // count
                            break;
                        case MotionEvent.ACTION_UP:
                            Lv.log(countMove);
                            // a swipe removes the message right away
                            if (countMove > 3) {
                                for (int i = 0; i < poolMessages.size(); i++) {
                                    Lv.log(i);
                                    View poolMess = poolMessages.get(i);
                                    if (poolMess.getId() == v.getId()) {
                                        Lv.log("Remove: " + v.getId());
                                        poolMessages.remove(i);
                                        v.clearAnimation();
                                        layoutChat.removeView(v);
                                        break;
                                    }
                                }

                                View removingMess = poolToRemoveMessages.get(v.getId());
                                if (removingMess != null) {
                                    removingMess.clearAnimation();
                                }
                            }

                            break;
                    }

                    return true;
                }
            });

            // Trimming runs after the new row is added, so the fifth message pushes out the first.
            hideLastMess();

            messIndex = messIndex + 1;

        } else {
            Lv.error("layoutChat not found");
        }
    }

    /**
     * Only reached from an avatar click, which drawChatMess registers only when the message has an
     * owner object, so ownerJs is non-null here.
     */
    void openUser(JSONObject mess) {
        JSONObject ownerJs = mess.optJSONObject("owner");

        LinearLayout userView = (LinearLayout) ltInflater.inflate(R.layout.block_user_popup, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(userView);

        TextView nicknameView = (TextView)userView.findViewWithTag("nickname");
        ImageView avatarView = (ImageView)userView.findViewWithTag("avatar");
        ImageView banView = (ImageView)userView.findViewWithTag("ban");
        Button closeView = (Button)userView.findViewWithTag("close");

        JSONObject ownerInfo = ownerJs.optJSONObject("info");

        String nickname = "";
        if (ownerInfo != null) {
            nickname = ownerInfo.optString("nickname");
        }

        if(ownerInfo != null && !ownerInfo.isNull("avatar")) {
            new UrlImageParser(avatarView, this).LoadImage(ownerInfo.optString("avatar"));
        }

        nicknameView.setText(nickname);

        // The dialog is shown before the button handlers are attached because they need the dialog
        // to dismiss it.
        final AlertDialog dlg = builder.show();

        banView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the whole message to chat.ban and then closes the popup.
                chat.ban(mess);
                dlg.dismiss();
            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
    }

    /**
     * Sets the viewer-count button to the count field of the data, or to an empty string when that
     * field is missing.
     */
    public void updateStat(JSONObject data) {
        Button vcount = (Button)findViewById(R.id.viewer_count);
        vcount.setText(data.optString("count"));
    }

    public void scrollChat() {
        scrollViewChat.post(new Runnable() {
            @Override
            public void run() {
                scrollViewChat.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * When chat is null the input stays open with its text kept.
     */
    protected void chatSend() {
        if (chat != null) {
            String mess = txtMessageInput.getText().toString();
            chat.sendMess(mess);
            chatClose();
        }
    }

    /**
     * Hides the keyboard and input panel and clears the typed text, whether or not anything was
     * sent.
     */
    protected void chatClose() {
        keyboardClose();
        layoutChatContainer.setVisibility(View.GONE);
        txtMessageInput.clearFocus();
        txtMessageInput.setText("");
    }

    /**
     * With more than four live rows the oldest starts fading. When more than two rows are already
     * fading, their animations are cleared first.
     */
    public void hideLastMess() {

        // mess count
        int count = poolMessages.size();
        int countRemoved = poolToRemoveMessages.size();
        Lv.log("Count mess: " +count+ ", Count removed: " + countRemoved);

        // Each draw adds one row and removes at most one, so the live count settles at four.
        if (count > 4) {//show last 4
            if (countRemoved > 2) {
                Lv.log("Clear pool");
                cleanPoolToRemove();
            }

            messRemove();
        }
    }

    private void cleanPoolToRemove() {
        for (Map.Entry<Integer, View> entry : poolToRemoveMessages.entrySet()) {
            View mess = entry.getValue();
            if (mess != null) {
                mess.clearAnimation();
            }
        }
    }

    /**
     * Only called when poolMessages holds more than four rows, so index 0 exists.
     */
    public void messRemove() {

        int index = 0;
        View child = poolMessages.get(index);
        Lv.log("remove last mess");

        if (child != null) {
            // The cyan background marks a row that is waiting to fade out; onAnimationEnd turns it
            // green just before removing it.
            View mess = child.findViewWithTag("chatItemHolder");
            mess.setBackgroundColor(Color.CYAN);
            poolMessages.remove(index);

            // Waits one second and then fades for one second. Fill-after keeps the row invisible
            // until onAnimationEnd removes it from the layout.
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(1000);
            animation.setFillAfter(true);
            animation.setStartOffset(1000);
            MyAnimationListener animationListener = new MyAnimationListener();
            animationListener.setView(child);
            animation.setAnimationListener(animationListener);
            child.startAnimation(animation);

            poolToRemoveMessages.put(child.getId(), child);
        } else {
            Lv.error("Can't get view index: " + index);
        }
    }
    /**
     * Holds the fading row so that onAnimationEnd can remove it from layoutChat and
     * poolToRemoveMessages.
     */
    class  MyAnimationListener implements Animation.AnimationListener {
        View view;
        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Lv.log("Remove mess: " + view.getId());
            View mess = view.findViewWithTag("chatItemHolder");
            mess.setBackgroundColor(Color.GREEN);
            layoutChat.removeView(view);
            poolToRemoveMessages.remove(view.getId());
        }
    }

    /*-----------------  start Video record ----------*/

    protected void stopEncoder() {
        // Audio is stopped first, then the encoder, and then the camera's preview callback is
        // detached.
        stopAudio();

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder = null;
        }

        cameraUnbindCallbacks();
    }

    protected void stopFlvMuxer() {
        if (flvMuxer != null) {
            flvMuxer.stop();
            flvMuxer = null;
        }
    }

    protected void stopMp4Muxer() {
        if (mp4Muxer != null) {
            mp4Muxer.stop();
            mp4Muxer = null;
        }
    }

    protected void stopAudio() {
        // aloop is cleared before the worker is interrupted and joined, so the join waits for the
        // audio thread to finish.
        aloop = false;
        if (aworker != null) {
            Lv.log("stop audio worker thread");
            aworker.interrupt();
            try {
                aworker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                aworker.interrupt();
            }
            aworker = null;
        }
        if (mic != null) {
            // The position listener is removed before the recorder is stopped and released.
            mic.setRecordPositionUpdateListener(null);
            mic.stop();
            mic.release();
            mic = null;
        }
    }

    protected void stopCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        cameraUnbindCallbacks();
    }

    protected void cameraUnbindCallbacks() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
        }
    }

    protected void stopAll() {

        // The encoder is stopped before the camera is released, and both before the muxers; the
        // chat is left last.
        stopEncoder();
        stopCamera();
        stopFlvMuxer();
        stopMp4Muxer();

        if (chat != null) {
            chat.leave();
        }
    }


    /*----------------  end Video record -------------*/

    protected static int[] getWHByStride(int w, int h, int strideX, int strideY)
    {
        // Returns w and h unchanged when they are already multiples of strideX and strideY.
        // Otherwise it searches downward for a smaller size with the same ratio. For example,
        // w=100, h=50, strideX=16 and strideY=8 give a ratio of 0.5, and i=96 yields 96x48. A zero
        // stride throws ArithmeticException.
        float ratio = (float)h / (float)w;

        int res[] = new int[]{0,0};

        if (w % strideX == 0 && h % strideY == 0) {

            res[0] = w;
            res[1] = h;

            return res;
        }

        // Tests widths from w down to 1. When no width fits both strides the result stays {0,0}.
        for (int i = w;i >  0; i--) {

            if (i % strideX != 0) {
                continue;
            }

            // The height test is a float remainder, so it matches only when i * ratio lands
            // exactly on a multiple of strideY.
            if (i * ratio % strideY != 0) {
                continue;
            }

            Lv.log("Corrent out rtmp frame size: " + i + "x" + (int)(i * ratio));

            res[0] = i;
            res[1] = (int)(i * ratio);

            return res;
        }

        return res;
    }
}
