/*
 * Stand-in for librecorder.so, the app's native raw video recorder, which is device code that is
 * not available. Loaded by MainActivity.LoadLibrariesTask before recording can start.
 *
 * Holds the JNI methods of media/VideoRecordManager. allocBuffer hands out a real zeroed frame
 * buffer (width x height RGBA); freeBuffer releases one, ignoring handles it did not hand out or
 * already released; nativeDestroy releases any still out. Nothing else is done.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) Java_com_alraro_lollicam_media_VideoRecordManager_##name

typedef struct Buffer {
    struct Buffer *next;
} Buffer;

static Buffer *buffers = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL FN(nativeInitialize)(JNIEnv *env, jobject thiz, jint encoderCount) {}

JNIEXPORT void JNICALL FN(nativeDestroy)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    while (buffers != NULL) {
        Buffer *next = buffers->next;
        free(buffers);
        buffers = next;
    }
    pthread_mutex_unlock(&lock);
}

/* The handle is the address of the frame, which follows the list link. 0 when out of memory. */
JNIEXPORT jlong JNICALL FN(allocBuffer)(JNIEnv *env, jobject thiz, jint width, jint height) {
    size_t size = (width > 0 && height > 0) ? (size_t) width * (size_t) height * 4 : 0;
    Buffer *buffer = calloc(1, sizeof(Buffer) + size);
    if (buffer == NULL) {
        return 0;
    }
    pthread_mutex_lock(&lock);
    buffer->next = buffers;
    buffers = buffer;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) (buffer + 1);
}

JNIEXPORT void JNICALL FN(freeBuffer)(JNIEnv *env, jobject thiz, jlong handle) {
    pthread_mutex_lock(&lock);
    Buffer **link = &buffers;
    while (*link != NULL) {
        if ((jlong) (intptr_t) (*link + 1) == handle) {
            Buffer *found = *link;
            *link = found->next;
            free(found);
            break;
        }
        link = &(*link)->next;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(flushBuffer)(JNIEnv *env, jobject thiz) {}
