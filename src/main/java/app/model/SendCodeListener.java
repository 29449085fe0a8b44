/*
 * Starts sending a login code by setting the button's busy label and running a BackgroundTask in
 * mode 1 on a new thread with the target email. Mode 0 takes the email as a ready string, while
 * any other mode reads it from an EditText, then normalizes and validates it first.
 */
package app.model;

import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

import ru.dorsaza.app.AccountActivity;

public final class SendCodeListener implements View.OnClickListener {

    public final int mode;
    public final AccountActivity activity;
    public final Object data;
    public final Button button;

    public SendCodeListener(AccountActivity activity, Object data, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.data = data;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {

        switch (mode) {
            case 0:
                AccountActivity.setButtonState(button, true, "Отправляем код…", "Получить код");
                // This string is used as given, without trimming, lowercasing or a format check.
                new Thread(new BackgroundTask(activity, (String) data, button, 1)).start();
                break;
            default:
                EditText emailField = (EditText) data;
                String email = emailField.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emailField.setError("Проверьте адрес почты");
                    return;
                }
                AccountActivity.setButtonState(button, true, "Отправляем код…", "Получить код");
                new Thread(new BackgroundTask(activity, email, button, 1)).start();
                break;
        }
    }
}
