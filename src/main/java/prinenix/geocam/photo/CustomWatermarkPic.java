/*
 * Lets the user pick a gallery image, stores a downsampled PNG copy of it in the external cache
 * directory, and draws that copy into the top-right fifth of a region of a canvas. createNew opens
 * the picker, and its result is expected to reach setPicture, which writes the cached file,
 * registers a new instance with PictureProcessor and turns on the top-right watermark preference.
 * The static picFile is shared by all instances and the static methods. doDraw decodes it again on
 * every call and falls back to a copy of the error bitmap when decoding fails.
 */
package prinenix.geocam.photo;

import android.app.Activity;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.util.PreferenceLoader;

public class CustomWatermarkPic {

	public static int SCALE_ID = 1;
	private static double SCALE = 1.0;
	/**
	 * Both setPicture and every constructor set this to the same file in the external cache
	 * directory, so all instances read one shared watermark image.
	 */
	static private File picFile;
	static final private String WATERMARK_FILE_NAME = "watermarkpic.png";
	
	
	/**
	 * SCALE is the reciprocal of scaleID, so 2 gives 0.5 and halves the box that doDraw lets the
	 * image fill; 0 gives Infinity, because the division is done in double.
	 */
	public static void setScale(int scaleID) {
		SCALE_ID = scaleID;
		SCALE = 1.0/(SCALE_ID*1.0);
	}
	
	private Paint paint = new Paint();
	private Bitmap errorBitmap;

	static public void createNew(Activity ac) {
		
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picked image returns to the activity's onActivityResult with request code
		// PICK_WATERMARK_PICTURE, which is expected to pass its Uri to setPicture.
		ac.startActivityForResult(i, GeoCam.PICK_WATERMARK_PICTURE);
	}
	
	static public void setPicture(Activity ac, Uri picUri) {
		try {
			
			File cacheDir = ac.getExternalCacheDir();
			picFile = new File(cacheDir, WATERMARK_FILE_NAME);
			
			// The old watermark is removed before the new image is decoded, so if a later step
			// fails doDraw finds no file and draws the error bitmap instead.
			if (picFile.exists())
				picFile.delete();
			
			// The path comes from the MediaStore DATA column of the picked Uri, not from the Uri
			// itself.
			File fpic = new File(getRealPathFromURI(ac, picUri));
			
			FileInputStream is = new FileInputStream(fpic);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Só dimensões
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			int ow = options.outWidth;
			int oh = options.outHeight;
			is.close();
			// Downsample so the larger side is about 500 px
			double scale = Math.max(ow, oh)/500.0;
			// For example, 3000x2000 gives 6.0 and a sample size of 6, 1200x800 gives 2.4, which
			// truncates to 2, and anything under 500 px stays at 1 because of this floor.
			scale = Math.max(1, scale );
			options = new BitmapFactory.Options();
			options.inSampleSize = (int) scale;
	    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    	Bitmap srcBmp = BitmapFactory.decodeFile(fpic.getPath(), options);
	    	// An image the decoder cannot read is reported before any file is written.
	    	if (srcBmp == null)
	    		throw new IOException("Cannot decode " + fpic.getPath());
			FileOutputStream out = new FileOutputStream(picFile);

			// PNG keeps the alpha channel; the quality argument does not affect PNG output.
			srcBmp.compress(Bitmap.CompressFormat.PNG, 97, out);
	        out.close();
	        srcBmp.recycle();
	        
	        PictureProcessor.setCustomWatermarkPic(new CustomWatermarkPic(ac));
	    	SharedPreferences prefs = ac.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(PreferenceLoader.WATERMARK_TOP_RIGHT_KEY, true);
			editor.commit();

			
		} catch (Exception e) {
			// Any failure, such as an unreadable Uri, a missing file or an undecodable image, ends
			// here, before the preference is written.
			ToastManager.showToast(ac, R.string.watermarknotfound, Toast.LENGTH_SHORT);
			GeoCam.LogException(e);
		}
	}
	
	/**
	 * Runs the query synchronously on the calling thread and returns the DATA value of the first
	 * row; if the result is empty, getString throws, and setPicture's catch turns that into a
	 * toast.
	 */
	private static String getRealPathFromURI(Context context, Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
	    Cursor cursor = loader.loadInBackground();
	    try {
	    	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    	cursor.moveToFirst();
	    	return cursor.getString(column_index);
	    } finally {
	    	cursor.close();
	    }
	}
	
	
	/**
	 * Each instance loads its own error bitmap, which doDraw copies whenever the cached file
	 * cannot be decoded.
	 */
	public CustomWatermarkPic(Context context) {
		File cacheDir = context.getExternalCacheDir();
		picFile = new File(cacheDir, WATERMARK_FILE_NAME);
		
		errorBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.corrupt);
		
	}
	
	/**
	 * When hasWidth is true, width and height replace the canvas size. pictureWidth and
	 * pictureHeight shift the origin, and drawing is clipped from that point to the chosen size.
	 */
	public void doDraw(Canvas canvas, boolean hasWidth, int width, int height, int pictureWidth, int pictureHeight) {
		
		int canvasWidth;
		int canvasHeight;
		
		if (hasWidth) {
			canvasWidth = width;
		} else {
			canvasWidth = canvas.getWidth();
		}
		
		if (hasWidth) {
			canvasHeight = height;
		} else {
			canvasHeight = canvas.getHeight();
		}
		
		canvas.clipRect(new Rect(pictureWidth, pictureHeight, canvasWidth, canvasHeight));
		
		
		// The image is centred in a box 20% of the width and height, starting at 80% across. A
		// 1000x800 canvas gives a 200x160 box at x=800, and at SCALE 1 the image may be at most
		// 170x136.
		int STARTX =  (int) (canvasWidth*0.8);
		
		Bitmap bmp = BitmapFactory.decodeFile(picFile.getPath());
		// A copy of errorBitmap, since createBitmap would hand back errorBitmap itself and the
		// recycle below would spoil it for the next draw.
		if(bmp == null)
			bmp = errorBitmap.copy(Bitmap.Config.ARGB_8888, true);
		bmp.setHasAlpha(true);
		float bw = bmp.getWidth();
		float bh = bmp.getHeight();
		float w = canvasWidth*0.2f;
		float h = canvasHeight*0.2f;
		// Only oversized images are shrunk, and the aspect ratio is kept. A 500x250 image has
		// ratio 2 > 200/160, so it becomes 170x85 and is drawn at x 815, y 37.5 plus the offsets.
		// Smaller images are drawn at their own size and never enlarged.
		if(bw > SCALE*0.85*w || bh > SCALE*0.85*h) {
			// Has to be scaled
			float ratio = bw/bh;
			// Depends on which size limits
			if(ratio > w/h) {
				// Width (limit horizontal size)
				bw = (float) (SCALE*0.85f*w);
				bh = bw/ratio;
			} else {
				// Height (limit vertical size)
				bh = (float) (SCALE*0.85f*h);
				bw = bh*ratio;
			}
			// Process bitmap
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, (int)bw, (int)bh, false);
			// Draw centered
			canvas.drawBitmap(scaledBitmap, STARTX+pictureWidth+(w-scaledBitmap.getWidth())*0.5f, pictureHeight+(h-scaledBitmap.getHeight())*0.5f, paint);
			// Clear scaled bitmap
			scaledBitmap.recycle();
		} else {
			// Draw centered
			canvas.drawBitmap(bmp, STARTX+pictureWidth+(w-bw)*0.5f, pictureHeight+(h-bh)*0.5f, paint);
		}
		// The bitmap was decoded for this call alone, so it is released every time.
		bmp.recycle();
	}
	

}
