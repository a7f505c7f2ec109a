/*
 * Shows and edits three driver options kept on the server: caravan, pets and POS. onCreate
 * requests the current values, and onProgressUpdate turns the reply into three checkbox rows on
 * the UI thread. saving reads the rows back, stores yes or no through MercedesMain's preference
 * editor, sends the same flags as Base64-encoded JSON, and then closes. Row position is the only
 * link between the two halves: onProgressUpdate adds caravan, pet and pos in that order, and
 * saving maps positions 1, 2 and 3 to those same keys.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class m_settings extends Activity  
{

	MyCustomAdapter dataAdapter = null;
	TextView epiloges_title;
	ListView listView;
	/**
	 * This list is rebuilt on each reply. The adapter keeps its own copy of it, so later changes
	 * to this field don't reach the rows.
	 */
	ArrayList<setting> settingsList;
	List save_list;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
        epiloges_title=(TextView) findViewById(R.id.epiloges_title);
        epiloges_title.setText("Επιλογές VER:"+MercedesMain.AppVersion);
       
        // listView and the rows exist only after this reply arrives in onProgressUpdate;
        // saving() does nothing until then.
        new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"65,"+MercedesMain.taxinow);
        
		
		
	}
	
	private class MyCustomAdapter extends ArrayAdapter<setting> 
	{

		private ArrayList<setting> settingList;

		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<setting> settingList) {
			super(context, textViewResourceId, settingList);
			// getView reads rows from this private copy. The setting objects inside are the same
			// ones held in settingsList, so checking a box updates both.
			this.settingList = new ArrayList<setting>();
			this.settingList.addAll(settingList);
		}

		private class ViewHolder {
			CheckBox name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A new row view is inflated once and given a ViewHolder. A recycled view reuses the
			// holder stored in its tag, which avoids repeated findViewById calls.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.setting_info, null);

				holder = new ViewHolder();
				holder.name = (CheckBox) convertView.findViewById(R.id.checkBox_settings);
				convertView.setTag(holder);

				// The listener is attached only when the view is first inflated. It finds its
				// setting through the checkbox tag, which is reset on every bind, so a recycled
				// view writes to the row it currently shows.
				holder.name.setOnClickListener( new View.OnClickListener() {  
					public void onClick(View v) {  
						CheckBox cb = (CheckBox) v ;  
						setting setting1 = (setting) cb.getTag();  
						setting1.setSelected(cb.isChecked());  


					}  
				});  
			} 
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			setting setting = settingList.get(position);
			holder.name.setText(setting.getName());
			holder.name.setChecked(setting.isSelected());  
			holder.name.setTag(setting); 

			return convertView;

		}

	}

	public void saving(View view)

	{
		// This also covers a reply that failed to parse, because listView is assigned only after
		// all three keys have been read.
		if(listView==null)return;
		JSONArray jArray = new JSONArray();
		JSONObject flags = new JSONObject();

		for(int i =0;i<listView.getCount();i++)
		{
			// Passing null as convertView inflates a fresh row whose checkbox is set from
			// setting.isSelected(). The loop therefore reads the model that the click listener
			// keeps up to date, not the views on screen.
			View v = listView.getAdapter().getView(i,null, null);
			CheckBox cbox1= (CheckBox) v.findViewById(R.id.checkBox_settings);
			boolean current=cbox1.isChecked();

			if (current)
			{
				// Positions map to keys as 1 caravan, 2 pet and 3 pos. Any further row would match
				// neither switch and be ignored.
				switch (i+1)
				{
					case 1:
						try {
							MercedesMain.caravan="yes";
							MercedesMain.editor.putString("caravan", MercedesMain.caravan);
							flags.put("caravan",1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						try {
							MercedesMain.pet="yes";
							MercedesMain.editor.putString("pet", MercedesMain.pet);
							flags.put("pet",1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 3:
						try {
							MercedesMain.pos="yes";
							MercedesMain.editor.putString("pos", MercedesMain.pos);
							flags.put("pos",1);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
				}
			}
			else
			{
				switch (i+1)
				{
					case 1:
						try {
							MercedesMain.caravan="no";
							MercedesMain.editor.putString("caravan", MercedesMain.caravan);
							flags.put("caravan",0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 2:
						try {
							MercedesMain.pet="no";
							MercedesMain.editor.putString("pet", MercedesMain.pet);
							flags.put("pet",0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case 3:
						try {
							MercedesMain.pos="no";
							MercedesMain.editor.putString("pos", MercedesMain.pos);
							flags.put("pos",0);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
				}

			}  
		}
		// Example: with caravan and pos checked, the array is [{"caravan":1,"pet":0,"pos":1}].
		jArray.put(flags);
		// commit writes the three preference strings synchronously, in one batch, after the loop.
		MercedesMain.editor.commit();

		byte[] data = new byte[0];
		try {
			data = jArray.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Base64.DEFAULT wraps long output and ends it with a newline, so the encoded text carries
		// its own line terminator.
		String message_setts = Base64.encodeToString(data, Base64.DEFAULT);



		// The message is sent as "49,<taxinow>,<base64>". The activity closes at once, and the
		// task finishes on its own.
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"49,"+MercedesMain.taxinow+","+message_setts);

		finish();



	}
	/**
	 * Closes the screen without saving or sending anything.
	 */
	public void returning(View view)
	{
		finish();
	}

	private class TcpClientTask extends AsyncTask<String, String, Boolean>
	{
		private boolean error=false;
		@Override
		protected Boolean doInBackground(String... params)
		{
			try (Socket socket = new Socket(MercedesMain.server_tcp,MercedesMain.server_port))
			{

				String message =params[0];

				// A reply slower than 30 seconds throws SocketTimeoutException, which the catch
				// below handles. Nothing is then published, so for the initial request no rows
				// appear.
				socket.setSoTimeout(30000);

				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				out.write(message);
				out.flush();


				String line = in.readLine();
				// publishProgress hands the line to onProgressUpdate on the UI thread, where views
				// may be touched.
				publishProgress(line);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;

		}
		@Override
		protected void onProgressUpdate(String... values)
		{
			super.onProgressUpdate (values);

			String line = values[0];
			// A null line means the server closed without replying, and the screen stays without
			// rows.
			if(line==null)return;

			try {

				settingsList = new ArrayList<setting>();
				JSONObject MainObject = new JSONObject(line);
				// getString throws JSONException if any key is missing, which skips everything
				// below, including the listView assignment. Only the string "1" counts as enabled,
				// and any other value gives an unchecked row.
				String caravan_flag =  MainObject.getString("caravan");
				String pos_flag =  MainObject.getString("pos");
				String pet_flag =  MainObject.getString("pet");

				if(caravan_flag.equals("1"))
				{
					setting setting = new setting("Kάραβαν", true);
					settingsList.add(setting);
				}
				else{
					setting setting = new setting("Kάραβαν", false);
					settingsList.add(setting);
				}
				if(pet_flag.equals("1"))
				{
					setting setting = new setting("Δέχομαι Κατοικίδια", true);
					settingsList.add(setting);
				}
				else{
					setting setting = new setting("Δέχομαι Κατοικίδια", false);
					settingsList.add(setting);
				}
				if(pos_flag.equals("1"))
				{
					setting setting = new setting("Pos", true);
					settingsList.add(setting);
				}
				else{
					setting setting = new setting("Pos", false);
					settingsList.add(setting);
				}

				// create an adapter over the settings list
				dataAdapter = new MyCustomAdapter(MercedesMain.context,
						R.layout.setting_info, settingsList);
				listView = (ListView) findViewById(R.id.listView1);
				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);

				// A click on a row outside the checkbox only shows the setting's name. The checked
				// state changes only through the checkbox listener.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// When clicked, show a toast with the setting name
						setting setting = (setting) parent.getItemAtPosition(position);
						Toast.makeText(getApplicationContext(),
								"Clicked on Row: " + setting.getName(),
								Toast.LENGTH_LONG).show();
					}
				});

			} catch (JSONException e) {
				Log.e("TCP", "Error parsing data " + e.toString());

			}

		}
	}
}
