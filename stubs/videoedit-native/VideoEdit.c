/*
 * Stand-in for libVideoEdit, the native video-edit engine behind
 * com.yixia.videoedit.nativeAPI.YXVideoEditInterface, which can't be had here. Only the natives
 * that the app calls are here, each doing the plain work its caller expects:
 *
 * - Screen recording (ScreenRecordManager) writes the frames it is handed into the file at the
 *   given path and closes it on stop. The stand-in is no encoder: the "mp4" is its own layout,
 *   in this machine's byte order:
 *     "YXSR", int32 width, int32 height, then per frame: int64 timestamp (us), int32 length,
 *     length bytes of RGBA pixels (width * 4 bytes a row).
 * - Thumbnails (CoverGenerator, VideoEditManager) read frames back from such a file, scaled to the
 *   asked size (nearest pixel); a file's duration is its last frame's timestamp.
 * - The webp cover encoder writes the JPEG frames it is given, in order, into its own layout:
 *     "YXWP", float value given to initWebpEncoder, int32 frame count, then per frame:
 *     int32 duration (ms), int32 length, length bytes of the JPEG file.
 * - Engine set-up and the scene/compile commands of YXAutoService: set-up answers success, the
 *   scene holds its clips (paths, speed, fit mode), and reverseCompile writes the scene's frames
 *   between the two times (s) backwards into a recording at the asked size, reporting progress
 *   and completion through the Java object's FileWriteProgress / FileWriteComplete.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_yixia_videoedit_nativeAPI_YXVideoEditInterface_##name

typedef struct { long offset; int64_t ts; int32_t len; } frame_t;
typedef struct { FILE *f; int32_t w, h; int n; frame_t *frames; } recording_t;
typedef struct { char *path; float speed; int fit; } clip_t;
typedef struct { int32_t ms, len; unsigned char *data; } jpg_t;

static struct {
    int inited, record_mode, hard_decoding, multi_thread_decoding, hardware_encoding;
    FILE *recorder;
    recording_t thumb;
    int thumb_w, thumb_h;
    float webp_value;
    int webp_n;
    jpg_t *webp;
    int clip_n;
    clip_t *clips;
} engine;

static char *dup_string(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static FILE *create_recording(const char *path, int32_t w, int32_t h) {
    FILE *f = fopen(path, "wb");
    if (f) {
        fwrite("YXSR", 1, 4, f);
        fwrite(&w, 4, 1, f);
        fwrite(&h, 4, 1, f);
    }
    return f;
}

static void write_frame(FILE *f, int64_t ts, int32_t len, const void *data) {
    fwrite(&ts, 8, 1, f);
    fwrite(&len, 4, 1, f);
    fwrite(data, 1, len, f);
}

static void close_recording(recording_t *r) {
    if (r->f) fclose(r->f);
    free(r->frames);
    memset(r, 0, sizeof(*r));
}

/* Opens a recording and indexes its frames; 0 when the file is no recording. */
static int open_recording(recording_t *r, const char *path) {
    char magic[4];
    memset(r, 0, sizeof(*r));
    r->f = fopen(path, "rb");
    if (!r->f) return 0;
    if (fread(magic, 1, 4, r->f) != 4 || memcmp(magic, "YXSR", 4) != 0
        || fread(&r->w, 4, 1, r->f) != 1 || fread(&r->h, 4, 1, r->f) != 1) {
        close_recording(r);
        return 0;
    }
    for (;;) {
        frame_t fr;
        if (fread(&fr.ts, 8, 1, r->f) != 1 || fread(&fr.len, 4, 1, r->f) != 1) break;
        fr.offset = ftell(r->f);
        if (fseek(r->f, fr.len, SEEK_CUR) != 0) break;
        r->frames = realloc(r->frames, (r->n + 1) * sizeof(frame_t));
        r->frames[r->n++] = fr;
    }
    return 1;
}

