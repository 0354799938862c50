/*
 * Binds hashtag discussion rows: the group name with a # prefix, the sender's name, a content
 * preview or media label, an avatar and an unread badge. Views are looked up on every call and
 * stored in instance fields, which therefore refer to whichever row was bound last.
 */
package Adapters;

import Classes.MyDiscussions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.R;

import java.util.ArrayList;

public class MyDiscussionHashTagListAdapter extends BaseAdapter {

	Context context;

	TextView groupNameTextView, fullNameTextView, contentTextView,
			MessagesCount;
	ImageView dpimage;
	ArrayList<MyDiscussions> discussions;
	ImageDownloader downloader;

	public MyDiscussionHashTagListAdapter(Context context,
			ArrayList<MyDiscussions> discussions) {
		this.context = context;
		this.discussions = discussions;

		downloader = new ImageDownloader(this.context);
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {

		// Only the inflate is skipped for recycled rows; the findViewById calls below run on every
		// bind.
		if (row == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = mInflater.inflate(
					R.layout.mydiscussion_hashtag_adapter_list_layout, parent,
					false);
		}

		groupNameTextView = (TextView) row.findViewById(R.id.name);
		fullNameTextView = (TextView) row.findViewById(R.id.fullName);
		contentTextView = (TextView) row.findViewById(R.id.content);
		MessagesCount = (TextView) row.findViewById(R.id.MessagesCount);
		dpimage = (ImageView) row.findViewById(R.id.dpImageView);

		// image, audio, recording and video show a fixed label; any other type shows the content
		// text.
		String type = discussions.get(position).get_message_type();
		if (type.equals("image"))
			contentTextView.setText("Image");
		else if (type.equals("audio"))
			contentTextView.setText("Audio");
		else if (type.equals("recording"))
			contentTextView.setText("Recording");
		else if (type.equals("video"))
			contentTextView.setText("Video");
		else
			contentTextView.setText(discussions.get(position).getContent());

		groupNameTextView.setText("#"
				+ discussions.get(position).getGroupName());
		// String.valueOf turns a null full name into the text null before ": " is appended.
		fullNameTextView.setText(new StringBuilder(String.valueOf(discussions
				.get(position).getFullName())).append(": ").toString());

		int count = discussions.get(position).getCount();

		// The avatar is fetched by the sender ident's part before the first @.
		String[] identtodownloadfrom = discussions.get(position)
				.get_sender_ident().toString().split("@");
		try {
			downloader.download(
					"http://media.example/dps/" + identtodownloadfrom[0]
							+ ".png", dpimage);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Zero or negative counts hide the badge with GONE, so it takes no space.
		if (count <= 0) {
			MessagesCount.setVisibility(View.GONE);
		} else {
			MessagesCount.setText(Integer.toString(discussions.get(position)
					.getCount()));
			MessagesCount.setVisibility(View.VISIBLE);
		}

		return row;
	}

	@Override
	public int getCount() {
		return discussions.size();
	}

	@Override
	public Object getItem(int position) {
		return discussions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
