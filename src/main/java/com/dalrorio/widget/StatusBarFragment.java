/*
 * Subclasses inflate their own layout in createContentView and assign all ten protected view
 * fields. onCreateView then rejects the view if any of them is still null. After that, the public
 * setters update those views. Signal and battery show either a number or a drawable level, and
 * height and distance show green values with white metre units.
 */
package com.dalrorio.widget;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base class of statusbar fragment.
 */
public abstract class StatusBarFragment extends Fragment {
    protected ViewGroup signalGroup;
    protected ViewGroup batteryGroup;
    protected ViewGroup gpsGroup;
    protected ViewGroup heightGroup;
    protected ViewGroup distanceGroup;

    protected TextView rcLevel;
    protected TextView batteryLevel;
    protected ImageView gpsLevel;
    protected TextView heightLevel;
    protected TextView distanceLevel;

    /**
     * Must inflate the layout and assign every protected group and level field before returning,
     * or onCreateView throws.
     */
    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = createContentView(inflater, container);
        // Failing here at creation stops a setter from hitting a null view later.
        if (signalGroup == null || batteryGroup == null || gpsGroup == null || heightGroup == null || distanceGroup == null || rcLevel == null || batteryLevel == null || gpsLevel == null || heightLevel == null || distanceLevel == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
        return contentView;
    }

    public void setRcValue(int rcValue) {
        rcLevel.setText(String.valueOf(rcValue));
    }

    public void setRcSignalLevel(int level) {
        // Drives the level of the start-side compound drawable, so the layout must give this view
        // one. The text is cleared so that only the icon shows, which makes this the opposite of
        // setRcValue.
        rcLevel.getCompoundDrawablesRelative()[0].setLevel(level);
        rcLevel.setText("");
    }

    /**
     * Battery in percent to set
     *
     * @param percentage
     */
    @SuppressLint("SetTextI18n")
    public void setBatteryPercent(float percentage) {
        // The fraction is cut off, not rounded. For example, 87.9 shows as "87%".
        batteryLevel.setText(String.valueOf((int) percentage) + "%");
    }

    /**
     * Battery in certain quantity to show
     *
     * @param level
     */
    public void setBatteryLevel(int level) {
        // Same pattern as setRcSignalLevel: the start drawable's level shows the charge, and the
        // percentage text is removed.
        batteryLevel.getCompoundDrawablesRelative()[0].setLevel(level);
        batteryLevel.setText("");
    }

    public void setGpsVisible(boolean visible) {
        // INVISIBLE rather than GONE, so hidden groups keep their space and the bar does not
        // shift.
        gpsGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHeightVisible(boolean visible) {
        heightGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setDistanceVisible(boolean visible) {
        distanceGroup.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setHeight(float meter) {
        String value = formatDistance(meter);
        heightLevel.setText(Html.fromHtml(value));
    }

    public void setDistance(float meter) {
        String value = formatDistance(meter);
        distanceLevel.setText(Html.fromHtml(value));
    }

    @SuppressLint("DefaultLocale")
    private String formatDistance(float meter) {
        // Formats one decimal in the default locale. For example, 12.34 becomes "12.3", or "12,3"
        // in locales that use a comma. The HTML fonts colour the number green and " m" white.
        String number =
                "<font color=\"green\">" + String.format("%.1f", meter) + "</font>";
        String unit = "<font color=\"white\"> m</font>";
        return number + unit;
    }
}
