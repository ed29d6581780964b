/*
 * Stand-in for the maker's libthermo32a and its 32x32 serial sensor, so that ThermometerDevice runs on a host
 * without the device. On a terminal the maker's libthermo32a.so is used instead.
 *
 * The sensor is the text file at the device path: line 1 the firmware version, line 2 the ambient temperature,
 * then frames of 32 rows of 32 numbers, [row][column]. Frames stream in order and start over after the last,
 * as a camera keeps sending, until nativeStop. The baud rate is taken and not used.
 */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SIZE 32

typedef struct {
    FILE *file;
    int stopped;
    char path[4096];
} Sensor;

static int debug;

#define LOG_DEBUG(...) \
    do { if (debug) { fprintf(stderr, "thermo32a: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

static void throw_io(JNIEnv *env, const char *message, const char *path) {
    char text[4200];
    snprintf(text, sizeof text, "%s: %s", message, path);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), text);
}

static Sensor *sensor_of(jlong handle) {
    return (Sensor *) (intptr_t) handle;
}

/* Puts the file at the start of the given line, 1 being the first; false at the end of the file. */
static int seek_line(FILE *file, int line) {
    rewind(file);
    for (int c; line > 1; line--) {
        while ((c = fgetc(file)) != '\n') {
            if (c == EOF) return 0;
        }
    }
    return 1;
}

static int read_frame(FILE *file, float frame[SIZE][SIZE]) {
    for (int row = 0; row < SIZE; row++) {
        for (int column = 0; column < SIZE; column++) {
            if (fscanf(file, "%f", &frame[row][column]) != 1) return 0;
        }
    }
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeIsAvailable(
        JNIEnv *env, jclass clazz, jstring device, jint baud_rate) {
    const char *path = (*env)->GetStringUTFChars(env, device, NULL);
    FILE *file = fopen(path, "r+");
    LOG_DEBUG("isAvailable %s @%d: %d", path, baud_rate, file != NULL);
    (*env)->ReleaseStringUTFChars(env, device, path);
    if (file == NULL) return JNI_FALSE;
    fclose(file);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeCreate(
        JNIEnv *env, jclass clazz, jstring device, jint baud_rate) {
    const char *path = (*env)->GetStringUTFChars(env, device, NULL);
    Sensor *sensor = NULL;
    FILE *file = fopen(path, "r+");
    if (file == NULL) {
        throw_io(env, strerror(errno), path);
    } else {
        sensor = calloc(1, sizeof(Sensor));
        sensor->file = file;
        snprintf(sensor->path, sizeof sensor->path, "%s", path);
        LOG_DEBUG("create %s @%d", path, baud_rate);
    }
    (*env)->ReleaseStringUTFChars(env, device, path);
    return (jlong) (intptr_t) sensor;
}

JNIEXPORT jstring JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeGetVersion(
        JNIEnv *env, jclass clazz, jlong handle) {
    Sensor *sensor = sensor_of(handle);
    char line[256];
    if (!seek_line(sensor->file, 1) || fgets(line, sizeof line, sensor->file) == NULL) {
        throw_io(env, "no version on line 1", sensor->path);
        return NULL;
    }
    line[strcspn(line, "\r\n")] = '\0';
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jfloat JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeGetAmbientTemperature(
        JNIEnv *env, jclass clazz, jlong handle) {
    Sensor *sensor = sensor_of(handle);
    float ambient;
    if (!seek_line(sensor->file, 2) || fscanf(sensor->file, "%f", &ambient) != 1) {
        throw_io(env, "no ambient temperature on line 2", sensor->path);
        return 0;
    }
    return ambient;
}

JNIEXPORT void JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeGetTemperatures(
        JNIEnv *env, jclass clazz, jlong handle, jobject listener) {
    Sensor *sensor = sensor_of(handle);
    jmethodID onTemperatures = (*env)->GetMethodID(
            env, (*env)->GetObjectClass(env, listener), "onTemperatures", "([[F)V");
    jclass rowClass = (*env)->FindClass(env, "[F");
    float values[SIZE][SIZE];
    // Starts over after the last frame; a file with no whole frame ends the stream.
    for (int sent = 1; sent > 0;) {
        sent = 0;
        seek_line(sensor->file, 3);
        while (!__atomic_load_n(&sensor->stopped, __ATOMIC_SEQ_CST) && read_frame(sensor->file, values)) {
            jobjectArray frame = (*env)->NewObjectArray(env, SIZE, rowClass, NULL);
            for (int row = 0; row < SIZE; row++) {
                jfloatArray temperatures = (*env)->NewFloatArray(env, SIZE);
                (*env)->SetFloatArrayRegion(env, temperatures, 0, SIZE, values[row]);
                (*env)->SetObjectArrayElement(env, frame, row, temperatures);
                (*env)->DeleteLocalRef(env, temperatures);
            }
            LOG_DEBUG("frame %d", sent);
            (*env)->CallVoidMethod(env, listener, onTemperatures, frame);
            (*env)->DeleteLocalRef(env, frame);
            if ((*env)->ExceptionCheck(env)) return;
            sent++;
        }
    }
}

JNIEXPORT void JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeStop(
        JNIEnv *env, jclass clazz, jlong handle) {
    LOG_DEBUG("stop");
    __atomic_store_n(&sensor_of(handle)->stopped, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeDelete(
        JNIEnv *env, jclass clazz, jlong handle) {
    Sensor *sensor = sensor_of(handle);
    LOG_DEBUG("delete %s", sensor->path);
    fclose(sensor->file);
    free(sensor);
}

JNIEXPORT void JNICALL Java_com_zenridex_thermometry_ThermometerDevice_nativeEnableDebugLog(
        JNIEnv *env, jclass clazz, jboolean flag) {
    debug = flag;
}
