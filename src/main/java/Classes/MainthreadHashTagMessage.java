/*
 * Holds one hashtag thread message as strings. The constructor sets every field except the comment
 * list, which stays null until setCommentArrayList fills it. The timestamp field ts is kept as a
 * string of Unix seconds. getIntTimeStamp and getOrignalts hand back that raw string, while getTs
 * parses it and turns it into a relative phrase measured against the current clock. Apart from
 * getTs, every accessor reads or writes one field with no checks.
 */
package Classes;

import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainthreadHashTagMessage {
    private String fromUserId;
    private String continueFrom;
    private String content;
    private String isFull;
    private String fullName;
    private String to;
    private String id;
    private String ts;
    private String commentCount;
    private String groupIdent;
    private String thumbsUp;
    /**
     * Not set by the constructor, so getCommentArrayList returns null until setCommentArrayList is
     * called.
     */
    private ArrayList<CommentOnHashTag> commentArrayList;

    public MainthreadHashTagMessage(String fromUserId, String continueFrom, String content, String isFull, String fullName, String to, String id, String ts, String commentCount, String groupIdent, String thumbsUp){
        this.fromUserId = fromUserId;
        this.continueFrom = continueFrom;
        this.content = content;
        this.fullName = fullName;
        this.to = to;
        this.id = id;
        this.ts = ts;
        this.commentCount = commentCount;
        this.groupIdent = groupIdent;
        this.thumbsUp = thumbsUp;
        this.isFull = isFull;
    }

    public String getIsFull() {
        return isFull;
    }

    public void setIsFull(String isFull) {
        this.isFull = isFull;
    }

    public String getThumbsUp() {
        return thumbsUp;
    }

    public void setThumbsUp(String thumbsUp) {
        this.thumbsUp = thumbsUp;
    }

    public String getGroupIdent() {
        return groupIdent;
    }

    public void setGroupIdent(String groupIdent) {
        this.groupIdent = groupIdent;
    }

    public String getFromUserId() {
        return fromUserId;
    }
    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getContinueFrom() {
        return continueFrom;
    }

    public void setContinueFrom(String continueFrom) {
        this.continueFrom = continueFrom;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<CommentOnHashTag> getCommentArrayList() {
        return commentArrayList;
    }

    public void setCommentArrayList(ArrayList<CommentOnHashTag> commentArrayList) {
        this.commentArrayList = commentArrayList;
    }

    /**
     * Returns the stored seconds string unparsed, for callers that need the number rather than the
     * phrase.
     */
    public String getIntTimeStamp() {
        return ts;
    }
    /**
     * Builds the display phrase from ts, read as seconds since the epoch: "1500000000" becomes
     * 1500000000000 ms, which is compared with the current time. A null ts throws
     * NullPointerException and a non-numeric one throws NumberFormatException, both from
     * Double.valueOf.
     */
    public String getTs() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // Get the device's current timezone
        Log.d("Time zone: ",tz.getDisplayName());

        // Parse the unix timestamp (seconds) and convert it to milliseconds
        Double unixTime =  Double.valueOf(ts);
        // Multiplying as a double before the cast keeps fractional seconds, so "12.5" becomes
        // 12500 ms rather than 12000.
        long timestamp = (long) (unixTime * 1000);
        Log.d("TimeStamp String: ",ts);
        Log.d("TimeStamp double: ",""+unixTime);
        Log.d("TimeStamp long: ",""+timestamp);
        // Unix seconds name the same instant in every time zone, so no zone offset is taken off.
        Log.d("Time offset: ",""+tz.getRawOffset());
        Date messageSentDate = new Date(timestamp);
        Date offsetDate = new Date(tz.getRawOffset());
        Log.v("TimeStamp GMT", messageSentDate.toGMTString());
        Log.v("TimeStamp Locale", messageSentDate.toLocaleString());
        Log.v("TimeStamp String", messageSentDate.toString());
        Log.v("Offset Adding in hourse", offsetDate.getHours() + "");

        Log.v("before ", timestamp + "");
        Long timestamplatest = System.currentTimeMillis();
        // A minimum resolution of 0 lets spans under a minute show in seconds, such as "30 seconds
        // ago". A timestamp later than now gives a future phrase such as "in 2 minutes".
        String result = (String) DateUtils.getRelativeTimeSpanString(timestamp, timestamplatest, 0);
        Log.v("After time is ", timestamplatest + "");
        Log.v("Ago time is ", result + "");
        Log.v("Resulttt", result);
        return result;
    }
    public void setTs(String ts) {
        this.ts = ts;
    }
    /**
     * Same raw seconds string as getIntTimeStamp, before any parsing.
     */
    public String getOrignalts() {
        return ts;
    }
    public String getCommentCount() {
        return commentCount;
    }
    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }
}
