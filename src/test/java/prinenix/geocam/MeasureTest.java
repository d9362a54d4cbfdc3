/*
 * Robolectric tests for the measure and calibrate menus: a distance from two sightings, a height
 * from sightings of a base and a top, a bearings panel, and calibration of the HUD. A sighting is
 * recorded by tapHud, a tap on the centre of the overlay, at least a second after the previous
 * one. sightTwice sights from A, moves the fix 39 m east to B and sights again, then returns the
 * dialog with the answer. Headings are set through SensorsAndGpsTest.aim, and positions through
 * PhotoTest.fix.
 */
package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.map.TriangulationResultMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureTest {
    GeoCam activity;

    @Before
    public void start() {
        activity = AppRule.start().get();
        // the sightings are aimed at magnetic headings
        GaugeStyleManager.SHOW_TRUE_NORTH = false;
    }

    /**
     * Opens the drawer pane, taps the given row of its list, and idles so the resulting dialog or
     * toast is in place.
     */
    private void measure(int pane, int list, int row) {
        DrawerTest.tap(DrawerTest.open(activity, pane), list, row);
        AppRule.idle();
    }

    /** A tap on the HUD, a second after the last (Triangulate reads the wall clock). */
    private void tapHud() throws InterruptedException {
        // Sleeping 1050 ms keeps each tap more than a second after the one before.
        Thread.sleep(1050);
        long now = SystemClock.uptimeMillis();
        // (400, 240) is the centre of an 800×480 overlay.
        activity.getOverlayView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
        AppRule.idle();
    }

    /**
     * Sights a point from A (45.0, 7.0) at headingA, then from B, 39 m east of A, at headingB;
     * returns the answer's dialog.
     */
    private AlertDialog sightTwice(float accuracyA, double headingA, double headingB) throws InterruptedException {
        PhotoTest.fix(activity, 45.0, 7.0, 500);
        // The accuracy given here applies to the first sighting, which the baseline check compares
        // with the distance walked.
        activity.getOverlayView().setGps(45.0, 7.0, accuracyA, 0);
        SensorsAndGpsTest.aim(activity, headingA, 0);
        // Toasts are counted before the menu tap, so the check that follows sees exactly the new
        // ones.
        int toasts = ShadowToast.shownToastCount();
        measure(R.string.menu_measure, R.id.measureMenu, 0);
        // both of the pair show
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.pointaa), ShadowToast.getTextOfLatestToast());
        tapHud();
        assertEquals(activity.getString(R.string.pointbb), ShadowToast.getTextOfLatestToast());
        // 0.0005° of longitude at 45° is about 0.0005 × 111 km × cos 45°, roughly 39 m east of A.
        PhotoTest.fix(activity, 45.0, 7.0005, 500);
        SensorsAndGpsTest.aim(activity, headingB, 0);
        tapHud();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Takes the first number followed by "m", so "183.3m" gives 183.3. If there is none, the
     * assertion fails and shows the text.
     */
    private static double metres(String text) {
        Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)m").matcher(text);
        assertTrue(text, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void aDistanceFromTwoSightingsMatchesTheGeometryAndShowsOnTheMap() throws Exception {
        // a point 200 m from A at heading 30 is 19.33 from B
        AlertDialog result = sightTwice(4, 30, 19.33);
        String message = shadowOf(result).getMessage().toString();
        // The target is 173.2 m north and 100 m east of A, so from B it is 173.2 m north and about
        // 60.6 m east: √(173.2² + 60.6²) ≈ 183.5, matching 183.3 within 2 m.
        assertEquals(183.3, metres(message.split("\n")[0]), 2);

        // The positive button opens the result map, which is built from the started intent.
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        Intent show = shadowOf(activity).getNextStartedActivity();
        TriangulationResultMap map = Robolectric.buildActivity(TriangulationResultMap.class, show).setup().get();
        AppRule.idle();
        MapFragment fragment = (MapFragment) map.getFragmentManager().findFragmentById(R.id.geocammap);
        GoogleMap[] google = new GoogleMap[1];
        fragment.getMapAsync(g -> google[0] = g);
        AppRule.idle();
        View view = fragment.getView();
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        // 173.2 m north is 0.001556° of latitude and 100 m east is 0.001272° of longitude at 45°,
        // and the target is drawn in marker orange there.
        Point target = google[0].getProjection().toScreenLocation(new LatLng(45.001556, 7.001272));
        assertEquals(Color.rgb(255, 140, 0), drawn.getPixel(target.x, target.y));
        // the sight line from A is covered by its error area
        Point alongA = google[0].getProjection().toScreenLocation(new LatLng(45.000778, 7.000636));
        // The corner pixel stands for the background, and halfway along A's sight line the colour
        // must differ from it.
        assertNotEquals(drawn.getPixel(0, 0), drawn.getPixel(alongA.x, alongA.y));

        // one 200 m from A a little west of north, at 355, is at 344.1 from B
        assertEquals(207.2, metres(shadowOf(sightTwice(4, 355, 344.1)).getMessage().toString().split("\n")[0]), 2);
    }

    @Test
    public void sightingsThatDoNotMeetOrTooShortABaselineAreRefused() throws Exception {
        // B lies east of A and sights further east, at 60 against 30, so the two rays never meet.
        assertEquals(activity.getString(R.string.nointersect), shadowOf(sightTwice(4, 30, 60)).getMessage().toString());
        // 39 m walked, under three times the first sighting's 15 m accuracy
        assertEquals(activity.getString(R.string.nomovedetails), shadowOf(sightTwice(15, 30, 19.33)).getMessage().toString());
    }

    @Test
    public void theHeightIsTheDistanceTimesTheDifferenceOfTheTangents() throws Exception {
        // Row 1 asks for the distance to the object, and text that is not a number is refused.
        measure(R.string.menu_measure, R.id.measureMenu, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("twenty");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        assertEquals(activity.getString(R.string.notanint), ShadowToast.getTextOfLatestToast());

        // 20 * (tan 30 + tan 10)
        assertEquals(activity.getString(R.string.heightresult) + " 15.07m", height(-10, 30));
        // sightings 120 degrees apart are too high to measure
        assertEquals(activity.getString(R.string.toohigh), height(-65, 60));
    }

    /** The answer to a height measured 20 m away, from sightings of its base and top. */
    private String height(double base, double top) throws InterruptedException {
        measure(R.string.menu_measure, R.id.measureMenu, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("20");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRule.idle();
        // The heading stays at 45 and only the pitch changes between the base and the top.
        SensorsAndGpsTest.aim(activity, 45, base);
        tapHud();
        SensorsAndGpsTest.aim(activity, 45, top);
        tapHud();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void bearingsShowThePositionAndAngles() throws Exception {
        PhotoTest.fix(activity, 45.5, 7.25, 1200);
        SensorsAndGpsTest.aim(activity, 90, 20);
        // Row 2 takes a bearing on the next tap and shows the position and angles in a dialog.
        measure(R.string.menu_measure, R.id.measureMenu, 2);
        tapHud();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.detailslat) + ": 45.5", ((TextView) details.findViewById(R.id.bearinglat)).getText().toString());
        assertEquals(activity.getString(R.string.detailslon) + ": 7.25", ((TextView) details.findViewById(R.id.bearinglon)).getText().toString());
        assertEquals(activity.getString(R.string.detailsalt) + ": 1200 m", ((TextView) details.findViewById(R.id.bearingalt)).getText().toString());
        // With true north off, the compass shows the magnetic heading as it was aimed.
        assertEquals(activity.getString(R.string.detailscompass) + ": 90.0°", ((TextView) details.findViewById(R.id.bearingcompass)).getText().toString());
        assertEquals(activity.getString(R.string.detailspitch) + ": 20.0°", ((TextView) details.findViewById(R.id.bearingpitch)).getText().toString());
    }

    @Test
    public void calibrationZeroesTheHudUntilReset() throws Exception {
        SensorsAndGpsTest.aim(activity, 90, 20);
        // A pitch of 20 reads as an elevation of -20.
        assertEquals(-20, activity.getElevation(), 1);
        // Row 0 of the calibrate menu takes the next tap as the new zero.
        measure(R.string.menu_calibrate, R.id.calibmenu, 0);
        tapHud();
        SensorsAndGpsTest.aim(activity, 90, 20);
        assertEquals(0, activity.getElevation(), 0.5);
        assertEquals(0, activity.getInclinaison(), 0.5);

        // Row 1 resets the calibration, and the same aim reads -20 again.
        measure(R.string.menu_calibrate, R.id.calibmenu, 1);
        SensorsAndGpsTest.aim(activity, 90, 20);
        assertEquals(-20, activity.getElevation(), 1);
    }
}
