/*
 * Robolectric tests walk the driver app from the splash screen through log in to the main screen.
 * Each test builds an activity, types into its fields or presses its keys, and then checks the
 * next started activity, the stored preferences or the static fields that the activity classes
 * share. The server, the application and the helpers come from AppTest.
 * logInReadsAReplyThatComesInParts replaces that server with its own socket for one test. locate
 * feeds a GPS fix to the shadow LocationManager and runs the main looper, so the map reacts before
 * the asserts.
 */
package com.misanor.mercedes.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

// The start, log in and the main screen
public class StartTest extends AppTest {

    @Test
    public void splashOpensLoginAndKeepsItsGuid() {
        // On the first launch, splash must create a guid and store it under "guid" before it opens
        // Login.
        Robolectric.buildActivity(splash.class).setup();
        assertNotNull(started(Login.class));
        String guid = prefs().getString("guid", "");
        assertFalse(guid.isEmpty());

        // On the second launch the guid is already stored, so splash must reuse it instead of
        // making a new one; splash.imei has to equal the first value.
        Robolectric.buildActivity(splash.class).setup();
        assertNotNull(started(Login.class));
        assertEquals(guid, splash.imei);
    }

    @Test
    public void splashWithoutLocationAsksForItAndStays() {
        // Fine location is denied before setup, so splash requests the permission instead of
        // moving on to Login.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash screen = Robolectric.buildActivity(splash.class).setup().get();
        assertNull(started(Login.class));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void keypadLogInOpensTheMainScreen() throws Exception {
        Login login = startLogin();
        // The taxi field is cleared so that the presses build its value from nothing; the asserts
        // below show that the keys write into whichever field has focus.
        login.taxi_reader.setText("");
        login.taxi_reader.requestFocus();
        login.press1(null);
        login.press2(null);
        login.password_reader.requestFocus();
        login.press1(null);
        login.press2(null);
        login.press3(null);
        login.press5(null);
        // pressb deletes the last digit: the password goes 1, 12, 123, 1235, then back to 123, and
        // the 4 makes it 1234.
        login.pressb(null);
        login.press4(null);
        assertEquals("12", login.taxi_reader.getText().toString());
        assertEquals("1234", login.password_reader.getText().toString());
        login.log_in(null);
        // The main activity is built from the intent that waitFor returns, so it gets the extras
        // that the login put there.
        main = Robolectric.buildActivity(MercedesMain.class, waitFor(MercedesMain.class)).setup();
        assertEquals("12", MercedesMain.taxinow);
        assertEquals("Γιώργος Παπαδόπουλος", prefs().getString("name", ""));
        assertTrue(login.isFinishing());
    }

    @Test
    public void logInRefusals() throws Exception {
        Login login = startLogin();
        login.taxi_reader.setText("12");
        login.log_in(null);
        // The password field is still empty, so log_in must return before it creates a dialog or
        // sends anything.
        assertNull("an empty field sends nothing", login.dialog);

        // A password that does not match gives a red toast reading "Λάθος Ταξί ή Κωδικός", and the
        // login screen stays open.
        login.password_reader.setText("4321");
        login.log_in(null);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Λάθος Ταξί ή Κωδικός", text.getText().toString());
        assertEquals(Color.RED, text.getCurrentTextColor());
        assertFalse(login.isFinishing());

        // With taxi 99 and password 9999, the login screen closes but no main screen is started.
        login.taxi_reader.setText("99");
        login.password_reader.setText("9999");
        login.log_in(null);
        idleUntil(login::isFinishing);
        assertNull(started(MercedesMain.class));
    }

    @Test
    public void logInReadsAReplyThatComesInParts() throws Exception {
        // The shared server is stopped so that this test can bind the request port itself on
        // loopback.
        server.stop();
        try (ServerSocket peer = new ServerSocket(splash.server_port1, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = peer.accept()) {
                    // The login request is read and discarded before the reply is written.
                    s.getInputStream().read(new byte[100]);
                    OutputStream out = s.getOutputStream();
                    // The reply is cut in the middle of the JSON object and sent as two writes 300
                    // ms apart. The test passes only if the login joins both parts before it
                    // parses them.
                    out.write("[{\"type\":\"7\",".getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    Thread.sleep(300);
                    out.write("\"n\":\"Γιώργος\",\"p\":\"6970000012\"}]\n".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            Login login = startLogin();
            login.taxi_reader.setText("12");
            login.password_reader.setText("1234");
            login.log_in(null);
            assertNotNull(waitFor(MercedesMain.class));
            // The name comes from the second part of the reply.
            assertEquals("Γιώργος", splash.name);
        }
    }

    @Test
    public void mainScreenFollowsTheCarUntilTheMapIsDragged() throws Exception {
        MercedesMain screen = logIn("12", "1234");
        GridView grid = screen.findViewById(R.id.grid);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, MercedesMain.car.getVisibility());

        // The map follows the car, so the first fix moves the map's centre to it.
        locate(40.64, 22.94);
        assertEquals(40.64, screen.map.getMapCenter().getLatitude(), 1e-3);

        // An ACTION_MOVE on the first overlay counts as a drag. It turns following off, clears
        // refreshmapall and hides the car marker.
        screen.map.getOverlays().get(0).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 10, 0), screen.map);
        assertFalse(MercedesMain.refreshmapall);
        assertEquals(View.INVISIBLE, MercedesMain.car.getVisibility());
        // While following is off, a new fix leaves the centre at 40.64.
        locate(40.60, 22.90);
        assertEquals(40.64, screen.map.getMapCenter().getLatitude(), 1e-3);

        // Item 8 turns following back on, so the next fix at 40.58 moves the centre again.
        grid.performItemClick(null, 8, 0);
        assertEquals(View.VISIBLE, MercedesMain.car.getVisibility());
        locate(40.58, 22.90);
        assertEquals(40.58, screen.map.getMapCenter().getLatitude(), 1e-3);

        // Item 0 starts no activity. Items 1 and 3, and the stand, options and password buttons,
        // each open their own screen.
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(app).peekNextStartedActivity());
        grid.performItemClick(null, 1, 0);
        assertNotNull(started(setup.class));
        grid.performItemClick(null, 3, 0);
        assertNotNull(started(GetStands.class));
        screen.stand(null);
        assertNotNull(started(SetStand.class));
        screen.options(null);
        assertNotNull(started(m_settings.class));
        screen.password(null);
        assertNotNull(started(ChangePassword.class));
    }

    void locate(double latitude, double longitude) {
        // updates come at most once a second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current elapsed clock, the same clock the looper was just
        // advanced on.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Running the looper delivers whatever the simulated fix queued, so the map has moved
        // before the caller checks its centre.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
