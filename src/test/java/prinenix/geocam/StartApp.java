package prinenix.geocam;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the free app and writes its screen, HUD included, to
 * target/geocam-screen.png. Left out of the test run; `mvn -q test -Dtest=StartApp` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        com.calrevex.GeoCam activity = Robolectric.buildActivity(com.calrevex.GeoCam.class).setup().get();
        // The free app's activity; one idle lets the load screen give way to the camera screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view, so the picture takes the landscape 800×480 dp mdpi size set
        // by the qualifiers.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        // The HUD draws on its own transparent surface, which the view tree does not hold.
        View overlay = activity.getOverlayView();
        Bitmap hud = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        activity.getOverlayView().drawRefreshThread(new Canvas(hud));
        int[] at = new int[2];
        // The HUD is drawn at the overlay's own size, where it sits in the window.
        overlay.getLocationInWindow(at);
        canvas.drawBitmap(hud, at[0], at[1], null);
        // Relative to the working directory, so it lands in the project's target folder when run
        // through mvn.
        File out = new File("target/geocam-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen written to " + out.getAbsolutePath());
    }
}
