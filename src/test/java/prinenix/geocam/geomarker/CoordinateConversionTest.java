/*
 * Checks CoordinateConversion's lat/lon output as UTM, MGRS and Maidenhead strings, and MGRS read
 * back to lat/lon, including round trips and short and malformed grids.
 */
package prinenix.geocam.geomarker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConversionTest {

    private final CoordinateConversion conversion = new CoordinateConversion();

    @Test
    public void theEiffelTowerInUtmAndMgrs() {
        assertEquals("31U 448251 5411935", conversion.latLon2UTM(48.8582222, 2.2945));
        // MGRS keeps the UTM zone, adds the 100 km square letters, and keeps the last five digits
        // of each value: 448251 becomes 48251 and 5411935 becomes 11935.
        assertEquals("31U DQ 48251 11935", conversion.latLon2MGRUTM(48.8582222, 2.2945));
    }

    @Test
    public void mgrsReadsBackInBothHemispheresAndEvenZones() {
        // These points cover both hemispheres, east and west. Each must read back within 2e-5
        // degrees.
        double[][] places = {{48.8582222, 2.2945}, {-33.8568, 151.2153}, {-54.8019, -68.3030}, {64.1466, -21.9426}, {0.5, 36.8}};
        for (double[] place : places) {
            double[] back = conversion.mgrutm2LatLon(conversion.latLon2MGRUTM(place[0], place[1]));
            assertEquals(place[0], back[0], 2e-5);
            assertEquals(place[1], back[1], 2e-5);
        }
    }

    @Test
    public void mgrsWithFewerDigitsIsTheSquaresCorner() {
        // One digit each is 10 km precision, so "4 1" is read as the square's corner at 40000
        // 10000.
        double[] tenKm = conversion.mgrutm2LatLon("31U DQ 4 1");
        double[] metre = conversion.mgrutm2LatLon("31U DQ 40000 10000");
        assertEquals(metre[0], tenKm[0], 1e-9);
        assertEquals(metre[1], tenKm[1], 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMalformedMgrsIsRefused() {
        // Three easting digits against five northing digits are unequal, so the grid is refused.
        conversion.mgrutm2LatLon("31U DQ 482 11932");
    }

    @Test
    public void maidenheadLocators() {
        // Latitude 0 and longitude 0 fall at the start of field JJ, square 00 and subsquare aa.
        assertEquals("JJ00aa", conversion.latLonToMaidenhead(0, 0));
        assertEquals("JN58sd", conversion.latLonToMaidenhead(48.1375, 11.575));
    }
}
