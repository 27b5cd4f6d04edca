/*
 * End-to-end checks that settings take effect. The config's camera position picks the opened
 * camera, and switchCamera changes it only when two cameras exist. Pause and resume shape the
 * recorded video and audio timestamps, and a watermark lands in the encoded frame's pixels. The
 * hardware AAC encoder's output must reach the publisher. Device supplies the fake hardware and
 * Flv reads back what the server recorded.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.stream.Collectors;

/** What the config and the encoders set up reaches its user. */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
    @Test
    public void cameraPositionComesFromTheConfigAndSwitchesOnlyWithTwoCameras() throws Exception {
        Device device = new Device(2);
        // A null URL, since only camera opening is checked here.
        LivePushConfig config = device.config(null, true, Device.events());
        config.setCameraPos(Camera.CameraInfo.CAMERA_FACING_FRONT);
        device.init(config);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        LiveInterface.getInstance().switchCamera();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        LiveInterface.getInstance().uninit();

        // Camera info is static in the shadow, so it is cleared before a one-camera device is
        // made.
        ShadowCamera.clearCameraInfo();
        Device single = new Device(1);
        single.init(single.config(null, true, Device.events()));
        Camera camera = Device.camera();
        LiveInterface.getInstance().switchCamera();
        // With one camera, switchCamera leaves the very same Camera object open.
        assertSame(camera, Device.camera());
        LiveInterface.getInstance().uninit();
    }

    /** The largest step between the timestamps of consecutive tags. */
    private static long largestGap(List<Flv.Tag> tags) {
        // 0 when there are fewer than two tags.
        long gap = 0;
        for (int i = 1; i < tags.size(); i++) {
            gap = Math.max(gap, tags.get(i).timestamp - tags.get(i - 1).timestamp);
        }
        return gap;
    }

    @Test
    public void pauseSendsAudioButNoVideoAndResumeStartsWithAKeyFrame() throws Exception {
        Device device = new Device(2);
        Device.microphone();
        device.init(device.config(Flv.url("paused"), false, Device.events()));
        LiveInterface live = LiveInterface.getInstance();
        live.start();
        // Three phases of 20 frames, one simulated second each: live, paused, resumed.
        Device.feedFrames(20);
        live.pause();
        Device.feedFrames(20);
        live.resume();
        Device.feedFrames(20);
        live.stop();
        live.uninit();

        List<Flv.Tag> tags = Flv.recording("paused");
        List<Flv.Tag> video = tags.stream().filter(t -> t.type == 9 && t.body[1] == 1).collect(Collectors.toList());
        List<Flv.Tag> audio = tags.stream().filter(t -> t.is(8, 0xAF, 1)).collect(Collectors.toList());
        // The paused second leaves a video gap of at least 1000 ms, and every such gap must end on
        // a key frame, 0x17.
        assertTrue(largestGap(video) >= 1000);
        for (int i = 1; i < video.size(); i++) {
            if (video.get(i).timestamp - video.get(i - 1).timestamp >= 1000) {
                assertEquals(0x17, video.get(i).body[0]);
            }
        }
        // Audio goes on through the pause: no gap reaches 500 ms, and it spans over two of the
        // three seconds.
        assertTrue(largestGap(audio) < 500);
        assertTrue(audio.get(audio.size() - 1).timestamp - audio.get(0).timestamp > 2000);
    }

    @Test
    public void watermarkStandsInTheEncodedFrame() throws Exception {
        Device device = new Device(2);
        Device.microphone();
        LivePushConfig config = device.config(Flv.url("watermark"), true, Device.events());
        Bitmap mark = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.RED);
        // A 4x4 mark at x 8, y 6, covering pixels x 8 to 11 and y 6 to 9.
        config.setWatermark(mark, 8, 6);
        device.init(config);
        LiveInterface.getInstance().start();
        Device.feedFrames(15);
        LiveInterface.getInstance().stop();
        LiveInterface.getInstance().uninit();

        // the stand-in encoder's output is its I420 input behind a start code and a NAL header
        byte[] body = Flv.recording("watermark").stream().filter(t -> t.is(9, 0x17, 1)).findFirst().get().body;
        // The luma plane starts at byte 10 of the body: 5 bytes of AVC tag header, then 4 bytes of
        // start code and 1 NAL header byte.
        int frame = 10;
        // u and v are the I420 chroma plane offsets. Each chroma plane is a quarter of the 640*480
        // luma size, one sample per 2x2 block, so the mark maps to chroma columns 4 and 5 and rows
        // 3 and 4.
        int u = frame + Device.WIDTH * Device.HEIGHT;
        int v = u + Device.WIDTH * Device.HEIGHT / 4;
        for (int y = 6; y < 10; y++) {
            for (int x = 8; x < 12; x++) {
                assertEquals(82, body[frame + y * Device.WIDTH + x] & 0xFF);
                assertEquals(90, body[u + y / 2 * Device.WIDTH / 2 + x / 2] & 0xFF);
                assertEquals(240, body[v + y / 2 * Device.WIDTH / 2 + x / 2] & 0xFF);
            }
        }
        // The pixel just left of the mark, (7, 6), keeps the gradient. It exceeds pixel (0, 0) by
        // 7 + 6 = 13 in any frame, since both carry the same 4n, and & 0xFF absorbs byte wrap.
        assertEquals(7 + 6, (body[frame + 6 * Device.WIDTH + 7] - body[frame]) & 0xFF);
    }

    @Test
    public void hardwareAacEncoderHandsItsConfigAndFramesToThePublisher() throws Exception {
        MediaRtmpPublisher publisher = EncodersTest.connect("aachw");
        publisher.addVideoConfigData(PublisherTest.AVC_HEADER, PublisherTest.AVC_HEADER.length, 0, 9);
        MediaAudioEncoderHW encoder = new MediaAudioEncoderHW();
        encoder.start();
        for (int i = 0; i < 20; i++) {
            BufferUnit pcm = new BufferUnit();
            // 1000-byte PCM inputs with pts 20 ms apart; getOutput gets null, so what arrives in
            // the recording comes only through the publisher.
            pcm.setData(new byte[1000]);
            pcm.setLength(1000);
            pcm.setPts(i * 20L);
            encoder.setInput(pcm);
            while (encoder.getOutput(null) >= 0) {
                // drain
            }
        }
        encoder.stop();
        Thread.sleep(200);
        MediaRtmpPublisher.disconnect();

        List<Flv.Tag> tags = Flv.recording("aachw");
        assertArrayEquals(new byte[] {(byte) 0xAB, 0, 0x13, (byte) 0x90},
                tags.stream().filter(t -> t.is(8, 0xAB, 0)).findFirst().get().body);
        // A 1002-byte body is the two header bytes plus 1000, and at least 15 of the 20 inputs
        // must arrive as one.
        assertTrue(tags.stream().filter(t -> t.is(8, 0xAB, 1) && t.body.length == 1002).count() >= 15);
    }
}
