// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.core;

/** Where a task runs its model; the stand-in computes on the CPU either way. */
public enum Delegate {
    CPU,
    GPU
}
