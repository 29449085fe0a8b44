/*
 * Runnable that applies one UI update to MainActivity, chosen by mode: scroll the template strip
 * to an x offset, report a failed photo or reference load, or show progress. Modes 1 and 2 read
 * value as a load sequence number.
 */
package app.model;

import android.widget.Toast;

import ru.dorsaza.app.MainActivity;

public final class MainUpdateRunnable implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final int value;

    public MainUpdateRunnable(MainActivity activity, int value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            activity.templateScroll.scrollTo(value, 0);
            break;
        case 1:
            // The failure is reported only if the counter has not moved on; with value 3 while
            // loadSequence is 4, it belongs to an older load and is dropped silently.
            if (value == activity.loadSequence) {
                activity.statusText.setText("Не удалось открыть фото");
                Toast.makeText(activity, "Не удалось открыть фото", Toast.LENGTH_LONG).show();
            }
            break;
        case 2:
            // The same staleness check, against referenceLoadSequence.
            if (value == activity.referenceLoadSequence) {
                activity.statusText.setText("Не удалось открыть образец");
                Toast.makeText(activity, "Не удалось открыть образец", Toast.LENGTH_LONG).show();
            }
            break;
        default:
            // Mode 3 and above land here, with value as the progress amount.
            activity.progressBar.setProgress(value);
            activity.statusText.setText("Монтаж идёт · добавляем движение и магию...");
            break;
        }
    }
}
