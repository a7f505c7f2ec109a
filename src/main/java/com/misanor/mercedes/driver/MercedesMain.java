/*
 * After login, shows the osmdroid map following GPS fixes, the icon grid and the buttons to other
 * screens, and starts a Deacon push client on the taxi's channel with itself as the observer.
 * Pushes reach onPush on the main thread: a call offer is copied into the static Call_* fields and
 * rings before quest opens, a fare request opens quest_cost, and a message is stored and then
 * shown by banner. The static send_* methods carry the driver's answers, each writing one line to
 * the server over a new connection on the thread pool. ChatHeadService is started on pause and
 * stopped on resume, and onDestroy stops the push client.
 */
package com.misanor.mercedes.driver;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Main screen after log in: the map with the car over its centre, the icon grid and the buttons
 * to the other screens. It receives the server's pushes (call offers, fare requests, messages) and
 * sends the driver's answers to them.
 */
public class MercedesMain extends Activity implements LocationListener, DeaconObserver {

	public static Context context;
	public static SharedPreferences.Editor editor;
	public static String taxinow;
	public static String server_tcp;
	/**
	 * Port for the one-line answers; pushes use splash.server_port2 instead.
	 */
	public static Integer server_port;
	public static String AppVersion;
	public static String Routing_App;
	public static String pet, lang, booster, big_trunk, pos, caravan, american;
	/**
	 * While true, each GPS fix recentres the map on the car; the reload icon sets it back to true.
	 */
	public static boolean refreshmapall = true;
	public static ImageView car;
	public static MediaPlayer mMediaPlayer;
	public static long Call_Time;
	/**
	 * Fields of the latest call offer, copied from a type 30 push; the next offer overwrites them
	 * all.
	 */
	public static String Call_Isfree, Call_IsMobile, Call_Name, Call_Address, Call_No, Call_Area,
			Call_Destination, Call_Comments, Call_Zone;

	MapView map;
	Deacon deacon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Read from splash's static fields, so splash must have filled them earlier in the same
		// process.
		editor = splash.editor;
		taxinow = splash.taxi;
		server_tcp = splash.server_tcp;
		server_port = splash.server_port1;

