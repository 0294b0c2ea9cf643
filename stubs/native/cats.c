/*
 * Stand-in for libCATS, the native game engine, which is not part of this repository. It does no
 * game logic: each native method that the Java side declares for libCATS prints one line on
 * Java's System.out, "[CATS] Class.method(arguments)", and returns a neutral value (false, an
 * empty string or an empty map), so the Java code runs on.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *text; size_t length, size; } line_t;

static void add(line_t *line, const char *part) {
    size_t n = strlen(part);
    if (line->length + n + 1 > line->size) {
        line->size = (line->length + n + 1) * 2;
        line->text = realloc(line->text, line->size);
    }
    memcpy(line->text + line->length, part, n + 1);
    line->length += n;
}

static void add_object(JNIEnv *env, line_t *line, jobject object, int quoted) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    if (quoted && object != NULL) add(line, "\"");
    /* Line breaks and tabs are written as \n and \t, so each call stays one line. */
    for (const char *c = chars; *c; ++c) {
        char one[2] = { *c, 0 };
        add(line, *c == '\n' ? "\\n" : *c == '\t' ? "\\t" : one);
    }
    if (quoted && object != NULL) add(line, "\"");
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* types: one letter per argument: Z boolean, I int, J long, F float, S string, L other object. */
static void say(JNIEnv *env, const char *method, const char *types, ...) {
    line_t line = { NULL, 0, 0 };
    char number[64];
    va_list args;
    add(&line, "[CATS] ");
    add(&line, method);
    add(&line, "(");
    va_start(args, types);
    for (const char *type = types; *type; ++type) {
        if (type != types) add(&line, ", ");
        switch (*type) {
            case 'Z': add(&line, va_arg(args, int) ? "true" : "false"); break;
            case 'I': snprintf(number, sizeof number, "%d", va_arg(args, int)); add(&line, number); break;
            case 'J': snprintf(number, sizeof number, "%lld", (long long) va_arg(args, jlong)); add(&line, number); break;
            case 'F': snprintf(number, sizeof number, "%g", va_arg(args, double)); add(&line, number); break;
            case 'S': add_object(env, &line, va_arg(args, jobject), 1); break;
            default: add_object(env, &line, va_arg(args, jobject), 0); break;
        }
    }
    va_end(args);
    add(&line, ")");

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line.text));
    free(line.text);
}

static jobject empty_map(JNIEnv *env) {
    jclass map = (*env)->FindClass(env, "java/util/HashMap");
    return (*env)->NewObject(env, map, (*env)->GetMethodID(env, map, "<init>", "()V"));
}


