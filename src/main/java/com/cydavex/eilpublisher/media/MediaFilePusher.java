/*
 * Keeps one lazily created instance that gives a fixed RTMP URL and local file path to native
 * code. init hands them over through nativeInit, and after that start and stop only signal the
 * native pusher. The int results of the native calls are dropped.
 */
package com.cydavex.eilpublisher.media;

public class MediaFilePusher {
	private final String TAG = "MediaFilePusher";
	private String mFilePath = "/sdcard/test.h264";
	private int mFrameRate = 20;
	private String mRtmpUrl = "rtmp://push.example/live/stream";
	private static MediaFilePusher instance = null;
	public static MediaFilePusher getInstance() {
		if (instance == null) {
			instance = new MediaFilePusher();
		}
		return instance;
	}
	public void init(){
		nativeInit(mRtmpUrl, mFilePath);
	}
	public void start()
	{
		nativeStart();
	}
	public void stop(){
		nativeStop();
	}
	private static native int nativeInit(String rtmpUrl, String filePath);
	private static native int nativeStart();
	private static native int nativeStop();
}
