/* MediaRtmpPublisher's natives: one RTMP publication, a video and an audio queue, a sender thread. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/amf.h>

#include "eil.h"

#define VIDEO_QUEUE_SIZE 64
#define AUDIO_QUEUE_SIZE 256

typedef struct Packet {
    uint32_t timestamp;
    int len;
    uint8_t data[];
} Packet;

typedef struct Queue {
    Packet **items;
    int capacity, head, count;
} Queue;

static struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t sender;
    int running;
    RTMP *rtmp;
    char *url;
    int fps, width, height, videoBitrate, sampleRate, channels;
    uint8_t *videoConfig, *audioConfig;
    int videoConfigLen, audioConfigLen;
    Packet *videoSlots[VIDEO_QUEUE_SIZE], *audioSlots[AUDIO_QUEUE_SIZE];
    Queue video, audio;
    int waitKeyFrame;  /* video waits for a key frame: 1 after start, 2 once one is asked for */
    int64_t rateStartMs, rateBytes;
    int rateKbps;
} g = { PTHREAD_MUTEX_INITIALIZER, PTHREAD_COND_INITIALIZER };

static JavaVM *gVm;
static jclass gPublisherClass;
static jmethodID gMessageCallback;

static void queue_clear(Queue *q)
{
    while (q->count > 0) {
        free(q->items[q->head]);
        q->head = (q->head + 1) % q->capacity;
        q->count--;
    }
}

static void queue_push(Queue *q, Packet *p)
{
    q->items[(q->head + q->count) % q->capacity] = p;
    q->count++;
}

static Packet *queue_pop(Queue *q)
{
    Packet *p = q->items[q->head];
    q->head = (q->head + 1) % q->capacity;
    q->count--;
    return p;
}

/* Closes the window of the last second once it is over; called with the lock held. */
static void rate_roll(int64_t now)
{
    int64_t elapsed = now - g.rateStartMs;
    if (elapsed >= 1000) {
        g.rateKbps = elapsed < 2000 ? (int)(g.rateBytes * 8 / elapsed) : 0;
        g.rateBytes = 0;
        g.rateStartMs = now;
    }
}

static void message_callback(JNIEnv *env, int messageId)
{
    (*env)->CallStaticVoidMethod(env, gPublisherClass, gMessageCallback, messageId);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
}

static void *sender_main(void *arg)
{
    (void)arg;
    int failed = 0;
    pthread_mutex_lock(&g.lock);
    while (g.running) {
        if (g.video.count == 0 && g.audio.count == 0) {
            pthread_cond_wait(&g.cond, &g.lock);
            continue;
        }
        int video = g.video.count > 0 && (g.audio.count == 0
                || g.video.items[g.video.head]->timestamp <= g.audio.items[g.audio.head]->timestamp);
        Packet *p = queue_pop(video ? &g.video : &g.audio);
        RTMP *r = g.rtmp;
        pthread_mutex_unlock(&g.lock);
        int ok = eil_rtmp_send(r, video ? RTMP_PACKET_TYPE_VIDEO : RTMP_PACKET_TYPE_AUDIO,
                               p->timestamp, p->data, p->len);
        pthread_mutex_lock(&g.lock);
        if (ok) {
            g.rateBytes += p->len;
            rate_roll(eil_now_ms());
        }
        free(p);
        if (!ok) {
            failed = g.running;
            break;
        }
    }
    pthread_mutex_unlock(&g.lock);
    if (failed) {
        /* The callback runs nativeStop on this thread, which detaches it and frees the state. */
        JNIEnv *env;
        if ((*gVm)->AttachCurrentThread(gVm, (void **)&env, NULL) == JNI_OK) {
            message_callback(env, -1307);
            (*gVm)->DetachCurrentThread(gVm);
        }
    }
    return NULL;
}

