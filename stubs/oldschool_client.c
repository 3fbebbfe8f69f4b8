/*
 * Stand-in for the game's native engine library (liboldschool_client.so). The real engine renders
 * the game and runs its updater; this stand-in implements only the natives that the Java code
 * declares, so that the app's own code runs here:
 *   NativeActivity.nativeEvent: writes each input event as one log line, tag OldSchoolEngine.
 */
#include <jni.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    if (info == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "OldSchoolEngine");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_calrinix_mobile_NativeActivity_nativeEvent(JNIEnv *env,
        jclass type_class, jint type, jint id, jint x, jint y, jfloat fx, jfloat fy) {
    char line[160];
    snprintf(line, sizeof line, "event %d %d %d %d %.1f %.1f", type, id, x, y, fx, fy);
    log_line(env, line);
}
