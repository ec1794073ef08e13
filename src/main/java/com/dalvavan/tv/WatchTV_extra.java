/*
 * Full-screen player that reads the stream address from the launching intent and plays it in a
 * VideoView, with a MediaController for pause and seek.
 */
package com.dalvavan.tv;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the channel's stream, the extra "stream", full screen. */
public class WatchTV_extra extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.watch_tv);
        VideoView video = (VideoView) findViewById(R.id.video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("stream")));
        // Playback begins at once, without waiting for the user.
        video.start();
    }
}
