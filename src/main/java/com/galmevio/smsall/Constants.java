/*
 * Holds the values the other classes share: fixed settings such as server URLs, the database name
 * and upload size limits, Intent extra and preference keys, toast texts, and mutable static fields
 * that screens and the service write and read as process-wide state. The few helpers check
 * connectivity and the platform level and pass the roster to Roaster_Cache. Nothing here enforces
 * an order of writes; each static field is only as current as its last writer.
 */
package com.galmevio.smsall;

import Classes.ContactDetails;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings, Intent keys and texts shared by the screens, the service and the database classes.
 */
public class Constants {

	// Servers: host names, never addresses.
	public static final String XMPP_SMSall_CHAT_URL = "chat.example";
	/**
	 * Base of every API call: GroupChatActivity appends "/doGetALLPeronalGroups" to it, and
	 * FILE_UPLOAD_SERVER appends "/upload".
	 */
	public static final String API_SERVER_URL = "http://api.chat.example:8088";
	public static final String FILE_UPLOAD_SERVER = API_SERVER_URL + "/upload";

	public static final String PREFS_NAME = "SMSallPrefs";
	public static final String DB_Name = "smsall.db";
	public static final int DB_Version = 34;
	/**
	 * The name of the JSON array in list responses: GroupChatActivity reads group and member lists
	 * from "lst", and CacheAccess writes a hashtag wall's posts under the same name.
	 */
	public static final String JSON_LIST_NAME = "lst";

	public static final String ConnectionNotConnected = "Not connected";
	public static final String ConnectionConnecting = "Connecting";
	public static final String ConnectionAuthenticated = "Authenticated";
	public static final String Success = "Success";
	public static final String Exception = "Exception";
	public static final String fileNotFountException = "FileNotFoundException";

	public static final int currentapiVersion = Build.VERSION.SDK_INT;
	/**
	 * Upload limits in bytes, compared with the copied file's length in
	 * GroupChatActivity.sendFile. 5 * 1024 * 1024 = 5,242,880 for images and audio and 10,485,760
	 * for video, so a file one byte over is refused with the matching size error text.
	 */
	public static final long image_size_to_upload = 5 * 1024 * 1024;
	public static final long audio_size_to_upload = 5 * 1024 * 1024;
	public static final long video_size_to_upload = 10 * 1024 * 1024;

	// State shared at run time.
	public static Context global_context;
	/**
	 * These start null or false in each new process. GroupChatActivity fills FULL_NAME from the
	 * "fullname" preference when it is still null and uses it as the sender name of its own rows.
	 */
	public static String Ident;
	public static String FULL_NAME;
	public static String PHONE_NUMBER;
	public static boolean is_connected_with_network = false;
	public static boolean is_connecting = false;
	public static boolean trying_to_make_connection = false;
	public static boolean has_internet = false;
	public static boolean recording_started = false;
	public static boolean chatOpen = false;
	public static boolean isSingleChatAvailable = false;
	public static String identcurrentlytalkingto = "";
	/**
	 * GroupChatActivity sets this to the lower-case room JID while a group is on screen and clears
	 * it to "" in onPause, so "" means no group chat is in front.
	 */
	public static String groupidentcurrentlytalkingto = "";
	public static String hahstagidentcurrentlytalkingto = "";
	public static String notificationident;
	public static String notificationfullName;

	// Preference keys.
	public static final String hashtagsynctime = "hashtagsynctime";
	public static final String upcominghashtagsynctime = "upcominghashtagsynctime";

