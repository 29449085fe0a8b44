/*
 * Confirms a plan purchase from a dialog. It reads the chosen plan id and the trimmed promo code
 * when the button is clicked, shows a progress status, and starts BackgroundTask2 with action 1 on
 * a new thread. The email was fixed when the listener was built, while the promo field is read
 * only now.
 */
package app.model;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.dorsaza.app.MainActivity;

public final class PaymentConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String[] planIds;
    public final int index;
    public final String email;

    public final EditText promoInput;


    public PaymentConfirmListener(MainActivity activity, String[] planIds, int index, String email, EditText promoInput) {
        this.activity = activity;
        this.planIds = planIds;
        this.index = index;
        this.email = email;
        this.promoInput = promoInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The chosen product is planIds[index] at click time. The promo code is trimmed.
        final String product = planIds[index];
        final String promo = promoInput.getText().toString().trim();
        // The status text is set before the thread starts, so the user sees progress right away.
        activity.statusText.setText("Готовим защищённую страницу оплаты…");
        new Thread(new BackgroundTask2(activity, product, email, promo, 1)).start();
    }
}
