/*
 * Stand-in for liblollicam.so, the app's own native code (face detection, photo watermarking,
 * merging raw clips into mp4), which is device code that is not available.
 * Loaded by MainActivity.LoadLibrariesTask, before any of these classes is used.
 *
 * Holds the JNI methods of facedetect/FaceDetector, task/SavingAsyncTask and ffmpeg/MediaMerger:
 * - FaceDetector: settings and frames are accepted and dropped; no face or logo is found.
 * - SavingAsyncTask.addWatermark: draws the watermark image over the photo's bottom right
 *   corner, scaled by scale, into the output path with Debian's ffmpeg; true when ffmpeg exits 0.
 * - MediaMerger.makeMp4File: reads the raw clip index files (video_N.bin from
 *   encoder/RawVideoEncoder) and makes the export mp4 with Debian's ffmpeg: a plain grey picture
 *   (the renderer stand-in draws nothing) of the first clip's size at 24 fps, as long as the clips
 *   together (divided by inputFPS, the speed), H.264/yuv420p, with the audio file added when one
 *   is given and readable; true when ffmpeg exits 0, false for a missing or malformed clip.
 *   cancelTask does nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <unistd.h>
#include <errno.h>
#include <spawn.h>
#include <sys/types.h>
#include <sys/wait.h>

extern char **environ;

/* ---- FaceDetector ---- */

#define FACE(name) Java_com_alraro_lollicam_facedetect_FaceDetector_##name

static jintArray emptyBox(JNIEnv *env) {
    return (*env)->NewIntArray(env, 4);
}

JNIEXPORT void JNICALL FACE(checkFaceInfo)(JNIEnv *env, jobject thiz, jint handle, jstring json) {}
JNIEXPORT void JNICALL FACE(setCameraInfo)(JNIEnv *env, jobject thiz, jint handle, jint displayOrientation, jint layoutWidth, jint layoutHeight, jint cameraId) {}
JNIEXPORT void JNICALL FACE(setFaceModJsonName)(JNIEnv *env, jobject thiz, jint handle, jstring jsonName) {}
JNIEXPORT void JNICALL FACE(setFaceWhiteningLevel)(JNIEnv *env, jobject thiz, jint handle, jfloat level) {}
JNIEXPORT void JNICALL FACE(setFaceRectsInfo)(JNIEnv *env, jobject thiz, jint handle, jintArray rect) {}
JNIEXPORT void JNICALL FACE(feedFaceRects)(JNIEnv *env, jobject thiz, jint handle, jint numFaces, jobjectArray rects) {}
JNIEXPORT jboolean JNICALL FACE(setFrame)(JNIEnv *env, jobject thiz, jint handle, jbyteArray frame, jint info) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FACE(isPepsiDetecting)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT void JNICALL FACE(setPepsiDetecting)(JNIEnv *env, jobject thiz, jboolean capture) {}
JNIEXPORT jintArray JNICALL FACE(getFeedFaceBBox)(JNIEnv *env, jobject thiz, jstring selectedJson, jint handle) { return emptyBox(env); }
JNIEXPORT jintArray JNICALL FACE(getFaceBBox)(JNIEnv *env, jobject thiz) { return emptyBox(env); }
JNIEXPORT jfloat JNICALL FACE(getFaceRollAngle)(JNIEnv *env, jobject thiz) { return 0.0f; }
JNIEXPORT jintArray JNICALL FACE(getLogoBBox)(JNIEnv *env, jobject thiz) { return emptyBox(env); }

/* ---- SavingAsyncTask ---- */

/* Runs ffmpeg (found on PATH) with the given arguments, no shell; 0 when it exits 0. */
static int runFfmpeg(char *const argv[]) {
    pid_t pid;
    if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0) {
        return -1;
    }
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    return (WIFEXITED(status) && WEXITSTATUS(status) == 0) ? 0 : -1;
}

