/*
 * Downloads a static map image around a point and paints a translucent wedge on it that shows
 * which way the camera faces. grabImage builds the request URL, fetches and decodes the image into
 * a mutable bitmap, then hands it to augmentBmp. augmentBmp draws the wedge in place with a paint
 * that is created once and kept in a static field for all later calls.
 */
package prinenix.geocam.georeport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ReportMapImageGrabber {

    /**
     * Sent as the key parameter of every request that grabImage builds.
     */
    private static final String API_KEY = "YOUR_API_KEY";
    public static final String SATELLITE_TYPE = "satellite";
    public static final String TERRAIN_TYPE = "terrain";
    /**
     * Created lazily by getPathPaint and then shared by every call; it is never reset.
     */
    private static Paint pathPaint;
    /** The static-map server the report's map images come from. */
    public static String MAP_SERVER_URL = "https://maps.googleapis.com/maps/api/staticmap";

    /**
     * The map request puts center at the middle of a width-by-height image, so the wedge's apex
     * marks that point. Each query parameter ends with '&', so the URL carries a trailing
     * separator. Network and stream failures surface as IOException to the caller.
     */
    public static Bitmap grabImage(int zoom, LatLng center, double direction, String type, int width, int height) throws IOException {
        String mapImageUrlString = MAP_SERVER_URL + "?" + "maptype=" + type + "&";
        mapImageUrlString += "size=" + width + "x" + height + "&";
        mapImageUrlString += "center=" + center.latitude + "," + center.longitude + "&";
        mapImageUrlString += "zoom=" + zoom + "&";
        mapImageUrlString += "key="+API_KEY+"&";

        URL mapImageUrl = new URL(mapImageUrlString);
        URLConnection mapImageUrlConnection = mapImageUrl.openConnection();
        // Only the connect phase is limited, to 20 seconds; reading the body has no timeout set
        // here.
        mapImageUrlConnection.setConnectTimeout(20000);
        InputStream in = mapImageUrlConnection.getInputStream();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bitmap must be mutable because augmentBmp wraps it in a Canvas and draws on it
        // directly.
        options.inMutable = true;
        Bitmap bmp = BitmapFactory.decodeStream(in,  new Rect(0,0,0,0), options);
        in.close();
        augmentBmp(bmp, direction);
        return bmp;
    }

    private static Paint getPathPaint() {

        // Lazy creation: the first call builds the paint and every later call returns that same
        // instance.
        if (pathPaint == null) {
            pathPaint = new Paint();
            pathPaint.setAntiAlias(true);
            // Alpha 120 of 255 leaves the map visible through the wedge.
            pathPaint.setARGB(120, 100, 100, 230);
            pathPaint.setStyle(Paint.Style.FILL);
        }
        return pathPaint;
    }

    /**
     * Only the width is read, so the apex sits at (width/2, width/2), which is the image centre
     * only for a square image. For a width of 400, the apex is at (200,200), the arc's box runs
     * from 20 to 380, and the wedge radius is 180.
     */
    private static void augmentBmp(Bitmap bitmap, double directionAngle) {

        Canvas c = new Canvas(bitmap);
        int dimension = bitmap.getWidth();
        Path path = new Path();

        //The center of the bitmap is the position of the user
        path.moveTo((int) (dimension * .5), (int) (dimension * .5));

        //Draw a triangle that represents the user's camera angle
        RectF radar = new RectF(dimension * .05f, dimension * .05f, dimension * .95f, dimension * .95f);
        // Path.arcTo expects degrees, clockwise from east: a compass direction d is d - 90
        float cameraStartAngle = (float) (directionAngle - 90 - 30);
        // Spread 30 degrees to each side of the direction. For direction 90 the start is -30 and
        // the arc ends at +30, centred on the +x axis.
        float cameraDegreeSpan = 60;
        // arcTo is called without forcing a move, so it first draws a line from the centre to the
        // start of the arc.
        path.arcTo(radar, cameraStartAngle, cameraDegreeSpan);
        // Closing the path back to the centre turns the arc into a filled pie slice.
        path.lineTo((int) (dimension * .5), (int) (dimension * .5));
        c.drawPath(path, getPathPaint());
    }
}
