/*
 * Drives pushes end to end: console commands on the running server make it push a call offer, a
 * fare request or a message to taxi 12, and the tests follow them through quest, quest_cost and
 * banner, checking the ring volume, the answers the server records, the stored messages and
 * recovery after the server restarts. One test follows ChatHeadService from MercedesMain's pause,
 * through dragging and tapping the head, to its stop on resume.
 */
package com.misanor.mercedes.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import dispatch.DispatchServer;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

// Pushes, banner, floating head, notification store
public class PushTest extends AppTest {

    // Typed on the stand-in's console once the taxi's push client has joined.
    void command(String line) throws InterruptedException {
        // The command is sent again on each round until a reply starts with "pushed", so it waits
        // for the push client to join.
        idleUntil(() -> server.command(line).startsWith("pushed"));
    }

    ActivityController<quest> offer(String call) throws InterruptedException {
        // Offers go to taxi 12; the fields are separated by |.
        command("call 12 " + call);
        return Robolectric.buildActivity(quest.class, waitFor(quest.class)).setup();
    }

    static int colour(quest offer) {
        return ((ColorDrawable) offer.findViewById(R.id.QuestScreen).getRootView().getBackground()).getColor();
    }

    @Test
    public void callOfferRingsAndTheRideEndsWithTheFare() throws Exception {
        logIn("12", "1234");
        // Gives the ringtone a known duration, so MediaPlayer.create in ring returns a player that
        // can play under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        ActivityController<quest> screen = offer("Νίκος|Εγνατίας|12|Κέντρο|Αεροδρόμιο|2 βαλίτσες|Α1|0");
        // The address shown joins the second to fourth fields.
        assertEquals("Εγνατίας 12 Κέντρο", screen.get().address.getText().toString());
        assertEquals("Αεροδρόμιο", screen.get().destination.getText().toString());
        assertEquals(Color.BLUE, colour(screen.get()));
        assertTrue(MercedesMain.mMediaPlayer.isPlaying());
        // The ring raised music to the maximum; accepting below puts back the 3 set above.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.get().yep(null);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        screen.pause().stop().destroy();
        idleUntil(() -> server.records("12").size() == 1);

        screen = offer("Άννα|Τσιμισκή|5|Κέντρο|ΚΤΕΛ||Β2|0");
        // This offer comes after an accept, and its free flag now reads FULL.
        assertEquals("on a ride", "FULL", MercedesMain.Call_Isfree);
        assertEquals(Color.DKGRAY, colour(screen.get()));
        // Nine seconds without an answer let quest end by itself, which is recorded as "reject 4"
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        screen.pause().stop().destroy();
        idleUntil(() -> server.records("12").size() == 2);

        command("fare 12");
        quest_cost fare = Robolectric.buildActivity(quest_cost.class, waitFor(quest_cost.class)).setup().get();
        fare.poso.setText("9");
        fare.poso_yes(null);
        idleUntil(() -> server.records("12").size() == 3);
        // One record each: accept with code 0 while free, the timeout while full, then the fare
        // without POS.
        assertEquals(List.of("accept 0", "reject 4", "fare 9 pos 0"), server.records("12"));

        // The same offer with its last field 1 shows the colour for a mobile call.
        screen = offer("Άννα|Τσιμισκή|5|Κέντρο|ΚΤΕΛ||Β2|1");
        assertEquals("free again", "FREE", MercedesMain.Call_Isfree);
        assertEquals("a call from a mobile", Color.YELLOW, colour(screen.get()));
        screen.pause().stop().destroy();
    }

    @Test
    public void messagesShowInTheBannerAreStoredAndFlowAgainAfterADrop() throws Exception {
        logIn("12", "1234");
        command("msg 12 Καλημέρα");
        banner shown = Robolectric.buildActivity(banner.class, waitFor(banner.class)).setup().get();
        assertEquals("Καλημέρα", banner.banner_text.getText().toString());
        shown.Cancel(null);
        assertTrue(shown.isFinishing());

        // A new server on the same ports and data; the push client sees the drop, waits its delay
        // and reconnects, which command then waits for.
        server.stop();
        server = new DispatchServer(data, splash.server_port1, splash.server_port2);
        server.start();
        command("msg 12 Κίνηση στην Εγνατία");
        // The earlier banner's intent was consumed, so this waits for the new one.
        waitFor(banner.class);
        assertEquals("Κίνηση στην Εγνατία", banner.banner_message);

        Cursor rows = new DatabaseHelper2(app).fetchAllCalls();
        // Both messages were stored by onPush.
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("newest first", "Κίνηση στην Εγνατία", rows.getString(rows.getColumnIndex(DatabaseHelper2.KEY_NOTIFICATIONS)));
        rows.close();
    }

    @Test
    public void headShowsWhileAwayKeepsItsPlaceAndBringsTheAppBack() throws Exception {
        logIn("12", "1234");
        main.pause();
        // Pausing the main screen started the head service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ChatHeadService.class.getName(), start.getComponent().getClassName());
        ServiceController<ChatHeadService> head = Robolectric.buildService(ChatHeadService.class, start).create();
        View chat = head(head.get());
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A drag from 10,10 to 60,90 moves the head by 50 across and 80 down, giving 50 and 230.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 400, MotionEvent.ACTION_MOVE, 60, 90, 0));
        assertEquals(50, head.get().params.x);
        assertEquals(230, head.get().params.y);
        head.destroy();

        // A new service built from the same intent starts at the saved place.
        head = Robolectric.buildService(ChatHeadService.class, start).create();
        assertEquals(50, head.get().params.x);
        assertEquals(230, head.get().params.y);
        chat = head(head.get());
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 60, 90, 0));
        // Down and up at one point is a tap, which opens splash again.
        chat.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 60, 90, 0));
        Robolectric.buildActivity(splash.class, started(splash.class)).setup();
        Login login = Robolectric.buildActivity(Login.class, started(Login.class)).setup().get();
        assertTrue("logged in: Login closes at once", login.isFinishing());

        main.resume();
        // Resuming stops the service again.
        assertEquals(ChatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        head.destroy();
    }

    static View head(ChatHeadService service) {
        // The head is the last view added through the service's window manager.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        List<View> views = windows.getViews();
        return views.get(views.size() - 1);
    }
}