JNIEXPORT jboolean JNICALL Java_com_alraro_lollicam_task_SavingAsyncTask_addWatermark(
        JNIEnv *env, jobject thiz, jstring source, jstring gifBin, jstring outputPath, jfloat scale) {
    if (source == NULL || gifBin == NULL || outputPath == NULL) {
        return JNI_FALSE;
    }
    const char *from = (*env)->GetStringUTFChars(env, source, NULL);
    const char *mark = (*env)->GetStringUTFChars(env, gifBin, NULL);
    const char *to = (*env)->GetStringUTFChars(env, outputPath, NULL);
    char filter[96];
    snprintf(filter, sizeof(filter), "[1]scale=iw*%.3f:ih*%.3f[w];[0][w]overlay=W-w:H-h", scale, scale);
    char *argv[] = {"ffmpeg", "-nostdin", "-y", "-v", "error", "-i", (char *) from, "-i", (char *) mark,
            "-filter_complex", filter, "-frames:v", "1", "-update", "1", (char *) to, NULL};
    int result = (from != NULL && mark != NULL && to != NULL) ? runFfmpeg(argv) : -1;
    if (from != NULL) (*env)->ReleaseStringUTFChars(env, source, from);
    if (mark != NULL) (*env)->ReleaseStringUTFChars(env, gifBin, mark);
    if (to != NULL) (*env)->ReleaseStringUTFChars(env, outputPath, to);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- MediaMerger ---- */

#define RAW_MAGIC 0x4C524157
#define RAW_VERSION 1
#define RAW_FRAME_MS 42

static int readInt(FILE *in, int64_t *value, int bytes) {
    unsigned char b[8];
    if (fread(b, 1, bytes, in) != (size_t) bytes) {
        return -1;
    }
    uint64_t v = 0;
    for (int i = 0; i < bytes; i++) {
        v = (v << 8) | b[i];
    }
    *value = bytes == 4 ? (int64_t) (int32_t) v : (int64_t) v;
    return 0;
}

/* Reads one raw clip index (big-endian): magic, version, width, height, then per frame a long
 * timestamp in ms and an int interval in ms. Gives the size and the length in ms (last time
 * stamp plus one frame step). */
static int readRawClip(const char *path, int *width, int *height, int64_t *durationMs) {
    FILE *in = fopen(path, "rb");
    if (in == NULL) {
        return -1;
    }
    int64_t magic, version, w, h, timestamp, interval;
    int result = -1;
    if (readInt(in, &magic, 4) == 0 && magic == RAW_MAGIC && readInt(in, &version, 4) == 0
            && version == RAW_VERSION && readInt(in, &w, 4) == 0 && readInt(in, &h, 4) == 0) {
        *width = (int) w;
        *height = (int) h;
        *durationMs = 0;
        while (readInt(in, &timestamp, 8) == 0 && readInt(in, &interval, 4) == 0) {
            *durationMs = timestamp + (interval > 0 ? interval : RAW_FRAME_MS);
        }
        result = 0;
    }
    fclose(in);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_alraro_lollicam_ffmpeg_MediaMerger_makeMp4File(
        JNIEnv *env, jobject thiz, jstring exportPath, jobjectArray srcFiles, jstring audioFile, jint frameRate, jboolean synth, jfloat inputFps) {
    if (exportPath == NULL || srcFiles == NULL) {
        return JNI_FALSE;
    }
    int width = 0, height = 0;
    int64_t totalMs = 0;
    jsize count = (*env)->GetArrayLength(env, srcFiles);
    for (jsize i = 0; i < count; i++) {
        jstring src = (jstring) (*env)->GetObjectArrayElement(env, srcFiles, i);
        if (src == NULL) {
            return JNI_FALSE;
        }
        const char *path = (*env)->GetStringUTFChars(env, src, NULL);
        int w, h;
        int64_t ms;
        int ok = path != NULL && readRawClip(path, &w, &h, &ms) == 0;
        if (path != NULL) (*env)->ReleaseStringUTFChars(env, src, path);
        (*env)->DeleteLocalRef(env, src);
        if (!ok) {
            return JNI_FALSE;
        }
        if (width == 0) {
            width = w;
            height = h;
        }
        totalMs += ms;
    }
    /* yuv420p needs even sides */
    width &= ~1;
    height &= ~1;
    double seconds = totalMs / 1000.0 / (inputFps > 0 ? inputFps : 1.0f);
    if (width <= 0 || height <= 0 || seconds <= 0) {
        return JNI_FALSE;
    }

    char source[128];
    snprintf(source, sizeof(source), "color=c=gray:s=%dx%d:r=24:d=%.3f", width, height, seconds);
    const char *out = (*env)->GetStringUTFChars(env, exportPath, NULL);
    const char *audio = audioFile != NULL ? (*env)->GetStringUTFChars(env, audioFile, NULL) : NULL;
    if (out == NULL) {
        if (audio != NULL) (*env)->ReleaseStringUTFChars(env, audioFile, audio);
        return JNI_FALSE;
    }
    int withAudio = audio != NULL && access(audio, R_OK) == 0;
    char *argv[24];
    int n = 0;
    argv[n++] = "ffmpeg";
    argv[n++] = "-nostdin";
    argv[n++] = "-y";
    argv[n++] = "-v";
    argv[n++] = "error";
    argv[n++] = "-f";
    argv[n++] = "lavfi";
    argv[n++] = "-i";
    argv[n++] = source;
    if (withAudio) {
        argv[n++] = "-i";
        argv[n++] = (char *) audio;
        argv[n++] = "-c:a";
        argv[n++] = "aac";
        argv[n++] = "-shortest";
    }
    argv[n++] = "-c:v";
    argv[n++] = "libx264";
    argv[n++] = "-pix_fmt";
    argv[n++] = "yuv420p";
    argv[n++] = "-f";
    argv[n++] = "mp4";
    argv[n++] = (char *) out;
    argv[n] = NULL;
    int result = runFfmpeg(argv);
    (*env)->ReleaseStringUTFChars(env, exportPath, out);
    if (audio != NULL) (*env)->ReleaseStringUTFChars(env, audioFile, audio);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alraro_lollicam_ffmpeg_MediaMerger_cancelTask(JNIEnv *env, jobject thiz) {}
