package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import prinenix.geocam.gauges.DataOverlayView;
import prinenix.geocam.gauges.PositionIndicator;

@RunWith(RobolectricTestRunner.class)
public class SensorsAndGpsTest {

    /** Sends the same accelerometer and magnetometer reading until the HUD's smoothing settles. */
    static void hold(GeoCam activity, float[] gravity, float[] magnetic) {
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sm);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Forty rounds, each event with its own copy of the values so no listener shares an array;
        // timestamps rise with i.
        for (int i = 0; i < 40; i++) {
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity.clone())
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(i).build(), accelerometer);
            shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(magnetic.clone())
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(i).build(), magnetometer);
        }
    }

    /**
     * Landscape (the phone's top to the left, as AppRule starts the app): the camera looking
     * towards heading degrees, tilted up by elev degrees. Up is device +x tipped towards -z, left
     * is device +y; the field points north and down.
     */
    static void aim(GeoCam activity, double heading, double elev) {
        // Heading 90 and elevation 0 give gravity (9.81, 0, 0) and field (-40, 20, 0): 40 down
        // along -x, and 20 north along +y, which is left when facing east.
        double e = Math.toRadians(elev), h = Math.toRadians(heading);
        float[] gravity = {(float) (9.81 * Math.cos(e)), 0f, (float) (-9.81 * Math.sin(e))};
        float[] magnetic = {(float) (-20 * Math.cos(h) * Math.sin(e) - 40 * Math.cos(e)), (float) (20 * Math.sin(h)),
                (float) (-20 * Math.cos(h) * Math.cos(e) + 40 * Math.sin(e))};
        hold(activity, gravity, magnetic);
    }

    static void aimEast(GeoCam activity, double elev) {
        aim(activity, 90, elev);
    }

    @Test
    public void turningAndTiltingThePhoneMovesTheHud() {
        GeoCam activity = AppRule.start().get();
        aimEast(activity, 0);
        assertEquals(90, activity.getOrientation(), 1.0);
        assertEquals(0, activity.getElevation(), 1.0);
        assertEquals(0, activity.getInclinaison(), 1.0);

        aimEast(activity, 20);
        assertEquals(90, activity.getOrientation(), 1.0);
        assertEquals(0, activity.getInclinaison(), 1.0);
        // the HUD counts elevation negative above the horizon
        assertEquals(-20, activity.getElevation(), 1.0);

        // true north (checked) adds the declination at the last fix: about +23° in Wellington
        PhotoTest.fix(activity, -41.29, 174.78, 0);
        aimEast(activity, 0);
        assertEquals(113, activity.getOrientation(), 1.0);
        // Item 1 of the GPS menu turns true north off, so the same aim reads 90 again.
        DrawerTest.toggle(DrawerTest.open(activity, R.string.menu_gps), R.id.setgpsmenu, 1);
        aimEast(activity, 0);
        assertEquals(90, activity.getOrientation(), 1.0);

        // just east of north the compass strip reads on to the west: 300 and 330, not -60 and -30
        aim(activity, 20, 0);
        List<String> texts = hudTexts(activity.getOverlayView());
        assertTrue(texts.toString(), texts.contains("300") && texts.contains("330") && texts.contains("N"));
        assertFalse(texts.toString(), texts.contains("-30"));
    }

    /** The texts the HUD draws in one frame. */
    static List<String> hudTexts(DataOverlayView hud) {
        List<String> texts = new ArrayList<>();
        // Only drawText(String, float, float, Paint) is caught; text drawn through other overloads
        // is not listed.
        hud.drawRefreshThread(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void aLocationFixSetsPositionAccuracyAndGpsReady() {
        GeoCam activity = AppRule.start().get();
        // No fix yet in this run.
        assertFalse(GeoCam.GPS_READY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5197);
        fix.setLongitude(6.6323);
        fix.setAltitude(495);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppRule.idle();

        assertTrue(GeoCam.GPS_READY);
        // A fix clears the waiting message.
        assertNull(PositionIndicator.MSG);
        // X is longitude, Y latitude, Z altitude.
        assertEquals(6.6323, activity.getPositionX(), 1e-9);
        assertEquals(46.5197, activity.getPositionY(), 1e-9);
        assertEquals(495, activity.getPositionZ(), 1e-9);
        assertEquals(4, activity.getOverlayView().getPositionIndicator().getAccuracy(), 1e-9);

        // the HUD writes the altitude, at sea level here
        List<String> texts = hudTexts(activity.getOverlayView());
        // The altitude is written in whole metres with its unit.
        assertTrue(texts.toString(), texts.contains("495 m"));
    }
}
