/*
 * Binds inbox conversation rows to a list, searches them by text, and renders inline emoticon
 * tokens as images. The constructor copies the given rows into both lists. It also loads 72
 * emoticon bitmaps from assets into a static array shared by every instance. The filter picks rows
 * from the full list, and publishResults swaps them into `inbox` and into the ArrayAdapter's own
 * list. getView then reads the row from `inbox`, starts an avatar download and looks up the unread
 * badge, then walks the message text character by character, appending plain runs and image spans.
 */
package Adapters;

import DataBase.Inbox;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * List adapter for inbox rows. It keeps two copies of the rows: `inbox` is what getView draws, and
 * `originalInbox` is the full set the filter searches. getView reads unreadmessagesCount at the
 * index the row it draws has in `originalInbox`.
 */
public class InboxAdapter extends ArrayAdapter<Inbox> {
	Context context;
	ArrayList<Inbox> inbox;
	ArrayList<Inbox> originalInbox;
	private InboxFilter filter;
	ArrayList<Integer> unreadmessagesCount;
	ImageDownloader downloader;
	/**
	 * Slot i holds the bitmap for token number i+1, so tokens 1 to 72 map to slots 0 to 71; being
	 * static, it is reloaded each time an adapter is constructed.
	 */
	public static Bitmap[] emoticons;

	public InboxAdapter(Context context, int textViewResourceId,
			ArrayList<Inbox> inbox, ArrayList<Integer> unreadmessagesCount) {
		super(context, textViewResourceId, inbox);
		this.context = context;
		this.inbox = new ArrayList<Inbox>();
		this.inbox.addAll(inbox);
		this.originalInbox = new ArrayList<Inbox>();
		this.originalInbox.addAll(inbox);
		this.unreadmessagesCount = unreadmessagesCount;
		downloader = new ImageDownloader(context);
		// Runs after context is set, because getImage reads assets and a string resource through
		// it.
		readEmoticons();
	}

	private class InboxFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lowercases the query once so every field below is compared case-insensitively with
			// contains.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<Inbox> filteredItems = new ArrayList<Inbox>();
				// A row is kept on the first field that matches, so a row matching several fields
				// still appears once, in its original order.
				for (int i = 0; i < originalInbox.size(); i++) {
					Inbox inboxItem = originalInbox.get(i);
					if (inboxItem.getMessage().toString().toLowerCase()
							.contains(constraint)) {
						filteredItems.add(inboxItem);
					} else if (inboxItem.get_group_name() != null
							&& inboxItem.get_group_name().toString()
									.toLowerCase().contains(constraint)) {
						filteredItems.add(inboxItem);
					} else if (inboxItem.getfromname() != null
							&& inboxItem.getfromname().toString().toLowerCase()
									.contains(constraint)) {
						filteredItems.add(inboxItem);
					} else if (inboxItem.getfrom() != null
							&& inboxItem.getfrom().toString().toLowerCase()
									.contains(constraint)) {
						filteredItems.add(inboxItem);
					} else if (inboxItem.getTo() != null
							&& inboxItem.getTo().toString().toLowerCase()
									.contains(constraint)) {
						filteredItems.add(inboxItem);
					}
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				// An empty query hands back originalInbox itself rather than a new list, so after
				// publishing, `inbox` and `originalInbox` are the same list.
				synchronized (this) {
					result.values = originalInbox;
					result.count = originalInbox.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// `inbox` is what getView indexes, while clear and add below rebuild the
			// ArrayAdapter's own list so getCount matches the filtered rows.
			inbox = (ArrayList<Inbox>) results.values;
			notifyDataSetChanged();
			clear();
			Log.v("InboxAdapter", "Inobx ArrayList: " + inbox.toString());
			for (int i = 0, l = inbox.size(); i < l; i++)
				add(inbox.get(i));
			notifyDataSetInvalidated();
		}

	}

