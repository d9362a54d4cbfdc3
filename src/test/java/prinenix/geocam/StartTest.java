/*
 * Drives the launcher activity through its lifecycle under Robolectric and checks the load screen,
 * the camera screen with its HUD, and the upgrade panel that a stored start counter brings up.
 * prefs() opens the same preferences file the app uses, so a test can seed startCount before
 * AppRule.start and read it back afterwards. hasText searches a whole view tree for a string
 * resource, and VideoTest uses it too.
 */
package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import prinenix.geocam.gauges.PositionIndicator;
import prinenix.geocam.util.PreferenceLoader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLoadScreenGivesWayToTheCameraScreenWithItsHud() {
        AppRule.resetStatics();
        // Only create() runs here, so the content frame can be checked while the load screen is
        // still in it, before start and resume replace it.
        ActivityController<com.calrevex.GeoCam> controller = Robolectric.buildActivity(com.calrevex.GeoCam.class).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // Right after create the frame holds two children, and the load text is found in the one
        // at index 1.
        assertEquals(2, content.getChildCount());
        assertTrue(hasText(content.getChildAt(1), R.string.loading));

        controller.start().resume().visible();
        AppRule.idle();
        // Once the looper has idled after resume, one child is left, the camera view and compass
        // gauge exist, and with no fix yet the position indicator holds the waiting-for-GPS
        // message.
        assertEquals(1, content.getChildCount());
        assertNotNull(controller.get().findViewById(R.id.cameraview));
        assertNotNull(controller.get().getOverlayView().getCompassGauge());
        assertEquals(controller.get().getString(R.string.waitinggps), PositionIndicator.MSG);
    }

    @Test
    public void everyFourthStartShowsTheUpgradePanel() {
        // Seeding 2 makes this start the third: the counter becomes 3 and no dialog shows. The
        // next start is the fourth, which shows the panel and resets the counter to 0.
        prefs().edit().putInt("startCount", 2).commit();
        AppRule.start();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(3, prefs().getInt("startCount", -1));

        com.calrevex.GeoCam activity = AppRule.start().get();
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertTrue(hasText(panel.getWindow().getDecorView(), R.string.upgradepro));
        assertEquals(0, prefs().getInt("startCount", -1));
        // Declining only dismisses the panel and starts nothing.
        panel.findViewById(R.id.nothx).performClick();
        assertFalse(panel.isShowing());

        // Seeding 3 again makes the very next start show the panel, so its other button can be
        // checked.
        prefs().edit().putInt("startCount", 3).commit();
        activity = AppRule.start().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.checkitout).performClick();
        assertEquals("market://details?id=prinenix.geocam", shadowOf(activity).getNextStartedActivity().getDataString());

        // upgradenow belongs to the activity's own layout, not the panel, and opens a different
        // store listing.
        activity.findViewById(R.id.upgradenow).performClick();
        Intent mapper = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapper.getAction());
        assertEquals("market://details?id=com.prinenix.mapnavigator", mapper.getDataString());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A TextView matches only if its whole text equals the resource string. A ViewGroup matches if
     * any descendant does, searched depth first. Any other view never matches.
     */
    static boolean hasText(android.view.View view, int textId) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString().equals(view.getContext().getString(textId));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), textId)) return true;
        return false;
    }
}
