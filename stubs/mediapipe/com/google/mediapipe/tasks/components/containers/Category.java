// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.components.containers;

/** A detection's label and score. */
public final class Category {
    private final String categoryName;
    private final float score;

    public Category(String categoryName, float score) {
        this.categoryName = categoryName;
        this.score = score;
    }

    public String categoryName() {
        return categoryName;
    }

    public float score() {
        return score;
    }
}
