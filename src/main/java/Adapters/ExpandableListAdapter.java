/*
 * Adapter that fills a list with hashtag posts. Each row shows the author, time, rating, avatar, a
 * join/view/expired badge and the post body. The body can be plain text or a media marker that
 * shows an image, a video launcher or an inline audio player. Taps on a row open its thread in
 * HashTagChat, report the author, or share the post to the user's personal groups; sharing stores
 * local group messages, sends them through MyService and posts a JSON summary to the server. All
 * rows share one MediaPlayer (mp), the row id in rowOfplayerPlayed, and the progress widgets that
 * mUpdateTimeTask refreshes through mHandler.
 */
package Adapters;

import Classes.FileManager;
import Classes.MainthreadHashTagMessage;
import Classes.PersonalGroup;

import DataBase.Inbox;
import DataBase.ReportContactsDataSource;
import DataBase.UnreadGroupsDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.APIClient;
import com.galmevio.smsall.AsyncCallback;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.HashTagChat;
import com.galmevio.smsall.HashTagFragment;
import com.galmevio.smsall.Hashtagimagedownloader;
import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.R;
import com.galmevio.smsall.util.MyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are built from mainThreadArrayList in order, so position N in the list is element N of that
 * list; the adapter never copies or reorders it.
 */
public class ExpandableListAdapter extends BaseAdapter {
	Context context;
	ArrayList<MainthreadHashTagMessage> mainThreadArrayList;
	String groupName;
	Hashtagimagedownloader htagdownloader;
	ImageDownloader downloader;
	/**
	 * Position of the row whose clip is loaded into mp. The audio tap handler compares it with the
	 * tapped row to choose between pause/resume and switching to another clip.
	 */
	int rowOfplayerPlayed;
	/**
	 * Set to the same list object as HashTagFragment.pGroup when the share dialog opens, so the
	 * selection flags written here are set on the fragment's PersonalGroup objects too.
	 */
	ArrayList<PersonalGroup> pGroup;
	HashtagGroupSelectAdapter groupSelectedAdapter;
	/**
	 * Recomputed on every confirm tap in the share dialog before anything is built or sent.
	 */
	boolean groupSelected = false;
	ListView gridView;
	/**
	 * Point at the widgets of whichever row is playing; mUpdateTimeTask and the buffering
	 * listeners write to them, so they change owner each time a new row starts.
	 */
	private SeekBar songProgressBar;
	private TextView audiolength , streamingstatus;
	Activity mActivity;
	public ExpandableListAdapter(Context context, Activity ac,
			ArrayList<MainthreadHashTagMessage> mainThreadArrayList,
			String groupName) {
		this.context = context;
		this.mActivity = ac;
		this.mainThreadArrayList = mainThreadArrayList;
		this.groupName = groupName;
		htagdownloader = new Hashtagimagedownloader(context);
		downloader = new ImageDownloader(context);
		
	}

