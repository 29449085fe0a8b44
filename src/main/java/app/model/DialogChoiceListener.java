/*
 * Dialog click handler that ignores which button was pressed and passes its own fixed index to the
 * activity's onDialogChoice.
 */
package app.model;

import android.content.DialogInterface;

import ru.dorsaza.app.MainActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public DialogChoiceListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which argument is unused, so each choice needs its own listener built with its
        // index.
        activity.onDialogChoice(index);
    }
}
