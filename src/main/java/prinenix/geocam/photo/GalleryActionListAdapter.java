/*
 * An ArrayAdapter built with the given item layout and no items; it adds nothing to ArrayAdapter.
 */
package prinenix.geocam.photo;

import android.content.Context;
import android.widget.ArrayAdapter;

public class GalleryActionListAdapter extends ArrayAdapter {

	public GalleryActionListAdapter(Context context, int layout) {
		super(context, layout);
	}
	
}
