// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.core;

/** Delivery of a task's results. */
public final class OutputHandler {
    private OutputHandler() { }

    /** Receives each result in the live-stream mode, with the image it was computed from. */
    public interface ResultListener<OutputT, InputT> {
        void run(OutputT result, InputT input);
    }
}
