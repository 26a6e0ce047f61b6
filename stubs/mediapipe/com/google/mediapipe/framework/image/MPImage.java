// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

/** An image given to a task; this stand-in only holds bitmaps. */
public class MPImage {
    final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
