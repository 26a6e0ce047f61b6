// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.core;

/** The model a task loads and the delegate it runs on. */
public final class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String modelAssetPath() {
        return modelAssetPath;
    }

    public Delegate delegate() {
        return delegate;
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String value) {
            modelAssetPath = value;
            return this;
        }

        public Builder setDelegate(Delegate value) {
            delegate = value;
            return this;
        }

        public BaseOptions build() {
            if (modelAssetPath == null) throw new IllegalArgumentException("A model asset path is required.");
            return new BaseOptions(modelAssetPath, delegate);
        }
    }
}