/* Frame i of r, scaled to ow x oh RGBA into out. */
static void read_scaled(recording_t *r, int i, unsigned char *out, int ow, int oh) {
    size_t size = (size_t) r->w * r->h * 4;
    unsigned char *src = calloc(1, r->frames[i].len > (int32_t) size ? (size_t) r->frames[i].len : size);
    fseek(r->f, r->frames[i].offset, SEEK_SET);
    if (fread(src, 1, r->frames[i].len, r->f) != (size_t) r->frames[i].len) memset(src, 0, size);
    for (int y = 0; y < oh; y++) {
        int sy = (int) ((int64_t) y * r->h / oh);
        for (int x = 0; x < ow; x++) {
            int sx = (int) ((int64_t) x * r->w / ow);
            memcpy(out + ((size_t) y * ow + x) * 4, src + ((size_t) sy * r->w + sx) * 4, 4);
        }
    }
    free(src);
}

static void clear_scene(void) {
    for (int i = 0; i < engine.clip_n; i++) free(engine.clips[i].path);
    free(engine.clips);
    engine.clips = NULL;
    engine.clip_n = 0;
}

static void add_clip(char *path) {
    engine.clips = realloc(engine.clips, (engine.clip_n + 1) * sizeof(clip_t));
    engine.clips[engine.clip_n].path = path;
    engine.clips[engine.clip_n].speed = 1.0f;
    engine.clips[engine.clip_n].fit = 0;
    engine.clip_n++;
}

static void call_back(JNIEnv *env, jobject thiz, const char *name, const char *sig, jint value) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    if (strcmp(sig, "()V") == 0) (*env)->CallVoidMethod(env, thiz, m);
    else (*env)->CallVoidMethod(env, thiz, m, value);
}

/* ---- engine set-up ---- */

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject thiz) {
    engine.inited = 1;
}

JNIEXPORT jboolean JNICALL FN(initEngine)(JNIEnv *env, jobject thiz, jboolean isRecord) {
    engine.record_mode = isRecord;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jobject thiz) {
    clear_scene();
}

JNIEXPORT void JNICALL FN(setUseHardDecoding)(JNIEnv *env, jobject thiz, jstring path, jboolean enable) {
    engine.hard_decoding = enable;
}

JNIEXPORT void JNICALL FN(setUseMultiThreadDecoding)(JNIEnv *env, jobject thiz, jboolean enable) {
    engine.multi_thread_decoding = enable;
}

JNIEXPORT void JNICALL FN(setUseHardwareEncoding)(JNIEnv *env, jobject thiz, jboolean enable) {
    engine.hardware_encoding = enable;
}

/* ---- screen recording: ScreenRecordManager hands (path, width, height) ---- */

JNIEXPORT jboolean JNICALL FN(startRecordScreen)(JNIEnv *env, jobject thiz, jstring path, jint width, jint height) {
    if (engine.recorder) return JNI_FALSE; /* already recording */
    char *p = dup_string(env, path);
    engine.recorder = create_recording(p, width, height);
    free(p);
    return engine.recorder != NULL;
}

