/*
 * Feeds a grid of the user's personal groups: each row inflates grid_view_list, shows the group
 * name, and shows the select mark only while that group's selected flag is set. The list is kept
 * by reference, so a caller that flips a flag and calls notifyDataSetChanged sees the mark change.
 */
package Adapters;

import Classes.PersonalGroup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.R;

import java.util.ArrayList;

/**
 * The user's personal groups to pick from, each row showing whether its group is selected.
 */
public class HashtagGroupSelectAdapter extends BaseAdapter {
	Activity activity;
	ArrayList<PersonalGroup> pGroup;

	/**
	 * The context argument is not kept; the activity supplies the inflater.
	 */
	public HashtagGroupSelectAdapter(Context context, Activity activity, ArrayList<PersonalGroup> pGroup) {
		this.activity = activity;
		this.pGroup = pGroup;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.grid_view_list, parent, false);
		}
		TextView groupNameTextView = (TextView) row.findViewById(R.id.groupNameTextView);
		ImageView selectImageView = (ImageView) row.findViewById(R.id.select);
		groupNameTextView.setText(pGroup.get(position).getGroupName());
		// INVISIBLE rather than GONE keeps the mark's space, so rows keep one layout whether
		// selected or not.
		selectImageView.setVisibility(pGroup.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}

	@Override
	public int getCount() {
		return pGroup.size();
	}

	@Override
	public Object getItem(int position) {
		return pGroup.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
