/*
 * Backs a notification list in which each row shows a relative time, the content text, a type icon
 * and a set of action buttons chosen by the notification's message type string. getView binds
 * recycled rows through a ViewHolder. For each type it wires click handlers that open chat
 * screens, send join, unsubscribe, like or unlike requests through APIClient, and write the user's
 * choice into NotificationsDataSource. Four inner AsyncCallback classes handle the server replies:
 * they read a JSON status, show toasts, update a star-contacts table, and reset a GroupSyncStatus
 * preference that getView sets for 203 and 204 rows. Click handlers and callbacks share the
 * adapter's uid, ht, cti and starIdent fields, so a reply acts on whatever value the latest click
 * left there.
 */
package Adapters;

import Classes.Notifications;

import DataBase.NotificationsDataSource;
import DataBase.StarContactsDataSource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevio.smsall.APIClient;
import com.galmevio.smsall.AsyncCallback;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.GroupChatActivity;
import com.galmevio.smsall.HashTagChat;
import com.galmevio.smsall.NotificationFragment;
import com.galmevio.smsall.R;
import com.galmevio.smsall.SingleChatActivity;
import com.galmevio.smsall.util.MyService;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the caller's list reference as given, without copying it; getCount, getItem and getView
 * all index into that same list, so changes the caller makes to it appear on the next redraw.
 */
public class NotificationAdapter extends BaseAdapter {
    Context context;
    ArrayList<Notifications> notificationsArrayList;
    ArrayList<Integer> readunreadArraylist;
    ArrayList<String> messageArrayList;
    ImageView icon;
    SharedPreferences mSharedPrefs;
    /**
     * Scratch values parsed from the JSON held in a notification's name for 207 and 302 rows.
     * getView and the click handlers overwrite them, so they hold whatever row or click parsed
     * last, and they stay empty until the first successful parse.
     */
    String uid = "";
    String ht = "";
    String cti = "";

    /**
     * Set by the 201 and 207 click handlers just before a request starts. PutLikeContactCallback
     * and PutDisLikeContactCallback read it only when their reply arrives, so a second click
     * before that reply replaces the value the first reply will use.
     */
    public String starIdent;
    Activity activity;

    /**
     * The Context inflates rows, starts activities, opens the databases and shows toasts; both the
     * Context and the Activity are handed to every APIClient that the click handlers create.
     */
    public NotificationAdapter(Context context, Activity activity, ArrayList<Notifications> notificationsArrayList) {
        super();
        this.context = context;
        this.notificationsArrayList = notificationsArrayList;
        this.activity = activity;
        // These prefs hold the GroupSyncStatus flag written below.
        mSharedPrefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
    }
    @Override
    public int getCount() {
        return notificationsArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Notifications object itself; getView reads the same list by position instead
        // of calling this.
        return notificationsArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Calendar cal = Calendar.getInstance();

        // Inflates the layout and looks up the child views only when no recycled row is supplied;
        // the holder stored as the tag spares repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.notification_adapter_list_layout, null);
            //create a viewholder with its objects initialised in the beginning.
            holder = new ViewHolder();
            holder.timeStamp = (TextView) convertView.findViewById(R.id.timeStamp);
            holder.message = (TextView) convertView.findViewById(R.id.message);
            holder.noImageView = (ImageView) convertView.findViewById(R.id.noImageView);
            holder.yesImageView = (ImageView) convertView.findViewById(R.id.yesImageView);
            holder.startChatImageView = (ImageView) convertView.findViewById(R.id.StartChatImageView);
            holder.icon = (ImageView) convertView.findViewById(R.id.iconImageView);

            holder.unSubhashtag = (ImageView) convertView.findViewById(R.id.unSubhashtag);
            holder.unLikeImageview = (ImageView) convertView.findViewById(R.id.unLikeImageView);
            // Save this item for later use
            convertView.setTag(holder);
        } else {
            // Get viewholder we already created
            holder = (ViewHolder) convertView.getTag();
        }
        Long timestamplatest = cal.getTimeInMillis();
        // Stored timestamps are in seconds. Multiplying by 1000L gives milliseconds in long
        // arithmetic, so 90 seconds becomes 90000 ms.
        // The label is relative to the current time, with a minimum resolution of 0 ms.
        String result = (String) DateUtils.getRelativeTimeSpanString(notificationsArrayList.get(position).getTimestamp()*1000L,timestamplatest,0);
        holder.timeStamp.setText(result);
        // Every click handler below captures this final reference, so a tap acts on the
        // notification that was bound when the handler was set.
        final Notifications notification = notificationsArrayList.get(position);

