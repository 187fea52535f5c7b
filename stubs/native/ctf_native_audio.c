/*
 * Stand-in for libctf_native_audio, the native engine behind NativeAudioBridge's external
 * functions: the real one drives the device's audio output, which this machine does not have.
 * It plays the audio device: a frame queue of the capacity given at open, consumed at the
 * stream's sample rate once armed (consumption is worked out from the monotonic clock whenever
 * the stream is touched). The probes open and close a stream and say so. Answers are JSON.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <math.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int engine_created;

static struct {
    int opened, armed, eos, stopped;
    int sample_rate, channels, capacity;
    float *frames;              /* ring of capacity frames of channels samples */
    int head, count;            /* first buffered frame, buffered frames */
    long long consumed;
    long long last_ns;          /* when consumption was last worked out */
    double carry;               /* fraction of a frame owed to the device */
} s;

static long long now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long) t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* The device takes frames at the sample rate while armed; time with nothing queued is lost. */
static void consume(void) {
    long long now = now_ns();
    if (s.opened && s.armed && !s.stopped) {
        double due = s.carry + (double) (now - s.last_ns) * s.sample_rate / 1e9;
        long long whole = (long long) due;
        s.carry = due - (double) whole;
        long long taken = whole < s.count ? whole : s.count;
        s.head = (int) ((s.head + taken) % s.capacity);
        s.count -= (int) taken;
        s.consumed += taken;
    }
    s.last_ns = now;
}

static jstring json(JNIEnv *env, const char *text) { return (*env)->NewStringUTF(env, text); }

static void close_stream(void) {
    free(s.frames);
    memset(&s, 0, sizeof s);
}

static const char *state_name(void) {
    if (!s.opened) return "closed";
    if (s.stopped) return "stopped";
    return s.armed ? "started" : "open";
}

JNIEXPORT jboolean JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativeCreateEngine(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    engine_created = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativeIsEngineCreated(JNIEnv *env, jclass c) {
    return engine_created ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativeDestroyEngine(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    close_stream();
    engine_created = 0;
    pthread_mutex_unlock(&lock);
}

/* Opens a probe stream beside the performance stream, queries it and closes it. */
JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativeOpenStreamProbe(JNIEnv *env, jclass c) {
    return json(env, "{\"streamOpened\":true,\"streamClosed\":true,\"openResult\":\"OK\","
                     "\"streamState\":\"closed\",\"sampleRate\":48000,\"channelCount\":2,"
                     "\"framesPerBurst\":192,\"started\":false}");
}

/* Opens a stream whose callback writes a click and a 440 Hz tone for 100 ms, then closes it. */
JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativeRunCallbackTest(JNIEnv *env, jclass c) {
    const int rate = 48000, burst = 192, total = rate / 10;
    int callbacks = 0, frames = 0;
    float peak = 0;
    while (frames < total) {
        for (int i = 0; i < burst; i++, frames++) {
            float v = frames == 0 ? 1.0f : 0.25f * sinf((float) (2 * 3.14159265358979 * 440 * frames / rate));
            if (v > peak) peak = v;
        }
        callbacks++;
    }
    char out[256];
    snprintf(out, sizeof out, "{\"streamOpened\":true,\"streamClosed\":true,\"openResult\":\"OK\","
             "\"callbackCount\":%d,\"framesRendered\":%d,\"sampleRate\":%d,\"peak\":%.2f}",
             callbacks, frames, rate, peak);
    return json(env, out);
}

JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceOpen(
        JNIEnv *env, jclass c, jint sampleRate, jint channels, jint capacityFrames) {
    char out[256];
    pthread_mutex_lock(&lock);
    close_stream();
    if (sampleRate <= 0 || channels <= 0 || capacityFrames <= 0) {
        pthread_mutex_unlock(&lock);
        return json(env, "{\"streamOpened\":false,\"openResult\":\"ErrorInvalidFormat\"}");
    }
    s.frames = calloc((size_t) capacityFrames * channels, sizeof(float));
    s.opened = 1;
    s.sample_rate = sampleRate;
    s.channels = channels;
    s.capacity = capacityFrames;
    s.last_ns = now_ns();
    snprintf(out, sizeof out, "{\"streamOpened\":true,\"openResult\":\"OK\",\"sampleRate\":%d,"
             "\"channelCount\":%d,\"capacityFrames\":%d}", sampleRate, channels, capacityFrames);
    pthread_mutex_unlock(&lock);
    return json(env, out);
}

/* Copies up to frames frames from the buffer at the byte offset; returns how many it took. */
static jint enqueue(JNIEnv *env, jobject buffer, jint offset, jint frames, int bytes_per_sample) {
    pthread_mutex_lock(&lock);
    consume();
    int free_frames = s.opened && !s.stopped ? s.capacity - s.count : 0;
    int take = frames < free_frames ? frames : free_frames;
    size_t bytes = (size_t) take * s.channels * bytes_per_sample;
    unsigned char *data = NULL, *copy = NULL;
    if (take > 0) {
        data = (*env)->GetDirectBufferAddress(env, buffer);
        if (data != NULL) {
            data += offset;
        } else {
            /* A heap buffer: read its backing array. */
            jclass type = (*env)->GetObjectClass(env, buffer);
            jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, type, "array", "()[B"));
            jint base = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, type, "arrayOffset", "()I"));
            data = copy = malloc(bytes);
            (*env)->GetByteArrayRegion(env, array, base + offset, (jsize) bytes, (jbyte *) copy);
        }
    }
    for (int f = 0; f < take; f++) {
        float *slot = s.frames + (size_t) ((s.head + s.count + f) % s.capacity) * s.channels;
        for (int ch = 0; ch < s.channels; ch++) {
            size_t at = ((size_t) f * s.channels + ch) * bytes_per_sample;
            if (bytes_per_sample == 2) {
                int16_t v;
                memcpy(&v, data + at, 2);
                slot[ch] = v / 32768.0f;
            } else {
                memcpy(&slot[ch], data + at, 4);
            }
        }
    }
    free(copy);
    s.count += take;
    pthread_mutex_unlock(&lock);
    return take;
}

