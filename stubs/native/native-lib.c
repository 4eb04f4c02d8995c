/* Stand-in for the app's native FFmpeg decoder/renderer library (native-lib), which is not available: counts frames, decodes nothing. */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define FN(name) JNICALL Java_com_jalvalio_ntwomon_jni_FFmpeg_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static int codec;
static int width;
static int height;
static int extraDataSize;
/* Packets sent since initialise that have not been drawn yet. */
static int renderCount;
/* Packets received by the socket but not yet handed to the decoder. */
static int delayedFrameCount;

static jboolean initialize(jint codecId, jint w, jint h)
{
    if (w <= 0 || h <= 0) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    codec = codecId;
    width = w;
    height = h;
    renderCount = 0;
    initialized = 1;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

/* Takes one ready frame; returns 0 when there is none. */
static int takeFrame(void)
{
    int taken = 0;
    pthread_mutex_lock(&lock);
    if (initialized && renderCount > 0) {
        renderCount--;
        taken = 1;
    }
    pthread_mutex_unlock(&lock);
    return taken;
}

static void fill(JNIEnv *env, jobject buffer, int value)
{
    void *address = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (address != NULL) {
        memset(address, value, (size_t) (*env)->GetDirectBufferCapacity(env, buffer));
    }
}

JNIEXPORT jboolean FN(initializeHWAccel)(JNIEnv *env, jobject self, jobject surface, jint codecId, jint w, jint h)
{
    return initialize(codecId, w, h);
}

JNIEXPORT jboolean FN(initializeSW)(JNIEnv *env, jobject self, jint codecId, jint w, jint h)
{
    return initialize(codecId, w, h);
}

JNIEXPORT jboolean FN(draw)(JNIEnv *env, jobject self, jobject bm, jint w, jint h)
{
    /* Writing into the Bitmap needs AndroidBitmap_*, which the JVM lacks; the frame is only consumed. */
    return takeFrame() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(drawSurface)(JNIEnv *env, jobject self)
{
    return takeFrame() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(sendPacket)(JNIEnv *env, jobject self, jint size, jbyteArray data, jint extraDataCnt, jint extraDataOffset)
{
    jboolean sent = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (initialized) {
        renderCount++;
        sent = JNI_TRUE;
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

JNIEXPORT jboolean FN(getYUV420)(JNIEnv *env, jobject self, jobject y, jobject u, jobject v)
{
    if (!takeFrame()) {
        return JNI_FALSE;
    }
    /* A plain mid-grey frame. */
    fill(env, y, 128);
    fill(env, u, 128);
    fill(env, v, 128);
    return JNI_TRUE;
}

JNIEXPORT void FN(finale)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    initialized = 0;
    codec = 0;
    width = 0;
    height = 0;
    extraDataSize = 0;
    renderCount = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(getDelayedRenderCount)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jint count = renderCount;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void FN(decreaseDelayedFrameCount)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (delayedFrameCount > 0) {
        delayedFrameCount--;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(increaseDelayedFrameCount)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    delayedFrameCount++;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint FN(getDelayedFrameCount)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jint count = delayedFrameCount;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT void FN(resetDelayedFrameCount)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    delayedFrameCount = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void FN(setExtraData)(JNIEnv *env, jobject self, jint dataSize, jbyteArray extraData, jint videoCodec)
{
    /* The caller passes the extra data's length, its array and its offset in that array; only the length is kept. */
    pthread_mutex_lock(&lock);
    extraDataSize = dataSize;
    pthread_mutex_unlock(&lock);
}
