/*
 * Keeps a toast on screen longer than the platform's fixed durations by showing it again from a
 * background thread until the requested time has passed.
 */
package com.misanor.mercedes.driver;

import android.util.Log;
import android.widget.Toast;

public class ToastExpander {
    public static final String TAG = "ToastExpander";

    public static void showFor(final Toast aToast, final long durationInMilliseconds) {

        aToast.setDuration(Toast.LENGTH_SHORT);

        new Thread() {
            long timeElapsed = 0;

            public void run() {
                try {
                    // Each pass adds the measured show-plus-sleep time. For 5000 ms, elapsed goes
                    // 0, about 1750, 3500, then 5250, so the toast is shown three times.
                    while( timeElapsed <= durationInMilliseconds) {
                        long start = System.currentTimeMillis();
                        aToast.show();
                        sleep(1750); // a little less than the Toast.LENGTH_SHORT
                        timeElapsed += System.currentTimeMillis() - start;
                    }
                }
                catch( InterruptedException e ){
                    Log.e( TAG, e.toString() );
                }
            }
        }.start();
    }
}
