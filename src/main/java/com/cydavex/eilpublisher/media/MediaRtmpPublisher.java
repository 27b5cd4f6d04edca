/*
 * Publishes encoded audio and video over RTMP through native code, using one lazily created
 * instance whose flags, config and listener are static. init stores the config and listener, and
 * connect passes the URL and stream settings to nativeInit. Encoders then send config data, and
 * once both audio and video config are accepted, nativeStart runs and PUSH_EVT_PUSH_BEGIN is
 * reported. Raw frames go to native code, but before start a packet count decides when to stop
 * capture and report an encoder failure. disconnect clears the flags, so a new config pair starts
 * publishing again.
 */
package com.cydavex.eilpublisher.media;

import android.util.Log;

import com.cydavex.eilpublisher.interfaces.LiveEventInterface;
import com.cydavex.eilpublisher.liveConstants.LiveConstants;

public class MediaRtmpPublisher {
	// publish rtmp stream
    private static final String TAG = "MediaRtmpPublisher";

    /**
     * Each flag is set only when native code accepts that stream's config; the two together gate
     * nativeStart, and disconnect clears all three.
     */
    private static boolean mbAudioAdded = false;
    private static boolean mbVideoAdded = false;
    private static boolean mPublisherStarted = false;
    private static MediaRtmpPublisher mInstance = null;

    /**
     * A single count shared by audio and video packets that arrive before start, so 60 video plus
     * 41 audio packets make 101 and trip the failure path.
     */
    private int mWaitPacketCount = 0;
    
    private static LiveEventInterface mStateInterface;

    /**
     * Static so the static messageCallback and disconnect can reach the listener; init must run
     * before either connect, because both read mConfig without a check.
     */
    private static LivePushConfig mConfig;
    public static MediaRtmpPublisher getInstance() {  
        if (mInstance == null) {  
        	mInstance = new MediaRtmpPublisher();
        }  
        return mInstance;  
	}
    /**
     * Drops only the reference; static flags, config and listener carry over into the next
     * instance.
     */
    public static void DestroyInstance()
    {
    	mInstance = null;
    }
    
    private MediaRtmpPublisher()
    {
    	
    }

    public void init (LivePushConfig config)
    {
    	mConfig = config;
    	mStateInterface = mConfig.mEventInterface;
    	
    }
        
    /**
     * Returns -1 when no URL is stored. A nonzero nativeInit gives PUSH_ERR_NET_CONNECT_FAIL when
     * a listener is registered. Success tells the listener PUSH_EVT_CONNECT_SUCC and also returns
     * it.
     */
    public int connect()
    {   	
    	if(mConfig.mRtmpUrl == null)
    	{
    		return -1;
    	}
    	if (0 != nativeInit(mConfig.mRtmpUrl, 
    			mConfig.mVideoFPS,
    			mConfig.mWidth,
    			mConfig.mHeight,
    			mConfig.mVideoBitrate, 
    			mConfig.mAudioSample, 
    			mConfig.mAudioChannels))
        {
            Log.e(TAG, "[init] failed to init rtmp publisher");
            if(mStateInterface != null)
            	return LiveConstants.PUSH_ERR_NET_CONNECT_FAIL;
        }
        if(mStateInterface != null)
        	mStateInterface.onStateChanged(LiveConstants.PUSH_EVT_CONNECT_SUCC);
        return LiveConstants.PUSH_EVT_CONNECT_SUCC;
    }
    
    /**
     * Same steps as connect(), except that a non-null rtmpUrl replaces the stored one for later
     * calls; -1 comes back only when both are null.
     */
    public int connect(String rtmpUrl)
    {   	
    	if(mConfig.mRtmpUrl == null &&
    			rtmpUrl == null)
    	{
    		return -1;
    	}
    	// keep the configured url when no new one is given
    	if(rtmpUrl != null)
    		mConfig.mRtmpUrl = rtmpUrl;
    	if (0 != nativeInit(mConfig.mRtmpUrl, 
    			mConfig.mVideoFPS,
    			mConfig.mWidth,
    			mConfig.mHeight,
    			mConfig.mVideoBitrate, 
    			mConfig.mAudioSample, 
    			mConfig.mAudioChannels))
    	{
    		Log.e(TAG, "[init] failed to init rtmp publisher");
    		if(mStateInterface != null)
    			return LiveConstants.PUSH_ERR_NET_CONNECT_FAIL;
    	}
    	if(mStateInterface != null)
    		mStateInterface.onStateChanged(LiveConstants.PUSH_EVT_CONNECT_SUCC);
    	return LiveConstants.PUSH_EVT_CONNECT_SUCC;
    }
    
