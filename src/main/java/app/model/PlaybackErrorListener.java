/*
 * Handles a MediaPlayer error for a result video. If retry is allowed and the file is still the
 * activity's outputFile, it shows a status and posts a VideoAction mode 0 replay after 450 ms.
 * Otherwise it reports that the video was saved but the built-in player can't show it.
 */
package app.model;

import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.File;

import ru.dorsaza.app.MainActivity;

public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final MainActivity activity;
    public final boolean retryOnError;
    public final File file;

    public PlaybackErrorListener(MainActivity activity, boolean retryOnError, File file) {
        this.activity = activity;
        this.retryOnError = retryOnError;
        this.file = file;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryOnError) {
            // Skips the replay when outputFile has since changed to another result.
            if (file.equals(activity.outputFile)) {
                activity.statusText.setText("Ролик готов · запускаем просмотр...");
                activity.resultVideo.postDelayed(new VideoAction(activity, file, 0), 450L);
                return true;
            }
        }

        activity.statusText.setText("Ролик сохранён, но встроенный плеер не поддержал его формат");
        Toast.makeText(activity, "Ролик сохранён в истории — его можно сохранить или отправить", Toast.LENGTH_LONG).show();
        // Returning true marks the error as handled, so the player does not go on to its
        // completion callback.
        return true;
    }
}
