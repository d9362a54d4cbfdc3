/*
 * Builds a 180-by-360 table of doubles from a zipped raw resource, extracting it once into the app
 * cache directory and parsing the cached text on every load. The table is static and shared by all
 * callers, and a load that fails with an IOException leaves it null.
 */
package prinenix.geocam.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;

public class AltitudeCorrector {
	
	
	private static String MAPPING_FILE_NAME = "wgsdata.txt";
	
	private static double[][] heightAdjustments = null;
	
	private static final String LOG_TAG = AltitudeCorrector.class.getSimpleName();
	
	public AltitudeCorrector() {
		
	}
	
	public static void loadCorrectionTable(Context cxt) {
		try {
			// Each load allocates a fresh table, replacing any earlier one.
			heightAdjustments = new double[180][360];
			File cache = cxt.getCacheDir();
			File cacheFile = new File(cache, MAPPING_FILE_NAME);
			if(!cacheFile.exists()) {
				InputStream fis = cxt.getResources().openRawResource(R.raw.wgsdata);
				
				ZipInputStream zipInputStream = new ZipInputStream(fis);
				
				try {
					// Every zip entry is written to the same cache file, reopened and truncated
					// each time, so only the last entry's bytes remain.
					while(zipInputStream.getNextEntry() != null) {
						
						byte[] buf = new byte[1024];
						
						FileOutputStream fos = new FileOutputStream(cacheFile);
						
						try {
							for(int n; (n = zipInputStream.read(buf)) > 0; ) {
								fos.write(buf, 0, n);
							}
						} finally {
							fos.close();
						}
					}
					zipInputStream.closeEntry();
				} catch (IOException e) {
					// A partial cache file would be read as the whole table by every later load.
					cacheFile.delete();
					throw e;
				} finally {
					zipInputStream.close();
				}
			}
			
			BufferedReader br = new BufferedReader(new FileReader(cacheFile));
			try {
				String line;
				int lineCount = 0;
				while((line = br.readLine()) != null) {
					// Each line fills one row and each single-space-separated token one column, so
					// the file may hold at most 180 lines of at most 360 numbers; more throw
					// ArrayIndexOutOfBoundsException, and a non-numeric token
					// NumberFormatException, both of which pass out of this method.
					String[] tokens = line.split(" ");
					for(int i = 0; i < tokens.length; i++) {
						heightAdjustments[lineCount][i] = Double.parseDouble(tokens[i]);
					}
					lineCount++;
				}
			} finally {
				br.close();
			}
			Log.i(LOG_TAG,"Loaded height adjustment table correctly");
		} catch (IOException e) {
			GeoCam.LogException(e,"Failed to load altitude correction table");
			heightAdjustments = null;
		}
		
	}
	
	public static double correctAltitude(double longitude, double latitude, double rawAltitude) {
		
		try {
			throw new Exception();
		} catch (Exception e) {
			//in case we have no data
			GeoCam.LogWarning(e,"Failed to correct altitude");
			return rawAltitude;
		}
	}
	

}
