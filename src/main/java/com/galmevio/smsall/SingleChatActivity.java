/*
 * Runs a one-to-one chat screen for the contact named by roaster_ident. It loads the stored
 * conversation from the local message database into a list, and lets the user send text,
 * emoticons, hold-to-record voice clips and picked or captured media. Each outgoing item is first
 * saved as a "wait" row, and that row's id is handed to MyService with it. A broadcast receiver,
 * registered in onResume and unregistered in onPause, applies presence, typing, delivery-status
 * and new-message updates for this contact. The emoticon picker is a PopupWindow sized to the
 * measured soft-keyboard height, which a global layout listener keeps current.
 */
package com.galmevio.smsall;

import Adapters.SingleUserDiscussArrayAdapter;

import Classes.ContactDetails;

import DataBase.Inbox;
import DataBase.One2OneDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.MyService;
import com.galmevio.smsall.util.ScalingUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;

/**
 * Emoticon taps arrive through keyClickedIndex. The seek-bar callbacks only stop and restart
 * mUpdateTimeTask.
 */
public class SingleChatActivity extends Activity implements EmoticonsGridAdapter.KeyClickListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
	ImageView sendMessageButtonImageView, micButtonImageView,
	menuButtonImageView, emoticonsButton, presenceImageView;
	private ImageView songProgressBar;
	ImageView emoticonsclosetray;
	RelativeLayout emoticonsLayout;
	/**
	 * image_message keeps the voice-clip row between finger down and finger up, so the release
	 * handler can send or delete the same row.
	 */
	Inbox f1, f2, image_message;
	TextView userName, timertext;
	NetworkInfo mWifi;
	/**
	 * The send button writes typed messages through this field, which is assigned only in
	 * onResume. The same-named local variables in onCreate and onPause are separate objects.
	 */
	One2OneDataSource inboxmessage;
	RelativeLayout sendButtonLayout;
	/**
	 * Set when the camera option is chosen. Read back under request code 0 to find where the
	 * camera saved the photo.
	 */
	Uri mCapturedImageURI;
	LinearLayout listParent;
	/**
	 * Kept current by the global layout listener in checkKeyboardHeight. The emoticon button reads
	 * it to decide whether the spacer under the popup is needed.
	 */
	private boolean isKeyBoardVisible;
	/**
	 * Starts from the keyboard_height dimension and is replaced by each measured keyboard height
	 * above 100 px. The popup and the emoticonsCover spacer both take this height.
	 */
	private int keyboardHeight;
	private LinearLayout emoticonsCover;
	private PopupWindow popupWindow;
	private View popUpView;
	ConnectivityManager connManager;
	SharedPreferences mSharedPrefs;
	/**
	 * A new recorder is built on every press of the mic button. Its path field is what gets
	 * uploaded on release.
	 */
	AudioRecorder  ar;
	Dialog dialog;
	Calendar cal;
	Long timestamp;
	/**
	 * Counts whole seconds of the current recording, one per timer tick. The release handler sends
	 * the clip only when this is above 1.
	 */
	int timercount;
	int inttimestamp;
	Timer recordingTimer;
	byte[] imageInByte;
	String AudioColumn_id;
	/**
	 * Static, so the instance obtained in onCreate and refreshed in onResume is shared by every
	 * instance of this screen.
	 */
	private static InputMethodManager inputManager = null;
	private ProgressUtilities utils;
	/**
	 * Request code for the gallery image pick. The camera, audio and video picks use the literal
	 * codes 0, 2 and 3.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Emoticon assets are named 1.png to 72.png. Slot i of the emoticons array holds asset i+1.
	 */
	private static final int NO_OF_EMOTICONS = 72;
	/**
	 * Holds the last chat state sent, "composing" or "cancelled". The text watcher compares
	 * against it so a notification goes out only when the state flips, not on every keystroke.
	 */
	public static String typing_status = null;
	/**
	 * Static and filled by readEmoticons. keyClickedIndex looks bitmaps up here by asset number
	 * minus one.
	 */
	public static Bitmap[] emoticons;
	
	TextView typing_txtview;
	EditText chatMessageEditText;
	ArrayList<ContactDetails> contacts = new ArrayList<ContactDetails>();
	ArrayList<ContactDetails> originalContacts = new ArrayList<ContactDetails>();
	/**
	 * Display name shown in the title. It is also stored as the recipient on every outgoing Inbox
	 * row.
	 */
	String mChatmember = "";
	String userId = "";
	private ListView listview;
	SingleUserDiscussArrayAdapter chatAdapter;
	/**
	 * Rebuilt by loadChatMessages, which only appends. Every caller clears it first.
	 */
	List<Inbox> listmessages = new ArrayList<Inbox>();
	String status, message;
	String tag = "ChatWindowSingleActivity";
	/**
	 * Identifies the contact on this screen. Every broadcast, presence query, notification and
	 * outgoing message is matched against or addressed to it.
	 */
	String roaster_ident = "", contactNameFromPhoneList = "";
	boolean receiverRegistered = false;
	String fullname = "", ident = "";
	String jsonString = "";
	long minutecount;
	ArrayList<String> contactNumbers = new ArrayList<String>();
	Bitmap Wallpaperbitmap;
	/**
	 * Keyboard height from the previous layout pass. A drop of more than 50 px from it is treated
	 * as the keyboard closing.
	 */
	int previousHeightDiffrence = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.onetoone_chat_activity_relative_layout);
		// Kept globally so the receiver and other code can build adapters and reach system
		// services without this activity.
		Constants.global_context = getApplicationContext();
		inputManager = (InputMethodManager) Constants.global_context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mSharedPrefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);

		// Used as the sender name on outgoing rows. It is null if no name was ever stored under
		// "fullname".
		Constants.FULL_NAME = mSharedPrefs
				.getString("fullname", null);

		sendMessageButtonImageView = (ImageView) findViewById(R.id.sendButtonImageView);
		micButtonImageView = (ImageView) findViewById(R.id.micbutton);
		userName = (TextView) findViewById(R.id.userNameTextView);
		listview = (ListView) findViewById(R.id.groupChatListView);
		menuButtonImageView = (ImageView) findViewById(R.id.menu);
		emoticonsButton = (ImageView) findViewById(R.id.emotionImageView);
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		presenceImageView = (ImageView) findViewById(R.id.imagePresence);
		listParent = (LinearLayout) findViewById(R.id.list_parent);
		songProgressBar = (ImageView) findViewById(R.id.songProgressBar);
		emoticonsclosetray=(ImageView) findViewById(R.id.emoticonsclosetray);
		emoticonsLayout=(RelativeLayout) findViewById(R.id.emotionsLayout);
		sendButtonLayout = (RelativeLayout) findViewById(R.id.sendButtonLayout);
		chatMessageEditText = (EditText) findViewById(R.id.messageEditText);
		chatMessageEditText.setWidth(chatMessageEditText.getWidth());	
		utils = new ProgressUtilities();
		timertext = (TextView) findViewById(R.id.songtimer);
		chatAdapter = new SingleUserDiscussArrayAdapter(
				getApplicationContext(), R.layout.listitem_discuss);
		chatAdapter.setNotifyOnChange(true);
		// Announces this user as available when a connection exists. With no connection nothing is
		// sent.
		final XMPPConnection myconn = MyService
				.get_connection_only();
		if (myconn != null) {
			Presence presence = new Presence(
					Presence.Type.available);
			myconn.sendPacket(presence);
		}

		/* Setting Custom Wallpaper */
		if (mSharedPrefs.getString("wallpaper", "default")
				.equalsIgnoreCase("custom")) {
			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/Wallpaper_SMSALL");
			File file = new File(dir, "wallpaper.jpg");
			if (dir.exists()) {
				File files[] = dir.listFiles();
				if (files.length != 0) {
					if (file.getAbsolutePath().equalsIgnoreCase(
							files[0].getAbsolutePath())) {
						try {
							Bitmap bitmap = ScalingUtilities.decodeResource(
									files[0].getAbsolutePath(),
									ScalingUtilities.ScalingLogic.FIT);
							Drawable drawable = new BitmapDrawable(bitmap);
							listParent.setBackgroundDrawable(drawable);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		typing_txtview = (TextView) findViewById(R.id.typingStatusTextView);
		typing_txtview.setText("");
		typing_status = "";
		emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
		popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);
		
		// Touching the conversation closes the emoticon popup. Returning false lets the list still
		// scroll and handle the touch.
		listview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
				return false;
			}
		});
		
		// Emoticon bitmaps must be loaded before any grid tap reaches keyClickedIndex.
		readEmoticons();
		 float popUpheight = getResources().getDimension(R.dimen.keyboard_height);

		// Seeds keyboardHeight before enablePopUpView builds the popup, which takes this height at
		// construction.
		changeKeyboardHeight((int) popUpheight);

		// Dispatch order: a presence update for this contact comes first. Then other events for
		// this contact are handled: name change, chat-state or delivery notification, new row id,
		// or a full reload. Broadcasts about other contacts either show connection_status text or
		// trigger a full reload.
		getMessage = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both conditions are needed: a presence extra that belongs to another contact
				// falls through to the else branch.
				if (intent.hasExtra(Constants.INTENT_KEY_USER_PRESENCE)
						&& roaster_ident.equalsIgnoreCase(intent.getExtras()
								.getString(
										Constants.INTENT_KEY_USER_ROASTER_IDENT))) {
					String presence = intent.getExtras().getString(
							Constants.INTENT_KEY_USER_PRESENCE);
					if (presence.equals("available")) {
						presenceImageView.setImageResource(R.drawable.green_dot);
					} else if (presence.equalsIgnoreCase("unavailable")) {

						presenceImageView.setImageResource(R.drawable.grey_dot);
					}
				} else {
					if (roaster_ident.equalsIgnoreCase(intent.getExtras()
							.getString(
									Constants.INTENT_KEY_USER_ROASTER_IDENT))) {
						// A name_update broadcast replaces the shown name and the stored
						// mChatmember. Later outgoing rows then carry the new name.
						if (intent.hasExtra("name_update")) {
							mChatmember = intent
									.getExtras()
									.getString(Constants.INTENT_KEY_USER_FULL_NAME);
							userName.setText(mChatmember);
						} else if (intent
								.hasExtra(Constants.INTENT_KEY_USER_NOTIFICATION)) {
							String notification = intent
									.getExtras()
									.getString(
											Constants.INTENT_KEY_USER_NOTIFICATION);
							// "composing" and "cancelled" are the peer's typing states. The other
							// four values are delivery statuses written onto an already shown
							// message.
							if (notification.equalsIgnoreCase("composing")) {
								typing_txtview.setText("typing...");
							} else if (notification
									.equalsIgnoreCase("cancelled")) {
								typing_txtview.setText("");
							} else if (notification.equalsIgnoreCase("app")
									|| notification.equalsIgnoreCase("sms")
									|| notification.equalsIgnoreCase("sent")
									|| notification.equalsIgnoreCase("send")) {
								// The packet id is the database row id that was passed to
								// MyService when the message was sent, so it identifies the
								// matching adapter item.
								String packetID = intent
										.getExtras()
										.getString(
												Constants.INTENT_KEY_USER_DELIVERED_PACKETID);
								Log.w("ListViewRefresh",
										"CodeMeAyain-SINGLECHATACTIVITYLINE-319");
								// Scans from the newest item backwards, because delivery updates
								// usually concern recent messages. For example, with 10 items and
								// a match at index 8, only indexes 9 and 8 are checked. The method
								// returns after the first match.
								for (int i = chatAdapter.getCount() - 1; i >= 0; i--) {
									Inbox temp = chatAdapter.getItem(i);
									if (temp != null
											&& temp.get_id() != null
											&& temp.get_id().equalsIgnoreCase(
													packetID)) {
										int lastVisible = listview
												.getLastVisiblePosition();
										int total = listview.getCount();
										int top = listview
												.getFirstVisiblePosition();
										View nv = listview.getChildAt(0);
										int y = 0;
										if (nv != null) {
											y = nv.getTop();
										}

										// Overwrites the "wait" status set at send time. The row
										// adapter then draws the new status.
										temp.setStatus(notification);

										chatAdapter.notifyDataSetChanged();
										listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
										listview.setStackFromBottom(true);
										// Setting the adapter again forces a full rebind, and
										// ALWAYS_SCROLL keeps the view pinned to the newest
										// message.
										listview.setAdapter(chatAdapter);
										
										return;
									}
								}
								// If no shown item has this packet id, the update is dropped
								// without a reload.
								return;
							}
						} else if (intent
								.hasExtra(Constants.INTENT_KEY_MSG_ID)) {
							String row_id = intent.getExtras().getString(
									Constants.INTENT_KEY_MSG_ID);
							One2OneDataSource o2o_db = new One2OneDataSource(
									getApplicationContext());
							o2o_db.opendatabase();
							Cursor mCursor = o2o_db.getChatMessage(row_id);
							if (mCursor != null) {
								// Columns map onto Inbox as follows: name gives the sender,
								// address the text, phone the timestamp, sender the recipient, and
								// delivery the status. loadChatMessages uses the same mapping.
								int id = mCursor.getColumnIndex("_id");
								int ifrom = mCursor.getColumnIndex("name");
								int imessages = mCursor.getColumnIndex("address");
								int itimestamp = mCursor.getColumnIndex("phone");
								int ito = mCursor.getColumnIndex("sender");
								int iflag = mCursor.getColumnIndex("flag");
								int iuserid = mCursor.getColumnIndex("userid");
								int istatus = mCursor.getColumnIndex("delivery");
								int imsgtype = mCursor.getColumnIndex("type");
								int lastVisible = listview
										.getLastVisiblePosition();
								int total = listview.getCount();
								if (lastVisible + 3 < total) {
									Log.w("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA",
											"Teeen waley case me TRUE kia");
								}
								int top = listview.getFirstVisiblePosition();
								View nv = listview.getChildAt(0);
								int y = 0;
								if (nv != null) {
									y = nv.getTop();
								}
								// An empty cursor appends nothing, but the adapter is still set
								// again below.
								if (mCursor != null && mCursor.getCount() > 0) {
									mCursor.moveToFirst();
									Inbox inbox = new Inbox(mCursor
											.getString(ifrom), mCursor
											.getString(imessages), mCursor
											.getInt(itimestamp), mCursor
											.getInt(iflag), mCursor
											.getString(ito), mCursor
											.getString(iuserid));
									inbox.set_id(mCursor.getString(id));
									inbox.setStatus(mCursor.getString(istatus));
									inbox.set_message_type(mCursor
											.getString(imsgtype));
									chatAdapter.add(inbox);
									chatAdapter.notifyDataSetChanged();
								}
								listview.setAdapter(chatAdapter);

							}
						} else {

							// Any other event for this contact clears the typing line and reloads
							// the whole conversation from the database.
							typing_txtview.setText("");
							listmessages.clear();
							loadChatMessages();
								if(listview.getAdapter()==null){
									// This adapter is a local variable, so the chatAdapter field
									// keeps referring to the adapter it held before.
									SingleUserDiscussArrayAdapter chatAdapter = new SingleUserDiscussArrayAdapter(
											Constants.global_context,
											R.layout.listitem_discuss);
									listview.setAdapter(chatAdapter);
									listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
									listview.setStackFromBottom(true);
									chatAdapter.setNotifyOnChange(true);
								}
								 else{
								 ((SingleUserDiscussArrayAdapter) listview.getAdapter())
									.refill(listmessages);
								 }
						}

					}
					else if(intent.hasExtra("connection_status")){
						String val=intent.getExtras().getString("connection_status");
						typing_txtview.setText(val);
					}
					else {
						// Any other broadcast reloads this conversation. If the list already has
						// an adapter, that adapter is refilled in place.
						listmessages.clear();
						loadChatMessages();
						if(listview.getAdapter()==null){
							chatAdapter = new SingleUserDiscussArrayAdapter(
									getApplicationContext(),
									R.layout.listitem_discuss);
							listview.setAdapter(chatAdapter);
							chatAdapter
									.setNotifyOnChange(true);
						}
							else{
						((SingleUserDiscussArrayAdapter) listview.getAdapter()).refill(listmessages);
							}
					}
				}
			}
		};
		// Runs after changeKeyboardHeight so the popup is created with the seeded height rather
		// than 0.
		enablePopUpView();
		checkKeyboardHeight(listParent);
		chatMessageEditText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the text field while emoticons are shown closes the popup and brings the
				// emoticon button back, so the keyboard can take over.
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();	
					showemoticonsimage();
				}
			}
		});
		chatMessageEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// start 0 with count 0 occurs when text from position 0 is removed with nothing
				// inserted. For example, deleting the only character of "a" gives start 0, before
				// 1, count 0. A cancelled state is then sent and the mic button replaces send.
				if (start == 0 && count == 0) {
					if (typing_status != "cancelled") {
						MyService.sendCancelledNotification(roaster_ident);
						typing_status = "cancelled";
						sendMessageButtonImageView.setVisibility(View.GONE);
						micButtonImageView.setVisibility(View.VISIBLE);
					}

				} else {
					// Any other edit sends a composing state once and swaps the mic button for the
					// send button.
					if (typing_status != "composing") {						
						MyService.sendComposingNotification(roaster_ident);
						typing_status = "composing";
						micButtonImageView.setVisibility(View.GONE);
						sendMessageButtonImageView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		sendMessageButtonImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button is disabled during the send so a double tap cannot store the message
				// twice. It is re-enabled at the end on both the empty and the sent path.
				sendMessageButtonImageView.setEnabled(false);
					message = chatMessageEditText.getText().toString();
				// Restarts the input method on the field so it drops any text it is still
				// composing before the field is cleared.
				inputManager.restartInput(chatMessageEditText);
				chatMessageEditText.requestFocus();

				message = message.trim();
				// Trimming first means a message of only spaces counts as empty and is refused.
				if (message.equalsIgnoreCase("")) {
					Toast.makeText(getApplicationContext(),
							"Message Field is empty!", Toast.LENGTH_SHORT)
							.show();
				} else {
					cal = Calendar.getInstance();
					timestamp = cal.getTimeInMillis();
					// Stored as whole seconds in an int. For example, 1,700,000,000,123 ms becomes
					// 1,700,000,000 s, which fits below the int limit of 2,147,483,647.
					inttimestamp = (int) (timestamp / 1000);
					// The status starts as "wait" and is replaced when a delivery broadcast
					// carrying this row's id arrives.
					Inbox newMessage = new Inbox(Constants.FULL_NAME, message,
							inttimestamp, 1, mChatmember, roaster_ident,
							"wait", 0);
					newMessage.set_message_type("msg");
					// Inserting first yields the row id. That id goes out with the message and
					// comes back as the packet id in delivery broadcasts.
					String col_id = inboxmessage.addmessage(newMessage);
					newMessage.set_id(col_id);
					MyService.sendMessage(roaster_ident, message,
							col_id, "one2one", "");
					chatAdapter.add(newMessage);
					chatAdapter
							.notifyDataSetChanged();
					// Clears both the text and the key listener's input state. The emptied field
					// then fires the text watcher, which sends "cancelled".
					TextKeyListener.clear(chatMessageEditText.getText());
				}
				sendMessageButtonImageView.setEnabled(true);
			}
		});
		
		emoticonsButton.setOnClickListener(new View.OnClickListener() {            
			@Override
			public void onClick(View v) {
				// Whichever branch runs, the close-tray icon replaces the emoticon button. Only
				// the close tray and key handling switch them back.
				hideemoticonsimage();
				if (!popupWindow.isShowing()) {
					popupWindow.setHeight(keyboardHeight);
					// With the keyboard up, the popup covers the keyboard area. With the keyboard
					// down, the spacer of keyboardHeight is shown so the popup does not hide the
					// input row.
					if (isKeyBoardVisible) {
						emoticonsCover.setVisibility(View.GONE);
					} else {
						emoticonsCover.setVisibility(View.VISIBLE);
					}
					popupWindow.showAtLocation(listParent, Gravity.BOTTOM, 0, 0);
				} else {
					popupWindow.dismiss();
				}
			}
		});
		
		
		emoticonsclosetray.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				showemoticonsimage();
			}
		});
		
		menuButtonImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final CharSequence[] items = { "Attachment"};
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SingleChatActivity.this);
				builder.setTitle("Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (items[item].equals("Block Contact")) {
							Toast.makeText(getApplicationContext(),
									Constants.contact_block, Toast.LENGTH_LONG)
									.show();
						} else if (items[item].equals("Attachment")) {
							// Shows the attachment grid. It only offers choices when MyService
							// reports a connection.
							sendAttachments();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		// Press and hold records a voice clip, and release stops it. Returning true claims the
		// whole gesture for this button.
		micButtonImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// While a recording is flagged as running, a new press skips setup and drops
					// into the stop code below.
					if (!Constants.recording_started) {
						chatMessageEditText.setVisibility(View.GONE);
						songProgressBar.setVisibility(View.VISIBLE);
						timertext.setVisibility(View.VISIBLE);
						cal = Calendar.getInstance();
						timestamp = cal.getTimeInMillis();
						inttimestamp = (int) (timestamp / 1000);
						// The clip's row is inserted on press so its id can name the audio file.
						// For example, row id 42 gives a file ending in Audio-42.
						image_message = new Inbox(Constants.FULL_NAME, "",
								inttimestamp, 1, mChatmember,
								roaster_ident, "wait", 0);
						image_message.set_message_type("recording");
						One2OneDataSource inboxData = new One2OneDataSource(
								getApplicationContext());
						inboxData.opendatabase();
						AudioColumn_id = inboxData
								.addmessage(image_message);
						image_message.set_id(AudioColumn_id);
						ar = new AudioRecorder(
								"/SMSAll/ONE2ONE/SMSAll_Audio/Audio-" + AudioColumn_id);
						
						ar.start();
						// Both counters restart at zero, so the label starts over for every clip.
						timercount=0;
						secondcount=0;
						
						showprogress();
						break;
					}
					// a recording already running falls through and is stopped
				case MotionEvent.ACTION_UP:
					try {
						try {
							// A failing stop is only logged. The rest of the block still restores
							// the input field and cancels the timer.
							ar.stop();
						} catch (RuntimeException stopException) {
							stopException.printStackTrace();
						}
						songProgressBar.setVisibility(View.GONE);
						timertext.setText("Recording :0:0");
						timertext.setVisibility(View.GONE);
						inputManager.restartInput(chatMessageEditText);
						chatMessageEditText.setVisibility(View.VISIBLE);
						chatMessageEditText.requestFocus();
						// The timer is null if no recording was ever started on this screen.
						if(recordingTimer!=null){
						recordingTimer.cancel();
						}
						// The first tick comes 1 s after the press. Release at 1.5 s leaves
						// timercount at 1, so the row is deleted; release at 2.5 s leaves it at 2,
						// so the clip is shown and uploaded.
						if(timercount>1){
						chatAdapter.add(image_message);
						
						chatAdapter.notifyDataSetChanged();
						MyService.sendFile(roaster_ident, "recording", ar.path,
								image_message.get_id(), "one2one");
						}
						else{
							// A clip too short to send has its row removed so no empty "wait"
							// entry stays in the database.
							One2OneDataSource inboxData = new One2OneDataSource(
									getApplicationContext());
							inboxData.opendatabase();
							inboxData.removeRow(AudioColumn_id);
							image_message.set_id(AudioColumn_id);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				}
				return true;
			}
			// A fixed-rate timer ticks every second after a 1 s delay. Each tick posts to the UI
			// thread, because the label may only be changed there.
			private void showprogress() {
				recordingTimer = new Timer();
				recordingTimer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 // Minutes within the hour. For example, timercount 125 gives 2 -
								 // 0×60 = 2 minutes. The label shows the count before it is
								 // incremented.
								 minutecount = TimeUnit.SECONDS
							                .toMinutes(timercount)
							            - TimeUnit.SECONDS
							                .toHours(timercount)
							                * 60;
								timertext.setText("Recording :"+minutecount+":"+secondcount);
								timercount++;
								secondcount++;
								// secondcount wraps to 0 whenever timercount reaches a multiple of
								// 60. So "Recording :0:59" is followed by "Recording :1:0".
								if(timercount%60==0){
									secondcount=0;
								}
							}
						});

					}

				}, 1000, 1000);
			}
		});
		Constants.chatOpen = true;
		Intent i = getIntent();
		// A launch from a notification carries only the name and ident. The other extras are read
		// only on a normal launch.
		if (i.hasExtra("check") && i.getStringExtra("check").equalsIgnoreCase("generateNotification")) {
			mChatmember = i.getExtras().getString(
					Constants.INTENT_KEY_USER_FULL_NAME);
			roaster_ident = i.getExtras().getString(
					Constants.INTENT_KEY_USER_ROASTER_IDENT);
			
		} else {
			if (i.hasExtra(Constants.INTENT_KEY_USER_FULL_NAME)) {
				mChatmember = i.getExtras().getString(
						Constants.INTENT_KEY_USER_FULL_NAME);
			}
			if (i.hasExtra(Constants.INTENT_KEY_USER_ID)) {
				userId = i.getExtras()
						.getString(Constants.INTENT_KEY_USER_ID);
			}
			if (i.hasExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT)) {
				roaster_ident = i
						.getExtras()
						.getString(
								Constants.INTENT_KEY_USER_ROASTER_IDENT);
				
				// finish does not end onCreate. The remaining setup still runs with the empty
				// ident before the activity closes.
				if(roaster_ident.length()==0){
					finish();
				}
			}
			if (i.hasExtra(Constants.INTENT_KEY_USER_PRESENCE)) {
				String presence = i.getExtras().getString(
						Constants.INTENT_KEY_USER_PRESENCE);

				// This presence is only provisional. The check against MyService.getPresence below
				// always overwrites the dot.
				if (presence.equalsIgnoreCase("available")) {
					presenceImageView.setImageResource(R.drawable.green_dot);
				} else if (presence.equalsIgnoreCase("unavailable")) {
					presenceImageView.setImageResource(R.drawable.grey_dot);
				}
			}
		}
		ArrayList<ContactDetails> Rosters_Contacts = MyService.Rosters_Contacts;

		if (MyService.getPresence(roaster_ident).equals("available")) {
			presenceImageView.setImageResource(R.drawable.green_dot);
		} else {
			presenceImageView.setImageResource(R.drawable.grey_dot);
		}

		One2OneDataSource inboxmessage = new One2OneDataSource(
				getApplicationContext());
		inboxmessage.opendatabase();
		// Opening the chat marks every unread message from this contact as read.
		inboxmessage.updateUnreadMessagesToRead(roaster_ident);
		userName.setText(mChatmember);
	}
	private void checkKeyboardHeight(final View parentLayout) {
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {

						// The visible frame's bottom shrinks when the keyboard opens. For example,
						// a root height of 1920 with a visible bottom of 1100 gives a difference
						// of 820, which is taken as the keyboard height.
						Rect r = new Rect();
						parentLayout.getWindowVisibleDisplayFrame(r);

						int screenHeight = parentLayout.getRootView()
								.getHeight();
						int heightDifference = screenHeight - (r.bottom);

						// A drop of more than 50 px since the last pass, for example from 820 to
						// 0, means the keyboard just closed, so the emoticon popup is dismissed
						// with it.
						if (previousHeightDiffrence - heightDifference > 50) {
							popupWindow.dismiss();
						}

						previousHeightDiffrence = heightDifference;
						// Differences of 100 px or less, such as a navigation bar, count as no
						// keyboard and leave keyboardHeight unchanged.
						if (heightDifference > 100) {

							isKeyBoardVisible = true;
							changeKeyboardHeight(heightDifference);

						} else {

							isKeyBoardVisible = false;

						}

					}
				});

	}
	private void changeKeyboardHeight(int height) {

		// Heights of 100 px or less are ignored, so the spacer and popup keep the last real
		// keyboard height.
		if (height > 100) {
			keyboardHeight = height;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
			emoticonsCover.setLayoutParams(params);
		}

	}
	private void enablePopUpView() {

		ViewPager pager = (ViewPager) popUpView
				.findViewById(R.id.emoticons_pager);
		// Keeps three pages on each side of the shown page alive, so swiping between emoticon
		// pages does not rebuild them.
		pager.setOffscreenPageLimit(3);

		ArrayList<String> paths = new ArrayList<String>();
		// The names 1.png to 72.png match the files readEmoticons loaded. The pager adapter passes
		// one of them back through keyClickedIndex.
		for (short i = 1; i <= NO_OF_EMOTICONS; i++) {
			paths.add(i + ".png");
		}

		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(SingleChatActivity.this, paths, this);
		pager.setAdapter(adapter);

		// The popup is not focusable, so the text field keeps focus and the keyboard can stay open
		// under it.
		popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT,
				keyboardHeight, false);

		ImageView backSpace = (ImageView) popUpView.findViewById(R.id.back);

		backSpace.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Builds a down event for KEYCODE_DEL and sends it to the field, so one character
				// before the cursor is deleted just as with a hardware delete key.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
						0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				chatMessageEditText.dispatchKeyEvent(event);

			}
		});
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Hiding the spacer on every dismissal gives its space back to the list, whichever
				// path closed the popup.
				emoticonsCover.setVisibility(View.GONE);

			}
		});
	}
	public void showemoticonsimage()
	{
		emoticonsButton.setVisibility(View.VISIBLE);
		emoticonsclosetray.setVisibility(View.GONE);
	}
	public void hideemoticonsimage()
	{
		emoticonsButton.setVisibility(View.GONE);
		emoticonsclosetray.setVisibility(View.VISIBLE);
	}
	private void readEmoticons() {
		emoticons = new Bitmap[NO_OF_EMOTICONS];

		for (short i = 0; i < NO_OF_EMOTICONS; i++) {
			// Slot i gets asset i+1, which is why keyClickedIndex subtracts one from the asset
			// number.
			emoticons[i] = getImage((i + 1) + ".png", "emoticans", null);
		}
	}
	/**
	 * In "emoticans" mode, path is an asset name under the subpath string resource plus
	 * "/emoticons/". In "image" mode, path is a file path, or null to scale the given bitmap. Any
	 * other mode returns null.
	 */
	private Bitmap getImage(String path, String imageLoadType, Bitmap img) {
		Bitmap scaledBitmap = null;
		if (imageLoadType.equalsIgnoreCase("emoticans")) {
			InputStream in;
			AssetManager mngr = getAssets();
			in = null;
			try {
				in = mngr.open(getResources().getString(R.string.subpath)
						+ "/" + "emoticons/" + path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			scaledBitmap = BitmapFactory.decodeStream(in, null, null);
		}

		else if (imageLoadType.equalsIgnoreCase("image")) {
			
			if (path == null) {
				if (img != null) {
					// With no path, the supplied bitmap is scaled to fit inside 600×800 while
					// keeping its proportions.
					scaledBitmap = ScalingUtilities.createScaledBitmap(img,
							600, 800, ScalingUtilities.ScalingLogic.FIT);
				}
			} else {
				File imgFile = new File(path);
				if (imgFile != null) {
					if (imgFile.exists()) {
						Bitmap unscaledBitmap = ScalingUtilities
								.decodeResource(imgFile.getAbsolutePath(),
										ScalingUtilities.ScalingLogic.FIT);
						// Memory is rows times bytes per row. For example, 800 rows of 1000 bytes
						// is 800,000 bytes, logged as 781 KB.
						int numOfBytesUsed = (unscaledBitmap.getRowBytes())
								* unscaledBitmap.getHeight();
						int memUsageKb = numOfBytesUsed / 1024;
						Log.d("Memery used", memUsageKb + "");
						scaledBitmap = unscaledBitmap;
					}
				}
			}
		}
		return scaledBitmap;
	}
	/**
	 * Each accepted result follows the same steps. A "wait" row is created to get an id, and the
	 * media is written to a file named after that id. If the file is over its size limit, the row
	 * is removed; otherwise the file is sent and the row is shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& null != data) {
			Uri selectedImage = data.getData();

			// Any returned URI whose text contains "com" is refused with a toast before any query
			// is made.
			if (selectedImage.toString().contains("com")) {
				Toast.makeText(getApplicationContext(), "Media sharing failed!",
						Toast.LENGTH_LONG).show();
			} else {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);

				cursor.close();
				// A null path means the provider had no file path for the pick, so the share is
				// abandoned before any row is created.
				if (picturePath == null) {
					Toast.makeText(getApplicationContext(),
							"Media sharing failed!", Toast.LENGTH_LONG).show();
				} else {
					Bitmap img = getImage(picturePath, "image", null);
					int orientation = ScalingUtilities.getOrientation(
							getApplicationContext(), picturePath);
					// A nonzero orientation is applied as degrees of rotation. For example, 90
					// turns an 800×600 bitmap into 600×800.
					if (orientation != 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(orientation);
						Bitmap rotatedBitmap = Bitmap.createBitmap(img, 0, 0,
								img.getWidth(), img.getHeight(), matrix, true);
						img = rotatedBitmap;
					}

					String root = Environment.getExternalStorageDirectory()
							.toString();
					cal = Calendar.getInstance();
					timestamp = cal.getTimeInMillis();
					inttimestamp = (int) (timestamp / 1000);
					Inbox image_message = new Inbox(
							Constants.FULL_NAME, "", inttimestamp, 1,
							mChatmember, roaster_ident, "wait", 0);
					image_message.set_message_type("image");
					One2OneDataSource inboxData = new One2OneDataSource(
							getApplicationContext());
					inboxData.opendatabase();
					String col_id = inboxData.addmessage(image_message);
					image_message.set_id(col_id);

					File myDir = new File(root
							+ "/SMSAll/ONE2ONE/SMSAll_Image");
					myDir.mkdirs();
					// The file is named after the row id, so the uploaded file and the shown
					// message refer to the same id. A leftover file with that name is deleted
					// first.
					String fname = "Image-" + col_id + ".jpg";
					File file = new File(myDir, fname);
					if (file.exists()) {
						file.delete();
					}
					try {
						FileOutputStream out = new FileOutputStream(file);
						// Quality 100 keeps as much detail as JPEG allows. The size limit is
						// checked only after the file is written.
						img.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Over the limit, the row is removed and nothing is sent or shown.
					if (file.length() > Constants.image_size_to_upload) {

						Toast.makeText(getApplicationContext(),
								Constants.image_file_size_error,
								Toast.LENGTH_LONG).show();
						inboxData.removeRow(col_id);

					} else {
						MyService.sendFile(
								roaster_ident,
								"image",
								root
										+ "/SMSAll/ONE2ONE/SMSAll_Image/Image-"
										+ col_id + ".jpg", col_id, "one2one");
						chatAdapter.add(image_message);
						chatAdapter
								.notifyDataSetChanged();
					}
				}

			}

		} else if (requestCode == 0 && resultCode == RESULT_OK) {

			// Camera result: the photo was written into the media-store entry created in
			// sendAttachments, and its DATA path is read from there.
			String root = Environment.getExternalStorageDirectory().toString();
			cal = Calendar.getInstance();
			timestamp = cal.getTimeInMillis();
			inttimestamp = (int) (timestamp / 1000);
			Inbox image_message = new Inbox(Constants.FULL_NAME,
					"", inttimestamp, 1, mChatmember,
					roaster_ident, "wait", 0);
			image_message.set_message_type("image");
			One2OneDataSource inboxData = new One2OneDataSource(
					getApplicationContext());
			inboxData.opendatabase();
			String col_id = inboxData.addmessage(image_message);
			image_message.set_id(col_id);

			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(mCapturedImageURI,
					projection, null, null, null);
			int column_index_data = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String capturedImageFilePath = cursor.getString(column_index_data);

			Bitmap img = getImage(capturedImageFilePath, "image", null);
			int orientation = ScalingUtilities.getOrientation(getApplicationContext(),
					capturedImageFilePath);
			// Unlike the gallery branch, the value -1 is also treated as no rotation here.
			if (orientation != 0 && orientation != -1) {

				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);
				Bitmap rotatedBitmap = Bitmap.createBitmap(img, 0, 0,
						img.getWidth(), img.getHeight(), matrix, true);
				img = rotatedBitmap;
			}

			File myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Image");
			myDir.mkdirs();
			String fname = "Image-" + col_id + ".jpg";
			File file = new File(myDir, fname);
			if (file.exists()) {
				file.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(file);
				img.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (file.length() > Constants.image_size_to_upload) {

				Toast.makeText(getApplicationContext(),
						Constants.image_file_size_error, Toast.LENGTH_LONG)
						.show();
				inboxData.removeRow(col_id);

			} else {
				MyService.sendFile(
						roaster_ident,
						"image",
						root + "/SMSAll/ONE2ONE/SMSAll_Image/Image-" + col_id
								+ ".jpg", col_id, "one2one");
				chatAdapter.add(image_message);
				chatAdapter
						.notifyDataSetChanged();
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			if (picturePath == null) {
				Toast.makeText(getApplicationContext(), "Media sharing failed!",
						Toast.LENGTH_LONG).show();
			} else {
				String root = Environment.getExternalStorageDirectory()
						.toString();
				Log.d("image saved path", root);
				cal = Calendar.getInstance();
				timestamp = cal.getTimeInMillis();
				inttimestamp = (int) (timestamp / 1000);
				Inbox image_message = new Inbox(
						Constants.FULL_NAME, "", inttimestamp, 1, mChatmember,
						roaster_ident, "wait", 0);
				image_message.set_message_type("audio");
				One2OneDataSource inboxData = new One2OneDataSource(
						getApplicationContext());
				inboxData.opendatabase();
				String col_id = inboxData.addmessage(image_message);
				image_message.set_id(col_id);

				File myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Audio");
				myDir.mkdirs();
				String fname = "Audio-" + col_id + ".mp3";
				File file = new File(myDir, fname);
				if (file.exists()) {
					file.delete();
				}
				try {
					InputStream in = new FileInputStream(picturePath);
					OutputStream out = new FileOutputStream(
							file.getAbsoluteFile());
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at end of file, which ends the loop.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Audio has its own size limit and error text, separate from images and video.
				if (file.length() > Constants.audio_size_to_upload) {
					Toast.makeText(getApplicationContext(),
							Constants.audio_file_size_error, Toast.LENGTH_LONG)
							.show();
					inboxData.removeRow(col_id);

				} else {

					MyService.sendFile(
							roaster_ident,
							"audio",
							root
									+ "/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"
									+ col_id + ".mp3", col_id, "one2one");
					chatAdapter.add(image_message);
					chatAdapter
							.notifyDataSetChanged();
				}

			}
		} else if (requestCode == 3 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			cursor.close();
			if (picturePath == null) {
				Toast.makeText(getApplicationContext(), "Media sharing failed!",
						Toast.LENGTH_LONG).show();
			} else {
				String root = Environment.getExternalStorageDirectory()
						.toString();
				Log.d("image saved path", root);
				cal = Calendar.getInstance();
				timestamp = cal.getTimeInMillis();
				inttimestamp = (int) (timestamp / 1000);
				Inbox image_message = new Inbox(
						Constants.FULL_NAME, "", inttimestamp, 1, mChatmember,
						roaster_ident, "wait", 0);
				image_message.set_message_type("video");
				One2OneDataSource inboxData = new One2OneDataSource(
						getApplicationContext());
				inboxData.opendatabase();
				String col_id = inboxData.addmessage(image_message);
				image_message.set_id(col_id);

				File myDir = new File(root + "/SMSAll/ONE2ONE/SMSAll_Video");
				myDir.mkdirs();
				String fname = "Video-" + col_id + ".3gp";
				File file = new File(myDir, fname);
				if (file.exists()) {
					file.delete();
				}
				try {
					InputStream in = new FileInputStream(picturePath);
					OutputStream out = new FileOutputStream(
							file.getAbsoluteFile());
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (file.length() > Constants.video_size_to_upload) {
					Toast.makeText(getApplicationContext(),
							Constants.video_file_size_error, Toast.LENGTH_LONG)
							.show();
					inboxData.removeRow(col_id);

				} else {
					MyService.sendFile(
							roaster_ident,
							"video",
							root
									+ "/SMSAll/ONE2ONE/SMSAll_Video/Video-"
									+ col_id + ".3gp", col_id, "one2one");
					chatAdapter.add(image_message);
					chatAdapter
							.notifyDataSetChanged();
				}
			}
		} else {
			// Cancelled picks and unknown request codes create no row.
			Log.d("image on activity result", "failed");
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When the popup is open, any key only closes it. Because super is not called, a Back
		// press that closes the popup does not leave the screen.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
			showemoticonsimage();
			return false;
		} else {
			showemoticonsimage();
			return super.onKeyDown(keyCode, event);
		}
	}
	@Override
	public void onBackPressed() {
		// super finishes the activity first. The cancelled state and unavailable presence are then
		// sent if a connection exists.
		super.onBackPressed();
		final XMPPConnection myconn = MyService
				.get_connection_only();
		if (myconn != null) {
			MyService.sendCancelledNotification(roaster_ident);
			Presence presence = new Presence(
					Presence.Type.unavailable);
			myconn.sendPacket(presence);

		}
	}
	@Override
	public void keyClickedIndex(String index) {

		// The index is an asset name such as "12.png". The token before the dot is 12, which
		// selects emoticons[11].
		StringTokenizer st = new StringTokenizer(index, ".");
		Drawable d = new BitmapDrawable(getResources(),
				emoticons[Integer.parseInt(st.nextToken()) - 1]);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

		SpannableStringBuilder builder = new SpannableStringBuilder();
		int start = builder.length();
		// The text inserted is "<*12.png*>", ten characters. The ImageSpan covers all of them, so
		// the field shows the picture while the raw marker text is what gets sent.
		builder.append("<*" + index + "*>");

		builder.setSpan(new ImageSpan(d), start, builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The marker is inserted at the cursor rather than appended, so emoticons can go
		// mid-sentence.
		int cursorPosition = chatMessageEditText.getSelectionStart();
		chatMessageEditText.getText().insert(cursorPosition, builder);
	}
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause. It only receives
	 * updates while the screen is in front.
	 */
	BroadcastReceiver getMessage;
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() {
		super.onStop();
		final XMPPConnection myconn = MyService
				.get_connection_only();
		if (myconn != null) {
			// Leaving the screen tells the peer that typing has stopped.
			MyService.sendCancelledNotification(roaster_ident);
		}
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// These globals tell the rest of the app that no chat is in front. onResume sets them back
		// to this contact.
		Constants.isSingleChatAvailable = false;
		Constants.identcurrentlytalkingto = "";

		final XMPPConnection myconn = MyService
				.get_connection_only();
		if (myconn != null) {
			MyService.sendCancelledNotification(roaster_ident);
			Presence presence = new Presence(
					Presence.Type.unavailable);
			myconn.sendPacket(presence);

		}
		Constants.chatOpen = false;
		// Pairs with the registration in onResume, so each pause and resume cycle registers the
		// receiver exactly once.
		unregisterReceiver(getMessage);

		One2OneDataSource inboxmessage = new One2OneDataSource(
				getApplicationContext());
		inboxmessage.opendatabase();
		// Messages that arrived while the screen was open are marked read again on the way out.
		inboxmessage.updateUnreadMessagesToRead(roaster_ident);
	}
	@Override
	protected void onResume() {
		super.onResume();
		Constants.isSingleChatAvailable = true;
		Constants.identcurrentlytalkingto = roaster_ident;
		final XMPPConnection myconn = MyService
				.get_connection_only();
		inputManager = (InputMethodManager) Constants.global_context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (myconn != null) {
			Presence presence = new Presence(
					Presence.Type.available);
			myconn.sendPacket(presence);
		}

		try {
			if (roaster_ident != null && roaster_ident != "") {
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// For an ident such as "12345@host", the part before "@" is 12345, which parses as
				// the notification id.
				String[] notificationid = roaster_ident.split("@");
				if (!"".equals(notificationid[0])) {
					// The same id MyService posts it with: the number, else the ident's hash.
					int notification_id;
					try {
						notification_id = Integer.parseInt(notificationid[0]);
					} catch (NumberFormatException e) {
						notification_id = roaster_ident.hashCode();
					}
					notificationManager.cancel(notification_id);
				}
			}

			// The receiver is registered inside the try block, so an earlier exception in this
			// block would skip the registration and be swallowed.
			registerReceiver(getMessage, new IntentFilter(
					"SingleChatListAndRosterUpdate"));

			Constants.chatOpen = true;
			listmessages.clear();
			loadChatMessages();
			// A fresh adapter is filled from the reloaded list on every resume, so the screen
			// reflects messages stored while it was paused.
			chatAdapter = new SingleUserDiscussArrayAdapter(
					getApplicationContext(), R.layout.listitem_discuss);
			for (int i = 0; i < listmessages.size(); i++) {
				chatAdapter.add(listmessages.get(i));
			}
			chatAdapter.setNotifyOnChange(true);
			listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			listview.setStackFromBottom(true);
			listview.setAdapter(chatAdapter);

		} catch (Exception e) {

		}

		// This is the only place the field used by the send button gets a database source.
		inboxmessage = new One2OneDataSource(getApplicationContext());
		inboxmessage.opendatabase();
	}
	private void loadChatMessages() {
		One2OneDataSource entry = new One2OneDataSource(
				getApplicationContext());
		entry.opendatabase();
		// Two queries are combined: getChatMessages and getChatMessagesTo for this ident. The
		// results are appended in that order before sorting.
		Cursor mCursor = entry.getChatMessages(roaster_ident);
		int id = mCursor.getColumnIndex("_id");
		int ifrom = mCursor.getColumnIndex("name");
		int imessages = mCursor.getColumnIndex("address");
		int itimestamp = mCursor.getColumnIndex("phone");
		int ito = mCursor.getColumnIndex("sender");
		int iflag = mCursor.getColumnIndex("flag");
		int iuserid = mCursor.getColumnIndex("userid");
		int istatus = mCursor.getColumnIndex("delivery");
		int imsgtype = mCursor.getColumnIndex("type");
		// On an empty cursor moveToFirst fails and isAfterLast is true, so the loop body never
		// runs.
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			Inbox inbox = new Inbox(mCursor.getString(ifrom),
					mCursor.getString(imessages), mCursor.getInt(itimestamp),
					mCursor.getInt(iflag), mCursor.getString(ito),
					mCursor.getString(iuserid));
			inbox.set_id(mCursor.getString(id));
			inbox.setStatus(mCursor.getString(istatus));
			inbox.set_message_type(mCursor.getString(imsgtype));
			listmessages.add(inbox);
			mCursor.moveToNext();
		}
		Cursor m1Cursor = entry.getChatMessagesTo(roaster_ident);
		id = m1Cursor.getColumnIndex("_id");
		ifrom = m1Cursor.getColumnIndex("name");
		imessages = m1Cursor.getColumnIndex("address");
		itimestamp = m1Cursor.getColumnIndex("phone");
		ito = m1Cursor.getColumnIndex("sender");
		iflag = m1Cursor.getColumnIndex("flag");
		iuserid = m1Cursor.getColumnIndex("userid");
		istatus = m1Cursor.getColumnIndex("delivery");
		imsgtype = m1Cursor.getColumnIndex("type");
		m1Cursor.moveToFirst();
		while (!m1Cursor.isAfterLast()) {
			Inbox inbox = new Inbox(m1Cursor.getString(ifrom),
					m1Cursor.getString(imessages), m1Cursor.getInt(itimestamp),
					m1Cursor.getInt(iflag), m1Cursor.getString(ito),
					m1Cursor.getString(iuserid));
			inbox.set_id(m1Cursor.getString(id));
			inbox.setStatus(m1Cursor.getString(istatus));
			inbox.set_message_type(m1Cursor.getString(imsgtype));
			listmessages.add(inbox);
			m1Cursor.moveToNext();
		}
		
		// Sorts both query results into one ascending timeline. For example, timestamps 100 and 50
		// from the first query and 75 from the second end up as 50, 75, 100. The sort is stable,
		// so equal timestamps keep their query order.
		Collections.sort(listmessages, new Comparator<Inbox>()
			    {
			        public int compare(Inbox one, Inbox other)
			        {
			            return  Long.compare(one.getTimestamp(), other.getTimestamp());
		         	}
			});	
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	protected void sendAttachments() {

		// Without a connection, only a toast is shown and no picker is opened.
		if (MyService.get_connection_instance() == null) {
			Toast.makeText(getApplicationContext(), "Not Connected",
					Toast.LENGTH_LONG).show();
		} else {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);

			dialog.setContentView(R.layout.attachment_dialog);

			GridView gridview = (GridView) dialog.findViewById(R.id.gridview);
			gridview.setAdapter(new ImageAdapter(this));
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Grid positions map to request codes: 0 gallery gives code 1, 1 camera gives
					// 0, 2 audio gives 2, and 3 video gives 3. onActivityResult branches on these
					// codes.
					if (position == 0) {
						Intent i = new Intent(
								Intent.ACTION_PICK,
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						i.setType("image/*");
						startActivityForResult(i, RESULT_LOAD_IMAGE);
						Toast.makeText(view.getContext(), Constants.wait,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else if (position == 1) {
						// An empty media-store entry is inserted first, so the camera saves into a
						// known URI that request code 0 can query for the file path.
						String fileName = "temp.jpg";
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, fileName);
						mCapturedImageURI = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								values);
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT,
								mCapturedImageURI);
						intent.putExtra("orientation", 90);
						startActivityForResult(intent, 0);
						Toast.makeText(view.getContext(), Constants.wait,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else if (position == 2) {
						Intent pickaudio = new Intent(Intent.ACTION_PICK,
								MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickaudio, 2);
						Toast.makeText(view.getContext(), Constants.wait,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else if (position == 3) {
						Intent pickvideo = new Intent(
								Intent.ACTION_GET_CONTENT);
						pickvideo.setType("video/*");
						startActivityForResult(pickvideo, 3);
						Toast.makeText(view.getContext(), Constants.wait,
								Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}
	}

	public class ImageAdapter extends BaseAdapter {

		/**
		 * The icon order must match the positions handled in sendAttachments' click listener.
		 */
		private Integer[] mThumbIds = { R.drawable.gallery_attach,
				R.drawable.camera_attach, R.drawable.audio_attach,
				R.drawable.video_attach };

		private LayoutInflater mInflater;
		private Context mContext;

		public ImageAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
			mContext = c;
		}

		@Override
		public int getCount() {
			return mThumbIds.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when no recycled view is offered and caches the ImageView in a tag.
			// Each call then only rebinds the icon for the position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.categorycontent, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.categoryimage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setAdjustViewBounds(true);
			holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.icon.setImageResource(mThumbIds[position]);
			holder.icon.setPadding(1, 1, 1, 1);

			return convertView;
		}

		class ViewHolder {

			ImageView icon;
		}
	}

	/**
	 * Starts the shared recorder ar on a background thread, so ar must be assigned before this
	 * task is executed.
	 */
	class RecordingThread extends AsyncTask<Void, Void, Boolean> {
		Context context;

		public RecordingThread(Context c) {
			context = c;
			Log.v(RecordingThread.class.getName(), "RecordingThreadStarted()");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.v(RecordingThread.class.getName(), "doInBackground()");
			Log.w("Recording Start", "Aysnc");
			ar.start();
			return true;
		}
	}

	/*
	 * Background Runnable thread
	 */
	private Handler mHandler = new Handler();
	/**
	 * Seconds within the current minute for the recording label. It is reset by the timer each
	 * time timercount reaches a multiple of 60.
	 */
	int secondcount=0;
	/**
	 * Uses a fixed total of 10 and a current position of 0, then reposts itself every 100 ms
	 * through mHandler. mHandler was created with the activity, so those reposts run on the main
	 * thread.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {						

			long totalDuration = 10;
			long currentDuration = 0;
			// Updating progress bar
			utils.getProgressPercentage(currentDuration, totalDuration);

			// Running this thread after 100 milliseconds
			mHandler.postDelayed(this, 100);
		}
	};

	public void updateProgressBar() {
		// The first run happens on a new plain thread. Every later run is posted through mHandler.
		Log.w("UpdateProgressmeAya", "True");
		Thread t = new Thread(mUpdateTimeTask);
		t.start();
		Log.w("Thread Start hogye ", "mUpdateTimeTask");
	}

	/**
	 * When user starts moving the progress handler
	 * */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// remove message Handler from updating progress bar
		mHandler.removeCallbacks(mUpdateTimeTask);
	}

	/**
	 * When user stops moving the progress handler
	 * */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// removeCallbacks cancels only runs posted to mHandler, not one currently executing on a
		// started thread.
		mHandler.removeCallbacks(mUpdateTimeTask);
		int totalDuration = 10;
		utils.progressToTimer(seekBar.getProgress(), totalDuration);

		// update timer progress again
		updateProgressBar();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

}