	@Override
	public Filter getFilter() {
		// Created on first use and reused, so repeated calls share one filter.
		if (filter == null)
			filter = new InboxFilter();
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.inbox_adapter_list_layout, null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.senderNameIfGroup = (TextView) convertView
					.findViewById(R.id.nameSender);
			holder.message = (TextView) convertView.findViewById(R.id.message);
			holder.unreadCount = (TextView) convertView
					.findViewById(R.id.MessagesCount);
			holder.singleOrGroup = (ImageView) convertView
					.findViewById(R.id.SingleGroupImage);
			holder.inboxLayout = (RelativeLayout) convertView
					.findViewById(R.id.inboxLayout);
			holder.cimage = (ImageView) convertView
					.findViewById(R.id.dpImageView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A non-null group id marks a group conversation: the title is + and the group name, and
		// the sender's name shows above the message.
		if (inbox.get(position).get_group_id() != null) {
			holder.senderNameIfGroup.setVisibility(View.VISIBLE);
			holder.name.setText("+" + inbox.get(position).get_group_name());
			if (inbox.get(position).getFlag() == 0) {
				holder.senderNameIfGroup.setText(inbox.get(position).getfromname() + ":");
			} else if (inbox.get(position).getFlag() == 1) {
				holder.senderNameIfGroup.setText(inbox.get(position).getfromname() + ":");
			}
			holder.singleOrGroup.setBackgroundResource(R.drawable.group_icon);

			// 'x' is the fallback folder letter when the group name is empty; group id abc@host
			// named Friends gives the path groups/F/abc.png.
			char firstcharofgroup = 'x';
			if (inbox.get(position).get_group_name().length() > 0) {
				firstcharofgroup = inbox.get(position).get_group_name()
						.charAt(0);
			}
			String[] identtodownloadfrom = inbox.get(position).get_group_id()
					.split("@");
			String URL = "http://media.example/dps/groups/" + firstcharofgroup
					+ "/" + identtodownloadfrom[0] + ".png";
			// An interrupted download is reported to the analytics tracker and binding carries on.
			try {
				downloader.download(URL, holder.cimage);
			} catch (InterruptedException e) {
				EasyTracker.getTracker().sendException(e.getMessage(), true);
				e.printStackTrace();
			}
		} else {
			// Flag 0 titles the row with the sender and flag 1 with the recipient.
			if (inbox.get(position).getFlag() == 0) {
				holder.name.setText(inbox.get(position).getfrom());
			} else if (inbox.get(position).getFlag() == 1) {
				holder.name.setText(inbox.get(position).getTo());
			}
			holder.senderNameIfGroup.setVisibility(View.GONE);
			holder.singleOrGroup.setBackgroundResource(R.drawable.one_two_one_icon);

			// One-to-one avatars are fetched by the user id's part before the first @, so 42@host
			// gives dps/42.png.
			String[] identtodownloadfrom = inbox.get(position).getUserId()
					.split("@");
			try {
				downloader.download(
						"http://media.example/dps/" + identtodownloadfrom[0]
								+ ".png", holder.cimage);
			} catch (InterruptedException e) {
				EasyTracker.getTracker().sendException(e.getMessage(), true);
				e.printStackTrace();
			}
		}

		// The counts are kept in the order of the unfiltered list.
		int msgsCount = unreadmessagesCount.get(originalInbox.indexOf(inbox.get(position)));

		// At zero the badge is INVISIBLE rather than GONE, so it keeps its space in the layout.
		if (msgsCount > 0) {
			holder.unreadCount.setVisibility(View.VISIBLE);
			holder.unreadCount.setText(String.valueOf(msgsCount));
		} else
			holder.unreadCount.setVisibility(View.INVISIBLE);

		// point is the search offset for the next token occurrence; startpoint is the index of the
		// last character already appended, so -1 means nothing yet.
		int point = 0;
		// Cleared first because a recycled row still holds the previous message and everything
		// below appends.
		holder.message.setText("");
		char[] messagearray = inbox.get(position).getMessage().toCharArray();
		int startpoint = -1;
		for (int ma = 0; ma < messagearray.length; ma++) {
			// Requires at least 9 characters from the '<', the length of a one-digit token; a '<'
			// nearer the end takes the else branch and is appended as text.
			if ('<' == messagearray[ma] && messagearray.length - ma > 8) {
				// emoticon tokens look like <*N.png*> or <*NN.png*>
				if ('*' == messagearray[ma + 1]
						&& ('.' == messagearray[ma + 3] || '.' == messagearray[ma + 4]
								&& ('p' == messagearray[ma + 4] || 'p' == messagearray[ma + 5]))) {
					// Takes the digit at ma+2 and, if ma+3 is also a digit, joins both: <*12.png*>
					// gives 1 and 2, hence 12, while in <*5.png*> the '.' yields -1 and number
					// stays 5.
					int number = Character.getNumericValue(messagearray[ma + 2]);
					int second = Character.getNumericValue(messagearray[ma + 3]);
					if (second >= 0 && second <= 72) {
						char firstChar = Character.forDigit(number, 10);
						char secondChar = Character.forDigit(second, 10);
						number = Integer.parseInt("" + firstChar + secondChar);
					}
					// Outside 1 to 72 nothing is consumed: ma and startpoint stay put, so the
					// token's characters are appended as text when the next ordinary character
					// flushes the range.
					if (number > 0 && number <= 72) {
						// If the exact token text does not occur in the message, ma still skips
						// the token but startpoint stays behind, so those characters are flushed
						// as text with the next character.
						if (inbox.get(position).getMessage()
								.contains("<*" + number + ".png*>")) {

							// Splitting on '.' recovers the number, whose bitmap sits in slot
							// number-1; the bounds make the span draw at the image's own size.
							StringTokenizer st = new StringTokenizer(number + ".png", ".");
							Drawable d = new BitmapDrawable(context.getResources(),
									emoticons[Integer.parseInt(st.nextToken()) - 1]);
							d.setBounds(0, 0, d.getIntrinsicWidth(),
									d.getIntrinsicHeight());

							point = inbox.get(position).getMessage()
									.indexOf("<*" + number + ".png*>", point);
							Log.v("positon of charactersss ", String.valueOf(point));

							// A single space carries the ImageSpan, so each emoticon occupies one
							// character of the view's text.
							SpannableStringBuilder builder = new SpannableStringBuilder();
							int start = builder.length();
							builder.append(" ");
							builder.setSpan(new ImageSpan(d), start,
									builder.length(), Spanned.SPAN_COMPOSING);
							holder.message.append(builder);

							Log.v("", "message of builder: "
									+ holder.message);

							// startpoint lands on the closing '>' (token length 9 for one digit,
							// 10 for two), marking the whole token as appended.
							if (number >= 10) {
								startpoint = ma + 9;
							} else {
								startpoint = ma + 8;
							}
						}
						// Jumping to the '>' and letting the loop's ma++ step past it resumes
						// scanning just after the token.
						if (number >= 10) {
							ma += 9;
						} else {
							ma += 8;
						}
					}
				}
			} else {
				// Flushes every character after startpoint up to ma, which also picks up any
				// earlier '<' that was not taken as a token.
				holder.message.append((getStringfromChars(messagearray,
						startpoint, ma)));
				startpoint = ma;
			}
		}
		// Media types replace the built text with a fixed label; other types keep the parsed text.
		String type = inbox.get(position).get_message_type();
		if (type.equals("image"))
			holder.message.setText("Image");
		else if (type.equals("audio"))
			holder.message.setText("Audio");
		else if (type.equals("recording"))
			holder.message.setText("Recording");
		else if (type.equals("video"))
			holder.message.setText("Video");

		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView message;
		TextView senderNameIfGroup;
		TextView unreadCount;
		ImageView cimage;
		ImageView singleOrGroup;
		RelativeLayout inboxLayout;
	}

	/**
	 * Returns the characters at startpoint+1 through ma; with startpoint -1 and ma 0 that is just
	 * the first character, and equal arguments give an empty string.
	 */
	private CharSequence getStringfromChars(char[] messagearray, int startpoint,
			int ma) {
		StringBuilder stringb = new StringBuilder();
		for (int sb = startpoint; sb < ma; sb++) {
			stringb.append(messagearray[sb + 1]);
		}
		return stringb.toString();

	}

	private void readEmoticons() {
		// Fills slots 0 to 71 from files 1.png to 72.png under the emoticons folder of the subpath
		// resource.
		emoticons = new Bitmap[72];
		for (short i = 0; i < 72; i++) {
			emoticons[i] = getImage((i + 1) + ".png");
		}

	}

	private Bitmap getImage(String path) {
		AssetManager mngr = context.getAssets();
		InputStream in = null;
		// If the asset cannot be opened, the error goes to the tracker and decoding is attempted
		// with the stream still null.
		try {
			in = mngr.open(context.getResources().getString(R.string.subpath)
					+ "/emoticons/" + path);
		} catch (Exception e) {
			EasyTracker.getTracker().sendException(e.getMessage(), true);
			e.printStackTrace();
		}

		return BitmapFactory.decodeStream(in, null, null);
	}

}
