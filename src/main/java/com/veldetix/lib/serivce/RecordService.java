/*
 * Records the screen and the microphone into an mp4, as a bound service. A client binds, gets the
 * service through RecordBinder, hands it a MediaProjection with setMediaProject, then calls
 * startRecord and later stopRecord; getFileName gives the path of the last recording started.
 * startRecord prepares a MediaRecorder whose input surface becomes the target of a virtual display
 * that mirrors the screen. The running flag turns a start while recording, or a stop while idle,
 * into an immediate return.
 */
package com.veldetix.lib.serivce;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;

/**
 * Bound service that records the screen (through the MediaProjection given by the activity) and
 * the microphone into an mp4 under the app's files directory.
 */
public class RecordService extends Service {

    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private boolean running;
    private String mFileName;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    /**
     * startRecord uses the projection directly and stopRecord stops and clears it, so a projection
     * must be set before each recording.
     */
    public void setMediaProject(MediaProjection projection) {
        mediaProjection = projection;
    }

    public String getFileName() {
        return mFileName;
    }

    public void startRecord() {
        if (running) {
            return;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The app-specific external directory can be null when shared storage is unavailable; the
        // internal files directory is then used.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        // The millisecond clock gives each recording its own name, record_<millis>.mp4, and the
        // path stays readable through getFileName after the stop.
        mFileName = new File(dir, "record_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();

        // The setters must be called in this order: sources, output format, file, encoders, size.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(mFileName);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setVideoSize(width, height);
        // 5 * 1024 * 1024 = 5,242,880 bits per second of video.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        mediaRecorder.setVideoFrameRate(30);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            // A failed prepare leaves running false, so stopRecord returns early and a later
            // startRecord builds a new recorder.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }

        // The recorder's surface only exists after prepare().
        virtualDisplay = mediaProjection.createVirtualDisplay("RecordService", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
        mediaRecorder.start();
        running = true;
    }

    public void stopRecord() {
        if (!running) {
            return;
        }
        // Cleared first so the early return guards any later stop. The recorder is stopped before
        // the display feeding its surface is released, and the projection goes last; it is nulled,
        // so the next recording needs a new one.
        running = false;
        mediaRecorder.stop();
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        virtualDisplay.release();
        virtualDisplay = null;
        mediaProjection.stop();
        mediaProjection = null;
    }

    /**
     * Returned from onBind so a client in the same process reaches the service instance and calls
     * its methods directly.
     */
    public class RecordBinder extends Binder {
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }
}
