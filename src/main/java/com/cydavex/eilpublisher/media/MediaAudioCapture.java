package com.cydavex.eilpublisher.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.RandomAccessFile;

/**
 * `MediaAudioCapture` 类是一个用于音频捕获和编码的核心组件，负责通过麦克风采集音频数据，并将其编码为 AAC 格式。
 *
 * 主要功能：
 * 
 * 1. **音频采集配置**：
 *    - 通过 `LivePushConfig` 配置采样率、声道和采样格式。
 * 
 * 2. **音频缓冲与编码**：
 *    - 使用 `AudioRecord` 从麦克风实时采集音频数据，进行缓冲后，通过 FAAC 编码器转换为 AAC 格式。
 *    - 编码器将编码后的音频数据交给推流模块 `MediaRtmpPublisher`。
 * 
 * 3. **暂停与恢复功能**：
 *    - 暂停时送入编码器的是静音数据。
 * 
 * 4. **资源管理**：
 *    - 在捕获停止时，停止录音并停止编码器。
 *    - 使用单例模式获取音频捕获实例。
 * 
 * 5. **线程**：
 *    - 使用单独的线程处理音频捕获和编码的循环。
 * 
 * */
 
public class MediaAudioCapture implements Runnable {

    private final String TAG = "MediaAudioCapture";

    private MediaAudioEncoderFaac mAudioEncoder = null;

    private int mAudioInputBufferSize = 0;      // 设置音频输入缓冲区的大小

    private byte[] mRawBuffer = null;           // 用于存储原始音频数据的缓冲区。

    /**
     * Written by stop() on the caller's thread and read by the capture thread, so it is volatile.
     * It is checked before each read and before each frame.
     */
    private volatile boolean m_bStopRequest = false;

    private static MediaAudioCapture instance = null;

    private Thread mAudioCaptureThread = null;

    public RandomAccessFile raf;

    /**
     * Volatile for the same reason. While true, frames are still read and encoded, but their
     * content is zeroed.
     */
    private volatile boolean m_bPaused = false;

    private LivePushConfig mConfig;

    // 构造函数私有化，防止其他类创建该类的新实例
    private MediaAudioCapture() {}
    
    /*
    * 用于获取该类单例实例的方法，避免重复创建音频捕获实例。
    */
    public static MediaAudioCapture getInstance() {
        if (instance == null) {
            // 创建新实例（未做线程同步）
            instance = new MediaAudioCapture();
        }

        return instance;
    }

    /*
    * init() 方法用于检查采样率和采样格式，并计算音频输入缓冲区大小，以便后续捕获音频数据。
    */
    public void init(LivePushConfig config) {

        // Kept by reference. run() reads it again on the capture thread after start().
        mConfig = config;

        // 断言参数有效性
        if ((mConfig.mAudioSample < 8000) || (mConfig.mAudioSample > 48000)) {
            // 抛出异常，提示调用者必须设置有效的音频采样率参数
            throw new IllegalArgumentException("sample rate param is invalid!");
        }

        // 支持8bit和16bit
        if ((mConfig.mFormat != AudioFormat.ENCODING_PCM_8BIT) && (mConfig.mFormat != AudioFormat.ENCODING_PCM_16BIT)) {
            // 抛出异常，提示调用者必须设置有效的音频编码格式
            throw new IllegalArgumentException("format param is invalid!");
        }

        // 计算录音所需的最小缓冲区大小
        mAudioInputBufferSize = AudioRecord.getMinBufferSize(mConfig.mAudioSample, mConfig.mAudioChannels, mConfig.mFormat);

    }
    /*
    * 在音频编码和捕获过程中开新的线程来启动编码流程
    */
    public void start() {
        // 设置停止请求标志为false，表示准备开始捕获音频
        m_bStopRequest = false;
        // 创建一个新的线程来执行音频捕获的逻辑，该线程使用当前对象（this）作为Runnable
        mAudioCaptureThread = new Thread(this);
        // 启动线程，开始执行run方法中的逻辑
        mAudioCaptureThread.start();
    }

    /*
    * pause() 和 resume() 方法，增加了对音频捕获和编码过程的控制能力。
    */
    public void pause() {
        m_bPaused = true;
    }
    // 恢复音频捕获和编码过程
    public void resume() {
        m_bPaused = false;
    }

    /*
    * stop() 方法用于请求停止音频捕获和编码过程，并等待捕获线程结束。
    */
    public void stop() {
        Log.e(TAG, "audio encode stop ");
        // 通知线程请求停止音频捕获
        m_bStopRequest = true;

        // 如果音频捕获线程存在，则等待其完成
        if (mAudioCaptureThread != null && mAudioCaptureThread != Thread.currentThread()) {
            // Blocks until run() returns, except on the capture thread itself (the publisher's
            // -1303 path), where run() ends after the current frame. The inner frame loop also
            // checks the stop flag, so the wait is at most one pending read plus one frame.
            try {
                // 等待音频捕获线程完成
                mAudioCaptureThread.join();
            } catch (InterruptedException e) {
                // 打印异常信息
                e.printStackTrace();
            }
        }
    }

    /*
    * uninit() 方法用于清理资源，重置缓冲区和状态。
    */
    public int uninit()
    {
        // This does not end the capture thread, so call stop() first. Clearing instance makes the
        // next getInstance() build a fresh object that needs init() again.
        mAudioInputBufferSize = 0;
        mRawBuffer = null;
        m_bPaused = false;
    
        // 释放单例实例
        instance = null;
        return 0;
    }

