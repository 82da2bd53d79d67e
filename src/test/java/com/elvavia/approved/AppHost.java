package com.elvavia.approved;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubserver.StubServer;

/** Runs the app in Robolectric the way the system would, against the REST server stand-in. */
public final class AppHost {

    private AppHost() {}

    /** Starts the server on a free loopback port and points the app's base URL setting at it. */
    public static StubServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, so runs never clash over a fixed one; baseUrl()
        // reports the port actually bound.
        StubServer server = StubServer.start(0);
        // Set before returning, so the first screen a test launches already reads this server's
        // URL; a restarted server sets it again.
        System.setProperty("approved.api.url", server.baseUrl());
        return server;
    }

    /** Lets the main looper and the clock run until the condition holds (network replies arrive on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        // A 15 s wall-clock budget. Each round moves the looper's clock 50 ms, so delayed posts
        // run much sooner than in real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short real sleep gives the network threads time to post their replies.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set, and polling goes on until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
    }

    /** Starts the activity that the given one asked for, as the system would. */
    public static Activity next(Activity from) {
        // The request to start the next screen may only be posted after a network reply, so it is
        // waited for.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return launch(intent);
    }

    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        assertNotNull(intent.getComponent());
        try {
            // Loads the activity class named by the intent's component. A class that is not found
            // makes the test fail rather than forcing a checked exception on callers.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; createBitmap refuses a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        // The result is ignored, because mkdirs also returns false when the folder already exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value has no effect. The assertion fails if encoding
            // fails.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        return out;
    }
}
