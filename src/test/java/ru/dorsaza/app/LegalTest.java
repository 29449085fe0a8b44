/*
 * Tests the legal center screen and how the main screen reacts to consent and data deletion.
 * Documents load from assets into a WebView and are checked through Robolectric's record of the
 * last data loaded. Consent is tracked by legal_accepted_version in dorsaza_settings: withdrawing
 * it removes only that key, while deleting data also drops the installation id and the stored
 * token and reports RESULT_OK, which the main screen treats as a signal to start a new session.
 * The remaining tests cover support mail, failed deletion and the store-page buttons.
 */
package ru.dorsaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import app.model.AccountApi;
import app.model.HttpException;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LegalTest extends AppTestBase {
    /**
     * A fresh legal center each call, set up through resume, so its first document is already
     * loaded.
     */
    private static LegalCenterActivity legal() {
        return Robolectric.buildActivity(LegalCenterActivity.class).setup().get();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    /**
     * The shadow records the last loadData and loadDataWithBaseURL calls, which is how document
     * contents are checked.
     */
    private static ShadowWebView web(LegalCenterActivity a) {
        return shadowOf(a.webView);
    }

    /**
     * The same preferences file the app uses for consent, installation id and payment state.
     */
    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("dorsaza_settings", Activity.MODE_PRIVATE);
    }

    private static void deleteData(LegalCenterActivity a) {
        click(root(a), "Удалить данные");
        // Deletion needs confirmation; the idle runs the confirmed action before the caller checks
        // its result.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOpensLegal(MainActivity main) {
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // 44 is the request code under which the main screen opens the legal center.
        assertEquals(44, next.requestCode);
        assertEquals(LegalCenterActivity.class.getName(), next.intent.getComponent().getClassName());
    }

    @Test
    public void tabsShowFilledDocumentsAndBackCloses() {
        LegalCenterActivity a = legal();
        // The privacy policy is the document shown on launch, before any tab is pressed.
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("<h1>Политика конфиденциальности</h1>"));
        String[][] tabs = {{"Соглашение", "Пользовательское соглашение"}, {"Оферта", "Публичная оферта"},
                {"Согласие", "Согласие на обработку персональных данных"},
                {"Правила AI", "Правила использования AI"}, {"Приватность", "Политика конфиденциальности"}};
        for (String[] tab : tabs) {
            click(root(a), tab[0]);
            // Each document is loaded from assets with the asset folder as base URL, and its
            // template placeholders must all be filled with the operator's details.
            ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
            assertEquals("file:///android_asset/legal/", page.baseUrl);
            assertTrue(page.data.contains("<h1>" + tab[1] + "</h1>"));
            assertFalse(page.data.contains("{{"));
            assertTrue(page.data.contains("Петров Иван Сергеевич") && page.data.contains("000000000000"));
        }
        a.loadDocument("missing.html");
        // A missing asset falls back to a plain loadData error page instead of
        // loadDataWithBaseURL.
        assertTrue(web(a).getLastLoadData().data.contains("Документ временно недоступен"));
        click(root(a), "←");
        assertTrue(a.isFinishing());
    }

    @Test
    public void supportMailAndWithdrawnConsentIsAskedAgain() {
        MainActivity main = startMain();
        // An unrelated key is added so the test can check that withdrawal removes only the consent
        // entry.
        prefs(main).edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).putString("k", "v").commit();
        String id = main.getInstallationId();
        LegalCenterActivity a = legal();
        click(root(a), "Написать");
        Intent mail = shadowOf(a).getNextStartedActivity();
        // The support button opens a SENDTO mail intent.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@app.example", mail.getDataString());
        click(root(a), "Отозвать согласие");
        assertNull(prefs(a).getString("legal_accepted_version", null));
        assertEquals(id, prefs(a).getString("installation_id", ""));
        assertEquals("v", prefs(a).getString("k", ""));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Согласие отозвано"));
        // Once consent is withdrawn, creating on the main screen shows the consent dialog again,
        // and its neutral button opens the legal center.
        click(root(main), "Создать");
        AlertDialog consent = latestDialog();
        assertEquals("Принимаю", consent.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        consent.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertOpensLegal(main);
    }

    @Test
    public void deletingServerDataResetsAndStartsNewSession() throws Exception {
        MainActivity main = startMain();
        String old = main.authToken;
        click(root(main), "Документы");
        assertOpensLegal(main);
        prefs(main).edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).commit();
        LegalCenterActivity a = legal();
        // With a token saved, deletion calls the backend, finishes with RESULT_OK, clears the
        // local token, consent and installation id, and leaves the old token rejected with 401.
        deleteData(a);
        waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Серверные данные удалены", ShadowToast.getTextOfLatestToast());
        assertEquals("", a.accountStore.loadToken());
        assertFalse(prefs(a).contains("legal_accepted_version") || prefs(a).contains("installation_id"));
        try {
            new AccountApi(backend.url()).fetchAccount(old, false);
            throw new AssertionError("old token still valid");
        } catch (HttpException e) {
            assertEquals(401, e.code);
        }
        // The main screen answers the legal center's OK result by opening a new session whose
        // token is at least 32 characters and accepted by the backend.
        main.onActivityResult(44, Activity.RESULT_OK, null);
        waitUntil(() -> main.accountConnected && !main.accountRequestRunning);
        assertNotEquals(old, main.authToken);
        assertTrue(main.authToken.length() >= 32);
        new AccountApi(backend.url()).fetchAccount(main.authToken, false);
    }

    @Test
    public void deletionWithoutTokenOrServer() throws Exception {
        LegalCenterActivity local = legal();
        // With no saved token, deletion only clears local data and finishes at once.
        deleteData(local);
        assertTrue(local.isFinishing());
        assertEquals("Локальный ключ аккаунта удалён", ShadowToast.getTextOfLatestToast());

        local.accountStore.saveToken("t".repeat(40));
        int port;
        // Binding to port 0 gets a free port; once the socket is closed nothing listens there, so
        // the deletion request fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("dorsaza.backend", "http://127.0.0.1:" + port);
        LegalCenterActivity a = legal();
        deleteData(a);
        // A failed server deletion keeps the screen open and leaves the saved token in place.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не удалось удалить"));
        assertFalse(a.isFinishing());
        assertEquals("t".repeat(40), a.accountStore.loadToken());
    }

    @Test
    public void storeButtonsOpenRuStorePage() {
        MainActivity main = startMain();
        // Consent is accepted first, so creating below runs directly instead of showing the
        // consent dialog.
        prefs(main).edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).commit();
        String page = "https://www.rustore.ru/catalog/app/ru.dorsaza.app";
        click(root(main), "RuStore · установить и оценить");
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(page, store.getDataString());
        // A source bitmap lets creation run until the result section appears, which holds the
        // second store button; both buttons must open the same page.
        main.sourceBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        click(root(main), "Создать");
        waitUntil(() -> main.resultSection.getVisibility() == View.VISIBLE);
        click(root(main), "Оценить в RuStore");
        assertEquals(page, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
