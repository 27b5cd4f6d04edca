/*
 * Static device queries: the input colour format of the first H.264 encoder in the system codec
 * list, and the processor count the runtime reports.
 */
package com.cydavex.eilpublisher.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class GlobalUtils {
    /**
     * The input colour format of the device's H.264 encoder: YUV420Planar or YUV420SemiPlanar,
     * whichever it lists first, or 0 when no encoder takes either.
     */
    public static int getSupportedColorFormat() {
        // Codecs and their formats are walked in list order and the first acceptable format wins.
        // An encoder listing planar before semi-planar yields planar, whatever later encoders
        // list.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase("video/avc")) {
                    continue;
                }
                for (int format : info.getCapabilitiesForType(type).colorFormats) {
                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                            || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                        return format;
                    }
                }
            }
        }
        return 0;
    }

    public static int getCPUCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