	/**
	 * Single player shared by every row. Null means nothing is loaded; it is set back to null
	 * after a load failure or once playback nears its end.
	 */
	MediaPlayer mp = null;
	/**
	 * Created with the adapter, so it posts to the looper of the thread that built the adapter;
	 * only mUpdateTimeTask is scheduled on it.
	 */
	private Handler mHandler = new Handler();
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so the view lookups run only
		// for rows inflated here. Every field below must be rebound on each call, because a reused
		// view still shows the previous post's values.
		if (convertView == null) {

			convertView = View.inflate(context, R.layout.list_item_parent, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.status = (ImageView) convertView
					.findViewById(R.id.statusImageView);
			holder.list_item = (RelativeLayout) convertView
					.findViewById(R.id.list_item);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.viewAll = (TextView) convertView.findViewById(R.id.viewAll);
			holder.thumbsUp = (TextView) convertView
					.findViewById(R.id.thumbsup);
			holder.share = (ImageView) convertView
					.findViewById(R.id.shareImageView);
			holder.thumbsupimage = (ImageView) convertView
					.findViewById(R.id.thumbsup_image);
			holder.cimage = (ImageView) convertView
					.findViewById(R.id.dpImageView);
			holder.ratingBar = (RatingBar) convertView
					.findViewById(R.id.ratingBar);
			holder.report = (ImageView) convertView
					.findViewById(R.id.reportImageView);
			holder.imageselected = (ImageView) convertView
					.findViewById(R.id.imageselected);
			holder.videoselected = (ImageView) convertView
					.findViewById(R.id.videoselected);
			holder.audiolayout = (LinearLayout) convertView
					.findViewById(R.id.innerAudioViewLayout);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The report icon is hidden on the user's own posts; sender id and own id are compared
		// without regard to case.
		if(mainThreadArrayList.get(position).getFromUserId().equalsIgnoreCase(MyService.MY_Ident))
			holder.report.setVisibility(View.GONE);
		else
			holder.report.setVisibility(View.VISIBLE);
		
		holder.name.setText(mainThreadArrayList.get(position).getFullName());
		holder.time.setText(mainThreadArrayList.get(position).getTs());
		// The thumbs-up count is a string parsed as a float for the stars; a non-numeric value
		// throws NumberFormatException out of getView.
		holder.ratingBar.setRating(Float.valueOf(mainThreadArrayList.get(
				position).getThumbsUp()));

		Log.v("mainThreadArrayList.get(position).getFromUserId()",
				mainThreadArrayList.get(position).getFromUserId());

		try {
			// The avatar is fetched into cimage by the sender id. An InterruptedException is sent
			// to analytics and the row is still bound.
			downloader.download("http://www.chatapp.example/dps/"
			+ mainThreadArrayList.get(position).getFromUserId().toString()+".png", holder.cimage);
		} catch (InterruptedException e1) {
			EasyTracker.getTracker().sendException(e1.getMessage(), true);
			e1.printStackTrace();
		}

		// Posts without a group ident belong to the general group and cannot be joined

		if (mainThreadArrayList.get(position).getGroupIdent() != null
				&& !mainThreadArrayList.get(position).getGroupIdent().isEmpty()
				&& !mainThreadArrayList.get(position).getGroupIdent().equalsIgnoreCase("null")) {
			// Example: a post with a group ident and isFull "true" gets the view badge; with
			// isFull "false" it gets the join badge.
			if(mainThreadArrayList.get(position).getIsFull().equalsIgnoreCase("true"))		
				holder.status.setBackgroundResource(R.drawable.view);
			else
				holder.status.setBackgroundResource(R.drawable.join);
		} else {

			holder.status.setBackgroundResource(R.drawable.expired);
		}

		// One listener serves both dialog buttons; the which argument tells them apart. When
		// offline, only the toast is shown and the report is not sent.
		holder.report.setOnClickListener(new OnClickListener() {
			 
           @Override
           public void onClick(View v) {
        	
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	       		
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	    	
        	    	if (!Constants.isOnline(context)) {
					Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_SHORT).show(); 
        			} else {
	        	        switch (which){
	        	        case DialogInterface.BUTTON_POSITIVE:
	        	        	// Kept in a field so PutReportContactCallback can store the reported
	        	        	// id when the server answers. Only one field exists, so the most
	        	        	// recent report overwrites an earlier one still in flight.
	        	        	starIdent = mainThreadArrayList.get(position).getFromUserId();
	        	 			// The context is cast to Activity here, so this adapter must be built
	        	 			// with an Activity context or the report tap throws
	        	 			// ClassCastException.
	        	 			new APIClient((Activity) context, context, new PutReportContactCallback()).doPutReportContact(mainThreadArrayList.get(position).getFromUserId());
	        	 			dialog.dismiss();
	        	            break;

	        	        case DialogInterface.BUTTON_NEGATIVE:
	        	        	dialog.dismiss();
	        	        	break;
	        	        }
        			}
        	    }
        	};

        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
        	builder.setMessage("Do you want to report " + mainThreadArrayList.get(position).getFullName() + "?").setPositiveButton("Yes", dialogClickListener)
        	    .setNegativeButton("No", dialogClickListener).show();
           }
       });

		holder.share.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				 final Dialog invite_dialog = new Dialog(context);
				invite_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				invite_dialog.setContentView(R.layout.invite_to_group_dialog);
				invite_dialog.setCancelable(true);
				TextView headerTextView = (TextView) invite_dialog
						.findViewById(R.id.headerTextView);
				headerTextView.setText("Share post to your personal group");
				ImageView inviteButton = (ImageView) invite_dialog
						.findViewById(R.id.confirmButton);

				// Selections are cleared on the shared list, so each dialog opens with no group
				// ticked, whatever the last share left behind.
				pGroup = HashTagFragment.pGroup;
				
				for(int pvalue = 0 ; pvalue < pGroup.size() ; pvalue++){
					pGroup.get(pvalue).setSelected(false);
				}
				
				groupSelectedAdapter = new HashtagGroupSelectAdapter(context,(Activity)context, pGroup);
				 gridView = (ListView) invite_dialog
						.findViewById(R.id.gridView1);
				
				gridView.setAdapter(groupSelectedAdapter);

				// Each tap flips the tapped group's flag and redraws the list. An offline tap
				// shows a toast and leaves the flag unchanged.
				gridView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						if (!Constants.isOnline(context)) {
							Toast.makeText(context, Constants.Wifi_Error,
									Toast.LENGTH_SHORT).show();
						} else {
							if (pGroup.get(arg2).isSelected()) {
								pGroup.get(arg2).setSelected(false);
							} else {
								pGroup.get(arg2).setSelected(true);
							}
							groupSelectedAdapter.notifyDataSetChanged();
						}
					}
				});

				inviteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (Constants.isOnline(context)) {
							groupSelected = false;
							// Stops at the first ticked group; one is enough to proceed.
							for (int i = 0; i < pGroup.size(); i++) {
								if (pGroup.get(i).isSelected()) {
									groupSelected = true;
									break;
								 		
								}
							}
							if (  groupSelected) {
								// Payload for the server call made after the local sends. It
								// records the sender, content, origin group, post id and the
								// chosen groups.
								JSONObject hashtagtobeshared = new JSONObject();
								try {
									hashtagtobeshared.put(null, null);
									hashtagtobeshared.put("sharedhashtag_fromName",mainThreadArrayList.get(position).getFullName());
									hashtagtobeshared.put("sharedhashtag_content",mainThreadArrayList.get(position).getContent());
									hashtagtobeshared.put("sharedhashtag_fromIdent",mainThreadArrayList.get(position).getFromUserId());
									String recipientgroups = "";
									for (int i = 0; i < pGroup.size(); i++) {
										if (pGroup.get(i).isSelected())
											recipientgroups = recipientgroups.equals("") ? pGroup.get(i).getGroupIdent() : recipientgroups + "," + pGroup.get(i).getGroupIdent();
									}
									hashtagtobeshared.put("sharedhashtag_recipientgroups",recipientgroups);
									hashtagtobeshared.put("sharedhashtag_groupIdent",mainThreadArrayList.get(position).getGroupIdent());
									hashtagtobeshared.put("sharedhashtag_post_Id",mainThreadArrayList.get(position).getId()) ;
								
					            } catch(Exception e){
					        	EasyTracker.getTracker().sendException(e.getMessage(), true); 
					        	e.printStackTrace();
									
								}
								 // Group 1 is the text before the marker, group 2 the JSON between
								 // "**<" and ">**", group 3 the rest. For example, for the
								 // content: look **<{"type":"image","path":"p"}>** group 1 is
								 // "look " and group 2 is the JSON.
								 String pattern = "(.*)\\*\\*<(.*)>\\*\\*(.*)";
								    Pattern r = Pattern.compile(pattern);

								    Matcher m = r.matcher(mainThreadArrayList.get(position).getContent());
								    String type = null;
								    String path = null;
								    if(m.find()){
										
											// If the JSON fails to parse, type stays null and the
											// loop below treats the post as chat.
											try {
												JSONObject jobj = new JSONObject(m.group(2));
												type = jobj.getString("type");
												path = jobj.getString("path");
											} catch (JSONException e) {
												EasyTracker.getTracker().sendException(e.getMessage(), true); 
												e.printStackTrace();
											}

								    }
								    else{
									   
									// Content without a media marker, or with one that does not
									// parse, is shared as plain text.
									type = "chat";
								    }
									
									final FileManager fm = new FileManager(context);
									 
									// Opened once and used for every ticked group; each group gets
									// its own stored row.
									final UnreadGroupsDataSource group_msg = new UnreadGroupsDataSource(context); 
							     	group_msg.opendatabase();
							     	// Seconds since the epoch, narrowed to int, used as the
							     	// timestamp of every message in this share.
							     	int inttimestamp = (int) (Long.valueOf(Calendar.getInstance().getTimeInMillis())/1000);
							     	 // Empty until the first media group is stored; after that it
							     	 // holds that message's id, which is stored as the content of
							     	 // the following groups' rows.
							     	 String prev_col_id="";
									int group_selected = 0;
									for(int i=0;i<pGroup.size();i++){
										Log.v("abc",pGroup.get(i).isSelected()+"");
										Log.v("abc",pGroup.get(i).getOwnerIdent());
										Log.v("abc",MyService.MY_Ident);
												
										
										if(pGroup.get(i).isSelected()){
									// Example of the text form: a post by Ann on #news with body
									// "hi" is stored and sent as "via Ann on #news", a blank line,
									// then "hi".
									if(type == null || type.equalsIgnoreCase("chat")){
										
										 String groupname;
											// A leading "+" is dropped from the stored group name;
											// for example, "+Friends" becomes "Friends".
											if(pGroup.get(i).getGroupName().startsWith("+"))
												groupname = pGroup.get(i).getGroupName().substring(1);
											else
												groupname = pGroup.get(i).getGroupName();
											
								     	
										     	// Each group's message is saved with status "wait"
										     	// before it is sent. The row id returned by
										     	// add_group_message is passed to sendMessage along
										     	// with the room address built from the group ident
										     	// and MyService.HOST.
										     	Inbox inbox = new Inbox(pGroup.get(i).getGroupIdent() + "@muc." + MyService.HOST, 
										     			groupname,
										     			MyService.MY_Ident,
										     			Constants.FULL_NAME, 
										     			MyService.MY_Ident,
										     			Constants.FULL_NAME,
										     			"via " +mainThreadArrayList.get(position).getFullName()+" on #"+groupName +"\n\n" +mainThreadArrayList.get(position).getContent() ,
										     			inttimestamp , 1,"wait",0);
								     			inbox.set_message_type("chat");
								     			String col_id = group_msg.add_group_message(inbox);
								     			MyService.sendMessage( pGroup.get(i).getGroupIdent() + "@muc." + MyService.HOST, 
								     					"via " +mainThreadArrayList.get(position).getFullName()+" on #"+groupName +"\n\n" +mainThreadArrayList.get(position).getContent(), 
								     					col_id, "groupchat", MyService.MY_Ident);
								     			group_selected++;
								     	 
								     		}
									else{
										String groupname;
										if(pGroup.get(i).getGroupName().startsWith("+"))
											groupname = pGroup.get(i).getGroupName().substring(1);
										else
											groupname = pGroup.get(i).getGroupName();
										Inbox inbox;
									    
								     		// The first media group stores an empty body; later
								     		// groups store the first group's message id as their
								     		// body.
								     		if(prev_col_id==""){
								     		inbox = new Inbox( pGroup.get(i).getGroupIdent() + "@muc." + MyService.HOST, 
								     			groupname,
								     			MyService.MY_Ident,
								     			MyService.MY_Name, 
								     	        MyService.MY_Ident,
								     	        MyService.MY_Name,
								     			"", 
								     			inttimestamp , 1,"wait",0);
								     		}
								     		else{
								     			inbox = new Inbox( pGroup.get(i).getGroupIdent() + "@muc." + MyService.HOST, 
									     			groupname,
									     			MyService.MY_Ident,
									     			MyService.MY_Name, 
									     	        MyService.MY_Ident,
									     	        MyService.MY_Name,
									     			prev_col_id , 
									     			inttimestamp , 1,"wait",0);
								     		}
								     		inbox.set_message_type(type);
								     		   
								     	
								     		String col_id = group_msg.add_group_message(inbox);
								     		// The download and send run only for the first media
								     		// group. The worker thread downloads the file through
								     		// FileManager and then sends its path to that first
								     		// group's room under the first row id. Later groups
								     		// only get a local row here.
								     		if(prev_col_id==""){
								     			// The media is sent only once; later groups reuse the first message id
								     			final String p = path;
								     			final String typ = type;
								     		 // Final copies are made because the Runnable below
								     		 // can only capture final locals.
								     		 final 	String ident = pGroup.get(i).getGroupIdent(); 
								    
												new Thread(new Runnable() {
										               @Override
										               public void run() {
										            	   
										            	   fm.DownloadFromUrl(p, typ, "", "","",
										            			   MyService.MY_Ident + "@" + MyService.HOST,"","group_chat",col_id,null);
										            	   MyService
										            	   .send_image_path_to_id(ident
										            	   + "@muc." + MyService.HOST, typ,
										            	   p, col_id);
										            	   }
										    	 }).start();
								     		// Assigned inside the first-group branch, so it is set
								     		// only once per share.
								     		prev_col_id = col_id;
								     		
								     		}
											group_selected++;
									 } 
										}
									}
									// Example: ticking three groups shows the plural toast, one
									// group shows the singular toast.
									if(group_selected ==1)
										Toast.makeText(context, Constants.share_on_group, Toast.LENGTH_LONG).show();
									else	if(group_selected >1)
										Toast.makeText(context, Constants.share_on_groups, Toast.LENGTH_LONG).show();
									
									
								// The dialog closes before the server call, and that call is made
								// after all local sends, whatever their results.
								invite_dialog.dismiss();
								
								new APIClient(mActivity ,context, new ShareHtCallbacks()).doShareHahstagContent(hashtagtobeshared);
								
							} else {
								Toast.makeText(context,"Please Select a Group", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(context, Constants.Wifi_Error,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				invite_dialog.show();
			}
			});
			
			// Rebuilds the badge state from the same rules used for the icon in getView; only the
			// "join" state adds the wall_isjoin extra. The sender ident gets the room suffix built
			// from MyService.HOST.
			holder.list_item.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!Constants.isOnline(context)) {
					Toast.makeText(context, Constants.Wifi_Error,Toast.LENGTH_SHORT).show();				
				} else {
					String status = "";
					if (mainThreadArrayList.get(position).getGroupIdent() != null
							&& !mainThreadArrayList.get(position).getGroupIdent().isEmpty()
							&& !mainThreadArrayList.get(position).getGroupIdent().equalsIgnoreCase("null")) {
						if(mainThreadArrayList.get(position).getIsFull().equalsIgnoreCase("true"))		
							status  = "view";
						else
							status = "join";
					} else{
						status = "expired";
					} 
					Intent i = new Intent(context, HashTagChat.class);
					i.putExtra(Constants.INTENT_KEY_GROUP_NAME, groupName);
					i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, mainThreadArrayList.get(position).getGroupIdent());
					i.putExtra(Constants.INTENT_KEY_THREAD_ID, mainThreadArrayList.get(position).getId());
					i.putExtra("senderName", mainThreadArrayList.get(position).getFullName());
					i.putExtra("senderMessage", mainThreadArrayList.get(position).getContent());
					i.putExtra("senderIdent",mainThreadArrayList.get(position).getFromUserId() +"@muc." + MyService.HOST);
					i.putExtra("senderintTs", mainThreadArrayList.get(position).getIntTimeStamp());
					i.putExtra("senderTs", mainThreadArrayList.get(position).getTs());
					i.putExtra("isFull",mainThreadArrayList.get(position).getIsFull());
					if(status.equals("join"))
						i.putExtra("wall_isjoin"  ,"true");
					context.startActivity(i);
				}			
				}
			});
			
			
			// The badge tap opens the same HashTagChat screen with the same extras as a tap on the
			// row body.
			holder.status.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!Constants.isOnline(context)) {
						Toast.makeText(context, Constants.Wifi_Error,Toast.LENGTH_SHORT).show();
					}
					else {
						String status = "";
						if (mainThreadArrayList.get(position).getGroupIdent() != null
								&& !mainThreadArrayList.get(position).getGroupIdent().isEmpty()
								&& !mainThreadArrayList.get(position).getGroupIdent().equalsIgnoreCase("null")) {
							if(mainThreadArrayList.get(position).getIsFull().equalsIgnoreCase("true"))		
								status  = "view";
							else
								status = "join";
						} else{
							status = "expired";
						} 
						Intent i = new Intent(context, HashTagChat.class);
						i.putExtra(Constants.INTENT_KEY_GROUP_NAME, groupName);
						i.putExtra(Constants.INTENT_KEY_GROUP_IDENT, mainThreadArrayList.get(position).getGroupIdent());
						i.putExtra(Constants.INTENT_KEY_THREAD_ID, mainThreadArrayList.get(position).getId());
						i.putExtra("senderName", mainThreadArrayList.get(position).getFullName());
						i.putExtra("senderMessage", mainThreadArrayList.get(position).getContent());
						i.putExtra("senderIdent",mainThreadArrayList.get(position).getFromUserId() +"@muc." + MyService.HOST);
						i.putExtra("senderintTs", mainThreadArrayList.get(position).getIntTimeStamp());
						i.putExtra("senderTs", mainThreadArrayList.get(position).getTs());
						i.putExtra("isFull",mainThreadArrayList.get(position).getIsFull());
						if(status.equals("join"))
							i.putExtra("wall_isjoin"  ,"true");
						context.startActivity(i);
									
				}
					
				}

			});

		// Media posts carry a JSON block between "**<" and ">**"
		final Pattern r = Pattern.compile("(.*)\\*\\*<(.*)>\\*\\*(.*)");
	    // For media posts, only the text before the marker is shown. The JSON type then selects
	    // the image, video, audio or fallback layout.
	    Matcher m = r.matcher(mainThreadArrayList.get(position).getContent());
	    if(m.find()){
			
			holder.content.setText(m.group(1));
			
			try {
				JSONObject jobj = new JSONObject(m.group(2));
				final String type = jobj.getString("type");
				final String path = jobj.getString("path");
				if(type.equalsIgnoreCase("image")){
					holder.audiolayout.setVisibility(View.GONE);
					holder.videoselected.setVisibility(View.GONE);
					
					// The literal string "null" as path hides the image view, since there is no
					// image to load.
					if(path.equals("null")){
						holder.imageselected.setVisibility(View.GONE);
					}
					else{
						holder.imageselected.setVisibility(View.VISIBLE);
						htagdownloader.download(path, holder.imageselected);
					}
				}
				
				
				else if(type.equalsIgnoreCase("video")){
					holder.audiolayout.setVisibility(View.GONE);
					holder.videoselected.setVisibility(View.VISIBLE);
					holder.imageselected.setVisibility(View.GONE);
					holder.videoselected.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent fullScreenIntent = new Intent();
							fullScreenIntent.setAction(android.content.Intent.ACTION_VIEW);
							fullScreenIntent.setDataAndType(Uri.parse(path), "video/*");
							fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(fullScreenIntent);
													}
					});
						
				}
				else if(!type.equalsIgnoreCase("audio") && !type.equalsIgnoreCase("recording")){
					holder.content.setText(mainThreadArrayList.get(position).getContent());
					holder.audiolayout.setVisibility(View.GONE);
					holder.videoselected.setVisibility(View.GONE);
					holder.imageselected.setVisibility(View.GONE);
				}
				else{
					holder.audiolayout.setVisibility(View.VISIBLE);
					holder.videoselected.setVisibility(View.GONE);
					holder.imageselected.setVisibility(View.GONE);
			
					// A final copy of the holder, so the click and buffering listeners below can
					// re-enable this row's audio layout.
					final ViewHolder holder1 = holder;
holder.audiolayout.setOnClickListener(new OnClickListener() {


	@Override
	public void onClick(View v) {
		// No player exists yet, so a new one is created for this row.
		if(mp == null){
			Log.v("", "I am in recording");
// v is the tapped audio layout, so the lookups find the progress bar and labels inside this row
// only.
songProgressBar = (SeekBar) v.findViewById(R.id.songProgressBar);

audiolength = (TextView) v.findViewById(R.id.audiolength);
streamingstatus = (TextView) v.findViewById(R.id.streamingstatus);
streamingstatus.setVisibility(View.VISIBLE);
songProgressBar.setVisibility(View.VISIBLE);
// The row stays disabled until buffering reports 100 percent, so repeat taps are ignored while the
// clip loads.
holder1.audiolayout.setEnabled(false);
				// Any progress loop left from an earlier clip is stopped before the new player is
				// started.
				mHandler.removeCallbacks(mUpdateTimeTask);

				mp = new MediaPlayer();
				try {
					
					rowOfplayerPlayed = position;
					
					mp.setDataSource(path);
					// prepare() blocks until the source is ready, so start() and getDuration()
					// below see a prepared player.
					mp.prepare();
					mp.start();
					mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
						
						@Override
						public void onBufferingUpdate(MediaPlayer mp, int percent) {
							if(percent >= 100)
							{
								holder1.audiolayout.setEnabled(true);
								streamingstatus.setVisibility(View.INVISIBLE);
							}
						}
					});
					// Example: a duration of 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and
					// 3725 - 3720 = 5 seconds, shown as "01:02:05".
					String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(mp.getDuration()),
							TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()) - 
							TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mp.getDuration())),
							TimeUnit.MILLISECONDS.toSeconds(mp.getDuration()) - 
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mp.getDuration()))
							);
					audiolength.setText(hms);
					songProgressBar.setMax(mp.getDuration());
					songProgressBar.setProgress(0);
					// Run directly once, which sets the bar at once and then schedules the
					// repeating updates.
					mUpdateTimeTask.run();
					
				} catch (IllegalArgumentException e) {
					EasyTracker.getTracker().sendException(e.getMessage(), true); 
					e.printStackTrace();
				} catch (SecurityException e) {
					EasyTracker.getTracker().sendException(e.getMessage(), true); 
					e.printStackTrace();
				} catch (IllegalStateException e) {
					EasyTracker.getTracker().sendException(e.getMessage(), true); 
					e.printStackTrace();
				} catch (IOException e) {
					EasyTracker.getTracker().sendException(e.getMessage(), true); 
					e.printStackTrace();
					// The clip could not be loaded: the broken player goes and the row can be
					// tapped again.
					mp.release();
					mp = null;
					holder1.audiolayout.setEnabled(true);
				}
				}
				else{
					// A tap on the row that owns the player toggles pause and resume. The progress
					// task keeps polling while paused, but the position does not move, so the bar
					// stays still.
					if(rowOfplayerPlayed == position){
						Log.v("", "I am in recording1");
					 	if(mp.isPlaying())
						mp.pause();
					 	else
					 		mp.start();
					}
					else{
						Log.v("", "I am in recording2");
						audiolength = ( TextView) v.findViewById(R.id.audiolength);
						streamingstatus = (TextView) v.findViewById(R.id.streamingstatus); 
						streamingstatus.setVisibility(View.VISIBLE);
						holder1.audiolayout.setEnabled(false);
						// A different row was tapped: the progress loop stops before the old
						// player is torn down, so the task never reads a released player.
						mHandler.removeCallbacks(mUpdateTimeTask);
						// The old player is stopped, released and replaced. Only the new player
						// is used after this.
						mp.stop();
						mp.release();
						
						mp = new MediaPlayer();
						// Reset the previous row's bar before the field is pointed at this row's
						// bar.
						if(songProgressBar != null)
							songProgressBar.setProgress(0);
						
						songProgressBar  = (SeekBar) v.findViewById(R.id.songProgressBar);
						songProgressBar.setVisibility(View.VISIBLE);
						try {
							rowOfplayerPlayed = position;
							mp.setDataSource(path);
							
							mp.prepare();
							mp.start();
							
							mp.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
								
								@Override
								public void onBufferingUpdate(MediaPlayer mp, int percent) {
									if(percent >= 100)
									{
										holder1.audiolayout.setEnabled(true);
										streamingstatus.setVisibility(View.INVISIBLE);
									}
								}
							});
							// The bar's maximum is the clip length in milliseconds, matching the
							// getCurrentPosition values written by mUpdateTimeTask.
							songProgressBar.setMax(mp.getDuration());
							songProgressBar.setProgress(0);
							mUpdateTimeTask.run();
						} catch (IllegalArgumentException e) {
							EasyTracker.getTracker().sendException(e.getMessage(), true); 
							e.printStackTrace();
						} catch (SecurityException e) {
							EasyTracker.getTracker().sendException(e.getMessage(), true); 
							e.printStackTrace();
						} catch (IllegalStateException e) {
							EasyTracker.getTracker().sendException(e.getMessage(), true); 
							e.printStackTrace();
						} catch (IOException e) {
							EasyTracker.getTracker().sendException(e.getMessage(), true); 
							e.printStackTrace();
							mp.release();
							mp = null;
							holder1.audiolayout.setEnabled(true);
						}
						
					}
				}
						
		
	}
});
				}
			} catch (JSONException e) {
				EasyTracker.getTracker().sendException(e.getMessage(), true); 
				e.printStackTrace();
			}
			
	    }
	    else{
	    	// Plain posts are trimmed and capped at 140 characters. For example, a 200-character
	    	// post shows its first 137 characters plus "...", which is 140 in total.
	    	String content = mainThreadArrayList.get(position).getContent().trim();
			if(content.length() > 140){
				String subcontent = content.substring(0, 137);
				subcontent += "...";
				holder.content.setText(subcontent);
			}
			else
				holder.content.setText(content);
			
			holder.audiolayout.setVisibility(View.GONE);
			holder.videoselected.setVisibility(View.GONE);
			holder.imageselected.setVisibility(View.GONE);
			
	    }

		// The count is a string parsed as an int. Example: "3" shows "Replies: 3", while "1" or
		// "0" shows "Reply: 1" or "Reply: 0".
		if (Integer.parseInt(mainThreadArrayList.get(position)
				.getCommentCount()) > 1)
			holder.viewAll.setText("Replies: "
					+ mainThreadArrayList.get(position).getCommentCount());
		else
			holder.viewAll.setText("Reply: "
					+ mainThreadArrayList.get(position).getCommentCount());

		return convertView;
		
	}
	   /**
	    * Polls the shared player every 10 ms and moves the current row's progress bar. It is
	    * started from the audio tap handler and stops itself near the end of the clip.
	    */
	   Runnable mUpdateTimeTask = new Runnable() {

	        @Override
	        public void run() {
	        	seekUpdation();
	        }
	        
	          public void seekUpdation(){
	             // Both values are in milliseconds, the same unit as the bar's maximum.
	             songProgressBar.setProgress(mp.getCurrentPosition());
	    
	            // Reschedule this task every 10 milliseconds
	            mHandler.postDelayed(mUpdateTimeTask, 10);
	          	          
	            // Within 20 ms of the end, playback counts as finished. The player is reset,
	            // released and cleared, so the next tap creates a new one.
	            if( mp.getCurrentPosition() >= mp.getDuration() - 20) {
	            	mp.reset();
	            	mp.release();
	            	mp = null;
            		// The bar returns to the start after playback finishes.
            		songProgressBar.setProgress(0);
            		mHandler.removeCallbacks(mUpdateTimeTask); 
            	}                  
	          }
	    };

	@Override
	public int getCount() {
		// The row count is read live from the list, so changes to the list show after
		// notifyDataSetChanged.
		return mainThreadArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return mainThreadArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its position.
		return 0;
	}


