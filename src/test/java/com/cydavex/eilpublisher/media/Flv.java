/*
 * Helpers for the local RTMP server. url builds a stream URL on the live app, and drop asks the
 * server's HTTP control port to cut a publisher. recording parses the .flv the server writes for a
 * stream into Tag objects, which the tests filter with Tag.is.
 */
package com.cydavex.eilpublisher.media;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The local RTMP server (rtmp/server.sh) as the tests see it: stream URLs, drops, FLV recordings. */
public class Flv {
    public static final class Tag {
        public final int type;
        public final long timestamp;
        public final byte[] body;

        Tag(int type, long timestamp, byte[] body) {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }

        /**
         * The first byte is compared unsigned and the second signed, which fits the packet types 0
         * and 1 used here.
         */
        public boolean is(int type, int first, int second) {
            return this.type == type && body.length > 1 && (body[0] & 0xFF) == first && body[1] == second;
        }
    }

    public static String url(String name) {
        return "rtmp://127.0.0.1:1935/live/" + name;
    }

    /** Drops the publisher of stream name through the server's control API. */
    public static void drop(String name) throws IOException {
        try (InputStream in = new URL("http://127.0.0.1:8085/control/drop/publisher?app=live&name=" + name)
                .openStream()) {
            in.readAllBytes();
        }
    }

    /** The tags of the server's recording of stream name, once the server has closed it. */
    public static List<Tag> recording(String name) throws Exception {
        Thread.sleep(500);
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(Path.of("/tmp/eil-rtmp/record", name + ".flv")));
        List<Tag> tags = new ArrayList<>();
        // Skips the 9-byte FLV header and the 4-byte size field that precedes the first tag.
        flv.position(9 + 4);
        while (flv.remaining() >= 11) {
            int type = flv.get() & 0x1F;
            // Tag header: the type in the low 5 bits, a 3-byte big-endian size, a 3-byte timestamp
            // with an extended high byte, and 3 stream-id bytes skipped. Timestamp bytes 00 01 F4
            // then 00 give 500.
            int size = (flv.getShort() & 0xFFFF) << 8 | (flv.get() & 0xFF);
            long timestamp = (flv.getShort() & 0xFFFF) << 8 | (flv.get() & 0xFF) | (flv.get() & 0xFFL) << 24;
            flv.position(flv.position() + 3);
            // A tag cut off at the end of the file, in its body or trailing size, ends the parse
            // instead of throwing.
            if (flv.remaining() < size + 4) {
                break;
            }
            byte[] body = new byte[size];
            // The trailing 4-byte previous-tag size is read and dropped.
            flv.get(body).getInt();
            tags.add(new Tag(type, timestamp, body));
        }
        return tags;
    }
}
