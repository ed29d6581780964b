package com.zenridex.thermometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * An example of the SDK, not a test: it asserts nothing and the plain test run leaves it out. Robolectric gives it the
 * Android host. It reads the sensor file named by -Dsensor (stubs/device.txt by default) and measures a body
 * temperature from its frames until the first full-cycle result.
 *
 * <pre>mvn -q test -Dtest=ThermometerExample [-Dsensor=path/to/sensor.txt]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerExample {

    @Test
    public void run() {
        // On a terminal this is `setprop persist.thermometry.device /dev/ttyS3`, or left empty to choose by model.
        ShadowSystemProperties.override("persist.thermometry.device", System.getProperty("sensor", "stubs/device.txt"));

        Thermometer thermometer = new ThermometerFactory().createThermometer();
        System.out.println("available: " + thermometer.isAvailable());
        System.out.println("version: " + thermometer.getVersion());
        System.out.println("ambient temperature: " + thermometer.getAmbientTemperature());

        ThermoAlgorithm algorithm = new ThermoAlgorithmFactory().createThermoAlgorithm();
        ThermoMeasureResult result = new ThermoMeasureResult();
        // The result object is reused for every frame; the callback runs on the thread reading
        // frames.
        thermometer.getTemperatures(frame -> {
            algorithm.measureTemperature(frame, result);
            if (result.getType() != -1) {
                System.out.printf("type %d: %.1f%n", result.getType(), result.getTemperature());
            }
            // Type 2 values print and sampling goes on; only a full-cycle result stops the stream.
            if (result.getType() == 1) {
                // stop is allowed inside the callback; getTemperatures then returns.
                thermometer.stop();
            }
        });
    }
}
