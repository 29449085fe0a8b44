package ru.dorsaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.dorsaza.stubs.AndroidKeyStoreStub;
import ru.dorsaza.stubs.BackendStub;

/**
 * The start: does the host's part (backend stand-in on 127.0.0.1, keystore stand-in), launches the
 * real MainActivity, waits for its guest session, saves a screenshot and prints the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        BackendStub backend = BackendStub.start(0);
        AndroidKeyStoreStub.install();
        System.setProperty("dorsaza.backend", backend.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 30000;
        while (activity.accountRequestRunning && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File("target/start-screen.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Backend stand-in: " + backend.url());
        System.out.println("Screenshot: " + file.getAbsolutePath());
        printTexts(root);
        backend.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
