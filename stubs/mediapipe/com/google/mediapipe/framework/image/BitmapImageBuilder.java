// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** Wraps a bitmap as an [MPImage]. */
public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