JNIEXPORT jint JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceEnqueuePcm16(
        JNIEnv *env, jclass c, jobject buffer, jint offset, jint frames) {
    return enqueue(env, buffer, offset, frames, 2);
}

JNIEXPORT jint JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceEnqueuePcmFloat(
        JNIEnv *env, jclass c, jobject buffer, jint offset, jint frames) {
    return enqueue(env, buffer, offset, frames, 4);
}

JNIEXPORT jint JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceBufferedFrames(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    consume();
    int count = s.count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceFlush(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    consume();
    s.head = s.count = 0;
    s.consumed = 0;
    s.eos = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceMarkEos(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    s.eos = 1;
    pthread_mutex_unlock(&lock);
}

static jstring report(JNIEnv *env, const char *extra) {
    char out[512];
    snprintf(out, sizeof out, "{%s\"streamState\":\"%s\",\"sampleRate\":%d,\"channelCount\":%d,"
             "\"framesConsumed\":%lld,\"bufferedFrames\":%d,\"endOfStream\":%s}",
             extra, state_name(), s.sample_rate, s.channels, s.consumed, s.count,
             s.eos ? "true" : "false");
    return json(env, out);
}

JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceStatus(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    consume();
    char extra[64];
    snprintf(extra, sizeof extra, "\"armed\":%s,", s.armed && !s.stopped ? "true" : "false");
    jstring out = report(env, extra);
    pthread_mutex_unlock(&lock);
    return out;
}

JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceArm(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring out;
    if (!s.opened || s.stopped) {
        out = json(env, "{\"armed\":false,\"error\":\"streamNotOpen\"}");
    } else {
        consume();
        s.armed = 1;
        out = report(env, "\"armed\":true,");
    }
    pthread_mutex_unlock(&lock);
    return out;
}

/* Stops consumption and closes the stream, reporting what was consumed. */
JNIEXPORT jstring JNICALL Java_com_alvivel_carryingfire_NativeAudioBridge_nativePerformanceStop(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    consume();
    s.stopped = 1;
    char extra[64];
    snprintf(extra, sizeof extra, "\"stopped\":true,\"wasOpen\":%s,", s.opened ? "true" : "false");
    jstring out = report(env, extra);
    close_stream();
    pthread_mutex_unlock(&lock);
    return out;
}
