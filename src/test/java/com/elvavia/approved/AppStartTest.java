/*
 * Checks a fresh launch end to end: starts the stub server, launches whatever activity the
 * package's launcher intent names and asserts it is SplashActivity, then launches the activity
 * Splash asks for, saves a PNG of it and asserts it is LoginActivity.
 */
package com.elvavia.approved;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvavia.approved.ui.LoginActivity;
import com.elvavia.approved.ui.SplashActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/** The README's start command: launches the app, lets it route and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private StubServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void freshInstallStartsAtSplashAndLandsOnLogin() throws Exception {
        server = AppHost.startServer();
        Context context = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the manifest, as a tap on the home screen icon
        // would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = AppHost.launch(launch);
        assertEquals(SplashActivity.class, splash.getClass());

        // Waits up to 15 seconds for Splash to start another activity, then builds and shows that
        // one.
        Activity reached = AppHost.next(splash);
        File shot = AppHost.screenshot(reached, "start");
        System.out.println("Started " + reached.getClass().getName() + ", screenshot " + shot.getAbsolutePath());
        assertEquals(LoginActivity.class, reached.getClass());
    }
}
