/*
 * Wraps a native x264 handle behind the MediaEncoderBase calls. init opens the handle and sizes
 * one output array, and start resets the per-stream state. Each setInput encodes a frame at once
 * into that array, and the getOutput after it pushes the result to the MediaRtmpPublisher
 * singleton, sending the sequence header first if it has not gone out since start. Calls must
 * alternate setInput, getOutput, because the one array holds a single frame. stop closes the
 * handle, and every call then fails until init runs again.
 */
package com.cydavex.eilpublisher.media;

import android.util.Log;

/**
 * Software H.264 encoder on x264 (in libeil_publisher). It takes the raw NV21 preview bytes and
 * hands MediaRtmpPublisher FLV AVC tag bodies, as MediaVideoEncoderHW does: the sequence header
 * once, then one tag body per frame.
 */
public class MediaVideoEncoderX264 implements MediaBase.MediaEncoderBase {
    private final String LOG_TAG = "MediaVideoEncoderX264";

    /**
     * 0 means no open encoder, and every call checks it first.
     */
    private long mHandle = 0;
    private boolean mConfigSent = false;
    private boolean mRequestSyncFrame = false;
    private byte[] mAvcData = null;
    private int mAvcDataLen = 0;
    private long mPts = 0;
    /**
     * -1 until the first frame after start, so that frame gets timestamp 0.
     */
    private long mLastTimeStampMs = -1;

    public MediaVideoEncoderX264(int width, int height, int colorFormat, int bitrate, int frameRate, int cpuNum) {
        init(width, height, colorFormat, bitrate, frameRate, cpuNum);
    }

    /** colorFormat is not used: x264 reads the NV21 preview bytes as they come. */
    @Override
    public boolean init(int width, int height, int colorFormat, int bitrate, int frameRate, int cpuNum) {
        mHandle = nativeOpen(width, height, bitrate, frameRate, cpuNum);
        // Sized to one NV21 frame plus 1024 bytes, so 640x480 gives 460800 + 1024 = 461824. It is
        // allocated even when the open fails.
        mAvcData = new byte[width * height * 3 / 2 + 1024];
        if (mHandle == 0) {
            Log.e(LOG_TAG, "[init] x264 encoder open failed");
            return false;
        }
        return true;
    }

    @Override
    public boolean start() {
        // Reset so that after init and start the header goes out again and the first frame's
        // timestamp is 0.
        mConfigSent = false;
        mLastTimeStampMs = -1;
        return mHandle != 0;
    }

    @Override
    public boolean stop() {
        if (mHandle != 0) {
            nativeClose(mHandle);
            mHandle = 0;
        }
        return true;
    }

    /** Encodes one frame at once; getOutput hands its tag body on. */
    @Override
    public int setInput(BufferUnit bufferUnit) {
        if (mHandle == 0) {
            return -1;
        }
        mPts = bufferUnit.getPts();
        mAvcDataLen = nativeEncode(mHandle, bufferUnit.getData(), mPts, mRequestSyncFrame, mAvcData);
        // A request covers one encode only and is dropped even when that encode yields nothing.
        mRequestSyncFrame = false;
        // Zero bytes out counts as failure, the same as a negative length.
        return mAvcDataLen > 0 ? bufferUnit.getLength() : -1;
    }

    @Override
    public int getOutput(BufferUnit bufUnit) {
        if (mHandle == 0 || mAvcDataLen <= 0) {
            return -1;
        }
        if (!mConfigSent) {
            byte[] header = new byte[1024];
            int headerLen = nativeGetHeader(mHandle, header);
            if (headerLen <= 0) {
                return -1;
            }
            mConfigSent = true;
            MediaRtmpPublisher.getInstance().addVideoConfigData(header, headerLen, 0, 9);
        }
        // A delta from the previous frame, not the absolute pts: pts 0, 50 and 100 give 0, 50 and
        // 50.
        long timeStampMs = mLastTimeStampMs < 0 ? 0 : mPts - mLastTimeStampMs;
        mLastTimeStampMs = mPts;
        int isKeyFrame = mAvcData[0] == 0x17 ? 1 : 0;
        int len = mAvcDataLen;
        // Zeroed so that a second getOutput without a new setInput returns -1 instead of sending
        // the frame again.
        mAvcDataLen = 0;
        MediaRtmpPublisher.getInstance().addVideoRawData(mAvcData, len, timeStampMs, 9, mPts, isKeyFrame);
        return len;
    }

    @Override
    public void requestSyncFrame() {
        mRequestSyncFrame = true;
    }

    /** Returns a handle, or 0 when x264 refuses the parameters. bitrate is in bits per second. */
    private static native long nativeOpen(int width, int height, int bitrate, int frameRate, int threads);
    /** Writes the AVC sequence header tag body (0x17 0x00 ...) and returns its length. */
    private static native int nativeGetHeader(long handle, byte[] out);
    /** Encodes one NV21 frame into a tag body (0x17/0x27 0x01 ...) and returns its length, 0 for none. */
    private static native int nativeEncode(long handle, byte[] nv21, long ptsMs, boolean keyFrame, byte[] out);
    private static native void nativeClose(long handle);
}
