/*
 * Shows a full-screen, untitled list of marker names taken from MarkerView.getMarkers(), with a
 * long-click listener on the list. onCreate puts the activity and its two views into static fields
 * and then fills the list. populateList reads those fields, so it works only between onCreate and
 * onDestroy.
 */
package prinenix.geocam.geomarker;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import prinenix.geocam.GeoCam;
import prinenix.geocam.Layouts;
import prinenix.geocam.ResourceIds;
import prinenix.geocam.StringResources;

public class MarkerListActivity extends Activity {

	private static ListView mListView;
	private static TextView mEmptyView;
	private static MarkerListActivity instance;
	
	public static MarkerListActivity getInstance() {
		return instance;
	}
	
	/**
	 * Builds a new adapter on each call, so calling it again after the markers change reloads the
	 * whole list.
	 */
	public static void populateList() {							
		List<String> results = new ArrayList<String>();
		
		//add current markers	 	
		for(Marker marker : (List<Marker>) MarkerView.getMarkers())
			results.add(marker.getName());
				
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(GeoCam.getContext(),
                android.R.layout.simple_list_item_1, results);
		
		mListView.setAdapter(adapter);
		
		if(results.size() == 0)
			mEmptyView.setText(StringResources.noMarkers);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);      
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        setContentView(Layouts.markerList);
        
        instance = this;
        
        mEmptyView = (TextView) findViewById(ResourceIds.markerListEmptyText);
        mListView = (ListView) findViewById(ResourceIds.markerList);
        
        // Runs only after both views are looked up, because populateList uses the static fields.
        populateList();
        
        mListView.setOnItemLongClickListener(new MarkerLongClickListener(this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static references are dropped so the destroyed activity and its views can be
		// collected; a newer instance keeps its own.
		if (instance == this) {
			instance = null;
			mListView = null;
			mEmptyView = null;
		}
	}

}