/* com.zf.ZRenderer */
#define R(method) JNIEXPORT void JNICALL Java_com_zf_ZRenderer_##method(JNIEnv *env, jobject self)
R(nativeRender) { say(env, "ZRenderer.nativeRender", ""); }
R(nativeMenuPressed) { say(env, "ZRenderer.nativeMenuPressed", ""); }
R(nativeOnPause) { say(env, "ZRenderer.nativeOnPause", ""); }
R(nativeOnResume) { say(env, "ZRenderer.nativeOnResume", ""); }
R(nativeOnDestroy) { say(env, "ZRenderer.nativeOnDestroy", ""); }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeInit(JNIEnv *env, jobject self, jobject assets) { say(env, "ZRenderer.nativeInit", "L", assets); }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeResize(JNIEnv *env, jobject self, jint w, jint h) { say(env, "ZRenderer.nativeResize", "II", w, h); }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeTouch(JNIEnv *env, jobject self, jint action, jint pointer, jfloat x, jfloat y) {
    say(env, "ZRenderer.nativeTouch", "IIFF", action, pointer, (double) x, (double) y);
}
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSensorChanged(JNIEnv *env, jobject self, jint type, jfloat x, jfloat y, jfloat z, jint rotation) {
    say(env, "ZRenderer.nativeSensorChanged", "IFFFI", type, (double) x, (double) y, (double) z, rotation);
}
JNIEXPORT jboolean JNICALL Java_com_zf_ZRenderer_nativeBackPressed(JNIEnv *env, jobject self) { say(env, "ZRenderer.nativeBackPressed", ""); return JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSaveState(JNIEnv *env, jobject self, jobject bundle) { say(env, "ZRenderer.nativeSaveState", "L", bundle); }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeRestoreState(JNIEnv *env, jobject self, jobject bundle) { say(env, "ZRenderer.nativeRestoreState", "L", bundle); }
JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSurfaceViewDisplayCutoutApplied(JNIEnv *env, jobject self, jint top, jint bottom, jint left, jint right) {
    say(env, "ZRenderer.nativeSurfaceViewDisplayCutoutApplied", "IIII", top, bottom, left, right);
}

/* com.zaldelix.cats.GarladorSdk */
JNIEXPORT void JNICALL Java_com_zaldelix_cats_GarladorSdk_handleEvent(JNIEnv *env, jobject self, jlong handle, jstring url, jboolean first) {
    say(env, "GarladorSdk.handleEvent", "JSZ", handle, url, first);
}
JNIEXPORT void JNICALL Java_com_zaldelix_cats_GarladorSdk_handleRemoteState(JNIEnv *env, jobject self, jlong handle, jboolean shared, jboolean received) {
    say(env, "GarladorSdk.handleRemoteState", "JZZ", handle, shared, received);
}

/* com.zf.audiofocus.android.AudioFocusManager */
JNIEXPORT void JNICALL Java_com_zf_audiofocus_android_AudioFocusManager_onStateChanged(JNIEnv *env, jobject self, jlong handle, jint state) {
    say(env, "AudioFocusManager.onStateChanged", "JI", handle, state);
}

/* com.zf3.analytics.AdjustAnalyticsConsumer */
JNIEXPORT void JNICALL Java_com_zf3_analytics_AdjustAnalyticsConsumer_attributionChanged(JNIEnv *env, jobject self, jobject map) {
    say(env, "AdjustAnalyticsConsumer.attributionChanged", "L", map);
}
#define A(method) JNIEXPORT void JNICALL Java_com_zf3_analytics_AdjustAnalyticsConsumer_##method(JNIEnv *env, jobject self, jstring text) { say(env, "AdjustAnalyticsConsumer." #method, "S", text); }
A(deeplinkResponse)
A(sessionTrackingSucceeded)
A(sessionTrackingFailed)
A(eventTrackingSucceeded)
A(eventTrackingFailed)

/* com.zf3.core.ZLog */
#define LOG(method) JNIEXPORT void JNICALL Java_com_zf3_core_ZLog_##method(JNIEnv *env, jclass cls, jstring tag, jstring message) { say(env, "ZLog." #method, "SS", tag, message); }
LOG(logVerbose)
LOG(logDebug)
LOG(logInfo)
LOG(logWarning)
LOG(logError)

/* com.zf3.crashes.appcenter.AppCenterProxy */
JNIEXPORT jstring JNICALL Java_com_zf3_crashes_appcenter_AppCenterProxy_getLogMessages(JNIEnv *env, jobject self) {
    say(env, "AppCenterProxy.getLogMessages", "");
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_com_zf3_crashes_appcenter_AppCenterProxy_cleanupLogs(JNIEnv *env, jobject self) { say(env, "AppCenterProxy.cleanupLogs", ""); }
JNIEXPORT void JNICALL Java_com_zf3_crashes_appcenter_AppCenterProxy_saveLogs(JNIEnv *env, jobject self) { say(env, "AppCenterProxy.saveLogs", ""); }
JNIEXPORT void JNICALL Java_com_zf3_crashes_appcenter_AppCenterProxy_setupCrashHandler(JNIEnv *env, jobject self, jstring dir) {
    say(env, "AppCenterProxy.setupCrashHandler", "S", dir);
}

/* com.zf3.deeplink.DeeplinkDelegate */
JNIEXPORT void JNICALL Java_com_zf3_deeplink_DeeplinkDelegate_openedWithDeeplink(JNIEnv *env, jobject self, jstring link) {
    say(env, "DeeplinkDelegate.openedWithDeeplink", "S", link);
}

/* com.ixvotix.core.AndroidAdSettings */
#define SETTING(method) JNIEXPORT jboolean JNICALL Java_com_ixvotix_core_AndroidAdSettings_##method(JNIEnv *env, jobject self) { say(env, "AndroidAdSettings." #method, ""); return JNI_FALSE; }
SETTING(nativeIsCoppaRestricted)
SETTING(nativeIsLocationAllowed)
SETTING(nativeIsConsentGiven)
JNIEXPORT jobject JNICALL Java_com_ixvotix_core_AndroidAdSettings_nativeGetTargetParameters(JNIEnv *env, jobject self) {
    say(env, "AndroidAdSettings.nativeGetTargetParameters", "");
    return empty_map(env);
}

/* com.ixvotix.core.adsource.AndroidAbstractInterstitialAdSource */
#define AD(method) JNIEXPORT void JNICALL Java_com_ixvotix_core_adsource_AndroidAbstractInterstitialAdSource_##method(JNIEnv *env, jobject self, jlong delegate) { say(env, "AndroidAbstractInterstitialAdSource." #method, "J", delegate); }
AD(onErrorNative)
AD(onWasPressedNative)
AD(onWillBeShownNative)
JNIEXPORT void JNICALL Java_com_ixvotix_core_adsource_AndroidAbstractInterstitialAdSource_onWasClosedNative(JNIEnv *env, jobject self, jlong delegate, jboolean rewarded) {
    say(env, "AndroidAbstractInterstitialAdSource.onWasClosedNative", "JZ", delegate, rewarded);
}
