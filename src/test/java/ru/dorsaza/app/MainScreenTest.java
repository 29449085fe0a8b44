/*
 * Robolectric tests that drive MainActivity through its home screen by starting it with startMain,
 * tapping views found by text or type, and reading back fields, view state and toasts. They cover
 * template paging, guest account connection, filtering and search, the surprise pick, the details
 * dialog, favourites, mode panels, photo and reference loading, the strength slider and creating
 * without a photo. Picker results are faked by calling onActivityResult with file URIs written to
 * the cache directory. Background work is awaited with waitUntil, and posted UI work is run by
 * idling the main looper.
 */
package ru.dorsaza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import app.poster.PosterRenderer;

public class MainScreenTest extends AppTestBase {
    /**
     * A file URI whose path does not exist, so loading it always fails and drives the error
     * statuses.
     */
    private static final Uri MISSING = Uri.parse("file:///no/such.png");

    @Test
    public void startShowsTemplatePagesAndConnectsGuest() {
        MainActivity a = startMain();
        // The first page holds four covers, so the eighth cover overall (index 7) sits on the
        // second page and must match the preset's rendered cover pixel for pixel.
        assertEquals(4, all(a.templatePages.getChildAt(0), ImageView.class).size());
        ImageView last = all(a.templatePages, ImageView.class).get(7);
        assertTrue(((BitmapDrawable) last.getDrawable()).getBitmap().sameAs(PosterRenderer.drawCover(a.presets[7], false)));
        // A fresh start gets a guest token and persists it, so the account store returns the same
        // value.
        assertFalse(a.authToken.isEmpty());
        assertEquals(a.authToken, a.accountStore.loadToken());
        assertEquals("Кредиты: 0 · бесплатных фото: 1 · гость", text(a.balanceText));
    }

