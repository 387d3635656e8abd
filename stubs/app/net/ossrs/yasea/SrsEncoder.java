/*
 * Stand-in for yasea's audio and video encoder, which can't be had here: it keeps the output
 * frame size, counts the camera frames and microphone bytes it is given and hands each on to
 * the muxer, and encodes nothing.
 */
package net.ossrs.yasea;

public class SrsEncoder {

    private final SrsFlvMuxer flvMuxer;
    public int width = 0;
    public int height = 0;
    public volatile int videoFrames = 0;
    public volatile long audioBytes = 0;
    public volatile boolean running = false;

    public SrsEncoder(SrsFlvMuxer flvMuxer) {
        this.flvMuxer = flvMuxer;
    }

    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void start() {
        running = true;
        flvMuxer.setVideoResolution(width, height);
    }

    public void onGetYuvFrame(byte[] data) {
        if (running) {
            videoFrames++;
            flvMuxer.writeVideo();
        }
    }

    public void onGetPcmFrame(byte[] data, int size) {
        if (running) {
            audioBytes += size;
            flvMuxer.writeAudio();
        }
    }

    public void stop() {
        running = false;
    }
}
