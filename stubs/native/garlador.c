/*
 * Small working replacement for libgarlador, the native library of the in-app SDK behind
 * co.garlador.garlador.JNI. It stores captured frames as numbered frame files (a 16-byte header
 * "GFR1", width, height and format, then the pixels) and reads them back into a Frame; it
 * keeps the capture size from the view's size and the scale factor; and it writes real GIF files
 * through giflib, with one palette quantized from the frames the Java side analyzes (or from the
 * first frame) and each frame's delay. Screen capture through OpenGL on the game's render thread
 * is a renderer's work: here it is a plain stand-in that keeps its settings and captures no frame.
 * Pixels are 4 bytes in the order Bitmap.copyPixelsToBuffer gives them, Skia's N32 order: it reads
 * them as B,G,R,A on the desktop hosts that run Robolectric, and as R,G,B,A on Android.
 */
#include <jni.h>
#include <errno.h>
#include <gif_lib.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define JNI_NAME(name) Java_co_garlador_garlador_JNI_native_1##name
#ifdef __ANDROID__
enum { RED = 0, BLUE = 2 };
#else
enum { RED = 2, BLUE = 0 };
#endif

static int debug_enabled;
static double scale_factor = 1.0;
static int view_width, view_height;

/* GIF being written */
static char *gif_path;
static int gif_width, gif_height;
static GifFileType *gif_file;
static ColorMapObject *gif_palette;
static unsigned char *gif_samples; /* RGB of the analyzed frames, 3 bytes a pixel */
static size_t gif_sample_pixels;
static short gif_lookup[32768];    /* 15-bit colour -> palette index + 1, 0 when not yet known */
static int gif_frames;
static int gif_colors;              /* palette entries in use */

static void say(JNIEnv *env, const char *message) {
    if (!debug_enabled) return;
    jclass jni = (*env)->FindClass(env, "co/garlador/garlador/JNI");
    jmethodID log = (*env)->GetStaticMethodID(env, jni, "log", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, jni, log, (*env)->NewStringUTF(env, message));
}

static void mkdirs(const char *path) {
    char *copy = strdup(path);
    for (char *p = copy + 1; *p; ++p) {
        if (*p == '/') { *p = 0; mkdir(copy, 0700); *p = '/'; }
    }
    mkdir(copy, 0700);
    free(copy);
}

static void capture_size(int *width, int *height) {
    double scale = scale_factor > 0 && scale_factor < 1 ? scale_factor : 1.0;
    *width = (int) (view_width * scale + 0.5);
    *height = (int) (view_height * scale + 0.5);
}

JNIEXPORT jboolean JNICALL JNI_NAME(initialize)(JNIEnv *env, jclass cls) { return JNI_TRUE; }

JNIEXPORT void JNICALL JNI_NAME(setDebug)(JNIEnv *env, jclass cls, jboolean debug) { debug_enabled = debug; }

JNIEXPORT jstring JNICALL JNI_NAME(getCpuFlags)(JNIEnv *env, jclass cls) {
    FILE *cpuinfo = fopen("/proc/cpuinfo", "r");
    char line[4096];
    jstring flags = NULL;
    if (!cpuinfo) return NULL;
    while (!flags && fgets(line, sizeof line, cpuinfo)) {
        /* x86 names them "flags", Arm "Features" */
        if (!strncmp(line, "flags", 5) || !strncmp(line, "Features", 8)) {
            char *value = strchr(line, ':');
            if (value) {
                value += strspn(value + 1, " ") + 1;
                value[strcspn(value, "\n")] = 0;
                flags = (*env)->NewStringUTF(env, value);
            }
        }
    }
    fclose(cpuinfo);
    return flags;
}

/* Capture size */

JNIEXPORT void JNICALL JNI_NAME(initCapture)(JNIEnv *env, jclass cls, jdouble scale, jstring sharedPath) { scale_factor = scale; }

JNIEXPORT void JNICALL JNI_NAME(setUnscaledDimensions)(JNIEnv *env, jclass cls, jint width, jint height) {
    view_width = width;
    view_height = height;
}

JNIEXPORT jintArray JNICALL JNI_NAME(getSize)(JNIEnv *env, jclass cls) {
    jint size[2];
    jintArray result = (*env)->NewIntArray(env, 2);
    capture_size(&size[0], &size[1]);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

/* Frame files */

JNIEXPORT jint JNICALL JNI_NAME(saveFrameFlip)(JNIEnv *env, jclass cls, jobject bytes, jstring dir, jint number, jboolean flip, jint format) {
    int width, height;
    capture_size(&width, &height);
    unsigned char *pixels = (*env)->GetDirectBufferAddress(env, bytes);
    if (!pixels || width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, bytes) < (jlong) width * height * 4) return -1;

    const char *folder = (*env)->GetStringUTFChars(env, dir, NULL);
    char path[4096];
    mkdirs(folder);
    snprintf(path, sizeof path, "%s/%d", folder, number);
    (*env)->ReleaseStringUTFChars(env, dir, folder);

    FILE *out = fopen(path, "wb");
    if (!out) { say(env, "Unable to open frame file"); return -1; }
    int32_t header[4] = { 0x31524647 /* "GFR1" */, width, height, format };
    fwrite(header, sizeof header, 1, out);
    for (int row = 0; row < height; ++row) {
        fwrite(pixels + (size_t) (flip ? height - 1 - row : row) * width * 4, (size_t) width * 4, 1, out);
    }
    int failed = ferror(out);
    fclose(out);
    return failed ? -1 : (jint) (sizeof header + (size_t) width * height * 4);
}

