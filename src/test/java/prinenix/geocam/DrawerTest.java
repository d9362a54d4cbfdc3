package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import prinenix.geocam.camera.CameraManager;
import prinenix.geocam.gauges.CompassGauge;
import prinenix.geocam.gauges.Cursor;
import prinenix.geocam.gauges.GaugeStyleManager;
import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.util.EventHandler;
import prinenix.geocam.util.MetricConverter;
import prinenix.geocam.util.PreferenceLoader;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Finds the step-1 entry by its displayed label, so a changed string breaks the match. Returns
     * the pane, the first child of the step-2 container.
     */
    static View open(GeoCam activity, int entry) {
        ViewGroup step1 = activity.findViewById(R.id.menustep1);
        for (int i = 0; i < step1.getChildCount(); i++) {
            TextView item = (TextView) step1.getChildAt(i);
            if (item.getText().toString().equals(activity.getString(entry))) {
                // Cleared before every simulated press, since the test presses much faster than a
                // person.
                EventHandler.lastAddMillis = 0;
                item.performClick();
                AppRule.idle();
                return activity.getMenuStep2View().getChildAt(0);
            }
        }
        // An entry that is not in the menu fails the test with its label.
        throw new AssertionError("no menu entry " + activity.getString(entry));
    }

    static View row(View pane, int listId, int row) {
        // The list adapter's items are the row views themselves, so a row's widgets can be reached
        // directly.
        return (View) ((ListView) pane.findViewById(listId)).getAdapter().getItem(row);
    }

    static void tap(View pane, int listId, int row) {
        ListView list = pane.findViewById(listId);
        // The row position doubles as the item id.
        list.performItemClick(row(pane, listId, row), row, row);
    }

    static void toggle(View pane, int listId, int row) {
        CheckBox box = row(pane, listId, row).findViewById(R.id.checkboxlistbox);
        // Flipping the box fires its listener, which applies and stores the setting.
        box.setChecked(!box.isChecked());
    }

    static void choose(View pane, int listId, int row, int position) {
        Spinner spinner = row(pane, listId, row).findViewById(R.id.comboboxitem);
        // Calls the listener directly, with no view, in place of a user's pick.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    private static void back(GeoCam activity) {
        EventHandler.lastAddMillis = 0;
        activity.onBackPressed();
        AppRule.idle();
    }

    @Test
    public void theDrawerOpensEachPaneAndBackReturns() {
        GeoCam activity = AppRule.start().get();
        AppRule.openCamera(activity);
        View drawer = activity.getMenuScrollView();
        assertEquals(View.GONE, drawer.getVisibility());
        activity.findViewById(R.id.menubutton).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // Each pair is a menu label and a view its pane must contain. Watermark and HUD share
        // sethudmenu. Picture size, both qualities and flash share picSize.
        int[][] panes = {{R.string.menu_markers, R.id.markerMenu}, {R.string.menu_maps, R.id.mapsMenu},
                {R.string.menu_measure, R.id.measureMenu}, {R.string.menu_style, R.id.stylemenu},
                {R.string.menu_calibrate, R.id.calibmenu}, {R.string.menu_watermark, R.id.sethudmenu},
                {R.string.menu_hud, R.id.sethudmenu}, {R.string.menu_gps, R.id.setgpsmenu},
                {R.string.menu_camera, R.id.setcammenu}, {R.string.menu_luminosity, R.id.luminosityPicker},
                {R.string.menu_coloreffect, R.id.colorEffect}, {R.string.menu_picsize, R.id.picSize},
                {R.string.menu_picquality, R.id.picSize}, {R.string.menu_vidquality, R.id.picSize},
                {R.string.menu_flash, R.id.picSize}};
        for (int[] pane : panes) {
            // The label is the failure message, naming the pane that lacks its view.
            assertNotNull(activity.getString(pane[0]), open(activity, pane[0]).findViewById(pane[1]));
            // Opening a pane replaces the previous one, never stacks on it.
            assertEquals(1, activity.getMenuStep2View().getChildCount());
            assertTrue(EventHandler.isMenuStep2);
        }
        // The zoom pane is checked only by the count, with no view id.
        open(activity, R.string.menu_zoom);
        assertEquals(1, activity.getMenuStep2View().getChildCount());

        // Back from a pane returns to step 1 with the drawer still open. The next back hides the
        // drawer, and the third asks whether to exit.
        back(activity);
        assertFalse(EventHandler.isMenuStep2);
        assertEquals(View.VISIBLE, drawer.getVisibility());
        back(activity);
        assertEquals(View.GONE, drawer.getVisibility());
        back(activity);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theHudAndGpsPanesTakeEffectAndAreStored() {
        GeoCam activity = AppRule.start().get();
        SharedPreferences prefs = activity.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
        View hud = open(activity, R.string.menu_hud);
        toggle(hud, R.id.sethudmenu, 0);
        // Row 0 switches the distance unit. From the start state one toggle gives feet.
        assertEquals(MetricConverter.FEET, MetricConverter.unitString);
        toggle(hud, R.id.sethudmenu, 1);
        assertFalse(GaugeStyleManager.SHOW_COMPASS);
        assertFalse(prefs.getBoolean(PreferenceLoader.SHOW_COMPASS_KEY, true));
        toggle(hud, R.id.sethudmenu, 3);
        assertFalse(GaugeStyleManager.SHOW_GPS);
        toggle(hud, R.id.sethudmenu, 6);
        assertFalse(GaugeStyleManager.DRAW_CURSOR);
        // Row 7 is the cursor size spinner. Position 2 is the small box, stored by its enum name.
        choose(hud, R.id.sethudmenu, 7, 2);
        assertSame(Cursor.BoxSizes.SMALL_BOX, GaugeStyleManager.CURSOR_SIZE);
        assertEquals("SMALL_BOX", prefs.getString(PreferenceLoader.CURSOR_SIZE_KEY, null));
        toggle(hud, R.id.sethudmenu, 9);
        assertSame(CompassGauge.CompassTypes.MILS_6400, GaugeStyleManager.COMPASS_FORMAT);
        toggle(hud, R.id.sethudmenu, 10);
        assertTrue(prefs.getBoolean(PreferenceLoader.SLOPES_AS_PERCENT, false));

        View gps = open(activity, R.string.menu_gps);
        // Row 0 is the coordinate format spinner. Position 3 selects UTM.
        choose(gps, R.id.setgpsmenu, 0, 3);
        assertSame(PositionIndicator.CoordinateTypes.UTM, GaugeStyleManager.GPS_FORMAT);
        toggle(gps, R.id.setgpsmenu, 1);
        assertFalse(GaugeStyleManager.SHOW_TRUE_NORTH);
        // Row 2 is the altitude mode. Position 1 selects WGS84, stored by name.
        choose(gps, R.id.setgpsmenu, 2, 1);
        assertSame(PositionIndicator.AltitudeTypes.WGS84, GaugeStyleManager.ALTITUDE_MODE);
        assertEquals("WGS84", prefs.getString(PreferenceLoader.ALTITUDE_MODE_KEY, null));

        // the next start reads them back
        AppRule.resetStatics();
        activity = AppRule.start().get();
        assertFalse(GaugeStyleManager.SHOW_COMPASS);
        assertSame(Cursor.BoxSizes.SMALL_BOX, GaugeStyleManager.CURSOR_SIZE);
        assertSame(PositionIndicator.CoordinateTypes.UTM, GaugeStyleManager.GPS_FORMAT);
        // true north stays off: magnetic east reads 90 in Wellington, not about 113
        CheckBox trueNorth = row(open(activity, R.string.menu_gps), R.id.setgpsmenu, 1).findViewById(R.id.checkboxlistbox);
        assertFalse(trueNorth.isChecked());
        PhotoTest.fix(activity, -41.29, 174.78, 0);
        SensorsAndGpsTest.aimEast(activity, 0);
        assertEquals(90, activity.getOrientation(), 1.0);
    }

    @Test
    public void theStyleCalibrationAndCameraPanesTakeEffectAndAreStored() {
        GeoCam activity = AppRule.start().get();
        Camera camera = AppRule.openCamera(activity);
        SharedPreferences prefs = activity.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);

        tap(open(activity, R.string.menu_style), R.id.stylemenu, 2);
        assertSame(GaugeStyleManager.cockpitFont, GaugeStyleManager.TF);
        assertEquals(2, prefs.getInt(PreferenceLoader.SHARED_PREF_GAUGESTYLE_KEY, -1));

        // Non-zero offsets, so zeroing them is visible.
        GeoCam.NULL_ELEVATION = 5;
        GeoCam.NULL_INCLINAISON = -3;
        // Row 1 of the calibration pane zeroes both offsets and stores them.
        tap(open(activity, R.string.menu_calibrate), R.id.calibmenu, 1);
        assertEquals(0, GeoCam.NULL_ELEVATION, 0);
        assertEquals(0, GeoCam.NULL_INCLINAISON, 0);
        // A default of 9 makes a missing key fail the check.
        assertEquals(0, prefs.getFloat(PreferenceLoader.NULL_ELEVATION_KEY, 9), 0);

        toggle(open(activity, R.string.menu_camera), R.id.setcammenu, 0);
        assertFalse(CameraManager.USE_AUTOFOCUS);
        // The default of true makes a missing key fail the check.
        assertFalse(prefs.getBoolean(PreferenceLoader.USE_AUTOFOCUS_KEY, true));

        NumberPicker picker = open(activity, R.string.menu_luminosity).findViewById(R.id.luminosityPicker);
        // The picker moves from 6 to 8, and the camera then reports an exposure compensation of 2.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 6, 8);
        assertEquals(2, camera.getParameters().getExposureCompensation());

        tap(open(activity, R.string.menu_coloreffect), R.id.colorEffect, 1);
        // "mono" is the second of the effect values openCamera put in the parameters.
        assertEquals("mono", camera.getParameters().getColorEffect());

        tap(open(activity, R.string.menu_picsize), R.id.picSize, 1);
        // The size is stored as "WIDTHxHEIGHT" and applied to the open camera.
        assertEquals("640x480", prefs.getString(PreferenceLoader.PICTURE_SIZE_KEY_2, null));
        assertEquals(640, camera.getParameters().getPictureSize().width);

        tap(open(activity, R.string.menu_picquality), R.id.picSize, 3);
        // Row 3 of the picture quality list stores 60.
        assertEquals(60, prefs.getInt(PreferenceLoader.PICTURE_QUALITY_KEY, -1));
        tap(open(activity, R.string.menu_vidquality), R.id.picSize, 2);
        assertEquals(2, prefs.getInt(PreferenceLoader.VIDEO_QUALITY_KEY, -1));
        tap(open(activity, R.string.menu_flash), R.id.picSize, 1);
        assertEquals(1, prefs.getInt(PreferenceLoader.FLASH_MODE, -1));
    }
}