    @Test
    public void rejectedTokenIsReplacedAndUnreachableBackendIsReported() throws Exception {
        // A 48-character token stored by the first instance is read by the second start, which
        // must end up connected with a different token that is stored in its place.
        String bad = "f".repeat(48);
        startMain().accountStore.saveToken(bad);
        MainActivity b = startMain();
        assertTrue(b.accountConnected);
        assertNotEquals(bad, b.authToken);
        assertEquals(b.authToken, b.accountStore.loadToken());
        // Binding port 0 reserves a free port that closes when the try block ends, so the third
        // start points at a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("dorsaza.backend", "http://127.0.0.1:" + closed.getLocalPort());
        }
        MainActivity c = startMain();
        assertFalse(c.accountConnected);
        assertEquals("Не удалось подключить аккаунт · проверьте сервер", text(c.statusText));
        assertEquals("Аккаунт не подключён", text(c.balanceText));
        // A failed connection keeps the stored token instead of clearing or replacing it.
        assertEquals(b.authToken, c.accountStore.loadToken());
    }

    @Test
    public void categoriesAndSearchFilterTheTemplates() {
        MainActivity a = startMain();
        // The business chip leaves two templates, which fit on a single page.
        click(a.chips, "Бизнес");
        assertEquals(List.of("Деловой портрет", "Карточка товара"), shown(a));
        assertEquals("Страница 1 из 1", text(a.pageLabel));
        // Surrounding spaces and upper case still match, so the query is trimmed and compared
        // without case.
        search(a, " ПОРТРЕТ ");
        assertEquals(List.of("Деловой портрет"), shown(a));
        click(a.chips, "Все");
        // Neither result has "фото" in its title, so the search matches on more than the title.
        search(a, "фото");
        assertEquals(List.of("Реставрация", "Живой ролик"), shown(a));
        search(a, "zzz");
        assertTrue(shown(a).isEmpty());
        // With no match the pager shows a placeholder text instead of covers.
        assertNotNull(find(a.templatePages, "Ничего не нашлось"));
    }

    @Test
    public void pagerButtonsAndScrollingMoveBetweenPages() {
        MainActivity a = startMain();
        // Two forward taps with only two pages stop on the last page, and two back taps stop on
        // page 0.
        click(a.scrollView, "›");
        click(a.scrollView, "›");
        assertEquals("Страница 2 из 2", text(a.pageLabel));
        click(a.scrollView, "‹");
        click(a.scrollView, "‹");
        assertEquals(0, a.currentPage);
        // One page stride is the preview width plus a 12dp gap. Scrolling to 3/5 of a stride
        // passes the midpoint and counts as page 2, while 2/5 stays on page 1. With a 500px stride
        // that is 300 against 200.
        int width = a.previewWidth() + a.dp(12);
        a.templateScroll.scrollTo(width * 3 / 5, 0);
        assertEquals("Страница 2 из 2", text(a.pageLabel));
        a.templateScroll.scrollTo(width * 2 / 5, 0);
        assertEquals(0, a.currentPage);
    }

    @Test
    public void surprisePicksWithinTheFilterAndOpensItsPage() {
        MainActivity a = startMain();
        search(a, "ка");
        // A fixed seed makes the twelve picks repeatable, so they land on exactly the indices
        // checked below, all inside the "ка" filter.
        a.random.setSeed(7);
        Set<Integer> picks = new HashSet<>();
        for (int i = 0; i < 12; i++) {
            click(a.scrollView, "Сюрприз");
            int at = shown(a).indexOf(a.presets[a.selectedTemplate].title);
            assertTrue(at >= 0);
            // The page opened is the pick's position in the filtered list divided by four covers
            // per page.
            assertEquals(at / 4, a.currentPage);
            picks.add(a.selectedTemplate);
        }
        assertEquals(Set.of(0, 2, 3, 4, 5), picks);
        assertEquals("Сюрприз выбран · " + a.presets[a.selectedTemplate].title, text(a.statusText));
        // With nothing left to pick, the button only shows a toast and leaves the status line as
        // it was.
        search(a, "zzz");
        String status = text(a.statusText);
        click(a.scrollView, "Сюрприз");
        assertEquals("Нет шаблонов для случайного выбора", ShadowToast.getTextOfLatestToast());
        assertEquals(status, text(a.statusText));
    }

    @Test
    public void coversAndDetailsPickTemplatesAndPlayTheSample() {
        MainActivity a = startMain();
        // The cover for preset 7 is on page 2. Tapping it selects it, shows the video panel and
        // leaves the scroll at exactly one stride.
        click(a.scrollView, "›");
        click(a.templatePages, "Живой ролик");
        assertEquals(7, a.selectedTemplate);
        assertEquals(View.VISIBLE, a.videoPanel.getVisibility());
        assertEquals(a.previewWidth() + a.dp(12), a.templateScroll.getScrollX());
        click(a.modeTabs, "Текст");
        // A long press opens the details dialog even in text mode, and the dialog plays the
        // bundled sample video.
        find(a.templatePages, "Old money").performLongClick();
        idle();
        assertEquals("Old money", shadowOf(latestDialog()).getTitle().toString());
        ShadowVideoView video = shadowOf(all(dialog(), VideoView.class).get(0));
        assertEquals("android.resource://ru.dorsaza.app/" + R.raw.template_sample, video.getVideoURIString());
        // Choosing from the dialog switches back to templates mode and selects preset 2.
        click(dialog(), "Выбрать шаблон");
        assertEquals("templates", a.currentMode);
        assertEquals(2, a.selectedTemplate);
        latestDialog().dismiss();
        // Dismissing the dialog must stop the sample playback.
        idle();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    @Test
    public void favouritesAreToggledKeptAndListed() {
        MainActivity a = startMain();
        // The details button is the second child of the cover's parent.
        details(a, "Фигурка");
        click(dialog(), "В избранное");
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        // A new instance sees the favourite, so favourites are kept outside the activity.
        MainActivity b = startMain();
        click(b.chips, "Избранное");
        assertEquals(List.of("Фигурка"), shown(b));
        details(b, "Фигурка");
        // Removing it while the favourites chip is active empties the shown list at once.
        click(dialog(), "Убрать из избранного");
        assertTrue(shown(b).isEmpty());
        assertTrue(b.favorites().isEmpty());
    }

    @Test
    public void modesShowTheirPanelsAndMarketFieldsReachThePrompt() throws Exception {
        MainActivity a = startMain();
        click(a.modeTabs, "По образцу");
        // The panels helper encodes the visible panels, with "R" for reference and "M" for
        // marketplace fields.
        assertEquals("R", panels(a));
        click(a.modeTabs, "Шаблоны");
        assertEquals("", panels(a));
        click(a.modeTabs, "Маркетплейс");
        assertEquals("M", panels(a));

        // The server keeps the raw request body and answers 400, so generation ends quickly and
        // only the sent JSON is checked.
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            body.set(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            x.sendResponseHeaders(400, -1);
            x.close();
        });
        server.start();
        try {
            a.productNameField.setText("Чайник");
            a.benefitsField.setText("тихий");
            a.priceField.setText("990 ₽");
            // Request code 41 is the photo picker.
            deliver(a, 41, png(a, "p.png", 8, 8));
            waitUntil(() -> a.sourceBitmap != null);
            acceptConsent(a);
            a.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            click(a.scrollView, "Создать");
            waitUntil(() -> !a.busy);
            JSONObject sent = new JSONObject(body.get());
            // The three marketplace fields reach the prompt as labelled lines, and the slider
            // value is sent as strength.
            assertTrue(sent.getString("prompt").contains("Product name: Чайник\nBenefits: тихий\nPrice context: 990 ₽"));
            assertEquals(a.sliderValue, sent.getInt("strength"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void photoAndReferenceAreLoadedAndStaleLoadsDropped() throws Exception {
        MainActivity a = startMain();
        click(a.scrollView, "Выбрать фото");
        assertPick(a, 41);
        // A 3600×90 image arrives halved on both sides as 1800×45.
        deliver(a, 41, png(a, "wide.png", 3600, 90));
        waitUntil(() -> a.sourceBitmap != null);
        assertEquals(1800, a.sourceBitmap.getWidth());
        assertEquals(45, a.sourceBitmap.getHeight());
        assertEquals("Фото загружено · выберите сценарий и стиль", text(a.statusText));
        Bitmap photo = a.sourceBitmap;
        // The stale 20×10 result is queued behind a newer load of a missing file. The newer load
        // fails and the stale result is not applied, so the earlier photo stays.
        queueThen(a, 41, png(a, "stale.png", 20, 10), MISSING, "Не удалось открыть фото");
        assertSame(photo, a.sourceBitmap);
        assertEquals("Не удалось открыть фото", ShadowToast.getTextOfLatestToast());

        click(a.modeTabs, "По образцу");
        click(a.referencePanel, "Выбрать образец");
        assertPick(a, 43);
        // The reverse order applies to the reference: a queued failure, then a successful newer
        // load whose bitmap ends up in the preview.
        queueThen(a, 43, MISSING, png(a, "ref.png", 30, 40), "Образец загружен · можно создавать фото");
        assertSame(a.referenceBitmap, ((BitmapDrawable) a.referencePreview.getDrawable()).getBitmap());
        assertEquals("Не удалось открыть фото", ShadowToast.getTextOfLatestToast());
        Bitmap reference = a.referenceBitmap;
        // A failed reference load sets its own status and keeps the previous reference.
        deliver(a, 43, MISSING);
        waitUntil(() -> "Не удалось открыть образец".equals(text(a.statusText)));
        assertSame(reference, a.referenceBitmap);
    }

    @Test
    public void sliderSetsStrengthAndShowsOnlyUserChanges() {
        MainActivity a = startMain();
        // The default strength is 75, and one DPAD-right key step moves it to 80 and reports the
        // change in the status line.
        assertEquals(75, a.sliderValue);
        SeekBar bar = all(a.scrollView, SeekBar.class).get(0);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(80, a.sliderValue);
        assertEquals("Сила стиля · 80%", text(a.statusText));
    }

    @Test
    public void createWithoutPhotoOffersPickingOrTextMode() {
        MainActivity a = startMain();
        // Consent is stored first, so Create reaches the missing-photo dialog.
        acceptConsent(a);
        click(a.scrollView, "Создать");
        assertEquals("Нужно фото", shadowOf(latestDialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertPick(a, 41);
        click(a.scrollView, "Создать");
        // The neutral button switches to text mode, where no photo is needed.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("text", a.currentMode);
        assertEquals("Опишите картинку — фото не нужно", text(a.statusText));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View dialog() {
        return latestDialog().getWindow().getDecorView();
    }

    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /**
     * The search field is the first child of the category row.
     */
    private static void search(MainActivity a, String query) {
        ((EditText) ((ViewGroup) a.categoryRow).getChildAt(0)).setText(query);
    }

    private static String panels(MainActivity a) {
        return (a.referencePanel.getVisibility() == View.VISIBLE ? "R" : "")
                + (a.marketFields.getVisibility() == View.VISIBLE ? "M" : "");
    }

    /**
     * Opens the details dialog through the second child of the cover's parent and runs the posted
     * UI work.
     */
    private static void details(MainActivity a, String title) {
        ((ViewGroup) find(a.templatePages, title).getParent()).getChildAt(1).performClick();
        idle();
    }

    private static void acceptConsent(MainActivity a) {
        // Stores the current legal version so generation skips the consent dialog. commit writes
        // synchronously before the next step.
        a.settings().edit().putString("legal_accepted_version", MainActivity.LEGAL_VERSION).commit();
    }

    private static void assertPick(MainActivity a, int request) {
        var pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    }

    /**
     * Collects matching views depth first, root before children, so indices follow on-screen order
     * within the pager.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * Covers carry their template title as content description, so this lists the shown titles in
     * order.
     */
    private static List<String> shown(MainActivity a) {
        List<String> titles = new ArrayList<>();
        for (ImageView cover : all(a.templatePages, ImageView.class)) titles.add(cover.getContentDescription().toString());
        return titles;
    }

    /**
     * Writes a blank PNG of the given size to the cache directory and returns its file URI for a
     * faked picker result.
     */
    private static Uri png(MainActivity a, String name, int width, int height) throws Exception {
        File file = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Simulates a successful picker result for the given request code.
     */
    private static void deliver(MainActivity a, int request, Uri uri) {
        a.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    // The first load's result waits in the main queue while the second, newer load starts.
    private static void queueThen(MainActivity a, int request, Uri first, Uri second, String status) throws Exception {
        // Idles first so the queue is empty, then spins for up to 30 seconds until the first
        // load's result is posted. The second load is then delivered before anything is idled.
        idle();
        deliver(a, request, first);
        for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle();) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        deliver(a, request, second);
        // Waiting for the expected status runs both queued results, the older one after the newer
        // load has started.
        waitUntil(() -> status.equals(text(a.statusText)));
    }
}
