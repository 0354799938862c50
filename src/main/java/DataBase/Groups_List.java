/*
 * Holds one group's summary for a list row: name, ident, unread count, and the last message with
 * its sender and time. Set_Groups_List fills the first three together. The last-message fields
 * have their own setters and start as empty strings and a null timestamp.
 */
package DataBase;

import java.security.Timestamp;

public class Groups_List {
    private String group_name = "";
    private String group_ident = "";
    private int group_unreaded_messages = 0;
    private String last_sender_name = "";
    private String last_msg = "";
    /**
     * Stays null until set_last_message_timestamp runs, so get_timeStamp can return null.
     */
    private Timestamp last_msg_timestamp = null;
    public void Set_Groups_List(String g_name, String g_ident, int un_msg){
        group_name = g_name;
        group_ident = g_ident;
        group_unreaded_messages = un_msg;
    }
    public String get_name(){
        return group_name;
    }
    public String get_ident(){
        return group_ident;
    }
    public int get_unreaded_msg_count(){
        return group_unreaded_messages;
    }

    public Timestamp get_timeStamp() {
        return last_msg_timestamp;
    }

    public String get_last_sender_name() {
        return last_sender_name;
    }

    public String get_last_msg() {
        return last_msg;
    }

    public void set_last_message_timestamp(Timestamp timestamp) {
        this.last_msg_timestamp = timestamp;
    }

    public void set_name_of_last_message_sender(String name) {
        this.last_sender_name = name;
    }

    public void set_last_message(String last_msg) {
        this.last_msg = last_msg;
    }
}
