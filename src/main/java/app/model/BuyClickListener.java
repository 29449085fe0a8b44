/*
 * Handles a tariff tap. It dismisses the catalog dialog and clamps the plan to a known id. It then
 * checks billing, the backend connection and a verified email, in that order. It stops at the
 * first failure with a toast; for the last two checks it also requests a session or opens the
 * account screen. When all checks pass, it builds a promo-code dialog whose confirm button passes
 * the plan ids, index, email and promo field to PaymentConfirmListener.
 */
package app.model;

import android.app.AlertDialog;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.dorsaza.app.MainActivity;

/// Выбор тарифа: закрывает окно каталога и показывает окно с промокодом перед оплатой.
public final class BuyClickListener implements View.OnClickListener
{
    public final MainActivity activity;
    /**
     * Only slot 0 is read, and a null entry is skipped.
     */
    public final AlertDialog[] dialogs;
    /**
     * Raw plan index; values outside 0..2 are clamped in onClick.
     */
    public final int plan;

    public BuyClickListener(MainActivity a, AlertDialog[] d, int p)
    {
        activity = a;
        dialogs = d;
        plan = p;
    }

    @Override
    public final void onClick(View v)
    {
        // The catalog dialog is dismissed first, so it closes even when a check below stops the
        // flow.
        if (dialogs[0] != null) dialogs[0].dismiss();
        final String[] planIds = {"photos_5", "photos_25", "photos_50"};
        final String[] labels = {"\u0421\u0442\u0430\u0440\u0442", "\u0425\u0438\u0442", "\u041C\u0430\u043A\u0441\u0438\u043C\u0443\u043C"};
        // Clamping maps any plan into 0..2, so the arrays are never indexed out of range; for
        // example, -1 gives 0 and 7 gives 2.
        final int index = Math.max(0, Math.min(plan, planIds.length - 1));
        // Billing is checked before the session, so a disabled billing flag stops here without
        // requesting a session.
        if (!activity.billingEnabled) {
            Toast.makeText(activity, "\u041F\u043B\u0430\u0442\u0451\u0436\u043D\u044B\u0439 \u0441\u0435\u0440\u0432\u0438\u0441 \u0432\u0440\u0435\u043C\u0435\u043D\u043D\u043E \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u0435\u043D. \u041F\u043E\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u043F\u043E\u0437\u0436\u0435.", Toast.LENGTH_LONG).show();
            return;
        }
        // Continues only when the backend client has an address and an account is connected.
        // Otherwise it requests a session and stops.
        if (activity.session == null || !activity.session.hasBaseUrl() || !activity.accountConnected) {
            Toast.makeText(activity, "\u0410\u043A\u043A\u0430\u0443\u043D\u0442 \u0435\u0449\u0451 \u043F\u043E\u0434\u043A\u043B\u044E\u0447\u0430\u0435\u0442\u0441\u044F", Toast.LENGTH_SHORT).show();
            activity.requestSession();
            return;
        }
        // A null accountEmail becomes "", which fails the email pattern below.
        final String buyer = activity.accountEmail == null ? "" : activity.accountEmail.trim();
        // A verified and well-formed email is required before the promo dialog.
        if (!activity.emailVerified || !Patterns.EMAIL_ADDRESS.matcher(buyer).matches()) {
            Toast.makeText(activity, "\u041F\u0435\u0440\u0435\u0434 \u043E\u043F\u043B\u0430\u0442\u043E\u0439 \u0432\u043E\u0439\u0434\u0438\u0442\u0435 \u043F\u043E email", Toast.LENGTH_LONG).show();
            // Leads to the account screen instead of the promo dialog.
            activity.openAccount();
            return;
        }
        LinearLayout payment = new LinearLayout(activity);
        payment.setOrientation(LinearLayout.VERTICAL);
        payment.setPadding(activity.dp(22), activity.dp(4), activity.dp(22), 0);
        payment.addView(activity.createLabel("\u041F\u043E\u043A\u0443\u043F\u043A\u0430 \u0431\u0443\u0434\u0435\u0442 \u043F\u0440\u0438\u0432\u044F\u0437\u0430\u043D\u0430 \u043A \u043F\u043E\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0451\u043D\u043D\u043E\u0439 \u043F\u043E\u0447\u0442\u0435:\n" + buyer, 14, -3550234, false), MainActivity.matchWidthParams());
        // The EditText itself, not its current text, is handed to the confirm listener.
        EditText promo = new EditText(activity);
        promo.setHint("\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 (\u0435\u0441\u043B\u0438 \u0435\u0441\u0442\u044C)");
        promo.setSingleLine(true);
        // The input flag pushes the keyboard to capitals, and setAllCaps shows the text in
        // capitals.
        promo.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        promo.setAllCaps(true);
        LinearLayout.LayoutParams promoParams = MainActivity.matchWidthParams();
        promoParams.topMargin = activity.dp(16);
        payment.addView(promo, promoParams);
        TextView hint = activity.createLabel("\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434\u044B \u043C\u043E\u0433\u0443\u0442 \u0434\u0430\u0432\u0430\u0442\u044C \u0441\u043A\u0438\u0434\u043A\u0443 25%, 50% \u0438\u043B\u0438 100%.", 12, -3550234, false);
        hint.setPadding(0, activity.dp(6), 0, 0);
        payment.addView(hint, MainActivity.matchWidthParams());
        // Cancel has no listener, so it only closes the dialog and no payment is created.
        new AlertDialog.Builder(activity)
            .setTitle(labels[index])
            .setView(payment)
            .setPositiveButton("\u041F\u0435\u0440\u0435\u0439\u0442\u0438 \u043A \u043E\u043F\u043B\u0430\u0442\u0435", new PaymentConfirmListener(activity, planIds, index, buyer, promo))
            .setNegativeButton("\u041E\u0442\u043C\u0435\u043D\u0430", null)
            .show();
    }
}