        // Hidden by default. Only the 103 and 202 branches show it again, so other types never
        // display a stale chat button from a recycled row.
        holder.startChatImageView.setVisibility(View.GONE);

        // 103 rows show only the chat button, which opens a one-to-one chat. For example, ident u1
        // is passed as u1@ followed by MyService.HOST, together with the notification's name.
        if(notification.getMessageType().equalsIgnoreCase("103")){
            holder.yesImageView.setVisibility(View.GONE);
            holder.noImageView.setVisibility(View.GONE);
            holder.startChatImageView.setVisibility(View.VISIBLE);
            holder.unSubhashtag.setVisibility(View.GONE);
            holder.unLikeImageview.setVisibility(View.GONE);
            holder.startChatImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("notify", notification.getIdent());
                    Log.v("notify", notification.getName());
                    Intent intent = new Intent(context, SingleChatActivity.class);
                    intent.putExtra(Constants.INTENT_KEY_USER_FULL_NAME, notification.getName());
                    intent.putExtra(Constants.INTENT_KEY_USER_ROASTER_IDENT,notification.getIdent()+"@" + MyService.HOST);
                    context.startActivity(intent);
                }
            });

        }
        else if(notification.getMessageType().equalsIgnoreCase("201") ){
            // 201 rows show yes/no buttons plus a subscribe toggle whose image follows the stored
            // likeSub flag: 1 shows subscribe_btn and 0 shows unsubscribe_btn.
            holder.yesImageView.setVisibility(View.VISIBLE);
            holder.noImageView.setVisibility(View.VISIBLE);
            holder.unLikeImageview.setVisibility(View.GONE);
            holder.startChatImageView.setVisibility(View.GONE);
                        /*  when user clicks on unsubscribe button */
            if(notification.getLikeSub()==1){
                holder.unSubhashtag.setImageResource(R.drawable.subscribe_btn);
            } else {
                holder.unSubhashtag.setImageResource(R.drawable.unsubscribe_btn);
            }
            holder.unSubhashtag.setVisibility(View.VISIBLE);
            holder.unSubhashtag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    starIdent = notification.getName();
                    if (Constants.isOnline(context)) {
                        // likeSub 0 sends an unsubscribe and stores 1; any other value sends a
                        // join and stores 0. The stored flag changes right after the request call
                        // returns, whatever the reply, while the in-memory notification keeps its
                        // old likeSub value.
                        if (notification.getLikeSub()==0) {
                            new APIClient(activity, context, new UnSubHashtagCallback()).doUnsubhashtag(notification.getIdent());
                            NotificationsDataSource n = new NotificationsDataSource(context);
                            n.opendatabase();
                            n.updateSubNotification(notification.getIdent(), 1);

                        }  else {
                            new APIClient(activity, context, new GetJoinGroupsCallback()).doPostJoinHashtag(notification.getIdent());
                            NotificationsDataSource n = new NotificationsDataSource(context);
                            n.opendatabase();
                            n.updateSubNotification(notification.getIdent(), 0);
                        }
                        // Runs after both the unsubscribe and the join path, but only when the
                        // device is online.
                        NotificationFragment.datasetChanged();
                    } else {
                        // An offline tap changes nothing and only shows the Wifi_Error toast.
                        Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_LONG).show();
                    }
                }
            });


            // interacted 0 means no answer yet, and both buttons stay live. A yes records 1 and a
            // no records 2; later bindings show only the matching disabled button.
            if(notification.getInteracted()==0){
                holder.yesImageView.setVisibility(View.VISIBLE);
                holder.noImageView.setVisibility(View.VISIBLE);

                holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);
                holder.yesImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Constants.isOnline(context)) {
                            // The answer is recorded as 1 in memory and in the database as soon as
                            // the join request is made, independent of what the join reply says.
                            notification.setInteracted(1);
                            new APIClient(activity, context, new GetJoinGroupsCallback()).doPostJoinHashtag(notification.getIdent());
                            NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                            notificationMessage.opendatabase();
                            notificationMessage.updateInteractedNotification(notification.getId(), 1);

                            NotificationFragment.datasetChanged();
                        } else {
                            Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                        }
                    }

                });

                // Captured so the no handler can change this row's buttons at once, without
                // waiting for a rebind.
                final ViewHolder viewHolder = holder;
                holder.noImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Declining needs no network check; it only records 2 locally, disables
                        // the no button and hides yes.
                        notification.setInteracted(2);
                        NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                        notificationMessage.opendatabase();
                        notificationMessage.updateInteractedNotification(notification.getId(), 2);
                        viewHolder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                        viewHolder.yesImageView.setVisibility(View.GONE);
                        NotificationFragment.datasetChanged();
                    }
                });

            }else{
                // Clears listeners that a recycled row may still carry from an unanswered
                // notification, so the disabled buttons do not react to taps.
                holder.yesImageView.setOnClickListener(null);
                holder.noImageView.setOnClickListener(null);
                // 1 shows only the disabled yes button; any other non-zero value shows only the
                // disabled no button.
                if (notification.getInteracted() == 1) {

                    holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                    holder.yesImageView.setVisibility(View.VISIBLE);
                    holder.noImageView.setVisibility(View.GONE);
                } else {
                    holder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                    holder.noImageView.setVisibility(View.VISIBLE);
                    holder.yesImageView.setVisibility(View.GONE);
                }
            }



        }else if(notification.getMessageType().equalsIgnoreCase("207") ){
            // 207 rows carry a JSON object in the name field with uid, ht and cti strings. On a
            // JSONException the trace is printed and the three fields keep the values an earlier
            // row or click left in them.
            try {
                JSONObject notiobj = new JSONObject(notification.getName());
                uid = notiobj.getString("uid");
                ht = notiobj.getString("ht");
                cti = notiobj.getString("cti");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // keep this row's uid; the field is overwritten by other rows
            final String rowUid = uid;
            // 207 rows show yes/no and the like toggle, and hide the chat and subscribe buttons.
            holder.yesImageView.setVisibility(View.VISIBLE);
            holder.noImageView.setVisibility(View.VISIBLE);
            holder.startChatImageView.setVisibility(View.GONE);
            holder.unSubhashtag.setVisibility(View.GONE);
            // The like toggle's image follows likeSub: 1 shows notification_like_btn and 0 shows
            // notification_unlike_btn.
            if(notification.getLikeSub()==1){
                holder.unLikeImageview.setImageResource(R.drawable.notification_like_btn);
            } else {
                holder.unLikeImageview.setImageResource(R.drawable.notification_unlike_btn);
            }
            holder.unLikeImageview.setVisibility(View.VISIBLE);
            holder.unLikeImageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the request so that the like or unlike callback uses this row's
                    // uid when it updates star contacts.
                    starIdent = rowUid;
                    if (Constants.isOnline(context)) {
                        // likeSub 0 sends an unlike for rowUid and stores 1; any other value sends
                        // a like and stores 0. The stored row is found by the raw JSON name
                        // string, not by the notification id.
                        if (notification.getLikeSub()==0) {
                            new APIClient(activity, context, new PutDisLikeContactCallback()).doPutLikeContact(rowUid, "unlike");
                            NotificationsDataSource n = new NotificationsDataSource(context);
                            n.opendatabase();
                            n.updateLikeNotification(notification.getName(), 1);

                        }  else {
                            new APIClient(activity, context, new PutLikeContactCallback()).doPutLikeContact(rowUid, "like");
                            NotificationsDataSource n = new NotificationsDataSource(context);
                            n.opendatabase();
                            n.updateLikeNotification(notification.getName(), 0);
                        }
                        NotificationFragment.datasetChanged();
                    } else {
                        Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_LONG).show();
                    }
                }
            });


            // Same interacted states as for 201 rows: 0 keeps both buttons live, 1 shows the
            // disabled yes button, and other values show the disabled no button.
            if(notification.getInteracted()==0){
                holder.yesImageView.setVisibility(View.VISIBLE);
                holder.noImageView.setVisibility(View.VISIBLE);

                holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);
                final ViewHolder viewHolder = holder;
                holder.yesImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Constants.isOnline(context)) {
                            // A yes joins using the notification ident, records 1 and disables the
                            // buttons. It then parses the name JSON again, so ht and cti belong to
                            // this row rather than to whatever getView parsed last.
                            notification.setInteracted(1);
                            new APIClient(activity, context, new GetJoinGroupsCallback()).doPostJoinHashtag(notification.getIdent());
                            NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                            notificationMessage.opendatabase();
                            notificationMessage.updateInteractedNotification(notification.getId(), 1);

                            viewHolder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);

                            viewHolder.noImageView.setVisibility(View.GONE);
                            NotificationFragment.datasetChanged();


                            try {
                                JSONObject notiobj = new JSONObject(notification.getName());
                                uid = notiobj.getString("uid");
                                ht = notiobj.getString("ht");
                                cti = notiobj.getString("cti");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }

                            // Opens the hashtag chat. The group name drops every '#', so #news
                            // becomes news, and cti is passed as the thread id.
                            Intent intent = new Intent(context, HashTagChat.class);
                            intent.putExtra(Constants.INTENT_KEY_GROUP_IDENT, notification.getIdent());
                            intent.putExtra(Constants.INTENT_KEY_GROUP_NAME, ht.replace("#", ""));
                            intent.putExtra(Constants.INTENT_KEY_THREAD_ID, cti);
                            Log.v("INTENT_KEY_GROUP_IDENT", notification.getIdent());
                            Log.v("INTENT_KEY_GROUP_NAME", ht);
                            Log.v("INTENT_KEY_THREAD_ID", cti);
                            context.startActivity(intent);
                        } else {
                            Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Same local-only decline as for 201 rows: records 2, disables no, hides yes, and
                // requests a refresh.
                holder.noImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        notification.setInteracted(2);
                        NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                        notificationMessage.opendatabase();
                        notificationMessage.updateInteractedNotification(notification.getId(), 2);
                        viewHolder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                        viewHolder.yesImageView.setVisibility(View.GONE);
                        NotificationFragment.datasetChanged();
                    }
                });

            }else{
                // Same listener reset and disabled-button display as for answered 201 rows.
                holder.yesImageView.setOnClickListener(null);
                holder.noImageView.setOnClickListener(null);
                if (notification.getInteracted() == 1) {

                    holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                    holder.yesImageView.setVisibility(View.VISIBLE);
                    holder.noImageView.setVisibility(View.GONE);
                } else {
                    holder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                    holder.yesImageView.setVisibility(View.GONE);
                    holder.noImageView.setVisibility(View.VISIBLE);
                }
            }


        }else if(notification.getMessageType().equalsIgnoreCase("202")){
            // 202 rows show only the chat button, which opens a group chat with the owner-status
            // extra set to false.
            holder.yesImageView.setVisibility(View.GONE);
            holder.noImageView.setVisibility(View.GONE);
            holder.startChatImageView.setVisibility(View.VISIBLE);
            holder.unLikeImageview.setVisibility(View.GONE);
            holder.unSubhashtag.setVisibility(View.GONE);
            holder.startChatImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("notify", notification.getIdent());
                    Log.v("notify", notification.getName());
                    Intent intent = new Intent(context, GroupChatActivity.class);
                    intent.putExtra(Constants.INTENT_KEY_GROUP_IDENT, notification.getIdent()+"@muc." + MyService.HOST);
                    // The ident is expected in the form owner:group. For example, u1:team gives
                    // group name team, owner u1@ plus HOST, and group ident u1:team@muc. plus
                    // HOST. Without a colon, index 1 throws ArrayIndexOutOfBoundsException when
                    // the button is tapped.
                    String[] groupownerident = notification.getIdent().split(":");
                    intent.putExtra(Constants.INTENT_KEY_GROUP_NAME, groupownerident[1].toString());
                    intent.putExtra(Constants.INTENT_KEY_OWNER_IDENT, groupownerident[0].toString()+"@" + MyService.HOST);
                    intent.putExtra(Constants.INTENT_KEY_OWNER_NAME, notification.getName());
                    intent.putExtra(Constants.INTENT_KEY_GROUP_OWNER_STATUS, false);
                    context.startActivity(intent);
                }
            });

        }else if(!(notification.getMessageType().equalsIgnoreCase("203") ||
                notification.getMessageType().equalsIgnoreCase("204") ||
                notification.getMessageType().equalsIgnoreCase("202"))){

            // Reached for any type other than 103, 201, 207, 202, 203 and 204. Only 302 gets
            // buttons here; every other code falls to the branch that hides them.
            if (notification.getMessageType().equalsIgnoreCase("302")){

                Log.v("JsonObject: ", "enter");
                // These first settings are repeated below for unanswered rows, and answered rows
                // override them below.
                holder.yesImageView.setVisibility(View.VISIBLE);
                holder.noImageView.setVisibility(View.VISIBLE);
                holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);

                holder.startChatImageView.setVisibility(View.GONE);
                holder.unLikeImageview.setVisibility(View.GONE);
                holder.unSubhashtag.setVisibility(View.GONE);

                            /* if user has not yet interacted*/
                if (notification.getInteracted() == 0) {

                    holder.yesImageView.setVisibility(View.VISIBLE);
                    holder.noImageView.setVisibility(View.VISIBLE);

                    holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                    holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);
                    final ViewHolder viewHolder = holder;
                    holder.yesImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike the 207 path, only ht and cti are parsed here; uid keeps its
                            // previous value.
                            if (Constants.isOnline(context)) {
                                notification.setInteracted(1);
                                try {
                                    JSONObject notiobj = new JSONObject(notification.getName());
                                    ht = notiobj.getString("ht");
                                    cti = notiobj.getString("cti");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Joins, records 1 and shows the disabled yes button before
                                // opening the hashtag chat; no list refresh is requested on this
                                // path.
                                new APIClient(activity, context, new GetJoinGroupsCallback()).doPostJoinHashtag(notification.getIdent());
                                NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                                notificationMessage.opendatabase();
                                notificationMessage.updateInteractedNotification(notification.getId(), 1);

                                viewHolder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                                viewHolder.yesImageView.setVisibility(View.VISIBLE);
                                viewHolder.noImageView.setVisibility(View.GONE);
                                Intent intent = new Intent(context, HashTagChat.class);
                                intent.putExtra(Constants.INTENT_KEY_GROUP_IDENT, notification.getIdent());
                                intent.putExtra(Constants.INTENT_KEY_GROUP_NAME, ht.replace("#", ""));
                                intent.putExtra(Constants.INTENT_KEY_THREAD_ID, cti);
                                context.startActivity(intent);
                            } else {
                                Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // Decline for 302 rows works like the others: local only, records 2, disables
                    // no, hides yes, then requests a refresh.
                    holder.noImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notification.setInteracted(2);
                            NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                            notificationMessage.opendatabase();
                            notificationMessage.updateInteractedNotification(notification.getId(), 2);
                            viewHolder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);

                            viewHolder.yesImageView.setVisibility(View.GONE);
                            NotificationFragment.datasetChanged();
                        }
                    });

                } else {
                    // Answered 302 rows drop their listeners and show one disabled button, as for
                    // 201 rows.
                    holder.yesImageView.setOnClickListener(null);
                    holder.noImageView.setOnClickListener(null);
                    if (notification.getInteracted() == 1) {

                        holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                        holder.yesImageView.setVisibility(View.VISIBLE);
                        holder.noImageView.setVisibility(View.GONE);
                    } else {
                        holder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                        holder.noImageView.setVisibility(View.VISIBLE);
                        holder.yesImageView.setVisibility(View.GONE);
                    }
                }

            }else{
                // Types with no actions, including any unknown code, hide every action button; the
                // chat button was already hidden before the type checks.
                holder.yesImageView.setVisibility(View.GONE);
                holder.noImageView.setVisibility(View.GONE);
                holder.unLikeImageview.setVisibility(View.GONE);
                holder.unSubhashtag.setVisibility(View.GONE);

            }
        }else {

            // Reached only for 203 and 204. Each bind of such a row sets GroupSyncStatus to true,
            // and GetJoinGroupsCallback sets it back to false after a parsed reply; commit writes
            // synchronously on the UI thread.
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("GroupSyncStatus", true);
            editor.commit();

            if(notification.getMessageType().equalsIgnoreCase("203") ||
                    notification.getMessageType().equalsIgnoreCase("204")){

                Log.v("JsonObject: ", "enter");
                // Buttons start normal and visible, and answered rows override this below.
                holder.yesImageView.setVisibility(View.VISIBLE);
                holder.noImageView.setVisibility(View.VISIBLE);
                holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);
                holder.startChatImageView.setVisibility(View.GONE);
                holder.unLikeImageview.setVisibility(View.GONE);
                holder.unSubhashtag.setVisibility(View.GONE);
                            /* if user has not yet interacted*/
                if (notification.getInteracted() == 0) {

                    holder.yesImageView.setVisibility(View.VISIBLE);
                    holder.noImageView.setVisibility(View.VISIBLE);


                    holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_normal);
                    holder.noImageView.setBackgroundResource(R.drawable.no_btn_normal);
                    final ViewHolder viewHolder = holder;
                    holder.yesImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A yes joins and records 1. Unlike the 207 and 302 paths, it opens no
                            // chat and requests no list refresh; only this row's buttons change.
                            if (Constants.isOnline(context)) {
                                notification.setInteracted(1);

                                new APIClient(activity, context, new GetJoinGroupsCallback()).doPostJoinHashtag(notification.getIdent());
                                NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                                notificationMessage.opendatabase();
                                notificationMessage.updateInteractedNotification(notification.getId(), 1);

                                viewHolder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                                viewHolder.yesImageView.setVisibility(View.VISIBLE);
                                viewHolder.noImageView.setVisibility(View.GONE);

                                Log.v("i", notification.getIdent());
                            } else {
                                Toast.makeText(context, Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // A local-only decline, the same as for the other types.
                    holder.noImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            notification.setInteracted(2);
                            NotificationsDataSource notificationMessage = new NotificationsDataSource(context);
                            notificationMessage.opendatabase();
                            notificationMessage.updateInteractedNotification(notification.getId(), 2);
                            viewHolder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);

                            viewHolder.yesImageView.setVisibility(View.GONE);
                            NotificationFragment.datasetChanged();
                        }
                    });

                } else {
                    // Answered rows drop their listeners and show one disabled button, as above.
                    holder.yesImageView.setOnClickListener(null);
                    holder.noImageView.setOnClickListener(null);
                    if (notification.getInteracted() == 1) {

                        holder.yesImageView.setBackgroundResource(R.drawable.yes_btn_disabled);
                        holder.yesImageView.setVisibility(View.VISIBLE);
                        holder.noImageView.setVisibility(View.GONE);
                    } else {
                        holder.noImageView.setBackgroundResource(R.drawable.no_btn_disabled);
                        holder.noImageView.setVisibility(View.VISIBLE);
                        holder.yesImageView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Content text is set for every type, after the type branches have run.
        holder.message.setText(notification.getContent());
        // The icon match is case-sensitive, unlike the checks above. Types not listed, such as
        // 207, show no icon.
        if(notification.getMessageType().equals("101")){
            holder.icon.setBackgroundResource(R.drawable.like_icon);
        }else if(notification.getMessageType().equals("102")){
            holder.icon.setBackgroundResource(R.drawable.report_icon1);
        }else if(notification.getMessageType().equals("103")){
            holder.icon.setBackgroundResource(R.drawable.notifications_03);
        }else if(notification.getMessageType().equals("104")){
            holder.icon.setBackgroundResource(R.drawable.like_icon);
        }else if(notification.getMessageType().equals("105")){
            holder.icon.setBackgroundResource(R.drawable.kick_icon);
        }else if(notification.getMessageType().equals("106")){
            holder.icon.setBackgroundResource(R.drawable.group_deleted_icon1);
        }else if(notification.getMessageType().equals("201")){
            holder.icon.setBackgroundResource(R.drawable.installation_icon);
        }else if(notification.getMessageType().equals("202")){
            holder.icon.setBackgroundResource(R.drawable.installation_icon);
        }else if(notification.getMessageType().equals("203")){
            holder.icon.setBackgroundResource(R.drawable.installation_icon);
        }else if(notification.getMessageType().equals("204")){
            holder.icon.setBackgroundResource(R.drawable.installation_icon);
        }else if(notification.getMessageType().equals("205")){
            holder.icon.setBackgroundResource(R.drawable.un_kick_icon);
        }else if(notification.getMessageType().equals("301")){
            holder.icon.setBackgroundResource(R.drawable.upcoming_icon1);
        }else if(notification.getMessageType().equals("302")){
            holder.icon.setBackgroundResource(R.drawable.upcoming_icon1);
        }else{
            // Resource 0 clears the background so a recycled row does not keep another type's
            // icon.
            holder.icon.setBackgroundResource(0);
        }
        return convertView;
    }



    //call back after the join group
    public class GetJoinGroupsCallback extends AsyncCallback{
        /**
         * Cancellation and pre-execute do nothing, so a cancelled join leaves GroupSyncStatus as
         * it was.
         */
        public void onTaskCancelled() {

        }
        public void onPreExecute() {
        }
        /**
         * Handles every join reply started by the 201, 207, 302, 203 and 204 handlers. A null
         * result shows hash_join_error. Otherwise the JSON status picks the toast, and
         * GroupSyncStatus is reset to false for both outcomes. Bad JSON or a missing status key
         * throws, is logged, and leaves the preference unchanged.
         */
        public void onTaskComplete(String result) {


            if(result != null){
                try {
                    JSONObject jObject  = new JSONObject(result);
                    String status = jObject.getString("status");
                    // Status "0", or "3102" when already subscribed, counts as joined.
                    if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")){

                        Toast.makeText(context, Constants.group_joined,Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(context, Constants.hash_join_error,Toast.LENGTH_LONG).show();
                    }

                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean("GroupSyncStatus", false);
                    editor.commit();

                }catch (Exception e){
                    Log.v("",e.toString());
                }

            }else{

                Toast.makeText(context, Constants.hash_join_error,Toast.LENGTH_LONG).show();
            }

        }

    }


    public class UnSubHashtagCallback extends AsyncCallback{
        public void onTaskCancelled() {

        }
        public void onPreExecute() {
        }
        /**
         * Reply handler for unsubscribe requests from 201 rows. Only status 0 or 3102 gives
         * feedback, with the hashtag_left toast; other statuses and JSON errors pass silently, and
         * a null result shows an error toast.
         */
        public void onTaskComplete(String result) {

            if(result != null){
                try {
                    JSONObject jObject  = new JSONObject(result);
                    String status = jObject.getString("status");
                    if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")) {

                        Toast.makeText(context, Constants.hashtag_left,
                                Toast.LENGTH_LONG).show();

                    }


                }catch (Exception e){
                }

            }else{
                Toast.makeText(context, "There was some error while unsubscribing, Try again", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Reply handler for a like. On status "0" or "3102" it stars the contact named by the shared
     * starIdent, which is the uid of the row clicked last.
     */
    public class PutLikeContactCallback extends AsyncCallback{
        public void onTaskCancelled() {

        }
        public void onPreExecute() {
        }
        public void onTaskComplete(String result) {

            // Exceptions here, including bad JSON or a missing status key, are swallowed without
            // any log or toast.
            if(result != null){
                try {
                    JSONObject jObject  = new JSONObject(result);
                    String status = jObject.getString("status");
                    if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")) {

                        StarContactsDataSource starContacts = new StarContactsDataSource(context);
                        starContacts.opendatabase();
                        // The toast shows only when addStarContact returns true and starIdent is
                        // non-null; otherwise only a log line is written.
                        if (starContacts.addStarContact(starIdent) && starIdent != null) {
                            Toast.makeText(context, Constants.liked,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Log.v("STAR", "Contact Not Starred!");
                        }

                    }


                }catch (Exception e){
                }

            }else{

                Toast.makeText(context, "There was some error you selected , Try again", Toast.LENGTH_LONG).show();
            }

        }

    }
    public class PutDisLikeContactCallback extends AsyncCallback{
        public void onTaskCancelled() {

        }
        public void onPreExecute() {
        }
        /**
         * Reply handler for unlike requests from 207 rows. On status 0 or 3102 it removes the
         * star-contacts row for starIdent and shows the unliked toast. Other statuses and JSON
         * errors are ignored, and a null result shows an error toast.
         */
        public void onTaskComplete(String result) {

            if(result != null){
                try {
                    JSONObject jObject  = new JSONObject(result);
                    String status = jObject.getString("status");
                    if(status.equalsIgnoreCase("0") || status.equalsIgnoreCase("3102")) {
                        StarContactsDataSource starContacts = new StarContactsDataSource(context);
                        starContacts.opendatabase();
                        starContacts.removeRow(starIdent);
                        Toast.makeText(context, Constants.unliked,
                                Toast.LENGTH_LONG).show();

                    }


                }catch (Exception e){
                }

            }else{

                Toast.makeText(context, "There was some error you selected , Try again", Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * Holds one row's child views, found once when the row is inflated and reused through the
     * view's tag.
     */
    static class ViewHolder {
        TextView message;
        TextView timeStamp;
        ImageView icon;
        ImageView noImageView;
        ImageView yesImageView;
        ImageView startChatImageView;
        ImageView unSubhashtag;
        ImageView unLikeImageview;

    }
}
