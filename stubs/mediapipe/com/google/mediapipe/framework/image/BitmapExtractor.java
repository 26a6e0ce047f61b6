// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** The bitmap inside an [MPImage] built from one. */
public final class BitmapExtractor {
    private BitmapExtractor() { }

    public static Bitmap extract(MPImage image) {
        return image.bitmap;
    }
}