JNIEXPORT void JNICALL JNI_NAME(freeFrame)(JNIEnv *env, jclass cls, jobject frame) {
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jfieldID bytesField = (*env)->GetFieldID(env, frameClass, "bytes", "Ljava/nio/ByteBuffer;");
    jobject bytes = (*env)->GetObjectField(env, frame, bytesField);
    if (bytes) {
        free((*env)->GetDirectBufferAddress(env, bytes));
        (*env)->SetObjectField(env, frame, bytesField, NULL);
    }
}

JNIEXPORT jobject JNICALL JNI_NAME(readFrame)(JNIEnv *env, jclass cls, jstring file, jobject frame) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    FILE *in = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (!in) return NULL;

    int32_t header[4];
    if (fread(header, sizeof header, 1, in) != 1 || header[0] != 0x31524647 || header[1] <= 0 || header[2] <= 0) {
        fclose(in);
        return NULL;
    }
    size_t size = (size_t) header[1] * header[2] * 4;
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jfieldID bytesField = (*env)->GetFieldID(env, frameClass, "bytes", "Ljava/nio/ByteBuffer;");
    jobject bytes = (*env)->GetObjectField(env, frame, bytesField);
    /* The frame's pixels are reused when the size stays the same. */
    if (!bytes || (*env)->GetDirectBufferCapacity(env, bytes) != (jlong) size) {
        JNI_NAME(freeFrame)(env, cls, frame);
        bytes = (*env)->NewDirectByteBuffer(env, malloc(size), (jlong) size);
        (*env)->SetObjectField(env, frame, bytesField, bytes);
    }
    size_t read = fread((*env)->GetDirectBufferAddress(env, bytes), 1, size, in);
    fclose(in);
    if (read != size) return NULL;
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "width", "I"), header[1]);
    (*env)->SetIntField(env, frame, (*env)->GetFieldID(env, frameClass, "height", "I"), header[2]);
    return frame;
}

/* GIF */

static void gif_reset(void) {
    free(gif_path);
    free(gif_samples);
    if (gif_palette) GifFreeMapObject(gif_palette);
    gif_path = NULL;
    gif_samples = NULL;
    gif_palette = NULL;
    gif_file = NULL;
    gif_sample_pixels = 0;
    gif_frames = 0;
    memset(gif_lookup, 0, sizeof gif_lookup);
}

static void add_samples(const unsigned char *pixel, size_t pixels) {
    gif_samples = realloc(gif_samples, (gif_sample_pixels + pixels) * 3);
    for (size_t i = 0; i < pixels; ++i, pixel += 4) {
        unsigned char *rgb = gif_samples + (gif_sample_pixels + i) * 3;
        rgb[0] = pixel[RED];
        rgb[1] = pixel[1];
        rgb[2] = pixel[BLUE];
    }
    gif_sample_pixels += pixels;
}

/* The palette quantized from the analyzed frames, or from the first frame if none was analyzed. */
static int gif_open(const unsigned char *first_frame) {
    size_t pixels = (size_t) gif_width * gif_height;
    if (!gif_sample_pixels) add_samples(first_frame, pixels);
    GifByteType *r = malloc(gif_sample_pixels), *g = malloc(gif_sample_pixels), *b = malloc(gif_sample_pixels);
    GifByteType *mapped = malloc(gif_sample_pixels);
    for (size_t i = 0; i < gif_sample_pixels; ++i) {
        r[i] = gif_samples[i * 3];
        g[i] = gif_samples[i * 3 + 1];
        b[i] = gif_samples[i * 3 + 2];
    }
    int colors = 256;
    GifColorType map[256] = { { 0, 0, 0 } };
    int quantized = GifQuantizeBuffer((unsigned) gif_sample_pixels, 1, &colors, r, g, b, mapped, map);
    free(r); free(g); free(b); free(mapped);
    if (quantized == GIF_ERROR) return 0;
    gif_colors = colors;
    gif_palette = GifMakeMapObject(256, map);

    int error;
    gif_file = EGifOpenFileName(gif_path, false, &error);
    if (!gif_file) return 0;
    EGifSetGifVersion(gif_file, true);
    if (EGifPutScreenDesc(gif_file, gif_width, gif_height, 8, 0, gif_palette) == GIF_ERROR) return 0;
    /* Loop forever */
    unsigned char loop[3] = { 1, 0, 0 };
    EGifPutExtensionLeader(gif_file, APPLICATION_EXT_FUNC_CODE);
    EGifPutExtensionBlock(gif_file, 11, "NETSCAPE2.0");
    EGifPutExtensionBlock(gif_file, 3, loop);
    EGifPutExtensionTrailer(gif_file);
    return 1;
}

