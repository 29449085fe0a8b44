/*
 * Handles one click by doing one of five things picked by mode: modes 0 and 2 pass a string to an
 * AccountActivity or LegalCenterActivity method, mode 1 shows a sign-out confirmation whose
 * positive button gets a DialogClickListener with the same activity and data, mode 3 shows an
 * Open/Send/Delete menu for a MediaResult, and all other modes toggle a ShareRequest favorite.
 */
package app.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.LegalCenterActivity;
import ru.dorsaza.app.MainActivity;

public final class DialogClickListener2 implements View.OnClickListener {

    public final int mode;
    public final Activity activity;
    /**
     * Each mode casts this to its own type, and casts activity to its own subclass, so a
     * mismatched pair throws ClassCastException at click time, not at construction.
     */
    public final Object data;

    public DialogClickListener2(Activity activity, Object data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
        case 0:
            ((AccountActivity) activity).showEmailLogin((String) data);
            break;
        case 1: {
            new AlertDialog.Builder(activity)
                    .setTitle("Выйти из аккаунта?")
                    .setMessage(
                            "Баланс и покупки останутся привязаны к вашей почте. На этом телефоне генерации будут недоступны, пока вы снова не войдёте по email.")
                    .setPositiveButton("Выйти", new DialogClickListener(activity, data, 0))
                    .setNegativeButton("Отмена", null).show();
            break;
        }
        case 2:
            ((LegalCenterActivity) activity).loadDocument((String) data);
            break;
        case 3:
            MainActivity mainActivity = (MainActivity) activity;
            MediaResult item = (MediaResult) data;
            new AlertDialog.Builder(mainActivity)
                    .setTitle(item.label)
                    .setItems(new String[] { "Открыть", "Отправить", "Удалить" },
                            new DeleteClickListener(mainActivity, item, 1))
                    .setNegativeButton("Отмена", null).show();
            break;
        default: {
            ((MainActivity) activity).toggleFavorite((ShareRequest) data);
            break;
        }
        }
    }
}
