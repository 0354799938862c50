/*
 * Lists trending hashtag names, one text row each, in the order of the list it is given; the list
 * is kept by reference, so changes to it show after notifyDataSetChanged.
 */
package Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galmevio.smsall.R;

import java.util.ArrayList;

/**
 * One row per trending hashtag name, shown as the server sends it.
 */
public class TrendingHashTagListAdapter extends BaseAdapter {
	Context context;
	ArrayList<String> hashTagNames;

	public TrendingHashTagListAdapter(Context context, ArrayList<String> hashTagNames) {
		this.context = context;
		this.hashTagNames = hashTagNames;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A recycled row already has the layout, so only the name is set again.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.trending_hashtag_adapter_list_layout, parent, false);
		}
		TextView nameTextView = (TextView) row.findViewById(R.id.name);
		nameTextView.setText(hashTagNames.get(position));
		return row;
	}

	@Override
	public int getCount() {
		return hashTagNames.size();
	}

	@Override
	public Object getItem(int position) {
		return hashTagNames.get(position);
	}

	/**
	 * The id is the row position, so it changes when the list is reordered.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
