/*
 * Stand-in for the app's native decoder/renderer library (native-lib), which is not available: it
 * decodes the stream with Debian's libavcodec and converts pictures with libswscale. The JVM has
 * no native window, so drawSurface only takes the frame, and draw fills the Bitmap through
 * Bitmap.copyPixelsFromBuffer, since the AndroidBitmap_* functions don't exist there.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define FN(name) JNICALL Java_com_jalvalio_ntwomon_jni_FFmpeg_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *decoder;
static AVPacket *packet;
/* What the decoder gives out, and the newest picture, kept for drawing. */
static AVFrame *decoded;
static AVFrame *picture;
/* The newest picture as YUV420 at the initialised size, when it is not that already. */
static AVFrame *converted;
static struct SwsContext *scaler;
static int width;
static int height;
static uint8_t *extraData;
static int extraDataSize;
/* Pictures decoded since initialise that have not been drawn yet. */
static int renderCount;
/* Packets received by the socket but not yet handed to the decoder. */
static int delayedFrameCount;

/* The codec of an EncodeMode mask: MPEG2, MPEG4 and the H264_* modes. */
static enum AVCodecID codecOf(jint mode)
{
    switch (mode) {
    case 0x0001:
        return AV_CODEC_ID_MPEG2VIDEO;
    case 0x0002:
        return AV_CODEC_ID_MPEG4;
    case 0x0004:
    case 0x0008:
    case 0x0010:
    case 0x0020:
    case 0x0040:
        return AV_CODEC_ID_H264;
    default:
        return AV_CODEC_ID_NONE;
    }
}

/* Frees the decoder and its pictures; the lock is held. */
static void closeDecoder(void)
{
    avcodec_free_context(&decoder);
    av_packet_free(&packet);
    av_frame_free(&decoded);
    av_frame_free(&picture);
    av_frame_free(&converted);
    sws_freeContext(scaler);
    scaler = NULL;
    width = 0;
    height = 0;
    renderCount = 0;
}

static jboolean initialize(jint mode, jint w, jint h)
{
    const AVCodec *codec = avcodec_find_decoder(codecOf(mode));
    if (w <= 0 || h <= 0 || codec == NULL) {
        return JNI_FALSE;
    }
    pthread_mutex_lock(&lock);
    closeDecoder();
    decoder = avcodec_alloc_context3(codec);
    decoder->width = w;
    decoder->height = h;
    /* One thread and low delay: each packet's picture comes out as soon as it is decoded. */
    decoder->thread_count = 1;
    decoder->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (extraDataSize > 0) {
        decoder->extradata = av_mallocz(extraDataSize + AV_INPUT_BUFFER_PADDING_SIZE);
        memcpy(decoder->extradata, extraData, extraDataSize);
        decoder->extradata_size = extraDataSize;
    }
    jboolean opened = avcodec_open2(decoder, codec, NULL) == 0;
    if (opened) {
        packet = av_packet_alloc();
        decoded = av_frame_alloc();
        picture = av_frame_alloc();
        width = w;
        height = h;
    } else {
        closeDecoder();
    }
    pthread_mutex_unlock(&lock);
    return opened;
}

/* Takes one ready picture; returns 0 when there is none. The lock is held. */
static int takeFrame(void)
{
    if (decoder == NULL || renderCount <= 0) {
        return 0;
    }
    renderCount--;
    return 1;
}

/* The newest picture as YUV420 at the initialised size; NULL when it can't be converted. */
static AVFrame *yuv420(void)
{
    if (picture->format == AV_PIX_FMT_YUV420P && picture->width == width && picture->height == height) {
        return picture;
    }
    if (converted == NULL) {
        converted = av_frame_alloc();
        converted->format = AV_PIX_FMT_YUV420P;
        converted->width = width;
        converted->height = height;
        if (av_frame_get_buffer(converted, 0) < 0) {
            av_frame_free(&converted);
            return NULL;
        }
    }
    scaler = sws_getCachedContext(scaler, picture->width, picture->height, picture->format,
            width, height, AV_PIX_FMT_YUV420P, SWS_BILINEAR, NULL, NULL, NULL);
    if (scaler == NULL) {
        return NULL;
    }
    sws_scale(scaler, (const uint8_t *const *) picture->data, picture->linesize, 0, picture->height,
            converted->data, converted->linesize);
    return converted;
}