static int copy_config(JNIEnv *env, jbyteArray body, jint len, uint8_t **dst, int *dstLen)
{
    if (body == NULL || len <= 0 || len > (*env)->GetArrayLength(env, body))
        return -1;
    pthread_mutex_lock(&g.lock);
    free(*dst);
    *dst = malloc(len);
    (*env)->GetByteArrayRegion(env, body, 0, len, (jbyte *)*dst);
    *dstLen = len;
    pthread_mutex_unlock(&g.lock);
    return 0;
}

static void release_all(void)
{
    pthread_mutex_lock(&g.lock);
    int wasRunning = g.running;
    g.running = 0;
    pthread_cond_broadcast(&g.cond);
    pthread_mutex_unlock(&g.lock);
    if (wasRunning) {
        if (pthread_equal(pthread_self(), g.sender))
            pthread_detach(g.sender);
        else
            pthread_join(g.sender, NULL);
    }
    pthread_mutex_lock(&g.lock);
    if (g.rtmp)
        eil_rtmp_close(g.rtmp);
    g.rtmp = NULL;
    free(g.url);
    g.url = NULL;
    free(g.videoConfig);
    free(g.audioConfig);
    g.videoConfig = g.audioConfig = NULL;
    queue_clear(&g.video);
    queue_clear(&g.audio);
    g.rateKbps = 0;
    pthread_mutex_unlock(&g.lock);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeInit(JNIEnv *env,
        jclass cls, jstring url, jint fps, jint width, jint height, jint videoBitrate, jint sampleRate,
        jint channels)
{
    if (gPublisherClass == NULL) {
        (*env)->GetJavaVM(env, &gVm);
        gPublisherClass = (*env)->NewGlobalRef(env, cls);
        gMessageCallback = (*env)->GetStaticMethodID(env, cls, "messageCallback", "(I)V");
    }
    release_all();
    g.video = (Queue){ g.videoSlots, VIDEO_QUEUE_SIZE, 0, 0 };
    g.audio = (Queue){ g.audioSlots, AUDIO_QUEUE_SIZE, 0, 0 };
    const char *chars = (*env)->GetStringUTFChars(env, url, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, url, chars);
    RTMP *r = eil_rtmp_open(copy);
    if (r == NULL) {
        free(copy);
        return -1;
    }
    pthread_mutex_lock(&g.lock);
    g.rtmp = r;
    g.url = copy;
    g.fps = fps;
    g.width = width;
    g.height = height;
    g.videoBitrate = videoBitrate;
    g.sampleRate = sampleRate;
    g.channels = channels;
    pthread_mutex_unlock(&g.lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeAddVideoConfigData(
        JNIEnv *env, jclass cls, jbyteArray body, jint len, jlong ts, jint type)
{
    return copy_config(env, body, len, &g.videoConfig, &g.videoConfigLen);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeAddAudioConfigData(
        JNIEnv *env, jclass cls, jbyteArray body, jint len, jlong ts, jint type)
{
    return copy_config(env, body, len, &g.audioConfig, &g.audioConfigLen);
}

static int send_metadata(RTMP *r)
{
    static const AVal setDataFrame = AVC("@setDataFrame"), onMetaData = AVC("onMetaData"),
        width = AVC("width"), height = AVC("height"), framerate = AVC("framerate"),
        videodatarate = AVC("videodatarate"), audiosamplerate = AVC("audiosamplerate"),
        stereo = AVC("stereo");
    char body[512], *end = body + sizeof(body), *p = body;
    p = AMF_EncodeString(p, end, &setDataFrame);
    p = AMF_EncodeString(p, end, &onMetaData);
    *p++ = AMF_ECMA_ARRAY;
    p = AMF_EncodeInt32(p, end, 6);
    p = AMF_EncodeNamedNumber(p, end, &width, g.width);
    p = AMF_EncodeNamedNumber(p, end, &height, g.height);
    p = AMF_EncodeNamedNumber(p, end, &framerate, g.fps);
    p = AMF_EncodeNamedNumber(p, end, &videodatarate, g.videoBitrate);
    p = AMF_EncodeNamedNumber(p, end, &audiosamplerate, g.sampleRate);
    /* AudioFormat.CHANNEL_IN_MONO is 16; MediaAudioCapture takes anything else as two channels */
    p = AMF_EncodeNamedBoolean(p, end, &stereo, g.channels != 16);
    p = AMF_EncodeInt24(p, end, AMF_OBJECT_END);
    return eil_rtmp_send(r, RTMP_PACKET_TYPE_INFO, 0, (uint8_t *)body, p - body);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeStart(JNIEnv *env,
        jclass cls)
{
    pthread_mutex_lock(&g.lock);
    int ret = 0;
    if (g.running) {
        ret = 0;
    } else if (!g.rtmp || !g.videoConfig || !g.audioConfig || !send_metadata(g.rtmp)
            || !eil_rtmp_send(g.rtmp, RTMP_PACKET_TYPE_VIDEO, 0, g.videoConfig, g.videoConfigLen)
            || !eil_rtmp_send(g.rtmp, RTMP_PACKET_TYPE_AUDIO, 0, g.audioConfig, g.audioConfigLen)) {
        ret = -1;
    } else {
        g.rateStartMs = eil_now_ms();
        g.rateBytes = 0;
        g.waitKeyFrame = 1;  /* video before start was dropped */
        g.running = 1;
        if (pthread_create(&g.sender, NULL, sender_main, NULL) != 0) {
            g.running = 0;
            ret = -1;
        }
    }
    pthread_mutex_unlock(&g.lock);
    return ret;
}

static jint add_raw(JNIEnv *env, int video, jbyteArray body, jint len, jlong absMs)
{
    if (body == NULL || len <= 0 || len > (*env)->GetArrayLength(env, body))
        return -1;
    Packet *p = malloc(sizeof(Packet) + len);
    p->timestamp = (uint32_t)absMs;
    p->len = len;
    (*env)->GetByteArrayRegion(env, body, 0, len, (jbyte *)p->data);
    int keyFrame = (p->data[0] >> 4) == 1;
    int askKeyFrame = 0;
    pthread_mutex_lock(&g.lock);
    Queue *q = video ? &g.video : &g.audio;
    if (video && !keyFrame && q->count == q->capacity) {
        /* drop the queued video; sending resumes at the next key frame */
        queue_clear(q);
        g.waitKeyFrame = 1;
    }
    if (!g.running || (video && g.waitKeyFrame && !keyFrame)) {
        askKeyFrame = g.running && video && g.waitKeyFrame == 1;
        if (askKeyFrame)
            g.waitKeyFrame = 2;
        free(p);
        p = NULL;
    } else {
        if (video)
            g.waitKeyFrame = 0;
        if (q->count == q->capacity) {
            if (video)
                queue_clear(q);
            else
                free(queue_pop(q));
        }
        queue_push(q, p);
        pthread_cond_signal(&g.cond);
    }
    pthread_mutex_unlock(&g.lock);
    if (askKeyFrame)
        message_callback(env, 1);
    return p ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeAddVideoRawData(
        JNIEnv *env, jclass cls, jbyteArray body, jint len, jlong deltaMs, jint type, jlong absMs, jint isKeyFrame)
{
    return add_raw(env, 1, body, len, absMs);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeAddAudioRawData(
        JNIEnv *env, jclass cls, jbyteArray body, jint len, jlong deltaMs, jint type, jlong absMs, jint isKeyFrame)
{
    return add_raw(env, 0, body, len, absMs);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeStop(JNIEnv *env,
        jclass cls)
{
    release_all();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeGetUploadRate(
        JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&g.lock);
    if (g.running)
        rate_roll(eil_now_ms());
    int rate = g.rateKbps;
    pthread_mutex_unlock(&g.lock);
    return rate;
}

static int queue_count(Queue *q)
{
    pthread_mutex_lock(&g.lock);
    int count = q->count;
    pthread_mutex_unlock(&g.lock);
    return count;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeGetVQueueUsedCount(
        JNIEnv *env, jclass cls)
{
    return queue_count(&g.video);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaRtmpPublisher_nativeGetAQueueUsedCount(
        JNIEnv *env, jclass cls)
{
    return queue_count(&g.audio);
}
