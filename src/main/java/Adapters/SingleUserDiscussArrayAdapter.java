/*
 * Binds one-to-one chat messages (Inbox records) to list rows, and picks for each row a text,
 * image, audio, recording or video sub-layout from the message type. getView reuses or inflates a
 * row, stores its views in adapter fields, fills the matching sub-layout from files named by the
 * message id under the external storage root, and then styles the row as incoming or outgoing from
 * the message flag. All rows share a single MediaPlayer field, the position of the row that owns
 * it, and mUpdateTimeTask, which polls playback through mHandler and tears the player down near
 * the end. Long-press dialogs delete a message from the database and from the in-memory list.
 */
package Adapters;

import Classes.TextSizes;

import DataBase.Inbox;
import DataBase.One2OneDataSource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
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

import com.galmevio.smsall.Constants;
import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.ImageViewer;
import com.galmevio.smsall.ProgressUtilities;
import com.galmevio.smsall.R;
import com.galmevio.smsall.SingleChatActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Items are read from chatMessages by getCount and getItem; the ArrayAdapter's own storage only
 * receives items through add, so refill and the delete dialogs change what is shown without
 * touching it.
 */
public class SingleUserDiscussArrayAdapter extends ArrayAdapter<Inbox> implements SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
	/**
	 * Base path for every image, audio and video file built below; the constructor reads it again.
	 */
	public static String root = Environment.getExternalStorageDirectory().toString();
	/**
	 * Holds the bitmap decoded for the image row bound most recently; it is shared by all rows and
	 * replaced on each image bind.
	 */
	Bitmap bm;
	private ProgressUtilities utils;
	/**
	 * Positions passed to getView index this list, and the delete dialogs remove entries from it
	 * by the position captured at bind time.
	 */
	private List<Inbox> chatMessages = new ArrayList<Inbox>();
	/**
	 * These view fields are overwritten on every getView call, so outside that call they point at
	 * the views of the last row bound.
	 */
	private TextView message;
	private TextView userName;
	private TextView timeStamp;
	private TextView myTimeStamp;
	private TextView statusImageView;
	private LinearLayout wrapper;
	private LinearLayout inner;
	/**
	 * Rebuilt from preferences on every getView call.
	 */
	TextSizes textsize ;
	LayoutInflater inflater = null;

	//Emoticans start
	private boolean emoticanscheck = false;


	//Emoticans end
	private Context mContext;
	/**
	 * Preferences file read for the "Selected_textsize" key.
	 */
	SharedPreferences mSharedPrefs ;
	/**
	 * Creates the two layout-parameter objects and the single ImageDownloader that every row bound
	 * later reuses.
	 */
	public SingleUserDiscussArrayAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mContext = context;
		mSharedPrefs = context.getSharedPreferences ( Constants.PREFS_NAME, Context.MODE_PRIVATE );
		root = Environment.getExternalStorageDirectory().toString();

		// Used for flag-0 rows; getView sets its margins on each bind, so one change applies to
		// every row that holds it.
		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		// Used for all other rows; getView gives it right gravity.
		layoutParams2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		downloader = new ImageDownloader(context);

	}
	/**
	 * Appends to chatMessages as well as to the base adapter, so the new item is counted by
	 * getCount.
	 */
	@Override
	public void add(Inbox object) {
		chatMessages.add(object);
		super.add(object);
	}
	/**
	 * Replaces the whole content of chatMessages with the elements of msgs, then asks the list to
	 * redraw.
	 */
	public void refill(List<Inbox> msgs){
		this.chatMessages.clear();
		this.chatMessages.addAll(msgs);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.chatMessages.size();
	}

	@Override
	public Inbox getItem(int index) {
		return this.chatMessages.get(index);
	}

	@Override
	public int getItemViewType(int position) {
		// return the position to recall position information
		return position;
	}
	/**
	 * Returns -1 when the list is empty.
	 */
	public int getLastItemIndex() {
		// return last index of list
		return chatMessages.size() - 1;
	}
	LinearLayout.LayoutParams layoutParams;
	LinearLayout.LayoutParams layoutParams2;
	ImageDownloader downloader ;
	/**
	 * Fills one row: it shows exactly one of the text, image, audio or video sub-layouts, binds
	 * its content and click handlers, then applies the shared name, avatar, time, status and
	 * left/right styling.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row keeps the visibility and listeners from the position it showed before,
		// which is why each type branch below sets the visibility of all four sub-layouts.
		if (row == null) {
			inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.listitem_discuss, parent, false);
		}
		// The current time, read once per bind, is the reference point for the relative timestamp
		// at the end.
		Calendar cal = Calendar.getInstance();
		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		inner = (LinearLayout) row.findViewById(R.id.inner);
		profileImagelayout= (LinearLayout) row.findViewById(R.id.dpRelativeLayout);
		clickToDownloadTextView =(TextView) row.findViewById(R.id.clickToDownloadTextView);
		audioPlaImageView = (ImageView) row.findViewById(R.id.audioImageView);

		//Image code
		imageInner = (LinearLayout) row.findViewById(R.id.innerImageViewLayout);

		//Audio Code
		audioInner =(LinearLayout) row.findViewById(R.id.innerAudioViewLayout);
		
		videoInner  = (LinearLayout) row.findViewById(R.id.innerVideoViewLayout);


		dpImageView = (ImageView) row.findViewById(R.id.dpImageView);
		utils = new ProgressUtilities();
		// getString with a default of "" returns "" when the key is missing, so both an empty
		// value and a missing one fall back to "Medium".
		if(!mSharedPrefs.getString("Selected_textsize", "").equalsIgnoreCase(""))
			textsize = new TextSizes(mSharedPrefs.getString("Selected_textsize", null));
		else
			textsize = new TextSizes("Medium");

		// Final, so the click and long-click listeners created below capture this row's message.
		final Inbox chatMessage = getItem(position);
		message = (TextView) row.findViewById(R.id.comment);
		// Only the first entry of the size list is used for the message, sender and timestamp
		// sizes.
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textsize.getTextsizes().get(0).getMessagesize());
		userName = (TextView) row.findViewById(R.id.name);
		userName.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textsize.getTextsizes().get(0).getSendersize());
		timeStamp = (TextView) row.findViewById(R.id.timestamp);
		myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
		timeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textsize.getTextsizes().get(0).getTssize());
		myTimeStamp.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.textsize.getTextsizes().get(0).getTssize());
		statusImageView = (TextView) row.findViewById(R.id.statusImageView);

		// Search start for indexOf when emoticon tags are located in the text branch.
		int point = 0;
		// Cleared because the text branch builds the message with append, and a recycled row would
		// still hold its earlier text.
		message.setText("");
		// On the text bubble, Copy puts the message text on the clipboard, and Delete removes the
		// database row with this id, removes the captured position from chatMessages and refreshes
		// the list; returning false leaves the long click unconsumed.
		inner.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final CharSequence[ ] items = {"Copy", "Delete"};

				AlertDialog.Builder builder = new AlertDialog.Builder(
						v.getRootView().getContext());

								builder.setTitle("Options");
								builder.setItems(items, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										if (items[item].equals("Copy")) {
											ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
											clipboard.setText(chatMessage.getMessage().toString());
										}else if (items[item].equals("Delete")) {
											One2OneDataSource entry = new One2OneDataSource(mContext);
											entry.opendatabase();
											entry.removeRow(chatMessage.get_id());
											chatMessages.remove(position);
											notifyDataSetChanged();

										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
								alert.setCancelable(true);
								return false;
			}
		});

	// Image branch. statusImageView is moved to the image layout's status view, so the status text
	// set at the end of getView appears there.
	if(chatMessage.get_message_type()!="" && chatMessage.get_message_type().equalsIgnoreCase("image"))
			{
			userName = (TextView) row.findViewById(R.id.name);
			timeStamp = (TextView) row.findViewById(R.id.timestamp);
			myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
			statusImageView = (TextView) row.findViewById(R.id.imgstatusImageView);
			progress = (TextView) row.findViewById(R.id.progressTextView);
			inner.setVisibility(View.GONE);
			audioInner.setVisibility(View.GONE);
			videoInner.setVisibility(View.GONE);
			imageInner.setVisibility(View.VISIBLE);
			imageShared = (ImageView) row.findViewById(R.id.imgImageView);
			clickToDownloadTextView =(TextView) row.findViewById(R.id.clickToDownloadTextView);
			// When the message text is non-empty, the thumbnail file for this id is decoded. When
			// it is empty, the thumbnail is used if it exists and the full image otherwise. For id
			// 42 both files are named Image-42.jpg, in separate folders.
			if(chatMessage.getMessage()!=null && !chatMessage.getMessage().equals(""))
				bm = BitmapFactory.decodeFile(root+"/SMSAll/ONE2ONE/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg");
			else
				if(new File(root+"/SMSAll/ONE2ONE/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg").exists())
					bm = BitmapFactory.decodeFile(root+"/SMSAll/ONE2ONE/SMSAll_Thumb_Images/Image-"+chatMessage.get_id()+".jpg");
				else
					bm = BitmapFactory.decodeFile(root+"/SMSAll/ONE2ONE/SMSAll_Image/Image-"+chatMessage.get_id()+".jpg");
			// Click and long-click handlers are attached only when a bitmap was decoded. A null
			// bitmap clears the image below and the handlers of the row bound before.
			imageInner.setOnClickListener(null);
			imageInner.setOnLongClickListener(null);
			if(bm!=null){
				// A tap opens ImageViewer with the full-size image path, the message text as
				// "path_from_download", the origin "one2one" and the id; FLAG_ACTIVITY_NEW_TASK
				// lets the start work even when mContext is not an Activity.
				imageInner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent fullScreenIntent = new Intent(v.getContext() , ImageViewer.class);
						String imgpath = (root+"/SMSAll/ONE2ONE/SMSAll_Image/Image-"+chatMessage.get_id()+".jpg");
						fullScreenIntent.putExtra("img", imgpath);
						fullScreenIntent.putExtra("path_from_download", chatMessage.getMessage());
						fullScreenIntent.putExtra("from", "one2one");
						fullScreenIntent.putExtra("col_id", chatMessage.get_id());
						fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						mContext.startActivity(fullScreenIntent);

					}           
				});
				// Delete-only menu for image rows; returning true consumes the long click.
				imageInner.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						final CharSequence[ ] items = {"Delete"};

						AlertDialog.Builder builder = new AlertDialog.Builder(
								v.getRootView().getContext());

										builder.setTitle("Options");
										builder.setItems(items, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int item) {
												if (items[item].equals("Delete")) {
													One2OneDataSource entry = new One2OneDataSource(mContext);
													entry.opendatabase();
													entry.removeRow(chatMessage.get_id());
													chatMessages.remove(position);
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
			}
			// A null bitmap clears the image view, so a recycled row never shows another message's
			// picture.
			imageShared.setImageBitmap(bm);
		}
	else
		if(chatMessage.get_message_type()!="" && chatMessage.get_message_type().equalsIgnoreCase("audio"))
 	{
			// Audio branch: the file is Audio-<id>.mp3, and the status text goes to the audio
			// layout's status view.
			userName = (TextView) row.findViewById(R.id.name);
			timeStamp = (TextView) row.findViewById(R.id.timestamp);
			myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
			statusImageView = (TextView) row.findViewById(R.id.audiostatusImageView);
			inner.setVisibility(View.GONE);
			imageInner.setVisibility(View.GONE);
			videoInner.setVisibility(View.GONE);
			audioInner.setVisibility(View.VISIBLE);
			// Audio rows have no delete menu; clearing the listener removes one left by a
			// recording row that used this view before.
			audioInner.setOnLongClickListener(null);
			// Three cases: no player yet starts one; a tap on the owning row toggles pause/resume;
			// a tap on another row stops and releases the current player, then starts one for this row.
			audioInner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taken from the tapped view, so the icon change below affects the row that
					// was actually tapped.
					audioPlaImageView = (ImageView) v.findViewById(R.id.audioImageView);

					if(mp==null)
					{
						mp = new MediaPlayer();				

						 // The seek bar and length fields are rebound to the tapped row, and
						 // mUpdateTimeTask updates whichever views these fields hold.
						 songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
						 songProgressBar.setClickable(false);
						 audiolength = (TextView) v.findViewById(R.id.audiolength);
						String audioPath = (root+"/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3");
						songProgressBar.setVisibility(View.VISIBLE);
						// Drops any pending poll so that only one update loop runs for the new
						// player.
						mHandler.removeCallbacks(mUpdateTimeTask);
						try {
							// Set before prepare. If prepare or start throws, the catch blocks
							// release mp and set it to null, so the next tap takes this first-play
							// path again.
							rowOfplayerPlayed = position;
							// Set the data source to the local file
							mp.setDataSource(audioPath);
							mp.prepare();

							mp.start();
							// Formats the duration as hh:mm:ss by taking off the whole hours and
							// minutes already counted. For example, 3,725,000 ms gives 1 h,
							// 62-60=2 min and 3725-3720=5 s, which is "01:02:05".
							String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
									TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
									TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
									TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
									);
							audiolength.setText(hms);

							songProgressBar.setMax(mp.getDuration());
						
							songProgressBar.setProgress(0);

							
							// Called directly rather than posted, so the bar is set at once and
							// the loop schedules its own next tick.
							mUpdateTimeTask.run();

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (SecurityException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (IOException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						}


					}
					else
					{
						// Pausing does not stop the update loop; it keeps posting every 10 ms and
						// sets the same position.
						if(rowOfplayerPlayed == position)
						{
							if(mp.isPlaying())
							{
								mp.pause();	
								audioPlaImageView.setBackgroundResource(R.drawable.play_audio);

							}
							else
							{
								mp.start();

							}


						}
						else{	

							// The old player is stopped and released before the replacement is
							// created, so only one MediaPlayer exists at a time.
							audioPlaImageView.setBackgroundResource(R.drawable.play_audio);
							mp.stop();
							mp.release();
							mp = new MediaPlayer();				

							 songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
							 audiolength = (TextView) v.findViewById(R.id.audiolength);



							// Same file naming as the first-play path above; only the player,
							// seek bar and length view are replaced.
							String audioPath = (root+"/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"+chatMessage.get_id()+".mp3");
							songProgressBar.setVisibility(View.VISIBLE);
							
							// Cancels the poll that still refers to the old player before the new
							// one starts its own.
							mHandler.removeCallbacks(mUpdateTimeTask);
							
							try {
								rowOfplayerPlayed = position;
								// Set the data source to the local file
								mp.setDataSource(audioPath);
								mp.prepare();

								mp.start();
								String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
									    TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
									    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
									    TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
									    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
									);
								audiolength.setText(hms);
								songProgressBar.setMax(mp.getDuration());
								songProgressBar.setProgress(0);
								mUpdateTimeTask.run();

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (SecurityException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (IllegalStateException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (IOException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							}
						}




					}

				} 
			});
		}

	else
		if(chatMessage.get_message_type()!="" && chatMessage.get_message_type().equalsIgnoreCase("recording"))
		{
			// Recording branch: it plays Audio-<id>.3gp with the same three tap cases as audio
			// rows, but leaves the play icon unchanged and adds a delete menu.
			userName = (TextView) row.findViewById(R.id.name);
			timeStamp = (TextView) row.findViewById(R.id.timestamp);
			myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
			statusImageView = (TextView) row.findViewById(R.id.audiostatusImageView);
			inner.setVisibility(View.GONE);
			imageInner.setVisibility(View.GONE);
			videoInner.setVisibility(View.GONE);
			audioInner.setVisibility(View.VISIBLE);
			// If mp is null a new player starts for this row; a tap on the owning row toggles
			// pause and resume; a tap on any other row replaces the player.
			audioInner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mp==null)
					{
						mp = new MediaPlayer();				

						 songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
						 audiolength = (TextView) v.findViewById(R.id.audiolength);
						String audioPath = (root+"/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp");
						songProgressBar.setVisibility(View.VISIBLE);
						mHandler.removeCallbacks(mUpdateTimeTask);
						
						try {
							rowOfplayerPlayed = position;
							// Set the data source to the local file
							mp.setDataSource(audioPath);
							mp.prepare();

							mp.start();
							String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
									TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
									TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
									TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
									);
							audiolength.setText(hms);

							songProgressBar.setMax(mp.getDuration());
							songProgressBar.setProgress(0);

							mUpdateTimeTask.run();

						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (SecurityException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						} catch (IOException e) {
							e.printStackTrace();
							mp.release(); mp = null;
						}           
					}
					else
					{
						if(rowOfplayerPlayed == position)
						{
							if(mp.isPlaying())
							{
								mp.pause();	
							}
							else
							{
								mp.start();

							}
						}else{	
							// The poll is removed before stop and release, so no queued tick reads
							// the released player.
							mHandler.removeCallbacks(mUpdateTimeTask);
							mp.stop();
							mp.release();
							mp = new MediaPlayer();				

							 songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);
							 audiolength = (TextView) v.findViewById(R.id.audiolength);


							String audioPath = (root+"/SMSAll/ONE2ONE/SMSAll_Audio/Audio-"+chatMessage.get_id()+".3gp");
							songProgressBar.setVisibility(View.VISIBLE);
							try {
								rowOfplayerPlayed = position;
								// Set the data source to the local file
								mp.setDataSource(audioPath);
								mp.prepare();

								mp.start();
								String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
										TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
										TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
										TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
										TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
										);
								audiolength.setText(hms);

								songProgressBar.setMax(mp.getDuration());
								songProgressBar.setProgress(0);

								mUpdateTimeTask.run();

							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (SecurityException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (IllegalStateException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							} catch (IOException e) {
								e.printStackTrace();
								mp.release(); mp = null;
							}
						}




					}

				} 
			});

			// Delete-only menu for recording rows; returning true consumes the long click.
			audioInner.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					final CharSequence[ ] items = {"Delete"};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getRootView().getContext());

									builder.setTitle("Options");
									builder.setItems(items, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int item) {
											if (items[item].equals("Delete")) {
												One2OneDataSource entry = new One2OneDataSource(mContext);
												entry.opendatabase();
												entry.removeRow(chatMessage.get_id());
												chatMessages.remove(position);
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
		}	

	else
		if(chatMessage.get_message_type()!="" 
		&& chatMessage.get_message_type().equalsIgnoreCase("video"))
{
			// Video branch: the file is Video-<id>.3gp. Tapping hands it to an external viewer,
			// and nothing is played in the row.
			userName = (TextView) row.findViewById(R.id.name);
			timeStamp = (TextView) row.findViewById(R.id.timestamp);
			myTimeStamp = (TextView) row.findViewById(R.id.myTimestamp);
			statusImageView = (TextView) row.findViewById(R.id.videostatusImageView);
			inner.setVisibility(View.GONE);
			imageInner.setVisibility(View.GONE);
			audioInner.setVisibility(View.GONE);
			videoInner.setVisibility(View.VISIBLE);
			final String videoPath = (root+"/SMSAll/ONE2ONE/SMSAll_Video/Video-"+chatMessage.get_id()+".3gp");
			videoimage = (ImageView) row.findViewById(R.id.videoImageView);
			// If no thumbnail can be made, bMap is null and the view is cleared.
			Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
			videoimage.setImageBitmap(bMap);
			videoInner.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent carries a file Uri and a MIME type derived from the extension;
					// the task flag is added here because getVideoIntent does not set it.
					Intent fullScreenIntent = getVideoIntent(videoPath);
					fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mContext.startActivity(fullScreenIntent);
				}           
			});
}


	else
	{
		// Text branch. The message is rebuilt by appending plain runs and emoticon spans to the
		// cleared TextView.
		inner.setVisibility(View.VISIBLE);
		audioInner.setVisibility(View.GONE);
		imageInner.setVisibility(View.GONE);
		videoInner.setVisibility(View.GONE);
		// startpoint is the index of the last character already appended; -1 means nothing has
		// been appended yet.
		char[] messagearray = chatMessage.getMessage().toCharArray();
		int startpoint = -1;
		// Replace <*N.png*> tags with emoticon images, append the other text as it is
		for(int i = 0 ; i < messagearray.length ; i++){
			// A candidate tag needs '<' then '*' and more than 8 characters from i onward, so
			// index i+8 exists. The shortest tag, "<*5.png*>", is exactly 9 characters long.
			if('<' == messagearray[i] && messagearray.length - i >8 && '*' == messagearray[i+1]){
						// Because && binds tighter than ||, this accepts a '.' at i+3 (a one-digit
						// tag), or a '.' at i+4 followed by 'p' at i+5 (a two-digit tag).
						if('.' == messagearray[i + 3] || '.' == messagearray[i + 4] && ('p' == messagearray[i + 4] || 'p' == messagearray[i + 5])){


							int number = Character.getNumericValue(messagearray[i+2]);
							int secondDigit = Character.getNumericValue(messagearray[i+3]);
							// For a one-digit tag the character at i+3 is '.', whose numeric value
							// is -1, so number stays the single digit. For "<*12.png*>", number=1
							// and secondDigit=2 combine to 12.
							if(secondDigit >= 0 && secondDigit <= 72){
								char first = Character.forDigit(number, 10);
								char second = Character.forDigit(secondDigit, 10);
								number = Integer.parseInt(""+first+second);
							}
							// Only numbers 1 to 72 select an emoticon; number N maps to
							// SingleChatActivity.emoticons[N-1].
							if(number > 0 && number <= 72){
								if (chatMessage.getMessage().contains("<*"+number+".png*>")) {
									emoticanscheck = true;
									// Splitting "N.png" on '.' gives back N. For number 7 the
									// first token is "7", which selects emoticons[6].
									StringTokenizer st = new StringTokenizer(""+number+".png", ".");
									Drawable d = new BitmapDrawable(mContext.getResources(), SingleChatActivity.emoticons[Integer.parseInt(st.nextToken())-1]);
									d.setBounds(0, 0, d.getIntrinsicWidth(),
											d.getIntrinsicHeight());
									point = chatMessage.getMessage().indexOf("<*"+number+".png*>", point);
									SpannableStringBuilder builder = new SpannableStringBuilder();


									// A single space carries the ImageSpan, so the emoticon
									// drawable is drawn in place of that character.
									int start = builder.length();
									builder.append(" ");
									builder.setSpan(new ImageSpan(d), start,
											builder.length(),
											Spannable.SPAN_INTERMEDIATE);
									message.append(builder);
									// startpoint moves to the closing '>' of the tag (i+8 or i+9),
									// so the next plain append starts after the tag.
									if(number>=10)
										startpoint = i+9;
									else
										startpoint = i+8;
								}

								// The tag is skipped whether or not it matched, and the loop's i++
								// then lands on the character after '>'.
								if(number>=10)
									i=i+9;
								else
									i=i+8;
							}

						}
			}
			else{
				// Appends the characters from startpoint+1 through i, which also covers any
				// characters passed over without a match. For "hi", i=0 appends "h" and i=1
				// appends "i".
				message.append(getStringfromChars(messagearray,startpoint,i));
				startpoint = i;
			}
		}


	}
		userName.setText(chatMessage.getfrom());
		
				
		// The part of the user id before the first '@' names the profile picture the downloader
		// loads into dpImageView; an id without '@' is used whole.
		String[] identtodownloadfrom = chatMessage.getUserId().split("@");
		try {
			downloader.download("http://www.chatapp.example/dps/"+identtodownloadfrom[0]+".png", dpImageView);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		Long timestamplatest = cal.getTimeInMillis();
		// The stored timestamp is in seconds, so it is scaled to milliseconds and shown relative
		// to the time captured at the start of getView.
		String result = (String) DateUtils.getRelativeTimeSpanString(chatMessage.getTimestamp()*1000L, timestamplatest, 0);
		timeStamp.setText(result);
		myTimeStamp.setText(result);

		// "send" and "sent" both show "Sent". A status not listed leaves the view's earlier text
		// unchanged, which on a recycled row is the previous message's status.
		if(chatMessage.getStatus().equalsIgnoreCase("wait"))
			statusImageView.setText("Sending.." );
		else
			if(chatMessage.getStatus().equalsIgnoreCase("send"))
				statusImageView.setText("Sent");
			else
				if(chatMessage.getStatus().equalsIgnoreCase("sent"))
					statusImageView.setText("Sent");
				else
					if(chatMessage.getStatus().equalsIgnoreCase("error"))
						statusImageView.setText("Failed");
					else
						if(chatMessage.getStatus().equalsIgnoreCase("app"))
							statusImageView.setText("Delivered on Messenger");
						else if(chatMessage.getStatus().equalsIgnoreCase("sms"))
							statusImageView.setText("Delivered on SMS");
		
		
		// Flag 0 rows show the profile picture, the client bubble, left gravity and the plain
		// timestamp; any other flag shows the host bubble on the right with myTimeStamp and the
		// status text.
		profileImagelayout.setVisibility(chatMessage.getFlag() == 0 ? View.VISIBLE : View.GONE);
		inner.setBackgroundResource(chatMessage.getFlag() == 0 ? R.drawable.bubble_client : R.drawable.bubble_host);

		DisplayMetrics metrics = this.mContext.getResources().getDisplayMetrics();
		// Density is scaled by 160 to get dpi. Exactly 480 (density 3.0) gives a left margin of
		// 190, and every other density gives 90.
		int densityDpi = (int)(metrics.density * 160f);
		if(densityDpi==480){
			layoutParams.setMargins(190, -70, 0, 0);	
		}else{
			layoutParams.setMargins(90, -70, 0, 0);
		}
		layoutParams2.gravity = Gravity.RIGHT;
		audioInner.setBackgroundResource(chatMessage.getFlag() == 0 ? R.drawable.audio_box_bg1:R.drawable.audio_box_bg);
		audioPlaImageView.setBackgroundResource(chatMessage.getFlag() == 0 ? R.drawable.play_audio1:R.drawable.play_audio);
		wrapper.setGravity(chatMessage.getFlag() == 0 ? Gravity.LEFT : Gravity.RIGHT);
		// The shared parameter objects are attached to each wrapper, so all flag-0 rows share one
		// set of margins.
		wrapper.setLayoutParams(chatMessage.getFlag() == 0 ? layoutParams : layoutParams2);

		myTimeStamp.setVisibility(chatMessage.getFlag() == 0 ? View.GONE  : View.VISIBLE);
		timeStamp.setVisibility(chatMessage.getFlag() == 0 ? View.VISIBLE  : View.GONE);
		statusImageView.setVisibility(chatMessage.getFlag() == 0 ? View.GONE  : View.VISIBLE);
		clickToDownloadTextView.setVisibility(chatMessage.getFlag() == 0 ? View.VISIBLE  : View.GONE);
		
		return row;
	}
	// Returns the characters after startpoint up to and including index i
	private CharSequence getStringfromChars(char[] messagearray, int startpoint, int i) {
		// With startpoint -1 the copy starts at index 0; when startpoint is not below i the result
		// is empty.
		StringBuilder stringb = new StringBuilder();
		for(int j = startpoint; j< i ; j++)
			stringb.append(messagearray[j+1]);

		return stringb.toString();
	}
	/**
	 * Counts non-overlapping matches by restarting the search just past each hit. For "aaaa" and
	 * "aa" the hits are at 0 and 2, so the result is 2.
	 */
	private int getOccuranceofString(String str, String findStr) {
		int lastIndex = 0;
		int count = 0;

		while (lastIndex != -1) {

			lastIndex = str.indexOf(findStr, lastIndex);

			if (lastIndex != -1) {
				count++;
				lastIndex += findStr.length();
			}
		}

		return count;

	}
	ImageView dpImageView ;
	private ImageView audioPlaImageView ;

