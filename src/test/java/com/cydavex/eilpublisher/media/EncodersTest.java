/*
 * Drives each native encoder by hand against a live connection. connect makes a fresh
 * MediaRtmpPublisher on a named stream, and each test supplies the other medium's config itself.
 * It then feeds frames or PCM with setInput and getOutput in turn, stops, waits, disconnects, and
 * parses the server's FLV recording through Flv to check the tags. The PictureUtils test needs no
 * server.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydavex.eilpublisher.interfaces.LiveInterface;
import com.cydavex.eilpublisher.utils.PictureUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The native encoders hand MediaRtmpPublisher what it sends; the recording shows what arrived. */
@RunWith(RobolectricTestRunner.class)
public class EncodersTest {
    @Before
    public void setUp() {
        LiveInterface.getInstance();  // loads the native libraries
    }

    /** A new publisher, connected to stream name. */
    static MediaRtmpPublisher connect(String name) {
        // DestroyInstance first, so getInstance builds a new publisher for this stream.
        MediaRtmpPublisher.DestroyInstance();
        LivePushConfig config = new LivePushConfig();
        config.setRtmpUrl(Flv.url(name));
        MediaRtmpPublisher.getInstance().init(config);
        assertEquals(1001, MediaRtmpPublisher.getInstance().connect());
        return MediaRtmpPublisher.getInstance();
    }

    /** Camera frame n as the video encoders take it, 50 ms a frame. */
    private static BufferUnit frame(int n) {
        BufferUnit frame = new BufferUnit();
        frame.setData(Device.frame(n));
        frame.setLength(frame.getData().length);
        // pts n*50 matches 20 fps; x264 turns these into the deltas 0, 50, 50 and so on.
        frame.setPts(n * 50L);
        return frame;
    }

