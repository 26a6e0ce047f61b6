// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.BaseVisionTaskApi;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Finds the document in a frame as the region that differs from the frame's border colour: its
 * box is the bounding box of the sampled pixels that differ, its score the share of the box they
 * fill (1 for a solid card, low for scattered noise). Less than 2% of the frame differing means
 * no object.
 */
public final class ObjectDetector extends BaseVisionTaskApi {
    /** Summed red, green and blue difference above which a pixel is not background. */
    private static final int COLOUR_DISTANCE = 60;
    private static final float MIN_REGION_FRACTION = 0.02f;
    /** Set when the class initializes, where the real task loads its native runtime (the stand-in has none). */
    private static final List<Detection> NO_DETECTIONS = Collections.emptyList();

    private final ObjectDetectorOptions options;

    private ObjectDetector(ObjectDetectorOptions options) {
        super(options.baseOptions, options.runningMode);
        this.options = options;
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        return new ObjectDetector(options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        submit(timestampMs, () -> {
            ObjectDetectorResult result;
            try {
                result = new ObjectDetectorResult(timestampMs, detect(BitmapExtractor.extract(image)));
            } catch (RuntimeException e) {
                if (options.errorListener != null) options.errorListener.onError(e);
                return;
            }
            if (options.resultListener != null) options.resultListener.run(result, image);
        });
    }

    private List<Detection> detect(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int step = gridStep(width, height);

        long red = 0, green = 0, blue = 0, ring = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                boolean border = y == 0 || x == 0 || y + step >= height || x + step >= width;
                if (!border) continue;
                int c = pixels[y * width + x];
                red += Color.red(c);
                green += Color.green(c);
                blue += Color.blue(c);
                ring++;
            }
        }
        int background = Color.rgb((int) (red / ring), (int) (green / ring), (int) (blue / ring));

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, differing = 0, samples = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                samples++;
                int c = pixels[y * width + x];
                int distance = Math.abs(Color.red(c) - Color.red(background))
                    + Math.abs(Color.green(c) - Color.green(background))
                    + Math.abs(Color.blue(c) - Color.blue(background));
                if (distance <= COLOUR_DISTANCE) continue;
                differing++;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if (differing < samples * MIN_REGION_FRACTION || options.maxResults == 0) return NO_DETECTIONS;

        int boxSamples = ((maxX - minX) / step + 1) * ((maxY - minY) / step + 1);
        float score = Math.min(1f, differing / (float) boxSamples);
        if (score < options.scoreThreshold) return NO_DETECTIONS;
        RectF box = new RectF(minX, minY, Math.min(width, maxX + step), Math.min(height, maxY + step));
        return Collections.singletonList(
            new Detection(box, Collections.singletonList(new Category("document", score)), Optional.empty()));
    }

    public static final class ObjectDetectorOptions {
        final BaseOptions baseOptions;
        final float scoreThreshold;
        final int maxResults;
        final RunningMode runningMode;
        final OutputHandler.ResultListener<ObjectDetectorResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private ObjectDetectorOptions(Builder b) {
            baseOptions = b.baseOptions;
            scoreThreshold = b.scoreThreshold;
            maxResults = b.maxResults;
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private float scoreThreshold;
            private int maxResults = -1;
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<ObjectDetectorResult, MPImage> resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions value) {
                baseOptions = value;
                return this;
            }

            public Builder setScoreThreshold(Float value) {
                scoreThreshold = value;
                return this;
            }

            public Builder setMaxResults(Integer value) {
                maxResults = value;
                return this;
            }

            public Builder setRunningMode(RunningMode value) {
                runningMode = value;
                return this;
            }

            public Builder setResultListener(OutputHandler.ResultListener<ObjectDetectorResult, MPImage> value) {
                resultListener = value;
                return this;
            }

            public Builder setErrorListener(ErrorListener value) {
                errorListener = value;
                return this;
            }

            public ObjectDetectorOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("Base options are required.");
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("The live stream mode needs a result listener.");
                }
                return new ObjectDetectorOptions(this);
            }
        }
    }
}
