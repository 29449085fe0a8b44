package app.model;

import android.media.MediaPlayer;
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
        // 3: first video frame rendered, hide the placeholder and status
        if (what == 3) {
            // Invisible keeps the placeholder's layout space, while the status is removed
            // entirely. Returning false leaves all info events unhandled.
            imageView.setVisibility(4);
            statusView.setVisibility(8);
        }

        return false;
    }
}