    public int getUploadRate() {			//当前RTMP推流网速
		return nativeGetUploadRate();
	}
    public int getVQueueUsedCount()			//RTMP发送之前缓存中剩余视频帧的个数
    {
		return nativeGetVQueueUsedCount();
    }
    public int getAQueueUsedCount()			//RTMP发送之前缓存中剩余音频帧的个数
    {
		return nativeGetAQueueUsedCount();
    }
    /**
     * Id 1 calls requestSyncFrame on the video capture. PUSH_ERR_NET_DISCONNECT stops both
     * captures, then the native publisher, then notifies the listener. Any other id is only
     * logged.
     */
    public static void messageCallback(int messageId) {
        final String msgTag = "messageCallback";
        Log.e(msgTag,"[messageCallback] " + msgTag + " messageId = " + messageId);
        switch (messageId)
        {
        case 1: // key frame requested
        	Log.e(msgTag,"[messageCallback] " + msgTag + " requestSyncFrame ");
        	MediaVideoCapture.getInstance().requestSyncFrame();
        	break;

        case LiveConstants.PUSH_ERR_NET_DISCONNECT: // rtmp server disconnected
        	Log.e(msgTag,"[messageCallback] " + msgTag + " rtmp disconnect ");
        	MediaVideoCapture.getInstance().stop();
        	MediaAudioCapture.getInstance().stop();
        	disconnect();

    		if(mStateInterface != null){
    			mStateInterface.onStateChanged(LiveConstants.PUSH_ERR_NET_DISCONNECT);
    		}
    		break;

        default: break;
        }
    }

    /**
     * Only logs; the pre-start failure paths call it after stopping one capture.
     */
    private static void Release() {
    	Log.i(TAG, "[Release]  release rtmp publisher start");
    	return ;
    }
    /**
     * Acts only once publishing has started, so a repeat call does nothing; the flags clear even
     * when nativeStop fails, and 0 is always returned.
     */
    public static  int disconnect() {
        if (mPublisherStarted) {
            Log.e(TAG, "[Release]  release rtmp publisher");
            if (0 != nativeStop())
            {
                Log.e(TAG, "[Release] failed to release rtmp publisher");
            }
            mbAudioAdded = false;
            mbVideoAdded = false;
            mPublisherStarted = false;
        }
        return 0;
    }
	
    /**
     * A rejected config only logs and leaves mbVideoAdded unchanged. The start check runs on every
     * call, so whichever config call succeeds second triggers nativeStart. If that fails,
     * mPublisherStarted stays false and raw packets keep counting.
     */
    public void addVideoConfigData(byte[] avcCodecHeader,
			int avcCodecHeaderLen, long timeStampMs, int type) {
		if(nativeAddVideoConfigData(avcCodecHeader, avcCodecHeaderLen, timeStampMs, type) != 0)
        {
            Log.e(TAG, "[addVideoConfigData] failed to add video config data");
        }
        else
        {
        	mbVideoAdded = true;
        }
        if (mbAudioAdded && mbVideoAdded)
        {
        	if(nativeStart() == 0) {
        		mPublisherStarted = true;
        		Log.e(TAG, "[addVideoConfigData] messageCallback connect success  ");
        		if(mStateInterface != null)
        			mStateInterface.onStateChanged(LiveConstants.PUSH_EVT_PUSH_BEGIN);
        	}
        }
	}

	/**
	 * Audio counterpart of addVideoConfigData, sharing the same start check.
	 */
	public void addAudioConfigData(byte[] aacCodecHeader,
			int aacCodecHeaderLen, long timeStampMs, int type) {
		if(nativeAddAudioConfigData(aacCodecHeader, aacCodecHeaderLen, timeStampMs, type) != 0)
        {
            Log.e(TAG, "[addAudioConfigData] failed to add audio config data");
        }
        else
        {
        	mbAudioAdded = true;
        }
        if (mbAudioAdded && mbVideoAdded)
        {
        	if(nativeStart() == 0) {
        		mPublisherStarted = true;
        		Log.e(TAG, "[addAudioConfigData] messageCallback connect success  ");
        		if(mStateInterface != null){
        			mStateInterface.onStateChanged(LiveConstants.PUSH_EVT_PUSH_BEGIN);
        		}
        	}
        }
	}

