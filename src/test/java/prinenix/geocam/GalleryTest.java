package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfDocument;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import mediastore.MediaStoreProvider;
import prinenix.geocam.georeport.GeoReport;
import prinenix.geocam.georeport.GeoReportEditor;
import prinenix.geocam.georeport.GeoReportPhotoItem;
import prinenix.geocam.georeport.ReportMapImageGrabber;
import prinenix.geocam.image.ImageViewActivity;
import prinenix.geocam.photo.GeoPhotoManager;
import prinenix.geocam.photo.PhotoGalleryActivity;
import staticmap.StaticMapServer;

/**
 * Native graphics make JPEG encoding, decoding and getPixel work on real pixels. DeviceCamera
 * makes captures produce files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class GalleryTest {
    GeoCam camera;
    File north, south;
    StaticMapServer maps;

    @Before
    public void twoPhotosAndAVideo() throws Exception {
        // Saved photos get media store rows through this provider, which the gallery and delete
        // code query.
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        // The static flag may still be set from another test.
        DeviceCamera.failing = false;
        camera = AppRule.start().get();
        Camera device = AppRule.openCamera(camera);
        PhotoTest.fix(camera, 45.8326, 6.8652, 4808);
        // aimed 3° above the horizon
        SensorsAndGpsTest.aim(camera, 0, 3);
        north = PhotoTest.shoot(camera, device);
        Thread.sleep(5);
        SensorsAndGpsTest.aim(camera, 180, 0);
        south = PhotoTest.shoot(camera, device);

        // a saved video: its HUD samples, thumbnail and recording
        File videos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoVideos");
        videos.mkdirs();
        // A video is a .gcm zip holding its HUD samples, a thumbnail and the recording. The
        // gallery lists it as its third item.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(videos, "walk.gcm")))) {
            zip.putNextEntry(new ZipEntry("geoVid.gad"));
            zip.write("90;0;0;6.8652;45.8326;4808;4;0;9.81;0".getBytes());
            zip.putNextEntry(new ZipEntry("thumb.jpg"));
            Bitmap thumb = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            thumb.eraseColor(Color.BLUE);
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, zip);
            zip.putNextEntry(new ZipEntry("geoVid.mp4"));
            zip.write(new byte[1024]);
        }
    }

    @After
    public void stopMaps() {
        if (maps != null) maps.stop();
    }

    private static GridView loaded(PhotoGalleryActivity gallery, int items) throws InterruptedException {
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // The gallery loads in the background. This polls up to 100 times 20 ms, about 2 s, for
        // the expected count.
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() != items); i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        assertEquals(items, grid.getAdapter().getCount());
        return grid;
    }

    private static View cell(GridView grid, int position) {
        // Builds a fresh cell view. Child 0 is the image, child 1 the selection checkbox.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void select(GridView grid, int position) {
        ((CheckBox) ((ViewGroup) cell(grid, position)).getChildAt(1)).setChecked(true);
    }

    private static PhotoGalleryActivity withBothPhotosSelected() throws InterruptedException {
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        // Three items: the two photos at positions 0 and 1, and the video.
        GridView grid = loaded(gallery, 3);
        select(grid, 0);
        select(grid, 1);
        return gallery;
    }

    @Test
    public void theGalleryListsPhotosAndVideosAndShowsAPhoto() throws Exception {
        PhotoGalleryActivity gallery = Robolectric.buildActivity(PhotoGalleryActivity.class).setup().get();
        GridView grid = loaded(gallery, 3);
        ((ViewGroup) cell(grid, 0)).getChildAt(0).performClick();
        Intent shown = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), shown.getComponent().getClassName());
        // Cell 0 is the north photo, the first one taken.
        assertEquals(north.getPath(), shown.getStringExtra("path"));
    }

    @Test
    public void shareOffersTheSelectedPhotosAndDeleteRemovesFileRowAndCell() throws Exception {
        PhotoGalleryActivity gallery = withBothPhotosSelected();
        gallery.findViewById(R.id.photosharetv).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // Photos are shared as file URIs.
        assertTrue(files.contains(Uri.fromFile(north)));

        // A new gallery, so the earlier selection is gone.
        ActivityController<PhotoGalleryActivity> again = Robolectric.buildActivity(PhotoGalleryActivity.class).setup();
        gallery = again.get();
        select(loaded(gallery, 3), 1);
        gallery.findViewById(R.id.photodeletetv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        loaded(gallery, 2);
        // Delete removes the file and its media store row, leaving only the north photo.
        assertFalse(south.exists());
        try (android.database.Cursor rows = GeoPhotoManager.queryGeoPhotos(gallery)) {
            assertEquals(1, rows.getCount());
        }

        // emptied, the gallery shows its message; a photo taken since shows on its next start
        GridView grid = gallery.findViewById(R.id.gallery_grid);
        // Select all, then delete what is left.
        gallery.findViewById(R.id.photoselecttv).performClick();
        gallery.findViewById(R.id.photodeletetv).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty gallery takes the grid out of its container to show its message.
        for (int i = 0; i < 100 && grid.getParent() != null; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        assertNull(grid.getParent());
        PhotoTest.shoot(camera, camera.getCameraView().getCamera());
        // Restarting reloads the list and puts the same grid back as the container's only child.
        again.stop().restart();
        for (int i = 0; i < 100 && grid.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        assertEquals(1, grid.getAdapter().getCount());
        ViewGroup container = gallery.findViewById(R.id.gallery_container);
        assertEquals(1, container.getChildCount());
        assertSame(grid, container.getChildAt(0));
    }

    /** Whether the report's map shows the view wedge at this point (wedge blue over the grey ground). */
    private static boolean wedgeAt(Bitmap map, double x, double y) {
        // x and y are fractions of the map's size. A blue channel above 130 counts as wedge, since
        // the grey ground stays below it.
        return Color.blue(map.getPixel((int) (map.getWidth() * x), (int) (map.getHeight() * y))) > 130;
    }

    @Test
    public void aReportOfTwoPhotosWritesThreePagesWithMapsFacingTheWayOfEachPhoto() throws Exception {
        PhotoGalleryActivity gallery = withBothPhotosSelected();
        gallery.findViewById(R.id.photoreporttv).performClick();
        // From the gallery the report opens the upgrade dialog, so the editor is started directly
        // below.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.checkitout) != null);

        // behind the upgrade panel
        maps = new StaticMapServer();
        // Maps come from a local server, stopped after each test.
        ReportMapImageGrabber.MAP_SERVER_URL = maps.url();
        ActivityController<GeoReportEditor> controller = Robolectric.buildActivity(GeoReportEditor.class, new Intent()
                .putExtra(GeoReportEditor.GEO_REPORT_KEY, new String[]{north.getPath(), south.getPath()})
                .putExtra(GeoReportEditor.REPORT_NAME_KEY, "Summit")).setup();
        GeoReportEditor editor = controller.get();
        ViewPager pager = editor.findViewById(R.id.viewpager);
        ImageView[] mapImages = {pager.getChildAt(0).findViewById(R.id.mapFrame), pager.getChildAt(1).findViewById(R.id.mapFrame)};
        // Waits up to about 2 s for both map images to show.
        for (int i = 0; i < 100 && (mapImages[0].getVisibility() != View.VISIBLE || mapImages[1].getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        Bitmap northMap = ((BitmapDrawable) mapImages[0].getDrawable()).getBitmap();
        Bitmap southMap = ((BitmapDrawable) mapImages[1].getDrawable()).getBitmap();
        // The north photo's wedge points up the map (y 0.2) and the south photo's down (y 0.8).
        assertTrue(wedgeAt(northMap, 0.5, 0.2));
        assertFalse(wedgeAt(northMap, 0.5, 0.8));
        assertTrue(wedgeAt(southMap, 0.5, 0.8));
        assertFalse(wedgeAt(southMap, 0.5, 0.2));

        // a comment typed without the keyboard's done key
        ((EditText) pager.getChildAt(0).findViewById(R.id.reportcomment)).setText("Cairn on the ridge");
        pager.setCurrentItem(1);
        AppRule.idle();
        pager.getChildAt(1).findViewById(R.id.reportsavebutton).performClick();
        File reports = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoReports");
        // Saving runs in the background. This waits up to about 4 s for the editor to finish.
        for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        File[] pdfs = reports.listFiles();
        assertEquals(1, pdfs.length);
        assertTrue(pdfs[0].getName().startsWith("Geocam_report_"));
        try (PDDocument pdf = Loader.loadPDF(pdfs[0])) {
            // Three pages for two photos.
            assertEquals(3, pdf.getNumberOfPages());
        }
        Intent open = shadowOf(editor).getNextStartedActivity();
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The PDF is handed to the viewer through the app's content provider, not as a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.calrevex.provider", view.getData().getAuthority());
        List<GeoReportPhotoItem> items = ReflectionHelpers.getField(editor, "reportItems");
        assertEquals("Cairn on the ridge", ReflectionHelpers.getField(items.get(0), "comment"));

        // the north photo's page gives its elevation as the HUD does: 3° above the horizon
        List<String> texts = pageTexts(north.getPath());
        int elevation = texts.indexOf(camera.getString(R.string.detailspitch));
        // after the label: the inclination label, then latitude, longitude, altitude, compass, elevation
        assertEquals(3, Double.parseDouble(texts.get(elevation + 6).replace("°", "")), 0.5);

        // a photo without direction and maker note still gets its page, those values N/A
        File other = new File(camera.getExternalCacheDir(), "other.jpg");
        try (FileOutputStream out = new FileOutputStream(other)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        texts = pageTexts(other.getPath());
        elevation = texts.indexOf(camera.getString(R.string.detailspitch));
        // Offsets 5 to 7 after the label are compass and elevation values and the value before
        // them, all N/A.
        assertEquals(List.of("N/A", "N/A", "N/A"), texts.subList(elevation + 5, elevation + 8));
    }

    /** The texts a photo's report page writes. */
    private static List<String> pageTexts(String photo) {
        List<String> texts = new ArrayList<>();
        // A canvas that records each string drawn instead of drawing it.
        Canvas page = new Canvas(Bitmap.createBitmap(GeoReport.PAGE_WIDTH, GeoReport.PAGE_HEIGHT, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        new GeoReportPhotoItem(photo).writeToDocument(new PdfDocument() {
            @Override
            public Page startPage(PageInfo info) {
                // Page has no public constructor, so it is built by reflection around the
                // recording canvas.
                return ReflectionHelpers.callConstructor(Page.class, ClassParameter.from(Canvas.class, page), ClassParameter.from(PageInfo.class, info));
            }
        });
        return texts;
    }
}
