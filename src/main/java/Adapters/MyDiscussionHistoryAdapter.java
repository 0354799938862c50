/*
 * Binds a hashtag chat's messages to list rows, choosing an image, audio, recording, video or
 * plain-text layout by each message's type. Messages enter through add, which fills a private
 * list; getCount, getItem and getView all read that list rather than the ArrayAdapter's own
 * storage. Each getView call looks up the row's child views into shared fields, sets text sizes
 * from preferences, wires click handlers for the chosen type and then styles the row by
 * getIdentifier. One MediaPlayer, one Handler and mUpdateTimeTask are shared by every audio row,
 * so one clip plays at a time while its seek bar refreshes every 10 ms. Taps on a profile picture
 * lead to report, star, follow and invite requests, whose server replies arrive in the three inner
 * callback classes, which read starIdent as set before the request.
 */
package Adapters;

import Classes.ChatMessage;
import Classes.PersonalGroup;
import Classes.TextSizes;

import DataBase.Inbox;
import DataBase.ReportContactsDataSource;
import DataBase.StarContactsDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.galmevio.smsall.APIClient;
import com.galmevio.smsall.AsyncCallback;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.GroupChatActivity;
import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.ImageViewer;
import com.galmevio.smsall.ProgressUtilities;
import com.galmevio.smsall.R;
import com.galmevio.smsall.TempAndPermanentImageDownloader;
import com.galmevio.smsall.util.MyService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The view fields are overwritten by every getView call, so they point into whichever row was
 * bound last. Listeners created in getView capture position rather than these fields. The audio
 * listeners also write songProgressBar, audiolength and audioPlaImageView, which mUpdateTimeTask
 * and the next tap then read.
 */
public class MyDiscussionHistoryAdapter extends ArrayAdapter<ChatMessage> {

	private TextView userName;
	private TextView message;
	private TextView fullName;
	private TextView timeStamp;
    private TextView myTimeStamp;
	/**
	 * A TextView despite the name; getView points it at the status label of the layout the message
	 * type selects and then writes the delivery status into it.
	 */
	private TextView statusImageView;
	private String TAG ="MYDiscussionHistoryAdapter";
	/**
	 * Filled only through add; getCount, getItem and getView index this list, so its order is the
	 * row order.
	 */
	private List<ChatMessage> chatMessageArrayList = new ArrayList<ChatMessage>();
	private LinearLayout imageInner;
	private LinearLayout videoInner;
	private LinearLayout audioInner;
	private ImageView imageShared;
	private ImageView audioPlaImageView;
	private ImageView videoimage;
	private TextView audiolength;
	private SeekBar songProgressBar;
	private ProgressUtilities utils;
	private VideoView videoPlayer;
	ListView gridView;
	HashtagGroupSelectAdapter groupSelectedAdapter;
	
	/**
	 * Recomputed on each invite-button tap: true when at least one entry in pGroup is marked
	 * selected.
	 */
	boolean groupSelected = false;
	/**
	 * Ident of the user last picked for report, star or follow. It is set just before the request
	 * so the callback can store it after the server replies. A later request started before that
	 * reply overwrites it.
	 */
	String starIdent="";
	/**
	 * Groups passed to the constructor; the invite dialog clears and toggles their selected flags
	 * in place, so the caller's objects change too.
	 */
	ArrayList<PersonalGroup> pGroup = new ArrayList<PersonalGroup>();
	
	private LinearLayout inner;
	private LinearLayout wrapper;
	private TextView progress;
	private List<Inbox> chatMessages = new ArrayList<Inbox>();
	private boolean emoticanscheck=false;
	/**
	 * Created on the thread that builds the adapter; mUpdateTimeTask reposts itself through it.
	 */
	private Handler mHandler = new Handler();
	int secondcount=0;
	/**
	 * The single player shared by all audio and recording rows; null means no clip is loaded, and
	 * a tap while it is null starts a new clip.
	 */
	MediaPlayer mp=null;
	LayoutInflater inflater=null;
	long minutecount;
	/**
	 * External storage root, prefixed to the local paths of images, thumbnails, audio and video
	 * files.
	 */
	public static String root=Environment.getExternalStorageDirectory().toString();
	private Context mContext; 
	private LinearLayout profileImagelayout;
	StarContactsDataSource starContacts;
	SharedPreferences mSharedPrefs;
	Activity activity;
	ImageDownloader downloader;
	String groupName;
	
	/**
	 * Used for rows whose getIdentifier is true; getView sets its margins in pixels on every call.
	 */
	LinearLayout.LayoutParams layoutParams;
	/**
	 * Used for rows whose getIdentifier is false; getView gives it right gravity.
	 */
	LinearLayout.LayoutParams layoutParams2;
	
