/*
 * Turns one 32 by 32 frame into a temperature in a result the caller owns, either by searching the
 * region itself or by using a given Rect; Factory creates instances.
 */
package com.zenridex.thermometry;

import android.graphics.Rect;

/**
 * 测温算法
 * @see ThermoAlgorithmFactory
 */
public interface ThermoAlgorithm {

    /**
     * 自动查找额头区域后测温
     */
    void measureTemperature(float[][] temperatures, ThermoMeasureResult result);

    /**
     * 在给定的区域内测温
     */
    void measureTemperature(float[][] temperatures, Rect rect, ThermoMeasureResult result);

    interface Factory {
        ThermoAlgorithm createThermoAlgorithm();
    }
}
