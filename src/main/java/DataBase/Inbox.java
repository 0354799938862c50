/*
 * Plain data holder for one message, either a one-to-one message (from, to, userId) or a group
 * message (group id and name, sender name, creator id and name), filled by one of seven
 * constructors and then read or changed through getters and setters. Nothing here touches the
 * database. The direct-message constructors set group_id to null, and the group constructors leave
 * to and userId null. Fields a constructor does not take keep Java defaults, except message_type,
 * which starts as "", and message_id, which starts at -1.
 */
package DataBase;

public class Inbox {
	private String from;
	private String message;
	private String to;
	private String status;
	private String userId;
	private String from_name;
	private int unread;
	private String group_id;
	private String group_name;
	private String group_creator_id;
	private String group_creator_name;
	private String packetID;
	/**
	 * Starts as an empty string, so constructors without a type argument leave it "" rather than
	 * null.
	 */
	private String message_type="";
	private String packet_id_recieved; 
	private int flag;
	private int timestamp;
	/**
	 * -1 marks an object that has not been given a row id; set_message_id replaces it.
	 */
	private int message_id=-1;
	
	
	//Constructors
		public Inbox(String from, String message, int timestamp,int flagvalue, String to, String user) {
			this.from=from;
			this.flag=flagvalue;
			this.timestamp=timestamp;
			this.message=message;
			this.to=to;
			this.userId=user;
			// Only this constructor sets status to "sent"; the others either take status as an
			// argument or leave it null.
			this.status="sent";
			this.group_id=null;
		}
		
		/**
		 * unread stays 0 in the constructors that do not take it, which are the first and the
		 * fifth.
		 */
		public Inbox(String from, String message, int timestamp,int flagvalue, String to,String user,int unread) {
			this.from=from;
			this.flag=flagvalue;
			this.timestamp=timestamp;
			this.message=message;
			this.to=to;
			this.userId=user;
			this.unread=unread;
			this.group_id=null;
		}
		
		
		public Inbox(String from, String message, int timestamp,int flagvalue, String to,String user,int unread,String type) {
			this.from=from;
			this.flag=flagvalue;
			this.timestamp=timestamp;
			this.message=message;
			this.to=to;
			this.userId=user;
			this.unread=unread;
			this.group_id=null;
			this.message_type=type;
		}
		
		
		
		public Inbox(String from, String message, int timestamp,int flagvalue, String to,String user,String status,int unread) {
			this.from=from;
			this.flag=flagvalue;
			this.timestamp=timestamp;
			this.message=message;
			this.to=to;
			this.userId=user;
			this.status=status;
			this.unread=unread;
			this.group_id=null;
		}
		
		
		/**
		 * This constructor sets neither flag nor unread, so both stay 0, and status stays null.
		 */
		public Inbox(String from, String message, int timestamp, String to,String user) {
			this.from=from;
			this.timestamp=timestamp;
			this.message=message;
			this.to=to;
			this.userId=user;
			this.group_name=null;
			this.group_id=null;
		}
		
		/**
		 * Group form: from is the sender's identifier and from_name the sender's display name,
		 * while to, userId and packetID stay null.
		 */
		public Inbox(String group_id,String group_name, String from,String from_name,String group_creator_id,String group_creator_name, String message, int timestamp
				,int flagvalue,String status,int unread) {
			this.group_id=group_id;
			this.group_name=group_name;
			this.from=from;
			this.from_name=from_name;
			this.group_creator_id=group_creator_id;
			this.group_creator_name=group_creator_name;
			this.message=message;

			this.timestamp=timestamp;
			this.flag=flagvalue;
			this.unread=unread;
			this.status=status;
		}
		
		public Inbox(String group_id,String group_name, String from,String from_name,String group_creator_id,String group_creator_name, String message, int timestamp
				,int flagvalue,String status,int unread,String type) {
			this.group_id=group_id;
			this.group_name=group_name;
			this.from=from;
			this.from_name=from_name;
			this.group_creator_id=group_creator_id;
			this.group_creator_name=group_creator_name;
			this.message=message;

			this.timestamp=timestamp;
			this.flag=flagvalue;
			this.unread=unread;
			this.status=status;
			this.message_type=type;
		}
		
		
		//getters and setters
		public int getUnread() {
			return unread;
		}

		public void setUnread(int unread) {
			this.unread = unread;
		}
		
		public String getfromname() {
			return from_name;
		}

		public void setfromname(String from_name) {
			this.from_name = from_name;
		}
		
		public void set_message_type(String type){
			this.message_type=type;
		}
		
		public String get_message_type(){
			return this.message_type;
		}

		/**
		 * get_id and set_id work on packetID, which is kept apart from packet_id_recieved and from
		 * message_id.
		 */
		public String get_id() {
			return packetID;
		}

		public void set_id(String packetID) {
			this.packetID = packetID;
		}

		public int getFlag() {
			return flag;
		}

		public void setFlag(int flag) {
			this.flag = flag;
		}

		public String getStatus() {
			return status;
		}

		public void setStatus(String status) {
			this.status = status;
		}

		public String getTo() {
			return to;
		}

		public void setTo(String to) {
			this.to = to;
		}

		/**
		 * The stored int is widened to long on return; the setter takes an int, so only values in
		 * int range can be held.
		 */
		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(int timestamp) {
			this.timestamp = timestamp;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public String getfrom() {
			return from;
		}

		public void setfrom(String from) {
			this.from = from;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
		
		
		public void set_group_id(String group_id){
			this.group_id=group_id;
		}
		
		public String get_group_id(){
			return this.group_id;
		}
		
		public void set_group_name(String group_name){
			this.group_name=group_name;
		}
		
		public String get_group_name(){
			return this.group_name;
		}
		
		public void set_group_creator_id(String group_creator_id){
			this.group_creator_id=group_creator_id;
		}
		
		public String get_group_creator_id(){
			return this.group_creator_id;
		}
		
		public void set_group_creator_name(String group_creator_name){
			this.group_creator_name=group_creator_name;
		}
		
		public String get_group_creator_name(){
			return this.group_creator_name;
		}
		
		public int get_message_id(){
			return message_id;
		}
		
		public void set_message_id(int id){
			this.message_id=id;
		}
		
		public void set_packet_id_recieved(String id){
			this.packet_id_recieved=id;
		}
		
		public String get_packet_id_recieved(){
			return this.packet_id_recieved;
		}
}
