package com.cydavex.eilpublisher.liveConstants;

/*
* 常量用于标识系统内部的各种状态、事件类型、错误码以及日志级别。
*/
public class LiveConstants {

    // 1. 状态回调方法中的状态变量: 状态回调方法，用于接收底层状态信息的变化
    // 推流事件变量,表示推流过程中状态的变化
    public static final int PUSH_EVT_CONNECT_SUCC           = 1001; ///<已经成功连接到推流服务器
    /**
     * Event codes are positive, in the 1001 range.
     */
    public static final int PUSH_EVT_PUSH_BEGIN             = 1002; ///<已经与服务器握手完毕,开始推流
    public static final int PUSH_EVT_OPEN_CAMERA_SUCC       = 1003; ///<打开摄像头成功
    // 错误变量
    public static final int PUSH_ERR_OPEN_CAMERA_FAIL       = -1301;///<打开摄像头失败
    /**
     * Error codes are all negative, so a listener can test code < 0. Events and warnings are
     * positive.
     */
    public static final int PUSH_ERR_OPEN_MIC_FAIL          = -1302;///<打开麦克风失败
    public static final int PUSH_ERR_VIDEO_ENCODE_FAIL      = -1303;///<视频编码失败
    public static final int PUSH_ERR_AUDIO_ENCODE_FAIL      = -1304;///<音频编码失败
    public static final int PUSH_ERR_UNSUPPORTED_RESOLUTION = -1305;///<不支持的视频分辨率
    public static final int PUSH_ERR_UNSUPPORTED_SAMPLERATE = -1306;///<不支持的音频采样率
    public static final int PUSH_ERR_NET_DISCONNECT         = -1307;///<网络断连
    public static final int PUSH_ERR_NET_CONNECT_FAIL       = -1308;///<网络连接失败
    // 参数错误变量
    public static final int PUSH_ERR_CONFIG_PARAM_INVALID   = -1309;///<配置参数(LivePushConfig 的成员变量)非法
    // 警告变量
    public static final int PUSH_WARNING_NET_BUSY           = 1101; ///<网络状况不佳：上行带宽太小，上传数据受阻
    public static final int PUSH_WARNING_RECONNECT          = 1102; ///<网络断连,重连
    public static final int PUSH_WARNING_HW_ACCELERATION_FAIL= 1103; ///<硬编码启动失败
    // 服务器警告变量
    public static final int PUSH_WARNING_DNS_FAIL            = 3001; ///<RTMP -> DNS解析失败
    /**
     * The 3001 to 3004 warnings cover the RTMP connection stages: DNS, connect, handshake, then
     * server disconnect.
     */
    public static final int PUSH_WARNING_SEVER_CONN_FAIL     = 3002; ///<RTMP -> 服务器连接失败
    public static final int PUSH_WARNING_SHAKE_FAIL          = 3003; ///<RTMP -> 服务器握手失败
    public static final int PUSH_WARNING_SERVER_DISCONNECT   = 3004; ///<RTMP -> 服务器主动断开


    // 2. 调试等级
    public static final int LOG_LEVEL_NULL                   = 0;    ///<不输出日志
    /**
     * Levels rise with verbosity. Each level also outputs every lower nonzero level, so 3 covers
     * 1, 2 and 3.
     */
    public static final int LOG_LEVEL_ERROR                  = 1;    ///<只输出 ERROR 级别的日志
    public static final int LOG_LEVEL_WARN                   = 2;    ///<输出 ERROR、WARNING 级别的日志
    public static final int LOG_LEVEL_INFO                   = 3;    ///<输出 ERROR、WARNING、INFO 级别的日志
    public static final int LOG_LEVEL_DEBUG                  = 4;    ///<输出所有日志, 包括 DEBUG
}
