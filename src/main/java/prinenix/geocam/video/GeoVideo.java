/*
 * Builds a gallery thumbnail for a zipped video. generateBitmap first looks for a .jpg entry in
 * the zip at getPath(). If none decodes, addThumbToZip grabs a frame from a video entry, stores it
 * as thumb.jpg, rebuilds the zip, and then the zip is read again. The resulting square bitmap gets
 * a centred play icon drawn onto it. Entries are written to the external cache directory, and
 * entryFile rejects any entry whose name resolves outside it.
 */
package prinenix.geocam.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.photo.GeoPhoto;
import prinenix.geocam.photo.PhotoGalleryActivity;
import prinenix.geocam.util.ZipUtil;

public class GeoVideo extends GeoPhoto {

    public GeoVideo(String path, String lon, String lat, String incl, String elev, String ori) {
        super(path, lon, lat, incl, elev, ori);
    }
    
    /**
     * Leaves bmp null without throwing when neither pass yields an image; IO errors from reading
     * the zip propagate to the caller.
     */
    public void generateBitmap(Context caller) throws IOException{
    	setBitmapFromZip(caller);
    	if(this.bmp == null){
    		// It is an old video!
    		addThumbToZip(caller);
        	setBitmapFromZip(caller);
    	}
    	if(this.bmp == null) return;
    	Canvas cv = new Canvas(this.bmp);
    	Bitmap play = BitmapFactory.decodeResource(caller.getResources(), R.drawable.playicon);
    	// The icon is a square 40% of the bitmap width, e.g. 48 px for a 120 px wide bitmap, and
    	// is centred on both axes.
    	Bitmap scaledPlay = Bitmap.createScaledBitmap(play, (int)(this.bmp.getWidth() * 0.4), (int)(this.bmp.getWidth() * 0.4), false);
    	cv.drawBitmap(scaledPlay, (this.bmp.getWidth() - scaledPlay.getWidth()) / 2.0f, (this.bmp.getHeight() - scaledPlay.getHeight()) / 2.0f, new Paint());
    	// Only the icon bitmaps are released; bmp keeps the composited pixels.
    	scaledPlay.recycle();
    	play.recycle();
    }
    
    /**
     * Scans entries in order, skipping .gad ones, and stops at the first .jpg, copying it to the
     * cache dir and decoding it into bmp. If no .jpg entry exists, bmp is left as it was.
     */
    private byte[] setBitmapFromZip(Context caller) throws IOException{
    	FileInputStream fis = new FileInputStream(getPath());
	    ZipInputStream zis = new ZipInputStream(fis);
	    byte[] buffer = new byte[1024];
	    ZipEntry ze;
	    try {
		    while ((ze = zis.getNextEntry()) != null)
		    {
		    	//SAFETY: there could be multiple entries if multiple files were in the zip
		    	if(ze.getName().endsWith(".gad")){
		    		zis.closeEntry();
		    	}
		    	else if(ze.getName().endsWith(".jpg")){
			    	// entryFile throws if the name would escape the cache directory, which ends
			    	// the scan through the finally block.
			    	File f = entryFile(caller.getExternalCacheDir(), ze.getName());
			        if (f.exists())
			        {
			            // A file with the same name left by an earlier extract is removed before
			            // rewriting.
			            f.delete();
			        }
			
			        FileOutputStream fos = new FileOutputStream(f);
			        BufferedOutputStream bos = new BufferedOutputStream(fos);
		
			        int size;
			        // read returns -1 at the end of the current entry, so only this entry's bytes
			        // are copied.
			        while ((size = zis.read(buffer)) > 0)
			        {
			            bos.write(buffer, 0, size);
			        }
			        bos.close();
			        fos.close();
			        //SAFETY NOTE: possibly there could be multiple jpg files, be the first is taken
			        zis.closeEntry();
			        BitmapFactory.Options o = new BitmapFactory.Options();
			        o.inMutable = true;
			        o.outWidth = PhotoGalleryActivity.IMAGE_WIDTH;
			        o.outHeight = PhotoGalleryActivity.IMAGE_WIDTH;
			        bmp = BitmapFactory.decodeFile(f.getPath(), o);
			        // The decode is resized to an IMAGE_WIDTH square whatever its aspect ratio, since
			        // out* fields are outputs and do not size the decode; an undecodable one stays
			        // null.
			        if (bmp != null)
			        	bmp = Bitmap.createScaledBitmap(bmp, PhotoGalleryActivity.IMAGE_WIDTH, PhotoGalleryActivity.IMAGE_WIDTH, false);
			        break;
		    	}
		    }
	    } finally {
		    // Both streams are closed even when copying or decoding throws.
		    zis.close();
		    fis.close();
	    }
	    return buffer;
    }
    
    // Rebuilds the zip with a generated thumbnail for videos saved without one
    public void addThumbToZip(Context caller){
    	File cacheDirectory = caller.getExternalCacheDir();
    	File zipfile = new File(getPath());
    	try {
			// Unzips everything to the cache dir; the returned names feed both the thumbnail
			// search and the rebuilt archive.
			String[] files = ZipUtil.unzipTo(zipfile, cacheDirectory, true);
			File[] newFiles = new File[files.length + 1];
			Bitmap thumb = null;
			for(String file : files){
				if(!isVideoFile(file)) continue;
				// Each video entry overwrites thumb, so the last one decides the result, null
				// included.
				thumb = ThumbnailUtils.createVideoThumbnail(new File(cacheDirectory, file).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
			}
			// Without a thumbnail the zip is left untouched.
			if(thumb == null) return;
			for (int i = 0; i < files.length;i++){
				// Slot 0 is kept for thumb.jpg so the new image is listed ahead of the extracted
				// entries.
				newFiles[i + 1] = new File(cacheDirectory, files[i]);
			}
			File saveLoc = new File(cacheDirectory, "thumb.jpg");
            if (saveLoc.exists())
            {
            	saveLoc.delete();
            }
            FileOutputStream fos = new FileOutputStream(saveLoc);
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            newFiles[0] = saveLoc;
            ZipUtil.zipTo(zipfile, newFiles, true);
		} catch (Exception e) {
			// Any failure is logged and swallowed, so generateBitmap just reads again and may
			// still get null.
			GeoCam.LogException(e, "Failed to convert old video");
		}
    }
    
    /**
     * Resolves name under dir and throws if its canonical path falls outside dir, e.g. for
     * "../x.jpg"; a null dir resolves against the working directory. The appended separator stops
     * a sibling such as cache2 from matching cache.
     */
    private static File entryFile(File dir, String name) throws IOException {
    	File f = new File(dir, name);
    	String base = (dir != null ? dir : new File("")).getCanonicalPath();
    	if (!base.endsWith(File.separator)) base += File.separator;
    	if (!f.getCanonicalPath().startsWith(base)) {
    		throw new IOException("Invalid zip entry: " + name);
    	}
    	return f;
    }
    
    /**
     * Any name not ending in .gad or .jpg, checked case-insensitively, counts as video; null does
     * not.
     */
    private boolean isVideoFile(String file){
    	if(file == null) return false;
    	if(file.toLowerCase().endsWith(".gad") || file.toLowerCase().endsWith(".jpg")){
    		return false;
    	}
    	return true;
    }
}
