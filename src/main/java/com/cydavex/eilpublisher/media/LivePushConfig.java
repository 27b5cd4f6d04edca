package com.cydavex.eilpublisher.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;

import com.cydavex.eilpublisher.interfaces.LiveEventInterface;

/**
 * `LivePushConfig` 类用于管理直播推流过程中的各种设置和参数。它包括设置推流目标 URL、视频和音频的配置、事件回调接口以及应用程序的上下文。主要功能包括：
 * - 设置推流 RTMP 地址、音频和视频的参数（如采样率、帧率、比特率等）。
 * - 配置水印和推流事件的回调接口。
 * - 保存 Android 上下文。
 */
public class LivePushConfig {
    /**
     * 1. **音频参数设置**：用于设置音频采样率、声道数和比特率等音频相关参数：
     * 
     *    - mAudioSample    : int类型, 音频采样率，默认 44100 Hz。
     *    - mAudioChannels  : int类型, 音频声道配置(AudioFormat.CHANNEL_IN_*)，默认单声道。
     *    - mAudioBitrate   : int类型, 音频的比特率。
     *    - mFormat         : int类型, PCM 采样格式，默认 16 位。
     * 
     * 2. **视频参数设置**：配置帧率、分辨率、比特率、水印等：
     * 
     *    - mWidth          : int类型, 输出视频分辨率的宽度，默认 1280。
     *    - mHeight         : int类型, 输出视频分辨率的高度，默认 720。
     *    - mVideoFPS       : int类型, 视频帧率，默认 20 FPS。
     *    - mVideoBitrate   : int类型, 视频的目标比特率，默认 800。
     *    - mHWVideoEncode  : boolean类型, 是否开启硬件编码，默认开启。
     *    - mVideoResolution: int类型, 视频分辨率的预设模式，默认 0。
     *    - mWatermark      : Bitmap类型, 视频水印的图片，默认为空。
     *    - mWatermarkX     : int类型, 水印在X轴的偏移位置，默认为 0。
     *    - mWatermarkY     : int类型, 水印在Y轴的偏移位置，默认为 0。
     *    - mCameraPos      : int类型, 摄像头方向，默认后置。
     * 
     * 3. **其他配置**：
     * 
     *    - mRtmpUrl        : String类型, 推流的 RTMP 地址，默认为空。
     *    - mApplicationContext : 项目的 ApplicationContext。
     *    - mEventInterface : LiveEventInterface 类型，用于回调推流过程中的事件信息（连接成功、错误等）。
     */
    // 基本直播配置
    String mRtmpUrl;      ///<RTMP推流地址
    // Context
    Context mApplicationContext = null;  ///<项目的ApplicationContext
    // 回调配置
    LiveEventInterface mEventInterface;               ///<回调接口,用于接收底层发来的通知消息，LiveEventInterface 类的一个实例
    // 音频设置
    int mAudioSample = 44100;  ///<音频采样率(8000 ~ 48000,单位Hz)
    /**
     * MediaAudioCapture treats any value other than CHANNEL_IN_MONO as two channels. Frames then
     * grow from 2048 to 4096 bytes.
     */
    int mAudioChannels = AudioFormat.CHANNEL_IN_MONO;///<CHANNEL_IN_MONO 单声道(默认), CHANNEL_IN_STEREO 立体声
    /**
     * There is no default, so this stays 0 unless setAudioBitrate is called.
     */
    int mAudioBitrate;
    /**
     * Only ENCODING_PCM_8BIT and ENCODING_PCM_16BIT pass MediaAudioCapture.init(). Any other value
     * throws IllegalArgumentException there.
     */
    int mFormat = AudioFormat.ENCODING_PCM_16BIT;  ///<PCM采样精度Format:AudioFormat.ENCODING_PCM_16BIT 默认16位, ENCODING_PCM_8BIT 为8位
    /*
    * 视频相关配置项
    */
    // 摄像机设置
    int mCameraPos = Camera.CameraInfo.CAMERA_FACING_BACK;  ///<摄像头方向,Camera.CameraInfo.CAMERA_FACING_FRONT 前置,CAMERA_FACING_BACK后置,默认后置
    // 视频尺寸设置
    int mWidth  = 1280;   ///<输出视频分辨率的宽
    int mHeight = 720;    ///<输出视频分辨率的高
    int mVideoBitrate = 800; ///<期望视频目标码率
    int mVideoFPS = 20;   ///<期望视频目标帧率
    int mVideoResolution = 0; ///<视频分辨率类型
    // 水印有关
    Bitmap mWatermark;   ///<图片水印的对象
    int mWatermarkX = 0; ///<图片水印起始位置(X轴方向)
    int mWatermarkY = 0; ///<图片水印起始位置(Y轴方向)
    // 编码方式
    boolean mHWVideoEncode = true; ///<是否启用硬件编码

    /**
     * Defaults are 44100 Hz mono 16-bit audio, 1280x720 at 20 fps, back camera, and hardware
     * encoding on. Setters store values unchecked. Fields are package-private so the media classes
     * read them directly when their init() runs.
     */
    public LivePushConfig(){}

    // 设置RTMP服务器地址
    public void setRtmpUrl(String Url) {
        this.mRtmpUrl = Url;
    }
    //-设置音频采样率,如8000, 11025, 22050, 44100, 48000,单位是Hz,意味着每秒钟声波采样的次数
    public void setAudioSampleRate(int sample) {
        // This is not validated here. MediaAudioCapture.init() throws outside 8000 to 48000 Hz, so
        // a value of 96000 fails at init, not at this call.
        this.mAudioSample = sample;
    }
    // 设置音频声道配置
    /* "CHANNEL_IN_MONO"  ： 单声道
       "CHANNEL_IN_STEREO"：双声道(立体声)
    */
    public void setAudioChannels(int channels) {
        this.mAudioChannels = channels;
    }
    // 设置音频比特率
    public void setAudioBitrate(int bitrate) {
        this.mAudioBitrate = bitrate;
    }
    //-是否开启硬编码
    public void setHWVideoEncode(boolean IsHWVideoEncode) {
        this.mHWVideoEncode = IsHWVideoEncode;
    }
    //-设置视频尺寸
    public void setVideoSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }
    //-设置视频帧率
    public void setVideoFPS(int fps) {
        this.mVideoFPS = fps;
    }
    //-设置视频分辨率类型
    public void setVideoResolution(int resolution) {
        this.mVideoResolution = resolution;
    }
    //-设置视频比特率,越大画质越好
    public void setVideoBitrate(int bitrate) {
        this.mVideoBitrate = bitrate;
    }
    //-设置水印
    public void setWatermark(Bitmap watermark, int x, int y) {  // 水印图片, 水印图像在屏幕上的X坐标, 水印图像在屏幕上的Y坐标
        this.mWatermark = watermark;
        this.mWatermarkX = x;
        this.mWatermarkY = y;
    }

    // 设置主事件截获接口
    public void setEventInterface(LiveEventInterface eventInterface) {
        // Kept by reference. The listener receives LiveConstants codes through onStateChanged.
        this.mEventInterface = eventInterface;
    }

    // 设置APP上下文
    public void setAppContext(Context context) { this.mApplicationContext = context; }

    // 设置直播摄像头方向：前后摄像头
    public void setCameraPos(int pos) {  this.mCameraPos = pos;  }
}
