// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.core;

/** Processing of an input image: the clockwise rotation (a multiple of 90) applied before the task runs. */
public final class ImageProcessingOptions {
    private final int rotationDegrees;

    private ImageProcessingOptions(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int rotationDegrees() {
        return rotationDegrees;
    }

    public static final class Builder {
        private int rotationDegrees;

        public Builder setRotationDegrees(int value) {
            rotationDegrees = value;
            return this;
        }

        public ImageProcessingOptions build() {
            if (rotationDegrees % 90 != 0) throw new IllegalArgumentException("Expected a rotation multiple of 90 degrees.");
            return new ImageProcessingOptions(rotationDegrees);
        }
    }
}