//Image Start

	private LinearLayout imageInner;
	private ImageView imageShared;
	//Image End

	//Audio Start
	private	LinearLayout audioInner ;
	//Audio End

	//Video Start
	private	LinearLayout videoInner ;
	private ImageView videoimage;
	private	LinearLayout profileImagelayout ;
	//Video End
	
	private	TextView clickToDownloadTextView ;

	/**
	 * Decodes the whole array and returns null when the bytes are not a decodable image.
	 */
	public Bitmap decodeToBitmap(byte[] decodedByte) {
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}


	/**
	 * The one player shared by every audio and recording row; null means nothing is loaded.
	 * rowOfplayerPlayed holds the position of the row that started it.
	 */
	MediaPlayer mp = null;
	int rowOfplayerPlayed ;
	/**
	 * Created on the thread that builds the adapter, so the update ticks run on that thread.
	 */
	private Handler mHandler = new Handler();
	private TextView audiolength;
	private SeekBar songProgressBar;
	int timercount;
	long minutecount;
	/**
	 * Every 10 ms, copies the player position to the seek bar. Within 10 ms of the end, the player
	 * is reset, released and set to null and the loop stops, so the next tap creates a fresh player.
	 */
	Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			seekUpdation();
		}

		// The next tick is posted before the end check, so the removeCallbacks call is what keeps
		// that tick from running with mp already null.
		public void seekUpdation() {
			songProgressBar.setProgress(mp.getCurrentPosition());
			mHandler.postDelayed(mUpdateTimeTask, 10);
			if (mp.getCurrentPosition() >= mp.getDuration()-10){
				mp.reset();		
				mp.release();
				mp=null;
				songProgressBar.setProgress(0);
				mHandler.removeCallbacks(this);
			}
		}
	};


	public void updateProgressBar() {
	}	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

	}
	int secondcount = 0;
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {


	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
	@Override
	public void onCompletion(MediaPlayer mp) {

	}
	/**
	 * Used by getMimeType to treat a missing or empty type as unknown.
	 */
	public static boolean isEmpty(final String string) {
		/*
		 * Returns whether a string is null or empty
		 */
		return string == null || string.length() == 0;

	}
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
			if(isEmpty(type)){
				type = "video/*";
			}
		}
		return type;
	}
	/**
	 * Builds a view intent for the local file with its guessed MIME type; callers add any flags
	 * they need.
	 */
	public static Intent getVideoIntent(String fileUrl) {
		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
		videoIntent.setDataAndType(Uri.fromFile(new File(fileUrl)),
				getMimeType(fileUrl));
		return videoIntent;

	}
	/**
	 * Opens emoticons/<path> from the app assets. If opening fails, the exception is printed and
	 * the null stream is passed on to the decoder.
	 */
	private Bitmap getImage(String path)
	{
		AssetManager mngr = mContext.getAssets();
		InputStream in = null;
		try {
			in = mngr.open("emoticons/" + path);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(in, null, null);
	}

	/**
	 * Bound to the progress text view in the image branch.
	 */
	private	TextView progress  ;
}
