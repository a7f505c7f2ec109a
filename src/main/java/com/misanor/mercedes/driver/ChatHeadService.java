/*
 * Draws a draggable floating icon over other apps through WindowManager for as long as this
 * unbound service lives. onCreate picks the window type by API level, places the icon at the
 * position saved in splash.settings or at a default, and attaches a touch listener. A single tap
 * brings up the splash activity, while a drag moves the icon and writes its coordinates back
 * through splash.editor so the next start restores them. onDestroy removes the view.
 */
package com.misanor.mercedes.driver;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ChatHeadService extends Service {



    private WindowManager windowManager;
    private ImageView chatHead;
    /**
     * Static application context, used by the touch listener to build the launch intent.
     */
    public static Context context;
    GestureDetector gestureDetector;
    /**
     * Shared between onCreate and the touch listener, which changes x and y in place and
     * re-applies them.
     */
    WindowManager.LayoutParams params;

    @Override
    public void onCreate() {
        super.onCreate();

        context=getApplicationContext();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        gestureDetector= new GestureDetector(this, new onSingleTapUp());

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.mers);

        final int LAYOUT_FLAG;
        // O and later use TYPE_APPLICATION_OVERLAY, exactly M uses TYPE_TOAST, and every other
        // level, including N (24) and N_MR1 (25), uses TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath; TRANSLUCENT keeps the
        // icon's transparent pixels see-through.
        params= new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT,LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

       //new floating icon position
       String settings_x="none";
       String settings_y="none";
       // Any failure reading the preferences leaves both values "none", which selects the default
       // position below.
       try{
             settings_x =splash.settings.getString("xx", "none");
             settings_y =splash.settings.getString("yy", "none");
       }
       catch (Exception e){
           }

       // Both keys must be present to restore a position; if either is missing, the icon goes to
       // the top-left at (0,150).
       if(settings_x.equals("none") || settings_y.equals("none")){
           params.gravity= Gravity.TOP | Gravity.LEFT;
           params.x=0;
           params.y=150;
       }
       else{
           int x =Integer.parseInt(settings_x);
           int y =Integer.parseInt(settings_y);
           params.gravity= Gravity.TOP | Gravity.LEFT;
           params.x=x;
           params.y=y;
       }

       windowManager.addView(chatHead,params);

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector sees every event first. When it reports a single tap-up, the splash
                // activity is launched with NEW_TASK, which starting from a service needs, and
                // with SINGLE_TOP, and the event is consumed.
                if(gestureDetector.onTouchEvent(event)){

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setComponent(new ComponentName(context, splash.class.getName()));
                    startActivity(intent);

                    return true;
                }

                // ACTION_DOWN records the starting icon and finger positions, and each MOVE sets
                // the icon to the start plus the raw finger offset.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;
                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        //Calculate the X and Y coordinates of the view
                        try {
                            // Example: a down event with params.x 100 at raw x 300, then a move to
                            // raw x 350, gives params.x = 100 + 50 = 150.
                            params.x = initialX + ((int) (event.getRawX() - initialTouchX));
                            params.y = initialY + ((int) (event.getRawY() - initialTouchY));

                            //save setting
                            splash.editor.putString("xx", String.valueOf(params.x));
                            splash.editor.putString("yy", String.valueOf(params.y));
                            // commit writes synchronously on every move event, so the saved
                            // position follows the icon during the drag. Exceptions from saving or
                            // from the layout update are swallowed, and the event still counts as
                            // handled.
                            splash.editor.commit();

                            //Update the layout with new X & Y coordinate
                            windowManager.updateViewLayout(chatHead, params);
                        }
                        catch (Exception e){
                        }
                        return true;
                }
                return false;
            }
        });
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
        // Detaches the overlay so it does not outlive the service.
        if (chatHead != null) windowManager.removeView(chatHead);
       }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Returning true from onSingleTapUp is what makes gestureDetector.onTouchEvent return true
     * when a tap is released.
     */
    private class onSingleTapUp extends  GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
           return  true;
        }
    }
}
