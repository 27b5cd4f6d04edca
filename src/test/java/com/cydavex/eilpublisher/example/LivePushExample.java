/*
 * Runs the library end to end. Device fakes two cameras, the codec list and a microphone, and
 * LiveInterface is initialised with a config for the chosen URL and encoder. The push then starts,
 * gets one second of frames five times with the upload rate printed after each, and finally stops
 * and uninitialises, in that order.
 */
package com.cydavex.eilpublisher.example;

import com.cydavex.eilpublisher.interfaces.LiveInterface;
import com.cydavex.eilpublisher.media.Device;
import com.cydavex.eilpublisher.media.LivePushConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A live push on Robolectric: camera and microphone to the RTMP server for about five seconds.
 * -Drtmp.url=... (default: the local server's rtmp://127.0.0.1:1935/live/demo), -Dhw=false for x264.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePushExample {
    @Test
    public void push() throws Exception {
        String url = System.getProperty("rtmp.url", "rtmp://127.0.0.1:1935/live/demo");
        boolean hw = Boolean.parseBoolean(System.getProperty("hw", "true"));

        Device device = new Device(2);
        Device.microphone();
        LivePushConfig config = device.config(url, hw, Device.events());
        device.init(config);

        LiveInterface live = LiveInterface.getInstance();
        System.out.println("start " + url + (hw ? " (hardware video)" : " (x264)") + ": " + live.start());
        // Each round is 20 frames 50 ms apart, so the printed second matches the simulated clock.
        for (int second = 1; second <= 5; second++) {
            Device.feedFrames(20);
            System.out.println("upload rate after " + second + " s: " + live.getUploadRate() + " kbps");
        }
        live.stop();
        live.uninit();
    }
}
