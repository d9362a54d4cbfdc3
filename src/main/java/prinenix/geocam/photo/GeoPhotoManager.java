/*
 * Queries the device's external image store for pictures whose description begins with "GeoCam",
 * returning their width, height, latitude, longitude, description and file path, ordered oldest
 * first by date taken.
 */
package prinenix.geocam.photo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class GeoPhotoManager {
	
	public static Cursor queryGeoPhotos(Context context) {
		
		ContentResolver contentResolver = context.getContentResolver();
		// The selection drops rows with an empty path or a null or empty description before the
		// prefix match. The query may return null, and the caller owns the cursor and must close
		// it.
		Cursor cursor = contentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.ImageColumns.WIDTH,
						MediaStore.Images.ImageColumns.HEIGHT,
						MediaStore.Images.ImageColumns.LATITUDE,
						MediaStore.Images.ImageColumns.LONGITUDE,
						MediaStore.Images.ImageColumns.DESCRIPTION,
						MediaStore.Images.ImageColumns.DATA }, MediaStore.Images.ImageColumns.DATA+" <> '' AND " +
								MediaStore.Images.ImageColumns.DESCRIPTION+" IS NOT NULL AND " +
						MediaStore.Images.ImageColumns.DESCRIPTION+" <> '' AND "+
						MediaStore.Images.ImageColumns.DESCRIPTION+
						" LIKE 'GeoCam%'", null,
						MediaStore.Images.ImageColumns.DATE_TAKEN+" ASC");
		return cursor;
	}
	
	
}