    /*
    * 内部线程启动,音频捕获和编码的控制函数run,这里是核心部分
    */
    @Override
    public void run() {
        // bufferSizeInBytes only sizes AudioRecord's internal buffer; each read asks for
        // mAudioInputBufferSize bytes. For example, a minimum size of 4096 still gives a
        // 65536-byte internal buffer.
        final int MAX_BUFFER_SIZE = 65536;
        // 使用麦克风作为音频源
        int input = MediaRecorder.AudioSource.MIC;
        // 确保缓冲区大小至少为最大缓冲区大小和输入缓冲区大小的最大值
        int bufferSizeInBytes = Math.max(MAX_BUFFER_SIZE, mAudioInputBufferSize);
        // 创建一个音频录制对象
        // Uses the config's rate, channels and format. The encoder created below uses its own
        // fixed parameters.
        AudioRecord audioRecorder = new AudioRecord(input, mConfig.mAudioSample, mConfig.mAudioChannels, mConfig.mFormat, bufferSizeInBytes);

        if (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "audioRecorder init failed ");
            // 初始化失败，直接返回
            return;
        }

        // 启动音频录制
        audioRecorder.startRecording();

        // 创建音频编码器实例
        mAudioEncoder = new MediaAudioEncoderFaac();
        // 启动音频编码器
        mAudioEncoder.start();

        // 原始音频数据Buffer
        mRawBuffer = new byte[mAudioInputBufferSize];

        // 初始化固定的 PCM 数据大小
        final int AUDIO_PER_FRAME_SIZE = 2048;
        // 初始化原始 PCM 音频缓冲区
        byte[] pcm = new byte[mAudioInputBufferSize + 8 * AUDIO_PER_FRAME_SIZE];
        // A frame is 2048 bytes for mono and 4096 otherwise. With 16-bit PCM that is 1024 samples
        // per channel, about 23 ms at 44100 Hz.
        int pcmSize = AUDIO_PER_FRAME_SIZE * ((mConfig.mAudioChannels == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2);
        // The first pendingLen bytes of pcm are waiting to be split into frames.
        int pendingLen = 0; // 用于跟踪已读数据量
        int buffer_size = 0; // 实际读取的字节数

        // 主循环，持续捕获音频数据
        while (!m_bStopRequest) {
            // 从音频录制器中读取音频数据到 mRawBuffer
            buffer_size = audioRecorder.read(mRawBuffer, 0, mAudioInputBufferSize);

            // 检查读取结果
            if (buffer_size <= 0) {
                // 读取失败，退出捕获线程
                Log.e(TAG, "[run] read audio buffer from audio record error!");
                // A read result of 0 or a negative error code ends the capture thread.
                break;
            }

            if (mRawBuffer == null) {
                // 读取到的 mRawBuffer 为空，同样视为异常情况
                Log.e(TAG, "[run] read audio buffer from audio record mRawBuffer error!");
                return;
            }

            // 将原始数据拷贝到 PCM 缓冲区
            System.arraycopy(mRawBuffer, 0, pcm, pendingLen, buffer_size);
            // Example for mono with 3000-byte reads: 3000 gives one frame with 952 left over, 3952
            // gives one frame with 1904 left, and 4904 gives two frames with 808 left.
            pendingLen += buffer_size;

            // 计算出已经准备好的帧数
            int frameCount = pendingLen / pcmSize;

            // 累积数据不足以构成完整帧,继续轮询
            if (frameCount == 0) {
                // With fewer than pcmSize bytes, the data stays at the head of pcm until more is
                // read.
                continue;
            }

            // 初始化 PCM 数据的偏移量
            int frameOffset = 0;

            // 当 PCM 数据足以构成完整帧且没有请求停止时
            while (pendingLen >= pcmSize && !m_bStopRequest) {
                // 创建一个新的缓冲区用于存储当前帧数据
                byte[] cacheData = new byte[pcmSize];

                // 如果当前没有暂停，则将 PCM 数据拷贝到缓冲区；暂停时缓冲区保持为零（静音）
                if (!m_bPaused) {
                    // While paused, cacheData stays all zeros, which is silence, with the same
                    // size and timing as real frames.
                    System.arraycopy(pcm, frameOffset, cacheData, 0, pcmSize);
                }

                // 创建 BufferUnit 对象并设置数据
                BufferUnit bufUnit = new BufferUnit();
                bufUnit.setData(cacheData);
                bufUnit.setLength(cacheData.length);

                // 将音频数据交给编码器处理,输出也是由编码器控制
                mAudioEncoder.setInput(bufUnit);

                // 从编码器获取输出数据
                BufferUnit bufUnitEncode = new BufferUnit();
                byte[] aacData = new byte[65536];
                bufUnitEncode.setData(aacData); // 设置输出缓冲区
                // getOutput() passes encoded data to MediaRtmpPublisher itself. The first call
                // after the encoder starts returns 0 without reading native output.
                mAudioEncoder.getOutput(bufUnitEncode);

                // 更新剩余数据长度和偏移量
                pendingLen -= pcmSize;
                frameOffset += pcmSize;
            }

            // 将剩余不足一帧的数据移到缓冲区开头
            if (pendingLen != 0) {
                // The ranges overlap, but System.arraycopy copies as if through a temporary array,
                // so moving the tail to index 0 is correct.
                System.arraycopy(pcm, frameOffset, pcm, 0, pendingLen);
            }
        }

        // 停止音频编码器并清理资源
        mAudioEncoder.stop();
        // Reached when a stop request or a failed read ends the loop.
        mAudioEncoder = null;
        audioRecorder.stop(); // 停止音频录制
        audioRecorder.release();
    }

}