/**
 * Caches one row's child views in its tag, so recycled rows skip the findViewById calls.
 */
static class ViewHolder {
	TextView name;
	TextView time;
	TextView content;
	TextView viewAll;
	ImageView status;
	RelativeLayout list_item;
	ImageView share;
	TextView thumbsUp;
	ImageView cimage;
	ImageView thumbsupimage;
	RatingBar ratingBar;
	ImageView report;
	ImageView imageselected;
	ImageView videoselected;
	LinearLayout audiolayout;

}

 

/**
 * Handles the server's answer to a shared post. It only logs: status "0" or "3102" logs success,
 * and a null response logs an error.
 */
public class ShareHtCallbacks extends AsyncCallback {

	@Override
	public void onTaskComplete(String response) {
		if(response!=null){
            try {
                // A body that is not JSON or has no status field throws; the exception is sent to
                // analytics and nothing is shown to the user.
                JSONObject statusResponse = new JSONObject(response);
                String status = statusResponse.getString("status");
                if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){
                	Log.v("Status bro !! ", "Content shared successfully");
                }
            } catch(Exception e) {
            	EasyTracker.getTracker().sendException(e.getMessage(), true); 
            	}
		} else {
			Log.v("Status bro !! ", "There was some error");
			
		}
	}

	/**
	 * Cancellation and the pre-execute step need nothing here.
	 */
	@Override
	public void onTaskCancelled() {
		
	}

	@Override
	public void onPreExecute() {
		
	}
   
}
/**
 * Id of the author most recently reported from a dialog; set just before the report request is
 * made.
 */
