/*
 * Carries one row of a discussion list: group name and ident, thread id, last sender name and
 * content, a count, the sender id and a message type. Values come in through the constructor, and
 * only getGroupName changes what it returns.
 */
package Classes;

public class MyDiscussions {
    String groupName;
    String groupIdent;
    String threadId;
    String content;
    String fullName;
    String sender_id;
    String message_type;
    int count;



    /**
     * The argument order differs from the field order: fullName comes before content, and count
     * before sender_id, so callers must pass them in this order.
     */
    public MyDiscussions(String groupName, String groupIdent, String threadId, String fullName, String content, int count, String sender_id, String message_type){
        this.groupName = groupName;
        this.groupIdent = groupIdent;
        this.threadId = threadId;
        this.fullName = fullName;
        this.content = content;
        this.count = count;
        this.sender_id = sender_id;
        this.message_type = message_type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String get_message_type() {
        return message_type;
    }

    public void set_message_type(String message_type) {
        this.message_type = message_type;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGroupName() {
        // Swaps every "$cr_" in the stored name for "#" on each read, so "$cr_news" reads as
        // "#news" while the field keeps the raw form. A null name throws NullPointerException
        // here.
        return groupName.replace("$cr_", "#");
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupIdent() {
        return groupIdent;
    }

    public void setGroupIdent(String groupIdent) {
        this.groupIdent = groupIdent;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    /**
     * Returns the sender_id given to the constructor, which has no setter and so stays fixed.
     */
    public String get_sender_ident() {
        return sender_id;
    }
}
