/*
 * Entry point that builds a new ThermometerDevice, with fresh serial settings, on each call.
 */
package com.zenridex.thermometry;

/**
 * Thermometer SDK，使用入口
 */
public class ThermometerFactory implements Thermometer.Factory{

    @Override
    public Thermometer createThermometer() {
        return new ThermometerDevice();
    }

}
