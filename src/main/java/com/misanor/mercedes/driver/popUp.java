/*
 * Shows the static final_message full-screen and closes itself after timerss milliseconds, or
 * earlier when Cancel is pressed. Both fields are static and are read in onCreate, so they must be
 * set before the activity starts.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class popUp extends Activity
{
    static TextView message;
    static int timerss = 30000;
    static String final_message;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.popup);
        message = (TextView) findViewById(R.id.textViewpopup);

        message.setText(final_message);
        final Handler handler = new Handler();
        // The Handler is created on the UI thread in onCreate, so the delayed finish runs there.
        // With the default of 30000, the popup closes after 30 seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // close the popup after timerss milliseconds
              finish();

            }
        }, timerss);
    }
    public void Cancel(View view)
    {
        finish();
    }
}
