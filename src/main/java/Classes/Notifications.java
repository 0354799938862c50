/*
 * Holds one notification row as read from the table; every field is fixed at construction except
 * interacted, which setInteracted can change, and the ints unread, interacted and likeSub come
 * back exactly as given.
 */
package Classes;

/**
 * One row of the notification table: a push message with its type code, the answer given to it
 * (interacted) and the subscribe/like toggle (likesub). The time stamp is in seconds.
 */
public class Notifications {
	String id;
	String content;
	String name;
	String ident;
	String messageType;
	/**
	 * Seconds, so it must be multiplied by 1000 before going to APIs that take milliseconds.
	 */
	int timestamp;
	int unread;
	int interacted;
	int likeSub;

	public Notifications(String id, String content, String name, String ident, String messageType, int timestamp, int unread, int interacted, int likeSub){
		this.id = id;
		this.content = content;
		this.name = name;
		this.ident = ident;
		this.messageType = messageType;
		this.timestamp = timestamp;
		this.unread = unread;
		this.interacted = interacted;
		this.likeSub = likeSub;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public String getName() {
		return name;
	}

	public String getIdent() {
		return ident;
	}

	public String getMessageType() {
		return messageType;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public int getUnread() {
		return unread;
	}

	public int getInteracted() {
		return interacted;
	}

	public void setInteracted(int interacted) {
		this.interacted = interacted;
	}

	public int getLikeSub() {
		return likeSub;
	}
}
