/*
 * Robolectric tests for taking photos through a shadowed camera. shoot presses the shutter,
 * reports a successful autofocus to the camera, and returns the newest file in DCIM/GeoCam, or
 * null if none was added. fix feeds a simulated GPS fix; other test classes reuse both helpers.
 * The tests check the HUD drawn into the picture, the EXIF position and the gallery row,
 * watermarks, picture size, quality and flash, and what happens when the camera is busy or fails.
 */
package prinenix.geocam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mediastore.MediaStoreProvider;
import prinenix.geocam.camera.CameraView;
import prinenix.geocam.photo.CustomWatermarkText;
import prinenix.geocam.photo.ExifManager;
import prinenix.geocam.photo.GeoPhotoManager;
import prinenix.geocam.photo.PictureProcessor;
import prinenix.geocam.util.BitmapUtils;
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
        // failing is a static field on the camera shadow, so it is reset before each test, and one
        // test turns it on.
        DeviceCamera.failing = false;
        activity = AppRule.start().get();
        camera = AppRule.openCamera(activity);
    }

    /** The shutter, as the user presses it, through autofocus to the saved photo. */
    static File shoot(GeoCam activity, Camera camera) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoCam");
        // Files are counted before the shot, so an unchanged count means nothing was saved.
        int before = dir.exists() ? dir.listFiles().length : 0;
        // Set to 0 before the shutter press, as every shutter press in these tests does.
        EventHandler.lastAddMillis = 0;
        activity.findViewById(R.id.shutter).performClick();
        // A successful autofocus leads to the capture, and idling lets the picture be processed
        // and written.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AppRule.idle();
        File[] files = dir.exists() ? dir.listFiles() : new File[0];
        if (files.length == before) return null;
        File newest = files[0];
        // A file replaces the pick only when it is at least as recent and sorts after it by name.
        for (File f : files) if (f.lastModified() >= newest.lastModified() && f.getName().compareTo(newest.getName()) > 0) newest = f;
        return newest;
    }

    static void fix(GeoCam activity, double lat, double lon, double alt) {
        // the app asks for a fix a second at most
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAltitude(alt);
        // An accuracy of 4 m passes the accuracy check that a 25 m fix fails in the marker tests.
        fix.setAccuracy(4);
        fix.setSpeed(1.5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The location manager shadow delivers the fix to the app's listeners, and idling lets
        // them handle it.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppRule.idle();
    }

    /**
     * Compares only the green channel, bits 8 to 15. For example, 120 against 100 differs by 20
     * and is counted, because the tolerance is 12.
     */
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
        // The device is aimed east, with 20 passed as the second argument.
        SensorsAndGpsTest.aimEast(activity, 20);
        File photo = shoot(activity, camera);
        assertNotNull(photo);

        Bitmap picture = BitmapFactory.decodeFile(photo.getPath());
        // 1280×960 is the size produced without a picture-size choice.
        assertEquals(1280, picture.getWidth());
        assertEquals(960, picture.getHeight());
        // More than 5000 pixels differ from the plain scene, which shows the HUD was drawn into
        // the photo.
        assertTrue(pixelsOtherThan(picture, DeviceCamera.SCENE, 0, 0, 1280, 960) > 5000);

        Map<String, String> exif = ExifManager.readFromFile(photo.getPath());
        assertEquals(-33.8568, ExifManager.getLatitude(exif), 1e-5);
        assertEquals(151.2153, ExifManager.getLongitude(exif), 1e-5);
        assertEquals(12, Double.parseDouble(exif.get(ExifManager.GPSAltitude)), 1e-3);

        Cursor row = GeoPhotoManager.queryGeoPhotos(activity);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(photo.getPath(), row.getString(row.getColumnIndex(MediaStore.Images.ImageColumns.DATA)));
        // The description holds colon-separated fields: index 1 is the heading, 2 the pitch, and 4
        // the altitude.
        String[] angles = row.getString(row.getColumnIndex(MediaStore.Images.ImageColumns.DESCRIPTION)).split(":");
        // east, to true north (checked): Sydney's declination of about +12.9° added
        assertEquals(102.9, Double.parseDouble(angles[1]), 1);
        assertEquals(-20, Double.parseDouble(angles[2]), 1);
        assertEquals(12, Double.parseDouble(angles[4]), 1e-3);
        row.close();

        // UI updates run again once the shot is done, and the sensors drive the elevation as
        // usual.
        assertTrue(GeoCam.doUpdateUi);
        SensorsAndGpsTest.aimEast(activity, 0);
        assertEquals(0, activity.getElevation(), 1);
    }

    /**
     * Counts strong red pixels: red above 200, with green and blue both under 60.
     */
    static int redPixels(Bitmap picture, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++) {
                int c = picture.getPixel(x, y);
                if (Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60) count++;
            }
        return count;
    }

    @Test
    public void watermarksShowAtTheirCornersAndScaleUntilUnchecked() throws Exception {
        // A 100×100 solid red PNG serves as the picture for the watermark.
        File red = new File(activity.getExternalCacheDir(), "logo.png");
        Bitmap logo = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(red)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The PNG is inserted into the media store so the pick can return a content URI for it.
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, red.getPath());
        Uri picked = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

        View pane = DrawerTest.open(activity, R.string.menu_watermark);
        // Row 0 turns on the text watermark and asks for its text.
        DrawerTest.toggle(pane, R.id.sethudmenu, 0);
        AlertDialog textDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) textDialog.findViewById(R.id.watermarkname)).setText("SURVEY 7");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Row 2 turns on the picture watermark by starting an ACTION_PICK activity, whose result
        // is delivered by hand.
        DrawerTest.toggle(pane, R.id.sethudmenu, 2);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Option 1 of row 3 is the scale, which the check below takes to be half.
        DrawerTest.choose(pane, R.id.sethudmenu, 3, 1);

        // the next start brings them back
        activity = AppRule.start().get();
        camera = AppRule.openCamera(activity);
        Bitmap marked = BitmapFactory.decodeFile(shoot(activity, camera).getPath());
        // The top-left 256×192 box holds the text watermark.
        assertTrue(pixelsOtherThan(marked, DeviceCamera.SCENE, 0, 0, 256, 192) > 300);
        // the picture at half scale: 85% of the corner box's height, halved
        assertEquals(Math.pow(0.85 * 192 / 2, 2), redPixels(marked, 1024, 0, 1280, 192), 1000);
        // with its file gone the picture watermark draws the placeholder, shot after shot
        new File(activity.getExternalCacheDir(), "watermarkpic.png").delete();
        assertNotNull(shoot(activity, camera));
        assertNotNull(shoot(activity, camera));

        pane = DrawerTest.open(activity, R.string.menu_watermark);
        DrawerTest.toggle(pane, R.id.sethudmenu, 0);
        // Rows 0 and 2 are toggled again to turn both watermarks off, and the corners then match
        // the plain scene.
        DrawerTest.toggle(pane, R.id.sethudmenu, 2);
        Bitmap plain = BitmapFactory.decodeFile(shoot(activity, camera).getPath());
        assertEquals(0, pixelsOtherThan(plain, DeviceCamera.SCENE, 0, 0, 256, 192));
        assertEquals(0, redPixels(plain, 1024, 0, 1280, 192));
    }

    @Test
    public void aTextWatermarkWithItsOwnLineAsksForItAtTheShot() {
        // The true flag asks for a line of text at the time of the shot, and the watermark sits at
        // the top left.
        PictureProcessor.setCustomWatermarkText(new CustomWatermarkText("SURVEY", true, CustomWatermarkText.TOP_LEFT));
        EventHandler.lastAddMillis = 0;
        activity.findViewById(R.id.shutter).performClick();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText line = (EditText) shadowOf(ask).getView();
        line.setText("a line longer than the watermark allows");
        // The field caps whatever is typed at MAX_TEXT_LENGTH.
        assertEquals(CustomWatermarkText.MAX_TEXT_LENGTH, line.getText().length());
        // UI updates stay off while the dialog waits for the line.
        assertFalse(GeoCam.doUpdateUi);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertTrue(GeoCam.doUpdateUi);
        // Confirming the line completes the shot, and one gallery row is added.
        assertEquals(1, GeoPhotoManager.queryGeoPhotos(activity).getCount());
    }

    @Test
    public void pictureSizeQualityAndFlashReachTheCameraAndTheFile() {
        // Picture size row 2, flash row 2 and quality row 0, so the shot is checked with the flash
        // on at 800×600.
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_picsize), R.id.picSize, 2);
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_flash), R.id.picSize, 2);
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_picquality), R.id.picSize, 0);
        File best = shoot(activity, camera);
        assertEquals("on", DeviceCamera.flashAtShot);
        assertArrayEquals(new int[]{800, 600}, BitmapUtils.getBitmapDimensions(best.getPath()));

        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_flash), R.id.picSize, 0);
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_picquality), R.id.picSize, 3);
        File small = shoot(activity, camera);
        assertEquals("off", DeviceCamera.flashAtShot);
        // At quality row 3 the file is over 20% smaller than at row 0.
        assertTrue(small.length() < best.length() * 0.8);
    }

    @Test
    public void aBusyCameraOrAFailedCaptureSavesNothing() {
        // With the surface destroyed there is no open camera, so the shutter is refused with a
        // toast.
        activity.getCameraView().surfaceDestroyed(activity.getCameraView().getHolder());
        EventHandler.lastAddMillis = 0;
        activity.findViewById(R.id.shutter).performClick();
        assertEquals(activity.getString(R.string.cameraprocess), ShadowToast.getTextOfLatestToast());

        camera = AppRule.openCamera(activity);
        // A failed capture saves no file, and the shutter icon and UI updates are restored.
        DeviceCamera.failing = true;
        assertNull(shoot(activity, camera));
        assertEquals(activity.getString(R.string.cameraunkerror), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.cam_classik, shadowOf(((ImageView) activity.findViewById(R.id.shutter)).getDrawable()).getCreatedFromResId());
        assertTrue(GeoCam.doUpdateUi);

        // a camera that opens but cannot be set up is let go again
        CameraView view = activity.getCameraView();
        view.surfaceDestroyed(view.getHolder());
        // The horizontal view angle is set to a non-number on a camera opened here and then
        // released, before the view opens the camera again.
        Camera device = Camera.open();
        Camera.Parameters params = device.getParameters();
        params.set("horizontal-view-angle", "unknown");
        device.setParameters(params);
        device.release();
        view.surfaceCreated(view.getHolder());
        // The view reports the camera as unavailable, holds no camera, and leaves INUSE false.
        assertEquals(activity.getString(R.string.cameraUnavailable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(view.getCamera());
        assertFalse(CameraView.INUSE);
    }
}
