/*
 * Exercises the account screen, the main screen's account and payment flows, and the low-balance
 * login prompt, with Robolectric against the backend that AppTestBase starts. Each test drives
 * real views by their visible text through find and click, then polls with waitUntil while worker
 * threads talk to the backend. Tokens are often changed or revoked directly through AccountApi
 * behind the app's back, so the tests can check how screens react to a rejected or replaced
 * session. The request codes 45 and 51 and the result extras account_changed and logged_out carry
 * results between the screens.
 */
package ru.dorsaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.model.AccountApi;
import app.model.ErrorPostTask;
import app.model.HttpException;
import app.model.PaymentResponse;
import app.model.ResultTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
    /**
     * Requests sent to this endpoint are expected to fail to connect; the tests below rely on that
     * to show the "no connection" messages and retry paths.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    /**
     * setup runs the activity through create, start and resume, so the screen has already started
     * its first account check when this returns; the intent may be null.
     */
    private static AccountActivity open(Intent intent) {
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /**
     * Matches only under the activity's container view, not the whole window, and needs an exact
     * text match.
     */
    private static boolean shows(AccountActivity a, String text) {
        return find(a.container, text) != null;
    }

    /**
     * Depth-first search that returns the first EditText it meets, or null when the tree has none;
     * on the account screen and the promo dialog that is the single input field.
     */
    private static EditText input(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = input(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * nanoTime makes each address distinct, so every call registers a fresh account on the
     * backend, which is shared by all tests in the run.
     */
    private static String newEmail() {
        return "a" + System.nanoTime() + "@example.com";
    }

    /**
     * Logs the token out on the server directly, so the app still holds a token the backend now
     * rejects.
     */
    private static void revoke(String token) throws Exception {
        new AccountApi(backend.url()).sendRequest("POST", "/api/v1/auth/logout", token, new JSONObject());
    }

    private static String balance(MainActivity a) {
        return a.balanceText.getText().toString();
    }

    /**
     * Binds a fresh email to the activity's current token through the API, using the debugCode the
     * backend returns, then makes the screen refresh and waits until it reports the email as
     * verified.
     */
    private static String linkEmail(MainActivity a) throws Exception {
        String email = newEmail();
        AccountApi api = new AccountApi();
        api.verifyLoginCode(email, api.requestLoginCode(email).debugCode, a.authToken);
        a.refreshAccount(false);
        waitUntil(() -> a.emailVerified);
        return email;
    }

    /**
     * Leaves the dialog that the plan choice opens as the latest dialog, which callers read next.
     */
    private static void pickPlan(MainActivity a) {
        click(a.getWindow().getDecorView(), "Тарифы");
        AlertDialog tariffs = latestDialog();
        click(tariffs.getWindow().getDecorView(), "Хит · 25 фото");
        assertFalse(tariffs.isShowing());
    }

    /**
     * The idle lets the work posted by the positive button run before the caller starts polling.
     */
    private static void pay(MainActivity a, String promo) {
        pickPlan(a);
        AlertDialog dialog = latestDialog();
        input(dialog.getWindow().getDecorView()).setText(promo);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginFromMainScreenLinksEmail() {
        MainActivity main = startMain();
        String guest = main.authToken;
        click(main.getWindow().getDecorView(), "Аккаунт");
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // 45 is the request code under which the main screen opens the account screen; the later
        // tests check the same code.
        assertEquals(45, request.requestCode);
        AccountActivity a = open(request.intent);
        waitUntil(() -> shows(a, "Получить код"));
        String email = newEmail();
        // Padding and upper case test normalisation: the screen must later show the lowercase
        // address exactly as generated.
        input(a.container).setText(" " + email.toUpperCase() + " ");
        click(a.container, "Получить код");
        waitUntil(() -> shows(a, "Проверьте почту"));
        // After the code is sent, the input field must hold a six-digit code, which the next click
        // submits.
        assertTrue(input(a.container).getText().toString().matches("\\d{6}"));
        click(a.container, "Войти");
        waitUntil(() -> shows(a, "Кредитов на балансе: 0"));
        assertTrue(shows(a, email));
        assertEquals("Готово — аккаунт привязан к почте", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("account_changed", false));
        assertNotEquals(guest, a.token);
        assertEquals(a.token, a.accountStore.loadToken());

        // Delivers the account screen's result back to the main screen the way the framework
        // would.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitUntil(() -> main.emailVerified);
        assertEquals(a.token, main.authToken);
        assertTrue(main.balanceText.getText().toString().endsWith(email));
    }

    @Test
    public void logoutRevokesTokenAndMainStartsGuest() throws Exception {
        MainActivity main = startMain();
        String token = main.authToken;
        String email = newEmail();
        AccountApi api = new AccountApi();
        // The email is linked to the main screen's stored guest token, so the account screen
        // opened next loads an account that already has an email.
        api.verifyLoginCode(email, api.requestLoginCode(email).debugCode, token);
        AccountActivity a = open(null);
        waitUntil(() -> shows(a, "Выйти из аккаунта"));
        assertTrue(shows(a, email));
        click(a.container, "Выйти из аккаунта");
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(a::isFinishing);
        assertEquals("", a.accountStore.loadToken());
        // The logout must have revoked the old token on the server, not only removed it from the
        // local store.
        HttpException rejected = assertThrows(HttpException.class, () -> api.fetchAccount(token, false));
        assertEquals(401, rejected.code);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertTrue(result.getBooleanExtra("logged_out", false));

        // Calling onActivityResult directly with logged_out makes the main screen drop its session
        // and connect again as a new guest.
        main.onActivityResult(45, Activity.RESULT_OK, result);
        waitUntil(() -> main.accountConnected);
        assertNotEquals(token, main.authToken);
        assertTrue(main.balanceText.getText().toString().endsWith("гость"));
    }

    @Test
    public void accountCheckRetriesAndDropsRejectedToken() throws Exception {
        String token = startMain().authToken;
        // Set before open so the screen's first account check cannot reach the server and shows
        // the retry state.
        System.setProperty("dorsaza.backend", DEAD);
        AccountActivity a = open(null);
        waitUntil(() -> shows(a, "Не удалось связаться с сервером"));
        // Retry goes through the working backend, but the token was revoked first, so the check is
        // rejected and the screen must clear the token and fall back to the login form.
        a.session = new AccountApi(backend.url());
        revoke(token);
        click(a.container, "Повторить");
        waitUntil(() -> shows(a, "Получить код"));
        assertEquals("", a.token);
        assertEquals("", a.accountStore.loadToken());
    }

    @Test
    public void emailLoginErrors() throws Exception {
        startMain();
        AccountActivity a = open(null);
        waitUntil(() -> shows(a, "Получить код"));
        EditText mail = input(a.container);
        // A malformed address must be rejected on the field without a request, leaving the button
        // usable.
        mail.setText("not-an-email");
        click(a.container, "Получить код");
        assertEquals("Проверьте адрес почты", String.valueOf(mail.getError()));
        assertTrue(find(a.container, "Получить код").isEnabled());

        String email = newEmail();
        mail.setText(email);
        a.session = new AccountApi(DEAD);
        click(a.container, "Получить код");
        waitUntil(() -> "Нет связи с сервером · проверьте интернет".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find(a.container, "Получить код").isEnabled());
        a.session = new AccountApi(backend.url());
        click(a.container, "Получить код");
        waitUntil(() -> shows(a, "Изменить email"));
        // Going back to the email step must keep the address that was typed.
        click(a.container, "Изменить email");
        assertEquals(email, input(a.container).getText().toString());
        click(a.container, "Получить код");
        waitUntil(() -> shows(a, "Изменить email"));

        EditText code = input(a.container);
        String sent = code.getText().toString();
        code.setText("12345");
        click(a.container, "Войти");
        assertEquals("Введите 6 цифр", String.valueOf(code.getError()));
        // Adds one to the sent code modulo a million and pads it to six digits, so it is always a
        // different valid-looking code; for example 999999 becomes 000000.
        code.setText(String.format("%06d", (Integer.parseInt(sent) + 1) % 1000000));
        click(a.container, "Войти");
        waitUntil(() -> "Неверный код · проверьте цифры из письма".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(find(a.container, "Войти").isEnabled());

        // Resending rebuilds the code field, so the wait compares view identity against the old
        // EditText.
        click(a.container, "Отправить ещё раз");
        waitUntil(() -> input(a.container) != code);
        String old = a.token;
        // Revoking the current token before submitting checks that the code login still succeeds
        // and issues a new stored token.
        revoke(old);
        click(a.container, "Войти");
        waitUntil(() -> shows(a, "Выйти из аккаунта"));
        assertTrue(shows(a, email));
        assertNotEquals(old, a.token);
        assertEquals(a.token, a.accountStore.loadToken());
    }

    @Test
    public void navigation() {
        AccountActivity a = open(null);
        click(a.getWindow().getDecorView(), "Документы и безопасность");
        IntentForResult legal = shadowOf(a).getNextStartedActivityForResult();
        // 51 is the request code for the legal center opened from the account screen.
        assertEquals(51, legal.requestCode);
        assertEquals(LegalCenterActivity.class.getName(), legal.intent.getComponent().getClassName());
        // A cancelled legal-center result keeps the account screen open; only RESULT_OK finishes
        // it, reporting logged_out, since that is what the legal center returns after deleting
        // data.
        shadowOf(a).receiveResult(legal.intent, Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        shadowOf(a).receiveResult(legal.intent, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("logged_out", false));

        AccountActivity b = open(null);
        // The back arrow finishes with RESULT_CANCELED, so the main screen sees no account change.
        click(b.getWindow().getDecorView(), "←");
        assertTrue(b.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
    }

    @Test
    public void refreshShowsBalanceAndRevokedTokenGetsNewGuest() throws Exception {
        MainActivity a = startMain();
        String email = linkEmail(a);
        backend.addCredits(email, 7);
        a.refreshAccount(false);
        // The balance line starts with the credit count and ends with the email; for 7 credits it
        // begins "Кредиты: 7 ".
        waitUntil(() -> balance(a).startsWith("Кредиты: 7 "));
        assertTrue(balance(a).endsWith(email));
        String old = a.authToken;
        // With the token revoked, a refresh must obtain and store a new guest token instead of
        // keeping the rejected one.
        revoke(old);
        a.refreshAccount(false);
        waitUntil(() -> balance(a).endsWith("гость"));
        assertNotEquals(old, a.authToken);
        assertEquals(a.authToken, a.accountStore.loadToken());
    }

    @Test
    public void paymentOpensBrowserAndReconcilesOnReturn() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        waitUntil(() -> a.accountConnected);
        String email = linkEmail(a);
        // With no payment pending, a pause and resume must not leave an account request running.
        c.pause().resume();
        assertFalse(a.accountRequestRunning);

        pay(a, "");
        waitUntil(() -> a.paymentPending);
        assertEquals("После оплаты вернитесь в приложение — баланс обновится сам", a.statusText.getText().toString());
        // The pending flag is also saved under payment_pending in dorsaza_settings, so it can be
        // restored after the process restarts.
        SharedPreferences prefs = a.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("payment_pending", false));
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(backend.url() + "/pay/pay_"));

        backend.addCredits(email, 25);
        // Resuming while a payment is pending refreshes the balance, but the flag stays set
        // because no paid status has arrived yet.
        c.pause().resume();
        waitUntil(() -> balance(a).startsWith("Кредиты: 25 "));
        assertTrue(a.paymentPending);

        backend.addCredits(email, 5);
        // A paid payment response posted to the main handler must clear the pending flag in memory
        // and in preferences, refresh the balance from 25 to 30, and show the promo toast.
        a.mainHandler.post(new ResultTask(a, new PaymentResponse(new JSONObject().put("status", "paid")), 6));
        waitUntil(() -> balance(a).startsWith("Кредиты: 30 "));
        assertFalse(a.paymentPending);
        assertFalse(prefs.getBoolean("payment_pending", true));
        assertEquals("Промокод применён, кредиты начислены", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paymentErrorsReachTheUser() throws Exception {
        MainActivity a = startMain();
        linkEmail(a);
        pay(a, "nope");
        // An unknown promo code is reported both as a toast and in the status line.
        waitUntil(() -> "Такой промокод не найден".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Такой промокод не найден", a.statusText.getText().toString());

        a.session = new AccountApi(DEAD);
        pay(a, "");
        // When the payment server is unreachable, the toast and the status line show different
        // texts, no payment is marked pending and no browser is opened.
        waitUntil(() -> "Платёжный сервер временно недоступен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Не удалось открыть оплату · проверьте подключение", a.statusText.getText().toString());
        assertFalse(a.paymentPending);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void buyChecksSendGuestToLoginAndReconnect() {
        MainActivity a = startMain();
        // A guest who picks a plan is told to log in and sent to the account screen with code 45.
        pickPlan(a);
        assertEquals("Перед оплатой войдите по email", ShadowToast.getTextOfLatestToast());
        IntentForResult account = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(45, account.requestCode);
        assertEquals(AccountActivity.class.getName(), account.intent.getComponent().getClassName());

        a.session = new AccountApi(DEAD);
        // The reconnect after logged_out fails on the unreachable endpoint and leaves the main
        // screen disconnected.
        shadowOf(a).receiveResult(account.intent, Activity.RESULT_OK, new Intent().putExtra("logged_out", true));
        waitUntil(() -> !a.accountRequestRunning);
        assertEquals("Аккаунт не подключён", balance(a));
        a.session = new AccountApi();
        // Picking a plan while disconnected answers "still connecting" and starts a reconnect,
        // which now succeeds as a guest.
        pickPlan(a);
        assertEquals("Аккаунт ещё подключается", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> a.accountConnected);
        assertTrue(balance(a).endsWith("гость"));
    }

    @Test
    public void guestOutOfCreditsIsAskedToLogIn() {
        MainActivity a = startMain();
        // A 402 insufficient_balance error sets the status text and opens the login dialog; the
        // positive button closes it, clears loginDialog and opens the account screen.
        a.mainHandler.post(new ErrorPostTask(a, new HttpException(402, "insufficient_balance"), 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Недостаточно кредитов", a.statusText.getText().toString());
        assertTrue(a.loginDialog.isShowing());
        a.loginDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.loginDialog);
        assertEquals(45, shadowOf(a).getNextStartedActivityForResult().requestCode);

        // With 2 as the last argument the prompt is titled for videos; the negative button
        // dismisses it without starting any activity.
        a.mainHandler.post(new ErrorPostTask(a, new HttpException(402, "insufficient_balance"), 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ролики — после входа", shadowOf(a.loginDialog).getTitle().toString());
        a.loginDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.loginDialog);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
