/*
 * Declarations only, because the work is native. Each conversion takes the source and destination
 * arrays, their luma strides and the frame size in pixels.
 */
package com.cydavex.eilpublisher.utils;

/**
 * Colour conversion for the hardware video path, in libeil_publisher (libyuv). Each frame's
 * planes stand back to back in its array; strides are those of the luma plane.
 */
public class PictureUtils {
    public static native int nativeInit(int mode);
    public static native int nativeUninit();
    public static native int nativeNV21ToI420(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height);
    public static native int nativeI420ToNV12(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height);
}
