/*
 * Drives MediaRtmpPublisher directly with hand-made FLV tag bodies and checks both the event codes
 * it reports through the config and what the server recorded. Each test starts from a cleared
 * singleton and calls connect, the config-data methods and the raw-data methods in a live
 * session's order, or leaves steps out to reach the failure codes.
 */
package com.cydavex.eilpublisher.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydavex.eilpublisher.interfaces.LiveInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** MediaRtmpPublisher against the local RTMP server, with hand-built tags. */
@RunWith(RobolectricTestRunner.class)
public class PublisherTest {
    /**
     * Complete config bodies that must come back unchanged in the recording; the tags test
     * compares them byte for byte.
     */
    static final byte[] AVC_HEADER = {0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1,
            0, 4, 0x67, 0x42, (byte) 0xC0, 0x1E, 1, 0, 2, 0x68, (byte) 0xCE};
    static final byte[] AAC_HEADER = {(byte) 0xAF, 0, 0x12, 0x08};

    private final List<Integer> events = Device.events();
    private final LivePushConfig config = new LivePushConfig();

    @Before
    public void setUp() {
        LiveInterface.getInstance();  // loads the native libraries
        config.setEventInterface(events::add);
        // Runs before every test, so the publisher() helper inits a singleton that is not carried
        // over from an earlier test.
        MediaRtmpPublisher.DestroyInstance();
    }

    /**
     * The config is a field shared by every call, so each call replaces the URL that the previous
     * call set.
     */
    private MediaRtmpPublisher publisher(String url) {
        config.setRtmpUrl(url);
        MediaRtmpPublisher.getInstance().init(config);
        return MediaRtmpPublisher.getInstance();
    }

    /**
     * Bytes 5 to 8 hold the big-endian length 200 of the one NAL unit that follows. Its header
     * byte is 0x65 for key frames and 0x41 otherwise, and byte 10 carries n; for example, n = 10
     * gives 0x17 and 0x65.
     */
    private static byte[] videoTag(boolean key, int n) {
        byte[] tag = new byte[9 + 200];
        tag[0] = (byte) (key ? 0x17 : 0x27);
        tag[1] = 1;
        tag[8] = (byte) 200;
        tag[9] = (byte) (key ? 0x65 : 0x41);
        tag[10] = (byte) n;
        return tag;
    }

    private static byte[] audioTag(int n) {
        byte[] tag = new byte[2 + 100];
        tag[0] = (byte) 0xAF;
        tag[1] = 1;
        tag[2] = (byte) n;
        return tag;
    }

    @Test
    public void connectNeedsAUrlAndAReachableServer() {
        // A null URL gives -1 and an unreachable port gives -1308, neither with an event.
        // connect(url) then stores its URL in the config and succeeds, which is the only event
        // reported.
        assertEquals(-1, publisher(null).connect());
        assertEquals(-1308, publisher("rtmp://127.0.0.1:1/live/closed").connect());
        assertEquals(1001, MediaRtmpPublisher.getInstance().connect(Flv.url("replaced")));
        assertEquals(Flv.url("replaced"), config.mRtmpUrl);
        assertEquals(List.of(1001), events);
    }

    @Test
    public void publishedTagsAreRecordedWithTheirTimestamps() throws Exception {
        MediaRtmpPublisher publisher = publisher(Flv.url("tags"));
        assertEquals(1001, publisher.connect());
        publisher.addVideoConfigData(AVC_HEADER, AVC_HEADER.length, 0, 9);
        publisher.addAudioConfigData(AAC_HEADER, AAC_HEADER.length, 0, 8);
        assertEquals(List.of(1001, 1002), events);
        int rate = 0;
        for (int n = 0; n < 30; n++) {
            byte[] video = videoTag(n % 10 == 0, n);
            publisher.addVideoRawData(video, video.length, 50, 9, n * 50L, n % 10 == 0 ? 1 : 0);
            byte[] audio = audioTag(n);
            // Audio stamps sit 10 ms after video, so n = 3 sends video at 150 and audio at 160,
            // and the checks below expect exactly these values back.
            publisher.addAudioRawData(audio, audio.length, 50, 8, n * 50L + 10, 0);
            // The pause spreads the 30 pairs over about 1.5 s. The rate kept is the highest value
            // sampled, and it must be above zero.
            Thread.sleep(50);
            rate = Math.max(rate, publisher.getUploadRate());
        }
        assertTrue("upload rate " + rate, rate > 0);
        MediaRtmpPublisher.disconnect();

        List<Flv.Tag> tags = Flv.recording("tags");
        assertArrayEquals(AVC_HEADER, tags.stream().filter(t -> t.is(9, 0x17, 0)).findFirst().get().body);
        assertArrayEquals(AAC_HEADER, tags.stream().filter(t -> t.is(8, 0xAF, 0)).findFirst().get().body);
        List<Long> video = tags.stream().filter(t -> t.type == 9 && t.body[1] == 1)
                .map(t -> t.timestamp).collect(Collectors.toList());
        List<Long> audio = tags.stream().filter(t -> t.type == 8 && t.body[1] == 1)
                .map(t -> t.timestamp).collect(Collectors.toList());
        assertEquals(30, video.size());
        assertEquals(30, audio.size());
        for (int n = 0; n < 30; n++) {
            assertEquals(n * 50L, (long) video.get(n));
            assertEquals(n * 50L + 10, (long) audio.get(n));
        }
    }

    @Test
    public void droppedPublisherIsReported() throws Exception {
        MediaRtmpPublisher publisher = publisher(Flv.url("dropped"));
        publisher.connect();
        publisher.addVideoConfigData(AVC_HEADER, AVC_HEADER.length, 0, 9);
        publisher.addAudioConfigData(AAC_HEADER, AAC_HEADER.length, 0, 8);
        Flv.drop("dropped");
        // Sends audio every 20 ms until -1307 is reported, for at most 100 packets.
        for (int n = 0; n < 100 && !events.contains(-1307); n++) {
            byte[] audio = audioTag(n);
            publisher.addAudioRawData(audio, audio.length, 20, 8, n * 20L, 0);
            Thread.sleep(20);
        }
        assertEquals(List.of(1001, 1002, -1307), events);
    }

    @Test
    public void missingVideoConfigFailsAfterAHundredPackets() {
        MediaRtmpPublisher publisher = publisher(Flv.url("novideo"));
        publisher.addAudioConfigData(AAC_HEADER, AAC_HEADER.length, 0, 8);
        byte[] audio = audioTag(0);
        // Without connect or video config, the first 100 audio packets report nothing, and the
        // 101st, stamped 2000, brings -1303.
        for (int n = 0; n < 100; n++) {
            publisher.addAudioRawData(audio, audio.length, 20, 8, n * 20L, 0);
        }
        assertEquals(List.of(), events);
        publisher.addAudioRawData(audio, audio.length, 20, 8, 2000, 0);
        assertEquals(List.of(-1303), events);
    }
}
