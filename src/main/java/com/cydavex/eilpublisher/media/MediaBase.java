/*
 * Holds MediaEncoderBase, the contract an encoder meets: configure from video and audio settings,
 * run, exchange BufferUnits and request sync frames.
 */
package com.cydavex.eilpublisher.media;

public class MediaBase {
	public static interface MediaEncoderBase {
		boolean init(int width, int height, int frameRate, int bitrate, int sampleRate, int channelCount);
		boolean start();
		boolean stop();
		int setInput(BufferUnit bufferUnit);
		int getOutput(BufferUnit bufUnit);
		public void requestSyncFrame();
	}
	

}
