package com.cydavex.eilpublisher.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * `MediaAudioEncoderFaac` 类负责音频数据的编码，通过本地 FAAC 编码器
 * 将原始 PCM 音频数据压缩成 AAC 格式的音频流。
 * 
 * 主要功能包括：
 * 
 * 1. **音频编码**：
 *    - 通过本地编码器将原始音频数据压缩为 AAC 格式。
 * 
 * 2. **数据封装**：
 *    - 从 ADTS 头生成音频配置数据，并将去掉 ADTS 头的音频数据与时间戳一起传递给 `MediaRtmpPublisher`。
 * 
 * 3. **时间戳管理**：
 *    - 在编码过程中计算每帧的时间戳和与上一帧的时间差。
 * 
 * 4. **资源管理**：
 *    - 负责本地编码器的初始化、启动、停止和反初始化。
 */
public class MediaAudioEncoderFaac {
    private final String TAG = "MediaAudioEncoderFaac";
    /**
     * Every frame is assumed to start with a 7-byte ADTS header, which parseAacRawData removes.
     */
    private final int AAC_ADTS_HEADER_LENGTH = 7;

    /**
     * These native encoder parameters are fixed and never reassigned, and LivePushConfig is not
     * read here. The bitrate is 16 * 8 * 1024 = 131072.
     */
    private int mSampleRate = 44100;
    private int mChannel = 1;
    private int mBitrate = 16 * 8 * 1024;
    private int mBitsPerSample = 16;
    private int mMaxInputSize = 0;

    /**
     * Holds milliseconds since boot at the first output (elapsedRealtimeNanos / 1000 / 1000). A
     * value of 0 means unset, and start() resets it.
     */
    private long mStartPtsMs = 0;
    private long mCurrentMs = 0;

    private MediaFormat mOutputFormat = null;
    /**
     * False until the first getOutput() after start(). That call only sets the flag and returns 0.
     */
    private boolean mHasGotFormat = false;

    private byte[] mAdtsData = null;

    private byte[] mAacConfigData = new byte[256];
    private int    mAacConfigDataLen = 0;
    /**
     * 4096 bytes holds ADTS frames of up to 4101 bytes, since the 7-byte header is replaced by 2
     * bytes.
     */
    private byte[] mAacRawData = new byte[4 * 1024];
    private int    mAacRawDataLen = 0;
    private byte[] mFlvConfigData = new byte[256];
    private int    mFlvConfigDataLen = 0;
    private byte[] mFlvRawData = new byte[4 * 1024];
    private int    mFlvRawDataLen = 0;
    /**
     * The first byte of every config and raw packet, set by parseConfigData from mSampleRate.
     */
    private byte   mKeybyte = 0x00;

    /**
     * Set in init(). The first encoded frame also sends the config packet, exactly once, before
     * its raw data.
     */
    private boolean mFirstFrame = true;
    private long mLastTimeStampMs = -1;
    private long mAbsTimeStampMs = 0;

    private static int STATUS_PAUSE = -2;

    public MediaAudioEncoderFaac() {
        // Each new encoder initializes the native side once. A failed nativeInit only logs and
        // leaves mOutputFormat null.
        init();
    }

    public void init()
    {
        Log.i(TAG, "[init] Enter init\n");
        int result = nativeInit(mSampleRate, mChannel, mBitrate, mBitsPerSample);
        if (result != 0) {
            Log.e(TAG, "[init] call nativeInit failed, result = " + result);
            return;
        }

        Log.d(TAG, "[init] set media format according to audio property\n");
        // set output format
        mOutputFormat = new MediaFormat();
        // set critical audio params for muxer.
        mOutputFormat.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        mOutputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannel);
        mOutputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
        mOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        mOutputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        mFirstFrame = true;

