/*
 * Android background service that keeps one shared XMPP (Smack) connection and turns incoming chat
 * and groupchat packets into database rows, broadcast intents and status-bar notifications.
 * onStartCommand starts a thread that calls XMPPCOnnection repeatedly while the network flag is
 * set. On success that method sends presence and starts two AsyncTasks, which join group rooms,
 * resend queued messages and load the roster. Outgoing text, file notices, receipts and typing
 * events all go through sendPacketThroughConnection, which sends only while the static connection
 * is connected and authenticated. Most state is static and shared with other classes through
 * Constants: the connection, roster, current room, send counter and timestamps. onCreate must run
 * before any attempt, because it builds connConfig and reads the credentials.
 */
package com.galmevio.smsall.util;

import Classes.ContactDetails;
import Classes.FileManager;

import DataBase.HashtagDataSource;
import DataBase.Inbox;
import DataBase.One2OneDataSource;
import DataBase.TempHashtagDataSource;
import DataBase.UnknownContactsDataSource;
import DataBase.UnreadGroupsDataSource;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;

import com.galmevio.smsall.Constants;
import com.galmevio.smsall.GroupChatActivity;
import com.galmevio.smsall.HTTPClient;
import com.galmevio.smsall.HashTagChat;
import com.galmevio.smsall.R;
import com.galmevio.smsall.SingleChatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.MessageEvent;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All connection state lives in static fields, so helpers such as sendMessage, hashtag_join and
 * getPresence can be called from other classes without a service reference, provided onCreate has
 * already set c, fm and connConfig.
 */
public class MyService extends Service{
	private static String TAG="MyService";
 
	/**
	 * Roster of the current connection. XMPPCOnnection clears it for each new connection and
	 * updateRosters fills it; while it is null, getPresence reports "unavailable".
	 */
	private static Roster roster = null;
	/**
	 * Maps a bare address to contact details; both packet listeners check it first when resolving
	 * a sender's display name.
	 */
	public static HashMap<String, ContactDetails> Rosters_map = new HashMap<String, ContactDetails>();
	// chat room related variable
	private static MultiUserChat muc = null;
	/**
	 * Starting values only: onCreate replaces HOST with the value from Constants and reads ident
	 * and password from preferences.
	 */
	public static String HOST = "chat.example";
	public static int PORT = 5222;
	public static String MY_Ident = "a";
	public static String PASSWORD = "a";
	/**
	 * Computed from the starting values when the class loads. onCreate and each failed
	 * XMPPException attempt recompute it, so it holds the stored ident only after onCreate has
	 * run.
	 */
	private static String USERNAME = MY_Ident + "@" + HOST;
	/**
	 * Display name from the "fullname" preference; hashtag_join falls back to Constants.FULL_NAME
	 * when it is null.
	 */
	public static String MY_Name;
	/**
	 * Second source of sender names, searched linearly by ident when Rosters_map has no entry;
	 * isRoasterLoaded tests only that this list is not null.
	 */
	public static ArrayList<ContactDetails> Rosters_Contacts = new ArrayList<ContactDetails>();

	/**
	 * The one connection shared by every static helper. Each attempt replaces it, and it is used
	 * for sending only while get_connection_instance returns it.
	 */
	private static XMPPConnection connection;
	/**
	 * Application context stored in onCreate. Static methods, listeners and AsyncTasks use it to
	 * open data sources and send broadcasts, so they depend on onCreate having run.
	 */
	private static Context c = null;
	/**
	 * Room id from the last successful hashtag_join; sendMessage and sendWaitingMessages compare
	 * the target room with it to decide whether to join again.
	 */
	private static String muc_id_initialized = "";
	/**
	 * File helper created in onCreate; downloads media for incoming messages and uploads queued
	 * files.
	 */
	static FileManager fm = null;
	/**
	 * Ident whose presence was checked last; getPresence sets it and resets it to "" when that
	 * contact is not available.
	 */
	static String chatWindowRoster = "";
	
	/**
	 * Wait in milliseconds after an attempt that throws XMPPException. It grows by 2000 with each
	 * failure and returns to 2000 after a successful login.
	 */
	static int time_reconnecting_wait = 2000;
	/**
	 * Built once in onCreate and reused for every new XMPPConnection, so its settings change only
	 * when the service is created again.
	 */
	static ConnectionConfiguration connConfig;
	/**
	 * Connection phase: ConnectionConnecting while an attempt runs, ConnectionAuthenticated after
	 * login.
	 */
	public static String connection_status = Constants.ConnectionNotConnected; 
	public static boolean connected = false;
	/**
	 * Outgoing messages whose echo or server confirmation has not come back yet. sendMessage and
	 * send_image_path_to_id raise it; the listeners lower it, never below zero.
	 */
	public static int msgs_count_in_sending =0;
	/**
	 * Time in seconds when the current batch of outgoing messages began; set_timestamp(1) sets it
	 * only while msgs_count_in_sending is zero.
	 */
	public static int msgs_timestamp =0;
	/**
	 * Time in seconds at which the latest chat or groupchat packet arrived; both packet listeners
	 * set it through set_timestamp(2).
	 */
	public static int last_ack_timestamp=0;
	public static int last_successful_connection=0;
	ProgressDialog mProgressDialog;
	Thread packet_status_thread, ping_thread;

	/**
	 * Returns the connection while the socket is up, even before login has finished, and null
	 * otherwise; code that sends should use get_connection_instance instead.
	 */
	public  static XMPPConnection get_connection_only()  {
		if(connection != null && connection.isConnected()) {

			return connection;
		} else {

			return null;
		}
	}

	/**
	 * Returns the connection only when it is both connected and authenticated. Otherwise it logs
	 * which check failed, or that there is no connection, and returns null;
	 * sendPacketThroughConnection decides from this whether it can send.
	 */
	public static XMPPConnection get_connection_instance() {
		if (connection != null && connection.isConnected() && connection.isAuthenticated())
		{
			return connection;
		}
		else
		{
			if (connection != null) {
				if (!connection.isConnected())
					Log.w("ConnectionStatus", "NotConnected");
				if (!connection.isAuthenticated())
					Log.w("ConnectionStatus", "NotAuthenticated");
			} else
				Log.w("Connection", "Its null");

			return null;
		}
	}

	/**
	 * The service is started, never bound, so no binder is offered.
	 */
	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	SharedPreferences mSharedPrefs;

	/**
	 * Prepares everything an attempt needs but does not connect; the first connection comes from
	 * onStartCommand. Credentials, the shared context and connConfig are all set here.
	 */
	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
		connection_status = Constants.ConnectionConnecting;
		time_reconnecting_wait=2000;
		// HOST must be set before USERNAME is built and before the ConnectionConfiguration is
		// created, because both capture the host at that moment.
		HOST = Constants.XMPP_SMSall_CHAT_URL;
		mSharedPrefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		MY_Name = mSharedPrefs.getString("fullname", "Retrieving Name");
		// Ident and password are null when none is stored; string concatenation then gives "null@"
		// followed by the host as USERNAME.
		MY_Ident = mSharedPrefs.getString("ident", null);
		PASSWORD = mSharedPrefs.getString("password", null);
		USERNAME = MY_Ident + "@" + HOST;
		MyService.c = MyService.this.getApplicationContext();
		// Also stored on Constants so static code such as isConnected can pass a context to
		// NetworkChangeReceiver.
		Constants.global_context = MyService.this.getApplicationContext();
		fm = new FileManager(getApplicationContext());
		// enabling authentication in SMACK
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		
		// Loading ReconnectionManager by name runs its static initialisation; if the class is
		// absent the exception is ignored and startup goes on.
		try{
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		}catch(ClassNotFoundException e){
			
		}

		// Port 5222 is the standard XMPP client port, unless PORT was changed before onCreate.
		connConfig = new ConnectionConfiguration(HOST,PORT);

