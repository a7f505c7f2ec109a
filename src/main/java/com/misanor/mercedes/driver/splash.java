/*
 * Runs at app start. It loads stored settings into static fields, then takes the driver through
 * overlay, battery-optimisation and location permission steps before opening Login. On first
 * launch onCreate creates a random guid and keeps it, then copies feature flags into static
 * fields. The fine-location answer arrives in onRequestPermissionsResult, which on API level R and
 * later moves on to requestPermissionBackground. Below R, or once background access is granted or
 * needs no rationale, the flow starts Login and finishes. A refused background request ends in a
 * dialog whose No button kills the process.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class splash extends Activity {
    /**
     * Used as the preferences file name passed to getSharedPreferences.
     */
    public static final String PREFS_NAME = "com.misanor.mercedes.driver.xml";
    /**
     * Static so other classes can use the same preferences after onCreate sets them; settings and
     * editor are null until then.
     */
    public static SharedPreferences settings;
    public static SharedPreferences.Editor editor;
    public static Context mcontext;
    VideoView vidHolder;

    public static String guid, imei;
    public static String name;
    /**
     * The default server host; onCreate replaces it with any stored server_tcp value.
     */
    public static String server_tcp = "203.0.113.10";
    public static Integer server_port1 = 9732;
    public static Integer server_port2 = 9733;

    public static String phone;
    public static String taxi;
    public static String user;
    public static String password;

    /**
     * Request codes that let onRequestPermissionsResult tell the fine-location answer apart from
     * the background-location answer.
     */
    public static final int REQUEST_CODE_PERMISSIONS_FINE = 101;
    public static final int REQUEST_CODE_PERMISSIONS_BACKGROUND = 102;


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance=this;
        setContentView(R.layout.splash_new);
        mcontext=getApplicationContext();

        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();
        server_tcp = settings.getString("server_tcp", server_tcp);

        taxi = settings.getString("taxi", "");
        // A missing Routing_App is read as none and replaced with the default choice in memory
        // only; nothing is written back here.
        MercedesMain.Routing_App = settings.getString("Routing_App", "none");
        if (MercedesMain.Routing_App.equals("none")) {
            MercedesMain.Routing_App = "Google";
        }
        guid = settings.getString("guid", "");
        // Only a launch with no stored guid creates one. It is committed at once, so every later
        // launch reuses the same value, which also serves as imei.
        if (guid.equals("")) {
            guid = UUID.randomUUID().toString();
            editor.putString("guid", guid);
            editor.commit();
        }
        imei = guid;
        // Each flag is the string 0 when it was never stored.
        MercedesMain.pet=settings.getString("pet", "0");
        MercedesMain.lang=settings.getString("lang", "0");
        MercedesMain.booster=settings.getString("booster", "0");
        MercedesMain.big_trunk=settings.getString("big_trunk", "0");
        MercedesMain.pos=settings.getString("pos", "0");
        MercedesMain.caravan=settings.getString("caravan", "0");
        MercedesMain.american=settings.getString("american", "0");
        PackageInfo pack = null;
        try {
            pack = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reads versionName from this package's own package info.
        MercedesMain.AppVersion=pack.versionName;
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            // When drawing over other apps is not allowed, this opens the system page for this
            // package. onCreate does not wait for the answer and carries on.
            if (!Settings.canDrawOverlays(this)) {
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The same pattern for battery optimisation: the system request screen opens only
            // while the app is still being optimised.
            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        int checkPermissionFine = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Fine location must be granted before background location is asked for. When it already
        // is, API level R and later go to the background step, and older levels go straight to
        // Login.
        if (checkPermissionFine != PackageManager.PERMISSION_GRANTED) {
            checkPermissionFine();
        }else{
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
              requestPermissionBackground();
            } else {
                startActivity(new Intent(splash.this, Login.class));
                finish();
            }


        }
    }
    /**
     * Builds the request list from the one missing permission; the answer comes back to
     * onRequestPermissionsResult with REQUEST_CODE_PERMISSIONS_FINE.
     */
    private void checkPermissionFine() {
        List<String> permissions = new ArrayList<>();
        int checkPermissionFine = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (checkPermissionFine != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        String[] permissionsString = permissions.toArray(new String[permissions.size()]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissionsString, REQUEST_CODE_PERMISSIONS_FINE);
        }
    }
    private void requestPermissionBackground() {
        // shouldShowRequestPermissionRationale is true after the user has refused this permission
        // without choosing not to be asked again. Otherwise no request is made here and Login
        // opens directly.
        boolean shouldProvideRationale =  ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

        if (shouldProvideRationale) {
            Log.i("Misanor", "Displaying permission rationale to provide additional context.");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("TaxiClub Driver");
            builder.setMessage("TaxiClub Driver collects and store location data to ensure best accurate" +
                    " geolocation so you can claim rides , even when the app is in background or" +
                    " not in use."+"\""+"\n"+
                    "Η εφαρμογή χρειάζεται πρόσβαση τοποθεσίας στο παρασκήνιο για να μπορούμε να γνωρίζουμε την ακριβή θεση σας ακόμη και εαν πλοηγείσται με αλλη εφαρμογή ή ελεγχεται τα email σας, ετσι ωστε να μπορείται να διεκδικήσετε κλήσεις που βρίσκονται πραγματικά κοντά σας." +
                    "Ετσι έχουμε την γρηγορότερη εξυπηρέτιση του επιβατικού κοινού.");

            // No closes the activity and then kills the whole process, ending the app.
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
            // This button sends the runtime background-location request, whose answer arrives with
            // REQUEST_CODE_PERMISSIONS_BACKGROUND.
            builder.setNeutralButton("Application Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ActivityCompat.requestPermissions(splash.this,
                            new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_CODE_PERMISSIONS_BACKGROUND);
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            startActivity(new Intent(splash.this, Login.class));
            finish();

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("Misanor", "onRequestPermissionResult");
        // An empty grantResults only logs, and a refusal does nothing, so in both cases the splash
        // stays open without moving on.
        if (requestCode == REQUEST_CODE_PERMISSIONS_FINE) {
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i("Misanor", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Takes the same branch as the end of onCreate once fine location is granted.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    requestPermissionBackground();
                } else {
                    startActivity(new Intent(splash.this, Login.class));
                    finish();
                }
            }


        }

        // A grant opens Login. A refusal shows a dialog whose settings button opens this package's
        // app details page in a new task, so the permission can be changed there.
        if (requestCode == REQUEST_CODE_PERMISSIONS_BACKGROUND) {
            if (grantResults.length <= 0) {
                Log.i("Misanor", "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i("Misanor", "Permission granted, updates requested, starting location updates");
                startActivity(new Intent(splash.this, Login.class));
                finish();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("TaxiClub Driver");
                builder.setMessage("TaxiClub Driver collects and store location data to ensure best accurate" +
                        " geolocation so you can claim rides , even when the app is in background or" +
                        " not in use."+"\""+"\n");
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                builder.setNeutralButton("Application Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The package name is written out here rather than read from
                        // getPackageName(), so it has to match the installed package.
                        Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", "com.misanor.mercedes.driver", null));
                        myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(myAppSettings);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
    private static splash instance;

}
