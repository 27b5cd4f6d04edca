package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.media.AudioFormat;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** J9, the configuration rules: a camera size, a sample rate or a PCM format that can't be had. */
@RunWith(RobolectricTestRunner.class)
public class ConfigErrorsTest {
    @Test
    public void defaultSizeIsNotSupportedByTheCamera() {
        List<Integer> events = Device.events();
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
        config.setAudioSampleRate(48000);
        config.mFormat = AudioFormat.ENCODING_PCM_FLOAT;
        assertThrows(IllegalArgumentException.class, () -> MediaAudioCapture.getInstance().init(config));
        MediaAudioCapture.getInstance().uninit();
    }
}
