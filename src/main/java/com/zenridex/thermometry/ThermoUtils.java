/*
 * Shared helpers for a 32×32 temperature grid indexed [row][column]: logging gated by a debug
 * flag, finding the warm forehead band, picking steady hot points inside it, and rounding averages
 * to one decimal. The sampling algorithm calls measureForeheadRect first and passes its rectangle,
 * possibly null, to measureTemperatures. That method sorts cells from hottest down, keeps
 * non-border cells whose neighbours agree, and averages each one through calcAverageTemperature.
 * debugEnabled is static state shared by every caller, and refreshDebugFlag replaces its default
 * of true with the platform log level for the tag. Two device helpers reopen permissions on a path
 * and read system properties through reflection.
 */
package com.zenridex.thermometry;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 测温相关的工具类
 */
public class ThermoUtils {

  private static final String LOG_TAG = "thermo";

  /**
   * Starts true, so debug output is on until refreshDebugFlag has run.
   */
  public static boolean debugEnabled = true;

  public static class TemperatureData {
    public float temperature;
    public int column;
    public int row;

    public TemperatureData(float temperature, int column, int row) {
      this.temperature = temperature;
      this.column = column;
      this.row = row;
    }

    @Override
    public String toString() {
      return String.format("{%.1f(%02d,%02d)}", temperature, column, row);
    }
  }

  public static void refreshDebugFlag() {
    debugEnabled = Log.isLoggable(LOG_TAG, Log.DEBUG);
  }

  /**
   * Error-level messages always print; every other level prints only while debugEnabled is set.
   */
  public static void logAt(int level,String format, Object... args) {
    if (!debugEnabled && level != Log.ERROR) {
      return;
    }
    // With no args the message is printed as given, so a '%' in it is not read as a format
    // specifier.
    if (args.length > 0) {
      format = String.format(format, args);
    }
    Log.println(level, LOG_TAG, format);
  }

  /**
   * A call with a single String picks this overload over the varargs one and skips formatting.
   */
  public static void logD(String messages) {
    if (debugEnabled) {
      Log.d(LOG_TAG, messages);
    }
  }

  public static void logD(String format, Object... args) {
    logAt(Log.DEBUG, format, args);
  }
  /**
   * Logs whatever the debug flag says, like every logE overload.
   */
  public static void logE(String messages) {
    Log.e(LOG_TAG, messages);
  }

  public static void logE(String format, Object... args) {
    logAt(Log.ERROR, format, args);
  }

  public static void logE(Throwable e) {
    Log.e(LOG_TAG, Log.getStackTraceString(e));
  }

  public static List<Float> getSortedTemperatures(float[][] temperatures) {
    return getSortedTemperatures(temperatures, null);
  }

  /**
   * Sorts all 1024 cells hottest first and returns the first of the ten hottest that is not on the
   * outer ring, as Point(x = column, y = row). Returns null when all ten lie on the border.
   */
  public static Point getTopCenter(float[][] temperatures) {
    List<TemperatureData> sortedList = new ArrayList<>();
    for (int row = 0; row < 32; row++) {
      for (int column = 0; column < 32; column++) {
        sortedList.add(new TemperatureData(temperatures[row][column], column, row));
      }
    }
    // 排倒序
    Collections.sort(sortedList, (o1, o2) -> {
      if (o1.temperature > o2.temperature) {
        return -1;
      } else if (o1.temperature < o2.temperature) {
        return 1;
      } else {
        return 0;
      }
    });

    // 向前找十个点
    for (int i = 0; i < 10; i++) {
      TemperatureData data = sortedList.get(i);
      int column = data.column;
      int row = data.row;
      // Only columns and rows 1 to 30 qualify, so a 3×3 neighbourhood around the point stays
      // inside the grid.
      if (column > 0 && column < 31 && row > 0 && row < 31) {
        logD("top: " + data.toString());
        return new Point(column, row);
      }
    }
    return null;
  }

  /**
   * No bounds check: column and row must each be within 0 to 31.
   */
  public static void appendTemperatureAt(
      StringBuilder builder, float[][] temperatures, int column, int row) {
    builder.append(String.format("{%.1f(%02d,%02d)}", temperatures[row][column], column, row));
  }

