/*
 * Checks the offset lookups of MapOffsetAPI and the Google and Baidu table classes against
 * expected values that the tests rebuild on their own from the shipped table files, read line by
 * line. Nearest cases take the row of the grid point closest to the input, and interpolation cases
 * blend the four cell corners with the local bilinear helper. Demo main methods are run with
 * System.out swapped for a buffer, so their printed lines can be parsed and compared. Every
 * comparison allows the EPS tolerance.
 */
package com.tordalia.leap.map.tools;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;

import org.junit.Test;

import com.GeoOffSetImpl;

public class MapOffsetAPITest {
    /**
     * Absorbs rounding gaps between the arithmetic here and in the production code, which may add
     * or blend the same values in another order.
     */
    private static final double EPS = 1e-9;

    /** Fields of the line of a shipped table that starts with key, read from the file itself. */
    private static String[] row(String file, String key) throws IOException
    {
        // The path comes from the API class constants and is resolved by
        // Class.getResourceAsStream; try-with-resources closes the reader even when the row is
        // found early.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(MapOffsetAPITest.class.getResourceAsStream(file)))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Appending the comma stops a key from matching a longer key that merely starts
                // with the same text.
                if (line.startsWith(key + ",")) return line.split(",");
            }
        }
        throw new AssertionError("no row " + key + " in " + file);
    }

    private static MapPos google(String lonLat) throws IOException
    {
        // A Google row begins with the "lon,lat" key, so fields 2 and 3 hold the longitude and
        // latitude offsets.
        String[] f = row(GoogleMapOffsetAPI.DEFAULT_OFFSET_DATA_FILE, lonLat);
        return new MapPos(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
    }

    /** Decodes a Baidu row: value = 500000000 + lonOffset * 100000 + latOffset, offsets in 1e-6 degrees. */
    private static MapPos baidu(int key) throws IOException
    {
        int value = Integer.parseInt(row(BaiduMapOffsetAPI.DEFAULT_OFFSET_DATA_FILE, String.valueOf(key))[1]) - 500000000;
        // Integer division splits the two parts before scaling to degrees; with Java truncation
        // toward zero, a negative value gives both parts the same sign.
        return new MapPos(value / 100000 / 1000000.0, value % 100000 / 1000000.0);
    }

    private static double lerp(double t, double start, double end)
    {
        return start + t * (end - start);
    }

    /** Bilinear offset at (tx, ty) of the cell spanned by the four corner offsets. */
    private static MapPos bilinear(double tx, double ty, MapPos lb, MapPos rb, MapPos lt, MapPos rt)
    {
        // Blends along longitude first on the bottom and top edges, then along latitude between
        // them; tx and ty are fractions in 0..1 of the cell width.
        return new MapPos(lerp(ty, lerp(tx, lb.longitude, rb.longitude), lerp(tx, lt.longitude, rt.longitude)),
                lerp(ty, lerp(tx, lb.latitude, rb.latitude), lerp(tx, lt.latitude, rt.latitude)));
    }

    private static String[] printedBy(Runnable main)
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            main.run();
        } finally {
            // Restoring in finally keeps a failing main from leaving System.out captured for later
            // tests.
            System.setOut(console);
        }
        // \R splits on any line break, so the count does not depend on the platform separator.
        return out.toString().split("\\R");
    }

    /** A table demo prints the point, then "1:   " and "2:   " with it shifted by Nearest and Interpolation. */
    private static void assertDemoShifts(Runnable main, double longitude, double latitude, MapPos offset)
    {
        String[] lines = printedBy(main);
        assertEquals("Ori: " + longitude + "," + latitude, lines[0]);
        for (int i = 1; i <= 2; i++) {
            // Both prefixes are five characters, so substring(5) leaves only the "lon,lat" pair.
            String[] shifted = lines[i].substring(5).split(",");
            assertEquals(i + ":   ", lines[i].substring(0, 5));
            assertEquals(longitude + offset.longitude, Double.parseDouble(shifted[0]), EPS);
            assertEquals(latitude + offset.latitude, Double.parseDouble(shifted[1]), EPS);
        }
    }

    private static void assertPos(double longitude, double latitude, MapPos actual)
    {
        assertEquals(longitude, actual.longitude, EPS);
        assertEquals(latitude, actual.latitude, EPS);
    }

    @Test
    public void demoProgramShiftsByInterpolationThenSubtractsFromTheSameInput() throws IOException
    {
        // The point lies in the 0.1 cell from 118.7,32.0, so tx is about 0.808 and ty about 0.225.
        MapPos offset = bilinear((118.780819 - 118.7) / 0.1, (32.022542 - 32.0) / 0.1,
                google("118.7,32.0"), google("118.8,32.0"), google("118.7,32.1"), google("118.8,32.1"));
        String[] lines = printedBy(() -> GeoOffSetImpl.main(new String[0]));
        // The first two lines are the shifted point and the last two are the same input minus the
        // offset, not a reversal of the shifted point.
        assertEquals(4, lines.length);
        assertEquals(118.780819 + offset.longitude, Double.parseDouble(lines[0]), EPS);
        assertEquals(32.022542 + offset.latitude, Double.parseDouble(lines[1]), EPS);
        assertEquals(118.780819 - offset.longitude, Double.parseDouble(lines[2]), EPS);
        assertEquals(32.022542 - offset.latitude, Double.parseDouble(lines[3]), EPS);
    }

    @Test
    public void googleDemoPrintsThePointShiftedByBothAlgorithms() throws IOException
    {
        assertDemoShifts(() -> GoogleMapOffsetAPI.main(new String[0]), 105.5, 38.8, google("105.5,38.8"));
    }

    @Test
    public void googleNearestShiftsByTheNearestGridPoint() throws IOException
    {
        // 118.76,31.94 rounds to the grid point 118.8,31.9.
        MapPos offset = google("118.8,31.9");
        MapPos pos = MapOffsetAPI.getMapPosWithOffset(new MapPos(118.76, 31.94), Algorithm.Nearest, "google");
        assertPos(118.76 + offset.longitude, 31.94 + offset.latitude, pos);
    }

    @Test
    public void googleOriginSubtractsTheOffsetAtTheGivenPoint() throws IOException
    {
        MapPos offset = google("105.6,38.7");
        // Nearest grid point 105.6,38.7; the mixed-case type shows that matching ignores case.
        MapPos pos = MapOffsetAPI.getMapPosOfOrigin(new MapPos(105.58, 38.66), Algorithm.Nearest, "Google");
        assertPos(105.58 - offset.longitude, 38.66 - offset.latitude, pos);
    }

    @Test
    public void googleOffsetIsInterpolatedInTheCellThatHoldsThePoint() throws IOException
    {
        // 105.56,38.73 sits 0.06 and 0.03 into the 105.5,38.7 cell, giving fractions 0.6 and 0.3.
        MapPos expected = bilinear(0.6, 0.3, google("105.5,38.7"), google("105.6,38.7"), google("105.5,38.8"), google("105.6,38.8"));
        assertPos(expected.longitude, expected.latitude, MapOffsetAPI.getMapOffset(new MapPos(105.56, 38.73), Algorithm.Interpolation, "google"));
    }

    @Test
    public void anyTypeButBaiduUsesTheGoogleTable() throws IOException
    {
        MapPos offset = google("105.5,38.8");
        // Null, an unknown name and a name that only contains "baidu" all select the Google table.
        for (String mapType : new String[] {null, "gaode", "baidu-map"}) {
            assertPos(offset.longitude, offset.latitude, MapOffsetAPI.getMapOffset(new MapPos(105.5, 38.8), Algorithm.Nearest, mapType));
        }
    }

    @Test
    public void googleInterpolationFallsBackToTheOtherEndOfAMissingCorner() throws IOException
    {
        // The cell east of lon 119.0 has no entries, so only the western corners count.
        MapPos bottom = google("119.0,32.0");
        MapPos top = google("119.0,32.1");
        MapPos offset = MapOffsetAPI.getMapOffset(new MapPos(119.05, 32.04), Algorithm.Interpolation, "google");
        // 32.04 is 0.04 into the cell, so the fraction is 0.4, applied only between the two
        // western corners.
        assertPos(lerp(0.4, bottom.longitude, top.longitude), lerp(0.4, bottom.latitude, top.latitude), offset);
    }

    @Test
    public void pointWithoutEntriesComesBackUnshifted()
    {
        MapPos outside = new MapPos(10.0, 50.0);
        for (String mapType : new String[] {"google", "baidu"}) {
            for (Algorithm algorithm : Algorithm.values()) {
                // With no entries near the point the offset is null, and both position methods
                // return the very same input object.
                assertNull(MapOffsetAPI.getMapOffset(outside, algorithm, mapType));
                assertSame(outside, MapOffsetAPI.getMapPosWithOffset(outside, algorithm, mapType));
                assertSame(outside, MapOffsetAPI.getMapPosOfOrigin(outside, algorithm, mapType));
            }
        }
        // A null position also yields a null offset instead of an exception.
        assertNull(MapOffsetAPI.getMapOffset(null, Algorithm.Nearest, "google"));
    }

    @Test
    public void googleTableLoadsEveryShippedRow() throws IOException
    {
        assertTrue(GoogleMapOffsetAPI.initOffsetData());
        Hashtable<String,MapPos> table = GoogleMapOffsetAPI.loadOffsetDataFromFile();
        // Table keys join longitude and latitude with an underscore instead of the file's comma.
        assertEquals(72, table.size());
        MapPos offset = google("118.8,32.0");
        assertPos(offset.longitude, offset.latitude, table.get("118.8_32.0"));
    }

    @Test
    public void baiduDemoPrintsThePointShiftedByBothAlgorithms() throws IOException
    {
        // Baidu keys pair with points as longitude hundredths followed by four digits of latitude
        // hundredths, here 105.55,38.88.
        assertDemoShifts(() -> BaiduMapOffsetAPI.main(new String[0]), 105.55, 38.88, baidu(105553888));
    }

    @Test
    public void baiduNearestShiftsByTheNearestGridPoint() throws IOException
    {
        MapPos offset = baidu(105563888);
        // 105.556,38.884 rounds to 105.56,38.88, which is key 105563888.
        MapPos pos = MapOffsetAPI.getMapPosWithOffset(new MapPos(105.556, 38.884), Algorithm.Nearest, "baidu");
        assertPos(105.556 + offset.longitude, 38.884 + offset.latitude, pos);
        // 75.99 * 100 is a little below 7599 in floating point, so the key must be rounded, not truncated.
        offset = baidu(75993947);
        pos = MapOffsetAPI.getMapPosWithOffset(new MapPos(75.99, 39.47), Algorithm.Nearest, "baidu");
        assertPos(75.99 + offset.longitude, 39.47 + offset.latitude, pos);
    }

    @Test
    public void baiduOriginSubtractsTheOffsetAtTheGivenPoint() throws IOException
    {
        MapPos offset = baidu(118783208);
        // Nearest grid point 118.78,32.08; the upper-case type is also accepted.
        MapPos pos = MapOffsetAPI.getMapPosOfOrigin(new MapPos(118.7849, 32.0751), Algorithm.Nearest, "BAIDU");
        assertPos(118.7849 - offset.longitude, 32.0751 - offset.latitude, pos);
    }

    @Test
    public void baiduOffsetIsInterpolatedInTheCellThatHoldsThePoint() throws IOException
    {
        // 118.783,32.027 is 0.003 and 0.007 into the 0.01 cell from 118.78,32.02, giving fractions
        // 0.3 and 0.7.
        MapPos expected = bilinear(0.3, 0.7, baidu(118783202), baidu(118793202), baidu(118783203), baidu(118793203));
        assertPos(expected.longitude, expected.latitude, MapOffsetAPI.getMapOffset(new MapPos(118.783, 32.027), Algorithm.Interpolation, "baidu"));
    }

    @Test
    public void baiduInterpolationRetriesMissingCornersOneTenthAway() throws IOException
    {
        // Only the lower-left corner (118.80, 32.10) is on the 0.01 grid; the others are 0.1 away.
        MapPos expected = bilinear(0.05, 0.05, baidu(118803210), baidu(118903210), baidu(118803220), baidu(118903220));
        // With corners 0.1 apart, 0.005 into the cell becomes a fraction of 0.05 on both axes.
        assertPos(expected.longitude, expected.latitude, MapOffsetAPI.getMapOffset(new MapPos(118.805, 32.105), Algorithm.Interpolation, "baidu"));
    }

    @Test
    public void baiduTableLoadsEveryShippedRow() throws IOException
    {
        assertTrue(BaiduMapOffsetAPI.initOffsetData());
        Hashtable<Integer,Integer> table = BaiduMapOffsetAPI.loadOffsetDataFromFile();
        // Values stay in their raw encoded form, so they equal the file's second field as an
        // integer.
        assertEquals(255, table.size());
        assertEquals(Integer.valueOf(row(BaiduMapOffsetAPI.DEFAULT_OFFSET_DATA_FILE, "118783202")[1]), table.get(118783202));
    }
}
