/*
 * Lists personal groups with a name filter and marks the ones owned by the current user. The rows
 * are copied into pGroup, which getView draws, and into originalPGroup, which the filter searches.
 * publishResults swaps the match list into pGroup and rebuilds the ArrayAdapter's own list from
 * it, so getCount and getView stay in step.
 */
package Adapters;

import Classes.PersonalGroup;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.R;

import java.util.ArrayList;

public class PersonalGroupInboxAdapter extends ArrayAdapter<PersonalGroup> {
	Context context;
	ArrayList<PersonalGroup> pGroup;
	ArrayList<PersonalGroup> originalPGroup;
	private GroupFilter filter;
	TextView groupName;
	TextView ownerName;
	ImageView ownerIcon;
	/**
	 * Ident of the current user; getView shows the owner icon on rows whose owner ident contains
	 * it.
	 */
	String ownerIdent;

	public PersonalGroupInboxAdapter(Context context, int textViewResourceId,
			ArrayList<PersonalGroup> pGroup,String ownerIdent) {
		super(context, textViewResourceId, pGroup);
		this.context = context;
		this.pGroup = new ArrayList<PersonalGroup>();
		this.pGroup.addAll(pGroup);
		this.originalPGroup = new ArrayList<PersonalGroup>();
		this.originalPGroup.addAll(pGroup);
		this.ownerIdent = ownerIdent;
	}

	private class GroupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Case-insensitive match on group name only, and getGroupName must be non-null. A null
			// or empty constraint returns the full original list.
			if (constraint != null)
				constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<PersonalGroup> filteredItems = new ArrayList<PersonalGroup>();
				for (int i = 0; i < originalPGroup.size(); i++) {
					PersonalGroup inboxItem = originalPGroup.get(i);
					if (inboxItem.getGroupName().toString().toLowerCase()
							.contains(constraint)) {
						filteredItems.add(inboxItem);
					}
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				// An empty query returns originalPGroup itself, so after publishing, pGroup and
				// originalPGroup are the same list.
				synchronized (this) {
					result.values = originalPGroup;
					result.count = originalPGroup.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The result list becomes pGroup for getView, and clear and add mirror it into the
			// list getCount reads.
			pGroup = (ArrayList<PersonalGroup>) results.values;
			notifyDataSetChanged();
			clear();
			Log.v("InboxAdapter", "Inobx ArrayList: " + pGroup.toString());
			for (int i = 0, l = pGroup.size(); i < l; i++)
				add(pGroup.get(i));
			notifyDataSetInvalidated();
		}

	}

	@Override
	public Filter getFilter() {
		if (filter == null)
			filter = new GroupFilter();
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = li.inflate(R.layout.personal_group_inbox_adapter_list_layout, parent,false);
		}

		// Views are found again on each bind and kept in fields, so those fields hold only the
		// last row drawn.
		groupName = (TextView) row.findViewById(R.id.name);
		ownerName = (TextView) row.findViewById(R.id.ownerName);
		ownerIcon = (ImageView) row.findViewById(R.id.ownerImageView);

		if (pGroup != null
				&& pGroup.get(position) != null) {
			groupName
					.setText(pGroup.get(position).getGroupName());
			ownerName
					.setText(pGroup.get(position).getOwnerFullName());
			// A substring test: ownerIdent 42 shows the icon for owner 42@host; INVISIBLE keeps
			// the icon's space when hidden.
			ownerIcon.setVisibility((pGroup
					.get(position).getOwnerIdent().contains(ownerIdent)? View.VISIBLE:View.INVISIBLE));
		}
		
		
		return row;
	}
}
