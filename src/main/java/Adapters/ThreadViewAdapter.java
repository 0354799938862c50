/*
 * Fills the thread list of one wall post: each row shows a reply's author, its text and a relative
 * time made from its server time stamp. Rows are reused when the list passes one back, and the
 * list of replies is shared with the caller rather than copied.
 */
package Adapters;

import Classes.CommentOnHashTag;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmevio.smsall.R;

import java.util.ArrayList;

/**
 * The replies of one hashtag wall post: author, text and time of each.
 */
public class ThreadViewAdapter extends BaseAdapter {
	Context context;
	ArrayList<CommentOnHashTag> comments;

	public ThreadViewAdapter(Context context, ArrayList<CommentOnHashTag> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.thread_list_view_layout, parent, false);
		}
		CommentOnHashTag comment = comments.get(position);
		((TextView) row.findViewById(R.id.name)).setText(comment.getFullName());
		((TextView) row.findViewById(R.id.content)).setText(comment.getContent());
		((TextView) row.findViewById(R.id.time)).setText(getTime(comment.getTs()));
		return row;
	}

	/** Server seconds read as the wall reads them (MainthreadHashTagMessage.getTs); other text as it is. */
	private String getTime(String ts) {
		try {
			// Seconds as decimal text become milliseconds, e.g. "1400000000.25" gives
			// 1400000000250, which is then shown relative to now. A null or non-number ts throws
			// inside Double.valueOf and is shown unchanged.
			long timestamp = (long) (Double.valueOf(ts) * 1000);
			return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), 0).toString();
		} catch (Exception e) {
			return ts;
		}
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
