package com.zenridex.thermometry;

/**
 * 热眼测温摄像头（32 * 32 的温度传感器）
 * @see ThermometerFactory SDK 的使用入口
 */
public interface Thermometer {

    /**
     * @return 摄像头可用返回: true；否则: false
     */
    boolean isAvailable();

    /**
     * @return 热眼的固件版本号
     */
    String getVersion();

    /**
     * @return 摄像头附近的环境温度
     */
    float getAmbientTemperature();

    /**
     * 持续获取 32 * 32 的温度数据，直到调用 {@link #stop()}
     * @param temperaturesListener 温度数据的回调
     */
    void getTemperatures(TemperaturesListener temperaturesListener);

    /**
     * 停止获取温度数据，可在回调中或其他线程调用
     */
    void stop();

    /**
     * ThermometerFactory takes the device from persist.thermometry.device, or chooses the port by
     * model when that property is empty.
     */
    interface Factory {
        Thermometer createThermometer();
    }
}
