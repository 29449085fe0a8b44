/*
 * Runs one follow-up step chosen by mode, casting the activity and the untyped result to what that
 * mode expects. Modes 0 to 3 serve AccountActivity: logout, login success, account display and
 * account error. Mode 4 deletes the account from LegalCenterActivity. Higher modes serve
 * MainActivity: status text, payment reply and payment error. Modes 0 and 4 call the backend; the
 * rest touch views and are posted by callers such as BackgroundTask2.
 */
package app.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

import ru.dorsaza.app.AccountActivity;
import ru.dorsaza.app.LegalCenterActivity;
import ru.dorsaza.app.MainActivity;

public final class ResultTask implements Runnable
{
    /**
     * Values 0 to 6 select the named branches; any other value is treated as a payment error with
     * an HttpException result.
     */
    public final int mode;
    public final Activity activity;
    public final Object result;

    public ResultTask(Activity a, Object r, int mode)
    {
        this.mode = mode;
        activity = a;
        result = r;
    }

    @Override
    public final void run()
    {
        switch (mode) {
        case 0: {
            AccountActivity accountActivity = (AccountActivity) activity;
            // In modes 0 and 4 the result is the auth token string to send.
            String token = (String) result;
            try {
                // Logout failures are ignored, so the token is cleared locally whether or not the
                // server call succeeds.
                accountActivity.session.sendRequest("POST", "/api/v1/auth/logout", token, new JSONObject());
            } catch (Exception ignored) {
            }
            accountActivity.accountStore.clearToken();
            accountActivity.token = "";
            // The follow-up is posted to the main handler instead of running directly.
            accountActivity.mainHandler.post(new AccountTask(accountActivity, 1));
            break;
        }
        case 1: {
            AccountActivity account = (AccountActivity) activity;
            ApiResult loginResult = (ApiResult) result;
            // The login value is cast to Account, so ApiResult.value must hold an Account here;
            // the activity result is set before the balance is shown.
            account.setResult(Activity.RESULT_OK, new Intent().putExtra("account_changed", true));
            account.showBalance((Account) loginResult.value);
            Toast.makeText(account, "Готово — аккаунт привязан к почте", Toast.LENGTH_LONG).show();
            break;
        }
        case 2: {
            AccountActivity accountActivity = (AccountActivity) activity;
            Account account = (Account) result;
            // The balance is shown only for a verified, non-blank email. For example, a verified
            // account whose email is only spaces falls back to the email login form.
            if (account.emailVerified && account.email != null && !account.email.trim().isEmpty())
                accountActivity.showBalance(account);
            else
                accountActivity.showEmailLogin("");
            break;
        }
        case 3: {
            AccountActivity accountActivity = (AccountActivity) activity;
            HttpException response = (HttpException) result;
            // As in the refresh task, a 401 drops the stored token and returns to email login;
            // other codes only show an error message.
            if (response.code == 401) {
                accountActivity.accountStore.clearToken();
                accountActivity.token = "";
                accountActivity.showEmailLogin("");
            } else {
                accountActivity.showError(AccountActivity.errorMessage(response));
            }
            break;
        }
        case 4: {
            LegalCenterActivity legalActivity = (LegalCenterActivity) activity;
            String token = (String) result;
            try {
                // The DELETE is sent with a null body. Success and failure report through
                // runOnUiThread with codes 0 and 1.
                legalActivity.session.sendRequest("DELETE", "/api/v1/account", token, null);
                legalActivity.runOnUiThread(new LegalCenterTask(legalActivity, 0));
            } catch (Exception exception) {
                legalActivity.runOnUiThread(new LegalCenterTask(legalActivity, 1));
            }
            break;
        }
        case 5: {
            MainActivity mainActivity = (MainActivity) activity;
            String message = (String) result;
            mainActivity.statusText.setText(message);
            break;
        }
        case 6: {
            MainActivity mainActivity = (MainActivity) activity;
            PaymentResponse response = (PaymentResponse) result;
            // A paid reply clears the pending flag and refreshes the account. Otherwise the flag
            // is set and the payment URL is opened with ACTION_VIEW.
            if (response.paid) {
                // In each branch the field is updated first and then the stored preference.
                mainActivity.paymentPending = false;
                // The pending flag is written to "dorsaza_settings" as well, so it matches the
                // field after a restart.
                mainActivity.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE).edit().putBoolean("payment_pending", false).apply();
                mainActivity.statusText.setText("\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 \u043F\u0440\u0438\u043C\u0435\u043D\u0451\u043D \u00B7 \u043A\u0440\u0435\u0434\u0438\u0442\u044B \u0443\u0436\u0435 \u043D\u0430 \u0431\u0430\u043B\u0430\u043D\u0441\u0435");
                Toast.makeText(mainActivity, "\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 \u043F\u0440\u0438\u043C\u0435\u043D\u0451\u043D, \u043A\u0440\u0435\u0434\u0438\u0442\u044B \u043D\u0430\u0447\u0438\u0441\u043B\u0435\u043D\u044B", Toast.LENGTH_LONG).show();
                mainActivity.refreshAccount(false);
            } else {
                mainActivity.paymentPending = true;
                mainActivity.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE).edit().putBoolean("payment_pending", true).apply();
                mainActivity.statusText.setText("\u041F\u043E\u0441\u043B\u0435 \u043E\u043F\u043B\u0430\u0442\u044B \u0432\u0435\u0440\u043D\u0438\u0442\u0435\u0441\u044C \u0432 \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435 \u2014 \u0431\u0430\u043B\u0430\u043D\u0441 \u043E\u0431\u043D\u043E\u0432\u0438\u0442\u0441\u044F \u0441\u0430\u043C");
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.paymentUrl)));
            }
            break;
        }
        default: {
            MainActivity mainActivity = (MainActivity) activity;
            HttpException response = (HttpException) result;
            String message;
            // The server error body is compared as an exact whole string. Any other body,
            // including one with extra whitespace or wrapped in JSON, gets the generic failure
            // message.
            if ("billing_disabled".equals(response.body)) message = "\u041F\u043B\u0430\u0442\u0451\u0436\u043D\u044B\u0439 \u0441\u0435\u0440\u0432\u0438\u0441 \u0432\u0440\u0435\u043C\u0435\u043D\u043D\u043E \u043D\u0435\u0434\u043E\u0441\u0442\u0443\u043F\u0435\u043D";
            else if ("invalid_promo_code".equals(response.body)) message = "\u0422\u0430\u043A\u043E\u0439 \u043F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 \u043D\u0435 \u043D\u0430\u0439\u0434\u0435\u043D";
            else if ("promo_not_active".equals(response.body)) message = "\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 \u043F\u043E\u043A\u0430 \u043D\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442";
            else if ("promo_expired".equals(response.body)) message = "\u0421\u0440\u043E\u043A \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u044F \u043F\u0440\u043E\u043C\u043E\u043A\u043E\u0434\u0430 \u0437\u0430\u043A\u043E\u043D\u0447\u0438\u043B\u0441\u044F";
            else if ("promo_usage_limit".equals(response.body)) message = "\u041F\u0440\u043E\u043C\u043E\u043A\u043E\u0434 \u0443\u0436\u0435 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u043D \u043C\u0430\u043A\u0441\u0438\u043C\u0430\u043B\u044C\u043D\u043E\u0435 \u0447\u0438\u0441\u043B\u043E \u0440\u0430\u0437";
            else if ("promo_user_limit".equals(response.body)) message = "\u0412\u044B \u0443\u0436\u0435 \u0438\u0441\u043F\u043E\u043B\u044C\u0437\u043E\u0432\u0430\u043B\u0438 \u044D\u0442\u043E\u0442 \u043F\u0440\u043E\u043C\u043E\u043A\u043E\u0434";
            else message = "\u041D\u0435 \u0443\u0434\u0430\u043B\u043E\u0441\u044C \u0441\u043E\u0437\u0434\u0430\u0442\u044C \u043F\u043B\u0430\u0442\u0451\u0436 \u00B7 \u043F\u043E\u043F\u0440\u043E\u0431\u0443\u0439\u0442\u0435 \u0435\u0449\u0451 \u0440\u0430\u0437";
            // The same message goes to both the status line and a long toast.
            mainActivity.statusText.setText(message);
            Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
            break;
        }
        }
    }
}
