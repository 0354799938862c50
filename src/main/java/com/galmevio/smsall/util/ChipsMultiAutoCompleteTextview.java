/*
 * Turns the comma-separated text into chip images. Each entry is inflated into a TextView, drawn
 * into a bitmap and laid over its own characters with an ImageSpan, so the underlying string stays
 * unchanged.
 */
package com.galmevio.smsall.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.galmevio.smsall.R;

/**
 * The interests field of the profile page: setChips() draws each comma-ended entry as a chip
 * (R.layout.chips_edittext), while the text itself stays "a,b,".
 */
public class ChipsMultiAutoCompleteTextview extends MultiAutoCompleteTextView {

	public ChipsMultiAutoCompleteTextview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChips(){
		// Text without any comma has no finished entry yet, so nothing is replaced.
		if(!getText().toString().contains(","))
			return;
		SpannableStringBuilder ssb = new SpannableStringBuilder(getText());
		// split drops trailing empty strings, so the final comma yields no empty entry; x tracks
		// where the current entry starts in the text.
		String chips[] = getText().toString().trim().split(",");
		int x = 0;
		LayoutInflater lf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(String c : chips){
			if(c.length() == 0){
				// An empty entry from two commas in a row only moves past its comma.
				x = x + 1;
				continue;
			}
			TextView textView = (TextView) lf.inflate(R.layout.chips_edittext, null);
			textView.setText(c);
			// Measured without limits so the chip takes the width its text needs. A view never
			// attached to a window must be measured and laid out by hand before it can be drawn.
			int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			textView.measure(spec, spec);
			textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
			// createBitmap rejects a zero size, hence at least one pixel each way.
			Bitmap b = Bitmap.createBitmap(Math.max(1, textView.getWidth()), Math.max(1, textView.getHeight()), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			canvas.translate(-textView.getScrollX(), -textView.getScrollY());
			textView.draw(canvas);
			BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), b);
			bmpDrawable.setBounds(0, 0, b.getWidth(), b.getHeight());
			ssb.setSpan(new ImageSpan(bmpDrawable), x, x + c.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Example: "ab,cd," gives spans 0-2 and 3-5, each step moving past the entry and its
			// comma.
			x = x + c.length() + 1;
		}
		setText(ssb);
		// setText leaves the cursor at the start, so it is put back at the end for further typing.
		setSelection(getText().length());
	}
}
