/*
 * Starts a broadcast once camera and microphone are granted, either at once in onCreate or later
 * from the permission result. startStream asks the server for a stream through Lv.stream, and its
 * success callback reads the publish address, alias and name from Lv.stream. It then opens the
 * camera and encoder, then the microphone loop, then the chat for that alias. Preview frames and
 * microphone buffers feed the one SrsEncoder, which writes into the SrsFlvMuxer. onPause and
 * onDestroy both call the inherited stopAll, so a pause followed by destroy runs it twice.
 */
package com.callenor.lv;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceView;

import java.io.IOException;

import net.ossrs.yasea.SrsEncoder;
import net.ossrs.yasea.SrsFlvMuxer;

import utils.PermsUtils;

/**
 * Broadcasts the phone's camera and microphone to the address from the stream request and joins
 * the stream's own chat.
 */
public class StreamActivity extends StreamChatActivity {
    /**
     * Capture rate in Hz, used both for the minimum buffer size and for the AudioRecord itself.
     */
    private static final int SAMPLE_RATE = 44100;
    private SurfaceView cameraPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullScreen();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stream);
        onSetContentView();
        setToolbar();

        cameraPreview = (SurfaceView) findViewById(R.id.cameraPreview);

        // Both grants are needed. If either is missing, both are requested together, and the
        // answer arrives in onRequestPermissionsResult under REQUEST_CAMERA.
        if (ContextCompat.checkSelfPermission(this, permCamera) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permAudio) == PackageManager.PERMISSION_GRANTED) {
            startStream();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permCamera, permAudio}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA) {
            // verifyPermissions is false on an empty array and on any denial, so granting only the
            // microphone still ends in the alert.
            if (PermsUtils.verifyPermissions(grantResults)) {
                startStream();
            } else {
                Lv.alert("Нет доступа к камере и микрофону, трансляция невозможна");
            }
        }
    }

    private void startStream() {
        Lv.stream(new Lv.OnRequest() {
            @Override
            public void success() {
                rtmpUrl = Lv.stream.optJSONObject("rtmp").optString("uri");
                streamAlias = Lv.stream.optString("alias");
                self.getSupportActionBar().setTitle(Lv.stream.optString("name"));

                // startCamera creates mEncoder and startAudio captures it, so the order matters:
                // reversed, the audio thread would hold a null or earlier encoder.
                startCamera();
                startAudio();

                chat = new Chat(Lv.getWs(), streamAlias);
            }

            @Override
            public void error(String message) {
                Lv.alert(message);
            }
        });
    }

    private void startCamera() {
        mCamera = Camera.open();
        Camera.Size size = mCamera.getParameters().getPreviewSize();

        // "1" streams at the preview size, anything else at half of it
        int[] wh = "1".equals(Lv.getSetting("bandwidthFull"))
                ? getWHByStride(size.width, size.height, 16, 16)
                : getWHByStride(size.width / 2, size.height / 2, 16, 16);
        // getWHByStride rounds each side down to a multiple of 16. For example, a 640x480 preview
        // halved gives 320x240, and 400x300 gives 384x288.
        rtmpOutputWidth = wh[0];
        rtmpOutputHeight = wh[1];

        // The muxer starts on the publish address before the encoder that writes into it is
        // created and started.
        flvMuxer = new SrsFlvMuxer();
        flvMuxer.start(rtmpUrl);
        mEncoder = new SrsEncoder(flvMuxer);
        mEncoder.setOutputResolution(rtmpOutputWidth, rtmpOutputHeight);
        mEncoder.start();

        // A failed preview display is only reported; the frame callback and the preview still
        // start.
        try {
            mCamera.setPreviewDisplay(cameraPreview.getHolder());
        } catch (IOException e) {
            Lv.error(e.getMessage());
        }
        mCamera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Each preview frame goes to the encoder; frames that arrive while mEncoder is
                // null are dropped.
                if (mEncoder != null) mEncoder.onGetYuvFrame(data);
            }
        });
        mCamera.startPreview();
    }

    private void startAudio() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        mic.startRecording();

        // One buffer of the minimum size is reused for every read. Only a positive read count is
        // forwarded, so zero or error codes from read are skipped.
        final byte[] buffer = new byte[bufferSize];
        final SrsEncoder encoder = mEncoder;
        aloop = true;
        aworker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread spins until aloop is cleared; nothing else ends it.
                while (aloop) {
                    int size = mic.read(buffer, 0, buffer.length);
                    if (size > 0) encoder.onGetPcmFrame(buffer, size);
                }
            }
        });
        aworker.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAll();
    }
}
