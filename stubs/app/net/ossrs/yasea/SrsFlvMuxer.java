/*
 * Stand-in for yasea's RTMP FLV muxer, which can't be had here: it keeps the publish address
 * and the frame size and counts the frames it is given, and sends nothing.
 */
package net.ossrs.yasea;

public class SrsFlvMuxer {

    public String url = null;
    public int width = 0;
    public int height = 0;
    public volatile int videoFrames = 0;
    public volatile int audioFrames = 0;
    public volatile boolean publishing = false;

    public void start(String rtmpUrl) {
        url = rtmpUrl;
        publishing = true;
    }

    void setVideoResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void writeVideo() {
        if (publishing) videoFrames++;
    }

    void writeAudio() {
        if (publishing) audioFrames++;
    }

    public void stop() {
        publishing = false;
    }
}
