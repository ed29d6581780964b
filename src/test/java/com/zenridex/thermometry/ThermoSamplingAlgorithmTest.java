/*
 * Feeds the default algorithm synthetic head frames and checks when it reports: an early type 2
 * after three samples, type 1 after twenty-one, a drop reported at once, -1 on frames with no
 * usable point, and a caller's Rect taking precedence.
 */
package com.zenridex.thermometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThermoSamplingAlgorithmTest {

    /**
     * JUnit makes a new test instance for each method, so each test starts with fresh algorithm
     * state.
     */
    private final ThermoAlgorithm algorithm = new ThermoAlgorithmFactory().createThermoAlgorithm();
    private final ThermoMeasureResult result = new ThermoMeasureResult();

    private int measure(float headTemperature) {
        algorithm.measureTemperature(Frames.head(headTemperature), result);
        return result.getType();
    }

    @Test
    public void reportsEarlyOnThirdSampleThenFullCycleOfTwentyOne() {
        // The first frame is a rise from nothing: it restarts the sampling.
        assertEquals(-1, measure(36.0f));
        assertEquals(-1, measure(36.1f));
        assertEquals(-1, measure(36.2f));
        assertEquals(2, measure(36.3f));
        // 36.2 is the middle of the three samples 36.1, 36.2 and 36.3.
        assertEquals(36.2f, result.getTemperature(), 0.001f);
        // Values 4..20 of sample feed 36.4 to 38.0, seventeen frames; with the three above, 38.1
        // is the twenty-first.
        for (int sample = 4; sample < 21; sample++) {
            assertEquals(-1, measure(36.0f + sample / 10f));
        }
        // Samples 36.1 .. 38.1 sorted: the 15th to 19th, 37.5 .. 37.9, are averaged.
        assertEquals(1, measure(38.1f));
        assertEquals(37.7f, result.getTemperature(), 0.001f);
    }

    @Test
    public void dropIsReportedAtOnceAndRiseRestartsSampling() {
        for (int i = 0; i < 4; i++) {
            measure(36.6f);
        }
        assertEquals(2, measure(34.0f));
        assertEquals(34.0f, result.getTemperature(), 0.001f);

        // As after the first frame of the first test, this rise restarts the sampling and the
        // third sample after it reports early.
        assertEquals(-1, measure(36.6f));
        assertEquals(-1, measure(36.6f));
        assertEquals(-1, measure(36.6f));
        assertEquals(2, measure(36.6f));
        assertEquals(36.6f, result.getTemperature(), 0.001f);
    }

    @Test
    public void frameWithoutUsablePointGivesNoValueButKeepsTheFrame() {
        measure(36.6f);
        // Seeds a valid result, so the -1 below must come from the algorithm overwriting it.
        result.set(2, 36.6f);
        float[][] empty = Frames.uniform(25f);
        algorithm.measureTemperature(empty, result);
        assertEquals(-1, result.getType());
        assertSame(empty, result.getLatestFrame());
    }

    @Test
    public void callersRectChoosesTheRegion() {
        // The forehead search would take the upper block; the caller asks for the lower one.
        float[][] frame = Frames.fill(Frames.fill(Frames.uniform(25f), 2, 2, 8, 8, 36.6f), 20, 20, 28, 28, 38.0f);
        // Rect is left, top, right, bottom, so this spans rows and columns 18..30 and takes in
        // only the 38.0 block.
        Rect lower = new Rect(18, 18, 31, 31);
        for (int i = 0; i < 4; i++) {
            algorithm.measureTemperature(frame, lower, result);
        }
        assertEquals(2, result.getType());
        assertEquals(38.0f, result.getTemperature(), 0.001f);
        assertSame(frame, result.getLatestFrame());
    }
}
