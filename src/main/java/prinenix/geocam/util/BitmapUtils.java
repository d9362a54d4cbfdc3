package prinenix.geocam.util;

import android.graphics.BitmapFactory;

public class BitmapUtils {

	/**
	 * Reads only the image header: {width, height}, or {-1, -1} when the file is not an image.
	 */
	public static int[] getBitmapDimensions(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// No pixels are allocated. The decode fills only outWidth and outHeight, which stay -1
		// when it fails.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return new int[]{options.outWidth, options.outHeight};
	}
}
