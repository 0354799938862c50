/*
 * Mutable value holder for one chat message: sender, text, integer and string timestamps, a
 * boolean identifier, a delivery status, the sender's ident, a message type and a message id. Four
 * constructors fill these fields in different ways, and the remaining methods are plain getters
 * and setters.
 */
package Classes;

public class ChatMessage {

	private String from;
	private String message;
	private int timeStamp;
	private boolean identifier;
	/**
	 * Defaults to "sent", but every constructor overwrites it with its status argument.
	 */
	private String status = "sent";
	private String fromIdent;
	private String msg_type;
	private String stringTimeStamp;
	private String message_id;

	/**
	 * This is the only constructor that stores the given stringTimeStamp; the other three set it
	 * to the empty string.
	 */
	public ChatMessage(String _id, String from, String message, int timeStamp,
			String stringTimeStamp, boolean identifier, String status,
			String ident, String msg_type) {

		this.message_id = _id;
		this.from = from;
		this.message = message;
		this.timeStamp = timeStamp;
		this.identifier = identifier;
		this.status = status;
		this.fromIdent = ident;
		this.msg_type = msg_type;
		this.stringTimeStamp = stringTimeStamp;
		this.timeStamp = 0;
	}

	/**
	 * Here fromIdent and stringTimeStamp are set to empty.
	 */
	public ChatMessage(String _id, String from, String message, int timeStamp,
			boolean identifier, String status, String msg_type) {

		this.message_id = _id;
		this.from = from;
		this.message = message;
		this.timeStamp = timeStamp;
		this.identifier = identifier;
		this.status = status;
		this.fromIdent = "";
		this.msg_type = msg_type;
		this.stringTimeStamp = "";

	}

	/**
	 * Same as the seven-argument form, except that the trailing uid is kept as fromIdent instead
	 * of the empty string.
	 */
	public ChatMessage(String _id, String from, String message, int timeStamp,
			boolean identifier, String status, String msg_type, String uid) {

		this.message_id = _id;
		this.from = from;
		this.message = message;
		this.timeStamp = timeStamp;
		this.identifier = identifier;
		this.status = status;
		this.fromIdent = uid;
		this.msg_type = msg_type;
		this.stringTimeStamp = "";

	}

	public ChatMessage(String _id, String from, String message, int timeStamp,
			boolean identifier, String status, String ident, String msg_type,
			String time) {

		this.from = from;
		this.message = message;
		this.timeStamp = timeStamp;
		this.identifier = identifier;
		this.status = status;
		this.fromIdent = ident;
		this.msg_type = msg_type;
		this.stringTimeStamp = "";
		this.message_id = time;

	}

	public String getMessage_id() {
		return message_id;
	}

	public void setMessage_id(String message_id) {
		this.message_id = message_id;
	}

	public String getStringTimeStamp() {
		return this.stringTimeStamp;
	}

	/**
	 * Alias of getMessage_id; both read message_id.
	 */
	public String get_id() {
		return this.message_id;
	}

	public String getFromIdent() {
		return fromIdent;
	}

	public void setFromIdent(String fromIdent) {
		this.fromIdent = fromIdent;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFrom() {
		return this.from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Stored as an int, which suits seconds since the epoch; a millisecond count exceeds the int
	 * maximum of 2147483647.
	 */
	public int getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(int timeStamp) {
		this.timeStamp = timeStamp;
	}

	public boolean getIdentifier() {
		return this.identifier;
	}

	public void setIdentifier(boolean indentifier) {
		this.identifier = indentifier;
	}

	public void set_message_type(String msg_type) {
		this.msg_type = msg_type;
	}

	public String get_message_type() {
		return this.msg_type;
	}

}
