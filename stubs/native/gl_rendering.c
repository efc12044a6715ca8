/*
 * Stand-in for libgl_rendering.so, the app's native OpenGL camera renderer (face effects,
 * filters, stickers, bulge, recording and still capture), which is device code that is not
 * available. Loaded by MainActivity.LoadLibrariesTask before any renderer is used.
 *
 * Holds the JNI methods of gl/renderer/GLCameraRenderer, GLProfileCameraRenderer,
 * GLReactionCameraRenderer and GLRawPlayRenderer. Nothing is drawn. Settings are accepted and
 * dropped; render/record/playFrame report success; the last texture is the camera texture given
 * at GL initialisation (the input unchanged); no effect video is active; a still capture writes a
 * plain mid-grey JPEG of the saving size to the requested path and reports success (0), so the
 * photo flow after it has a real image file to work on.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_alraro_lollicam_gl_renderer_##cls##_##name

/* State of one renderer class: the camera texture and the size a capture is saved at. */
typedef struct {
    jint cameraTexture;
    jint saveWidth;
    jint saveHeight;
    float rect[4]; /* left, top, right, bottom; used only when given as fractions of the view */
} RendererState;

static RendererState cameraState, profileState, reactionState;

static void putByte(FILE *f, int b) { fputc(b & 0xff, f); }
static void putWord(FILE *f, int w) { putByte(f, w >> 8); putByte(f, w); }

/*
 * Writes a baseline greyscale JPEG of the given size whose pixels are all 128. Every 8x8 block
 * has a zero DC difference and no AC terms; with one-code Huffman tables (category 0 for DC, EOB
 * for AC, each coded as the single bit 0) a block takes two zero bits.
 */
static int writeGreyJpeg(const char *path, int width, int height) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    long blocks = (long) ((width + 7) / 8) * ((height + 7) / 8);
    long bits = blocks * 2;
    int i;

    putWord(f, 0xFFD8);                         /* SOI */
    putWord(f, 0xFFDB); putWord(f, 67);         /* DQT: table 0, 8-bit, all ones */
    putByte(f, 0x00);
    for (i = 0; i < 64; i++) putByte(f, 1);
    putWord(f, 0xFFC0); putWord(f, 11);         /* SOF0: 8-bit, one component */
    putByte(f, 8); putWord(f, height); putWord(f, width);
    putByte(f, 1); putByte(f, 1); putByte(f, 0x11); putByte(f, 0);
    putWord(f, 0xFFC4); putWord(f, 2 + 17 + 1); /* DHT: DC table 0, one 1-bit code for category 0 */
    putByte(f, 0x00);
    putByte(f, 1); for (i = 1; i < 16; i++) putByte(f, 0);
    putByte(f, 0x00);
    putWord(f, 0xFFC4); putWord(f, 2 + 17 + 1); /* DHT: AC table 0, one 1-bit code for EOB */
    putByte(f, 0x10);
    putByte(f, 1); for (i = 1; i < 16; i++) putByte(f, 0);
    putByte(f, 0x00);
    putWord(f, 0xFFDA); putWord(f, 8);          /* SOS: component 1 with tables 0/0 */
    putByte(f, 1); putByte(f, 1); putByte(f, 0x00);
    putByte(f, 0); putByte(f, 63); putByte(f, 0);
    for (i = 0; i < bits / 8; i++) putByte(f, 0x00);
    if (bits % 8 != 0) putByte(f, 0xFF >> (bits % 8)); /* the last bits, padded with ones */
    putWord(f, 0xFFD9);                         /* EOI */

    return fclose(f) == 0 ? 0 : -1;
}

