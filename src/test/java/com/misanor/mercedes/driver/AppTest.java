package com.misanor.mercedes.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import dispatch.DispatchServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the dispatch stand-in of stubs/, started on this
 * machine from a copy of its data file; the app is pointed at it by its server_tcp preference.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    File data;
    DispatchServer server;
    ActivityController<MercedesMain> main;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        data = folder.newFile("taxis.csv");
        // A copy, so tests that change the data, such as a new password, leave stubs/ untouched;
        // REPLACE_EXISTING is needed because newFile has already made the file.
        Files.copy(new File("stubs/taxis.csv").toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        server = new DispatchServer(data, splash.server_port1, splash.server_port2);
        server.start();
        prefs().edit().putString("server_tcp", "127.0.0.1").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Login.exitnow = false;
    }

    @After
    public void stopServer() throws Exception {
        // Destroying main first stops its push client, so it does not keep retrying against the
        // stopped server; main is null when a test never logged in.
        if (main != null) main.destroy();
        server.stop();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(splash.PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Runs the main looper until done, for at most ten seconds.
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 1000 && !ok; i++) {
            // Idling runs posted main-thread work such as push events; the sleep gives the socket
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            ok = done.getAsBoolean();
        }
        assertTrue(ok);
    }

    // The next started activity of this screen, passing over the others; null when none.
    Intent started(Class<?> screen) {
        Intent intent;
        // Each intent read here is consumed, including those of other screens, so later calls do
        // not see them.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    Intent waitFor(Class<?> screen) throws InterruptedException {
        Intent[] intent = new Intent[1];
        // A one-element array, because the lambda may only capture effectively final locals.
        idleUntil(() -> (intent[0] = started(screen)) != null);
        return intent[0];
    }

    Login startLogin() {
        Robolectric.buildActivity(splash.class).setup();
        return Robolectric.buildActivity(Login.class, started(Login.class)).setup().get();
    }

    MercedesMain logIn(String taxi, String password) throws InterruptedException {
        Login login = startLogin();
        login.taxi_reader.setText(taxi);
        login.password_reader.setText(password);
        login.log_in(null);
        // The main screen opens some time after log_in returns, so its intent is waited for rather
        // than read at once.
        main = Robolectric.buildActivity(MercedesMain.class, waitFor(MercedesMain.class)).setup();
        return main.get();
    }
}
