/*
 * Shows group members read-only: a name, an avatar fetched by ident, and the phone number when
 * there is one. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package Adapters;

import Classes.MembersOfPersonalGroup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.R;

import java.util.ArrayList;

public class MembersView_CustomAdapter extends BaseAdapter {

	ArrayList<MembersOfPersonalGroup> namesArrayList;
	ArrayList<MembersOfPersonalGroup> delnamesArrayList;
	Context context;
	ImageDownloader downloader;

	public MembersView_CustomAdapter(Context context,
			ArrayList<MembersOfPersonalGroup> namesArrayList,
			ArrayList<MembersOfPersonalGroup> delnamesArrayList) {
		super();
		this.context = context;
		this.namesArrayList = namesArrayList;
		this.delnamesArrayList = delnamesArrayList;

		downloader = new ImageDownloader(context);
	}

	@Override
	public int getCount() {
		return namesArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return namesArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// New rows are inflated from the member layout once; recycled ones reuse the views
			// stored in the tag.
			convertView = View.inflate(context, R.layout.member_dialog, null);
			holder = new ViewHolder();
			holder.textName = (TextView) convertView
					.findViewById(R.id.nameTextView);
			holder.profileimage = (ImageView) convertView
					.findViewById(R.id.setprofileimage);
			holder.textnumber = (TextView) convertView
					.findViewById(R.id.numberTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textName.setText(namesArrayList.get(position).getName());

		// Only the ident's part before the first @ names the avatar file, so 42@host gives
		// dps/42.png.
		String[] identtodownloadfrom = namesArrayList.get(position).getIdent()
				.split("@");
		try {
			downloader.download(
					"http://media.example/dps/" + identtodownloadfrom[0]
							+ ".png", holder.profileimage);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A null or empty number collapses the field with GONE so the row takes no space for it;
		// visibility is set on every bind, so recycled rows never keep the previous state.
		if (namesArrayList.get(position).getNumber() != null
				&& !"".equals(namesArrayList.get(position).getNumber())) {
			holder.textnumber.setVisibility(View.VISIBLE);
			holder.textnumber.setText(namesArrayList.get(position).getNumber()
					.toString());
		} else
			holder.textnumber.setVisibility(View.GONE);

		return convertView;
	}

	static class ViewHolder {
		TextView textName;
		ImageView profileimage;
		TextView textnumber;
	}

}