static jint takePicture(JNIEnv *env, RendererState *state, jstring path) {
    if (path == NULL) {
        return 1;
    }
    int width = state->saveWidth > 0 ? state->saveWidth : 720;
    int height = state->saveHeight > 0 ? state->saveHeight : 960;
    float *r = state->rect;
    if (r[0] >= 0 && r[1] >= 0 && r[2] <= 1 && r[3] <= 1 && r[2] > r[0] && r[3] > r[1]) {
        width = (int) (width * (r[2] - r[0]));
        height = (int) (height * (r[3] - r[1]));
    }
    if (width < 1) width = 1;
    if (height < 1) height = 1;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    if (file == NULL) {
        return 1;
    }
    int result = writeGreyJpeg(file, width, height);
    (*env)->ReleaseStringUTFChars(env, path, file);
    return result == 0 ? 0 : 1;
}

static void setSavingRect(RendererState *state, float l, float t, float r, float b) {
    state->rect[0] = l; state->rect[1] = t; state->rect[2] = r; state->rect[3] = b;
}

/* ---- GLCameraRenderer ---- */

JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeDestroy)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setFaceEffectLevel)(JNIEnv *env, jobject thiz, jint emotion, jint blend, jint skin, jint eye) {}
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, isFaceRequired)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT void JNICALL FN(GLCameraRenderer, setStartBulge)(JNIEnv *env, jobject thiz, jboolean bulge) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, initialize__Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jstring dir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, initialize__Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2Z)(
        JNIEnv *env, jobject thiz, jstring resDir, jstring bundleDir, jstring bulgeDir, jstring passKey, jboolean use3DEngine) {}
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, addEffect)(JNIEnv *env, jobject thiz, jstring dir, jint index) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLCameraRenderer, addItem)(JNIEnv *env, jobject thiz, jstring canvasDir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, addSticker)(JNIEnv *env, jobject thiz, jstring dir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, cleanAllStickers)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, clearDetectionMode)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeChangeFilterStrength)(JNIEnv *env, jobject thiz, jfloat strength) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeSeekEffectPosition)(JNIEnv *env, jobject thiz, jint position) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setBulgeParam)(JNIEnv *env, jobject thiz, jboolean customAxis, jfloatArray axis) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setBulgeMode)(JNIEnv *env, jobject thiz, jboolean recording) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setBulgeBeautyParam)(JNIEnv *env, jobject thiz, jint id, jfloat val) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setDetectionMode)(JNIEnv *env, jobject thiz, jstring detectionDir, jstring option, jint width, jint height) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setEffectSize)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setEffectAlphaSize)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setFilter)(JNIEnv *env, jobject thiz, jstring filterDir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setItem)(JNIEnv *env, jobject thiz, jstring itemDir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setLayer)(JNIEnv *env, jobject thiz, jstring backgroundImage) {}
JNIEXPORT jint JNICALL FN(GLCameraRenderer, getTriggerFlag)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL FN(GLCameraRenderer, changeFilter)(JNIEnv *env, jobject thiz, jstring filterDir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, cleanFilter)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, changeFaceEffect)(JNIEnv *env, jobject thiz, jstring itemDir) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, cleanEffect)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, isActiveEffect)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, isActiveAlpha)(JNIEnv *env, jobject thiz) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL FN(GLCameraRenderer, getActiveEffectPath)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT jstring JNICALL FN(GLCameraRenderer, getActiveAlphaPath)(JNIEnv *env, jobject thiz) { return (*env)->NewStringUTF(env, ""); }
JNIEXPORT void JNICALL FN(GLCameraRenderer, setExposure)(JNIEnv *env, jobject thiz, jfloat exposure) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setSavingRect)(JNIEnv *env, jobject thiz, jfloat l, jfloat t, jfloat r, jfloat b) {
    setSavingRect(&cameraState, l, t, r, b);
}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setBulgeFunType)(JNIEnv *env, jobject thiz, jint type) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, setViewSize)(JNIEnv *env, jobject thiz, jint viewWidth, jint viewHeight, jint w, jint h) {
    cameraState.saveWidth = w;
    cameraState.saveHeight = h;
}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeSetBlurVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeSetVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativePauseRendering)(JNIEnv *env, jobject thiz, jboolean paused) {}
/* Background music of the active item: effect folder, file name, repeat count. No item has one. */
JNIEXPORT jobjectArray JNICALL FN(GLCameraRenderer, getBGMinform)(JNIEnv *env, jobject thiz) {
    static const char *values[3] = {"", "", "-1"};
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (stringClass == NULL) {
        return NULL;
    }
    jobjectArray result = (*env)->NewObjectArray(env, 3, stringClass, NULL);
    int i;
    for (i = 0; result != NULL && i < 3; i++) {
        jstring value = (*env)->NewStringUTF(env, values[i]);
        (*env)->SetObjectArrayElement(env, result, i, value);
        (*env)->DeleteLocalRef(env, value);
    }
    return result;
}
JNIEXPORT jint JNICALL FN(GLCameraRenderer, getLastTextureID)(JNIEnv *env, jobject thiz) { return cameraState.cameraTexture; }
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, render)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(GLCameraRenderer, record)(JNIEnv *env, jobject thiz, jlong buffer, jint width, jint height, jint rotation) { return JNI_TRUE; }
JNIEXPORT jint JNICALL FN(GLCameraRenderer, nativeTakePicture)(JNIEnv *env, jobject thiz, jstring path, jint rotation) {
    return takePicture(env, &cameraState, path);
}
JNIEXPORT void JNICALL FN(GLCameraRenderer, nativeGlInitialize)(JNIEnv *env, jobject thiz, jint cameraTexture, jint effectTexture1, jint effectTexture2, jint filterTexture) {
    cameraState.cameraTexture = cameraTexture;
}

