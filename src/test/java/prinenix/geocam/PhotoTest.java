package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import mediastore.MediaStoreProvider;
import prinenix.geocam.photo.ExifManager;
import prinenix.geocam.photo.GeoPhotoManager;
import prinenix.geocam.util.EventHandler;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class PhotoTest {
    GeoCam activity;
    Camera camera;

    @Before
    public void startWithACamera() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        DeviceCamera.failing = false;
        activity = AppRule.start().get();
        camera = AppRule.openCamera(activity);
    }

    /** The shutter, as the user presses it, through autofocus to the saved photo. */
    static File shoot(GeoCam activity, Camera camera) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoCam");
        int before = dir.exists() ? dir.listFiles().length : 0;
        EventHandler.lastAddMillis = 0;
        activity.findViewById(R.id.shutter).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AppRule.idle();
        File[] files = dir.exists() ? dir.listFiles() : new File[0];
        if (files.length == before) return null;
        File newest = files[0];
        for (File f : files) if (f.lastModified() >= newest.lastModified() && f.getName().compareTo(newest.getName()) > 0) newest = f;
        return newest;
    }

    static void fix(GeoCam activity, double lat, double lon, double alt) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        fix.setAccuracy(4);
        fix.setSpeed(1.5f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppRule.idle();
    }

    static int pixelsOtherThan(Bitmap picture, int color, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (Math.abs(((picture.getPixel(x, y) >> 8) & 0xff) - ((color >> 8) & 0xff)) > 12) count++;
        return count;
    }

    @Test
    public void aShotSavesTheHudExifAndAGalleryRow() {
        fix(activity, -33.8568, 151.2153, 12);
        SensorsAndGpsTest.aimEast(activity, 20);
        File photo = shoot(activity, camera);
        assertNotNull(photo);

        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(1280, picture.getWidth());
        assertEquals(960, picture.getHeight());
        assertTrue(pixelsOtherThan(picture, DeviceCamera.SCENE, 0, 0, 1280, 960) > 5000);

        Map<String, String> exif = ExifManager.readFromFile(photo.getPath());
        assertEquals(-33.8568, ExifManager.getLatitude(exif), 1e-5);
        assertEquals(151.2153, ExifManager.getLongitude(exif), 1e-5);
        assertEquals(12, Double.parseDouble(exif.get(ExifManager.GPSAltitude)), 1e-3);

        Cursor row = GeoPhotoManager.queryGeoPhotos(activity);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(photo.getPath(), row.getString(row.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
        String[] angles = row.getString(row.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION)).split(":");
        assertEquals(90, Double.parseDouble(angles[1]), 1);
        assertEquals(-20, Double.parseDouble(angles[2]), 1);
        assertEquals(12, Double.parseDouble(angles[4]), 1e-3);
        row.close();

        assertTrue(GeoCam.doUpdateUi);
        SensorsAndGpsTest.aimEast(activity, 0);
        assertEquals(0, activity.getElevation(), 1);
    }
}
