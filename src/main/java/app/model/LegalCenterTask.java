/*
 * Shows the outcome of the server-data deletion on LegalCenterActivity. Action 0 resets consent
 * and finishes the screen with a success message; any other action shows a failure toast and
 * leaves the screen open.
 */
package app.model;

import android.widget.Toast;

import ru.dorsaza.app.LegalCenterActivity;

public final class LegalCenterTask implements Runnable {
    public final int action;

    public final LegalCenterActivity activity;


    public LegalCenterTask(LegalCenterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                activity.resetConsentAndFinish("Серверные данные удалены");
                return;
            }
            default: {
                Toast.makeText(activity, "Не удалось удалить данные. Проверьте интернет или напишите в поддержку.", Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
