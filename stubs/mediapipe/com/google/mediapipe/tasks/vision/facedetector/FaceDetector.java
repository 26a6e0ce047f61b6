// Stand-in for MediaPipe Tasks (com.google.mediapipe:tasks-vision), which is on no registry here.
// Only the members the SDK's detectors call (see stubs/mediapipe/README.md).
package com.google.mediapipe.tasks.vision.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.components.containers.NormalizedKeypoint;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.core.OutputHandler;
import com.google.mediapipe.tasks.vision.core.BaseVisionTaskApi;
import com.google.mediapipe.tasks.vision.core.ImageProcessingOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Finds a face as the region of skin-coloured pixels (the RGB rule of Kovac et al.). Its box
 * bounds them; its score is the skin share of the ellipse inscribed in the box. Keypoints in the
 * detector's order (right eye, left eye, nose tip, mouth centre, right and left ear tragion, the
 * subject's right on the image's left): the eyes are the centres of the two halves of the non-skin
 * features in the face's upper band, the mouth the centre of those in its lower band (each with a
 * place of its own when there are none), the nose tip is the middle of the face's
 * width at nose height, the ears are the box's sides at eye height. Less than 1% skin means no
 * face. With a rotation, results are in the rotated (clockwise) image, as the real task gives them.
 */
public final class FaceDetector extends BaseVisionTaskApi {
    private static final float MIN_REGION_FRACTION = 0.01f;
    /** Set when the class initializes, where the real task loads its native runtime (the stand-in has none). */
    private static final List<Detection> NO_DETECTIONS = Collections.emptyList();

    private final FaceDetectorOptions options;

    private FaceDetector(FaceDetectorOptions options) {
        super(options.baseOptions, options.runningMode);
        this.options = options;
    }

    public static FaceDetector createFromOptions(Context context, FaceDetectorOptions options) {
        return new FaceDetector(options);
    }

    public void detectAsync(MPImage image, long timestampMs) {
        detectAsync(image, ImageProcessingOptions.builder().build(), timestampMs);
    }

