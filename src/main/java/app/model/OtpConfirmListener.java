/*
 * Checks the one-time code typed into codeField and, only if it is exactly six ASCII digits, puts
 * the button in its busy state through setButtonState and starts a BackgroundTask2 in mode 0 on a
 * new thread with the email and code.
 */
package app.model;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.dorsaza.app.AccountActivity;

public final class OtpConfirmListener implements View.OnClickListener {

    public final AccountActivity activity;
    public final EditText codeField;
    public final String email;
    public final Button button;

    public OtpConfirmListener(AccountActivity activity, EditText codeField, String email, Button button) {
        this.activity = activity;
        this.codeField = codeField;
        this.email = email;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        String code = codeField.getText().toString().trim();
        // Surrounding spaces were trimmed, so " 123456 " passes while "12345" or "12 3456" fails
        // and leaves the button untouched.
        if (!code.matches("^[0-9]{6}$")) {
            codeField.setError("Введите 6 цифр");
            return;
        }
        AccountActivity.setButtonState(button, true, "Проверяем…", "Войти");
        new Thread(new BackgroundTask2(activity, email, code, button, 0)).start();
    }
}
