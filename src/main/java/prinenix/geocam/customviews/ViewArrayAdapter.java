/*
 * Builds list rows from a mixed Object array. A RelativeLayout item is returned as a row that
 * fills the parent. A String is wrapped in a padded LinearLayout holding a vertically centred
 * TextView. Any other item gives an empty LinearLayout. convertView is never reused, so String and
 * other rows are built anew on every call, while RelativeLayout items are handed back as the same
 * instances.
 */
package prinenix.geocam.customviews;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewArrayAdapter extends ArrayAdapter<Object> {
	
	/**
	 * getView reads items by position from this array directly rather than through the adapter.
	 */
	private Object[] objects;

	public ViewArrayAdapter(Context context, int textViewResourceId,
			Object[] objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (objects[position] instanceof RelativeLayout) {
			RelativeLayout r = (RelativeLayout) objects[position];
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT
					);
			// The item's layout params are replaced so the list can lay it out as a row.
			r.setLayoutParams(lp);
			return r;
		} else if (objects[position] instanceof String) {
			TextView t = new TextView(getContext());
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.MATCH_PARENT
					);
			t.setLayoutParams(lp);
			t.setGravity(Gravity.CENTER_VERTICAL);
			t.setText((String)objects[position]);
			
			LinearLayout r = new LinearLayout(getContext());
			r.setPadding(20, 0, 0, 0);
			// The row is 50 raw pixels high with 20 pixels of left padding, not density-scaled
			// values.
			lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					50 //TODO: toDP or toPX
				);
			r.setLayoutParams(lp);
			r.addView(t);
			return r;
		} else {
			LinearLayout r = new LinearLayout(getContext());
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT
				);
			r.setLayoutParams(lp);
			return r;
		}
	}
	
}
