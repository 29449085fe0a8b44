/*
 * Shared Robolectric setup for the app tests: before each test it installs the keystore
 * replacement, starts the backend once per run and points the app at it through system properties.
 * Its helpers drive the UI the same way in every subclass: find locates a view by text or content
 * description, click presses it and drains the main looper, and waitUntil polls a condition while
 * background requests finish.
 */
package ru.dorsaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.dorsaza.stubs.AndroidKeyStoreStub;
import ru.dorsaza.stubs.BackendStub;

/** The host's part for every test: the keystore stand-in, the backend stand-in and its address. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one backend serves all tests in the run, and accounts made by earlier tests
     * remain on it.
     */
    protected static BackendStub backend;

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreStub.install();
        if (backend == null) backend = BackendStub.start(0);
        // Reset before every test so a change made by one test does not carry into the next.
        backend.videoPollsToFinish = 2;
        System.setProperty("dorsaza.backend", backend.url());
        // These properties are cleared so each test starts without an override left from a
        // previous one.
        System.clearProperty("dorsaza.server");
        System.clearProperty("dorsaza.ai.url");
        System.clearProperty("dorsaza.ai.key");
    }

    @After
    public void resetSettings() {
        // Tests that point dorsaza.backend at an unreachable address must not affect the next
        // test.
        System.clearProperty("dorsaza.backend");
    }

    /** Runs the main looper until the condition holds, letting worker threads answer. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up after 30 seconds of wall time; each pass advances the main looper by 50 ms of
        // virtual time, then sleeps 20 ms so worker threads can answer.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Launches the main screen and waits until its guest session has answered. */
    protected static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The main screen starts its guest-session request on launch; returning earlier would let
        // tests read an unset token.
        waitUntil(() -> !activity.accountRequestRunning);
        return activity;
    }

    /**
     * Returns the most recently shown dialog; the cast fails if that dialog is not an AlertDialog.
     */
    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The first view under root whose text or content description is the given one. */
    protected static View find(View root, String text) {
        // contentEquals is used because TextView text is a CharSequence that may not be a String.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (text.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Fails the test at once when no view matches, then drains the main looper so work posted by
     * the click has run before the next step.
     */
    protected static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("no view " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
