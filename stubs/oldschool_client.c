/*
 * Stand-in for the game's native engine library (liboldschool_client.so). The real engine renders
 * the game and runs its updater; this stand-in implements only the natives that the Java code
 * declares, so that the app's own code runs here:
 *   NativeActivity.nativeEvent: writes each input event as one log line, tag OldSchoolEngine.
 *   CdnLauncher.nativeUpdate: the engine's updater. It reads the channel index channel-v1.tsv
 *     (one "size<TAB>path" line per file) and streams each listed file into root/path through
 *     CdnLauncher's own open() and progress() callbacks.
 */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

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

#define CHANNEL "channel-v1.tsv"
#define CHANNEL_LIMIT (1 << 20)

struct entry { char *path; jlong size; };

static void throw_io(JNIEnv *env, const char *message, const char *detail) {
    char text[1200];
    snprintf(text, sizeof text, "%s%s", message, detail);
    jclass type = (*env)->FindClass(env, "java/io/IOException");
    if (type != NULL) (*env)->ThrowNew(env, type, text);
}

/* A relative path whose segments are neither empty, "." nor "..". */
static int valid_path(const char *path) {
    if (*path == '\0' || *path == '/') return 0;
    for (const char *segment = path; ; ) {
        const char *end = strchr(segment, '/');
        size_t length = end ? (size_t) (end - segment) : strlen(segment);
        if (length == 0 || (length == 1 && segment[0] == '.')
                || (length == 2 && segment[0] == '.' && segment[1] == '.')) return 0;
        if (!end) return 1;
        segment = end + 1;
    }
}

static int make_parents(char *path) {
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = '\0';
        int failed = mkdir(path, 0755) != 0 && errno != EEXIST;
        *slash = '/';
        if (failed) return -1;
    }
    return 0;
}

struct updater {
    JNIEnv *env;
    jobject launcher;
    jmethodID open, progress, read, close;
    jbyteArray buffer;
};

/* Opens one path through CdnLauncher.open; NULL with a Java exception pending on failure. */
static jobject open_stream(struct updater *u, jstring path, jlong start, jlong length) {
    return (*u->env)->CallObjectMethod(u->env, u->launcher, u->open, path, start, length);
}

static void close_stream(struct updater *u, jobject stream) {
    JNIEnv *env = u->env;
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending) (*env)->ExceptionClear(env);
    (*env)->CallVoidMethod(env, stream, u->close);
    if (pending) {
        (*env)->ExceptionClear(env);
        (*env)->Throw(env, pending);
    }
    (*env)->DeleteLocalRef(env, stream);
}

/* Reads the channel index whole; returns a malloc'd, NUL-terminated text or NULL. */
static char *read_channel(struct updater *u) {
    JNIEnv *env = u->env;
    jstring name = (*env)->NewStringUTF(env, CHANNEL);
    jobject stream = open_stream(u, name, 0, CHANNEL_LIMIT);
    (*env)->DeleteLocalRef(env, name);
    if (stream == NULL) return NULL;
    char *text = malloc(CHANNEL_LIMIT + 1);
    size_t used = 0;
    for (;;) {
        jint count = (*env)->CallIntMethod(env, stream, u->read, u->buffer);
        if ((*env)->ExceptionCheck(env) || count < 0) break;
        if (used + count > CHANNEL_LIMIT) {
            throw_io(env, "CDN kanal listesi çok büyük.", "");
            break;
        }
        (*env)->GetByteArrayRegion(env, u->buffer, 0, count, (jbyte *) text + used);
        used += count;
    }
    close_stream(u, stream);
    if ((*env)->ExceptionCheck(env)) {
        free(text);
        return NULL;
    }
    text[used] = '\0';
    return text;
}

