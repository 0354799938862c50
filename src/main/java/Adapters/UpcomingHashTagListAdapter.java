/*
 * Binds three parallel string lists (hashtag names, Unix-second dates and membership flags) to
 * list rows, each showing the name, a locale-formatted date and a subscribe button. Tapping the
 * button posts a join request for the name without its '#' through APIClient, whose reply reaches
 * GetJoinGroupsCallback. On success the callback shows a toast and asks APIClient for the upcoming
 * hashtags again, passing the fragment callback given to the constructor so the list can be
 * refreshed. All three lists are read at the same position, so they must be equal in length, while
 * getCount follows only the names list.
 */
package Adapters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevio.smsall.APIClient;
import com.galmevio.smsall.AsyncCallback;
import com.galmevio.smsall.Constants;
import com.galmevio.smsall.HashTagFragment;
import com.galmevio.smsall.R;

import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONObject;

public class UpcomingHashTagListAdapter extends BaseAdapter {
	/**
	 * Parallel lists read by row position; membershipStatus holds "true" in any case for joined
	 * tags, and date holds seconds since the epoch as decimal text.
	 */
	ArrayList<String> groupName, date,membershipStatus;
	Context context;
	/**
	 * Reassigned on every getView call, so these fields only ever refer to the views of the last
	 * row bound.
	 */
	TextView groupNameTextView,dateTextView;
	ImageView subscribeImageView;

	Activity mActivity;
	/**
	 * Passed to the reload request after a successful join, so the fragment receives the refreshed
	 * list.
	 */
	HashTagFragment.GetUpcomingCallback mCallback;

	public UpcomingHashTagListAdapter(Context context, Activity activity,
			ArrayList<String> names, ArrayList<String> dates,ArrayList<String> membershipStatus, HashTagFragment.GetUpcomingCallback mcallback) {
		this.context = context;
		this.groupName = names;
		this.date = dates;
		this.membershipStatus = membershipStatus;
		this.mActivity = activity;
		this.mCallback = mcallback;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Rows are recycled: a row is inflated only when none is passed in, and every view is
		// rebound below either way.
		if (row == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			row = inflater.inflate(
					R.layout.upcoming_hashtag_adapter_list_layout, parent,
					false);

		}
		
		final String member = membershipStatus.get(position);
		subscribeImageView = (ImageView) row.findViewById(R.id.subscribeImageView);
		groupNameTextView = (TextView) row.findViewById(R.id.name);
		dateTextView = (TextView) row.findViewById(R.id.date);

		subscribeImageView.setVisibility(View.VISIBLE);
		subscribeImageView.setBackgroundResource(member.equalsIgnoreCase("true") ? R.drawable.subscribed_btn_active : R.drawable.subscribe_btn);
		// A joined row shows the active drawable and a disabled button, which ignores taps, so no
		// second join is sent.
		subscribeImageView.setEnabled(!member.equalsIgnoreCase("true"));
		
		groupNameTextView.setText(groupName.get(position));

		// Fractional seconds are kept until the cast, e.g. "1.5" gives 1500 ms; text that is not a
		// number throws NumberFormatException here.
		Double unixTime = Double.valueOf(date.get(position));
		// convert seconds to milliseconds
		long millis = (long) (unixTime * 1000);

		// create a date object
		Date date = new Date(millis);

		// set its representation to a TextView
		dateTextView.setText(android.text.format.DateFormat
				.getDateFormat(context).format(date));
		
		subscribeImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The cast requires the adapter's context to be an Activity.
				APIClient client = new APIClient((Activity) context, context,
						new GetJoinGroupsCallback());
				client.doPostJoinHashtag(groupName.get(position).replace("#",
						""));

			}
		});

		return row;

	}

	@Override
	public int getCount() {
		return groupName.size();
	}

	@Override
	public Object getItem(int position) {
		return groupName.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}
	
	public class GetJoinGroupsCallback extends AsyncCallback {

		@Override
		public void onPreExecute() {

		}

		@Override
		public void onTaskComplete(String result) {
			
			if (result != null) {
				try {
					JSONObject response = new JSONObject(result);
					// This uses contains rather than equals, so any status text holding a '0'
					// counts as a successful join.
					if (response.getString("status").contains("0")) {
						Toast.makeText(context, Constants.group_joined,
								Toast.LENGTH_LONG).show();

						// reload the upcoming list so the new membership shows
						APIClient client = new APIClient(mActivity, context,
								mCallback);
						client.GetUpcomingHashTags();

					}

				} catch (Exception e) {
					// Malformed JSON or a missing status key ends here, with a log line and no
					// toast.
					Log.v("UpcomingHashTagListAdapter", e.toString());

				}

			} else {
				Toast.makeText(context, Constants.group_join_error,
						Toast.LENGTH_LONG).show();
			}

		}

		@Override
		public void onTaskCancelled() {

		}

	}

}
