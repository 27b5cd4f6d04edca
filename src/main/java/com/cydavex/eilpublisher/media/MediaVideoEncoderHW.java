/*
 * Wraps an Android MediaCodec H.264 encoder: raw frames go in through setInput, and encoded output
 * is polled through getOutput. Each output buffer is repacked into a byte layout with a 5-byte
 * header and handed to the MediaRtmpPublisher singleton. The codec config becomes a one-time
 * SPS/PPS record, and each frame becomes a length-prefixed payload with a key-frame marker and a
 * timestamp delta. The calls must run in order: the constructor (which calls init), then start,
 * then repeated non-blocking setInput/getOutput calls, then stop. After stop, init must run again
 * before the next start. mRequestSyncFrame passes a key-frame request to the next setInput, and
 * m_bKeyFrame carries parseAvcRawData's verdict back to getOutput.
 */
package com.cydavex.eilpublisher.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class MediaVideoEncoderHW implements MediaBase.MediaEncoderBase{
    private final String LOG_TAG = "MediaVideoEncoderHW";
    
    private int mWidth = 1280;
    private int mHeight = 720;
    private int mBitrate = 1000*1000; // 1M
    private int mFrameRate = 20; 
    private static final String MIME_TYPE = "video/avc";  
    private static final int IFRAME_INTERVAL = 3; // 3 seconds between I-frames  
    
    private ByteBuffer[] mInputBuffers = null;
    private ByteBuffer[] mOutputBuffers = null;
    private MediaCodec mVideoEncoder = null; 
    private MediaFormat mOutputFormat = null;    
    private byte[] mSpsPpsHeadData = null;
    private byte[] mAvcConfigData = null; 
    private int mAvcConfigDataLen = 0;  
    private byte[] mAvcRawData = null; 
    private int mAvcRawDataLen = 0;     
    /**
     * Presentation time in ms of the previous encoded frame, used to compute per-frame deltas; -1
     * until the first frame arrives and again after stop.
     */
    private long mLastTimeStampMs = -1;
    
    /**
     * Set by parseAvcRawData from the first NAL type of the latest frame and read by getOutput
     * right after, to mark the frame sent to the publisher.
     */
    private boolean m_bKeyFrame = false;
    private int mCurrentAPIVersion = Build.VERSION.SDK_INT;
    
	private static final int  kVideoControlRateConstant   = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
	/**
	 * Zero makes dequeueInputBuffer and dequeueOutputBuffer return at once instead of waiting, so
	 * both setInput and getOutput may report -1 and must be retried by the caller.
	 */
	private static final int  kCodecBufferDequeueTimeout  = 0; // microseconds
	MediaCodecInfo mCodecInfo = null; 
	
	/**
	 * 1 means a key frame is pending; set by requestSyncFrame or the frame counter and cleared
	 * once setInput passes it to the codec.
	 */
	private int mRequestSyncFrame = 0;
	/**
	 * Counts setInput calls, including ones that find no free input buffer, and wraps to 0 each
	 * time it triggers a key-frame request; stop does not reset it.
	 */
	private int keyFrameDuration = 0; 
	
	private RandomAccessFile file_test = null;

	/**
	 * Constructor.
	 * @param width
	 *            Video width
	 * @param height
	 *            Video height
	 * @param colorFormat
	 *            Color format
	 * @param bitrate
	 *            Video bitrate
	 * @param frameRate
	 *            The number of frame rate per second.
	 * @param cpuNum
	 *            Not used by the hardware encoder.
	 */
	public MediaVideoEncoderHW(int width, int height, int colorFormat, int bitrate, int frameRate, int cpuNum)
	{
	  init(width, height, colorFormat, bitrate, frameRate, cpuNum);
	}
	

	@Override
	public boolean init( int width // video width  
            , int height // video height  
            , int colorFormat  
            , int bitrate // video bps  
            , int frameRate  
            , int cpuNum) 
	{
		mWidth = width;
		mHeight = height;
		mBitrate = bitrate;
		mFrameRate = frameRate;	
		// The tag buffers are made here, as stop() drops them and a restart comes through init.
		mAvcConfigData = new byte[256];
		mAvcRawData = new byte[1024*1024];
		
		try {
			// Only an IOException from creating the codec makes init report false; a configure
			// failure throws an unchecked exception instead.
			init( width, height, colorFormat );
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	    
		return true;
		
	}
	
	/**
	 * Creates the encoder and configures it with the stored size, bitrate and frame rate, but does
	 * not start it; start must follow.
	 */
	private void init(int width, int height, int inputColorFormat) throws IOException {
			
		Log.i(LOG_TAG,"[init]: Enter init");
	    // H.264 Advanced Video
		mVideoEncoder = MediaCodec.createEncoderByType( MIME_TYPE );
	    
	    MediaFormat mediaFormat = 
	    		MediaFormat.createVideoFormat( MIME_TYPE, mWidth, mHeight );
	    
	    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
	    mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, kVideoControlRateConstant); //bit_rate_mode
	    mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
	    mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, inputColorFormat );
	    mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL); 	//iframe interval
	    // Stride equals width and slice height equals height, so input frames must be tightly
	    // packed planes with no row padding.
	    mediaFormat.setInteger(MediaFormat.KEY_STRIDE, mWidth);
	    mediaFormat.setInteger(MediaFormat.KEY_SLICE_HEIGHT, mHeight);

		// A 4:2:0 frame uses 12 bits per pixel: for 1280x720 this is 1280*720*3/2 = 1,382,400
		// bytes, the largest input setInput may queue.
		int requiredLength = mWidth*mHeight*3/2;    
		mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, requiredLength);

	    // A null surface means frames are fed as byte buffers through setInput rather than through
	    // an input surface.
	    mVideoEncoder.configure(mediaFormat /*format*/, 
	    						null, 	/*[Surface]surface*/
	    						null,	/*[MediaCrypto]crypto*/
	    						MediaCodec.CONFIGURE_FLAG_ENCODE /*encode*/);

	}

	@Override
	public boolean start() {

		Log.i(LOG_TAG,"[start]: Enter start");
		mVideoEncoder.start();
		
		// The buffer arrays are indexed by the values the dequeue calls return, so they can only
		// be fetched after the codec has started.
		mInputBuffers = mVideoEncoder.getInputBuffers();
		mOutputBuffers = mVideoEncoder.getOutputBuffers();
		Log.i(LOG_TAG,"[start]: start video encoder OK");
		
		return true;

	}
	
	@Override 
	public boolean stop() {

		Log.i(LOG_TAG, "[stop] Enter stop");

		// Releases the codec and drops the tag buffers, so any later setInput returns -1 and a
		// restart needs init, which rebuilds both.
		mVideoEncoder.stop();
		mVideoEncoder.release();
		mInputBuffers = null;
		mOutputBuffers = null;
		mVideoEncoder = null; 
		mOutputFormat = null;    
		mSpsPpsHeadData = null;
		mAvcConfigData = null; 
		mAvcConfigDataLen = 0;  
		mAvcRawData = null;
		mAvcRawDataLen = 0;     
		mLastTimeStampMs = -1;
		m_bKeyFrame = false;

		mCodecInfo = null; 	
		
		return true; 
	
	}
	
	
	@Override
    public int setInput( BufferUnit bufUnit) { 
		
		Log.i(LOG_TAG,"[setInput]: Enter setInput()\n");
		
		// Requests a key frame every IFRAME_INTERVAL*mFrameRate calls; with the defaults, 3*20 =
		// 60 calls, which matches the 3-second I-frame interval only if one frame arrives per call
		// at the set rate.
		keyFrameDuration++;
		if( keyFrameDuration == IFRAME_INTERVAL*mFrameRate )
		{
			mRequestSyncFrame = 1;
			keyFrameDuration = 0;
		}
		
		if( null == mVideoEncoder ) { 
			Log.e(LOG_TAG,"[setInput]: Enter setInput()\n");
			return -1;
		}
		
		// Sending the request before the frame is queued lets the codec apply it to this frame or
		// one soon after.
		if( 1 == mRequestSyncFrame )
		{
			Log.e(LOG_TAG,"[setInput] requestSyncFrame ");
			Bundle params = new Bundle();    
			params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);    
			if( null != mVideoEncoder )
				mVideoEncoder.setParameters(params);   
			mRequestSyncFrame = 0;			
		}

		int inputBufferIndex = -1; 
		if( null != mVideoEncoder )
		{
			inputBufferIndex = mVideoEncoder.dequeueInputBuffer( kCodecBufferDequeueTimeout ); //us
		}

		// A negative index means no input buffer is free right now; the frame is not queued and
		// the caller gets -1.
		if ( inputBufferIndex >= 0 ) { 
			
			Log.d(LOG_TAG,"[setInput] dequeueInputBuffer return inputBufferIndex = " + inputBufferIndex);			
			
			ByteBuffer inputBuffer = mInputBuffers[inputBufferIndex]; 
	        inputBuffer.clear();
	        // The frame must fit the codec's input buffer capacity, or put throws a
	        // BufferOverflowException.
	        inputBuffer.put( bufUnit.getData(), 0, bufUnit.getLength() );   
	        Log.d(LOG_TAG,"[setInput]: get video raw sample pts = "+bufUnit.getPts() 
	        				+ " inputBuffer position = " + inputBuffer.position() 
	        				+ " capacity = " + inputBuffer.capacity() );
	        
	        if( null != mVideoEncoder ){
	        	// Input pts is in milliseconds and is scaled to the microseconds MediaCodec
	        	// expects; 40 ms becomes 40000 us.
	        	mVideoEncoder.queueInputBuffer( inputBufferIndex, 
		        								0, 
		        								bufUnit.getLength(), 
		        								bufUnit.getPts()*1000L, 
		        								0 );
	        } 
         
	       return bufUnit.getLength(); 
	        
		} else { 
			Log.d(LOG_TAG,"[setInput] MediaCodec.dequeueInputBuffer inputBufferIndex ="+inputBufferIndex ); 
			return -1;
		}
		
    
    }
	
	/**
	 * Drains at most one codec event per call: returns the encoded size for a frame, 0 for codec
	 * config or a format change, -1 when nothing is ready or the buffer array was refreshed, and
	 * throws on any other negative index.
	 */
	@Override 
	public int getOutput( BufferUnit bufUnit) {

		Log.i(LOG_TAG, "[getOutput]: Enter getOutput()" 
									+ " mCurrentAPIVersion = " + mCurrentAPIVersion );	    
	    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	    int outputBufferIndex = -1;    
	    if( null != mVideoEncoder )
	    {
		    outputBufferIndex = 
		    		mVideoEncoder.dequeueOutputBuffer( bufferInfo, kCodecBufferDequeueTimeout);
	    }

	    if (outputBufferIndex >= 0) {
	        // outputBuffer is ready to be processed or rendered.
	    	
	    	Log.d(LOG_TAG, "[getOutput]: MediaCodec.dequeueOutputBuffer() OK" 
	    						+ " offset =" + bufferInfo.offset
	    						+ " size = " + bufferInfo.size  
	    						+ " pts =" + bufferInfo.presentationTimeUs/1000);	    	

	    	// Position and limit bound the buffer to the valid bytes the codec reported, so the
	    	// following get calls read only this frame's data.
	    	ByteBuffer outputBuffer = mOutputBuffers[outputBufferIndex];
	      	outputBuffer.position(bufferInfo.offset);
	      	outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				
	      	// The flags are compared with ==, so this branch runs only when CODEC_CONFIG is the
	      	// sole flag set.
	      	if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
	    		Log.v(LOG_TAG, "[getOutput]: bufferInfo.flags: MediaCodec.BUFFER_FLAG_CODEC_CONFIG");  
	    		
	    		// The codec config is copied into a new array sized to the reported data, which
	    		// parseConfigData then splits into SPS and PPS.
	    		mSpsPpsHeadData = new byte[bufferInfo.size];
	    		outputBuffer.get( mSpsPpsHeadData, 0, bufferInfo.size );
    			outputBuffer.position( bufferInfo.offset );
    			outputBuffer.clear();  
    			outputBuffer.get( mSpsPpsHeadData, bufferInfo.offset, bufferInfo.size );
	    		
	    		parseConfigData( mSpsPpsHeadData, bufferInfo.size );
	    		
	    		// The config record is built into mAvcConfigData by the parse above and must reach
	    		// the publisher before any frame that depends on it.
	    		MediaRtmpPublisher.getInstance()
	    							.addVideoConfigData( mAvcConfigData, mAvcConfigDataLen, 0, 9);
	    		
	    		// Every dequeued output buffer must be released, or the codec runs out of output
	    		// buffers and stops producing output.
	    		if (null != mVideoEncoder )
	    			mVideoEncoder.releaseOutputBuffer(outputBufferIndex, false);
	    		
	    		return 0; // avc config data 
	    	}
	    	else
	    	{
	    		
	    		Log.v(LOG_TAG, "[getOutput]: get an encoded video data");  
	    			
	    			// The caller's data array must hold at least bufferInfo.size bytes, or get
	    			// throws; the same array is then parsed into mAvcRawData.
	    			byte[] outData = bufUnit.getData(); 	
	    			outputBuffer.get( outData, 0, bufferInfo.size );
	    			outputBuffer.position( bufferInfo.offset );
	    			outputBuffer.clear();  
	    			
	    			bufUnit.setLength(bufferInfo.size);
	    			bufUnit.setPts(bufferInfo.presentationTimeUs/1000);
	    			bufUnit.setFlags(bufferInfo.flags);
	    			
	    			long timeStampMs =0;
	    			// -1 means no frame seen yet, and the first frame gets a delta of 0.
	    			// Example: pts 1000 then 1050 gives a delta of 50.
	    			if( -1 == mLastTimeStampMs )
	    			{
	    				timeStampMs = 0;
	    				mLastTimeStampMs = bufferInfo.presentationTimeUs/1000;
	    			}
	    			else
	    			{
	    				timeStampMs = bufferInfo.presentationTimeUs/1000 - mLastTimeStampMs;
	    				mLastTimeStampMs = bufferInfo.presentationTimeUs/1000;
	    			}
	    			
	    			// Must run before the key-frame check below, because it sets m_bKeyFrame for
	    			// this frame.
	    			parseAvcRawData( outData, bufferInfo.size );
	    			
				    int isKeyFrame = 0;
				    if( m_bKeyFrame )
				    {
				    	isKeyFrame = 1;
				    }
				    
				    long absTimeStampMs = bufferInfo.presentationTimeUs/1000;
				    Log.i( LOG_TAG, "sent " + bufferInfo.size 
						    		+ " bytes to muxer"
						    		+ ", ts=" + (absTimeStampMs) 
						    		+ " delta time is= " + timeStampMs);
				    
				    // The publisher receives both the delta since the previous frame and the
				    // absolute ms time, plus 1 for key frames and 0 otherwise.
				    MediaRtmpPublisher.getInstance().addVideoRawData(	mAvcRawData, 
				    												mAvcRawDataLen, 
				    												timeStampMs, 
				    												9, 
				    												absTimeStampMs, 
				    												isKeyFrame);
				    
				    if (null != mVideoEncoder )
				    {
				    	mVideoEncoder.releaseOutputBuffer(outputBufferIndex, false);
				    }  
				    
				    return bufferInfo.size;
				}
	    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
	    	Log.d(LOG_TAG, "[getOutput]: MediaCodec.dequeueOutputBuffer() INFO_OUTPUT_BUFFERS_CHANGED\n");
	    	// Later indexes refer to the new array, so it must be refetched before the next buffer
	    	// is read.
	    	if( null != mVideoEncoder )
	    		mOutputBuffers = mVideoEncoder.getOutputBuffers();  
	    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
	    	Log.d(LOG_TAG, "[getOutput] MediaCodec.dequeueOutputBuffer() INFO_OUTPUT_FORMAT_CHANGED New format"
	    						+ mVideoEncoder.getOutputFormat());
	    	if( null != mVideoEncoder )
	    		mOutputFormat = mVideoEncoder.getOutputFormat();
	    	return 0;
	    } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
	    	Log.d(LOG_TAG, "[getOutput] MediaCodec.dequeueOutputBuffer() INFO_TRY_AGAIN_LATER\n");
	    }
	    else
	    {
	    	Log.d(LOG_TAG, "[getOutput] MediaCodec.dequeueOutputBuffer() ret = " + outputBufferIndex);
	    	// Any negative index other than the three known info codes is treated as a codec
	    	// error.
	    	throw new IllegalStateException(   "[getOutput] MediaCodec.dequeueOutputBuffer has encountered an error!");
	    }

	
		return -1;
	
	}
	
	
	/**
	 * Only sets a flag; the codec sees the request at the next setInput call that finds the
	 * encoder alive.
	 */
	@Override
	public void requestSyncFrame()
	{
		mRequestSyncFrame = 1;
	}
	
	/**
	 * Splits Annex B config bytes into SPS and PPS and builds a record in mAvcConfigData with its
	 * length in mAvcConfigDataLen. The input must hold an SPS then a PPS, each after a 4-byte
	 * start code. Each must fit the 64-byte scratch arrays, and the record must fit the 256-byte
	 * buffer.
	 */
	private void parseConfigData(byte[] configData, int configDataLen)
	{
		if ( null != configData && configDataLen > 0 )
	    {
	    	int iPos = 0;
	    	int iEnd = configDataLen;
	    	byte[] spsData = new byte[64];
	    	byte[] ppsData = new byte[64];
	    	
	    	short spsDataLen = 0;
	    	short ppsDataLen = 0;
	    	int iSpsStart = 0;
	    	int iSpsEnd = 0;
	    	int iPpsStart = 0;
	    	int iPpsEnd = iEnd; 	
	    	
	    	int iPrefixSize = 0;
	    	
	    	// Only 4-byte start codes are recognised. The SPS runs from just after its start code
	    	// up to the PPS start code, and the PPS runs to the end of the data.
	    	while( iPos < iEnd )
			{
				if (  configData[iPos] == 0 
						&& configData[iPos+1] == 0 
						&& configData[iPos+2] == 0 
						&& configData[iPos+3] == 1  ) 
				{
					iPos += 4;
					iPrefixSize = 4;
					
					int iType = (configData[iPos]) & 0x1f;
					if( iType == 7  ) // SPS
					{
						iSpsStart = iPos;
					}
					else if( iType == 8 ) // PPS
					{
						// Example: for 00 00 00 01, a 10-byte SPS, 00 00 00 01 and a 4-byte PPS
						// (22 bytes in total), the PPS prefix starts at 14. So iSpsEnd = 14,
						// iPpsStart = 18, iPpsEnd = 22, and the lengths are 10 and 4.
						iSpsEnd = iPos - iPrefixSize;
						iPpsStart = iPos;
					}
					
					continue;
				}
				
				iPos++;
			}// while	
	    	
	    	System.arraycopy(configData,iSpsStart,spsData,0,iSpsEnd-iSpsStart); 
	    	spsDataLen = (short) (iSpsEnd-iSpsStart); 
	    	
	    	System.arraycopy(configData,iPpsStart,ppsData,0,iPpsEnd-iPpsStart);
	    	ppsDataLen = (short) (iPpsEnd-iPpsStart); 
	    	
	    	// Bytes 0 to 4 form the 5-byte header shared with the frame layout, with 0 in byte 1
	    	// where frames carry 1.
	    	mAvcConfigData[0] = 0x17;
	        mAvcConfigData[1] = 0x00;
	        mAvcConfigData[2] = 0x00;
	        mAvcConfigData[3] = 0x00;
	        mAvcConfigData[4] = 0x00;
	        mAvcConfigData[5] = 0x01;
	        // Bytes 1 to 3 of the SPS, the three bytes after its NAL header byte, are copied into
	        // the record header.
	        mAvcConfigData[6] = spsData[1];
	        mAvcConfigData[7] = spsData[2];
	        mAvcConfigData[8] = spsData[3];
	        mAvcConfigData[9] = (byte) 0xFF;   	        
	        mAvcConfigData[10] = (byte) 0xE1;          
	        mAvcConfigData[11] = (byte)((spsDataLen >> 8) & 0xFF); 
	        mAvcConfigData[12] = (byte)(spsDataLen & 0xFF); 
	        System.arraycopy(spsData,0,mAvcConfigData,13,spsDataLen); 
	        mAvcConfigData[13+spsDataLen] = 0x01;
	        mAvcConfigData[14+spsDataLen] = (byte)((ppsDataLen >> 8) & 0xFF);
	        mAvcConfigData[15+spsDataLen] = (byte)(ppsDataLen & 0xFF);
	        
	        System.arraycopy(ppsData,0,mAvcConfigData,16+spsDataLen,ppsDataLen);	        
	        // Equals 16 + SPS length + PPS length, one past the last PPS byte; with a 10-byte SPS
	        // and a 4-byte PPS this is 30.
	        mAvcConfigDataLen = 11 + spsDataLen + ppsDataLen + 5;

	    }
	}	
	
	/**
	 * Repacks one encoded frame into mAvcRawData as a 5-byte header, a 4-byte big-endian length
	 * and the payload without its leading start code, and sets m_bKeyFrame. Only the first start
	 * code of the buffer is examined or removed.
	 */
	private void parseAvcRawData(byte[] avcRawData, int avcRawDataLen)
	{
		if ( null != avcRawData && avcRawDataLen > 0 ) 
	    {
	    	int iPos = 0;
	    	int iPrefixSize = 0;
	   	
				byte keybyte = 0; 
				// The 3-byte start code is tested first; a 4-byte code fails that test because its
				// third byte is 0, so it falls to the second test. If neither matches, nothing is
				// stripped and the type is read from byte 0.
				if (  avcRawData[iPos] == 0 
						&& avcRawData[iPos+1] == 0 
						&& avcRawData[iPos+2] == 0x01 ) 
				{
					iPos += 3;
					iPrefixSize = 3;
				}
				else if( avcRawData[iPos] == 0 
						&& avcRawData[iPos+1] == 0 
						&& avcRawData[iPos+2] == 0 
						&& avcRawData[iPos+3] == 1  ) 
				{
					iPos += 4;
					iPrefixSize = 4;
				}
					
				// The low five bits of the NAL header give its type, and type 5 is the only one
				// marked as a key frame.
				int iType = (avcRawData[iPos]) & 0x1f;
				if ( iType == 5 )
				{
					m_bKeyFrame = true;
					keybyte = 0x17;
				}
				else
				{
					m_bKeyFrame = false; 
					keybyte = 0x27;
				}
								
		     	// The first byte is 0x17 for key frames and 0x27 for others, matching the config
		     	// record's first byte for key frames.
		     	mAvcRawData[0] = keybyte;
		        mAvcRawData[1] = 0x01;
		        mAvcRawData[2] = 0x00;
		        mAvcRawData[3] = 0x00;
		        mAvcRawData[4] = 0x00;
		        // Example: a 5000-byte frame with a 4-byte start code gives 4996, stored as 00 00
		        // 13 84.
		        int iDataSize = avcRawDataLen - iPrefixSize; 
		        mAvcRawData[5] = (byte)((iDataSize >> 24) & 0xFF); 
		        mAvcRawData[6] = (byte)((iDataSize >> 16) & 0xFF); 
		        mAvcRawData[7] = (byte)((iDataSize >> 8) & 0xFF); 
		        mAvcRawData[8] = (byte)(iDataSize & 0xFF); 
		        
			    // NALU payload without start code, after the 4-byte length
		        System.arraycopy(avcRawData,iPos,mAvcRawData,9,avcRawDataLen-iPrefixSize);  
		        // Header (5), length field (4) and payload: for the 5000-byte example this is 4996
		        // + 9 = 5005, which must stay within the 1 MiB buffer.
		        mAvcRawDataLen = avcRawDataLen - iPrefixSize + 4 + 5;
	    }
	
	}


}