  /**
   * Prints the 3×3 block around top, with row + 1 on the first line. top must not be null and must
   * be a non-border cell, such as one from getTopCenter, or the indexing leaves the array.
   */
  public static void logNinePointTemperatures(float[][] temperatures, Point top) {
    StringBuilder builder = new StringBuilder();
    builder.append("test: \n");

    int column = top.x;
    int row = top.y;

    appendTemperatureAt(builder, temperatures, column - 1, row + 1);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column, row + 1);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column + 1, row + 1);
    builder.append("\n");

    appendTemperatureAt(builder, temperatures, column - 1, row);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column, row);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column + 1, row);
    builder.append("\n");

    appendTemperatureAt(builder, temperatures, column - 1, row - 1);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column, row - 1);
    builder.append(" ");

    appendTemperatureAt(builder, temperatures, column + 1, row - 1);

    logD(builder.toString());
  }

  /**
   * Returns cell values hottest first, limited to rect when rect is given. Android's Rect.contains
   * includes left and top and excludes right and bottom.
   */
  public static List<Float> getSortedTemperatures(float[][] temperatures, Rect rect) {
    List<Float> sortedList = new ArrayList<>();
    if (rect != null) {
      for (int row = 0; row < 32; row++) {
        for (int column = 0; column < 32; column++) {
          if (rect.contains(column, row)) {
            sortedList.add(temperatures[row][column]);
          }
        }
      }
    }
    // Reached when rect is null or covers no cell of the grid; then all 1024 cells are used.
    if (sortedList.isEmpty()) {
      for (int row = 0; row < 32; row++) {
        for (int column = 0; column < 32; column++) {
          sortedList.add(temperatures[row][column]);
        }
      }
    }
    Collections.sort(sortedList, (o1, o2) -> {
      if (o1 > o2) {
        return -1;
      } else if (o1 < o2) {
        return 1;
      } else {
        return 0;
      }
    });
    return sortedList;
  }

  /**
   * 测温算法中使用的温度：
   * 1. 在矩形内按温度从高到低取点，矩形内没有点时使用全部点；
   * 2. 跳过边界点，统计周围八个点中和当前点相差在 1.5 度内的点，超过三个时才作为测温点；
   * 3. 对满足条件的点取平均值作为一个测温值。
   *
   * @param temperatures 有效的温度数据
   * @param rect 测温的区域
   * @return 返回测温使用的温度，没有满足条件的点时返回空 List
   * @see TemperatureData 算法中使用的数据类型
   * @see ThermoSamplingAlgorithm#measureTemperature(float[][], ThermoMeasureResult) 算法入口
   */
  public static List<Float> measureTemperatures(float[][] temperatures, Rect rect) {
    List<TemperatureData> sortedList = new ArrayList<>();
    if (rect != null) {
      for (int row = 0; row < 32; row++) {
        for (int column = 0; column < 32; column++) {
          if (rect.contains(column, row)) {
            sortedList.add(new TemperatureData(temperatures[row][column], column, row));
          }
        }
      }
    }
    if (sortedList.isEmpty()) {
      for (int row = 0; row < 32; row++) {
        for (int column = 0; column < 32; column++) {
          sortedList.add(new TemperatureData(temperatures[row][column], column, row));
        }
      }
    }
    // 排倒序
    Collections.sort(sortedList, (o1, o2) -> {
      if (o1.temperature > o2.temperature) {
        return -1;
      } else if (o1.temperature < o2.temperature) {
        return 1;
      } else {
        return 0;
      }
    });

    List<Float> foreheadTemperatures = new ArrayList<>();
    List<Float> nearPoints = new ArrayList<>();
    String lastLog = null;
    // Starts at index 1, so the single hottest cell is never used as a centre. A list of one cell
    // yields an empty result.
    for (int i = 1; i < sortedList.size(); i++) {
      TemperatureData data = sortedList.get(i);
      int column = data.column;
      int row = data.row;
      float value = data.temperature;
      // 边界点不可用
      if (column > 0 && column < 31 && row > 0 && row < 31) {
        nearPoints.clear();
        nearPoints.add(value);
        // 收集周围八个点中和当前点相差在 1.5 度内的点
        collectIfClose(column - 1, row + 1, temperatures, value, nearPoints);
        collectIfClose(column, row + 1, temperatures, value, nearPoints);
        collectIfClose(column + 1, row + 1, temperatures, value, nearPoints);
        collectIfClose(column - 1, row, temperatures, value, nearPoints);
        collectIfClose(column + 1, row, temperatures, value, nearPoints);
        collectIfClose(column - 1, row - 1, temperatures, value, nearPoints);
        collectIfClose(column, row - 1, temperatures, value, nearPoints);
        collectIfClose(column + 1, row - 1, temperatures, value, nearPoints);
        // 当前点周边相邻的点超过三个和自身温度差在 1.5 度内，即认为可以作为测温点
        if (nearPoints.size() >= 5) {
          Collections.sort(nearPoints);
          foreheadTemperatures.add(calcAverageTemperature(nearPoints));
        } else if (debugEnabled) {
          List<Float> notCenters = new ArrayList<>();
          notCenters.add(temperatures[row + 1][column - 1]);
          notCenters.add(temperatures[row + 1][column]);
          notCenters.add(temperatures[row + 1][column + 1]);
          notCenters.add(temperatures[row][column - 1]);
          notCenters.add(temperatures[row][column + 1]);
          notCenters.add(temperatures[row - 1][column - 1]);
          notCenters.add(temperatures[row - 1][column]);
          notCenters.add(temperatures[row - 1][column + 1]);
          lastLog = "measureTemperatures i: " + i + " center: " + value +
              " reason: nearPoints.size()=" + nearPoints.size() +
              " notCenters: " + notCenters;
        }
      } else if (debugEnabled) {
        lastLog = "measureTemperatures i: " + i + " center: " + value +
            " reason: 不允许是边界点";
      }

      // 最多检查到下标为 9 的点，或者已经收集到四个合格的点后退出
      if (i > 8 || foreheadTemperatures.size() > 3) {
        // The test runs after each point is handled, so at most indices 1 to 9 are examined and at
        // most four values are returned.
        break;
      }
    }

    if (debugEnabled) {
      if (foreheadTemperatures.isEmpty() && lastLog != null) {
        logD(lastLog);
      }
    }
    return foreheadTemperatures;
  }

  /**
   * The difference must be strictly under 1.5. No bounds check: callers pass only neighbours of
   * non-border cells.
   */
  public static void collectIfClose(int column, int row,
                                     float[][] temperatures,
                                     float value,
                                     List<Float> nearPoints) {
    if (Math.abs(temperatures[row][column] - value) < 1.5F) {
      nearPoints.add(temperatures[row][column]);
    }
  }

  /**
   * Rounds the mean to one decimal. Example: 36.2, 36.5 and 36.6 sum to 109.3, and 109.3 / 3 × 10
   * is about 364.3, which rounds to 364, giving 36.4. An empty list gives 0/0, which is NaN, and
   * Math.round turns that into 0, so the method returns 0.0.
   */
  public static float average(List<Float> values) {
    // 累加 List 的和
    float total = 0;
    for (Float item: values) {
      total += item;
    }
    // 按照一位小数，四舍五入取平均值
    return Math.round(total / values.size() * 10) / 10.0f;
  }

  /**
   * If index + length runs past the list, subList throws and the whole list is averaged instead.
   * Example: size 5, index 3, length 4 reaches 7 and falls back.
   */
  public static float average(List<Float> list, int index, int length) {
    try {
      return average(list.subList(index, index + length));
    } catch (Exception e) {
      return average(list);
    }
  }


  /**
   * 排除极端值计算平均值
   */
  public static float calcAverageTemperature(List<Float> temperatures) {
    // 和平均值相差在 0.3 度的才算做平均值累加，否则认为是干扰项。
    float average = average(temperatures);
    // The cut-off is measured from the rounded average, and the 0.3 bound is inclusive. Example:
    // for 36.9, 36.9, 36.9, 36.9 and 37.9 the first average is 37.1; 37.9 is 0.8 away and dropped,
    // so the result is 36.9.
    float keptTotal = 0;
    // 有效收集到的点数
    int size = 0;
    for (Float temperature : temperatures) {
      if (Math.abs(temperature - average) <= 0.3F) {
        keptTotal += temperature;
        size++;
      }
    }
    // When no value lies within 0.3, for instance 36.0 and 37.0 around 36.5, the first rounded
    // average is returned unchanged.
    if (size > 0) {
      average = keptTotal / size;
    }
    // 按照一位小数，四舍五入取平均值
    return Math.round(average * 10) / 10.0f;
  }

  /**
   * Strictly greater than value; an empty row gives false.
   */
  public static boolean anyAbove(float[] row, float value) {
    for (float item : row) {
      if (item > value) {
        return true;
      }
    }
    return false;
  }

  /**
   * Finds the band of rows holding the warm body and returns it as a full-width rectangle, or null
   * if no two adjacent rows are warm. Top and bottom start at -1 so the code can tell whether each
   * search found anything.
   */
  public static Rect measureForeheadRect(float[][] temperatures, float threshold) {

    // 额头区域，宽度为整行
    Rect rect = new Rect(0, -1, 32, -1);

    // 找出可以作为人体温度的高度
    for (int i = 0; i < 31; i++) {
      // i stops at 30 because row i + 1 is read too.
      if (ThermoUtils.anyAbove(temperatures[i], threshold)
          && ThermoUtils.anyAbove(temperatures[i + 1], threshold)) {
        // 当前行和下一行都有高于阈值的点，确认头部找到了
        rect.top = i;
        break;
      }
    }
    if (rect.top < 0)
      return null;

    // 继续往下找到没有高于阈值的点的行
    for (int i = rect.top + 1; i < 32; i++) {
      if (!ThermoUtils.anyAbove(temperatures[i], threshold)) {
        // bottom is exclusive in Rect, so i + 1 keeps this first cool row inside. Example: warm
        // rows 5 to 9 and a cool row 10 give top 5 and bottom 11.
        rect.bottom = i + 1;
        break;
      }
    }
    // Warm all the way to the last row: the band runs to the edge of the grid.
    if (rect.bottom < 0)
      rect.bottom = 32;

    // Caps the band at 12 rows. Example: top 3 with bottom 32 becomes bottom 15, covering rows 3
    // to 14.
    if (rect.bottom - rect.top > 12)
      rect.bottom = rect.top + 12;

    if (debugEnabled)
      Log.d("forehead", "rect: " + rect);
    return rect;
  }

  /**
   * Returns true at once if the path is already readable and writable. Otherwise it asks su to
   * chmod the file to 666 and checks again. Any exception, such as su being absent, is printed and
   * gives false.
   */
  public static boolean ensureWritable(String path) {
    File file = new File(path);
    if (file.canRead() && file.canWrite()) {
      return true;
    }
    try {
      Process su = Runtime.getRuntime().exec("/system/xbin/su");
      String command = "chmod 666 " + file.getAbsolutePath();
      // The command runs in su's root shell, and is awaited before the check.
      try {
        su.getOutputStream().write((command + "\nexit\n").getBytes());
        su.getOutputStream().close();
        su.waitFor();
      } finally {
        su.destroy();
      }
      // The result is judged only by this recheck, not by the exit status of su.
      if (file.canRead() && file.canWrite()) {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }


  /**
   * Reads an Android system property through reflection, choosing get, getInt, getLong or
   * getBoolean by the runtime type of defValue. Example: 921600 autoboxes to Integer, so getInt is
   * used.
   */
  public static <T> T getProp(String key, T defValue) {
    try {
      Class<?> clazz = Class.forName("android.os.SystemProperties");
      String methodName = "get";
      Class<?> valueType = String.class;
      // A null default or one of any other type uses get(String, String). A non-String value of
      // another type fails in invoke and falls to the catch, which returns defValue.
      if (defValue != null) {
        if (defValue instanceof Integer) {
          valueType = int.class;
          methodName = "getInt";
        } else if (defValue instanceof Long) {
          valueType = long.class;
          methodName = "getLong";
        } else if (defValue instanceof Boolean) {
          valueType = boolean.class;
          methodName = "getBoolean";
        }
      }
      // The target is static, so the receiver passed to invoke is ignored.
      return (T) clazz.getMethod(methodName, String.class, valueType).invoke(clazz, key, defValue);
    } catch (Exception e) {
      e.printStackTrace();
      return defValue;
    }
  }

}
