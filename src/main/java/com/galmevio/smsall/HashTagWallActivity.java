/*
 * Shows the posts under one hashtag as a paged list, together with follower and post counts and a
 * subscribe toggle. The data comes from two sources. One is a CacheAccess activity started for a
 * result, whose answer is handled in onActivityResult. The other is APIClient requests, whose
 * answers arrive in the inner AsyncCallback classes. The first page replaces mainThreadArrayList
 * and later pages append to it; each load builds a new ExpandableListAdapter over that list and
 * keeps the scroll position. The scroll listener and the paging callbacks share flag_loading and
 * listEnded, which hold back a second next-page request and stop paging after an empty page.
 */
package com.galmevio.smsall;

import Adapters.ExpandableListAdapter;
import Adapters.HashtagGroupSelectAdapter;

import Classes.CommentOnHashTag;
import Classes.MainthreadHashTagMessage;
import Classes.PersonalGroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashTagWallActivity extends Activity {

    String TAG = "HashTagHistoryActivity";
    ExpandableListAdapter expListAdapter;
    /**
     * Posts shown in the list, in display order. Every adapter here is built over this list, and
     * the context menu handlers use row positions as indexes into it. The cache handler and the
     * first-page handler clear it; the next-page handler appends to it.
     */
    ArrayList<MainthreadHashTagMessage> mainThreadArrayList = new ArrayList<MainthreadHashTagMessage>();
    ArrayList<MainthreadHashTagMessage> nextMainThreadArrayList = new ArrayList<MainthreadHashTagMessage>();
    TextView loadingTextView, hashTagNameTextView, newHashTagButtonText, newHashTagTextView, followersTextView, postsTextView;
    ImageView newDiscussionButton, newHashTagButton, subscribeButton;
    GridView gridView;
    /**
     * hashTagName is displayed, sent to CacheAccess as the sub_key and passed to prepare_HTCache.
     * hashLessHashTag is what every API request receives.
     */
    String hashTagName;
    String hashLessHashTag;
    String messageString;
    HashtagGroupSelectAdapter groupSelectedAdapter;
    /**
     * Set by the scroll listener before a next-page request. It is cleared by
     * GetTrendingHashTagHistoryNextCallback, or by additems when offline. While it is true,
     * further scroll events request nothing.
     */
    boolean flag_loading = false;
    /**
     * Sent as text with both the first-page and the next-page requests.
     */
    String pageSize = "5";
    /**
     * Set once a next page comes back empty. Only a first-page answer with status "0" resets it,
     * so each refresh in onResume allows paging again.
     */
    boolean listEnded = false;

    /**
     * The only view registered for the context menu; each load gives it a new adapter.
     */
    private ListView mExpandableList;
    // The groups go to the list that the share dialogs read.
    ArrayList<PersonalGroup> pGroup = HashTagFragment.pGroup;
    String content = "";
    /**
     * Mirrors the subscribe button's image. It is set from the cache or first-page answer and
     * flipped by the join and leave callbacks on success. The subscribe dialog reads it to choose
     * between joining and leaving.
     */
    boolean subscribed = false;
    /**
     * Kept from the last cache or first-page answer, so that the next-page callback can pass them
     * to the hashtag cache along with the longer list.
     */
    private String followers, subscription_status, posts;
    SharedPreferences mSharedPrefs;

    String HashtagFile = "hashtag.txt";

    /**
     * Wires up the views and listeners and starts the loads. The cached hashtag page comes through
     * CacheAccess with request code 2. The personal groups come from the network or through
     * CacheAccess with request code 1. The server's first page is fetched by onResume. The cached
     * page and the first network page each replace the list when they arrive with data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.hashtag_history_relative_layout);

        loadingTextView = (TextView) findViewById(R.id.loadingTextView);
        mExpandableList = (ListView) findViewById(R.id.expandable_list);
        registerForContextMenu(mExpandableList);
        hashTagNameTextView = (TextView) findViewById(R.id.userNameTextView);
        newDiscussionButton = (ImageView) findViewById(R.id.newDiscussionImageView);
        newHashTagButton= (ImageView) findViewById(R.id.newHashTagButton);
        newHashTagButtonText = (TextView) findViewById(R.id.newHashTagButtonText);
        newHashTagTextView = (TextView) findViewById(R.id.newHashTagText);
        subscribeButton = (ImageView)  findViewById(R.id.subscribeButton);
        followersTextView = (TextView) findViewById(R.id.followersTextView);
        postsTextView = (TextView) findViewById(R.id.postsTextView);

        // The launching intent must carry the hashtag name under Constants.INTENT_KEY_GROUP_NAME.
        // Without extras, or without the name, the calls below throw.
        hashTagName = getIntent().getExtras().getString(Constants.INTENT_KEY_GROUP_NAME);
        hashTagNameTextView.setText(hashTagName);
        // replace removes every "#", not only a leading one: "#music" gives "music", and "#a#b"
        // gives "ab".
        hashLessHashTag = hashTagName.replace("#","");

        Display newDisplay = getWindowManager().getDefaultDisplay();
        newDisplay.getWidth();

        // Sets the result on the launching intent itself, adding hash_check = "1". The caller
        // receives RESULT_OK with that extra when this activity finishes.
        Intent i = getIntent();
        i.putExtra("hash_check", "1");
        setResult(Activity.RESULT_OK, i);

        mSharedPrefs = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);

        HashTagFragment.clear_cache_and_temp_db_hashtag(getApplicationContext());

        // Request code 2 sends the answer to the hashtag branch of onActivityResult. That branch
        // fills the counters, the subscribe state and the list from the cached page for
        // hashTagName.
        Intent htcacheintent = new Intent(getApplicationContext(), CacheAccess.class);
        htcacheintent.putExtra("key", "hashtag");
        htcacheintent.putExtra("sub_key", hashTagName);
        startActivityForResult(htcacheintent, 2);

        // Offline, pressing the button only shows a toast. Online, a dialog describes the change.
        // Continue then sends a leave or a join request, chosen by subscribed at the time Continue
        // is pressed. The button image and the flag change only when the callback reports success.
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!Constants.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HashTagWallActivity.this);
                    builder.setTitle("Subsription");
                    builder.setIcon(R.drawable.logo);
                    String text;
                    if (subscribed) {
                        text = "By unsubscribing you won't recieve any notification from this hashtag";
                    } else {
                        text = "By subscribing you would recieve all the notification related to this hashtag";
                    }
                    builder.setMessage(text).setCancelable(false)
                            .setPositiveButton("Continue",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            Log.v("Subscribed: ", subscribed + "");
                                            if (subscribed) {

                                                // Leaving sends the hashtag without its "#".
                                                // GetDeleteGroupCallback closes this activity if the
                                                // answer is null or fails to parse.
                                                new APIClient(HashTagWallActivity.this, getApplicationContext(), new GetDeleteGroupCallback())
                                                        .doLeaveGroup(hashLessHashTag);

                                            } else {

                                                // GetJoinGroupsCallback marks the hashtag as
                                                // subscribed only on status 0 or 3102.
                                                new APIClient(HashTagWallActivity.this, getApplicationContext(), new GetJoinGroupsCallback())
                                                        .doPostJoinHashtag(hashLessHashTag);
                                            }
                                        }
                                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

        // This button belongs to the empty-state prompt that appears when there are no posts. It
        // opens the post creator for this hashtag and finishes this activity. newDiscussionButton
        // below keeps this activity on the back stack and makes no online check.
        newHashTagButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!Constants.isOnline(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
                } else {
                    Log.v("About to make new hashtag", "Good to goo");
                    Intent newhashtag = new Intent(HashTagWallActivity.this, New_Hashtag_Activity.class);
                    newhashtag.putExtra("hashTagName", hashTagName);
                    startActivity(newhashtag);
                    finish();
                }
            }
        });


        // Puts a post passed in the intent extras at the top of the list
        if (getIntent().hasExtra("content")) {
            // The arguments follow the same order as the server rows built in onActivityResult.
            // The current user fills the author slots, t_id the id slot and ts the timestamp. "0"
            // fills the comment count and thumgsUpString the rating slot.
            mainThreadArrayList.add(0, new MainthreadHashTagMessage(
                    Constants.Ident,
                    Constants.FULL_NAME,
                    getIntent().getExtras().getString("content"),
                    "false",
                    Constants.FULL_NAME,
                    "",
                    getIntent().getExtras().getString("t_id"),
                    getIntent().getExtras().getString("ts"),
                    "0",
                    getIntent().getExtras().getString("group_ident"),
                    getIntent().getExtras().getString("thumgsUpString")
            ));
        }

        // GroupSyncStatus defaults to true, so the first run fetches groups from the server.
        // GetAllGroupsCallback sets it to false, and later runs read the saved answer through
        // CacheAccess under the key "groupsname". When it is true and the device is offline, no
        // groups are loaded here.
        if (mSharedPrefs.getBoolean("GroupSyncStatus", true)) {

            if (Constants.isOnline(getApplicationContext())) {
                Log.d("GroupFragment", "Launching task...");
                new APIClient(HashTagWallActivity.this, getApplicationContext(), new GetAllGroupsCallback()).doGetALLPeronalGroups();
            }
        } else {

            // Request code 1 is handled by the else branch of onActivityResult, which refills
            // pGroup from the cached JSON.
            Intent cacheintent = new Intent(getApplicationContext(), CacheAccess.class);
            cacheintent.putExtra("key", "groupsname");
            startActivityForResult(cacheintent, 1);
        }

        newDiscussionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.v("About to make new hashtag", "Good to goo");
                Intent newhashtag = new Intent(HashTagWallActivity.this, New_Hashtag_Activity.class);
                newhashtag.putExtra("hashTagName", hashTagName);
                startActivity(newhashtag);
            }
        });

        // Loads the next page once the end of the list is reached
        mExpandableList.setOnScrollListener(new AbsListView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: with rows 3 to 5 visible (firstVisibleItem 3, visibleItemCount 3) out
                // of 6, 3 + 3 = 6 reaches the total, so a load may start. The totalItemCount check
                // stops an empty list from triggering a load before any data arrives.
                if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount != 0) {
                    if (listEnded == false) {
                        if (flag_loading == false) {
                            // onScroll fires many times per gesture, so the flag is set before the
                            // request to stop duplicate page loads. It is cleared when the next
                            // page's answer arrives, or at once when offline.
                            flag_loading = true;
                            additems();

                        }
                    }

                }

            }
        });


    }

    /**
     * Runs on every resume, including the return from CacheAccess or ViewThreadActivity, so page
     * one is fetched again each time. Its callback clears the list and resets listEnded before
     * filling the list again.
     */
    @Override
    protected void onResume() {

        super.onResume();

        if (Constants.isOnline(getApplicationContext())) {
            loadingTextView.setVisibility(View.VISIBLE);
            new APIClient(HashTagWallActivity.this, HashTagWallActivity.this, new GetTrendingHashTagHistoryCallback())
                    .GetTrendingHashTagsHistory(hashLessHashTag, pageSize);
        } else {
            Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request code 2 carries the cached hashtag page; any other code, here 1, carries the cached
     * group list. resultCode is not checked, and data must hold the matching extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            // An empty string means there is no cached page, and nothing changes here. The list is
            // then filled only by the network answer.
            if (!data.getExtras().getString("hashtag").toString().equalsIgnoreCase("")) {
                try {
                    JSONObject respJsonObject = new JSONObject(data.getExtras().getString("hashtag").toString());

                    followers = respJsonObject.getString("followers");
                    subscription_status = respJsonObject.getString("subscription_status");
                    posts = respJsonObject.getString("posts");

                    // Any value other than "false", ignoring case, counts as subscribed, for
                    // example "true" or "1".
                    if (subscription_status.equalsIgnoreCase("false")) {

                        subscribed = false;
                        subscribeButton.setImageResource(R.drawable.createddate_bar);

                    } else {

                        subscribed = true;
                        subscribeButton.setImageResource(R.drawable.createddate_bar_active);
                    }

                    followersTextView.setText(followers);
                    postsTextView.setText(posts);

                    // The cache holds the counters at its top level, where the server nests them
                    // under "dictionary". The posts are in "lst".
                    JSONArray list = respJsonObject.getJSONArray("lst");
                    mainThreadArrayList.clear();
                    // The create prompt appears only when the page is empty and the list view has
                    // no rows at this moment. If earlier rows are still displayed, the prompt
                    // stays hidden.
                    if (list.length() == 0 && mExpandableList.getCount() == 0) {
                        newHashTagButton.setVisibility(View.VISIBLE);
                        newHashTagTextView.setVisibility(View.VISIBLE);
                        newHashTagButtonText.setVisibility(View.VISIBLE);
                    } else {
                        newHashTagButton.setVisibility(View.GONE);
                        newHashTagTextView.setVisibility(View.GONE);
                        newHashTagButtonText.setVisibility(View.GONE);
                    }

                    for (int i = 0; i < list.length(); i++) {

                        String isFull;

                        // A post outside any group has group_ident empty or the text "null", which
                        // is how org.json reads a JSON null. Such posts get isFull "false" without
                        // reading is_full, so is_full is needed only for posts in a group.
                        if(list.getJSONObject(i).getString("group_ident") == null || list.getJSONObject(i).getString("group_ident").isEmpty() || list.getJSONObject(i).getString("group_ident").equalsIgnoreCase("null")){

                            isFull = "false";

                        } else {
                            isFull = list.getJSONObject(i).getString("is_full");
                        }

                        // Only this cached path URL-decodes the content; the network callbacks
                        // store it as received.
                        mainThreadArrayList.add(new MainthreadHashTagMessage(
                                list.getJSONObject(i).getString("from_ident"),
                                "no value",
                                URLDecoder.decode(list.getJSONObject(i).getString("content")),
                                isFull,
                                list.getJSONObject(i).getString("fullname"),
                                list.getJSONObject(i).getString("to"),
                                list.getJSONObject(i).getString("id"),
                                list.getJSONObject(i).getString("ts"),
                                list.getJSONObject(i).getString("comment_count"),
                                list.getJSONObject(i).getString("group_ident"),
                                list.getJSONObject(i).getString("from_rating")
                        ));

                    }

                    // Rebuild the adapter and keep the current scroll position
                    int FirstVisible = mExpandableList.getFirstVisiblePosition();
                    // setAdapter resets the scroll, so the first visible row and its offset are
                    // saved first. Example: if row 7 is first and its top sits 30 pixels above the
                    // list edge, top is -30. setSelectionFromTop(7, -30) then puts it back. With
                    // no child views, top falls back to 0.
                    View v = mExpandableList.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop());
                    expListAdapter = new ExpandableListAdapter(this, HashTagWallActivity.this, mainThreadArrayList, hashLessHashTag);
                    mExpandableList.setAdapter(expListAdapter);
                    mExpandableList.setSelectionFromTop(FirstVisible, top);

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        } else {
            // Any exception in this branch is swallowed, including a missing extra or a bad row.
            Log.v("Result", data.getExtras().getString("Groupslist").toString());
            try {
                JSONObject mActivityJSON = new JSONObject(data.getExtras().getString("Groupslist").toString());
                JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
                // pGroup is cleared only when the cached list has entries, so an empty list keeps
                // the current groups and shows the no-group toast. A row missing a key stops the
                // loop, and pGroup keeps only the rows read before it.
                if (list.length() > 0) {

                    pGroup.clear();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject activity = list.getJSONObject(i);

                        String pgname, pgident, pgownername, pgownerident;

                        pgname = activity.getString("group_name");
                        pgident = activity.getString("group_ident");
                        pgownername = activity.getString("creator_fullname");
                        pgownerident = activity.getString("creator_ident");
                        // PersonalGroup takes the owner's ident before the owner's name, the
                        // reverse of the order in which they are read above.
                        pGroup.add(new PersonalGroup(pgname, pgident, pgownerident, pgownername));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), Constants.no_group, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session is started here and stopped in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Long-pressing a row opens a menu titled REPLIES with a single entry, for example "4 more
     * replies" when the row's comment count is "4". A menuInfo of another type is logged, and no
     * menu is built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.expandable_list) {
            AdapterView.AdapterContextMenuInfo info;
            try {
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            } catch (ClassCastException e) {
                Log.e(TAG, "bad menuInfo", e);
                return;
            }

            int groupPos = info.position;
            menu.setHeaderTitle("REPLIES");

            menu.add(mainThreadArrayList.get(groupPos).getCommentCount() + " more replies");

        }
    }

    /**
     * Whichever entry is chosen, this opens ViewThreadActivity for the pressed row. info.position
     * is used directly as an index into mainThreadArrayList, so the adapter rows must match that
     * list one for one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int groupPos;

        item.getItemId();
        Log.v("Menu Item", item.toString());

        groupPos = info.position;
        Intent i = new Intent(HashTagWallActivity.this, ViewThreadActivity.class);
        // The thread id is sent under the key "theadId", spelled exactly so, together with the
        // row's author name, timestamp, content and comment count.
        i.putExtra("theadId", mainThreadArrayList.get(groupPos).getId());
        i.putExtra("fullName", mainThreadArrayList.get(groupPos).getFullName());
        i.putExtra("ts", mainThreadArrayList.get(groupPos).getTs());
        i.putExtra("content", mainThreadArrayList.get(groupPos).getContent());
        i.putExtra("commentCount", mainThreadArrayList.get(groupPos).getCommentCount());

        startActivity(i);
        return true;
    }

    /**
     * Callers set flag_loading first. When offline, it is cleared again, so a later scroll
     * retries.
     */
    public void additems() {

        Log.v("ScrollListener", "LOAD MORE ITEMS");

        if (Constants.isOnline(getApplicationContext())) {
            // The callback hides this loading text only when its answer parses as JSON. The
            // request passes only the hashtag and the page size, with no page number from this
            // class.
            loadingTextView.setVisibility(View.VISIBLE);
            new APIClient(HashTagWallActivity.this, HashTagWallActivity.this, new GetTrendingHashTagHistoryNextCallback())
                    .GetTrendingHashTagsHistoryNext(hashLessHashTag, pageSize);
        } else {
            Toast.makeText(getApplicationContext(), Constants.Wifi_Error, Toast.LENGTH_SHORT).show();
            flag_loading = false;
        }
    }

    /**
     * Handles the answer to a share request. Status 0 or 3102 shows the friends-notified toast,
     * and any other number appears in an error toast. A null answer or bad JSON shows nothing. The
     * callback changes no state of this activity.
     */
    public class PostHashTagShareHashtag extends AsyncCallback {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskComplete(String response) {
            if (response == null) return;
            try {
                JSONObject mJson = new JSONObject(response);

                int status = mJson.getInt("status");


                if (status == 3102 || status == 0) {

                    Toast.makeText(getApplicationContext(), Constants.hash_friends_notified, Toast.LENGTH_LONG).show();

                } else {

                    Toast.makeText(getApplicationContext(), "Status Error: " + status, Toast.LENGTH_LONG).show();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        @Override
        public void onTaskCancelled() {

        }

    }

    /**
     * Handles page one. On status "0" it replaces the whole list, allows paging again, refreshes
     * the counters and the subscribe state, rebuilds the adapter and passes the result to the
     * hashtag cache. Any other status leaves everything as it was except the loading text.
     */
    public class GetTrendingHashTagHistoryCallback extends AsyncCallback {
        @Override
        public void onPreExecute() {
            loadingTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTaskComplete(String response) {

            // The sentinel string marks a failed request. The create prompt is shown instead of a
            // list. A null response (the request failed) shows neither and keeps what is shown.
            if (response != null && !response.equalsIgnoreCase(Constants.fileNotFountException)) {
                Log.v(TAG, "HashTagHistory Response: " + response);

                try {
                    JSONObject respJsonObject = new JSONObject(response);
                    String status = respJsonObject.getString("status");

                    // The status is compared as text here, while the join and leave callbacks read
                    // it with getInt.
                    if (status.equalsIgnoreCase("0")) {

                        // Clearing first drops any posts added by the cache result or by earlier
                        // pages. listEnded is reset so that scrolling can load further pages of
                        // this new list.
                        mainThreadArrayList.clear();
                        listEnded = false;

                        JSONObject dic = respJsonObject.getJSONObject("dictionary");

                        followers = dic.getString("followers");
                        subscription_status = dic.getString("subscription_status");
                        posts = dic.getString("posts");

                        // Same rule as the cached path: anything but "false" counts as subscribed.
                        if (subscription_status.equalsIgnoreCase("false")) {

                            subscribed = false;
                            subscribeButton.setImageResource(R.drawable.createddate_bar);

                        } else {

                            subscribed = true;
                            subscribeButton.setImageResource(R.drawable.createddate_bar_active);
                        }

                        followersTextView.setText(followers);
                        postsTextView.setText(posts);


                        JSONArray list = respJsonObject.getJSONArray("lst");
                        Log.v(TAG, "List: " + list.toString());
                        // The row count is read before the new adapter is set, so it reflects what
                        // was displayed until now.
                        if (list.length() == 0 && mExpandableList.getCount() == 0) {
                            newHashTagButton.setVisibility(View.VISIBLE);
                            newHashTagTextView.setVisibility(View.VISIBLE);
                            newHashTagButtonText.setVisibility(View.VISIBLE);
                        } else {
                            newHashTagButton.setVisibility(View.GONE);
                            newHashTagTextView.setVisibility(View.GONE);
                            newHashTagButtonText.setVisibility(View.GONE);
                        }

                        // Each post must have a "comments" array. Otherwise getJSONArray throws,
                        // the catch skips the rest of the work, and the list holds only the posts
                        // read so far.
                        for (int i = 0; i < list.length(); i++) {
                            JSONArray commentsArray = list.getJSONObject(i).getJSONArray("comments");

                            ArrayList<CommentOnHashTag> commentsArrayList = new ArrayList<CommentOnHashTag>();
                            for (int n = 0; n < commentsArray.length(); n++) {

                                commentsArrayList.add(new CommentOnHashTag(
                                        commentsArray.getJSONObject(n).getString("from_ident"),
                                        commentsArray.getJSONObject(n).getString("id"),
                                        commentsArray.getJSONObject(n).getString("content"),
                                        commentsArray.getJSONObject(n).getString("fullname"),
                                        commentsArray.getJSONObject(n).getString("to"),
                                        commentsArray.getJSONObject(n).getString("ts")
                                ));
                            }

                            String isFull;

                            if (list.getJSONObject(i).getString("group_ident") == null || list.getJSONObject(i).getString("group_ident").isEmpty() || list.getJSONObject(i).getString("group_ident").equalsIgnoreCase("null")) {

                                isFull = "false";

                            } else {
                                isFull = list.getJSONObject(i).getString("is_full");
                            }
                            mainThreadArrayList.add(new MainthreadHashTagMessage(
                                    list.getJSONObject(i).getString("from_ident"),
                                    "no value",
                                    list.getJSONObject(i).getString("content"),
                                    isFull,
                                    list.getJSONObject(i).getString("fullname"),
                                    list.getJSONObject(i).getString("to"),
                                    list.getJSONObject(i).getString("id"),
                                    list.getJSONObject(i).getString("ts"),
                                    list.getJSONObject(i).getString("comment_count"),
                                    list.getJSONObject(i).getString("group_ident"),
                                    list.getJSONObject(i).getString("from_rating")
                            ));

                        }

                        int FirstVisible = mExpandableList.getFirstVisiblePosition();
                        View v = mExpandableList.getChildAt(0);
                        int top = (v == null) ? 0 : (v.getTop());
                        expListAdapter = new ExpandableListAdapter(HashTagWallActivity.this, HashTagWallActivity.this, mainThreadArrayList, hashLessHashTag);
                        mExpandableList.setAdapter(expListAdapter);
                        mExpandableList.setSelectionFromTop(FirstVisible, top);

                        // The page and its counters are passed with hashTagName, the same value
                        // onCreate sends as sub_key to CacheAccess.
                        CacheAccess.prepare_HTCache(mainThreadArrayList, hashTagName, getApplicationContext(), followers, posts, subscription_status);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (response != null) {
                newHashTagButton.setVisibility(View.VISIBLE);
                newHashTagTextView.setVisibility(View.VISIBLE);
                newHashTagButtonText.setVisibility(View.VISIBLE);
            }

            // Runs on every path, including a non-zero status, a JSONException and a null
            // response.
            loadingTextView.setVisibility(View.GONE);
        }

        @Override
        public void onTaskCancelled() {

        }

    }

    /**
     * Handles later pages. It appends their posts after those already shown, passes the whole list
     * to the cache, and sets listEnded on an empty page. It shows no loading text in onPreExecute;
     * additems does that before the request.
     */
    public class GetTrendingHashTagHistoryNextCallback extends AsyncCallback {
        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskComplete(String response) {
            Log.v(TAG, "HashTagHistory Response: " + response);
            // Cleared on every answer, so a later scroll asks again after a failed page too.
            flag_loading = false;
            // A null answer changes nothing else. listEnded stays false, so the next scroll to the
            // end asks again.
            if (response == null) return;

            try {
                JSONObject respJsonObject = new JSONObject(response);
                String status = respJsonObject.getString("status");

                // A status other than "0" appends nothing, does not end the list, and still hides
                // the loading text.
                if (status.equalsIgnoreCase("0")) {

                    JSONArray list = respJsonObject.getJSONArray("lst");
                    Log.v(TAG, "List: " + list.toString());

                    for (int i = 0; i < list.length(); i++) {

                        // The result is discarded. The call only throws when a post lacks a
                        // comments array, and the loop then ends in the catch below without a
                        // rebuild.
                        list.getJSONObject(i).getJSONArray("comments");

                        String isFull;

                        if(list.getJSONObject(i).getString("group_ident") == null || list.getJSONObject(i).getString("group_ident").isEmpty() || list.getJSONObject(i).getString("group_ident").equalsIgnoreCase("null")){

                            isFull = "false";

                        } else {
                            isFull = list.getJSONObject(i).getString("is_full");
                        }

                        // group_ident and from_rating use optString here, which returns "" when a
                        // key is absent. group_ident is still required by the getString in the
                        // check above, so on these pages only from_rating may be missing.
                        mainThreadArrayList.add(new MainthreadHashTagMessage(
                                list.getJSONObject(i).getString("from_ident"),
                                "no value",
                                list.getJSONObject(i).getString("content"),
                                isFull,
                                list.getJSONObject(i).getString("fullname"),
                                list.getJSONObject(i).getString("to"),
                                list.getJSONObject(i).getString("id"),
                                list.getJSONObject(i).getString("ts"),
                                list.getJSONObject(i).getString("comment_count"),
                                list.getJSONObject(i).optString("group_ident"),
                                list.getJSONObject(i).optString("from_rating")
                        ));
                    }

                    // Passes every post loaded so far, with the counters kept from the last
                    // first-page or cache answer.
                    CacheAccess.prepare_HTCache(mainThreadArrayList, hashTagName, getApplicationContext(), followers, posts, subscription_status);

                    // An empty page means there is nothing more to load
                    if (list.length() == 0) {
                        // Example: with pageSize "5", pages of 5, 5 and 2 posts keep paging open;
                        // only an empty page after them sets this.
                        listEnded = true;
                    }

                    // Rebuilding the adapter would jump to the top. The saved first row and offset
                    // keep the reader in place while the new rows appear below.
                    int index = mExpandableList.getFirstVisiblePosition();
                    View v = mExpandableList.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop());
                    expListAdapter = new ExpandableListAdapter(HashTagWallActivity.this, HashTagWallActivity.this, mainThreadArrayList, hashLessHashTag);
                    mExpandableList.setAdapter(expListAdapter);
                    mExpandableList.setSelectionFromTop(index, top);
                }
                // Reached only when the answer parses; after a JSONException the loading text
                // stays visible.
                loadingTextView.setVisibility(View.GONE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTaskCancelled() {
            // A cancelled page request also clears the flag, so scrolling can try again.
            flag_loading = false;
        }

    }

    /**
     * Handles the personal-group list: it saves the raw answer to a cache file, marks the groups
     * as synced and refills pGroup.
     */
    public class GetAllGroupsCallback extends AsyncCallback {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskComplete(String response) {
            if (response == null) return;
            try {
                Log.v(TAG, "GetActivityCallback Response: " + response);

                // Each answer overwrites the file in the app cache directory with one line,
                // "groupsname=" followed by the raw JSON, since the map holds that single entry.
                // Write errors are only logged, and the steps below still run.
                String TEMP_FILE_NAME = "wpta_temp_file1.txt";
                Map<String, String> mapp = new HashMap<String, String>();
                mapp.put("groupsname", response);
                File cDir = HashTagWallActivity.this.getCacheDir();
                File maptext = new File(cDir.getPath() + "/" + TEMP_FILE_NAME);
                FileOutputStream fos;

                try {
                    fos = new FileOutputStream(maptext);
                    PrintWriter pw = new PrintWriter(fos, true);
                    for (Map.Entry<String, String> m : mapp.entrySet()) {
                        pw.println(m.getKey() + "=" + m.getValue());
                        Log.v(m.getKey(), m.getValue());
                    }
                    pw.flush();
                    pw.close();
                    fos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The preference is set before the JSON is parsed. Even an answer that fails to
                // parse switches later launches to the cached path in onCreate.
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("GroupSyncStatus", false);
                editor.commit();

                JSONObject mActivityJSON = new JSONObject(response);
                JSONArray list = mActivityJSON.getJSONArray(Constants.JSON_LIST_NAME);
                // As in the cached path, pGroup is replaced only for a non-empty list; an empty
                // list keeps the current groups.
                if (list.length() > 0) {

                    pGroup.clear();

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject activity = list.getJSONObject(i);

                        String pgname, pgident, pgownername, pgownerident;

                        pgname = activity.getString("group_name");
                        pgident = activity.getString("group_ident");
                        pgownername = activity.getString("creator_fullname");
                        pgownerident = activity.getString("creator_ident");
                        pGroup.add(new PersonalGroup(pgname, pgident, pgownerident, pgownername));
                    }


                } else {
                    Toast.makeText(getApplicationContext(), Constants.no_group, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // If parsing fails midway, pGroup keeps the rows added before the failure.
                Toast.makeText(getApplicationContext(), Constants.no_group_info_loaded, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onTaskCancelled() {
        }

    }

    /**
     * Handles the join request sent from the subscribe dialog.
     */
    public class GetJoinGroupsCallback extends AsyncCallback {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskComplete(String response) {

            // A null answer shows the join error toast and leaves the button and flag unchanged. A
            // status other than 0 or 3102 also changes nothing and shows no toast.
            if (response != null) {

                try {
                    JSONObject mMembersJSON = new JSONObject(response);
                    int statusInt = mMembersJSON.getInt("status");
                    // Status 0, or 3102 (already subscribed), counts as success. getInt above
                    // throws on a non-numeric status, and the catch below then shows no toast.
                    if (statusInt == 3102 || statusInt == 0) {

                        Toast.makeText(getApplicationContext(), Constants.group_joined, Toast.LENGTH_LONG).show();

                        subscribeButton.setImageResource(R.drawable.createddate_bar_active);

                        subscribed = true;
                    }
                } catch (Exception e) {
                    Log.v("UpcomingHashTagListAdapter", e.toString());
                }
            } else {

                Toast.makeText(getApplicationContext(), Constants.group_join_error, Toast.LENGTH_LONG).show();
            }

        }

        @Override
        public void onTaskCancelled() {

        }

    }

    /**
     * Handles the leave request from the subscribe dialog. Success flips the button and the flag
     * to unsubscribed. A null answer shows an error toast and closes this activity. An answer that
     * fails to parse closes it without a toast, and any other status changes nothing.
     */
    public class GetDeleteGroupCallback extends AsyncCallback {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onTaskComplete(String response) {
            if (response != null) {

                try {

                    JSONObject mMembersJSON = new JSONObject(response);
                    int statusInt = mMembersJSON.getInt("status");

                    // Same success test as the join callback: 0, or 3102 (not subscribed), counts
                    // as left.
                    if (statusInt == 3102 || statusInt == 0) {

                        Toast.makeText(getApplicationContext(), Constants.hashtag_left, Toast.LENGTH_LONG).show();

                        subscribeButton.setImageResource(R.drawable.createddate_bar);

                        subscribed = false;
                    }
                } catch (Exception e) {
                    Log.v(TAG, e.toString());
                    finish();
                }
            } else {

                Toast.makeText(getApplicationContext(), Constants.cant_discussion_deleted, Toast.LENGTH_LONG).show();
                finish();
            }

        }

        @Override
        public void onTaskCancelled() {

        }

    }

}
