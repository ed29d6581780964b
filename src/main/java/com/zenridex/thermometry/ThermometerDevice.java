/*
 * Drives a serial thermal camera through a native library. The constructor reads the port and baud
 * rate from system properties and falls back to a path chosen by device model. Each data call
 * creates its own native instance, runs one native call on it and deletes it, so there is only a
 * live handle during such a call. The handle field and the object lock are shared with stop(),
 * which acts on the live instance from another thread. A second call made while one is running
 * fails instead of creating another instance.
 */
package com.zenridex.thermometry;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Thermometer的实现类
 */
public class ThermometerDevice implements Thermometer {
    static {
        // Loaded when the class initialises; every native method below depends on it.
        System.loadLibrary("thermo32a");
    }

    /**
     * Zero means no native instance exists. It is volatile because stop() and the running call
     * read it from different threads.
     */
    public volatile long handle;
    public String devicePath;
    public int baudRate;


    /**
     * 获取热眼摄像头是否可用
     * @param device 设备的路径
     * @param baudRate 波特率
     * @return 可用返回: true；否则: false
     */
    public static native boolean nativeIsAvailable(String device, int baudRate);

    /**
     * 创建一个Thermometer实例
     * @param device 设备路径
     * @param baudRate 波特率
     * @return 底层实例的句柄
     */
    public static native long nativeCreate(String device, int baudRate);

    /**
     * 获取热眼的固件版本号
     * @return 热眼的固件版本号
     * @see #nativeCreate(String, int)
     */
    public static native String nativeGetVersion(long handle);

    /**
     * 获取热眼摄像头附近的环境温度
     * @return 环境温度
     * @see #nativeCreate(String, int)
     */
    public static native float nativeGetAmbientTemperature(long handle);

    /**
     * 获取 32 * 32 的温度数据
     * @param listener 温度数据的回调
     * @see #nativeCreate(String, int)
     */
    public static native void nativeGetTemperatures(long handle, TemperaturesListener listener);


    public static native void nativeDelete(long handle);

    public static native void nativeStop(long handle);

    public static native void nativeEnableDebugLog(boolean flag);

    public ThermometerDevice() {
        // The debug flag is refreshed before being handed to the native side, so both follow the
        // same log level.
        ThermoUtils.refreshDebugFlag();
        nativeEnableDebugLog(ThermoUtils.debugEnabled);
        // Falls back to 921600 when the property is unset or cannot be read.
        this.baudRate = ThermoUtils.getProp("persist.thermometry.baud_rate", 921600);
        this.devicePath = ThermoUtils.getProp("persist.thermometry.device", "");
        // An empty path property means none was configured, so the code picks a default by device
        // model.
        if (devicePath.isEmpty()) {
            if (Build.MODEL.equals("TPS467")) {
                this.devicePath = "/dev/ttyS3";
            } else {
                this.devicePath = "/dev/ttyUSB7";
            }
        }
        // A port that cannot be made writable is only logged, and construction goes on.
        if (!ThermoUtils.ensureWritable(devicePath)) {
            ThermoUtils.logE("device can not read write");
        }
    }

    @Override
    public boolean isAvailable() {
        // Needs no handle, so it works whether or not another call is running.
        return nativeIsAvailable(devicePath, baudRate);
    }

    @Override
    public String getVersion() {
        // Opens and closes a native instance just to read the version.
        return runWithNativeHandle(
            () -> nativeGetVersion(handle));
    }

    @Override
    public float getAmbientTemperature() {
        return runWithNativeHandle(
            () -> nativeGetAmbientTemperature(handle));
    }

    @Override
    public void getTemperatures(TemperaturesListener temperaturesListener) {
        // Blocks for as long as nativeGetTemperatures runs; the instance is deleted when it
        // returns or throws.
        runWithNativeHandle(() -> {
          nativeGetTemperatures(handle, temperaturesListener);
          return null;
        });
    }

    @Override
    public synchronized void stop() {
        // Does nothing when no call is running. The lock keeps it from touching a handle while it
        // is being created or deleted.
        if (handle != 0) {
            nativeStop(handle);
        }
    }

    /**
     * Throws if another call holds a live handle, so only one native instance exists at a time.
     */
    private void assertNotRunning() {
        if (handle == 0)
            return;
        throw new IllegalStateException("Thermometer already running, please stop first.");
    }

    private <T> T runWithNativeHandle(Callable<T> callable) {
        // This call's own copy of the handle. If assertNotRunning throws, it stays 0, and the
        // finally block leaves the other call's instance alone.
        long tempHandle = 0;
        try {
            // 创建底层实例
            synchronized (this) {
                assertNotRunning();
                // Creation happens under the lock, so the check and the assignment cannot
                // interleave with another call or with stop().
                handle = tempHandle = nativeCreate(devicePath, baudRate);
            }
            return callable.call();
        } catch (Exception e) {
            // Rethrows the original exception, checked or not, without wrapping it.
            throw sneakyThrow(e);
        } finally {
            if (tempHandle != 0) {
                // Deleted under the lock with the handle cleared, so stop() never reaches a deleted instance.
                synchronized (this) {
                    nativeDelete(tempHandle);
                    handle = 0;
                }
            }
            if (ThermoUtils.debugEnabled)
                Log.d("gfm", "Thermometer nativeDelete");
        }
    }

    // 将受检异常原样抛出，不做包装
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // E is inferred as RuntimeException at the call site, so a checked exception passes the
        // compiler. The method never returns normally; its return type only lets callers write
        // throw in front of it.
        throw (E) thrown;
    }
}
