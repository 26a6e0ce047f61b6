// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.core;

/** How a vision task takes its input; the stand-in runs the live stream only. */
public enum RunningMode {
    IMAGE,
    VIDEO,
    LIVE_STREAM
}
