package prinenix.geocam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsLoadScreenThenCameraScreen() {
        ActivityController<com.calrevex.GeoCam> controller = Robolectric.buildActivity(com.calrevex.GeoCam.class);
        controller.create();
        com.calrevex.GeoCam activity = controller.get();
        assertNotNull(activity.findViewById(R.id.overlay));
        shadowOf(Looper.getMainLooper()).idle();
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cameraview).getVisibility());
    }
}
