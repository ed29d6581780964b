/*
 * Checks the static helpers on hand-built frames: forehead rows found against a threshold, the
 * neighbour rule for centre points, rounded and outlier-trimmed averages, sorted values inside a
 * Rect, the hottest point off the border, and property lookup with a typed default.
 */
package com.zenridex.thermometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ThermoUtilsTest {

    @Test
    public void foreheadRectNeedsTwoHotRowsAndIsCappedAtTwelveRows() {
        // A frame with nothing above 30 has no forehead, and a single hot row is not enough.
        assertNull(ThermoUtils.measureForeheadRect(Frames.uniform(25f), 30f));
        assertNull(ThermoUtils.measureForeheadRect(Frames.fill(Frames.uniform(25f), 5, 0, 5, 31, 36f), 30f));
        // Rows 4..9 are hot: the bottom takes in the first cool row.
        assertEquals(new Rect(0, 4, 32, 11),
                ThermoUtils.measureForeheadRect(Frames.fill(Frames.uniform(25f), 4, 10, 9, 20, 36f), 30f));
        // Rect bottom is exclusive: rows 3..31 are hot, but the result covers only rows 3..14,
        // twelve rows, and again the full width 0..32.
        assertEquals(new Rect(0, 3, 32, 15),
                ThermoUtils.measureForeheadRect(Frames.fill(Frames.uniform(25f), 3, 10, 31, 20, 36f), 30f));
    }

    @Test
    public void centreNeedsFourCloseNeighboursAndIsNeitherHottestNorOnBorder() {
        // A plus: the centre at row 10, column 10 has four close neighbours.
        float[][] plus = Frames.fill(Frames.fill(Frames.uniform(25f), 9, 10, 11, 10, 36f), 10, 9, 10, 11, 36f);
        // Making the centre the hottest point gets it refused.
        plus[10][10] = 36.5f;
        assertTrue("the hottest point is no centre", ThermoUtils.measureTemperatures(plus, null).isEmpty());

        // An isolated hotter point elsewhere lets the centre qualify; the single value returned is
        // 36.0, not the centre's 36.5.
        plus[20][20] = 40f;
        assertEquals(Arrays.asList(36.0f), ThermoUtils.measureTemperatures(plus, null));

        plus[11][10] = 25f;
        assertTrue("three neighbours are too few", ThermoUtils.measureTemperatures(plus, null).isEmpty());

        // Hot rows on the top border: the points checked all lie on row 0.
        float[][] border = Frames.fill(Frames.fill(Frames.uniform(25f), 0, 5, 0, 15, 37f), 1, 5, 1, 15, 36f);
        assertTrue(ThermoUtils.measureTemperatures(border, new Rect(0, 0, 32, 32)).isEmpty());
    }

    @Test
    public void averageLeavesOutliersOut() {
        List<Float> values = Arrays.asList(36.6f, 36.6f, 36.6f, 36.6f, 36.6f, 36.6f, 36.6f, 36.6f, 35.6f);
        // Eight 36.6 and one 35.6 average 36.489, which average rounds to 36.5;
        // calcAverageTemperature then drops the 35.6, 0.9 away, and averages the eight 36.6
        // values.
        assertEquals(36.5f, ThermoUtils.average(values), 0.001f);
        assertEquals(36.6f, ThermoUtils.calcAverageTemperature(values), 0.001f);
        // None within 0.3 of the average: the rounded average stays.
        assertEquals(36.5f, ThermoUtils.calcAverageTemperature(Arrays.asList(35.0f, 38.0f)), 0.001f);
    }

    @Test
    public void sortedTemperaturesOfRectFallBackToWholeFrameWhenEmpty() {
        float[][] frame = Frames.fill(Frames.uniform(25f), 2, 2, 3, 3, 36f);
        frame[0][0] = 40f;
        // Rect(2, 2, 5, 4) covers columns 2..4 and rows 2..3: four 36s plus the two 25s of column
        // 4, in descending order; the 40 at [0][0] lies outside it.
        assertEquals(Arrays.asList(36f, 36f, 36f, 36f, 25f, 25f),
                ThermoUtils.getSortedTemperatures(frame, new Rect(2, 2, 5, 4)));
        // An empty Rect gives all 1024 values, hottest first.
        List<Float> whole = ThermoUtils.getSortedTemperatures(frame, new Rect(5, 5, 5, 5));
        assertEquals(1024, whole.size());
        assertEquals(40f, whole.get(0), 0f);
        assertEquals(25f, whole.get(1023), 0f);
    }

    @Test
    public void topCenterSkipsTheBorder() {
        float[][] frame = Frames.uniform(25f);
        frame[0][5] = 40f;
        frame[12][7] = 39f;
        // Point is x, y, so (7, 12) is column 7, row 12: the 39 wins because the hotter 40 lies on
        // row 0.
        assertEquals(new Point(7, 12), ThermoUtils.getTopCenter(frame));
    }

    @Test
    public void propGivesSetValueOrDefault() {
        ShadowSystemProperties.override("persist.thermometry.baud_rate", "115200");
        // The default's type sets the result's type, so the string "115200" comes back as the int
        // 115200.
        assertEquals(115200, (int) ThermoUtils.getProp("persist.thermometry.baud_rate", 921600));
        assertEquals("/dev/ttyUSB7", ThermoUtils.getProp("persist.thermometry.unset", "/dev/ttyUSB7"));
    }
}
