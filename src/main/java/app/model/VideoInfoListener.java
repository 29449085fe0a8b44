/*
 * Watches a video's info events and hides the placeholder image and status text once the first
 * video frame is rendered.
 */
package app.model;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final ImageView imageView;

    public final TextView statusView;

    public VideoInfoListener(ImageView imageView, TextView statusView) {
        this.imageView = imageView;
        this.statusView = statusView;
    }

    @Override
    public final boolean onInfo(MediaPlayer p, int what, int extra) {
        // first video frame rendered: hide the placeholder and status
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // INVISIBLE keeps the image's layout space, while GONE removes the status view from
            // layout entirely.
            imageView.setVisibility(View.INVISIBLE);
            statusView.setVisibility(View.GONE);
        }

        // Returning false reports the event as not handled.
        return false;
    }
}
