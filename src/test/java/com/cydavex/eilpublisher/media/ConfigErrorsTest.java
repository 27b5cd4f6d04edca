/*
 * Checks refusals. An init with a default config reports one error event, and the audio capture
 * throws on a rate or sample format it does not take. A live push that never gets video reports an
 * error but still stops. Each test ends with the uninit of the singleton it used.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.media.AudioFormat;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A camera size, a sample rate or a PCM format that can't be had; an encoder that never starts. */
@RunWith(RobolectricTestRunner.class)
public class ConfigErrorsTest {
    @Test
    public void defaultSizeIsNotSupportedByTheCamera() {
        List<Integer> events = Device.events();
        // No video size is set, so the config keeps its default size, which the one registered
        // camera does not list; exactly one event, -1305, must arrive.
        LivePushConfig config = new LivePushConfig();
        config.setEventInterface(events::add);
        Device device = new Device(1);
        device.init(config);
        assertEquals(List.of(-1305), events);
        LiveInterface.getInstance().uninit();
    }

    @Test
    public void audioRateAndFormatOutsideTheRulesAreRefused() {
        LivePushConfig config = new LivePushConfig();
        config.setAudioSampleRate(96000);
        assertThrows(IllegalArgumentException.class, () -> MediaAudioCapture.getInstance().init(config));
        // 48000 is put back so that only the float format can cause the second refusal.
        config.setAudioSampleRate(48000);
        config.mFormat = AudioFormat.ENCODING_PCM_FLOAT;
        assertThrows(IllegalArgumentException.class, () -> MediaAudioCapture.getInstance().init(config));
        MediaAudioCapture.getInstance().uninit();
    }

    @Test
    public void liveStreamWithoutVideoReportsMinus1303AndStillStops() throws Exception {
        Device device = new Device(1);
        Device.microphone();
        List<Integer> events = Device.events();
        device.init(device.config(Flv.url("novideo-live"), false, events));
        LiveInterface live = LiveInterface.getInstance();
        assertEquals(1001, live.start());
        // Polls up to 80 times at 50 ms, four seconds in all, for -1303; no frames are ever fed.
        for (int i = 0; i < 80 && !events.contains(-1303); i++) {
            Thread.sleep(50);
        }
        // stop runs on its own thread with a five-second join, so a hang fails the assertion
        // instead of blocking the run.
        Thread stopper = new Thread(live::stop);
        stopper.start();
        stopper.join(5000);
        assertFalse("LiveInterface.stop() hangs", stopper.isAlive());
        assertEquals(List.of(1001, -1303), events);
        live.uninit();
    }
}
