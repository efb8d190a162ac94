/*
 * Builds the whole screen in code, with no layout resource: a VideoView becomes the content view,
 * gets a MediaController for the user's controls, and starts as soon as its URI is set from the
 * extra.
 */
package fsi.filmigratis.net.Activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the URL of the "playLink" extra.
 */
public class Player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setMediaController(new MediaController(this));
        video.setVideoURI(Uri.parse(getIntent().getStringExtra("playLink")));
        video.start();
    }
}
