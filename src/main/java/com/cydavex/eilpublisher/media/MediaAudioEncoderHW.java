/*
 * Wraps an Android MediaCodec AAC encoder: PCM arrives as BufferUnits, and encoded output goes
 * straight to the MediaRtmpPublisher singleton with a two-byte prefix. The constructor creates and
 * configures the codec. start() must run next, because it fetches the buffer arrays that setInput
 * and getOutput index into. stop() releases the codec, so an instance cannot be started again.
 * getOutput keeps the previous frame time in mLastTimeStampMs so it can send a per-frame delta
 * along with each absolute time.
 */
package com.cydavex.eilpublisher.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaAudioEncoderHW{
	private MediaCodec mAudioEncoder = null;
	private MediaFormat mOutputFormat = null;
	private int mSampleRate = 22050;
	private int mChannel = AudioFormat.CHANNEL_IN_MONO;
	private int mFormat = AudioFormat.ENCODING_PCM_16BIT;
	private int mBitrate = 128*1024;
	private int mProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
	private int mMaxInputSize = 1000;
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;
	private byte []mAacHeader = null;
	private byte []mAacFrameData = null;
    private long mLastTimeStampMs = 0;
	
	/**
	 * A failure to create the codec is only printed, which leaves mAudioEncoder null for later
	 * calls.
	 */
	public MediaAudioEncoderHW(){
		try {
			init();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    /**
     * Sample rate, bit rate (128*1024 = 131072 bps), profile and max input size all come from the
     * field defaults.
     */
    private void init() throws IOException {
    	mAudioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
    	MediaFormat encFmt = new MediaFormat();
    	encFmt.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
    	encFmt.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
    	encFmt.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
    	encFmt.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
    	encFmt.setInteger(MediaFormat.KEY_AAC_PROFILE, mProfile);
    	encFmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mMaxInputSize);
    	mAudioEncoder.configure(encFmt,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
    }
    public void start() {
    	mAudioEncoder.start();
		mInputBuffers = mAudioEncoder.getInputBuffers();
		mOutputBuffers = mAudioEncoder.getOutputBuffers();
    }
    
    public void stop() {
    	mAudioEncoder.stop();
    	mAudioEncoder.release();
    }
    
    public int setInput(BufferUnit bufferUnit) {
		// Waits up to 1000 microseconds for a free input buffer; -1 means the unit was not
		// consumed and can be offered again.
		int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(1000);
		if(inputBufferIndex >= 0) {
			ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex];
			// clear() rewinds the buffer so the data starts at offset 0, matching the offset given
			// to queueInputBuffer; a unit larger than the buffer makes put throw
			// BufferOverflowException.
			inputBuffer.clear();
			inputBuffer.put(bufferUnit.getData(),0,bufferUnit.getLength());
			// The unit's pts is in milliseconds and the codec takes microseconds, so 40 becomes
			// 40000.
			mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, bufferUnit.getLength(), bufferUnit.getPts() * 1000L, 0);
			return bufferUnit.getLength();
		}
		return -1;
    }
    
    /**
     * Returns the frame size, 0 for config data or a format change, or -1 when there is no output.
     * The config (mAacHeader) and each frame (mAacFrameData) go to MediaRtmpPublisher.
     */
    public int getOutput(BufferUnit bufUnit) {
    	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		int outputBufferIndex =  mAudioEncoder.dequeueOutputBuffer(bufferInfo, 1000);
		if(outputBufferIndex >= 0) {
			ByteBuffer outputBuffer = mOutputBuffers[outputBufferIndex];
			outputBuffer.position(bufferInfo.offset);
			byte keybyte = 0;
		
			// Picks the first prefix byte by sample rate; any rate other than these three leaves
			// it 0.
			switch(mSampleRate) {
			case 11025:
				keybyte = (byte) 0xA7;
				break;
			case 22050:
				keybyte = (byte) 0xAB;
				break;
			case 44100:
				keybyte = (byte) 0xAF;
				break;
			}	
			// Config output is sent as keybyte, 0, then the config bytes, with timestamp 0 and
			// type 8; 2 config bytes give a 4-byte header.
			if(bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
				mAacHeader = new byte[2+bufferInfo.size];
				mAacHeader[0] = keybyte;
				mAacHeader[1] = 0;
				outputBuffer.get(mAacHeader,2,bufferInfo.size);
				outputBuffer.position(bufferInfo.offset);
				MediaRtmpPublisher.getInstance().addAudioConfigData(mAacHeader, mAacHeader.length, 0, 8);
				mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
				return 0;
			} else {
				long timeStampMs = 0;
				// The first frame gets delta 0 and becomes the base; each later frame gets the gap
				// from the previous one, so 1000000 us then 1023000 us give 0 ms then 23 ms.
				if(mLastTimeStampMs == 0){
					timeStampMs = 0;
					mLastTimeStampMs = bufferInfo.presentationTimeUs / 1000;
				} else {
					timeStampMs = bufferInfo.presentationTimeUs / 1000 -mLastTimeStampMs;  
					mLastTimeStampMs = bufferInfo.presentationTimeUs / 1000;
				}
				long absTimeStampMs = bufferInfo.presentationTimeUs / 1000;
				// One 2048-byte array is made on first use and reused, so each call overwrites the
				// previous frame's bytes.
				if(mAacFrameData == null)
					mAacFrameData = new byte[2048];
				mAacFrameData[0] = keybyte;
				mAacFrameData[1] = 1;	// 1:帧数据	0:aac配置
				outputBuffer.get(mAacFrameData,2,bufferInfo.size);
				outputBuffer.position(bufferInfo.offset);
				MediaRtmpPublisher.getInstance().addAudioRawData(mAacFrameData, 2 + bufferInfo.size, timeStampMs, 8, absTimeStampMs, 0);
				mAudioEncoder.releaseOutputBuffer(outputBufferIndex, false);
				return bufferInfo.size;
			}
		} else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
			// Re-fetched so that later indices map into the new array; no data comes back on this
			// call.
			mOutputBuffers = mAudioEncoder.getOutputBuffers();
			return -1;
		} else if(outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
			mOutputFormat = mAudioEncoder.getOutputFormat();
			return 0;
		} else if(outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER){
			return -1;  
		} else {
			throw new IllegalStateException("[getOutput] MediaCodec.dequeueOutputBuffer has encountered an error!");
		}
    }
}
