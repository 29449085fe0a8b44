/*
 * When the dialog shows, sets up its VideoView. It attaches a MediaController anchored to the
 * view, plus prepared, info and error listeners that share the placeholder image and status text.
 * It then posts a MediaLoadTask mode 2 for the video resource.
 */
package app.model;

import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import ru.dorsaza.app.MainActivity;

public final class VideoDialogShowListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final VideoView videoView;
    public final ImageView imageView;

    public final TextView statusView;
    public final int videoResource;

    public VideoDialogShowListener(MainActivity activity, VideoView videoView, ImageView imageView, TextView statusView, int videoResource) {
        this.activity = activity;
        this.videoView = videoView;
        this.imageView = imageView;
        this.statusView = statusView;
        this.videoResource = videoResource;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        MediaController controller = new MediaController(activity);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new VideoPreparedListener(videoView, imageView, statusView));
        videoView.setOnInfoListener(new VideoInfoListener(imageView, statusView));
        videoView.setOnErrorListener(new VideoErrorListener(videoView, imageView, statusView));
        // The task is posted to the view's queue, so loading runs after onShow returns, with all
        // three listeners already attached.
        videoView.post(new MediaLoadTask(activity, videoView, videoResource, 2));
    }
}
