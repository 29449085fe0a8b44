/*
 * Robolectric tests of MainActivity's video clip flow: duration and effect choice, the credit
 * charge, polling the job, cancelling on failure, playback and its error retry, saving and sharing
 * the MP4. Some tests use the shared backend. Others use serve(), a local HttpServer that records
 * every request in calls and answers from the poll field, and the server is stopped after each
 * test. launch() points the app's server property at a URL and stores legal consent before the
 * test drives the screen.
 */
package ru.dorsaza.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import app.model.AccountApi;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class VideoTest extends AppTestBase {
    /**
     * Bytes served as the clip file and compared after download, save and share.
     */
    private static final byte[] CLIP = "\0\0\0\u0018ftypisom-clip".getBytes(UTF_8);
    private static final String UNSUPPORTED = "Ролик сохранён, но встроенный плеер не поддержал его формат";
    /**
     * The server thread writes calls and the test thread sets poll, hence the copy-on-write list
     * and the volatile field.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private volatile String poll;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void clipIsMadeChargedAndPlayedSilently() throws Exception {
        // The backend reports the job done after one poll.
        backend.videoPollsToFinish = 1;
        MainActivity a = launch(backend.url());
        View root = a.getWindow().getDecorView();
        login(a, 8);
        click(root, "Живой ролик");
        pickPhoto(a);
        click(root, "10 секунд");
        // A 10-second clip costs 6 credits, so the 8 credits from login drop to 2.
        assertEquals("Ролик 10 секунд · 6 кредитов", status(a));
        click(root, "Вау");
        assertEquals("Эффект ролика · вау", status(a));
        click(root, "Создать");
        assertEquals("Ролик 10 секунд · 6 кредитов", shadowOf(latestDialog()).getMessage());
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.outputFile != null && a.account.balance == 2);
        File clip = a.outputFile;
        assertEquals(new File(a.getFilesDir(), "videos"), clip.getParentFile());
        // Bytes 4 to 8 of the saved clip read "ftyp".
        assertEquals("ftyp", new String(Files.readAllBytes(clip.toPath()), 4, 4, UTF_8));
        assertTrue(a.historyItems.get(0).isVideo);
        assertEquals(clip, a.historyItems.get(0).file);
        assertEquals("История · " + a.historyItems.size() + " · Живой ролик", a.historyTitle.getText().toString());

        ShadowVideoView video = shadowOf(a.resultVideo);
        assertEquals(clip.getAbsolutePath(), video.getVideoPath());
        MediaPlayer player = new MediaPlayer();
        // On prepare the player loops with its volume at zero.
        video.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals("Ролик готов · без звука · сохранён в историю", status(a));

        MediaPlayer.OnErrorListener cachedError = video.getOnErrorListener();
        // The first playback error shows a restarting status, and after 500ms a new error listener
        // is installed for the retry.
        cachedError.onError(player, 1, 0);
        assertEquals("Ролик готов · запускаем просмотр...", status(a));
        idle(500);
        assertNotSame(cachedError, video.getOnErrorListener());
        // An error on the retry listener gives up with the unsupported-format message.
        video.getOnErrorListener().onError(player, 1, 0);
        assertEquals(UNSUPPORTED, status(a));

        File other = new File(clip.getParent(), "dorsaza_other.mp4");
        // Playing a file other than outputFile leaves the video path unchanged.
        a.playVideo(other, true);
        idle(1);
        assertEquals(clip.getAbsolutePath(), video.getVideoPath());
        a.statusText.setText("");
        MediaPlayer.OnErrorListener staleError = video.getOnErrorListener();
        // After giving up, a further error keeps the message and installs no new listener.
        staleError.onError(player, 1, 0);
        idle(500);
        assertEquals(UNSUPPORTED, status(a));
        assertSame(staleError, video.getOnErrorListener());

        // The old listener firing again after outputFile has changed also installs no new
        // listener.
        cachedError.onError(player, 1, 0);
        a.outputFile = other;
        idle(500);
        assertSame(staleError, video.getOnErrorListener());
    }

    @Test
    public void guestIsAskedToLogInAndEmptyBalanceLeadsToTariffs() throws Exception {
        MainActivity a = launch(backend.url());
        View root = a.getWindow().getDecorView();
        click(root, "Живой ролик");
        pickPhoto(a);
        click(root, "Создать");
        // A guest gets the login dialog, whose button opens AccountActivity with request 45.
        assertSame(a.loginDialog, latestDialog());
        assertEquals("Ролики — после входа", shadowOf(latestDialog()).getTitle());
        a.loginDialog.getButton(BUTTON_POSITIVE).performClick();
        idle(1);
        var account = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(45, account.requestCode);
        assertEquals(AccountActivity.class.getName(), account.intent.getComponent().getClassName());

        login(a, 0);
        click(root, "Создать");
        // With zero credits, confirming the clip ends in the tariffs dialog and busy is cleared.
        latestDialog().getButton(BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Недостаточно кредитов".equals(status(a)));
        assertEquals("Тарифы", shadowOf(latestDialog()).getTitle());
        assertFalse(a.busy);
    }

    @Test
    public void failedStatusCancelsTheJobWithItsSettings() throws Exception {
        MainActivity a = launch(serve());
        View root = a.getWindow().getDecorView();
        click(root, "Живой ролик");
        click(root, "10 секунд");
        // Switching back to 5 seconds lowers the cost to 3 credits.
        click(root, "5 секунд");
        assertEquals("Ролик 5 секунд · 3 кредитов", status(a));
        click(root, "Мягко");
        assertEquals("Эффект ролика · мягко", status(a));
        // A FAILED poll with an error and no URL makes the app cancel job j1 and report failure.
        poll = "{\"status\":\"FAILED\",\"error\":\"render_failed\"}";
        // Called directly, skipping the confirmation dialog and photo pick.
        a.startVideoGeneration(a.presets[a.selectedTemplate]);
        waitUntil(() -> !a.busy);
        String job = calls.get(0);
        assertTrue(job.startsWith("POST /api/v1/video/jobs{"));
        // The job body carries the template, the duration and the effect chosen above.
        assertTrue(job.contains("\"template\":\"video_hook\"") && job.contains("\"duration\":5") && job.contains("\"effect\":\"gentle\""));
        assertTrue(calls.get(calls.size() - 1).startsWith("POST /api/v1/video/jobs/j1/cancel"));
        assertEquals("Ролик не собрался на сервере", status(a));
        assertEquals("Ролик не получился", shadowOf(latestDialog()).getTitle());
    }

    @Test
    public void urlWinsOverFailedAndTheClipIsSavedAndShared() throws Exception {
        MainActivity a = launch(serve());
        View root = a.getWindow().getDecorView();
        click(root, "Живой ролик");
        // A video_url in the poll wins over a failed status: the clip is downloaded and no cancel
        // is sent.
        poll = "{\"status\":\"failed\",\"video_url\":\"/files/c.mp4\"}";
        a.startVideoGeneration(a.presets[a.selectedTemplate]);
        waitUntil(() -> a.outputFile != null);
        assertArrayEquals(CLIP, Files.readAllBytes(a.outputFile.toPath()));
        assertFalse(calls.toString().contains("cancel"));

        click(root, "Сохранить");
        var save = shadowOf(a).getNextStartedActivityForResult();
        // Request code 46 saves the clip as video/mp4.
        assertEquals(46, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        assertEquals("video/mp4", save.intent.getType());
        File target = new File(a.getCacheDir(), "saved.mp4");
        a.onActivityResult(46, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        waitUntil(() -> "MP4 сохранён".equals(status(a)));
        assertArrayEquals(CLIP, Files.readAllBytes(target.toPath()));
        // The target sits under a regular file, so the save fails and reports it.
        a.onActivityResult(46, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(target, "x/y.mp4"))));
        waitUntil(() -> "Не удалось сохранить MP4".equals(status(a)));

        click(root, "Поделиться");
        waitUntil(() -> "Ролик готов к отправке".equals(status(a)));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The shared URI is a dorsaza_share_ MP4 copy in the cache's shared directory.
        assertEquals("content://ru.dorsaza.app.share/", uri.toString().replaceAll("dorsaza_share_.*\\.mp4$", ""));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(new File(a.getCacheDir(), "shared"), uri.getLastPathSegment()).toPath()));

        click(root, "До/после");
        // Before/after is unavailable for video and only shows a toast.
        assertEquals("Для видео доступен просмотр по кнопке ▶", ShadowToast.getTextOfLatestToast());
    }

    private MainActivity launch(String server) {
        // Must be set before startMain so the new activity uses this server.
        System.setProperty("dorsaza.server", server);
        MainActivity a = startMain();
        a.settings().edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).commit();
        return a;
    }

    private static void login(MainActivity a, int credits) throws Exception {
        // A unique address gives each call a fresh account, which is signed in by the debug code
        // while the guest token is passed along.
        String email = "v" + UUID.randomUUID() + "@mail.test";
        AccountApi api = new AccountApi(backend.url());
        api.verifyLoginCode(email, api.requestLoginCode(email).debugCode, a.authToken);
        // Credits are added only when asked for, so login(a, 0) leaves an empty balance.
        if (credits > 0) backend.addCredits(email, credits);
        a.refreshAccount(false);
        // Refreshes and waits until the app sees the verified account and exact balance.
        waitUntil(() -> a.emailVerified && a.account.balance == credits);
    }

    private static void pickPhoto(MainActivity a) throws Exception {
        File photo = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        a.onActivityResult(41, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitUntil(() -> a.sourceBitmap != null);
    }

    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            calls.add(exchange.getRequestMethod() + " " + path + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            // .mp4 paths get the clip, job creation gets id j1, cancel gets an empty object, and
            // every other path, the status poll included, gets the current poll text.
            byte[] body = path.endsWith(".mp4") ? CLIP
                    : (path.endsWith("/jobs") ? "{\"job_id\":\"j1\"}" : path.endsWith("/cancel") ? "{}" : poll).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String status(MainActivity a) {
        return a.statusText.getText().toString();
    }

    private static void idle(long ms) {
        // Advances the main looper clock, running tasks delayed up to ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
