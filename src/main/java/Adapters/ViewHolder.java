/*
 * Package-private holder with a single public TextView field.
 */
package Adapters;

import android.widget.TextView;

class ViewHolder {
	public TextView textView;
}
