// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;
import java.util.List;

/** The objects found in one frame. */
public final class ObjectDetectorResult {
    private final long timestampMs;
    private final List<Detection> detections;

    ObjectDetectorResult(long timestampMs, List<Detection> detections) {
        this.timestampMs = timestampMs;
        this.detections = detections;
    }

    public long timestampMs() {
        return timestampMs;
    }

    public List<Detection> detections() {
        return detections;
    }
}
