// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.components.containers;

/** A point of a detection, as fractions (0 to 1) of the image's width and height. */
public final class NormalizedKeypoint {
    private final float x;
    private final float y;

    public NormalizedKeypoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
