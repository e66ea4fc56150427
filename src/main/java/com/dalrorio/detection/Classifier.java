package com.dalrorio.detection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * Finds labelled objects in a picture.
 */
public interface Classifier {
    /** A found object: its box in the picture's pixels, how sure the model is, and its label. */
    class Recognition {
        private final String title;
        private final float confidence;
        private final RectF location;

        public Recognition(String title, float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return title + " " + confidence + " " + location;
        }
    }

    List<Recognition> recognizeImage(Bitmap bitmap);

    void close(Context context);
}