static GifByteType nearest(const unsigned char *pixel) {
    unsigned char rgb[3] = { pixel[RED], pixel[1], pixel[BLUE] };
    int key = (rgb[0] >> 3) << 10 | (rgb[1] >> 3) << 5 | rgb[2] >> 3;
    if (gif_lookup[key]) return (GifByteType) (gif_lookup[key] - 1);
    int best = 0;
    long best_distance = -1;
    for (int i = 0; i < gif_colors; ++i) {
        GifColorType c = gif_palette->Colors[i];
        long dr = c.Red - rgb[0], dg = c.Green - rgb[1], db = c.Blue - rgb[2];
        long distance = dr * dr + dg * dg + db * db;
        if (best_distance < 0 || distance < best_distance) { best = i; best_distance = distance; }
    }
    gif_lookup[key] = (short) (best + 1);
    return (GifByteType) best;
}

JNIEXPORT void JNICALL JNI_NAME(initializeGif)(JNIEnv *env, jclass cls, jint width, jint height, jstring dest, jint colorTable) {
    const char *path = (*env)->GetStringUTFChars(env, dest, NULL);
    gif_reset();
    gif_path = strdup(path);
    gif_width = width;
    gif_height = height;
    (*env)->ReleaseStringUTFChars(env, dest, path);
}

JNIEXPORT void JNICALL JNI_NAME(analyzeGifFrame)(JNIEnv *env, jclass cls, jbyteArray frame) {
    if (!gif_path || gif_file) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    add_samples((const unsigned char *) bytes, (size_t) gif_width * gif_height);
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL JNI_NAME(addGifFrame)(JNIEnv *env, jclass cls, jbyteArray frame, jint delayMillis) {
    if (!gif_path) return;
    jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
    const unsigned char *pixels = (const unsigned char *) bytes;
    if (gif_file || gif_open(pixels)) {
        GraphicsControlBlock control = { DISPOSE_DO_NOT, false, (delayMillis + 5) / 10, NO_TRANSPARENT_COLOR };
        GifByteType extension[4];
        size_t length = EGifGCBToExtension(&control, extension);
        EGifPutExtension(gif_file, GRAPHICS_EXT_FUNC_CODE, (int) length, extension);
        EGifPutImageDesc(gif_file, 0, 0, gif_width, gif_height, false, NULL);
        GifByteType *line = malloc(gif_width);
        for (int y = 0; y < gif_height; ++y) {
            for (int x = 0; x < gif_width; ++x) line[x] = nearest(pixels + ((size_t) y * gif_width + x) * 4);
            EGifPutLine(gif_file, line, gif_width);
        }
        free(line);
        ++gif_frames;
    } else {
        say(env, "Unable to open GIF");
    }
    (*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
}

JNIEXPORT jlong JNICALL JNI_NAME(persistGif)(JNIEnv *env, jclass cls) {
    jlong size = -1;
    if (gif_file) {
        int error;
        struct stat info;
        if (EGifCloseFile(gif_file, &error) == GIF_OK && gif_frames > 0 && stat(gif_path, &info) == 0) size = info.st_size;
        gif_file = NULL;
    }
    gif_reset();
    return size;
}

/* OpenGL screen capture and render thread: plain stand-in */

static double screen_scale;
static int capture_thread, render_thread, renders;

JNIEXPORT void JNICALL JNI_NAME(initializeScreenCapture)(JNIEnv *env, jclass cls, jdouble scale) { screen_scale = scale; scale_factor = scale; }
JNIEXPORT void JNICALL JNI_NAME(initBackgroundCaptureThread)(JNIEnv *env, jclass cls) { capture_thread = 1; }
JNIEXPORT void JNICALL JNI_NAME(resetCaptureBuffers)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL JNI_NAME(signalCaptureSemaphore)(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL JNI_NAME(initRenderThread)(JNIEnv *env, jclass cls) { render_thread = 1; }
JNIEXPORT void JNICALL JNI_NAME(setRenderThreadInitMethod)(JNIEnv *env, jclass cls, jobject receiver, jstring method) { }
JNIEXPORT void JNICALL JNI_NAME(notifyRenderComplete)(JNIEnv *env, jclass cls) { ++renders; }

/* No rendered screen is read, so there is never a frame to write. */
JNIEXPORT jlong JNICALL JNI_NAME(writeOpenGLFrameToDisk)(JNIEnv *env, jclass cls, jstring dir, jint number, jint format, jboolean flip) {
    return -1;
}
