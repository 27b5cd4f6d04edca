/* PictureUtils' natives on libyuv; each frame's planes stand back to back in its array. */
#include <jni.h>
#include <libyuv/convert.h>
#include <libyuv/convert_from.h>

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_utils_PictureUtils_nativeInit(JNIEnv *env, jclass cls,
        jint mode)
{
    return 0;  /* libyuv keeps no state */
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_utils_PictureUtils_nativeUninit(JNIEnv *env, jclass cls)
{
    return 0;
}

typedef int (*Convert)(uint8_t *src, int srcStride, uint8_t *dst, int dstStride, int width, int height);

static jint convert(JNIEnv *env, jbyteArray src, jint srcStride, jbyteArray dst, jint dstStride, jint width,
                    jint height, Convert fn)
{
    uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    int ret = fn(s, srcStride, d, dstStride, width, height);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
    return ret;
}

static int nv21_to_i420(uint8_t *s, int ss, uint8_t *d, int ds, int w, int h)
{
    uint8_t *u = d + ds * h;
    return NV21ToI420(s, ss, s + ss * h, ss, d, ds, u, ds / 2, u + ds / 2 * (h / 2), ds / 2, w, h);
}

static int i420_to_nv12(uint8_t *s, int ss, uint8_t *d, int ds, int w, int h)
{
    uint8_t *u = s + ss * h;
    return I420ToNV12(s, ss, u, ss / 2, u + ss / 2 * (h / 2), ss / 2, d, ds, d + ds * h, ds, w, h);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_utils_PictureUtils_nativeNV21ToI420(JNIEnv *env,
        jclass cls, jbyteArray src, jint srcStride, jbyteArray dst, jint dstStride, jint width, jint height)
{
    return convert(env, src, srcStride, dst, dstStride, width, height, nv21_to_i420);
}

JNIEXPORT jint JNICALL Java_com_cydavex_eilpublisher_utils_PictureUtils_nativeI420ToNV12(JNIEnv *env,
        jclass cls, jbyteArray src, jint srcStride, jbyteArray dst, jint dstStride, jint width, jint height)
{
    return convert(env, src, srcStride, dst, dstStride, width, height, i420_to_nv12);
}
