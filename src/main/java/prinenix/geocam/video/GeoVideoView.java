/*
 * VideoView that reports each measure pass to an optional listener, after VideoView has sized
 * itself, passing on the raw measure specs it received rather than the resulting size.
 */
package prinenix.geocam.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class GeoVideoView extends VideoView {
	
	public static interface OnMeasureListener{
		public void measured(int width, int height);
	}
    public GeoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private GeoVideoView.OnMeasureListener measureListener;
    
    public void setOnMeasureListener(GeoVideoView.OnMeasureListener ml){
    	measureListener = ml;
    }
    
    @Override
    public void onMeasure(int w, int h){
    	super.onMeasure(w,h);
    	if(measureListener != null){
    		measureListener.measured(w, h);
    	}
    }

}
