/*
 * Dialog click handler with two roles chosen by action. Action 0 confirms deletion of a history
 * item; any other action treats the clicked index as a menu choice for that item. Deletion removes
 * the file first and only then updates the history, the shown result and the status.
 */
package app.model;

import android.content.DialogInterface;
import android.widget.Toast;

import ru.dorsaza.app.MainActivity;

public final class DeleteClickListener implements DialogInterface.OnClickListener
{
    public final int action;
    public final MainActivity activity;
    public final MediaResult item;

    public DeleteClickListener(MainActivity a, MediaResult r, int action)
    {
        this.action = action;
        activity = a;
        item = r;
    }

    @Override
    public final void onClick(DialogInterface d, int which)
    {
        switch (action) {
        case 0: {
            // A missing or null file counts as deleted. Only a failed delete of an existing file
            // stops here, and history is left untouched.
            if (item.file != null && item.file.exists() && !item.file.delete()) {
                Toast.makeText(activity, "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0443\u0434\u0430\u043B\u0438\u0442\u044C \u0444\u0430\u0439\u043B", Toast.LENGTH_LONG).show();
                return;
            }

            activity.historyItems.remove(item);

            // Identity comparison: the result view is reset only when this exact item is the one
            // shown.
            if (activity.shownItem == item) {
                activity.shownItem = null;
                activity.resultBitmap = null;
                activity.outputFile = null;
                activity.updateResultView();
            }

            // The list is redrawn after the removal and after any reset of the shown item.
            activity.showResults();
            // The message is chosen by whether the item is a clip.
            activity.statusText.setText(item.isVideo ? "\u0420\u043E\u043B\u0438\u043A \u0443\u0434\u0430\u043B\u0451\u043D \u0438\u0437 \u0438\u0441\u0442\u043E\u0440\u0438\u0438" : "\u0424\u043E\u0442\u043E \u0443\u0434\u0430\u043B\u0435\u043D\u043E \u0438\u0437 \u0438\u0441\u0442\u043E\u0440\u0438\u0438");
            Toast.makeText(activity, "\u0423\u0434\u0430\u043B\u0435\u043D\u043E", Toast.LENGTH_SHORT).show();
            return;
        }

        default: {
            // пункты меню: 0 — открыть, 1 — открыть и поделиться, иначе — удалить
            if (which == 0) {
                activity.applyResult(item);
            } else if (which == 1) {
                activity.applyResult(item);
                activity.shareResult();
            } else {
                activity.confirmDelete(item);
            }
        }
        }
    }
}
