/*
 * On prepare, loops the video muted, seeks to 1 ms and starts it. After 450 ms it posts a
 * BackgroundTask mode 2 with the placeholder image and status views.
 */
package app.model;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoView videoView;
    public final ImageView imageView;

    public final TextView statusView;

    public VideoPreparedListener(VideoView videoView, ImageView imageView, TextView statusView) {
        this.videoView = videoView;
        this.imageView = imageView;
        this.statusView = statusView;
    }

    @Override
    public final void onPrepared(MediaPlayer p) {
        p.setLooping(true);
        p.setVolume(0.0F, 0.0F);
        // seekTo takes milliseconds, so 1 moves just past the very start.
        videoView.seekTo(1);
        videoView.start();
        videoView.postDelayed(new BackgroundTask(videoView, imageView, statusView, 2), 450L);
    }
}
