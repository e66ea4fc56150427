/*
 * Portrait status bar. It inflates its own layout and assigns every view field that the base class
 * needs, without adding any controls of its own.
 */
package com.dalrorio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.efly.R;

public class StatusBarPortFragment extends StatusBarFragment {
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The group and level ids match the landscape layout, so the base-class setters work the
        // same in either orientation.
        View contentView = inflater.inflate(R.layout.fragment_statusbar_port, container, false);
        signalGroup = (ViewGroup) contentView.findViewById(R.id.group_signal);
        batteryGroup = (ViewGroup) contentView.findViewById(R.id.group_bat);
        gpsGroup = (ViewGroup) contentView.findViewById(R.id.group_gps);
        heightGroup = (ViewGroup) contentView.findViewById(R.id.group_height);
        distanceGroup = (ViewGroup) contentView.findViewById(R.id.group_distance);

        rcLevel = (TextView) contentView.findViewById(R.id.level_rc);
        batteryLevel = (TextView) contentView.findViewById(R.id.level_bat);
        gpsLevel = (ImageView) contentView.findViewById(R.id.level_gps);
        heightLevel = (TextView) contentView.findViewById(R.id.level_height);
        distanceLevel = (TextView) contentView.findViewById(R.id.level_distance);

        return contentView;
    }
}
