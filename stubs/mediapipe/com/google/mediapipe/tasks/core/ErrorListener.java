// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.core;

/** Receives a failure of a live-stream frame. */
public interface ErrorListener {
    void onError(RuntimeException e);
}
