/*
 * Exercises the other screens against the running server as taxi 12: SetStand's checks and the
 * GetStands table, the m_settings flags round trip and its offline refusal, the routing choice in
 * setup, ChangePassword's checks and its write to the data file, every answer of quest with its
 * code, and quest_cost's amount filtering, confirmation and POS flag. Where a screen sends in the
 * background, the test sleeps or idles until the server shows the result.
 */
package com.misanor.mercedes.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Stands, set stand, driver options, routing app, change password with popUp, call offer, fare
public class ScreensTest extends AppTest {

    @Test
    public void standSetInSetStandShowsInGetStands() throws Exception {
        logIn("12", "1234");
        SetStand set = Robolectric.buildActivity(SetStand.class).setup().get();
        // Without a stand chosen, set_stand keeps the screen open.
        set.press3(null);
        set.set_stand(null);
        assertFalse("no stand chosen", set.isFinishing());
        // Stands are chosen by their index in STANDS_S.
        set.stands.setSelection(Arrays.asList(SetStand.STANDS_S).indexOf("ΚΤΕΛ"));
        set.pressb(null);
        set.press0(null);
        set.set_stand(null);
        assertFalse("number below 1", set.isFinishing());
        set.pressb(null);
        set.press1(null);
        set.set_stand(null);
        assertTrue(set.isFinishing());
        // Gives the stand update time to reach the server before GetStands asks for the list.
        Thread.sleep(1000);

        Robolectric.buildActivity(GetStands.class).setup();
        // A header row plus one row for the stand.
        idleUntil(() -> GetStands.table.getChildCount() == 2);
        // Row 0 is the header, so the stand is at 1.
        TableRow row = (TableRow) GetStands.table.getChildAt(1);
        String[] expected = {"ΚΤΕΛ", "1", "12", "0", "120 Λ"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) row.getChildAt(i)).getText().toString());
        }

        // moving to another stand leaves ΚΤΕΛ empty: its name is red, the others' black
        SetStand move = Robolectric.buildActivity(SetStand.class).setup().get();
        move.stands.setSelection(Arrays.asList(SetStand.STANDS_S).indexOf("ΙΚΕΑ"));
        move.press1(null);
        move.set_stand(null);
        Thread.sleep(1000);
        Robolectric.buildActivity(GetStands.class).setup();
        // Header plus both stands, the stand left behind showing 0 in its second column.
        idleUntil(() -> GetStands.table.getChildCount() == 3);
        String[][] stands = {{"ΚΤΕΛ", "0"}, {"ΙΚΕΑ", "1"}};
        int[] colours = {Color.RED, Color.BLACK};
        for (int r = 0; r < stands.length; r++) {
            TableRow shown = (TableRow) GetStands.table.getChildAt(r + 1);
            TextView name = (TextView) shown.getChildAt(0);
            assertEquals(stands[r][0] + " " + stands[r][1], name.getText() + " " + ((TextView) shown.getChildAt(1)).getText());
            assertEquals(colours[r], name.getCurrentTextColor());
        }
    }

    @Test
    public void optionsShowTheServersFlagsAndSaveThem() throws Exception {
        logIn("12", "1234");
        m_settings options = Robolectric.buildActivity(m_settings.class).setup().get();
        idleUntil(() -> options.listView != null);
        // Items 0 to 2 are caravan, pet and pos, which flags reads in that order.
        assertEquals("caravan, pet, pos as held", "false true false", flags(options));
        // Clicking item 0's checkbox turns caravan on.
        CheckBox caravan = options.listView.getAdapter().getView(0, null, options.listView).findViewById(R.id.checkBox_settings);
        caravan.performClick();
        options.saving(null);
        // Saving stores each flag as "yes" or "no" in the preferences.
        assertEquals("yes", prefs().getString("caravan", ""));
        assertEquals("no", prefs().getString("pos", ""));
        // Gives the save time to reach the server before the screen opens again.
        Thread.sleep(1000);

        m_settings again = Robolectric.buildActivity(m_settings.class).setup().get();
        idleUntil(() -> again.listView != null);
        // The server now returns caravan on.
        assertEquals("true true false", flags(again));

        server.stop();
        m_settings offline = Robolectric.buildActivity(m_settings.class).setup().get();
        offline.saving(null);
        assertFalse("no flags came, so none are sent", offline.isFinishing());
    }

    static String flags(m_settings options) {
        String flags = "";
        // Joins the first three items' selected flags with spaces, such as "false true false".
        for (int i = 0; i < 3; i++) {
            flags += (i > 0 ? " " : "") + ((setting) options.listView.getItemAtPosition(i)).isSelected();
        }
        return flags;
    }

    @Test
    public void setupSavesTheRoutingApp() throws Exception {
        logIn("12", "1234");
        setup choice = Robolectric.buildActivity(setup.class).setup().get();
        assertTrue(choice.chkGoogle.isChecked());
        // Picking the second routing app saves its name and closes the screen.
        choice.chkSygic.performClick();
        assertEquals("Sygic", prefs().getString("Routing_App", ""));
        assertTrue(choice.isFinishing());
    }

    @Test
    public void changePasswordChecksThenChangesItOnTheServer() throws Exception {
        logIn("12", "1234");
        ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
        // Each row holds the first field, the second field and the expected popUp text: empty
        // fields, unequal fields, and a two-digit code.
        String[][] refused = {{"", "", "ΠΡΟΣΟΧΗ. Τα πεδία κωδικών δεν μπορεί να είναι άδεια"},
                {"55", "56", "ΠΡΟΣΟΧΗ. Τα πεδία κωδικών δεν ταιριάζουν"},
                {"55", "55", "ΠΡΟΣΟΧΗ.Ο κωδικός πρέπει να είναι 4 ψηφία"}};
        for (String[] wrong : refused) {
            change.pass1.setText(wrong[0]);
            change.pass2.setText(wrong[1]);
            change.replace(null);
            popUp shown = Robolectric.buildActivity(popUp.class, started(popUp.class)).setup().get();
            assertEquals(wrong[2], popUp.message.getText().toString());
            // The popUp closes itself within five seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(shown.isFinishing());
        }

        change.pass1.setText("5555");
        change.pass2.setText("5555");
        change.replace(null);
        // The toast shows once the server has taken the change.
        idleUntil(() -> "Η αλλαγή έγινε".equals(ShadowToast.getTextOfLatestToast()));
        // The server rewrote taxi 12's line in the copied data file, with the new password in the
        // second column.
        assertTrue(Files.readAllLines(data.toPath()).contains("12,5555,Γιώργος Παπαδόπουλος,6970000012,0,0,1,0"));
    }

    @Test
    public void callOfferAnswersReachTheServerWithTheirCodes() throws Exception {
        logIn("12", "1234");
        // Each row holds the free state, the button and the expected record: accepts carry 0, 8 or
        // 12, a refusal 1 when free and 2 at a stand, a timeout 3 when free and 4 at a stand.
        String[][] answers = {{"FREE", "yep", "accept 0"}, {"FULL", "yep8", "accept 8"}, {"FULL", "yep12", "accept 12"},
                {"FREE", "nop", "reject 1"}, {"STAND", "nop", "reject 2"},
                {"FREE", "wait", "reject 3"}, {"STAND", "wait", "reject 4"}};
        for (int i = 0; i < answers.length; i++) {
            MercedesMain.Call_Isfree = answers[i][0];
            MercedesMain.Call_IsMobile = "0";
            // Set as onPush would set them for a fresh offer.
            MercedesMain.Call_Time = System.currentTimeMillis();
            ActivityController<quest> screen = Robolectric.buildActivity(quest.class).setup();
            quest offer = screen.get();
            switch (answers[i][1]) {
                case "yep": offer.yep(null); break;
                case "yep8": offer.yep8(null); break;
                case "yep12": offer.yep12(null); break;
                case "nop": offer.nop(null); break;
                // Rows marked wait press nothing and let nine seconds pass, so quest ends by
                // itself.
                default: shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            }
            assertTrue(offer.isFinishing());
            screen.pause().stop().destroy();
            // A final copy for the lambda.
            int count = i + 1;
            idleUntil(() -> server.records("12").size() == count);
            assertEquals(answers[i][2], server.records("12").get(i));
        }
    }

    @Test
    public void fareIsSentWithItsPosFlagAndOddAmountsAreConfirmed() throws Exception {
        logIn("12", "1234");
        quest_cost fare = Robolectric.buildActivity(quest_cost.class).setup().get();
        fare.poso_yes(null);
        assertFalse("an empty field sends nothing", fare.isFinishing());
        // Typed text and what MoneyTextWatcher leaves: "12,505" becomes "12.505", keeps two
        // decimals and drops the last 5; a lone point gets a 0 in front; a second point and
        // letters are dropped.
        String[][] typed = {{"12,505", "12.50"}, {".5", "0.5"}, {"1.2.3", "1.23"}, {"a7", "7"}};
        for (String[] amount : typed) {
            fare.poso.setText(amount[0]);
            assertEquals(amount[1], fare.poso.getText().toString());
        }

        // 60 asks for confirmation first; the negative button backs out and nothing is sent.
        fare.poso.setText("60");
        fare.poso_yes(null);
        assertFalse(fare.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        fare.poso.setText("7,5");
        fare.pay_by_pos.setChecked(true);
        fare.poso_yes(null);
        assertTrue(fare.isFinishing());
        idleUntil(() -> server.records("12").size() == 1);
        // POS checked gives pos 1, and the typed comma became a point.
        assertEquals(List.of("fare 7.5 pos 1"), server.records("12"));
    }
}
