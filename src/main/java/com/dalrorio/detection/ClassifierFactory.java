package com.dalrorio.detection;

import android.content.Context;

import standin.GestureModel;

/**
 * Makes the object detector of a model type.
 */
public class ClassifierFactory {
    public enum ModelType {
        /** the gesture model of the object detection API, on square pictures */
        TF_OD_API
    }

    /** The side of the square pictures the model takes, in pixels. */
    public static int getInputSize() {
        return GestureModel.INPUT_SIZE;
    }

    public static Classifier create(Context context, ModelType type) {
        return new GestureModel(context);
    }
}
