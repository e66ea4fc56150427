/*
 * Landscape status bar. It inflates its own layout, fills every view field the base class checks,
 * and adds a home button and a container for caller-supplied views.
 */
package com.dalrorio.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.efly.R;

public class StatusBarLandFragment extends StatusBarFragment {
    private ViewGroup homeGroup;
    private ViewGroup customGroup;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        View contentView = inflater.inflate(R.layout.fragment_status_bar_land, container, false);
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

        // Tapping the home group acts like the system back button on the hosting activity.
        homeGroup = (ViewGroup) contentView.findViewById(R.id.group_home);
        homeGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // A slot where other screens can put extra controls through addCustomView.
        customGroup = (ViewGroup) contentView.findViewById(R.id.group_custom);

        return contentView;
    }

    /**
     * Only usable after onCreateView has run; before that, customGroup is still null.
     */
    public void addCustomView(View v) {
        customGroup.addView(v);
    }
}
