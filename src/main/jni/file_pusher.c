/* MediaFilePusher's natives: an H.264 Annex-B file sent to an RTMP URL as FLV video tags. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "eil.h"

#define FILE_FRAME_RATE 20  /* MediaFilePusher.mFrameRate */

static struct {
    char *url, *path;
    pthread_t thread;
    int running;
    volatile int stop;
} g;

/* Finds the next NAL unit at or after *pos; returns its start and sets its length. */
static const uint8_t *next_nal(const uint8_t *data, size_t size, size_t *pos, int *len)
{
    size_t i = *pos;
    while (i + 3 <= size && !(data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1))
        i++;
    if (i + 3 > size)
        return NULL;
    size_t start = i + 3, end = start;
    while (end + 3 <= size && !(data[end] == 0 && data[end + 1] == 0 && (data[end + 2] == 1
            || (data[end + 2] == 0 && end + 3 < size && data[end + 3] == 1))))
        end++;
    if (end + 3 > size)
        end = size;
    *pos = end;
    *len = end - start;
    return data + start;
}

static uint8_t *read_file(const char *path, size_t *size)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    fseek(f, 0, SEEK_SET);
    uint8_t *data = malloc(*size ? *size : 1);
    if (fread(data, 1, *size, f) != *size) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static void sleep_until(int64_t ms)
{
    int64_t wait = ms - eil_now_ms();
    if (wait > 0) {
        struct timespec ts = { wait / 1000, (wait % 1000) * 1000000 };
        nanosleep(&ts, NULL);
    }
}

static void *push_main(void *arg)
{
    size_t size = 0, pos = 0;
    uint8_t *data = read_file(g.path, &size);
    RTMP *r = data ? eil_rtmp_open(g.url) : NULL;
    const uint8_t *nal, *sps = NULL, *pps = NULL;
    int len, spsLen = 0, ppsLen = 0;
    while (r && (!sps || !pps) && (nal = next_nal(data, size, &pos, &len))) {
        if ((nal[0] & 0x1f) == 7 && !sps) {
            sps = nal;
            spsLen = len;
        } else if ((nal[0] & 0x1f) == 8 && !pps) {
            pps = nal;
            ppsLen = len;
        }
    }
    uint8_t *body = malloc(size + 1024);
    if (sps && pps && eil_rtmp_send(r, RTMP_PACKET_TYPE_VIDEO, 0, body, eil_avc_header(body, sps, spsLen, pps, ppsLen))) {
        int64_t start = eil_now_ms();
        int frame = 0, bodyLen = 0, key = 0;
        pos = 0;
        /* a frame is the slices from one with first_mb_in_slice 0 up to the next such slice */
        for (;;) {
            nal = next_nal(data, size, &pos, &len);
            int type = nal ? nal[0] & 0x1f : 0;
            int vcl = type == 1 || type == 5;
            if (bodyLen > 0 && (!nal || (vcl && len > 1 && (nal[1] & 0x80)))) {
                body[0] = key ? 0x17 : 0x27;
                body[1] = 0x01;
                body[2] = body[3] = body[4] = 0;
                sleep_until(start + frame * 1000 / FILE_FRAME_RATE);
                if (g.stop || !eil_rtmp_send(r, RTMP_PACKET_TYPE_VIDEO, frame * 1000 / FILE_FRAME_RATE, body, bodyLen))
                    break;
                frame++;
                bodyLen = 0;
                key = 0;
            }
            if (!nal)
                break;
            if (vcl) {
                if (bodyLen == 0)
                    bodyLen = 5;
                body[bodyLen] = len >> 24;
                body[bodyLen + 1] = len >> 16;
                body[bodyLen + 2] = len >> 8;
                body[bodyLen + 3] = len;
                memcpy(body + bodyLen + 4, nal, len);
                bodyLen += 4 + len;
                key |= type == 5;
            }
        }
    }
    free(body);
    if (r)
        eil_rtmp_close(r);
    free(data);
    return arg;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaFilePusher_nativeInit(JNIEnv *env, jclass cls,
        jstring url, jstring path)
{
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    free(g.url);
    free(g.path);
    g.url = strdup(u);
    g.path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, url, u);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaFilePusher_nativeStop(JNIEnv *env, jclass cls)
{
    if (g.running) {
        g.stop = 1;
        pthread_join(g.thread, NULL);
        g.running = 0;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaFilePusher_nativeStart(JNIEnv *env, jclass cls)
{
    Java_com_cydavex_eilpublisher_media_MediaFilePusher_nativeStop(env, cls);
    if (g.url == NULL)
        return -1;
    g.stop = 0;
    g.running = pthread_create(&g.thread, NULL, push_main, NULL) == 0;
    return g.running ? 0 : -1;
}
