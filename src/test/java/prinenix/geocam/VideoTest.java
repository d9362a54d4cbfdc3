/*
 * Exercises video mode on a shadowed device camera: recording, saving to a .gcm zip, name clashes
 * and playback. A recording is simulated. The first takeVideo starts it, and deviceRecords
 * supplies the recorder's file and its metadata. Advancing the main looper lets the HUD be
 * sampled, and a second takeVideo stops the recording and shows the save dialog. The archive is
 * packed on a worker thread, so save polls until the zip is whole. For playback, the sample times
 * are rewritten and the player's VideoView is driven by hand.
 */
package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.video.GeoVideoPlaybackActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class VideoTest {
    /**
     * DCIM/GeoVideos, where saved archives land; the name-clash test counts the files in it.
     */
    File geoVideos;
    GeoCam activity;
    /**
     * Opened before each test; the tests check that it is locked again after a refused or finished
     * recording.
     */
    Camera camera;

    @Before
    public void startWithACamera() {
        // A QUALITY_HIGH profile for camera 0: 1920x1080 at 30 fps and 12 Mbit/s video, plus 96
        // kbit/s stereo audio at 48 kHz.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(10, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1920, 1080, 3, 96000, 48000, 2));
        activity = AppRule.start().get();
        camera = AppRule.openCamera(activity);
        geoVideos = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "GeoVideos");
    }

    /** What the device's recorder and media framework give: the file, and a frame to thumbnail. */
    private File deviceRecords() throws IOException {
        // These 4096 bytes are what the archive's geoVid.mp4 entry is later checked against.
        File video = new File(activity.getExternalCacheDir(), "geoVid.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // The duration is 1000 ms, while addFrame takes microseconds, so 500000 is the 500 ms
        // midpoint.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // the frame the thumbnail is taken from: half way through
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, frame);
        return video;
    }

    /** Records about one second of HUD, then stops; returns the save dialog. */
    private Dialog record(double elevation) throws IOException {
        // The fix and the aim are set before recording starts, so the first sample already carries
        // position and heading.
        PhotoTest.fix(activity, 46.5197, 6.6323, 495);
        SensorsAndGpsTest.aimEast(activity, elevation);
        activity.getCameraManager().takeVideo(activity);
        deviceRecords();
        // One simulated second of main-looper time lets the timed HUD sampling run; the saved
        // samples are expected to number at least five.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        activity.getCameraManager().takeVideo(activity);
        AppRule.idle();
        return ShadowDialog.getLatestDialog();
    }

    private File save(Dialog saveDialog, String name) throws InterruptedException {
        ((EditText) saveDialog.findViewById(R.id.vidNameField)).setText(name);
        saveDialog.findViewById(R.id.saveVidButton).performClick();
        // The archive is named by what was typed, plus .gcm, inside geoVideos.
        File gcm = new File(geoVideos, name + ".gcm");
        // the file is packed on a worker thread; its zip directory is written last
        for (int i = 0; i < 100 && !packed(gcm); i++) Thread.sleep(50);
        // Runs whatever was queued on the main looper during packing before the caller inspects
        // files.
        AppRule.idle();
        return gcm;
    }

    /**
     * A zip whose directory is not written yet fails to open, which counts as not packed. A
     * complete archive lists exactly three entries.
     */
    private static boolean packed(File gcm) {
        try (ZipFile zip = new ZipFile(gcm)) {
            return zip.size() == 3;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void theFreeVideoShutterShowsTheUpgradePanelAndRecordsNothing() throws Exception {
        View videoSwitch = activity.findViewById(R.id.videoswitch);
        long now = SystemClock.uptimeMillis();
        // A down and then an up touch 50 ms later flip the switch. The mode change is polled up to
        // 40 times, 50 ms apart, about 2 s in all.
        videoSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        videoSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        for (int i = 0; i < 40 && !CameraManager.VID_MODE; i++) {
            Thread.sleep(50);
            AppRule.idle();
        }
        assertTrue(CameraManager.VID_MODE);

        EventHandler.lastAddMillis = 0;
        activity.findViewById(R.id.shutter).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        // the panel's words fit video too
        assertTrue(StartTest.hasText(panel.getWindow().getDecorView(), R.string.upgradepro));
        // A locked camera and no cached geoVid.mp4 together show that nothing was recorded.
        assertTrue(shadowOf(camera).isLocked());
        assertFalse(new File(activity.getExternalCacheDir(), "geoVid.mp4").exists());
    }

    @Test
    public void aRecordingIsSavedWithItsHudSamplesThumbnailAndVideo() throws Exception {
        File gcm = save(record(20), "ridge");
        assertTrue(shadowOf(camera).isLocked());
        try (ZipFile zip = new ZipFile(gcm)) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(e -> names.add(e.getName()));
            // The entries are in a fixed order: HUD samples, then thumbnail, then video.
            assertEquals(List.of("geoVid.gad", "thumb.jpg", "geoVid.mp4"), names);
            String samples = new String(zip.getInputStream(zip.getEntry("geoVid.gad")).readAllBytes());
            // Samples are split on ";;" and fields on ";". Field 0 is the heading, 1 the elevation
            // (20° up reads -20), 3 the longitude, 4 the latitude and 5 the altitude.
            String[] all = samples.split(";;");
            assertTrue(all.length >= 5);
            String[] first = all[0].split(";");
            assertEquals(10, first.length);
            // east, to true north (checked): Lausanne's declination of about +3.4° added
            assertEquals(93.4, Double.parseDouble(first[0]), 1);
            assertEquals(-20, Double.parseDouble(first[1]), 1);
            assertEquals(6.6323, Double.parseDouble(first[3]), 1e-6);
            assertEquals(46.5197, Double.parseDouble(first[4]), 1e-6);
            assertEquals(495, Double.parseDouble(first[5]), 1e-6);
            assertEquals(4096, zip.getEntry("geoVid.mp4").getSize());
        }
    }

    @Test
    public void aUsedNameIsAskedAboutAndCancelDeletesTheRecording() throws Exception {
        save(record(0), "ridge");
        Dialog second = record(5);
        ((EditText) second.findViewById(R.id.vidNameField)).setText("Ridge");
        second.findViewById(R.id.saveVidButton).performClick();
        assertEquals(activity.getString(R.string.fileAlreadyExists),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining the overwrite and then cancelling deletes the cached recording, leaving only
        // the first archive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        second.findViewById(R.id.cancelVidButton).performClick();
        assertFalse(new File(activity.getExternalCacheDir(), "geoVid.mp4").exists());
        assertEquals(1, geoVideos.list().length);
    }

    /** A copy of a saved video whose HUD samples all carry the given time. */
    private static File takenAt(File gcm, long time) throws IOException {
        // Every entry is copied in order under its own name; only the .gad samples are changed.
        File copy = new File(gcm.getParentFile(), "copy.gcm");
        try (ZipFile zip = new ZipFile(gcm); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                byte[] data = zip.getInputStream(entry).readAllBytes();
                // Replaces the last field of each sample, meaning the digits after ";" that end it
                // before ";;" or the end of the text. For example, "1;2;5000;;1;2;5050" becomes
                // "1;2;86400000;;1;2;86400000".
                if (entry.getName().endsWith(".gad")) data = new String(data).replaceAll(";\\d+(;;|$)", ";" + time + "$1").getBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
        return copy;
    }

    /** The player's refresh thread moves the HUD every 50 ms. */
    private static void awaitHud(java.util.function.BooleanSupplier moved) throws InterruptedException {
        // Polls up to 60 times, 50 ms apart, about 3 s, and returns quietly; the assertions that
        // follow report any failure.
        for (int i = 0; i < 60 && !moved.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void playbackMovesTheHudAlongTheRecordedSamples() throws Exception {
        // level for the first 400 ms, then tilted up by 20 degrees to the end
        PhotoTest.fix(activity, 46.5197, 6.6323, 495);
        SensorsAndGpsTest.aimEast(activity, 0);
        activity.getCameraManager().takeVideo(activity);
        deviceRecords();
        // With sampling spread over the looper's time, the samples from the first 400 ms are level
        // and the rest are 20° up.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        SensorsAndGpsTest.aimEast(activity, 20);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        activity.getCameraManager().takeVideo(activity);
        AppRule.idle();
        // played back as if recorded on 2 January 1970
        File gcm = takenAt(save(ShadowDialog.getLatestDialog(), "ridge"), 86400000L);

        ActivityController<GeoVideoPlaybackActivity> playback = Robolectric.buildActivity(GeoVideoPlaybackActivity.class,
                new Intent().putExtra(GeoVideoPlaybackActivity.VIDEO_PATH_ARG, gcm.getPath())).setup();
        GeoVideoPlaybackActivity player = playback.get();
        VideoView screen = player.findViewById(R.id.geoVideoView);
        // Polls up to 100 times, 20 ms apart, until the player has handed a path to the VideoView.
        for (int i = 0; i < 100 && shadowOf(screen).getVideoPath() == null; i++) {
            Thread.sleep(20);
            AppRule.idle();
        }
        // the device's player: the recording runs a little past the last sample
        shadowOf(screen).setDuration(1100);
        // The prepared listener is called directly, with a null player.
        shadowOf(screen).getOnPreparedListener().onPrepared(null);
        AppRule.idle();

        DataOverlayView hud = player.findViewById(R.id.playbackoverlay);
        screen.seekTo(0);
        // A nonzero latitude shows the HUD has taken a sample. At 0 ms that sample is level,
        // heading east plus the declination.
        awaitHud(() -> hud.getPositionIndicator().getPosY() != 0);
        assertEquals(46.5197, hud.getPositionIndicator().getPosY(), 1e-6);
        assertEquals(6.6323, hud.getPositionIndicator().getPosX(), 1e-6);
        assertEquals(93.4, hud.getCompassGauge().getDirection(), 1);
        assertEquals(0, hud.getElevationGauge().getElevation(), 1);
        // the HUD's date is the samples' own
        String day = android.text.format.DateFormat.getDateFormat(player).format(new Date(86400000L));
        List<String> texts = SensorsAndGpsTest.hudTexts(hud);
        assertTrue(day + " in " + texts, texts.contains(day));
        // Seeking past the last sample leaves the HUD on the final, tilted samples, so elevation
        // reads -20.
        screen.seekTo(1100);
        awaitHud(() -> hud.getElevationGauge().getElevation() < -19);
        assertEquals(-20, hud.getElevationGauge().getElevation(), 1);
        playback.pause();
    }
}