        Log.i(TAG, "[init] Leave init result = " + result);
    }

    public boolean start() {
        Log.i(TAG, "[start] Enter start\n");
        // Restarting clears the start time and the previous pts, so pts begin again at 0.
        mStartPtsMs = 0;
        mLastTimeStampMs = -1;

        mHasGotFormat = false;
        // start encode
        int result = nativeStart();
        if (result != 0) {
            Log.e(TAG, "[start] call nativeStart failed, result = " + result);
            return false;
        }

        return true;
    }

    public boolean stop() {
        // If nativeStop fails, nativeUninit is skipped and false is returned. A nativeUninit
        // failure still returns true.
        int result = nativeStop();
        if (result != 0) {
            Log.e(TAG, "call nativeStop failed, result = " + result);
            return false;
        }

        result = nativeUninit();
        if (result != 0) {
            Log.e(TAG, "call nativeUninit failed, result = " + result);
            return true;
        }

        return true;
    }

    /*
    * 将原始 PCM 音频数据送入本地编码器
    */
    public int setInput(BufferUnit bufUnit)
    {
        Log.i(TAG, "[setInput] Enter setInput\n");
        int capacity = bufUnit.getData().length;
        int actualLen = bufUnit.getLength();
        // Rejects empty input and lengths beyond the array. A length of 2048 in a 2048-byte array
        // passes; 2049 throws.
        if ( (actualLen == 0) || (actualLen > capacity) ) {
            throw new RuntimeException("input audio buffer invalid, capacity = " + capacity + " actualLen = " + actualLen);
        }

        return nativeSetInput(bufUnit);
    }

    /*
    * 从本地编码器取出编码后的数据并交给推流模块;成功时返回数据长度,否则返回本地结果(无数据时为-1)
    */
    public int getOutput(BufferUnit bufUnit)
    {
        Log.i(TAG, "[getOutput] Enter getOutput\n");
        // get output
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        if (!mHasGotFormat) {
            Log.d(TAG, "[getOutput]: notify framework get media format.");
            mHasGotFormat = true;
            return 0;
        }

        int result = nativeGetOutput(bufUnit);
        // Only a positive native result yields a packet. Its size comes from bufUnit.getLength(),
        // not from result.
        if (result >  0) {
            Log.i(TAG, " in start capture");

            // update pts
            if (mStartPtsMs == 0) {
                // pts are milliseconds relative to the first output. For example, 1000046 -
                // 1000000 gives 46 ms.
                mStartPtsMs = SystemClock.elapsedRealtimeNanos() / 1000 / 1000;
                mCurrentMs = mStartPtsMs;            // update current PTS
            } else {
                mCurrentMs = SystemClock.elapsedRealtimeNanos() / 1000 / 1000;
            }

            bufUnit.setPts(mCurrentMs - mStartPtsMs);
            // set is key or not.
            bufUnit.setFlags(MediaCodec.BUFFER_FLAG_SYNC_FRAME);

            // get current pts

            bufferInfo.set(0, bufUnit.getLength(), bufUnit.getPts() * 1000, bufUnit.getFlags());

            // get ADTS data
            ByteBuffer bytebuffer = ByteBuffer.wrap(bufUnit.getData(), 0, bufUnit.getLength());
            // Allocated once at 256 KB and reused for every frame.
            if (mAdtsData == null) {
                mAdtsData = new byte[256*1024];
            }
            bytebuffer.get(mAdtsData, 0, bufferInfo.size);

            // send audio raw data directly
            long timeStampMs = 0;

            // timeStampMs is the gap from the previous frame's pts, and -1 in mLastTimeStampMs
            // means there is no previous frame. For example, a previous pts of 46 and a current
            // pts of 93 give 47.
            if (mLastTimeStampMs == -1) {
                timeStampMs = 0;
                mLastTimeStampMs = bufferInfo.presentationTimeUs / 1000;
            } else {
                timeStampMs = bufferInfo.presentationTimeUs / 1000 - mLastTimeStampMs;
                mLastTimeStampMs = bufferInfo.presentationTimeUs / 1000;
            }

            // The absolute pts in ms, sent alongside the delta.
            mAbsTimeStampMs = bufferInfo.presentationTimeUs / 1000;

            // The config packet goes out before the first raw packet so a receiver has the decoder
            // config first. Later frames send raw data only.
            if (mFirstFrame) {
                mFirstFrame = false;
                parseConfigData(mAdtsData, bufferInfo.size);
                parseAacRawData(mAdtsData, bufferInfo.size);
                MediaRtmpPublisher.getInstance().addAudioConfigData(mAacConfigData, mAacConfigDataLen, 0, 8);
                Log.i(TAG, "MediaRtmpPublisher.getInstance().addAudioConfigData()");
            } else {
                parseAacRawData(mAdtsData, bufferInfo.size);
            }

            MediaRtmpPublisher.getInstance().addAudioRawData(mAacRawData, mAacRawDataLen, timeStampMs, 8, mAbsTimeStampMs, 0);
            Log.i(TAG, "sent " + bufferInfo.size + " bytes to muxer, ts=" + mAbsTimeStampMs + " delta time= " + timeStampMs);

            return bufferInfo.size;
        } else if (result == 0) {
            if (mHasGotFormat) {
                result = -1;
            }
        }

        return result;
    }

    private void parseConfigData(byte[] adtsData, int adtsDataLen)
    {
        // get device profile_ObjectType, samplingfeq, channel_count
        byte profile_ObjectType = 0;
        byte sampling_frequency_index = 0;
        byte channel_configuration = 0;
        int  aac_frame_length = 0;  // NOT USED

        /*
        从 ADTS 头中读取的字段：
        - profile          — 2位 (第3字节高2位)，audio object type = profile + 1
        - freq_idx         — 4位 (采样率索引)
        - channel_configuration — 3位 (第3字节最低位 + 第4字节高2位)
        - aac_frame_length — 13位 (包括 ADTS 头在内的帧长度)
        */
        profile_ObjectType = (byte)(((adtsData[2] & 0xC0) >> 6) + 1);
        sampling_frequency_index = (byte)((adtsData[2] & 0x3C) >> 2);
        // The 3 channel bits span two bytes: the lowest bit of byte 2 and the top two bits of byte
        // 3.
        channel_configuration = (byte)(((adtsData[2] & 0x01) << 2) | ((adtsData[3] & 0xC0) >> 6));
        aac_frame_length = ((adtsData[3] & 0x03) << 11) | ((adtsData[4] & 0xFF) << 3) | ((adtsData[5] & 0xE0) >> 5);

        // mSampleRate is always 44100 in this class, so 0xaf is chosen. Other rates leave mKeybyte
        // unchanged.
        switch (mSampleRate) {
            case 44100:
                mKeybyte = (byte)0xaf;
                break;
            case 22050:
                mKeybyte = (byte)0xab;
                break;
            case 11025:
                mKeybyte = (byte)0xa7;
                break;
            default:
                break;
        }

        // get audio specific config bytes:
        // 5bits: profile_ObjectType
        // 4bits: sampling_frequency_index
        // 4bits: channel_configuration
        // 1bit:  frameLengthFlag = 0
        // 1bit:  dependsOnCoder = 0
        // 1bit:  extensionFlag = 0
        int audioSpecificConfig = ((profile_ObjectType << 11) |
                (sampling_frequency_index << 7) |
                (channel_configuration << 3));
        /*
        配置数据：keybyte + 0x00(配置数据标记) + 2字节 AudioSpecificConfig
        */
        mAacConfigData[0] = mKeybyte;
        mAacConfigData[1] = 0x00;
        // Example: profile bits 1 give object type 2; with index 4 and channel 1,
        // (2<<11)|(4<<7)|(1<<3) = 0x1208, giving bytes 0x12 0x08.
        mAacConfigData[2] = (byte)(audioSpecificConfig >> 8);
        mAacConfigData[3] = (byte)(audioSpecificConfig & 0xFF);
        mAacConfigDataLen = 4;
    }

    private void parseAacRawData(byte[] adtsData, int adtsDataLen) {

        /*
        音频数据：keybyte + 0x01(原始数据标记) + 去掉 7 字节 ADTS 头的 AAC 数据
        */

        mAacRawData[0] = mKeybyte;
        mAacRawData[1] = 0x01;
        // Needs adtsDataLen of at least 7. A 300-byte ADTS frame becomes 2 + 293 = 295 bytes.
        System.arraycopy(adtsData, AAC_ADTS_HEADER_LENGTH, mAacRawData, 2, adtsDataLen - AAC_ADTS_HEADER_LENGTH);
        mAacRawDataLen = adtsDataLen - AAC_ADTS_HEADER_LENGTH + 2;
    }

    /**
     * @brief
     *  native init method
     * @param inputSample  输入音频的采样率
     * @param inChannel    输入音频的通道数
     * @param outByteRate  输出音频的比特率
     * @param bitPerSample 每个音频样本的位深度
     * @return 0 表示成功
     */
    public native int nativeInit(int inputSample, int inChannel, int outByteRate, int bitPerSample);

    /**
     * @brief
     *  native start method
     * @return 0 表示成功
     */
    public native int nativeStart();

    /**
     * @brief
     *  native setInput method
     * @param bufUnit 包含待编码 PCM 数据及其长度的缓冲单元
     * @return int
     */
    public native int nativeSetInput(BufferUnit bufUnit);

    /**
     * @brief
     *  native getOutput method
     * @param bufUnit 用于接收编码后音频数据的缓冲单元
     * @return int
     */
    public native int nativeGetOutput(BufferUnit bufUnit);

    /**
     * @brief
     *  native stop method
     * @return 0 表示成功
     */
    public native int nativeStop();

    /**
     * @brief
     *  native uninit method
     * @return 0 表示成功
     */
    public native int nativeUninit();

}
