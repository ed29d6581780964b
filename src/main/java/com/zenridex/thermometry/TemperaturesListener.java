package com.zenridex.thermometry;

/**
 * 温度数据的回调，由底层库在获取温度的线程上调用
 * @see Thermometer#getTemperatures(TemperaturesListener)
 */
public interface TemperaturesListener {

    /**
     * @param temperatures 32 * 32 的温度数据，temperatures[row][column]
     */
    void onTemperatures(float[][] temperatures);
}
