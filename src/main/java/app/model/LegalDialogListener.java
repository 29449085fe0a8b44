/*
 * Handles dialog buttons for both activities. Actions 0 and 3 open the account screen. Action 1
 * records the current legal version as accepted and starts generation. Actions 2 and 4 open
 * LegalCenterActivity for a result. Any other action deletes account data. It contacts the backend
 * only when a base URL and a saved token both exist; otherwise it only resets local consent and
 * the key.
 */
package app.model;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import ru.dorsaza.app.LegalCenterActivity;
import ru.dorsaza.app.MainActivity;

public final class LegalDialogListener implements DialogInterface.OnClickListener {
    public final int action;

    public final Activity activity;


    public LegalDialogListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Actions 0, 1 and 3 cast the activity to MainActivity; any action other than 0 to 4
        // casts it to LegalCenterActivity. Passing the wrong activity type throws
        // ClassCastException.
        switch (action) {
            case 0: {
                ((MainActivity) activity).openAccount();
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE).edit()
                        .putString("legal_accepted_version", MainActivity.LEGAL_VERSION).apply();
                mainActivity.startGeneration();
                return;
            }
            case 2: {
                // Request code 44 lets the calling activity recognize this screen's result in
                // onActivityResult.
                activity.startActivityForResult(new Intent(activity, LegalCenterActivity.class), 44);
                return;
            }
            case 3: {
                ((MainActivity) activity).openAccount();
                return;
            }
            case 4: {
                activity.startActivityForResult(new Intent(activity, LegalCenterActivity.class), 44);
                return;
            }
            default: {
                LegalCenterActivity legalCenterActivity = (LegalCenterActivity) activity;
                // The token comes from the preferences-backed store, while hasBaseUrl is checked
                // on the URL-backed one.
                String token = legalCenterActivity.accountStore.loadToken();
                // Both conditions must hold. Without a configured backend or a saved token,
                // nothing is sent and only local state is reset.
                if (legalCenterActivity.session.hasBaseUrl() && !token.isEmpty()) {
                    Toast.makeText(legalCenterActivity, "Удаляем и обезличиваем данные…", Toast.LENGTH_SHORT).show();
                    // ResultTask runs with the token and action 4 on a new thread rather than on
                    // the dialog's thread.
                    new Thread(new ResultTask(legalCenterActivity, token, 4)).start();
                    return;
                }
                legalCenterActivity.resetConsentAndFinish("Локальный ключ аккаунта удалён");
                return;
            }
        }
    }
}