/* ---- GLProfileCameraRenderer ---- */

JNIEXPORT jboolean JNICALL FN(GLProfileCameraRenderer, record)(JNIEnv *env, jobject thiz, jlong buffer, jint width, jint height, jint orientation) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, initialize)(JNIEnv *env, jobject thiz, jstring modelPath, jstring maskPath, jstring doodlingPath) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, cleanAllStickers)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, addSticker)(JNIEnv *env, jobject thiz, jstring sticker) {}
JNIEXPORT jboolean JNICALL FN(GLProfileCameraRenderer, addEffect)(JNIEnv *env, jobject thiz, jstring effect, jint skip) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, cleanEffect)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, setFaceEffectLevel)(JNIEnv *env, jobject thiz, jint plump, jint vFace, jint skin, jint eye) {}
JNIEXPORT jboolean JNICALL FN(GLProfileCameraRenderer, render)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, cleanFilter)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, changeFilter)(JNIEnv *env, jobject thiz, jstring filter) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, changeFaceEffect)(JNIEnv *env, jobject thiz, jstring faceStyle) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeChangeFilterStrength)(JNIEnv *env, jobject thiz, jfloat strength) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, setViewSize)(JNIEnv *env, jobject thiz, jint viewWidth, jint viewHeight, jint saveWidth, jint saveHeight) {
    profileState.saveWidth = saveWidth;
    profileState.saveHeight = saveHeight;
}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, setSavingRect)(JNIEnv *env, jobject thiz, jfloat l, jfloat t, jfloat r, jfloat b) {
    setSavingRect(&profileState, l, t, r, b);
}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativePauseRendering)(JNIEnv *env, jobject thiz, jboolean paused) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, setExposure)(JNIEnv *env, jobject thiz, jfloat value) {}
JNIEXPORT jint JNICALL FN(GLProfileCameraRenderer, nativeTakePicture)(JNIEnv *env, jobject thiz, jstring path, jint orientation) {
    return takePicture(env, &profileState, path);
}
JNIEXPORT jint JNICALL FN(GLProfileCameraRenderer, getLastTextureID)(JNIEnv *env, jobject thiz) { return profileState.cameraTexture; }
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeSetVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeSetBlurVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, setLayer)(JNIEnv *env, jobject thiz, jstring layer) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeDestroy)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeGlInitialize)(JNIEnv *env, jobject thiz, jint textureId, jint padding) {
    profileState.cameraTexture = textureId;
}
JNIEXPORT void JNICALL FN(GLProfileCameraRenderer, nativeSeekEffectPosition)(JNIEnv *env, jobject thiz, jint value) {}

