/*
 * Holds one GeoCoord per 200 ms of video, parsed from the first line of a sensor file and trimmed
 * to the video's duration. It answers a playback position with a sample blended between the two
 * nearest ones. The constructor needs a player that already knows its duration, since getDuration
 * drives the trim. A load failure is swallowed and leaves geoCoords null, so every later lookup
 * returns null.
 */
package prinenix.geocam.video;

import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Loads recorded sensor data and interpolates it for a video position
public class GeoVideoAugmentViewManager{
	
	private VideoView vPlayer;
	private GeoCoord[] geoCoords;
	public GeoCoord currCoord;
	public GeoVideoAugmentViewManager(VideoView vp, String aPath){
		vPlayer = vp;
		try{
			loadCoords(aPath, vPlayer.getDuration());
		}
		catch(Exception ex){
		}
	}
	
	/**
	 * weight goes to coord1 and 1 - weight to coord2 for angles, g-force and speed; position,
	 * accuracy and timestamp come from coord1 alone.
	 */
	public GeoCoord mergeCoords(GeoCoord coord1, GeoCoord coord2, double weight){
		double oweight = 1 - weight;
		double orientation = coord1.orientation * weight + coord2.orientation * oweight;
		double elevation = coord1.elevation * weight + coord2.elevation * oweight;
		double inclinaison = coord1.inclinaison * weight + coord2.inclinaison * oweight;
		//no need to interpolate on GPS stats
		double gForce = coord1.gForce * weight + coord2.gForce * oweight;
		double speed = coord1.speed * weight + coord2.speed * oweight;
		return new GeoCoord(
			orientation, elevation,
			inclinaison, 
			coord1.lat,
			coord1.lon,
			coord1.alt,
			coord1.pre,
			speed,
			gForce,
			coord1.timeStamp);
	}
	
	public GeoCoord getInterpolatedCoords(int position){
		GeoCoord rCoord = null;
		if(vPlayer == null){
			throw new UnsupportedOperationException("VPlayer has not been set");
		}
		try{
			// Each sample covers 200 ms: position 1300 gives index 6 and weight 0.5 between
			// samples 6 and 7.
			int index = position / 200;
			if(index == 0){
				currCoord = geoCoords[index];
				rCoord = currCoord;
			}
			else if(index >= geoCoords.length - 1){
				currCoord = geoCoords[geoCoords.length - 1];
				rCoord = currCoord;
			}
			else{
				GeoCoord coord1 = geoCoords[index];
				GeoCoord coord2 = geoCoords[index + 1];
				double weight = (position / 200.0) - index;
				// Arguments are swapped so weight lands on the later sample: weight 0.25 gives 75%
				// of sample index and 25% of index + 1.
				rCoord = mergeCoords(coord2, coord1, weight);
			}
		}
		catch(Exception ex){
			rCoord = null;
		}
		return rCoord;
	}
	
	private void loadCoords(String data, int duration) throws IOException{
		BufferedReader br = new BufferedReader(new FileReader(data));
		String line;
		try {
		    // Only the first line is read; the loop breaks at once, and an empty file leaves line
		    // null, so the split below throws.
		    while ((line = br.readLine()) != null) {
		        break;
		    }
		} finally {
		    br.close();
		}
		// An optional config prefix ends with </cfg>; the samples follow it.
		String[] config = line.split("</cfg>");
		String dt = "";
		if(config.length == 2){
			dt = config[1];
		}
		else{
			dt = config[0];
		}
		// Samples are separated by ";;" and their fields by ";": seven fields, or ten with speed,
		// g-force and timestamp.
		String[] coords = dt.split(";;");
		ArrayList<GeoCoord> gCoords = new ArrayList<GeoCoord>();
		for(String coord : coords){
			String[] vals = coord.split(";");
			double orientation = Double.parseDouble(vals[0]);
			double elevation = Double.parseDouble(vals[1]);
			double inclinaison = Double.parseDouble(vals[2]);
			double lon = Double.parseDouble(vals[3]);
			double lat = Double.parseDouble(vals[4]);
			double alt = Double.parseDouble(vals[5]);
			double accuracy = Double.parseDouble(vals[6]);
			double speed = 0;
			double gForce = 0;
			long ts = 0;
			if(vals.length > 7){
				speed = Double.parseDouble(vals[7]);
				gForce = Double.parseDouble(vals[8]);
				ts = Long.parseLong(vals[9]);
			}
			// The file holds longitude before latitude, the reverse of GeoCoord's parameters.
			gCoords.add(new GeoCoord(orientation, elevation, inclinaison, lat, lon, alt, accuracy, speed, gForce, ts));
		}
		double fixedDur = duration / 200.0;
		// Keeps the last duration/200 + 1 samples (roughly) so the array ends with the video; e.g.
		// 50 samples and 8000 ms give start 9 and 41 kept. A video longer than its samples keeps
		// them all.
		int start = Math.max(0, (int)Math.floor(gCoords.size() - fixedDur - 1));
		geoCoords = new GeoCoord[gCoords.size() - start];
		for(int i = start; i < gCoords.size(); i++){
			geoCoords[i - start] = gCoords.get(i);
		}
	}
}
