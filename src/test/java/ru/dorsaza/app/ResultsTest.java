/*
 * End-to-end Robolectric tests of MainActivity's result flows: creating, editing, making variants,
 * before/after, saving to a document, server generation with retries and credits, the AI-key text
 * mode, retrying a dropped connection, sharing through the content provider, and history kept in
 * the results directory. Most tests start from ready(), which stores legal consent and can deliver
 * a 300×400 photo through request code 41. Requests go to the shared test backend, or to a raw
 * socket server in the retry test. Dialogs are driven through their buttons, and posted UI work is
 * run by idling the main looper.
 */
package ru.dorsaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.model.AccountApi;
import app.model.ApiResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class ResultsTest extends AppTestBase {
    @Test
    public void localPreviewCreateEditVariantCompareAndSave() throws Exception {
        MainActivity a = startMain();
        View r = a.scrollView;
        click(r, "Подправить");
        // Editing before any result exists only shows a toast.
        assertEquals("Сначала создайте или выберите фото из истории", toast());
        photo(a);
        click(r, "Создать");
        // Without stored consent, Create shows the legal dialog. Its neutral button opens the
        // legal center with request 44 and produces nothing.
        press(AlertDialog.BUTTON_NEUTRAL);
        IntentForResult legal = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LegalCenterActivity.class.getName(), legal.intent.getComponent().getClassName());
        assertEquals(44, legal.requestCode);
        assertFalse(a.hasResult);
        click(r, "Создать");
        // The positive button stores the legal version and runs generation, which writes one JPEG
        // into results, checked by its first three bytes, and adds one history item.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(MainActivity.LEGAL_VERSION, a.settings().getString("legal_accepted_version", ""));
        File[] files = new File(a.getFilesDir(), "results").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(MainActivity.JPEG_MAGIC, Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 3));
        assertEquals(1, a.historyItems.size());
        assertSame(a.resultBitmap, shown(a));
        assertEquals(View.VISIBLE, a.resultSection.getVisibility());
        assertEquals("Готово · Уютное аниме · сохранено в историю", text(a.statusText));

        Bitmap first = a.resultBitmap;
        click(r, "Подправить");
        // An empty edit text is rejected with a toast and adds no history.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Напишите, что нужно изменить", toast());
        assertEquals(1, a.historyItems.size());
        click(r, "Подправить");
        field(latestDialog().getWindow().getDecorView()).setText("фон синий");
        // The edit starts from the previous result as editBitmap, keeps the typed text as
        // lastPrompt and adds a second history item.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, a.historyItems.size());
        assertSame(first, a.editBitmap);
        assertEquals("фон синий", a.lastPrompt);
        assertNotSame(first, a.resultBitmap);

        // A plain Create clears the edit state left by the edit.
        click(r, "Создать");
        assertNull(a.editBitmap);
        assertEquals("", a.lastPrompt);
        assertEquals(3, a.historyItems.size());
        click(r, "Вариант");
        // The variant fills the prompt with an "alternative" request. Pressing it again leaves
        // that text unchanged, and each press still adds a history item, going from 3 to 5.
        String prompt = text(a.promptInput);
        assertTrue(prompt.startsWith("сделай альтернативный вариант"));
        click(r, "Вариант");
        assertEquals(prompt, text(a.promptInput));
        assertEquals(5, a.historyItems.size());

        click(r, "До/после");
        // Before/after shows a 1280×820 comparison that switches back to the result after about
        // 2.2 seconds.
        assertEquals(1280, shown(a).getWidth());
        assertEquals(820, shown(a).getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertSame(a.resultBitmap, shown(a));

        click(r, "Сохранить");
        IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("image/png", save.intent.getType());
        assertEquals(42, save.requestCode);
        File out = new File(a.getCacheDir(), "out.png");
        // Request code 42 is the save target. Delivering a file URI writes a PNG there, checked by
        // its first four bytes.
        a.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        assertArrayEquals(MainActivity.PNG_MAGIC, Arrays.copyOf(Files.readAllBytes(out.toPath()), 4));
        assertEquals("Фото сохранено", toast());
    }

    @Test
    public void ownServerRetriesOnErrorSpendsFreePhotoThenAsksToLoginOrBuy() throws Exception {
        MainActivity a = ready(true);
        View r = a.scrollView;
        String token = a.authToken;
        a.serverUrl = backend.url();
        // A stale token makes the server request fail, and a second tap while busy is refused with
        // a toast.
        a.authToken = "stale";
        click(r, "Создать");
        click(r, "Подправить");
        assertTrue(ShadowToast.showedToast("Дождитесь окончания текущей генерации"));
        waitUntil(() -> !a.busy);
        assertEquals("Аккаунт не подключён · войдите снова", text(a.statusText));
        assertEquals("Фото не получилось", shadowOf(latestDialog()).getTitle().toString());
        a.authToken = token;
        // With the real token back, the failure dialog's retry spends the guest's one free photo
        // and returns a 768-wide result.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.busy);
        waitUntil(() -> !a.busy && text(a.balanceText).contains("бесплатных фото: 0"));
        assertEquals(768, a.resultBitmap.getWidth());
        assertEquals(1, a.historyItems.size());

        // With no free photos or credits left, the guest is shown the login dialog and history
        // stays at one.
        click(r, "Создать");
        waitUntil(() -> !a.busy);
        assertEquals("Недостаточно кредитов", text(a.statusText));
        assertSame(a.loginDialog, latestDialog());
        assertTrue(a.loginDialog.isShowing());
        assertEquals(1, a.historyItems.size());

        AccountApi api = new AccountApi();
        String mail = "r" + System.nanoTime() + "@example.com";
        // Signs in by the debug code while passing the guest token, then stores the returned key.
        // Result 45 from the account screen makes the app refresh into a verified account.
        ApiResult login = api.verifyLoginCode(mail, api.requestLoginCode(mail).debugCode, token);
        a.accountStore.saveToken(login.key);
        a.onActivityResult(45, Activity.RESULT_OK, new Intent());
        waitUntil(() -> a.emailVerified);
        click(r, "Создать");
        waitUntil(() -> !a.busy);
        // A verified account with no credits gets the tariffs dialog instead.
        assertEquals("Тарифы", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void aiKeyProducerAndTextModeWithoutKey() throws Exception {
        MainActivity a = ready(false);
        View r = a.scrollView;
        click(r, "Текст");
        // Text mode refuses to start without an AI server and leaves history empty.
        click(r, "Создать");
        assertEquals("Для этого режима подключите AI-сервер", toast());
        assertFalse(a.busy);
        assertTrue(a.historyItems.isEmpty());
        a.aiUrl = backend.url();
        // Pointing the AI URL at the backend with the account token as key makes the request
        // succeed. The free photo of that account is spent.
        a.aiKey = a.authToken;
        click(r, "Создать");
        waitUntil(() -> !a.busy);
        assertEquals(768, a.resultBitmap.getWidth());
        assertEquals(1, new File(a.getFilesDir(), "results").list().length);
        assertEquals(0, new AccountApi().fetchAccount(a.authToken, false).freePhotosRemaining);
    }

    @Test
    public void droppedConnectionIsRetriedWithSameRequestId() throws Exception {
        MainActivity a = ready(true);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        a.sourceBitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> ids = new ArrayList<>();
        List<String> packs = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // The raw socket server reads headers byte by byte up to the blank line, then reads
        // exactly Content-Length body bytes. It records each attempt's request_id and pack.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try {
                    while (true) try (Socket s = server.accept()) {
                        InputStream in = s.getInputStream();
                        String h = "";
                        while (!h.endsWith("\r\n\r\n")) h += (char) in.read();
                        int n = Integer.parseInt(h.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
                        String body = new String(in.readNBytes(n), StandardCharsets.UTF_8);
                        synchronized (ids) {
                            ids.add(body.replaceAll("(?s).*\"request_id\":\"([^\"]+)\".*", "$1"));
                            packs.add(body.replaceAll("(?s).*\"pack\":\"([^\"]+)\".*", "$1"));
                            times.add(System.currentTimeMillis());
                            // For about 1.5 seconds after the first attempt, continue leaves the
                            // try block, which closes the socket with no reply, so the client sees
                            // a dropped connection.
                            if (times.get(times.size() - 1) - times.get(0) < 1500) continue;
                        }
                        // Later attempts get the source photo back as a PNG, which is why the
                        // result is 300 wide.
                        s.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Length: "
                                + png.size() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                        png.writeTo(s.getOutputStream());
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            t.setDaemon(true);
            t.start();
            a.serverUrl = "http://127.0.0.1:" + server.getLocalPort();
            click(a.modeTabs, "Маркетплейс");
            click(a.scrollView, "Создать");
            // The status reports the broken connection before the retry succeeds.
            waitUntil(() -> text(a.statusText).startsWith("Связь с сервером прервалась"));
            waitUntil(() -> !a.busy);
        }
        assertEquals(1, a.historyItems.size());
        assertEquals(300, a.resultBitmap.getWidth());
        synchronized (ids) {
            // Every attempt carried one and the same request id with the "android-" prefix, and
            // marketplace mode sent pack "product".
            assertEquals(1, new HashSet<>(ids).size());
            assertTrue(ids.get(0).startsWith("android-"));
            assertEquals(new HashSet<>(Arrays.asList("product")), new HashSet<>(packs));
        }
    }

    @Test
    public void shareServesCopyThroughProviderAndCleansOldCopies() throws Exception {
        MainActivity a = ready(true);
        click(a.scrollView, "Создать");
        click(a.scrollView, "Поделиться");
        Uri u = shared(a);
        File dir = new File(a.getCacheDir(), "shared");
        File f = new File(dir, u.getLastPathSegment());
        // The shared copy lives in the cache's shared directory under a dorsaza_share_ name and is
        // served by the app's share authority.
        assertTrue(f.getName().matches("dorsaza_share_.*\\.jpg"));
        assertEquals("content://ru.dorsaza.app.share/" + f.getName(), u.toString());
        ContentResolver cr = a.getContentResolver();
        try (InputStream in = cr.openInputStream(u)) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
        File other = new File(dir, "other_1.jpg");
        Files.copy(f.toPath(), other.toPath());
        // The provider refuses files without that prefix and refuses writing.
        assertThrows(FileNotFoundException.class, () -> cr.openInputStream(Uri.parse("content://ru.dorsaza.app.share/other_1.jpg")));
        assertThrows(FileNotFoundException.class, () -> cr.openOutputStream(u));
        File old = new File(dir, "dorsaza_share_old.jpg");
        Files.copy(f.toPath(), old.toPath());
        // A prefixed copy backdated two hours is deleted on the next share, while the fresh copy
        // survives.
        old.setLastModified(System.currentTimeMillis() - 2 * 3600_000L);
        click(a.scrollView, "Поделиться");
        assertFalse(old.exists());
        assertTrue(f.exists());
        assertTrue(new File(dir, shared(a).getLastPathSegment()).exists());
    }

    @Test
    public void historySurvivesRestartOpensSharesAndDeletes() throws Exception {
        MainActivity a = ready(true);
        click(a.scrollView, "Создать");
        click(a.scrollView, "Создать");
        File dir = new File(a.getFilesDir(), "results");
        File[] files = dir.listFiles();
        // The results are given different ages. A new instance lists them newest first and ignores
        // the share-named and text files placed next to them.
        files[0].setLastModified(System.currentTimeMillis() - 60_000);
        files[1].setLastModified(System.currentTimeMillis() - 120_000);
        new File(dir, "dorsaza_share_x.jpg").createNewFile();
        new File(dir, "notes.txt").createNewFile();

        MainActivity b = startMain();
        View r = b.scrollView;
        assertEquals(2, b.historyItems.size());
        assertEquals(files[0], b.historyItems.get(0).file);
        assertEquals(files[1], b.historyItems.get(1).file);
        assertEquals("История · 2", text(b.historyTitle));
        assertEquals(View.GONE, b.resultSection.getVisibility());

        // The menu items are open (0), share (1) and delete (2) for the tapped thumbnail.
        menu(b, 1, 0);
        assertSame(b.historyItems.get(1), b.shownItem);
        assertEquals(View.VISIBLE, b.resultSection.getVisibility());
        assertEquals("Из истории · Фото", text(b.statusText));
        menu(b, 1, 1);
        assertNotNull(shared(b));
        menu(b, 1, 2);
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming the delete removes only that file and clears the shown result.
        assertFalse(files[1].exists());
        assertTrue(files[0].exists());
        assertEquals(1, b.historyItems.size());
        assertNull(b.resultBitmap);
        assertEquals(View.GONE, b.resultSection.getVisibility());
        assertEquals("Удалено", toast());

        // Delete with nothing shown from history only shows a toast.
        click(r, "Удалить");
        assertEquals("Выберите результат в истории", toast());
        menu(b, 0, 0);
        click(r, "← К шаблонам");
        // Going back to templates hides the result and shows the categories again.
        assertFalse(b.hasResult);
        assertEquals(View.GONE, b.resultSection.getVisibility());
        assertEquals(View.VISIBLE, b.categoryRow.getVisibility());
    }

    private static MainActivity ready(boolean photo) throws Exception {
        MainActivity a = startMain();
        // apply is enough here because later reads go through the same in-memory preferences.
        a.settings().edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).apply();
        if (photo) photo(a);
        return a;
    }

    private static void photo(MainActivity a) throws Exception {
        // A solid 300×400 photo gives the retry test its 300-wide echo.
        Bitmap b = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        File f = new File(a.getCacheDir(), "in.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        a.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitUntil(() -> a.sourceBitmap != null);
    }

    private static Uri shared(MainActivity a) {
        // Sharing starts a chooser that wraps the send intent, and the file URI is in its stream
        // extra.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Opens the history menu of the given thumbnail, picks an item and runs the posted UI work.
     */
    private static void menu(MainActivity a, int thumb, int item) {
        a.historyRow.getChildAt(thumb).performClick();
        shadowOf(latestDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(MainActivity a) {
        return ((BitmapDrawable) a.resultImage.getDrawable()).getBitmap();
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the first EditText found depth first, or null when there is none.
     */
    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = field(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
