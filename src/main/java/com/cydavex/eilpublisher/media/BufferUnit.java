/*
 * A plain mutable holder with no checks. Only the first length bytes of data count, so the array
 * may be longer than the payload, and whoever fills the unit sets pts and flags for the encoders
 * to read.
 */
package com.cydavex.eilpublisher.media;

/**
 * One buffer passed between the captures, the encoders and the native code: the bytes, how many
 * of them are used, the pts in milliseconds and the MediaCodec buffer flags.
 */
public class BufferUnit {
    private byte[] mData;
    private int mLength;
    private long mPts;
    private int mFlags;

    public byte[] getData() { return mData; }
    public void setData(byte[] data) { mData = data; }
    public int getLength() { return mLength; }
    public void setLength(int length) { mLength = length; }
    public long getPts() { return mPts; }
    public void setPts(long pts) { mPts = pts; }
    public int getFlags() { return mFlags; }
    public void setFlags(int flags) { mFlags = flags; }
}
