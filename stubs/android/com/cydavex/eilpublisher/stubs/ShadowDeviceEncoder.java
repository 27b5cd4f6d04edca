/*
 * Shadows MediaCodec for Robolectric. Unlike a real encoder, its output follows the input, and
 * only the format's sample rate and channel count are read, so bitrate and frame size change
 * nothing.
 */
package com.cydavex.eilpublisher.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for a device's hardware encoders (a device is not rebuilt here): a Robolectric shadow of
 * MediaCodec whose first output is flagged BUFFER_FLAG_CODEC_CONFIG and holds the codec config
 * (SPS and PPS behind 4-byte start codes for video/avc, an AudioSpecificConfig for
 * audio/mp4a-latm). Later video outputs hold each input behind a start code and a NAL header, an
 * IDR one for the first frame and after a sync-frame request; later audio outputs hold the input.
 * It encodes nothing. Registered for every test in robolectric.properties.
 */
@Implements(MediaCodec.class)
public class ShadowDeviceEncoder extends ShadowMediaCodec implements ShadowMediaCodec.CodecConfig.Codec {
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xF6, 0x40};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private boolean mVideo;
    private boolean mConfigSent;
    private boolean mSyncFrame = true;
    private MediaFormat mFormat;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        mVideo = name.startsWith("video/");
        if (encoder && nameIsType) {
            addEncoder(name, new CodecConfig(BUFFER_SIZE, BUFFER_SIZE, this));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        mFormat = format;
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs,
                mConfigSent ? flags : flags | MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
    }

    /**
     * Ignores every key but the sync-frame request, whereas a real encoder also applies keys such
     * as a new video bitrate.
     */
    @Implementation
    protected void setParameters(String[] keys, Object[] values) {
        if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) {
            mSyncFrame = true;
        }
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        if (!mConfigSent) {
            mConfigSent = true;
            if (mVideo) {
                out.put(new byte[] {0, 0, 0, 1}).put(SPS).put(new byte[] {0, 0, 0, 1}).put(PPS);
            } else {
                int rate = 0;
                while (SAMPLE_RATES[rate] != mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                    rate++;
                }
                int config = (2 << 11) | (rate << 7) | (mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) << 3);
                out.put((byte) (config >> 8)).put((byte) config);
            }
            return;
        }
        if (mVideo) {
            out.put(new byte[] {0, 0, 0, 1, (byte) (mSyncFrame ? 0x65 : 0x41)});
            mSyncFrame = false;
        }
        out.put(in);
    }
}
