/*
 * On any playback error, swaps the failed VideoView for the still image and shows a fixed error
 * text.
 */
package app.model;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener{
    public VideoErrorListener(VideoView videoView,ImageView imageView,TextView videoError){
        this.videoView=videoView;
        this.imageView=imageView;
        this.videoError=videoError;
    }

    @Override public final boolean onError(MediaPlayer ignoredPlayer,int ignoredWhat,int ignoredExtra){
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        videoError.setText("Видео-пример не воспроизвёлся на этом устройстве");
        videoError.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // OnCompletionListener.
        return true;}

    public final VideoView videoView;
    public final ImageView imageView;
    public final TextView videoError;
}