JNIEXPORT jboolean FN(initializeHWAccel)(JNIEnv *env, jobject self, jobject surface, jint mode, jint w, jint h)
{
    return initialize(mode, w, h);
}

JNIEXPORT jboolean FN(initializeSW)(JNIEnv *env, jobject self, jint mode, jint w, jint h)
{
    return initialize(mode, w, h);
}

/* Converts the newest picture to RGBA at w x h, the byte order of an ARGB_8888 Bitmap. */
JNIEXPORT jboolean FN(draw)(JNIEnv *env, jobject self, jobject bm, jint w, jint h)
{
    size_t size = (size_t) w * h * 4;
    uint8_t *pixels = NULL;
    pthread_mutex_lock(&lock);
    if (w > 0 && h > 0 && takeFrame()) {
        scaler = sws_getCachedContext(scaler, picture->width, picture->height, picture->format,
                w, h, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
        pixels = scaler != NULL ? av_malloc(size) : NULL;
        if (pixels != NULL) {
            int stride = w * 4;
            sws_scale(scaler, (const uint8_t *const *) picture->data, picture->linesize, 0, picture->height,
                    &pixels, &stride);
        }
    }
    pthread_mutex_unlock(&lock);
    if (pixels == NULL) {
        return JNI_FALSE;
    }
    jobject buffer = (*env)->NewDirectByteBuffer(env, pixels, (jlong) size);
    jmethodID copy = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bm), "copyPixelsFromBuffer",
            "(Ljava/nio/Buffer;)V");
    (*env)->CallVoidMethod(env, bm, copy, buffer);
    (*env)->DeleteLocalRef(env, buffer);
    av_free(pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jboolean FN(drawSurface)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    jboolean taken = takeFrame() ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return taken;
}

/* ProtocolManager passes the packet's sequence, its array, the payload's offset and its length. */
JNIEXPORT jboolean FN(sendPacket)(JNIEnv *env, jobject self, jint sequence, jbyteArray data, jint offset, jint length)
{
    jboolean sent = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (decoder != NULL && length > 0 && av_new_packet(packet, length) == 0) {
        (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) packet->data);
        sent = avcodec_send_packet(decoder, packet) == 0;
        av_packet_unref(packet);
        while (avcodec_receive_frame(decoder, decoded) == 0) {
            av_frame_unref(picture);
            av_frame_move_ref(picture, decoded);
            renderCount++;
        }
    }
    pthread_mutex_unlock(&lock);
    return sent;
}

/* Copies the newest picture's planes into the buffers: width x height luma, half of each for chroma. */
JNIEXPORT jboolean FN(getYUV420)(JNIEnv *env, jobject self, jobject y, jobject u, jobject v)
{
    jobject buffers[3] = {y, u, v};
    jboolean copied = JNI_FALSE;
    pthread_mutex_lock(&lock);
    AVFrame *source = takeFrame() ? yuv420() : NULL;
    if (source != NULL) {
        copied = JNI_TRUE;
        for (int i = 0; i < 3; i++) {
            int columns = i == 0 ? width : width / 2;
            int rows = i == 0 ? height : height / 2;
            uint8_t *plane = buffers[i] ? (*env)->GetDirectBufferAddress(env, buffers[i]) : NULL;
            if (plane == NULL || (*env)->GetDirectBufferCapacity(env, buffers[i]) < (jlong) columns * rows) {
                copied = JNI_FALSE;
                break;
            }
            for (int row = 0; row < rows; row++) {
                memcpy(plane + (size_t) row * columns, source->data[i] + (size_t) row * source->linesize[i], columns);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return copied;
}

JNIEXPORT void FN(finale)(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    closeDecoder();
    av_freep(&extraData);
    extraDataSize = 0;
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

/* ProtocolManager passes the extra data's length, its array and its offset in that array; a copy is kept for the decoder. */
JNIEXPORT void FN(setExtraData)(JNIEnv *env, jobject self, jint length, jbyteArray data, jint offset)
{
    pthread_mutex_lock(&lock);
    av_freep(&extraData);
    extraDataSize = 0;
    if (length > 0 && offset >= 0 && length <= (*env)->GetArrayLength(env, data) - offset
            && (extraData = av_malloc(length)) != NULL) {
        (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) extraData);
        extraDataSize = length;
    }
    pthread_mutex_unlock(&lock);
}
