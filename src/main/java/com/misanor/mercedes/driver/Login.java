/*
 * Login screen where the driver types the taxi number and password with on-screen digit buttons,
 * because both fields refuse the soft keyboard. log_in sends one comma-separated request over TCP
 * from a background task while a cancellable progress dialog is shown. The reply line is parsed on
 * the UI thread as a JSON array of objects. A type "7" element saves name, phone and taxi through
 * splash's editor and static fields, opens MercedesMain and closes this screen; a type "8" element
 * just closes it; any other reply shows an error toast. The static exitnow flag makes this
 * activity finish on any later pause or resume.
 */
package com.misanor.mercedes.driver;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {

	/**
	 * Created in onPreExecute, so it stays null until the first login attempt; onPause checks for
	 * that.
	 */
	public ProgressDialog dialog;
	/**
	 * Application context kept statically so the task can start MercedesMain; starting an activity
	 * from a non-activity context requires FLAG_ACTIVITY_NEW_TASK, which is added there.
	 */
	public static Context LoginContext;
	/**
	 * Set true after a type "7" or "8" reply; being static, it stays true for the process, so any
	 * Login instance created afterwards finishes in onResume.
	 */
	public static Boolean exitnow=false;
	/**
	 * Cleared when the user leaves through Return and set again after a successful login.
	 */
	public static boolean gotologin=true;

	
	/**
	 * Captured in log_in and saved only if the server answers with type "7".
	 */
	String temppassword="";
	String temptaxi="";

	EditText password_reader;
	EditText taxi_reader;
	
	public static TextView textv;
	ToneGenerator toneG;
	
	@Override
	protected void onPause() {
		super.onPause();
		// Dismissing here keeps the dialog's window from outliving a paused activity.
		if (dialog != null){
			dialog.dismiss();
		}
		if (exitnow) {
			finish();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (exitnow) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the tone generator's audio resources created in onCreate.
		toneG.release();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.login);
		
		LoginContext = getApplicationContext();

		taxi_reader 		= (EditText) findViewById(R.id.login_taxi);
		password_reader 	= (EditText) findViewById(R.id.login_password);

		// Make sure the EditText views do not actually bring up the keyboard (need to use on-screen buttons)
		password_reader.setRawInputType(InputType.TYPE_CLASS_TEXT);
		
		// The password field starts with focus, so digit presses go to it until the user selects
		// the taxi field.
		password_reader.requestFocus();
		
		
		dialog = null;
		toneG	= new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		textv			= (TextView) findViewById(R.id.textViewmessage);

		// POST_NOTIFICATIONS is a runtime permission from API 33 on; request code 101 is used, and
		// the screen goes on without waiting for the answer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
			}
		}


		// Prefills the saved taxi unless it is "DEMO", in which case the field starts empty.
		if (!splash.taxi.equals("DEMO")) {
			taxi_reader.setText(splash.taxi);
		}
		
		// TYPE_NULL stops the soft keyboard from opening, so text only changes through the press*
		// handlers.
		taxi_reader.setInputType(InputType.TYPE_NULL);
		password_reader.setInputType(InputType.TYPE_NULL);
		
		// Highlights the focused field, since that is the one the digit buttons write to.
		password_reader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	password_reader.setBackgroundColor(Color.parseColor("#85D6FF"));
                } else {
                	password_reader.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
		
		taxi_reader.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                	taxi_reader.setBackgroundColor(Color.parseColor("#85D6FF"));
                } else {
                	taxi_reader.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
            }
        });
		
	}
	
	

	// When Login button pressed
	public void log_in(View v) {
		// Beeps on every press, even when the fields are empty and nothing is sent.
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

		temptaxi	= taxi_reader.getText().toString();
		temppassword= password_reader.getText().toString();

		// If either field is empty, no request is sent and no dialog appears.
		if(temptaxi.length() == 0 || temppassword.length() == 0 ) {
			return;
		}
		// Builds "7,taxi,password,imei,version"; only the password is trimmed, so taxi "105" and
		// password "1234" give "7,105,1234," followed by the imei, a comma and the app version.
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "7,"+temptaxi+","+temppassword.trim()+","+splash.imei+","+MercedesMain.AppVersion);
	}

	// if user has clicked on 1
	public void press1(View v) {

		// Only the focused field changes, so a press appends to at most one field; if neither has
		// focus, nothing happens.
		if (password_reader.hasFocus())	{
			password_reader.setText(password_reader.getText() + "1");
		}
		if (taxi_reader.hasFocus())	{
			taxi_reader.setText(taxi_reader.getText() + "1");
		}
	}

	// if user has clicked on 2
	public void press2(View v) {
		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "2");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "2");
		}
	}

	// if user has clicked on 3
	public void press3(View v) {
		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "3");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "3");
		}
	}

	// if user has clicked on 4
	public void press4(View v) {
		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "4");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "4");
		}
	}

	// if user has clicked on 5
	public void press5(View v) {
		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "5");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "5");
		}
	}

	// if user has clicked on 6
	public void press6(View v) {
		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "6");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "6");
		}
	}

	// if user has clicked on 7
	public void press7(View v) {

		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "7");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "7");
		}
	}

	// if user has clicked on 8
	public void press8(View v) {

		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "8");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "8");
		}
	}

	// if user has clicked on 9
	public void press9(View v) {

		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "9");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "9");
		}
	}

	// if user has clicked on 0
	public void press0(View v) {

		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "0");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "0");
		}
	}

	// if user has clicked on -
	public void pressp(View v) {

		if (password_reader.hasFocus())
		{
			password_reader.setText(password_reader.getText() + "-");
		}
		if (taxi_reader.hasFocus())
		{
			taxi_reader.setText(taxi_reader.getText() + "-");
		}
	}

	// if user has clicked on back
	public void pressb(View v) {
		// Drops the last character; on an empty field substring(0, -1) throws, the exception is
		// ignored, and the field stays empty.
		String temp = null;

		if (password_reader.hasFocus())
		{
			try {
				temp = password_reader.getText().toString().substring(0, password_reader.getText().length() - 1);
				password_reader.setText(temp);
			} catch (Exception e) {
				// Do nothing
			}
		}

		if (taxi_reader.hasFocus())
		{
			try {
				temp=taxi_reader.getText().toString().substring(0, taxi_reader.getText().length() - 1);
				taxi_reader.setText(temp);
			} catch (Exception e) {
				// Do nothing
			}
		}
	}

	// leave the login screen
	public void Return(View v) {
		toneG.startTone(ToneGenerator.TONE_PROP_BEEP);

		// Marks that the user left without logging in before closing the screen.
		gotologin = false;
		finish();

	}

	private class TcpClientTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Volatile because it is written on the UI thread in onCancelled and read on the
		 * background thread in the wait loop.
		 */
		private volatile boolean running = true;

		protected void onPreExecute() {
			dialog = new ProgressDialog(Login.this);  
			dialog.setMessage("Σύνδεση...");		   
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		    
			dialog.setCancelable(false);
			// Cancel asks AsyncTask to cancel the task with thread interruption allowed.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ακύρωση", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TcpClientTask.this.cancel(true);
				}
			});
			dialog.show();
		}

		@Override
		protected void onCancelled () {
			running = false;
		}

		protected void onPostExecute(String result) {
			dialog.dismiss(); 
		}

		protected Boolean doInBackground(String... param) {

			try (Socket socket = new Socket()) {

				// Only the connect step has the 15-second limit; a timeout raises
				// SocketTimeoutException, which is caught below.
				socket.connect(new InetSocketAddress(splash.server_tcp, splash.server_port1), 15000);
				String mesg;

				mesg = param[0];

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

				out.write(mesg);
				out.flush();

				String serverResponse ="";
				// Waiting for cancel or data present
				while(!in.ready()) {
					if(!running) return false; //Terminate thread
				}

				int c;
				// Reads one character at a time up to a newline or end of stream; the newline is
				// not kept, so an immediate close publishes "".
				while ((c = in.read()) != -1 && c != '\n') {
					serverResponse = serverResponse + (char)c;
				}
				publishProgress(serverResponse);

				in.close();
				out.close();

			} catch (SocketTimeoutException e1) {
				e1.printStackTrace();
				// On any failure the dialog is closed and nothing is published, so no toast is
				// shown.
				dialog.dismiss();
			}catch (UnknownHostException e) {
				dialog.dismiss();
				e.printStackTrace();
			} catch (IOException e) {
				dialog.dismiss();
				e.printStackTrace();
			}
			return false;
		}

		protected void onProgressUpdate(String...values) {
			super.onProgressUpdate(values);
			JSONObject json1;
			JSONArray ja1;

			try {
				// A reply that is not a JSON array, including "", throws and leads to the catch's
				// toast; an empty array skips the loop and reaches the toast below.
				ja1 = new JSONArray(values[0]);
				for (int i=0 ; i<ja1.length() ; i++) {
					json1   = ja1.getJSONObject(i);
					String type_1		= json1.getString("type");
					Log.i("misanor",type_1);
					
					// The first element typed "8" or "7" decides the outcome; earlier elements of
					// other types are only logged.
					if (type_1.equals("8")) {
						exitnow=true;
						finish();
						return;
					}
					
					
					if (type_1.equals("7")) {
						// commit writes synchronously; name, phone and taxi are persisted, while
						// the password is kept only in the static field.
						splash.editor.putString("name", json1.getString("n"));
						splash.editor.putString("phone", json1.getString("p"));
						splash.editor.putString("taxi", temptaxi);
						splash.editor.commit();
						splash.name = json1.getString("n");
						splash.phone = json1.getString("p");
						splash.taxi = temptaxi;
						splash.password = temppassword;
						gotologin= true;
						
						// Open the main screen
						Intent mapIntent = new Intent(LoginContext, MercedesMain.class);
						mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						LoginContext.startActivity(mapIntent);
						
						// Close the login screen
						exitnow=true;
						finish();
						return;
						
					}
				} // Of For i
				
				// Reached only when no element had type "7" or "8".
				dialog.dismiss();
				
				LayoutInflater inflater = getLayoutInflater();
				// Inflates the app's custom toast layout so the message can be shown in red at a
				// chosen size.
				View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText("Λάθος Ταξί ή Κωδικός");
				text.setTextColor(Color.RED);
				text.setTextSize(18);
				Toast toast = new Toast(getApplicationContext());
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
				
			} catch (JSONException e) {
				// Same error toast as above but at text size 30, shown when the reply could not be
				// parsed or a field was missing.
				dialog.dismiss();
				
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText("Λάθος Ταξί ή Κωδικός");
				text.setTextColor(Color.RED);
				text.setTextSize(30);

				Toast toast = new Toast(getApplicationContext());
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
			}
		}
	}
}
