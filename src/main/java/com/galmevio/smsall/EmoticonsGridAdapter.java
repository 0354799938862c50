/*
 * Feeds a GridView one emoticon image per asset path. It decodes each image from the assets when
 * its cell is bound and wires the cell's tap to the listener with that cell's path. The paths
 * arrive already sliced into a page by EmoticonsPagerAdapter.
 */
package com.galmevio.smsall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * One page of emoticons (R.layout.emoticons_item cells) read from the assets
 * <R.string.subpath>/emoticons/<path>; a tap calls KeyClickListener.keyClickedIndex(path).
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	private ArrayList<String> paths;
	Context mContext;

	KeyClickListener mListener;

	public EmoticonsGridAdapter(Context context, ArrayList<String> paths,
			KeyClickListener listener) {
		this.mContext = context;
		this.paths = paths;
		this.mListener = listener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled cell is reused as is; only its image and click listener are replaced, so
		// nothing from its old position remains.
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.emoticons_item, null);
		}

		// Final so the click listener captures the path of this position, not the path of a later
		// rebinding of the same view.
		final String path = paths.get(position);

		ImageView image = (ImageView) v.findViewById(R.id.item);
		image.setImageBitmap(getImage(path));

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListener.keyClickedIndex(path);
			}
		});

		return v;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public String getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, since the paths carry no other stable id.
		return position;
	}

	/**
	 * Opens and decodes the asset on every bind, with no cache. Any failure prints the trace and
	 * returns null, which clears the cell's image. The finally block closes the stream whether or
	 * not decoding succeeded.
	 */
	private Bitmap getImage(String path) {
		InputStream in = null;
		try {
			in = mContext.getAssets().open(
					mContext.getResources().getString(R.string.subpath) + "/emoticons/" + path);
			return BitmapFactory.decodeStream(in, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/** Told which emoticon was tapped: its path, "N.png". */
	public interface KeyClickListener {

		public void keyClickedIndex(String index);
	}
}