	// Intent extra keys.
	public static final String INTENT_KEY_USER_ROASTER_IDENT = "user_roaster_ident";
	public static final String INTENT_KEY_USER_FULL_NAME = "user_full_name";
	public static final String INTENT_KEY_USER_PRESENCE = "user_presence";
	public static final String INTENT_KEY_USER_NOTIFICATION = "user_notification";
	public static final String INTENT_KEY_USER_DELIVERED_PACKETID = "user_delivered_packetid";
	public static final String INTENT_KEY_USER_ID = "user_id";
	public static final String INTENT_KEY_MSG_ID = "msg_id";
	/**
	 * GroupChatActivity opens a group from GROUP_NAME, GROUP_IDENT, OWNER_NAME and OWNER_IDENT.
	 * Its receiver matches GROUP_IDENT against the open room, takes MSG_ID as the row id, and
	 * treats USER_NOTIFICATION "yes" as the echo of its own message.
	 */
	public static final String INTENT_KEY_GROUP_IDENT = "group_ident";
	public static final String INTENT_KEY_GROUP_NAME = "group_name";
	public static final String INTENT_KEY_OWNER_IDENT = "owner_ident";
	public static final String INTENT_KEY_OWNER_NAME = "owner_name";
	/**
	 * A boolean extra; when present it overrides the owner status GroupChatActivity derives from
	 * the room JID.
	 */
	public static final String INTENT_KEY_GROUP_OWNER_STATUS = "group_owner_status";
	public static final String INTENT_KEY_GROUP_SENDER_FULL_NAME = "group_sender_full_name";
	public static final String INTENT_KEY_GROUP_SENDER_IDENT = "group_sender_ident";
	public static final String INTENT_KEY_GROUP_RAW_CONTENT = "group_raw_content";
	public static final String INTENT_KEY_GROUP_TS = "group_ts";
	public static final String INTENT_KEY_THREAD_ID = "thread_id";
	/**
	 * Carries a JSON array of objects with "name" and "ident"; its presence makes
	 * GroupChatActivity ask for a new group's name instead of opening an existing group.
	 */
	public static final String INTENT_KEY_MULTIPLE_CONTACTS_LIST = "multiple_contacts_list";

	// Toast texts.
	public static final String Wifi_Error = "No internet connection";
	public static final String wait = "Please wait..";
	public static final String back_pressed = "Press back again to exit";
	public static final String contact_block = "This contact is blocked";
	public static final String no_group = "You have no groups yet";
	public static final String no_group_info_loaded = "Group Information could not be loaded!";
	public static final String group_left = "You left the group";
	public static final String group_leave_error = "Could not leave the group";
	public static final String group_deleted = "Group deleted";
	public static final String cant_delete_group = "Could not delete the group";
	public static final String group_joined = "Joined";
	public static final String group_join_error = "Could not join";
	public static final String hash_join_error = "Could not join the discussion";
	public static final String hashtag_left = "You left the discussion";
	public static final String cant_discussion_deleted = "Could not leave the discussion";
	public static final String hash_friends_notified = "Your groups were notified";
	public static final String share_on_group = "Shared with the group";
	public static final String share_on_groups = "Shared with the groups";
	public static final String reported = "Reported";
	public static final String starred = "Starred";
	public static final String liked = "Liked";
	public static final String unliked = "Unliked";
	public static final String contacts_added_personal_group = "Invited to the group";
	public static final String contacts_added_error = "Could not invite";
	public static final String enter_topic = "Enter a topic with a #hashtag";
	public static final String message_sent = "Posted";
	public static final String saved = "Saved";
	public static final String image_file_size_error = "The image is too large";
	public static final String audio_file_size_error = "The audio file is too large";
	public static final String video_file_size_error = "The video is too large";

	/**
	 * True only when a ConnectivityManager exists and its active network reports connected. No
	 * network at all gives a null NetworkInfo and false. Only the device link is checked, not that
	 * a server answers.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The file caches of CacheAccess are used from Honeycomb on. */
	public static boolean HigherApiVersioncheck() {
		// GINGERBREAD_MR1 is API level 10, so this is true from level 11 upward and false on 10
		// and below.
		return currentapiVersion > Build.VERSION_CODES.GINGERBREAD_MR1;
	}

	public static boolean roastercacheexist(Context context) {
		// The roster cache counts as present when a file named "test" exists in the app's cache
		// directory.
		return new File(context.getCacheDir(), "test").exists();
	}

	public static void prepare_cachefile(Context context, ArrayList<ContactDetails> contacts) {
		// Only delegates to Roaster_Cache.saveObject; CacheAccess reads the list back through
		// Roaster_Cache.getObject for the "roasters" key.
		Roaster_Cache.saveObject(contacts, context);
	}
}
