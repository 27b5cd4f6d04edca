/*
 * Runs whole publishing sessions through the LiveInterface singleton and checks what the server
 * recorded. push() holds the shared init, start, feed, stop and uninit order and all the checks,
 * and the tests vary only the stream name, the video mode and how often push runs.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** A whole live push through LiveInterface to the local server: software or hardware video, and a restart. */
@RunWith(RobolectricTestRunner.class)
public class LivePushTest {
    /** Pushes about two seconds of camera and microphone to stream name; returns its recording. */
    private static List<Flv.Tag> push(String name, boolean hwVideo) throws Exception {
        Device device = new Device(2);
        Device.microphone();
        List<Integer> events = Device.events();
        device.init(device.config(Flv.url(name), hwVideo, events));
        LiveInterface live = LiveInterface.getInstance();
        assertEquals(1001, live.start());
        Device.feedFrames(40);
        live.stop();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, Device.recorder.getState());  // released
        live.uninit();
        // Exactly these two events arrive, 1001 matching the start result and then 1002, so stop
        // and uninit report nothing.
        assertEquals(List.of(1001, 1002), events);

        List<Flv.Tag> tags = Flv.recording(name);
        // Type 9 is FLV video and 8 is audio; a second body byte of 0 marks a sequence header and
        // 1 a coded frame.
        assertTrue(tags.stream().anyMatch(t -> t.is(9, 0x17, 0)));
        assertTrue(tags.stream().anyMatch(t -> t.is(8, 0xAF, 0)));
        assertRising(tags.stream().filter(t -> t.type == 9 && t.body[1] == 1).collect(Collectors.toList()));
        assertRising(tags.stream().filter(t -> t.is(8, 0xAF, 1)).collect(Collectors.toList()));
        return tags;
    }

    /**
     * Needs at least ten tags, never falling, with the last strictly later than the first, so ten
     * frames all stamped 0 fail.
     */
    private static void assertRising(List<Flv.Tag> tags) {
        assertTrue(tags.size() + " tags", tags.size() >= 10);
        for (int i = 1; i < tags.size(); i++) {
            assertTrue(tags.get(i).timestamp >= tags.get(i - 1).timestamp);
        }
        assertTrue(tags.get(tags.size() - 1).timestamp > tags.get(0).timestamp);
    }

    @Test
    public void softwareVideoPushStartsWithAKeyFrame() throws Exception {
        List<Flv.Tag> tags = push("software", false);
        assertEquals(0x17, tags.stream().filter(t -> t.type == 9 && t.body[1] == 1).findFirst().get().body[0]);
    }

    @Test
    public void hardwareVideoPush() throws Exception {
        push("hardware", true);
    }

    @Test
    public void stopUninitThenInitAndStartPublishesAgain() throws Exception {
        // The second run repeats init and start on the same singleton after uninit, and must pass
        // the same event and recording checks.
        push("again", false);
        push("again", false);
    }
}