    public void detectAsync(MPImage image, ImageProcessingOptions processing, long timestampMs) {
        submit(timestampMs, () -> {
            FaceDetectorResult result;
            try {
                result = new FaceDetectorResult(timestampMs, detect(BitmapExtractor.extract(image), processing.rotationDegrees()));
            } catch (RuntimeException e) {
                if (options.errorListener != null) options.errorListener.onError(e);
                return;
            }
            if (options.resultListener != null) options.resultListener.run(result, image);
        });
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    private List<Detection> detect(Bitmap bitmap, int rotationDegrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        int step = gridStep(width, height);

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1, skin = 0, samples = 0;
        for (int y = 0; y < height; y += step) {
            for (int x = 0; x < width; x += step) {
                samples++;
                if (!isSkin(pixels[y * width + x])) continue;
                skin++;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        if (skin < samples * MIN_REGION_FRACTION) return NO_DETECTIONS;

        float left = minX, top = minY, right = Math.min(width, maxX + step), bottom = Math.min(height, maxY + step);
        float boxWidth = right - left, boxHeight = bottom - top;
        float centreX = (left + right) / 2f, centreY = (top + bottom) / 2f;

        // Skin share of the inscribed ellipse, and the features (non-skin points with skin on both
        // sides in their row) by band.
        int inside = 0, skinInside = 0;
        List<float[]> eyeBand = new ArrayList<>();
        float[] mouth = new float[3];
        for (int y = minY; y <= maxY; y += step) {
            int rowMin = -1, rowMax = -1;
            for (int x = minX; x <= maxX; x += step) {
                boolean skinPoint = isSkin(pixels[y * width + x]);
                if (skinPoint && rowMin < 0) rowMin = x;
                if (skinPoint) rowMax = x;
                float dx = (x + step / 2f - centreX) / (boxWidth / 2f);
                float dy = (y + step / 2f - centreY) / (boxHeight / 2f);
                if (dx * dx + dy * dy > 1f) continue;
                inside++;
                if (skinPoint) skinInside++;
            }
            for (int x = rowMin + step; x < rowMax; x += step) {
                if (isSkin(pixels[y * width + x])) continue;
                float band = (y - top) / boxHeight;
                if (band >= 0.2f && band <= 0.5f) eyeBand.add(new float[] {x, y});
                else if (band >= 0.65f && band <= 0.9f) add(mouth, x, y);
            }
        }
        float score = inside == 0 ? 0f : skinInside / (float) inside;
        if (score < options.minDetectionConfidence) return NO_DETECTIONS;

        // The eye band's features split into two eyes halfway across their extent.
        float featuresMin = Float.MAX_VALUE, featuresMax = -1f;
        for (float[] p : eyeBand) {
            featuresMin = Math.min(featuresMin, p[0]);
            featuresMax = Math.max(featuresMax, p[0]);
        }
        float[] eyeRight = new float[3], eyeLeft = new float[3];
        for (float[] p : eyeBand) add(p[0] < (featuresMin + featuresMax) / 2f ? eyeRight : eyeLeft, p[0], p[1]);
        float[] rightEye = centre(eyeRight, left + boxWidth * 0.3f, top + boxHeight * 0.38f);
        float[] leftEye = centre(eyeLeft, left + boxWidth * 0.7f, top + boxHeight * 0.38f);
        float[] mouthCentre = centre(mouth, centreX, top + boxHeight * 0.78f);
        float noseY = top + boxHeight * 0.58f;
        int row = Math.min(height - 1, (int) noseY / step * step);
        int rowMin = -1, rowMax = -1;
        for (int x = minX; x <= maxX; x += step) {
            if (!isSkin(pixels[row * width + x])) continue;
            if (rowMin < 0) rowMin = x;
            rowMax = x + step;
        }
        float noseX = rowMin < 0 ? centreX : (rowMin + rowMax) / 2f;
        float eyeY = (rightEye[1] + leftEye[1]) / 2f;
        float[][] points = {
            rightEye, leftEye, {noseX, noseY}, mouthCentre, {left, eyeY}, {right, eyeY},
        };

        int turns = ((rotationDegrees % 360) + 360) % 360 / 90;
        List<NormalizedKeypoint> keypoints = new ArrayList<>();
        for (float[] p : points) {
            float[] q = rotate(p[0], p[1], width, height, turns);
            boolean swapped = turns % 2 == 1;
            keypoints.add(new NormalizedKeypoint(q[0] / (swapped ? height : width), q[1] / (swapped ? width : height)));
        }
        float[] a = rotate(left, top, width, height, turns);
        float[] b = rotate(right, bottom, width, height, turns);
        RectF box = new RectF(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
        return Collections.singletonList(
            new Detection(box, Collections.singletonList(new Category("face", score)), Optional.of(keypoints)));
    }

    private static void add(float[] sum, float x, float y) {
        sum[0] += x;
        sum[1] += y;
        sum[2]++;
    }

    private static float[] centre(float[] sum, float defaultX, float defaultY) {
        return sum[2] == 0 ? new float[] {defaultX, defaultY} : new float[] {sum[0] / sum[2], sum[1] / sum[2]};
    }

    /** A point of a width x height image after [turns] quarter turns clockwise. */
    private static float[] rotate(float x, float y, int width, int height, int turns) {
        switch (turns) {
            case 1: return new float[] {height - y, x};
            case 2: return new float[] {width - x, height - y};
            case 3: return new float[] {y, width - x};
            default: return new float[] {x, y};
        }
    }

    public static final class FaceDetectorOptions {
        final BaseOptions baseOptions;
        final float minDetectionConfidence;
        final RunningMode runningMode;
        final OutputHandler.ResultListener<FaceDetectorResult, MPImage> resultListener;
        final ErrorListener errorListener;

        private FaceDetectorOptions(Builder b) {
            baseOptions = b.baseOptions;
            minDetectionConfidence = b.minDetectionConfidence;
            runningMode = b.runningMode;
            resultListener = b.resultListener;
            errorListener = b.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private float minDetectionConfidence = 0.5f;
            private RunningMode runningMode = RunningMode.IMAGE;
            private OutputHandler.ResultListener<FaceDetectorResult, MPImage> resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions value) {
                baseOptions = value;
                return this;
            }

            public Builder setMinDetectionConfidence(Float value) {
                minDetectionConfidence = value;
                return this;
            }

            public Builder setRunningMode(RunningMode value) {
                runningMode = value;
                return this;
            }

            public Builder setResultListener(OutputHandler.ResultListener<FaceDetectorResult, MPImage> value) {
                resultListener = value;
                return this;
            }

            public Builder setErrorListener(ErrorListener value) {
                errorListener = value;
                return this;
            }

            public FaceDetectorOptions build() {
                if (baseOptions == null) throw new IllegalArgumentException("Base options are required.");
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("The live stream mode needs a result listener.");
                }
                return new FaceDetectorOptions(this);
            }
        }
    }
}