		// osmdroid refuses to download tiles with its default user agent
		Configuration.getInstance().setUserAgentValue(getPackageName());
		setContentView(R.layout.mercedes_main);
		map = (MapView) findViewById(R.id.map);
		map.getOverlays().add(new MapOverlay(this));
		map.getController().setZoom(16.0);
		car = (ImageView) findViewById(R.id.car);

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new ImageAdapter(this));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid items are drawable ids, compared below with R.drawable values.
				int icon = (Integer) parent.getItemAtPosition(position);
				// Icons with no screen in the app do nothing.
				if (icon == R.drawable.setup) {
					startActivity(new Intent(MercedesMain.this, setup.class));
				} else if (icon == R.drawable.nearby) {
					startActivity(new Intent(MercedesMain.this, GetStands.class));
				} else if (icon == R.drawable.reload) {
					refreshmapall = true;
					car.setVisibility(View.VISIBLE);
				}
			}
		});

		// splash opens Login only once fine location is granted
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Asks for GPS fixes every 1000 ms with no minimum distance; each one goes to
		// onLocationChanged.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);

		// Pushes come on the second port, while send_accept, send_reject and send_poso use
		// server_port.
		deacon = new Deacon(server_tcp, splash.server_port2);
		deacon.joinChannel(taxinow);
		deacon.register(this);
		// Started after the channel and observer are set, because the first connection sends the
		// channel straight away.
		deacon.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		stopService(new Intent(this, ChatHeadService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// ChatHeadService is started whenever this screen pauses and stopped again in onResume.
		startService(new Intent(this, ChatHeadService.class));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without stop, the reader loop would keep reconnecting and calling this activity after it
		// is gone.
		deacon.stop();
	}

	@Override
	public void onLocationChanged(Location location) {
		// MapOverlay stops the following when the driver drags the map; reload starts it again.
		if (refreshmapall) {
			map.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
			car.setVisibility(View.VISIBLE);
		}
	}

	public void stand(View v) {
		startActivity(new Intent(this, SetStand.class));
	}

	public void options(View v) {
		startActivity(new Intent(this, m_settings.class));
	}

	public void password(View v) {
		startActivity(new Intent(this, ChangePassword.class));
	}

	// The message format is "50,<taxi>,<code>", code 0, 8 or 12 as in quest.
	public static void send_accept(String code) {
		// Taxi 12 accepting with code 8 sends "50,12,8".
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "50," + taxinow + "," + code);
	}

	// The message format is "51,<taxi>,<code>", code 1 to 4 as in quest.
	public static void send_reject(String code) {
		// Taxi 12 rejecting with code 4 sends "51,12,4".
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "51," + taxinow + "," + code);
	}

	// The message format is "52,<taxi>,<amount>,<pos>", pos "1" when paid by POS.
	public static void send_poso(String amount, String pay_by_pos) {
		// Taxi 12 with amount "7.5" paid by POS sends "52,12,7.5,1".
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "52," + taxinow + "," + amount + "," + pay_by_pos);
	}

	/**
	 * Writes one message and closes; the server answers nothing to these.
	 */
	private static class TcpClientTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// Each message gets a new connection, which the try block closes right after the
			// flush.
			try (Socket socket = new Socket(server_tcp, server_port)) {
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				out.write(params[0]);
				out.flush();
			} catch (IOException e) {
				// A failed send is only logged; the caller is not told.
				e.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * The payload is a JSON array like the server's replies: type 30 a call offer, 31 a fare
	 * request, 32 a message.
	 */
	@Override
	public void onPush(DeaconResponse res) {
		try {
			// Items are handled in order; a JSONException stops the rest, though items before it
			// stay handled.
			JSONArray ja = new JSONArray(res.getPayload());
			for (int i = 0; i < ja.length(); i++) {
				JSONObject push = ja.getJSONObject(i);
				// Types other than 30, 31 and 32 are passed over.
				String type = push.getString("type");
				if (type.equals("30")) {
					// Arrival time of the offer, in milliseconds.
					Call_Time = System.currentTimeMillis();
					Call_Isfree = push.getString("f");
					Call_IsMobile = push.getString("m");
					Call_Name = push.getString("n");
					Call_Address = push.getString("a");
					Call_No = push.getString("no");
					Call_Area = push.getString("ar");
					Call_Destination = push.getString("d");
					Call_Comments = push.getString("c");
					Call_Zone = push.getString("z");
					// Ringing first saves the music volume into quest.currentVolume before quest
					// opens.
					ring();
					startActivity(new Intent(this, quest.class));
				} else if (type.equals("31")) {
					startActivity(new Intent(this, quest_cost.class));
				} else if (type.equals("32")) {
					Date now = new Date();
					ContentValues values = new ContentValues();
					values.put(DatabaseHelper2.KEY_NOTIFICATIONS, push.getString("m"));
					values.put(DatabaseHelper2.KEY_CHANNEL, res.getChannel());
					// Time and date are stored as local text taken from the same instant.
					values.put(DatabaseHelper2.KEY_TIME, new SimpleDateFormat("HH:mm:ss").format(now));
					values.put(DatabaseHelper2.KEY_DATE, new SimpleDateFormat("dd/MM/yyyy").format(now));
					// The helper is opened and closed for each message.
					DatabaseHelper2 messages = new DatabaseHelper2(this);
					messages.getWritableDatabase().insert(DatabaseHelper2.TABLE_NAME, null, values);
					messages.close();
					banner.banner_message = push.getString("m");
					startActivity(new Intent(this, banner.class));
				}
			}
		} catch (JSONException e) {
			Log.e(Constants.TAG, "Error parsing push " + e.toString());
		}
	}

	// quest puts the music volume back to quest.currentVolume when the ring stops.
	void ring() {
		// create returns null when the ringtone cannot be prepared; then the volume is left alone
		// and nothing rings.
		mMediaPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
		if (mMediaPlayer != null) {
			AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
			quest.currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Example: with music at 3, currentVolume becomes 3 and the stream goes to its maximum
			// while the ring loops.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
	}

	@Override
	public void onReconnect() {
		Log.i(Constants.TAG, "push connection made again");
	}

	@Override
	public void onStateChanged(boolean isConnected, boolean isAuthenticated) {
		// isAuthenticated is not used; Deacon passes the same value for both flags.
		Log.i(Constants.TAG, "push connected: " + isConnected);
	}

	@Override
	public void onError(DeaconError error) {
		// Reports failed connects and unreadable push lines; Deacon tries again by itself after
		// its delay while it runs.
		Log.e(Constants.TAG, "push error: " + error.getErrorMsg());
	}

	@Override
	public void onDisconnect(DeaconError error) {
		// Reported for a drop after the channel was sent; DOWN follows and then a new attempt.
		Log.e(Constants.TAG, "push connection lost: " + error.getErrorMsg());
	}
}