/* ---- GLReactionCameraRenderer ---- */

JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativePauseRendering)(JNIEnv *env, jobject thiz, jboolean disable) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeGlInitialize)(JNIEnv *env, jobject thiz, jint textureId, jint mode) {
    reactionState.cameraTexture = textureId;
}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeDestroy)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jint JNICALL FN(GLReactionCameraRenderer, nativeTakePicture)(JNIEnv *env, jobject thiz, jstring path, jint orientation) {
    return takePicture(env, &reactionState, path);
}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeSetVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeSetBlurVignette)(JNIEnv *env, jobject thiz, jboolean on) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeSeekEffectPosition)(JNIEnv *env, jobject thiz, jint position) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, nativeChangeFilterStrength)(JNIEnv *env, jobject thiz, jfloat value) {}
JNIEXPORT jboolean JNICALL FN(GLReactionCameraRenderer, render)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(GLReactionCameraRenderer, record)(JNIEnv *env, jobject thiz, jlong videoPts, jint width, jint height, jint orientation) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, setViewSize)(JNIEnv *env, jobject thiz, jint screenWidth, jint screenHeight, jint renderWidth, jint renderHeight) {
    reactionState.saveWidth = renderWidth;
    reactionState.saveHeight = renderHeight;
}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, setSavingRect)(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat w, jfloat h) {
    setSavingRect(&reactionState, x, y, w, h);
}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, initialize)(JNIEnv *env, jobject thiz, jstring resDir, jstring encryptDir, jstring doodleDir) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, changeFilter)(JNIEnv *env, jobject thiz, jstring filePath) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, cleanFilter)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, changeFaceEffect)(JNIEnv *env, jobject thiz, jstring filePath) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, cleanEffect)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, addSticker)(JNIEnv *env, jobject thiz, jstring filePath) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, cleanAllStickers)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, setExposure)(JNIEnv *env, jobject thiz, jfloat targetExposure) {}
JNIEXPORT jint JNICALL FN(GLReactionCameraRenderer, getLastTextureID)(JNIEnv *env, jobject thiz) { return reactionState.cameraTexture; }
JNIEXPORT jboolean JNICALL FN(GLReactionCameraRenderer, addEffect)(JNIEnv *env, jobject thiz, jstring effectPath, jint index) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, setLayer)(JNIEnv *env, jobject thiz, jstring filePath) {}
JNIEXPORT void JNICALL FN(GLReactionCameraRenderer, setFaceEffectLevel)(JNIEnv *env, jobject thiz, jint type, jint eyes, jint nose, jint skin) {}

/* ---- GLRawPlayRenderer: plays back the raw recorded clips ---- */

JNIEXPORT void JNICALL FN(GLRawPlayRenderer, setViewSize)(JNIEnv *env, jobject thiz, jint width, jint height) {}
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, initialize)(JNIEnv *env, jobject thiz, jobjectArray filePath, jint innerFrameCount, jint fps) {}
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, showFirstFrame)(JNIEnv *env, jobject thiz) {}
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, nativeSetSpeed)(JNIEnv *env, jobject thiz, jfloat speed) {}
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, nativeSetFrameMode)(JNIEnv *env, jobject thiz, jboolean isFrameMode) {}
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, nativeOnSurfaceCreated)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jboolean JNICALL FN(GLRawPlayRenderer, playFrame)(JNIEnv *env, jobject thiz) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(GLRawPlayRenderer, nativeClose)(JNIEnv *env, jobject thiz) {}
