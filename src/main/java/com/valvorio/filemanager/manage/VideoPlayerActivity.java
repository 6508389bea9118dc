/*
 * Plays the video at AppGlobals.videoPath in a VideoView with standard media controls, starting at
 * once, and closes with a slide-out animation on back.
 */
package com.valvorio.filemanager.manage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.valvorio.filemanager.AppGlobals;
import com.valvorio.filemanager.R;

/**
 * Plays the video file at AppGlobals.videoPath.
 */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        VideoView videoView = (VideoView) findViewById(R.id.videoView1);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(AppGlobals.videoPath);
        // VideoView defers the start until the video is prepared, so calling it right after
        // setVideoPath is enough.
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.tr_from_left_to_right_2, R.anim.fade_out_500);
    }
}
