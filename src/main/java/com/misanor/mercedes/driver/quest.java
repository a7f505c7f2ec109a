/*
 * Shows an incoming call offer to the driver and collects an accept or reject answer, using static
 * call fields that are filled in elsewhere. onCreate first drops offers older than 25 seconds. It
 * then fills in the form, chooses which accept buttons and background to show from Call_Isfree and
 * Call_IsMobile, and starts an 8-second MyCount timer. Each button handler stops the ringing,
 * restores the music volume, sends one answer and finishes; if no button is pressed, the timer
 * sends a reject on its own. onDestroy cancels the timer, so a late onFinish cannot send a second
 * answer.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class quest extends Activity {
    EditText address, destination, name, comments, zone;
    /**
     * Static so the countdown view can be reached without this instance; MyCount.onTick writes the
     * remaining seconds here.
     */
    public static TextView countdown;
    Button yep, yep8, yep12;
    LinearLayout quest_backcolor;
    MyCount counter;
    Context context;
    /**
     * The music-stream level that every stop-ringing block writes back. Nothing in this class
     * assigns it, so it holds whatever was stored in it before, or 0 if it was never set.
     */
    static int currentVolume;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a pending onFinish from sending a timeout reject after a button
        // has already answered and closed the screen.
        counter.cancel();
        // The same stop-ringing block as the handlers: it restores the music volume, then stops
        // the shared player. Any exception, including one from a missing player, is swallowed so
        // teardown continues.
        try {
            if (MercedesMain.mMediaPlayer.isPlaying()) {
                AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                MercedesMain.mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.quest);

        context = getApplicationContext();
        // Elapsed time is wall-clock milliseconds measured from Call_Time. For example, an offer
        // received at 10,000 and opened at 36,000 gives 26,000, which is at least 25,000, so the
        // offer is dropped without sending any answer.
        long unixTime = System.currentTimeMillis();
        // The call offer expires 25 seconds after it was received
        if ((unixTime - MercedesMain.Call_Time) >= 25000) {
            Log.d("misanor CallTime", "Time has passed");
            try {
                if (MercedesMain.mMediaPlayer.isPlaying()) {
                    AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    MercedesMain.mMediaPlayer.stop();
                }
            } catch (Exception e) {
            }
            // finish() only schedules the close, and onCreate keeps going. The views and the timer
            // below are therefore still set up, and onDestroy later cancels that timer.
            finish();
        }
        address = (EditText) findViewById(R.id.quest_address);
        destination = (EditText) findViewById(R.id.quest_destination);
        countdown = (TextView) findViewById(R.id.quest_countdown);
        countdown.setText("test");
        name = (EditText) findViewById(R.id.quest_name);
        comments = (EditText) findViewById(R.id.quest_comments);
        zone = (EditText) findViewById(R.id.quest_zone);
        yep = (Button) findViewById(R.id.quest_yes);
        yep8 = (Button) findViewById(R.id.quest_yes_8);
        yep12 = (Button) findViewById(R.id.quest_yes_12);

        // FREE and STAND both show one plain accept button on blue. FULL swaps it for the 8 and 12
        // buttons on dark gray. Any other value keeps the layout's own visibility and colour.
        if (MercedesMain.Call_Isfree.equals("FREE")) {
                yep.setVisibility(View.VISIBLE);
                yep8.setVisibility(View.GONE);
                yep12.setVisibility(View.GONE);
                findViewById(R.id.QuestScreen).getRootView().setBackgroundColor(Color.BLUE);
        }else if  (MercedesMain.Call_Isfree.equals("STAND")) {
                yep.setVisibility(View.VISIBLE);
                yep8.setVisibility(View.GONE);
                yep12.setVisibility(View.GONE);
                findViewById(R.id.QuestScreen).getRootView().setBackgroundColor(Color.BLUE);
        }else if  (MercedesMain.Call_Isfree.equals("FULL")) {
            yep.setVisibility(View.GONE);
            yep8.setVisibility(View.VISIBLE);
            yep12.setVisibility(View.VISIBLE);
            findViewById(R.id.QuestScreen).getRootView().setBackgroundColor(Color.DKGRAY);
        }
        // Checked after the mode colours, so a mobile call turns the background yellow whatever
        // Call_Isfree was.
        if (MercedesMain.Call_IsMobile.equals("1")) {
           findViewById(R.id.QuestScreen).getRootView().setBackgroundColor(Color.YELLOW);
        }
        name.setText(MercedesMain.Call_Name);

        // Joins street, number and area with single spaces; a null part would appear as the text
        // null.
        address.setText(MercedesMain.Call_Address + " " + MercedesMain.Call_No + " " + MercedesMain.Call_Area);
        destination.setText(MercedesMain.Call_Destination);
        comments.setText(MercedesMain.Call_Comments);

        zone.setText(MercedesMain.Call_Zone);

        // 8,000 ms with a tick every 1,000 ms, giving the driver about eight seconds before
        // MyCount.onFinish sends the timeout reject.
        counter = new MyCount(8000, 1000);
        counter.start();
        // Keeps the soft keyboard hidden even though the call details are shown in EditText
        // fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * The reject handler, shaped as a View-taking method for a layout onClick. It sends reject
     * code 1 for FREE offers and 2 for every other mode, STAND and FULL included.
     */
    public void nop(View v) {
        try {
            if (MercedesMain.mMediaPlayer.isPlaying()) {
                AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                MercedesMain.mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
        if (MercedesMain.Call_Isfree.equals("FREE")) {
            MercedesMain.send_reject("1");
        } else {
            MercedesMain.send_reject("2");
        }

        finish();
    }

    /**
     * The accept shown for FREE and STAND offers; it sends accept code 0.
     */
    public void yep(View v) {
        try {
            if (MercedesMain.mMediaPlayer.isPlaying()) {
                AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                MercedesMain.mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
        MercedesMain.send_accept("0");
        finish();
    }

    /**
     * The accept shown only for FULL offers; it sends accept code 8.
     */
    public void yep8(View v) {

        try {
            if (MercedesMain.mMediaPlayer.isPlaying()) {
                AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                MercedesMain.mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
        MercedesMain.send_accept("8");
        finish();
    }

    /**
     * The second accept shown for FULL offers; it sends accept code 12.
     */
    public void yep12(View v) {
        try {
            if (MercedesMain.mMediaPlayer.isPlaying()) {
                AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                MercedesMain.mMediaPlayer.stop();
            }
        } catch (Exception e) {
        }
        MercedesMain.send_accept("12");
        finish();
    }

    /**
     * An inner class, so onFinish can call the activity's finish() and onTick can reach its system
     * services.
     */
    public class MyCount extends CountDownTimer {


        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // The timeout reject sends code 3 for FREE and 4 otherwise, kept apart from the button
            // codes 1 and 2.
            if (MercedesMain.Call_Isfree.equals("FREE")) {
                MercedesMain.send_reject("3");
            } else {
                MercedesMain.send_reject("4");
            }

            finish();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division rounds down, so 7,600 ms left shows 7 and any final tick under
            // 1,000 ms shows 0.
            long sec = millisUntilFinished / 1000;
            // On that last sub-second tick the ringing is stopped ahead of onFinish, so the sound
            // ends as the counter reaches 0.
            if (sec < 1) {
                try {
                    if (MercedesMain.mMediaPlayer.isPlaying()) {
                        AudioManager audio = (AudioManager) quest.this.getSystemService(Context.AUDIO_SERVICE);
                        audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                        MercedesMain.mMediaPlayer.stop();
                    }
                } catch (Exception e) {
                }
            }
            countdown.setText(String.valueOf(sec));
        }

    }

}
