/*
 * Guides a two-step field measurement and turns the readings into a distance, a height, a bearing
 * readout or a sensor calibration. The constructor starts the flow: HEIGHT first asks for a
 * horizontal distance, the other types prompt for point A. Each tap on the cursor goes to
 * cursorTouched, which finishes BEARING and CALIBRATE at once, and otherwise records sighting A,
 * switches to listening for B, records B and calls showResult. Distance mode intersects the two
 * compass lines on a flat latitude/longitude plane scaled by the cosine of latitude, checks the
 * geometry and reports in a dialog. The extreme and error helpers reuse the stored sightings to
 * spread the result for the map.
 */
package prinenix.geocam.geomarker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.io.Serializable;

import prinenix.geocam.GeoCam;
import prinenix.geocam.R;
import prinenix.geocam.ToastManager;
import prinenix.geocam.photo.PictureViewer;
import prinenix.geocam.util.GeocamDecimalFormat;
import prinenix.geocam.util.MetricConverter;
import prinenix.geocam.util.PreferenceLoader;

public class Triangulate implements Serializable{

    /**
     * Sightings A and B: latitude and longitude in degrees, elevation and compass heading in
     * degrees clockwise from north, filled by cursorTouched.
     */
    public double aLat, aLon, aElev, aAngle;
    public double bLat, bLon, bElev, bAngle;
    /**
     * Spread used for charting, set only on a valid distance result from the larger GPS accuracy
     * plus the compass error over currD.
     */
    public double chartAcc;
    public double aAcc;
    public double bAcc;
    /**
     * In distance mode the metres from B to the intersection point; in height mode the horizontal
     * distance typed by the user.
     */
    public double currD;
    public double currAcc;
    /**
     * listenForA and listenForB set these so that at most one is true; cancelTriangulation and
     * showResult clear both.
     */
    public boolean listeningForA = false;
    public boolean listeningForB = false;
    /**
     * Earth radius in metres, used only by calcDistance.
     */
    public final static double RT = 6367445.0;
    /**
     * Static, so the strings given to setStrings are shared by every instance.
     */
    public static String TRIANGULATE;
    public static String GPS_NOT_READY;
    private final MEASURE_TYPES measureType;
    /**
     * Starts true, set false by each rejected distance result and true again by a valid one.
     */
    private boolean success = true;
    /**
     * Time of the last accepted tap, used to drop taps less than 1000 ms apart.
     */
    private long lastTouchMillis = 0;
    /**
     * Assumed compass error in degrees, used for the cardinal-point check and all error estimates.
     */
    public final static int COMPASS_ERROR_DEGREES = 2;

    public enum MEASURE_TYPES {
        DISTANCE, HEIGHT, BEARING, CALIBRATE
    }

    /**
     * constructor for triangulate
     * starts the measurement when the object is initialised
     */
    public Triangulate(Context context, MEASURE_TYPES type) {
        // For HEIGHT, listenForA runs only after the user enters a number that parses in
        // calcDistanceFromElev.
        this.measureType = type;
        if (measureType.equals(MEASURE_TYPES.HEIGHT)) {
            calcDistanceFromElev(context);
        } else {
            listenForA(context);
        }
    }

    public static void setStrings(String triangulate, String gpsnotready) {
        TRIANGULATE = triangulate;
        GPS_NOT_READY = gpsnotready;
    }

    /**
     * Chooses the first step from its argument, while the prompts and the rest of the flow follow
     * the measureType fixed in the constructor.
     */
    public void trigger(GeoCam context, MEASURE_TYPES type) {
        if (type.equals(MEASURE_TYPES.HEIGHT)) {
            calcDistanceFromElev(context);
        } else {
            listenForA(context);
        }
    }

