/*
 * Handles the buttons of LegalCenterActivity. Action 0 closes the screen. Action 1 opens an email
 * composer with a preset subject to the support address, and falls back to a toast showing that
 * address when no app can take the intent. Action 2 removes the stored accepted legal version from
 * the settings preferences, so consent is asked again before the next AI processing. Any other
 * action asks for confirmation before deleting server data.
 */
package app.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import ru.dorsaza.app.LegalCenterActivity;

public final class LegalCenterClickListener implements View.OnClickListener {
    public final int action;
    public final LegalCenterActivity activity;


    public LegalCenterClickListener(LegalCenterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                activity.finish();
                return;
            }
            case 1: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
                intent.putExtra(Intent.EXTRA_SUBJECT, "НейроФото — вопрос по данным");
                try {
                    // startActivity throws when no app handles the mailto intent, and the catch
                    // turns that into the toast.
                    activity.startActivity(intent);
                    return;
                } catch (Exception ignored) {
                    Toast.makeText(activity, "support@app.example", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case 2: {
                // This is the same key that LegalDialogListener action 1 writes when the user
                // accepts.
                activity.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE).edit()
                        .remove("legal_accepted_version").apply();
                Toast.makeText(activity, "Согласие отозвано. Перед новой AI-обработкой приложение спросит его снова.", Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                new AlertDialog.Builder(activity)
                        .setTitle("Удалить серверные данные?")
                        .setMessage("Аккаунт будет обезличен, почта и токены удалены. История изображений на телефоне останется — её можно удалить отдельно в приложении или системных настройках Android.")
                        .setPositiveButton("Удалить", new LegalDialogListener(activity, 5))
                        .setNegativeButton("Отмена", null).show();
                return;
            }
        }
    }
}
