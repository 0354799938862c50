/*
 * Lets the user write a hashtag post, attach at most one image, audio clip, video or
 * hold-to-record recording, choose groups to share it with, and send it. Each attachment first
 * gets a row from HashtagDataSource whose id names a file under /SMSAll/HASHTAG on external
 * storage. That file is uploaded on a background thread, and PhotoUploadResponseHandler turns the
 * server's answer into uploadInfo. Confirm needs a #tag of at least two letters or digits, appends
 * uploadInfo to the text and posts it through APIClient; PostHashTagMessageCallBack then shares
 * the tag with the selected groups, relinks the local row and opens HashTagWallActivity.
 * uploadingcheck, uploadInfo and inbox are shared between the UI thread and the upload thread, so
 * the cross button and the response handler lock on the activity. The attach buttons stay disabled
 * from the start of an upload until the cross button, or a post that gets no parsable answer,
 * enables them again.
 */
package com.galmevio.smsall;

import Adapters.HashtagGroupSelectAdapter;

import Classes.PersonalGroup;

import DataBase.HashtagDataSource;
import DataBase.Inbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.util.MyService;
import com.galmevio.smsall.util.ScalingUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one draft post at a time. Its fields carry the pending attachment from the picker, through
 * the upload, to the confirm button.
 */
public class New_Hashtag_Activity extends Activity {

	TextView hashTagNameTextView;
	EditText topicEditText;
	ImageView confirmButton,crossImageview;
	ListView gridView;
	HashtagGroupSelectAdapter groupSelectedAdapter;
	/**
	 * onCreate replaces this list with the one held in HashTagFragment.pGroup, so selection flags
	 * set here can be seen through that field too.
	 */
	ArrayList<PersonalGroup> pGroup = new ArrayList<PersonalGroup>();
	/**
	 * hashTagName is the first #tag matched at confirm and content is the full topic text. Both
	 * are passed to HashTagWallActivity as extras after a successful post.
	 */
	String hashTagName="",content="";
	int PICK_FROM_GALLERY = 1887;
	/**
	 * Request code for the gallery picker, used by both the options dialog and the attachment
	 * grid. onActivityResult tests it alongside 0 for the camera, 2 for audio and 3 for video.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
	/**
	 * Tells whether the group list is open, so the share button can toggle it.
	 */
	boolean shareClicked=false;
	RelativeLayout groupsgridviewlayout;
	/**
	 * The MediaStore row the camera writes into. The request code 0 branch of onActivityResult
	 * reads the file path back from this row rather than from the result Intent.
	 */
	Uri mCapturedImageURI;
	AudioRecorder audioRecorder;
	/**
	 * Row id of the current recording. It names the recorder's file and is sent as the col_id of
	 * the recording upload.
	 */
	String AudioCol_id;
	/**
	 * Set by PhotoUploadResponseHandler to an object holding path, type and col_id. getfilepath
	 * rebuilds the local file from its type and col_id, and confirm appends its JSON text to the
	 * post.
	 */
	JSONObject uploadInfo;
	RelativeLayout centralbox;
	ImageView imageselected;
	ImageView audioselected;
	ImageView videoselected;
    LinearLayout audiolayout;
    private TextView audiolength;
    private SeekBar songProgressBarActive;
    /**
     * Epoch milliseconds and seconds of the last row created here. For images, the seconds become
     * part of the file name and of the col_id.
     */
    long timestamp;
    int inttimestamp;    
    /**
     * The row most recently added here, either an attachment or the chat post. The upload answer
     * is accepted only for this row's id, and the post callback relinks this row.
     */
    Inbox inbox;
    /**
     * Ticks once a second while the record button is held, and is cancelled on release.
     */
    Timer timer;
    
    TextView timertext;
    private ImageView songProgressBar;
    /**
     * timercount counts whole ticks of the recording timer and decides whether a recording is long
     * enough. minutecount and secondcount are the minutes and seconds shown; secondcount wraps to
     * 0 every 60 ticks.
     */
    long minutecount;
    int timercount;
    int secondcount = 0;
    
    Calendar cal;
	ImageView shareWithGroupsButton;
	ImageView imageImageView,videoImageView,musicImageView,recordingImageView;
	/**
	 * uploadingcheck is set true when an upload starts and false by the cross button or a failed
	 * upload. When it is true, confirm waits for uploadInfo.
	 */
	Boolean uploadingcheck=false;
	
	private static final int CAMERA_REQUEST = 1888;
	/**
	 * Stores pos for the player that was started last.
	 */
	int rowOfplayerPlayed;
	/**
	 * Player for the attached audio. It is null whenever nothing is loaded, and the audio tap,
	 * mUpdateTimeTask and the cross button all test for that.
	 */
	MediaPlayer mp = null;
	/**
	 * Created along with the activity on the main thread, so mUpdateTimeTask runs there and can
	 * update the seek bar.
	 */
	private Handler mHandler = new Handler();
	/**
	 * The audio tap compares this with 1. At 1, a tap on a loaded player toggles between pause and
	 * play.
	 */
	int pos=1;
	HttpParams params;
	
