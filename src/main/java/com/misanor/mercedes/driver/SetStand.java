/*
 * Lets the driver pick a stand from a fixed spinner list and type a positive number on an
 * on-screen keypad, then sends both to the server over TCP and closes. The keypad handlers append
 * digits to the serial field or trim it, and the field does not accept input from the system
 * keyboard. set_stand checks both inputs and hands a comma-separated message to TcpClientTask.
 * That task runs on the shared thread pool, so the network call stays off the UI thread.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class SetStand extends Activity
{
	EditText serial;
	Spinner  stands;
	SpinnerAdapter adapters;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView or Android throws, which is why
        // these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.setstand);
        serial = (EditText) findViewById(R.id.serial_stand);
        stands = (Spinner) findViewById(R.id.standspinner);
        // The spinner lists STANDS_S in array order, so it starts on the first entry.
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,STANDS_S);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stands.setAdapter(arr_adapter);
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // With TYPE_NULL and the soft keyboard hidden, digits reach the field only through the
        // pressN and pressb handlers.
        serial.setInputType(InputType.TYPE_NULL);
	}	
	
	
	
	/**
	 * Index 0 is a prompt, not a stand. set_stand compares the selection against this exact text
	 * to detect that nothing was chosen, so the two strings must stay identical.
	 */
	public static final String[] STANDS_S = new String[]
	{					
		"Επιλογή Πιάτσας",
		"ΑΓ.ΑΝΑΡΓΥΡΩΝ",
		"ΑΓ.ΘΕΡΑΠΟΝΤΑ",
		"ΑΓ.ΛΟΥΚΑ",
		"ΑΓ.ΣΟΦΙΑΣ",
		"ΑΕΡΟΔΡΟΜΙΟΥ",
		"ΑΝΔΡΕΟΥ ΓΕΩΡΓΙΟΥ",
		"ΒΑΛΣΑΜΗ",
		"ΓΑΛΗΝΗΣ",
		"ΔΙΑΒΑΤΩΝ",
		"ΔΙΑΓΟΡΑ",
		"ΔΙΚΑΣΤΗΡΙΩΝ",
		"ΕΙΡΗΝΗΣ",
		"ΕΠΤΑΛΟΦΟΥ",
		"ΕΥΖΩΝΩΝ",
		"ΕΥΚΑΡΠΙΑΣ",
		"ΕΥΟΣΜΟΥ",
		"ΘΕΡΜΗΣ",
		"ΙΚΕΑ",
		"ΙΠΠΟΚΡΑΤΕΙΟΥ",
		"ΚΑΛΑΜΑΡΙΑΣ",
		"ΚΟΚΟΡΑ",
		"ΚΟΡΔΕΛΙΟΥ",
		"ΚΤΕΛ",
		"ΚΥΑΝΟΥ ΣΤΑΥΡΟΥ",
		"ΜΠΟΤΣΑΡΗ",
		"ΜΗΤΡΟΠΟΛΕΩΣ",
		"ΜΗΧΑΝΟΛΟΓΙΚΟΥ",
		"ΝΕΑΣ ΚΡΗΝΗΣ",
		"ΝΕΑΣ ΡΑΙΔΕΣΤΟΥ",
		"ΝΙΚΟΠΟΛΗΣ",
		"ΝΟΜΟΥ 751",
		"ΝΤΕΠΩ",
		"ΠΑΝΟΡΑΜΑ",
		"ΠΑΠΑΝΙΚΟΛΑΟΥ",
		"ΠΑΠΑΓΕΩΡΓΙΟΥ",
		"ΠΕΡΑΙΑΣ",
		"ΠΕΡΙΚΛΕΟΥΣ",
		"ΠΕΥΚΩΝ",
		"ΠΛ.ΕΛΕΥΘΕΡΙΑΣ",
		"ΠΥΛΑΙΑΣ",
		"ΣΙΝΔΟΥ",
		"ΣΤΑΥΡΟΥΠΟΛΕΩΣ",
		"ΤΡΙΑΝΔΡΙΑΣ",
		"ΦΟΙΝΙΚΑ",
		"ΧΑΡΙΛΑΟΥ",
	};
	  
	
	 public void set_stand(View view)
	 {
		 try {

			 // Empty text, non-digits or a value above Integer.MAX_VALUE throw here, and the catch
			 // returns silently. Zero is rejected next, so "0" or "00" sends nothing, while "007"
			 // passes and is sent as typed.
			 int number = Integer.valueOf(serial.getText().toString());
				if(number<1) 
				{
				return;
				}
				} catch(Exception e ) 
					{
					 return;
					}
				String stand_val = String.valueOf(stands.getSelectedItem());
				if(stand_val.equals("Επιλογή Πιάτσας")) return;
		 else 
		 {
		 // Example: stand ΚΤΕΛ and serial "12" give "40,<splash.taxi>,ΚΤΕΛ,12". The raw field text
		 // is sent, not the parsed number.
		 new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"40,"+splash.taxi+","+stand_val+","+serial.getText());
		 // The activity closes at once without waiting for the task, and the request carries on in
		 // the pool thread.
		 finish();
	 }
	 }
	 
	 
	
	 public void press1(View view)
	 {
		// Each pressN handler appends its one digit to the current text.
		String a = serial.getText() +"1";
		serial.setText(a);

	 }
	 public void press2(View view)
	 {
		String a = serial.getText() +"2";
		serial.setText(a);

	 }	
	 public void press3(View view)
	 {		
		String a = serial.getText() +"3";
		serial.setText(a);
		
	 }		
	 public void press4(View view)
	 {
		String a = serial.getText() +"4";
		serial.setText(a);

	 }		
	 public void press5(View view)
	 {
		String a = serial.getText() +"5";
		serial.setText(a);

	 }
	 public void press6(View view)
	 {
		String a = serial.getText() +"6";
		serial.setText(a);

	 }		
	 public void press7(View view)
	 {
		String a = serial.getText() +"7";
		serial.setText(a);

	 }		
	 public void press8(View view)
	 {
		String a = serial.getText() +"8";
		serial.setText(a);

	 }		
	 public void press9(View view)
	 {
		String a = serial.getText() +"9";
		serial.setText(a);

	 }		
	 public void press0(View view)
	 {
		String a = serial.getText() +"0";
		serial.setText(a);

	 }	
	 

	    public void pressb(View view) {

	        try {
	            // On an empty field the end index is -1, so substring throws and the empty catch
	            // leaves the field as it is. Otherwise the last character is removed.
	            String s = serial.getText().toString().substring(0, serial.getText().length() - 1);
	            serial.setText(s);


	        } catch (Exception e) {
	        }

	    }
	    public void pressp(View view)
	    {
	 
	    }	
	    
	 private class TcpClientTask extends AsyncTask<String, String, Boolean>
	    {
	        /**
	         * The port is read from splash when the task object is created, not when it runs.
	         */
	        private int TCP_SERVER_PORT=splash.server_port1;
	        @Override
	        protected Boolean doInBackground(String... params)
	        {
	        	// try-with-resources closes the socket, and with it both streams, on every exit
	        	// path. No read timeout is set here, so readLine waits until the server sends a
	        	// line ending or closes the connection.
	        	try (Socket socket = new Socket(splash.server_tcp, TCP_SERVER_PORT))
	        	{
	        		String message="";
	        		 message =params[0];
		            
	        		 
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		           
		            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		            
		            out.write(message);
					out.flush();
		            Log.i("TcpClient", "sent: " + message);
			            
		            // readLine returns null if the server closes the connection before sending a
		            // line.
		            String line = in.readLine();
		                
		                
		                publishProgress(line);
	        		} catch (UnknownHostException e1) {
						e1.printStackTrace();
					}catch (IOException e1) 
					{
							e1.printStackTrace();
					} 
		            return false;			
	        }			
			 @Override
		        protected void onProgressUpdate(String... values) 
			 {
				 super.onProgressUpdate (values);
			 }
	    }		 
}
