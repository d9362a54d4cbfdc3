/*
 * Holds one shared bitmap in a static field, read through its getter.
 */
package prinenix.geocam.util;

import android.graphics.Bitmap;

public class ImageManager {
	public static Bitmap LIGHT_BACKGROUND_REPEAT;
	
	public static Bitmap getLightBackgroundRepeat() {
		return LIGHT_BACKGROUND_REPEAT;
	}
}
