// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.core;

import android.graphics.Bitmap;
import com.google.mediapipe.tasks.core.BaseOptions;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the vision tasks share: the model must be there (its content is not read: the stand-in's
 * detectors compute from the pixels instead), and in the live-stream mode frames need strictly
 * increasing timestamps and are answered one by one on the task's own thread.
 */
public abstract class BaseVisionTaskApi implements AutoCloseable {
    private final RunningMode runningMode;
    private final ExecutorService graph = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mediapipe-task");
        thread.setDaemon(true);
        return thread;
    });
    private long lastTimestampMs = Long.MIN_VALUE;
    private boolean closed;

    protected BaseVisionTaskApi(BaseOptions baseOptions, RunningMode runningMode) {
        File model = new File(baseOptions.modelAssetPath());
        if (!model.isFile() || model.length() == 0) {
            throw new IllegalStateException("Unable to open the model file: " + baseOptions.modelAssetPath());
        }
        this.runningMode = runningMode;
    }

    /** Queues one live-stream frame; [task] computes and delivers its result. */
    protected synchronized void submit(long timestampMs, Runnable task) {
        if (closed) throw new IllegalStateException("The task has been closed.");
        if (runningMode != RunningMode.LIVE_STREAM) {
            throw new IllegalStateException("The task is not initialized with the live stream mode.");
        }
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Input timestamp must be monotonically increasing.");
        }
        lastTimestampMs = timestampMs;
        graph.execute(task);
    }

    @Override
    public synchronized void close() {
        closed = true;
        graph.shutdownNow();
    }

    /** The bitmap's pixels, row by row. */
    protected static int[] pixels(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        return pixels;
    }

    /** Grid step that samples about 120 points along the shorter side. */
    protected static int gridStep(int width, int height) {
        return Math.max(1, Math.min(width, height) / 120);
    }
}
