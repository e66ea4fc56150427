/*
 * Holds an integer within a minimum and maximum read from styled attributes, and edits it in a
 * dialog fragment with a SeekBar. The SeekBar's progress is offset by minValue, so progress 0
 * stands for minValue. The dialog reads the preference's fields directly to set up its views. When
 * the dialog closes with a positive result, it converts the progress back and stores it through
 * setCurrentValue, but only after the change listener accepts the new value.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrorio.efly.R;

/**
 * Dialog preference that provides a user selectable slider for an integer value.
 */
public class SeekBarPreferenceCompat extends DialogPreference {

    /**
     * The bounds are not checked against each other; the dialog assumes maxValue is at least
     * minValue.
     */
    private int maxValue;
    private int minValue;
    private int defaultValue;
    private int currentValue;
    private boolean showValue;

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public SeekBarPreferenceCompat(Context context, AttributeSet attrs,
                                   int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_dalrorio_widget_SeekBarPreference);
        // Entries are read by position in the styleable array: index 0 is the maximum with default
        // 100, index 2 the minimum with default 0, and index 3 the show-value flag.
        maxValue = a.getInteger(0, 100);
        minValue = a.getInteger(2, 0);
        // The flag is stored as an integer, and any nonzero value enables it.
        showValue = a.getInteger(3, 0) != 0;
        a.recycle();

        // Read as a raw attribute in the android namespace, falling back to the midpoint of the
        // range. With min 0 and max 100 the fallback is 50; with min 0 and max 5, integer division
        // gives 2.
        defaultValue = attrs.getAttributeIntValue(
                "http://schemas.android.com/apk/res/android",
                "defaultValue", (maxValue + minValue) / 2);
        currentValue = getPersistedInt(defaultValue);
    }

    public int getMaxValue() {
        return maxValue;
    }

    void setCurrentValue(int currentValue) {
        // Setting the same value returns early, so nothing is persisted or redrawn.
        if (currentValue == this.currentValue) {
            return;
        }
        this.currentValue = currentValue;
        persistInt(this.currentValue);
        notifyChanged();
    }

    public void setValue(int value) {
        setCurrentValue(value);
    }

    public int getMinValue() {
        return minValue;
    }

    public boolean isShowValue() {
        return showValue;
    }

    public static class SeekBarPreferenceDialog extends PreferenceDialogFragmentCompat
            implements SeekBar.OnSeekBarChangeListener {

        private SeekBar       seekBar;
        private TextView      valueText;

        /**
         * Only the preference key travels in the arguments; the preference itself is looked up
         * again through getPreference().
         */
        public static SeekBarPreferenceDialog newInstance(String key) {
            final SeekBarPreferenceDialog
                    fragment = new SeekBarPreferenceDialog();
            final Bundle    b = new Bundle(1);
            b.putString("key", key);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected View onCreateDialogView(Context context) {
            View view = super.onCreateDialogView(context);
            SeekBarPreferenceCompat preference = getPreference();

            final TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(preference.getDialogMessage());

            seekBar = (SeekBar) view.findViewById(R.id.seekbar);
            // The bar covers 0 to max minus min. For example, with min 10, max 60 and current 35,
            // the bar max is 50 and the progress is 25.
            seekBar.setMax(preference.maxValue - preference.minValue);
            seekBar.setProgress(preference.currentValue - preference.minValue);
            seekBar.setOnSeekBarChangeListener(this);

            valueText = (TextView) view.findViewById(R.id.value);
            valueText.setText(Integer.toString(preference.currentValue));
            // The hidden label is still created and updated by onProgressChanged; only its
            // visibility changes.
            if (!preference.showValue) {
                valueText.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            SeekBarPreferenceCompat preference = getPreference();
            if (preference == null) {
                return;
            }

            if (positiveResult) {
                // Inverse of the offset above: progress 25 with min 10 gives 35.
                final int newValue = preference.minValue + seekBar.getProgress();
                // A negative result, or a value the change listener rejects, leaves the stored value
                // unchanged.
                if (preference.callChangeListener(newValue)) {
                    preference.setCurrentValue(newValue);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seek) {
            // unused
        }

        @Override
        public void onStopTrackingTouch(SeekBar seek) {
            // unused
        }

        @Override
        public void onProgressChanged(SeekBar seek, int newProgress, boolean fromTouch) {
            SeekBarPreferenceCompat preference = getPreference();
            // Without a preference, the label is not updated.
            if (preference == null) {
                return;
            }

            if (valueText != null) {
                // The label shows the real value, not the raw progress.
                valueText.setText(Integer.toString(preference.minValue + newProgress));
            }
        }

        public SeekBarPreferenceCompat getPreference() {
            return (SeekBarPreferenceCompat) super.getPreference();
        }
    }

}
