/*
 * Once the result video is prepared, sets it to loop muted, makes the view's background
 * transparent, shows a ready status and starts playback.
 */
package app.model;

import android.graphics.Color;
import android.media.MediaPlayer;

import ru.dorsaza.app.MainActivity;

public final class SilentVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;

    public SilentVideoPreparedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        // Looping and volume are set on the MediaPlayer passed in, because VideoView exposes
        // neither.
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.0F, 0.0F);
        // Clears the background so the video surface shows through. Playback loops muted.
        activity.resultVideo.setBackgroundColor(Color.TRANSPARENT);
        activity.statusText.setText("Ролик готов · без звука · сохранён в историю");
        activity.resultVideo.start();
    }
}