    /**
     * Before start, packets are still forwarded while the shared count is at most 100; each one
     * past that is dropped. Blame then depends on which config arrived. If audio is in, audio
     * capture stops and PUSH_ERR_VIDEO_ENCODE_FAIL is sent; otherwise video capture stops and
     * PUSH_ERR_AUDIO_ENCODE_FAIL is sent.
     */
    public void addVideoRawData(byte[] avcRawData, int avcRawDataLen, long timeStampMs, int type, long absTimeStampMs, int isKeyFrame) {
        // give up after too many packets arrive before both config data are added
    	if(!mPublisherStarted)
    	{
    		mWaitPacketCount ++;
    		if(mWaitPacketCount > 100)
    		{
    			if(mbAudioAdded)
    			{
    				Log.e(TAG, "[addVideoRawData] video encoder start failed");
    		    	MediaAudioCapture.getInstance().stop();
    		    	Release() ;
    		    	if(mStateInterface != null)
    		    		mStateInterface.onStateChanged(LiveConstants.PUSH_ERR_VIDEO_ENCODE_FAIL);
    			}
    			else
    			{
    				Log.e(TAG, "[addVideoRawData] audio encoder start failed");
    		    	MediaVideoCapture.getInstance().stop();
    		    	Release() ;
    		    	if(mStateInterface != null)
    		    		mStateInterface.onStateChanged(LiveConstants.PUSH_ERR_AUDIO_ENCODE_FAIL);
    			}
    	    	return ;
    		}
    	}
    	nativeAddVideoRawData(avcRawData, avcRawDataLen, timeStampMs, type, absTimeStampMs, isKeyFrame);
    	Log.i(TAG, "[addVideoRawData]:   timestampMs = " + timeStampMs +" absTimeStampMs = " + absTimeStampMs  + " length = " + avcRawDataLen);
    }

    /**
     * Same pre-start check, shared counter and blame rules as addVideoRawData.
     */
    public void addAudioRawData(byte[] aacRawData, int aacRawDataLen, long timeStampMs, int type, long absTimeStampMs, int isKeyFrame) {
    	if(!mPublisherStarted)
    	{
    		mWaitPacketCount ++;
    		if(mWaitPacketCount > 100)
    		{
    			if(mbAudioAdded)
    			{
    				Log.e(TAG, "[addAudioRawData] video encoder start failed");
    		    	MediaAudioCapture.getInstance().stop();
    		    	Release() ;
    		    	if(mStateInterface != null)
    		    		mStateInterface.onStateChanged(LiveConstants.PUSH_ERR_VIDEO_ENCODE_FAIL);
    			}
    			else
    			{
    				Log.e(TAG, "[addAudioRawData] audio encoder start failed");
    		    	MediaVideoCapture.getInstance().stop();
    		    	Release() ;
    		    	if(mStateInterface != null)
    		    		mStateInterface.onStateChanged(LiveConstants.PUSH_ERR_AUDIO_ENCODE_FAIL);
    			}
    	    	return ;
    		}
    	}
    	nativeAddAudioRawData(aacRawData, aacRawDataLen, timeStampMs, type, absTimeStampMs, isKeyFrame);
    	Log.i(TAG, "[addAudioRawData]:   timestampMs = " + timeStampMs +" absTimeStampMs = " + absTimeStampMs  + " length = " + aacRawDataLen);
    }
    
    /**
     * Callers treat a 0 result from these as success.
     */
    private static native int nativeInit(String rtmpUrl, int videoFps, int width, int height, int videoBitrate, int audioSample, int audioChannels);
    private static native int nativeAddVideoConfigData(byte[] avcCodecHeader, int avcCodecHeaderLen, long timeStampMs, int type);
    private static native int nativeAddAudioConfigData(byte[] aacCodecHeader, int aacCodecHeaderLen, long timeStampMs, int type);
    private static native int nativeStart();
    private static native int nativeAddVideoRawData(byte[] avcRawData, int avcRawDataLen, long timeStampMs, int type, long absTimeStampMs, int isKeyFrame);
    private static native int nativeAddAudioRawData(byte[] aacRawData, int aacRawDataLen, long timeStampMs, int type, long absTimeStampMs, int isKeyFrame);
    private static native int nativeStop();
    private static native int nativeGetUploadRate();
    private static native int nativeGetVQueueUsedCount();
    private static native int nativeGetAQueueUsedCount();
}
