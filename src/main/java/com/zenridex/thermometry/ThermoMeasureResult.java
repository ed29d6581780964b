/*
 * A mutable holder that is refilled on each frame with a type code, a temperature and a reference
 * to the last frame passed in; callers reuse one instance across calls.
 */
package com.zenridex.thermometry;

/**
 * 测温结果
 * type: -1 无效值；1 完整采样周期的结果；2 尽快上报的值或温度下降
 */
public class ThermoMeasureResult {

    private int type = -1;
    private float temperature;
    private float[][] latestFrame;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getTemperature() {
        return temperature;
    }

    /**
     * setType alone leaves the previous temperature in place.
     */
    public void set(int type, float temperature) {
        this.type = type;
        this.temperature = temperature;
    }

    public float[][] getLatestFrame() {
        return latestFrame;
    }

    public void setLatestFrame(float[][] latestFrame) {
        this.latestFrame = latestFrame;
    }
}
