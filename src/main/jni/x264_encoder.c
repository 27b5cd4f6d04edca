/* MediaVideoEncoderX264's natives: NV21 frames to FLV AVC tag bodies on libx264. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <x264.h>

#include "eil.h"

typedef struct Encoder {
    x264_t *x264;
    int width, height;
} Encoder;

JNIEXPORT jlong JNICALL Java_com_cydavex_eilpublisher_media_MediaVideoEncoderX264_nativeOpen(JNIEnv *env,
        jclass cls, jint width, jint height, jint bitrate, jint frameRate, jint threads)
{
    x264_param_t param;
    if (x264_param_default_preset(&param, "ultrafast", "zerolatency") < 0)
        return 0;
    param.i_width = width;
    param.i_height = height;
    param.i_csp = X264_CSP_NV21;
    param.i_fps_num = frameRate > 0 ? frameRate : 20;
    param.i_fps_den = 1;
    param.i_threads = threads;
    param.rc.i_rc_method = X264_RC_ABR;
    param.rc.i_bitrate = bitrate / 1000;
    param.b_annexb = 0;          /* NAL units behind 4-byte lengths, as FLV wants them */
    param.b_repeat_headers = 0;  /* SPS and PPS go in the sequence header only */
    if (x264_param_apply_profile(&param, "baseline") < 0)
        return 0;
    Encoder *e = calloc(1, sizeof(Encoder));
    e->x264 = x264_encoder_open(&param);
    if (e->x264 == NULL) {
        free(e);
        return 0;
    }
    e->width = width;
    e->height = height;
    return (jlong)(intptr_t)e;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaVideoEncoderX264_nativeGetHeader(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray out)
{
    Encoder *e = (Encoder *)(intptr_t)handle;
    x264_nal_t *nals, *sps = NULL, *pps = NULL;
    int count;
    if (x264_encoder_headers(e->x264, &nals, &count) < 0)
        return -1;
    for (int i = 0; i < count; i++) {
        if (nals[i].i_type == NAL_SPS)
            sps = &nals[i];
        else if (nals[i].i_type == NAL_PPS)
            pps = &nals[i];
    }
    if (!sps || !pps)
        return -1;
    uint8_t header[1024];
    int len = eil_avc_header(header, sps->p_payload + 4, sps->i_payload - 4, pps->p_payload + 4,
                             pps->i_payload - 4);
    (*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)header);
    return len;
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_media_MediaVideoEncoderX264_nativeEncode(JNIEnv *env,
        jclass cls, jlong handle, jbyteArray nv21, jlong ptsMs, jboolean keyFrame, jbyteArray out)
{
    Encoder *e = (Encoder *)(intptr_t)handle;
    x264_picture_t in, encoded;
    x264_nal_t *nals;
    int count;
    x264_picture_init(&in);
    jbyte *frame = (*env)->GetPrimitiveArrayCritical(env, nv21, NULL);
    in.img.i_csp = X264_CSP_NV21;
    in.img.i_plane = 2;
    in.img.plane[0] = (uint8_t *)frame;
    in.img.plane[1] = (uint8_t *)frame + e->width * e->height;
    in.img.i_stride[0] = in.img.i_stride[1] = e->width;
    in.i_pts = ptsMs;
    in.i_type = keyFrame ? X264_TYPE_IDR : X264_TYPE_AUTO;
    int size = x264_encoder_encode(e->x264, &nals, &count, &in, &encoded);
    (*env)->ReleasePrimitiveArrayCritical(env, nv21, frame, JNI_ABORT);
    if (size <= 0)
        return size;
    uint8_t head[5] = { encoded.b_keyframe ? 0x17 : 0x27, 0x01, 0, 0, 0 };
    (*env)->SetByteArrayRegion(env, out, 0, 5, (jbyte *)head);
    /* x264 writes the frame's NAL units back to back */
    (*env)->SetByteArrayRegion(env, out, 5, size, (jbyte *)nals[0].p_payload);
    return size + 5;
}

JNIEXPORT void JNICALL Java_com_cydavex_eilpublisher_media_MediaVideoEncoderX264_nativeClose(JNIEnv *env,
        jclass cls, jlong handle)
{
    Encoder *e = (Encoder *)(intptr_t)handle;
    x264_encoder_close(e->x264);
    free(e);
}
