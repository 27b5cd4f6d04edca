/*
 * Pushes a file through MediaFilePusher after setting its private URL and path fields by
 * reflection. The recording must then hold one sequence header and six frames, with a key frame
 * first and timestamps 0, 50, up to 250.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertEquals;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

/** MediaFilePusher sends an H.264 Annex-B file (six frames, made by x264) to the local server. */
@RunWith(RobolectricTestRunner.class)
public class FilePusherTest {
    /**
     * Sets a private String field by name; a wrong name throws NoSuchFieldException and fails the
     * test.
     */
    private static void set(MediaFilePusher pusher, String name, String value) throws ReflectiveOperationException {
        Field field = MediaFilePusher.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(pusher, value);
    }

    @Test
    public void pushesEachFrameOfTheFileFiftyMillisecondsApart() throws Exception {
        LiveInterface.getInstance();  // loads the native libraries
        MediaFilePusher pusher = MediaFilePusher.getInstance();
        set(pusher, "mRtmpUrl", Flv.url("file"));
        set(pusher, "mFilePath", "src/test/resources/six.h264");
        pusher.init();
        pusher.start();
        // One second is well beyond the 250 ms that six frames 50 ms apart need.
        Thread.sleep(1000);
        pusher.stop();

        List<Flv.Tag> video = Flv.recording("file").stream().filter(t -> t.type == 9).collect(Collectors.toList());
        assertEquals(1, video.stream().filter(t -> t.is(9, 0x17, 0)).count());
        List<Flv.Tag> frames = video.stream().filter(t -> t.body[1] == 1).collect(Collectors.toList());
        assertEquals(6, frames.size());
        assertEquals(0x17, frames.get(0).body[0]);
        // Timestamps are absolute, frame i at 50*i, so the last is at 250.
        for (int i = 0; i < 6; i++) {
            assertEquals(50L * i, frames.get(i).timestamp);
        }
    }
}
