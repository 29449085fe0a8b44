package app.model;

import android.media.MediaPlayer;

import ru.dorsaza.app.MainActivity;

public final class SilentVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;

    public SilentVideoPreparedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0.0F, 0.0F);
        // Clears the background (color 0 is transparent) so the video surface shows through.
        // Playback loops muted.
        activity.resultVideo.setBackgroundColor(0);
        activity.statusText.setText("Ролик готов · без звука · сохранён в историю");
        activity.resultVideo.start();
    }
}
