/*
 * Holds one reply as six strings fixed at construction; only content, fullName and ts are read
 * back, and ts stays server text so ThreadViewAdapter.getTime can parse it or show it as is.
 */
package Classes;

/**
 * One reply of a hashtag wall post, as the wall and the thread pages of the API server list it.
 */
public class CommentOnHashTag {
	private String fromIdent;
	private String id;
	private String content;
	private String fullName;
	private String to;
	private String ts;

	public CommentOnHashTag(String fromIdent, String id, String content, String fullName, String to, String ts) {
		this.fromIdent = fromIdent;
		this.id = id;
		this.content = content;
		this.fullName = fullName;
		this.to = to;
		this.ts = ts;
	}

	public String getContent() {
		return content;
	}

	public String getFullName() {
		return fullName;
	}

	public String getTs() {
		return ts;
	}
}
