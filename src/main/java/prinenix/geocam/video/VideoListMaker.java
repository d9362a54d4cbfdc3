/*
 * Lists saved recordings, which are .gcm files in a fixed folder under the public DCIM directory,
 * keyed by file name without the extension. A missing SD card yields an empty map.
 */
package prinenix.geocam.video;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import prinenix.geocam.util.EventHandler;

public class VideoListMaker {
	public static HashMap<String, String> getVideoList(Context application){
		if(EventHandler.isSdCardMissing(application)){
			return new HashMap<String, String>();
		}
        File extDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), VideoProcessor.GEOVID_FOLDER_NAME);
        // null until the first video is saved
        File[] files = extDir.listFiles();
        HashMap<String, String> rVids = new HashMap<String, String>();
        for(File f : files == null ? new File[0] : files){
        	try{
	        	String path = f.getPath();
	        	if(path.endsWith(".gcm")){
	        		// replace drops every ".gcm" occurrence, not just the suffix; a file named
	        		// only ".gcm" gives an empty name and is skipped.
	        		String name = f.getName().replace(".gcm", "");
	        		if(name != null && path != null && !"".equals(name) && !"".equals(path)){
	        			rVids.put(name, path);
	        		}
	        	}
        	}
        	catch(Exception ex){		
        	}
        }
        return rVids;
	}
	
	public static List<String> getVideoNames(Context application){
		List<String> keys = new ArrayList<String>();
		for(String k : getVideoList(application).keySet()){
			// Names are lowercased, so two keys that differ only in case appear twice here.
			keys.add(k.toLowerCase());
		}
		return keys;
	}
}
