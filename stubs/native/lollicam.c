/*
 * Stand-in for liblollicam.so, the app's own native code (face detection, photo watermarking,
 * merging raw clips into mp4, the archive password), which is device code that is not available.
 * Loaded by MainActivity.LoadLibrariesTask, before any of these classes is used.
 *
 * Holds the JNI methods of facedetect/FaceDetector, task/SavingAsyncTask, ffmpeg/MediaMerger and
 * utils/FileUtils:
 * - FaceDetector: settings and frames are accepted and dropped; no face or logo is found.
 * - SavingAsyncTask.addWatermark: copies the photo to the output path unchanged (no watermark
 *   drawn) and reports whether the copy succeeded.
 * - MediaMerger.makeMp4File: merging raw clips is not stood in; it reports failure, which the
 *   Java side handles as a failed save. cancelTask does nothing.
 * - FileUtils.getPassword: a fixed placeholder, not the app's password.
 */
#include <jni.h>
#include <stdio.h>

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

static int copyFile(const char *from, const char *to) {
    FILE *in = fopen(from, "rb");
    if (in == NULL) {
        return -1;
    }
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -1;
    }
    char buffer[65536];
    size_t n;
    int result = 0;
    while ((n = fread(buffer, 1, sizeof(buffer), in)) > 0) {
        if (fwrite(buffer, 1, n, out) != n) {
            result = -1;
            break;
        }
    }
    if (ferror(in)) {
        result = -1;
    }
    fclose(in);
    if (fclose(out) != 0) {
        result = -1;
    }
    if (result != 0) {
        remove(to);
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_alraro_lollicam_task_SavingAsyncTask_addWatermark(
        JNIEnv *env, jobject thiz, jstring source, jstring gifBin, jstring outputPath, jfloat scale) {
    if (source == NULL || outputPath == NULL) {
        return JNI_FALSE;
    }
    const char *from = (*env)->GetStringUTFChars(env, source, NULL);
    const char *to = (*env)->GetStringUTFChars(env, outputPath, NULL);
    int result = (from != NULL && to != NULL) ? copyFile(from, to) : -1;
    if (from != NULL) (*env)->ReleaseStringUTFChars(env, source, from);
    if (to != NULL) (*env)->ReleaseStringUTFChars(env, outputPath, to);
    return result == 0 ? JNI_TRUE : JNI_FALSE;
}

/* ---- MediaMerger ---- */

JNIEXPORT jboolean JNICALL Java_com_alraro_lollicam_ffmpeg_MediaMerger_makeMp4File(
        JNIEnv *env, jobject thiz, jstring exportPath, jobjectArray srcFiles, jstring audioFile, jint frameRate, jboolean synth, jfloat inputFps) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_alraro_lollicam_ffmpeg_MediaMerger_cancelTask(JNIEnv *env, jobject thiz) {}

/* ---- FileUtils ---- */

JNIEXPORT jstring JNICALL Java_com_alraro_lollicam_utils_FileUtils_getPassword(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "stand-in");
}