/* ScreenRecordManager hands (pixels, byte length, 0, timestamp us, width, height). */
JNIEXPORT jboolean JNICALL FN(writeScreenData)(JNIEnv *env, jobject thiz, jbyteArray data, jint length,
                                               jint unused, jlong timestamp, jint width, jint height) {
    if (!engine.recorder) return JNI_FALSE;
    jbyte *bytes = malloc(length);
    (*env)->GetByteArrayRegion(env, data, 0, length, bytes);
    if ((*env)->ExceptionCheck(env)) {
        free(bytes);
        return JNI_FALSE;
    }
    write_frame(engine.recorder, timestamp, length, bytes);
    free(bytes);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(stopRecordScreen)(JNIEnv *env, jobject thiz) {
    if (!engine.recorder) return JNI_FALSE;
    fclose(engine.recorder);
    engine.recorder = NULL;
    return JNI_TRUE;
}

/* ---- thumbnails ---- */

JNIEXPORT jboolean JNICALL FN(initThumbnailGetter)(JNIEnv *env, jobject thiz, jstring file, jint width, jint height) {
    char *p = dup_string(env, file);
    close_recording(&engine.thumb);
    int ok = open_recording(&engine.thumb, p);
    free(p);
    engine.thumb_w = width;
    engine.thumb_h = height;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL FN(getThumbnailVideoDuration)(JNIEnv *env, jobject thiz) {
    return engine.thumb.n > 0 ? engine.thumb.frames[engine.thumb.n - 1].ts : 0;
}

/* The last frame at or before time (us), scaled to the getter's size. */
static jboolean thumbnail(JNIEnv *env, jbyteArray image, jlong time) {
    if (engine.thumb.n == 0) return JNI_FALSE;
    int i = 0;
    while (i + 1 < engine.thumb.n && engine.thumb.frames[i + 1].ts <= time) i++;
    size_t size = (size_t) engine.thumb_w * engine.thumb_h * 4;
    unsigned char *out = malloc(size);
    read_scaled(&engine.thumb, i, out, engine.thumb_w, engine.thumb_h);
    (*env)->SetByteArrayRegion(env, image, 0, (jsize) size, (jbyte *) out);
    free(out);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(getThumbnail)(JNIEnv *env, jobject thiz, jbyteArray image, jlong time) {
    return thumbnail(env, image, time);
}

/* Every frame of a recording is a whole picture, so the exact frame is the same one. */
JNIEXPORT jboolean JNICALL FN(getThumbnailEx)(JNIEnv *env, jobject thiz, jbyteArray image, jlong time) {
    return thumbnail(env, image, time);
}

JNIEXPORT jboolean JNICALL FN(releaseThumbnailGetter)(JNIEnv *env, jobject thiz) {
    int open = engine.thumb.f != NULL;
    close_recording(&engine.thumb);
    return open ? JNI_TRUE : JNI_FALSE;
}

/* ---- webp cover ---- */

static void free_webp(void) {
    for (int i = 0; i < engine.webp_n; i++) free(engine.webp[i].data);
    free(engine.webp);
    engine.webp = NULL;
    engine.webp_n = 0;
}

JNIEXPORT void JNICALL FN(initWebpEncoder)(JNIEnv *env, jobject thiz, jfloat value) {
    free_webp();
    engine.webp_value = value;
}

JNIEXPORT void JNICALL FN(addOneJpgFrame)(JNIEnv *env, jobject thiz, jstring frame, jint timethresh) {
    char *p = dup_string(env, frame);
    FILE *f = fopen(p, "rb");
    free(p);
    if (!f) return;
    fseek(f, 0, SEEK_END);
    jpg_t jpg = {timethresh, (int32_t) ftell(f), NULL};
    jpg.data = malloc(jpg.len);
    fseek(f, 0, SEEK_SET);
    if (fread(jpg.data, 1, jpg.len, f) == (size_t) jpg.len) {
        engine.webp = realloc(engine.webp, (engine.webp_n + 1) * sizeof(jpg_t));
        engine.webp[engine.webp_n++] = jpg;
    } else {
        free(jpg.data);
    }
    fclose(f);
}

JNIEXPORT void JNICALL FN(encodeAndReleaseWebPEncoder)(JNIEnv *env, jobject thiz, jstring filename) {
    char *p = dup_string(env, filename);
    FILE *f = fopen(p, "wb");
    free(p);
    if (f) {
        int32_t n = engine.webp_n;
        fwrite("YXWP", 1, 4, f);
        fwrite(&engine.webp_value, 4, 1, f);
        fwrite(&n, 4, 1, f);
        for (int i = 0; i < n; i++) {
            fwrite(&engine.webp[i].ms, 4, 1, f);
            fwrite(&engine.webp[i].len, 4, 1, f);
            fwrite(engine.webp[i].data, 1, engine.webp[i].len, f);
        }
        fclose(f);
    }
    free_webp();
}

/* ---- scene and compile (YXAutoService) ---- */

JNIEXPORT jboolean JNICALL FN(createScene)(JNIEnv *env, jobject thiz, jobjectArray filesList, jobjectArray filterList,
                                           jobjectArray descriptionList, jint deviceLevel, jint sdkMode) {
    clear_scene();
    jsize n = filesList ? (*env)->GetArrayLength(env, filesList) : 0;
    for (jsize i = 0; i < n; i++) {
        add_clip(dup_string(env, (jstring) (*env)->GetObjectArrayElement(env, filesList, i)));
    }
    return engine.clip_n > 0 ? JNI_TRUE : JNI_FALSE;
}

/* A project file names the scene's clips, one path a line. */
JNIEXPORT jboolean JNICALL FN(restoreProject)(JNIEnv *env, jobject thiz, jstring filename) {
    char *p = dup_string(env, filename);
    FILE *f = fopen(p, "r");
    free(p);
    if (!f) return JNI_FALSE;
    clear_scene();
    char line[4096];
    while (fgets(line, sizeof(line), f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (line[0]) add_clip(strdup(line));
    }
    fclose(f);
    return engine.clip_n > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(setClipFitMode)(JNIEnv *env, jobject thiz, jint track, jint fitMode) {
    if (track < 0 || track >= engine.clip_n) return JNI_FALSE;
    engine.clips[track].fit = fitMode;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(speedClip)(JNIEnv *env, jobject thiz, jint index, jfloat speed) {
    if (index < 0 || index >= engine.clip_n || speed <= 0) return JNI_FALSE;
    engine.clips[index].speed = speed;
    return JNI_TRUE;
}

/* The scene's clips one after another on a timeline (a clip at speed s lasts duration / s); the
 * frames between fromTime and toTime (s) go into filePath in reverse order. */
JNIEXPORT void JNICALL FN(reverseCompile)(JNIEnv *env, jobject thiz, jfloat fromTime, jfloat toTime,
                                          jstring filePath, jint w, jint h) {
    typedef struct { int clip, frame; int64_t t; } pick_t;
    recording_t *recs = calloc(engine.clip_n, sizeof(recording_t));
    pick_t *picks = NULL;
    int n = 0;
    int64_t from = (int64_t) (fromTime * 1000000.0), to = (int64_t) (toTime * 1000000.0), offset = 0;
    for (int c = 0; c < engine.clip_n; c++) {
        if (!open_recording(&recs[c], engine.clips[c].path)) continue;
        for (int i = 0; i < recs[c].n; i++) {
            int64_t t = offset + (int64_t) (recs[c].frames[i].ts / engine.clips[c].speed);
            if (t < from || t > to) continue;
            picks = realloc(picks, (n + 1) * sizeof(pick_t));
            picks[n++] = (pick_t) {c, i, t};
        }
        if (recs[c].n > 0) offset += (int64_t) (recs[c].frames[recs[c].n - 1].ts / engine.clips[c].speed);
    }
    char *p = dup_string(env, filePath);
    FILE *out = create_recording(p, w, h);
    free(p);
    if (out) {
        size_t size = (size_t) w * h * 4;
        unsigned char *pixels = malloc(size);
        call_back(env, thiz, "FileWriteProgress", "(I)V", 0);
        for (int k = n - 1; k >= 0; k--) {
            read_scaled(&recs[picks[k].clip], picks[k].frame, pixels, w, h);
            write_frame(out, picks[n - 1].t - picks[k].t, (int32_t) size, pixels);
            call_back(env, thiz, "FileWriteProgress", "(I)V", (n - k) * 100 / n);
        }
        free(pixels);
        fclose(out);
        call_back(env, thiz, "FileWriteComplete", "()V", 0);
    }
    for (int c = 0; c < engine.clip_n; c++) close_recording(&recs[c]);
    free(recs);
    free(picks);
}
