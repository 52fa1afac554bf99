/*
 * Plays a video from a file path as soon as its view is created, and stops it when close is
 * tapped. The path must be set through setFileName before the fragment creates its view.
 */
package com.veldetix.lib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.veldetix.game.qwls.R;

/**
 * Plays the recorded video named by setFileName, which must be called before showing.
 */
public class PlayVideoDialogFragment extends DialogFragment {

    private String mFileName;
    private VideoView mVideoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_play_video, container, false);
        mVideoView = view.findViewById(R.id.play_video);
        // The path is read only here, so setFileName calls made after the view exists have no
        // effect.
        mVideoView.setVideoPath(mFileName);
        mVideoView.start();
        view.findViewById(R.id.play_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped and released before dismissing, so the video does not keep
                // playing while the dialog closes.
                mVideoView.stopPlayback();
                dismiss();
            }
        });
        return view;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }
}
