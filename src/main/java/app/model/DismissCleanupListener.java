/*
 * Cleans up when a dialog is dismissed. Actions 0 and 1 both clear MainActivity's loginDialog
 * field; any other action treats the target as a VideoView and stops its playback. The target's
 * type must match the action, or the cast throws.
 */
package app.model;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.VideoView;

import ru.dorsaza.app.MainActivity;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final int action;

    public final KeyEvent.Callback target;


    public DismissCleanupListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (action) {
            case 0:
                ((MainActivity) target).loginDialog = null;
                return;
            case 1:
                ((MainActivity) target).loginDialog = null;
                return;
            default:
                VideoView videoView = (VideoView) target;
                // A null target casts without error, so this check is what prevents a
                // NullPointerException.
                if (videoView != null) {
                    videoView.stopPlayback();
                    return;
                }
                return;
        }
    }
}