    public void listenForA(Context context) {
        listeningForB = false;
        listeningForA = true;
        switch (measureType) {
            case DISTANCE:
                ToastManager.showToast(context, R.string.pointa, Toast.LENGTH_SHORT);
                ToastManager.showToast(context, R.string.pointaa, Toast.LENGTH_SHORT);
                break;
            case HEIGHT:
                ToastManager.showToast(context, R.string.pointdown, Toast.LENGTH_SHORT);
                ToastManager.showToast(context, R.string.pointdownn, Toast.LENGTH_SHORT);
                break;
            case BEARING:
                ToastManager.showToast(context, R.string.bearingdetailsgo, Toast.LENGTH_SHORT);
                break;
            case CALIBRATE:
                ToastManager.showToast(context, R.string.gooncalib, Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Only DISTANCE and HEIGHT have prompts here; BEARING and CALIBRATE finish in cursorTouched
     * before a B step.
     */
    public void listenForB(Context context) {
        listeningForA = false;
        listeningForB = true;
        switch (measureType) {
            case DISTANCE:
                ToastManager.showToast(context, R.string.pointb, Toast.LENGTH_SHORT);
                ToastManager.showToast(context, R.string.pointbb, Toast.LENGTH_SHORT);
                break;
            case HEIGHT:
                ToastManager.showToast(context, R.string.pointup, Toast.LENGTH_SHORT);
                break;
        }
    }

    public void cancelTriangulation() {
        listeningForB = false;
        listeningForA = false;
    }


    /**
     * Returns true when the tap was taken by a measurement still in progress or was dropped as too
     * soon, false when the measurement has ended. A dropped tap leaves lastTouchMillis unchanged,
     * so a steady stream of taps under one second apart keeps being ignored against the last
     * accepted one.
     */
    public boolean cursorTouched(GeoCam context) {
        if ((System.currentTimeMillis() - lastTouchMillis) < 1000) {
            return true; // ignore this touch, too soon
        }
        lastTouchMillis = System.currentTimeMillis();
        switch (measureType) {
            case BEARING:
                showBearingDetails(context);
                cancelTriangulation();
                return false;
            case CALIBRATE:
                // store the current inclination and elevation as the new zero offsets
                GeoCam.NULL_INCLINAISON = GeoCam.NULL_INCLINAISON + context.getOverlayView().getInclinaisonGauge().getInclinaison();
                GeoCam.NULL_ELEVATION = GeoCam.NULL_ELEVATION + context.getOverlayView().getElevationGauge().getElevation();
                SharedPreferences settings = context.getSharedPreferences(PreferenceLoader.SHARED_PREF_NAME, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putFloat(PreferenceLoader.NULL_INCLINAISON_KEY, GeoCam.NULL_INCLINAISON);
                editor.putFloat(PreferenceLoader.NULL_ELEVATION_KEY, GeoCam.NULL_ELEVATION);
                editor.commit();
                ToastManager.showToast(context, R.string.calibrateddone, Toast.LENGTH_SHORT);
                cancelTriangulation();
                return false;
        }

        // With neither flag set, for example after a finished result or a failed height entry, the
        // tap only clears state and returns false.
        if (listeningForA) {
            // Position X is the longitude and Y the latitude.
            aLon = context.getPositionX();
            aLat = context.getPositionY();
            aAngle = context.getOverlayView().getCompassGauge().getDirection();
            aElev = context.getOverlayView().getElevationGauge().getElevation();
            aAcc = context.getOverlayView().getPositionIndicator().getAccuracy();

            listenForB(context);
            return true;
        } else if (listeningForB) {
            bLon = context.getPositionX();
            bLat = context.getPositionY();
            bAngle = context.getOverlayView().getCompassGauge().getDirection();
            bElev = context.getOverlayView().getElevationGauge().getElevation();
            bAcc = context.getOverlayView().getPositionIndicator().getAccuracy();
            showResult(context);
            return true;
        }
        cancelTriangulation();
        return false;
    }


    /**
     * Both flags are cleared before the result is computed, so taps while a result dialog is open
     * fall through to the final branch of cursorTouched.
     */
    public void showResult(GeoCam context) {
        listeningForB = false;
        listeningForA = false;
        switch (measureType) {
            case DISTANCE:
                showDistanceResult(context);
                break;
            case HEIGHT:
                showHeightResult(context);
                break;
        }
        cancelTriangulation();
    }


    /**
     * will give a lon lat intersection for two lat lon points with a given heading
     */
    public LatLng getIntersectionPoint(double aLon, double aLat, double aAngle, double bLon, double bLat, double bAngle) {
        // Treats longitude and latitude as a flat plane and each sighting as a straight line
        // through its point. A heading h becomes a slope by folding opposite headings onto one
        // line with (h + 360) % 180, turning it into an angle from east with 90 minus that, and
        // taking the tangent; multiplying by the cosine of the mean latitude converts to degrees
        // of latitude per degree of longitude. Example: heading 45 at latitude 60 gives tan 45 = 1
        // times 0.5, a slope of 0.5.
        double medLat = (aLat + bLat) * .5;
        double cosMedLat = Math.cos(Math.toRadians(medLat));
        // slope of line a, b
        double a = Math.tan(Math.toRadians(90 - ((aAngle + 360) % 180))) * cosMedLat;
        double b = Math.tan(Math.toRadians(90 - ((bAngle + 360) % 180))) * cosMedLat;

        // intercept of line a, b
        double c = aLat - (a * aLon);
        double d = bLat - (b * bLon);

        // solve for interception point
        double lon = (d - c) / (a - b);
        double lat = (a * lon) + c;
        return new LatLng(lat, lon);
    }

    public LatLng getIntersectionPoint() {
        return getIntersectionPoint(aLon, aLat, aAngle, bLon, bLat, bAngle);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Recomputes the intersection with both headings shifted by the compass error in all four sign
     * combinations, measures each new point from B and returns the largest change against dist.
     */
    public double getError(double dist) {
        // largest shift of the intersection when both headings are off by the compass error
        LatLng measuredPoint = new LatLng(bLat, bLon);

        LatLng interSect = getIntersectionPoint(aLon, aLat, aAngle + COMPASS_ERROR_DEGREES, bLon, bLat, bAngle + COMPASS_ERROR_DEGREES);
        double idist = SphericalUtil.computeDistanceBetween(measuredPoint, interSect);
        double err1 = idist - dist;

        interSect = getIntersectionPoint(aLon, aLat, aAngle + COMPASS_ERROR_DEGREES, bLon, bLat, bAngle - COMPASS_ERROR_DEGREES);
        idist = SphericalUtil.computeDistanceBetween(measuredPoint, interSect);
        double err2 = idist - dist;


        interSect = getIntersectionPoint(aLon, aLat, aAngle - COMPASS_ERROR_DEGREES, bLon, bLat, bAngle - COMPASS_ERROR_DEGREES);
        idist = SphericalUtil.computeDistanceBetween(measuredPoint, interSect);
        double err3 = idist - dist;


        interSect = getIntersectionPoint(aLon, aLat, aAngle - COMPASS_ERROR_DEGREES, bLon, bLat, bAngle + COMPASS_ERROR_DEGREES);
        idist = SphericalUtil.computeDistanceBetween(measuredPoint, interSect);
        double err4 = idist - dist;

        return Math.max(err1, Math.max(err2, Math.max(err3, err4)));
    }

    /**
     * guesses what the 1 sd extremes of the position of A should be
     */
    public LatLng[] getAPositionExtremes() {
        // Slope of the line through A at right angles to its sighting, since -h folded by 180 is
        // the heading's angle turned a quarter turn. A step of aAcc converted to degrees is split
        // along that line with 1 / sqrt(m^2 + 1) and turned into longitude by dividing by the
        // latitude cosine. Example: heading 0 and aAcc 111.111 m give slope 0 and points at aLon
        // plus or minus 0.001 / cos(latitude) on aLat.
        double medLat = (aLat + bLat) * .5;
        double cosMedLat = Math.cos(Math.toRadians(medLat));
        double m1 = Math.tan(Math.toRadians(-aAngle % 180)) * cosMedLat;
        double ml1 = distanceToDegrees(aAcc);
        double dx1 = ml1 / Math.sqrt(Math.pow(m1, 2) + 1) / cosMedLat;
        double dx2 = (ml1 * -1) / Math.sqrt(Math.pow(m1, 2) + 1) / cosMedLat;
        return new LatLng[]{new LatLng((m1 * dx1) + aLat, dx1 + aLon), new LatLng((m1 * dx2) + aLat, dx2 + aLon)};
    }


    /**
     * guesses what the 1 sd extremes of the position of B should be
     */
    public LatLng[] getBPositionExtremes() {
        // Same construction as for A, using B's heading and accuracy.
        double medLat = (aLat + bLat) * .5;
        double cosMedLat = Math.cos(Math.toRadians(medLat));
        double m2 = Math.tan(Math.toRadians(-bAngle % 180)) * cosMedLat;
        double ml2 = distanceToDegrees(bAcc);
        double dx3 = ml2 / Math.sqrt(Math.pow(m2, 2) + 1) / cosMedLat;
        double dx4 = (ml2 * -1) / Math.sqrt(Math.pow(m2, 2) + 1) / cosMedLat;
        return new LatLng[]{new LatLng((m2 * dx3) + bLat, dx3 + bLon), new LatLng((m2 * dx4) + bLat, dx4 + bLon)};
    }


    /**
     * guesses what the 1 sd extremes of the position of C should be
     */
    public LatLng[] getCPositionExtremes() {
        double medLat = (aLat + bLat) * .5;
        double cosMedLat = Math.cos(Math.toRadians(medLat));

        LatLng zeroPoint = getIntersectionPoint();  // this is the centre of the circle around which we will plot the ellipse
        // Slope at right angles to A's sighting, the direction in which A's error moves the
        // intersection.
        double m1 = Math.tan(Math.toRadians(-aAngle % 180)) * cosMedLat;
        // the compass error grows with the distance from A to the intersection point
        double aError = aAcc + SphericalUtil.computeDistanceBetween(new LatLng(aLat, aLon), new LatLng(zeroPoint.latitude, zeroPoint.longitude)) * Math.tan(Math.toRadians(COMPASS_ERROR_DEGREES));
        // Example: aAcc 5 m and 100 m from A to the intersection give 5 + 100 * tan 2 degrees,
        // about 8.5 m, then about 7.6e-5 degrees.
        double ml1 = distanceToDegrees(aError);
        double dx1 = ml1 / Math.sqrt(Math.pow(m1, 2) + 1);
        double dx2 = (ml1 * -1) / Math.sqrt(Math.pow(m1, 2) + 1);
        double dy1 = m1 * dx1;
        double dy2 = m1 * dx2;

        double m2 = Math.tan(Math.toRadians(-bAngle % 180)) * cosMedLat;
        double bError = bAcc + SphericalUtil.computeDistanceBetween(new LatLng(bLat, bLon), new LatLng(zeroPoint.latitude, zeroPoint.longitude)) * Math.tan(Math.toRadians(COMPASS_ERROR_DEGREES));
        double ml2 = distanceToDegrees(bError);
        double dx3 = ml2 / Math.sqrt(Math.pow(m2, 2) + 1);
        double dx4 = (ml2 * -1) / Math.sqrt(Math.pow(m2, 2) + 1);
        double dy3 = m2 * dx3;
        double dy4 = m2 * dx4;


        // Two points across A's sighting line and two across B's, all centred on the intersection,
        // for drawing the spread on the map.
        return new LatLng[]{
                new LatLng(dy1 + zeroPoint.latitude, dx1 + zeroPoint.longitude),
                new LatLng(dy2 + zeroPoint.latitude, dx2 + zeroPoint.longitude),
                new LatLng(dy3 + zeroPoint.latitude, dx3 + zeroPoint.longitude),
                new LatLng(dy4 + zeroPoint.latitude, dx4 + zeroPoint.longitude)};
    }

    private void setTestingFairclough() {
        GeoCam.LogWarning("triangulation results are in testing mode!");
        aLon = -0.0656282901763916;
        aLat = 51.51344322994464;
        bLon = -0.0656282901763916;
        bLat = 51.51189416576637;
        aAcc = 5;
        bAcc = 10;
        aAngle = 275;
        bAngle = 295;
    }

    private void setTestingSimple() {
        GeoCam.LogWarning("triangulation results are in testing mode!");
        aLon = 0;
        aLat = 1;
        bLon = 0;
        bLat = -1;
        aAcc = 5;
        bAcc = 7;
        aAngle = -135;
        bAngle = 120;
    }

    /**
     * haversine distance between two points
     *
     * @param isDeg true if the coordinates are given in degrees, false for radians
     */
    public static double calcDistance(double lon1, double lat1, double lon2, double lat2, boolean isDeg) {
        // Haversine: a = sin^2(dLat / 2) + cos lat1 * cos lat2 * sin^2(dLon / 2), central angle 2
        // * atan2(sqrt a, sqrt(1 - a)), times RT. Example: from latitude 0 to 1 on one meridian,
        // dLat is 0.017453 rad and the result is about 111,133 m. In radian mode the latitudes are
        // used as given.
        double dLat, dLon, a, ans;

        if (isDeg) {

            lat1 = Math.toRadians(lat1);

            lat2 = Math.toRadians(lat2);

            dLon = Math.toRadians(lon2 - lon1);

        } else {

            dLon = lon2 - lon1;
        }
        dLat = lat2 - lat1;

        a = Math.pow(Math.sin(dLat * .5), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon * .5), 2);


        ans = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return Math.abs(ans * 2 * RT);
    }


    public void showDistanceResult(final GeoCam context) {

        // check for headings close to the cardinal points
        double aDeg90 = Math.abs(aAngle - 90);
        double aDeg180 = Math.abs(aAngle - 180);
        double aDeg270 = Math.abs(aAngle - 270);
        double aDeg360 = Math.abs(aAngle - 360);
        double bDeg90 = Math.abs(bAngle - 90);
        double bDeg180 = Math.abs(bAngle - 180);
        double bDeg270 = Math.abs(bAngle - 270);
        double bDeg360 = Math.abs(bAngle - 360);
        // Smallest gap from either heading to 0, 90, 180, 270 or 360 degrees; a gap under the
        // compass error, such as a heading of 91 or -1, rejects the measurement before any dialog.
        double minCard = Math.min(Math.min(Math.abs(aAngle), Math.min(aDeg90, Math.min(aDeg180, Math.min(aDeg270, aDeg360)))),
                Math.min(Math.abs(bAngle), Math.min(bDeg90, Math.min(bDeg180, Math.min(bDeg270, bDeg360)))));
        if (minCard < COMPASS_ERROR_DEGREES) {
            GeoCam.LogWarning("cannot triangulate, heading to close to one cardinal point");
            ToastManager.showToast(context, R.string.nocardinal, Toast.LENGTH_LONG);
            success = false;
            return;
        }


        LatLng pointC = getIntersectionPoint();
        // Must reach 4, so the two raw headings have to differ by at least 8 degrees.
        double halfAngle = Math.abs(bAngle - aAngle) / 2;


        // Metres walked between the sightings; it must be at least three times the worse accuracy,
        // for example 30 m when the accuracies are 5 and 10.
        double baseDistance = SphericalUtil.computeDistanceBetween(new LatLng(bLat, bLon), new LatLng(aLat, aLon));
        currD = SphericalUtil.computeDistanceBetween(new LatLng(bLat, bLon), new LatLng(pointC.latitude, pointC.longitude));


        // calculate the heading
        double a1 = SphericalUtil.computeHeading(new LatLng(aLat, aLon), new LatLng(pointC.latitude, pointC.longitude));
        double b1 = SphericalUtil.computeHeading(new LatLng(bLat, bLon), new LatLng(pointC.latitude, pointC.longitude));
        // difference between the computed headings and the compass headings
        double adt = a1 - aAngle;
        double bdt = b1 - bAngle;

        if ((baseDistance < (3 * Math.max(aAcc, bAcc))) || (halfAngle < 4)) {
            GeoCam.LogWarning("distance moved too small or angle delta too narrow");
            success = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
            builder.setTitle(R.string.nomove);
            builder.setMessage(R.string.nomovedetails);
            builder.setPositiveButton(context.getResources().getString(R.string.showmap), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    context.showTriangulateMap();
                }
            });
            builder.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // no need to do anything here
                }
            });
            builder.show();
        } else {
            // Both computed headings must lie within 30 degrees of the compass headings, otherwise
            // the lines meet behind the observer. Each difference is taken as the shorter way round
            // (-180 to 180), so -5 against a compass 355 differs by 0.
            if ((Math.abs((adt % 360 + 540) % 360 - 180) > 30) || ((Math.abs((bdt % 360 + 540) % 360 - 180) > 30)) || ((Math.abs(aAngle - bAngle) < 4))) {
                GeoCam.LogWarning("could not determine an intersection point");
                success = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
                builder.setTitle(R.string.triangulate);
                builder.setMessage(R.string.nointersect);
                builder.setPositiveButton(context.getResources().getString(R.string.showmap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.showTriangulateMap();
                    }
                });
                builder.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // no need to do anything here
                    }
                });
                builder.show();
            } else if (currD < 20) {
                GeoCam.LogWarning("the object is too close");
                success = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
                builder.setTitle(R.string.triangulate);
                builder.setMessage(R.string.tooclose);
                builder.setPositiveButton(context.getResources().getString(R.string.showmap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.showTriangulateMap();
                    }
                });
                builder.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // no need to do anything here
                    }
                });
                builder.show();
            } else {


                GeoCam.LogEvent("valid triangulation, showing result");
                success = true;

                // Reported precision is the largest shift of the point under the compass error,
                // from getError.
                currAcc = getError(currD);

                String accString = MetricConverter.outputNiceDistanceString(currAcc);
                // use only the standard heading error for charting!
                chartAcc = Math.max(aAcc, bAcc) + (currD * Math.sin(Math.toRadians(COMPASS_ERROR_DEGREES)));
                String out = context.getResources().getString(R.string.moveresult) + " " + MetricConverter.outputNiceDistanceString(currD) + ".\n";
                out = out + context.getResources().getString(R.string.precision) + " " + accString + ".\n";

                AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
                builder.setTitle(R.string.triangulate);
                builder.setMessage(out);
                builder.setPositiveButton(context.getResources().getString(R.string.showmap), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        context.showTriangulateMap();
                    }
                });
                builder.setNegativeButton(R.string.okk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // no need to do anything here
                    }
                });
                builder.show();
            }
        }
    }

    public void showHeightResult(GeoCam context) {
        // Sightings 120 degrees or more apart are refused as too high.
        if (Math.abs(bElev - aElev) >= 120) {
            ToastManager.showToast(context, context.getResources().getString(R.string.toohigh), Toast.LENGTH_SHORT);
        } else {
            // currD is the horizontal distance entered in calcDistanceFromElev, so the height is
            // distance * (tan of the top's elevation - tan of the base's).
            double height = currD * Math.abs(Math.tan(Math.toRadians(bElev)) - Math.tan(Math.toRadians(aElev)));
            ToastManager.showToast(context, context.getResources().getString(R.string.heightresult) + " " +
                            GeocamDecimalFormat.TWO_DIGITS.format(MetricConverter.outputDistance(height)) + MetricConverter.unitString,
                    Toast.LENGTH_LONG);
        }
    }


    /**
     * The entered number is converted from the displayed unit and stored in currD before point A
     * is prompted. Text that does not parse shows a toast and leaves both listening flags
     * unchanged, and Cancel does nothing, so in either case no sightings are taken.
     */
    public void calcDistanceFromElev(final Context context) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog);
        alert.setMessage(context.getResources().getString(R.string.enterheight) + " (" + MetricConverter.unitString + ")");

        // Set an EditText view to get user input
        final EditText input = new EditText(context);
        alert.setView(input);

        alert.setPositiveButton(R.string.okk, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = input.getText().toString();
                try {
                    double distance = Double.parseDouble(value);
                    distance = MetricConverter.inputDistance(distance);
                    currD = distance;
                    listenForA(context);
                } catch (Exception e) {
                    ToastManager.showToast(context, R.string.notanint, Toast.LENGTH_LONG);
                    return;
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
            }
        });

        alert.show();

    }


    /**
     * Shows the live position and orientation in a dialog that closes on a touch outside it; the
     * elevation is passed with its sign flipped.
     */
    public void showBearingDetails(GeoCam context) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle(R.string.bearingdetails);
        dialog.setContentView(R.layout.showbearings);
        // show current bearing
        PictureViewer.writeBearingDetails(dialog, context.getPositionX(), context.getPositionY(), context.getPositionZ(),
                context.getOrientation(), context.getInclinaison(), -context.getElevation());
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    /**
     * Metres to degrees at 111111 m per degree, so 5 m becomes about 4.5e-5 degrees; this is the
     * latitude scale, and callers apply the cosine themselves for longitude.
     */
    public double distanceToDegrees(double distance) {
        return distance / 111111;
    }

}
