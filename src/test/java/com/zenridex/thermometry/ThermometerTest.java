/*
 * Runs the device class against text sensor files in a temporary folder, each named by the
 * persist.thermometry.device property. It checks version and ambient reading, frame streaming that
 * loops until stop, a missing device, a nested call, cleanup against a concurrent stop, and port
 * choice by model.
 */
package com.zenridex.thermometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ThermometerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each cell is offset + row * 100 + column, e.g. 5000 + 3 * 100 + 7 = 5307; the largest value
     * at offset 0 is 3131, so frames at 0 and 5000 never share a value and any misordering shows
     * up.
     */
    private static float[][] numbered(int offset) {
        float[][] frame = new float[32][32];
        for (int row = 0; row < 32; row++) {
            for (int column = 0; column < 32; column++) {
                frame[row][column] = offset + row * 100 + column;
            }
        }
        return frame;
    }

    /** Writes a sensor file and points persist.thermometry.device at it. */
    private Thermometer thermometerOn(String version, String ambient, float[][]... frames) throws IOException {
        // The file holds a version line, an ambient line, then one line of 32 space-separated
        // values for each frame row.
        StringBuilder text = new StringBuilder(version).append('\n').append(ambient).append('\n');
        for (float[][] frame : frames) {
            for (float[] row : frame) {
                for (float value : row) {
                    text.append(value).append(' ');
                }
                text.append('\n');
            }
        }
        File sensor = folder.newFile();
        Files.writeString(sensor.toPath(), text);
        // This is set before the factory call so that the new thermometer takes this file as its
        // device.
        ShadowSystemProperties.override("persist.thermometry.device", sensor.getPath());
        return new ThermometerFactory().createThermometer();
    }

    @Test
    public void readsSensorAndStreamsFramesInOrderUntilStopped() throws IOException {
        Thermometer thermometer = thermometerOn("2.1.0", "23.5", numbered(0), numbered(5000));
        assertTrue(thermometer.isAvailable());
        assertEquals("2.1.0", thermometer.getVersion());
        assertEquals(23.5f, thermometer.getAmbientTemperature(), 0f);

        List<float[][]> frames = new ArrayList<>();
        // getTemperatures returns only after stop, so the assertions below read a finished list.
        thermometer.getTemperatures(frame -> {
            frames.add(frame);
            if (frames.size() == 3) {
                thermometer.stop();
            }
        });
        assertEquals(3, frames.size());
        assertArrayEquals(numbered(0), frames.get(0));
        assertArrayEquals(numbered(5000), frames.get(1));
        assertArrayEquals("starts over after the last frame", numbered(0), frames.get(2));
    }

    @Test
    public void missingDeviceIsUnavailableAndThrowsIOException() {
        ShadowSystemProperties.override("persist.thermometry.device", new File(folder.getRoot(), "none").getPath());
        Thermometer thermometer = new ThermometerFactory().createThermometer();
        // Creation does not throw; it logs under the tag thermo, and later calls report the
        // failure.
        assertTrue(ShadowLog.getLogsForTag("thermo").stream().anyMatch(log -> log.msg.equals("device can not read write")));
        assertFalse(thermometer.isAvailable());
        assertThrows(IOException.class, thermometer::getVersion);
    }

    @Test
    public void secondCallWhileStreamingThrowsAndEndsTheStream() throws IOException {
        Thermometer thermometer = thermometerOn("2.1.0", "23.5", numbered(0));
        // The listener's getVersion counts as a second call during streaming; its
        // IllegalStateException escapes getTemperatures, and afterwards the device answers again.
        assertThrows(IllegalStateException.class, () -> thermometer.getTemperatures(frame -> thermometer.getVersion()));
        assertEquals("2.1.0", thermometer.getVersion());
    }

    /** Linux lists a process's open files in /proc/self/fd; the stand-in keeps the sensor open until nativeDelete. */
    private static boolean sensorOpen(String path) throws IOException {
        // Resolved so that it matches the absolute targets of the /proc fd links.
        Path sensor = Path.of(path).toRealPath();
        try (var descriptors = Files.list(Path.of("/proc/self/fd"))) {
            return descriptors.anyMatch(fd -> {
                try {
                    // A descriptor can close between the listing and the reading of its link; that
                    // counts as no match.
                    return Files.readSymbolicLink(fd).equals(sensor);
                } catch (IOException gone) {
                    return false;
                }
            });
        }
    }

    @Test
    public void stopFromAnotherThreadNeverSeesADeletedInstance() throws Exception {
        // Cast to reach handle and devicePath.
        ThermometerDevice device = (ThermometerDevice) thermometerOn("2.1.0", "23.5", numbered(0));
        CountDownLatch streaming = new CountDownLatch(1);
        CountDownLatch finish = new CountDownLatch(1);
        // The streaming thread calls stop itself, signals and then waits, so stop has happened
        // before the main thread takes the lock.
        Thread call = new Thread(() -> device.getTemperatures(frame -> {
            device.stop();
            streaming.countDown();
            try {
                finish.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        call.start();
        streaming.await();
        synchronized (device) {
            finish.countDown();
            // BLOCKED means waiting to enter a monitor; once finish releases it, the streaming
            // thread is expected to wait here for the device lock that this thread holds.
            while (call.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            // Holding the lock, this thread's stop() would still see the handle: its instance must be alive.
            assertTrue(device.handle != 0 && sensorOpen(device.devicePath));
        }
        call.join();
        // After the stream ends, the handle is cleared to 0.
        assertEquals(0, device.handle);
    }

    @Test
    public void emptyDevicePropertyChoosesPortByModel() {
        // With the device property left empty, the path follows Build.MODEL: one model gives
        // /dev/ttyS3 and another gives /dev/ttyUSB7.
        ShadowBuild.setModel("TPS467");
        assertEquals("/dev/ttyS3", ((ThermometerDevice) new ThermometerFactory().createThermometer()).devicePath);
        ShadowBuild.setModel("TPS900");
        assertEquals("/dev/ttyUSB7", ((ThermometerDevice) new ThermometerFactory().createThermometer()).devicePath);
    }
}
