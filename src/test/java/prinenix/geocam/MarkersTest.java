/*
 * Robolectric tests that drive the marker features through the drawer menu and its dialogs. They
 * add markers at the current fix and from typed coordinates in three formats, then list, sort,
 * delete, draw, map and export them as a KMZ. markerMenu opens a row of the marker menu, name
 * answers the name dialog that follows, and fromCoordinates fills in the coordinate dialog. saved
 * reads the KML back from disk, so the checks are made against what was written rather than what
 * is on screen. Each test starts a fresh activity with a media store provider in place, and takes
 * its location fixes from PhotoTest.fix.
 */
package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mediastore.MediaStoreProvider;
import prinenix.geocam.geomarker.CoordinateConversion;
import prinenix.geocam.geomarker.GeoMarker;
import prinenix.geocam.geomarker.KmlManager;
import prinenix.geocam.image.ImageViewActivity;
import prinenix.geocam.map.GMapsActivity;
import prinenix.geocam.map.MapOverlayView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class MarkersTest {
    /**
     * Kept so a test can pause and resume this same activity, as the map test does before it opens
     * the marker list.
     */
    ActivityController<com.calrevex.GeoCam> controller;
    GeoCam activity;

    @Before
    public void start() {
        // Registered before the app starts so that saving photos and querying the gallery resolve
        // against MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        controller = AppRule.start();
        activity = controller.get();
    }

    /**
     * The tests use the rows as follows: 0 adds a marker at the current fix, 1 opens the
     * coordinate dialog, 2 opens the marker list, and 3 deletes every marker after a confirmation.
     */
    private void markerMenu(int row) {
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_markers), R.id.markerMenu, row);
        // Idling lets the dialog that the row opens be shown before ShadowDialog.getLatestDialog
        // looks for it.
        AppRule.idle();
    }

    /**
     * Types the name into the latest dialog and presses OK. It returns that dialog so a caller can
     * check that it stayed open when the name was refused.
     */
    private static Dialog name(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.markername)).setText(name);
        dialog.findViewById(R.id.okbutt).performClick();
        AppRule.idle();
        return dialog;
    }

    /**
     * mode is the id of a radio button, and fields are given in the order of the chosen group's
     * input ids.
     */
    private void fromCoordinates(int mode, String... fields) {
        markerMenu(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(mode)).setChecked(true);
        // The three groups are decimal latitude and longitude, then degrees, minutes and seconds
        // for latitude followed by longitude, then the single MGRS field.
        int[][] inputs = {{R.id.decilat, R.id.decilon}, {R.id.setlatdeg, R.id.setlatmin, R.id.setlatsec, R.id.setlondeg, R.id.setlonmin, R.id.setlonsec}, {R.id.mgrsinput}};
        // Any mode other than the decimal or sexagesimal button falls through to the MGRS group.
        int[] ids = inputs[mode == R.id.decbutton ? 0 : mode == R.id.sexbutton ? 1 : 2];
        // fields needs at least as many entries as the group has ids, for example six for
        // sexbutton. Fewer throws ArrayIndexOutOfBoundsException, and extra entries are ignored.
        for (int i = 0; i < ids.length; i++) ((EditText) dialog.findViewById(ids[i])).setText(fields[i]);
        dialog.findViewById(R.id.addcoordokbutton).performClick();
        AppRule.idle();
    }

    /**
     * A new KmlManager reads the file, so the result shows what was stored, not the app's
     * in-memory list.
     */
    private List<GeoMarker> saved() {
        KmlManager kml = new KmlManager();
        kml.readFromKml(activity);
        return kml.getMarkers();
    }

    /**
     * Starts at child 1 because child 0 of the table is the header row, which is why five markers
     * give six children.
     */
    private static List<String> column(TableLayout table, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 1; i < table.getChildCount(); i++) texts.add(((TextView) table.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    @Test
    public void markersAddedHereAndFromCoordinatesAreListedSortedAndKept() throws Exception {
        // a marker kept from an earlier start, added in the evening
        Files.write(new File(activity.getExternalCacheDir(), KmlManager.KML_FILE_NAME).toPath(),
                "<name>Camp</name>\n<date>12-Dec-2026 19:59:26</date>\n<coordinates>45.1,7.0,900</coordinates>\n".getBytes());
        // A second start reads the planted file, so Camp is loaded alongside the markers added
        // below.
        activity = AppRule.start().get();
        PhotoTest.fix(activity, 45.0, 7.0, 1000);
        markerMenu(0);
        name("Hut");
        markerMenu(0);
        // The name is matched regardless of case, so "HUT" is refused with a toast and the dialog
        // stays open.
        Dialog refused = name("HUT");
        assertEquals(activity.getString(R.string.nametaken), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());
        refused.findViewById(R.id.cxlbutt).performClick();
        // Moving 0.001° north, about 111 m, gives Col its own position.
        PhotoTest.fix(activity, 45.001, 7.0, 1000);
        markerMenu(0);
        name("Col");
        // 45°1'30" is 45.025 and 6°36'0" is 6.6, which the Peak checks below expect exactly.
        fromCoordinates(R.id.sexbutton, "45", "1", "30", "6", "36", "0");
        name("Peak");
        // The MGRS text comes from the app's own converter for 45.01, 7.01, so Lake tests the
        // round trip.
        fromCoordinates(R.id.mgrsbutton, new CoordinateConversion().latLon2MGRUTM(45.01, 7.01));
        name("Lake");

        markerMenu(2);
        Dialog list = ShadowDialog.getLatestDialog();
        TableLayout table = list.findViewById(R.id.markerListTable);
        assertEquals(6, table.getChildCount());
        // Sorted by distance from the fix at 45.001, 7.0: Col is about 0 m away, Hut 111 m, Lake
        // about 1.3 km, Camp about 11 km and Peak about 31.6 km, since 0.4° of longitude is about
        // 31.5 km at 45°.
        list.findViewById(R.id.markerlistdist).performClick();
        assertEquals(List.of("Col", "Hut", "Lake", "Camp", "Peak"), column(table, R.id.markername));
        // Peak is last in the sorted list, and its longitude is shown back in degrees, minutes and
        // seconds.
        assertEquals("6°36'0\"E", column(table, R.id.markerlon).get(4));

        // After yet another start, saved must still find all five markers.
        AppRule.start();
        List<GeoMarker> kept = saved();
        assertEquals(5, kept.size());
        for (GeoMarker m : kept) {
            if (m.getName().equals("Camp")) {
                // The calendar is built in the default time zone, so the stored date has to be
                // read back as local time.
                assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 19, 59, 26).getTime(), m.getDateAdded());
            } else if (m.getName().equals("Peak")) {
                assertEquals(45.025, m.getY(), 1e-9);
                assertEquals(6.6, m.getX(), 1e-9);
            } else if (m.getName().equals("Lake")) {
                // MGRS keeps a limited precision, so a tolerance of 2e-5°, about 2 m, is allowed.
                assertEquals(45.01, m.getY(), 2e-5);
                assertEquals(7.01, m.getX(), 2e-5);
            }
        }
    }

    @Test
    public void aMarkerNeedsAReadyAccurateFixAndValidCoordinates() {
        // under one degree the sign of the zero tells the hemisphere
        fromCoordinates(R.id.sexbutton, "0", "30", "0", "-0", "15", "0");
        // "-0" degrees with 15 minutes gives -0.25, while 30 minutes north gives the 0.5 checked
        // next.
        name("Equator");
        assertEquals(0.5, saved().get(0).getY(), 1e-9);
        assertEquals(-0.25, saved().get(0).getX(), 1e-9);

        // No fix has arrived yet, so adding a marker here is refused. The coordinate marker above
        // needed no fix.
        markerMenu(0);
        assertEquals(activity.getString(R.string.gpsnotready), ShadowToast.getTextOfLatestToast());
        PhotoTest.fix(activity, 45.0, 7.0, 1000);
        // The third argument is the accuracy. Reporting 25 m makes the fix too coarse for adding a
        // marker here.
        activity.getOverlayView().setGps(45.0, 7.0, 25, 0);
        markerMenu(0);
        assertEquals(activity.getString(R.string.gpcaccpb), ShadowToast.getTextOfLatestToast());
        // Malformed MGRS text is rejected.
        fromCoordinates(R.id.mgrsbutton, "32T QQ 1");
        assertEquals(activity.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        // A latitude of 95 is out of range and rejected.
        fromCoordinates(R.id.decbutton, "95", "7");
        assertEquals(activity.getString(R.string.invalid), ShadowToast.getTextOfLatestToast());
        // Only Equator was kept, and every refusal above left the file unchanged.
        assertEquals(1, saved().size());
    }

    /**
     * Draws the marker view onto an 800×480 bitmap and counts the pixels that are exactly the
     * orange used for markers.
     */
    private int placemarkPixels() {
        Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        activity.getOverlayView().getMarkerView().doDraw(new Canvas(screen));
        int count = 0;
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 800; x++)
                if (screen.getPixel(x, y) == Color.rgb(255, 140, 0)) count++;
        return count;
    }

    @Test
    public void aMarkerAheadIsDrawnOnTheCameraViewAndOneBehindIsNot() {
        PhotoTest.fix(activity, 45.0, 7.0, 1000);
        // The device is aimed due east before the markers are placed.
        SensorsAndGpsTest.aimEast(activity, 0);
        // 0.003° of longitude is about 236 m west of the fix, so the marker is behind the device.
        fromCoordinates(R.id.decbutton, "45.0", "6.997");
        name("Behind");
        // A pause and resume comes before each count, so the drawing reflects the markers as they
        // stand after the add.
        activity.onPause();
        activity.onResume();
        assertEquals(0, placemarkPixels());
        fromCoordinates(R.id.decbutton, "45.0", "7.003");
        name("Ahead");
        activity.onPause();
        activity.onResume();
        // 0.003° east is straight ahead, and more than 50 orange pixels count as a drawn
        // placemark.
        assertTrue(placemarkPixels() > 50);
    }

    @Test
    public void oneMarkerIsDeletedByALongPressThenAllAfterAsking() {
        PhotoTest.fix(activity, 45.0, 7.0, 1000);
        // Hut is 0.001° north of the fix and Col 0.002° north, about 111 m and 222 m.
        fromCoordinates(R.id.decbutton, "45.001", "7.0");
        name("Hut");
        fromCoordinates(R.id.decbutton, "45.002", "7.0");
        name("Col");
        markerMenu(2);
        TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.markerListTable);
        // A long press on the first data row asks for confirmation, and the positive button
        // deletes that row.
        table.getChildAt(1).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        // Only the header and one marker row are left.
        assertEquals(2, table.getChildCount());
        // the one left still shows how far it is
        assertEquals("111m", column(table, R.id.markerdistance).get(0));
        assertEquals(1, saved().size());

        // Row 3 deletes all markers once its confirmation is accepted.
        markerMenu(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals(0, saved().size());
    }

    /** A photo taken at (45.0, 7.0) and a marker "Hut" added at the given coordinates. */
    private void aPhotoHereAndAMarkerAt(String latitude, String longitude) {
        Camera camera = AppRule.openCamera(activity);
        PhotoTest.fix(activity, 45.0, 7.0, 1000);
        // shoot returns null when no new file appears, so this proves a photo was saved before the
        // marker is added.
        assertNotNull(PhotoTest.shoot(activity, camera));
        fromCoordinates(R.id.decbutton, latitude, longitude);
        name("Hut");
    }

    /**
     * Renders the whole view into a bitmap of its own size. The point must lie inside the view, or
     * getPixel throws.
     */
    private static int pixelAt(View view, Point point) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(point.x, point.y);
    }

    @Test
    public void theMapShowsMarkersAndPhotosAndALongPressAddsAMarker() throws Exception {
        aPhotoHereAndAMarkerAt("45.01", "7.0");
        // Row 0 of the maps menu starts GMapsActivity, and the test checks this through the
        // started intent.
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_maps), R.id.mapsMenu, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(GMapsActivity.class.getName(), open.getComponent().getClassName());

        // Built from the same intent, so the map activity gets whatever extras the app put on it.
        GMapsActivity maps = Robolectric.buildActivity(GMapsActivity.class, open).setup().get();
        MapFragment fragment = (MapFragment) maps.getFragmentManager().findFragmentById(R.id.geocammap);
        // A one-element array holds the map, because a lambda cannot assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        // The map is delivered asynchronously. Up to 50 rounds of a 20 ms sleep and an idle, about
        // one second, give it time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        View view = fragment.getView();
        int orange = Color.rgb(255, 140, 0);
        Point hut = map[0].getProjection().toScreenLocation(new LatLng(45.01, 7.0));
        Point photo = map[0].getProjection().toScreenLocation(new LatLng(45.0, 7.0));
        // Both the marker and the photo are drawn in the same orange.
        assertEquals(orange, pixelAt(view, hut));
        assertEquals(orange, pixelAt(view, photo));

        // the first range ring around the position is as far out as its label says
        List<Float> radii = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The overlay is read from the activity's private userOverlay field.
        MapOverlayView overlay = ReflectionHelpers.getField(maps, "userOverlay");
        // the overlay takes the map's camera as it stands now
        overlay.initialize(maps, map[0]);
        // This canvas records circle radii and text instead of drawing them. The test treats the
        // first circle and the first text as the innermost ring and its label.
        overlay.doDraw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                radii.add(radius);
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // The point lies one radius straight above the photo's spot, due north of the position at
        // 45.0, 7.0.
        Point ring = new Point(photo.x, photo.y - Math.round(radii.get(0)));
        // The pixel radius is turned back into ground metres through the map's projection.
        double metres = SphericalUtil.computeDistanceBetween(new LatLng(45.0, 7.0), map[0].getProjection().fromScreenLocation(ring));
        // The label minus its "m" is parsed, so "100m" gives 100, and the distance must match it
        // within 2%.
        assertEquals(Double.parseDouble(labels.get(0).replace("m", "")), metres, metres * 0.02);

        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the photo's spot make a tap, which opens the image
        // viewer.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, photo.x, photo.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, photo.x, photo.y, 0));
        assertEquals(ImageViewActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());

        // 60 px below the photo is an empty spot, where the new marker goes.
        Point spring = new Point(photo.x, photo.y + 60);
        now = SystemClock.uptimeMillis();
        // Only a down event is sent, and idling the looper for a second lets it count as a long
        // press, which asks for a marker name.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, spring.x, spring.y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        name("Spring");
        assertEquals(orange, pixelAt(view, spring));

        // The main activity is paused and resumed before its list is opened, so the list includes
        // the marker added in the map activity.
        controller.pause().resume();
        markerMenu(2);
        TableLayout table = ShadowDialog.getLatestDialog().findViewById(R.id.markerListTable);
        assertTrue(column(table, R.id.markername).contains("Spring"));
    }

    @Test
    public void theMapAsksOnceWhenOnlyApproximateLocationIsGranted() throws Exception {
        // Only coarse location is granted, so the map has to ask for fine location.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        GMapsActivity maps = Robolectric.buildActivity(GMapsActivity.class).setup().get();
        // The request happens asynchronously, so the test polls for up to about one second until a
        // permission has been requested.
        for (int i = 0; i < 50 && shadowOf(maps).getLastRequestedPermission() == null; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        Object asked = shadowOf(maps).getLastRequestedPermission();
        assertNotNull(asked);
        // This answers as if the user kept coarse and refused fine location.
        maps.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The same request object is still the latest, so the refusal did not make the map ask
        // again.
        assertSame(asked, shadowOf(maps).getLastRequestedPermission());
    }

    @Test
    public void theKmzHoldsTheMarkersAndPhotosAtLongitudeLatitude() throws Exception {
        aPhotoHereAndAMarkerAt("45.01", "7.02");
        // Row 1 of the maps menu shows the upgrade panel, identified by its checkitout view,
        // instead of exporting.
        DrawerTest.tap(DrawerTest.open(activity, R.string.menu_maps), R.id.mapsMenu, 1);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.checkitout));

        // behind the upgrade panel
        KmlManager kml = new KmlManager();
        kml.readFromKml(activity);
        // exportToKmz opens the export dialog, whose start button is pressed next.
        kml.exportToKmz(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.startExportButton).performClick();
        Intent open = null;
        // The export runs asynchronously. The test polls up to 100 times 20 ms for the activity it
        // starts.
        for (int i = 0; i < 100 && (open = shadowOf(activity).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        // The started intent wraps the view intent under EXTRA_INTENT, and that view intent points
        // at the app's file provider.
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.calrevex.provider", view.getData().getAuthority());
        // The Downloads folder must hold exactly this one archive.
        File[] kmz = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, kmz.length);
        assertTrue(kmz[0].getName().startsWith("GeoCam_KMZ"));
        try (ZipFile zip = new ZipFile(kmz[0])) {
            assertNotNull(zip.getEntry("photo0.jpg"));
            String doc = new String(zip.getInputStream(zip.getEntry("GeoCam.kml")).readAllBytes());
            // KML gives longitude before latitude. The marker's coordinates are followed by an
            // altitude, while the photo's end right after the latitude.
            assertTrue(doc, doc.contains("<coordinates>7.02,45.01,"));
            assertTrue(doc, doc.contains("<coordinates>7.0,45.0</coordinates>"));
        }
    }
}
