package com.zenridex.thermometry;

import java.util.Arrays;

/** Builds 32 by 32 frames, [row][column], for the tests. */
final class Frames {

    static float[][] uniform(float value) {
        // Filled as [row][column], 32 rows of 32 values.
        float[][] frame = new float[32][32];
        for (float[] row : frame) {
            Arrays.fill(row, value);
        }
        return frame;
    }

    /** Fills rows top..bottom and columns left..right, both inclusive. */
    static float[][] fill(float[][] frame, int top, int left, int bottom, int right, float value) {
        for (int row = top; row <= bottom; row++) {
            // The end index of Arrays.fill is exclusive, hence right + 1.
            Arrays.fill(frame[row], left, right + 1, value);
        }
        return frame;
    }

    /** A head at the given temperature over a 25-degree background. */
    static float[][] head(float value) {
        // Rows 4..15 and columns 10..21, a 12 by 12 block.
        return fill(uniform(25f), 4, 10, 15, 21, value);
    }
}