		// SMACK - configure the trust store
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // android4.0+
			// Android 4.0 and later expose the system certificate store as AndroidCAStore, which
			// needs no path or password.
			connConfig.setTruststoreType("AndroidCAStore");
			connConfig.setTruststorePassword(null);
			connConfig.setTruststorePath(null);
		} else {
			connConfig.setTruststoreType("BKS");
			// Older releases need a BKS file: the javax.net.ssl.trustStore property when set,
			// otherwise cacerts.bks under java.home/etc/security.
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc"
						+ File.separator + "security" + File.separator
						+ "cacerts.bks";
			connConfig.setTruststorePath(path);
		} // end of configuring SMACK

		// Smack's Android setup has to run before the first connection is created.
		SmackAndroid.init(getApplicationContext());

		// TLS is enabled with chain, root CA, expiry and host-name checks, and self-signed
		// certificates are refused.
		connConfig
				.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		connConfig.setExpiredCertificatesCheckEnabled(true);
		connConfig.setNotMatchingDomainCheckEnabled(true);
		// Smack's own reconnection is off, so a dropped connection comes back only through a new
		// XMPPCOnnection attempt.
		connConfig.setReconnectionAllowed(false);
		connConfig.setRosterLoadedAtLogin(true);
		connConfig.setSelfSignedCertificateEnabled(false);
		connConfig.setVerifyChainEnabled(true);
		connConfig.setVerifyRootCAEnabled(true);
		connConfig.setCompressionEnabled(true);
		connConfig.setSendPresence(true);
	}

	/**
	 * Only logs; the static connection, room and listeners stay as they are after the service is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
	}
	/**
	 * Stores the current time in whole seconds: type 1 into msgs_timestamp, any other type into
	 * last_ack_timestamp. For example 5,000,999 ms becomes 5000 s.
	 */
	public static void set_timestamp(int type)
	{
		Calendar cal = Calendar.getInstance();
		Long timestamp = cal.getTimeInMillis();
		if(type == 1 ){
			MyService.msgs_timestamp = (int) (timestamp / 1000);
		}
		else 
		{
			MyService.last_ack_timestamp = (int) (timestamp / 1000);

		}

	}
	/**
	 * Reports whether more than 10 s have passed since msgs_timestamp (type 1), or more than 5 s
	 * since last_ack_timestamp (any other type). With msgs_timestamp 1000, a current time of 1010
	 * gives false and 1011 gives true.
	 */
	public boolean is_difference_greater(int type)
	{
		boolean time_difference_is_greater = true;
		Calendar cal = Calendar.getInstance();
		Long timestamp = cal.getTimeInMillis();
		int inttimestamp = (int) (timestamp / 1000);
		if(type ==1)
		{
			if(inttimestamp  <= MyService.msgs_timestamp + 10)
			{
				time_difference_is_greater = false;
			}
		}
		else
		{
			if(inttimestamp <= MyService.last_ack_timestamp + 5)
			{
				time_difference_is_greater = false;
			}
		}
		return time_difference_is_greater;
	}

	/**
	 * Each start request starts a new connection attempt; START_STICKY asks the system to recreate
	 * the service after it has been killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.w("Connection Dubara Start", "Trying-1");

		StartXMPPConnection();

		return START_STICKY; // run until explicitly stopped.
	}
	/**
	 * Connecting and logging in block, so the loop runs on a background thread, started only when
	 * no attempt is already marked in progress.
	 */
	private void StartXMPPConnection()
	{
		counter_reconnecting_connection=0;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Retries while the network flag is set. Attempts that throw XMPPException sleep
				// inside XMPPCOnnection, so the loop runs no faster than time_reconnecting_wait.
				while (Constants.is_connected_with_network) {
					boolean is_con = XMPPCOnnection();
					if (is_con) {

						break;
					} else {
						Log.i("Trying to Create XMPPconnectionAGAIN", "382:MyService");

					}
				}
			}
		});

		// The flag is checked on the caller's thread before the thread starts; a request that
		// arrives while an attempt is running only logs.
		if (Constants.trying_to_make_connection == false) {
			t.start();
		} else if (Constants.trying_to_make_connection == true) {
			Log.w("Dont call", "ConnectionisinProgress");
		} else {
			Log.w("Sorry!", "No Internet found");
		}
	}

	/**
	 * Failed attempts since the last StartXMPPConnection call; each failure logs it.
	 */
	int counter_reconnecting_connection=0;
	/**
	 * Closes any old connection, connects, logs in and starts the post-login work. Returns false
	 * after a failed attempt. Returns true after success, and also when it skips because
	 * trying_to_make_connection was already set, which ends the caller's retry loop.
	 */
	public boolean XMPPCOnnection() {
		boolean is_connected = true;
		// trying_to_make_connection allows one attempt at a time: it is set here and cleared after
		// success and at the end of both catch paths.
		if (Constants.trying_to_make_connection == false) {
			Constants.trying_to_make_connection = true;
			connection_status = Constants.ConnectionConnecting;
			// The chat list shows this text until a blank status after login, or an error text
			// after a failure, replaces it.
			Intent i = new Intent("SingleChatListAndRosterUpdate");
			i.putExtra("connection_status", "Connecting..");
			sendBroadcast(i);
			try {
				Log.v(TAG, "Connecting start");
				Constants.is_connecting = true;
				// A connection that is still open is disconnected before the reference to it is
				// dropped.
				if (connection != null && connection.isConnected()) 
					{
						Log.v("DisconnectFromServer", "Starting");
						connection.disconnect();
						Log.v("DisconnectFromServer", "Disconnected");

					}
				connection = null;
				// A new connection gets its own roster and roster listener, and joins its hashtag room anew.
				roster = null;
				muc = null;
				// The listeners are added before connect, so they are in place before any message
				// can arrive.
				connection = new XMPPConnection(connConfig);
				setConnectionListeners();
				Log.v("Connecting", "started:338:MyService");
				connection.connect();
				Log.v("Connecting", "Connected:340:MyService");
				Constants.has_internet = true;
				Log.v("Connected:now", "LoggingIn:340:MyService");
				// This listener only prints; since reconnection is disabled, nothing here restores
				// a closed connection.
				connection.addConnectionListener(new ConnectionListener() {

					@Override
					public void connectionClosed() {
						System.out.println("uhoh-Connection-Closed");
					}

					@Override
					public void connectionClosedOnError(Exception e) {
						System.out.println("uhoh-Closed-Error");
					}

					@Override
					public void reconnectingIn(int seconds) {
						
					}

					@Override
					public void reconnectionSuccessful() {
						System.out.println("uhoh-Successfull");

					}

					@Override
					public void reconnectionFailed(Exception e) {
						System.out.println("uhoh-tryFailed");
					}
				});

				// A freshly connected socket is not yet authenticated, so login runs here with
				// USERNAME as the full user@host address.
				if (!connection.isAuthenticated()) {
					connection.login(USERNAME, PASSWORD);
					Log.v(TAG, "Logged in");
				}
				Log.v("Connected:now", "LoggedIn:340:MyService");
				// A blank status tells the chat list that the connection is ready.
				Intent in=new Intent("SingleChatListAndRosterUpdate");
				in.putExtra("connection_status"," ");
				sendBroadcast(in);
				// Update presence
				Presence presence = new Presence(Presence.Type.available);
				// The user shows as online to contacts before any queued message goes out.
				connection.sendPacket(presence);
				Log.v("XMPPChatDemoActivity", "send waitng msgs");
				// The counter restarts at zero because the queued rows are about to be resent from
				// the databases.
				connected = true;
				msgs_count_in_sending=0;
				Log.v("XMPPChatDemoActivity", "setting rosters");
				// The first task joins group rooms and resends queued messages; the second loads
				// the roster and its presence listener. Both need the authenticated connection, so
				// they start only now.
				new sendWaitingMessagesThread(this).execute();	
				new updateRoastersThread(this).execute();
				
				// On success the wait returns to its base value and both in-progress flags are
				// cleared, so a later attempt can run.
				connection_status = Constants.ConnectionAuthenticated;
				time_reconnecting_wait =2000;
				Log.v("Connection state", connection_status);
				Constants.is_connecting = false;
				Constants.trying_to_make_connection = false;

			} catch (XMPPException ex) {

				// Codes 502 and 504 mean no internet: the UI gets "No Internet", has_internet
				// becomes false and the connection is dropped. Any other XMPP failure reports "Not
				// connected" and leaves has_internet true.
				XMPPError xmp_er = ex.getXMPPError();
				if (xmp_er != null
						&& (xmp_er.getCode() == 502 || xmp_er.getCode() == 504)) {
					Log.w("Internet ISSUE", "ERROR CODE : 502 or 504");
					Intent in=new Intent("SingleChatListAndRosterUpdate");
					in.putExtra("connection_status", "No Internet");
					sendBroadcast(in);
					Constants.has_internet = false;
					connection.disconnect();
					connection = null;


				} else {					Intent in=new Intent("SingleChatListAndRosterUpdate");
					in.putExtra("connection_status", "Not connected");
					sendBroadcast(in);
					Constants.has_internet = true;
				}
				ex.printStackTrace();
				counter_reconnecting_connection++;
				Log.v(TAG, "Connection to XMPP failed"+counter_reconnecting_connection);
				// Credentials are read again, so the next attempt uses any ident or password
				// stored since onCreate.
				MY_Ident = mSharedPrefs.getString("ident", null);
				USERNAME = MY_Ident + "@" + HOST;
				PASSWORD = mSharedPrefs.getString("password", null);

				is_connected = false;
				Constants.is_connecting = false;
				// The wait grows 4000, 6000, 8000 ms and so on. Once it is above 120000 it stops
				// growing, so the longest wait is 122000 ms.
				if (time_reconnecting_wait <= 120000) {
					time_reconnecting_wait += 2000;
				}
				try {
					// Wait for some time before trying to reconnect
					Thread.sleep(time_reconnecting_wait);

				} catch (java.lang.InterruptedException ix) {
					ix.printStackTrace();
				}
				// The guard is cleared only after the sleep, so start requests made during the
				// wait are refused.
				Constants.trying_to_make_connection = false;

			} catch (IllegalStateException e) {
				// This failure ends the attempt without a wait and without a status broadcast.
				counter_reconnecting_connection++;
				Log.v(TAG, "Connection to XMPP failed"+counter_reconnecting_connection);
				is_connected = false;
				Constants.is_connecting = false;
				Constants.has_internet = true;
				Log.v("IllegalStateException", "LoggedInIssue:405:MyService");

				Constants.trying_to_make_connection = false;
			}
		} else {
			Log.w("Waiting", "Connection is in Progress");
		}
		return is_connected;
	}

	/**
	 * Runs only when no roster is cached or it has no entries. It fetches the roster, broadcasts
	 * the user's own presence if available and adds the presence listener.
	 */
	private void updateRosters() {
		int n_time_check = 3;
		if (roster == null || roster.getEntryCount() <= 0) {
			// Because && binds tighter than ||, this repeats without limit while roster is null,
			// and at most three times while it is empty.
			for (int count = 0; roster == null || roster.getEntryCount() == 0 && count < n_time_check; count++) {
				roster = connection.getRoster();
			}
			// The user's own ident is looked up, so the broadcast goes out only when the server
			// reports the account as available.
			chatWindowRoster = MY_Ident;// Get Your Roaster ID
			Presence entryPresence;
			Presence.Type type;
			if (chatWindowRoster != "") {
				entryPresence = roster.getPresence(chatWindowRoster);
				type = entryPresence.getType();
				if (type == Presence.Type.available) {
					// Broadcast Only if you are Available
					Intent i = new Intent("SingleChatListAndRosterUpdate");
					i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
							chatWindowRoster);
					i.putExtra(Constants.INTENT_KEY_USER_PRESENCE, "available");
					sendBroadcast(i);
				}
			}

			// A listener is added each time this block runs; each new connection brings a new
			// roster object.
			roster.addRosterListener(new RosterListener() {

				@Override
				public void entriesAdded(Collection<String> addresses) {

				}

				@Override
				public void entriesDeleted(Collection<String> addresses) {

				}

				@Override
				public void entriesUpdated(Collection<String> addresses) {

				}

				@Override
				public void presenceChanged(Presence presence) {
					// The resource after '/' is removed: "555@host/phone" becomes "555@host", the
					// form used as the ident in the broadcasts.
					int index_of = presence.getFrom().toString().indexOf('/');
					String substr_rosterId = presence.getFrom().toString();
					if (index_of != -1) {
						substr_rosterId = substr_rosterId.substring(0, index_of);
					}
					// The same presence goes out under two actions, so receivers registered for
					// either one get it.
					Intent i = new Intent("SingleChatListAndRosterUpdate");
					i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
							substr_rosterId);
					i.putExtra(Constants.INTENT_KEY_USER_PRESENCE,
							presence.toString());

					sendBroadcast(i);

					Intent i1 = new Intent("MyPresenceChatMessageReceived");
					i1.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
							substr_rosterId);
					i1.putExtra(Constants.INTENT_KEY_USER_PRESENCE,
							presence.toString());
					sendBroadcast(i1);										


				}

			});

		}
	}

	// Retrieve Presence information
	public static String getPresence(String ident) {

		// Returns "available" only when a roster is loaded and reports that type for ident,
		// otherwise "unavailable". As a side effect chatWindowRoster is set to ident, and reset
		// when the contact is not available.
		Presence.Type type;
		String PresenceString = "unavailable";
		chatWindowRoster = ident;// Get Your Roaster ID
		if (roster != null) {
			Presence entryPresence = roster.getPresence(ident);
			type = entryPresence.getType();
			if (type == Presence.Type.available) {
				PresenceString = "available";

			} else {
			
				chatWindowRoster = "";
			}

		}
		return PresenceString;
	}

	/*
	 * Add listeners to the connection so can capture data from it.
	 */
	public void setConnectionListeners() {

		// Add a packet listener to get messages sent to us

		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);

		// One-to-one listener: for each chat packet it resolves the sender's name, saves text or
		// media, sends a delivery receipt and raises a notification. It then handles any
		// composing, cancelled or delivered event the packet carries.
		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				// Every incoming packet counts as traffic for last_ack_timestamp.
				set_timestamp(2);
				Message message = (Message) packet;
				// The bare address drops the resource, so all devices of one contact map to a
				// single chat.
				String fromRosterID = StringUtils.parseBareAddress(message
						.getFrom());	
				// Names are resolved in this order: Rosters_map, a search of Rosters_Contacts, the
				// unknown-contacts table, then a server lookup. "Retrieving Name" means still
				// unknown throughout.
				String name ="Retrieving Name";
				ContactDetails detail = Rosters_map.get(fromRosterID);
				if(detail!=null)
					name = detail.getcontactname();
				if(name == "Retrieving Name"){
				for(int i = 0 ;i <Rosters_Contacts.size(); i++)
					{
					if(Rosters_Contacts.get(i).getIdent().equals(fromRosterID))
					{
						name = Rosters_Contacts.get(i).getcontactname();
						break;
					}
					}
				}

				String identString = StringUtils.parseName(message.getFrom()); // Extracting only ident
				String userName = "Retrieving Name";
				if(name == "Retrieving Name"){
					// isAdded returns the stored name, or "callAPI" when the ident has no row;
					// only a stored name replaces userName.
					UnknownContactsDataSource unknownContacts = new UnknownContactsDataSource(getApplicationContext());
					unknownContacts.opendatabase();
					String nameNotFound= unknownContacts.isAdded(identString);
					if(nameNotFound!="callAPI"){
						userName=nameNotFound;
					}	
				}

				if(name != "Retrieving Name")
					userName = name;

				// Name still unknown: ask the server for it
				if(userName == "Retrieving Name"){
					// The lookup runs asynchronously, so this message is still saved as
					// "Retrieving Name"; onPostExecute renames it in every table later.
					Map<String,String> params = new HashMap<String,String>();

					Log.i("Why RetrievingName","Calls InitializingAsyncTask:578");
					// For ident "555" the URL is API_SERVER_URL + "/user/555"; the replace removes
					// an "@"+HOST suffix if one is there.
					new InitializingAsyncTask().execute(c,Constants.API_SERVER_URL + "/user/" + identString.replace("@" + HOST, ""), "GET", params);

				}
				// Packets without a body carry only events and go straight to the event handling
				// below.
				if(message.getBody()!=null){	
					// The "file" property marks media. For "image" the body is JSON holding a
					// remote path and a base64 thumbnail; for the other kinds the body is the
					// remote location handed to FileManager.
					if ((message.getProperty("file")) != null) {

						String path = "";
						String thumbString = "";
						if (((message.getProperty("file")).toString().equals("image"))) {
							try {
								JSONObject j = new JSONObject(message.getBody());
								path = j.get("path").toString();
								thumbString = j.get("thumb").toString();

							} catch (JSONException e) {
								e.printStackTrace();
								return; // no picture in the body: dropped
							}

							// The row stores the time of receipt in whole seconds.
							Calendar cal = Calendar.getInstance();
							Long timestamp = cal.getTimeInMillis();
							int inttimestamp = (int) (timestamp / 1000);
							// Saving image to database
							Inbox image_message = new Inbox(userName, path,
									inttimestamp, 0, Constants.FULL_NAME,
									fromRosterID, "app", 0);
							image_message.set_message_type((message.getProperty("file")).toString());
							// The row id returned by addmessage names the thumbnail file, which
							// ties the image on disk to its database row.
							One2OneDataSource inboxData = new One2OneDataSource(
									c);
							inboxData.opendatabase();
							String col_id = inboxData
									.addmessage(image_message);
							image_message.set_id(col_id);
							// saving bitmap image to directory
							byte[] array = Base64.decode(thumbString, Base64.DEFAULT);
							// The thumbnail bytes come straight from the base64 "thumb" field and
							// are written out again as a JPEG at full quality.
							Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
									array.length);
							String root = Environment
									.getExternalStorageDirectory().toString();
							File myDir = new File(root
									+ "/SMSAll/ONE2ONE/SMSAll_Thumb_Images");
							myDir.mkdirs();
							// For row id 42 the thumbnail is saved as Image-42.jpg, replacing any
							// older file of that name.
							String fname = "Image-" + col_id + ".jpg";
							File file = new File(myDir, fname);
							if (file.exists())
								file.delete();
							try {
								FileOutputStream out = new FileOutputStream(file);
								bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.flush();
								out.close();

							} catch (Exception e) {
								e.printStackTrace();
							}
							// A receipt with is_ack false carries get_from=app, which the sender's
							// listener reads as delivery through the app.
							sendDeliveredNotification(fromRosterID,
									message.getPacketID(), "one2one", false);

							if ((message.getProperty("file")).toString().equals("image")) {
								generateNotification(getApplicationContext(),
										"private_message", null, null,
										fromRosterID, userName, "Image Recieved");
							} else if ((message.getProperty("file")).toString()
									.equals("audio")) {
								generateNotification(getApplicationContext(),
										"private_message", null, null, fromRosterID,
										userName, "Audio Recieved");
							} else if ((message.getProperty("file")).toString()
									.equals("video")) {
								generateNotification(getApplicationContext(),
										"private_message", null, null, fromRosterID,
										userName, "Video Recieved");
							} else if ((message.getProperty("file")).toString()
									.equals("recording")) {
								generateNotification(getApplicationContext(),
										"private_message", null, null, fromRosterID,
										userName, "Recording Recieved");
							}

							// The chat list is told which contact and which row changed, so it can
							// refresh that entry.
							Intent i = new Intent("SingleChatListAndRosterUpdate");
							i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
									fromRosterID);
							i.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
									userName);
							i.putExtra(Constants.INTENT_KEY_MSG_ID, col_id);
							sendBroadcast(i);

						} else {

							path = message.getBody();
							// DownloadFromUrl returns the new row id, or null on failure. Receipt
							// and notification are sent only on success, while the list broadcast
							// below goes out either way.
							String id_recieved = fm.DownloadFromUrl(
							path,message.getProperty("file").toString(), "", "", userName, fromRosterID, thumbString, "one2one", null, null);							
							if(id_recieved!=null)
							{

								sendDeliveredNotification(fromRosterID,
										message.getPacketID(), "one2one", false);
								if ((message.getProperty("file")).toString().equals("image")) {
									generateNotification(getApplicationContext(),
											"private_message", null, null,
											fromRosterID, userName, "Image Recieved");
								} else if ((message.getProperty("file")).toString()
										.equals("audio")) {
									generateNotification(getApplicationContext(),
											"private_message", null, null, fromRosterID,
											userName, "Audio Recieved");
								} else if ((message.getProperty("file")).toString()
										.equals("video")) {
									generateNotification(getApplicationContext(),
											"private_message", null, null, fromRosterID,
											userName, "Video Recieved");
								} else if ((message.getProperty("file")).toString()
										.equals("recording")) {
									generateNotification(getApplicationContext(),
											"private_message", null, null, fromRosterID,
											userName, "Recording Recieved");}
							}

							Intent i = new Intent("SingleChatListAndRosterUpdate");
							i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
									fromRosterID);
							i.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
									userName);
							i.putExtra(Constants.INTENT_KEY_MSG_ID, id_recieved);
							sendBroadcast(i);					
						}
					}
					else 
					{    
						// For plain text the receipt reuses the incoming packet id, and
						// populate_message gets the same id as sent_from_id for its duplicate
						// check.
						sendDeliveredNotification(fromRosterID,packet.getPacketID(), "one2one", false);
						populate_message("private_message", null, null , fromRosterID,userName,message.getBody(),"app","",null,packet.getPacketID());
					}    

				}

				// The jabber:x:event extension is read whether or not the packet had a body.
				MessageEvent evt = (MessageEvent) packet.getExtension("x",
				"jabber:x:event");

				if (evt != null) {
					if (evt.isComposing()) {
						populate_notification("private_message",
								packet.getFrom(), "composing", "");

					} else{
						if (evt.isCancelled()) {
							populate_notification("private_message",
									packet.getFrom(), "cancelled", "");
						} else 
						{
							// Status of a delivered event: "sms" by default, "app" when a get_from
							// property is present, "sent" when a status property is present. A
							// status property confirms one of the user's own messages and lowers
							// msgs_count_in_sending.
							if (evt.isDelivered()) {
								String get_from = "sms";
								if (message.getProperty("get_from") != null) {
									get_from = "app";
								}

								if ((message.getProperty("status")) != null)
								{
									Log.i("sent message recieved",
											message.getPacketID()+ " : sent");
									if(MyService.msgs_count_in_sending>0)
									{
										MyService.msgs_count_in_sending--;
									}
									get_from = "sent";

								} else {

									// With no status property, an acknowledgement flagged dlr_ack
									// goes back to the sender.
									sendDeliveredNotification(fromRosterID,
											message.getPacketID(), "one2one", true);
								}
								String packetID = packet.getPacketID();

								// Only the part after the last ':' is kept, so "abc:17" becomes
								// "17", the id used to find the row.
								if (packetID.contains(":")) {

									String[] parts = packetID.split(":");
									int l = parts.length;
									packetID = parts[l - 1];
								}

								populate_notification("private_message",
										packet.getFrom(), get_from, packetID);

							}
						}
					}
				}

			}

		}, filter);

		// Group and hashtag listener: rooms whose address starts with '$' are hashtags, all others
		// are groups. The room echoes the user's own messages back, which confirms their delivery.
		// Messages from others are stored once, with media saved or downloaded, then broadcast and
		// notified.
		PacketFilter filter1 = new MessageTypeFilter(Message.Type.groupchat);
		connection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				set_timestamp(2);
				Message message = ((Message) packet);
				Log.d("Packet come on group chat", message.getFrom());
				// String.valueOf turns a missing role into the text "null", which counts as a
				// non-participant role below.
				String role =String.valueOf(packet.getProperty("role"));
				if(message.getBody()!=null){	
					String fromGroupID = StringUtils
							.parseBareAddress(message.getFrom());

					// Every groupchat message with a body gets an acknowledgement, echoes of the
					// user's own messages included.
					sendDeliveredNotification(fromGroupID,
							message.getPacketID(), "group", true);
					String from_id = message.getFrom();

					from_id = from_id.replace(fromGroupID + "/", "");
					String pureIdentForGroup = from_id;
					from_id = from_id+"@" + HOST;
					String group_name = "Retrieving Name";
					// In that example groupId is "g1:Friends", and splitting on ':' gives
					// group_name "Friends". A hashtag id is split on '_' instead; without a second
					// part the name stays "Retrieving Name".
					String groupId = fromGroupID.replace("@muc." + HOST, "");
					// Group ids are split on ':', hashtag ids (starting with '$') on '_'
					if(message.getFrom().charAt(0)!= '$'){
						String array[] = groupId.split(":"); 
						if (array.length > 1 && array[1] != null && array[1] != "") {
							group_name = array[1];

						}
					}else{
						String array[] = groupId.split("_"); 
						if (array.length > 1 && array[1] != null && array[1] != "") {
							group_name = array[1];

						}
					}
					
					String name = "Retrieving Name";
					ContactDetails detail = Rosters_map.get(from_id);
					if(detail!=null)
						name = detail.getcontactname();

					// The user's own messages skip the contact search.
					if(name.equals("Retrieving Name") && !from_id.equalsIgnoreCase(MY_Ident + "@" + HOST)){
						for(int i = 0 ;i <Rosters_Contacts.size(); i++)
						{
							if(Rosters_Contacts.get(i).getIdent().equalsIgnoreCase(from_id))
							{
								name = Rosters_Contacts.get(i).getcontactname();
								break;
							}
						}

					}
					// The unknown-contacts table is looked up by the ident without the host.
					if (name.equals("Retrieving Name") ) {
						
						UnknownContactsDataSource unknownContacts = new UnknownContactsDataSource(getApplicationContext());
						unknownContacts.opendatabase();
						String nameNotFound= unknownContacts.isAdded(pureIdentForGroup);
						if(nameNotFound!="callAPI"){
							name=nameNotFound;
						}	

					} if(name == "Retrieving Name"){
						// Init params
						Map<String,String> params = new HashMap<String,String>();
						Log.i("Why RetrievingName","Calls InitializingAsyncTask:788");
						new InitializingAsyncTask().execute(c,Constants.API_SERVER_URL + "/user/" + pureIdentForGroup.replace("@" + HOST, ""), "GET", params);
					}

					Calendar cal = Calendar.getInstance();
					Long timestamp = cal.getTimeInMillis();
					int inttimestamp = (int) (timestamp / 1000);
					// Echoed packets carry the id the client sent, and the part after the last ':'
					// is the local row id.
					String Pid=message.getPacketID();
					
					if (Pid.contains(":")) {
						String[] parts = Pid.split(":");
						int l = parts.length;
						Pid = parts[l - 1];
					}

					if(message.getFrom().charAt(0)!= '$')
					{

						// Echo of the user's own group message: nothing new is stored. The row
						// whose id is Pid is marked "app", and the group screen is told with
						// notification "yes".
						if(from_id.equalsIgnoreCase(MY_Ident + "@" + HOST)){

							if(msgs_count_in_sending>0)
							{
								msgs_count_in_sending--;	
							}		
							UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
							group_msg.opendatabase();
							group_msg.updateDeliveryDB(Pid,"app");
							Intent i = new Intent("GroupMessageReceived");
							i.putExtra(Constants.INTENT_KEY_USER_NOTIFICATION, "yes");
							i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, fromGroupID);
							i.putExtra(Constants.INTENT_KEY_GROUP_NAME, group_name);
							i.putExtra(Constants.INTENT_KEY_OWNER_IDENT, from_id);
							i.putExtra(Constants.INTENT_KEY_OWNER_NAME, name);
							i.putExtra(Constants.INTENT_KEY_GROUP_SENDER_FULL_NAME, name);
							i.putExtra(Constants.INTENT_KEY_GROUP_RAW_CONTENT,	message.getBody());
							i.putExtra(Constants.INTENT_KEY_GROUP_TS,
									inttimestamp);

							i.putExtra(Constants.INTENT_KEY_MSG_ID,	Pid);
							i.putExtra("check", "onMessage");
							c.sendBroadcast(i);

						}else{
							// For other senders the pair (from_id, Pid) identifies a message
							// already stored, so a packet delivered again is ignored.
							UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
							group_msg.opendatabase();
							if(!group_msg.is_message_already_recieved(from_id, Pid))
							{	
								if ((message.getProperty("file")) != null) {

									String path = "";
									String thumbString = "";
									if (((message.getProperty("file")).toString().equals("image"))) {
										try {
											JSONObject j = new JSONObject(message.getBody());
											path = j.get("path").toString();
											thumbString = j.get("thumb").toString();

										} catch (JSONException e) {
											e.printStackTrace();
											return; // no picture in the body: dropped
										}

										Inbox f1 = new Inbox(fromGroupID, group_name,
												from_id, name,from_id, name,
												 path,
												inttimestamp, 0, "app", 1);
										f1.set_packet_id_recieved(Pid);
										f1.set_message_type((message.getProperty("file")).toString());

										UnreadGroupsDataSource group_msg1=new UnreadGroupsDataSource(getApplicationContext());
										group_msg1.opendatabase();
										// Pid is replaced by the new row id, so the broadcast
										// refers to the local row rather than the sender's id.
										String col_id=group_msg1.add_group_message(f1);
										f1.set_id(col_id);
										Pid=col_id;
										// saving bitmap image to directory
										byte[] array = Base64.decode(thumbString, Base64.DEFAULT);
										// Group thumbnails go to the GROUP thumbnail folder and
										// are named after the row id, as in the one-to-one case.
										Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
												array.length);
										String root = Environment
												.getExternalStorageDirectory().toString();
										File myDir = new File(root
												+ "/SMSAll/GROUP/SMSAll_Thumb_Images");
										myDir.mkdirs();

										String fname = "Image-" + col_id + ".jpg";
										File file = new File(myDir, fname);
										if (file.exists())
											file.delete();
										try {
											FileOutputStream out = new FileOutputStream(file);
											bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
											out.flush();
											out.close();

										} catch (Exception e) {
											e.printStackTrace();
										}

										// Update Message Fragment list as well
										Intent intt = new Intent(
										"MessageFragmentListUpdate");
										c.sendBroadcast(intt);

										Intent i = new Intent("GroupMessageReceived");
										i.putExtra(
												Constants.INTENT_KEY_GROUP_IDENT,
												fromGroupID);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_NAME,
												group_name);
										i.putExtra(
												Constants.INTENT_KEY_OWNER_IDENT,
												from_id);
										i.putExtra(
												Constants.INTENT_KEY_OWNER_NAME,
												name);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_SENDER_FULL_NAME,
												name);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_RAW_CONTENT,
												message.getBody());
										i.putExtra(
												Constants.INTENT_KEY_GROUP_TS,
												inttimestamp);
										i.putExtra(
												Constants.INTENT_KEY_MSG_ID, Pid);
										i.putExtra("check", "onMessage");
										c.sendBroadcast(i);

										generateNotification(
												getApplicationContext(),
												"group_message", fromGroupID,
												group_name, from_id, name,
												"Image Recieved");

									} else { // RECORDING, AUDIO, VIDEO too
										// Other media is downloaded and stored by FileManager with
										// the group details; broadcasts and notifications follow
										// only when it returns a row id.
										String id_recieved;
										path = message.getBody();
										new UnreadGroupsDataSource(getApplicationContext()).opendatabase();
										id_recieved = fm.DownloadFromUrl(path,
										message.getProperty("file").toString(),
										fromGroupID,
										group_name, name, from_id, thumbString,
										"group_chat", null, null);

										if (id_recieved != null) {
											// Update Message Fragment list as well
											Intent i = new Intent(
											"MessageFragmentListUpdate");
											c.sendBroadcast(i);
											Intent i1 = new Intent(
											"GroupMessageReceived");
											i1.putExtra(
													Constants.INTENT_KEY_GROUP_IDENT,
													fromGroupID);
											i1.putExtra(
													Constants.INTENT_KEY_GROUP_NAME,
													group_name);
											i1.putExtra(
													Constants.INTENT_KEY_OWNER_IDENT,
													from_id);
											i1.putExtra(
													Constants.INTENT_KEY_OWNER_NAME,
													name);
											i1.putExtra(
													Constants.INTENT_KEY_GROUP_SENDER_FULL_NAME,
													name);
											i1.putExtra(
													Constants.INTENT_KEY_GROUP_RAW_CONTENT,
													message.getBody());
											i1.putExtra(
													Constants.INTENT_KEY_GROUP_TS,
													inttimestamp);
											i1.putExtra(
													Constants.INTENT_KEY_MSG_ID, id_recieved);
											i1.putExtra("check", "onMessage");
											c.sendBroadcast(i1);


											if ((message.getProperty("file"))
													.toString().equals("audio")) {	
												generateNotification(
														getApplicationContext(),
														"group_message",
														fromGroupID, group_name,
														from_id, name,
														"Audio Recieved");
											} else if ((message
													.getProperty("file"))
													.toString()
													.equals("video")) {
												generateNotification(
														getApplicationContext(),
														"group_message",
														fromGroupID, group_name,
														from_id, name,
														"Video Recieved");
											} else if ((message
													.getProperty("file"))
													.toString()
													.equals("recording")) {
												generateNotification(
														getApplicationContext(),
														"group_message",
														fromGroupID, group_name,
														from_id, name,
														"Recording Recieved");
											}

										}

									}

								}
								else{
									// Text goes through populate_message, with Pid as both the
									// packet id and the sender id used for the duplicate check.
									populate_message("group_message", fromGroupID, group_name, from_id, name, message.getBody(), "app", Pid, null,Pid);
								}
							}

						}	
					}else{
						// Echo of the user's own hashtag message: the HashtagDataSource row is
						// marked "app" and no new row is written.
						if(from_id.equalsIgnoreCase(MY_Ident + "@" + HOST)){

							if(msgs_count_in_sending>0)
							{
								msgs_count_in_sending--;

							}

							HashtagDataSource group_msg = new HashtagDataSource(	getApplicationContext());
							group_msg.opendatabase();
							group_msg.updateDeliveryDB(Pid,"app");

							Intent i = new Intent("MyGCMDiscussionpMessageReceived");
							i.putExtra(
									Constants.INTENT_KEY_GROUP_IDENT,
									fromGroupID);
							i.putExtra(
									Constants.INTENT_KEY_GROUP_NAME,
									group_name);
							i.putExtra(
									Constants.INTENT_KEY_GROUP_RAW_CONTENT,
									message.getBody());
							i.putExtra(
									Constants.INTENT_KEY_GROUP_SENDER_IDENT,
									from_id);
							i.putExtra(
									Constants.INTENT_KEY_USER_NOTIFICATION,
									"yes");
							i.putExtra(
									Constants.INTENT_KEY_MSG_ID, Pid);
							i.putExtra("check", "onMessage");
							c.sendBroadcast(i);

						}else{
							// Hashtag messages use HashtagDataSource when role is "participant"
							// and TempHashtagDataSource for any other role, both for the duplicate
							// check and for storing.
							HashtagDataSource hashtag_msg = new HashtagDataSource(getApplicationContext());
							hashtag_msg.opendatabase();
							TempHashtagDataSource temphashtag_msg = new TempHashtagDataSource(getApplicationContext());
							temphashtag_msg.opendatabase();
							boolean already_saved;
							if(role.equals("participant")){
								already_saved= hashtag_msg.is_message_already_recieved(from_id, Pid);
							}
							else{
								already_saved= temphashtag_msg.is_message_already_recieved(from_id, Pid);
							}

							if(!already_saved)
							{
								if ((message.getProperty("file")) != null) {

									String path = "";
									String thumbString = "";
									if (((message.getProperty("file")).toString().equals("image"))) {
										try {
											JSONObject j = new JSONObject(message.getBody());
											path = j.get("path").toString();
											thumbString = j.get("thumb").toString();

										} catch (JSONException e) {
											e.printStackTrace();
											return; // no picture in the body: dropped
										}

										Inbox f1;
										// The stored time is shifted by the zone's raw offset plus
										// one hour. For 1000 s in a zone with offset 7200000 ms:
										// 1000000 + 7200000 + 3600000 = 11800000 ms, stored as
										// 11800 s.
										int hashtimeStamp = inttimestamp;
										TimeZone tz = cal.getTimeZone();
										long timestamplong = (long) (Double
												.valueOf(Integer
														.toString(hashtimeStamp)) * 1000.0);
										hashtimeStamp = (int) ((timestamplong + (Long
												.valueOf(tz.getRawOffset() * 1l
														+ 3600 * 1000))) / 1000);

										f1 = new Inbox(fromGroupID, group_name,
												from_id, name,from_id, name,
												 path,
												hashtimeStamp, 0, "app", 1);
										f1.set_packet_id_recieved(Pid);
										f1.set_message_type((message.getProperty("file")).toString());

										String col_id = null;
										HashtagDataSource hashtag_msg1=new HashtagDataSource(getApplicationContext());
										hashtag_msg1.opendatabase();
										TempHashtagDataSource temphashtag_msg1 = new TempHashtagDataSource(getApplicationContext());
										temphashtag_msg1.opendatabase();
										if(role.equals("participant")){
											col_id=hashtag_msg1.add_group_message(f1);
										}else{
										// Saving image to database
										col_id=temphashtag_msg1.add_group_message(f1);																			
										}
										f1.set_id(col_id);
										// saving bitmap image to directory
										byte[] array = Base64.decode(thumbString, Base64.DEFAULT);
										Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
												array.length);
										String root = Environment
												.getExternalStorageDirectory().toString();
										File myDir = new File(root
												+ "/SMSAll/HASHTAG/SMSAll_Thumb_Images");
										myDir.mkdirs();

										String fname = "Image-" + col_id + ".jpg";
										File file = new File(myDir, fname);
										if (file.exists())
											file.delete();
										try {
											FileOutputStream out = new FileOutputStream(file);
											bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
											out.flush();
											out.close();

										} catch (Exception e) {
											e.printStackTrace();
										}

										Intent i = new Intent("MyGCMDiscussionpMessageReceived");
										i.putExtra(
												Constants.INTENT_KEY_GROUP_IDENT,
												fromGroupID);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_NAME,
												group_name);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_RAW_CONTENT,
												message.getBody());
										i.putExtra(
												Constants.INTENT_KEY_GROUP_SENDER_IDENT,
												from_id);
										i.putExtra(
												Constants.INTENT_KEY_MSG_ID, col_id);
										// role_type tells the receiver which of the two hashtag
										// tables holds the row.
										i.putExtra("role_type", role);
										i.putExtra("check", "onMessage");
										c.sendBroadcast(i);

										generateNotification(
												getApplicationContext(),
												"hash_message", fromGroupID,
												group_name, from_id, name,
												"Image Recieved");

									} else { //  RECORDING, AUDIO, VIDEO too
										// Non-image hashtag media is not downloaded here; the row
										// keeps the raw body as its message.
										Inbox f1;
										int hashtimeStamp = inttimestamp;
										TimeZone tz = cal.getTimeZone();
										long timestamplong = (long) (Double
												.valueOf(Integer
														.toString(hashtimeStamp)) * 1000.0);
										hashtimeStamp = (int) ((timestamplong + (Long
												.valueOf(tz.getRawOffset() * 1l
														+ 3600 * 1000))) / 1000);

										HashtagDataSource hashtag_msg1=new HashtagDataSource(getApplicationContext());
										hashtag_msg1.opendatabase();
										TempHashtagDataSource temphash_tag = new TempHashtagDataSource(getApplicationContext());
										temphash_tag.opendatabase();
										f1 = new Inbox(fromGroupID, group_name,
												from_id, name,from_id, name,
																		message.getBody(),
												hashtimeStamp, 0, "app", 1);
										f1.set_message_type((message.getProperty("file")).toString());
										f1.set_packet_id_recieved(Pid);
										String col_id;

										if(role.equals("participant")){
											col_id=hashtag_msg1.add_group_message(f1);
										}else{
											col_id=temphash_tag.add_group_message(f1);
										}


										Intent i = new Intent("MyGCMDiscussionpMessageReceived");
										i.putExtra(
												Constants.INTENT_KEY_GROUP_IDENT,
												fromGroupID);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_NAME,
												group_name);
										i.putExtra(
												Constants.INTENT_KEY_GROUP_RAW_CONTENT,
												message.getBody());
										i.putExtra(
												Constants.INTENT_KEY_GROUP_SENDER_IDENT,
												from_id);
										i.putExtra(
												Constants.INTENT_KEY_MSG_ID, col_id);
										i.putExtra("role_type", role);
										i.putExtra("check", "onMessage");
										c.sendBroadcast(i);

										if ((message.getProperty("file"))
												.toString().equals("audio")) {
											generateNotification(
													getApplicationContext(),
													"hash_message", fromGroupID,
													group_name, from_id, name,
													"Audio Recieved");
										} else if ((message.getProperty("file"))
												.toString().equals("video")) {
											generateNotification(
													getApplicationContext(),
													"hash_message", fromGroupID,
													group_name, from_id, name,
													"Video Recieved");
										} else if ((message.getProperty("file"))
												.toString().equals("recording")) {
											generateNotification(
													getApplicationContext(),
													"hash_message", fromGroupID,
													group_name, from_id, name,
													"Recording Recieved");
										}

									}
								}
								else{
									// role is passed as my_type_hashtag; populate_message picks
									// the temporary table only when it equals "visitor".
									populate_message("hash_message", fromGroupID, group_name, from_id, name, message.getBody(), "app",Pid,role,Pid);
								}
							}

						}
					}
				}

			}		
		}, filter1);
	}

	/**
	 * Resends every row still waiting in the one-to-one, group and hashtag tables, in that order.
	 * Text rows go to sendMessage with the row id as packet id, so that echoes and receipts can be
	 * matched back. Media rows go to sendFile with a path built from the row id and type.
	 */
	public void sendWaitingMessages() {
		One2OneDataSource one2one = new One2OneDataSource(getApplicationContext());
		one2one.opendatabase();
		Cursor mCursor = one2one.getAllWaitingMessages();
		// Column positions are looked up once for each cursor and reused for every row.
		int id = mCursor.getColumnIndex("_id");
		int imessages = mCursor.getColumnIndex("address");
		int iuserid = mCursor.getColumnIndex("userid");
		int imsgtype=mCursor.getColumnIndex("type");
		
		String root = Environment.getExternalStorageDirectory().toString();
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			 // Paths by type: image gives SMSAll_Image/Image-<id>.jpg, audio
			 // SMSAll_Audio/Audio-<id>.mp3, video SMSAll_Video/Video-<id>.3gp and recording
			 // SMSAll_Audio/Audio-<id>.3gp; any other type is sent as text.
			 if (mCursor.getString(imsgtype).equals("image")) {
				sendFile(mCursor.getString(iuserid),"image",
						root
						+ "/SMSAll/ONE2ONE/SMSAll_Image/Image-"
						+ mCursor.getInt(id) + ".jpg",mCursor.getInt(id)+ "", "one2one");
			}else if (mCursor.getString(imsgtype).equals("audio")) {
				sendFile(mCursor.getString(iuserid),"audio",
						root
						+ "/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"
						+ mCursor.getInt(id) + ".mp3",mCursor.getInt(id)+ "", "one2one");
			}
			else if (mCursor.getString(imsgtype).equals("video")) {
				sendFile(mCursor.getString(iuserid),"video",
						root
						+ "/SMSAll/ONE2ONE/SMSAll_Video/Video-"
						+ mCursor.getInt(id) + ".3gp",mCursor.getInt(id)+ "", "one2one");
			}
			else if (mCursor.getString(imsgtype).equals("recording")) {
				sendFile(mCursor.getString(iuserid),"recording",
						root
						+ "/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"
						+ mCursor.getInt(id) + ".3gp",mCursor.getInt(id)+ "", "one2one");
			}
			 else {
				// One-to-one text takes the "address" column as body and the "userid" column as
				// recipient.
				sendMessage(mCursor.getString(iuserid),
						mCursor.getString(imessages),
						mCursor.getInt(id) + "", "one2one","");
			}

		}


		UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
		group_msg.opendatabase();
		mCursor = group_msg.getAllWaitingMessages();
		int gid = mCursor.getColumnIndex("_id");
		int ggid= mCursor.getColumnIndex("ident");
		int gimessages= mCursor.getColumnIndex("message");
		int gmsgtype= mCursor.getColumnIndex("msg_type");
	
		
		Log.v("count",mCursor.getCount()+"");
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			 if(mCursor.getString(gmsgtype).equals("image")){ 
				sendFile(mCursor.getString(ggid),"image",root
					+ "/SMSAll/GROUP/SMSAll_Image/Image-"
					+ mCursor.getInt(gid) + ".jpg",
					mCursor.getInt(gid) + "", "group_chat");
			}else if(mCursor.getString(gmsgtype).equals("audio")){ 
				sendFile(mCursor.getString(ggid),"audio",root
					+ "/SMSAll/GROUP/SMSAll_Audio/Audio-"
					+ mCursor.getInt(gid) + ".mp3",
					mCursor.getInt(gid) + "", "group_chat");
			}else if(mCursor.getString(gmsgtype).equals("video")){ 
				sendFile(mCursor.getString(ggid),"video",root
					+ "/SMSAll/GROUP/SMSAll_Video/Video-"
					+ mCursor.getInt(gid) + ".3gp",
					mCursor.getInt(gid) + "", "group_chat");
			}else if(mCursor.getString(gmsgtype).equals("recording")){ 
				sendFile(mCursor.getString(ggid),"recording",root
					+ "/SMSAll/GROUP/SMSAll_Audio/Audio-"
					+ mCursor.getInt(gid) + ".3gp",
					mCursor.getInt(gid) + "", "group_chat");
			}else{
				// Group rows take "ident" as room address and "message" as body; the send result
				// is only logged.
				Log.i("SendMessageStatus", String.valueOf(
						sendMessage(mCursor.getString(ggid),
								mCursor.getString(gimessages),
								mCursor.getString(gid),
								"groupchat", MyService.MY_Ident)));	
			}
		}
		
		HashtagDataSource hash_msg=new HashtagDataSource(getApplicationContext());
		hash_msg.opendatabase();
		mCursor=hash_msg.getAllWaitingMessages();
		int hid = mCursor.getColumnIndex("_id");
		int hgid= mCursor.getColumnIndex("ident");
		int himessages= mCursor.getColumnIndex("message");
		int hmsgtype= mCursor.getColumnIndex("msg_type");
		
		Log.v("count",mCursor.getCount()+"");
		for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext()) {
			// Only one room is held at a time, so each row first joins its own room when the
			// current one differs or is not joined.
			if (muc == null	|| !muc.isJoined() || !mCursor
					.getString(hgid)
					.equalsIgnoreCase(muc_id_initialized)) {
				hashtag_join(mCursor.getString(hgid),"join");

			}
			 if(mCursor.getString(hmsgtype).equals("image")){ 
				sendFile(mCursor.getString(hgid),"image",root
					+ "/SMSAll/HASHTAG/SMSAll_Image/Image-"
					+ mCursor.getInt(hid) + ".jpg",
					mCursor.getInt(hid) + "", "hashchat");
			}else if(mCursor.getString(hmsgtype).equals("audio")){ 
				sendFile(mCursor.getString(hgid),"audio",root
					+ "/SMSAll/HASHTAG/SMSAll_Audio/Audio-"
					+ mCursor.getInt(hid) + ".mp3",
					mCursor.getInt(hid) + "", "hashchat");
			}else if(mCursor.getString(hmsgtype).equals("video")){ 
				sendFile(mCursor.getString(hgid),"video",root
					+ "/SMSAll/HASHTAG/SMSAll_Video/Video-"
					+ mCursor.getInt(hid) + ".3gp",
					mCursor.getInt(hid) + "", "hashchat");
			}else if(mCursor.getString(hmsgtype).equals("recording")){ 
				sendFile(mCursor.getString(hgid),"recording",root
					+ "/SMSAll/HASHTAG/SMSAll_Audio/Audio-"
					+ mCursor.getInt(hid) + ".3gp",
					mCursor.getInt(hid) + "", "hashchat");
			}else{
				Log.i("SendMessageStatus", String.valueOf(
						sendMessage(mCursor.getString(hgid),
								mCursor.getString(himessages),
								mCursor.getString(hid),
								"hashchat", MyService.MY_Ident)));	
			}

		}

	}

	/**
	 * True whenever the contact list exists, even when it is empty.
	 */
	public static boolean isRoasterLoaded() {
		if (Rosters_Contacts != null) {

			return true;
		} else {

			return false;
		}
	}


	/**
	 * Sends text as chat for "one2one", or as groupchat for "groupchat" and "hashchat". packet_id
	 * becomes the packet id, so receipts can be matched to the local row; the result is that of
	 * sendPacketThroughConnection.
	 */
	public static boolean sendMessage(String ident, String message,
			String packet_id, String message_type,String if_group_then_my_id) {
		// The first message of a batch stamps msgs_timestamp. With the counter at 0 the time is
		// recorded and the counter becomes 1; the next call only raises it to 2.
		if (msgs_count_in_sending == 0) {
			set_timestamp(1);
		}

		msgs_count_in_sending++;
		Message msg = null;
		if (message_type.equalsIgnoreCase("one2one")) {
			Log.i("message", message+" : "+packet_id);
			msg = new Message(ident, Message.Type.chat);
			msg.setBody(message);
			msg.setPacketID(packet_id);
		} else if (message_type.equalsIgnoreCase("groupchat") ||message_type.equalsIgnoreCase("hashchat") ) {
			Log.i("XMPPChatDemoActivity ", "Sending text " + message
					+ " to " + ident);
			msg = new Message(ident,
					Message.Type.groupchat);
			msg.setBody(message);	
			msg.setPacketID(packet_id);
			// A hashtag message needs membership of its room, so the room is joined first when muc
			// is missing, not joined, or for another room.
			if(message_type.equalsIgnoreCase("hashchat") && (muc == null || !muc.isJoined() ||!ident.equalsIgnoreCase(muc_id_initialized)))
			{
				hashtag_join(ident,"join");

			}
		}	
		return sendPacketThroughConnection(msg);
	}



	/**
	 * Turns a received chat event into UI updates. Composing and cancelled only broadcast;
	 * delivery statuses update the one-to-one row for private messages and then broadcast.
	 */
	private void populate_notification(String type,
			String Userident, String notification, String packetID) {

		// The resource is removed, so "555@host/phone" becomes "555@host".
		int index_of = Userident.indexOf('/');
		String substr_rosterId = Userident;
		if (index_of != -1) {
			substr_rosterId = Userident.substring(0, index_of);
		}
		if ((notification.equals("composing"))
				|| (notification.equals("cancelled"))) {

			Intent i = new Intent("SingleChatListAndRosterUpdate");
			i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
					substr_rosterId);
			i.putExtra(Constants.INTENT_KEY_USER_NOTIFICATION, notification);
			i.putExtra(Constants.INTENT_KEY_USER_DELIVERED_PACKETID, packetID);
			sendBroadcast(i);
		} else // unread, delivered
		{
			if (type.equals("private_message")) {

				One2OneDataSource inboxmessage = new One2OneDataSource(
						getApplicationContext());
				inboxmessage.opendatabase();

				String status=inboxmessage.getMessageSentStatus(packetID);
				// "app" and "sms" are final delivery states, so a later event does not overwrite
				// them.
				if(!status.equals("app") && !status.equals("sms")){
					inboxmessage.updateDeliveryDB(packetID, notification);
					Intent i = new Intent("SingleChatListAndRosterUpdate");
					i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
							substr_rosterId);
					i.putExtra(Constants.INTENT_KEY_USER_NOTIFICATION,
							notification);
					i.putExtra(
							Constants.INTENT_KEY_USER_DELIVERED_PACKETID,
							packetID);
					sendBroadcast(i);
				}

			}
		}
	}


	/**
	 * Stores an incoming text message in the table for its type, broadcasts it and raises a
	 * notification. For group and hashtag messages from the user, it only marks row packetID as
	 * delivered.
	 */
	public void populate_message(String type, String Gident,
			String Gname, String Userident, String Username, String message,
			String get_from, String packetID, String my_type_hashtag,String sent_from_id) {
		// Reloads FULL_NAME from preferences; private rows store it as the recipient.
		Constants.FULL_NAME = mSharedPrefs.getString("fullname", null);
		Calendar cal = Calendar.getInstance();
		Long timestamp = cal.getTimeInMillis();
		int inttimestamp = (int) (timestamp / 1000);
		// messagebuilder holds the text with smiley tags replaced. It is used only as notification
		// text for group and hashtag messages, while rows and broadcasts keep the original
		// message.
		StringBuilder messagebuilder=null;
		// Emoji/Smiley processing: smiley tags are replaced by a placeholder character
		if(type.equalsIgnoreCase("group_message") || type.equalsIgnoreCase("hash_message") || type.equalsIgnoreCase("private_message") ){
			messagebuilder= new StringBuilder();
			int point=0;
			char[] messagearray=message.toCharArray();
			int startpoint=-1;
			for(int ma=0;ma< messagearray.length;ma++){
				if('<'==messagearray[ma] && messagearray.length-ma>8){
					if('*'==messagearray[ma+1] && ('.'==messagearray[ma+3] || ('.'==messagearray[ma+4] && ('p'==messagearray[ma+4] || 'p'==messagearray[ma+5])))){	
						// Tag number: "<*5.png*>" gives 5, because the '.' after the digit has
						// numeric value -1; "<*12.png*>" joins the digits 1 and 2 into 12.
						int in = Character.getNumericValue(messagearray[ma+2]);
						int ones = Character.getNumericValue(messagearray[ma+3]);
						if(ones >= 0 && ones<=72){
							char c = Character.forDigit(in, 10);
							char d = Character.forDigit(ones, 10);
							StringBuilder cd =  new StringBuilder();
							cd.append(c);
							cd.append(d);
							in = Integer.parseInt(cd.toString());
						}
						if(in>0 && in<=72){
							// A placeholder is appended only when the whole tag appears in the
							// message.
							if(message.contains("<*" + in + ".png*>")){
								Bitmap bit = BitmapFactory.decodeResource(getResources(),
										R.drawable.logo);
								Drawable d = new BitmapDrawable(bit);
								d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
								Log.v("positon of charactersss ", point+"");
								SpannableStringBuilder builder = new SpannableStringBuilder();
								builder.append(" ");
								messagebuilder.append("\u00a4 ");
								
								Log.v("", "message of builder: "+messagebuilder.toString());
								if(in>=10){
									startpoint=ma+9;
								}else{
									startpoint=ma+8;
								}
							}
							// ma moves to the tag's closing '>' (8 characters on for one digit, 9
							// for two), and the loop increment steps past it.
							if(in>=10){
								ma=ma+9; 
							}else{
								ma=ma+8;
							}
						}	
					}	
				}else {
					// Copies the characters after startpoint up to ma; usually startpoint is ma -
					// 1, so only the current character is added.
					messagebuilder.append(getStringfromChars(messagearray, startpoint, ma));
					startpoint=ma;
				}

			}
		}
		
		// Only the part of the sender id after the last ':' is kept, so "x:99" becomes "99"; it is
		// stored as the received packet id for duplicate checks.
		String from_id=sent_from_id;	
		if(from_id.contains(":")){

			String[] parts = from_id.split(":");
			int  l = parts.length;
			from_id = parts[l-1];
		}
		if (type.equals("private_message")) {

			One2OneDataSource inboxmessage = new One2OneDataSource(
					getApplicationContext());
		
			String to = Constants.FULL_NAME;	
			// The sender is recorded in Constants as the latest notification target.
			Constants.notificationident = Userident;
			Constants.notificationfullName = Username;

			Inbox f1 = new Inbox(Username,//it can be either name or alias
					message, inttimestamp, 0, to, Userident, 1);
			f1.setStatus(get_from);
			f1.set_packet_id_recieved(from_id);
			inboxmessage.opendatabase();

			// The row is written, broadcast and notified only if (Userident, from_id) is not
			// stored yet, so a packet delivered again stays silent.
			if(!inboxmessage.is_message_already_recieved(Userident,from_id))
			{
				String id = inboxmessage.addmessage(f1);
				Intent i = new Intent("SingleChatListAndRosterUpdate");
				i.putExtra(
						Constants.INTENT_KEY_USER_ROASTER_IDENT,
						Userident);

				i.putExtra(
						Constants.INTENT_KEY_USER_FULL_NAME,
						Username);
				i.putExtra(Constants.INTENT_KEY_MSG_ID, id);

				sendBroadcast(i);				
				// Update the message list as well
				Intent i1 = new Intent("MessageFragmentListUpdate");
				sendBroadcast(i1);	
				generateNotification(this, type, Gident, Gname, Userident,
						Username, message);
			}
			    
		}
		else if (type.equalsIgnoreCase("group_message"))
		{	
			String col_id = "";
			UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
			group_msg.opendatabase();
			Intent i = new Intent("GroupMessageReceived");
			// For the user's own group message, packetID is the local row id and that row is
			// marked "app"; others are stored as new rows of type "chat". The broadcast goes out
			// in both cases, but only messages from others raise a notification.
			if(Userident.equalsIgnoreCase(MY_Ident + "@" + HOST)){
				if (packetID != null) {
					col_id = packetID;
					i.putExtra(
							Constants.INTENT_KEY_USER_NOTIFICATION,
							"yes");

					group_msg.updateDeliveryDB(packetID,"app");
				}
			}
			else{
					Inbox f1 = new Inbox(Gident, Gname, Userident,
							Username, Userident, Username, message,
							inttimestamp, 0, get_from, 1);
					f1.set_packet_id_recieved(from_id);
					f1.set_message_type("chat");
					col_id = group_msg.add_group_message(f1);
			}
			i.putExtra(Constants.INTENT_KEY_GROUP_IDENT,
					Gident);
			i.putExtra(Constants.INTENT_KEY_GROUP_NAME,
					Gname);
			i.putExtra(
					Constants.INTENT_KEY_OWNER_IDENT,
					Userident);
			i.putExtra(
					Constants.INTENT_KEY_OWNER_NAME,
					Username);
			i.putExtra(
					Constants.INTENT_KEY_GROUP_SENDER_FULL_NAME,
					Username);
			i.putExtra(
					Constants.INTENT_KEY_GROUP_RAW_CONTENT,
					message);
			i.putExtra(
					Constants.INTENT_KEY_GROUP_TS,
					inttimestamp);
			i.putExtra(
					Constants.INTENT_KEY_MSG_ID, col_id);
			i.putExtra("check", "onMessage");
			sendBroadcast(i);
			Log.v("group_message", "lets call receiver");

			Intent i1 = new Intent(
			"MessageFragmentListUpdate");
			sendBroadcast(i1);

			if(!Userident.equalsIgnoreCase(MY_Ident + "@" + HOST)){			
				generateNotification(this, type, Gident, Gname, Userident,
						Username, messagebuilder.toString());
			}

		}else if(type.equalsIgnoreCase("hash_message")){ // TYPE-HASHTAG
			String hashtag_ident = Gident;
			String hashtag_name = Gname;
			Inbox f1;
			int hashtimeStamp = inttimestamp;
			TimeZone tz = cal.getTimeZone();
			long timestamplong = (long) (Double.valueOf(Integer.toString(hashtimeStamp)) * 1000.0);
			// Same shift as in the listener: the raw zone offset plus one hour is added to the
			// current time before storing.
			hashtimeStamp =  (int) ( (timestamplong + (Long.valueOf(tz.getRawOffset()*1l+3600*1000)))  / 1000);

			HashtagDataSource hash_msg = new HashtagDataSource(getApplicationContext());
			hash_msg.opendatabase();

			TempHashtagDataSource temp_hashtag = new TempHashtagDataSource(getApplicationContext());
			temp_hashtag.opendatabase();
			String row_id;
			// Own hashtag message: row packetID is marked "app" and broadcast with notification
			// "yes"; nothing happens when packetID is null.
			if(Userident.equalsIgnoreCase(MY_Ident + "@" + HOST)){
				if(packetID!=null){
					row_id=packetID;	
					hash_msg.updateDeliveryDB(packetID,"app");	
					Intent i = new Intent("MyGCMDiscussionpMessageReceived");
					i.putExtra(
							Constants.INTENT_KEY_GROUP_IDENT,
							hashtag_ident);
					i.putExtra(
							Constants.INTENT_KEY_GROUP_NAME,
							hashtag_name);
					i.putExtra(
							Constants.INTENT_KEY_GROUP_RAW_CONTENT,
							message);
					i.putExtra(
							Constants.INTENT_KEY_GROUP_SENDER_IDENT,
							Userident);
					i.putExtra(
							Constants.INTENT_KEY_USER_NOTIFICATION,
							"yes");
					i.putExtra(
							Constants.INTENT_KEY_MSG_ID, row_id);
					i.putExtra("check", "onMessage");
					sendBroadcast(i);				
				}

			}
			else{
				f1 = new Inbox(hashtag_ident, hashtag_name,Userident,Username,
						Userident, Username, message, hashtimeStamp, 0, get_from, 1);
				f1.set_packet_id_recieved(from_id);
				f1.set_message_type("chat");
				String col_id = null;
				
				// When the message is already in the chosen table no row is added, col_id stays
				// null, and that null is what the broadcast carries.
				if(my_type_hashtag.equals("visitor")){
					if(!temp_hashtag.is_message_already_recieved(Userident, from_id)){
						col_id = temp_hashtag.add_group_message(f1);
					}
				}else{
					if(!hash_msg.is_message_already_recieved(Userident, from_id)){
						col_id = hash_msg.add_group_message(f1);
					}
				}
				row_id=col_id;	
				Intent i = new Intent("MyGCMDiscussionpMessageReceived");
				i.putExtra(
						Constants.INTENT_KEY_GROUP_IDENT,
						hashtag_ident);
				i.putExtra(
						Constants.INTENT_KEY_GROUP_NAME,
						hashtag_name);
				i.putExtra(
						Constants.INTENT_KEY_GROUP_RAW_CONTENT,
						message);
				i.putExtra(
						Constants.INTENT_KEY_GROUP_SENDER_IDENT,
						Userident);				
				i.putExtra(
						Constants.INTENT_KEY_MSG_ID, row_id);
				i.putExtra("role_type",my_type_hashtag);
				i.putExtra("check", "onMessage");
				sendBroadcast(i);

				generateNotification(this, type, Gident, Gname, Userident,
						Username, messagebuilder.toString());
			}	   
		}
	}

	/**
	 * Returns messagearray[startpoint + 1] through messagearray[ma]; with startpoint -1 and ma 0
	 * that is just the first character.
	 */
	private CharSequence getStringfromChars(char[] messagearray, int startpoint,
			int ma) {

		StringBuilder stringb= new StringBuilder();
		for(int sb=startpoint;sb<ma;sb++){
			stringb.append(messagearray[sb+1]);
		}
		return stringb.toString();
	}



	/**
	 * Builds a status-bar notification for a received message and posts it unless the user is
	 * already in that chat. The title is the sender for private messages, and the app name plus
	 * group and sender for groups; hashtags add '#'.
	 */
	private static void generateNotification(Context c,
			String msg_type, String Group_ident, String Group_name, String User_ident,
			String User_name, String msg) {

		
		Log.w("Generate Notification", "1717:MyService");
		// Get NotificationManager reference
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) c
		.getSystemService(ns);
		
		Notification notification =  new Notification.Builder(c).setContentTitle("SMSall").setContentText(msg).setSmallIcon(R.drawable.logo).build();
		String title = c.getString(R.string.app_name);
		if(msg_type.equalsIgnoreCase("private_message"))
		{		
			// A sender still unknown is looked up once more in the unknown-contacts table before
			// becoming the title.
			if(User_name=="Retrieving Name"){
				UnknownContactsDataSource unknownContacts = new UnknownContactsDataSource(c);
				unknownContacts.opendatabase();
				// The table is keyed by the ident without "@"+HOST.
				String nameNotFound = unknownContacts.isAdded(User_ident.split("@")[0]);
				if(nameNotFound!="callAPI"){
					User_name=nameNotFound;
				}
			}

			title =User_name;

		}
		else if(msg_type.equalsIgnoreCase("group_message") || 
				msg_type.equalsIgnoreCase("hash_message"))
		{
			// With group name "tag" and sender "Bo", a hashtag title is the app name followed by
			// "#tag: Bo".
			if(msg_type.equalsIgnoreCase("hash_message")){
				title = title+"#";
			}
			if(User_name!="Retrieving Name"){
				title =title+Group_name + ": " + User_name;

			}else{
				title =title+Group_name;
			}		
		}

		// Each chat type opens its own screen, with the extras that screen reads.
		Intent notificationIntent = new Intent();

		/* Intent opened from the notification, depending on the chat type:
		 * 1. One to one user chat
		 * 2. Group Chat
		 * 3. Hashtag Chat
		 * */
		if (msg_type.equalsIgnoreCase("private_message")) {
			notificationIntent = new Intent(c, SingleChatActivity.class);
			notificationIntent.putExtra(
					Constants.INTENT_KEY_USER_ROASTER_IDENT, User_ident);
			notificationIntent.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
					User_name);
			notificationIntent.putExtra("check","generateNotification");
		}

		else if (msg_type.equalsIgnoreCase("group_message")) {
			notificationIntent = new Intent(c, GroupChatActivity.class);
			notificationIntent.putExtra(Constants.INTENT_KEY_GROUP_IDENT,
					Group_ident);
			notificationIntent.putExtra(Constants.INTENT_KEY_GROUP_NAME,
					Group_name);
			notificationIntent.putExtra(Constants.INTENT_KEY_OWNER_IDENT, "");
			notificationIntent.putExtra(Constants.INTENT_KEY_OWNER_NAME, "");
			notificationIntent.putExtra("check","generateNotification");
		}
		else if(msg_type.equalsIgnoreCase("hash_message"))
		{
			// The hashtag screen takes the room id without the "@muc."+HOST suffix.
			String gIdent=Group_ident.replace("@muc." + HOST, "");
			notificationIntent = new Intent(c,HashTagChat.class);
			notificationIntent.putExtra(Constants.INTENT_KEY_GROUP_NAME,Group_name);
			notificationIntent.putExtra(Constants.INTENT_KEY_GROUP_IDENT,
					gIdent);
			notificationIntent.putExtra(Constants.INTENT_KEY_THREAD_ID,"none");
			notificationIntent.putExtra("notification","none");
		}

		// Notify only when the user is not already in that chat
		if (msg_type.equalsIgnoreCase("private_message")
				&& User_ident.equalsIgnoreCase(Constants.identcurrentlytalkingto) == false) {

			// The private notification is skipped when Constants.identcurrentlytalkingto equals
			// the sender.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// One PendingIntent per chat, carrying this message's extras.
			PendingIntent intent = PendingIntent.getActivity(c, User_ident.hashCode(),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// setLatestEventInfo replaces the builder's title and text with the computed title and
			// message, and attaches the intent.
			notification.setLatestEventInfo(c, title, msg, intent);

			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			int notification_id;
			try {
				// The notification id is the numeric local part of the ident, 555 for "555@host",
				// so each contact has one notification that newer messages replace. Idents that
				// are not numeric fall back to the hash code.
				notification_id = Integer.parseInt(User_ident.split("@")[0]);
			} catch (NumberFormatException e) {
				notification_id = User_ident.hashCode();
			}
			notificationManager.notify(notification_id, notification);

		}

		else {
			Log.w("VIbration IDghr se hai", "Ufff");
		}

		// Group notifications use the hash code of the group ident as id, so there is one per
		// group.
		if (msg_type.equalsIgnoreCase("group_message")
				&& Group_ident.equalsIgnoreCase(Constants.groupidentcurrentlytalkingto) == false) {

			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent intent = PendingIntent.getActivity(c, Group_ident.hashCode(),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(c, title, msg, intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			int groupidenthashcode = Group_ident.hashCode();
			notificationManager.notify(groupidenthashcode, notification);

		} else if (msg_type.equalsIgnoreCase("hash_message")
				&& !Group_ident.equalsIgnoreCase(Constants.hahstagidentcurrentlytalkingto+"@muc."+HOST)) {
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			PendingIntent intent = PendingIntent.getActivity(c, Group_ident.hashCode(),
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(c, title, msg, intent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			// Every hashtag shares id 2, so a newer hashtag notification replaces the previous
			// one, whatever the room.
			int notification_id = 2;
			notificationManager.notify(notification_id, notification);

		} else {
			Log.w("VIbration IDghr se hai", "Ufff");
		}

	}




	/**
	 * Sends a delivered event back for a received packet, reusing its packet id so the sender can
	 * match it. is_ack true adds dlr_ack=1 and false adds get_from=app. Type "one2one" uses chat;
	 * any other type uses groupchat.
	 */
	public boolean sendDeliveredNotification(String to_rosterID,
			String packetID, String type,boolean is_ack) {
		Message msg = new Message(to_rosterID);
		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setDelivered(true);
		msg.setPacketID(packetID);
		msg.addExtension(messageEvent);
		if(is_ack)
		{
			msg.setProperty("dlr_ack", "1");
		}else
		{
		msg.setProperty("get_from", "app");
		}
		if (type.equals("one2one")) {
			msg.setType(Message.Type.chat);
			}
			else {
			msg.setType(Message.Type.groupchat);

		}
		return sendPacketThroughConnection(msg);
	}

	/**
	 * Typing indicator: a chat message with only a composing event and no body, so set_status is
	 * not started for it.
	 */
	public static boolean sendComposingNotification(String to_rosterID) {
		Message msg = new Message(to_rosterID);
		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setComposing(true);
		msg.addExtension(messageEvent);
		msg.setType(Message.Type.chat);
		return sendPacketThroughConnection(msg);
	}

	/**
	 * Counterpart of sendComposingNotification; tells the contact that typing stopped.
	 */
	public static boolean sendCancelledNotification(String to_rosterID) {
		Message msg = new Message(to_rosterID);

		MessageEvent messageEvent = new MessageEvent();
		messageEvent.setCancelled(true);
		msg.addExtension(messageEvent);
		msg.setType(Message.Type.chat);
		return sendPacketThroughConnection(msg);
	}


	/**
	 * Checks the connection and asks NetworkChangeReceiver to connect when it is missing, closed
	 * or not authenticated, returning true when that request succeeds. Returns false while an
	 * attempt is running, without network, or when the connection is already authenticated.
	 */
	public static boolean isConnected() {

		Log.i("IsConnectedFunction", "Start:1989:Myservice");
		if (Constants.is_connecting) {
			Log.i("IsConnectedFunction", "PleaseWaitforPreviousConnection");
		} else if (Constants.is_connected_with_network) {
			Log.i("IsConnectedFunction", "ConnectedWithNetwork");
			if (connection != null) {
				Log.i("IsConnectedFunction", "ConnectionIsNotNull");

				if (connection.isConnected() == false) {
					Log.i("IsConnectedFunction", "ConnectionisNotConnected");
					if (Constants.is_connecting == false) {
						Log.i("IsConnectedFunction", "NoConnectionInProcess");
						if (NetworkChangeReceiver.do_start_connection(
								Constants.global_context)) {
							return true;
						}

					} else {
						Log.i("IsConnectedFunction",
								"ConnectionInPendingProcess");
					}
				} else {
					Log.i("IsConnectedFunction", "ConnectedToXmpp");
					if (Constants.is_connecting == false) {
						Log.i("IsConnectedFunction", "NoWaitingConnection");
						if (!connection.isAuthenticated()) {
							Log.i("IsConnectedFunction",
									"AuthenticationFailed");
							if (NetworkChangeReceiver.do_start_connection(
									Constants.global_context)) {
								Log.i("IsConnectedFunction",
										"ConnectionCreatedSuccessfully");
								return true;
							} else {
								Log.i("IsConnectedFunction",
										"ConnectionAttemptFailed");
							}
						}
					} else {
						Log.i("IsConnectedFunction", "PendingConnection-2");
					}

				}
			} else {
				Log.i("IsConnectedFunction", "ConnectionIsNull");
				if (NetworkChangeReceiver.do_start_connection(
						Constants.global_context)) {
					Log.i("IsConnectedFunction", "ConnectionCreatedSuccesfully");
					return true;
				} else {
					Log.i("IsConnectedFunction", "ConnectionAttemptFailed-2");
				}
			}
		} else {
			Log.i("IsConnectedFunction", "NotConnectedWithNetwork");
		}
		return false;
	}
	public static void send_image_path_to_id(String rosterID,String fileType,
			String pathFromDownloadFile,String col_id)
	{
		// Counts toward msgs_count_in_sending like a text message, and starts a batch timestamp
		// when the count is zero.
		if (msgs_count_in_sending == 0) {
			set_timestamp(1);
		}
		msgs_count_in_sending++;
		if (rosterID.contains("@muc."+HOST)) {
			
			JSONObject j=null;
			if(fileType.equals("image"))
			{
				Bitmap scaledBitmap =null;
				String root = Environment.getExternalStorageDirectory().toString();
				File myImg;
				// A '$' as first character marks a hashtag room, which selects the HASHTAG folders
				// instead of GROUP.
				if(rosterID.charAt(0)!='$'){
					 myImg = new File(root
							+ "/SMSAll/GROUP/SMSAll_Image/Image-"
							+ col_id+ ".jpg");
				}else{
					 myImg = new File(root
								+ "/SMSAll/HASHTAG/SMSAll_Image/Image-"
								+ col_id+ ".jpg");
				}
				if(myImg.exists()){
					Bitmap unscaledBitmap   =  ScalingUtilities.decodeResource(myImg.getAbsolutePath(), 
							ScalingUtilities.ScalingLogic.FIT);
					if (unscaledBitmap != null){
						// The thumbnail is scaled to fit 10 by 10 and compressed at JPEG quality
						// 20, which keeps the message body small.
						scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, 10, 10, 
							ScalingUtilities.ScalingLogic.FIT);
					}

				}
				if(scaledBitmap!=null){

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);
					byte[] array = bos.toByteArray();
					String imgString = Base64.encodeToString(array, Base64.DEFAULT);
					// The encoded string is decoded again, so the thumbnail saved locally is the
					// same one the receiver gets.
					array = Base64.decode(imgString, Base64.DEFAULT);
					Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
							array.length);

					File myDir ;
					if(rosterID.charAt(0)!='$'){
						 myDir = new File(root
								+ "/SMSAll/GROUP/SMSAll_Thumb_Images");
					}else{
						myDir = new File(root
								+ "/SMSAll/HASHTAG/SMSAll_Thumb_Images");
					}
					myDir.mkdirs();
					String fname = "Image-"+ col_id +".jpg";
					File file = new File (myDir, fname);
					if (file.exists ()) file.delete (); 
					try {
						FileOutputStream out = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();

					} catch (Exception e) {
						e.printStackTrace();
					}


					j = new  JSONObject();
					try {
						j.put("path",pathFromDownloadFile);
						j.put("thumb",imgString);
					} catch (JSONException e) {
						e.printStackTrace(); 
					}


				}
			}
			Message msg = new Message(rosterID, Message.Type.groupchat);
			if(j==null){

				msg.setBody(pathFromDownloadFile);	

			}else{

				msg.setBody(j.toString());
			}
			// col_id becomes the packet id, and the "file" property carries the type, so the echo
			// and receipts refer to the local row.
			msg.setPacketID(col_id);
			msg.setProperty("file", fileType);
			if(rosterID.charAt(0)!='$'){
				UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(c);
				group_msg.opendatabase();
				Intent i = new Intent("GroupMessageReceived");
				i.putExtra("nameChange", "true");
				sendPacketThroughConnection(msg);
				c.sendBroadcast(i);
			}else{
				HashtagDataSource hashtag_msg = new HashtagDataSource(c);
				hashtag_msg.opendatabase();
				Intent i = new Intent("MyGCMDiscussionpMessageReceived");
				i.putExtra("nameChange", "true");
				sendPacketThroughConnection(msg);
				c.sendBroadcast(i);
			}

		} else {

			One2OneDataSource one2one = new One2OneDataSource(c);
			one2one.opendatabase();

			// This broadcast carries an empty ident and name.
			Intent i = new Intent("SingleChatListAndRosterUpdate");	
			i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
					""	);
			i.putExtra(Constants.INTENT_KEY_USER_FULL_NAME,
					""	);

			JSONObject j=null;
			if(fileType.equals("image"))
			{
				String root = Environment.getExternalStorageDirectory().toString();
				File myImg = new File(root
						+ "/SMSAll/ONE2ONE/SMSAll_Image/Image-"
						+ col_id+ ".jpg");
				Bitmap scaledBitmap =null;
				if(myImg.exists()){
					Bitmap unscaledBitmap   =  ScalingUtilities.decodeResource(myImg.getAbsolutePath(),ScalingUtilities.ScalingLogic.FIT);
					if (unscaledBitmap != null){
						scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, 10, 10,ScalingUtilities.ScalingLogic.FIT);
					}
				}
				if(scaledBitmap!=null){
					Log.v("width",scaledBitmap.getWidth()+"");
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 20, bos);
					byte[] array = bos.toByteArray();
					String imgString = Base64.encodeToString(array, Base64.DEFAULT);
					array = Base64.decode(imgString, Base64.DEFAULT);
					Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
							array.length);
					File myDir = new File(root
							+ "/SMSAll/ONE2ONE/SMSAll_Thumb_Images");
					myDir.mkdirs();
					String fname = "Image-"+ col_id +".jpg";
					File file = new File (myDir, fname);
					if (file.exists ()) file.delete (); 
					try {
						FileOutputStream out = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();

					} catch (Exception e) {
						e.printStackTrace();
					}
					j = new  JSONObject();
					try {
						j.put("path",pathFromDownloadFile);
						j.put("thumb",imgString);
					} catch (JSONException e) {

						e.printStackTrace(); 
					}
					Log.v("width",j.toString());
				}
			}	

			Message msg = new Message(rosterID, Message.Type.chat);
			if(j==null){
				msg.setBody(pathFromDownloadFile);
			}else{
				msg.setBody(j.toString());
			}
			msg.setPacketID(col_id);
			msg.setProperty("file", fileType);

			// sending to the XMPP server
			sendPacketThroughConnection(msg);	
			c.sendBroadcast(i);
		}


	}

	/**
	 * Hands a queued file to FileManager.uploadUserPhoto with the upload server, type, row id,
	 * recipient and chat kind, and logs the result.
	 */
	public static void sendFile(String rosterID,String fileType,String filenameWithPath,String col_id,String msg_type)
	{
		Log.w("Status Of Sending File", String.valueOf(fm.uploadUserPhoto(
				Constants.FILE_UPLOAD_SERVER,
				fileType,col_id,
				rosterID,msg_type)));

	}

	

	/**
	 * With "join" it creates and joins a room unless muc is already joined to group_id; any other
	 * type leaves the current room if it is group_id. Only one MultiUserChat is kept, so joining
	 * another room replaces it.
	 */
	public static void hashtag_join(String group_id, String type) {
		if (type.equals("join")) {
			// Read with precedence: muc null, or not joined, or joined to a different room; every
			// case also needs a connection.
			if (connection != null
					&& (muc == null
							|| !muc.isJoined() || muc.isJoined()
							&& !muc.getRoom().equalsIgnoreCase(group_id))) {
				try {
					muc = new MultiUserChat(connection, group_id);

					if(MY_Name ==null || MY_Name =="")
						MY_Name = Constants.FULL_NAME;
					// The nickname is MY_Ident, which is why the listener can read the sender's
					// ident from the room address.
					if(!muc.isJoined())
						muc.join(MY_Ident);
					// Set only after a successful join, because an XMPPException skips this line.
					muc_id_initialized = group_id; 

				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}

		} else {
			// Leaving needs an authenticated connection and a muc for that same room; otherwise
			// nothing happens.
			if (MyService.get_connection_instance() != null && muc != null
					&& muc.getRoom().equalsIgnoreCase(group_id)) {
				try {
					muc.leave();
				} catch (IllegalStateException e) {
					// Joined on a connection that is closed now: nothing is left to leave.
					muc = null;
				}

				muc_id_initialized = group_id;

			}

		}

	}

	/**
	 * Sends through the shared connection when get_connection_instance returns it. Returns false
	 * only when it requests a reconnection instead of sending. Every other case returns true,
	 * including sending nothing because an attempt is running or there is no network.
	 */
	private static boolean sendPacketThroughConnection(Packet msg)
	{
		
		Log.d(TAG, "sending packet: " + msg.getPacketID());
		if(get_connection_instance() != null)
		{
			
			try {
				
				connection.sendPacket(msg);
				
				Log.d(TAG, "sent packet: " + msg.getPacketID());
				Message message = ((Message) msg);
				// Only chat messages with a body get a delayed "send" status; events and groupchat
				// messages do not.
				if(message.getType().equals(Message.Type.chat)&& message.getBody()!=null)
					{
					
					set_status(message);
					}

				
				
			}  catch (IllegalStateException e) {
				Log.d(TAG, "IllegalState packet: " + msg.getPacketID());
				Log.d(TAG,connection_status);
				if(isConnected()==false)
				{
					Log.v("SendPacketFunctionCatch", "NotConnected");
				}
			}catch (NullPointerException ee){
				Log.d(TAG, "NullPointerException packet: " + msg.getPacketID());
				Log.d(TAG,connection_status);
				// connected is cleared so that other code sees the connection as lost.
				connected=false;
				if(isConnected()==false)
				{
					Log.v("SendPacketFunctionCatch", "NotConnected");
				}
			}
		}
		else if (Constants.is_connected_with_network
				&& Constants.is_connecting == false) {
			// The network is up and nothing is connecting, so a new attempt is requested; the
			// false result tells the caller nothing was sent.
			Log.w("PleaseMakeConnectionAgain", "SendPacket:2358:Myservice");
			NetworkChangeReceiver.check_connectivity_and_do_connection(
					Constants.global_context, 2);
			return false;
		}
		 else if (Constants.is_connected_with_network == false) {
			Log.w("Not Connected With network", "NotConnected");
		} else if (Constants.is_connecting) {
			Log.w("PleaseWait", "PendingConnectingState");
		} else {
			Log.w("Nointernet", "Internet-Unavailable");
		}
		return true; 
	}
	/**
	 * After 1.5 s on a separate thread, marks the one-to-one row with this packet id as "send" and
	 * broadcasts the change, unless the row already holds "app", "sms" or "sent".
	 */
	private static void set_status(Message msg) {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// The delay lets a receipt that arrives quickly set its status first; the
					// guard below then leaves that status in place.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (msg.getType().equals(Message.Type.chat)
						&& msg.getBody()!= null) {
					One2OneDataSource inboxmessage = new One2OneDataSource(
							c);
					inboxmessage.opendatabase();
					String status = inboxmessage.getMessageSentStatus(msg.getPacketID());
					if(!status.equals("app") && !status.equals("sms") && !status.equals("sent")){
						inboxmessage.updateDeliveryDB(msg.getPacketID(), "send");
						Intent i = new Intent("SingleChatListAndRosterUpdate");
						i.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
								msg.getTo());
						i.putExtra(
								Constants.INTENT_KEY_USER_NOTIFICATION,
								"send");
						i.putExtra(
								Constants.INTENT_KEY_USER_DELIVERED_PACKETID,
								msg.getPacketID());

						c.sendBroadcast(i);
						}
					}


			
			}

		});

		t.start();
	}

	
	/**
	 * Performs one HTTP request off the main thread. Arguments in order: Context, URL string,
	 * method ("GET", "POST", "PUT" or "DELETE"), and params, either a HashMap or, for POST only, a
	 * String. The response is used to learn a contact's full name.
	 */
	public class InitializingAsyncTask extends AsyncTask<Object, Void, String> {

		private int CONTEXT_INDEX = 0;
		private int URI_INDEX = 1;
		private int METHOD_INDEX = 2;
		private int PARAMS_INDEX = 3;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... parameters) {
			// Starts as Constants.Success, so a method that matches no branch returns it without a
			// request; any exception gives Constants.Exception.
			String postResponse = Constants.Success;
			try {
				Context context = (Context) parameters[CONTEXT_INDEX];
				String url = (String) parameters[URI_INDEX];

				HTTPClient client = new HTTPClient(context.getSharedPreferences(
						Constants.PREFS_NAME, MODE_PRIVATE));

				/*
				 * Params may be string params (for phone book) or Map<String,
				 * String> (others) Use instanceof to decide
				 */
				@SuppressWarnings("unchecked")
				Map<String, String> params = null;
				String params1 = null;
				// params stays null when the fourth argument is not a HashMap.
				if (parameters[PARAMS_INDEX] instanceof HashMap<?, ?>) {
					params = (HashMap<String, String>) parameters[PARAMS_INDEX];
				}
				if (parameters[METHOD_INDEX] == "POST"
						&& parameters[PARAMS_INDEX] instanceof HashMap) {
					postResponse = client.post(url, params, 0);
				} else if (parameters[METHOD_INDEX] == "POST"
						&& parameters[PARAMS_INDEX] instanceof String) {
					params1 = (String) parameters[PARAMS_INDEX];
					Log.v("params1", params1);
					Log.v("params1", "before going to httpclient");
					postResponse = client.postphonebook(url, params1);
					Log.v(TAG, "Post End Response: " + postResponse);

				} else if (parameters[METHOD_INDEX] == "GET") {
					postResponse = client.get(url, params, 0);
				} else if (parameters[METHOD_INDEX] == "PUT") {
					postResponse = client.put(url, params, 0);
				} else if (parameters[METHOD_INDEX] == "DELETE") {
					postResponse = client.delete(url, params, 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "EXCEPTION: " + e.toString());
				postResponse = Constants.Exception;
			}
			return postResponse;
		}

		/**
		 * Response "404" is ignored. Otherwise the JSON "dictionary" supplies fullname and ident,
		 * which are saved as a known contact and written into all four message tables. Four
		 * broadcasts then refresh the chat list, message list, groups and hashtags; a response
		 * that does not parse is only logged.
		 */
		@Override
		protected void onPostExecute(String response) 
		{
			Log.v(TAG, "onPostExecute");
			Log.v("Service Async Task Response", "response: " + response);
			if("404".equalsIgnoreCase(response)){

			}
			else{

				JSONObject dic;
				try {
					dic = (new JSONObject(response))
					.getJSONObject("dictionary");

					String fullName = dic.getString("fullname");
					String ident = dic.getString("ident");

					//update in all the data bases
					
					UnknownContactsDataSource unknownContacts = new UnknownContactsDataSource(c);
					unknownContacts.opendatabase();
					unknownContacts.addUnknownContact(ident, fullName);
					
					One2OneDataSource one2onemsg = new One2OneDataSource(
							getApplicationContext());
					one2onemsg.opendatabase();
					// The tables key senders by full address, so "@"+HOST is appended: ident "555"
					// updates the rows of "555@host".
					int count = one2onemsg.updateNameOfIdent(ident +"@"+HOST, fullName);
					Log.i("name upadated rows one 2 one", count+"");
					UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(getApplicationContext());
					group_msg.opendatabase();
					count = group_msg.updateNameOfIdent(ident +"@"+HOST, fullName);
					Log.i("name upadated rows one 2 one GROUP", count+"");
					HashtagDataSource hashtag_msg = new HashtagDataSource(getApplicationContext());
					hashtag_msg.opendatabase();
					hashtag_msg.updateNameOfIdent(ident +"@"+HOST, fullName);
					TempHashtagDataSource temphashtag_msg = new TempHashtagDataSource(
							getApplicationContext());
					temphashtag_msg.opendatabase();
					count = temphashtag_msg.updateNameOfIdent(ident +"@"+HOST, fullName);

					//update all the fragment view with them and send broadcats to them
					Intent nameIntent = new Intent ("SingleChatListAndRosterUpdate");
					nameIntent.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,
							ident +"@"+HOST);
					nameIntent.putExtra(
							Constants.INTENT_KEY_USER_FULL_NAME,
							fullName);	
					nameIntent.putExtra("name_update","true");
					c.sendBroadcast(nameIntent);
					
					
					//update messageFragment List
					Intent listIntent = new Intent ("MessageFragmentListUpdate");
					c.sendBroadcast(listIntent);
					
					
					
					//updating groups
					Intent groupIntent = new Intent ("GroupMessageReceived");
					groupIntent.putExtra("nameChange", "true");
					c.sendBroadcast(groupIntent);
					
					
					//updating hashtag
					Intent hashtagIntent = new Intent ("MyGCMDiscussionpMessageReceived");
					hashtagIntent.putExtra("nameChange", "true");
					c.sendBroadcast(hashtagIntent);
					
					Log.i("name upadated rows HAHS", count+"");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

	}
	
	/**
	 * Runs after login. It joins the user's group rooms before resending queued messages, so room
	 * membership is in place when group messages go out.
	 */
	class sendWaitingMessagesThread extends AsyncTask<Void, Void, Boolean> {
		Context context;
		public sendWaitingMessagesThread(Context c) {
			this.context=c;
			Log.v(sendWaitingMessagesThread.class.getName(), "sendWaitingMessagesThreadTask()");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(sendWaitingMessagesThread.class.getName(), "doInBackground()");
			Log.w("Sending Waiting Messages in Thread", "UsingAysncTask");
			// In every group room while signed in, so group messages reach the inbox.
			GroupChatActivity.join_group_rooms(context);
			sendWaitingMessages();
			return true;

		}

	}
	/**
	 * Runs after login to load the roster and add its presence listener off the calling thread.
	 */
	class updateRoastersThread extends AsyncTask<Void, Void, Boolean> {
		Context context;
		public updateRoastersThread(Context c) {
			this.context=c;
			Log.v(updateRoastersThread.class.getName(), "updateRoastersThread()");
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(updateRoastersThread.class.getName(), "doInBackground()");
			Log.w("Updating Roasters in Thread", "InAysncTask");
			updateRosters();
			return true;

		}

	}
}