	/**
	 * Shown when an upload starts, and dismissed by the response handler or by an upload failure.
	 */
	MyProgressDialog progressDialog;
	/**
	 * Only binds views and listeners. No upload or post starts until the user picks, records or
	 * confirms; the only other work is clearing the shared group flags.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new__hashtag);
		// The camera's output row outlives a recreation while the camera app is open.
		if(savedInstanceState!=null)
			mCapturedImageURI = savedInstanceState.getParcelable("mCapturedImageURI");
		
		// Keeps the keyboard closed on entry even though the topic field is filled from the
		// hashTagName extra.
		getWindow().setSoftInputMode(
	              WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		String hashTagNamefromback = getIntent().getStringExtra("hashTagName");
		
		// This is the same list object as HashTagFragment.pGroup. Clearing the flags starts each
		// new post with no group chosen, both here and in the fragment.
		pGroup=HashTagFragment.pGroup;
		for(int pvalue=0;pvalue<pGroup.size();pvalue++) {
			pGroup.get(pvalue).setSelected(false);
		}
		topicEditText=(EditText)findViewById(R.id.topicEditText);
		topicEditText.setMaxWidth(topicEditText.getWidth());
		hashTagNameTextView=(TextView)findViewById(R.id.hashTagNameTextView);
		hashTagNameTextView.setVisibility(View.GONE);
		topicEditText.setText(hashTagNamefromback);
		topicEditText.setMaxHeight(topicEditText.getHeight());
		confirmButton=(ImageView)findViewById(R.id.confirmButton);
		
		
		// The adapter and the item click listener share pGroup. Toggling a flag and then calling
		// notifyDataSetChanged redraws the rows from it.
		groupSelectedAdapter = new HashtagGroupSelectAdapter(getApplicationContext(), New_Hashtag_Activity.this, pGroup);
		gridView=(ListView)findViewById(R.id.gridView1);
		gridView.setAdapter(groupSelectedAdapter);
		
		imageImageView=(ImageView)findViewById(R.id.imageImageView);
		videoImageView=(ImageView)findViewById(R.id.videoImageView);
		musicImageView=(ImageView)findViewById(R.id.musicImageView);
		recordingImageView=(ImageView)findViewById(R.id.recordingImageView);
		centralbox=(RelativeLayout)findViewById(R.id.centerlayout_layout);
		imageselected=(ImageView)findViewById(R.id.imageselected);
		audioselected=(ImageView)findViewById(R.id.audioselected);
		videoselected=(ImageView)findViewById(R.id.videoselected);
		
		audiolayout=(LinearLayout)findViewById(R.id.innerAudioViewLayout);
		songProgressBarActive=(SeekBar)findViewById(R.id.songProgressBar);
		audiolength=(TextView)findViewById(R.id.audiolength);
		crossImageview=(ImageView)findViewById(R.id.cross_button);
		
		shareWithGroupsButton=(ImageView)findViewById(R.id.shareWithGroupsButton);
		groupsgridviewlayout=(RelativeLayout)findViewById(R.id.shareLayout);
		timertext=(TextView)findViewById(R.id.songtimer);
		songProgressBar=(ImageView)findViewById(R.id.songProgressBar2);
		
		// With no player, a tap loads and starts the uploaded file. With a player and pos at 1, a
		// tap toggles pause and play. Otherwise the old player is stopped and a fresh one is
		// loaded.
		audiolayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// imgpath stays "" until the upload response sets uploadInfo. setDataSource then
				// throws and the catch below drops the player, so a later tap loads the file.
				String imgpath="";
				
				if(mp==null) {
					mp=new MediaPlayer();
					// The seek bar and the length label are found inside the tapped layout and
					// replace the fields that mUpdateTimeTask reads.
					songProgressBarActive=(SeekBar)v.findViewById(R.id.songProgressBar);
					songProgressBarActive.setClickable(false);
					audiolength=(TextView)v.findViewById(R.id.audiolength);
					if(uploadInfo!=null) {
						try {
							imgpath = getfilepath(uploadInfo.getString("type"),uploadInfo.getString("col_id"));
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
					songProgressBarActive.setVisibility(View.VISIBLE);
		            // Clears any pending tick before starting, so only one progress loop runs at a
		            // time.
		            mHandler.removeCallbacks(mUpdateTimeTask);
		            try {
		        		rowOfplayerPlayed=pos;
		        		mp.setDataSource(imgpath);
		        		mp.prepare();
		        		mp.start();
	
		    			// Splits the duration into hours, leftover minutes and leftover seconds.
		    			// For example, 125000 ms gives 0 h, 2 - 0 = 2 min and 125 - 120 = 5 s,
		    			// shown as 00:02:05.
		    			String hms = String.format("%02d:%02d:%02d", 
		    					TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
		    					TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) -
		    					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())), 		    
		    					TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) -
		    					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
		    					);
		    			audiolength.setText(hms);
		    			
		        		songProgressBarActive.setMax(mp.getDuration());
		        		songProgressBarActive.setProgress(0);
		        		// Runs one tick now. Each tick reschedules itself every 10 ms until
		        		// playback nears its end.
		        		mUpdateTimeTask.run();
		        		           	        		
		        	} catch (IllegalArgumentException e) {
		        		// Each catch releases the half-built player and sets mp to null, so the
		        		// next tap starts again through the null branch.
		        		e.printStackTrace();
		        		mp.release();
		        		mp=null;
		        	} catch (SecurityException e) {
		        		e.printStackTrace();
		        		mp.release();
		        		mp=null;
		        	} catch (IllegalStateException e) {
		        		e.printStackTrace();
		        		mp.release();
		        		mp=null;
		        	} catch (IOException e) {
		        		e.printStackTrace();
		        		mp.release();
		        		mp=null;
		        	}
				} else {
					if (1==pos) {
						if(mp.isPlaying()) {
							mp.pause();
							audioselected.setBackgroundResource(R.drawable.play_audio);
						}
						else {
							mp.start();
							audioselected.setBackgroundResource(R.drawable.pause_audio);
						}
						
					} else {
						// Stops the old player and loads a new one. In this branch, failures are
						// only logged and the new player is kept.
						audioselected.setBackgroundResource(R.drawable.play_audio);
						mp.stop();
						mp=new MediaPlayer();
						songProgressBarActive=(SeekBar)v.findViewById(R.id.songProgressBar);
						if(uploadInfo!=null) {
							try {
								imgpath = getfilepath(uploadInfo.getString("type"),uploadInfo.getString("col_id"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
						songProgressBarActive.setVisibility(View.VISIBLE);
			            mHandler.removeCallbacks(mUpdateTimeTask);
			            try {
			        		rowOfplayerPlayed=pos;
			        		mp.setDataSource(imgpath);
			        		mp.prepare();
			        		mp.start();
						
		        		
			        		String hms = String.format("%02d:%02d:%02d", 
			        				TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
			        				TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) -
			        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),           
			        				TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) -
			        				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
			        				);
			        		audiolength.setText(hms);
			        		songProgressBarActive.setMax(mp.getDuration());
			        		songProgressBarActive.setProgress(0);
			        		mUpdateTimeTask.run();
			        		
			        	} catch (IllegalArgumentException e) {
			        		e.printStackTrace();
			        	} catch (SecurityException e) {
			        		e.printStackTrace();
			        	} catch (IllegalStateException e) {
			        		e.printStackTrace();
			        	} catch (IOException e) {
			        		e.printStackTrace();
			        	}
					}
				}
			}
		});
		
		// Shows or hides the group list and swaps the button image to match shareClicked.
		shareWithGroupsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shareClicked) {
					shareWithGroupsButton.setBackgroundResource(R.drawable.share_btn);
					groupsgridviewlayout.setVisibility(View.GONE);
					shareClicked=false;
				} else {
					shareWithGroupsButton.setBackgroundResource(R.drawable.share_btn_active);
					groupsgridviewlayout.setVisibility(View.VISIBLE);
					shareClicked=true;
				}
			}
		});
		
		// Opens the local copy of the uploaded video in a viewer app. Until uploadInfo exists, no
		// file is known, so the user is asked to wait.
		videoselected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(uploadInfo!=null) 
				{
					try {
						String imgpath = getfilepath(uploadInfo.getString("type"),uploadInfo.getString("col_id"));
						Uri uri = Uri.parse(imgpath);
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setDataAndType(uri, "video/*");
						Log.d("Image path created onclick: ", imgpath);
						// FLAG_ACTIVITY_NEW_TASK is required because the activity is started
						// through the application context, not through this activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				else {
					Toast.makeText(getApplicationContext(), "Please wait while its uploading", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		    
		// This discards the attachment, so confirm posts plain text. Once the upload has answered,
		// the local file and its database row are deleted and uploadInfo is cleared. While
		// uploadInfo is still null, the file and the row are left as they are, and the upload's
		// late answer attaches nothing.
		crossImageview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (New_Hashtag_Activity.this) {
				try {
					uploadingcheck = false;
					if(uploadInfo!=null)
					{
						Log.v("Stuff", "Deleted");
						File imgpath = new File(getfilepath(uploadInfo.getString("type"),uploadInfo.getString("col_id")));
						if(imgpath.exists()) {
							imgpath.delete();
						}
						HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
						group_msg.opendatabase();
						// An image's col_id is "<row id>_<seconds>".
						group_msg.removeRow(uploadInfo.getString("col_id").split("_")[0]);
						uploadInfo = null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
				// Stops the progress ticks before releasing the player; otherwise a tick would
				// read the position of a released player.
				mHandler.removeCallbacks(mUpdateTimeTask);
				if(mp!=null)
					mp.release();
				mp=null;
				centralbox.setVisibility(View.GONE);
				// Enables the four attach buttons again; they were disabled when the upload
				// started.
				seteverythingpressable();
			}
		});
		
		imageImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The branches below compare against these item texts, so renaming an item means
				// changing both places.
				final CharSequence[] items = { "Take from camera","Select from Gallery" };
				AlertDialog.Builder builder = new AlertDialog.Builder(New_Hashtag_Activity.this);
				builder.setTitle("Options");
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						Toast.makeText(getApplication(), "Please Wait ! ",Toast.LENGTH_LONG).show();
						if (items[item].equals("Take from camera")) {
							String fileName = "temp.jpg";
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.TITLE, fileName);
							// Inserting a MediaStore row titled temp.jpg gives a content URI that
							// the camera app writes the photo into. The result comes back with
							// request code 0.
							mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
							intent.putExtra("orientation", 90);
							startActivityForResult(intent, 0);
						}
						else if (items[item].equals("Select from Gallery")) {
							Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, RESULT_LOAD_IMAGE);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		videoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickvideo = new Intent();
				pickvideo.setType("video/*");
				pickvideo.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(pickvideo, 3);
				Toast.makeText(getApplicationContext(), Constants.wait, Toast.LENGTH_SHORT).show();
			}
		});
		
		
		
		// Holding the button records and releasing it stops the recorder. The file is uploaded
		// only if the timer ticked more than once.
		recordingImageView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:

						if (Constants.isOnline(getApplicationContext())) {
							topicEditText.setVisibility(View.INVISIBLE);
							timertext.setText("Recording :0:0");
							songProgressBar.setVisibility(View.VISIBLE);
							timertext.setVisibility(View.VISIBLE);

							// The row is created before the recorder because its id names the
							// recording file and later becomes the upload's col_id.
							cal=Calendar.getInstance();
							timestamp=cal.getTimeInMillis();
							inttimestamp = 	(int)(timestamp/1000); 
							inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
									MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, "", inttimestamp,
									1, "app",0);
							inbox.set_message_type("recording");
							HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
							group_msg.opendatabase();
							AudioCol_id = group_msg.add_group_message(inbox);
							inbox.set_id(AudioCol_id);
							audioRecorder = new AudioRecorder("/SMSAll/HASHTAG/SMSAll_Audio/Audio-"+AudioCol_id);
							audioRecorder.start();
							// The counters restart at zero so each recording is timed on its own.
							timercount=0;
							secondcount=0;

							showprogress();
							break;
						} else {

							Toast.makeText(getApplicationContext(), "Internet is not Connected! Please Check your Internet settings ...", Toast.LENGTH_LONG).show();
						}
						// offline: fall through so the release handling runs as well
					case MotionEvent.ACTION_UP:

						if(Constants.isOnline(getApplicationContext()))
							{
								try {
								// Hides the timer and brings back the topic field that was hidden
								// on press.
								songProgressBar.setVisibility(View.GONE);
								timertext.setVisibility(View.GONE);
								topicEditText.setVisibility(View.VISIBLE);
								topicEditText.requestFocus();
								try {
									audioRecorder.stop();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
								if(timer!=null)
									timer.cancel();
								// timercount > 1 needs two ticks, and the first comes 1 s after
								// the press. A hold shorter than about 2 s therefore has its row
								// removed and shows a too-short toast.
								if(timercount>1)
								{


							cal = Calendar.getInstance();
							timestamp = cal.getTimeInMillis();
							inttimestamp = (int) (timestamp / 1000);
							if(Constants.isOnline(getApplicationContext())) {
								uploadingcheck = true;
								// A recording is uploaded under its plain row id, so getfilepath
								// later finds Audio-<id>.3gp for it.
								uploadUserPhoto(Constants.FILE_UPLOAD_SERVER, "recording", AudioCol_id, "hashtag","hashtag_chat");
								centralbox.setVisibility(View.VISIBLE);
								audiolayout.setVisibility(View.VISIBLE);
								seteverythingnotpressible();

								videoselected.setVisibility(View.GONE);
								imageselected.setVisibility(View.GONE);

							}
						} else {

									HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
									group_msg.opendatabase();
									group_msg.removeRow(AudioCol_id);
							Toast.makeText(getApplicationContext(), "Recording length is too short!!!", Toast.LENGTH_LONG).show();

						}
				
								}
								catch (IOException e) {
									e.printStackTrace();
								}

			
								}
						break;
				}
				return true;
			}
			// Ticks every second after a one-second delay and posts each tick to the UI thread.
			// Each tick shows the count before incrementing: at timercount 59 it shows 0:59,
			// secondcount resets when the count reaches 60, and the next tick shows 1:0.
			private void showprogress() {
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								minutecount = TimeUnit.SECONDS.toMinutes(timercount) - (TimeUnit.SECONDS.toHours(timercount)*60);
								timertext.setText("Recording :"+minutecount+":"+secondcount);
								timercount++;
								secondcount++;
								if (timercount%60 == 0)
									secondcount=0;
							}
						});
					}
				}, 1000, 1000);
			}
		});
		
		// Picks a clip from the media store's audio list. The result comes back with request code
		// 2.
		musicImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent pickaudio = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickaudio, 2);
                Toast.makeText(getApplicationContext(), Constants.wait, Toast.LENGTH_SHORT).show();
			}
		});
		
		// Each tap flips the group's selected flag. PostHashTagMessageCallBack later reads these
		// flags to build the share list.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(pGroup.get(position).isSelected()) {
					pGroup.get(position).setSelected(false);
				} else {
					pGroup.get(position).setSelected(true);
				}
				groupSelectedAdapter.notifyDataSetChanged();
			}
		});
		// Offline or with an empty topic, this stops with a toast. Otherwise the text must contain
		// a # followed by at least two letters or digits.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Constants.isOnline(getApplicationContext())) {
					Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
				} else {
					if(topicEditText.getText().toString().equalsIgnoreCase("")) {
						Toast.makeText(getApplicationContext(), Constants.enter_topic, Toast.LENGTH_LONG).show();
						topicEditText.requestFocus();
					} else {
						String topicName = topicEditText.getText().toString();
						// In "see #ab12 and #x", the first match is "#ab12", which becomes
						// hashTagName. A topic holding only "#x" is rejected.
						String pattern = "(#[a-zA-Z0-9]{2,})";
						Pattern hashTagPattern = Pattern.compile(pattern);
						Matcher matcher = hashTagPattern.matcher(topicName);
						if(topicName.contains("#") && matcher.find()) {
							// No upload is pending, so a new chat row is written for the post and
							// inbox now points at it.
							if(uploadingcheck==false){
								content  = topicName;
								String messageWithHashTag = topicName;
								hashTagName = matcher.group(0);
								if(uploadInfo!=null) {
									// The attachment travels inside the text as **<json>**, for
									// example "Hi #news**<{...}>**" with path, type and col_id
									// inside the braces.
									messageWithHashTag+="**<"+uploadInfo.toString()+">**";
								}
								// on the clock of the hashtag rows: local time plus an hour, as the chats show it
								inttimestamp = (int) ((System.currentTimeMillis() + Calendar.getInstance().getTimeZone().getRawOffset() + 3600 * 1000L) / 1000);
								inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
										MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, messageWithHashTag, inttimestamp,
										1, "app",0);
								inbox.set_message_type("chat");
								HashtagDataSource hashtag = new HashtagDataSource(getApplicationContext());
								hashtag.opendatabase();
								String col_id = hashtag.add_group_message(inbox);
								inbox.set_id(col_id);
								Log.v("Topic name", messageWithHashTag);
								// Stays disabled until PostHashTagMessageCallBack answers, so a
								// second tap cannot post twice.
								confirmButton.setEnabled(false);
								new APIClient(New_Hashtag_Activity.this,New_Hashtag_Activity.this,new PostHashTagMessageCallBack()).
								postHashTagMessageIntoThread(messageWithHashTag,false);
							} else {
								// An upload was started, so the post waits until its answer has
								// set uploadInfo. This branch writes no chat row, so inbox still
								// names the attachment's row, and that row is the one the callback
								// relinks.
								if(uploadInfo!=null) {
									content  = topicName;
									String messageWithHashTag = topicName;
									hashTagName = matcher.group(0);
									if(uploadInfo!=null) {
										messageWithHashTag+="**<"+uploadInfo.toString()+">**";
									}
									Log.v("Topic name", messageWithHashTag);
									confirmButton.setEnabled(false);
									new APIClient(New_Hashtag_Activity.this,New_Hashtag_Activity.this,new PostHashTagMessageCallBack()).
									postHashTagMessageIntoThread(messageWithHashTag,false);
								}
								else{
									Toast.makeText(getApplicationContext(), "Please wait. File is uploading ...", Toast.LENGTH_LONG).show();
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), "Please Enter a valid title with # in the message!", Toast.LENGTH_LONG).show();
						}
					}
				}
			}

		});
	}
	
	/**
	 * Shows a four-cell grid whose positions open the same pickers as the buttons: 0 is the
	 * gallery, 1 the camera, 2 audio and 3 video. Each choice closes the dialog, and its result
	 * arrives through onActivityResult.
	 */
	protected void sendAttachments() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.attachment_dialog);
		
		GridView gridview = (GridView) dialog.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(this));

		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position==0) {
					Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(i, RESULT_LOAD_IMAGE);
					Toast.makeText(view.getContext(), Constants.wait, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} else if (position==1) {
					String fileName = "temp.jpg";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
		            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
		            intent.putExtra("orientation", 90);
					startActivityForResult(intent, 0);
					Toast.makeText(view.getContext(), Constants.wait, Toast.LENGTH_SHORT).show();
					dialog.dismiss();
		        } else if(position==2) {
		        	Intent pickaudio = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	                startActivityForResult(pickaudio, 2);
	                Toast.makeText(view.getContext(), Constants.wait, Toast.LENGTH_SHORT).show();
	                dialog.dismiss();
		        } else if(position==3) {
		        	Intent pickvideo = new Intent();
					pickvideo.setType("video/*");
					pickvideo.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(pickvideo, 3);
		        	Toast.makeText(view.getContext(), Constants.wait, Toast.LENGTH_SHORT).show();
		        	dialog.dismiss();
		        }
			}
		});
		dialog.show();
	}

	/**
	 * Dispatches on the request code. Each branch writes an empty row of the matching type and
	 * stores the media in the app folder under a name built from that row. It then checks the size
	 * limit from Constants and starts the upload when online. Results other than RESULT_OK are
	 * ignored, as are gallery, audio and video results without data.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
    			cal=Calendar.getInstance();
    			timestamp=cal.getTimeInMillis();
    			inttimestamp = 	(int)(timestamp/1000); 
    			inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
    					MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, "", inttimestamp,
    					1, "app",0);
    			inbox.set_message_type("image");
				HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
				group_msg.opendatabase();
				String ImageCol_id = group_msg.add_group_message(inbox);
				inbox.set_id(ImageCol_id);
                Log.d("image on activity result","passed");
                // The picked URI is resolved to a file path through the media store's DATA column.
                Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                // getImage decodes through ScalingUtilities with FIT, and returns null when no
                // file exists at the path.
                Bitmap img = getImage(picturePath, "image", null);
                int orientation = ScalingUtilities.getOrientation(getApplicationContext(), picturePath);

                // Rotates by the stored orientation in degrees so the saved JPEG is upright; 0
                // means no turn.
                if(orientation!=0)
                {
                     Matrix matrix = new Matrix();
                     matrix.postRotate(orientation);
                     Bitmap rotatedBitmap = Bitmap.createBitmap(img , 0, 0, img .getWidth(), img.getHeight(), matrix, true);
                     img=rotatedBitmap;
                }
                String root = Environment.getExternalStorageDirectory().toString() ;
                File myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");    
                myDir.mkdirs();
                // The name holds both the row id and the seconds, for example Image-12_1500.jpg.
                // The upload passes "12_1500" as col_id, so getfilepath and the response handler
                // find the same file.
                String fname = "Image-"+ImageCol_id+"_"+inttimestamp+".jpg";
                File file = new File (myDir, fname);
                if (file.exists ()) file.delete (); 
                try {
                	FileOutputStream out;
					out = new FileOutputStream(file);
					img.compress(Bitmap.CompressFormat.JPEG,100,out);
                    out.flush();
                    out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
                if(file.length()>0) {
                	Log.v("File Size: ", file.length()+"");
                }
                // Over the limit, the row is removed and the preview is hidden, so nothing is
                // uploaded or attached.
                if(file.length() > Constants.image_size_to_upload)
                {
                	group_msg.removeRow(ImageCol_id);
                	Toast.makeText(getApplicationContext(), Constants.image_file_size_error, Toast.LENGTH_LONG).show(); 
                	centralbox.setVisibility(View.GONE);
                	imageselected.setVisibility(View.GONE);
                	videoselected.setVisibility(View.GONE);
                	audiolayout.setVisibility(View.GONE);
                }
                else{
                	if(Constants.isOnline(getApplicationContext())) {
                		uploadingcheck = true;
                		uploadUserPhoto(Constants.FILE_UPLOAD_SERVER, "image", ImageCol_id+"_"+inttimestamp,"hashtag","hashtag_chat");
                		centralbox.setVisibility(View.VISIBLE);
                		imageselected.setVisibility(View.VISIBLE);
                		videoselected.setVisibility(View.GONE);
                		audiolayout.setVisibility(View.GONE);
                		Bitmap bm = BitmapFactory.decodeFile(root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+ImageCol_id+"_"+inttimestamp+".jpg");
                		imageselected.setImageBitmap(bm);
                		seteverythingnotpressible();
                	}
                }
            } else if (requestCode == 0 && resultCode == RESULT_OK) {
            	cal=Calendar.getInstance();
    			timestamp=cal.getTimeInMillis();
    			inttimestamp = 	(int)(timestamp/1000);
    			inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
    					MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, "", inttimestamp,
    					1, "app",0);
    			inbox.set_message_type("image");
				HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
				group_msg.opendatabase();
				String ImageCol_id = group_msg.add_group_message(inbox);
				inbox.set_id(ImageCol_id);
            	String[] projection = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(mCapturedImageURI, projection, null, null, null);
                int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String capturedImageFilePath = cursor.getString(column_index_data);
                Bitmap img = getImage(capturedImageFilePath, "image", null);
                int orientation = ScalingUtilities.getOrientation(getApplicationContext(), capturedImageFilePath);
                Log.v("Or", orientation+"");
                // Unlike the gallery branch, this one skips rotation for -1 as well as for 0.
                if(orientation!=0 && orientation!=-1)
                {
                     Matrix matrix = new Matrix();
                     matrix.postRotate(orientation);
                     Bitmap rotatedBitmap = Bitmap.createBitmap(img , 0, 0, img .getWidth(), img.getHeight(), matrix, true);
                     img=rotatedBitmap;
                }
                String root = Environment.getExternalStorageDirectory().toString() ;
                File myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");    
                myDir.mkdirs();
                String fname = "Image-"+ImageCol_id+"_"+inttimestamp+".jpg";
                File file = new File (myDir, fname);
                if (file.exists ()) file.delete (); 
                try {
                	FileOutputStream out;
					out = new FileOutputStream(file);
					img.compress(Bitmap.CompressFormat.JPEG,100,out);
                    out.flush();
                    out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
                if(file.length()>Constants.image_size_to_upload)
                {
                	Toast.makeText(getApplicationContext(), Constants.image_file_size_error, Toast.LENGTH_LONG).show();
                	group_msg.removeRow(ImageCol_id);
                	centralbox.setVisibility(View.GONE);
                	imageselected.setVisibility(View.GONE);
                	videoselected.setVisibility(View.GONE);
                	audiolayout.setVisibility(View.GONE);
                } else {
                	if(Constants.isOnline(getApplicationContext())) {
                		uploadingcheck = true;
                		uploadUserPhoto(Constants.FILE_UPLOAD_SERVER, "image", ImageCol_id+"_"+inttimestamp,"hashtag","hashtag_chat");
                		centralbox.setVisibility(View.VISIBLE);
                		imageselected.setVisibility(View.VISIBLE);
                		videoselected.setVisibility(View.GONE);
                		audiolayout.setVisibility(View.GONE);
                		Bitmap bm = BitmapFactory.decodeFile(root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+ImageCol_id+"_"+inttimestamp+".jpg");
                		imageselected.setImageBitmap(bm);
                		seteverythingnotpressible();
                	}
                }
            } else if (requestCode == 2 && resultCode == RESULT_OK && null != data) {
            	Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                // The copy below streams the picked file through a 1 KB buffer. It is named .mp3
                // whatever the source format, which matches what getfilepath builds for type
                // audio.
                File source = new File(picturePath);
                cal=Calendar.getInstance();
    			timestamp=cal.getTimeInMillis();
    			inttimestamp = 	(int)(timestamp/1000);
    			inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
    					MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, "", inttimestamp,
    					1, "app",0);
    			inbox.set_message_type("audio");
				HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
				group_msg.opendatabase();
				// This local AudioCol_id hides the field, so picking a clip leaves the recording's
				// id unchanged.
				String AudioCol_id = group_msg.add_group_message(inbox);
				inbox.set_id(AudioCol_id);

                String root = Environment.getExternalStorageDirectory().toString() ;
                Log.d("image saved path",root);
                File myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Audio");    
                myDir.mkdirs();

                String fname = "Audio-"+AudioCol_id+".mp3";

                File file = new File (myDir, fname);
                if (file.exists ()) file.delete (); 
                try {
                    InputStream in = new FileInputStream(picturePath);
                    OutputStream out = new FileOutputStream(file.getAbsoluteFile());

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch(Exception e) {
                        e.printStackTrace();
                }
                if(file.length()>Constants.audio_size_to_upload) {
                	group_msg.removeRow(AudioCol_id);
                	Toast.makeText(getApplicationContext(), Constants.audio_file_size_error, Toast.LENGTH_LONG).show();
                	centralbox.setVisibility(View.GONE);
                	audiolayout.setVisibility(View.GONE);
                	videoselected.setVisibility(View.GONE);
                	imageselected.setVisibility(View.GONE);
                }else {
                	if(Constants.isOnline(getApplicationContext())){
                		uploadingcheck = true;
                		// Audio and video are uploaded under the plain row id, unlike images,
                		// whose col_id also carries the seconds.
                		uploadUserPhoto(Constants.FILE_UPLOAD_SERVER, "audio", AudioCol_id,"hashtag","hashtag_chat");
                		centralbox.setVisibility(View.VISIBLE);
                		audiolayout.setVisibility(View.VISIBLE);
                		seteverythingnotpressible();
                		videoselected.setVisibility(View.GONE);
                		imageselected.setVisibility(View.GONE);
                	}
                }
            } 
             else if (requestCode == 3 && resultCode == RESULT_OK && null != data) {
            	Uri selectedImage = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                File source = new File(picturePath);
                cal=Calendar.getInstance();
    			timestamp=cal.getTimeInMillis();
    			inttimestamp = 	(int)(timestamp/1000);
    			inbox = new Inbox("Hashtag_ident", "Hashtag_name", MyService.MY_Ident,
    					MyService.MY_Name, MyService.MY_Ident, MyService.MY_Name, "", inttimestamp,
    					1, "app",0);
    			inbox.set_message_type("video");
				HashtagDataSource group_msg = new HashtagDataSource(getApplicationContext());
				group_msg.opendatabase();
				String VideoCol_id = group_msg.add_group_message(inbox);
				inbox.set_id(VideoCol_id);
                String root = Environment.getExternalStorageDirectory().toString() ;
                Log.d("image saved path",root);
                File myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Video");    
                myDir.mkdirs();
                // Saved as Video-<id>.3gp, the name getfilepath builds for type video.
                String fname = "Video-"+VideoCol_id+".3gp";
                File file = new File (myDir, fname);
                if (file.exists ()) file.delete (); 
                try {
                    InputStream in = new FileInputStream(picturePath);
                    OutputStream out = new FileOutputStream(file.getAbsoluteFile());

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                } catch(Exception e) {
                        e.printStackTrace();
                }
                if(file.length()>Constants.video_size_to_upload) {
                	group_msg.removeRow(VideoCol_id);
                	Toast.makeText(getApplicationContext(), Constants.video_file_size_error, Toast.LENGTH_LONG).show(); 
                	centralbox.setVisibility(View.GONE);
                	videoselected.setVisibility(View.GONE);
                	imageselected.setVisibility(View.GONE);
                	audiolayout.setVisibility(View.GONE);
                }else {
                	if(Constants.isOnline(getApplicationContext())) {
                		uploadingcheck = true;
                		uploadUserPhoto(Constants.FILE_UPLOAD_SERVER, "video", VideoCol_id,"hashtag","hashtag_chat");
                		centralbox.setVisibility(View.VISIBLE);
                		videoselected.setVisibility(View.VISIBLE);
                		imageselected.setVisibility(View.GONE);
                		audiolayout.setVisibility(View.GONE);
                		seteverythingnotpressible();
                	}
                }
            } 
    }
    
    /**
     * Rebuilds an attachment's local path from its type and col_id, using the same folders and
     * names as onActivityResult, the recorder and uploadUserPhoto. type must be image, audio,
     * recording or video; any other value leaves myDir null and the exists() call fails. For
     * example, ("recording", "7") gives <external root>/SMSAll/HASHTAG/SMSAll_Audio/Audio-7.3gp.
     * The folder is created if it is missing.
     */
    public String getfilepath(String type,String col_id) {
    	String root = Environment.getExternalStorageDirectory().toString() ;
        File myDir=null;
        if(type.equals("image")){
        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");    
        } else if(type.equals("audio")||type.equals("recording")){
        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Audio");
        } else if(type.equals("video")){
        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Video");
        }
        if(!myDir.exists()) {
        	myDir.mkdirs();	
        }
        String fname="";
        if(type.equals("image")){
        	 fname = "Image-"+col_id+".jpg";
        }else if(type.equals("recording")){
        	 fname = "Audio-"+col_id+".3gp";
        }else if(type.equals("audio")){
        	 fname = "Audio-"+col_id+".mp3";
        }else if(type.equals("video")){
        	 fname = "Video-"+col_id+".3gp";
        }
        File file = new File (myDir, fname);
        Log.v("file to upload", file.getAbsolutePath());
        return file.getAbsolutePath();
    }
    /**
     * Posts the attachment file as multipart form data to UploadUrl and returns once the sending
     * thread has started, not when the upload ends. It returns true if the request was built and
     * false if building it threw. The folder is chosen only for msg_type hashtag_chat, which every
     * call in this class passes.
     */
    public boolean uploadUserPhoto(String UploadUrl,String type,String col_id,String toRosterId,String msg_type) {
        String root = Environment.getExternalStorageDirectory().toString() ;
        File myDir=null;
        if(msg_type.equals("hashtag_chat")){
	        if(type.equals("image")){
	        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Image");    
	        } else if(type.equals("audio")||type.equals("recording")){
	        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Audio");
	        } else if(type.equals("video")){
	        	myDir = new File(root + "/SMSAll/HASHTAG/SMSAll_Video");
	        }
	        if(!myDir.exists()) {
	        	myDir.mkdirs();	
	        }
        }
        String fname="";
        if(type.equals("image")){
        	 fname = "Image-"+col_id+".jpg";
        }else if(type.equals("recording")){
        	 fname = "Audio-"+col_id+".3gp";
        }else if(type.equals("audio")){
        	 fname = "Audio-"+col_id+".mp3";
        }else if(type.equals("video")){
        	 fname = "Video-"+col_id+".3gp";
        }
        File file = new File (myDir, fname);
        Log.v("file to upload", file.getAbsolutePath());
		try {
			// The dialog is shown on the caller's thread before the request starts. The response
			// handler or a failure closes it.
			progressDialog = MyProgressDialog.show(New_Hashtag_Activity.this,"Uploading...",""); 
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(true);
			final HttpPost httppost = new HttpPost(UploadUrl);
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			multipartEntity.addPart("roster_id", new StringBody(toRosterId));
			multipartEntity.addPart("type", new StringBody(type));
			multipartEntity.addPart("col_id", new StringBody(col_id));
			
			
			// The file part's name repeats type and col_id, for example image-12_1500.jpg,
			// alongside the plain roster_id, type and col_id fields.
			if(type.equals("image")){
				multipartEntity.addPart(type+"-"+col_id+".jpg", new FileBody(file));
			}else if(type.equals("recording")){
				multipartEntity.addPart(type+"-"+col_id+".3gp", new FileBody(file));
			}else if(type.equals("audio")){
				multipartEntity.addPart(type+"-"+col_id+".mp3", new FileBody(file));
			}else if(type.equals("video")){
				multipartEntity.addPart(type+"-"+col_id+".3gp", new FileBody(file));
			}
			httppost.setEntity(multipartEntity);
			Thread uploadThread =new Thread(new Runnable() {
				@Override
				public void run() {
						DefaultHttpClient mHttpClient = new DefaultHttpClient(params);
					try 
					{
						// execute passes the response to PhotoUploadResponseHandler on this same
						// background thread.
						mHttpClient.execute(httppost, new PhotoUploadResponseHandler());
					}catch (ClientProtocolException e) {
						e.printStackTrace();
						// A transport failure clears uploadingcheck, so confirm stops waiting for
						// uploadInfo.
						uploadingcheck = false;
						if(progressDialog.isShowing())
							progressDialog.dismiss();
					} catch (IOException e) {
						Log.e("File sending exception",e.getLocalizedMessage(), e);
						e.printStackTrace();
						uploadingcheck = false;
						if(progressDialog.isShowing())
							progressDialog.dismiss();
					}
				}
			});
			uploadThread.start();
			return true;
		} catch (Exception e) {
			Log.e("File sending exception",e.getLocalizedMessage(), e);
			uploadingcheck = false;
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			return false;
		}
    }
    
	/**
	 * Runs on the upload thread. It reads roster_id, type, col_id and url from the server's JSON.
	 * If the answer still matches the pending attachment, it stores path, type and col_id as
	 * uploadInfo. A response that does not parse clears uploadingcheck.
	 */
	private class PhotoUploadResponseHandler implements ResponseHandler<Object> {

		@Override
		public Object handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			HttpEntity r_entity = response.getEntity();
			String responseString = EntityUtils.toString(r_entity);
			Log.d("UPLOAD RESPONSE", responseString);
			
			try {
				// Removing every bracket lets a response such as [{...}] parse as a single object.
				responseString = responseString.replace("[", "");
				responseString = responseString.replace("]", "");
				JSONObject mActivityJSON = new JSONObject(responseString);
				String roster_id = mActivityJSON.getString("roster_id");
				String type = mActivityJSON.getString("type");
				String col_id = mActivityJSON.getString("col_id");
				String path = mActivityJSON.getString("url");
				// An upload discarded with the cross, or one whose row is no longer the picked
				// attachment (inbox), attaches nothing. The lock keeps the cross from running
				// between this check and uploadInfo being set.
				synchronized (New_Hashtag_Activity.this) {
				// Audio, recording and video ids contain no underscore, so they are compared
				// whole; for an image only the row id before the underscore is compared.
				if(!uploadingcheck || !col_id.split("_")[0].equals(inbox.get_id()))
					return null;
				if(type.equals("image"))
				{
	    			   String root = Environment.getExternalStorageDirectory().toString() ;
	                   File myImg = new File(root + "/SMSAll/HASHTAG/SMSAll_Image/Image-"+col_id+".jpg");
	                   Bitmap unscaledBitmap = ScalingUtilities.decodeResource(myImg.getAbsolutePath(), ScalingUtilities.ScalingLogic.FIT);
	                   Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, 80, 80, ScalingUtilities.ScalingLogic.FIT);
	                   Log.v("width", scaledBitmap.getWidth()+"");
	                   ByteArrayOutputStream bos = new ByteArrayOutputStream();
	                   scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	                   byte[] array = bos.toByteArray();
	                   Log.v("width",array.length+"");
	                   String encode = Base64.encodeToString(array, Base64.DEFAULT);
	    			   
					// Both branches store the same three keys. path is the server's url, while
					// type and col_id are what getfilepath needs to find the local copy.
					uploadInfo = new JSONObject();
					try {
						uploadInfo.put("path", path);
						uploadInfo.put("type", type);
						uploadInfo.put("col_id", col_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					uploadInfo = new JSONObject();
					try {
						uploadInfo.put("path", path);
						uploadInfo.put("type", type);
						uploadInfo.put("col_id", col_id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				uploadingcheck = false;
			}
			return null;
		}
	}
    
	/**
	 * Enables the four attach buttons again so a new attachment can be picked or recorded.
	 */
	private void seteverythingpressable() {
		imageImageView.setEnabled(true);
		videoImageView.setEnabled(true);
		musicImageView.setEnabled(true);
		recordingImageView.setEnabled(true);
	}

	/**
	 * Called whenever an upload starts, so only one attachment can be pending at a time.
	 */
	private void seteverythingnotpressible() {
		imageImageView.setEnabled(false);
		videoImageView.setEnabled(false);
		musicImageView.setEnabled(false);
		recordingImageView.setEnabled(false);
	}
    
    /**
     * Loads a bitmap chosen by type, ignoring case. "emoticans" reads emoticons/<path> from the
     * assets, unscaled. "image" decodes the file at path through ScalingUtilities FIT, or scales
     * img to fit 600 by 800 when path is null. It returns null for any other type, for a missing
     * file, or for a null path with a null img.
     */
    private Bitmap getImage(String path,String type,Bitmap img)
    {
    	Bitmap scaledBitmap = null;
		if(type.equalsIgnoreCase("emoticans"))
		{
			AssetManager assetManager = getAssets();
    		InputStream in = null;
    		try {
    			in = assetManager.open("emoticons/"+path);
    		}catch (Exception e) {
    			e.printStackTrace();
    		}
			scaledBitmap = BitmapFactory.decodeStream(in, null, null);
		} else if(type.equalsIgnoreCase("image"))
		{
			if(path==null)
			{
				if(img!=null)
				scaledBitmap = ScalingUtilities.createScaledBitmap(img, 600, 800, ScalingUtilities.ScalingLogic.FIT);
			}
			else{
			File imgFile = new  File(path);
	    	if(imgFile!=null)
	    	{
	      		if(imgFile.exists())
	    		{
		    		scaledBitmap = ScalingUtilities.decodeResource(imgFile.getAbsolutePath(), ScalingUtilities.ScalingLogic.FIT);
					// Logs the bitmap's size in KB. For example, 4000 bytes per row times 750 rows
					// is 3000000 bytes, logged as 2929.
					int memUsageKb = (scaledBitmap.getRowBytes() * scaledBitmap.getHeight())/1024;
					Log.d("Memery used",""+memUsageKb);
	    		}
	    	}
	    	}
		}
		return scaledBitmap;
    }
      
    
    /**
     * Keeps the camera's target row across a restart, so the request code 0 branch can still query
     * it after the activity is recreated.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mCapturedImageURI", mCapturedImageURI);
	}

    /**
     * Reports the visible lifetime to analytics; activityStart here and activityStop in onStop
     * must stay paired.
     */
    @Override
	public void onStart() {
		super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Supplies the four icons of the attachment grid. getItem and getItemId return fixed values,
	 * and the grid's click handler uses only the position.
	 */
	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
        public ImageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        public int getCount() {
            return mThumbIds.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a 150 by 100 pixel cell once and keeps its ImageView in a ViewHolder tag, so a
         * recycled cell only swaps its drawable.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.categorycontent, null);
                convertView.setLayoutParams(new AbsListView.LayoutParams(150, 100));
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.categoryimage);        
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

        class ViewHolder{
            ImageView icon;
        }

        /**
         * The order matters: sendAttachments maps positions 0 to 3 to gallery, camera, audio and
         * video, matching these icons.
         */
        private Integer[] mThumbIds = {
        		R.drawable.gallery_attach, R.drawable.camera_attach, 
        		R.drawable.audio_attach, R.drawable.video_attach 
        };
    }
	/**
	 * Moves the seek bar to the player's position and reschedules itself every 10 ms. Once the
	 * position is within 10 ms of the end, the player is reset and dropped and the bar returns to
	 * 0. The removeCallbacks there cancels the tick just posted, which would otherwise run with mp
	 * null.
	 */
	Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
        	seekUpdation();
        }
        
        public void seekUpdation() {
        	songProgressBarActive.setProgress(mp.getCurrentPosition());
        	mHandler.postDelayed(mUpdateTimeTask, 10); 
        	if(mp.getCurrentPosition()>=mp.getDuration() - 10) {
        		mp.reset();
        		mp=null;
        		songProgressBarActive.setProgress(0);
        		mHandler.removeCallbacks(mUpdateTimeTask);
        	}
        }
    };

	/**
	 * Receives the answer to the post from APIClient, and enables confirm again whatever the
	 * outcome.
	 */
	public class PostHashTagMessageCallBack extends AsyncCallback{
		
		@Override
		public void onTaskCancelled() {

		}

		@Override
		public void onTaskComplete(String response) {
			confirmButton.setEnabled(true);
			Log.v("TAG", "HashTagPOSTMESSAGE Response: " + response);
			// With no answer, the attach buttons come back so the draft can be changed, and
			// nothing is relinked or opened.
			if (response == null) {
				seteverythingpressable();
				return;
			}
			try {
				JSONObject respJsonObject = new JSONObject(response);
				int status = respJsonObject.getInt("status");
				// Only these three statuses count as sent. Any other parsable status only enables
				// confirm again.
				if (status == 3102 || status == 0|| status==8001) {
					Toast.makeText(getApplicationContext(), Constants.message_sent, Toast.LENGTH_LONG).show();
					JSONObject dictionary  = respJsonObject.getJSONObject("dictionary");
					String ts = dictionary.getString("timestamp");
					Integer thumbsUpInt = respJsonObject.getInt("integer");
					String groupIdent = dictionary.getString("group_ident");
					String t_id = dictionary.getString("conversation_thread_id");
					String thumbsUpString = Integer.toString(thumbsUpInt);
					String groups="";
					String hashtagName  = "";
					if(groupIdent!=null) {
						// hashtagName is the part after the first underscore of group_ident, so
						// split[1] needs at least one underscore there.
						String[] split = groupIdent.split("_");
						if(split[1]!=null) {
							hashtagName=split[1];
						}
					}
					// Joins the idents of the selected groups with commas; for example, selecting
					// groups A and C gives "A,C".
					for(int i=0;i<pGroup.size();i++) {
						if(pGroup.get(i).isSelected()) {
							if(groups.equals("")) {
								groups=pGroup.get(i).getGroupIdent();
							} else {
								groups=groups+","+pGroup.get(i).getGroupIdent();
							}
						}
					}
					// groups is still the initial empty literal when nothing was selected, so no
					// share request is made in that case.
					if(groups!="") {
						Log.v("Groups who share with", groups);
						Log.v("Groups ident", groupIdent);
						new APIClient(New_Hashtag_Activity.this,New_Hashtag_Activity.this.getApplicationContext(),new PostHashTagShareHashtag()).
						doPostShareHashtag(groupIdent, groups, hashTagName);
				}
				String id = inbox.get_id();
				HashtagDataSource hashtag = new HashtagDataSource(getApplicationContext());
				hashtag.opendatabase();
				// Relinks the local row held in inbox to the server's group, as
				// "<group_ident>@muc.<host>" under the tag name.
				hashtag.changeIdent(id, groupIdent+"@muc."+MyService.HOST, hashtagName);
					// Opens the tag's wall with the server's timestamp, thread id and count.
					// finish follows so that back does not return to the sent draft.
					Intent i = new Intent(New_Hashtag_Activity.this,HashTagWallActivity.class);
					i.putExtra(Constants.INTENT_KEY_GROUP_NAME, hashTagName);
					i.putExtra("content", content);
					i.putExtra("ts", ts);
					i.putExtra("t_id", t_id);
					i.putExtra("group_ident", groupIdent);
					i.putExtra("thumgsUpString", thumbsUpString);
					startActivity(i);
					finish();
				}
			} catch (JSONException e) {
				// An unparsable answer enables the attach buttons again, as a missing answer does.
				seteverythingpressable();
				e.printStackTrace();
			}
		}
		@Override
		public void onPreExecute() {
		}
	}
	/**
	 * Handles the answer to the share request. Status 3102 or 0 shows a toast saying the groups
	 * were notified; anything else, and a null or unparsable answer, shows nothing.
	 */
	public class PostHashTagShareHashtag extends AsyncCallback{
		@Override
		public void onTaskCancelled() {
		}

		@Override
		public void onTaskComplete(String response) {
			if (response == null) return;
			try {
				JSONObject respJSON = new JSONObject(response);
				int status = respJSON.getInt("status");
				if (status == 3102 || status == 0) {
					Toast.makeText(getApplicationContext(), Constants.hash_friends_notified, Toast.LENGTH_LONG)
									.show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
		@Override
		public void onPreExecute() {
		}
	}
}