String starIdent = "";
/**
 * Handles the server's answer to a report request and, on success, stores the reported id locally.
 */
public class PutReportContactCallback extends AsyncCallback
{	
	@Override
	public void onTaskComplete(String response)
	{
		if(response != null){
			try{
				JSONObject statusResponse= new JSONObject(response);
				String status = statusResponse.getString("status");
				// Status "0" or "3102" shows the reported toast and stores starIdent. A second
				// toast appears only when addReportContact returns true; otherwise only a log line
				// is written.
				if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){
					Toast.makeText(context, Constants.reported, Toast.LENGTH_LONG).show();
					ReportContactsDataSource reportContacts = new ReportContactsDataSource(context);
					// The report database is opened for each successful response before the id is
					// added.
					reportContacts.opendatabase();
					if(reportContacts.addReportContact(starIdent)){
						Toast.makeText(context, "User has been reported!!!", Toast.LENGTH_LONG).show();
					} 
				
					else{
					Log.v("Report","Contact Not Starred!");
					}
				}
			
			}
			catch(Exception e){
				EasyTracker.getTracker().sendException(e.getMessage(), true); 
				Log.v("Report",e.toString());
			} 
		}
	
		else{
			// A null response means the request failed, and the user is asked to try again.
			Toast.makeText(context, "There was some error in reporting the person you selected , Try again", Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onTaskCancelled() {
		
	}
	@Override
	public void onPreExecute() {
		
	}
}

}
