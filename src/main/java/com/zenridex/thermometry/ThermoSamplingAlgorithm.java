/*
 * Turns a stream of 32×32 temperature frames into reported readings. ThermoUtils reduces each
 * frame to one average, rounded to a tenth, and the code compares it with the last stable value. A
 * jump of more than 1.5 degrees restarts sampling. Close frames build up until the code reports an
 * early estimate or a full 21-sample result through the ThermoMeasureResult. The sample list,
 * stable value and initial flag persist across calls, so one instance tracks one stream of frames
 * in order.
 */
package com.zenridex.thermometry;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 测温采样算法的实现
 * @see ThermoUtils#measureTemperatures(float[][], Rect)
 */
public class ThermoSamplingAlgorithm implements ThermoAlgorithm {

    /** 热敏数据最大采样点（滤除噪声，排序后取部分数据的平均值）*/
    private static final int MAX_SAMPLE_POINT = 21;

    /** 临时采样点 */
    public List<Float> samples = new ArrayList<>();

    /** 稳定点 */
    public float stableTemperature = 0;

    /** 方框内温度的阈值 */
    public float foreheadThreshold;

    /**
     * Set whenever a new level starts, so the third close sample is reported straight away instead
     * of after 21.
     */
    public boolean needsInitialStable = true;

    public ThermoSamplingAlgorithm() {
        // The default threshold of 30.0 degrees decides which rows count as the warm forehead
        // band.
        this(30.0f);
    }

    public ThermoSamplingAlgorithm(float foreheadThreshold) {
        this.foreheadThreshold = foreheadThreshold;
    }

    @Override
    public void measureTemperature(float[][] temperatures, ThermoMeasureResult result) {
        // A null rectangle from measureForeheadRect is passed on as is; measureTemperatures then
        // falls back to the whole frame.
        measureTemperature(
                temperatures,
                ThermoUtils.measureForeheadRect(temperatures, foreheadThreshold),
                result);
    }

    @Override
    public void measureTemperature(
            float[][] temperatures,
            Rect rect,
            ThermoMeasureResult result) {

        // 默认返回无效值
        result.setType(-1);
        // The frame is attached even when the call returns early with type -1.
        result.setLatestFrame(temperatures);

        List<Float> temperatureData = ThermoUtils.measureTemperatures(temperatures, rect);
        if (temperatureData.isEmpty()) {
            // 没有可用于测温的温度，直接返回
            return;
        }

        // 平均值
        float average = ThermoUtils.average(temperatureData);
        if (ThermoUtils.debugEnabled) {
            ThermoUtils.logD("measureTemperature: %s, average: %.1f", temperatureData, average);
        }

        // stableTemperature starts at 0, so a first frame averaging above 1.5 degrees counts as a
        // rise and only restarts sampling. Example: with stable 36.5, an average of 34.8 is 1.7
        // lower and is reported at once with type 2.
        if (Math.abs(average - stableTemperature) > 1.5F) {
            // 相对稳定值明显不一样，都认为是新值
            if (average < stableTemperature) {
                // 温度下降，直接发送当前平均值
                result.set(2, average);
            } else {
                // 仅需重新采样，此次不需要发送
                needsInitialStable = true;
            }
            samples.clear();
            stableTemperature = average;
            return;
        }

        // 未和上次超出限制，加入样本中统计
        samples.add(average);
        // Fires on the third close sample. The samples are kept afterwards, so the same batch
        // still goes on toward 21.
        if (needsInitialStable && samples.size() > 2) {
            // 尽快把第一个温度值进行上报
            stableTemperature = ThermoUtils.calcAverageTemperature(samples);
            result.set(2, stableTemperature);
            needsInitialStable = false;
        } else if (samples.size() >= MAX_SAMPLE_POINT) {
            // 收集够了样本，采样退出取平均值
            Collections.sort(samples);
            // 取排序后第 15 到 19 个数据
            stableTemperature = ThermoUtils.calcAverageTemperature(samples.subList(14, 19));
            if (ThermoUtils.debugEnabled) {
                ThermoUtils.logD("measure result: %.1f @%d: %s", stableTemperature, MAX_SAMPLE_POINT, samples);
            }
            result.set(1, stableTemperature);
            samples.clear();
        } else {
            // Following the latest average makes the next 1.5-degree check compare frame to frame,
            // not against a long-term mean.
            stableTemperature = average;
        }
    }
}
