/*
 * Lets the user set a new password: two fields are checked on the UI thread, then a
 * comma-separated request is sent over a plain TCP socket on a background task and the reply is
 * reported as a toast. Validation failures set popUp's static fields and start that activity,
 * while network and parse results arrive through onProgressUpdate, which runs on the UI thread.
 * The static context is set in onCreate and read by both the click handler and the task, so
 * replace must not run before onCreate.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity{

     /**
      * Static so the inner task's UI callbacks can reach the activity; it holds the most recently
      * created instance.
      */
     static  Context context;
     EditText pass1;
     EditText pass2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        context=ChangePassword.this;

        pass1=(EditText) findViewById(R.id.pass1);
        pass2=(EditText) findViewById(R.id.pass2);

    }

    public void fin(View v){
        finish();
    }

    /**
     * Runs three checks in order and stops at the first failure: both fields non-empty (raw
     * length, before trimming), both fields equal after trimming, and a trimmed length of at least
     * 4. For example, "12 " and "12" pass the first two checks but fail the third with length 2.
     * On success it starts the task with "46,<taxinow>,<password>" on the thread-pool executor.
     */
    public void replace(View view){

        int t_length =pass1.getText().length();
        int t_length2=pass2.getText().length();

        if(t_length ==0 || t_length2==0){
            // The message and timerss are handed over through static fields, so they are set just
            // before the activity is started.
            popUp.final_message = "ΠΡΟΣΟΧΗ. Τα πεδία κωδικών δεν μπορεί να είναι άδεια";
            popUp.timerss = 5000;
            Intent intent = new Intent(context,popUp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        String ch1=pass1.getText().toString().trim();
        String ch2=pass2.getText().toString().trim();

        if(!ch1.equals(ch2)){
            popUp.final_message = "ΠΡΟΣΟΧΗ. Τα πεδία κωδικών δεν ταιριάζουν";
            popUp.timerss = 5000;
            Intent intent = new Intent(context,popUp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

        if(ch1.length()<4){
            popUp.final_message = "ΠΡΟΣΟΧΗ.Ο κωδικός πρέπει να είναι 4 ψηφία";
            popUp.timerss = 5000;
            Intent intent = new Intent(context,popUp.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }

       //execute
        new TcpClientTaskPass().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"46,"+ MercedesMain.taxinow+","+ch1);

    }

    /**
     * Sends one message string, reads one reply line and hands it, or null on any failure, to
     * onProgressUpdate. The Boolean result is always false and is not read here.
     */
    public class TcpClientTaskPass extends AsyncTask<String,String,Boolean> {
        /**
         * The port is read once, when the task object is created.
         */
        private int TCP_SERVER_PORT = splash.server_port1;

        @Override
        protected Boolean doInBackground(String... message) {

            // try-with-resources closes the socket, and with it both streams, whether or not the
            // exchange succeeds.
            try (Socket socket=new Socket(splash.server_tcp, TCP_SERVER_PORT)) {
                String out_message=message[0];
                // The 30-second read timeout makes readLine throw instead of blocking forever; the
                // catch then reports failure.
                socket.setSoTimeout(30000);
                BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // No line terminator is appended; the message is written as given and flushed so
                // the server has it before the read starts.
                out.write(out_message);
                out.flush();
                // Reads up to the first newline and returns null if the server closes first, which
                // is then shown as failure.
                String incoming_message=in.readLine();

                publishProgress(incoming_message);

            } catch (Exception e) {
                e.printStackTrace();
                publishProgress((String) null);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(String... incom) {
            super.onProgressUpdate(incom);
            // A null value means the connection, the write or the read failed.
            if(incom[0]==null){
                ToastExpander.showFor(Toast.makeText(context, "Προσοχή.Η αλλαγή απέτυχε", Toast.LENGTH_SHORT), 5000);
                return;
            }

            try {
                // The reply must be a JSON array of objects, each with a "type"; objects of other
                // types are skipped, and a missing key or non-array text falls to the catch below.
                JSONArray reply= new JSONArray(incom[0]);

                for (int i = 0; i < reply.length(); i++) {

                    JSONObject jsonObject = reply.getJSONObject(i);
                    String type=jsonObject.getString("type");
                    Log.i("misanor",type);

                    if(type.equals("46")){
                        String status=jsonObject.getString("status");
                        // Returns at the first "ok" entry; a non-ok status shows failure but keeps
                        // scanning, so several type "46" entries can show several toasts. If no
                        // entry has type "46", nothing is shown.
                        if(status.equals("ok")){
                            ToastExpander.showFor(Toast.makeText(context, "Η αλλαγή έγινε", Toast.LENGTH_SHORT), 5000);
                            return;
                        }
                        else{
                            Log.d("misanor","Fault");
                            ToastExpander.showFor(Toast.makeText(context, "Προσοχή.Η αλλαγή απέτυχε", Toast.LENGTH_SHORT), 5000);

                        }
                    }
                }
            } catch (JSONException e) {
                ToastExpander.showFor(Toast.makeText(context, "Προσοχή.Η αλλαγή απέτυχε", Toast.LENGTH_SHORT), 5000);
            }
        }
    }
}