    @Test
    public void faacTurnsPcmIntoAacTags() throws Exception {
        MediaRtmpPublisher publisher = connect("faac");
        // The video config is given by hand, since only the audio encoder runs here.
        publisher.addVideoConfigData(PublisherTest.AVC_HEADER, PublisherTest.AVC_HEADER.length, 0, 9);
        MediaAudioEncoderFaac encoder = new MediaAudioEncoderFaac();
        encoder.start();
        // 43 frames of 1024 mono 16-bit samples, 2048 bytes each, last about one second at 44100
        // Hz. The clock moves 23 ms per frame, close to 1024/44100 s.
        for (int frame = 0; frame < 43; frame++) {
            BufferUnit pcm = new BufferUnit();
            pcm.setData(new byte[2048]);
            pcm.setLength(2048);
            for (int i = 0; i < 1024; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (frame * 1024 + i) / 44100));
                pcm.getData()[2 * i] = (byte) s;
                pcm.getData()[2 * i + 1] = (byte) (s >> 8);
            }
            encoder.setInput(pcm);
            BufferUnit out = new BufferUnit();
            out.setData(new byte[65536]);
            encoder.getOutput(out);
            ShadowSystemClock.advanceBy(Duration.ofMillis(23));
        }
        encoder.stop();
        Thread.sleep(200);
        MediaRtmpPublisher.disconnect();

        List<Flv.Tag> tags = Flv.recording("faac");
        assertArrayEquals(PublisherTest.AAC_HEADER, tags.stream().filter(t -> t.is(8, 0xAF, 0)).findFirst().get().body);
        // Tags longer than two bytes carry data past the AAC packet header, and at least 40 of the
        // 43 inputs must have arrived so.
        long frames = tags.stream().filter(t -> t.is(8, 0xAF, 1) && t.body.length > 2).count();
        assertTrue(frames + " AAC frames", frames >= 40);
    }

    @Test
    public void x264SendsItsHeaderThenKeyFrameFirstAndOnRequest() throws Exception {
        MediaRtmpPublisher publisher = connect("x264");
        publisher.addAudioConfigData(PublisherTest.AAC_HEADER, PublisherTest.AAC_HEADER.length, 0, 8);
        MediaVideoEncoderX264 encoder = new MediaVideoEncoderX264(Device.WIDTH, Device.HEIGHT, 0, 800000, 20, 2);
        encoder.start();
        for (int i = 0; i < 10; i++) {
            if (i == 6) {
                encoder.requestSyncFrame();
            }
            encoder.setInput(frame(i));
            encoder.getOutput(new BufferUnit());
        }
        encoder.stop();
        Thread.sleep(200);
        MediaRtmpPublisher.disconnect();

        List<Flv.Tag> tags = Flv.recording("x264");
        byte[] header = tags.stream().filter(t -> t.is(9, 0x17, 0)).findFirst().get().body;
        // The body is 0x17 0x00, three composition-time bytes, then the AVC decoder configuration
        // record, whose SPS length is at bytes 11 and 12 and whose SPS starts at 13. NAL type 7 is
        // the SPS. The PPS starts three bytes after the SPS, past the PPS count and its two-byte
        // length, with NAL type 8.
        int spsLength = (header[11] & 0xFF) << 8 | (header[12] & 0xFF);
        assertEquals(7, header[13] & 0x1F);
        assertEquals(8, header[13 + spsLength + 3] & 0x1F);
        List<Integer> frameTypes = tags.stream().filter(t -> t.type == 9 && t.body[1] == 1)
                .map(t -> t.body[0] & 0xFF).collect(Collectors.toList());
        // Frame 0 is a key frame, and the request before frame 6 makes that frame, and only it, a
        // key frame again.
        assertEquals(List.of(0x17, 0x27, 0x27, 0x27, 0x27, 0x27, 0x17, 0x27, 0x27, 0x27), frameTypes);
    }

    @Test
    public void hardwareVideoEncoderEncodesAgainAfterStopInitAndStart() throws Exception {
        MediaRtmpPublisher publisher = connect("h264again");
        publisher.addAudioConfigData(PublisherTest.AAC_HEADER, PublisherTest.AAC_HEADER.length, 0, 8);
        MediaVideoEncoderHW encoder = new MediaVideoEncoderHW(Device.WIDTH, Device.HEIGHT, 19, 800000, 20, 2);
        encoder.start();
        // Stop, init and start again on one object is the case under test, so the checked output
        // comes after the restart.
        encoder.stop();
        encoder.init(Device.WIDTH, Device.HEIGHT, 19, 800000, 20, 2);
        encoder.start();
        BufferUnit out = new BufferUnit();
        // A 1 MB out buffer; after each input getOutput is drained until it returns a negative
        // value.
        out.setData(new byte[1024 * 1024]);
        for (int i = 0; i < 5; i++) {
            encoder.setInput(frame(i));
            while (encoder.getOutput(out) >= 0) {
                // drain
            }
        }
        encoder.stop();
        Thread.sleep(200);
        MediaRtmpPublisher.disconnect();

        List<Flv.Tag> tags = Flv.recording("h264again");
        assertTrue(tags.stream().anyMatch(t -> t.is(9, 0x17, 0)));
        assertTrue(tags.stream().anyMatch(t -> t.is(9, 0x17, 1)));
    }

    @Test
    public void pictureUtilsConvertsNv21ToI420AndNv12() {
        // A 4x2 frame: eight luma bytes, then the VU pairs (10, 20) and (11, 21). I420 gives the U
        // plane 20, 21 and then the V plane 10, 11. NV12 interleaves them UV as 20, 10, 21, 11,
        // and luma passes through unchanged.
        byte[] nv21 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21};
        byte[] i420 = new byte[12];
        byte[] nv12 = new byte[12];
        PictureUtils.nativeNV21ToI420(nv21, 4, i420, 4, 4, 2);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 10, 11}, i420);
        PictureUtils.nativeI420ToNV12(i420, 4, nv12, 4, 4, 2);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, nv12);
    }
}
