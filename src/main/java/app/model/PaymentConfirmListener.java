package app.model;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.dorsaza.app.MainActivity;

public final class PaymentConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] options;
    public final int index;
    public final String sceneKey;

    public final EditText input;


    public PaymentConfirmListener(MainActivity activity, String[] options, int index, String sceneKey, EditText input) {
        this.activity = activity;
        this.options = options;
        this.index = index;
        this.sceneKey = sceneKey;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen product is options[index] at click time. The email is trimmed.
        final String product = options[index];
        final String email = input.getText().toString().trim();
        activity.statusText.setText("Готовим защищённую страницу оплаты…");
        // The status text is set first, then the payment work runs on a new thread so the click
        // callback returns immediately.
        new Thread(new BackgroundTask2(activity, product, sceneKey, email, 1)).start();
    }
}
