/*
 * Answers whether a camera's parameters list an exact width and height among their picture or
 * preview sizes. Both questions go through one linear scan, and the single instance is made on the
 * first getInstance.
 */
package com.cydavex.eilpublisher.utils;

import android.hardware.Camera;

import java.util.List;

public class CamParaUtil {
    private static CamParaUtil mInstance = null;

    public static CamParaUtil getInstance() {
        if (mInstance == null) {
            mInstance = new CamParaUtil();
        }
        return mInstance;
    }

    public boolean IsSupportPictureSizes(Camera.Parameters params, int width, int height) {
        return contains(params.getSupportedPictureSizes(), width, height);
    }

    public boolean IsSupportPreviewSize(Camera.Parameters params, int width, int height) {
        return contains(params.getSupportedPreviewSizes(), width, height);
    }

    /**
     * A null list counts as no match. Width and height must both be equal, so 480x640 does not
     * match 640x480.
     */
    private static boolean contains(List<Camera.Size> sizes, int width, int height) {
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (size.width == width && size.height == height) {
                    return true;
                }
            }
        }
        return false;
    }
}
