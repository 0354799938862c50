/*
 * Lists group members for removal, each row showing a name, an avatar and a cross button. Tapping
 * the cross copies that member's name and ident into the caller-supplied delete list, removes it
 * from the shown list and redraws. The caller sees both changes through the lists it passed in.
 */
package Adapters;

import Classes.MembersOfPersonalGroup;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevio.smsall.ImageDownloader;
import com.galmevio.smsall.R;

import java.util.ArrayList;

public class MembersDelete_CustomAdapter extends BaseAdapter {

	ArrayList<MembersOfPersonalGroup> namesArrayList;
	ArrayList<MembersOfPersonalGroup> delnamesArrayList;
	Context context;
	ImageDownloader downloader;

	public MembersDelete_CustomAdapter(Context context,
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
		// Every row reports id 0, so row ids cannot tell members apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.group_icon, null);
			holder = new ViewHolder();
			holder.textName = (TextView) convertView
					.findViewById(R.id.nameTextView);
			holder.crossButton = (ImageView) convertView
					.findViewById(R.id.crossButton);
			holder.profileimage = (ImageView) convertView
					.findViewById(R.id.setprofileimage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.textName.setText(namesArrayList.get(position).getName());

		// The avatar file is named by the ident's part before the first @, so 42@host gives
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

		// The listener is replaced on each bind and captures this bind's position;
		// notifyDataSetChanged rebinds the rows, so the remaining buttons get their new positions.
		holder.crossButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Log.v("Names Array List", namesArrayList.toString());
				Log.v("Deleted Array List", namesArrayList.get(position).getName()
						+ namesArrayList.get(position).getIdent());
				// A new object holding only name and ident is recorded before the removal below
				// shifts later rows down by one.
				delnamesArrayList.add(new MembersOfPersonalGroup(
						namesArrayList.get(position).getName(), namesArrayList
								.get(position).getIdent()));
				Log.v("Deleted Array List", delnamesArrayList.toString());
				namesArrayList.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	static class ViewHolder {
		TextView textName;
		ImageView profileimage;
		ImageView crossButton;
	}

}
