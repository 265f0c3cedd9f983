/*
 * Stand-in for the encrypted-video player library, which no registry serves. It decrypts nothing:
 * it shows the title and plays the file in Android's own VideoView.
 */
package com.cocomeng.videoencryptedplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

public class EncryptedVideo extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("title"));
        layout.addView(title);
        VideoView video = new VideoView(this);
        video.setMediaController(new MediaController(this));
        video.setVideoPath(getIntent().getStringExtra("mediaUrl"));
        layout.addView(video);
        setContentView(layout);
        video.start();
    }
}
