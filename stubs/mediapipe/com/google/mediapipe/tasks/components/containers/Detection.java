// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;
import java.util.List;
import java.util.Optional;

/** One object found in an image: its box in pixels, its categories and (for faces) its keypoints. */
public final class Detection {
    private final RectF boundingBox;
    private final List<Category> categories;
    private final Optional<List<NormalizedKeypoint>> keypoints;

    public Detection(RectF boundingBox, List<Category> categories, Optional<List<NormalizedKeypoint>> keypoints) {
        this.boundingBox = boundingBox;
        this.categories = categories;
        this.keypoints = keypoints;
    }

    public RectF boundingBox() {
        return boundingBox;
    }

    public List<Category> categories() {
        return categories;
    }

    public Optional<List<NormalizedKeypoint>> keypoints() {
        return keypoints;
    }
}
