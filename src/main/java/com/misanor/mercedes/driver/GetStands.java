/*
 * Shows a table of stands for the current taxi. On creation it shows a progress dialog and starts
 * a background task that sends one request over a TCP socket to the server named in splash. The
 * single reply line goes to the UI thread through publishProgress. There it is Base64-decoded,
 * zlib-inflated and parsed as a JSON array, and each element becomes a coloured table row under a
 * header row. The static table and row, and the four stand_* fields, are shared state overwritten
 * as each row is built, and returntomain closes the screen with a result of "101".
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetStands extends Activity {

	static ListView listv;
	ProgressDialog dialog;
	
	/**
	 * Hold the values of the JSON element being turned into a row; each loop pass overwrites them,
	 * so after the loop they reflect the last element.
	 */
	String stand_name	 		= "";
	String stand_taxis	 		= "";
	String stand_first_taxi		= "";
	String stand_stats			= "";
	
	
	/**
	 * Static and shared: row is reassigned for the header and then for every data row, and table
	 * is bound in onCreate before any task is started.
	 */
	public static TableRow row;
	public static TableLayout table;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
	    setContentView(R.layout.activity_get_stands);
	      
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		table = (TableLayout) findViewById(R.id.tableLayout1);
		// The dialog cannot be closed with Back; only its Cancel button dismisses it and finishes
		// the activity.
		dialog = new ProgressDialog(GetStands.this);
		dialog.setMessage("ΠΑΡΑΚΑΛΩ ΠΕΡΙΜΕΝΕΤΕ...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ακύρωση",new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// User pressed cancel, close the dialog and the screen
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	     
		// The request is "22," followed by the taxi, for example "22,105" for taxi "105"; the
		// thread pool executor lets it run alongside other AsyncTasks instead of queueing on the
		// serial executor.
		new TcpClientTaskStands().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "22,"+splash.taxi);

	}

	/**
	 * Takes a View so it can serve as a click handler; it returns RESULT_OK with extra "result"
	 * set to "101" to whoever started this activity for a result.
	 */
	public void returntomain(View v) {
		Intent result = new Intent();
		result.putExtra("result", "101");
		setResult(Activity.RESULT_OK, result);
		finish();
	}
	
	/**
	 * Treats the UTF-8 bytes of s as zlib data, adds one trailing zero byte, inflates byte by byte
	 * and decodes the output with the platform default charset; if inflating throws an
	 * IOException, the error is printed and null is returned.
	 */
	public static String unzipString(String s) {
        String s2 = null;
        try 
        {
            byte[] b1 = s.getBytes("UTF-8");
            byte[] b = new byte[b1.length+1];
            System.arraycopy(b1, 0, b, 0, b1.length);
            b[b1.length] = 0;
            ByteArrayInputStream bin = new ByteArrayInputStream(b);
            InflaterInputStream in = new InflaterInputStream(bin);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
            int c;
            while ((c = in.read()) != -1) {
                bout.write(c);
            }
            bout.close();
            s2 = bout.toString();
        }
        catch (IOException ex) {
            printIoError(ex);
        }
        return s2;
    }
	
	private static void printIoError(IOException ex) {
        System.out.println("IO Exception: " + ex.getMessage());
    }
	

	
	private class TcpClientTaskStands extends AsyncTask<String, String, Boolean> {

		/**
		 * Read from splash when the task object is constructed, so it uses the port current at
		 * that moment.
		 */
		private int TCP_SERVER_PORT = splash.server_port1;
		
		protected Boolean doInBackground(String... param) {
			// try-with-resources closes the socket on every exit path, including after an
			// exception.
			try (Socket socket = new Socket(splash.server_tcp,TCP_SERVER_PORT)) {
				String response1="";
				String mesg;
				mesg = param[0];

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

				// The message is written without a newline terminator and flushed so the server
				// receives it before the blocking read.
				out.write(mesg);
				out.flush();

				// Blocks until a newline or end of stream; readLine gives null if the server
				// closes without sending a line, and onProgressUpdate returns early on that.
				response1 = in.readLine();
				publishProgress(response1);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Runs on the UI thread, which is why the views can be created and added here.
		 */
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			String all_stands= "";
			if (values[0] == null) {
				return;
			}
			// Response is Base64 encoded, zlib compressed JSON
			byte[] data = Base64.decode(values[0], Base64.DEFAULT);
			try {
				// Same inflate steps as unzipString, but applied to the Base64-decoded bytes
				// rather than to a string's UTF-8 bytes.
				byte[] b = new byte[data.length+1];
	            System.arraycopy(data, 0, b, 0, data.length);
	            b[data.length] = 0;
	            ByteArrayInputStream bin = new ByteArrayInputStream(b);
	            InflaterInputStream in = new InflaterInputStream(bin);
	            ByteArrayOutputStream bout = new ByteArrayOutputStream(512);
	            int c;
	            while ((c = in.read()) != -1) {
	                bout.write(c);
	            }
	            bout.close();
	            // If inflating failed, all_stands stays "", so the JSONArray constructor below
	            // throws and only the header row is shown.
	            all_stands = bout.toString();
	        }
	        catch (IOException ex) {
	            printIoError(ex);
	        }

			JSONArray ja1;
			try {
				
				// Closes the wait dialog before any parsing, so it goes away even when the reply
				// turns out to be unreadable.
				dialog.cancel();
				row = new TableRow(GetStands.this);
				TextView stand_head = new TextView(GetStands.this);
				stand_head.setText("Πιάτσα");
				stand_head.setTextSize(28);
				TextView taxis_head = new TextView(GetStands.this);
				taxis_head.setText("Σύνολο");
				taxis_head.setTextSize(28);
				TextView first_taxi_head = new TextView(GetStands.this);
				first_taxi_head.setText("Σειρά");
				first_taxi_head.setTextSize(28);
				TextView stats_head = new TextView(GetStands.this);
				stats_head.setText("Σε 2 Ώρες");
				stats_head.setTextSize(28);
				
				TextView wait_head = new TextView(GetStands.this);
				wait_head.setText("Αναμονή");
				wait_head.setTextSize(28);
				
				
				row.addView(stand_head);
				row.addView(taxis_head);
				row.addView(first_taxi_head);
				row.addView(stats_head);
				row.addView(wait_head);
				// Added before the reply is parsed, so the header appears even if parsing fails.
				table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				
				ja1 = new JSONArray(all_stands);
				// Counts rows from 1, so the first row is odd and gets #ACE481, the second gets
				// #81C7DC, and the colours keep alternating.
				int counter=0;
				for (int i = 0; i < ja1.length(); i++) {
					JSONObject jo_inside1 = ja1.getJSONObject(i);
					counter++;
					Log.d("misanor",ja1.getString(0));
					
	    			// Keys "s", "t", "ft" and "sc" must all be present; a missing key throws
	    			// JSONException, stopping the loop with the rows built so far left in place.
	    			stand_name 		= jo_inside1.getString("s");
	    			stand_taxis 		= jo_inside1.getString("t");
	    			stand_first_taxi 	= jo_inside1.getString("ft");
	    			stand_stats 		= jo_inside1.getString("sc");
					
					row = new TableRow(GetStands.this);
					if (counter%2 == 0) {
						row.setBackgroundColor(Color.parseColor("#81C7DC"));
					}
					else {
						row.setBackgroundColor(Color.parseColor("#ACE481"));
					}
					
					TextView stand_view = new TextView(GetStands.this);
					stand_view.setText(stand_name);
					stand_view.setTextSize(28);
					
					 // The stand name turns red only when the count is exactly the string "0".
					 if (stand_taxis.equals("0")) {
					 stand_view.setTextColor(Color.RED);
					 } else {
					stand_view.setTextColor(Color.BLACK);
					 }
					
					TextView taxis_view = new TextView(GetStands.this);
					taxis_view.setText(stand_taxis);
					taxis_view.setTextSize(28);
					taxis_view.setTextColor(Color.BLACK);

					TextView first_taxi_view = new TextView(GetStands.this);
					first_taxi_view.setText(stand_first_taxi);
					first_taxi_view.setTextSize(28);
					first_taxi_view.setTextColor(Color.BLACK);
					
					TextView stats_view = new TextView(GetStands.this);
					stats_view.setText(stand_stats);
					stats_view.setTextSize(28);
					stats_view.setTextColor(Color.BLACK);
					
					// Integer division of 120 by the "sc" value: "4" gives 30, "7" gives 17, and
					// "0" keeps 120 so division by zero is skipped.
					int wait = 120;
					if (Integer.parseInt(stand_stats) != 0) {
						wait = 120/Integer.parseInt(stand_stats);
					}
					TextView wait_view = new TextView(GetStands.this);
					wait_view.setText(String.valueOf(wait)+" Λ");
					wait_view.setTextSize(28);
					wait_view.setTextColor(Color.BLACK);
					
					
					row.addView(stand_view);
					row.addView(taxis_view);
					row.addView(first_taxi_view);
					row.addView(stats_view);
					row.addView(wait_view);
					table.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
				}
				
				
			} catch (JSONException e) {
				// Rows already added stay in the table; only the error is logged under tag "TCP".
				Log.e("TCP", "Error parsing data " + e.toString());
			}

		}
	}

}
