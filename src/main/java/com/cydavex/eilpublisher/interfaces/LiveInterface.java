/*
 * Facade that passes each live-streaming lifecycle call on to the video capture, audio capture and
 * RTMP publisher singletons. `init` hands the same config to all three; `start` connects the
 * publisher first and starts both captures only after a successful connect; `stop` halts both
 * captures and then disconnects; `uninit` releases the captures and destroys the publisher
 * singleton. `DestroyInstance` only clears this facade's reference, so it does not touch those
 * parts.
 */
package com.cydavex.eilpublisher.interfaces;

import android.util.Log;
import android.view.SurfaceView;

import com.cydavex.eilpublisher.media.LivePushConfig;
import com.cydavex.eilpublisher.media.MediaAudioCapture;
import com.cydavex.eilpublisher.media.MediaRtmpPublisher;
import com.cydavex.eilpublisher.media.MediaVideoCapture;

/**
 * `LiveInterface` 类是直播推流的主要接口，负责管理音频和视频的捕获、编码及推流到服务器
 * 的逻辑。通过单例模式获取实例。该类的主要功能包括：
 * 
 * 1. **初始化**：
 *    - 通过 `init()` 方法用 `LivePushConfig` 初始化视频捕获、音频捕获和推流模块。
 * 
 * 2. **推流控制**：
 *    - 提供 `start()`, `pause()`, `resume()`, `stop()` 方法，管理推流的启动、暂停、恢复和停止。
 *    - `switchCamera()` 方法允许切换前后摄像头。
 * 
 * 3. **速率监控**：
 *    - `getUploadRate()` 方法返回当前的推流速率。
 * 
 * 4. **资源管理**：
 *    - 提供 `uninit()` 释放各模块，`DestroyInstance()` 释放单例实例。
 */
public class LiveInterface {

    /**
     * Runs once, when the class is first initialized, so both native libraries are loaded before
     * any method here is used.
     */
    static
    {
        System.loadLibrary("rtmp-0");
        System.loadLibrary("eil_publisher");
    }
    public static final String TAG = "LiveInterface";

    private static LiveInterface instance = null;      // 单例模式

    // 构造函数私有化
    private LiveInterface(){}

    /*
    * 该方法确保在需要时创建 LiveInterface 类的唯一实例，并在随后的调用中返回该实例。
    */
    public static LiveInterface getInstance()
    {
        // Built on the first call; after `DestroyInstance` the next call creates a fresh instance.
        if (instance == null) {
            instance = new LiveInterface();
        }

        return instance;
    }

    // 释放实例,不会影响子部件
    public static void DestroyInstance()
    {
        instance = null;
    }

    /*
    * 初始化
    */
    public void init(SurfaceView previewView, LivePushConfig config) {
        Log.i(TAG, "LiveInterface init()");
        MediaVideoCapture.getInstance().init(previewView, config);
        MediaAudioCapture.getInstance().init(config);
        MediaRtmpPublisher.getInstance().init(config);
    }

    /*
    * 开始推流
    */
    public int start() {
        Log.i(TAG, "LiveInterface start()");
        int ret = MediaRtmpPublisher.getInstance().connect();// 连接服务器
        // Capture starts only when `connect` returns a positive value; zero or a negative code is
        // returned as is, with nothing started.
        if (ret > 0) {
            MediaVideoCapture.getInstance().start();
            MediaAudioCapture.getInstance().start();
        }

        return ret;
    }

    public int start(String rtmpUrl) {
        Log.i(TAG, "LiveInterface start()");
        int ret = MediaRtmpPublisher.getInstance().connect(rtmpUrl);// 连接服务器
        if (ret > 0) {
            MediaVideoCapture.getInstance().start();
            MediaAudioCapture.getInstance().start();
        }

        return ret;
    }
    
    /*
    * 直播暂停
    */
    public void pause() {
        Log.i(TAG, "LiveInterface pause()");
        // Pausing does not stop capture threads: audio keeps encoding and sending frames, but they
        // are silent.
        MediaVideoCapture.getInstance().pause();
        MediaAudioCapture.getInstance().pause();
    }

    /*
    * 直播恢复
    */
    public void resume() {
        Log.i(TAG, "LiveInterface resume()");
        MediaVideoCapture.getInstance().resume();
        MediaAudioCapture.getInstance().resume();
    }

    /*
    * 直播停止
    */
    public void stop() {
        Log.i(TAG, "LiveInterface stop()");
        MediaVideoCapture.getInstance().stop();
        // Audio `stop` waits for the capture thread to finish, so the audio loop has ended before
        // the publisher disconnects.
        MediaAudioCapture.getInstance().stop();

        MediaRtmpPublisher.getInstance().disconnect();
    }

    /**
     * 直播结束,反初始化
     */
    public void uninit() {
        Log.i(TAG, "LiveInterface uninit()");
        MediaVideoCapture.getInstance().uninit();
        MediaAudioCapture.getInstance().uninit();

        // The publisher is destroyed rather than uninitialized, so a later `init` goes through a
        // newly obtained publisher.
        MediaRtmpPublisher.DestroyInstance();
    }

    /*
    * 直播摄像头切换
    */
    public void switchCamera() {
        Log.i(TAG, "LiveInterface switchCamera()");
        MediaVideoCapture.getInstance().switchCamera();
    }

    /*
    * 获取推流速率
    */
    public int getUploadRate() {
        return MediaRtmpPublisher.getInstance().getUploadRate();
    }
}