/* Splits the index into entries; 0 with an IOException pending on a bad line or path. */
static int parse_channel(JNIEnv *env, char *text, struct entry **entries, size_t *count, jlong *total) {
    size_t capacity = 16;
    *entries = malloc(capacity * sizeof **entries);
    *count = 0;
    *total = 0;
    for (char *line = text; line && *line; ) {
        char *next = strchr(line, '\n');
        if (next) *next++ = '\0';
        size_t length = strlen(line);
        if (length > 0 && line[length - 1] == '\r') line[--length] = '\0';
        if (length > 0) {
            char *tab = strchr(line, '\t'), *end;
            long long size = tab ? strtoll(line, &end, 10) : -1;
            if (!tab || end != tab || tab == line || size < 0) {
                throw_io(env, "CDN kanal listesi geçersiz: ", line);
                return 0;
            }
            if (!valid_path(tab + 1)) {
                throw_io(env, "CDN dosya yolu geçersiz: ", tab + 1);
                return 0;
            }
            if (*count == capacity) *entries = realloc(*entries, (capacity *= 2) * sizeof **entries);
            (*entries)[(*count)++] = (struct entry) { tab + 1, size };
            *total += size;
        }
        line = next;
    }
    return 1;
}

/* Streams one file into root/path through path.part; 0 with an exception pending on failure. */
static int download(struct updater *u, const char *root, struct entry *file, jlong *complete, jlong total) {
    JNIEnv *env = u->env;
    size_t length = strlen(root) + strlen(file->path) + 8;
    char *target = malloc(length), *part = malloc(length);
    snprintf(target, length, "%s/%s", root, file->path);
    snprintf(part, length, "%s.part", target);
    jstring path = (*env)->NewStringUTF(env, file->path);
    FILE *output = NULL;
    int done = 0;
    if (make_parents(target) != 0 || (output = fopen(part, "wb")) == NULL) {
        throw_io(env, "Oyun dosyası yazılamadı: ", strerror(errno));
    } else {
        jobject stream = open_stream(u, path, 0, file->size);
        if (stream != NULL) {
            jbyte bytes[65536];
            for (;;) {
                jint count = (*env)->CallIntMethod(env, stream, u->read, u->buffer);
                if ((*env)->ExceptionCheck(env) || count < 0) break;
                (*env)->GetByteArrayRegion(env, u->buffer, 0, count, bytes);
                if (fwrite(bytes, 1, count, output) != (size_t) count) {
                    throw_io(env, "Oyun dosyası yazılamadı: ", strerror(errno));
                    break;
                }
                *complete += count;
                (*env)->CallVoidMethod(env, u->launcher, u->progress, path, *complete, total);
                if ((*env)->ExceptionCheck(env)) break;
            }
            close_stream(u, stream);
        }
        if (fclose(output) != 0 && !(*env)->ExceptionCheck(env)) {
            throw_io(env, "Oyun dosyası yazılamadı: ", strerror(errno));
        }
        if (!(*env)->ExceptionCheck(env)) {
            if (rename(part, target) != 0) throw_io(env, "Oyun dosyası kaydedilemedi: ", strerror(errno));
            else done = 1;
        }
    }
    (*env)->DeleteLocalRef(env, path);
    free(target);
    free(part);
    return done;
}

JNIEXPORT void JNICALL Java_com_calrinix_mobile_CdnLauncher_nativeUpdate(JNIEnv *env,
        jobject launcher, jstring root_path) {
    jclass type = (*env)->GetObjectClass(env, launcher);
    jclass stream = (*env)->FindClass(env, "java/io/InputStream");
    struct updater u = { env, launcher,
        (*env)->GetMethodID(env, type, "open", "(Ljava/lang/String;JJ)Ljava/io/InputStream;"),
        (*env)->GetMethodID(env, type, "progress", "(Ljava/lang/String;JJ)V"),
        (*env)->GetMethodID(env, stream, "read", "([B)I"),
        (*env)->GetMethodID(env, stream, "close", "()V"),
        (*env)->NewByteArray(env, 65536) };
    if ((*env)->ExceptionCheck(env)) return;
    char *text = read_channel(&u);
    if (text == NULL) return;
    const char *root = (*env)->GetStringUTFChars(env, root_path, NULL);
    struct entry *entries;
    size_t count;
    jlong total, complete = 0;
    if (parse_channel(env, text, &entries, &count, &total)) {
        for (size_t i = 0; i < count && download(&u, root, &entries[i], &complete, total); i++) {
        }
    }
    free(entries);
    free(text);
    (*env)->ReleaseStringUTFChars(env, root_path, root);
}
