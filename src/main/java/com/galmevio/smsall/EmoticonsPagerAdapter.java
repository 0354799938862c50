/*
 * Splits the emoticon path list into pages of 24 and builds each page on demand as a grid bound to
 * an EmoticonsGridAdapter over that page's slice. The ViewPager adds and removes page views
 * through instantiateItem and destroyItem, and the page view itself serves as the page's key
 * object.
 */
package com.galmevio.smsall;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the emoticon popup: each page is a grid (R.layout.emoticons_grid) of up to
 * NO_OF_EMOTICONS_PER_PAGE emoticons; a tap hands the emoticon's path to the KeyClickListener.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private static final int NO_OF_EMOTICONS_PER_PAGE = 24;

	ArrayList<String> emoticons;
	Activity mActivity;
	EmoticonsGridAdapter.KeyClickListener mListener;

	public EmoticonsPagerAdapter(Activity activity, ArrayList<String> emoticons,
			EmoticonsGridAdapter.KeyClickListener listener) {
		this.emoticons = emoticons;
		this.mActivity = activity;
		this.mListener = listener;
	}

	@Override
	public int getCount() {
		// Rounds up so a partial last page still exists: 72 paths give 3 pages, and 73 give 4.
		return (int) Math.ceil((double) emoticons.size() / (double) NO_OF_EMOTICONS_PER_PAGE);
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		View layout = mActivity.getLayoutInflater().inflate(R.layout.emoticons_grid, null);

		// Page 2 starts at index 48 and takes 48 to 71; the size check cuts the last page short
		// when fewer paths remain.
		int initialPosition = position * NO_OF_EMOTICONS_PER_PAGE;
		ArrayList<String> emoticonsInAPage = new ArrayList<String>();

		for (int i = initialPosition; i < initialPosition + NO_OF_EMOTICONS_PER_PAGE
				&& i < emoticons.size(); i++) {
			emoticonsInAPage.add(emoticons.get(i));
		}

		GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
		// The application context is enough here, since the grid adapter only inflates cells and
		// opens assets with it.
		EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(mActivity.getApplicationContext(),
				emoticonsInAPage, mListener);
		grid.setAdapter(adapter);

		((ViewPager) collection).addView(layout);

		return layout;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page layout itself, so an identity comparison matches a view
		// to its key.
		return view == object;
	}
}