	/**
	 * Fetches shared images for image rows, while downloader below fetches profile pictures.
	 */
	TempAndPermanentImageDownloader htagdownloader;
	TextSizes textsize;
	/**
	 * Both layout params start as wrap-content and are adjusted in getView. textViewResourceId
	 * goes only to the base class; rows are always inflated from listitem_hashtagchat.
	 */
	public MyDiscussionHistoryAdapter(Context context, int textViewResourceId, Activity activity,ArrayList<PersonalGroup> pGroup, String groupname) {
        super(context, textViewResourceId);
        mContext = context;
        starContacts = new StarContactsDataSource(context);
        mSharedPrefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        this.activity = activity;
        this.pGroup = pGroup;
        this.groupName = groupname;
        
        layoutParams = new LinearLayout.LayoutParams(
 		       LinearLayout.LayoutParams.WRAP_CONTENT,
 		       LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2 = new LinearLayout.LayoutParams(
 		       LinearLayout.LayoutParams.WRAP_CONTENT,
 		       LinearLayout.LayoutParams.WRAP_CONTENT);
        
        htagdownloader = new TempAndPermanentImageDownloader(context);
        downloader = new ImageDownloader(context);
	}

	/**
	 * Appends to both the private list and the base adapter, so the base adapter's usual change
	 * notification still runs while getCount reads the private list.
	 */
	@Override
	public void add(ChatMessage object) {
		chatMessageArrayList.add(object);
		super.add(object);
	}

	/**
	 * Counts the private list so it matches the indices getView and getItem use.
	 */
	@Override
	public int getCount() {
		return this.chatMessageArrayList.size();
	}

	@Override
	public ChatMessage getItem(int index) {
		return this.chatMessageArrayList.get(index);
	}
	/**
	 * Returns -1 when no message has been added.
	 */
	public int getLastItemIndex() {
		return chatMessageArrayList.size()-1;
	}

	/**
	 * Works in stages: view lookup, text sizes, the type-specific body, profile picture and its
	 * menu, then time stamp, status and left or right styling. Each type branch hides the other
	 * bodies, so a recycled row shows just one.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_hashtagchat, parent, false);
		}

		// Looked up on every call, recycled row or new, because these fields are shared by all
		// rows.
		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		inner = (LinearLayout) row.findViewById(R.id.inner);
		imageInner = (LinearLayout) row.findViewById(R.id.innerImageViewLayout);
		audioInner=(LinearLayout) row.findViewById(R.id.innerAudioViewLayout);
		videoInner=(LinearLayout) row.findViewById(R.id.innerVideoViewLayout);
		audioPlaImageView = (ImageView) row.findViewById(R.id.audioImageView);
		
		profileImagelayout = (LinearLayout) row.findViewById(R.id.dpRelativeLayout);
		message = (TextView) row.findViewById(R.id.comment);
		fullName =(TextView) row.findViewById(R.id.name);
		timeStamp =(TextView) row.findViewById(R.id.timestamp);
        myTimeStamp =(TextView) row.findViewById(R.id.myTimestamp);
		statusImageView=(TextView) row.findViewById(R.id.statusImageView);
		dpImageView = (ImageView) row.findViewById(R.id.dpImageView);
		
		
		//Text Size Setting
		if(!mSharedPrefs.getString("Selected_textsize", "").equalsIgnoreCase("")){
    		textsize=new TextSizes(mSharedPrefs.getString("Selected_textsize", null));
	    }else{
	    	textsize=new TextSizes("Medium");
	    }
		
		// Sizes are given in scaled pixels, so they follow the system font-scale setting.
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getMessagesize());
		fullName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getSendersize());
		timeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getTssize());
		myTimeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getTssize());
		
        // The name view may have been hidden by a previous use of this recycled row.
        fullName.setVisibility(View.VISIBLE);
		// Cleared before the branches because the text branch appends piece by piece; without it a
		// recycled row would keep the previous message's text.
		message.setText("");
		// The branch is picked by the case-insensitive equalsIgnoreCase test; a null type would
		// throw here.
		if (!(chatMessageArrayList.get(position).get_message_type()=="") && chatMessageArrayList.get(position).get_message_type().equalsIgnoreCase("image")) {
			userName =(TextView) row.findViewById(R.id.name);
			userName.setText(chatMessageArrayList.get(position).getFrom());
			// Shows the sender name only when getIdentifier is true, the same flag that later
			// chooses left alignment.
			userName.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.VISIBLE:View.GONE);
			timeStamp =(TextView) row.findViewById(R.id.timestamp);
            myTimeStamp =(TextView) row.findViewById(R.id.myTimestamp);
			// The image layout has its own status label, so the status text set near the end of
			// getView lands here.
			statusImageView=(TextView) row.findViewById(R.id.imgstatusImageView);
			progress=(TextView) row.findViewById(R.id.progressTextView);
			inner.setVisibility(View.GONE);
			audioInner.setVisibility(View.GONE);
			videoInner.setVisibility(View.GONE);
			imageInner.setVisibility(View.VISIBLE);
			chatMessageArrayList.get(position).getStringTimeStamp().equals("");
			// The intent carries the message as path_from_download and a local path built as
			// Image-<id>_<stamp>.jpg, using the string stamp when it is non-empty and the numeric
			// stamp otherwise. Example: id 42, empty string stamp, numeric stamp 1700 gives
			// .../SMSAll_Image/Image-42_1700.jpg and col_id "42_1700".
			imageInner.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						if(chatMessageArrayList.get(position).getMessage()!=null){
							Intent fullScreenIntent=new Intent(v.getContext(), ImageViewer.class);
							fullScreenIntent.putExtra("path_from_download",chatMessageArrayList.get(position).getMessage());
							
							
							fullScreenIntent.putExtra("from", "hash_chat");
							
							if(!chatMessageArrayList.get(position).getStringTimeStamp().equals("")){
								String imgpath=root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getStringTimeStamp()+".jpg";
								fullScreenIntent.putExtra("img", imgpath);
								fullScreenIntent.putExtra("col_id", chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getStringTimeStamp());
							} else {
								String imgpath=root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getTimeStamp()+".jpg";
								fullScreenIntent.putExtra("img", imgpath);
								fullScreenIntent.putExtra("col_id", chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getTimeStamp());
							}
							// NEW_TASK is set because startActivity is called on mContext, which
							// need not be an Activity.
							fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(fullScreenIntent);
						} else {
							Intent fullScreenIntent=new Intent(v.getContext(), ImageViewer.class);
							fullScreenIntent.putExtra("path_from_download",chatMessageArrayList.get(position).getMessage());
							
							
							fullScreenIntent.putExtra("from", "hash_chat");
							
							if(!chatMessageArrayList.get(position).getStringTimeStamp().equals("")){
								String imgpath=root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getStringTimeStamp()+".jpg";
								fullScreenIntent.putExtra("img", imgpath);
								fullScreenIntent.putExtra("col_id", chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getStringTimeStamp());
							} else {
								String imgpath=root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getTimeStamp()+".jpg";
								fullScreenIntent.putExtra("img", imgpath);
								fullScreenIntent.putExtra("col_id", chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getTimeStamp());
							}
							fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(fullScreenIntent);
						}
					}								
				});
			imageShared= (ImageView) row.findViewById(R.id.imgImageView);
			// A non-empty message is taken as the image source and handed to the downloader;
			// otherwise the bitmap is read from local storage.
			if (chatMessageArrayList.get(position).getMessage() != null && !chatMessageArrayList.get(position).getMessage().equals("")) {
				htagdownloader.download(chatMessageArrayList.get(position).getMessage(), imageShared);
			}else{
				Bitmap bm;
				if (chatMessageArrayList.get(position).getMessage() != null && !chatMessageArrayList.get(position).getMessage().equals("")) {
					bm = BitmapFactory.decodeFile(root+"/SMSAll/HASHTAG/SMSAll_Thumb_Images/Image-"+chatMessageArrayList.get(position).get_id()+".jpg");
				}else if(new File(root+"/SMSAll/HASHTAG/SMSAll_Thumb_Images/Image-"+chatMessageArrayList.get(position).get_id()+".jpg").exists()){
					bm = BitmapFactory.decodeFile(root+"/SMSAll/HASHTAG/SMSAll_Thumb_Images/Image-"+chatMessageArrayList.get(position).get_id()+".jpg");
				}else{
					bm = BitmapFactory.decodeFile(root+"/SMSAll/HASHTAG/SMSAll_Image/Image-"+chatMessageArrayList.get(position).get_id()+"_"+chatMessageArrayList.get(position).getTimeStamp()+".jpg");
				}
				imageShared.setImageBitmap(bm);
			}
		} else {
			// Audio and recording rows share one layout and the shared player; they differ in the
			// local fallback extension, .mp3 here and .3gp for recordings.
			if (!(chatMessageArrayList.get(position).get_message_type()=="") && chatMessageArrayList.get(position).get_message_type().equalsIgnoreCase("audio")) {
				Log.v("In","audio");
				userName =(TextView) row.findViewById(R.id.name);
				userName.setText(chatMessageArrayList.get(position).getFrom());
				userName.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.VISIBLE:View.GONE);
				timeStamp =(TextView) row.findViewById(R.id.timestamp);
                myTimeStamp =(TextView) row.findViewById(R.id.myTimestamp);
				statusImageView=(TextView) row.findViewById(R.id.audiostatusImageView);
				inner.setVisibility(View.GONE);
				imageInner.setVisibility(View.GONE);
				videoInner.setVisibility(View.GONE);
				audioInner.setVisibility(View.VISIBLE);
				// Three cases: with no player loaded, this row's clip starts; a tap on the row
				// that owns the player toggles pause and play; a tap on another row stops and
				// releases the old player and starts this row's clip.
				audioInner.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Looked up inside the tapped view, so the icon changed is the one in this
						// row.
						audioPlaImageView = (ImageView) v.findViewById(R.id.audioImageView);
						if(mp==null){
							mp=new MediaPlayer();
							songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
							songProgressBar.setClickable(false);
							
							// The tapped row stays unclickable until buffering reports 100 percent.
							v.setEnabled(false);
							audiolength = (TextView) v.findViewById(R.id.audiolength);
							// Local fallback used when the message is empty; for example id 7
							// gives .../SMSAll_Audio/Audio-7.mp3.
							String audioPath=root+"/SMSAll/HASHTAG/SMSAll_Audio/Audio-"+chatMessageArrayList.get(position).get_id()+".mp3";
							songProgressBar.setVisibility(View.VISIBLE);
							
							 // Drops any pending seek-bar update before the new clip is set up.
							 mHandler.removeCallbacks(mUpdateTimeTask);
							try {
								// Recorded before loading, so the next tap can tell whether it
								// hits the row that owns the player.
								rowOfplayerPlayed = position;
								if(chatMessageArrayList.get(position).getMessage()!=null && !(chatMessageArrayList.get(position).getMessage().equals("")))
								{
									// A non-empty message is used directly as the data source; the
									// local file is only the fallback.
									mp.setDataSource(chatMessageArrayList.get(position).getMessage());
								}else{
									mp.setDataSource(audioPath);
								}
								// prepare() is synchronous, so getDuration below is valid once it
								// returns. A source that cannot be loaded releases the player.
								mp.prepare();
								mp.start();
								mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
									
									@Override
									public void onBufferingUpdate(MediaPlayer mp, int percent) {
										if (percent >= 100) {
											v.setEnabled(true);
										}
									}
								});
								
								// Formats the duration as hours, minutes and seconds, each part
								// being the remainder after the larger unit. Example: 3,725,000 ms
								// gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds,
								// shown as 01:02:05.
								String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()), TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
								        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())), 
								        TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
								        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration())));
								audiolength.setText(hms);
								// The seek bar works in milliseconds, so mUpdateTimeTask can pass
								// getCurrentPosition to it directly.
								songProgressBar.setMax(mp.getDuration());
								songProgressBar.setProgress(0);
								// Runs the first update now; the task then reposts itself until
								// playback ends.
								mUpdateTimeTask.run();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								mp.release();
								mp=null;
								v.setEnabled(true);
							}
						} else {
							// mUpdateTimeTask is not removed on pause, so it keeps posting every
							// 10 ms while the clip is paused.
							if(rowOfplayerPlayed == position){
								if (mp.isPlaying()) {
									mp.pause();
									audioPlaImageView.setBackgroundResource(R.drawable.play_audio);
								} else{
									mp.start();
								}
							}else{
									// The icon reset applies to the tapped row's view. The old
									// clip is stopped and released before a new player is built
									// for this row.
									audioPlaImageView.setBackgroundResource(R.drawable.play_audio);
									mp.stop();
									mp.release();
									mp=new MediaPlayer();
									songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
									String audioPath=root+"/SMSAll/HASHTAG/SMSAll_Audio/Audio-"+chatMessageArrayList.get(position).get_id()+".mp3";
									
									songProgressBar.setVisibility(View.VISIBLE);
									 mHandler.removeCallbacks(mUpdateTimeTask);
									try {
										rowOfplayerPlayed = position;
										if(chatMessageArrayList.get(position).getMessage()!=null && !(chatMessageArrayList.get(position).getMessage().equals("")))
										{
											mp.setDataSource(chatMessageArrayList.get(position).getMessage());
										}else{
											mp.setDataSource(audioPath);
										}
										// This path sets no buffering listener and no duration
										// text, so audiolength keeps whatever the earlier start
										// wrote.
										mp.prepare();
										mp.start();
										songProgressBar.setMax(mp.getDuration());
										songProgressBar.setProgress(0);
										mUpdateTimeTask.run();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
										mp.release();
										mp=null;
									}
								
							}
						}
					}});
			} else if (!(chatMessageArrayList.get(position).get_message_type()=="") && chatMessageArrayList.get(position).get_message_type().equalsIgnoreCase("recording")) {
				Log.v("In","recording");
				userName =(TextView) row.findViewById(R.id.name);
				userName.setText(chatMessageArrayList.get(position).getFrom());
				userName.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.VISIBLE:View.GONE);
				timeStamp =(TextView) row.findViewById(R.id.timestamp);
                myTimeStamp =(TextView) row.findViewById(R.id.myTimestamp);
				statusImageView=(TextView) row.findViewById(R.id.audiostatusImageView);
				inner.setVisibility(View.GONE);
				imageInner.setVisibility(View.GONE);
				videoInner.setVisibility(View.GONE);
				audioInner.setVisibility(View.VISIBLE);
				audioInner.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						if(mp==null){
							Log.v("","I am in recording");
							mp=new MediaPlayer();
							songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
							
							audiolength = (TextView) v.findViewById(R.id.audiolength);
							// Fallback for an empty message, for example id 7 gives
							// .../SMSAll_Audio/Audio-7.3gp.
							String audioPath=root+"/SMSAll/HASHTAG/SMSAll_Audio/Audio-"+chatMessageArrayList.get(position).get_id()+".3gp";
							Log.v("position",position+chatMessageArrayList.get(position).getMessage());
							songProgressBar.setVisibility(View.VISIBLE);
							v.setEnabled(false);
							 mHandler.removeCallbacks(mUpdateTimeTask);
							try {
								rowOfplayerPlayed = position;
								if(chatMessageArrayList.get(position).getMessage()!=null && !(chatMessageArrayList.get(position).getMessage().equals("")))
									mp.setDataSource(chatMessageArrayList.get(position).getMessage());
								else{
									mp.setDataSource(audioPath);
								}
								mp.prepare();
								mp.start();
								mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
									
									@Override
									public void onBufferingUpdate(MediaPlayer mp, int percent) {
										if (percent >= 100) {
											v.setEnabled(true);
										}
									}
								});
								String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()), TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
								        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())), 
								        TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
								        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration())));
								audiolength.setText(hms);
								songProgressBar.setMax(mp.getDuration());
								songProgressBar.setProgress(0);
								mUpdateTimeTask.run();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
								mp.release();
								mp=null;
								v.setEnabled(true);
							}
						} else {
							if(rowOfplayerPlayed == position){
								Log.v("","I am in recording1");
								if (mp.isPlaying()) {
									mp.pause();
								} else{
									mp.start();
								}
							}else{
								   Log.v("","I am in recording2");
									 // Here the pending update is removed before the old player is
									 // stopped, so the task cannot read mp while it is being
									 // released.
									 mHandler.removeCallbacks(mUpdateTimeTask);
									mp.stop();
									mp.release();
									mp=new MediaPlayer();
									songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
									String audioPath=root+"/SMSAll/HASHTAG/SMSAll_Audio/Audio-"+chatMessageArrayList.get(position).get_id()+".3gp";
									songProgressBar.setVisibility(View.VISIBLE);
									try {
										rowOfplayerPlayed = position;
										if(chatMessageArrayList.get(position).getMessage()!=null && !(chatMessageArrayList.get(position).getMessage().equals("")))
											mp.setDataSource(chatMessageArrayList.get(position).getMessage());
										else{
											mp.setDataSource(audioPath);
										}
										mp.prepare();
										mp.start();
										
										songProgressBar.setMax(mp.getDuration());
										songProgressBar.setProgress(0);
										mUpdateTimeTask.run();
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (SecurityException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
										mp.release();
										mp=null;
									}
								
							}
						}
					}});
			} else {
				// Video rows do not hide the name by getIdentifier, so it stays visible as set
				// before the branches.
				if (!(chatMessageArrayList.get(position).get_message_type()=="") && chatMessageArrayList.get(position).get_message_type().equalsIgnoreCase("video")) {
					userName =(TextView) row.findViewById(R.id.name);
					userName.setText(chatMessageArrayList.get(position).getFrom());
					timeStamp =(TextView) row.findViewById(R.id.timestamp);
                    myTimeStamp =(TextView) row.findViewById(R.id.myTimestamp);
					statusImageView=(TextView) row.findViewById(R.id.videostatusImageView);
					inner.setVisibility(View.GONE);
					imageInner.setVisibility(View.GONE);
					audioInner.setVisibility(View.GONE);
					videoInner.setVisibility(View.VISIBLE);
					// Only the local file Video-<id>.3gp is opened; the message text is not used
					// as a source. It is final so the click listener can capture it.
					final String videoPath=root+"/SMSAll/HASHTAG/SMSAll_Video/Video-"+chatMessageArrayList.get(position).get_id()+".3gp";
					videoimage= (ImageView) row.findViewById(R.id.videoImageView);
					videoInner.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							
							// The intent asks any installed app to view the file, typed by
							// getMimeType.
							Intent fullScreenIntent = getVideoIntent(videoPath);
							fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(fullScreenIntent);
						}});
				} else {
					inner.setVisibility(View.VISIBLE);
					audioInner.setVisibility(View.GONE);
					imageInner.setVisibility(View.GONE);
					videoInner.setVisibility(View.GONE);
					// A one-option dialog copies the message text. Returning false leaves the long
					// press unconsumed, so a normal click can still follow it.
					inner.setOnLongClickListener(new View.OnLongClickListener() {
					    public boolean onLongClick(View v) {
					    	final CharSequence[] items = {"Copy"};
					        AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
					        builder.setTitle("Options");
					        builder.setItems(items, new DialogInterface.OnClickListener() {
					    	    public void onClick(DialogInterface dialog, int item) {
					    	        if(items[item].equals("Copy"))
					    	        {
					    	        	// The older android.text.ClipboardManager takes plain text
					    	        	// through setText.
					    	        	ClipboardManager clipboard = (android.text.ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
										clipboard.setText(chatMessageArrayList.get(position).getMessage().toString());

					    	        }
					    	    }
					    	});
					        AlertDialog alert = builder.create();
					        alert.show();
					        alert.setCancelable(true);
					        return false;
					    }
					});
					// Replaces "<*N.png*>" tokens with emoticon images, other characters are appended as text
					char messagearray[] = chatMessageArrayList.get(position).getMessage().toCharArray();

					// Index just before the next character to copy: getStringfromChars copies from
					// startpoint+1 through ma, so -1 starts at index 0.
					int startpoint = -1;
					for(int ma=0;ma<messagearray.length;ma++){

						// A token needs at least nine characters from '<' on, the length of a
						// one-digit token such as <*5.png*>; a '<' nearer the end is copied as
						// plain text.
						if('<'==messagearray[ma] && messagearray.length - ma > 8){
							if('*'==messagearray[ma+1]){

								// Accepts a one-digit code with '.' at ma+3, or a two-digit code
								// with '.' at ma+4 and 'p' at ma+5.
								if('.'==messagearray[ma+3] || ('.'==messagearray[ma+4] && ('p'==messagearray[ma+4] || 'p'==messagearray[ma+5]))){
									// For <*12.png*>, i is 1 and i2 is 2, which combine to 12. For
									// <*5.png*>, i2 is the numeric value of '.', which is -1, so i
									// stays 5.
									int i = Character.getNumericValue(messagearray[ma+2]);
									int i2 = Character.getNumericValue(messagearray[ma+3]);
									if(i2>=0 && i2<=72){
										char c = Character.forDigit(i, 10);
										char d = Character.forDigit(i2, 10);
										i = Integer.parseInt(c+""+d);
									}

									// Codes 1 to 72 are accepted, and the token must also occur
									// exactly in the message, otherwise no image is added.
									if(i>0 && i<=72){
										StringTokenizer st;
										if(chatMessageArrayList.get(position).getMessage().contains("<*"+i+".png*>")){
											st = new StringTokenizer(i+".png",".");

											// The tokenizer yields the number before ".png", so
											// the array index is the code minus one; code 12 uses
											// emoticons[11].
											Drawable d=new BitmapDrawable(mContext.getResources(), GroupChatActivity.emoticons[Integer.parseInt(st.nextToken())-1]);
											d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
											SpannableStringBuilder builder = new SpannableStringBuilder();
											int start = builder.length();
											// A single space carries the ImageSpan, so each
											// emoticon takes one character in the text view.
											builder.append(" ");
											builder.setSpan(new ImageSpan(d), start, builder.length(), Spanned.SPAN_COMPOSING);
											message.append(builder);
											// startpoint moves to the closing '>' so the next copy
											// begins right after the token: ma+8 for a one-digit
											// code, ma+9 for two digits.
											if(i>=10)
												startpoint= ma+9;
											else
												startpoint= ma+8;
										}
										// Skips the rest of the token; with the loop's own ma++,
										// the next index is just past '>'. If the token was not
										// found in the message, startpoint is unchanged and the
										// skipped characters are appended with the next plain
										// character.
										if(i>=10)
											ma+=9;
										else
											ma+=8;

									}
								}
							}
						}else{
							// Appends every character from startpoint+1 through ma: normally just
							// messagearray[ma], but after a '<' that did not match, the skipped
							// characters come along too.
							message.append(getStringfromChars(messagearray, startpoint, ma));
							startpoint = ma;
						}

					}

				}


			}

		}
		
		// Only the part before '@' names the profile picture; an ident with no '@' is used whole.
		String[] identtodownloadfrom = chatMessageArrayList.get(position).getFromIdent().toString().split("@");
		
		try {
			// Fetches <ident>.png from the server's dps folder into the row's picture view; an
			// interrupt is only logged.
			downloader.download("http://www.chat.example/dps/"+identtodownloadfrom[0]+".png", dpImageView);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Same view as userName, so this also fills the name for text rows, which set no name in
		// their branch.
		fullName.setText(chatMessageArrayList.get(position).getFrom());
		
		// The ident "self" marks the user's own message, which gets a toast and no menu.
		dpImageView.setOnClickListener(new View.OnClickListener() {
											
				@Override
				public void onClick(View v) {
					
					Log.v(TAG,"Constants Ident: "+mSharedPrefs.getString("ident", null));
					Log.v(TAG,"Selected Ident: "+chatMessageArrayList.get(position).getFromIdent());
					
					if(!chatMessageArrayList.get(position).getFromIdent().equalsIgnoreCase("self")){
											
						// The choice is matched by comparing the label with a freshly built
						// string, not by index, so these labels and the comparisons below must
						// change together.
						final CharSequence[] items = {"INVITE "+chatMessageArrayList.get(position).getFrom(),"STAR "+chatMessageArrayList.get(position).getFrom(),"REPORT "+chatMessageArrayList.get(position).getFrom(),"FOLLOW "+chatMessageArrayList.get(position).getFrom()};
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
						builder.setTitle("Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								Toast.makeText(mContext, items[item], Toast.LENGTH_SHORT).show();
								if(items[item].equals("REPORT "+chatMessageArrayList.get(position).getFrom())){
									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									    	
									    	
									    	// The online check runs before the button is read, so
									    	// when offline both Yes and No show the network error.
									    	if(!Constants.isOnline(mContext)){
												Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
											}else{
												switch (which){
												    case DialogInterface.BUTTON_POSITIVE:
												    	// Reports the full ident, '@' part included. The
												    	// callback records starIdent.
												    	starIdent = chatMessageArrayList.get(position).getFromIdent();
												    	// Report sends the full ident including the '@'
												    	// part, unlike like and follow below.
												    	new APIClient(activity,mContext, new PutReportContactCallback()).doPutReportContact(chatMessageArrayList.get(position).getFromIdent());
												    	dialog.dismiss();
												        break;
												    case DialogInterface.BUTTON_NEGATIVE:
												        dialog.dismiss();
												        break;
												}
											}
									    }
									};
									AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
									builder.setMessage("Do you really want to report "+chatMessageArrayList.get(position).getFrom()+"?").setPositiveButton("Yes", dialogClickListener)
									    .setNegativeButton("No", dialogClickListener).show();
								}
								else if(items[item].equals("STAR "+chatMessageArrayList.get(position).getFrom())){
									
									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									        
									    	if(!Constants.isOnline(mContext)){
												Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
											}else{
												switch (which){
												    case DialogInterface.BUTTON_POSITIVE:
												    	Log.v("You liking: ",chatMessageArrayList.get(position).getFromIdent());
												    	//Add the contact to star..
												    	starIdent = chatMessageArrayList.get(position).getFromIdent();
												    	// Like sends only the part before '@', while
												    	// starIdent keeps the full ident for the local star
												    	// table.
												    	String[] identtodownloadfrom = starIdent.split("@");
												    	
												    	new APIClient(activity,mContext, new PutLikeContactCallback()).doPutLikeContact(identtodownloadfrom[0],"like");
												    	
												    	dialog.dismiss();
												        break;
	
												    case DialogInterface.BUTTON_NEGATIVE:
												        dialog.dismiss();
												        break;
												}
											}
									    }
									};

									AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
									builder.setMessage("By following this user you will receive notifications whenever this user posts something on hashtags?").setPositiveButton("Yes", dialogClickListener)
									    .setNegativeButton("No", dialogClickListener).show();
									
									
								}
								else if(items[item].equals("FOLLOW "+chatMessageArrayList.get(position).getFrom())){
									
									DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
									    @Override
									    public void onClick(DialogInterface dialog, int which) {
									        
									    	if(!Constants.isOnline(mContext)){
												Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
											}else{
												switch (which){
												    case DialogInterface.BUTTON_POSITIVE:
												    	Log.v("You follow: ",chatMessageArrayList.get(position).getFromIdent());
												    	starIdent = chatMessageArrayList.get(position).getFromIdent();
												    	String[] identtodownloadfrom = starIdent.split("@");
												    	
												    	// Follow reuses PutLikeContactCallback, so a
												    	// successful follow also stores starIdent in the
												    	// star table.
												    	new APIClient(activity,mContext, new PutLikeContactCallback()).doPutLikeContact(identtodownloadfrom[0],"follow");
												    	
												    	dialog.dismiss();
												        break;
	
												    case DialogInterface.BUTTON_NEGATIVE:
												        dialog.dismiss();
												        break;
												}
											}
									    }
									};

									AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
									builder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
									    .setNegativeButton("No", dialogClickListener).show();
									
									
								}
								else if(items[item].equals("INVITE "+chatMessageArrayList.get(position).getFrom())){
									
									if(!Constants.isOnline(mContext)) {
										Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
									}else{
										Log.v("","From Ident: "+chatMessageArrayList.get(position).getFromIdent());
										
										// A title-less custom dialog listing personal groups, with
										// a confirm image acting as the invite button.
										final Dialog invite_dialog=new Dialog(v.getRootView().getContext());
										invite_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
										invite_dialog.setContentView(R.layout.invite_to_group_dialog);
										invite_dialog.setCancelable(true);
										
										TextView headerTextView=(TextView) invite_dialog.findViewById(R.id.headerTextView);
										headerTextView.setText("Invite "+chatMessageArrayList.get(position).getFrom()+" to your personal group");
										
										final ImageView inviteButton=(ImageView) invite_dialog.findViewById(R.id.confirmButton);
										
										// Every group is unselected before the dialog opens, so
										// choices from a previous dialog do not carry over.
										for(int pvalue=0;pvalue<pGroup.size();pvalue++){
											pGroup.get(pvalue).setSelected(false);
										}
										
										groupSelectedAdapter = new HashtagGroupSelectAdapter(mContext,
												activity, pGroup);
				
										gridView = (ListView) invite_dialog.findViewById(R.id.gridView1);
										gridView.setAdapter(groupSelectedAdapter);
										// Each tap toggles one group's flag and redraws the list;
										// taps while offline change nothing.
										gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
											@Override
											public void onItemClick(AdapterView<?> arg0,
													View arg1, int arg2, long arg3) {
												if(!Constants.isOnline(mContext)) {
													Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
												}else{
													if(pGroup.get(arg2).isSelected()){
														pGroup.get(arg2).setSelected(false);
													}else{
														pGroup.get(arg2).setSelected(true);
													}
													groupSelectedAdapter.notifyDataSetChanged();
												}
											}
										});
										
										inviteButton.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View arg0) {
												
												if(!Constants.isOnline(mContext)) {
													Toast.makeText(mContext, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
												}else{
													groupSelected = false;
													
													// Scans every group rather than stopping at the
													// first hit; the result only gates whether any
													// invite is tried.
													for (int i =0; i < pGroup.size(); i++) {
														if(pGroup.get(i).isSelected()){
															groupSelected = true;
														}
													}
													if(groupSelected){
														if(chatMessageArrayList.get(position).getFromIdent().equalsIgnoreCase("self")){
															invite_dialog.dismiss();
														}else{
															Log.v("abc",mSharedPrefs.getString("ident", null));
															for (int i =0; i < pGroup.size(); i++) {
																Log.v("abc",pGroup.get(i).isSelected()+"");
																Log.v("abc",pGroup.get(i).getOwnerIdent());
																Log.v("abc",MyService.MY_Ident);
																// Invites go only to selected groups whose owner
																// ident matches the stored "ident" preference, one
																// request per group, each carrying this adapter's
																// groupName. Selected groups owned by others are
																// skipped without a message.
																if((pGroup.get(i).isSelected()) && (pGroup.get(i).getOwnerIdent().equalsIgnoreCase(mSharedPrefs.getString("ident", null)))){
																	
																	new APIClient(activity,mContext, new PutInviteContactsCallbacks()).
																		doPutInvitePrivateGroupContacts(pGroup.get(i).getGroupName(), 
																				chatMessageArrayList.get(position).getFromIdent(),groupName);
																}
															}
															invite_dialog.dismiss();
														}
													}else 
														Toast.makeText(mContext, "Please Select a Group", Toast.LENGTH_LONG).show();
												}
											}
										});
									
										invite_dialog.show();
									}
								}
							    
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						Toast.makeText(mContext, "No Actions are there for your own message :)", Toast.LENGTH_LONG).show();
					}
				}
			});		
		
		// The current time is the reference point for the relative label.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();

		Long timestamplatest = cal.getTimeInMillis();
		String result = "";
		int ts = chatMessageArrayList.get(position).getTimeStamp();
		// A numeric stamp of 0 means the string stamp is shown exactly as stored.
		if(ts==0){
			result=chatMessageArrayList.get(position).getStringTimeStamp();
		}else{
			 
			// Converts seconds to milliseconds through a string and a Double; for example
			// 1,700,000,000 s becomes 1,700,000,000,000 ms.
			String tsString = Integer.toString(ts);
			Double unixTime = Double.valueOf(tsString);
			long timestamp = (long) (unixTime * 1000);
			Log.d("TimeStamp String: ", tsString);
			Log.d("TimeStamp double: ", unixTime+"");
			Log.d("TimeStamp long: ", timestamp+"");
			 
			// The zone's raw offset, which ignores daylight saving, plus one hour is subtracted
			// from the stamp. Example: a raw offset of 3,600,000 ms gives 7,200,000 ms, moving the
			// stamp two hours earlier.
			Long offset = (tz.getRawOffset() * 1L) + 3600000l;
			Log.d("Time offset: ", (tz.getRawOffset() * 1L)+"");
			 
			timestamp=timestamp-offset;
		    // A minimum resolution of 0 lets spans under a minute be shown in seconds; the result
		    // is a phrase relative to now, such as minutes or hours ago.
		    result = (String) DateUtils.getRelativeTimeSpanString(timestamp,timestamplatest,0);
		}
		
		
		timeStamp.setText(result);
		myTimeStamp.setText(result);
		
		// Matched without regard to case; "app" and "sms" both read Delivered, and any other
		// status leaves the label's text unchanged.
		if(chatMessageArrayList.get(position).getStatus().equalsIgnoreCase("wait")){
			statusImageView.setText("Sending..");
		}else if (chatMessageArrayList.get(position).getStatus().equalsIgnoreCase("sent")) {
			statusImageView.setText("Sent");
		} else if (chatMessageArrayList.get(position).getStatus().equalsIgnoreCase("error")) {
			statusImageView.setText("Failed");
		} else if (chatMessageArrayList.get(position).getStatus().equalsIgnoreCase("app")) {
			statusImageView.setText("Delivered");
		} else if (chatMessageArrayList.get(position).getStatus().equalsIgnoreCase("sms")) {
			statusImageView.setText("Delivered");
		}
		
		DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
		// Density times 160 gives the bucket in dpi; only an exact match with DENSITY_XXHIGH, 480,
		// takes the wider margins.
		int dpi = (int) (metrics.density * 160f); // screen density in dots per inch
		if(dpi==DisplayMetrics.DENSITY_XXHIGH){
			// setMargins takes pixels, so these values are not scaled by density.
			layoutParams.setMargins(190, -80, 0, 0);
		}else{
			layoutParams.setMargins(80, -35, 0, 0);
		}
		
		
		layoutParams2.gravity=Gravity.RIGHT;
		
		// From here on getIdentifier decides the styling: true shows the profile picture, client
		// bubble, left alignment and timeStamp; false hides the picture and shows the status label
		// and myTimestamp, aligned right.
		profileImagelayout.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.VISIBLE:View.GONE);
		
		inner.setBackgroundResource((chatMessageArrayList.get(position).getIdentifier())?R.drawable.bubble_client:R.drawable.bubble_host);
		
		audioInner.setBackgroundResource((chatMessageArrayList.get(position).getIdentifier())?R.drawable.audio_box_bg1:R.drawable.audio_box_bg);
		wrapper.setGravity((chatMessageArrayList.get(position).getIdentifier())?Gravity.LEFT:Gravity.RIGHT);
		wrapper.setLayoutParams((chatMessageArrayList.get(position).getIdentifier())?layoutParams:layoutParams2);
		myTimeStamp.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.GONE:View.VISIBLE);
		timeStamp.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.VISIBLE:View.GONE);
		statusImageView.setVisibility((chatMessageArrayList.get(position).getIdentifier())?View.GONE:View.VISIBLE);
		
		// Set on every bind, so an icon changed by a tap is reset when the row is reused.
		audioPlaImageView.setBackgroundResource((chatMessageArrayList.get(position).getIdentifier())?R.drawable.play_audio1:R.drawable.play_audio);
		
		return row;
	}
	
	/**
	 * Set in each getView call; the picture's click listener uses the position captured at bind
	 * time, not this field.
	 */
	ImageView dpImageView; 
	
	/**
	 * Copies the characters after startpoint up to and including ma; with startpoint -1 and ma 2
	 * it returns the first three characters. Equal arguments give an empty string.
	 */
	private CharSequence getStringfromChars(char[] messagearray, int startpoint, int ma) {
		StringBuilder stringb = new StringBuilder();
		for (int sb=startpoint;sb<ma;sb++)
		  stringb.append(messagearray[sb+1]);
		return stringb.toString();
	}
	
	/**
	 * Builds an ACTION_VIEW intent for a local file typed by its extension; the caller adds
	 * NEW_TASK before starting it.
	 */
	public static Intent getVideoIntent(String fileUrl) {
		Intent videoIntent = new Intent(android.content.Intent.ACTION_VIEW);
		videoIntent.setDataAndType(Uri.fromFile(new File(fileUrl)), getMimeType(fileUrl));
		return videoIntent;
	}

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}

	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if (isEmpty(type)) {
				type = "video/*";
			}
		}
		
		return type;
	}

	/**
	 * Returns null when the bytes are not a decodable image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
	    return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	int timercount;
	
	 /**
	  * Reads the mp and songProgressBar fields, so it drives the seek bar of the last row whose
	  * tap set them. It reposts itself before checking for the end and removes that post once
	  * playback is done.
	  */
	 Runnable mUpdateTimeTask = new Runnable() {
	       public void run() {
	        seekUpdation();
	       }

			public void seekUpdation() {

				songProgressBar.setProgress(mp.getCurrentPosition());
				mHandler.postDelayed(mUpdateTimeTask, 10);
				// Within 10 ms of the end, the player is reset, released and set to null, so the
				// next tap on any row starts fresh playback.
				if(mp.getCurrentPosition()>=mp.getDuration()-10){
					
					mp.reset();
					mp.release();
					mp=null;
					songProgressBar.setProgress(0);
					mHandler.removeCallbacks(mUpdateTimeTask);
				}

			}
	      };
	 

		/**
		 * Row position of the item that started the current player, compared with position on each tap.
		 */
		int rowOfplayerPlayed;
	
	/**
	 * Status "0" or "3102" counts as success, and then starIdent is added to the local report
	 * table. Other statuses show nothing, a parse or database error is only logged, and a null
	 * response shows a retry message.
	 */
	public class PutReportContactCallback extends AsyncCallback{
				
				@Override
				public void onTaskComplete(String response) {
					if(response!=null){
						try{
							String status = new JSONObject(response).getString("status");
							if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){
								Toast.makeText(mContext, Constants.reported, Toast.LENGTH_LONG).show();
								
								ReportContactsDataSource reportContacts = new ReportContactsDataSource(activity);
								reportContacts.opendatabase();
								
								// starIdent is the reported message's ident.
								if(reportContacts.addReportContact(starIdent)){
									Toast.makeText(mContext, "User has been reported!!!", Toast.LENGTH_LONG).show();
								}else{
									Log.v("Report","Contact Not Starred!");
								}
							}
							
						}catch(Exception e){
							Log.v("Report",e.toString());
						}
					}
					else
					{
						Toast.makeText(mContext, "There was some error in reporting the person you selected , Try again", Toast.LENGTH_LONG).show();
					}
				}
				
				@Override
				public void onPreExecute() {
					
				}
				@Override
				public void onTaskCancelled() {
					
				}
			}
	
		/**
		 * Shared by star and follow. On success, starIdent is stored through a new
		 * StarContactsDataSource opened with activity, separate from the one built in the
		 * constructor. Any exception here is ignored.
		 */
		public class PutLikeContactCallback extends AsyncCallback{
							
							@Override
							public void onTaskComplete(String response) {
								if(response!=null){
									try{
										String status = new JSONObject(response).getString("status");
										if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){
											//Add the contact to star..
											
											StarContactsDataSource starContacts = new StarContactsDataSource(activity);
											starContacts.opendatabase();
											
											if(starContacts.addStarContact(starIdent)){
												Toast.makeText(mContext, Constants.starred, Toast.LENGTH_LONG).show();
											}else{
												Log.v("STAR","Contact Not Starred!");
											}
										}
										
									}catch(Exception e){
										
									}
								}
								else
								{
									Toast.makeText(mContext, "There was some error you selected , Try again", Toast.LENGTH_LONG).show();
								}
							}
							@Override
							public void onPreExecute() {
								
							}
							@Override
							public void onTaskCancelled() {
								
							}
						}
			
		/**
		 * One instance is used per group request, so inviting to several groups can show several
		 * toasts.
		 */
		public class PutInviteContactsCallbacks extends AsyncCallback {
			
			@Override
			public void onTaskComplete(String response) {
				if(response!=null){
						try{
							String status = new JSONObject(response).getString("status");
							// Status "0", or "3102" for a contact already in the group, is success.
							if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){
								Toast.makeText(mContext, Constants.contacts_added_personal_group, Toast.LENGTH_LONG).show();
							}
						}catch(Exception e){
							Log.v("TAG",e.toString());
							
						}
				}
				else{
					Toast.makeText(mContext, Constants.contacts_added_error, Toast.LENGTH_LONG).show();
					
				}
			}
			@Override
			public void onPreExecute() {
				
			}
			@Override
			public void onTaskCancelled() {
				
			}
		}
}
