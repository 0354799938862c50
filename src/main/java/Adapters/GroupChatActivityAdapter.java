/*
 * Binds group chat messages to list rows and picks one of four bubble layouts for each message:
 * image, audio or voice recording, video, or text with inline emoticon images. Each layout gets
 * its own click and long-click actions. Media files are looked up on external storage by message
 * id, falling back to a name taken from the message body. One MediaPlayer, the row position it
 * plays and one SeekBar are shared by every row, so only one clip plays at a time, and
 * mUpdateTimeTask drives its progress until the clip ends. Deleting a message removes its database
 * row and its entry in chatMessageArrayList, then redraws the list.
 */
package Adapters;

import Classes.ChatMessage;
import Classes.TextSizes;

import DataBase.Inbox;
import DataBase.UnreadGroupsDataSource;

import android.app.AlertDialog;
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
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.GroupChatActivity;
import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.ImageViewer;
import com.galmevio.smsall.ProgressUtilities;
import com.galmevio.smsall.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * The adapter keeps its own chatMessageArrayList, and getCount and getItem read only that list, so
 * the superclass's storage does not decide which rows are shown.
 */
public class GroupChatActivityAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Source of every row; add appends here and the delete handlers remove from here by position.
	 */
	private List<ChatMessage> chatMessageArrayList = new ArrayList<ChatMessage>();
	private List<Inbox> chatMessages = new ArrayList<Inbox>();
	/**
	 * The view fields from wrapper to statusImageView hold the sub-views of whichever row getView
	 * bound last; they are reassigned on each call, so code outside getView sees only that last
	 * row.
	 */
	private LinearLayout wrapper;
	private LinearLayout inner;
	private TextView	clickToDownloadTextView;
	private LinearLayout imageInner;
	private LinearLayout audioInner;
	private LinearLayout videoInner;
	private LinearLayout profileImagelayout;
	private TextView userName;
	private TextView fullName;
	private TextView message;
	private TextView timeStamp;
	private TextView myTimeStamp;
	ImageView dpImageView;
	private TextView statusImageView;
	private TextView progress;
	private ImageView imageShared;
	private ImageView videoimage;
	/**
	 * Bound to the looper of the thread that constructs the adapter; it reposts mUpdateTimeTask to
	 * move the shared SeekBar.
	 */
	private Handler mHandler = new Handler();
	int secondcount = 0;
	/**
	 * Position of the row whose clip mp was last loaded for; a click on the same position toggles
	 * pause and resume, and a click on any other position replaces the clip.
	 */
	int rowOfplayerPlayed;
	private TextView audiolength;
	long minutecount;
	int timercount;
	/**
	 * One LayoutParams instance for left-aligned rows and one for right-aligned rows, each shared
	 * by every row that uses it, so margin changes made in getView apply to all of them.
	 */
	LinearLayout.LayoutParams layoutParams;
	LinearLayout.LayoutParams layoutParams2;
	/**
	 * The single player shared by all audio and recording rows; null means nothing is loaded, and
	 * every failure path and the end-of-clip check release it and set it back to null.
	 */
	MediaPlayer mp = null;
	private SeekBar songProgressBar;
	private ImageView audioPlaImageView;
	/**
	 * Read once when the class loads; every image, thumbnail, audio and video path below is built
	 * under this directory.
	 */
	public static String root = Environment.getExternalStorageDirectory().toString();
	private Context mContext;
	private VideoView videoPlayer;
	TextSizes textsize;
	SharedPreferences mSharedPrefs;
	LayoutInflater inflater = null;
	private boolean emoticanscheck = false;
	private ProgressUtilities utils;
	
    ImageDownloader downloader;
	/**
	 * Opens the preferences that getView reads for the text size, and prepares the two row layouts
	 * and the profile picture downloader.
	 */
	public GroupChatActivityAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
		mSharedPrefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		
		layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		downloader = new ImageDownloader(context);
	}

	/**
	 * Adds to the adapter's own list as well as to the superclass, keeping both in step for
	 * callers that go through add.
	 */
	@Override
	public void add(ChatMessage object) {
			chatMessageArrayList.add(object);
		super.add(object);
	}

	/**
	 * Counts only chatMessageArrayList, so messages placed in the superclass some other way
	 * produce no rows.
	 */
	@Override
	public int getCount() {
		return chatMessageArrayList.size();
		
	}

	@Override
	public ChatMessage getItem(int index) {
		return chatMessageArrayList.get(index);
		
	}
	
	/**
	 * Returns the live list rather than a copy; changes made through it appear after the next
	 * notifyDataSetChanged.
	 */
	public List<ChatMessage> getChatMessageArrayList(){
		return chatMessageArrayList;
	}
	/**
	 * Swaps the backing list by reference without calling notifyDataSetChanged, so the list view
	 * redraws only when a notify follows.
	 */
	public void setChatMessageArrayList(List<ChatMessage> array){
		chatMessageArrayList = array;
	}

	/**
	 * Gives -1 when the list is empty, since the size is then 0.
	 */
	public int getLastItemIndex() {
		return chatMessageArrayList.size()-1;
	}
	/**
	 * Reuses convertView when one is given, then looks up the row's sub-views, sets text sizes and
	 * fills the layout for the message type. Last it applies the sender-dependent alignment,
	 * bubble background, timestamp, status and profile picture. Every visibility is set on each
	 * call because a recycled row can still carry another message's layout.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_discuss, parent, false);
		}
		
		// Snapshot of the current time, used below as the reference point for the relative
		// timestamp.
		Calendar cal = Calendar.getInstance();
		clickToDownloadTextView = (TextView)row.findViewById(R.id.clickToDownloadTextView);
		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		inner = (LinearLayout) row.findViewById(R.id.inner);
		imageInner = (LinearLayout) row.findViewById(R.id.innerImageViewLayout);
		audioInner = (LinearLayout) row.findViewById(R.id.innerAudioViewLayout);
		videoInner = (LinearLayout) row.findViewById(R.id.innerVideoViewLayout);
		audioPlaImageView=(ImageView) row.findViewById(R.id.audioImageView);
		profileImagelayout = (LinearLayout)row.findViewById(R.id.dpRelativeLayout);
		message = (TextView) row.findViewById(R.id.comment);
		fullName = (TextView) row.findViewById(R.id.name);
		timeStamp = (TextView) row.findViewById(R.id.timestamp);
		myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
		statusImageView = (TextView) row.findViewById(R.id.statusImageView);
		
		dpImageView = (ImageView) row.findViewById(R.id.dpImageView);
		// An empty or missing Selected_textsize preference falls back to "Medium"; only the first
		// entry of getTextsizes() supplies the message, sender and timestamp sizes.
		if(!(mSharedPrefs.getString("Selected_textsize", "").equalsIgnoreCase(""))){
			textsize = new TextSizes(mSharedPrefs.getString("Selected_textsize", null));
		}else{
			textsize = new TextSizes("Medium");
		}
		
		final ChatMessage chatMessage = getItem(position);
		
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getMessagesize());
		fullName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getSendersize());
		timeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getTssize());
		myTimeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize.getTextsizes().get(0).getTssize());
		// Cleared here because the text branch appends to message, and a recycled row would
		// otherwise keep its earlier text.
		fullName.setVisibility(View.VISIBLE);
		message.setText("");
			
			// Image message: shows only the image layout and loads a thumbnail named after the
			// message id.
			if(chatMessage.get_message_type() != "" && chatMessage.get_message_type().equalsIgnoreCase("image")){
				
				userName=(TextView)row.findViewById(R.id.name);
				userName.setText(chatMessage.getFrom());
				userName.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
				timeStamp = (TextView) row.findViewById(R.id.timestamp);
				myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
				// Each layout has its own status label; pointing statusImageView at the image
				// layout's label makes the status code near the end write into the visible layout.
				statusImageView = (TextView) row.findViewById(R.id.imgstatusImageView);
				progress = (TextView) row.findViewById(R.id.progressTextView);
				clickToDownloadTextView = (TextView)row.findViewById(R.id.clickToDownloadTextView);
				
				inner.setVisibility(View.GONE);
				audioInner.setVisibility(View.GONE);
				videoInner.setVisibility(View.GONE);
				imageInner.setVisibility(View.VISIBLE);
				// Opens ImageViewer with two candidate paths, one built from the message id
				// ("img") and one from the message body ("img1"), plus the raw body, the source
				// "group_chat" and the id. NEW_TASK is set because the activity is started through
				// mContext.
				imageInner.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent fullScreenIntent = new Intent(v.getContext(), ImageViewer.class);
						String imgpath = root + "/SMSAll/GROUP/SMSAll_Image/Image-"+chatMessage.get_id()+".jpg";
						
						fullScreenIntent.putExtra("img", imgpath);
						imgpath = root + "/SMSAll/GROUP/SMSAll_Image/Image-"+chatMessage.getMessage()+".jpg";
						fullScreenIntent.putExtra("img1", imgpath);
						fullScreenIntent.putExtra("path_from_download", chatMessage.getMessage());
						fullScreenIntent.putExtra("from", "group_chat");
						fullScreenIntent.putExtra("col_id", chatMessage.get_id());
						
						Log.d("Image path created onclick: ", imgpath);
						fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(fullScreenIntent);
					}
				});
				
				imageInner.setOnLongClickListener(new View.OnLongClickListener() {
					
			        final CharSequence[] items = {"Delete"};

					// Offers a single Delete option. Choosing it removes the database row for this
					// message id, removes the list entry at the position captured when the row was
					// bound, and redraws. Returning true consumes the long press.
					public boolean onLongClick(final View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
						builder.setTitle("Options");
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
						        if(items[item].equals("Delete")){
						        	UnreadGroupsDataSource entry = new UnreadGroupsDataSource(mContext);
									entry.opendatabase();
									entry.removeRow(chatMessage.get_id());
						        	chatMessageArrayList.remove(position);
						        	notifyDataSetChanged();
						        }
						    }
						    
						});
						AlertDialog alert = builder.create();


						alert.show();
						alert.setCancelable(true);
						return true;
					}
				});
				
								
					
					imageShared = (ImageView) row.findViewById(R.id.imgImageView);
					
					Bitmap bm;
					
					// With a non-empty message body, the thumbnail named by id is decoded
					// directly. With an empty body, the thumbnail is tried first and the full-size
					// image by id is used when no thumbnail file exists. BitmapFactory returns
					// null for a file it cannot decode, which leaves the ImageView empty.
					if (chatMessage.getMessage() != null && !chatMessage.getMessage().equals("")){
						//message exists
						bm = BitmapFactory.decodeFile(root + "/SMSAll/GROUP/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg");
						
					}else{
						// no message yet
						File f = new File(root + "/SMSAll/GROUP/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg");
						if(f.exists()){
							bm = BitmapFactory.decodeFile(root + "/SMSAll/GROUP/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg");
						}else{
							bm = BitmapFactory.decodeFile(root + "/SMSAll/GROUP/SMSAll_Image/Image-"+chatMessage.get_id()+".jpg"); // original image
						}
						
					}
					
					imageShared.setImageBitmap(bm);
					
			}else{
					// Audio message: uses the audio layout and plays an .mp3 named by message id,
					// or named by the message body when that file is absent.
					if(chatMessage.get_message_type() != "" && chatMessage.get_message_type().equalsIgnoreCase("audio")){
						Log.v("In", "audio");
						userName=(TextView)row.findViewById(R.id.name);
						userName.setText(chatMessage.getFrom());
						userName.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
						timeStamp = (TextView) row.findViewById(R.id.timestamp);
						myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
						statusImageView = (TextView) row.findViewById(R.id.audiostatusImageView);
						inner.setVisibility(View.GONE);
						imageInner.setVisibility(View.GONE);
						videoInner.setVisibility(View.GONE);
						audioInner.setVisibility(View.VISIBLE);
						
						// Three cases. With no player, a new one is created for this row. With a
						// player on this same row, the click toggles pause and resume. With a
						// player on another row, that player is stopped and released and this
						// row's clip is loaded instead.
						audioInner.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								audioPlaImageView = (ImageView) v.findViewById(R.id.audioImageView);
									if(mp==null){
									mp = new MediaPlayer();
									songProgressBar = (SeekBar)v.findViewById(R.id.songProgressBar);
									songProgressBar.setClickable(false);
									audiolength = (TextView)v.findViewById(R.id.audiolength);
									String audioPath = null;
									File f = new File(root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3");
									
									if(f.exists()){
										audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3";
									}else{
										audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.getMessage()+".mp3";
									}
												
									songProgressBar.setVisibility(View.VISIBLE);
									
									// Drops any pending progress callback first, so two update
									// loops never run against the shared player.
									mHandler.removeCallbacks(mUpdateTimeTask);
									try {
										rowOfplayerPlayed = position;
										mp.setDataSource(audioPath);
										// prepare is synchronous, so the duration read right after
										// it is the clip's real length.
										mp.prepare();
										mp.start();
										// Shows the duration in milliseconds as HH:MM:SS. For
										// 125000 ms: hours 0, minutes 2 − 0 = 2, seconds 125 − 120
										// = 5, giving "00:02:05".
										String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
												TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
												TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
												);
										audiolength.setText(hms);
										
									    songProgressBar.setMax(mp.getDuration());
										songProgressBar.setProgress(0);
										// Runs the first update immediately; the task then reposts
										// itself every 10 ms until the clip ends.
										mUpdateTimeTask.run();
									
									} catch (IllegalArgumentException e) {
										// Each failure is reported to EasyTracker, and the player
										// is released and set to null so the next click starts
										// again from the no-player case.
										EasyTracker.getTracker().sendException(e.getMessage(), true);
										e.printStackTrace();
										mp.release(); mp = null;
									} catch (SecurityException e) {
										EasyTracker.getTracker().sendException(e.getMessage(), true);
										e.printStackTrace();
										mp.release(); mp = null;
									} catch (IllegalStateException e) {
										EasyTracker.getTracker().sendException(e.getMessage(), true);
										e.printStackTrace();
										mp.release(); mp = null;
									} catch (IOException e) {
										EasyTracker.getTracker().sendException(e.getMessage(), true);
										e.printStackTrace();
										mp.release(); mp = null;
									}
									}else{
										// Same row as the loaded clip: mp is paused or resumed in
										// place, keeping its position.
										if(rowOfplayerPlayed == position){
											if(mp.isPlaying()){
												mp.pause();
												audioPlaImageView.setBackgroundResource(R.drawable.play_audio);
											}else{
												mp.start();
											}
										}else{
											// Another row's clip is loaded: this row's play icon
											// is reset, the old player is freed, and a new player
											// is built for this row.
											audioPlaImageView.setBackgroundResource(R.drawable.play_audio);
											mp.stop();
											mp.release();
											mp = new MediaPlayer();
											songProgressBar = (SeekBar)v.findViewById(R.id.songProgressBar);
											String audioPath = null;
											File f = new File(root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3");
											
											if(f.exists()){
												audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3";
											}else{
												audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.getMessage()+".mp3";
											}						
											
											songProgressBar.setVisibility(View.VISIBLE);
											
											mHandler.removeCallbacks(mUpdateTimeTask);
											try {
												rowOfplayerPlayed = position;
												mp.setDataSource(audioPath);
												mp.prepare();
												mp.start();
											    songProgressBar.setMax(mp.getDuration());
												songProgressBar.setProgress(0);
												mUpdateTimeTask.run();
												} catch (IllegalArgumentException e) {
													EasyTracker.getTracker().sendException(e.getMessage(), true);
													e.printStackTrace();
													mp.release(); mp = null;
												} catch (SecurityException e) {
													EasyTracker.getTracker().sendException(e.getMessage(), true);
													e.printStackTrace();
													mp.release(); mp = null;
												} catch (IllegalStateException e) {
													EasyTracker.getTracker().sendException(e.getMessage(), true);
													e.printStackTrace();
													mp.release(); mp = null;
												} catch (IOException e) {
													EasyTracker.getTracker().sendException(e.getMessage(), true);
													e.printStackTrace();
													mp.release(); mp = null;
												}
										}
									
									}
									
									}
								
						});

						// The same single Delete option as the image row: database row first, then
						// list entry, then redraw.
						audioInner.setOnLongClickListener(new View.OnLongClickListener() {
							
					        final CharSequence[] items = {"Delete"};

							public boolean onLongClick(final View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
								builder.setTitle("Options");
								builder.setItems(items, new DialogInterface.OnClickListener() {
								    public void onClick(DialogInterface dialog, int item) {
								        if(items[item].equals("Delete")){
								        	UnreadGroupsDataSource entry = new UnreadGroupsDataSource(mContext);
											entry.opendatabase();
											entry.removeRow(chatMessage.get_id());
								        	chatMessageArrayList.remove(position);
								        	notifyDataSetChanged();
								        }
								    }
								    
								});
								AlertDialog alert = builder.create();


								alert.show();
								alert.setCancelable(true);
								return true;
							}
						});
						
					}else if(chatMessage.get_message_type() != "" && chatMessage.get_message_type().equalsIgnoreCase("recording")){
							// Voice recording: shares the audio layout but plays a .3gp file. It
							// clears any long-click listener a recycled row may carry, so
							// recordings offer no delete.
							Log.v("In", "recording");
							userName=(TextView)row.findViewById(R.id.name);
							userName.setText(chatMessage.getFrom());
							userName.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
							timeStamp = (TextView) row.findViewById(R.id.timestamp);
							myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
							statusImageView = (TextView) row.findViewById(R.id.audiostatusImageView);
							inner.setVisibility(View.GONE);
							 imageInner.setVisibility(View.GONE);
							 videoInner.setVisibility(View.GONE);
							 audioInner.setVisibility(View.VISIBLE);
							 audioInner.setOnLongClickListener(null);
							
							audioInner.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {								
										if(mp==null){
											Log.v("", "I am in recording");
											mp = new MediaPlayer();
											songProgressBar = (SeekBar)v.findViewById(R.id.songProgressBar);
											audiolength = (TextView)v.findViewById(R.id.audiolength);
											String audioPath = null;
											File f = new File(root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp");
											Log.v("audio selected", chatMessage.get_id());
											if(f.exists()){
												audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp";
												
											}else{
												audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.getMessage()+".3gp";
											}
												
											
											songProgressBar.setVisibility(View.VISIBLE);
											
											mHandler.removeCallbacks(mUpdateTimeTask);
											try {
												rowOfplayerPlayed = position;
												mp.setDataSource(audioPath);
												mp.prepare();
												mp.start();
												String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
														TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
														TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
														);
												audiolength.setText(hms);
												
											    songProgressBar.setMax(mp.getDuration());
												songProgressBar.setProgress(0);
												mUpdateTimeTask.run();
											
											} catch (IllegalArgumentException e) {
												EasyTracker.getTracker().sendException(e.getMessage(), true);
												e.printStackTrace();
												mp.release(); mp = null;
											} catch (SecurityException e) {
												EasyTracker.getTracker().sendException(e.getMessage(), true);
												e.printStackTrace();
												mp.release(); mp = null;
											} catch (IllegalStateException e) {
												EasyTracker.getTracker().sendException(e.getMessage(), true);
												e.printStackTrace();
												mp.release(); mp = null;
											} catch (IOException e) {
												EasyTracker.getTracker().sendException(e.getMessage(), true);
												e.printStackTrace();
												mp.release(); mp = null;
											}
											}else{
												if(rowOfplayerPlayed == position){
													Log.v("", "I am in recording1");
													if(mp.isPlaying()){
														mp.pause();
													}else{
														mp.start();
													}
												}else{
													Log.v("", "I am in recording2");
													// Stops the progress loop before freeing the old
													// player, because the loop reads mp's position every
													// 10 ms.
													mHandler.removeCallbacks(mUpdateTimeTask);
													mp.stop();
													mp.release();
													mp = new MediaPlayer();
													songProgressBar = (SeekBar)v.findViewById(R.id.songProgressBar);
													String audioPath = null;
													File f = new File(root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp");
													
													if(f.exists()){
														audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp";
														
													}else{
														audioPath = root + "/SMSAll/GROUP/SMSAll_Audio/Audio-"+chatMessage.getMessage()+".3gp";
													}						
													
													songProgressBar.setVisibility(View.VISIBLE);
													
													try {
														rowOfplayerPlayed = position;
														mp.setDataSource(audioPath);
														mp.prepare();
														mp.start();
													    songProgressBar.setMax(mp.getDuration());
														songProgressBar.setProgress(0);
														mUpdateTimeTask.run();
														} catch (IllegalArgumentException e) {
															EasyTracker.getTracker().sendException(e.getMessage(), true);
															e.printStackTrace();
															mp.release(); mp = null;
														} catch (SecurityException e) {
															EasyTracker.getTracker().sendException(e.getMessage(), true);
															e.printStackTrace();
															mp.release(); mp = null;
														} catch (IllegalStateException e) {
															EasyTracker.getTracker().sendException(e.getMessage(), true);
															e.printStackTrace();
															mp.release(); mp = null;
														} catch (IOException e) {
															EasyTracker.getTracker().sendException(e.getMessage(), true);
															e.printStackTrace();
															mp.release(); mp = null;
														}
												}
											
											}

									
								}
							
							
					});

						
					}else{
						// Video: shows the video layout and hands the clip to an external player.
						// The .3gp is chosen by message id when that file exists, otherwise by the
						// message body.
						if(chatMessage.get_message_type() != "" && chatMessage.get_message_type().equalsIgnoreCase("video")){
							userName=(TextView)row.findViewById(R.id.name);
							userName.setText(chatMessage.getFrom());
							timeStamp = (TextView) row.findViewById(R.id.timestamp);
							myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
							statusImageView = (TextView) row.findViewById(R.id.videostatusImageView);
							
							inner.setVisibility(View.GONE);
							imageInner.setVisibility(View.GONE);
							audioInner.setVisibility(View.GONE);
							videoInner.setVisibility(View.VISIBLE);
							
							String path = null;
							
							
							File f = new File(root + "/SMSAll/GROUP/SMSAll_Video/Video-"+chatMessage.get_id()+".3gp");
							if(f.exists()){
								path = root + "/SMSAll/GROUP/SMSAll_Video/Video-"+chatMessage.get_id()+".3gp";
							}else{
								path = root + "/SMSAll/GROUP/SMSAll_Video/Video-"+chatMessage.getMessage()+".3gp";
							}
							videoimage=(ImageView)row.findViewById(R.id.videoImageView);
							// Copied into a final local so the click listener uses the path chosen
							// for this row.
							final String videoPath = path;
							videoInner.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									// getVideoIntent builds an ACTION_VIEW intent with a MIME type
									// guessed from the file extension.
									Intent fullScreenIntent = getVideoIntent(videoPath);
									fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mContext.startActivity(fullScreenIntent);
								}
							});
										
							
						}else{
							// Plain text: only the text bubble is shown, a long press offers Copy
							// and Delete, and the body is rendered with emoticon tokens turned
							// into images.
							inner.setVisibility(View.VISIBLE);
							audioInner.setVisibility(View.GONE);
							imageInner.setVisibility(View.GONE);
							videoInner.setVisibility(View.GONE);
							
							inner.setOnLongClickListener(new View.OnLongClickListener() {
								
						        final CharSequence[] items = {"Copy", "Delete"};

								public boolean onLongClick(final View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(v.getRootView().getContext());
									builder.setTitle("Options");
									builder.setItems(items, new DialogInterface.OnClickListener() {
									    public void onClick(DialogInterface dialog, int item) {
									        if(items[item].equals("Copy")){
									        
									            
									        	// Copies the message body to the clipboard through
									        	// the android.text ClipboardManager.
									        	ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE); 
									        	clipboard.setText(chatMessage.getMessage().toString());
									            
									        }else if(items[item].equals("Delete")){

									        	UnreadGroupsDataSource entry = new UnreadGroupsDataSource(mContext);
												entry.opendatabase();
												entry.removeRow(chatMessage.get_id());
									        	  chatMessageArrayList.remove(position);
									        	  notifyDataSetChanged();
									        }
									    }
									    
									});
									AlertDialog alert = builder.create();
	
	
									alert.show();
									alert.setCancelable(true);
									// Returns false, so the long press is not reported as
									// consumed.
									return false;
								}
							});
							
		        		// Replaces "<*N.png*>" tokens with emoticon image spans, copying other text as-is
		        		int startpoint = -1;
        				// startpoint is the index of the last character already emitted. Plain
        				// characters are emitted through getStringfromChars(startpoint, ma), which
        				// covers indexes startpoint+1 to ma. Starting at -1 makes the first call
        				// emit index 0.
        				char[] messagearray = chatMessage.getMessage().toCharArray();
						for(int ma=0;ma<messagearray.length;ma++){
							// A token is tried only when more than 8 characters remain from '<'. A
							// one-digit token such as <*5.png*> is 9 characters long and a
							// two-digit one is 10.
							if(('<' == messagearray[ma]) && messagearray.length-ma > 8){
								// Accepts '<*' followed by a character and '.', or by two
								// characters, '.' and 'p'. Index ma+5 stays in range because at
								// least 9 characters remain.
								if('*' == messagearray[(ma+1)] && ('.' == messagearray[(ma+3)] || ('.' == messagearray[(ma+4)] && ('p' == messagearray[(ma+4)] || 'p' == messagearray[(ma+5)])))){
									// For <*5.png*>, second is the value of '.', which is -1, so
									// number stays 5. For <*12.png*>, number becomes 1*10 + 2 =
									// 12.
									int number = Character.getNumericValue(messagearray[(ma+2)]);
									int second = Character.getNumericValue(messagearray[(ma+3)]);
									if(number>=0 && number<=9 && second>=0 && second<=9){
										number = number*10 + second;
									}
										// Only numbers 1 to 72 are handled. For any other number
										// ma is not advanced, and those characters are emitted
										// later as plain text.
										if(number>0 && number<=72){
											// The emoticon must exist in
											// GroupChatActivity.emoticons, and the exact token
											// must occur somewhere in the body. The array is
											// indexed from zero, so token 5 draws emoticons[4].
											if(number <= GroupChatActivity.emoticons.length && chatMessage.getMessage().contains("<*"+number+".png*>")){
												StringTokenizer st = new StringTokenizer(number+".png", ".");
int start;
												
												// StringTokenizer splits "5.png" at '.', and its
												// first token, "5", is parsed back into the index.
												Drawable d = new BitmapDrawable(mContext.getResources(), GroupChatActivity.emoticons[Integer.parseInt(st.nextToken()) - 1]);
												
												
												
												d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
												SpannableStringBuilder builder = new SpannableStringBuilder();
												start = builder.length();
												// The image span covers a single space, so each
												// emoticon adds one character to the displayed text.
												builder.append(" ");
												builder.setSpan(new ImageSpan(d), start, builder.length(), Spanned.SPAN_COMPOSING);
												message.append(builder);
												// Marks the token's last character as emitted. A
												// one-digit token starting at ma ends at ma+8 and a
												// two-digit one ends at ma+9.
												if(number>=10){
													startpoint = ma+9;
												}else{
													startpoint = ma+8;
												}
											}
											// Jumps to the token's last character, so the loop's
											// increment lands just past it. This jump also happens
											// when no image was drawn; startpoint is then
											// unchanged, so the skipped token is emitted later as
											// text.
											if(number>=10){
												ma = ma+9;
											}else{
												ma = ma+8;
											}
								}
								}
							}else{
								// Catches up from the last emitted character to ma. This covers
								// ordinary characters as well as a '<' that did not start a valid
								// token.
								message.append(getStringfromChars(messagearray, startpoint, ma));
								startpoint=ma;
							}
							}
						}
					}
				}
				
				// fullName and userName come from the same view id, so this also fills the name
				// for rows whose branch did not set it.
				fullName.setText(chatMessage.getFrom());
				
				//<---Download profile pictures and set it into ImageView--->
				
				String[] identtodownloadfrom = chatMessage.getFromIdent().split("@");
				// The part of getFromIdent before the first '@' names the profile picture file,
				// which is downloaded into dpImageView.
				try {
					downloader.download("http://dp-host.example/dps/"+identtodownloadfrom[0]+".png", dpImageView);
				} catch (InterruptedException e) {
					EasyTracker.getTracker().sendException(e.getMessage(), true);
					e.printStackTrace();
				}
				
				
						// getTimeStamp holds seconds, hence the multiplication by 1000L. A minimum
						// resolution of 0 lets the relative text describe spans shorter than a
						// minute.
						Long timestamplatest = cal.getTimeInMillis();
						String result = (String) DateUtils.getRelativeTimeSpanString((Long.valueOf(chatMessage.getTimeStamp())*1000L), timestamplatest, 0L);
						timeStamp.setText(result );
						myTimeStamp.setText(result );
						
						// Writes a delivery label to whichever status view the branch chose. "app"
						// and "sms" both read Delivered, and any other status leaves the label
						// unchanged.
						if (chatMessage.getStatus().equalsIgnoreCase("wait")){
							statusImageView.setText("Sending..");
						}
						else if (chatMessage.getStatus().equalsIgnoreCase("sent")){
							statusImageView.setText("Sent");
						}
				
						else if (chatMessage.getStatus().equalsIgnoreCase("error")){
							statusImageView.setText("Failed");
						}
				
						else if (chatMessage.getStatus().equalsIgnoreCase("app")){
							statusImageView.setText("Delivered");
						}
				
						else if (chatMessage.getStatus().equalsIgnoreCase("sms")){
							statusImageView.setText("Delivered");
						}
					
				// Density × 160 gives dpi. Density 3.0 gives 480 and margins of 190 and -80
				// pixels; every other density uses 80 and -35. The negative top margin pulls the
				// bubble upward.
				DisplayMetrics metrics=mContext.getResources().getDisplayMetrics();
				int dpi=(int) (metrics.density * 160.0F);
				if (dpi==480) {
					layoutParams.setMargins(190, -80, 0, 0);
				}else{
					layoutParams.setMargins(80, -35, 0, 0);
				}
				
				layoutParams2.gravity = Gravity.RIGHT;
				
				// When getIdentifier is true, the row sits on the left with profile picture, name,
				// left timestamp and download hint shown and the send status hidden. When false,
				// the row sits on the right with its own timestamp and status label.
				profileImagelayout.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
				inner.setBackgroundResource(chatMessage.getIdentifier() ? R.drawable.bubble_client : R.drawable.bubble_host);
				audioInner.setBackgroundResource(chatMessage.getIdentifier() ? R.drawable.audio_box_bg1 : R.drawable.audio_box_bg);
				
				wrapper.setGravity(chatMessage.getIdentifier() ? Gravity.LEFT : Gravity.RIGHT);
				wrapper.setLayoutParams(chatMessage.getIdentifier() ? layoutParams : layoutParams2);
				myTimeStamp.setVisibility(chatMessage.getIdentifier() ? View.GONE : View.VISIBLE);
				timeStamp.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
				statusImageView.setVisibility(chatMessage.getIdentifier() ? View.GONE : View.VISIBLE);
				
				clickToDownloadTextView.setVisibility(chatMessage.getIdentifier() ? View.VISIBLE : View.GONE);
				
				// Reset on every bind, because the audio click handlers change this icon for the
				// row they play.
				audioPlaImageView.setBackgroundResource(chatMessage.getIdentifier() ? R.drawable.play_audio1 : R.drawable.play_audio);
						
			
		return row;
	}
	
	/**
	 * Returns the characters at indexes startpoint+1 through ma. For example, startpoint 8 and ma
	 * 9 give just index 9; the result is empty when startpoint is not below ma.
	 */
	private CharSequence getStringfromChars(
			char[] messagearray, int startpoint, int ma) {
		StringBuilder stringb = new StringBuilder();
		for(int sb=startpoint;sb<ma;sb++){
			stringb.append(messagearray[(sb+1)]);
		}
		return stringb.toString();
	}
	
	/**
	 * The path becomes a file: Uri, so the receiving app opens the clip straight from storage.
	 */
	public static Intent getVideoIntent(String fileUrl) {
        Intent videoIntent = new Intent(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.fromFile(new File(fileUrl)), getMimeType(fileUrl));
        return videoIntent;
  }

	public static boolean isEmpty(String string){
	    return string == null || string.length() == 0;
	}

	public static String getMimeType(final String url){
	    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);

	    String type = null;
	    if (extension != null) {
	        final MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);

	        if(isEmpty(type)){
	            type = "video/*";
	        }
	    }
	    return type;
	}
	
	
	
	/**
	 * Decodes the whole array; BitmapFactory returns null when the bytes do not form an image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
        return BitmapFactory.decodeByteArray(decodedByte, 0,   decodedByte.length);
}
	
	
	
	
	/**
	 * Progress loop for the shared player. It reads mp on every pass, so it may run only while mp
	 * is non-null; the click handlers remove pending callbacks before loading a new clip.
	 */
	Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
        	seekUpdation();
        	
        }
        
        public void seekUpdation(){
    						
        	// Copies the playback position in milliseconds to the bar, whose maximum was set to
        	// the clip's duration.
        	songProgressBar.setProgress(mp.getCurrentPosition());
            // Reposts before the end check so the loop continues; the removeCallbacks below
            // cancels this post once the clip has ended.
            mHandler.postDelayed(mUpdateTimeTask, 10);
           	
           	// Anything within 10 ms of the duration counts as finished, since 10 ms polling may
           	// never see the exact end. The player is then freed and mp is set to null, so the next
           	// click starts fresh.
           	if ((mp.getCurrentPosition())>=(mp.getDuration()-10)) {
           		mp.reset();
           		mp.release();
           		mp = null;
           		songProgressBar.setProgress(0);
           		mHandler.removeCallbacks(mUpdateTimeTask);
           	}   
           }

};

	
}
